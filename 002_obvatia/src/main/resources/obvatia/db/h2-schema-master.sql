-- Tables of the plant, product, customer and contract parts (H2 in Oracle mode).

-- DISTRICT
-- from: PDDistrictPlant (the district: code and description)
CREATE TABLE IF NOT EXISTS DISTRICT (
    DISTRICT_ID                      NUMBER(19),
    CODE                             VARCHAR2(30),
    DESCRIPTION                      VARCHAR2(100),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_DISTRICT PRIMARY KEY (DISTRICT_ID),
    CONSTRAINT UK_DISTRICT_CODE UNIQUE (CODE)
);
CREATE SEQUENCE IF NOT EXISTS SEQ_DISTRICT START WITH 1;

-- DISTRICTPLANT
-- from: PDDistrictPlant, PDRouteControl (district of a plant with its responsible employee)
CREATE TABLE IF NOT EXISTS DISTRICTPLANT (
    DISTRICT_ID                      NUMBER(19),
    PLANT_ID                         NUMBER(19),
    EMPLOYEE_ID                      NUMBER(19),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_DISTRICTPLANT PRIMARY KEY (DISTRICT_ID, PLANT_ID)
);

-- BUSINESSUNITACTIVITIES
-- from: PDBusinessUnitActivities, PDBusinessUnit.removeBusinessUnitActivities, PDProduct
CREATE TABLE IF NOT EXISTS BUSINESSUNITACTIVITIES (
    BUSINESSUNIT_ID                  NUMBER(19),
    ACTIVITY_ID                      NUMBER(19),
    INVOICEDBYBUSINESSUNIT_ID        NUMBER(19),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_BUSINESSUNITACTIVITIES PRIMARY KEY (BUSINESSUNIT_ID, ACTIVITY_ID)
);

-- FINISHINGMETHOD, FINISHINGMETHOD_DESC
-- from: PDProductFinishingMethod, PricesPDHelper (finishing methods with their description per language)
CREATE TABLE IF NOT EXISTS FINISHINGMETHOD (
    FINISHINGMETHOD_ID               NUMBER(19),
    CODE                             VARCHAR2(30),
    ACTIVE                           VARCHAR2(1) DEFAULT 'Y',
    PRICEFACTOR                      NUMBER(10),
    WASHTYPE                         NUMBER(5),
    CHIPPED                          VARCHAR2(1) DEFAULT 'N',
    PRINTSTICKERATOUTSCAN            VARCHAR2(1) DEFAULT 'N',
    CREDITFOAPALCODE                 VARCHAR2(60),
    SORTADDRESS                      VARCHAR2(60),
    COLOR                            VARCHAR2(30),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_FINISHINGMETHOD PRIMARY KEY (FINISHINGMETHOD_ID)
);
CREATE SEQUENCE IF NOT EXISTS SEQ_FINISHINGMETHOD START WITH 1;
CREATE TABLE IF NOT EXISTS FINISHINGMETHOD_DESC (
    FINISHINGMETHOD_ID               NUMBER(19),
    LANGUAGE_ID                      NUMBER(19),
    DESCRIPTION                      VARCHAR2(255),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_FINISHINGMETHOD_DESC PRIMARY KEY (FINISHINGMETHOD_ID, LANGUAGE_ID)
);

-- PRODUCTFINISHINGMETHOD
-- from: PDProductFinishingMethod, PDProductListPerCustomer (finishing methods of a product, STANDARD = 'Y' the default one)
CREATE TABLE IF NOT EXISTS PRODUCTFINISHINGMETHOD (
    PRODUCT_ID                       NUMBER(19),
    FINISHINGMETHOD_ID               NUMBER(19),
    STANDARD                         VARCHAR2(1) DEFAULT 'N',
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_PRODUCTFINISHINGMETHOD PRIMARY KEY (PRODUCT_ID, FINISHINGMETHOD_ID)
);

