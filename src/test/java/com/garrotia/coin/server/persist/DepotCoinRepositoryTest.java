/*
 * Exercises the coin repositories directly on the database: account balances with their accounting
 * notes, recharge totals and points, the daily summaries and pruning of coin history, and the
 * queries keyed by account name. Every test starts from emptied tables. The helpers history(),
 * coins() and day() write rows and build timestamps relative to today, so the expected days and
 * sums don't depend on the run date.
 */
package com.garrotia.coin.server.persist;

import com.hexnova.platform.payment.service.common.AccountType;
import com.samskivert.util.Calendars;
import com.samskivert.util.Tuple;
import com.garrotia.coin.server.CoinFixture;
import com.garrotia.user.depot.AccountActionRecord;

import java.sql.Timestamp;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import static org.junit.Assert.*;

/**
 * Tests the coin repositories' account bookkeeping and history on the database.
 */
public class DepotCoinRepositoryTest
{
    @Before
    public void setUp ()
        throws Exception
    {
        _fix = new CoinFixture();
        _repo = _fix.coinRepo;
    }

    @After
    public void tearDown ()
    {
        _fix.shutdown();
    }

    @Test
    public void accountsKeepCoinsAndRecharges ()
    {
        AccountRecord rec = new AccountRecord(5, 0, AccountType.USER, null, 0, null);
        _fix.accountRepo.insertAccount(rec);
        long id = rec.accountId;
        // The new id is 10001 or more, and id 1 matches no account, so searching for it gives
        // null.
        assertTrue(id >= 10001);
        assertEquals(5, _fix.accountRepo.searchAccountById(id).coin);
        assertNull(_fix.accountRepo.searchAccountById(1));

        // 5 + 20 = 25, and the accounting note records both the 20 charged and the 25 balance
        // after it.
        _repo.addCoins(id, 20, CoinTransaction.PURCHASE, "bought", "s1");
        assertEquals(25, _repo.getCoinCount(id));
        AccountingRecord note = _repo.findAll(AccountingRecord.class).get(0);
        assertEquals(20, note.coinCharge);
        assertEquals(25, note.coin);
        assertEquals("bought", note.description);
        try {
            // A zero amount throws IllegalArgumentException and leaves the balance at 25.
            _repo.addCoins(id, 0, CoinTransaction.PURCHASE, "nothing", "s2");
            fail();
        } catch (IllegalArgumentException iae) {
            assertEquals(25, _repo.getCoinCount(id));
        }

        // Recharging 25 sets the total and monthly sums to 25 and grants 2 points, so spending 3
        // is refused while spending 2 succeeds.
        _repo.updateTotalRecharge(id, 25);
        rec = _repo.getAccountRecord(id);
        assertEquals(25, rec.totalRecharge);
        assertEquals(25, rec.monthRecharge);
        assertEquals(2, rec.rechargeHonor);
        assertFalse(_repo.spendRechargePoints(id, 3));
        assertTrue(_repo.spendRechargePoints(id, 2));
        // Resetting the month clears the points and the monthly sum, keeps the total, and stores
        // the given millis as rechargeTime.
        _repo.resetMonthRecharge(id, 86400000L);
        rec = _repo.getAccountRecord(id);
        assertEquals(0, rec.rechargeHonor);
        assertEquals(0, rec.monthRecharge);
        assertEquals(25, rec.totalRecharge);
        assertEquals(new Timestamp(86400000L), rec.rechargeTime);

        // Returns the number of rows updated: 1 for this account, 0 for id 1.
        assertEquals(1, _fix.accountRepo.updateVipLevelReceived(id, new byte[] { 1, 0, 1 }));
        assertArrayEquals(new byte[] { 1, 0, 1 }, _repo.getAccountRecord(id).vipLevelBits);
        assertEquals(0, _fix.accountRepo.updateVipLevelReceived(1, new byte[] { 1 }));
    }

    @Test
    public void rechargePointsSpentMeanwhileCannotBeSpentAgain ()
    {
        final long id = _fix.account(0);
        // 30 recharged gives 3 points, all of which the nested spend below takes.
        _repo.updateTotalRecharge(id, 30);
        // another server spends the 3 points between this spend's balance check and its update
        _repo._accountrepo = new AccountRepository(_fix.ctx) {
            // Puts the real repository back first so the nested spend doesn't come here again,
            // spends the 3 points, then returns the record read before that spend, which still
            // shows 3.
            @Override public AccountRecord searchAccountById (long accountId) {
                AccountRecord rec = super.searchAccountById(accountId);
                _repo._accountrepo = _fix.accountRepo;
                assertTrue(_repo.spendRechargePoints(accountId, 3));
                return rec;
            }
        };
        // The outer spend sees 3 points in the earlier record yet is refused, and the points stay
        // at 0.
        assertFalse(_repo.spendRechargePoints(id, 3));
        assertEquals(0, _repo.getAccountRecord(id).rechargeHonor);
    }

