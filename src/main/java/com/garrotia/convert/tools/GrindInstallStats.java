package com.garrotia.convert.tools;

import com.google.common.collect.Maps;
import com.samskivert.io.PersistenceException;
import com.samskivert.jdbc.ConnectionProvider;
import com.samskivert.jdbc.StaticConnectionProvider;
import com.samskivert.servlet.JDBCTableSiteIdentifier;
import com.samskivert.util.ArrayIntSet;
import com.samskivert.util.CollectionUtil;
import com.samskivert.util.Config;
import com.samskivert.util.HashIntMap;
import com.samskivert.util.StringUtil;
import com.garrotia.convert.Log;
import com.garrotia.convert.server.persist.InstallRecord;
import com.garrotia.convert.server.persist.InstallRepository;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads in puzzlepirates and http puzzlepirates access logs and grinds down a summary of
 * installer statistics.
 */
public class GrindInstallStats
{
    /**
     * Used to count up things associated with an individual client IP.
     */
    public static class CountMap<K> extends HashMap<K,int[]>
    {
        /**
         * Throws NullPointerException for a key that was never incremented.
         */
        public int getCount (K key) {
            return get(key)[0];
        }

        /**
         * The counter is created on first sight, so every key present has a count of at least 1.
         */
        public void increment (K key) {
            int[] value = get(key);
            if (value == null) {
                put(key, value = new int[1]);
            }
            value[0]++;
        }
    }

    /**
     * Accumulates installer related information for a particular installation site.
     */
    public class ClientGroup
    {
        /**
         * One counter map is created for every PATHS row. Process and summarize can then fetch any
         * phase without a null check, and summarize relies on there being eight rows.
         */
        public ClientGroup (int ident)
        {
            _ident = ident;

            for (int ii = 0; ii < PATHS.length; ii++) {
                _phases.put(ii, new CountMap<String>());
            }
        }

        public void process (String uid, String rcode, String upath, int phase, int size)
        {
            // Only 2xx responses count. Landing hits (phase 0) also accept 3xx redirects.
            if (!(rcode.startsWith("2") || (phase == 0 && rcode.startsWith("3")))) {
                return;
            }

            // Installer hits are grouped by response size, so summarize can later decide which
            // sizes were full installer downloads.
            if (phase == 2) {
                CountMap<String> map = _initials.get(size);
                if (map == null) {
                    _initials.put(size, map = new CountMap<String>());
                }
                map.increment(uid);

                // if the rcode is 206 this is a resume
                if (rcode.equals("206")) {
                    _resumers.increment(uid);
                }
            }

            _phases.get(phase).increment(uid);
        }

        public InstallRecord summarize ()
        {
            InstallRecord irec = new InstallRecord();
            irec.siteId = _ident;
            irec.summaryDate = _summaryDate;
            // Each figure is the number of distinct uids seen in that phase, not the number of
            // hits.
            irec.landed = _phases.get(0).size();
            irec.viewedDownload = _phases.get(1).size();
            irec.installerStart = _phases.get(2).size();
            irec.installerHello = _phases.get(3).size();
            irec.downloadedJava = _phases.get(4).size();
            irec.installerGoodbye = _phases.get(5).size();
            irec.getdownStart = _phases.get(6).size();
            irec.getdownFinish = _phases.get(7).size();

            // A set, so a uid seen at several accepted sizes, or also as a resumer, counts once.
            HashSet<String> getters = new HashSet<String>();  

            // A size qualifies with more than 10 uids and at least installerStart/5 of them, using
            // integer division. With 200 starts it needs 40 uids; with 30 starts 30/5 is 6, so the
            // >10 test governs.
            for (Map.Entry<Integer,CountMap<String>> entry : _initials.entrySet()) {
                int size = entry.getKey();
                CountMap<String> map = entry.getValue();

                // if we have more than ten clients and at least one fifth of all
                // installer starts with this length
                if ((map.size() > 10 && map.size() >= irec.installerStart/5) ||
                    // or we've previously accepted this length as acceptable
                    _installerSizes.contains(size)) {
                    CollectionUtil.addAll(getters, map.keySet().iterator());
                    // _installerSizes belongs to the outer tool and is shared by all groups. A
                    // size accepted here is also accepted for every group summarized after this
                    // one.
                    _installerSizes.add(size);
                }
            }

            // Resumed (206) downloads count as got whatever their size.
            CollectionUtil.addAll(getters, _resumers.keySet().iterator());
            irec.installerGot = getters.size();

            return irec;
        }

