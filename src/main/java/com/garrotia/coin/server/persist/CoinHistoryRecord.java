package com.garrotia.coin.server.persist;

import com.samskivert.depot.PersistentRecord;
import com.samskivert.depot.annotation.Column;
import com.samskivert.depot.annotation.Entity;
import com.samskivert.depot.expression.ColumnExp;

import java.sql.Timestamp;

/**
 * One coin transaction of an account name, kept for the history summaries.
 */
@Entity(name = "COIN_HISTORY")
public class CoinHistoryRecord extends PersistentRecord
{
    private static final long serialVersionUID = 1L;

    public static final int SCHEMA_VERSION = 1;

    public static final Class<CoinHistoryRecord> _R = CoinHistoryRecord.class;
    public static final ColumnExp<String> ACCOUNT_NAME = colexp(_R, "accountName");
    public static final ColumnExp<Integer> COINS = colexp(_R, "coins");
    public static final ColumnExp<Integer> TYPE = colexp(_R, "type");
    public static final ColumnExp<Timestamp> TIME = colexp(_R, "time");

    /** The name of the account whose coins changed. */
    @Column(name="ACCOUNT_NAME")
    public String accountName;

    /** The change in coins. */
    @Column(name="COINS")
    public int coins;

    /** The type of transaction, one of the {@link CoinTransaction} constants. */
    @Column(name="TYPE")
    public int type;

    /** The description of the transaction. */
    @Column(name="DESCRIPTION")
    public String description;

    /** When the transaction took place. */
    @Column(name="TIME")
    public Timestamp time;
}
