-- Plant processes of the seventh wave: POS purchase-order export (D-60), Oracle AR customer export (D-41),
-- invoice export (D-55), LCT transaction import (D-96), PDS import (D-81).

-- the string functions of the database schema that the AR customer export calls (PDCustomer)
CREATE ALIAS IF NOT EXISTS STRINGLENGTH FOR 'obvatia.dal.customer.H2CustomerFunctions.stringLength';
CREATE ALIAS IF NOT EXISTS CONCATENATE FOR 'obvatia.dal.customer.H2CustomerFunctions.concatenate';

-- city and county tax authorities of the customers (type 1 city, 2 county) and their tax rates, read by the AR
-- customer export (PDCustomer)
CREATE TABLE IF NOT EXISTS CITYCOUNTY (CITYCOUNTY_ID NUMBER(19) PRIMARY KEY);
ALTER TABLE CITYCOUNTY ADD COLUMN IF NOT EXISTS NAME VARCHAR2(60);
ALTER TABLE CITYCOUNTY ADD COLUMN IF NOT EXISTS TYPE NUMBER(5);
CREATE TABLE IF NOT EXISTS CITYCOUNTYTAXRATE (CITYCOUNTY_ID NUMBER(19), TAXTYPE NUMBER(5));
ALTER TABLE CITYCOUNTYTAXRATE ADD COLUMN IF NOT EXISTS STARTDATETAXRATE DATE;
ALTER TABLE CITYCOUNTYTAXRATE ADD COLUMN IF NOT EXISTS OLDTAXRATE NUMBER(9,4) DEFAULT 0;
ALTER TABLE CITYCOUNTYTAXRATE ADD COLUMN IF NOT EXISTS NEWTAXRATE NUMBER(9,4) DEFAULT 0;

-- the day an invoice went out to the external print export (PDGenericInvoiceHeader.updateInvoiceForStralfors)
ALTER TABLE INVOICEHEADER ADD COLUMN IF NOT EXISTS EXPORTSTRALFORS DATE;
