package com.garrotia.coin.server.persist;

import java.util.Date;

/**
 * Represents a transaction to or from a coin account.
 */
public class CoinTransaction implements Comparable<CoinTransaction>
{
    /**
     * These codes are stored in AccountingRecord.type, so existing values must keep their meaning.
     * They fall into groups 1–22, 100–113 and 200–212, and each value must stay unique.
     */
    public static final int PURCHASE = 1;
    public static final int PROMOTIONAL_GRANT = 2;
    public static final int COINEX_OFFER = 3;
    public static final int PORTRAIT_COMMISSION_COST = 4;
    public static final int PORTRAIT_PRINT_COST = 5;
    public static final int TOURNEY = 6;
    public static final int SEEDING = 7;
    public static final int STALL_CREATION = 8;
    public static final int MAP = 9;
    public static final int CREW_CREATION = 10;
    public static final int FLAG_CREATION = 11;
    public static final int BLDG_CREATION = 12;
    public static final int ITEM_ACTIVATION = 13;

    /** The amount of coins traded. */
    public static final int TRADED = 14;

	/** The ammount of coins exchanged with the coinshop. */
	public static final int COIN_SHOP_PURCHASE = 15;

    public static final int OM_SPEND = 16;

    public static final int PRODUCT_PURCHASE = 17;
    
    public static final int TIPPED = 18;
    
    /** The ammount coins exchanged with store. */
    public static final int ACCESS_PURCHASE = 19;
    
    /** 定时到账. */
    public static final int BULK_TIME = 20;//定时到账

    public static final int ROOMS_PURCHASE = 21;

    public static final int ALLOWANCE = 22;
    
    public static final int BIGSHOT_PURCHASE = 100;
    
    public static final int GOOD_PURCHASE = 101;

    public static final int LOOK_PURCHASE = 102;

    public static final int TICKET_PURCHASE = 103;

    public static final int HANDLE_CHANGE = 104;

    public static final int GANG_CREATION = 105;

    public static final int GANG_DONATION = 106;
    
    public static final int DUDS_PURCHASE = 107;
    
    public static final int CARD_PURCHASE = 108;
    
    public static final int SONG_PURCHASE = 109;

    public static final int GANG_OUTFIT_PURCHASE = 110;

    public static final int STAR_PURCHASE = 111;
    
    public static final int GANG_MEMBER_REIMBURSEMENT = 112;

    public static final int GANG_RENTAL = 113;

    // Gamething specific transaction types
    public static final int ELEVATOR = 200;
    public static final int DOOR = 201;
    public static final int VENDING_MACHINE = 202;
    public static final int ENERGY_DEVICE = 203;
    public static final int CRAFTED = 204;
    public static final int GUILD_CREATION = 205;

    /**
     * Declared ahead of 206. Values are not in source order, so check the whole list before adding
     * one.
     */
    public static final int DEPOSIT_GUILD_TREASURY = 207;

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
    public int type;
    public Date time;

    public CoinTransaction (int coins, int type, String desc, Date time)
    {
        this.coins = coins;
        this.type = type;
        this.desc = desc;
        this.time = time;
    }

    /**
     * Orders by time only. Two different transactions at the same instant compare as 0, and a null
     * time on either side throws.
     */
    @Override
    public int compareTo (CoinTransaction oct)
    {
        return time.compareTo(oct.time);
    }
}
