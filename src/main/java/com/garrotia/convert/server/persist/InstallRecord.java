package com.garrotia.convert.server.persist;

import com.samskivert.util.StringUtil;

import java.sql.Date;

/**
 * One day's installer funnel for one site: the number of distinct clients seen in each phase.
 */
public class InstallRecord
{
    /** The site (affiliate) to which these clients are attributed. */
    public int siteId;

    /** The day that these figures summarize. */
    public Date summaryDate;

    /** Clients that landed on the site. */
    public int landed;

    /** Clients that viewed a download page. */
    public int viewedDownload;

    /** Clients that started downloading the installer. */
    public int installerStart;

    /** Clients whose installer said hello. */
    public int installerHello;

    /** Clients whose installer downloaded Java. */
    public int downloadedJava;

    /** Clients whose installer said goodbye. */
    public int installerGoodbye;

    /** Clients that started getdown. */
    public int getdownStart;

    /** Clients whose getdown finished. */
    public int getdownFinish;

    /** Clients that got the whole installer. */
    public int installerGot;

    @Override
    public String toString ()
    {
        return StringUtil.fieldsToString(this);
    }
}
