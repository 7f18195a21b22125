/*
 * Reads and writes customer-specific sales prices in CUSTOMERSALESPRICE, and builds a combined
 * price view that merges those rows with general price-list prices from GENERALSALESPRICE. The
 * insert, update, load and delete SQL set in the instance initializer are bound by createOrStore
 * and read by loadInfo, whose parameter and column positions must stay in step with those strings.
 * getCollection runs a plain join query but hands over to getCollectionExtended whenever the
 * criteria carry a showOnlyProducts condition. That method pulls its own flag conditions out of
 * the criteria, assembles a UNION of a customer part and a general part, can keep only the
 * currently valid prices, pages or counts the result, and marks each row current or not. Both
 * readers attach product and size descriptions in the session's current language only.
 */
package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

/**
 * Persistence Delegate Class for CustomerSalesPrice
 */

@Repository
public final class PDCustomerSalesPrice extends PersistenceDelegate<CustomerSalesPrice> implements IPDCustomerSalesPrice {
    /**
     * Supplies the size ID that the product-list subqueries accept besides the row's own size, so
     * a product-list entry with that size matches every size of the product; only
     * getCollectionExtended reads it, and only when showOnlyProducts is not 1.
     */
    private IPDSizeDefinition pdSizeDefinition;
    /**
     * Fills general price lists for master account management; within one getCollectionExtended
     * call it runs at most once per distinct price list, because lists are cached there.
     */
    private IPDGeneralPriceList pdGeneralPriceList;
    
    {
        // Thirteen placeholders: the new ID first, then the twelve values in the exact order
        // createOrStore binds them, so reordering columns here needs the same change in that
        // method.
        CREATE =
                "insert into CUSTOMERSALESPRICE (customersalesprice_id, product_id, sizedefinition_id, price, startdate, customer_id, systemuser_id, timestamp, volumeprice, ratificationstartdate, ratificationuser_id, ratificationtimestamp, sizebillinggroup_id) values ("
                        +
                        getParams(13) +
                        ")";

        // The ID sits in the last placeholder, which is why createOrStore binds it after all
        // twelve values on update; the SET list has the same order as the CREATE column list after
        // the ID.
        STORE =
                "update CUSTOMERSALESPRICE set product_id = ?, sizedefinition_id = ?, price = ?, startdate = ?,  " +
                        "\tcustomer_id = ?, systemuser_id = ?, timestamp = ?, volumeprice = ?, ratificationstartdate = ?, ratificationuser_id = ?, ratificationtimestamp = ?, sizebillinggroup_id = ?  " +
                        " where customersalesprice_id = ? ";

        // Column 1 repeats the ID and loadInfo starts reading at column 2; creationuser_id and
        // creationtimestamp are selected here but appear in neither the CREATE nor the STORE
        // column list.
        LOAD =
                "select customersalesprice_id, product_id, sizedefinition_id, price, startdate, customer_id, systemuser_id, timestamp, volumeprice, ratificationstartdate, ratificationuser_id, ratificationtimestamp, creationuser_id, creationtimestamp, sizebillinggroup_id from CUSTOMERSALESPRICE where" +
                        " customersalesprice_id = ? ";

        // Deletes by primary key alone, with no check on product, size or customer.
        REMOVE =
                "delete from CUSTOMERSALESPRICE where customersalesprice_id = ?";
    }

