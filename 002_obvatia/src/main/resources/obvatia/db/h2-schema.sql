-- Schema of the application server on the H2 stand-in database (H2 2.2 in Oracle mode).
-- H2TransactionManager runs this script once at start-up when absserver.properties has
-- H2InitScript=classpath:obvatia/db/h2-schema.sql. It covers what the start of the server reads
-- and writes (database settings, languages, plants, system users, system settings, application
-- server registration and clusters, plant processes and their history, scripts and process logs,
-- statuses, stays, automatic flags, report parameters, licence tables) and the web-user login.
-- The columns are those of the SQL in the persistence delegates that read and write each table
-- (SELECT lists, INSERT/UPDATE column lists, WHERE columns); the comment above each table names
-- the classes. Every statement may run again on an existing database (IF NOT EXISTS, rows added
-- only when missing).
--
-- IDs: PersistenceDelegate.getTableNextID(table) reads "select SEQ_<TABLE>.nextval from DUAL"; the
-- sequences of the tables below are created here, starting after the rows of this script. A
-- sequence that is still missing is created by H2TransactionManager on first use.

-- ABSSOLUTEDBVERSION
-- from: PDApplicationServer.fillDatabaseVersion reads the version from the column NAMES (major, minor) via Version.setDBVersion: major 1, minor 0 as the project version 1.0; AppServer.checkVersion compares it with the Implementation-Version of the server jar
CREATE TABLE IF NOT EXISTS ABSSOLUTEDBVERSION (
    MAJOR_1                          VARCHAR2(1),
    MINOR_0                          VARCHAR2(1)
);

-- PRODUCT_COMPONENT_VERSION
-- from: PDApplicationServer.fillOracleVersion (Oracle data dictionary view; a table here)
CREATE TABLE IF NOT EXISTS PRODUCT_COMPONENT_VERSION (
    PRODUCT                          VARCHAR2(100),
    VERSION                          VARCHAR2(40),
    STATUS                           VARCHAR2(40)
);

-- NLS_SESSION_PARAMETERS
-- from: PDApplicationServer.checkDatabaseSettingsNlsTerritory/getNLSTerritory (Oracle view; a table here)
CREATE TABLE IF NOT EXISTS NLS_SESSION_PARAMETERS (
    PARAMETER                        VARCHAR2(30),
    "VALUE"                          VARCHAR2(64)
);

-- DATABASESETTINGS
-- from: PDApplicationServer.getDatabaseSettings/retrieveDatabaseLoggingSettings/updateDatabase*/getMessageAtLogin/testDatabaseConnection
CREATE TABLE IF NOT EXISTS DATABASESETTINGS (
    CODE                             VARCHAR2(30),
    LANCODE                          VARCHAR2(10),
    MENUBASELANGUAGE                 VARCHAR2(10),
    REFERENCEYEAR                    NUMBER,
    REFERENCEWEEK                    NUMBER,
    ABSHOMEPAGE                      VARCHAR2(255),
    OVERALLUNIQUEGARMENTID           VARCHAR2(1),
    LOCALE                           VARCHAR2(20),
    TIMEZONE                         VARCHAR2(64),
    PRINTLABELSDIRECTLY              VARCHAR2(1),
    ENVIRONMENT                      VARCHAR2(60),
    ENVIRONMENTNAME                  VARCHAR2(60),
    TABLESPACENAME                   VARCHAR2(60),
    DATATBLSPACENAME                 VARCHAR2(60),
    NLS_TERRITORY                    VARCHAR2(160),
    ENVIRONMENTSTAGE                 VARCHAR2(30),
    MESSAGEATLOGIN                   VARCHAR2(2000),
    LOGDBSESSIONAPPSERV              VARCHAR2(1) DEFAULT 'Y' NOT NULL,
    LOGDBSESSIONREPSERV              VARCHAR2(1) DEFAULT 'Y' NOT NULL,
    LOGSTACKTRACEAPPSERV             VARCHAR2(1) DEFAULT 'N' NOT NULL,
    LOGSTACKTRACEREPSERV             VARCHAR2(1) DEFAULT 'N' NOT NULL
);

-- GLOBALSETTING
-- from: PDApplicationServer.getGlobalSettingsValue
CREATE TABLE IF NOT EXISTS GLOBALSETTING (
    NAME                             VARCHAR2(60),
    TYPEOFVALUE                      VARCHAR2(1),
    STRINGVALUE                      VARCHAR2(2000),
    NUMBERVALUE                      NUMBER,
    BOOLEANVALUE                     VARCHAR2(1),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_GLOBALSETTING PRIMARY KEY (NAME)
);

-- LANGUAGES
-- from: PDApplicationServer.getLanguageFromHiddenTable/getLanguage; Language fields (IPDLanguage, no PD class yet); joins in PDCustomer, PDProduct
CREATE TABLE IF NOT EXISTS LANGUAGES (
    LANGUAGE_ID                      NUMBER(19),
    CODE                             VARCHAR2(10),
    DESCRIPTION                      VARCHAR2(100),
    TRANSLATEDESCRIPTION             VARCHAR2(1),
    LEGACYLANGUAGECODE               VARCHAR2(10),
    LOCALE                           VARCHAR2(20),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_LANGUAGES PRIMARY KEY (LANGUAGE_ID)
);

-- PLANT
-- from: Plant fields (IPDPlant, no PD class yet); PDApplicationServer.getPlant/setInactivePlants/fillTimezoneInPlantTable; ApplicationAccessMgr.setPlantsTimezoneHrsDiff; joins in 40 PD classes
CREATE TABLE IF NOT EXISTS PLANT (
    PLANT_ID                         NUMBER(19),
    CODE                             VARCHAR2(30),
    NAME                             VARCHAR2(100),
    ADDRESS_ID                       NUMBER(19),
    COUNTRY_ID                       NUMBER(19),
    LANGUAGE_ID                      NUMBER(19),
    PHONENO                          VARCHAR2(40),
    FAXNO                            VARCHAR2(40),
    EMAIL                            VARCHAR2(255),
    WEBSITE                          VARCHAR2(255),
    ACTIVE                           VARCHAR2(1),
    INVOICEREMARKSTARTDATE           DATE,
    INVOICEREMARKENDDATE             DATE,
    CREDITSQUEEZETURNOVERGROUP_ID    NUMBER(19),
    ROUNDAMNTTURNOVERGROUP_ID        NUMBER(19),
    FINANCECHARGEPERCENTAGE          NUMBER,
    TIMEZONE                         VARCHAR2(64),
    TIMEZONEHRSDIFF                  NUMBER,
    KEYWORDFILEFORMAT                NUMBER,
    SUBCONTRACTOR                    VARCHAR2(1),
    MYUNIFORMASSISTANTIMAGE_ID       NUMBER(19),
    WINWASHWSDLLOCATION              VARCHAR2(255),
    REMITBATCHTIMELIMIT              TIMESTAMP,
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_PLANT PRIMARY KEY (PLANT_ID)
);

-- MYUNIFORMASSISTANTIMAGE
-- from: PDPlant.getImage (image of a plant, PLANT.MYUNIFORMASSISTANTIMAGE_ID)
CREATE TABLE IF NOT EXISTS MYUNIFORMASSISTANTIMAGE (
    MYUNIFORMASSISTANTIMAGE_ID       NUMBER(19),
    IMAGE                            BLOB,
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_MYUNIFORMASSISTANTIMAGE PRIMARY KEY (MYUNIFORMASSISTANTIMAGE_ID)
);

-- USERGROUP
-- from: PDUserGroup; PDApplicationServer.getFirstSysUserID (PDUserGroup keeps PASSWORDREQUIRED, MULTIPLELOGINALLOWED and
-- PASSWORDCHANGEALLOWED as numbers, 1 = yes)
CREATE TABLE IF NOT EXISTS USERGROUP (
    USERGROUP_ID                     NUMBER(19),
    GROUPNAME                        VARCHAR2(60),
    DESCRIPTION                      VARCHAR2(255),
    ACTIVE                           VARCHAR2(1),
    SINGLETASK                       VARCHAR2(1),
    PASSWORDREQUIRED                 NUMBER,
    PASSWORDCOMPLEXITY               NUMBER,
    MINPASSWORDLENGTH                NUMBER,
    PASSWORDCHANGEALLOWED            NUMBER,
    MULTIPLELOGINALLOWED             NUMBER,
    INVOICEDTILLDATE                 DATE,
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    ALLOWCHNGCUSTPAYMENTTERM         VARCHAR2(255),
    ALLOWCONTRACTCOEFFICIENT         VARCHAR2(255),
    ALLOWINVOICEPERIODCLOSEDATE      VARCHAR2(255),
    AUTHRIGHTSCONTRACT               VARCHAR2(255),
    AUTHRIGHTSPRICELIST              VARCHAR2(255),
    CONTACTMANAGERACTIVE             VARCHAR2(255),
    DASHBOARD                        VARCHAR2(255),
    DISABLEEXPORTTABLE               VARCHAR2(255),
    DISABLEPRINTTABLE                VARCHAR2(255),
    ENABLELEASEBUYBACK               VARCHAR2(255),
    FULLACCESSSTERILIZATIONRUNS      VARCHAR2(255),
    REMARK                           VARCHAR2(255),
    SETTLEMENTADJUSTMENTS            VARCHAR2(255),
    SWITCHBOARDCLIENTS               VARCHAR2(255),
    SWITCHBOARDDEPARTMENTS           VARCHAR2(255),
    SWITCHBOARDWEARERS               VARCHAR2(255),
    CONSTRAINT PK_USERGROUP PRIMARY KEY (USERGROUP_ID)
);

