package com.garrotia.coin.server.persist;

import com.samskivert.depot.PersistentRecord;
import com.samskivert.depot.annotation.Column;
import com.samskivert.depot.annotation.Entity;
import com.samskivert.depot.annotation.Id;
import com.samskivert.depot.expression.ColumnExp;

import java.sql.Timestamp;

/**
 * One day's summary of the coin history for one transaction type.
 */
@Entity(name = "COIN_HISTORY_SUM")
public class CoinHistorySumRecord extends PersistentRecord
{
    private static final long serialVersionUID = 1L;

    public static final int SCHEMA_VERSION = 1;

    public static final Class<CoinHistorySumRecord> _R = CoinHistorySumRecord.class;
    public static final ColumnExp<Timestamp> SUMDATE = colexp(_R, "sumdate");
    public static final ColumnExp<Integer> TYPE = colexp(_R, "type");

    /** The day summarized. */
    @Id @Column(name="SUMDATE")
    public Timestamp sumdate;

    /** The type of transaction summarized. */
    @Id @Column(name="TYPE")
    public int type;

    /** The number of transactions. */
    @Column(name="TX_COUNT")
    public int txCount;

    /** The sum of their coins. */
    @Column(name="COINS")
    public int coins;

    /** The number of distinct accounts involved. */
    @Column(name="ACCOUNTS")
    public int accounts;

    static {
        registerKeyFields(SUMDATE, TYPE);
    }
}
