/*
 * Maps the LAST_PRICE table, which keeps one integer last price per server id. The server id is
 * the primary key.
 */
package com.garrotia.coin.server.persist;

import com.samskivert.depot.Key;
import com.samskivert.depot.PersistentRecord;
import com.samskivert.depot.annotation.Column;
import com.samskivert.depot.annotation.Entity;
import com.samskivert.depot.annotation.Id;
import com.samskivert.depot.expression.ColumnExp;

@Entity(name = "LAST_PRICE")
public class LastExPriceRecord extends PersistentRecord
{
    private static final long serialVersionUID = 1L;

    // AUTO-GENERATED: SCHEMA MIGRATION
    public static final int SCHEMA_VERSION = 4;
    // END-AUTO-GENERATED

    public static final Class<LastExPriceRecord> _R = LastExPriceRecord.class;
    /**
     * Column expressions used to build queries against this table.
     */
    public static final ColumnExp<String> SERVER_ID = colexp(_R, "serverId");
    public static final ColumnExp<Integer> LAST_PRICE = colexp(_R, "lastPrice");
    // AUTO-GENERATED: FIELDS
    @Id @Column(name="SERVER_ID", length=255)
    public String serverId;

    @Column(name="LAST_PRICE")
    public int lastPrice;
    // END-AUTO-GENERATED

    static {
        // Marks serverId as the key field, so getKey and key-based loads use it.
        registerKeyFields(SERVER_ID);
    }

    /** Creates and initializes a new record instance. */
    public LastExPriceRecord ()
    {
    }
    /** <code>Key</code> object for this persistent object. */
    public static Key<LastExPriceRecord> getKey (String serverId)
    {
        return newKey(_R, serverId);
    }
}