-- SYSTEMUSER
-- from: SysUserProfile fields (IPDSysUserProfile, no PD class yet); PDApplicationServer.getFirstSysUserID; PDWEBUser (LOGINNAME); joins in PDContact, PDEmployee, PDCleanroomBatch; the audit column is UPDATEDBYSYSTEMUSER_ID because SYSTEMUSER_ID is the key
CREATE TABLE IF NOT EXISTS SYSTEMUSER (
    SYSTEMUSER_ID                    NUMBER(19),
    USERNAME                         VARCHAR2(60),
    LOGINNAME                        VARCHAR2(60),
    DOMAINUSERNAME                   VARCHAR2(255),
    PASSWORD                         VARCHAR2(255),
    PASSWORDENCRYPTION               VARCHAR2(30),
    FULLNAME                         VARCHAR2(100),
    REMARK                           VARCHAR2(2000),
    USERGROUP_ID                     NUMBER(19),
    LANGUAGE_ID                      NUMBER(19),
    EMPLOYEE_ID                      NUMBER(19),
    ACTIVE                           VARCHAR2(1),
    SYSADMIN                         VARCHAR2(1),
    CHANGEPASSWORDNEXTLOGIN          VARCHAR2(1),
    PASSWORDEXPIRES                  NUMBER,
    PASSWORDTIMESTAMP                TIMESTAMP,
    LOCKED                           VARCHAR2(1),
    INCORRECTLOGINS                  NUMBER,
    LOGGEDIN                         VARCHAR2(1),
    LASTLOGINTIMESTAMP               TIMESTAMP,
    LASTLOGOUTTIMESTAMP              TIMESTAMP,
    CONTACTMGRFULLRIGHTS             VARCHAR2(1),
    CREDITCARDAUTHORISED             VARCHAR2(1),
    MAYCHANGEDELIVERYSN              VARCHAR2(1),
    MAYCHANGEDELIVERYWO              VARCHAR2(1),
    MAYCHANGEPRIORITYFORWO           VARCHAR2(1),
    MAYCHANGESTOCKROOMFORMO          VARCHAR2(1),
    MAYCHANGESTOCKROOMFORWO          VARCHAR2(1),
    MAYUNDOSTOCKRECEPTION            VARCHAR2(1),
    SHOWCONTACTATLOGIN               VARCHAR2(1),
    WEIGHTOVERRIDE                   NUMBER,
    CART_ID                          NUMBER(19),
    PLANTDEPARTMENT_ID               NUMBER(19),
    WASHINGPROCESS_ID                NUMBER(19),
    UPDATEDBYSYSTEMUSER_ID           NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_SYSTEMUSER PRIMARY KEY (SYSTEMUSER_ID)
);

-- BUSINESSUNIT
-- from: PDBusinessUnit; PDApplicationServer.getAllBusinessUnitsForLogin
CREATE TABLE IF NOT EXISTS BUSINESSUNIT (
    BUSINESSUNIT_ID                  NUMBER(19),
    CODE                             VARCHAR2(30),
    DESCRIPTION                      VARCHAR2(100),
    PLANT_ID                         NUMBER(19),
    STATUSBARCOLOR                   VARCHAR2(30),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    BUNDLESORTLABELLAYOUT_ID         NUMBER(19),
    CLEANROOMBATCHNUMBERLENGTH       NUMBER,
    CLEANROOMBATCHNUMBERPREFIX       VARCHAR2(255),
    CLIENTDELNOTENUMBERLENGTH        NUMBER,
    CLIENTDELNOTENUMBERPREFIX        VARCHAR2(255),
    CLIENTINVOICELENGTH              NUMBER,
    CLIENTINVOICEPREFIX              VARCHAR2(255),
    CONSIGNMENTNOTENUMBERLENGTH      NUMBER,
    CONSIGNMENTNOTENUMBERPREFIX      VARCHAR2(255),
    CONTACTCATEGORY_ID               NUMBER(19),
    CONTACTMGRNUMBERLENGTH           NUMBER,
    CONTACTMGRNUMBERPREFIX           VARCHAR2(255),
    CONTRACT_ID                      NUMBER(19),
    CREATECONTACTCOG                 VARCHAR2(255),
    CURRENTBATCHNO                   NUMBER,
    DEFAULTBANKINSTITUTION_ID        NUMBER(19),
    DEPOSITLOCATIONNONSTERILE        VARCHAR2(255),
    DEPOSITLOCATIONORCONTENTS        VARCHAR2(255),
    DEPOSITLOCATIONSTERILE           VARCHAR2(255),
    DIVISION_ID                      NUMBER(19),
    EXPIRATIONDATE                   DATE,
    EXTINVOICESNUMBERLENGTH          NUMBER,
    EXTINVOICESNUMBERPREFIX          VARCHAR2(255),
    FOLLOWUPUSER_ID                  NUMBER(19),
    ILNNUMBER                        VARCHAR2(255),
    INTERNALVATNUMBER                VARCHAR2(255),
    INVOICEDAMOUNT                   NUMBER,
    INVOICENUMBERLENGTH              NUMBER,
    INVOICENUMBERPREFIX              VARCHAR2(255),
    INVOICEPDFTEMPLATE               VARCHAR2(255),
    INVOICEPERIODCLOSEDATE           DATE,
    LABELLAYOUTOUTSCANACTSTOCK_ID    NUMBER(19),
    LEGALENTITY_ID                   NUMBER(19),
    MERCHANTID                       VARCHAR2(255),
    OLDPASSWORD                      VARCHAR2(255),
    ORCONTENTSREASONCODE_ID          NUMBER(19),
    ORPLANTDEPARTMENT_ID             NUMBER(19),
    ORPRODUCTIONLABELLAYOUT_ID       NUMBER(19),
    ORSERVICINGBU                    VARCHAR2(255),
    PACKNOTENUMBERLENGTH             NUMBER,
    PACKNOTENUMBERPREFIX             VARCHAR2(255),
    PASSWORDTIMESTAMP                TIMESTAMP,
    PICKLISTNUMBERLENGTH             NUMBER,
    PICKLISTNUMBERPREFIX             VARCHAR2(255),
    PROTEUSLAUNDRYCODE               VARCHAR2(255),
    PURCHASEORDERNUMBERLENGTH        NUMBER,
    PURCHASEORDERNUMBERPREFIX        VARCHAR2(255),
    RECIPIENTEMAILADDRESSFAILED      VARCHAR2(255),
    RECIPIENTEMAILADDRESSNOERRORS    VARCHAR2(255),
    REGION_ID                        NUMBER(19),
    REMITBATCHNUMBERLENGTH           NUMBER,
    REMITBATCHNUMBERPREFIX           VARCHAR2(255),
    SENDINGEMAILADDRESS              VARCHAR2(255),
    SFTPPASSWORD                     VARCHAR2(255),
    SFTPPRIMARYADDRESS               VARCHAR2(255),
    SFTPSECUNDARYADDRESS             VARCHAR2(255),
    SFTPUSERNAME                     VARCHAR2(255),
    SHIPMENTLISTNUMBERLENGTH         NUMBER,
    SHIPMENTLISTNUMBERPREFIX         VARCHAR2(255),
    SINGLECUSTOMERPO                 VARCHAR2(255),
    SOILTICKETNUMBERLENGTH           NUMBER,
    SOILTICKETNUMBERPREFIX           VARCHAR2(255),
    STARTDATE                        DATE,
    STATEMENTNUMBERLENGTH            NUMBER,
    STATEMENTNUMBERPREFIX            VARCHAR2(255),
    SUBCONTRACTOR                    VARCHAR2(255),
    VATNUMBER                        VARCHAR2(255),
    WEBORDERNUMBERLENGTH             NUMBER,
    WEBORDERNUMBERPREFIX             VARCHAR2(255),
    WEIGHINGTICKETNUMBERLENGTH       NUMBER,
    WEIGHINGTICKETNUMBERPREFIX       VARCHAR2(255),
    WOREFERENCENUMBERLENGTH          NUMBER,
    WOREFERENCENUMBERPREFIX          VARCHAR2(255),
    WORKORDERNUMBER                  VARCHAR2(255),
    WORKORDERNUMBERLENGTH            NUMBER,
    WORKORDERNUMBERPREFIX            VARCHAR2(255),
    ZIPPASSWORD                      VARCHAR2(255),
    CONSTRAINT PK_BUSINESSUNIT PRIMARY KEY (BUSINESSUNIT_ID)
);

