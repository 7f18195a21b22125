-- Schema of the application server on the H2 stand-in database (H2 2.2 in Oracle mode).
-- H2TransactionManager runs this script once at start-up when absserver.properties has
-- H2InitScript=classpath:obvatia/db/h2-schema.sql. This file holds what the start of the server reads
-- and writes (database settings, languages, plants, system users, system settings, application
-- server registration and clusters, plant processes and their history, scripts and process logs,
-- statuses, stays, flags, report parameters, licence tables, workstations, contacts) and the web-user
-- login. The RUNSCRIPT lines at the end run the files of the other parts of the program, one file per
-- part, named after the obvatia.dal package of the delegates that read and write its tables; they run
-- in that order (the views of the billing file read customer tables).
--
-- The columns are those of the SQL in the persistence delegates that read and write each table; the comment
-- above a table names the classes. Every statement may run again on an existing database (IF NOT EXISTS, rows
-- added only when missing). A table that more than one delegate reads may be opened with its key only and given
-- its columns one by one (ADD COLUMN IF NOT EXISTS); all statements of a table are in one file, in the order in
-- which they run.
--
-- IDs: PersistenceDelegate.getTableNextID(table) reads "select SEQ_<TABLE>.nextval from DUAL"; each file
-- creates the sequences of its tables, starting after the rows it adds. A sequence that is still missing
-- is created by H2TransactionManager on first use.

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

-- invoice statuses (type IN): 1 not settled, 2 finalized, 3 cancelled
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1101, 'IN', '1', 'Not settled', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1101 OR (STATUSTYPE = 'IN' AND CODE = '1'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1102, 'IN', '2', 'Finalized', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1102 OR (STATUSTYPE = 'IN' AND CODE = '2'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1103, 'IN', '3', 'Cancelled', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1103 OR (STATUSTYPE = 'IN' AND CODE = '3'));

-- WORKSTATION flags that PDWorkstation.loadInfo reads with getString(..).equals("Y"): not null in the
-- database, so a workstation row without them gets 'N' (OUTSCANPOOLITEMS: N, Y or B)
ALTER TABLE WORKSTATION ALTER COLUMN WEIGHSOIL SET DEFAULT 'N';
ALTER TABLE WORKSTATION ALTER COLUMN WEIGHONLYPROCESSING SET DEFAULT 'N';
ALTER TABLE WORKSTATION ALTER COLUMN AUTOMATICADDPREFIX SET DEFAULT 'N';
ALTER TABLE WORKSTATION ALTER COLUMN TOUCHSCREENCONNECTED SET DEFAULT 'N';
ALTER TABLE WORKSTATION ALTER COLUMN STARTCLIENTMAXIMIZED SET DEFAULT 'N';
ALTER TABLE WORKSTATION ALTER COLUMN OUTSCANPOOLITEMS SET DEFAULT 'N';
ALTER TABLE WORKSTATION ALTER COLUMN CONFIRMCLOSINGCLIENT SET DEFAULT 'N';
ALTER TABLE WORKSTATION ALTER COLUMN ALLOWSCANCONTAINERS SET DEFAULT 'N';
ALTER TABLE WORKSTATION ALTER COLUMN ALLOWFREEOFCHARGEDELIVERY SET DEFAULT 'N';
ALTER TABLE WORKSTATION ALTER COLUMN KEYBOARDSCANNERATTACHED SET DEFAULT 'N';
ALTER TABLE WORKSTATION ALTER COLUMN PRINTCONTAINERSTICKER SET DEFAULT 'N';
ALTER TABLE WORKSTATION ALTER COLUMN MULTIREADSCANNERATTACHED SET DEFAULT 'N';
ALTER TABLE WORKSTATION ALTER COLUMN CREATEDELSCANATINSCAN SET DEFAULT 'N';
ALTER TABLE WORKSTATION ALTER COLUMN PRINTCRSTICKER SET DEFAULT 'N';
ALTER TABLE WORKSTATION ALTER COLUMN FINALIZEDELIVERYNOTE SET DEFAULT 'N';
ALTER TABLE WORKSTATION ALTER COLUMN DELNOTEALLOWDELVARIATIONS SET DEFAULT 'N';
ALTER TABLE WORKSTATION ALTER COLUMN CGPSOILRECEIVING SET DEFAULT 'N';
ALTER TABLE WORKSTATION ALTER COLUMN CGPCLEANSORTSCANDLG SET DEFAULT 'N';
ALTER TABLE WORKSTATION ALTER COLUMN CGPROUTECOLLECTION SET DEFAULT 'N';
ALTER TABLE WORKSTATION ALTER COLUMN CGPSEALSCANDLG SET DEFAULT 'N';
ALTER TABLE WORKSTATION ALTER COLUMN CGPSEALOUTSCANDLG SET DEFAULT 'N';

-- The phone id the apps send is the device's UID text (PDWEBUser reads and writes it as a string).
ALTER TABLE WEBUSER ALTER COLUMN PHONE_ID VARCHAR2(255);

-- The system user the mobile app sessions run as (PDSysUserProfile.getABSSysUser).
INSERT INTO SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, USERGROUP_ID, LANGUAGE_ID, ACTIVE, SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP)
    SELECT NEXT VALUE FOR SEQ_SYSTEMUSER, 'ABSADM', 'ABSADM', 'Mobile applications', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM SYSTEMUSER WHERE USERNAME = 'ABSADM');

