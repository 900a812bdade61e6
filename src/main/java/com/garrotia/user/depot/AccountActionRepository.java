package com.garrotia.user.depot;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.samskivert.depot.DepotRepository;
import com.samskivert.depot.PersistenceContext;
import com.samskivert.depot.PersistentRecord;

import java.util.Set;

/**
 * Records actions taken on accounts, for the servers that act on them later.
 */
@Singleton
public class AccountActionRepository extends DepotRepository
{
    @Inject public AccountActionRepository (PersistenceContext ctx)
    {
        super(ctx);
    }

    /**
     * Notes that the supplied action was taken on the named account by the named server.
     */
    public void addAction (String accountName, int action, String server)
    {
        AccountActionRecord rec = new AccountActionRecord();
        rec.accountName = accountName;
        rec.action = action;
        rec.server = server;
        insert(rec);
    }

    @Override // from DepotRepository
    protected void getManagedRecords (Set<Class<? extends PersistentRecord>> classes)
    {
        classes.add(AccountActionRecord.class);
    }
}
