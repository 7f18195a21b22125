-- Tables, columns and rows that the job audit needs (au7)
-- the price lock date of a customer price list, read by the customer selection of the price update per chain (PricesPDHelper.getCustomersForPriceUpdate)
ALTER TABLE PRICELISTPERCUSTOMER ADD COLUMN IF NOT EXISTS PRICEUPDATELOCKDATE DATE;
