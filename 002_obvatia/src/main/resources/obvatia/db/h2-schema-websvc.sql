-- Tables of the web-service functions (obvatia.bl.webservice); run from h2-schema.sql.

-- ABSWEBSRVLOG
-- from: PDWebServiceLog (one row per web service message, read back by message ID and application)
CREATE TABLE IF NOT EXISTS ABSWEBSRVLOG (
    ABSWEBSRVLOG_ID                  NUMBER(19),
    REQUESTTIMESTAMP                 TIMESTAMP,
    CODE                             VARCHAR2(20),
    FUNCTION                         VARCHAR2(50),
    CUSTOMER                         VARCHAR2(20),
    WEBUSER                          VARCHAR2(20),
    RETURNCODE                       VARCHAR2(20),
    MESSAGE                          VARCHAR2(4000),
    MESSAGEID                        VARCHAR2(20),
    TRANSACTIONTYPE                  VARCHAR2(30),
    APPLICATION                      VARCHAR2(20),
    DATA                             CLOB,
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_ABSWEBSRVLOG PRIMARY KEY (ABSWEBSRVLOG_ID)
);
CREATE INDEX IF NOT EXISTS IX_ABSWEBSRVLOG_MESSAGEID ON ABSWEBSRVLOG (MESSAGEID);
CREATE SEQUENCE IF NOT EXISTS SEQ_ABSWEBSRVLOG;

-- USERGROUP.INVOICEDTILLDATE is a flag (PDUserGroup writes and reads it as 1/0: no access to the invoiced-till date)
ALTER TABLE USERGROUP ALTER COLUMN INVOICEDTILLDATE SET DATA TYPE NUMBER(1);

-- USERACCESSRIGHTSLIST
-- from: PDUserAccessRightsList (rights of each system user, copied from the rights of the user group)
CREATE TABLE IF NOT EXISTS USERACCESSRIGHTSLIST (
    USER_ID                          NUMBER(19),
    ACCESSRIGHTSLIST_ID              NUMBER(19),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP
);
