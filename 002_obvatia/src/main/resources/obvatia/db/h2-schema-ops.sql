-- Tables of the garment, delivery, scan, residential-item and UHF parts (ops).

-- UHF readers: configuration, concentrator (middleware host), workstation links, last status
CREATE TABLE IF NOT EXISTS UHFREADERCONFIGURATION (
    UHFREADERCONFIGURATION_ID        NUMBER(19) PRIMARY KEY,
    PLANT_ID                         NUMBER(19),
    DESCRIPTION                      VARCHAR2(255),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP
);
CREATE SEQUENCE IF NOT EXISTS SEQ_UHFREADERCONFIGURATION START WITH 1;

CREATE TABLE IF NOT EXISTS UHFCONCENTRATOR (
    UHFCONCENTRATOR_ID               NUMBER(19) PRIMARY KEY,
    CODE                             VARCHAR2(60),
    DESCRIPTION                      VARCHAR2(255),
    HOSTNAME                         VARCHAR2(255),
    HTTPPORTNUMBER                   NUMBER(10),
    ACCESSIBLEFROMCENTRAL            VARCHAR2(1),
    CONSOLEADDRESS                   VARCHAR2(255),
    PLANT_ID                         NUMBER(19),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP
);
CREATE SEQUENCE IF NOT EXISTS SEQ_UHFCONCENTRATOR START WITH 1;

CREATE TABLE IF NOT EXISTS WORKSTATIONUHFREADER (
    WORKSTATIONUHFREADER_ID          NUMBER(19) PRIMARY KEY,
    WORKSTATION_ID                   NUMBER(19),
    UHFREADERCONFIGURATION_ID        NUMBER(19),
    UHFCONCENTRATOR_ID               NUMBER(19),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP
);
CREATE SEQUENCE IF NOT EXISTS SEQ_WORKSTATIONUHFREADER START WITH 1;

CREATE TABLE IF NOT EXISTS UHFREADERSTATUS (
    UHFREADERCONFIGURATION_ID        NUMBER(19) PRIMARY KEY,
    STATUS                           NUMBER(10),
    TIMESTAMPLASTSEEN                TIMESTAMP,
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP
);

-- E-mail settings per plant and document type
CREATE TABLE IF NOT EXISTS EMAILSETTING (
    EMAILSETTING_ID                  NUMBER(19) PRIMARY KEY,
    DOCUMENTTYPE                     NUMBER(10),
    FROMACCOUNT                      VARCHAR2(255),
    TOACCOUNT                        VARCHAR2(2000),
    TOCC                             VARCHAR2(2000),
    TOBCC                            VARCHAR2(2000),
    SUBJECT                          VARCHAR2(255),
    BODY                             VARCHAR2(4000),
    PLANT_ID                         NUMBER(19),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    DELAY                            NUMBER(10)
);
CREATE SEQUENCE IF NOT EXISTS SEQ_EMAILSETTING START WITH 1;

-- Multi-read (UHF) scan batches of a workstation and the tags read in their sub-batches
CREATE TABLE IF NOT EXISTS MULTIREADSCANBATCH (
    MULTIREADSCANBATCH_ID            NUMBER(19) PRIMARY KEY,
    BUSINESSUNIT_ID                  NUMBER(19),
    WORKSTATION_ID                   NUMBER(19),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP
);
CREATE SEQUENCE IF NOT EXISTS SEQ_MULTIREADSCANBATCH START WITH 1;

CREATE TABLE IF NOT EXISTS MULTIREADSCANBATCHCONTENTS (
    MULTIREADSCANBATCHCONTENTS_ID    NUMBER(19) PRIMARY KEY,
    MULTIREADSCANBATCH_ID            NUMBER(19),
    SUBBATCHNUMBER                   NUMBER(10),
    IDCODE                           VARCHAR2(60),
    CUSTOMER_ID                      NUMBER(19),
    DISTRIBUTIONPOINT_ID             NUMBER(19),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP
);
CREATE SEQUENCE IF NOT EXISTS SEQ_MULTIREADSCANBATCHCONTENTS START WITH 1;

-- Tag prefixes accepted by the UHF concentrators and the radio regions of the readers
CREATE TABLE IF NOT EXISTS UHFTAGFILTER (
    UHFTAGFILTER_ID                  NUMBER(19) PRIMARY KEY,
    SCANPREFIXFILTER                 VARCHAR2(60),
    REPLACEPREFIX                    VARCHAR2(60),
    REPLACEWITH                      VARCHAR2(60),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP
);
CREATE SEQUENCE IF NOT EXISTS SEQ_UHFTAGFILTER START WITH 1;

CREATE TABLE IF NOT EXISTS UHFREGION (
    UHFREGION_ID                     NUMBER(19) PRIMARY KEY,
    CODE                             VARCHAR2(30),
    DESCRIPTION                      VARCHAR2(255),
    FREQUENCIES                      VARCHAR2(2000)
);

-- Scan transaction types (inscan, outscan, rag, ...) with descriptions per language
CREATE TABLE IF NOT EXISTS TRANSACTIONTYPE (
    TRANSACTIONTYPE_ID               NUMBER(19) PRIMARY KEY,
    FACTORYDESCRIPTION               VARCHAR2(255),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP
);
CREATE SEQUENCE IF NOT EXISTS SEQ_TRANSACTIONTYPE START WITH 1000;
CREATE TABLE IF NOT EXISTS TRANSACTIONTYPE_DESC (
    TRANSACTIONTYPE_ID               NUMBER(19),
    LANGUAGE_ID                      NUMBER(19),
    DESCRIPTION                      VARCHAR2(255),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_TRANSACTIONTYPE_DESC PRIMARY KEY (TRANSACTIONTYPE_ID, LANGUAGE_ID)
);

-- Scans of unique items at a scan station, and the scans of the production process buffers
-- (columns read by the UHF monitor; the scan procedures add theirs)
CREATE TABLE IF NOT EXISTS SCAN (
    SCAN_ID                          NUMBER(19) PRIMARY KEY,
    UNIQUEITEM_ID                    NUMBER(19),
    TRANSACTIONTYPE_ID               NUMBER(19),
    SCANSTATION                      VARCHAR2(60),
    SCANTIMESTAMP                    TIMESTAMP,
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP
);
CREATE SEQUENCE IF NOT EXISTS SEQ_SCAN START WITH 1;
CREATE TABLE IF NOT EXISTS PRODUCTIONPROCESSSCAN (
    PRODUCTIONPROCESSSCAN_ID         NUMBER(19) PRIMARY KEY,
    UNIQUEITEM_ID                    NUMBER(19),
    PRODUCTIONPROCESSBUFFER_ID       NUMBER(19),
    SCANSTATION                      VARCHAR2(60),
    SCANDATE                         TIMESTAMP,
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP
);
CREATE SEQUENCE IF NOT EXISTS SEQ_PRODUCTIONPROCESSSCAN START WITH 1;
