/*
 * Keeps coin balances on account rows and moves coins through a reserve-then-settle protocol.
 * reserveCoins debits an account with a guarded update and inserts a ReservedCoinsRecord tagged
 * with this server's id. transferCoins, spendCoins and returnReservation each pass through
 * coinXfer, which deletes that reservation and then credits it back, credits a target, or only
 * records the debit. Balance changes share the addCoins helper, and ledger rows come from
 * noteTransaction, which reads the balance through the injected account repository after the
 * change. summarizeHistory rolls history up into per-day, per-type rows, and loadHistory reads
 * them back grouped by date.
 */
package com.garrotia.coin.server.persist;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.hexnova.platform.payment.service.api.PlatformAccountService;
import com.hexnova.platform.payment.service.api.PlatformTransferService;
import com.samskivert.depot.DateFuncs;
import com.samskivert.depot.DepotRepository;
import com.samskivert.depot.Funcs;
import com.samskivert.depot.MathFuncs;
import com.samskivert.depot.Ops;
import com.samskivert.depot.PersistenceContext;
import com.samskivert.depot.PersistentRecord;
import com.samskivert.depot.clause.FieldOverride;
import com.samskivert.depot.clause.FromOverride;
import com.samskivert.depot.clause.GroupBy;
import com.samskivert.depot.clause.Limit;
import com.samskivert.depot.clause.OrderBy;
import com.samskivert.depot.clause.QueryClause;
import com.samskivert.depot.clause.Where;
import com.samskivert.depot.expression.SQLExpression;
import com.samskivert.jdbc.ConnectionProvider;
import com.samskivert.util.ArrayIntSet;
import com.samskivert.util.AuditLogger;
import com.samskivert.util.Calendars;
import com.samskivert.util.RunAnywhere;
import com.samskivert.util.Tuple;
import com.garrotia.coin.Log;
import com.garrotia.coin.server.CoinManager;
import com.garrotia.user.depot.AccountActionRepository;

import java.io.File;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A repository for managing coin persistence.
 */
