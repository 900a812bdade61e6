/*
 * Handles coin operations for the server: reserving coins, then spending, transferring or
 * returning that reservation, plus batch platform transfers and a periodic history summary. Each
 * reservation method posts a unit to the shared Invoker, so repository calls run on the invoker
 * thread and the listener hears the outcome afterwards. Construction first asks the repository to
 * release reservations held for this server, then may start a repeating task that summarizes
 * yesterday's transactions and prunes transactions. Platform transfers instead run synchronously
 * on the calling thread.
 */
package com.garrotia.coin.server;

import com.google.inject.Inject;
import com.hexnova.platform.payment.service.api.PlatformTransferService;
import com.hexnova.platform.payment.service.entity.TransferTask;
import com.samskivert.depot.PersistenceContext;
import com.samskivert.jdbc.ConnectionProvider;
import com.samskivert.jdbc.RepositoryListenerUnit;
import com.samskivert.jdbc.ResultUnit;
import com.samskivert.jdbc.WriteOnlyUnit;
import com.samskivert.util.Calendars;
import com.samskivert.util.IntResultListener;
import com.samskivert.util.Interval;
import com.samskivert.util.Invoker;
import com.samskivert.util.ResultListener;
import com.garrotia.coin.Log;
import com.garrotia.coin.server.persist.CoinRepository;
import com.garrotia.coin.server.persist.DailySummary;
import com.garrotia.presents.data.InvocationException;
import com.garrotia.user.depot.AccountActionRepository;

import java.sql.Date;
import java.util.List;

/**
 * Manages all things coin related.
 */
public class CoinManager
{
    /**
     * Raised to a reserveCoins listener when the repository reports -1 for the requested amount.
     */
    public static class InsufficientFundsException extends Exception
    {
    }

    public static final String SERVER_ACCOUNT_NAME = "@@SERVER@@";

    public CoinManager (ConnectionProvider conprov, String serverId,
                        CoinRepository coinRep,
                        AccountActionRepository accountActionRepo, Invoker invoker)
    {
        // Defaults runCoinSummary to true, so this form always schedules the six-hourly summary.
        this(conprov, serverId, coinRep, accountActionRepo, invoker, true);
    }

    public CoinManager (ConnectionProvider conprov, String serverId, CoinRepository coinRep,
                        AccountActionRepository accountActionRepo, Invoker invoker, boolean runCoinSummary)
    {
        // Wraps the connection provider in a persistence context named "coindb", with null for the
        // third argument, and delegates to the full constructor.
        this(new PersistenceContext("coindb", conprov, null), serverId, coinRep, accountActionRepo, invoker, runCoinSummary);
    }

    public CoinManager (PersistenceContext ctx, String serverId, CoinRepository coinRep,
                        AccountActionRepository accountActionRepo, Invoker invoker, boolean runCoinSummary)
    {
        _coinRepo = coinRep;

        // we need to unreserve any coins left lingering when the server started last
        _invoker = invoker;
        // Runs synchronously in the constructor, not through the invoker, so reservations are
        // released before this manager can post any new reserve or spend unit.
        _coinRepo.unreserveAllCoinsForThisServer();

        // With false the manager still works for reservations, but summarizeCoinHistory is never
        // scheduled.
        if( ! runCoinSummary){
            return;
        }

        // every six hours compile all the coin DailySummarys for yesterday
        (new Interval () {
            // Runs on the interval's timer thread, so the database work is posted to the invoker
            // rather than done here.
            public void expired () {
                _invoker.postUnit(new WriteOnlyUnit("CoinManager:summarizeCoinHistory") {
                    @Override
                    public void invokePersist () throws Exception {
                        summarizeCoinHistory();
                    }
                });
            }
        }).schedule(COIN_HISTORY_FREQ, true);
    }
    
    public CoinRepository getCoinRepository()
    {
    	return _coinRepo;
    }


