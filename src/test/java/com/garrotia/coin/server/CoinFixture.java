/*
 * Builds, for each test, a persistence context on the database named by database.properties, with
 * the account-action, coin, account and exchange repositories on it and a Guice injector that
 * supplies that context and coin repository to the objects the tests inject. The constructor
 * empties every table in TABLES before starting the invoker, so each test begins with no rows.
 * Tests post work through a coin manager or exchange, call settle() to wait for the invoker to
 * drain, and read balances with coins(); Capture records what each listener was told.
 */
package com.garrotia.coin.server;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.hexnova.platform.payment.service.common.AccountType;
import com.samskivert.depot.PersistenceContext;
import com.samskivert.jdbc.StaticConnectionProvider;
import com.samskivert.util.Config;
import com.samskivert.util.IntResultListener;
import com.samskivert.util.Invoker;
import com.samskivert.util.ResultListener;
import com.garrotia.coin.server.persist.AccountRecord;
import com.garrotia.coin.server.persist.AccountRepository;
import com.garrotia.coin.server.persist.CoinExchangeRepository;
import com.garrotia.coin.server.persist.CoinRepository;
import com.garrotia.coin.server.persist.DepotCoinRepository;
import com.garrotia.presents.client.InvocationService;
import com.garrotia.user.depot.AccountActionRepository;

import java.io.FileInputStream;
import java.sql.Connection;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does the game server's part for the tests: wires the coin library to the database named by
 * the root database.properties, emptied first, with a running invoker.
 */
public class CoinFixture
{
    /** Records what a listener was told. */
    public static class Capture<T>
        implements ResultListener<T>, IntResultListener, InvocationService.ConfirmListener
    {
        /**
         * failure holds either an Exception or a String, depending on which requestFailed was
         * called; done is set only on success.
         */
        public Object result, failure;
        public boolean done;

        public void requestCompleted (T value)
        {
            result = value;
            done = true;
        }

        public void requestCompleted (int value)
        {
            result = value;
            done = true;
        }

        public void requestProcessed ()
        {
            done = true;
        }

        public void requestFailed (Exception cause)
        {
            failure = cause;
        }

        public void requestFailed (String cause)
        {
            failure = cause;
        }

        /** Returns the message of the exception the listener failed with. */
        public String message ()
        {
            // Meant for failures given as an Exception; a String failure makes this cast throw
            // ClassCastException.
            return ((Exception)failure).getMessage();
        }
    }

    /**
     * The server id that the repositories and coin manager are built with; reservations stored
     * under any other id belong to another server.
     */
    public static final String SERVER_ID = "test";

    public final StaticConnectionProvider conprov;
    public final PersistenceContext ctx;
    public final AccountActionRepository actionRepo;
    public final DepotCoinRepository coinRepo;
    public final AccountRepository accountRepo;
    public final CoinExchangeRepository exchangeRepo;
    public final Injector injector;
    /**
     * Runnable::run runs each Runnable it is handed at once, on the thread that hands it over.
     */
    public final Invoker invoker = new Invoker("coin", Runnable::run);

    public CoinFixture ()
        throws Exception
    {
        Properties props = new Properties();
        // Read relative to the working directory, so the tests run from the project root.
        props.load(new FileInputStream("database.properties"));
        conprov = new StaticConnectionProvider(new Config("test", props).getSubProperties("db"));
        ctx = new PersistenceContext("coindb", conprov, null);
        actionRepo = new AccountActionRepository(ctx);
        coinRepo = new DepotCoinRepository(ctx, SERVER_ID, actionRepo);
        injector = Guice.createInjector(new AbstractModule() {
            @Override protected void configure () {
                bind(PersistenceContext.class).toInstance(ctx);
                bind(CoinRepository.class).toInstance(coinRepo);
            }
        });
        accountRepo = injector.getInstance(AccountRepository.class);
        exchangeRepo = new CoinExchangeRepository(ctx, SERVER_ID);
        // Runs after every repository has been built on ctx, so the tables they manage exist
        // before the DELETE statements below.
        ctx.initializeRepositories(true);
        Connection conn = conprov.getConnection("test", false);
        for (String table : TABLES) {
            // Removes all rows so that accounts, balances and offers from earlier tests can't leak
            // into this one.
            conn.createStatement().executeUpdate("DELETE FROM " + table);
        }
        conprov.releaseConnection("test", false, conn);
        // Started only after the tables are emptied, so no unit runs against leftover rows.
        invoker.start();
    }

    /** Creates a coin manager the way the game server does. */
    public CoinManager coinManager (boolean runCoinSummary)
    {
        CoinManager coinmgr =
            new CoinManager(ctx, SERVER_ID, coinRepo, actionRepo, invoker, runCoinSummary);
        // Fills the coin manager's injected members from the same injector, as the game server
        // would.
        injector.injectMembers(coinmgr);
        return coinmgr;
    }

    /** Creates an account holding the supplied coins, returning its id. */
    public long account (long coins)
    {
        AccountRecord rec = new AccountRecord(coins, 0, AccountType.USER, null, 0, null);
        accountRepo.insertAccount(rec);
        // accountId is read after insertAccount, which fills it in.
        return rec.accountId;
    }

    public long coins (long accountId)
    {
        return coinRepo.getCoinCount(accountId);
    }

    /** Waits until the invoker has run every unit, including those posted by other units. */
    public void settle ()
        throws InterruptedException
    {
        // idle is an array so the anonymous unit can set it; the loop ends only when a settle unit
        // finds nothing else waiting. Example: if a unit queued ahead posts a follow-up while it
        // runs, the settle unit behind it sees one pending unit, and another settle unit is posted
        // behind the follow-up.
        final boolean[] idle = new boolean[1];
        while (!idle[0]) {
            final CountDownLatch latch = new CountDownLatch(1);
            invoker.postUnit(new Invoker.Unit("settle") {
                @Override public boolean invoke () {
                    idle[0] = (invoker.getPendingUnits() == 0);
                    latch.countDown();
                    // Returning false means the invoker calls no handleResult for this unit.
                    return false;
                }
            });
            // If the wait times out, idle is still false, so another settle unit is posted.
            latch.await(10, TimeUnit.SECONDS);
        }
    }

    public void shutdown ()
    {
        invoker.shutdown();
    }

    /** The tables emptied before each test. */
    protected static final String[] TABLES = { "AccountRecord", "AccountingRecord",
        "RESERVED_COINS", "COINS", "COIN_HISTORY", "COIN_HISTORY_SUM", "ACCOUNT_ACTIONS",
        "COIN_EX_OFFERS", "LAST_PRICE" };
}
