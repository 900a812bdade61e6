package com.garrotia.coin.server.persist;

import com.google.common.collect.Lists;
import com.samskivert.depot.DepotRepository;
import com.samskivert.depot.PersistenceContext;
import com.samskivert.depot.PersistentRecord;
import com.samskivert.depot.clause.Where;
import com.garrotia.coin.server.CoinExOffer;

import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

/**
 * Stores the offers on one server's coin exchange and its last price.
 */
public class CoinExchangeRepository extends DepotRepository
{
    public CoinExchangeRepository (PersistenceContext ctx, String serverId)
    {
        super(ctx);
        _serverId = serverId;
    }

    /**
     * Loads all of this server's offers.
     */
    public List<CoinExOffer> loadAll ()
    {
        List<CoinExOffer> offers = Lists.newArrayList();
        for (CoinExOfferRecord rec : findAll(
                 CoinExOfferRecord.class, new Where(CoinExOfferRecord.SERVER_ID.eq(_serverId)))) {
            CoinExOffer offer = new CoinExOffer();
            offer.offerId = rec.offerId;
            offer.serverId = rec.serverId;
            offer.gameName = rec.gameName;
            offer.knightId = rec.knightId;
            offer.accountId = rec.accountId;
            offer.accountName = rec.accountName;
            offer.buy = rec.buy;
            offer.price = rec.price;
            offer.volume = rec.volume;
            offer.entered = rec.entered;
            offers.add(offer);
        }
        return offers;
    }

    /**
     * Stores a new offer on this server's exchange, filling in its id and, when unset, the time
     * it was entered.
     */
    public void insert (CoinExOffer offer)
    {
        if (offer.entered == null) {
            offer.entered = new Timestamp(System.currentTimeMillis());
        }
        CoinExOfferRecord rec = toRecord(offer);
        insert(rec);
        offer.offerId = rec.offerId;
    }

    /**
     * Stores the changes made to an offer.
     */
    public void update (CoinExOffer offer)
    {
        update(toRecord(offer));
    }

    /**
     * Removes an offer.
     */
    public void remove (CoinExOffer offer)
    {
        delete(toRecord(offer));
    }

    /**
     * Returns this server's last exchange price, or -1 before any trade.
     */
    public int getLastPrice ()
    {
        LastExPriceRecord rec = load(LastExPriceRecord.getKey(_serverId));
        return (rec == null) ? -1 : rec.lastPrice;
    }

    /**
     * Stores this server's last exchange price.
     */
    public void setLastPrice (int price)
    {
        LastExPriceRecord rec = new LastExPriceRecord();
        rec.serverId = _serverId;
        rec.lastPrice = price;
        store(rec);
    }

    protected CoinExOfferRecord toRecord (CoinExOffer offer)
    {
        CoinExOfferRecord rec = new CoinExOfferRecord();
        rec.offerId = offer.offerId;
        rec.serverId = _serverId;
        rec.gameName = offer.gameName;
        rec.knightId = offer.knightId;
        rec.accountId = offer.accountId;
        rec.accountName = offer.accountName;
        rec.buy = offer.buy;
        rec.price = offer.price;
        rec.volume = offer.volume;
        rec.entered = offer.entered;
        return rec;
    }

    @Override // from DepotRepository
    protected void getManagedRecords (Set<Class<? extends PersistentRecord>> classes)
    {
        classes.add(CoinExOfferRecord.class);
        classes.add(LastExPriceRecord.class);
    }

    /** The id of the server whose exchange this is. */
    protected String _serverId;
}