    /**
     * Reports the outcome twice: through the listener and as the return value, both before
     * returning on the caller's thread. Every path calls the listener exactly once.
     */
    public boolean transferCoins(List<TransferTask> transferTaskList, ResultListener<Void> rl) {
        //计算总的coin改变
        int coins = 0;
        for (TransferTask transferTask : transferTaskList) {
            coins += transferTask.getCoin();
        }

        // The amounts must net to zero. For example, -50 and +50 pass, while -50 and +40 sum to
        // -10 and fail with the message "-10". An empty list sums to 0 and is passed to the
        // service.
        if (coins != 0) {
            rl.requestFailed(new IllegalArgumentException(coins + ""));
            return false;
        }

        boolean isSuccess = false;
        try {
            isSuccess = _platformTransferService.doTransfer(transferTaskList);
        } catch (Exception e) {
            // A thrown exception and a false result both reach the listener as the same
            // "m.transaction_error" failure, and the original exception is dropped.
            rl.requestFailed(new InvocationException("m.transaction_error"));
            return false;
        }
        if (isSuccess) {
            rl.requestCompleted(null);
            return true;
        } else {
            rl.requestFailed(new InvocationException("m.transaction_error"));
            return false;
        }
    }


    /**
     * Validates on the caller's thread. Only the repository call runs on the invoker, and the
     * listener is called from the unit's result handlers.
     */
    public void reserveCoins(final long accountId, final int coins,
                             final IntResultListener rl)
    {
        // sanity checks
        if (coins < 1) {
            // Zero and negative amounts fail immediately, without posting a unit.
            rl.requestFailed(new IllegalArgumentException(coins+""));
            return;
        }

        _invoker.postUnit(new ResultUnit<Integer>("CoinManager:reserveCoins") {
            @Override
	    public Integer computeResult ()
                throws Exception {
                return _coinRepo.reserveCoins(accountId, coins);
            }
            @Override
	    public void handleResult (Integer result) {
                // The repository signals a shortfall with -1. Any other value is handed to the
                // listener unchanged.
                if (result == -1) {
                    rl.requestFailed(new InsufficientFundsException());
                } else {
                    rl.requestCompleted(result);
                }
            }
            @Override
	    public void handleFailure (Exception pe) {
                rl.requestFailed(pe);
            }
        });
    }


    /**
     * RepositoryListenerUnit passes a normal return to rl as completion and any thrown exception
     * to rl as failure.
     */
    public void transferReservation (
            final int reservationId,
            final long destAccountId,
            final int type,
            final String srcDescrip,
            final String destDescrip,
			String serialNumber,
            final ResultListener<Void> rl)
    {
        _invoker.postUnit(new RepositoryListenerUnit<Void>("CoinManager:transferReservation", rl) {
            @Override
            public Void invokePersistResult () throws Exception {
                if (_coinRepo.transferCoins(reservationId, destAccountId, type, srcDescrip, destDescrip,serialNumber)) {
                    return null;
                } else {
                    // A false result from the repository becomes this exception, so the listener
                    // sees it as a failure rather than a silent success.
                    throw new Exception("No such reservation.");
                }
            }
        });
    }


    /**
     * Works the same way as transferReservation: false from spendCoins surfaces to the listener as
     * a "No such reservation." failure.
     */
    public void spendReservation (final int reservationId, final int type,
            final String descrip, final String serialNumber, final ResultListener<Void> rl){
        _invoker.postUnit(new RepositoryListenerUnit<Void>("CoinManager:spendReservation", rl) {
            @Override
            public Void invokePersistResult () throws Exception {
                if (_coinRepo.spendCoins(reservationId, type, descrip, serialNumber)) {
                    return null;
                } else {
                    throw new Exception("No such reservation.");
                }
            }
        });
    }

    /**
     * Works the same way as the other reservation methods, reporting false from the repository as
     * a failure.
     */
    public void returnReservation (final int reservationId,final String serialNumber, final ResultListener<Void> rl)
    {
        _invoker.postUnit(new RepositoryListenerUnit<Void>("CoinManager:returnReservation", rl) {
            @Override
            public Void invokePersistResult () throws Exception {
                if (_coinRepo.returnReservation(reservationId,serialNumber)) {
                    return null;
                } else {
                    throw new Exception("No such reservation.");
                }
            }
        });
    }





