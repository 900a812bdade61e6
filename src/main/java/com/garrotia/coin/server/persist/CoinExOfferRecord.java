package com.garrotia.coin.server.persist;

import com.samskivert.depot.PersistentRecord;
import com.samskivert.depot.annotation.Column;
import com.samskivert.depot.annotation.Entity;
import com.samskivert.depot.annotation.GeneratedValue;
import com.samskivert.depot.annotation.GenerationType;
import com.samskivert.depot.annotation.Id;
import com.samskivert.depot.expression.ColumnExp;

import java.sql.Timestamp;

/**
 * An offer on the coin exchange, as stored.
 */
@Entity(name = "COIN_EX_OFFERS")
public class CoinExOfferRecord extends PersistentRecord
{
    private static final long serialVersionUID = 1L;

    public static final int SCHEMA_VERSION = 1;

    public static final Class<CoinExOfferRecord> _R = CoinExOfferRecord.class;
    public static final ColumnExp<Integer> OFFER_ID = colexp(_R, "offerId");
    public static final ColumnExp<String> SERVER_ID = colexp(_R, "serverId");

    /** The offer's unique id. */
    @Id @GeneratedValue(strategy=GenerationType.IDENTITY) @Column(name="OFFER_ID")
    public int offerId;

    /** The id of the server whose exchange holds the offer. */
    @Column(name="SERVER_ID")
    public String serverId;

    /** The name of the poster's game account. */
    @Column(name="GAME_NAME")
    public String gameName;

    /** The id of the poster's character. */
    @Column(name="KNIGHT_ID")
    public int knightId;

    /** The poster's coin account id. */
    @Column(name="ACCOUNT_ID")
    public long accountId;

    /** The name of the poster's account. */
    @Column(name="ACCOUNT_NAME")
    public String accountName;

    /** Whether this is a buy (true) or a sell (false). */
    @Column(name="BUY")
    public boolean buy;

    /** The price of the offer. */
    @Column(name="PRICE")
    public int price;

    /** The volume still on offer. */
    @Column(name="VOLUME")
    public int volume;

    /** When the offer was entered. */
    @Column(name="ENTERED")
    public Timestamp entered;

    static {
        registerKeyFields(OFFER_ID);
    }
}
