package com.garrotia.coin.server;

import java.sql.Timestamp;

/**
 * Represents a coin buy or sell offering.
 */
public class CoinExOffer implements Comparable<CoinExOffer>
{
    /** Unique offer id. */
    public int offerId;

    /** Server id. */
    public String serverId;

    /** The name of the user's game account. */
    public String gameName;

    /** The id of the player's character. */
    public int knightId;

    /** The account id of the player's character. */
    public long accountId;

    /** The name of the user's Puzzle Pirates character. */
    public String accountName;

    /** Whether this is a buy (true) or a sell (false). */
    public boolean buy;

    /** The price of this offer. */
    public int price;

    /** The volume or number of coins available for this offer. */
    public int volume;

    /** Time entered. */
    public Timestamp entered;

    /**
     * Compare two offers by checking prices and then by id (which indicates time of entry).
     */
    @Override // implementes Comparable<C>
    public int compareTo (CoinExOffer that)
    {
        // Bids and asks are kept in separate sorted lists, so comparing across sides means a
        // caller mixed them up. It is not an ordering question.
        if (this.buy != that.buy) {
            throw new IllegalArgumentException("It doesn't make sense to compare buys to sells.");
        }
        // buys are listed descending (highest price on top), sales ascending (lowest price on top)
        int cmp = buy ? (that.price - this.price) : (this.price - that.price);
        // A nonzero price difference already has the right sign for the side. For buys at 12 and
        // 10, the result is 10 - 12 = -2, so the 12 sorts first.
        if (cmp != 0) {
            return cmp;
        }
        // if these come from different servers than it's slightly wrong to break the tie using the
        // ids; but we are operating under the assumption that unless both servers happen to make
        // changes to the coin exchange simultaneously in the same second, they should be unique;
        // anyway, this probably doesn't matter
        return (this.offerId - that.offerId);
    }

    /**
     * Equality is based on offerId.
     */
    @Override
    public boolean equals (Object o)
    {
        // Only offerId counts. Two objects with the same id are equal even if price or volume
        // differ, which keeps equals consistent with hashCode.
        return (o instanceof CoinExOffer) && (offerId == ((CoinExOffer)o).offerId);
    }

    /**
     * The hash is based on offerId.
     */
    @Override
    public int hashCode ()
    {
        return offerId;
    }

    @Override
    public String toString ()
    {
        // Used in audit and warning lines, e.g. "[sell=5 @ 12, user=(gameName, knightId,
        // accountName, accountId)]".
        return new StringBuilder("[").append(buy ? "buy" : "sell").append("=")
            .append(volume).append(" @ ").append(price)
            .append(", user=(").append(gameName).append(", ").append(knightId)
            .append(", ").append(accountName).append(", ").append(accountId).append(")")
            .append("]").toString();
    }
}