-- BUSINESSUNITSPERUSERGROUP
-- from: joins in PDBusinessUnit, PDContact, PDProcess, CustomerPDHelper
CREATE TABLE IF NOT EXISTS BUSINESSUNITSPERUSERGROUP (
    BUSINESSUNIT_ID                  NUMBER(19),
    USERGROUP_ID                     NUMBER(19),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP
);

-- SETTINGGROUP
-- from: PDSettingGroup; PDSystemSetting.getCollection
CREATE TABLE IF NOT EXISTS SETTINGGROUP (
    GROUPNAME                        VARCHAR2(60),
    ABSACCESSONLY                    VARCHAR2(1),
    PASSWORD                         VARCHAR2(255),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_SETTINGGROUP PRIMARY KEY (GROUPNAME)
);

-- SYSTEMSETTING
-- from: PDSystemSetting (LOAD/STORE/getSystemSettingList/copy statements)
CREATE TABLE IF NOT EXISTS SYSTEMSETTING (
    NAME                             VARCHAR2(60),
    PLANT_ID                         NUMBER(19),
    GROUPNAME                        VARCHAR2(60),
    "VALUE"                          VARCHAR2(2000),
    TYPEOFVALUE                      VARCHAR2(1),
    FACTORYDEFAULT                   VARCHAR2(2000),
    DEFAULTALLOWED                   VARCHAR2(1) DEFAULT 'N' NOT NULL,
    USEDASDEFAULT                    VARCHAR2(1) DEFAULT 'N' NOT NULL,
    MINVALUE                         NUMBER,
    MAXVALUE                         NUMBER,
    ALLOWEDCHARS                     VARCHAR2(255),
    DESCRIPTION                      VARCHAR2(2000),
    ACTIVE                           VARCHAR2(1) DEFAULT 'Y' NOT NULL,
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_SYSTEMSETTING PRIMARY KEY (NAME, PLANT_ID)
);

-- APPLICATIONSERVER
-- from: PDApplicationServer (CREATE/STORE/LOAD, getRegisteredServer, updateServerTimestamp, updateApplicationServerHardwareKey)
CREATE TABLE IF NOT EXISTS APPLICATIONSERVER (
    APPLICATIONSERVER_ID             NUMBER(19),
    SERVERNAME                       VARCHAR2(255),
    SERVERPORT                       NUMBER,
    SERVERKEY                        VARCHAR2(255),
    ACTIVE                           VARCHAR2(1) DEFAULT 'Y',
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_APPLICATIONSERVER PRIMARY KEY (APPLICATIONSERVER_ID)
);

-- APPSERVERCLUSTER
-- from: PDApplicationServer.getRegisteredServer join; AppServerCluster fields (IPDAppServerCluster, no PD class yet)
CREATE TABLE IF NOT EXISTS APPSERVERCLUSTER (
    APPSERVERCLUSTER_ID              NUMBER(19),
    DESCRIPTION                      VARCHAR2(255),
    CLUSTERTYPE                      NUMBER,
    MASTERAPPLICATIONSERVER_ID       NUMBER(19),
    SHUTDOWNTIME                     TIMESTAMP,
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_APPSERVERCLUSTER PRIMARY KEY (APPSERVERCLUSTER_ID)
);

-- APPSERVERCLUSTERCONTENT
-- from: PDAppServerClusterContent
CREATE TABLE IF NOT EXISTS APPSERVERCLUSTERCONTENT (
    APPSERVERCLUSTER_ID              NUMBER(19),
    CLUSTERTYPE                      NUMBER,
    APPLICATIONSERVER_ID             NUMBER(19),
    ACTUALSTATUS                     NUMBER,
    SHUTDOWNTIME                     TIMESTAMP,
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_APPSERVERCLUSTERCONTENT PRIMARY KEY (APPSERVERCLUSTER_ID, APPLICATIONSERVER_ID)
);

-- FAILOVERMASTER
-- from: PDFailOverMaster
CREATE TABLE IF NOT EXISTS FAILOVERMASTER (
    APPLICATIONSERVER_ID             NUMBER(19),
    APPSERVERCLUSTER_ID              NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_FAILOVERMASTER PRIMARY KEY (APPLICATIONSERVER_ID)
);

-- FAILOVERPROCESS
-- from: PDFailOverProcess
CREATE TABLE IF NOT EXISTS FAILOVERPROCESS (
    PLANTPROCESS_ID                  NUMBER(19),
    APPLICATIONSERVER_ID             NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_FAILOVERPROCESS PRIMARY KEY (PLANTPROCESS_ID)
);

-- PROCESS
-- from: PDProcess
CREATE TABLE IF NOT EXISTS PROCESS (
    PROCESS_ID                       NUMBER(19),
    DESCRIPTION                      VARCHAR2(255),
    LOGFILENAME                      VARCHAR2(255),
    ACTIVE                           VARCHAR2(1) DEFAULT 'Y',
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_PROCESS PRIMARY KEY (PROCESS_ID)
);

-- PLANTPROCESS
-- from: PlantProcess fields (IPDPlantProcess, no PD class yet); ApplicationAccessService.getAllServerProcesses criteria; joins in PDAbsLogProcessJobPart, PDProcess, PDPlantProcessHistory, PDARTransaction
CREATE TABLE IF NOT EXISTS PLANTPROCESS (
    PLANTPROCESS_ID                  NUMBER(19),
    PLANT_ID                         NUMBER(19),
    PROCESS_ID                       NUMBER(19),
    FREQUENCY                        NUMBER,
    STARTTIME                        DATE,
    SCHEDULEDDATETIME                DATE,
    LASTRUN                          DATE,
    STATUS                           NUMBER,
    ACTIVE                           VARCHAR2(1) DEFAULT 'Y',
    APPLICATIONSERVER_ID             NUMBER(19),
    APPSERVERCLUSTER_ID              NUMBER(19),
    PROCESSEDBYAPPSRV_ID             NUMBER(19),
    PRESCRIPT_ID                     NUMBER(19),
    SCHEDULEDSCRIPT_ID               NUMBER(19),
    POSTSCRIPT_ID                    NUMBER(19),
    ABSLOGPROCESSJOB_ID              NUMBER(19),
    RUNSTATUS                        NUMBER,
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_PLANTPROCESS PRIMARY KEY (PLANTPROCESS_ID)
);

-- HTSFINANCIALEXPORT
-- from: PDPlantProcess.exportHTSFinancial/updateTimestampForHTSFinancial (prepared export lines of the financial stock transactions per plant)
CREATE TABLE IF NOT EXISTS HTSFINANCIALEXPORT (
    LINE_ID                          NUMBER(19),
    PLANT_ID                         NUMBER(19),
    EXPORTLINE                       VARCHAR2(4000),
    EXPORTTIMESTAMP                  TIMESTAMP,
    CONSTRAINT PK_HTSFINANCIALEXPORT PRIMARY KEY (LINE_ID)
);

-- PLANTPROCESSHISTORY
-- from: PDPlantProcessHistory (the server window processes tab / load balancer history)
CREATE TABLE IF NOT EXISTS PLANTPROCESSHISTORY (
    PLANTPROCESSHISTORY_ID           NUMBER(19),
    PLANTPROCESS_ID                  NUMBER(19),
    HOST                             VARCHAR2(255),
    PORT                             NUMBER,
    STARTTIMESTAMP                   TIMESTAMP,
    ENDTIMESTAMP                     TIMESTAMP,
    STATUS                           NUMBER,
    SYSTEMUSER_ID                    NUMBER(19),
    CONSTRAINT PK_PLANTPROCESSHISTORY PRIMARY KEY (PLANTPROCESSHISTORY_ID)
);

