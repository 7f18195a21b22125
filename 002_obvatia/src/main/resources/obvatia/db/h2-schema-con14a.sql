-- wave 14 (con14a): tables and columns its jobs need
-- CONTRACTPRODUCTBRAND: brands a contract product is given in (PDContractProductBrand, PDContractCustomer brand filter)
CREATE TABLE IF NOT EXISTS CONTRACTPRODUCTBRAND (CONTRACTPRODUCT_ID NUMBER(19), CONTRACTBRAND_ID NUMBER(19), SYSTEMUSER_ID NUMBER(19), TIMESTAMP TIMESTAMP);
