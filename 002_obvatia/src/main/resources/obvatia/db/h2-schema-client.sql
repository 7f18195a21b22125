-- Desktop client (client): tables the client's scan screens reach on the server.

-- UNIQUEIDCONFIGURATION
-- from: PDUniqueIdConfiguration (ConfigurationMgr.getAllUniqueIdConfigurations for ABSScanSettings)
CREATE TABLE IF NOT EXISTS UNIQUEIDCONFIGURATION (
    UNIQUEIDCONFIGURATION_ID         NUMBER(19),
    BUSINESSUNIT_ID                  NUMBER(19),
    PACKAGETYPE                      NUMBER(10),
    TYPE                             NUMBER(10),
    LENGTH                           NUMBER(10),
    MINIMUMRANGE                     VARCHAR2(60),
    MAXIMUMRANGE                     VARCHAR2(60),
    PRIMARYID                        VARCHAR2(1),
    PURCHASEPRICE                    NUMBER,
    SUPPLIER_ID                      NUMBER(19),
    CURRENCY_ID                      NUMBER(19),
    GENERATEIDCODES                  VARCHAR2(1),
    IDCODEFORMAT                     NUMBER(10),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_UNIQUEIDCONFIGURATION PRIMARY KEY (UNIQUEIDCONFIGURATION_ID)
);
CREATE SEQUENCE IF NOT EXISTS SEQ_UNIQUEIDCONFIGURATION START WITH 1;

-- SUPPLIER
-- from: PDUniqueIdConfiguration (joined for supplier number and name), PDSupplier (column names)
CREATE TABLE IF NOT EXISTS SUPPLIER (
    SUPPLIER_ID                      NUMBER(19),
    SUPPLIERNUMBER                   NUMBER(10),
    NAME                             VARCHAR2(255),
    SUPPLIERTYPE                     NUMBER(10),
    DATEACTIVE                       DATE,
    DATEINACTIVE                     DATE,
    CURRENCY_ID                      NUMBER(19),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP,
    CONSTRAINT PK_SUPPLIER PRIMARY KEY (SUPPLIER_ID)
);

-- CURRENCY: the code joined by PDUniqueIdConfiguration
CREATE TABLE IF NOT EXISTS CURRENCY (CURRENCY_ID NUMBER(19) PRIMARY KEY);
ALTER TABLE CURRENCY ADD COLUMN IF NOT EXISTS CODE VARCHAR2(10);