-- PRODUCTFINISHINGMETHODCHARGE
-- from: PDProductFinishingMethod.loadRelatedSpecialCharges, PDClientDeliveryNote (special charges of a finishing method of a product)
CREATE TABLE IF NOT EXISTS PRODUCTFINISHINGMETHODCHARGE (
    PRODUCT_ID                       NUMBER(19),
    FINISHINGMETHOD_ID               NUMBER(19),
    SIZEDEFINITION_ID                NUMBER(19),
    SPECIALCHARGE_ID                 NUMBER(19),
    DELIVERYPERPIECERENT             VARCHAR2(1) DEFAULT 'N',
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP
);

-- SIZEDEFINITION (columns read by PDProductSize.loadAll), SIZEDEFINITION_DESC
ALTER TABLE SIZEDEFINITION ADD COLUMN IF NOT EXISTS UNFINISHEDLENGTH VARCHAR2(1) DEFAULT 'N';
ALTER TABLE SIZEDEFINITION ADD COLUMN IF NOT EXISTS LEGACYSIZECODE VARCHAR2(30);
ALTER TABLE SIZEDEFINITION ADD COLUMN IF NOT EXISTS WIDTH VARCHAR2(30);
ALTER TABLE SIZEDEFINITION ADD COLUMN IF NOT EXISTS LENGTH VARCHAR2(30);
ALTER TABLE SIZEDEFINITION ADD COLUMN IF NOT EXISTS USEDFOREMBLEM VARCHAR2(1) DEFAULT 'N';
ALTER TABLE SIZEDEFINITION ADD COLUMN IF NOT EXISTS SIZEBILLINGGROUP_ID NUMBER(19);
ALTER TABLE SIZEDEFINITION ADD COLUMN IF NOT EXISTS SIZEGROUPINGCODE_ID NUMBER(19);
CREATE TABLE IF NOT EXISTS SIZEDEFINITION_DESC (
    SIZEDEFINITION_ID                NUMBER(19),
    LANGUAGE_ID                      NUMBER(19),
    DESCRIPTION                      VARCHAR2(255),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_SIZEDEFINITION_DESC PRIMARY KEY (SIZEDEFINITION_ID, LANGUAGE_ID)
);

-- PROVISIONGROUP
-- from: PDProvisionGroup
CREATE TABLE IF NOT EXISTS PROVISIONGROUP (
    PROVISIONGROUP_ID                NUMBER(19),
    CODE                             VARCHAR2(30),
    DESCRIPTION                      VARCHAR2(255),
    ACTIVE                           VARCHAR2(1) DEFAULT 'Y',
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_PROVISIONGROUP PRIMARY KEY (PROVISIONGROUP_ID)
);
CREATE SEQUENCE IF NOT EXISTS SEQ_PROVISIONGROUP START WITH 1;

-- SIZEBILLINGGROUP
-- from: PDSizeBillingGroup
CREATE TABLE IF NOT EXISTS SIZEBILLINGGROUP (
    SIZEBILLINGGROUP_ID              NUMBER(19),
    CODE                             VARCHAR2(30),
    DESCRIPTION                      VARCHAR2(255),
    STANDARD                         VARCHAR2(1) DEFAULT 'N',
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_SIZEBILLINGGROUP PRIMARY KEY (SIZEBILLINGGROUP_ID)
);
CREATE SEQUENCE IF NOT EXISTS SEQ_SIZEBILLINGGROUP START WITH 1;

-- PRODUCTSIZE
-- from: PDProductSize (sizes of a product)
CREATE TABLE IF NOT EXISTS PRODUCTSIZE (
    PRODUCT_ID                       NUMBER(19),
    SIZEDEFINITION_ID                NUMBER(19),
    SEQUENCENUMBER                   NUMBER(5),
    SPECIALSIZE                      VARCHAR2(1) DEFAULT 'N',
    PACKINGAMOUNT                    NUMBER(10),
    THEORETICALWEIGHT                NUMBER,
    PROVISIONGROUP_ID                NUMBER(19),
    LEGACYCODE                       VARCHAR2(60),
    SQUAREMETERS                     NUMBER,
    DEFAULTSTOCKROOM_ID              NUMBER(19),
    FIXEDSTOCKROOM                   VARCHAR2(1) DEFAULT 'N',
    STANDARDLENGTH                   NUMBER,
    MAXCARTQTY                       NUMBER(10),
    EXECUTEDBY                       NUMBER(5),
    ACTIVE                           VARCHAR2(1) DEFAULT 'Y',
    SIZEBILLINGGROUP_ID              NUMBER(19),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_PRODUCTSIZE PRIMARY KEY (PRODUCT_ID, SIZEDEFINITION_ID)
);

