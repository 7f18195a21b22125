-- Tables and columns that the job audit needs (au12)

-- G3 DB consistency checks (ApplicationAccessService.getDBConsistencyCheck, DBToolSQLHelper.doCheck)
CREATE TABLE IF NOT EXISTS DBCONSISTENCYCHECK (
    DBCONSISTENCYCHECK_ID            NUMBER(19),
    DESCRIPTION                      VARCHAR2(255),
    SQLSTATEMENT                     VARCHAR2(4000),
    ERRORMESSAGE                     VARCHAR2(2000),
    EXACTLYONEROW                    VARCHAR2(1),
    ADDITIONALERRORMESSAGE           VARCHAR2(2000),
    ACTIVE                           VARCHAR2(1),
    CONSTRAINT PK_DBCONSISTENCYCHECK PRIMARY KEY (DBCONSISTENCYCHECK_ID)
);
CREATE TABLE IF NOT EXISTS DBCHECKONSYSTEMSETTING (
    DBCONSISTENCYCHECK_ID            NUMBER(19),
    NAME                             VARCHAR2(60),
    "VALUE"                          VARCHAR2(255)
);
