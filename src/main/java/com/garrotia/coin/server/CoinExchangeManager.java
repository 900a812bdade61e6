package com.garrotia.coin.server;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.samskivert.depot.DatabaseException;
import com.samskivert.depot.PersistenceContext;
import com.samskivert.jdbc.ConnectionProvider;
import com.samskivert.util.AuditLogger;
import com.samskivert.util.ChainedResultListener;
import com.samskivert.util.ComparableArrayList;
import com.samskivert.util.ComplainingListener;
import com.samskivert.util.IntResultListener;
import com.samskivert.util.Invoker;
import com.samskivert.util.ResultListener;
import com.garrotia.coin.Log;
import com.garrotia.coin.data.CoinExOfferInfo;
import com.garrotia.coin.server.persist.CoinExchangeRepository;
import com.garrotia.coin.server.persist.CoinTransaction;
import com.garrotia.coin.util.TransferUtil;
import com.garrotia.presents.client.InvocationService;
import com.garrotia.presents.data.InvocationCodes;
import com.garrotia.presents.data.InvocationException;
import com.garrotia.util.MessageBundle;
import com.garrotia.util.MessageManager;
import com.garrotia.util.Name;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Manages the coin exchange.
 */
public abstract class CoinExchangeManager
    implements InvocationCodes
{
    /** The delay between the server starting up and expunging expired coin ex offers. */
    public static final long PERIODIC_DELETE_START_INTERVAL = 5 * 60 * 1000L;

    /** The delay between expunging expired coin ex offers. */
    public static final long PERIODIC_DELETE_REPEAT_INTERVAL = 60 * 60 * 1000L;

    /** Every transferred coin that requires edict contribution places this much energy in a
     * pirate's account. */
    public static final int ENERGY_PER_VOLUME = 100;

    /**
     * The repository is bound to this server id.
     */
    public CoinExchangeManager (PersistenceContext ctx, String serverId)
    {
        _coinExRepo = new CoinExchangeRepository(ctx, serverId);
    }

    public CoinExchangeManager (ConnectionProvider conprov, String serverId)
    {
        // The persistence context is named "coinexchdb".
        this(new PersistenceContext("coinexchdb", conprov, null),
            serverId);
    }

    /**
     * Called once on server startup before we startup our services.
     */
    public void init (
        CoinManager coinmgr, Invoker invoker, int offersShown)
    {
        // Must run before any offer is posted, since every later step uses these fields.
        _invoker = invoker;
        _audit = new AuditLogger(new File("coin.log"));
        _coinmgr = coinmgr;
        _offersShown = offersShown;

        // load the existing exchange data
        long totalCoins = 0L;
        List<CoinExOffer> offers = _coinExRepo.loadAll();
        for (CoinExOffer offer : offers) {
            // Only sell offers hold coins in the consign account; buy offers hold currency. So
            // only asks are summed, each at the volume x ENERGY_PER_VOLUME coins it consigned.
            if (!offer.buy) {
                totalCoins += offer.volume * ENERGY_PER_VOLUME;
            }
        }

        // we sanity check our current state and make sure that the total number of coins in
        // circulation "onwed" by the gameConsignAccount is equal to or greater than the number of
        // bids into it
        long totalOut = _coinmgr.getCoinRepository().getCoinCount(getGameConsignAccountId());
        // If the consign account holds less than the asks claim, the manager stays inactive, the
        // stored offers stay out of the book, so nothing trades against them, and _lastPrice keeps
        // -1. userWasDeleted then refuses to run.
        if (totalOut < totalCoins) {
            Log.log.warning("Christofilus! The coin exchange is writing checks that it can't " +
                            "cash! Disabling.",
                            "totalOut", totalOut, "totalCoins", totalCoins);
            _active = false;
            return;
        }

        // these bids and asks are known to be good; turn it on
        _active = true;
        // Loading passes publish=false, so nothing is republished. offerModified still fires for
        // each loaded offer.
        for (CoinExOffer offer : offers) {
            // we're at init time, no sense in contacting the presents manager
            mapOffer(offer, false);
        }

        // load up the last price
        _lastPrice = _coinExRepo.getLastPrice();
    }

    /**
     * Notification that a user has changed names.
     */
    public void rename (final Name newName, final Name oldName)
    {
        // Runs on the invoker so the repository updates stay off the caller's thread. Both lists
        // are scanned because one user can have bids and asks at once; copies of them, taken
        // here, since the caller's thread goes on changing the lists themselves.
        final List<CoinExOffer> asks = Lists.newArrayList(_asks), bids = Lists.newArrayList(_bids);
        _invoker.postUnit(new Invoker.Unit() {
            @Override
            public boolean invoke () {
                for (int i = 0; i < asks.size(); i++) {
                     CoinExOffer off = asks.get(i);
                     if (oldName.toString().equals(off.gameName)) {
                         off.gameName = newName.toString();
                         _coinExRepo.update(off);
                     }
                }
                for (int i = 0; i < bids.size(); i++) {
                    CoinExOffer off = bids.get(i);
                    if (oldName.toString().equals(off.gameName)) {
                        off.gameName = newName.toString();
                        _coinExRepo.update(off);
                    }
                }
                return true;
            }
        });
    }

    /**
     * Called at periodic intervals to delete offers that have been on the exchange for more than
     * a certain amount of time.
     */
    public void periodicDeleteOffers ()
    {
        // Cutoff is now minus 10 days. refundCurrency is true, so expired buy offers get their
        // reserved currency back.
        final long oldest = System.currentTimeMillis() - MAX_LIFETIME;
        serverDeleteOffers(true, new Predicate<CoinExOffer>() {
            @Override
            public boolean apply (CoinExOffer offer) {
                return offer.entered.getTime() < oldest;
            }
        });
    }

    /**
     * Remove all coin ex offers for a user that has been deleted.
     */
    public void userWasDeleted (final String gameName)
    {
        // While inactive, a deleted user's offers are left on the exchange untouched.
        if (!_active) {
            Log.log.warning("Could not cope with deleted user, we're inactive.", "user", gameName);
            return;
        }

        // refundCurrency is false, so a deleted user's buy offers are dropped without returning
        // currency. Sell offers still have their coins sent back. Every offer's gameName must be
        // non-null here.
        serverDeleteOffers(false, new Predicate<CoinExOffer>() {
            @Override
            public boolean apply (CoinExOffer offer) {
                return offer.gameName.equals(gameName);
            }
        });
    }

    /**
     * Posts a new offer to the exchange.  Buy offers reserve the poster's currency.  Sell offers
     * move coins from the poster's account into the exchange's consign account and charge the
     * poster a fee.
     *
     * @param user which user posted the offer (used when reserving their currency)
     * @param offer the new coin offer posted; this offer will be updated to reflect the amount of
     * coins actually accepted
     * @param fillOrKill if true, only transactions that result in full fills of the new offer
     * (totalVolume == offer.volume), as represented by cumulative fill volume, are allowed to
     * occur; otherwise, nothing is done with offer and all of its currency is returned.
     *
     * @param listener will be notified of success with a CoinExOfferInfo object that represents
     * the new offer on the exchange, or null if the offer was completely filled.
     */
    public void postOffer (
        Object user, final CoinExOffer offer, final boolean fillOrKill,
        final ResultListener<CoinExOfferInfo> listener)
    {
        // On success this refreshes the poster's coin info, then continues with postOffer2 using
        // the caller's listener (_target). Failures reach that listener.
        ResultListener<Void> rl = new ChainedResultListener<Void, CoinExOfferInfo>(listener) {
            @Override
            public void requestCompleted (Void result) {
                // check to see about updating their coin exchange privileges
                updateUserCoins(offer.gameName, offer.accountName);
                // we've grabbed the currency, now proceed with the posting
                postOffer2(user, offer, fillOrKill, _target);
            }
        };

        // now, we handle the coins issues
        if (offer.buy) {
            // they move their currency into the game consign account
            reserveCurrency(user, offer.price * offer.volume, rl);

        } else {
            // calculate the fee the seller will pay and the amount of coins they consign
            int sellerFee = TransferUtil.calculateFee(
                ENERGY_PER_VOLUME, offer.volume, getFee());
            // Volume is counted in units of ENERGY_PER_VOLUME coins, e.g. volume 5 consigns 500.
            int consigned = offer.volume * ENERGY_PER_VOLUME;

            MessageBundle msg = _msgmgr.getBundle("exchange");
            final String sourceDesc =
                msg.get("m.coinex_offer_posted", consigned);
            final String destDesc =
                msg.get("m.coinex_offer_received", consigned);
            final String sellerFeeDesc =
                msg.get("m.coinex_offer_fee", sellerFee);
            // The consign transfer and the fee transfer carry the same serial number.
            final String serialNumber = UUID.randomUUID().toString();

            // create a chained listener that will transfer their "fee"
            final ResultListener<Void> crl = new ResultListener<Void>() {
                @Override
                public void requestCompleted (Void result) {
                    // now transfer their fee directly to the game income account
                    _coinmgr.reserveCoins(offer.accountId, sellerFee, new IntResultListener() {
                        @Override
                        public void requestCompleted (int result) {
                            _coinmgr.transferReservation(
                                result, getGameIncomeAccountId(), 104,
                                sellerFeeDesc, sellerFeeDesc, serialNumber, rl);
                        }
                        @Override
                        public void requestFailed (Exception cause) {
                            rl.requestFailed(cause);
                        }
                    });
                }
                @Override
                public void requestFailed (Exception cause) {
                    rl.requestFailed(cause);
                }
            };

            // first, transfer their coin
            _coinmgr.reserveCoins(offer.accountId, consigned, new IntResultListener() {
                @Override
                public void requestCompleted (int result) {
                    _coinmgr.transferReservation(
                        result, getGameConsignAccountId(), CoinTransaction.COINEX_OFFER,
                        sourceDesc, destDesc, serialNumber, crl);
                }
                @Override
                public void requestFailed (Exception cause) {
                    crl.requestFailed(cause);
                }
            });
        }
    }

    /**
     * Cancel an offer that is on the exchange currently.
     */
    public void cancelOffer (
        final Integer knightId, final int offerId, final InvocationService.ConfirmListener cl)
    {
        // Matching on knightId as well as offerId limits a cancel to the poster's own offer.
        // knightId is unboxed for the compare, so it must be non-null.
        serverDeleteOffers(true, new Predicate<CoinExOffer>() {
            @Override
            public boolean apply (CoinExOffer offer) {
                return (offer.offerId == offerId) && (offer.knightId == knightId);
            }
        }, cl);
    }

    /**
     * Phase two of posting an offer; this runs after the poster's currency or coins have been
     * taken.
     */
    protected void postOffer2 (
        Object user, CoinExOffer newOffer, boolean fillOrKill,
        ResultListener<CoinExOfferInfo> listener)
    {
        // determine whether the offer can be filled; if needed
        if (fillOrKill) {
            // The opposite side's list is sorted best price first, so the scan can stop at the
            // first price that no longer matches.
            List<CoinExOffer> list = newOffer.buy ? _asks : _bids;
            int totalVolume = 0;
            for (int ii = 0, nn = list.size(); ii < nn; ii++) {
                CoinExOffer candidate = list.get(ii);
                // ensure prices match
                if ((newOffer.buy && (candidate.price <= newOffer.price)) ||
                    (!newOffer.buy && (candidate.price >= newOffer.price))) {
                    // Example: buying 10 at 12 against asks 4@10, 3@11, 5@13 totals 7 and breaks
                    // at 13. Since 7 < 10, the 120 reserved is refunded.
                    totalVolume += candidate.volume;
                    // stop iterating when we can fill
                    if (totalVolume >= newOffer.volume) {
                        break;
                    }

                } else {
                    // once the prices no longer match, we can break
                    break;
                }
            }

            // if we totaled too few coins, notify the caller that they can't be filled
            if (totalVolume < newOffer.volume) {
                // Everything taken in postOffer is given back: the full currency for a buy, or all
                // consigned coins as a cancellation for a sell. The seller's fee is not returned
                // here.
                if (newOffer.buy) {
                    distributeCurrency(newOffer, newOffer.price * newOffer.volume,
                        "m.coins_cancelled_poe");
                } else {
                    distributeCoins(newOffer, newOffer.volume * ENERGY_PER_VOLUME, true);
                }
                listener.requestFailed(new InvocationException("m.could_not_fill"));
                return;
            }
        }

        // fire off our exchange processing
        postOffer3(
            newOffer.buy ? _asks : _bids, newOffer, fillOrKill, listener);
    }

    /**
     * Execute the bulk of the posting logic, basically, see how much of our offer we can match
     * against the offers in the list.
     */
    protected void postOffer3 (
        List<CoinExOffer> candidates, CoinExOffer newOffer, boolean fillOrKill,
        ResultListener<CoinExOfferInfo> listener)
    {
        // Offers fully consumed by this posting; they are already gone from the in-memory list and
        // are removed from the DB in phase 4.
        List<CoinExOffer> destroyed = Lists.newArrayList();
        CoinExOffer modified = null;

        // used to generate one or two new messages for the offer poster (depending on buy/sell)
        int newOfferValue = 0, newOfferRemainder = 0;

        // we'll iterate over them as long as we're able to trade
        Iterator<CoinExOffer> itr = candidates.listIterator();
        while (itr.hasNext()) {
            // Candidates come best price first, so trading walks from the most favourable opposite
            // offer downward.
            CoinExOffer oldOffer = itr.next();

            // decide on the buyer and seller
            CoinExOffer buyer, seller;
            if (newOffer.buy) {
                buyer = newOffer;
                seller = oldOffer;

            } else {
                buyer = oldOffer;
                seller = newOffer;
            }
            // The list is sorted, so every later offer is priced worse too.
            if (buyer.price < seller.price) {
                // stop trading; the remaining offers are for too high a price
                break;
            }

            // calculate the trade volume (minumum between our offers) and the allocate amounts
            int vol = Math.min(buyer.volume, seller.volume);
            // Trades execute at the seller's price and the buyer's excess is refunded. E.g. buyer
            // 12, seller 10, vol 3 gives sellerReturn 30 and remainder 6.
            int sellerReturn = seller.price * vol;
            int remainder = (buyer.price - seller.price) * vol;

            // log the trade
            tradeCompleted(seller.price, vol, seller.accountName, buyer.accountName, buyer.gameName);

            // pay out the older offer now; the poster's share is accumulated and paid below
            if (oldOffer == buyer) {
                // The old buyer is paid coins and any excess now. newOfferValue then accumulates
                // currency owed to the new seller.
                distributeCoins(buyer, vol * ENERGY_PER_VOLUME, false);
                if (remainder > 0) {
                    distributeCurrency(buyer, remainder, "m.coins_remainder_poe");
                }
                newOfferValue += sellerReturn;

            } else {
                if (sellerReturn > 0) {
                    // The old seller is paid now. For a new buyer, newOfferValue accumulates coin
                    // volume and newOfferRemainder accumulates excess currency.
                    distributeCurrency(seller, sellerReturn);
                }
                newOfferValue += vol;
                newOfferRemainder += remainder;
            }

            // update the last price; the seller's price is considered the last price
            _lastPrice = seller.price;

            // update the current offer volumes
            newOffer.volume -= vol;
            // These are the same objects held in _asks/_bids, so the in-memory exchange changes
            // here.
            oldOffer.volume -= vol;

            // seeing if we destroyed the index or in-place updated it
            if (oldOffer.volume == 0) {
                // remove the offer from the index, we'll asynchronously destroy it in the DB
                _audit.log("offer_closed offerId=" + oldOffer.offerId);
                // Removing through the iterator keeps iteration valid and takes the offer out of
                // _asks or _bids directly.
                itr.remove();
                destroyed.add(oldOffer);

            } else {
                // At most one old offer can be left partial. A leftover means the new offer hit
                // zero, and the loop then breaks.
                modified = oldOffer;
            }

            // if our offer is used up, we stop
            if (newOffer.volume == 0) {
                break;
            }
        }

        // send off the message to the original poster
        if (newOfferValue > 0) {
            if (newOffer.buy) {
                // For a buy, newOfferValue is a coin volume, e.g. 7 pays out 700 coins. For a sell
                // it is currency.
                distributeCoins(newOffer, newOfferValue * ENERGY_PER_VOLUME, false);
                if (newOfferRemainder > 0) {
                    distributeCurrency(newOffer, newOfferRemainder, "m.coins_remainder_poe");
                }
            } else {
                distributeCurrency(newOffer, newOfferValue);
            }
        }

        // if we actually traded, publish the changes
        if ((modified != null) || !destroyed.isEmpty()) {
            // Publishes only the matched side: asks for a new buy, bids for a new sell. The new
            // offer's own side is published by mapOffer if anything of it rests.
            updatePublishedInfo(!newOffer.buy, newOffer.buy, _lastPrice);

            // fire events to anyone who wants to share these changes
            if (modified != null) {
                offerModified(modified);
            }
            if (!destroyed.isEmpty()) {
                offersDestroyed(destroyed);
            }
        }

        // phase 4 handles the database operations
        postOffer4(newOffer, modified, destroyed, listener);
    }

    /**
     * Phase 4: Handle DB changes.
     */
    protected void postOffer4 (
        final CoinExOffer offer, final CoinExOffer modified, final List<CoinExOffer> destroyed,
        final ResultListener<CoinExOfferInfo> listener)
    {
        // DB work runs on the invoker after memory and payouts are already updated. Failures are
        // only logged and do not undo those changes.
        _invoker.postUnit(new Invoker.Unit() {
            @Override
            public boolean invoke () {
                // now, after we finished processing all new offers, update that record
                if (modified != null) {
                    try {
                        _coinExRepo.update(modified);
                    } catch (DatabaseException de) {
                        Log.log.warning("Could not save modified offer " + modified + ".", de);
                    }
                }

                // and destroy all those who should not be
                for (int ii = 0; ii < destroyed.size(); ii++) {
                    CoinExOffer offer = destroyed.get(ii);
                    try {
                        _coinExRepo.remove(offer);
                    } catch (DatabaseException de) {
                        Log.log.warning(
                            "Could not remove destroyed offer " + offer + ".", de);
                    }
                }

                // finally, if there's anything left of our new offer, store it too
                if (offer.volume > 0) {
                    try {
                        // Only a remainder is stored. A fully filled offer never reaches the
                        // repository.
                        _coinExRepo.insert(offer);
                    } catch (DatabaseException de) {
                        Log.log.warning("Could not add new offer: " + offer + ".", de);
                    }
                }

                // update the price if we made any transactions
                if ((modified != null) || !destroyed.isEmpty()) {
                    try {
                        _coinExRepo.setLastPrice(_lastPrice);
                    } catch (DatabaseException de) {
                        Log.log.warning("Could not save last price", de);
                    }
                }

                return true;
            }

            @Override
            public void handleResult () {
                // A zero volume means a complete fill, reported as null per postOffer's contract.
                if (offer.volume == 0) {
                    // this was a complete fill
                    listener.requestCompleted(null);

                } else {
                    // add the offer to the in-memory exchange
                    mapOffer(offer, true);
                    // The leftover joins the in-memory exchange only after the DB insert attempt.
                    _audit.log("offer_posted " + offer);
                    listener.requestCompleted(createInfo(offer));
                }
            }
        });
    }


    /**
     * Delete all offers matching the criteria and do some other stuff if required.
     *
     * @return the count of removed offers.
     */
    protected int serverDeleteOffers (
        boolean refundCurrency, Predicate<CoinExOffer> pred)
    {
        final List<CoinExOffer> toRemove = Lists.newArrayList();
        // Index 0 is bids and 1 is asks, matching updatePublishedInfo's argument order.
        boolean[] publish = new boolean[2];
        for (int ii = 0; ii < 2; ii++) {
            List<CoinExOffer> offers = (ii == 0) ? _bids : _asks;
            boolean first = true;
            boolean update = false;
            for (int jj = 0, nn = offers.size(); jj < nn; jj++) {
                CoinExOffer off = offers.get(jj);
                if (pred.apply(off)) {
                    if (first) {
                        // just initialize some things for this type
                        first = false;
                        // Only the first match decides republishing. It is the best ranked, so if
                        // it was outside the shown top by index and by price, the rest are too.
                        update = (jj < _offersShown) || inTopOffers(offers, off.price);
                    }
                    // remove from offers, add to toRemove, dec nn, back off jj
                    offers.remove(jj);
                    toRemove.add(off);
                    nn--;
                    jj--;
                }
            }

            // set the flag for type[ii]
            if (update) {
                publish[ii] = true;
            }
        }

        // if necessary, publish updated information
        if (publish[0] || publish[1]) {
            updatePublishedInfo(publish[0], publish[1], -1);
        }

        // fire an event freeing up later any associated resources
        if (!toRemove.isEmpty()) {
            offersDestroyed(toRemove);
        }

        // count on _invoker to process asynchronously, notifying the offerer when that happens
        _invoker.postUnit(new Invoker.Unit() {
            @Override
            public boolean invoke () {
                for (int ii = 0, nn = toRemove.size(); ii < nn; ii++) {
                    try {
                        _coinExRepo.remove(toRemove.get(ii));
                    } catch (DatabaseException de) {
                        Log.log.warning("Crimminy! Unable to " +
                            "delete offer: " + de);
                    }
                }
                return true;
            }

            @Override
            public void handleResult () {
                for (int ii = 0, nn = toRemove.size(); ii < nn; ii++) {
                    CoinExOffer offer = toRemove.get(ii);

                    // send the coins back to their account
                    if (!offer.buy) {
                        distributeCoins(offer, offer.volume * ENERGY_PER_VOLUME, true);

                    } else if (refundCurrency) {
                        distributeCurrency(offer, offer.price * offer.volume,
                            "m.coins_cancelled_poe");
                    }

                    _audit.log("offer_cancelled " + offer);
                }
            }
        });

        // This counts in-memory removals; DB removal may still be pending.
        return toRemove.size();
    }

    /**
     * Delete all offers matching the criteria and do some other stuff if required.
     */
    protected void serverDeleteOffers (
        boolean refundCurrency, Predicate<CoinExOffer> pred,
        final InvocationService.ConfirmListener cl)
    {
        // Same as the overload above, but reports through cl and fails when nothing matched.
        final List<CoinExOffer> toRemove = Lists.newArrayList();
        boolean[] publish = new boolean[2];
        for (int ii = 0; ii < 2; ii++) {
            List<CoinExOffer> offers = (ii == 0) ? _bids : _asks;
            boolean first = true;
            boolean update = false;
            for (int jj = 0, nn = offers.size(); jj < nn; jj++) {
                CoinExOffer off = offers.get(jj);
                if (pred.apply(off)) {
                    if (first) {
                        // just initialize some things for this type
                        first = false;
                        update = (jj < _offersShown) || inTopOffers(offers, off.price);
                    }
                    // remove from offers, add to toRemove, dec nn, back off jj
                    offers.remove(jj);
                    toRemove.add(off);
                    nn--;
                    jj--;
                }
            }

            // set the flag for type[ii]
            if (update) {
                publish[ii] = true;
            }
        }

        // make sure we found the offer they're asking to cancel and fall out without processing
        if (toRemove.isEmpty()) {
            // No lists, publishing or DB state change in this case, since nothing matched.
            cl.requestFailed("m.no_such_offer");
            return;
        }

        // if necessary, publish updated information
        if (publish[0] || publish[1]) {
            updatePublishedInfo(publish[0], publish[1], -1);
        }

        // fire an event freeing up later any associated resources
        if (!toRemove.isEmpty()) {
            offersDestroyed(toRemove);
        }

        // count on _invoker to process asynchronously, notifying the offerer when that happens
        _invoker.postUnit(new Invoker.Unit() {
            @Override
            public boolean invoke () {
                for (int ii = 0, nn = toRemove.size(); ii < nn; ii++) {
                    try {
                        _coinExRepo.remove(toRemove.get(ii));
                    } catch (DatabaseException de) {
                        Log.log.warning("Crimminy! Unable to " +
                            "delete offer: " + de);
                    }
                }
                return true;
            }

            @Override
            public void handleResult () {
                for (int ii = 0, nn = toRemove.size(); ii < nn; ii++) {
                    CoinExOffer offer = toRemove.get(ii);

                    // send the coins back to their account
                    if (!offer.buy) {
                        distributeCoins(offer, offer.volume * ENERGY_PER_VOLUME, true);

                    } else if (refundCurrency) {
                        distributeCurrency(offer, offer.price * offer.volume,
                            "m.coins_cancelled_poe");
                    }

                    _audit.log("offer_cancelled " + offer);
                    cl.requestProcessed();
                }
            }
        });
    }

    /**
     * Map the recently added offer and publish changes to the local exchange, if it's in the top
     * offers.
     */
    protected void mapOffer (CoinExOffer offer, boolean publish)
    {
        // Buys go into _bids and sells into _asks, each kept in compareTo order.
        ComparableArrayList<CoinExOffer> list = offer.buy ? _bids : _asks;

        // insert the new offer
        int index = list.insertSorted(offer);

        // and update the public representation if necessary
        if (publish && ((index < _offersShown) || inTopOffers(list, offer.price))) {
            // Republishes only the offer's own side, and only if it landed among the shown offers
            // by index or by price.
            updatePublishedInfo(offer.buy, !offer.buy, -1);
        }

        // fire an event to anyone listening to these distributed exchange events
        offerModified(offer);
    }

    /**
     * Returns true if the price would be represented in the list of top offers if added now..
     */
    protected boolean inTopOffers (List<CoinExOffer> list, int price)
    {
        // Counts distinct prices in list order. With _offersShown 3 and asks 10,10,11,12,13, price
        // 12 is the third distinct price and returns true, while 13 returns false. The -1 start
        // relies on no offer priced -1.
        int lastPrice = -1, pricesSeen = 0;
        for (int ii = 0, nn = list.size(); ii < nn; ii++) {
            CoinExOffer off = list.get(ii);
            if (lastPrice != off.price) {
                if (off.price == price) {
                    return true;
                }
                if (++pricesSeen == _offersShown) {
                    return false;
                }
                lastPrice = off.price;
            }
        }
        return false;
    }

    /**
     * Copies only id, side, price and volume for the client; account details stay server side.
     */
    protected CoinExOfferInfo createInfo (CoinExOffer offer)
    {
        CoinExOfferInfo info = new CoinExOfferInfo();
        info.offerId = offer.offerId;
        info.buy = offer.buy;
        info.price = offer.price;
        info.volume = offer.volume;
        return info;
    }

    /**
     * buyerGame is accepted but not written to this log line.
     */
    protected void tradeCompleted (
        int price, int vol, String seller, String buyer, String buyerGame)
    {
        _audit.log(
            "trade_completed price=" + price +
            ", volume=" + vol +
            ", buyer=" + buyer +
            ", seller=" + seller);
    }

    protected abstract void updatePublishedInfo (
        boolean publishBids, boolean publishAsks, int price);

    /**
     * Hook for subclasses; no-op here.
     */
    protected void offersDestroyed (List<CoinExOffer> destroyed) { /* nada */ }

    /**
     * Hook for subclasses; no-op here.
     */
    protected void offerModified (CoinExOffer modified) { /* nada */ }

    protected abstract void reserveCurrency (Object user, int currency, ResultListener<Void> rl);

    protected abstract byte getFee ();

    protected abstract long getUserCoinAccountId (String gameName);

    protected abstract long getGameIncomeAccountId ();

    protected abstract long getGameConsignAccountId ();

    protected abstract String getGameName ();

    protected abstract void updateUserCoins (String gameName, String accountName);

    /**
     * Distributes currency to the trader behind an offer, using the given description.
     */
    protected abstract void distributeCurrency (CoinExOffer info, int currency, String descrip);

    /**
     * Distributes currency for an offer with a simple [coins_traded_poe] description.
     */
    protected void distributeCurrency (CoinExOffer info, int currency)
    {
        distributeCurrency(info, currency, "m.coins_traded_poe");
    }

    /**
     * fire a presents message to the target user
     */
    protected abstract void distributeCoinsSystemMessage (
        int knightId, Name name, int coins, String descKey);

    /**
     * Handles transfering the coins to users included in an order.
     */
    protected void distributeCoins (
        final CoinExOffer info, final int coins, final boolean cancel)
    {
        // Success refreshes the trader's coin info. Failures are only logged; nothing is retried.
        ResultListener<Void> rl = new ResultListener<Void>() {
            @Override
            public void requestCompleted (Void result) {
                // refresh the user's coin information
                updateUserCoins(info.gameName, info.accountName);
            }
            @Override
            public void requestFailed (Exception cause) {
                Log.log.warning("Unable to distribute coins to trader [offer=" + info +
                    ", coins=" + coins + "].", cause);
            }
        };

        IntResultListener irl = new IntResultListener() {
            @Override
            public void requestCompleted (int result) {
                MessageBundle msg = _msgmgr.getBundle("exchange");
                String sourceDescKey = cancel
                    ? "m.coinex_offer_distrib_cancel" : "m.coinex_offer_distrib_buy";
                String sourceDesc = msg.get(sourceDescKey, coins);
                String destDescKey = cancel ? "m.coinex_offer_cancelled" : "m.coinex_offer_paid";
                String destDesc = msg.get(destDescKey, coins);
                String serialNumber = UUID.randomUUID().toString();
                try {
                    // Moves the reserved coins from the consign account to the offer's account as
                    // type 3. The player message goes out right after the transfer starts, not
                    // when it completes.
                    _coinmgr.transferReservation(
                        result, info.accountId, CoinTransaction.COINEX_OFFER, sourceDesc,
                        destDesc, serialNumber, rl);

                    // fire a message to the player so they know what's up
                    distributeCoinsSystemMessage(info.knightId, new Name(info.gameName),
                        coins, destDescKey);

                } catch (Throwable t) {
                    // If anything throws after the reservation, it is returned so those coins stay
                    // in the consign account.
                    _coinmgr.returnReservation(result, serialNumber, new ComplainingListener(
                        Log.log, "Failed to return reservation.",
                        "who", getGameConsignAccountId(),
                        "type", CoinTransaction.COINEX_OFFER,
                        "descrip", sourceDesc,
                        "amount", coins));
                }
            }
            @Override
            public void requestFailed (Exception cause) {
                rl.requestFailed(cause);
                Log.log.warning("Unable to distribute coins to trader [offer=" + info +
                    ", coins=" + coins + "].", cause);
            }
        };

        // reserve funds from it to make the transfer; if this fails, it is the responsibility of
        // the caller to log the error
        _coinmgr.reserveCoins(getGameConsignAccountId(), coins, irl);
    }

    /** Our persistence service. */
    protected CoinExchangeRepository _coinExRepo;

    /** Whether or not we're active. */
    protected boolean _active = false;

    /** We need a coin manager too. */
    protected CoinManager _coinmgr;

    /** Our invoker for multiple purposes. */
    protected Invoker _invoker;

    /** Our audit logger. */
    protected AuditLogger _audit;

    /** The number of offers shown at any given time. */
    protected int _offersShown;

    /** The last price of the exchange. */
    protected int _lastPrice = -1;

    /** The buy offerings. */
    protected ComparableArrayList<CoinExOffer> _bids = new ComparableArrayList<CoinExOffer>();

    /** The sell offerings. */
    protected ComparableArrayList<CoinExOffer> _asks = new ComparableArrayList<CoinExOffer>();

    /** The oldest an offer can be on the exchange before it's deleted. */
    protected static final long MAX_LIFETIME = 10 * (24 * 60 * 60 * 1000L); // 10 days

    /**
     * Used by postOffer and distributeCoins, so it must be injected before any offer is posted.
     */
    @Inject protected MessageManager _msgmgr;
}
