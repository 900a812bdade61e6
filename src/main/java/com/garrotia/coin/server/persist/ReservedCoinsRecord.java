/*
 * Maps the RESERVED_COINS table: each row holds coins taken from one account until the reservation
 * is settled. The database generates reservationId on insert and it is the only key field.
 * accountId is indexed for lookup by account, and serverId records which server made the
 * reservation.
 */
package com.garrotia.coin.server.persist;

import com.samskivert.depot.Key;
import com.samskivert.depot.PersistentRecord;
import com.samskivert.depot.annotation.Column;
import com.samskivert.depot.annotation.Entity;
import com.samskivert.depot.annotation.GeneratedValue;
import com.samskivert.depot.annotation.GenerationType;
import com.samskivert.depot.annotation.Id;
import com.samskivert.depot.annotation.Index;
import com.samskivert.depot.expression.ColumnExp;

@Entity(name = "RESERVED_COINS")
public class ReservedCoinsRecord extends PersistentRecord
{
    private static final long serialVersionUID = 1L;

    // AUTO-GENERATED: SCHEMA MIGRATION
    public static final int SCHEMA_VERSION = 4;
    // END-AUTO-GENERATED

    public static final Class<ReservedCoinsRecord> _R = ReservedCoinsRecord.class;
    /**
     * Column expressions the repository uses to filter reservations by id and server.
     */
    public static final ColumnExp<Integer> RESERVATION_ID = colexp(_R, "reservationId");
    public static final ColumnExp<Long> ACCOUNT_ID = colexp(_R, "accountId");
    public static final ColumnExp<Integer> COINS = colexp(_R, "coins");
    public static final ColumnExp<String> SERVER_ID = colexp(_R, "serverId");
    // AUTO-GENERATED: FIELDS
    @Id @GeneratedValue(strategy=GenerationType.IDENTITY) @Column(name="RESERVATION_ID")
    public int reservationId;

    /**
     * Indexed so an account's reservations can be found without scanning the table.
     */
    @Index @Column(name="ACCOUNT_ID")
    public long accountId;

    /**
     * Number of coins held; reserveCoins never creates a row with fewer than 1.
     */
    @Column(name="COINS")
    public int coins;

    @Column(name="SERVER_ID", length=1024)
    public String serverId;
    // END-AUTO-GENERATED

    static {
        // Makes reservationId the sole key field, matching getKey below.
        registerKeyFields(RESERVATION_ID);
    }

    /** Creates and initializes a new record instance. */
    public ReservedCoinsRecord ()
    {
    }
    /** <code>Key</code> object for this persistent object. */
    public static Key<ReservedCoinsRecord> getKey (int reservationId)
    {
        return newKey(_R, reservationId);
    }
}