        public String toString ()
        {
            return _ident + "";
        }

        protected <K> void summarize (CountMap<K> map)
        {
            for (Map.Entry<K,int[]> entry : map.entrySet()) {
                Log.log.info(" " + entry.getKey() + " -> " + entry.getValue()[0]);
            }
        }

        protected int _ident;
        protected HashIntMap<CountMap<String>> _phases = new HashIntMap<CountMap<String>>();
        protected CountMap<String> _resumers = new CountMap<String>();
        protected HashIntMap<CountMap<String>> _initials = new HashIntMap<CountMap<String>>();
    }

    /**
     * Instantiates a stats sifter using the supplied database connection provider. This is
     * ugly but whatever.
     */
    public GrindInstallStats (ConnectionProvider conprov)
        throws PersistenceException
    {
        _instrepo = new InstallRepository(conprov, null);
        _siteid = new JDBCTableSiteIdentifier(conprov);
    }

    /**
     * Extracts installer related information from the supplied access log.
     */
    public void processLog (String path)
        throws IOException
    {
        BufferedReader bin = new BufferedReader(openReader(path));

        String line = null;
        int lines = 0;
        // number of lines that map to some install phase
        int dlines = 0;
        // the reader, and with it a gunzip child's output, is closed however reading ends
        try {
            while ((line = bin.readLine()) != null) {
                lines++;

                // look for any download page urls, quickly and dirtily
                boolean match = false;
                // A cheap substring scan runs first, so the regex only sees lines that mention some
                // install path. " / " with its spaces matches a root request.
                for (int ii = 0; ii < PATHS.length; ii++) {
                    for (int jj = 0; jj < PATHS[ii].length; jj++) {
                        if (line.indexOf(PATHS[ii][jj]) != -1) {
                            match = true;
                            break;
                        }
                    }
                }
                if (!match) {
                    continue;
                }

                // now match and parse the full regex
                Matcher m = _lpat.matcher(line);
                if (!m.matches()) {
                    // Lines that name a path but do not fit the log format are tallied here.
                    _bogus++;
                    continue;
                }

                // further filter out uninteresting matches
                String method = m.group(2);
                if (!method.equals("GET")) {
                    continue;
                }
                String upath = m.group(3);
                int phase = -1;
                // The break leaves only the inner loop, so when a path matches several rows the last
                // row wins.
                for (int ii = 0; ii < PATHS.length; ii++) {
                    for (int jj = 0; jj < PATHS[ii].length; jj++) {
                        if (upath.indexOf(PATHS[ii][jj]) != -1) {
                            phase = ii;
                            break;
                        }
                    }
                }
                if (phase == -1) {
                    continue;
                }

                // now we're down to only lines that correspond to some phase of the install process
                dlines++;

                // keep track of log access dates so that we can figure out what phase of the
                // access.log files we're processing and thus what summary date to use
                if ((dlines % 100) == 99) {
                    try {
                        String date = StringUtil.split(line, " ")[3];
                        date = date.substring(1, 12);
                        _dates.increment(new Date(_sfmt.parse(date).getTime()));
                    } catch (Exception e) {
                        Log.log.info("Choke! " + line + "/" + e);
                    }
                }

                String ipaddr = m.group(1);
                // addresses longer than a dotted quad carry a trailing uid component; split it off
                String uid = ipaddr;
                int ldidx;
                if (ipaddr.length() > 15 && (ldidx = ipaddr.lastIndexOf(".")) != -1) {
                    uid = ipaddr.substring(ldidx+1);
                    ipaddr = ipaddr.substring(0, ldidx);
                }
                String rcode = m.group(4);

                // parse out the file size, though this will sometimes be missing
                int size = 0;
                // A "-" size skips the line quietly; any other unparseable size is logged and also
                // skipped.
                try {
                    size = Integer.parseInt(m.group(5));
                } catch (Exception e) {
                    if (!m.group(5).equals("-")) {
                        Log.log.warning("Failed to parse size '" + m.group(5) + "': " +
                                        line);
                    }
                    continue;
                }

                // early phases record the uid for this address, later phases reuse the last one
                if (phase <= 2) {
                    _lastuid.put(ipaddr, uid);
                } else {
                    uid = _lastuid.get(ipaddr);
                }

                ClientGroup group = null;
                if (phase == 0) {
                    // determine the affiliate if possible
                    int fidx = upath.indexOf("from=");
                    int ident;
                    // "miniclip" is checked first, so it wins even when a from= parameter is present.
                    if (upath.indexOf("miniclip") != -1) {
                        ident = 30;
                    } else if (fidx == -1) {
                        ident = 2;
                    } else {
                        // try to determine the landing affiliate from the query parameters
                        String affstr = upath.substring(fidx+5);
                        // Keeps the first run of allowed characters, dropping whatever follows, such
                        // as further query parameters. If no run is found the whole remainder is kept.
                        Matcher am = _normaff.matcher(affstr);
                        if (am.find()) {
                            affstr = am.group();
                        }
                        if (_refaff.matcher(affstr).matches()) {
                            ident = 7;
                        } else {
                            ident = _siteid.getSiteId(affstr);
                        }
                        // sometimes some goofball crafts a bogus affiliate
                        if (ident < 0) {
                            Log.log.warning(
                             "Unknown landing affiliate [affstr=" + affstr + "].");
                            continue;
                        }
                    }

                    // store away these stats for this IP address for future reference
                    group = _groups.get(ident);
                    if (group == null) {
                        _groups.put(ident, group = new ClientGroup(ident));
                    }
                    // Both phase 0 and phase 2 overwrite the uid mapping, so an installer download
                    // reassigns the client to the installer's group.
                    _ipmap.put(uid, group);

                } else if (phase == 2) {
                    // obtain the affiliate from the name of the installer
                    String idstr = upath;

                    // strip off any query parameters
                    int pos;
                    // The query is cut first, so the checks below only look at the path.
                    if ((pos = idstr.indexOf("?")) != -1) {
                        idstr = idstr.substring(0, pos);
                    }

                    // ignore log entries for Yotools and development clients
                    if (idstr.indexOf("yotools") != -1 || idstr.indexOf("devclient") != -1 ||
                        idstr.indexOf("aclient") != -1) {
                        continue;
                    }

                    // strip off the yohoho- prefix
                    if ((pos = idstr.indexOf("yohoho-")) != -1) {
                        idstr = idstr.substring(pos+7);
                    }

                    // For example, "/yohoho-123-install.exe" becomes "123-install.exe" and then "123".
                    // Without the yohoho- prefix the leading path stays, the number fails to parse,
                    // and the hit falls back to 2.
                    if (idstr.startsWith("install.") ||
                        idstr.indexOf("puzzlepirates-fullinstall.") != -1) {
                        // regularize on the name for regular affiliates
                        idstr = "2";
                    } else if ((pos = idstr.indexOf("-install.")) != -1) {
                        idstr = idstr.substring(0, pos);
                    }

                    // record these accesses as natural
                    if (idstr.startsWith("r")) {
                        idstr = "7";
                    }

                    // the steamworks installer goes to the steam id
                    if (idstr.equals("sw")) {
                        idstr = "3";
                    }

                    int didx;
                    // Drops any suffix after the first dash, so "45-extra" becomes "45".
                    if ((didx = idstr.indexOf("-")) != -1) {
                        idstr = idstr.substring(0, didx);
                    }

                    // An empty or unparseable name falls back to 2, and the failure is tallied by full
                    // path.
                    int ident = 2;
                    try {
                        if (idstr.length() > 0) {
                            ident = Integer.parseInt(idstr);
                        }
                    } catch (Exception e) {
                        _failedIdents.increment(upath);
                    }

                    // negative identifiers fall back to natural
                    if (ident < 0) {
                        ident = 7;
                    }

                    // add this hit to the appropriate client group
                    group = _groups.get(ident);
                    if (group == null) {
                        _groups.put(ident, group = new ClientGroup(ident));
                    }
                    _ipmap.put(uid, group);

                } else {
                    // find the mapping we stored from the download
                    group = _ipmap.get(uid);
                    if (group == null) {
                        // no known group for this client, so skip the line
                        continue;
                    }
                }

                group.process(uid, rcode, upath, phase, size);
            }
        } finally {
            bin.close();
        }

        // choose the most appropriate summarization date based on the number of accesses seen
        // for each date in the log files
        int count = 0;
        // Picks the date with the most sampled lines. Only a strictly greater count replaces it,
        // so ties keep whichever date the hash map yields first. With no samples the date stays as
        // before.
        for (Date when : _dates.keySet()) {
            int wcount = _dates.get(when)[0];
            if (wcount > count) {
                _summaryDate = when;
                count = wcount;
            }
        }
        if (_verbose) {
            Log.log.info("Processed " + lines + " in '" + path + "'.");
        }
    }

