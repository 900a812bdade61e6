package com.garrotia.coin.server.persist;

import com.samskivert.depot.PersistentRecord;
import com.samskivert.depot.annotation.Column;
import com.samskivert.depot.annotation.Computed;
import com.samskivert.depot.expression.ColumnExp;

/**
 * A figure computed by the database for one account name.
 */
@Computed
public class AccountDatumRecord extends PersistentRecord
{
    public static final Class<AccountDatumRecord> _R = AccountDatumRecord.class;
    public static final ColumnExp<String> ACCOUNT_NAME = colexp(_R, "accountName");
    public static final ColumnExp<Integer> DATUM = colexp(_R, "datum");

    /** The name of the account, read from the column of the same name that it is selected from. */
    @Column(name="ACCOUNT_NAME")
    public String accountName;

    /** The figure computed for it. */
    public int datum;
}