-- DATABASESCRIPT
-- from: DatabaseScript fields (IPDDatabaseScript, no PD class yet): scripts around each plant process
CREATE TABLE IF NOT EXISTS DATABASESCRIPT (
    DATABASESCRIPT_ID                NUMBER(19),
    CODE                             VARCHAR2(30),
    DESCRIPTION                      VARCHAR2(255),
    SCRIPT                           CLOB,
    ACTIVE                           VARCHAR2(1) DEFAULT 'Y',
    FILENAMEPREFIX                   VARCHAR2(100),
    FILENAMEEXTENSION                VARCHAR2(20),
    STORELOCATION                    NUMBER,
    SPECIFICLOCATION                 VARCHAR2(255),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_DATABASESCRIPT PRIMARY KEY (DATABASESCRIPT_ID)
);

-- DATABASESCRIPTEXECUTION
-- from: DatabaseScriptExecution fields (IPDDatabaseScriptExecution, no PD class yet), created by runProcessWithinTrans
CREATE TABLE IF NOT EXISTS DATABASESCRIPTEXECUTION (
    DATABASESCRIPTEXECUTION_ID       NUMBER(19),
    DATABASESCRIPT_ID                NUMBER(19),
    SCRIPT                           CLOB,
    RESULT                           NUMBER,
    STATUSMESSAGE                    VARCHAR2(4000),
    REFERENCE                        VARCHAR2(255),
    "COMMENT"                        VARCHAR2(4000),
    CUSTOMER_ID                      NUMBER(19),
    INVOICEHEADER_ID                 NUMBER(19),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_DATABASESCRIPTEXECUTION PRIMARY KEY (DATABASESCRIPTEXECUTION_ID)
);

-- ABSLOGPROCESSJOB
-- from: AbsLogProcessJob fields; PDAbsLogProcessJobPart, PDProcess, PDDialogs joins
CREATE TABLE IF NOT EXISTS ABSLOGPROCESSJOB (
    ABSLOGPROCESSJOB_ID              NUMBER(19),
    PLANT_ID                         NUMBER(19),
    PLANTPROCESS_ID                  NUMBER(19),
    DIALOG_ID                        NUMBER(19),
    WORKSTATION_ID                   NUMBER(19),
    MOBILEDEVICE_ID                  NUMBER(19),
    STARTTIMESTAMP                   TIMESTAMP,
    ENDTIMESTAMP                     TIMESTAMP,
    NOOFLINES                        NUMBER,
    NOOFWARNINGS                     NUMBER,
    NOOFERRORS                       NUMBER,
    REFERENCE                        VARCHAR2(255),
    "COMMENT"                        VARCHAR2(4000),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_ABSLOGPROCESSJOB PRIMARY KEY (ABSLOGPROCESSJOB_ID)
);

-- ABSLOGPROCESSJOBPART
-- from: PDAbsLogProcessJobPart
CREATE TABLE IF NOT EXISTS ABSLOGPROCESSJOBPART (
    ABSLOGPROCESSJOBPART_ID          NUMBER(19),
    ABSLOGPROCESSJOB_ID              NUMBER(19),
    PROCESSNAME                      VARCHAR2(255),
    PRIORITY                         NUMBER,
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_ABSLOGPROCESSJOBPART PRIMARY KEY (ABSLOGPROCESSJOBPART_ID)
);

-- ABSLOGPROCESSJOBLINE
-- from: PDAbsLogProcessJobLine
CREATE TABLE IF NOT EXISTS ABSLOGPROCESSJOBLINE (
    ABSLOGPROCESSJOBLINE_ID          NUMBER(19),
    ABSLOGPROCESSJOBPART_ID          NUMBER(19),
    MESSAGE                          VARCHAR2(4000),
    PRIORITY                         NUMBER,
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_ABSLOGPROCESSJOBLINE PRIMARY KEY (ABSLOGPROCESSJOBLINE_ID)
);

-- ABSLOG
-- from: PDAbsLog
CREATE TABLE IF NOT EXISTS ABSLOG (
    ABSLOG_ID                        NUMBER(19),
    PLANT_ID                         NUMBER(19),
    LOGTYPE                          NUMBER,
    LOGSOURCE                        VARCHAR2(255),
    PRIORITY                         NUMBER,
    MESSAGE                          VARCHAR2(4000),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_ABSLOG PRIMARY KEY (ABSLOG_ID)
);

-- STATUS
-- from: Status fields (IPDStatus, no PD class yet); joins in 20 PD classes
CREATE TABLE IF NOT EXISTS STATUS (
    STATUS_ID                        NUMBER(19),
    STATUSTYPE                       VARCHAR2(60),
    CODE                             VARCHAR2(60),
    FACTORYDESCRIPTION               VARCHAR2(255),
    LEGACYSTATUSCODE                 VARCHAR2(60),
    PLANT_ID                         NUMBER(19),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    MANAGEDBYBU_ID                   NUMBER(19),
    STOCKROOM_ID                     NUMBER(19),
    CONSTRAINT PK_STATUS PRIMARY KEY (STATUS_ID)
);

-- STATUS_DESC
-- from: description table of STATUS (PersistenceDelegate.getCFsDescription*, DescriptionObjectPDHelper)
CREATE TABLE IF NOT EXISTS STATUS_DESC (
    STATUS_ID                        NUMBER(19),
    LANGUAGE_ID                      NUMBER(19),
    DESCRIPTION                      VARCHAR2(255),
    LONGDESCRIPTION                  VARCHAR2(2000),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_STATUS_DESC PRIMARY KEY (STATUS_ID, LANGUAGE_ID)
);

-- STAY
-- from: PDStay
CREATE TABLE IF NOT EXISTS STAY (
    STAY_ID                          NUMBER(19),
    STAYTYPE                         NUMBER,
    STAYNR                           NUMBER,
    CODE                             VARCHAR2(30),
    FACTORYDESCRIPTION               VARCHAR2(255),
    INCLUDEDRAGINBATCH               VARCHAR2(1),
    LOCATION                         VARCHAR2(60),
    STATUS_ID                        NUMBER(19),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_STAY PRIMARY KEY (STAY_ID)
);

-- STAY_DESC
-- from: PDStay (description table)
CREATE TABLE IF NOT EXISTS STAY_DESC (
    STAY_ID                          NUMBER(19),
    LANGUAGE_ID                      NUMBER(19),
    DESCRIPTION                      VARCHAR2(255),
    LONGDESCRIPTION                  VARCHAR2(2000),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_STAY_DESC PRIMARY KEY (STAY_ID, LANGUAGE_ID)
);

-- FLAG
-- from: joins in PDCSVExport, PDClient, PDModification, PDWearer
CREATE TABLE IF NOT EXISTS FLAG (
    FLAG_ID                          NUMBER(19),
    CODE                             VARCHAR2(30),
    PRIORITY                         NUMBER,
    TRANSFER                         NUMBER,
    SORTADDRESS                      VARCHAR2(60),
    DEFAULTREASONCODE_ID             NUMBER(19),
    ACTIVE                           VARCHAR2(1),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_FLAG PRIMARY KEY (FLAG_ID)
);

-- FLAG_DESC
-- from: description table of FLAG
CREATE TABLE IF NOT EXISTS FLAG_DESC (
    FLAG_ID                          NUMBER(19),
    LANGUAGE_ID                      NUMBER(19),
    DESCRIPTION                      VARCHAR2(255),
    LONGDESCRIPTION                  VARCHAR2(2000),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CODE                             VARCHAR2(255),
    CONSTRAINT PK_FLAG_DESC PRIMARY KEY (FLAG_ID, LANGUAGE_ID)
);

-- INVOICEJOBBUSINESSUNIT
-- from: PDInvoiceJobBusinessUnit; PDPlantProcess.checkExistSQProcessForInvoiceJob (plants of an invoice job)
CREATE TABLE IF NOT EXISTS INVOICEJOBBUSINESSUNIT (
    INVOICEJOBBUSINESSUNIT_ID        NUMBER(19),
    INVOICEJOB_ID                    NUMBER(19),
    BUSINESSUNIT_ID                  NUMBER(19),
    EMAILADDRESS                     VARCHAR2(255),
    SIMULATIONRUN                    VARCHAR2(1),
    GENERATIONRUN                    VARCHAR2(1),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_INVOICEJOBBUSINESSUNIT PRIMARY KEY (INVOICEJOBBUSINESSUNIT_ID)
);

