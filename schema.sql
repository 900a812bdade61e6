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

-- The coin library's accounts and their accounting (AccountRecord, AccountingRecord). Depot
-- creates every other table itself, but it maps Timestamp to DATETIME and inserts an unset
-- createTime as NULL, which MariaDB refuses; a TIMESTAMP column takes NULL as the current time
-- (database.properties sets explicit_defaults_for_timestamp=0 for that).
CREATE TABLE IF NOT EXISTS AccountRecord (
    accountId BIGINT UNSIGNED NOT NULL AUTO_INCREMENT PRIMARY KEY,
    coin BIGINT NOT NULL DEFAULT 0,
    totalRecharge BIGINT NOT NULL DEFAULT 0,
    rechargeHonor BIGINT NOT NULL DEFAULT 0,
    rewardHonor BIGINT NOT NULL DEFAULT 0,
    honor BIGINT NOT NULL DEFAULT 0,
    accountType VARCHAR(255) NOT NULL,
    vipLevelBits VARBINARY(255) DEFAULT NULL,
    createTime TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    updateTime TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    monthRecharge BIGINT NOT NULL DEFAULT 0,
    rechargeTime DATETIME DEFAULT NULL
) AUTO_INCREMENT = 10001;

-- a spend notes its sink side without a description
CREATE TABLE IF NOT EXISTS AccountingRecord (
    id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT PRIMARY KEY,
    accountId BIGINT NOT NULL DEFAULT 0,
    coinCharge INTEGER NOT NULL DEFAULT 0,
    coin BIGINT NOT NULL DEFAULT 0,
    type INTEGER NOT NULL DEFAULT 0,
    description VARCHAR(255) DEFAULT NULL,
    serialNumber VARCHAR(255) DEFAULT NULL,
    createTime TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);
