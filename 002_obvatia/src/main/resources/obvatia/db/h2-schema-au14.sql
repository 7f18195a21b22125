-- Tables, columns and rows that the job audit needs (au14)
-- the client excess amount invoice (PDCustomer.getInvoicesPerCustomerForClientExcessAmount) names the customer of an excess amount so
ALTER TABLE INVOICELINEEXCESSAMOUNT ADD COLUMN IF NOT EXISTS INVOICECUSTOMER_LINK_ID NUMBER(19);
-- the frequency of direct invoices (new InvoiceFrequency(0) in the direct generators, ExportInvoicesToStralfors reads number 0)
MERGE INTO INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER, FACTORYDESCRIPTION, DEFAULTFREQUENCY) KEY (INVOICEFREQUENCY_ID) VALUES (0, 0, 'Direct', 'N');
-- the direct EU invoice records who finalized it (PDGenericInvoiceHeader.updateFinalizationSystemUserAndTimestamp)
ALTER TABLE INVOICEHEADER ADD COLUMN IF NOT EXISTS FINALIZATIONSYSTEMUSER_ID NUMBER(19);
ALTER TABLE INVOICEHEADER ADD COLUMN IF NOT EXISTS FINALIZATIONTIMESTAMP TIMESTAMP;
