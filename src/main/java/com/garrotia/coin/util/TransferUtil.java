package com.garrotia.coin.util;

/**
 * Coin transfer calculations.
 */
public class TransferUtil
{
    /**
     * Returns the fee for selling the supplied volume: feePercent percent of perVolume x volume
     * coins, rounded up.
     */
    public static int calculateFee (int perVolume, int volume, int feePercent)
    {
        return (perVolume * volume * feePercent + 99) / 100;
    }
}
