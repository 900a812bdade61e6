/*
 * Checks GrindInstallStats against a live database: setUp seeds the sites table and clears the
 * test day's INSTALL_STATS rows, then each test feeds access-log lines to processLog and reads the
 * per-affiliate results. Either the rows summarize writes to the database are read back, or the
 * in-memory groups in _stats._groups are summarized directly. Every generated log line carries the
 * day that setUp clears, so runs cannot see each other's rows.
 */
package com.garrotia.convert.tools;

import com.samskivert.jdbc.StaticConnectionProvider;
import com.samskivert.util.Config;
import com.garrotia.convert.server.persist.InstallRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import static org.junit.Assert.*;

/**
 * Runs GrindInstallStats against the database named by the root database.properties.
 */
public class GrindInstallStatsTest
{
    @Before
    public void setUp ()
        throws Exception
    {
        Properties props = new Properties();
        // The file path is relative, so tests must run from the directory that holds
        // database.properties.
        props.load(new FileInputStream("database.properties"));
        _conprov = new StaticConnectionProvider(
            new Config("test", props).getSubProperties("db"));
        Connection conn = _conprov.getConnection("test", false);
        try {
            // REPLACE keeps the seeding repeatable, so site 45 stays mapped to the "partner" code
            // however often the tests run.
            PreparedStatement stmt = conn.prepareStatement("REPLACE INTO sites VALUES (?, ?)");
            stmt.setInt(1, 45);
            stmt.setString(2, "partner");
            stmt.executeUpdate();
            // Clearing the test day first means only rows written by the current test are read
            // back.
            stmt = conn.prepareStatement("DELETE FROM INSTALL_STATS WHERE summaryDate = ?");
            stmt.setDate(1, java.sql.Date.valueOf("2026-12-12"));
            stmt.executeUpdate();
        } finally {
            // Releasing in finally returns the connection even when a statement throws.
            _conprov.releaseConnection("test", false, conn);
        }
        _stats = new GrindInstallStats(_conprov);
    }

