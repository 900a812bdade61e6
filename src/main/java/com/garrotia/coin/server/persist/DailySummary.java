package com.garrotia.coin.server.persist;

import com.samskivert.util.HashIntMap;

import java.util.Date;

/**
 * One day's coin figures, mapping each transaction type to its transaction count, coins and
 * number of accounts.
 */
public class DailySummary extends HashIntMap<int[]>
{
    /** The day summarized. */
    public Date date;
}