    /**
     * Gets all CustomerSalesPrice for the SelectionCriteria provided
     * @param sc criteria
     * @return array of CustomerSalesPrice
     * @throws ServerArchipelException error occurred
     */
    @Override
    @SuppressWarnings("unchecked")
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Any showOnlyProducts condition switches to the extended query, which strips that and the
        // other flag conditions before building its WHERE; this plain query would hand every
        // condition to getSQLWhere.
        if (sc != null && sc.getConditionForField("showOnlyProducts") != null)
            return getCollectionExtended(sc);

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        long languageID = getSession().getCurrentLanguage().getID();
        try {
            // Columns 1 to 8 come from the price row, 9 and 10 are product code and description,
            // 11 and 12 size code and description, and 13 to 17 the ratification and creation
            // fields; the reading loop below depends on exactly these positions.
            String sql =
                    "SELECT A.CUSTOMERSALESPRICE_ID, A.PRODUCT_ID, A.SIZEDEFINITION_ID, A.CUSTOMER_ID, A.PRICE, A.STARTDATE, A.SYSTEMUSER_ID, A.TIMESTAMP, PRODUCT.CODE, " +
                            PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT") + ", " +
                            "SIZEDEFINITION.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID", "SIZEDEFINITION") +
                            ", A.RATIFICATIONSTARTDATE, A.RATIFICATIONUSER_ID, A.RATIFICATIONTIMESTAMP, A.CREATIONUSER_ID, A.CREATIONTIMESTAMP " +
                            "FROM CUSTOMERSALESPRICE A,PRODUCT, SIZEDEFINITION " +
                            "WHERE A.PRODUCT_ID = PRODUCT.PRODUCT_ID AND " +
                            "A.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID ";
            // Criteria are appended with AND because the base statement already has the two join
            // conditions in its WHERE.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sql = sql.concat(" AND " + sqlWhere);
            }
            // Within each product and size the newest start date comes first, so older versions
            // follow the latest one.
            sql += " ORDER BY PRODUCT.CODE, SIZEDEFINITION.CODE ASC, A.STARTDATE DESC";
            stmt = con.prepareStatement(sql);
            // The two language placeholders sit in the select list, ahead of every criteria
            // placeholder, which is why criteria binding starts at position 3.
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, getSession().getCurrentLanguage().getID());
            if (sqlWhere != null) {
                doBindVariables(3, stmt, sc);
            }
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                CustomerSalesPrice customersalesprice = new CustomerSalesPrice(id);
                long productID = rs.getLong(2);
                Product product = new Product(productID);
                product.setCode(rs.getString(9));
                // Only the current language's description comes back from this query, so each
                // description list holds just that one entry.
                DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(10));
                ArrayList descr = new ArrayList();
                descr.add(dob);
                product.setAllDescriptions(descr);
                customersalesprice.setProduct(product);
                long sizeDefinitionID = rs.getLong(3);
                SizeDefinition sd = new SizeDefinition(sizeDefinitionID);
                sd.setCode(rs.getString(11));
                dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(12));
                descr = new ArrayList();
                descr.add(dob);
                sd.setAllDescriptions(descr);
                customersalesprice.setSizeDefinition(sd);
                customersalesprice.setCustomerID(rs.getLong(4));
                customersalesprice.setPrice(rs.getDouble(5));
                customersalesprice.setStartDate(rs.getDate(6));
                customersalesprice.setSystemUserID(rs.getLong(7));
                customersalesprice.setTimestamp(rs.getTimestamp(8));
                customersalesprice.setRatificationStartDate(rs.getDate(13));
                customersalesprice.setRatificationUserID(rs.getLong(14));
                customersalesprice.setRatificationTimestamp(rs.getTimestamp(15));
                customersalesprice.setCreationUserID(rs.getLong(16));
                customersalesprice.setCreationTimestamp(rs.getTimestamp(17));
                al.add(customersalesprice);
            }
        } catch (Exception e) {
            // Failures go to the shared handler; if it returns, the method returns the list built
            // so far, or null when the query never produced a result set.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Only the result set and statement are closed; the connection taken from Transaction
            // is left open.
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Any exception while asking the application server counts as the module being absent, so the
     * master-account fill is skipped rather than failing the whole query.
     */
    private boolean isUseMasterAccManagement() {
        boolean hasMASTERACCOUNTMANAGEMENT;
        try {
            hasMASTERACCOUNTMANAGEMENT = AppServer.getInstance().hasModule("MASTERACCOUNTMANAGEMENT");
        } catch (Exception e) {
            hasMASTERACCOUNTMANAGEMENT = false;
        }
        return hasMASTERACCOUNTMANAGEMENT;
    }

    /**
     * Gets all CustomerSalesPrice for the SelectionCriteria provided
     * @param sc criteria
     * @return array of CustomerSalesPrice
     * @throws ServerArchipelException error occurred
     */
    @SuppressWarnings("unchecked")
    public ArrayList getCollectionExtended(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        long languageID = getSession().getCurrentLanguage().getID();

        // Caches general price lists by ID for this call only, so rows sharing a list point to one
        // object and the master-account fill runs once per list.
        HashMap<Long, GeneralPriceList> allGeneralPriceLists = new HashMap<>();

        try {
            SelectionCriteria.ConditionObject co = null;
            // Defaults when a flag is absent: type 1 adds no product-list filter, and the customer
            // value -999 means no customer restriction in any part of the SQL.
            int productSelectionType = 1;
            boolean checkContractOnly = false;
            long customerID = -999;
            boolean onlyActive = false;
            boolean onlyCustomerSpecific = false;

            // Each flag condition is removed once read, so getSQLWhere below sees only column
            // criteria; the values must be Integer, Boolean, Long, Boolean and Boolean
            // respectively, or the casts throw.
            co = sc.getConditionForField("showOnlyProducts");
            if (sc != null && co != null) {
                productSelectionType = ((Integer) co.value).intValue();
                sc.removeCondition(co);
            }
            // Has effect only with type 3, where it limits the general price lists to those with
            // USAGE 1.
            co = sc.getConditionForField("showOnlyProductsOwnedByContract");
            if (sc != null && co != null) {
                checkContractOnly = ((Boolean) co.value).booleanValue();
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("customer");
            if (co != null) {
                customerID = ((Long) co.value).longValue();
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("onlyActive");
            if (co != null) {
                onlyActive = ((Boolean) co.value).booleanValue();
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("onlyCustomerSpecific");
            if (co != null) {
                onlyCustomerSpecific = ((Boolean) co.value).booleanValue();
                sc.removeCondition(co);
            }

            // The extra size ID is fetched only when showOnlyProducts is not 1; types 2 and 3 use
            // it inside their product-list subqueries.
            long sizeStarID = -1;
            if (productSelectionType != 1)
                sizeStarID = pdSizeDefinition.getSizeStarID();

            // Built once and appended to each part that is emitted, so its placeholders are bound
            // once per part below.
            String sqlWhere = getSQLWhere(sc);
            String sqlStatement = "";
            // Customer part, omitted for type 3. Its 25 columns line up with the general part so
            // the UNION works: literal 1 marks the row kind, 13 to 15 are dummies where the
            // general part has price-list ID, code and description, 16 and 17 are priority and
            // inactive date of the customer's own price-list entry (PRICETYPE 4 with no general
            // list), and 18 is null in place of the volume.
            if (productSelectionType != 3) {
                sqlStatement =  "SELECT  1 a0, A.CUSTOMERSALESPRICE_ID, A.PRICE, A.STARTDATE, A.SYSTEMUSER_ID, A.TIMESTAMP, " +
                        "        PRODUCT.PRODUCT_ID PID, PRODUCT.CODE pcode, " +
                        "        SIZEDEFINITION.SIZEDEFINITION_ID SID, SIZEDEFINITION.CODE scode, " +
                        PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT") + " a1, " +
                        PersistenceDelegate.getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID", "SIZEDEFINITION") + " a2, " +
                        "        -1 a3, null a4, null a5 " +
                        "        , (SELECT MIN(PLC.PRIORITY) FROM PRICELISTPERCUSTOMER PLC " +
                        "           WHERE PLC.CUSTOMER_ID = A.CUSTOMER_ID " +
                        "             AND PLC.PRICETYPE = " + 4 +
                        " AND nvl(PLC.GENERALPRICELIST_ID, 0) = 0) a6 " +
                        "        , (SELECT PLC.DATEINACTIVE FROM PRICELISTPERCUSTOMER PLC " +
                        "           WHERE PLC.CUSTOMER_ID = A.CUSTOMER_ID " +
                        "             AND PLC.PRICETYPE = " + 4 +
                        " AND nvl(PLC.GENERALPRICELIST_ID, 0) = 0)  a7 " +
                        ", null, A.RATIFICATIONSTARTDATE, A.RATIFICATIONUSER_ID, A.RATIFICATIONTIMESTAMP, A.CREATIONUSER_ID, A.CREATIONTIMESTAMP, " +
                        " A.SIZEBILLINGGROUP_ID, " +
                        " (select SBG.DESCRIPTION from SIZEBILLINGGROUP SBG  where SBG.SIZEBILLINGGROUP_ID = A.SIZEBILLINGGROUP_ID) " +
                        "FROM CUSTOMERSALESPRICE A, PRODUCT, SIZEDEFINITION " +
                        "WHERE A.PRODUCT_ID = PRODUCT.PRODUCT_ID AND " +
                        "      A.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID ";

                // The customer ID is written into the SQL text rather than bound, so it adds no
                // placeholder to the bind sequence.
                if (customerID != -999)
                    sqlStatement +=
                            "      AND A.CUSTOMER_ID = " + customerID + " ";

                // Type 2 keeps only prices whose product is in the customer's product list, for
                // this size or the pdSizeDefinition size, with an entry active on the bound date;
                // this adds two date placeholders.
                if (productSelectionType == 2) {
                    sqlStatement +=
                            "      AND EXISTS (SELECT 1 FROM PRODUCTLISTPERCUSTOMER PLPC " +
                                    "             WHERE PLPC.CUSTOMER_ID = A.CUSTOMER_ID \n" +
                                    "               AND PLPC.PRODUCT_ID = A.PRODUCT_ID \n" +
                                    "               AND (PLPC.SIZEDEFINITION_ID = " + sizeStarID + " OR PLPC.SIZEDEFINITION_ID = A.SIZEDEFINITION_ID)\n" +
                                    "               AND PLPC.DATEACTIVE <= ? AND PLPC.DATEINACTIVE > ?) \n";
                }

                // Keeps only the latest price for the product and size that has already started,
                // and only while the customer's own price-list entry has an inactive date after
                // the bound date; this adds three date placeholders.
                if (onlyActive) {
                    sqlStatement +=
                            " AND A.STARTDATE <= ?\n" +
                            "           AND A.STARTDATE =\n" +
                            "               (SELECT MAX(CSP.STARTDATE) \n" +
                            "                  FROM CUSTOMERSALESPRICE CSP \n" +
                            "                 WHERE CSP.CUSTOMER_ID = A.CUSTOMER_ID \n" +
                            "                   AND CSP.STARTDATE <= ? \n" +
                            "                   AND CSP.PRODUCT_ID = A.PRODUCT_ID \n" +
                            "                   AND CSP.SIZEDEFINITION_ID = A.SIZEDEFINITION_ID) \n" +
                            "           AND (SELECT PLC.DATEINACTIVE FROM PRICELISTPERCUSTOMER PLC \n" +
                            "                 WHERE PLC.CUSTOMER_ID = A.CUSTOMER_ID" +
                            "                 AND PLC.PRICETYPE = " + 4 + " AND nvl(PLC.GENERALPRICELIST_ID, 0) = 0) > ? \n";
                }

                if (sqlWhere != null) {
                    sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
                }

                // Rows from the two parts can never collapse into one under UNION, because column
                // 1 is 1 in one part and 2 in the other.
                if (!onlyCustomerSpecific) {
                    sqlStatement += " UNION \n";
                }
            }

            // General part: prices from every general price list linked to a customer through
            // PRICELISTPERCUSTOMER; without a customer flag it covers the links of all customers.
            if (!onlyCustomerSpecific) {
                sqlStatement +=
                        "SELECT 2 b0, A.GENERALSALESPRICE_ID, A.PRICE, A.STARTDATE, A.SYSTEMUSER_ID, A.TIMESTAMP, \n" +
                                "       PRODUCT.PRODUCT_ID PID, PRODUCT.CODE pc, \n" +
                                "       SIZEDEFINITION.SIZEDEFINITION_ID SID, SIZEDEFINITION.CODE sc, \n" +
                                PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT") + " b1, " +
                                PersistenceDelegate.getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID", "SIZEDEFINITION") + " b2, " +
                                "       GENERALPRICELIST.GENERALPRICELIST_ID, GENERALPRICELIST.CODE, GENERALPRICELIST.DESCRIPTION, PRICELISTPERCUSTOMER.PRIORITY, PRICELISTPERCUSTOMER.DATEINACTIVE, A.VOLUMEPRICE, \n" +
                                " A.RATIFICATIONSTARTDATE, A.RATIFICATIONUSER_ID, A.RATIFICATIONTIMESTAMP, A.CREATIONUSER_ID, A.CREATIONTIMESTAMP, " +
                                " A.SIZEBILLINGGROUP_ID, " +
                                " (select SBG.DESCRIPTION from SIZEBILLINGGROUP SBG  where SBG.SIZEBILLINGGROUP_ID = A.SIZEBILLINGGROUP_ID) " +
                                "FROM GENERALSALESPRICE A, GENERALPRICELIST, PRICELISTPERCUSTOMER \n" +
                                "     , PRODUCT, SIZEDEFINITION \n" +
                                "WHERE PRICELISTPERCUSTOMER.GENERALPRICELIST_ID = GENERALPRICELIST.GENERALPRICELIST_ID \n" +
                                "      AND A.GENERALPRICELIST_ID = GENERALPRICELIST.GENERALPRICELIST_ID \n" +
                                "      AND A.PRODUCT_ID = PRODUCT.PRODUCT_ID \n" +
                                "      AND A.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID " +
                                " ";

                // Here the customer restriction applies to the link table, since general prices
                // carry no customer column.
                if (customerID != -999)
                    sqlStatement = sqlStatement +
                            "      AND PRICELISTPERCUSTOMER.CUSTOMER_ID = " + customerID + " ";

                if (productSelectionType == 2) {
                    sqlStatement +=
                            "      AND EXISTS (SELECT 1 FROM PRODUCTLISTPERCUSTOMER PLPC " +
                                    "             WHERE PLPC.CUSTOMER_ID = PRICELISTPERCUSTOMER.CUSTOMER_ID \n" +
                                    "               AND PLPC.PRODUCT_ID = PRODUCT.PRODUCT_ID \n" +
                                    "               AND (PLPC.SIZEDEFINITION_ID = " + sizeStarID + " OR PLPC.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID) \n" +
                                    "               AND PLPC.DATEACTIVE <= ? AND PLPC.DATEINACTIVE > ?) \n";
                }

                // Type 3 inverts the product-list test: only products with no matching
                // product-list entry survive, whatever that entry's active dates, and it binds no
                // extra dates.
                if (productSelectionType == 3) {
                    sqlStatement +=
                            "      AND NOT EXISTS (SELECT 1 FROM PRODUCTLISTPERCUSTOMER PLPC " +
                                    "             WHERE PLPC.CUSTOMER_ID = PRICELISTPERCUSTOMER.CUSTOMER_ID \n" +
                                    "               AND PLPC.PRODUCT_ID = PRODUCT.PRODUCT_ID \n" +
                                    "               AND (PLPC.SIZEDEFINITION_ID = " + sizeStarID + " OR PLPC.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID) \n" +
                                    "               ) ";
                    if (checkContractOnly) {
                        sqlStatement +=
                                "       AND GENERALPRICELIST.USAGE = " + 1 + " \n";
                    }
                }

                // Same rule as the customer part, taken over every general list linked to the
                // customer: the latest started price for the product and size, from a link whose
                // inactive date is after the bound date.
                if (onlyActive) {
                    sqlStatement +=
                            "AND A.STARTDATE <= ? \n" +
                            "           AND A.STARTDATE = \n" +
                            "               (SELECT MAX(GSP.STARTDATE) \n" +
                            "                  FROM GENERALSALESPRICE    GSP, \n" +
                            "                       GENERALPRICELIST     GPL, \n" +
                            "                       PRICELISTPERCUSTOMER PLPC \n" +
                            "                 WHERE PLPC.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID \n" +
                            "                   AND GSP.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID \n" +
                            "                   AND PLPC.CUSTOMER_ID = PRICELISTPERCUSTOMER.CUSTOMER_ID \n" +
                            "                   AND GSP.STARTDATE <= ? \n" +
                            "                   AND GSP.PRODUCT_ID = A.PRODUCT_ID \n" +
                            "                   AND GSP.SIZEDEFINITION_ID = A.SIZEDEFINITION_ID) \n" +
                            "           AND PRICELISTPERCUSTOMER.DATEINACTIVE > ?";
                }

                if (sqlWhere != null) {
                    sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
                }

                // Positions refer to the union's columns: product code, size code, priority
                // ascending, then start date newest first. It is appended only with the general
                // part and then orders the whole UNION, so a customer-only query has no ordering.
                sqlStatement +=
                        " ORDER BY 8, 10, 16 ASC, 4 DESC ";
            }

            // With onlyActive the union is wrapped so each product and size keeps only rows whose
            // start date equals a chosen latest date. COALESCE prefers the customer-specific
            // latest date and falls back to the general one only when no customer price qualifies;
            // if a customer price started last month and a general price last week, only rows
            // starting last month survive. With type 3 or onlyCustomerSpecific a single subquery
            // is emitted without COALESCE.
            if (onlyActive) {
                sqlStatement =
                        "select ALLPRICES.* \n" +
                                "  from ( " +
                                sqlStatement +
                                "       ) ALLPRICES \n";
                sqlStatement +=
                        " WHERE ALLPRICES.STARTDATE = \n" +
                                (productSelectionType != 3 && !onlyCustomerSpecific ? " COALESCE(" : " ") +
                                (productSelectionType != 3 ?
                                        " (SELECT MAX(CSPMAX.STARTDATE) \n" +
                                                "                  FROM CUSTOMERSALESPRICE CSPMAX \n" +
                                                "                 WHERE CSPMAX.PRODUCT_ID = ALLPRICES.PID \n" +
                                                "                   AND CSPMAX.SIZEDEFINITION_ID = ALLPRICES.SID \n" +
                                                ((customerID != -999) ? " AND CSPMAX.CUSTOMER_ID = " + customerID + " " : " ") +
                                                "                   AND CSPMAX.STARTDATE <= ? \n" +
                                                "                   AND (SELECT PLC.DATEINACTIVE \n" +
                                                "                          FROM PRICELISTPERCUSTOMER PLC \n" +
                                                "                         WHERE PLC.CUSTOMER_ID = CSPMAX.CUSTOMER_ID \n" +
                                                "                           AND PLC.PRICETYPE = " + 4 + " \n" +
                                                "                           AND NVL(PLC.GENERALPRICELIST_ID, 0) = 0) > ?) \n"
                                        : " ") +
                                (productSelectionType != 3 && !onlyCustomerSpecific ? " , \n" : " ") +
                                (!onlyCustomerSpecific ? " (SELECT MAX(GSPMAX.STARTDATE) \n" +
                                        "                   FROM GENERALSALESPRICE    GSPMAX, \n" +
                                        "                        GENERALPRICELIST     GPLMAX, \n" +
                                        "                        PRICELISTPERCUSTOMER PLCMAX \n" +
                                        "                  WHERE PLCMAX.GENERALPRICELIST_ID = \n" +
                                        "                        GPLMAX.GENERALPRICELIST_ID \n" +
                                        "                    AND GSPMAX.GENERALPRICELIST_ID = \n" +
                                        "                        GPLMAX.GENERALPRICELIST_ID \n" +
                                        "                    AND GSPMAX.PRODUCT_ID = ALLPRICES.PID \n" +
                                        "                    AND GSPMAX.SIZEDEFINITION_ID = ALLPRICES.SID \n" +
                                        ((customerID != -999) ? " AND PLCMAX.CUSTOMER_ID = " + customerID + " " : " ") +
                                        "                    AND GSPMAX.STARTDATE <= ? \n" +
                                        "                    AND PLCMAX.DATEINACTIVE > ?) " : " ") +
                                (productSelectionType != 3 && !onlyCustomerSpecific ? " )" : "");
            }

            // Today's date, bound into every date placeholder and also used for the
            // current/not-current flags below.
            Date cDate = new Date(System.currentTimeMillis());
            long beginRow = sc.getBeginRow();
            long endRow = sc.getEndRow();
            // A count query returns one row holding the total. Otherwise ROWNUM numbers the rows
            // and the range is cut: with beginRow 21 and endRow 40, the inner query stops at row
            // 40 and the outer keeps rnum 21 to 40; an endRow of 0 or less drops the upper bound.
            if (isCountSelect(sc)) {
                sqlStatement = "select count(1) " +
                        "  from (select dynamicsql.* " +
                        "          from ( " +
                        sqlStatement +
                        "               ) dynamicsql ) ";
            } else {
                sqlStatement = "select * " +
                        "  from (select dynamicsql.*, rownum rnum " +
                        "          from ( " + sqlStatement + "               ) dynamicsql " +
                        ((endRow > 0) ? "         where rownum <= ? ) " : " ) ") +
                        " where rnum >= ? ";
            }
            stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            // bind order follows the placeholders of the customer part, the general part and the outer wrappers
            int idx = 1;
            // The customer part's placeholders in text order: two language IDs in the select list,
            // the type 2 dates, the onlyActive dates, then the criteria.
            if (productSelectionType != 3) {
                stmt.setLong(idx++, languageID);
                stmt.setLong(idx++, languageID);
                if (productSelectionType == 2) {
                    stmt.setDate(idx++, cDate);
                    stmt.setDate(idx++, cDate);
                }
                if (onlyActive) {
                    stmt.setDate(idx++, cDate);
                    stmt.setDate(idx++, cDate);
                    stmt.setDate(idx++, cDate);
                }
                if (sqlWhere != null) {
                    // The criteria use getNoConditions positions, counted after the flag
                    // conditions were removed, so idx lands on the general part's first
                    // placeholder.
                    doBindVariables(idx, stmt, sc);
                    idx += sc.getNoConditions();
                }
            }
            if (!onlyCustomerSpecific) {
                stmt.setLong(idx++, languageID);
                stmt.setLong(idx++, languageID);
                if (productSelectionType == 2) {
                    stmt.setDate(idx++, cDate);
                    stmt.setDate(idx++, cDate);
                }
                if (onlyActive) {
                    stmt.setDate(idx++, cDate);
                    stmt.setDate(idx++, cDate);
                    stmt.setDate(idx++, cDate);
                }
            }
            // Second binding of the criteria, for the copy of the WHERE appended to the general
            // part.
            if (!onlyCustomerSpecific && sqlWhere != null) {
                doBindVariables(idx, stmt, sc);
                idx += sc.getNoConditions();
            }
            // The outer onlyActive filter takes two dates for the customer maximum, then two for
            // the general maximum, matching their order inside COALESCE.
            if (productSelectionType != 3 && onlyActive) {
                stmt.setDate(idx++, cDate);
                stmt.setDate(idx++, cDate);
            }
            if (!onlyCustomerSpecific && onlyActive) {
                stmt.setDate(idx++, cDate);
                stmt.setDate(idx++, cDate);
            }
            // endRow is bound before beginRow because the ROWNUM bound sits in the inner query;
            // with endRow of 0 or less only beginRow is bound.
            if (!isCountSelect(sc)) {
                if (endRow > 0) stmt.setLong(idx++, endRow);
                stmt.setLong(idx, beginRow);
            }

            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            // A count query yields a one-element list holding the total as a Long; if it returns
            // no row, the loop below finds none and the list stays empty.
            if (isCountSelect(sc) && rs.next()) {
                al.add(rs.getLong(1));
            } else {
                GenericPrice gwp = null;
                SizeDefinition sd = null;
                Product product = null;
                DescriptionObject dob = null;
                SizeBillingGroup sbg = null;
                ArrayList descr = null;
                String prod = "", size = "";
                CustomerSalesPrice csp = null;
                GeneralSalesPrice gsp = null;
                Product p = null;
                SizeDefinition s = null;

                while (rs.next()) {
                    idx = 1;
                    // 1 = customer specific price, otherwise general price list price
                    int type = rs.getInt(idx ++);
                    if (type == 1) {
                        gwp = new CustomerSalesPrice();
                        gwp.setID(rs.getLong(idx ++));
                    } else {
                        gwp = new GeneralSalesPrice();
                        // General price IDs are stored negated, so 42 becomes -42 and the two
                        // kinds stay distinct by sign in the mixed list.
                        gwp.setID(-1 * rs.getLong(idx ++));
                    }

                    gwp.setPrice(rs.getDouble(idx ++));
                    gwp.setStartDate(rs.getDate(idx ++));
                    gwp.setSystemUserID(rs.getLong(idx ++));
                    gwp.setTimestamp(rs.getTimestamp(idx ++));

                    // Columns 7 to 12: product ID and code, size ID and code, then the product and
                    // size descriptions.
                    product = new Product(rs.getLong(idx ++));
                    product.setCode(rs.getString(idx ++));
                    sd = new SizeDefinition(rs.getLong(idx ++));
                    sd.setCode(rs.getString(idx ++));
                    dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx ++));
                    descr = new ArrayList();
                    descr.add(dob);
                    product.setAllDescriptions(descr);
                    if (gwp instanceof CustomerSalesPrice)
                        ((CustomerSalesPrice) gwp).setProduct(product);
                    else
                        ((GeneralSalesPrice) gwp).setProduct(product);
                    dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx ++));
                    descr = new ArrayList();
                    descr.add(dob);
                    sd.setAllDescriptions(descr);

                    if (gwp instanceof CustomerSalesPrice)
                        ((CustomerSalesPrice) gwp).setSizeDefinition(sd);
                    else
                        ((GeneralSalesPrice) gwp).setSizeDefinition(sd);

                    // Columns 13 to 15: general rows read the price-list ID, then code and
                    // description only when the list is new to this call; a cached list skips
                    // those two columns. Customer rows skip all three dummy columns.
                    if (gwp instanceof GeneralSalesPrice) {
                        Long key = rs.getLong(idx ++);
                        if (!allGeneralPriceLists.containsKey(key)) {
                            gwp.setGeneralPriceList(new GeneralPriceList(key.longValue()));
                            gwp.getGeneralPriceList().setCode(rs.getString(idx ++));
                            gwp.getGeneralPriceList().setDescription(rs.getString(idx ++));

                            // The customer ID passed here is -999 when the criteria named no
                            // customer.
                            if (isUseMasterAccManagement()) {
                                pdGeneralPriceList.fillGenericPriceForMasterAccManagement(gwp.getGeneralPriceList(), customerID);
                            }
                            allGeneralPriceLists.put(key, gwp.getGeneralPriceList());
                        } else {
                            gwp.setGeneralPriceList(allGeneralPriceLists.get(key));
                            idx ++;
                            idx ++;
                        }
                    } else {
                        idx ++;
                        idx ++;
                        idx ++;
                    }
                    // Column 16 applies to both kinds; column 17 becomes the end date only for
                    // customer rows and column 18 the volume only for general rows, the other kind
                    // skipping each.
                    gwp.setPriority(rs.getInt(idx ++));
                    if (gwp instanceof CustomerSalesPrice)
                        gwp.setEndDate(rs.getDate(idx ++));
                    else
                        idx ++;
                    if (gwp instanceof GeneralSalesPrice)
                        gwp.setVolume(rs.getInt(idx ++));
                    else
                        idx ++;
                    gwp.setRatificationStartDate(rs.getDate(idx ++));
                    gwp.setRatificationUserID(rs.getLong(idx ++));
                    gwp.setRatificationTimestamp(rs.getTimestamp(idx ++));
                    gwp.setCreationUserID(rs.getLong(idx ++));
                    gwp.setCreationTimestamp(rs.getTimestamp(idx ++));

                    // A NULL size billing group leaves the field unset and its description column
                    // unread; being the last column, idx needs no adjustment.
                    long sizeBillingID = rs.getLong(idx ++);
                    if (!rs.wasNull()) {
                        sbg = new SizeBillingGroup(sizeBillingID);
                        sbg.setDescription(rs.getString(idx ++));
                        if (gwp instanceof CustomerSalesPrice)
                            ((CustomerSalesPrice) gwp).setSizeBillingGroup(sbg);
                        else
                            ((GeneralSalesPrice) gwp).setSizeBillingGroup(sbg);
                    }

                    // Without onlyActive every version is returned and flagged: 'A' for one
                    // current row per product code and size code, 'B' for the rest. This relies on
                    // the ORDER BY grouping rows by product and size with lower priority and newer
                    // start first, and on prod and size remembering the last pair given 'A'.
                    if (!onlyActive) {
                        if (gwp instanceof CustomerSalesPrice) {
                            csp = (CustomerSalesPrice) gwp;
                            gsp = null;
                            p = csp.getProduct();
                            s = csp.getSizeDefinition();
                        } else {
                            csp = null;
                            gsp = (GeneralSalesPrice) gwp;
                            p = gsp.getProduct();
                            s = gsp.getSizeDefinition();
                        }
                        // Once a pair has its 'A' row, every later row of that pair gets 'B'.
                        if (p.getCode().equals(prod) && s.getCode().equals(size))
                            gwp.setDbFlag('B');
                        else {
                            if (gwp instanceof CustomerSalesPrice) {
                                // Dates compare as yyyy-mm-dd strings, whose text order matches
                                // date order; a customer row whose own price-list entry ended
                                // today or earlier gets 'B' without claiming the pair.
                                Date endDate = ((CustomerSalesPrice) gwp).getEndDate();
                                if (endDate != null && endDate.toString().compareTo(cDate.toString()) <= 0)
                                    gwp.setDbFlag('B');
                            }
                            // The first remaining row that has already started becomes 'A' and
                            // claims the pair. With today in the middle, rows for one pair sorted
                            // as starting tomorrow, last week and last year get 'B' (not started),
                            // 'A', then 'B' (pair taken).
                            if (!(gwp.getDbFlag() == 'B') && gwp.getStartDate().toString().compareTo(cDate.toString()) <= 0) {
                                prod = p.getCode();
                                size = s.getCode();
                                gwp.setDbFlag('A');
                            } else
                                gwp.setDbFlag('B');
                        }
                    }
                    al.add(gwp);
                }
            }
        } catch (Exception e) {
            // As in getCollection, the handler decides; if it returns, a partial list or null
            // comes back.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }


    /**
     * Load the CustomerSalesPrice for the id specified
     * @param stmt PreparedStatement
     * @param po persistent object
     * @throws Exception error occurred
     */
    @Override
    public void loadInfo(PreparedStatement stmt, final CustomerSalesPrice po) throws Exception {
        ResultSet rs = null;
        try {
            CustomerSalesPrice customersalesprice = po;
            // idx is reused: after binding the ID it is 2, so reading starts at column 2 and skips
            // LOAD's ID column.
            int idx = 1;
            stmt.setLong(idx ++, customersalesprice.getID());
            rs = stmt.executeQuery();
            // With no matching row an SQLException carrying NO_DATA_FOUND is thrown instead.
            if (rs.next()) {
                long productID = rs.getLong(idx ++);
                customersalesprice.setProduct(new Product(productID));
                long sizeDefinitionID = rs.getLong(idx ++);
                customersalesprice.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
                customersalesprice.setPrice(rs.getDouble(idx ++));
                customersalesprice.setStartDate(rs.getDate(idx ++));
                customersalesprice.setCustomerID(rs.getLong(idx ++));
                customersalesprice.setSystemUserID(rs.getLong(idx ++));
                customersalesprice.setTimestamp(rs.getTimestamp(idx ++));
                // Column 8 is volumeprice, which getCollection never reads.
                customersalesprice.setVolume(rs.getInt(idx ++));
                customersalesprice.setRatificationStartDate(rs.getDate(idx ++));
                customersalesprice.setRatificationUserID(rs.getLong(idx ++));
                customersalesprice.setRatificationTimestamp(rs.getTimestamp(idx ++));
                customersalesprice.setCreationUserID(rs.getLong(idx ++));
                customersalesprice.setCreationTimestamp(rs.getTimestamp(idx ++));
                long idSizeBillingGroupID = rs.getLong(idx ++);
                // A NULL size billing group leaves the object's field as it was.
                if (!rs.wasNull()) customersalesprice.setSizeBillingGroup(new SizeBillingGroup(idSizeBillingGroupID));
            } else
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        } finally {
            // Only the result set is closed; the statement is passed in and left open.
            DbUtils.close(rs);
        }
    }


    /**
     * Loads the product and size definition of the CustomerSalesPrice specified
     * @param po persistent object
     * @throws ServerArchipelException generic error (db error ...)
     */
    @Override
    public void loadDetails(CustomerSalesPrice po) throws ServerArchipelException {
        // Loads the product and size definition that loadInfo set with only their IDs; both must
        // already be set on the object.
        CustomerSalesPrice customersalesprice = po;
        genericLoadInfo(customersalesprice.getProduct());
        genericLoadInfo(customersalesprice.getSizeDefinition());
    }

    // Binds the CustomerSalesPrice values for an insert or an update and executes it.
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        // Stays 0 on update, and store discards the return value.
        long id = 0;
        CustomerSalesPrice customersalesprice = (CustomerSalesPrice) po;
        int idx = 1;
        if (createOperation) {
            // The new ID comes from getTableNextID on the transaction's connection and is set on
            // po before the statement runs, so po carries it even if executeUpdate then fails.
            id = getTableNextID(Transaction.getConnection(), "CUSTOMERSALESPRICE");
            stmt.setLong(idx ++, id);
            po.setID(id);
        }
        // Values follow the CREATE column order after the ID, which is also the STORE SET order,
        // so one sequence serves both statements.
        stmt.setLong(idx ++, customersalesprice.getProduct().getID());
        stmt.setLong(idx ++, customersalesprice.getSizeDefinition().getID());
        stmt.setDouble(idx ++, customersalesprice.getPrice());
        stmt.setDate(idx ++, customersalesprice.getStartDate());
        stmt.setLong(idx ++, customersalesprice.getCustomerID());
        // The acting user and the current time always replace the object's own system user and
        // timestamp.
        stmt.setLong(idx ++, sysUserID);
        stmt.setTimestamp(idx ++, new Timestamp(System.currentTimeMillis()));
        stmt.setInt(idx ++, customersalesprice.getVolume());
        stmt.setDate(idx ++, customersalesprice.getRatificationStartDate());
        // A ratification user ID of 0 is stored as NULL rather than 0.
        if (customersalesprice.getRatificationUserID() != 0)
            stmt.setLong(idx ++, customersalesprice.getRatificationUserID());
        else
            stmt.setNull(idx ++, java.sql.Types.NUMERIC);
        stmt.setTimestamp(idx ++, customersalesprice.getRatificationTimestamp());
        // A missing size billing group is stored as NULL.
        if (customersalesprice.getSizeBillingGroup() != null)
            stmt.setLong(idx ++, customersalesprice.getSizeBillingGroup().getID());
        else
            stmt.setNull(idx ++, java.sql.Types.NUMERIC);
        // On update the ID fills STORE's WHERE placeholder, position 13.
        if (!createOperation)
            stmt.setLong(idx ++, po.getID());

        int rows = stmt.executeUpdate();
        // An update matching no row is reported as NO_DATA_FOUND; an insert's row count is not
        // checked.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, CustomerSalesPrice po, long sysUserID) throws Exception {
        // Inserts and returns the newly assigned ID.
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, CustomerSalesPrice po, long sysUser) throws Exception {
        // Updates in place; the 0 returned by createOrStore is dropped.
        createOrStore(stmt, po, sysUser, false);
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Maps criteria properties to columns under alias A, which is the main table in
        // getCollection and in both parts of getCollectionExtended, so one condition filters
        // customer and general prices alike. Any other property, product or size included, throws
        // IllegalArgumentException.
        if (property.equals("customer")) {
            return "A.CUSTOMER_ID";
        } else if (property.equals("ratificationstartdate")) {
            return "A.RATIFICATIONSTARTDATE";
        } else if (property.equals("ratificationuser_id")) {
            return "A.RATIFICATIONUSER_ID";
        } else if (property.equals("ratificationtimestamp")) {
            return "A.RATIFICATIONTIMESTAMP";
        } else if (property.equals("creationuser_id")) {
            return "A.CREATIONUSER_ID";
        } else if (property.equals("creationtimestamp")) {
            return "A.CREATIONTIMESTAMP";
        } else
            throw new IllegalArgumentException("Wrong property : " + property);
    }
}
