-- Part pp6a: plant processes D-94 (Itella letter bundles) and D-117 (PDF archiving).
-- EDI data of an invoice header (shared table: key, then one column a line)
CREATE TABLE IF NOT EXISTS INVOICEHEADEREDIINFO (INVOICEHEADER_ID NUMBER(19) PRIMARY KEY);
ALTER TABLE INVOICEHEADEREDIINFO ADD COLUMN IF NOT EXISTS REQUISITIONNUMBER VARCHAR2(60);
-- the contact person's name printed on the invoice
ALTER TABLE INVOICEHEADER ADD COLUMN IF NOT EXISTS CONTACTPERSONNAME VARCHAR2(255);
-- the archiving flag of an invoice header (D-117 selects 'N' and sets 'Y')
ALTER TABLE INVOICEHEADER ADD COLUMN IF NOT EXISTS PDFARCHIVED VARCHAR2(1) DEFAULT 'N';
-- legal entities (shared table: key, then one column a line); the archive reads the code of the unit's entity
CREATE TABLE IF NOT EXISTS LEGALENTITY (LEGALENTITY_ID NUMBER(19) PRIMARY KEY);
ALTER TABLE LEGALENTITY ADD COLUMN IF NOT EXISTS CODE VARCHAR2(60);
