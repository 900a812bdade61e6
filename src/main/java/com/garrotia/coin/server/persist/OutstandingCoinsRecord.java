package com.garrotia.coin.server.persist;

import com.samskivert.depot.PersistentRecord;
import com.samskivert.depot.annotation.Computed;
import com.samskivert.depot.expression.ColumnExp;

/**
 * The coins held by all account names together, summed up by the database.
 */
@Computed(shadowOf=CoinsRecord.class)
public class OutstandingCoinsRecord extends PersistentRecord
{
    public static final Class<OutstandingCoinsRecord> _R = OutstandingCoinsRecord.class;
    public static final ColumnExp<Integer> COINS = colexp(_R, "coins");

    /** The sum of the coins held. */
    public int coins;
}