    /**
     * Writes the installation stats to the database.
     */
    public void summarize ()
    {
        if (_verbose) {
            Log.log.info("Unparseable lines: " + _bogus);
        }

        int[] keys = new int[_groups.size()];
        int idx = 0;
        for (Integer key : _groups.keySet()) {
            keys[idx++] = key;
        }
        // Groups are summarized in ascending identifier order. This matters because accepted
        // installer sizes carry over from one group to the next.
        Arrays.sort(keys);

        for (int ii = 0; ii < keys.length; ii++) {
            ClientGroup group = _groups.get(keys[ii]);
            InstallRecord irec = group.summarize();
            if (_verbose) {
                Log.log.info("* " + irec);
            }
            try {
                // Delete before record, so rerunning for the same site and date replaces the row
                // instead of adding one. A failure is logged and the next group goes on.
                _instrepo.delete(irec.siteId, irec.summaryDate);
                _instrepo.record(irec);
            } catch (PersistenceException pe) {
                Log.log.warning(pe);
            }
        }

        for (Map.Entry<String, int[]> entry : _failedIdents.entrySet()) {
            Log.log.info("Faield to parse '" + entry.getKey() + "': " +
                entry.getValue()[0]);
        }

        if (_verbose) {
            Log.log.info("Accepted sizes: " + _installerSizes);
        }
    }

