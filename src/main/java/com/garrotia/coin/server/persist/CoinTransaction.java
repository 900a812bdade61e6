package com.garrotia.coin.server.persist;

import java.util.Date;

/**
 * Represents a transaction to or from a coin account.
 * Container for a single coin transaction record;
 * Also contains constants for transaction types to
 * be used consistently throughout the server.
 */
public class CoinTransaction implements Comparable<CoinTransaction>
{
    /** Input. */
    public static final int PURCHASE = 1;
    /**
     * Codes are not contiguous: they run 1 to 22, then 100 to 113, then 200 to 212. A range check
     * over them cannot stand in for checking each listed constant.
     * These codes are stored in AccountingRecord.type, so existing values must keep their meaning.
     */
    public static final int PROMOTIONAL_GRANT = 2;
    public static final int COINEX_OFFER = 3;

    /** Output: coins spent on custom portraits */
    public static final int PORTRAIT_COMMISSION_COST = 4;
    /**
     * Both portrait codes fall under the output comment above; they differ only in code value.
     */
    public static final int PORTRAIT_PRINT_COST = 5;

    /** Output: coins spent on creating tournies */
    public static final int TOURNEY = 6;

    /** Output: coins spent on seeding a new player */
    public static final int SEEDING = 7;

    /** Output: coins spent on creating a stall */
    public static final int STALL_CREATION = 8;

    /** Output: coins spent on buying Booty Maps */
    public static final int MAP = 9;

    /** Output: coins spent to create a crew */
    public static final int CREW_CREATION = 10;

    /** Output: coins spent to create a memorial flag */
    public static final int FLAG_CREATION = 11;

    /** Output: coins spent to create a new building */
    public static final int BLDG_CREATION = 12;

    /** Output: coins spent to build/activate an item */
    public static final int ITEM_ACTIVATION = 13;

    /** Output: coins spent to auction off an item */
    public static final int TRADED = 14;

    /** Output: coins spent in the coin shop */
    public static final int COIN_SHOP_PURCHASE = 15;

    /** Input: coins gained from the spoils system */
    public static final int OM_SPEND = 16;

    /** Output:  Product purchase */
    public static final int PRODUCT_PURCHASE = 17;

    /** Output: coins tipped. */
    public static final int TIPPED = 18;

    /** Output: coins spent on time access */
    public static final int ACCESS_PURCHASE = 19;

    /** Output:  Purchased bulk time. 定时到账. */
    public static final int BULK_TIME = 20;

    /** Output: Used for purchasing rooms specifically.
     * We need a separate bit, since changing
     * this table and the badge table for an additional room type
     * is prohibitive, since each one requires new tweaks
     * to the IsaacManager code, and the 'unused room' job also needs
     * a new bit to restore. */
    public static final int ROOMS_PURCHASE = 21;

    /** Output: Allowance per a gang */
    public static final int ALLOWANCE = 22;

    /** Input: BigShot promotional redemption */
    public static final int BIGSHOT_PURCHASE = 100;

    /** Output: Gave members of gang coins */
    public static final int GOOD_PURCHASE = 101;

    /** Output: Changed clothing or portrait */
    public static final int LOOK_PURCHASE = 102;

    /** Output: Purchased a ticket */
    public static final int TICKET_PURCHASE = 103;

    /** Output: Changed player handle */
    public static final int HANDLE_CHANGE = 104;

    /** Output: Created gang! */
    public static final int GANG_CREATION = 105;

    /** Output: Gave coins to gang */
    public static final int GANG_DONATION = 106;

    /** Output: Gang purchase duds */
    public static final int DUDS_PURCHASE = 107;

    /** Output: Bought cards from game */
    public static final int CARD_PURCHASE = 108;

    /** Output: Bought songs from jukebox */
    public static final int SONG_PURCHASE = 109;

    /** Output: Bought gang outfit */
    public static final int GANG_OUTFIT_PURCHASE = 110;

    /** Output: Bought Frogmen Stars */
    public static final int STAR_PURCHASE = 111;

    /** Output: Share similar in nature to the allowance system
     *  to help give Pirates who join gangs money to purchase accessories*/
    public static final int GANG_MEMBER_REIMBURSEMENT = 112;

    /** Output: Gang rented a plot */
    public static final int GANG_RENTAL = 113;

    // Gamething specific transaction types
    /** Output: Purchased elevator ride */
    public static final int ELEVATOR = 200;

    /** Output: Bought a Manor Home Door */
    public static final int DOOR = 201;

    /** Output: Purchased from vending machine */
    public static final int VENDING_MACHINE = 202;

    /** Output: Manor Home Energy Device */
    public static final int ENERGY_DEVICE = 203;

    /** Output: Used a crafting station */
    public static final int CRAFTED = 204;

    /** Output: coins spent to create a guild */
    public static final int GUILD_CREATION = 205;

    /**
     * Declared ahead of 206. Values are not in source order, so check the whole list before adding
     * one.
     */
    public static final int DEPOSIT_GUILD_TREASURY = 207;

    /** Output: coins spent to join a party */
    public static final int JOIN_PARTY = 206;

    public static final int PET_REPAIR = 208;

    /** 邮寄. */
    public static final int MAILED = 209;

    public static final int PAYMENT = 210;

    /** PVP月度排名奖励 */
    public static final int PVP_MONTHLY_REWARD = 211;

    public static final int REFRESH_MYSTERY_SHOP = 212;

    /**
     * Public mutable fields. Nothing here copies the time object or guards it.
     */
    public int coins;
    public String desc;
    /**
     * Expected to hold one of the constants above, though nothing here checks that.
     */
    public int type;
    public Date time;

    /**
     * The Date is kept by reference, not copied. Changing the caller's Date later also changes
     * this record's ordering.
     */
    public CoinTransaction (int coins, int type, String desc, Date time)
    {
        this.coins = coins;
        this.type = type;
        this.desc = desc;
        this.time = time;
    }

    /**
     * Orders by time alone, so records with equal times compare as 0 whatever their coins or type.
     * A sorted set would keep only one of them. Throws NullPointerException if either time is
     * null.
     */
    @Override
    public int compareTo (CoinTransaction oct)
    {
        return time.compareTo(oct.time);
    }
}