-- CUSTOMERBILLINGCOMMENT
-- from: PDCustomerBillingComment (invoice and statement comments of a customer, one per type)
CREATE TABLE IF NOT EXISTS CUSTOMERBILLINGCOMMENT (
    CUSTOMER_ID                      NUMBER(19),
    TYPE                             NUMBER(5),
    ENDDATE                          DATE,
    STARTDATE                        DATE,
    DESCRIPTION                      VARCHAR2(2000),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_CUSTOMERBILLINGCOMMENT PRIMARY KEY (CUSTOMER_ID, TYPE)
);

-- CONTRACT
-- from: PDContract (contracts with their dates, sales people, price index and status)
CREATE TABLE IF NOT EXISTS CONTRACT (
    CONTRACT_ID                      NUMBER(19),
    CODE                             VARCHAR2(30),
    DESCRIPTION                      VARCHAR2(255),
    CONTRACTTYPE_ID                  NUMBER(19),
    USERGROUP_ID                     NUMBER(19),
    CONTRACTDOCUMENT                 VARCHAR2(255),
    SALESEMPLOYEE_ID                 NUMBER(19),
    COMMISIONPAYABLESALES            VARCHAR2(1),
    ACCOUNTMANAGER_ID                NUMBER(19),
    COMMISIONPAYABLEACCMGR           VARCHAR2(1),
    CUSTOMER_LINK_ID                 NUMBER(19),
    OWNER                            VARCHAR2(100),
    ADDRESS_ID                       NUMBER(19),
    COUNTRY_ID                       NUMBER(19),
    CVRNUMBER                        VARCHAR2(60),
    PHONENUMBER                      VARCHAR2(40),
    SIGNDATE                         DATE,
    STARTDATE                        DATE,
    ENDDATE                          DATE,
    DURATION                         NUMBER(5),
    TERMOFNOTICE                     NUMBER(5),
    TERMINATIONDATE                  DATE,
    RENEGOTIATIONDATE                DATE,
    WARNPRICEINCREASE                VARCHAR2(1),
    WARNDAYSPRICEINCREASE            NUMBER(5),
    AUTEXTENSIONPERIOD               NUMBER(5),
    CONTACTPERSON_ID                 NUMBER(19),
    CONTACTPERSONNAME                VARCHAR2(100),
    GAINREASON_ID                    NUMBER(19),
    GAINCOMPETITOR_ID                NUMBER(19),
    LOSTREASON_ID                    NUMBER(19),
    LOSTCOMPETITOR_ID                NUMBER(19),
    STARTDATEPRICEINCREASE           DATE,
    UPDATEEVERY                      NUMBER(5),
    PREVIOUSPRICEINCREASE            DATE,
    NEXTSCHEDULEPRICEINCREASE        DATE,
    AGREEDPRICEINDEX_ID              NUMBER(19),
    NOTAGREEDPRICEINDEX_ID           NUMBER(19),
    ALLOWNOTAGREEDPRICELISTS         VARCHAR2(1),
    PURCHASEORDER                    VARCHAR2(60),
    PURCHASEORDERVALUE               NUMBER,
    PURCHASEORDEREXPIRATIONDATE      DATE,
    ESTIMATEDWEEKLYSALES             NUMBER,
    REMARK                           VARCHAR2(2000),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    STATUS_ID                        NUMBER(19),
    CATEGORY                         NUMBER(5),
    MASTERAGREEMENT_ID               NUMBER(19),
    CURRENCY_ID                      NUMBER(19),
    EMAIL                            VARCHAR2(255),
    TRANSACTIONTYPE_ID               NUMBER(19),
    COMPLIANCYTEMPLATE_ID            NUMBER(19),
    GARMENTSCONTRACT                 NUMBER(5),
    ALLOWNONCONTRACTPRODUCTS         VARCHAR2(1),
    USEPRODSIZESURCHARGEPRICING      VARCHAR2(1),
    SALESLEADEMPLOYEE_ID             NUMBER(19),
    SALESEMPLOYEE2_ID                NUMBER(19),
    SALESEMPLOYEE1PERCENTAGE         NUMBER,
    SALESEMPLOYEE2PERCENTAGE         NUMBER,
    PURCHASEORDERTYPE                NUMBER(5),
    ALLOWNONCONTRACTEMBTEMP          VARCHAR2(1),
    ALLOWNONCONTRACTWEARERFUNC       VARCHAR2(1),
    BRANDED                          VARCHAR2(1),
    QUANTITYMANAGEMENT               VARCHAR2(1),
    CONTRACTDOCUMENTURL              VARCHAR2(1000),
    CONSTRAINT PK_CONTRACT PRIMARY KEY (CONTRACT_ID),
    CONSTRAINT UK_CONTRACT_CODE UNIQUE (CODE)
);
CREATE SEQUENCE IF NOT EXISTS SEQ_CONTRACT START WITH 1;

