-- Tables and columns that wave-16 calls need (dm16b)
-- PLPCSORTADDRESS: the sort address of a customer's product list line per plant (PDProductListPerCustomer.getSortAddressForPlpcIdAndPlantId,
-- read by the Luumaki sort batch export when a garment's flags give no sort address).
CREATE TABLE IF NOT EXISTS PLPCSORTADDRESS (PRODUCTLISTPERCUSTOMER_ID NUMBER(19), PLANT_ID NUMBER(19), SORTADDRESS VARCHAR2(60));