    @Test
    public void grindsSampleLogIntoOneRowPerAffiliate ()
        throws Exception
    {
        // Two runs, each with a fresh instance, and the assertion still expects one row per
        // siteId, so repeated summaries of one day must not add duplicate rows.
        for (int run = 0; run < 2; run++) {
            GrindInstallStats stats = new GrindInstallStats(_conprov);
            stats.processLog(SAMPLE_LOG);
            stats.summarize();
        }
        StringBuilder rows = new StringBuilder();
        Connection conn = _conprov.getConnection("test", true);
        try {
            PreparedStatement stmt = conn.prepareStatement(
                "SELECT * FROM INSTALL_STATS WHERE summaryDate = ? ORDER BY siteId");
            stmt.setDate(1, java.sql.Date.valueOf("2026-12-12"));
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                for (int col = 1; col <= 11; col++) {
                    // Column 2 is skipped entirely, with no separator. For example, siteId 45
                    // followed by columns 3 to 11 gives "45 2 2 2 2 1 1 1 1 2;".
                    rows.append(col == 2 ? "" : rs.getString(col) + (col < 11 ? " " : ";"));
                }
            }
        } finally {
            _conprov.releaseConnection("test", true, conn);
        }
        assertEquals("2 11 11 11 11 11 11 11 11 11;7 2 2 2 2 2 2 2 2 1;" +
                     "30 1 1 1 1 1 1 1 1 1;45 2 2 2 2 1 1 1 1 2;", rows.toString());
    }

    @Test
    public void countsHitsForTheRightAffiliate ()
        throws Exception
    {
        process(hit("1.0.0.1", "/index.html?from=partner&x=1", 200, 1),
                hit("1.0.0.2", "/miniclip/mclanding.xhtml?from=partner", 302, 1),
                hit("1.0.0.3", "/register/welcome.wm?from=r99", 200, 1),
                hit("1.0.0.4", "/index.html?from=nosuchsite", 200, 1),
                hit("1.0.0.4", "/download.xhtml", 200, 1),
                hit("1.0.0.5", "/yohoho-sw-install.exe", 200, 5),
                hit("1.0.0.6", "/yohoho-r7-install.exe?x=1", 200, 5),
                hit("1.0.0.7", "/yohoho-yotools-install.exe", 200, 5),
                hit("1.0.0.8", "/puzzlepirates-fullinstall.exe", 200, 5),
                hit("1.0.0.1", "/yohoho-12-install.exe", 200, 5),
                hit("1.0.0.1", "/getdown.txt", 200, 5),
                hit("1.0.0.9", "/java.zip", 200, 5));
        // The "partner" landings are credited to site 45 through the row seeded in setUp.
        assertEquals(1, summary(45).landed);
        assertEquals(1, summary(30).landed);
        assertEquals(1, summary(7).landed);
        assertEquals(1, summary(7).installerStart);
        assertEquals(1, summary(3).installerStart);
        assertEquals(1, summary(2).installerStart);
        // the installer reassigns the client to its own affiliate for the later phases
        assertEquals(0, summary(45).getdownStart);
        assertEquals(1, summary(12).getdownStart);
        // The hits above must create exactly six groups, no more.
        assertEquals(6, _stats._groups.size());
    }

    @Test
    public void countsOnlyCommonInstallerSizesAndResumesAsGot ()
        throws Exception
    {
        String[] lines = new String[25];
        for (int ii = 0; ii < 11; ii++) {
            lines[ii] = hit("2.0.0." + ii, "/yohoho-install.exe", 200, 100);
        }
        for (int ii = 0; ii < 10; ii++) {
            lines[11+ii] = hit("2.0.1." + ii, "/yohoho-install.exe", 200, 200);
        }
        lines[21] = hit("2.0.2.1", "/yohoho-7-install.exe", 200, 100);
        lines[22] = hit("2.0.2.2", "/yohoho-7-install.exe", 200, 300);
        lines[23] = hit("2.0.2.3", "/yohoho-7-install.exe", 206, 50);
        lines[24] = hit("2.0.2.4", "/yohoho-7-install.exe", 404, 100);
        process(lines);
        InstallRecord natural = summary(2);
        // All 21 responses with code 200 count as starts: 11 at size 100 and 10 at size 200.
        assertEquals(21, natural.installerStart);
        // Only the 11 hits at the more common size 100 count as got; the 10 at size 200 do not.
        assertEquals(11, natural.installerGot);
        // size 100 was accepted for group 2, so it counts for group 7 summarized after it
        InstallRecord ref = summary(7);
        // Three starts: the 404 response is not counted.
        assertEquals(3, ref.installerStart);
        // Two got: the size-100 hit and the 206 partial resume. The size-300 hit is not counted.
        assertEquals(2, ref.installerGot);
    }

    protected void process (String... lines)
        throws Exception
    {
        // The temp file is removed when the JVM exits. Because _stats is reused, groups accumulate
        // over all process calls within one test.
        File log = File.createTempFile("access", ".log");
        log.deleteOnExit();
        PrintWriter out = new PrintWriter(log);
        for (String line : lines) {
            out.println(line);
        }
        out.close();
        _stats.processLog(log.getPath());
    }

    protected InstallRecord summary (int ident)
    {
        // Summarizes one affiliate's group on demand.
        return _stats._groups.get(ident).summarize();
    }

    protected static String hit (String ip, String path, int code, int size)
    {
        // Builds a combined-format access-log line with a fixed timestamp on the day setUp clears.
        // The referrer and user-agent fields are left as "-".
        return ip + " - - [12/Dec/2026:10:00:00 +0000] \"GET " + path + " HTTP/1.1\" " +
            code + " " + size + " \"-\" \"-\"";
    }

    /** Connects to the database of database.properties. */
    protected StaticConnectionProvider _conprov;

    /** The tool under test. */
    protected GrindInstallStats _stats;

    /** The sample log that the README runs the tool on. */
    protected static final String SAMPLE_LOG = "src/test/resources/access.log";
}
