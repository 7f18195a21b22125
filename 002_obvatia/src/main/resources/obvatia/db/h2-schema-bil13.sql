-- wave 13 (bil13): tables and columns its jobs need
-- finishing methods a client (residential wearer) may get (PDClientFinishingMethod)
CREATE TABLE IF NOT EXISTS CLIENTFINISHINGMETHOD (CLIENT_ID NUMBER(19), FINISHINGMETHOD_ID NUMBER(19), SYSTEMUSER_ID NUMBER(19), TIMESTAMP TIMESTAMP);
-- the client part of a client invoice is a row of its own (PDGenericInvoiceHeader.getClientInvoiceInfoForExport)
ALTER TABLE INVOICEHEADERCLIENT ADD COLUMN IF NOT EXISTS INVOICEHEADERCLIENT_ID NUMBER(19);
-- the schema's day number of a date (1 Monday ... 7 Sunday), called by the web order SQL (PDWebOrder)
CREATE ALIAS IF NOT EXISTS GETABSDAYNUMBER FOR 'obvatia.dal.customer.H2CustomerFunctions.absDayNumber';
