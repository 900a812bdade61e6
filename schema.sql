-- The tables that the code reads and writes but does not create itself. Load it with
--   mariadb garrotia < schema.sql

-- GrindInstallStats: one day's installer funnel per site (InstallRepository)
CREATE TABLE IF NOT EXISTS INSTALL_STATS (
    siteId INTEGER NOT NULL,
    summaryDate DATE NOT NULL,
    landed INTEGER NOT NULL,
    viewedDownload INTEGER NOT NULL,
    installerStart INTEGER NOT NULL,
    installerHello INTEGER NOT NULL,
    downloadedJava INTEGER NOT NULL,
    installerGoodbye INTEGER NOT NULL,
    getdownStart INTEGER NOT NULL,
    getdownFinish INTEGER NOT NULL,
    installerGot INTEGER NOT NULL,
    PRIMARY KEY (siteId, summaryDate)
);

-- GrindInstallStats: the affiliate sites that samskivert's JDBCTableSiteIdentifier reads
CREATE TABLE IF NOT EXISTS sites (
    siteId INTEGER NOT NULL PRIMARY KEY,
    siteString VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS domains (
    domain VARCHAR(255) NOT NULL PRIMARY KEY,
    siteId INTEGER NOT NULL
);
