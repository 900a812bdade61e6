/*
 * A Depot entity for the ACCOUNT_ACTIONS table, where each row records one action code for an
 * account name together with the server it came from; the row's key is generated by the database.
 */
package com.garrotia.user.depot;

import com.samskivert.depot.PersistentRecord;
import com.samskivert.depot.annotation.Column;
import com.samskivert.depot.annotation.Entity;
import com.samskivert.depot.annotation.GeneratedValue;
import com.samskivert.depot.annotation.GenerationType;
import com.samskivert.depot.annotation.Id;
import com.samskivert.depot.expression.ColumnExp;

/**
 * One action taken on an account.
 */
@Entity(name = "ACCOUNT_ACTIONS")
public class AccountActionRecord extends PersistentRecord
{
    private static final long serialVersionUID = 1L;

    /**
     * Depot compares this with the stored version, so raise it when the columns change.
     */
    public static final int SCHEMA_VERSION = 1;

    public static final Class<AccountActionRecord> _R = AccountActionRecord.class;
    public static final ColumnExp<Integer> ACTION_ID = colexp(_R, "actionId");

    /**
     * IDENTITY lets the database assign actionId on insert.
     */
    @Id @GeneratedValue(strategy=GenerationType.IDENTITY) @Column(name="ACTION_ID")
    public int actionId;

    @Column(name="ACCOUNT_NAME")
    public String accountName;

    @Column(name="ACTION")
    public int action;

    @Column(name="SERVER")
    public String server;

    static {
        // Makes actionId the key used for key-based loads and deletes.
        registerKeyFields(ACTION_ID);
    }
}
