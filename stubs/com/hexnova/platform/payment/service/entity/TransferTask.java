// Stand-in for the payment platform's transfer task, which no registry serves.
package com.hexnova.platform.payment.service.entity;

/**
 * One account's part of a transfer: the coins it gains (or, when negative, gives).
 */
public class TransferTask
{
    public TransferTask (int coin)
    {
        _coin = coin;
    }

    public int getCoin ()
    {
        return _coin;
    }

    /** The change in coins. */
    protected int _coin;
}