    /**
     * Returns a reader for the supplied log path.
     */
    protected Reader openReader (String path)
        throws IOException
    {
        // Null reads standard input, matching the piped usage in main.
        if (path == null) {
            return new InputStreamReader(System.in);

        } else if (path.endsWith(".gz")) {
            // shell out to gunzip to decompress the log
            Process proc = Runtime.getRuntime().exec(new String[] { "gunzip", "-c", path });
            return new InputStreamReader(proc.getInputStream());

        } else {
            return new FileReader(path);
        }
    }

    public static void main (String[] args)
    {
        // With only the properties file, the log is read from standard input.
        if (args.length != 1 && args.length != 2) {
            System.err.println("Usage: GrindInstallStats database.properties access.log\n or \n" +
                "zmergelog access-*.log.gz | GrindInstallStats database.properties");
            System.exit(-1);
        }

        Config config = null;
        try {
            Properties props = new Properties();
            try (FileInputStream in = new FileInputStream(args[0])) {
                props.load(in);
            }
            config = new Config("grind_install_stats", props);
        } catch (IOException ioe) {
            Log.log.warning("Unable to load database properties [path=" + args[0] + ", error=" +
                        ioe + "].");
            System.exit(-1);
        }

        StaticConnectionProvider conprov =
            new StaticConnectionProvider(config.getSubProperties("db"));

        GrindInstallStats stats = null;
        try {
            stats = new GrindInstallStats(conprov);
            String path = null;
            if (args.length > 1) {
                path = args[1];
            }
            stats.processLog(path);
        } catch (Exception e) {
            Log.log.warning("Failure processing stats [path=" +
                (args.length > 1 ? args[1] : null) + "].", e);
            System.exit(-1);
        }

        // Reached only if processing succeeded; any failure exits first.
        stats.summarize();
    }