-- FLAGOPTIONS
-- from: PDFlag (where a flag may be used: OPTIONNAME DIALOG/WEB with DIALOGINDEX, FLAGGARMENTS with LOCATIONCODE,
-- POOLSCAN with TRANSFER, PLANTSETTINGS with PLANT_ID, ITEMDISPENSE with CUSTOMER_ID); PDApplicationServer.deleteFromFlagOptions (DIALOG_ID)
CREATE TABLE IF NOT EXISTS FLAGOPTIONS (
    FLAGOPTIONS_ID                   NUMBER(19),
    FLAG_ID                          NUMBER(19),
    DIALOG_ID                        NUMBER(19),
    OPTIONNAME                       VARCHAR2(60),
    DIALOGINDEX                      NUMBER,
    TRANSFER                         NUMBER,
    LOCATIONCODE                     VARCHAR2(60),
    CUSTOMER_ID                      NUMBER(19),
    PLANT_ID                         NUMBER(19),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_FLAGOPTIONS PRIMARY KEY (FLAGOPTIONS_ID)
);

-- AUTOMATICFLAG
-- from: AutomaticFlag/IPDAutomaticFlag (no PD class yet): flag per event type, general (PLANT_ID null) or per plant/department
CREATE TABLE IF NOT EXISTS AUTOMATICFLAG (
    AUTOMATICFLAG_ID                 NUMBER(19),
    EVENTTYPE_ID                     NUMBER,
    FLAG_ID                          NUMBER(19),
    PLANT_ID                         NUMBER(19),
    PLANTDEPARTMENT_ID               NUMBER(19),
    DESCRIPTION                      VARCHAR2(255),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_AUTOMATICFLAG PRIMARY KEY (AUTOMATICFLAG_ID)
);

-- REPORTPARAM
-- from: ReportParam fields (IPDReportParam, no PD class yet); PDStop join (RP.NUMBER_VALUE, RP.REPORTPARAM_ID)
CREATE TABLE IF NOT EXISTS REPORTPARAM (
    REPORTPARAM_ID                   NUMBER(19),
    NUMBER_VALUE                     NUMBER,
    STRING_VALUE                     VARCHAR2(4000),
    STRING_VALUE1                    VARCHAR2(4000),
    STRING_VALUE2                    VARCHAR2(4000),
    COPYNUMBER                       NUMBER,
    DATE_VALUE1                      DATE,
    DATE_VALUE2                      DATE,
    DATE_VALUE3                      DATE,
    DATE_VALUE4                      DATE,
    DATE_VALUE5                      DATE,
    NUMBER1_VALUE                    NUMBER,
    NUMBER2_VALUE                    NUMBER,
    NUMBER3_VALUE                    NUMBER,
    NUMBER4_VALUE                    NUMBER,
    NUMBER5_VALUE                    NUMBER,
    NUMBER6_VALUE                    NUMBER,
    NUMBER7_VALUE                    NUMBER,
    NUMBER8_VALUE                    NUMBER,
    NUMBER9_VALUE                    NUMBER,
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP
);

-- REPORTPARAMS
-- from: PDProductListPerCustomer.createReportParamsForCustomerPrices
CREATE TABLE IF NOT EXISTS REPORTPARAMS (
    REPORTPARAMS_ID                  NUMBER(19),
    PRODUCTLISTPERCUSTOMER_ID        NUMBER(19),
    TIMESTAMP                        TIMESTAMP
);

-- REPORTSERVERCLUSTER
-- from: PDReportServerCluster (AppServer.buildListOfReportServers)
CREATE TABLE IF NOT EXISTS REPORTSERVERCLUSTER (
    REPORTSERVERCLUSTER_ID           NUMBER(19),
    DESCRIPTION                      VARCHAR2(255),
    REPORTTYPE                       NUMBER,
    DEFAULTSERVERCLUSTER             VARCHAR2(1),
    ACTIVE                           VARCHAR2(1),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_REPORTSERVERCLUSTER PRIMARY KEY (REPORTSERVERCLUSTER_ID)
);

-- DIALOGS
-- from: PDDialogs; PDApplicationServer.updateWithInactiveDialogsThatDoNotHaveLicense
CREATE TABLE IF NOT EXISTS DIALOGS (
    DIALOG_ID                        NUMBER(19),
    CODE                             VARCHAR2(60),
    DESCRIPTION                      VARCHAR2(255),
    ACTIVE                           VARCHAR2(1),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONFPRINTPREVIEW                 VARCHAR2(255),
    CONTAINERSCAN                    VARCHAR2(255),
    DEFINEUSERINSTRUCTIONS           VARCHAR2(255),
    DIALOGONLY                       VARCHAR2(255),
    DIALOGTYPE                       VARCHAR2(255),
    DKDESCRIPTION                    VARCHAR2(255),
    ENDESCRIPTION                    VARCHAR2(255),
    FLEXFIELDS                       VARCHAR2(255),
    FRDESCRIPTION                    VARCHAR2(255),
    GARMENTSCAN                      VARCHAR2(255),
    GEDESCRIPTION                    VARCHAR2(255),
    GRIDONLY                         VARCHAR2(255),
    NLDESCRIPTION                    VARCHAR2(255),
    ORPACKSCAN                       VARCHAR2(255),
    REPORTSERVERCLUSTER_ID           NUMBER(19),
    REPORTTYPE                       VARCHAR2(255),
    RESIDENTIALITEMSCAN              VARCHAR2(255),
    SPDESCRIPTION                    VARCHAR2(255),
    CONSTRAINT PK_DIALOGS PRIMARY KEY (DIALOG_ID)
);

-- PREDEFINEDREPORT
-- from: PDPredefinedReport (ApplicationAccessMgr.storeFixedInfoPredefinedReport)
CREATE TABLE IF NOT EXISTS PREDEFINEDREPORT (
    PREDEFINEDREPORT_ID              NUMBER(19),
    DIALOG_ID                        NUMBER(19),
    RPTFILENAME                      VARCHAR2(255),
    NLDESCRIPTION                    VARCHAR2(255),
    ENDESCRIPTION                    VARCHAR2(255),
    GEDESCRIPTION                    VARCHAR2(255),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_PREDEFINEDREPORT PRIMARY KEY (PREDEFINEDREPORT_ID)
);

-- DIALOGUSELOG
-- from: PDDialogUseLog (ApplicationAccessMgr.logDialogUse)
CREATE TABLE IF NOT EXISTS DIALOGUSELOG (
    DIALOGUSELOG_ID                  NUMBER(19),
    DIALOG_ID                        NUMBER(19),
    PLANT_ID                         NUMBER(19),
    WORKSTATION_ID                   NUMBER(19),
    LOGGEDDATE                       DATE,
    OPENTIMESTAMP                    TIMESTAMP,
    CLOSETIMESTAMP                   TIMESTAMP,
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_DIALOGUSELOG PRIMARY KEY (DIALOGUSELOG_ID)
);

-- PEAKUSERS
-- from: ApplicationAccessMgr.storeLicenses/storeUsers/addPeakUsersTotalsRow
CREATE TABLE IF NOT EXISTS PEAKUSERS (
    SERVERNAME                       VARCHAR2(255),
    SERVERPORT                       NUMBER,
    PEAKDATE                         DATE,
    SINGLEUSERS                      NUMBER,
    FULLUSERS                        NUMBER,
    SINGLELICENSES                   NUMBER,
    FULLLICENSES                     NUMBER
);

-- LICENSEINFO
-- from: PDLicenseInfo (table only, no licence rows)
CREATE TABLE IF NOT EXISTS LICENSEINFO (
    LICENSEINFO_ID                   NUMBER(19),
    LICENSEFILENAME                  VARCHAR2(255),
    LICENSE                          CLOB,
    REMARK                           VARCHAR2(2000),
    CREATIONTIMESTAMP                TIMESTAMP,
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_LICENSEINFO PRIMARY KEY (LICENSEINFO_ID)
);

-- LICENSEINFOEVENT
-- from: PDLicenseInfo (activation events, table only)
CREATE TABLE IF NOT EXISTS LICENSEINFOEVENT (
    LICENSEINFOEVENT_ID              NUMBER(19),
    LICENSEINFO_ID                   NUMBER(19),
    APPLICATIONSERVER_ID             NUMBER(19),
    ACTIVATIONTIMESTAMP              TIMESTAMP,
    SEQUENCENUMBER                   NUMBER,
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_LICENSEINFOEVENT PRIMARY KEY (LICENSEINFOEVENT_ID)
);

