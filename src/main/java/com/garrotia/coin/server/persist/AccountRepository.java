/*
 * Depot repository for coin account rows and accounting rows, offering insert, lookup by account
 * id, and an update of the VIP level bit array.
 */
package com.garrotia.coin.server.persist;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.samskivert.depot.DepotRepository;
import com.samskivert.depot.PersistenceContext;
import com.samskivert.depot.PersistentRecord;
import com.samskivert.depot.clause.Where;

import java.util.Set;

@Singleton
public class AccountRepository extends DepotRepository
{
	
	@Inject
	public AccountRepository(PersistenceContext context)
	{
		super(context);
	}
	
	/**
	 * Registers both record classes so this repository manages their tables.
	 */
	@Override
	protected void getManagedRecords(Set<Class<? extends PersistentRecord>> classes)
	{
		classes.add(AccountRecord.class);
		classes.add(AccountingRecord.class);
	}

	public void insertAccount(AccountRecord record){
		insert(record);
	}

	public AccountRecord searchAccountById(long accountId) {
		// Returns null when no account has that id.
		return from(AccountRecord.class).where(AccountRecord.ACCOUNT_ID.eq(accountId)).load();
	}

	public void insertAccounting(AccountingRecord record) {
		insert(record);
	}

	public int updateVipLevelReceived(long accountId, byte[] vipLevelFlags){
		// Writes only the vipLevelBits column of the matching account and returns the number of
		// rows changed, which is 0 for an unknown id.
		return updatePartial(AccountRecord.class, new Where(AccountRecord.ACCOUNT_ID, accountId), null, AccountRecord.VIP_LEVEL_BITS, vipLevelFlags);
	}

}