    @Test
    public void historyIsSummarizedByDayAndTypeThenPruned ()
    {
        // Day -3 holds two type 1 rows (10 and 5) and one type 15 row (-4); day -2 holds one type
        // 1 row of 7; the 100 on day -4 falls outside start to end.
        history("alice", 10, 1, day(-3, 9));
        history("bob", 5, 1, day(-3, 10));
        history("alice", -4, 15, day(-3, 11));
        history("alice", 7, 1, day(-2, 0));
        history("alice", 100, 1, day(-4, 23));
        java.sql.Date start = new java.sql.Date(day(-3, 0).getTime());
        java.sql.Date end = new java.sql.Date(day(-2, 0).getTime());
        _repo.summarizeHistory(start, end);

        List<DailySummary> days = _repo.loadHistory(start, end);
        assertEquals(2, days.size());
        assertEquals(2, days.get(0).size());
        // For day -3 and type 1 the middle entry 15 is 10 + 5; type 15 shows -4 from its single
        // row, and day -2 type 1 shows 7.
        assertArrayEquals(new int[] { 2, 15, 2 }, days.get(0).get(1));
        assertArrayEquals(new int[] { 1, -4, 1 }, days.get(0).get(15));
        assertArrayEquals(new int[] { 1, 7, 1 }, days.get(1).get(1));

        // The expected sum keeps alice's 31-day-old 20 but not her 91-day-old 1000, and keeps
        // @@SERVER@@'s 29-day-old 40 but not its 31-day-old 1000, so that name is pruned sooner.
        history("alice", 1000, 1, Calendars.now().addDays(-91).toTimestamp());
        history("alice", 20, 1, Calendars.now().addDays(-31).toTimestamp());
        history("@@SERVER@@", 1000, 1, Calendars.now().addDays(-31).toTimestamp());
        history("@@SERVER@@", 40, 1, Calendars.now().addDays(-29).toTimestamp());
        _repo.pruneTransactions();
        int sum = 0;
        for (String name : new String[] { "alice", "@@SERVER@@" }) {
            for (CoinTransaction tx : _repo.getTransactionHistory(name)) {
                sum += tx.coins;
            }
        }
        assertEquals(10 - 4 + 7 + 100 + 20 + 40, sum);
    }

    @Test
    public void accountNameQueries ()
    {
        // The two coin rows total 30 + 12 = 42 outstanding, and a name with no row counts 0.
        coins("alice", 30);
        coins("bob", 12);
        assertEquals(30, _repo.getCoinCount("alice"));
        assertEquals(0, _repo.getCoinCount("nobody"));
        assertEquals(42, _repo.getOutstandingCoins());

        Timestamp now = Calendars.now().toTimestamp();
        history("alice", 50, 1, now);
        history("alice", -30, 15, now);
        history("bob", 40, 1, now);
        history("alice", 20, 1, day(-3, 12));
        assertEquals(3, _repo.getTransactionHistory("alice").size());
        // One day back from now takes only the 50: the 20 is three days old, and the -30 row of
        // type 15 is left out.
        assertEquals(50, _repo.getCoinsPurchasedSince("alice", 24 * 60 * 60 * 1000L));

        java.sql.Date start = new java.sql.Date(day(-2, 0).getTime());
        java.sql.Date end = new java.sql.Date(day(1, 0).getTime());
        // From day -2 to tomorrow alice has 50 and -30, counted as 80, so the -30 counts by its
        // size, and bob has 40; limit 1 keeps one row, and type 15 keeps only alice's 30.
        List<Tuple<String, Integer>> top = _repo.getTopCoinUsers(start, end, 0, 0);
        assertEquals("[[left=alice, right=80], [left=bob, right=40]]", top.toString());
        assertEquals(1, _repo.getTopCoinUsers(start, end, 0, 1).size());
        assertEquals("[[left=alice, right=30]]", _repo.getTopCoinUsers(start, end, 15, 0).toString());

        // Only alice gets an action row, stamped with this server's id; the @@SERVER@@ name
        // records none.
        _repo.notifyCoinChange("alice");
        _repo.notifyCoinChange("@@SERVER@@");
        List<AccountActionRecord> actions = _repo.findAll(AccountActionRecord.class);
        assertEquals(1, actions.size());
        assertEquals("alice", actions.get(0).accountName);
        assertEquals(CoinFixture.SERVER_ID, actions.get(0).server);
    }

    /** Returns the supplied hour of the day that lies the supplied number of days from today. */
    protected static Timestamp day (int days, int hour)
    {
        // Starts from midnight today, so day(-3, 9) is nine o'clock three days ago.
        return Calendars.now().zeroTime().addDays(days).addHours(hour).toTimestamp();
    }

    protected void history (String accountName, int coins, int type, Timestamp time)
    {
        CoinHistoryRecord rec = new CoinHistoryRecord();
        rec.accountName = accountName;
        rec.coins = coins;
        rec.type = type;
        rec.time = time;
        rec.description = "test";
        _repo.insert(rec);
    }

    protected void coins (String accountName, int coins)
    {
        // Writes a balance row keyed by account name, which the name-based getCoinCount and
        // getOutstandingCoins read.
        CoinsRecord rec = new CoinsRecord();
        rec.accountName = accountName;
        rec.coins = coins;
        _repo.insert(rec);
    }

    /** The wired coin library. */
    protected CoinFixture _fix;

    /** The repository under test. */
    protected DepotCoinRepository _repo;
}
