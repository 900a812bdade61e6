// The README's example: does a game server's part with the coin library against the database
// of database.properties. From the repository root, after `mvn -B -q compile`:
//   java -cp "target/classes:$(cat target/classpath.txt)" examples/CoinExchangeExample.java

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.hexnova.platform.payment.service.common.AccountType;
import com.samskivert.depot.PersistenceContext;
import com.samskivert.jdbc.StaticConnectionProvider;
import com.samskivert.util.Config;
import com.samskivert.util.Interval;
import com.samskivert.util.Invoker;
import com.samskivert.util.ResultListener;
import com.garrotia.coin.data.CoinExOfferInfo;
import com.garrotia.coin.server.CoinExOffer;
import com.garrotia.coin.server.CoinExchangeManager;
import com.garrotia.coin.server.CoinManager;
import com.garrotia.coin.server.persist.AccountRecord;
import com.garrotia.coin.server.persist.AccountRepository;
import com.garrotia.coin.server.persist.CoinRepository;
import com.garrotia.coin.server.persist.DepotCoinRepository;
import com.garrotia.user.depot.AccountActionRepository;
import com.garrotia.util.Name;

import java.io.FileInputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Runs the coin library the way a game server does, with its own currency, doubloons, kept in a
 * map. main reads database.properties and builds a Depot context with its repositories. A Guice
 * injector supplies those repositories to AccountRepository, to the exchange and to CoinManager.
 * main then creates four accounts and starts both traders' doubloons, initializes the exchange and
 * schedules its periodic deletes. It posts a sell offer and then a buy offer through post, and
 * prints each trader's coins and doubloons. Every exchange call goes through the single invoker,
 * and post waits on it before main reads any balances.
 */
public class CoinExchangeExample
{
    /** The game server's exchange, whose own currency, doubloons, is kept in a map. */
    static class DoubloonExchange extends CoinExchangeManager
    {
        /**
         * A concurrent map because the invoker thread changes balances while the main thread seeds
         * and prints them.
         */
        final Map<String, Integer> doubloons = new ConcurrentHashMap<>();
        /**
         * Both are set by main before exchange.init, and the consign and income getters return
         * them.
         */
        long consignId, incomeId;

        DoubloonExchange (PersistenceContext ctx)
        {
            super(ctx, SERVER_ID);
        }

        @Override protected void reserveCurrency (Object user, int amount, ResultListener<Void> rl)
        {
            // Subtracts without looking at the balance and reports success at once, so a
            // reservation never fails here. For example, a buyer holding 100 who reserves 60 is
            // left with 40.
            doubloons.merge((String)user, -amount, Integer::sum);
            rl.requestCompleted(null);
        }

        @Override protected void distributeCurrency (CoinExOffer info, int amount, String descrip)
        {
            // Credits the offer's game name; merge starts an absent name at the amount.
            doubloons.merge(info.gameName, amount, Integer::sum);
        }

        @Override protected byte getFee ()
        {
            return 5;
        }

        @Override protected long getUserCoinAccountId (String gameName)
        {
            return -1;
        }

        @Override protected long getGameIncomeAccountId ()
        {
            return incomeId;
        }

        @Override protected long getGameConsignAccountId ()
        {
            return consignId;
        }

        @Override protected String getGameName ()
        {
            return "example";
        }

        // the game server refreshes its players' coin displays and published exchange, and
        // tells its players of their coins: nothing to do here
        @Override protected void updateUserCoins (String gameName, String accountName)
        {
        }

        @Override protected void updatePublishedInfo (boolean bids, boolean asks, int price)
        {
        }

        @Override protected void distributeCoinsSystemMessage (
            int knightId, Name name, int coins, String descKey)
        {
        }
    }