-- LICENSEINFOADJUSTMENT
-- from: PDLicenseInfoAdjustment (table only)
CREATE TABLE IF NOT EXISTS LICENSEINFOADJUSTMENT (
    LICENSEINFOADJUSTMENT_ID         NUMBER(19),
    FIRSTLICENSEINFO_ID              NUMBER(19),
    SECONDLICENSEINFO_ID             NUMBER(19),
    LICENSETRANSTYPE_ID              NUMBER,
    PLANT_ID                         NUMBER(19),
    PLANTCODE                        VARCHAR2(30),
    MODULECODE                       VARCHAR2(60),
    MODULENAME                       VARCHAR2(255),
    OLDVALUE                         VARCHAR2(2000),
    NEWVALUE                         VARCHAR2(2000),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_LICENSEINFOADJUSTMENT PRIMARY KEY (LICENSEINFOADJUSTMENT_ID)
);

-- WORKSTATION
-- from: PDWorkstation; PDApplicationServer.getExistingWorkstation/getAllWorkstationsForLogin
CREATE TABLE IF NOT EXISTS WORKSTATION (
    WORKSTATION_ID                   NUMBER(19),
    CODE                             VARCHAR2(60),
    DESCRIPTION                      VARCHAR2(255),
    DATELASTUSED                     DATE,
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    ACTIVE                           VARCHAR2(255),
    ADDOUTSCANS                      VARCHAR2(255),
    ALLOWFREEOFCHARGEDELIVERY        VARCHAR2(255),
    ALLOWSCANCONTAINERS              VARCHAR2(255),
    AUTOCLOSEREPORTSCR               VARCHAR2(255),
    AUTOMATICADDPREFIX               VARCHAR2(255),
    AUTOPRINTCNTSTICKER              VARCHAR2(255),
    BATCHTOTAL                       VARCHAR2(255),
    BUSINESSUNIT_ID                  NUMBER(19),
    CGPBOXVOLUME                     VARCHAR2(255),
    CGPCLEANSORTSCANDLG              VARCHAR2(255),
    CGPDISTRICT_ID                   NUMBER(19),
    CGPHICARE                        VARCHAR2(255),
    CGPHICARENROFBOXES               VARCHAR2(255),
    CGPROUTECOLLECTION               VARCHAR2(255),
    CGPSEALOUTSCANDLG                VARCHAR2(255),
    CGPSEALSCANDLG                   VARCHAR2(255),
    CGPSOILRECEIVING                 VARCHAR2(255),
    CGPTABLENUMBER                   VARCHAR2(255),
    CGPWEIGHTLEVELMAX                VARCHAR2(255),
    CGPWEIGHTLEVELMIN                VARCHAR2(255),
    CLOSEBATCH                       VARCHAR2(255),
    CONFIRMCLOSINGCLIENT             VARCHAR2(255),
    CONFIRMMULTIREADSCANS            VARCHAR2(255),
    COPYDELNOTE                      VARCHAR2(255),
    COUNTDATE                        DATE,
    CREATEDELSCANATINSCAN            VARCHAR2(255),
    CURRENTBATCHNO                   NUMBER,
    CURRENTBATCHWEIGHT               NUMBER,
    CUSTOMER_ID                      NUMBER(19),
    DAYTOTAL                         VARCHAR2(255),
    DEFAULTDEPTNO                    VARCHAR2(255),
    DEFAULTWEIGHINGCATEGCODE         VARCHAR2(255),
    DELETECIRCULATINGINV             VARCHAR2(255),
    DELETEPRODUCTFROMCPL             VARCHAR2(255),
    DELNOTEADDFORCOUNTING            VARCHAR2(255),
    DELNOTEADDFROMDELSTD             VARCHAR2(255),
    DELNOTEALLOWADDPRODUCTS          VARCHAR2(255),
    DELNOTEALLOWALLPRODUCTS          VARCHAR2(255),
    DELNOTEALLOWDELVARIATIONS        VARCHAR2(255),
    DELNOTEALLPLANTDEPARTMENTS       VARCHAR2(255),
    DELNOTEHISTORYCONSULT            VARCHAR2(255),
    DELNOTEPRINTANDPROCESS           VARCHAR2(255),
    DELNOTERECEMPLOYEENO             VARCHAR2(255),
    DELNOTERECORDWEIGHT              NUMBER,
    DIGITALOUTPUTCARDNUMBER          VARCHAR2(255),
    DIGITALOUTPUTCHANNELNUMBER       VARCHAR2(255),
    DIGITALOUTPUTPORTNUMBER          VARCHAR2(255),
    FINALIZEDELIVERYNOTE             VARCHAR2(255),
    GARMENTBATCHSCAN                 VARCHAR2(255),
    HIDEMPDNASSIGNBUTTON             VARCHAR2(255),
    HIDEMPDNCANCELBUTTON             VARCHAR2(255),
    HIDEMPDNEMAILBUTTON              VARCHAR2(255),
    IMAGESIZE                        VARCHAR2(255),
    IPADDRESS                        VARCHAR2(255),
    KEYBOARDSCANNERATTACHED          VARCHAR2(255),
    LASTSPECIALSCANS_ID              NUMBER(19),
    LOCALPRINTSERVER_ID              NUMBER(19),
    MAXMEMORY                        VARCHAR2(255),
    MINIMUMTIMESTABLETAGCOUNT        NUMBER,
    MULTIREADOPERATIONMODE           VARCHAR2(255),
    MULTIREADSCANNERATTACHED         VARCHAR2(255),
    OPERATINGSYSTEM                  VARCHAR2(255),
    OSARCHITECTURE                   VARCHAR2(255),
    OUTSCANORPACKS                   VARCHAR2(255),
    OUTSCANPOOLITEMS                 VARCHAR2(255),
    PLANTDEPARTMENT_ID               NUMBER(19),
    PLANT_ID                         NUMBER(19),
    PLCIPADDRESS                     VARCHAR2(255),
    PLCPORTNUMBER                    VARCHAR2(255),
    PORTNUMBER                       VARCHAR2(255),
    PREFERENCEOPENLASTUSED           VARCHAR2(255),
    PRINTCLIENTDELIVERYNOTE          VARCHAR2(255),
    PRINTCOMPILEDDELLIST             VARCHAR2(255),
    PRINTCONTAINERSTICKER            VARCHAR2(255),
    PRINTCRSTICKER                   VARCHAR2(255),
    PRINTCUSTOMERSTICKER             VARCHAR2(255),
    PRINTORDERFORM                   VARCHAR2(255),
    PRINTSORTLIST                    VARCHAR2(255),
    PRINTSTRAPLABEL                  VARCHAR2(255),
    PRODUCTIONPROCESSBUFFER_ID       NUMBER(19),
    PUTUPDOCUMENTS                   VARCHAR2(255),
    RSSORTINGERRORBOXNUMBER          VARCHAR2(255),
    RSSORTINGIPADDRESS               VARCHAR2(255),
    RSSORTINGPORTNUMBER              VARCHAR2(255),
    RSSORTINGRACKNUMBER              VARCHAR2(255),
    SHOWATUHFMONITOR                 VARCHAR2(255),
    SIGNALLIGHTSSET_ID               NUMBER(19),
    SOCKETPROTOCOL                   VARCHAR2(255),
    SPECIALSCANSTARTUP               VARCHAR2(255),
    SPECIFICREPORTSERVERCLUSTER_ID   NUMBER(19),
    STARTCLIENTMAXIMIZED             VARCHAR2(255),
    STOCKROOM_ID                     NUMBER(19),
    TAGVALIDATIONINTERVAL            VARCHAR2(255),
    TAGVALIDATIONMAXBATCHSIZE        VARCHAR2(255),
    TIMEZONE                         VARCHAR2(255),
    TOUCHSCREENCONNECTED             VARCHAR2(255),
    UHFCLEARSCREENDELAYTIME          VARCHAR2(255),
    UHFCONCENTRATOR_ID               NUMBER(19),
    UNATTENDEDKNTSCANTRANSTYPE_ID    NUMBER(19),
    UNATTENDEDSCANTRANSACTTYPE_ID    NUMBER(19),
    UNATTENDEDUHFSCANSTATION         VARCHAR2(255),
    WEARER_ID                        NUMBER(19),
    WEBCAMDEVICENAME                 VARCHAR2(255),
    WEBCAMDRIVERNAME                 VARCHAR2(255),
    WEIGHCHANGEDATE                  DATE,
    WEIGHCHANGEPAST                  VARCHAR2(255),
    WEIGHCREATEINPASTWEEK            VARCHAR2(255),
    WEIGHONLYPROCESSING              VARCHAR2(255),
    WEIGHRECEMPLOYEENO               VARCHAR2(255),
    WEIGHSOIL                        VARCHAR2(255),
    CONSTRAINT PK_WORKSTATION PRIMARY KEY (WORKSTATION_ID)
);

