package com.garrotia.coin.data;

/**
 * What a client is told of an offer on the coin exchange.
 */
public class CoinExOfferInfo
{
    /** The offer's unique id. */
    public int offerId;

    /** Whether this is a buy (true) or a sell (false). */
    public boolean buy;

    /** The price of the offer. */
    public int price;

    /** The volume still on offer. */
    public int volume;
}