-- GENERALPRICELIST
-- from: PDGeneralPriceList (price lists; AUTHORISED_ID and AUTHORISEDTIMESTAMP record the ratification)
CREATE TABLE IF NOT EXISTS GENERALPRICELIST (
    GENERALPRICELIST_ID              NUMBER(19),
    PRICETYPE                        NUMBER(5),
    CODE                             VARCHAR2(30),
    DESCRIPTION                      VARCHAR2(255),
    ACTIVE                           VARCHAR2(1),
    AUTOPRICEUPDATE                  VARCHAR2(1),
    PRICEINDEXCODE                   VARCHAR2(30),
    CURRENCY_ID                      NUMBER(19),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    USAGE                            NUMBER(5),
    USERGROUP_ID                     NUMBER(19),
    AUTHORISED_ID                    NUMBER(19),
    AUTHORISEDTIMESTAMP              TIMESTAMP,
    CHAIN_ID                         NUMBER(19),
    PRICEUPDATELOCKDATE              DATE,
    SALESVOLUMEPRICE                 VARCHAR2(1),
    DEFAULTPRICELIST                 VARCHAR2(1),
    CONSTRAINT PK_GENERALPRICELIST PRIMARY KEY (GENERALPRICELIST_ID),
    CONSTRAINT UK_GENERALPRICELIST_CODE UNIQUE (PRICETYPE, CODE)
);
CREATE SEQUENCE IF NOT EXISTS SEQ_GENERALPRICELIST START WITH 1;

-- CONTRACTPRICELIST
-- from: PDContractPriceList, PDContract.endContractPriceList (price lists of a contract)
CREATE TABLE IF NOT EXISTS CONTRACTPRICELIST (
    CONTRACTPRICELIST_ID             NUMBER(19),
    CONTRACT_ID                      NUMBER(19),
    GENERALPRICELIST_ID              NUMBER(19),
    STARTDATE                        DATE,
    ENDDATE                          DATE,
    AGREED                           VARCHAR2(1),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    PRIORITY                         NUMBER(5),
    PRICETYPE                        NUMBER(5),
    CONSTRAINT PK_CONTRACTPRICELIST PRIMARY KEY (CONTRACTPRICELIST_ID)
);
CREATE SEQUENCE IF NOT EXISTS SEQ_CONTRACTPRICELIST START WITH 1;

-- CONTRACTCUSTOMER
-- from: PDContractCustomer, PDContract.endContractCustomers (customers of a contract)
CREATE TABLE IF NOT EXISTS CONTRACTCUSTOMER (
    CONTRACTCUSTOMER_ID              NUMBER(19),
    CONTRACT_ID                      NUMBER(19),
    CUSTOMER_LINK_ID                 NUMBER(19),
    STARTDATE                        DATE,
    ENDDATE                          DATE,
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    PURCHASEORDERNUMBER              VARCHAR2(60),
    PURCHASEORDERVALUE               NUMBER,
    EXPIRATIONDATE                   DATE,
    POSTARTDATE                      DATE,
    INSTALLDATE                      DATE,
    WEARERQTYCONTROL                 VARCHAR2(1),
    CPLQTYCONTROL                    VARCHAR2(1),
    CONSTRAINT PK_CONTRACTCUSTOMER PRIMARY KEY (CONTRACTCUSTOMER_ID)
);
CREATE SEQUENCE IF NOT EXISTS SEQ_CONTRACTCUSTOMER START WITH 1;