-- WEBUSER
-- from: PDWEBUser (web-user login: FIELDS, STORE, login lookup, session updates)
CREATE TABLE IF NOT EXISTS WEBUSER (
    WEBUSER_ID                       NUMBER(19),
    LOGINNAME                        VARCHAR2(100),
    PASSWORD                         VARCHAR2(255),
    PASSWORDENCRYPTION               VARCHAR2(30),
    CONVERTEDPASSWORD                VARCHAR2(1),
    EMAILADDRESS                     VARCHAR2(255),
    LANGUAGE_ID                      NUMBER(19),
    PLANT_ID                         NUMBER(19),
    USEFORWEARERWEB                  VARCHAR2(1),
    WELCOMEMESSAGE                   VARCHAR2(2000),
    ACTIVE                           VARCHAR2(1) DEFAULT 'Y',
    READONLY                         VARCHAR2(1),
    LASTLOGOUTTIMESTAMP              TIMESTAMP,
    LASTINLOGTIMESTAMP               TIMESTAMP,
    PHONE_ID                         NUMBER(19),
    PHONELOGGEDIN                    VARCHAR2(1),
    LOCALIZATION                     VARCHAR2(60),
    SESSIONID                        VARCHAR2(255),
    CUSTOMER_ID                      NUMBER(19),
    USEITEMDISPENSE                  VARCHAR2(1),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    ACCESSGARMENTS                   VARCHAR2(255),
    ACCESSNONGARMENTS                VARCHAR2(255),
    ACCESSSALESITEMS                 VARCHAR2(255),
    PAYINVOICES                      VARCHAR2(255),
    WEBMENUDIALOG_ID                 NUMBER(19),
    WEBUSER                          VARCHAR2(255),
    CONSTRAINT PK_WEBUSER PRIMARY KEY (WEBUSER_ID)
);

-- WEBSESSION
-- from: PDWEBUser (web-user session bookkeeping)
CREATE TABLE IF NOT EXISTS WEBSESSION (
    WEBUSER_ID                       NUMBER(19),
    CURRENTSESSIONID                 VARCHAR2(255),
    CONNECTIONESTAT                  NUMBER,
    TIMESTAMP                        TIMESTAMP
);

-- WEBUSERCUSTOMER
-- from: PDWEBUser (customers of a web user)
CREATE TABLE IF NOT EXISTS WEBUSERCUSTOMER (
    WEBUSERCUSTOMER_ID               NUMBER(19),
    WEBUSER_ID                       NUMBER(19),
    CUSTOMER_ID                      NUMBER(19),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    WORKORDERAPPROVER                VARCHAR2(255),
    CONSTRAINT PK_WEBUSERCUSTOMER PRIMARY KEY (WEBUSERCUSTOMER_ID)
);

-- WEBUSERDEPARTMENT
-- from: PDWEBUser (departments of a web user customer)
CREATE TABLE IF NOT EXISTS WEBUSERDEPARTMENT (
    WEBUSERCUSTOMER_ID               NUMBER(19),
    DEPARTMENT_ID                    NUMBER(19),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP
);

-- WEBUSERSESSION
-- from: PDWebUserSession
CREATE TABLE IF NOT EXISTS WEBUSERSESSION (
    WEBUSERSESSION_ID                NUMBER(19),
    WEBSESSION_ID                    VARCHAR2(255),
    WEBUSER_ID                       NUMBER(19),
    CUSTOMER_ID                      NUMBER(19),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_WEBUSERSESSION PRIMARY KEY (WEBUSERSESSION_ID)
);

-- CONTACT
-- from: PDContact (getCountersPendingContacts is asked by the client right after login)
CREATE TABLE IF NOT EXISTS CONTACT (
    CONTACT_ID                       NUMBER(19),
    STATUS                           NUMBER,
    PRIORITY                         NUMBER,
    CREATEDBYUSER_ID                 NUMBER(19),
    INPROGRESSBYUSER_ID              NUMBER(19),
    NEWDATE                          DATE,
    INPROGRESSDATE                   DATE,
    CLOSEDATE                        DATE,
    FOLLOWUPDATE                     DATE,
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    ATTACHMENT                       VARCHAR2(255),
    BUSINESSUNIT_ID                  NUMBER(19),
    CALLNUMBER                       VARCHAR2(255),
    CLOSEDBYUSERNAME                 VARCHAR2(255),
    CLOSEDBYUSER_ID                  NUMBER(19),
    CONTACTCATEGORY_ID               NUMBER(19),
    CONTACTCAUSE_ID                  NUMBER(19),
    CONTACTNOTES                     VARCHAR2(255),
    CONTACTPERSONNAME                VARCHAR2(255),
    CONTACTPERSON_ID                 NUMBER(19),
    CONTACTRESOLUTION_ID             NUMBER(19),
    CREATEDBYUSERNAME                VARCHAR2(255),
    CUSTOMER_LINK_ID                 NUMBER(19),
    DEPARTMENT_LINK_ID               NUMBER(19),
    FOLLOWUPBYUSERNAME               VARCHAR2(255),
    FOLLOWUPBYUSER_ID                NUMBER(19),
    FOLLOWUPNOTES                    VARCHAR2(255),
    INPROGRESSBYUSERNAME             VARCHAR2(255),
    SHOWONROUTELIST                  VARCHAR2(255),
    STOP_ID                          NUMBER(19),
    USERGROUP_ID                     NUMBER(19),
    CONSTRAINT PK_CONTACT PRIMARY KEY (CONTACT_ID)
);

-- USERGROUPDIALOGACCESS
-- from: PDUserGroupDialogAccess (dialog rights of a user group, read at login)
CREATE TABLE IF NOT EXISTS USERGROUPDIALOGACCESS (
    USERGROUP_ID                     NUMBER(19),
    DIALOG_ID                        NUMBER(19),
    BUTTONADD                        VARCHAR2(1),
    BUTTONMODIFY                     VARCHAR2(1),
    BUTTONDELETE                     VARCHAR2(1),
    PROFILE                          VARCHAR2(255),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP
);

-- SYSTEMUSERAPPDEFAULTS
-- from: PDSystemUserAppDefaults (login defaults of a system user)
CREATE TABLE IF NOT EXISTS SYSTEMUSERAPPDEFAULTS (
    SYSTEMUSER_ID                    NUMBER(19),
    DEFAULTPLANTDEPT_ID              NUMBER(19),
    LEFTHANDEDOPERATION              VARCHAR2(1),
    PAMODE                           NUMBER,
    PIECESNOTBUNDLES                 VARCHAR2(1),
    PRINTPARKEDSHEET                 VARCHAR2(1),
    UPDATEDBYSYSTEMUSER_ID           NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_SYSTEMUSERAPPDEFAULTS PRIMARY KEY (SYSTEMUSER_ID)
);

-- ID sequences read by PersistenceDelegate.getTableNextID (SEQ_<TABLE>)
CREATE SEQUENCE IF NOT EXISTS SEQ_PLANT START WITH 2;
CREATE SEQUENCE IF NOT EXISTS SEQ_USERGROUP START WITH 2;
CREATE SEQUENCE IF NOT EXISTS SEQ_SYSTEMUSER START WITH 2;
CREATE SEQUENCE IF NOT EXISTS SEQ_BUSINESSUNIT START WITH 2;
CREATE SEQUENCE IF NOT EXISTS SEQ_APPLICATIONSERVER START WITH 1;
CREATE SEQUENCE IF NOT EXISTS SEQ_APPSERVERCLUSTER START WITH 1;
CREATE SEQUENCE IF NOT EXISTS SEQ_PROCESS START WITH 1;
CREATE SEQUENCE IF NOT EXISTS SEQ_PLANTPROCESS START WITH 1;
CREATE SEQUENCE IF NOT EXISTS SEQ_PLANTPROCESSHISTORY START WITH 1;
CREATE SEQUENCE IF NOT EXISTS SEQ_DATABASESCRIPT START WITH 1;
CREATE SEQUENCE IF NOT EXISTS SEQ_DATABASESCRIPTEXECUTION START WITH 1;
CREATE SEQUENCE IF NOT EXISTS SEQ_ABSLOGPROCESSJOB START WITH 1;
CREATE SEQUENCE IF NOT EXISTS SEQ_ABSLOGPROCESSJOBPART START WITH 1;
CREATE SEQUENCE IF NOT EXISTS SEQ_ABSLOGPROCESSJOBLINE START WITH 1;
CREATE SEQUENCE IF NOT EXISTS SEQ_ABSLOG START WITH 1;
CREATE SEQUENCE IF NOT EXISTS SEQ_STATUS START WITH 1;
CREATE SEQUENCE IF NOT EXISTS SEQ_STAY START WITH 1;
CREATE SEQUENCE IF NOT EXISTS SEQ_FLAG START WITH 1;
CREATE SEQUENCE IF NOT EXISTS SEQ_AUTOMATICFLAG START WITH 1;
CREATE SEQUENCE IF NOT EXISTS SEQ_REPORTPARAM START WITH 1;
CREATE SEQUENCE IF NOT EXISTS SEQ_REPORTPARAMS START WITH 1;
CREATE SEQUENCE IF NOT EXISTS SEQ_REPORTSERVERCLUSTER START WITH 1;
CREATE SEQUENCE IF NOT EXISTS SEQ_PREDEFINEDREPORT START WITH 1;
CREATE SEQUENCE IF NOT EXISTS SEQ_DIALOGUSELOG START WITH 1;
CREATE SEQUENCE IF NOT EXISTS SEQ_LICENSEINFO START WITH 1;
CREATE SEQUENCE IF NOT EXISTS SEQ_LICENSEINFOEVENT START WITH 1;
CREATE SEQUENCE IF NOT EXISTS SEQ_LICENSEINFOADJUSTMENT START WITH 1;
CREATE SEQUENCE IF NOT EXISTS SEQ_WORKSTATION START WITH 1;
CREATE SEQUENCE IF NOT EXISTS SEQ_WEBUSER START WITH 1;
CREATE SEQUENCE IF NOT EXISTS SEQ_WEBUSERCUSTOMER START WITH 1;
CREATE SEQUENCE IF NOT EXISTS SEQ_WEBUSERSESSION START WITH 1;
CREATE SEQUENCE IF NOT EXISTS SEQ_CONTACT START WITH 1;
CREATE SEQUENCE IF NOT EXISTS SEQ_LANGUAGES START WITH 2;
CREATE SEQUENCE IF NOT EXISTS SEQ_DIALOGS START WITH 1;

