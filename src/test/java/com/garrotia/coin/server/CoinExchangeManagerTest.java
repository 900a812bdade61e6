/*
 * Runs the coin exchange against the real coin manager and repositories on the database, with
 * MapExchange acting as the game server and keeping each trader's game currency in a map. Each
 * test builds a fresh CoinFixture, which empties the tables, and makes accounts for the consign
 * and income sides and for the traders sam (1000 coins) and bea (none). Offers are either posted
 * through the exchange or stored straight into the repository before exchange() starts one. The
 * tests then call settle() to wait for the invoker and check coins, currency, the stored book and
 * the in-memory _bids and _asks.
 */
package com.garrotia.coin.server;

import com.samskivert.depot.PersistenceContext;
import com.samskivert.util.Calendars;
import com.samskivert.util.ResultListener;
import com.garrotia.coin.data.CoinExOfferInfo;
import com.garrotia.coin.server.CoinFixture.Capture;
import com.garrotia.presents.data.InvocationException;
import com.garrotia.util.Name;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import static org.junit.Assert.*;

/**
 * Tests the coin exchange through the real coin manager and repositories on the database, with
 * a game server's subclass whose currency is kept in a map.
 */
public class CoinExchangeManagerTest
{
    /** The game server's part: its currency, accounts, fee and messages. */
    public static class MapExchange extends CoinExchangeManager
    {
        /**
         * Currency per trader name, seeded with 1000 each by exchange(); bids reserve from it, and
         * trades and refunds add to it.
         */
        public final Map<String, Integer> currency = new ConcurrentHashMap<>();
        /**
         * Coin account ids that the exchange reads through getGameConsignAccountId and
         * getGameIncomeAccountId; exchange() sets them before init.
         */
        public long consignId, incomeId;

        public MapExchange (PersistenceContext ctx)
        {
            super(ctx, CoinFixture.SERVER_ID);
        }

        @Override protected void reserveCurrency (Object user, int amount, ResultListener<Void> rl)
        {
            // When the user holds less than the amount, the call fails and the map is left alone,
            // so a refused bid keeps its currency; otherwise the amount is taken off before the
            // listener completes.
            if (currency.get(user) < amount) {
                rl.requestFailed(new InvocationException("m.insufficient_currency"));
            } else {
                currency.merge((String)user, -amount, Integer::sum);
                rl.requestCompleted(null);
            }
        }

        @Override protected void distributeCurrency (CoinExOffer info, int amount, String descrip)
        {
            // Credits the offer's gameName, so a seller is paid and a buyer gets back unspent
            // currency under the name on the offer.
            currency.merge(info.gameName, amount, Integer::sum);
        }