    public static void main (String[] args)
        throws Exception
    {
        // wire the coin library as the game server does
        Properties props = new Properties();
        // A relative path, so it resolves against the working directory, which is the repository
        // root in the usage above.
        props.load(new FileInputStream("database.properties"));
        // Only the properties under the db prefix become the connection settings.
        StaticConnectionProvider conprov =
            new StaticConnectionProvider(new Config("example", props).getSubProperties("db"));
        PersistenceContext ctx = new PersistenceContext("coindb", conprov, null);
        AccountActionRepository actionRepo = new AccountActionRepository(ctx);
        DepotCoinRepository coinRepo = new DepotCoinRepository(ctx, SERVER_ID, actionRepo);
        // Binding these instances means everything the injector builds or injects shares this one
        // context and this one coin repository.
        Injector injector = Guice.createInjector(new AbstractModule() {
            @Override protected void configure () {
                bind(PersistenceContext.class).toInstance(ctx);
                bind(CoinRepository.class).toInstance(coinRepo);
            }
        });
        AccountRepository accounts = injector.getInstance(AccountRepository.class);
        DoubloonExchange exchange = new DoubloonExchange(ctx);
        // The exchange needs the server id in its constructor, so it is built by hand and only its
        // members are filled by the injector.
        injector.injectMembers(exchange);
        // Runs after every repository on ctx has been constructed, including those the injector
        // created, so the context initializes all of them together.
        ctx.initializeRepositories(true);

        // A single invoker thread runs the posts, the exchange's work and the periodic deletes in
        // the order they are queued.
        Invoker invoker = new Invoker("coin", Runnable::run);
        invoker.start();
        CoinManager coinmgr = new CoinManager(ctx, SERVER_ID, coinRepo, actionRepo, invoker, true);
        injector.injectMembers(coinmgr);

        // the exchange's accounts, and two traders
        exchange.consignId = account(accounts, 0);
        exchange.incomeId = account(accounts, 0);
        // The seller's 1000 coins cover the 5 x 100 offered below, and the buyer starts with none.
        long seller = account(accounts, 1000), buyer = account(accounts, 0);
        // The keys match the game names that offer gives each trader.
        exchange.doubloons.put("seller", 0);
        exchange.doubloons.put("buyer", 100);
        exchange.init(coinmgr, invoker, 5);
        Interval.create(invoker, exchange::periodicDeleteOffers).schedule(
            CoinExchangeManager.PERIODIC_DELETE_START_INTERVAL,
            CoinExchangeManager.PERIODIC_DELETE_REPEAT_INTERVAL);

        // the seller offers 5 x 100 coins at 10 doubloons; the buyer bids 12 for them
        post(exchange, invoker, offer("seller", 1, seller, false, 10, 5));
        post(exchange, invoker, offer("buyer", 2, buyer, true, 12, 5));
        for (String name : new String[] { "seller", "buyer" }) {
            long id = name.equals("seller") ? seller : buyer;
            System.out.println(name + ": " + coinRepo.getCoinCount(id) + " coins, " +
                               exchange.doubloons.get(name) + " doubloons");
        }
        // Ends the process even though the invoker thread and its scheduled interval are still
        // running.
        System.exit(0);
    }

    static long account (AccountRepository accounts, long coins)
    {
        AccountRecord rec = new AccountRecord(coins, 0, AccountType.USER, null, 0, null);
        accounts.insertAccount(rec);
        // The id is read back from the record after insertAccount.
        return rec.accountId;
    }

    static CoinExOffer offer (
        String name, int knightId, long accountId, boolean buy, int price, int volume)
    {
        CoinExOffer offer = new CoinExOffer();
        offer.gameName = offer.accountName = name;
        offer.knightId = knightId;
        offer.accountId = accountId;
        offer.buy = buy;
        offer.price = price;
        offer.volume = volume;
        return offer;
    }

    /** Posts an offer on the invoker and waits until it and the payments it made are done. */
    static void post (CoinExchangeManager exchange, Invoker invoker, CoinExOffer offer)
        throws InterruptedException
    {
        CountDownLatch posted = new CountDownLatch(1);
        // The offer's own game name is passed, which matches the doubloon key.
        invoker.postRunnable(() -> exchange.postOffer(offer.gameName, offer, false,
            new ResultListener<CoinExOfferInfo>() {
                // The latch is counted down on failure as well as success, so a rejected offer
                // cannot leave main waiting for ever.
                public void requestCompleted (CoinExOfferInfo info) { posted.countDown(); }
                public void requestFailed (Exception cause) {
                    System.err.println("Offer failed: " + cause);
                    posted.countDown();
                }
            }));
        posted.await();
        CountDownLatch paid = new CountDownLatch(1);
        // Because the invoker runs units in order, this countDown runs only after everything
        // queued before it has finished, which includes any payments the offer started.
        invoker.postRunnable(paid::countDown);
        paid.await();
    }

    /**
     * Passed to the exchange, the coin repository and CoinManager so that all three work on the
     * same server's data.
     */
    static final String SERVER_ID = "example";
}
