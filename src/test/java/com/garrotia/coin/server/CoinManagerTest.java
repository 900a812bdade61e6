/*
 * Checks the coin manager's reservation, purchase, transfer and history-summary jobs against the
 * real repositories, starting each test from emptied tables and two accounts: alice with 100 coins
 * and bob with 10. Most tests reserve coins, either through the manager or straight through
 * coinRepo, and hand the reservation ids to the manager. They then call settle() before reading
 * balances and the AccountingRecord and ReservedCoinsRecord rows.
 */
package com.garrotia.coin.server;

import com.hexnova.platform.payment.service.api.PlatformTransferService;
import com.hexnova.platform.payment.service.entity.TransferTask;
import com.samskivert.depot.clause.Where;
import com.samskivert.util.Calendars;
import com.garrotia.coin.server.CoinFixture.Capture;
import com.garrotia.coin.server.persist.AccountingRecord;
import com.garrotia.coin.server.persist.CoinHistoryRecord;
import com.garrotia.coin.server.persist.DailySummary;
import com.garrotia.coin.server.persist.ReservedCoinsRecord;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import static org.junit.Assert.*;

/**
 * Tests the coin manager's jobs through the real repositories on the database.
 */
public class CoinManagerTest
{
    @Before
    public void setUp ()
        throws Exception
    {
        _fix = new CoinFixture();
        _alice = _fix.account(100);
        _bob = _fix.account(10);
    }

    @After
    public void tearDown ()
    {
        _fix.shutdown();
    }

    @Test
    public void constructionReturnsOnlyThisServersReservations ()
        throws Exception
    {
        // alice's 30 are taken now (100 → 70); the row for bob is inserted directly under another
        // server id, so bob's coins never change.
        _fix.coinRepo.reserveCoins(_alice, 30);
        ReservedCoinsRecord other = new ReservedCoinsRecord();
        other.accountId = _bob;
        other.coins = 5;
        other.serverId = "other";
        _fix.coinRepo.insert(other);

        // Building the manager gives back this server's reservations, so alice is at 100 again
        // while the other server's row stays.
        _fix.coinManager(true);
        assertEquals(100, _fix.coins(_alice));
        List<ReservedCoinsRecord> left = _fix.coinRepo.findAll(ReservedCoinsRecord.class);
        assertEquals(1, left.size());
        assertEquals("other", left.get(0).serverId);
    }

    @Test
    public void reserveCoinsTakesCoinsOrRefuses ()
        throws Exception
    {
        CoinManager coinmgr = _fix.coinManager(false);
        Capture<Integer> ok = new Capture<>(), poor = new Capture<>(), zero = new Capture<>();
        // 60 leaves alice with 40, so 41 is refused as too many and 0 as an illegal amount;
        // neither refusal takes coins, which leaves 40.
        coinmgr.reserveCoins(_alice, 60, ok);
        coinmgr.reserveCoins(_alice, 41, poor);
        coinmgr.reserveCoins(_alice, 0, zero);
        _fix.settle();
        // ok.result is the reservation id, which keys the stored reservation.
        assertNotNull(_fix.coinRepo.load(ReservedCoinsRecord.getKey((Integer)ok.result)));
        assertTrue(poor.failure instanceof CoinManager.InsufficientFundsException);
        assertTrue(zero.failure instanceof IllegalArgumentException);
        assertEquals(40, _fix.coins(_alice));
    }

    @Test
    public void reservationsAreTransferredSpentOrReturnedOnce ()
        throws Exception
    {
        CoinManager coinmgr = _fix.coinManager(false);
        Capture<Void> moved = new Capture<>(), again = new Capture<>();
        // alice goes from 100 to 60 on reserving, and the 40 move to bob, 10 → 50, under type 14
        // with serial s1.
        coinmgr.transferReservation(
            _fix.coinRepo.reserveCoins(_alice, 40), _bob, 14, "gave", "got", "s1", moved);
        _fix.settle();
        assertNull(moved.failure);
        assertEquals(60, _fix.coins(_alice));
        assertEquals(50, _fix.coins(_bob));
        List<AccountingRecord> notes = _fix.coinRepo.findAll(AccountingRecord.class);
        assertEquals(2, notes.size());
        // Each side gets one note: alice is charged -40 with a balance of 60 and bob credited 40
        // with a balance of 50, each with its own description.
        for (AccountingRecord note : notes) {
            boolean src = (note.accountId == _alice);
            assertEquals(src ? -40 : 40, note.coinCharge);
            assertEquals(src ? 60 : 50, note.coin);
            assertEquals(src ? "gave" : "got", note.description);
            assertEquals(14, note.type);
            assertEquals("s1", note.serialNumber);
        }

        // alice goes 60 → 50 → 30 on these reservations; the spend removes 10 for good and the
        // return puts 20 back, giving 50.
        int spent = _fix.coinRepo.reserveCoins(_alice, 10);
        int returned = _fix.coinRepo.reserveCoins(_alice, 20);
        coinmgr.spendReservation(spent, 15, "shop", "s2", new Capture<Void>());
        coinmgr.returnReservation(returned, "s3", new Capture<Void>());
        // Spending the same reservation again and returning a missing id both fail with the same
        // message and change no coins.
        coinmgr.spendReservation(spent, 15, "shop", "s4", again);
        coinmgr.returnReservation(-5, "s5", again);
        _fix.settle();
        assertEquals(50, _fix.coins(_alice));
        assertEquals("No such reservation.", again.message());
        // a spend notes only the spender's side: the coins go to no account
        assertEquals(1, _fix.coinRepo.findAll(AccountingRecord.class,
            new Where(AccountingRecord.SERIAL_NUMBER.eq("s2"))).size());
    }