-- CONTRACTAMENDMENT
-- from: PDContractAmendment, PDContract.endContractAmendments
CREATE TABLE IF NOT EXISTS CONTRACTAMENDMENT (
    CONTRACTAMENDMENT_ID             NUMBER(19),
    CONTRACT_ID                      NUMBER(19),
    AMENDMENTTYPE_ID                 NUMBER(19),
    DESCRIPTION                      VARCHAR2(2000),
    DATEACTIVE                       DATE,
    DATEINACTIVE                     DATE,
    CONTRACTDOCUMENT                 VARCHAR2(255),
    CONTRACTDOCUMENTURL              VARCHAR2(1000),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_CONTRACTAMENDMENT PRIMARY KEY (CONTRACTAMENDMENT_ID)
);
CREATE SEQUENCE IF NOT EXISTS SEQ_CONTRACTAMENDMENT START WITH 1;

-- PRICELISTPERCUSTOMER
-- from: PDContract.endPriceListPerCustomers, PricesPDHelper (price lists of a customer)
CREATE TABLE IF NOT EXISTS PRICELISTPERCUSTOMER (
    PRICELISTPERCUSTOMER_ID          NUMBER(19),
    CUSTOMER_ID                      NUMBER(19),
    GENERALPRICELIST_ID              NUMBER(19),
    PRICETYPE                        NUMBER(5),
    PRIORITY                         NUMBER(5),
    DATEACTIVE                       DATE,
    DATEINACTIVE                     DATE,
    PRICEINDEXCODE                   VARCHAR2(30),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_PRICELISTPERCUSTOMER PRIMARY KEY (PRICELISTPERCUSTOMER_ID)
);
CREATE SEQUENCE IF NOT EXISTS SEQ_PRICELISTPERCUSTOMER START WITH 1;

-- CONTRACTATTRIBUTE, COMPLIANCYGROUPATTRIBUTES
-- from: PDContractAttribute, PDCompliancyGroupAttributes (attributes given to every new contract)
CREATE TABLE IF NOT EXISTS CONTRACTATTRIBUTE (
    CONTRACTATTRIBUTE_ID             NUMBER(19),
    GROUPNUMBER                      NUMBER(5),
    SEQUENCENUMBER                   NUMBER(5),
    FACTORYNAME                      VARCHAR2(100),
    INTERNALNAME                     VARCHAR2(100),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    NOVALUERULE                      NUMBER(5),
    CONSTRAINT PK_CONTRACTATTRIBUTE PRIMARY KEY (CONTRACTATTRIBUTE_ID)
);
CREATE TABLE IF NOT EXISTS COMPLIANCYGROUPATTRIBUTES (
    CONTRACT_ID                      NUMBER(19),
    CONTRACTATTRIBUTE_ID             NUMBER(19),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP
);

-- CURRENCY (code read by the price ratification queries)
ALTER TABLE CURRENCY ADD COLUMN IF NOT EXISTS CODE VARCHAR2(30);

-- GENERALWASHPRICE
-- from: PDGeneralPriceList (ratification), PricesPDHelper (wash prices of a general price list).
-- A price waiting for ratification has STARTDATE on the maximum date and its own start date in
-- RATIFICATIONSTARTDATE; two prices of the same key may not start on the same date.
CREATE TABLE IF NOT EXISTS GENERALWASHPRICE (
    GENERALWASHPRICE_ID              NUMBER(19),
    GENERALPRICELIST_ID              NUMBER(19),
    PRODUCT_ID                       NUMBER(19),
    SIZEDEFINITION_ID                NUMBER(19),
    FINISHINGMETHOD_ID               NUMBER(19),
    PRICETYPE                        NUMBER(5),
    PRICE                            NUMBER,
    STARTDATE                        DATE,
    ENDDATE                          DATE,
    PRIORITY                         NUMBER(5),
    VOLUME                           NUMBER,
    RATIFICATIONSTARTDATE            DATE,
    CREATIONUSER_ID                  NUMBER(19),
    CREATIONTIMESTAMP                TIMESTAMP,
    RATIFICATIONUSER_ID              NUMBER(19),
    RATIFICATIONTIMESTAMP            TIMESTAMP,
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_GENERALWASHPRICE PRIMARY KEY (GENERALWASHPRICE_ID),
    CONSTRAINT UK_GENERALWASHPRICE UNIQUE (GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, PRICETYPE, STARTDATE)
);
CREATE SEQUENCE IF NOT EXISTS SEQ_GENERALWASHPRICE START WITH 1;