@Singleton
public class DepotCoinRepository extends DepotRepository
    implements CoinRepository
{
    protected static final String RETURN_RESERVATION = "@@returnRez";

    /** The target account id that signals coinXfer() that the reservation should
     * be returned to the user. */
    protected static final long RETURN_RESERVATION_ID = -1L;

    protected static final String SPEND_RESERVATION = "@@spendRez";

    /** The target account id that coinXfer() uses for spent reservations. */
    protected static final long SPEND_RESERVATION_ID = -2L;

    /**
     * Creates a repository that uses the supplied persistence context and server id.
     */
    public DepotCoinRepository (PersistenceContext ctx, String serverId,
                                AccountActionRepository accountActionRepo)
    {
        super(ctx);

        // A null server id is turned into a non-null string, so every SERVER_ID comparison in the
        // reservation queries compares against a real value.
        _serverId = (serverId == null) ? "" : serverId;
        // May be null, and notifyCoinChange checks for that before using it.
        _actionRepo = accountActionRepo;
        
    }

    /**
     * Constructs a repository that will finds its persistence context via the supplied connection
     * provider.
     */
    @Inject public DepotCoinRepository (ConnectionProvider conprov,
        String serverId, AccountActionRepository accountActionRepo)
    {
        // Builds a persistence context named coindb on the given provider, then delegates to the
        // main constructor.
        this(new PersistenceContext("coindb", conprov, null), serverId, accountActionRepo);
    }

    /**
     * When a server comes up, it should send all coins that are currently reserved for this
     * particular server back to the users from which they were reserved, because the server
     * would have forgotten about any in-progress transactions.
     */
    @Override
    public void unreserveAllCoinsForThisServer ()
    {
        // Ids are gathered first and returned afterwards, so the reservation rows are not deleted
        // while findAll's results are still being walked.
        ArrayIntSet ids = new ArrayIntSet();
        Where where = new Where(ReservedCoinsRecord.SERVER_ID.eq(_serverId));
        for (ReservedCoinsRecord rrec : findAll(ReservedCoinsRecord.class, where)) {
            ids.add(rrec.reservationId);
        }

        int count = ids.size();
        if (count > 0) {
            Log.log.info("!!! Clearing " + count + " stale coin reservation records.");
            for (int ii = 0; ii < count; ii++) {
                // Each return gets a fresh random serial, but the return branch of coinXfer writes
                // no ledger row, so the serial is not stored anywhere.
                returnReservation(ids.get(ii), UUID.randomUUID().toString());
            }
        }
    }

    public int getCoinCount (String accountName)
    {
        // An account with no CoinsRecord row counts as holding zero coins.
        CoinsRecord rec = load(CoinsRecord.getKey(accountName));
        return (rec == null) ? 0 : rec.coins;
    }

    @Override
    public long getCoinCount (long coinAccountId) {
        // The balance comes from the account row read through the injected account repository, not
        // from this repository's own tables, and an unknown id yields 0.
        AccountRecord accountRecord = _accountrepo.searchAccountById(coinAccountId);
        return accountRecord == null ? 0 : accountRecord.coin;
    }
    
    // from interface CoinRepository
    @Override
    public void addCoins (long accountId, int coins, int type, String descrip, String serialNumber)
    {
        // sanity checks
        if (descrip == null) {
            throw new NullPointerException("Description must not be null.");
        }
        // Zero or negative amounts are refused, so this path can only credit; debits go through
        // reservations.
        if (coins < 1) {
            throw new IllegalArgumentException("May not add less than 1 coin.");
        }

        // The balance is updated before noteTransaction runs, so the balance it reads for the
        // ledger row is taken after the credit.
        addCoins(accountId, coins);
        noteTransaction(accountId, coins, type, descrip, serialNumber);
    }

    @Override
    public void updateTotalRecharge (long accountId, int coins) {

        long now = RunAnywhere.currentTimeMillis();

        // One SQL update adds the amount to both total and monthly recharge and adds a tenth of
        // it, by integer division, to recharge honor. Both timestamps get the same instant.
        // Example: 25 coins adds 25, 25 and 2 honor, and any amount under 10 adds no honor.
        int mods = updatePartial(AccountRecord.getKey(accountId),
                AccountRecord.TOTAL_RECHARGE, AccountRecord.TOTAL_RECHARGE.plus(coins),
                AccountRecord.UPDATE_TIME, new Timestamp(now),
                AccountRecord.MONTH_RECHARGE, AccountRecord.MONTH_RECHARGE.plus(coins),
                AccountRecord.RECHARGE_TIME, new Timestamp(now),
                AccountRecord.RECHARGE_HONOR, AccountRecord.RECHARGE_HONOR.plus(coins / 10)

        );

        // Zero changed rows means no account row had this id; the miss is logged and the method
        // returns normally.
        if (mods == 0) {
            Log.log.warning("WTFingF? We failed to update. We clearly picked a bad week to stop " +
                            "sniffing glue!", "who", accountId, "coins", coins);
        }
    }

    // from interface CoinRepository
    @Override
    public int reserveCoins (long accountId, int quantity)
    {
        // sanity check
        if (quantity < 1) {
            throw new IllegalArgumentException("May not reserve less than 1 coin.");
        }

        // The guard makes the debit conditional inside the database: the row changes only while
        // its balance is at least the quantity, so two reservations racing on one account cannot
        // overdraw it. Example: with a balance of 30, a quantity of 40 matches no row.
        Where guard = new Where(Ops.and(AccountRecord.ACCOUNT_ID.eq(accountId),
            AccountRecord.COIN.greaterEq((long) quantity)));

        if (updatePartial(AccountRecord.class, guard, AccountRecord.getKey(accountId),
                AccountRecord.COIN, AccountRecord.COIN.minus((long) quantity),
                AccountRecord.UPDATE_TIME, new Timestamp(RunAnywhere.currentTimeMillis())) == 0) {
            // -1 means too few coins or no such account, and in that case no reservation row is
            // created.
            return -1;
        }

        // The reservation row is inserted only after the debit succeeded, so each reservation made
        // here stands for coins already taken off the account.
        ReservedCoinsRecord rec = new ReservedCoinsRecord();
        rec.accountId = accountId;
        rec.coins = quantity;
        rec.serverId = _serverId;
        insert(rec);

        // The identity column fills in reservationId during the insert.
        return rec.reservationId;
    }

    // from interface CoinRepository
    @Override
    public boolean transferCoins (int reservationId, long targetAccountId, int type,
                                  String srcDescrip, String destDescrip, String serialNumber)
    {
        // sanity checks
        if (srcDescrip == null) {
            throw new NullPointerException("Source description must not be null.");
        }
        if (destDescrip == null) {
            throw new NullPointerException("Destination description must not be null.");
        }
        // Only positive ids pass, which also keeps callers from passing the negative ids that
        // coinXfer reads as return or spend.
        if (targetAccountId <= 0) {
            throw new IllegalArgumentException("Target user ID must be greater than zero.");
        }

        return coinXfer(reservationId, targetAccountId, type, srcDescrip, destDescrip, serialNumber);
    }

    // from interface CoinRepository
    @Override
    public boolean spendCoins (int reservationId, int type, String descrip, String serialNumber)
    {
        if (descrip == null) {
            throw new NullPointerException("Description must not be null");
        }

        // No destination description is passed because the spend branch records only the source's
        // debit.
        return coinXfer(reservationId, SPEND_RESERVATION_ID, type, descrip, null, serialNumber);
    }

    // from interface CoinRepository
    @Override
    public boolean returnReservation (int reservationId, String serialNumber)
    {
        // The return branch of coinXfer reads neither the type nor the descriptions.
        return coinXfer(reservationId, RETURN_RESERVATION_ID, -1, null, null, serialNumber);
    }

    /**
     * Handles all coin transfers.
     */
    protected boolean coinXfer (
        int reservationId, long targetAccountId, int type, String srcDescrip, String destDescrip,
        String serialNumber)
    {
        // The reservation must match both the id and this server's id, so one server cannot settle
        // another server's reservation. A miss returns false and changes no balance.
        ReservedCoinsRecord rec = load(ReservedCoinsRecord.class, new Where(
            Ops.and(ReservedCoinsRecord.RESERVATION_ID.eq(reservationId),
                    ReservedCoinsRecord.SERVER_ID.eq(_serverId))));
        if (rec == null) {
            return false;
        }

        // delete the reservation record
        delete(rec);

        // returns give the coins back to the source account without recording a transaction
        if (targetAccountId == RETURN_RESERVATION_ID) {
            // Undoes the debit that reserveCoins made.
            addCoins(rec.accountId, rec.coins);
        } else if (targetAccountId == SPEND_RESERVATION_ID) {
            // spent coins leave circulation, so only the source's debit is noted
            noteTransaction(rec.accountId, -rec.coins, type, srcDescrip, serialNumber);
        } else {
            // The target is credited before the ledger rows are written, so its row reads the
            // balance after the credit. Example: 15 reserved coins give a source row of -15 and a
            // target row of +15, both with the same type and serial.
            addCoins(targetAccountId, rec.coins);
            noteTransaction(rec.accountId, -rec.coins, type, srcDescrip, serialNumber);
            noteTransaction(targetAccountId, rec.coins, type, destDescrip, serialNumber);
        }

        return true;
    }

    public void notifyCoinChange (String accountName)
    {
        // Coin changes on the server's own account are not recorded as account actions.
        if (CoinManager.SERVER_ACCOUNT_NAME.equals(accountName)) {
            return;
        }
        if (_actionRepo != null) {
            // Records an action for the account, passing the literal 1 and this server's id.
            _actionRepo.addAction(accountName,
                1,
                _serverId);

        }
    }

    // from interface CoinRepository
    @Override
    public void summarizeHistory (Date start, Date end)
    {
        // The upper bound is the start of the day after end and is used with lessThan, so every
        // timestamp on the end day is counted. An end day D gives an exclusive bound at the start
        // of D+1.
        Date next = Calendars.at(end).addDays(1).toSQLDate();

        // History rows are grouped by calendar day and type, and the field overrides turn each
        // group into a coin sum and a count of distinct account names.
        for (SummarizeRecord rec : findAll(
            SummarizeRecord.class,
            new FieldOverride(SummarizeRecord.TIME, DateFuncs.date(CoinHistoryRecord.TIME)),
            new FieldOverride(SummarizeRecord.COINS, Funcs.sum(CoinHistoryRecord.COINS)),
            new FieldOverride(SummarizeRecord.ACCOUNTS, Funcs.countDistinct(
                    CoinHistoryRecord.ACCOUNT_NAME)),
            new Where(Ops.and(CoinHistoryRecord.TIME.greaterEq(start),
                       CoinHistoryRecord.TIME.lessThan(next))),
            new GroupBy(DateFuncs.date(SummarizeRecord.TIME), SummarizeRecord.TYPE))) {

            // One summary row is stored per day-and-type group returned by the query.
            CoinHistorySumRecord hrec = new CoinHistorySumRecord();
            hrec.sumdate = rec.time;
            hrec.type = rec.type;
            hrec.txCount = rec.count;
            hrec.coins = rec.coins;
            hrec.accounts = rec.accounts;
            store(hrec);
        }
    }

    // from interface CoinRepository
    @Override
    public List<DailySummary> loadHistory (Date start, Date end)
    {
        List<CoinHistorySumRecord> records = findAll(
            CoinHistorySumRecord.class,
            new Where(Ops.and(CoinHistorySumRecord.SUMDATE.greaterEq(start),
                    CoinHistorySumRecord.SUMDATE.lessEq(end))),
            OrderBy.ascending(CoinHistorySumRecord.SUMDATE));

        // Rows arrive sorted by date, so consecutive rows with the same date merge into one
        // DailySummary keyed by type. A new summary starts whenever the date changes. Example:
        // rows (d1,A), (d1,B), (d2,A) give two summaries, the first holding A and B.
        List<DailySummary> data = Lists.newArrayList();
        DailySummary day = new DailySummary();
        day.date = start;
        for (CoinHistorySumRecord rec : records) {
            if (!rec.sumdate.equals(day.date)) {
                // Only the first summary, seeded with start, can be empty here: that happens when
                // the first row has another date, and the empty summary is dropped.
                if (day.size() > 0) {
                    data.add(day);
                }
                day = new DailySummary();
                day.date = rec.sumdate;
            }
            // Each type maps to the array {transaction count, coins, accounts}, in that order.
            day.put(rec.type, new int[] {
                    rec.txCount, rec.coins, rec.accounts
            });
        }

        // Flushes the last summary. With no rows at all the seeded summary stays empty, so the
        // result is an empty list.
        if (day.size() > 0) {
            data.add(day);
        }

        return data;
    }

    public List<CoinTransaction> getTransactionHistory (String accountName)
    {
        List<CoinTransaction> list = Lists.newArrayList();
        // No ordering clause is given, so rows come back in whatever order the database returns
        // them.
        for (CoinHistoryRecord rec : findAll(
                CoinHistoryRecord.class,
                new Where(CoinHistoryRecord.ACCOUNT_NAME.eq(accountName)))) {
            list.add(new CoinTransaction(rec.coins, rec.type, rec.description, rec.time));
        }
        return list;
    }

    // from interface CoinRepository
    @Override
    public void pruneTransactions ()
    {
        // There are two passes. The first deletes history older than 90 days for every account;
        // the second deletes the server account's rows older than 30 days, giving that account a
        // shorter window.
        Timestamp ucutoff = Calendars.now().addDays(-90).toTimestamp();
        int pruned = deleteAll(CoinHistoryRecord.class,
                               new Where(CoinHistoryRecord.TIME.lessThan(ucutoff)), null);
        if (pruned > 0) {
            Log.log.info("Pruned " + pruned + " coin transactions.");
        }

        Timestamp scutoff = Calendars.now().addDays(-30).toTimestamp();
        pruned = deleteAll(CoinHistoryRecord.class,
                           new Where(Ops.and(
                                   CoinHistoryRecord.ACCOUNT_NAME.eq(CoinManager.SERVER_ACCOUNT_NAME),
                                   CoinHistoryRecord.TIME.lessThan(scutoff))), null);
        if (pruned > 0) {
            Log.log.info("Pruned " + pruned + " additional server transactions.");
        }
    }

    /**
     * A helper function for {@link #addCoins } and {@link #coinXfer} to avoid duplicating the
     * addition code.
     */
    protected void addCoins (long accountId, int coins)
    {
        // The addition happens in SQL instead of a read followed by a write, so concurrent credits
        // to one account are not lost.
        int mods = updatePartial(AccountRecord.getKey(accountId),
            AccountRecord.COIN, AccountRecord.COIN.plus((long) coins),
            AccountRecord.UPDATE_TIME, new Timestamp(RunAnywhere.currentTimeMillis()));

        if (mods == 0) {
            Log.log.warning("WTFingF? We failed to update. We clearly picked a bad week to stop " +
                            "sniffing glue!", "who", accountId, "coins", coins);
        }
    }

    /**
     * Log and record a transaction.
     */
    protected void noteTransaction (
        long accountId, int dcoins, int type, String description, String serialNumber)
    {
        // When the audit logger is set, the audit line is written before the database row.
        if (_auditLog != null) {
            _auditLog.log("coins " + dcoins + " " + accountId + " " + description);
        }

        // Takes a snapshot of the balance after the caller's update, and records 0 if the account
        // row is missing.
        AccountRecord accountRecord =  _accountrepo.searchAccountById(accountId);
        long coins = accountRecord == null ? 0 : accountRecord.coin;
        AccountingRecord rec = new AccountingRecord(accountId, dcoins, coins, type, description, serialNumber);

        insert(rec);
    }

    /**
     * Returns the number of coins purchased from a particular account in the specified delta time.
     *
     * @param deltaMs the delta time in millis since right now, into the past.
     */
    public int getCoinsPurchasedSince (String accountName, long deltaMs)
    {
        // The cutoff is measured back from now; for example, a deltaMs of 86400000 covers the last
        // 24 hours. Only PURCHASE history rows are summed.
        Timestamp date = new Timestamp(System.currentTimeMillis() - deltaMs);
        int coins = 0;
        Where where = new Where(
            Ops.and(CoinHistoryRecord.ACCOUNT_NAME.eq(accountName),
                CoinHistoryRecord.TYPE.eq(CoinTransaction.PURCHASE),
                CoinHistoryRecord.TIME.greaterEq(date)));
        // Rows are summed in Java, one matching row at a time, not by an SQL aggregate.
        for (CoinHistoryRecord rec : findAll(CoinHistoryRecord.class, where)) {
            coins += rec.coins;
        }
        return coins;
    }

    /**
     * Returns a list of the top coin-using accounts in the specified time period.
     *
     * @param limit the maximum number of accounts to load, or 0 for no limit.
     */
    public List<Tuple<String, Integer>> getTopCoinUsers (Date start, Date end, int txType, int limit)
    {
        // A raw list, because it collects conditions of different expression types for Ops.and.
        List exprs = Lists.newArrayList();
        exprs.add(CoinHistoryRecord.TIME.greaterEq(start));
        exprs.add(CoinHistoryRecord.TIME.lessEq(end));
        // A txType of zero or less applies no type filter.
        if (txType > 0) {
            exprs.add(CoinHistoryRecord.TYPE.eq(txType));
        }

        List<QueryClause> clauses = Lists.newArrayList();
        clauses.add(new FromOverride(CoinHistoryRecord.class));
        clauses.add(new FieldOverride(
            AccountDatumRecord.ACCOUNT_NAME, CoinHistoryRecord.ACCOUNT_NAME));
        // Taking absolute values makes debits count the same as credits. Example: rows of -10 and
        // +5 give 15.
        clauses.add(new FieldOverride(
            AccountDatumRecord.DATUM, Funcs.sum(MathFuncs.abs(CoinHistoryRecord.COINS))));
        clauses.add(new Where(Ops.and(exprs)));
        clauses.add(new GroupBy(CoinHistoryRecord.ACCOUNT_NAME));
        // Sorting by the summed total, largest first, means Limit keeps the top accounts.
        clauses.add(OrderBy.descending(AccountDatumRecord.DATUM));
        if (limit > 0) {
            clauses.add(new Limit(0, limit));
        }

        List list = Lists.newArrayList();
        for (AccountDatumRecord rec : findAll(AccountDatumRecord.class, clauses)) {
            list.add(Tuple.newTuple(rec.accountName, rec.datum));
        }

        return list;
    }

    public int getOutstandingCoins ()
    {
        // Sums the coins column over all CoinsRecord rows into a single OutstandingCoinsRecord.
        return load(OutstandingCoinsRecord.class, new FieldOverride(
            OutstandingCoinsRecord.COINS, Funcs.sum(CoinsRecord.COINS))).coins;
    }

    // from DepotRepository
    protected void getManagedRecords (Set<Class<? extends PersistentRecord>> classes)
    {
        classes.add(CoinsRecord.class);
        classes.add(CoinHistoryRecord.class);
        classes.add(CoinHistorySumRecord.class);
        classes.add(ReservedCoinsRecord.class);
    }

    /** The unique identifier of the server using the repository. */
    protected String _serverId;

    /** The audit logger, writing the "coin" audit log. */
    protected AuditLogger _auditLog = new AuditLogger(new File("coin.log"));


    /**
     * Optional; when it is null, notifyCoinChange records nothing.
     */
    protected AccountActionRepository _actionRepo;


    @Inject private PlatformAccountService _platformAccountService;
    @Inject private PlatformTransferService _platformTransferService;
    public PlatformTransferService getPlatformTransferService () {
        return  _platformTransferService;
    }

    // 直接调用内部的平台账户
    @Inject protected AccountRepository _accountrepo;

    @Override
    public AccountRecord getAccountRecord (long coinAccountId) {
        return _accountrepo.searchAccountById(coinAccountId);
    }

    @Override
    public void resetMonthRecharge (long coinAccountId, long rechargeTime) {
        // A single update sets the monthly recharge to 0 and the recharge time to the supplied
        // instant; total recharge and honor are left as they are.
        int mods = updatePartial(AccountRecord.getKey(coinAccountId), AccountRecord.MONTH_RECHARGE, 0L,
                AccountRecord.RECHARGE_TIME, new Timestamp(rechargeTime));
        if (mods == 0) {
            Log.log.warning("WTFingF? We failed to update. We clearly picked a bad week to stop " +
                            "sniffing glue!", "who", coinAccountId );
        }
    }


    @Override
    public boolean spendRechargePoints (long accountId, int points) {
        AccountRecord record = _accountrepo.searchAccountById(accountId);


        // A fresh read rejects unknown accounts and short balances without writing anything; the
        // guarded update below repeats the balance check.
        if(record == null || record.rechargeHonor < points) {
            return false;
        }
        long now = RunAnywhere.currentTimeMillis();

        // Adding the negated points subtracts them from the honor balance. The update runs only
        // while the balance still covers them, so a spend made meanwhile can't drive it negative.
        int mods = updatePartial(AccountRecord.class, new Where(Ops.and(
                AccountRecord.ACCOUNT_ID.eq(accountId),
                AccountRecord.RECHARGE_HONOR.greaterEq((long) points))),
                AccountRecord.getKey(accountId),
                AccountRecord.RECHARGE_HONOR, AccountRecord.RECHARGE_HONOR.plus(-points),
                AccountRecord.UPDATE_TIME, new Timestamp(now)
    );


        // True only when the guarded update changed a row. Zero rows means the honor balance fell
        // below points between the read and the update.
        if (mods > 0) {
            return true;
        }

        return false;
    }
}