-- Read by the Linen Assistant customer data (inventory flag of the app), one row per plant.
INSERT INTO SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, "VALUE", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 'RECORDONSITEINVENTORY', 1, 'Mobile', 'N', 'B', 'N', 'Y', 'N', 'On-site inventory counts recorded with the Linen Assistant', 'Y', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM SYSTEMSETTING WHERE NAME = 'RECORDONSITEINVENTORY' AND PLANT_ID = 1);

-- IMPDIRPWBASSIGN: folder of the product-assignment import file PWBIMP.CSV (set per installation)
INSERT INTO SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, "VALUE", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 'IMPDIRPWBASSIGN', 1, 'Import', '', 'S', '', 'Y', 'N', 'Folder of the product assignment import file PWBIMP.CSV', 'Y', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM SYSTEMSETTING WHERE NAME = 'IMPDIRPWBASSIGN' AND PLANT_ID = 1);

-- DIALOGS_DESC
-- from: PDDialogs.loadInfo through DescriptionObjectPDHelper (dialog descriptions per language)
CREATE TABLE IF NOT EXISTS DIALOGS_DESC (
    DIALOG_ID                        NUMBER(19),
    LANGUAGE_ID                      NUMBER(19),
    DESCRIPTION                      VARCHAR2(255),
    LONGDESCRIPTION                  VARCHAR2(2000),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_DIALOGS_DESC PRIMARY KEY (DIALOG_ID, LANGUAGE_ID)
);

-- USERGROUP.INVOICEDTILLDATE is a flag (PDUserGroup writes and reads it as 1/0: no access to the invoiced-till date)
ALTER TABLE USERGROUP ALTER COLUMN INVOICEDTILLDATE SET DATA TYPE NUMBER(1);

