-- G14 (linen assistant transfers): the first-commit import looks up an internet order's line by
-- PRODUCT_LINK_ID and SIZEDEFINITION_LINK_ID, the names its table carries; the persistence class
-- writes PRODUCT_ID and SIZEDEFINITION_ID, so the link names read the same values.
ALTER TABLE INTERNETORDERLINE ADD COLUMN IF NOT EXISTS PRODUCT_LINK_ID NUMBER(19) GENERATED ALWAYS AS (PRODUCT_ID);
ALTER TABLE INTERNETORDERLINE ADD COLUMN IF NOT EXISTS SIZEDEFINITION_LINK_ID NUMBER(19) GENERATED ALWAYS AS (SIZEDEFINITION_ID);
-- the department that takes a customer's bulk deliveries, which the linen assistant import books
-- allocations on (PDCustomer.getBulkDeliveryDepartment)
ALTER TABLE DEPARTMENT ADD COLUMN IF NOT EXISTS BULKDELIVERIESDEPT VARCHAR2(1) DEFAULT 'N';
