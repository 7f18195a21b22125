-- Tables and columns that wave-16 calls need (acc16)

-- Oracle's SYS_CONTEXT('USERENV', ...) (the server's start-up check of DATABASESETTINGS.NLS_TERRITORY reads the session id)
CREATE ALIAS IF NOT EXISTS SYS_CONTEXT FOR 'obvatia.dal.applicationaccess.H2ConfigurationFunctions.sysContext';

-- ACCESSRIGHTSLIST: access rights lists per dialog (PDAccessRightsList); the general access rights of a user
-- group (USERGROUPACCESSRIGHTSLIST) and of its users (USERACCESSRIGHTSLIST) point to them
CREATE TABLE IF NOT EXISTS ACCESSRIGHTSLIST (
    ACCESSRIGHTSLIST_ID              NUMBER(19) PRIMARY KEY,
    CODE                             VARCHAR2(60),
    NAME                             VARCHAR2(255),
    DIALOG_ID                        NUMBER(19),
    ADDRIGHT                         VARCHAR2(1),
    MODIFYRIGHT                      VARCHAR2(1),
    DELETERIGHT                      VARCHAR2(1),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP
);
-- FIELDSPERDIALOG: the fields of a dialog (PDFieldsPerDialog)
CREATE TABLE IF NOT EXISTS FIELDSPERDIALOG (
    FIELDSPERDIALOG_ID               NUMBER(19) PRIMARY KEY,
    DIALOG_ID                        NUMBER(19),
    FIELD                            VARCHAR2(255),
    TIMESTAMP                        TIMESTAMP
);
-- ACCESSRIGHTFIELDLISTS: the right of an access rights list on a field (PDAccessRightFieldLists,
-- PDUserAccessRightsList.getFields)
CREATE TABLE IF NOT EXISTS ACCESSRIGHTFIELDLISTS (
    ACCESSRIGHTSLIST_ID              NUMBER(19),
    FIELDSPERDIALOG_ID               NUMBER(19),
    ACCESSRIGHT                      NUMBER(5),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_ACCESSRIGHTFIELDLISTS PRIMARY KEY (ACCESSRIGHTSLIST_ID, FIELDSPERDIALOG_ID)
);
-- LDAPSETTINGS: directory (LDAP) servers for domain login and single sign-on (PDLDAPSettings)
CREATE TABLE IF NOT EXISTS LDAPSETTINGS (
    LDAPSETTINGS_ID                  NUMBER(19) PRIMARY KEY,
    DOMAIN                           VARCHAR2(255),
    SERVERNAME                       VARCHAR2(255),
    PORT                             NUMBER(10),
    USESSL                           VARCHAR2(1) DEFAULT 'N',
    BASEDN                           VARCHAR2(255),
    USERATTRIBUTE                    VARCHAR2(60),
    ACTIVE                           VARCHAR2(1) DEFAULT 'Y',
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP
);
CREATE SEQUENCE IF NOT EXISTS SEQ_LDAPSETTINGS START WITH 1;