    /** Count of lines that did not match the log line format. */
    protected int _bogus;

    /** Paths we're looking for. */
    protected static final String[][] PATHS = {
        { " / " , "/index.xhtml", "/index.html", "/register/welcome.wm",
          "/miniclip/mclanding.xhtml"},
        { "/download.xhtml", "/register/download.wm", "/launch.xhtml", "/miniclip/mclaunch.xhtml",
          "/miniclip/mcdownload.xhtml"},
        { "-install.", "fullinstall" },
        { "/install_start.txt" },
        { "/java.zip" },
        { "/install_end.txt" },
        { "/getdown.txt" },
        { "rsrc/config/resource/manager.properties" }
    };

    /** Maps affiliate identifiers to client group objects. */
    protected HashIntMap<ClientGroup> _groups = new HashIntMap<ClientGroup>();

    /** Used to figure out what affiliate each client is part of. */
    protected Map<String,ClientGroup> _ipmap = Maps.newHashMap();

    /** Counts up the number of access.log lines associated with each date, so we can determine
     * what day is present in the log file(s) we're processing. */
    protected CountMap<Date> _dates = new CountMap<Date>();

    /** Counts failures to parse. For ze debugging. */
    protected CountMap<String> _failedIdents = new CountMap<String>();

    /** Our log line format regex. */
    protected static Pattern _lpat = Pattern.compile(
        "^(\\S+) \\S+ \\S+ \\[\\S+ \\S+\\] \"(\\S+)( .* )HTTP\\S*\" (\\S+) (\\S+) .*");

    /** Repository where we stash our installer stats. */
    protected InstallRepository _instrepo;

    /** Used to map from site string identifiers to integer identifiers. */
    protected JDBCTableSiteIdentifier _siteid;

    /** The date to which we attribute the installer stats (we'll choose the most appropriate
     * date based on the dates on the log lines we're processing (i.e what date has the most
     * access.log lines). */
    protected Date _summaryDate;

    /** Parses the familiar dd/MMM/yyyy format. */
    protected SimpleDateFormat _sfmt = new SimpleDateFormat("dd/MMM/yyyy");

    /** Installer download sizes that have been accepted as genuine installer downloads. */
    protected ArrayIntSet _installerSizes = new ArrayIntSet();

    /** Keeps track of the most recently seen uid for each ip. */
    protected Map<String,String> _lastuid = Maps.newHashMap();

    /** Pattern for matching "from" referal pages for finding an affiliate. */
    protected static Pattern _normaff = Pattern.compile("[-._A-Za-z0-9]+");

    /** Pattern for referral affiliate identifiers. */
    protected static Pattern _refaff = Pattern.compile("r[0-9]+");

    /**
     * Read once at class load; any non-blank "verbose" system property turns it on.
     */
    protected static boolean _verbose = !StringUtil.isBlank(System.getProperty("verbose"));
}