    @Test
    public void purchasesAreFinalizedOrRolledBack ()
        throws Exception
    {
        CoinManager coinmgr = _fix.coinManager(false);
        Capture<Object> done = new Capture<>(), undone = new Capture<>();
        Exception cause = new Exception("out of stock");
        // alice goes 100 → 70 → 50; finalizing keeps the 30 spent and passes the supplied result
        // to the listener, while rolling back returns 20 (50 → 70) and fails the listener with the
        // supplied cause.
        int spent = _fix.coinRepo.reserveCoins(_alice, 30);
        int returned = _fix.coinRepo.reserveCoins(_alice, 20);
        coinmgr.finalizePurchase(spent, "goods", 15, "shop", "s1", done);
        coinmgr.rollbackPurchase(returned, "s2", cause, undone);
        _fix.settle();
        assertEquals("goods", done.result);
        assertSame(cause, undone.failure);
        assertEquals(70, _fix.coins(_alice));
        // Both reservations are used up, whichever way each one ended.
        assertTrue(_fix.coinRepo.findAll(ReservedCoinsRecord.class).isEmpty());
    }

    @Test
    public void transferCoinsHandsBalancedTransfersToThePlatform ()
        throws Exception
    {
        CoinManager coinmgr = _fix.coinManager(false);
        // -50 and 50 sum to 0, so this set is handed to the platform; -50 and 40 sum to -10, which
        // is refused and comes back as the failure message.
        List<TransferTask> balanced = Arrays.asList(new TransferTask(-50), new TransferTask(50));
        Capture<Void> ok = new Capture<>(), unbalanced = new Capture<>();
        assertTrue(coinmgr.transferCoins(balanced, ok));
        assertFalse(coinmgr.transferCoins(
            Arrays.asList(new TransferTask(-50), new TransferTask(40)), unbalanced));
        assertNull(ok.failure);
        assertEquals("-10", unbalanced.message());

        // A platform service that returns false and one that throws both end as a refused transfer
        // with the same message.
        for (final boolean fail : new boolean[] { false, true }) {
            coinmgr._platformTransferService = new PlatformTransferService() {
                @Override public boolean doTransfer (List<TransferTask> tasks) {
                    if (fail) {
                        throw new IllegalStateException("down");
                    }
                    return false;
                }
            };
            Capture<Void> refused = new Capture<>();
            assertFalse(coinmgr.transferCoins(balanced, refused));
            assertEquals("m.transaction_error", refused.message());
        }
    }

    @Test
    public void summarizeCoinHistorySummarizesYesterdayOnce ()
        throws Exception
    {
        CoinManager coinmgr = _fix.coinManager(false);
        // A single type 1 record of 5 coins, dated yesterday.
        Calendars.Builder yest = Calendars.now().addDays(-1);
        CoinHistoryRecord rec = new CoinHistoryRecord();
        rec.accountName = "alice";
        rec.coins = 5;
        rec.type = 1;
        rec.time = yest.toTimestamp();
        rec.description = "test";
        _fix.coinRepo.insert(rec);
        coinmgr.summarizeCoinHistory();
        // The same record is inserted again before the second run, yet the summary still shows 5,
        // so a day already summarized is not summed again.
        _fix.coinRepo.insert(rec);
        coinmgr.summarizeCoinHistory();
        List<DailySummary> days = _fix.coinRepo.loadHistory(yest.toSQLDate(), yest.toSQLDate());
        assertEquals(1, days.size());
        // get(1) is the entry for type 1, and its index 1 holds the coin sum.
        assertEquals(5, days.get(0).get(1)[1]);
    }

    /** The wired coin library. */
    protected CoinFixture _fix;

    /** Two accounts, holding 100 and 10 coins to begin with. */
    protected long _alice, _bob;
}