-- CUSTOMER (the customer number the imports look customers up by)
ALTER TABLE CUSTOMER ADD COLUMN IF NOT EXISTS CUSTOMERNUMBER NUMBER(19);
ALTER TABLE CUSTOMER ADD COLUMN IF NOT EXISTS NAME VARCHAR2(100);

-- IMPDIRPWBASSIGN: folder of the product-assignment import file PWBIMP.CSV (set per installation)
INSERT INTO SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, "VALUE", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)
    SELECT 'IMPDIRPWBASSIGN', 1, 'Import', '', 'S', '', 'Y', 'N', 'Folder of the product assignment import file PWBIMP.CSV', 'Y', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM SYSTEMSETTING WHERE NAME = 'IMPDIRPWBASSIGN' AND PLANT_ID = 1);

-- BUPREWASHDAYSDEFINITION
-- from: PDBUPreWashDaysDefinition, PDBusinessUnit.getPrewashDays (pre-wash days per weekday of a business unit from a start date on)
CREATE TABLE IF NOT EXISTS BUPREWASHDAYSDEFINITION (
    BUPREWASHDAYSDEFINITION_ID       NUMBER(19),
    BUSINESSUNIT_ID                  NUMBER(19),
    STARTDATE                        DATE,
    PREWASH_DAY1                     NUMBER(5),
    PREWASH_DAY2                     NUMBER(5),
    PREWASH_DAY3                     NUMBER(5),
    PREWASH_DAY4                     NUMBER(5),
    PREWASH_DAY5                     NUMBER(5),
    PREWASH_DAY6                     NUMBER(5),
    PREWASH_DAY7                     NUMBER(5),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_BUPREWASHDAYSDEFINITION PRIMARY KEY (BUPREWASHDAYSDEFINITION_ID),
    CONSTRAINT UK_BUPREWASHDAYSDEFINITION UNIQUE (BUSINESSUNIT_ID, STARTDATE)
);
CREATE SEQUENCE IF NOT EXISTS SEQ_BUPREWASHDAYSDEFINITION START WITH 1;

-- BUSINESSUNITORDERINGCUSTOMER
-- from: PDBusinessUnitOrderingCustomer (customers that may order from a business unit)
CREATE TABLE IF NOT EXISTS BUSINESSUNITORDERINGCUSTOMER (
    BUSINESSUNITORDERINGCUSTOMER_ID  NUMBER(19),
    BUSINESSUNIT_ID                  NUMBER(19),
    CUSTOMER_ID                      NUMBER(19),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_BUSINESSUNITORDERINGCUSTOMER PRIMARY KEY (BUSINESSUNITORDERINGCUSTOMER_ID),
    CONSTRAINT UK_BUSINESSUNITORDERINGCUSTOMER UNIQUE (BUSINESSUNIT_ID, CUSTOMER_ID)
);
CREATE SEQUENCE IF NOT EXISTS SEQ_BUSINESSUNITORDERINGCUSTOMER START WITH 1;

