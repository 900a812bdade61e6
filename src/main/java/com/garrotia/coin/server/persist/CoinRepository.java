/*
 * Storage contract for coin balances, reservations and transaction history. CoinManager calls
 * reserveCoins, then passes the reservation id to spendCoins, transferCoins or returnReservation,
 * and reads false from these as "No such reservation."
 */
package com.garrotia.coin.server.persist;

import java.sql.Date;
import java.util.List;

/**
 * Manages the persistent storage of coin counts.
 */
public interface CoinRepository
{
    /**
     * CoinManager calls this synchronously while it is being constructed.
     */
    void unreserveAllCoinsForThisServer();

    long getCoinCount(long accountId);

    AccountRecord getAccountRecord(long accountId);

    void resetMonthRecharge(long accountId, long rechargeTime);

    void addCoins(final long accountId, int amount, int type, String descrip, String serialNumber);

    void updateTotalRecharge(final long accountId, final int coins);

    boolean transferCoins(int reservationId, long destAccountId, int type,
            String srcDescrip, String destDescrip, String serialNumber);

    void pruneTransactions();

    /**
     * CoinManager treats -1 as insufficient funds.
     */
    int reserveCoins(final long accountId, final int amount);

    boolean spendCoins(int reservationId, int type, String descrip, String serialNumber);

    boolean returnReservation(int reservationId, String serialNumber);

    /**
     * CoinManager calls this only when loadHistory returns nothing for that day.
     */
    void summarizeHistory(Date startDate, Date endDate);

    List<DailySummary> loadHistory(Date startDate, Date endDate);

    boolean spendRechargePoints(long accountId, int points);
}
