package com.garrotia.coin.server.persist;

import com.samskivert.depot.Key;
import com.samskivert.depot.PersistentRecord;
import com.samskivert.depot.annotation.Column;
import com.samskivert.depot.annotation.Entity;
import com.samskivert.depot.annotation.Id;
import com.samskivert.depot.expression.ColumnExp;

/**
 * The coins held by each account name.
 */
@Entity(name = "COINS")
public class CoinsRecord extends PersistentRecord
{
    private static final long serialVersionUID = 1L;

    public static final int SCHEMA_VERSION = 1;

    public static final Class<CoinsRecord> _R = CoinsRecord.class;
    public static final ColumnExp<String> ACCOUNT_NAME = colexp(_R, "accountName");
    public static final ColumnExp<Integer> COINS = colexp(_R, "coins");

    /** The name of the account holding the coins. */
    @Id @Column(name="ACCOUNT_NAME")
    public String accountName;

    /** The number of coins held. */
    @Column(name="COINS")
    public int coins;

    static {
        registerKeyFields(ACCOUNT_NAME);
    }

    /** <code>Key</code> object for this persistent object. */
    public static Key<CoinsRecord> getKey (String accountName)
    {
        return newKey(_R, accountName);
    }
}