-- EMPLOYEEFUNCTION, EMPLOYEEFUNCTIONDIALOG
-- from: PDEmployeeFunction, PDEmployeeFunctionDialogs (dialogs an employee function may use)
CREATE TABLE IF NOT EXISTS EMPLOYEEFUNCTION (
    EMPLOYEEFUNCTION_ID              NUMBER(19),
    CODE                             VARCHAR2(30),
    DESCRIPTION                      VARCHAR2(255),
    ACTIVE                           VARCHAR2(1) DEFAULT 'Y',
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_EMPLOYEEFUNCTION PRIMARY KEY (EMPLOYEEFUNCTION_ID)
);
CREATE SEQUENCE IF NOT EXISTS SEQ_EMPLOYEEFUNCTION START WITH 1;
CREATE TABLE IF NOT EXISTS EMPLOYEEFUNCTIONDIALOG (
    EMPLOYEEFUNCTION_ID              NUMBER(19),
    DIALOG_ID                        NUMBER(19),
    SELECTABLE                       VARCHAR2(1) DEFAULT 'Y',
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_EMPLOYEEFUNCTIONDIALOG PRIMARY KEY (EMPLOYEEFUNCTION_ID, DIALOG_ID)
);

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

-- NONBUSINESSDAY
-- from: PDCustomer.isCustomerDeliveredOnDate, PDRouteControl (days a plant, customer, department or
-- stock room is closed; CLOSESTATUS 1 or 2 closed for deliveries, 4 closed for orders only)
CREATE TABLE IF NOT EXISTS NONBUSINESSDAY (
    NONBUSINESSDAY_ID                NUMBER(19),
    NONBUSINESSDAY                   DATE,
    PLANT_ID                         NUMBER(19),
    CUSTOMER_ID                      NUMBER(19),
    DEPARTMENT_ID                    NUMBER(19),
    STOCKROOM_ID                     NUMBER(19),
    CLOSESTATUS                      NUMBER(5),
    DESCRIPTION                      VARCHAR2(255),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_NONBUSINESSDAY PRIMARY KEY (NONBUSINESSDAY_ID)
);
CREATE SEQUENCE IF NOT EXISTS SEQ_NONBUSINESSDAY START WITH 1;

-- CONTRACTPURCHASEORDER, CONTRACTPOCUSTOMER, CONTRACTPOINVOICELINETYPE
-- from: PDContractPurchaseOrder, PDContractPOCustomer (purchase orders of a contract, the contract
-- customers they are used for and the invoice line types they cover)
CREATE TABLE IF NOT EXISTS CONTRACTPURCHASEORDER (
    CONTRACTPURCHASEORDER_ID         NUMBER(19),
    CONTRACT_ID                      NUMBER(19),
    PURCHASEORDERNUMBER              VARCHAR2(60),
    STARTDATE                        DATE,
    EXPIRATIONDATE                   DATE,
    "VALUE"                          NUMBER,
    INVOICEDAMOUNT                   NUMBER,
    WARNPERCENTAGE                   NUMBER,
    WARNDAYS                         NUMBER(10),
    CLOSEACTION                      NUMBER(5),
    MAXPERCENTAGE                    NUMBER,
    INVOICELINETYPESPERPO            VARCHAR2(1),
    BUSINESSUNIT_ID                  NUMBER(19),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    SINGLECUSTOMERPO                 VARCHAR2(1),
    CONSTRAINT PK_CONTRACTPURCHASEORDER PRIMARY KEY (CONTRACTPURCHASEORDER_ID)
);
CREATE SEQUENCE IF NOT EXISTS SEQ_CONTRACTPURCHASEORDER START WITH 1;
CREATE TABLE IF NOT EXISTS CONTRACTPOCUSTOMER (
    CONTRACTPURCHASEORDER_ID         NUMBER(19),
    CONTRACTCUSTOMER_ID              NUMBER(19),
    STARTDATE                        DATE,
    ENDDATE                          DATE,
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_CONTRACTPOCUSTOMER PRIMARY KEY (CONTRACTPURCHASEORDER_ID, CONTRACTCUSTOMER_ID, STARTDATE)
);
CREATE TABLE IF NOT EXISTS CONTRACTPOINVOICELINETYPE (
    CONTRACTPURCHASEORDER_ID         NUMBER(19),
    INVOICELINETYPE_ID               NUMBER(19),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_CONTRACTPOINVOICELINETYPE PRIMARY KEY (CONTRACTPURCHASEORDER_ID, INVOICELINETYPE_ID)
);