-- Rows the start cannot do without (neutral values; no licence rows, no passwords)

-- Oracle version asked by fillOracleVersion (major.minor decide the SQL the server may use)
INSERT INTO PRODUCT_COMPONENT_VERSION (PRODUCT, VERSION, STATUS)
    SELECT 'Oracle Database (H2 stand-in)', '19.0.0.0.0', 'Production' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM PRODUCT_COMPONENT_VERSION WHERE PRODUCT = 'Oracle Database (H2 stand-in)');

-- Session territory compared with DATABASESETTINGS.NLS_TERRITORY
INSERT INTO NLS_SESSION_PARAMETERS (PARAMETER, "VALUE")
    SELECT 'NLS_TERRITORY', 'AMERICA' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM NLS_SESSION_PARAMETERS WHERE PARAMETER = 'NLS_TERRITORY');
INSERT INTO NLS_SESSION_PARAMETERS (PARAMETER, "VALUE")
    SELECT 'NLS_LANGUAGE', 'AMERICAN' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM NLS_SESSION_PARAMETERS WHERE PARAMETER = 'NLS_LANGUAGE');

-- The one settings row read by AppServer.loadDatabaseSettings (server and menu language EN);
-- database session logging off (its Oracle PL/SQL calls do not exist on H2)
INSERT INTO DATABASESETTINGS (CODE, LANCODE, MENUBASELANGUAGE, REFERENCEYEAR, REFERENCEWEEK, OVERALLUNIQUEGARMENTID, PRINTLABELSDIRECTLY, NLS_TERRITORY, LOGDBSESSIONAPPSERV, LOGDBSESSIONREPSERV, LOGSTACKTRACEAPPSERV, LOGSTACKTRACEREPSERV)
    SELECT 'LOCAL', 'EN', 'EN', 2000, 1, 'N', 'N', 'AMERICA', 'N', 'N', 'N', 'N' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM DATABASESETTINGS WHERE 1 = 1);

-- Language of the server session (getLanguageFromHiddenTable matches LANCODE)
INSERT INTO LANGUAGES (LANGUAGE_ID, CODE, DESCRIPTION, TRANSLATEDESCRIPTION, LOCALE)
    SELECT 1, 'EN', 'English', 'N', 'en' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM LANGUAGES WHERE LANGUAGE_ID = 1);

-- One plant, its business unit, the user group and the system user the server session runs as
-- (getFirstSysUserID: the lowest SYSTEMUSER_ID whose USERNAME is not ABSADM)
INSERT INTO PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1, 'P1', 'Plant 1', 1, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM PLANT WHERE PLANT_ID = 1);
INSERT INTO BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1, 'BU1', 'Business unit 1', 1, 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM BUSINESSUNIT WHERE BUSINESSUNIT_ID = 1);
INSERT INTO USERGROUP (USERGROUP_ID, GROUPNAME, DESCRIPTION, ACTIVE, SINGLETASK, PASSWORDREQUIRED, MULTIPLELOGINALLOWED, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1, 'SYSTEM', 'System users', 'Y', 'N', 0, 1, 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM USERGROUP WHERE USERGROUP_ID = 1);
INSERT INTO BUSINESSUNITSPERUSERGROUP (BUSINESSUNIT_ID, USERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1, 1, 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM BUSINESSUNITSPERUSERGROUP WHERE BUSINESSUNIT_ID = 1 AND USERGROUP_ID = 1);
INSERT INTO SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, USERGROUP_ID, LANGUAGE_ID, ACTIVE, SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP)
    SELECT 1, 'SERVER', 'SERVER', 'Application server', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM SYSTEMUSER WHERE SYSTEMUSER_ID = 1);

-- System settings of plant 1 read by the start (getSystemSettingList needs at least one) and by every
-- plant process run (TaskScheduledProcessExecution, ApplicationAccessService.runProcessWithinTrans,
-- ScheduledProcessLogFile.getSettingLogDestination); TYPEOFVALUE as SystemSettingMin converts it
INSERT INTO SETTINGGROUP (GROUPNAME, ABSACCESSONLY, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 'General', 'N', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM SETTINGGROUP WHERE GROUPNAME = 'General');
INSERT INTO SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, "VALUE", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 'DEBUG_LEVEL', 1, 'General', '0', 'I', '0', 'Y', 'N', 'Detail of the plant process log lines (0 = short)', 'Y', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM SYSTEMSETTING WHERE NAME = 'DEBUG_LEVEL' AND PLANT_ID = 1);
INSERT INTO SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, "VALUE", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 'LOGDESTINATION', 1, 'General', '1', 'I', '1', 'Y', 'N', 'Where plant process logs go: -1 nowhere, 0 database, 1 file, 2 database and file', 'Y', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM SYSTEMSETTING WHERE NAME = 'LOGDESTINATION' AND PLANT_ID = 1);
INSERT INTO SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, "VALUE", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 'CLEANUPDELIVERYSCANS', 1, 'General', '0', 'I', '0', 'Y', 'N', 'Days of delivery scans kept by the clean-up process (0 = process off)', 'Y', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM SYSTEMSETTING WHERE NAME = 'CLEANUPDELIVERYSCANS' AND PLANT_ID = 1);
INSERT INTO SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, "VALUE", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 'SETTLEMENTACTIVE', 1, 'General', 'N', 'B', 'N', 'Y', 'N', 'Settlement in use', 'Y', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM SYSTEMSETTING WHERE NAME = 'SETTLEMENTACTIVE' AND PLANT_ID = 1);
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-ops.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-billing.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-session.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-mobile.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-master.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-websvc.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-client.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-ui2.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-wo2.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-cust2.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-inv2.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-ref2.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-pn2.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-flag3.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-core3.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-wi3.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-route4.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-we4.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-lock5.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-sdl5.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-garment.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-contract.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-delivery.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-scan.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-pwb.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-customer.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-product.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-billing6.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-appaccess.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-mobile2.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-billing2.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-lead.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-del4.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-cli4.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-con4.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-cus4.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-bil4.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-inv4.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-gar4.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-app4.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-pp5c.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-pp5b.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-b6.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-pp5a.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-pp5d.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-pp6c.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-pp6a.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-pp6b.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-plant7.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-g23.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-g6.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-mail.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-g17.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-g9.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-g13.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-resid.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-spo.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-g17b.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-taxhu.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-lapda.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-oldmech.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-replren.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-plants.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-deliv.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-weborders.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-contracts.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-config.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-routes.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-pricing.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-plantcfg.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-access.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-dm13b.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-bil13.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-con13a.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-con13b.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-con14a.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-con14b.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-gar14.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-map14.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-dm15a.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-dm16a.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-dm16b.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-con16.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-gar16.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-bil16.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-acc16.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-st16.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-au11.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-au12.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-au17.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-au7.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-au8.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-au10.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-au14.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-au17b.sql';
