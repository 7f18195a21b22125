-- Plant set-up and configuration (G21, G4).

-- Signal lights set of a workstation with its components (position lit on an event) and the
-- flags that light a component (PDWorkstation.getCollection, getSignalsComponentsPerWS)
CREATE TABLE IF NOT EXISTS SIGNALLIGHTSSET (
    SIGNALLIGHTSSET_ID               NUMBER(19) PRIMARY KEY,
    CODE                             VARCHAR2(30),
    DESCRIPTION                      VARCHAR2(255),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP
);
CREATE TABLE IF NOT EXISTS SIGNALLIGHTSSETCOMPONENT (
    SIGNALLIGHTSSETCOMPONENT_ID      NUMBER(19) PRIMARY KEY,
    SIGNALLIGHTSSET_ID               NUMBER(19),
    POSITION                         NUMBER(5),
    EVENT                            NUMBER(10),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP
);
CREATE TABLE IF NOT EXISTS SIGNALLIGHTSSETCOMPONENTFLAG (
    SIGNALLIGHTSSETCOMPONENT_ID      NUMBER(19),
    FLAG_ID                          NUMBER(19),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP
);

-- Service teams of a plant (PDServiceTeam)
ALTER TABLE SERVICETEAM ADD COLUMN IF NOT EXISTS SORTADDRESS VARCHAR2(60);
ALTER TABLE SERVICETEAM ADD COLUMN IF NOT EXISTS PLANT_ID NUMBER(19);
ALTER TABLE SERVICETEAM ADD COLUMN IF NOT EXISTS SYSTEMUSER_ID NUMBER(19);
ALTER TABLE SERVICETEAM ADD COLUMN IF NOT EXISTS TIMESTAMP TIMESTAMP;

-- Companies of a plant (PDPlantCompany)
CREATE TABLE IF NOT EXISTS PLANTCOMPANY (
    PLANTCOMPANY_ID                  NUMBER(19) PRIMARY KEY,
    PLANT_ID                         NUMBER(19),
    CODE                             VARCHAR2(30),
    NAME                             VARCHAR2(255),
    ADDRESS_ID                       NUMBER(19),
    COUNTRY_ID                       NUMBER(19),
    PHONE                            VARCHAR2(60),
    FAX                              VARCHAR2(60),
    EMAIL                            VARCHAR2(255),
    VATNUMBER                        VARCHAR2(60),
    ACTIVE                           VARCHAR2(1),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP
);
CREATE SEQUENCE IF NOT EXISTS SEQ_PLANTCOMPANY START WITH 1;

-- Residential items, batches and client delivery notes (G24).
-- Colours of the residential batches (PDBatchColor; PDBatch loads a batch joined with its colour)
CREATE TABLE IF NOT EXISTS BATCHCOLOR (
    BATCHCOLOR_ID                    NUMBER(19) PRIMARY KEY,
    BATCHCOLORNUMBER                 NUMBER(10),
    DESCRIPTION                      VARCHAR2(255),
    ACTIVE                           VARCHAR2(1),
    SCREENCOLOR                      VARCHAR2(30),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP
);
-- note numbers of the client delivery notes of business unit BU1 (PDClientDeliveryNote.getNoteNumber)
CREATE SEQUENCE IF NOT EXISTS SEQ_CLIENTDELNOTE_BU1 START WITH 1;
-- LTX sorting methods of the customers and the locations of a sort session with the clients sorted
-- into them (PDLTXSortingMethod, PDLTXSortSessionLocation, PDLTXSortSessionLocContents)
CREATE TABLE IF NOT EXISTS LTXSORTINGMETHOD (
    LTXSORTINGMETHOD_ID              NUMBER(19) PRIMARY KEY,
    CODE                             VARCHAR2(30),
    DESCRIPTION                      VARCHAR2(255),
    SORTTYPE                         NUMBER(5),
    LTXSORTINGSCHEME_ID              NUMBER(19),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP
);
CREATE TABLE IF NOT EXISTS LTXSORTSESSIONLOCATION (
    LTXSORTSESSIONLOCATION_ID        NUMBER(19) PRIMARY KEY,
    LTXSORTSESSION_ID                NUMBER(19),
    LTXSORTINGSTATIONLOCATION_ID     NUMBER(19),
    SORTSTRING                       VARCHAR2(255),
    ROWCODE                          VARCHAR2(20),
    POSITIONCODE                     VARCHAR2(20),
    ITEMSINLOCATION                  NUMBER(10),
    STATUS                           NUMBER(5),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP
);
CREATE SEQUENCE IF NOT EXISTS SEQ_LTXSORTSESSIONLOCATION START WITH 1;
CREATE TABLE IF NOT EXISTS LTXSORTSESSIONLOCCONTENTS (
    LTXSORTSESSIONLOCCONTENTS_ID     NUMBER(19) PRIMARY KEY,
    LTXSORTSESSIONLOCATION_ID        NUMBER(19),
    CLIENT_ID                        NUMBER(19),
    CUSTOMERNAME                     VARCHAR2(255),
    CLIENTNUMBER                     NUMBER(19),
    CLIENTSEARCHNAME                 VARCHAR2(255),
    DEPARTMENTNUMBER                 NUMBER(19),
    DEPARTMENTDESCRIPTION            VARCHAR2(255),
    DELIVERYPOINTCODE                VARCHAR2(30),
    ROOM                             VARCHAR2(60),
    CLIENTDELIVERYNOTE_ID            NUMBER(19),
    SYSTEMUSER_ID                    NUMBER(19),
    TIMESTAMP                        TIMESTAMP
);
CREATE SEQUENCE IF NOT EXISTS SEQ_LTXSORTSESSIONLOCCONTENTS START WITH 1;
