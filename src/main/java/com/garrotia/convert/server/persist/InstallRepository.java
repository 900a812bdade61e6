package com.garrotia.convert.server.persist;

import com.samskivert.io.PersistenceException;
import com.samskivert.jdbc.ConnectionProvider;
import com.samskivert.jdbc.JORARepository;
import com.samskivert.jdbc.jora.Table;

import java.sql.Date;

/**
 * Stores the installer statistics, one row per site and summary date.
 */
public class InstallRepository extends JORARepository
{
    /**
     * Creates a repository that obtains connections for the supplied database identifier.
     */
    public InstallRepository (ConnectionProvider conprov, String dbident)
    {
        super(conprov, dbident);
    }

    /**
     * Deletes the statistics for the supplied site and summary date, if any.
     */
    public void delete (int siteId, Date summaryDate)
        throws PersistenceException
    {
        InstallRecord irec = new InstallRecord();
        irec.siteId = siteId;
        irec.summaryDate = summaryDate;
        delete(_itable, irec);
    }

    /**
     * Inserts the supplied statistics.
     */
    public void record (InstallRecord irec)
        throws PersistenceException
    {
        insert(_itable, irec);
    }

    @Override
    protected void createTables ()
    {
        _itable = new Table<InstallRecord>(
            InstallRecord.class, "INSTALL_STATS", new String[] { "siteId", "summaryDate" });
    }

    /** The table holding our installer statistics. */
    protected Table<InstallRecord> _itable;
}
