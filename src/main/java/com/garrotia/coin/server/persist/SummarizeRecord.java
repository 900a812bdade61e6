package com.garrotia.coin.server.persist;

import com.samskivert.depot.PersistentRecord;
import com.samskivert.depot.annotation.Computed;
import com.samskivert.depot.expression.ColumnExp;

import java.sql.Timestamp;

/**
 * The coin history of one day and transaction type, summed up by the database.
 */
@Computed(shadowOf=CoinHistoryRecord.class)
public class SummarizeRecord extends PersistentRecord
{
    public static final Class<SummarizeRecord> _R = SummarizeRecord.class;
    public static final ColumnExp<Timestamp> TIME = colexp(_R, "time");
    public static final ColumnExp<Integer> TYPE = colexp(_R, "type");
    public static final ColumnExp<Integer> COINS = colexp(_R, "coins");
    public static final ColumnExp<Integer> ACCOUNTS = colexp(_R, "accounts");

    /** The day summarized. */
    public Timestamp time;

    /** The type of transaction summarized. */
    public int type;

    /** The number of transactions. */
    @Computed(fieldDefinition="count(*)")
    public int count;

    /** The sum of their coins. */
    public int coins;

    /** The number of distinct accounts involved. */
    public int accounts;
}