    /**
     * Called by coin effects that failed their purchase and wish to return their reserved coins.
     */
    protected void rollbackPurchase (final int reservationId,final String serialNumber,
                                     final Exception cause, final ResultListener<Object> rl)
    {
        // Repository problems are only logged here. Because invoke returns true, handleResult
        // always runs and reports the original cause, whether or not the coins came back.
        _invoker.postUnit(new Invoker.Unit("CoinManager:rollbackPurchase") {
            @Override
            public boolean invoke () {
                try {
                    if (!_coinRepo.returnReservation(reservationId,serialNumber)) {
                        Log.log.warning("Holy crap! Unable to unreserve coins, what the " +
                        "hell happened to them? [reservationId=" + reservationId + "].");
                    }
                } catch (Exception pe) {
                    Log.log.warning("Oh crap! Exception while attempting to rollback a " +
                    "coin purchase [reservationId=" + reservationId +
                        ", error=" + pe + "].");
                }
                return true;
            }
            @Override
		public void handleResult () {
                rl.requestFailed(cause);
            }
        });
    }

    /**
     * Called by coin effects to finalize their purchase.
     */
    protected void finalizePurchase (final int reservationId, final Object result,
			final int type, final String descrip, final String serialNumber, final ResultListener<Object> rl)
    {
        // Always reports completion with the supplied result, even when spendCoins returns false
        // or throws. Those cases are only logged.
        _invoker.postUnit(new Invoker.Unit("CoinManager:finalizePurchase") {
            @Override
            public boolean invoke () {
                try {
                    if (!_coinRepo.spendCoins(reservationId, type, descrip, serialNumber)) {
                        Log.log.warning("Holy crap! Unable to spend spent coins, what the " +
                        "hell happened to them? [reservationId=" + reservationId + "].");
                    }
                } catch (Exception pe) {
                    Log.log.warning("Oh crap! Exception while attempting to finalize a " +
                    "coin purchase, looks like they got the goods for free " +
						"[reservationId=" + reservationId + "].", pe);
                }
                return true;
            }
            @Override
		public void handleResult () {
                rl.requestCompleted(result);
            }
        });
    }


    /**
     * Summarize yesterday's coin transactions.
     */
    protected void summarizeCoinHistory ()
    {
        // Uses yesterday's date as both start and end, so each run covers exactly one calendar
        // day.
        Date yest = Calendars.now().addDays(-1).toSQLDate();
        try {
            List<DailySummary> histo = _coinRepo.loadHistory(yest, yest);
            // Because the task runs every six hours, this check stops a day from being summarized
            // again once loadHistory returns rows for it. Pruning still runs on every pass.
            if (histo.isEmpty()) {
                _coinRepo.summarizeHistory(yest, yest);
            }
            _coinRepo.pruneTransactions();

        } catch (Exception e) {
            // Caught and logged, so one failed pass does not stop later runs of the repeating
            // interval.
            Log.log.warning("Choked while summarizing coin history.", e);
        }
    }

    /** An operation that processes a coin purchase. */
    public static interface CoinOp
    {
        /** Called to initiate coin op processing. */
        void processPurchase (ResultListener<Object> listener);
    }

    /** Used for accessing the coin databases. */
    @Inject protected CoinRepository _coinRepo;

    /** The ID of the account that holds game income. */
    public static final long GAME_INCOME_ACCOUNT_ID = 1L;

    /**
     * Shared worker queue that every posted unit in this class runs on. It is set in the
     * constructor before any unit is posted.
     */
    protected Invoker _invoker;

    /**
     * Six hours in milliseconds: 6 * 60 * 60 * 1000 = 21,600,000. The product fits in an int
     * before it is widened to long.
     */
    protected static final long COIN_HISTORY_FREQ = 6 * 60 * 60 * 1000;

    /** Performs transfers between platform accounts. */
    @Inject protected PlatformTransferService _platformTransferService;




}