        @Override protected byte getFee ()
        {
            // With this fee the tests expect the exchange to keep 25 coins of a 500-coin
            // consignment and 10 of a 200-coin one, 5 per 100.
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
            return "test";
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

    @Before
    public void setUp ()
        throws Exception
    {
        // Accounts are made in a fixed order, and offer() maps sam and bea to the last two; only
        // sam starts with coins, enough to consign 10 units of 100.
        _fix = new CoinFixture();
        _coinmgr = _fix.coinManager(false);
        _consign = _fix.account(0);
        _income = _fix.account(0);
        _sam = _fix.account(1000);
        _bea = _fix.account(0);
    }

    @After
    public void tearDown ()
    {
        _fix.shutdown();
    }

    @Test
    public void initLoadsTheBookWhenTheConsignAccountCoversTheAsks ()
        throws Exception
    {
        // sam's two asks hold 2 + 3 = 5 units, which need 500 coins in the consign account; the
        // bids need no coins.
        stored(offer("sam", false, 15, 2), 0);
        stored(offer("sam", false, 13, 3), 0);
        stored(offer("bea", true, 10, 1), 0);
        stored(offer("bea", true, 12, 1), 0);
        _fix.exchangeRepo.setLastPrice(11);
        consign(300);
        // 300 coins cover only 3 of the 5 units, so the exchange starts inactive.
        MapExchange off = exchange();
        assertFalse(off._active);
        // nothing may trade against asks that the consign account can't pay out
        assertTrue(off._bids.isEmpty() && off._asks.isEmpty());

        // Another 200 brings the consign account to 500, exactly covering the asks.
        consign(200);
        MapExchange ex = exchange();
        assertTrue(ex._active);
        // Bids come out highest first and asks lowest first, so each list starts at its best
        // price.
        assertEquals("[12, 10]", prices(ex._bids));
        assertEquals("[13, 15]", prices(ex._asks));
        assertEquals(11, ex._lastPrice);
    }

    @Test
    public void offersTradeAtTheSellersPrice ()
        throws Exception
    {
        MapExchange ex = exchange();
        Capture<CoinExOfferInfo> bid = new Capture<>(), ask = new Capture<>(), fill = new Capture<>();
        // bea bids 12 for 3 units with nothing to match, so 36 currency is reserved and the whole
        // volume rests on the book.
        ex.postOffer("bea", offer("bea", true, 12, 3), false, bid);
        _fix.settle();
        assertEquals(3, ((CoinExOfferInfo)bid.result).volume);
        assertEquals(964, (int)ex.currency.get("bea"));

        // sam consigns 500 coins and pays a fee of 25, then sells 3 at 10 to bea's bid at 12
        ex.postOffer("sam", offer("sam", false, 10, 5), false, ask);
        _fix.settle();
        // 3 of sam's 5 units traded at sam's price of 10, so bea paid 30 of the 36 reserved and
        // got 6 back: 964 + 6 = 970; 2 units stay on the book.
        assertEquals(2, ((CoinExOfferInfo)ask.result).volume);
        // sam's 1000 coins lose 500 to consignment and 25 to the fee; the consign account keeps
        // 200 for the 2 resting units and bea receives 300.
        assertEquals("[475, 200, 25, 300]", coins(_sam, _consign, _income, _bea));
        assertEquals(970, (int)ex.currency.get("bea"));
        assertEquals(1030, (int)ex.currency.get("sam"));
        assertEquals(10, _fix.exchangeRepo.getLastPrice());
        List<CoinExOffer> book = _fix.exchangeRepo.loadAll();
        assertEquals(1, book.size());
        assertEquals(2, book.get(0).volume);

        // bea buys the rest at 11 from the lowest ask, at 10
        ex.postOffer("bea", offer("bea", true, 11, 2), true, fill);
        _fix.settle();
        // The true argument makes this offer fill-or-kill; it fills completely, so the listener
        // gets null and nothing rests on either side.
        assertTrue(fill.done);
        assertNull(fill.result);
        assertEquals("[475, 0, 25, 500]", coins(_sam, _consign, _income, _bea));
        // bea reserves 22 for 2 units at 11, pays 2 × 10 = 20 and gets 2 back: 970 - 20 = 950.
        assertEquals(950, (int)ex.currency.get("bea"));
        assertEquals(1050, (int)ex.currency.get("sam"));
        assertTrue(_fix.exchangeRepo.loadAll().isEmpty());
        assertTrue(ex._asks.isEmpty());
    }

    @Test
    public void fillOrKillThatCannotFillGivesBackAllButTheFee ()
        throws Exception
    {
        MapExchange ex = exchange();
        Capture<CoinExOfferInfo> buy = new Capture<>(), sell = new Capture<>();
        ex.postOffer("bea", offer("bea", true, 11, 1), true, buy);
        // Both offers are fill-or-kill and neither rests on the book, so neither can meet the
        // other and both fail.
        ex.postOffer("sam", offer("sam", false, 10, 2), true, sell);
        _fix.settle();
        assertEquals("m.could_not_fill", buy.message());
        assertEquals("m.could_not_fill", sell.message());
        // bea's reserved 11 comes back in full, while sam gets back his 200 consigned coins but
        // not the 10-coin fee: 1000 - 10 = 990.
        assertEquals(1000, (int)ex.currency.get("bea"));
        assertEquals("[990, 0, 10]", coins(_sam, _consign, _income));
        assertTrue(ex._bids.isEmpty() && ex._asks.isEmpty());
    }

    @Test
    public void cancelOfferRemovesOnlyThePostersOwnOffer ()
        throws Exception
    {
        // Stored offers bypass posting, so no coins or currency are taken for them; consign(200)
        // supplies the coins behind sam's ask.
        CoinExOffer ask = stored(offer("sam", false, 10, 2), 0);
        CoinExOffer bid = stored(offer("bea", true, 12, 1), 0);
        consign(200);
        MapExchange ex = exchange();
        Capture<Void> other = new Capture<>(), unknown = new Capture<>();
        Capture<Void> mine = new Capture<>(), theirs = new Capture<>();
        // knightId 2 is bea (see offer()), so she can't cancel sam's ask, and -1 matches no offer;
        // both fail with the same message string and nothing is removed.
        ex.cancelOffer(2, ask.offerId, other);
        ex.cancelOffer(1, -1, unknown);
        _fix.settle();
        assertEquals("m.no_such_offer", other.failure);
        assertEquals("m.no_such_offer", unknown.failure);
        assertEquals(2, _fix.exchangeRepo.loadAll().size());

        ex.cancelOffer(1, ask.offerId, mine);
        ex.cancelOffer(2, bid.offerId, theirs);
        _fix.settle();
        assertTrue(mine.done && theirs.done);
        // sam's 200 consigned coins come back to him, and bea gets 12 for her 1-unit bid at 12 on
        // top of the 1000 the map was seeded with.
        assertEquals("[1200, 0]", coins(_sam, _consign));
        assertEquals(1012, (int)ex.currency.get("bea"));
        assertTrue(_fix.exchangeRepo.loadAll().isEmpty());
    }

    @Test
    public void periodicDeleteOffersRemovesOffersOlderThanTenDays ()
        throws Exception
    {
        // The two offers 11 days old go; the 9-day-old ask stays.
        stored(offer("sam", false, 10, 1), 11);
        stored(offer("bea", true, 12, 1), 11);
        stored(offer("sam", false, 10, 2), 9);
        consign(300);
        MapExchange ex = exchange();
        ex.periodicDeleteOffers();
        _fix.settle();
        // The expired 1-unit ask returns 100 of the 300 consigned coins to sam, and bea's expired
        // bid refunds 12 currency.
        assertEquals("[1100, 200]", coins(_sam, _consign));
        assertEquals(1012, (int)ex.currency.get("bea"));
        assertEquals(2, _fix.exchangeRepo.loadAll().get(0).volume);
        assertEquals(1, ex._asks.size() + ex._bids.size());
    }

    @Test
    public void userWasDeletedReturnsCoinsButNotCurrencyWhileActive ()
        throws Exception
    {
        // sam holds an ask and a bid and bea an ask; with no coins consigned the exchange is
        // inactive, and deleting sam then leaves all three offers.
        stored(offer("sam", false, 10, 1), 0);
        stored(offer("sam", true, 12, 1), 0);
        stored(offer("bea", false, 10, 1), 0);
        exchange().userWasDeleted("sam");
        _fix.settle();
        assertEquals(3, _fix.exchangeRepo.loadAll().size());

        consign(200);
        MapExchange ex = exchange();
        ex.userWasDeleted("sam");
        _fix.settle();
        // Once the exchange is active, sam's ask goes and its 100 coins come back, but his bid's
        // 12 currency is not added back, so sam stays at 1000.
        assertEquals("[1100, 100]", coins(_sam, _consign));
        assertEquals(1000, (int)ex.currency.get("sam"));
        assertEquals("bea", _fix.exchangeRepo.loadAll().get(0).gameName);
        assertEquals(1, ex._asks.size() + ex._bids.size());
    }

    @Test
    public void renameMovesOffersToTheNewName ()
        throws Exception
    {
        stored(offer("sam", true, 12, 1), 0);
        stored(offer("bea", true, 11, 1), 0);
        MapExchange ex = exchange();
        // The new name comes first: sam's bid becomes samuel's both in the book and in the
        // repository, and bea's bid is untouched.
        ex.rename(new Name("samuel"), new Name("sam"));
        _fix.settle();
        assertEquals("samuel", ex._bids.get(0).gameName);
        List<String> names = new ArrayList<>();
        for (CoinExOffer offer : _fix.exchangeRepo.loadAll()) {
            names.add(offer.gameName);
        }
        assertTrue(names.contains("samuel") && names.contains("bea") && names.size() == 2);
    }

    /** Creates and starts an exchange the way the game server does. */
    protected MapExchange exchange ()
    {
        // The ids and currency are set before init because init decides, from the consign
        // account's coins, whether to load the stored book.
        MapExchange ex = new MapExchange(_fix.ctx);
        _fix.injector.injectMembers(ex);
        ex.consignId = _consign;
        ex.incomeId = _income;
        ex.currency.put("sam", 1000);
        ex.currency.put("bea", 1000);
        ex.init(_coinmgr, _fix.invoker, 5);
        return ex;
    }

    protected CoinExOffer offer (String name, boolean buy, int price, int volume)
    {
        CoinExOffer offer = new CoinExOffer();
        // gameName and accountName are both the trader's name; knightId 1 is sam and 2 is bea,
        // which cancelOffer checks, and every name other than sam gets bea's ids.
        offer.gameName = offer.accountName = name;
        offer.knightId = name.equals("sam") ? 1 : 2;
        offer.accountId = name.equals("sam") ? _sam : _bea;
        offer.buy = buy;
        offer.price = price;
        offer.volume = volume;
        return offer;
    }

    protected CoinExOffer stored (CoinExOffer offer, int daysOld)
    {
        // Backdates entered by daysOld days, which periodicDeleteOffers compares against, then
        // inserts the offer straight into the repository.
        offer.entered = Calendars.now().addDays(-daysOld).toTimestamp();
        _fix.exchangeRepo.insert(offer);
        return offer;
    }

    protected void consign (int coins)
    {
        // Adds coins straight to the consign account, standing for coins that were consigned when
        // the stored asks were placed.
        _fix.coinRepo.addCoins(_consign, coins, 3, "consigned", "test");
    }

    protected String coins (long... accountIds)
    {
        // Balances are listed in argument order, so "[475, 200, 25, 300]" reads sam, consign,
        // income, bea.
        List<Long> coins = new ArrayList<>();
        for (long accountId : accountIds) {
            coins.add(_fix.coins(accountId));
        }
        return coins.toString();
    }

    protected static String prices (List<CoinExOffer> offers)
    {
        List<Integer> prices = new ArrayList<>();
        for (CoinExOffer offer : offers) {
            prices.add(offer.price);
        }
        return prices.toString();
    }

    /** The wired coin library. */
    protected CoinFixture _fix;

    /** The coin manager that the exchanges use. */
    protected CoinManager _coinmgr;

    /** The exchange's consign and income accounts, and the traders' accounts. */
    protected long _consign, _income, _sam, _bea;
}