-- Statuses of unique items (status type UI) the scan procedures set and test
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1451, 'UI', '10', 'In stock', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1451 OR (STATUSTYPE = 'UI' AND CODE = '10'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1452, 'UI', '20', 'In circulation', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1452 OR (STATUSTYPE = 'UI' AND CODE = '20'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1453, 'UI', '30', 'Assigned', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1453 OR (STATUSTYPE = 'UI' AND CODE = '30'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1454, 'UI', '40', 'Ragged', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1454 OR (STATUSTYPE = 'UI' AND CODE = '40'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1455, 'UI', '70', 'Returned', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1455 OR (STATUSTYPE = 'UI' AND CODE = '70'));

-- Stays of garments (stay type 1) the scan procedures put items in: 10 returned to stock,
-- 20 at the customer, 23 issued by a plant process, 40 on the shelf, 45 deposit stock
INSERT INTO STAY (STAY_ID, STAYTYPE, STAYNR, CODE, FACTORYDESCRIPTION, INCLUDEDRAGINBATCH, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1451, 1, 10, '10', 'In stock', 'N', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STAY WHERE STAY_ID = 1451 OR (STAYTYPE = 1 AND STAYNR = 10));
INSERT INTO STAY (STAY_ID, STAYTYPE, STAYNR, CODE, FACTORYDESCRIPTION, INCLUDEDRAGINBATCH, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1452, 1, 20, '20', 'At customer', 'Y', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STAY WHERE STAY_ID = 1452 OR (STAYTYPE = 1 AND STAYNR = 20));
INSERT INTO STAY (STAY_ID, STAYTYPE, STAYNR, CODE, FACTORYDESCRIPTION, INCLUDEDRAGINBATCH, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1453, 1, 23, '23', 'Issued by process', 'Y', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STAY WHERE STAY_ID = 1453 OR (STAYTYPE = 1 AND STAYNR = 23));
INSERT INTO STAY (STAY_ID, STAYTYPE, STAYNR, CODE, FACTORYDESCRIPTION, INCLUDEDRAGINBATCH, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1454, 1, 40, '40', 'On shelf', 'N', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STAY WHERE STAY_ID = 1454 OR (STAYTYPE = 1 AND STAYNR = 40));
INSERT INTO STAY (STAY_ID, STAYTYPE, STAYNR, CODE, FACTORYDESCRIPTION, INCLUDEDRAGINBATCH, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1455, 1, 45, '45', 'Deposit stock', 'N', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STAY WHERE STAY_ID = 1455 OR (STAYTYPE = 1 AND STAYNR = 45));

-- work order statuses (type WO), read into AppServer's status table at start: 05 waiting for approval,
-- 10 new, 15 picked, 20 in progress, 25 priority, 30 completed, 40 cancelled
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1201, 'WO', '05', 'Waiting for approval', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1201 OR (STATUSTYPE = 'WO' AND CODE = '05'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1202, 'WO', '10', 'New', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1202 OR (STATUSTYPE = 'WO' AND CODE = '10'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1203, 'WO', '15', 'Picked', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1203 OR (STATUSTYPE = 'WO' AND CODE = '15'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1204, 'WO', '20', 'In progress', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1204 OR (STATUSTYPE = 'WO' AND CODE = '20'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1205, 'WO', '25', 'Priority', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1205 OR (STATUSTYPE = 'WO' AND CODE = '25'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1206, 'WO', '30', 'Completed', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1206 OR (STATUSTYPE = 'WO' AND CODE = '30'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1207, 'WO', '40', 'Cancelled', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1207 OR (STATUSTYPE = 'WO' AND CODE = '40'));

-- their English descriptions (language 1)
INSERT INTO STATUS_DESC (STATUS_ID, LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT STATUS_ID, 1, 'Waiting for approval', 1, CURRENT_TIMESTAMP FROM STATUS S WHERE STATUSTYPE = 'WO' AND CODE = '05' AND NOT EXISTS (SELECT 1 FROM STATUS_DESC D WHERE D.STATUS_ID = S.STATUS_ID AND D.LANGUAGE_ID = 1);
INSERT INTO STATUS_DESC (STATUS_ID, LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT STATUS_ID, 1, 'New', 1, CURRENT_TIMESTAMP FROM STATUS S WHERE STATUSTYPE = 'WO' AND CODE = '10' AND NOT EXISTS (SELECT 1 FROM STATUS_DESC D WHERE D.STATUS_ID = S.STATUS_ID AND D.LANGUAGE_ID = 1);
INSERT INTO STATUS_DESC (STATUS_ID, LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT STATUS_ID, 1, 'Picked', 1, CURRENT_TIMESTAMP FROM STATUS S WHERE STATUSTYPE = 'WO' AND CODE = '15' AND NOT EXISTS (SELECT 1 FROM STATUS_DESC D WHERE D.STATUS_ID = S.STATUS_ID AND D.LANGUAGE_ID = 1);
INSERT INTO STATUS_DESC (STATUS_ID, LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT STATUS_ID, 1, 'In progress', 1, CURRENT_TIMESTAMP FROM STATUS S WHERE STATUSTYPE = 'WO' AND CODE = '20' AND NOT EXISTS (SELECT 1 FROM STATUS_DESC D WHERE D.STATUS_ID = S.STATUS_ID AND D.LANGUAGE_ID = 1);
INSERT INTO STATUS_DESC (STATUS_ID, LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT STATUS_ID, 1, 'Priority', 1, CURRENT_TIMESTAMP FROM STATUS S WHERE STATUSTYPE = 'WO' AND CODE = '25' AND NOT EXISTS (SELECT 1 FROM STATUS_DESC D WHERE D.STATUS_ID = S.STATUS_ID AND D.LANGUAGE_ID = 1);
INSERT INTO STATUS_DESC (STATUS_ID, LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT STATUS_ID, 1, 'Completed', 1, CURRENT_TIMESTAMP FROM STATUS S WHERE STATUSTYPE = 'WO' AND CODE = '30' AND NOT EXISTS (SELECT 1 FROM STATUS_DESC D WHERE D.STATUS_ID = S.STATUS_ID AND D.LANGUAGE_ID = 1);
INSERT INTO STATUS_DESC (STATUS_ID, LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT STATUS_ID, 1, 'Cancelled', 1, CURRENT_TIMESTAMP FROM STATUS S WHERE STATUSTYPE = 'WO' AND CODE = '40' AND NOT EXISTS (SELECT 1 FROM STATUS_DESC D WHERE D.STATUS_ID = S.STATUS_ID AND D.LANGUAGE_ID = 1);

-- purchase order statuses (type PO), read into AppServer's status table at start: 05 waiting for approval,
-- 10 new, 20 sent, 25 confirmed, 30 received, 40 completed, 50 cancelled
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1211, 'PO', '05', 'Waiting for approval', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1211 OR (STATUSTYPE = 'PO' AND CODE = '05'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1212, 'PO', '10', 'New', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1212 OR (STATUSTYPE = 'PO' AND CODE = '10'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1213, 'PO', '20', 'Sent', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1213 OR (STATUSTYPE = 'PO' AND CODE = '20'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1214, 'PO', '25', 'Confirmed', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1214 OR (STATUSTYPE = 'PO' AND CODE = '25'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1215, 'PO', '30', 'Received', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1215 OR (STATUSTYPE = 'PO' AND CODE = '30'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1216, 'PO', '40', 'Completed', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1216 OR (STATUSTYPE = 'PO' AND CODE = '40'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1217, 'PO', '50', 'Cancelled', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1217 OR (STATUSTYPE = 'PO' AND CODE = '50'));

-- Default number of a new wearer (GarmentService.getDefaultNewWearerNumber): 0 no default (the first
-- free number only when inserting), 1 the first free number, 2 one above the highest
INSERT INTO SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, "VALUE", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 'DEFAULTWEARERNR', 1, 'General', '0', 'I', '0', 'Y', 'N', 'Default number of a new wearer: 0 none, 1 first free number, 2 one above the highest', 'Y', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM SYSTEMSETTING WHERE NAME = 'DEFAULTWEARERNR' AND PLANT_ID = 1);

-- Settings of plant 1 read when a distribution point gets its standard delivery (CustomerService.addDistributionPoint)
INSERT INTO SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, "VALUE", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 'DEFAULTDELIVERSTERILE', 1, 'General', 'N', 'B', 'N', 'Y', 'N', 'New standard deliveries are delivered sterile', 'Y', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM SYSTEMSETTING WHERE NAME = 'DEFAULTDELIVERSTERILE' AND PLANT_ID = 1);
INSERT INTO SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, "VALUE", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 'DEFAULTCLEANRETURN', 1, 'General', 'N', 'B', 'N', 'Y', 'N', 'New standard deliveries return clean', 'Y', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM SYSTEMSETTING WHERE NAME = 'DEFAULTCLEANRETURN' AND PLANT_ID = 1);

INSERT INTO DIALOGS (DIALOG_ID, CODE, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)
    SELECT NVL((SELECT MAX(DIALOG_ID) FROM DIALOGS), 0) + 1, 'BusinessUnit', 'Business unit', 'Y', 1, CURRENT_TIMESTAMP FROM DUAL
    WHERE NOT EXISTS (SELECT 1 FROM DIALOGS WHERE CODE = 'BusinessUnit');

-- Statuses of packing notes (type PN): pre-packing, new, in progress, delivered, cancelled.
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1301, 'PN', '05', 'Pre-packing', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1301 OR (STATUSTYPE = 'PN' AND CODE = '05'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1302, 'PN', '10', 'New', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1302 OR (STATUSTYPE = 'PN' AND CODE = '10'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1303, 'PN', '20', 'In progress', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1303 OR (STATUSTYPE = 'PN' AND CODE = '20'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1304, 'PN', '30', 'Delivered', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1304 OR (STATUSTYPE = 'PN' AND CODE = '30'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1305, 'PN', '40', 'Cancelled', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1305 OR (STATUSTYPE = 'PN' AND CODE = '40'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1306, 'PN', '60', 'Pre-packing note', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1306 OR (STATUSTYPE = 'PN' AND CODE = '60'));

-- The automatic flags are looked up by code (REPAIR, REPLACEMENT, QUITMAT, UPUC).
ALTER TABLE AUTOMATICFLAG ADD COLUMN IF NOT EXISTS CODE VARCHAR2(30);

-- pick list statuses and the mounting order statuses the pick list procedures set
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1271, 'PL', '10', 'Proposal', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1271 OR (STATUSTYPE = 'PL' AND CODE = '10'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1272, 'PL', '20', 'Picking in progress', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1272 OR (STATUSTYPE = 'PL' AND CODE = '20'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1273, 'PL', '30', 'Confirmed', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1273 OR (STATUSTYPE = 'PL' AND CODE = '30'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1274, 'PL', '60', 'Issued', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1274 OR (STATUSTYPE = 'PL' AND CODE = '60'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1281, 'MO', '05', 'Waiting for approval', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1281 OR (STATUSTYPE = 'MO' AND CODE = '05'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1282, 'MO', '10', 'New', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1282 OR (STATUSTYPE = 'MO' AND CODE = '10'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1283, 'MO', '12', 'Planned', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1283 OR (STATUSTYPE = 'MO' AND CODE = '12'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1284, 'MO', '20', 'In progress', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1284 OR (STATUSTYPE = 'MO' AND CODE = '20'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1285, 'MO', '30', 'Completed', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1285 OR (STATUSTYPE = 'MO' AND CODE = '30'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1286, 'MO', '40', 'Cancelled', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1286 OR (STATUSTYPE = 'MO' AND CODE = '40'));

-- shipment list statuses (ShipmentProcedures: 20 in progress when the first line is added, 30 when closed)
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1261, 'SL', '10', 'New', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1261 OR (STATUSTYPE = 'SL' AND CODE = '10'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1262, 'SL', '20', 'In progress', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1262 OR (STATUSTYPE = 'SL' AND CODE = '20'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1263, 'SL', '30', 'Completed', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1263 OR (STATUSTYPE = 'SL' AND CODE = '30'));

-- garment dispenser transaction statuses (GarmentDispenserInterface, ContractService)
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1291, 'GD', '10', 'New', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1291 OR (STATUSTYPE = 'GD' AND CODE = '10'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1292, 'GD', '11', 'To be resent', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1292 OR (STATUSTYPE = 'GD' AND CODE = '11'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1293, 'GD', '20', 'Exported', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1293 OR (STATUSTYPE = 'GD' AND CODE = '20'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1294, 'GD', '30', 'Sent', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1294 OR (STATUSTYPE = 'GD' AND CODE = '30'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1295, 'GD', '60', 'Not exported', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1295 OR (STATUSTYPE = 'GD' AND CODE = '60'));

-- Contract statuses the contract processes set (20 active, 30 extended, 50 terminated)
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1602, 'CO', '20', 'Active', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1602 OR (STATUSTYPE = 'CO' AND CODE = '20'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1603, 'CO', '30', 'Extended', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1603 OR (STATUSTYPE = 'CO' AND CODE = '30'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1605, 'CO', '50', 'Terminated', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1605 OR (STATUSTYPE = 'CO' AND CODE = '50'));

-- weighing ticket statuses (status type WN)
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1501, 'WN', '10', 'New', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1501 OR (STATUSTYPE = 'WN' AND CODE = '10'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1502, 'WN', '20', 'In progress', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1502 OR (STATUSTYPE = 'WN' AND CODE = '20'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1503, 'WN', '30', 'Processed', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1503 OR (STATUSTYPE = 'WN' AND CODE = '30'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1504, 'WN', '40', 'Cancelled', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1504 OR (STATUSTYPE = 'WN' AND CODE = '40'));

-- setting read when a weighing ticket is entered (soil weight charged on the next delivery date: off)
INSERT INTO SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, "VALUE", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 'CHARGESOILWGHTONDELDATE', 1, 'General', 'N', 'B', 'N', 'Y', 'N', 'Soil weight of a weighing ticket charged on the next delivery date', 'Y', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM SYSTEMSETTING WHERE NAME = 'CHARGESOILWGHTONDELDATE' AND PLANT_ID = 1);

-- consignment note status (status type CN) a generated note gets
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1511, 'CN', '10', 'New', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1511 OR (STATUSTYPE = 'CN' AND CODE = '10'));

INSERT INTO SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, "VALUE", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 'PURGEINTERNALVALUEHISTORY', 1, 'General', '0', 'I', '0', 'Y', 'N', 'Weeks of internal value history kept by the internal value calculation (0 = kept for good)', 'Y', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM SYSTEMSETTING WHERE NAME = 'PURGEINTERNALVALUEHISTORY' AND PLANT_ID = 1);

-- Stays of residential items (stay type 5) that closing a client delivery note moves items
-- between: 10 scanned in, 20 at the customer, 60 delayed.
INSERT INTO STAY (STAY_ID, STAYTYPE, STAYNR, CODE, FACTORYDESCRIPTION, INCLUDEDRAGINBATCH, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1501, 5, 10, '10', 'Scanned in', 'N', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STAY WHERE STAY_ID = 1501 OR (STAYTYPE = 5 AND STAYNR = 10));
INSERT INTO STAY (STAY_ID, STAYTYPE, STAYNR, CODE, FACTORYDESCRIPTION, INCLUDEDRAGINBATCH, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1502, 5, 20, '20', 'At customer', 'N', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STAY WHERE STAY_ID = 1502 OR (STAYTYPE = 5 AND STAYNR = 20));
INSERT INTO STAY (STAY_ID, STAYTYPE, STAYNR, CODE, FACTORYDESCRIPTION, INCLUDEDRAGINBATCH, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1503, 5, 60, '60', 'Delayed', 'N', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STAY WHERE STAY_ID = 1503 OR (STAYTYPE = 5 AND STAYNR = 60));

ALTER TABLE BUSINESSUNIT ADD COLUMN IF NOT EXISTS REGION_ID NUMBER(19);
UPDATE BUSINESSUNIT SET DIVISION_ID = 1 WHERE BUSINESSUNIT_ID = 1 AND DIVISION_ID IS NULL;
UPDATE BUSINESSUNIT SET REGION_ID = 1 WHERE BUSINESSUNIT_ID = 1 AND REGION_ID IS NULL;

-- straight even return statuses (type SR): 10 outstanding, 20 processed, 30 cancelled
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1741, 'SR', '10', 'Outstanding', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1741 OR (STATUSTYPE = 'SR' AND CODE = '10'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1742, 'SR', '20', 'Processed', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1742 OR (STATUSTYPE = 'SR' AND CODE = '20'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1743, 'SR', '30', 'Cancelled', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1743 OR (STATUSTYPE = 'SR' AND CODE = '30'));

-- ST 2: the status of a generated statement
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1112, 'ST', '2', 'Generated', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1112 OR (STATUSTYPE = 'ST' AND CODE = '2'));

-- DATABASESCRIPTCUSTOMER (PDDatabaseScriptCustomer: database scripts run for each invoice of a customer)
CREATE TABLE IF NOT EXISTS DATABASESCRIPTCUSTOMER (DATABASESCRIPTCUSTOMER_ID NUMBER(19) PRIMARY KEY);
ALTER TABLE DATABASESCRIPTCUSTOMER ADD COLUMN IF NOT EXISTS DATABASESCRIPT_ID NUMBER(19);
ALTER TABLE DATABASESCRIPTCUSTOMER ADD COLUMN IF NOT EXISTS CUSTOMER_ID NUMBER(19);
ALTER TABLE DATABASESCRIPTCUSTOMER ADD COLUMN IF NOT EXISTS SYSTEMUSER_ID NUMBER(19);
ALTER TABLE DATABASESCRIPTCUSTOMER ADD COLUMN IF NOT EXISTS TIMESTAMP TIMESTAMP;
CREATE SEQUENCE IF NOT EXISTS SEQ_DATABASESCRIPTCUSTOMER START WITH 1000;

INSERT INTO STAY (STAY_ID, STAYTYPE, STAYNR, CODE, FACTORYDESCRIPTION, INCLUDEDRAGINBATCH, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1345, 3, 45, '45', 'In deposit', 'N', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STAY WHERE STAY_ID = 1345 OR (STAYTYPE = 3 AND STAYNR = 45));
INSERT INTO STAY (STAY_ID, STAYTYPE, STAYNR, CODE, FACTORYDESCRIPTION, INCLUDEDRAGINBATCH, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1346, 3, 46, '46', 'In transit', 'N', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STAY WHERE STAY_ID = 1346 OR (STAYTYPE = 3 AND STAYNR = 46));

-- packs are added to a shipment list from their assembled (3/30) or sterilized (3/40) stay, and not when
-- cancelled (OR status 60); a new pack is generated (OR status 10)
INSERT INTO STAY (STAY_ID, STAYTYPE, STAYNR, CODE, FACTORYDESCRIPTION, INCLUDEDRAGINBATCH, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1330, 3, 30, '30', 'Assembled', 'N', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STAY WHERE STAY_ID = 1330 OR (STAYTYPE = 3 AND STAYNR = 30));
INSERT INTO STAY (STAY_ID, STAYTYPE, STAYNR, CODE, FACTORYDESCRIPTION, INCLUDEDRAGINBATCH, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1340, 3, 40, '40', 'Sterilized', 'N', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STAY WHERE STAY_ID = 1340 OR (STAYTYPE = 3 AND STAYNR = 40));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1361, 'OR', '10', 'Generated', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1361 OR (STATUSTYPE = 'OR' AND CODE = '10'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1366, 'OR', '60', 'Cancelled', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1366 OR (STATUSTYPE = 'OR' AND CODE = '60'));

-- RB 1 / RB 2: a remit batch in progress / completed
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 5301, 'RB', '1', 'In progress', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 5301 OR (STATUSTYPE = 'RB' AND CODE = '1'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 5302, 'RB', '2', 'Completed', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 5302 OR (STATUSTYPE = 'RB' AND CODE = '2'));

-- STAY: the garment dispenser stays of unique items (type 1) the dispenser import reads
-- (GarmentDispenserInterface.importFromGarmentDispenser: 22 clean, 23 issued, 24 out of the dispenser, 25 soil)
INSERT INTO STAY (STAY_ID, STAYTYPE, STAYNR, CODE, FACTORYDESCRIPTION, INCLUDEDRAGINBATCH, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 15222, 1, 22, '22', 'Clean in garment dispenser', 'N', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STAY WHERE STAY_ID = 15222 OR (STAYTYPE = 1 AND STAYNR = 22));
INSERT INTO STAY (STAY_ID, STAYTYPE, STAYNR, CODE, FACTORYDESCRIPTION, INCLUDEDRAGINBATCH, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 15223, 1, 23, '23', 'Issued by garment dispenser', 'Y', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STAY WHERE STAY_ID = 15223 OR (STAYTYPE = 1 AND STAYNR = 23));
INSERT INTO STAY (STAY_ID, STAYTYPE, STAYNR, CODE, FACTORYDESCRIPTION, INCLUDEDRAGINBATCH, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 15224, 1, 24, '24', 'Out of garment dispenser', 'Y', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STAY WHERE STAY_ID = 15224 OR (STAYTYPE = 1 AND STAYNR = 24));
INSERT INTO STAY (STAY_ID, STAYTYPE, STAYNR, CODE, FACTORYDESCRIPTION, INCLUDEDRAGINBATCH, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 15225, 1, 25, '25', 'Soil in garment dispenser', 'N', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STAY WHERE STAY_ID = 15225 OR (STAYTYPE = 1 AND STAYNR = 25));

-- Settings of plant 1 read by the price update on the anniversary date (process 15,
-- PricesPDHelper.priceUpdateAtAnniversaryDate): no CPI raise, contracts due today.
INSERT INTO SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, "VALUE", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 'CPI_INCREASEPERCENTAGE', 1, 'General', '0', 'F', '0', 'Y', 'N', 'Consumer price index raise (%) of CPI-based contracts at their anniversary', 'Y', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM SYSTEMSETTING WHERE NAME = 'CPI_INCREASEPERCENTAGE' AND PLANT_ID = 1);
INSERT INTO SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, "VALUE", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 'DAYSINADVANCEANNIVUPD', 1, 'General', '0', 'I', '0', 'Y', 'N', 'Days before the anniversary date that the price update runs', 'Y', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM SYSTEMSETTING WHERE NAME = 'DAYSINADVANCEANNIVUPD' AND PLANT_ID = 1);

-- stay 30 of the unique items: scanned in at the plant (the stay of an item made unique)
INSERT INTO STAY (STAY_ID, STAYTYPE, STAYNR, CODE, FACTORYDESCRIPTION, INCLUDEDRAGINBATCH, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1456, 1, 30, '30', 'Inscanned', 'N', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STAY WHERE STAY_ID = 1456 OR (STAYTYPE = 1 AND STAYNR = 30));

-- Packing note status of a special order (type PN, code 5), distinct from pre-packing (05).
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 1390, 'PN', '5', 'Special order', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 1390 OR (STATUSTYPE = 'PN' AND CODE = '5'));

-- WORKSTATION.DELNOTERECORDWEIGHT is a Y/N flag (PDWorkstation writes and reads 'Y'/'N')
ALTER TABLE WORKSTATION ALTER COLUMN DELNOTERECORDWEIGHT SET DATA TYPE VARCHAR2(1);

-- WORKSTATION.WEIGHCHANGEDATE is a Y/N flag too (weights may be changed for another date)
ALTER TABLE WORKSTATION ALTER COLUMN WEIGHCHANGEDATE SET DATA TYPE VARCHAR2(1);

-- Statuses of residential items (UR: 10 in circulation, 20 taken out, 30 ragged) and stay 90 of
-- residential items (dropped without ragging) that taking an item out of circulation reads.
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 9880001, 'UR', '10', 'In circulation', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 9880001 OR (STATUSTYPE = 'UR' AND CODE = '10'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 9880002, 'UR', '20', 'Out of circulation', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 9880002 OR (STATUSTYPE = 'UR' AND CODE = '20'));
INSERT INTO STATUS (STATUS_ID, STATUSTYPE, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 9880003, 'UR', '30', 'Ragged', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STATUS WHERE STATUS_ID = 9880003 OR (STATUSTYPE = 'UR' AND CODE = '30'));
INSERT INTO STAY (STAY_ID, STAYTYPE, STAYNR, CODE, FACTORYDESCRIPTION, INCLUDEDRAGINBATCH, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 9880001, 5, 90, '90', 'Dropped', 'N', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STAY WHERE STAY_ID = 9880001 OR (STAYTYPE = 5 AND STAYNR = 90));

-- DeliveryMgr.addAverageOrders averages over the last DELIVERIESFORAVGDELVAR deliveries
INSERT INTO SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, "VALUE", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 'DELIVERIESFORAVGDELVAR', 1, 'General', '3', 'I', '3', 'Y', 'N', 'Number of last deliveries the average orders are calculated over', 'Y', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM SYSTEMSETTING WHERE NAME = 'DELIVERIESFORAVGDELVAR' AND PLANT_ID = 1);

-- contact notes hold several lines (BillingService.createContactForSoilCount writes date, customer, product, size, method and message)
ALTER TABLE CONTACT ALTER COLUMN CONTACTNOTES SET DATA TYPE VARCHAR2(4000);

-- container stay 10: scanned in at the plant (the exchange cart assistant looks for the container's packing note then)
INSERT INTO STAY (STAY_ID, STAYTYPE, STAYNR, CODE, FACTORYDESCRIPTION, INCLUDEDRAGINBATCH, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 9160001, 2, 10, '10', 'Container scanned in', 'N', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STAY WHERE STAY_ID = 9160001 OR (STAYTYPE = 2 AND STAYNR = 10));

-- container stay 20: scanned out at the customer
INSERT INTO STAY (STAY_ID, STAYTYPE, STAYNR, CODE, FACTORYDESCRIPTION, INCLUDEDRAGINBATCH, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 9160002, 2, 20, '20', 'Container at customer', 'N', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM STAY WHERE STAY_ID = 9160002 OR (STAYTYPE = 2 AND STAYNR = 20));

RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-applicationaccess.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-plant.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-product.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-customer.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-contract.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-garment.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-ors.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-delivery.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-scan.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-pwb.sql';
RUNSCRIPT FROM 'classpath:obvatia/db/h2-schema-billing.sql';
