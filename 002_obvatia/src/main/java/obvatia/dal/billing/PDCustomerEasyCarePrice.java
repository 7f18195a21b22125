/*
 * Reads and writes the CUSTOMEREASYCAREPRICE table and builds price lists that merge customer easy
 * care prices with general insurance prices. The constructor places the insert, update, delete,
 * single-row load and lock statements into inherited fields, and create and store both run through
 * createOrStore so their bind orders match those statements. getCollection reads the table
 * filtered by a SelectionCriteria, but hands over to getCollectionExtended when a
 * "showOnlyProducts" condition is present. getCollectionExtended strips its control conditions
 * from the criteria and builds a UNION query whose rows become CustomerEasyCarePrice or
 * GeneralInsurancePrice objects. All queries run on the connection returned by
 * Transaction.getConnection.
 */
package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CustomerEasyCarePrice;
import obvatia.bl.customer.GeneralInsurancePrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Marked as a Spring repository and typed to CustomerEasyCarePrice through the generic base
 * delegate.
 */
@Repository
public final class PDCustomerEasyCarePrice extends PersistenceDelegate<CustomerEasyCarePrice>
        implements IPDCustomerEasyCarePrice {

    /**
     * Used only by getCollectionExtended, to look up the STAR size ID when the selection type is
     * not 1.
     */
    private IPDSizeDefinition pdSizeDefinition;

    /**
     * Used only for insurance rows, to fill master account data on a general price list when that
     * module is present.
     */
    private IPDGeneralPriceList pdGeneralPriceList;

    /**
     * Each SQL builder below fixes a column and placeholder order, which createOrStore and
     * loadInfo rely on when they bind and read by position.
     */
    public PDCustomerEasyCarePrice() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }


    /**
     * Builds "select ... where 0=0" plus " AND " and the criteria clause, binds the criteria, and
     * maps each row into a CustomerEasyCarePrice.
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // A "showOnlyProducts" condition switches to getCollectionExtended, which reads from more
        // tables than CUSTOMEREASYCAREPRICE alone.
        if (sc != null && sc.getConditionForField("showOnlyProducts") != null) {
            // collection is not based on the table customereasycareprice, there is a special mode for customer selection
            // on products used by easy care
            return getCollectionExtended(sc);
        }
        java.sql.Connection con = Transaction.getConnection();
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        ArrayList al = null;

        try {
            // The base statement ends in "where 0=0", so the criteria clause can always be
            // appended after " AND " without further checks.
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat((new StringBuilder(" AND ")).append(sqlWhere).toString());
            }

            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                // Variables are bound only when a clause was produced, because without one the
                // statement has no placeholders.
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                // Column 1 holds the ID and goes to the constructor, so reading of the other
                // columns starts at index 2.
                long id = rs.getLong(1);
                int index = 1;
                index++;
                CustomerEasyCarePrice customerEasyCarePrice = new CustomerEasyCarePrice(id);
                long plpcID = rs.getLong(index++);
                // A NULL product list column leaves the price with no product list, instead of a
                // ProductListPerCustomer with ID 0.
                if (rs.wasNull()) {
                    customerEasyCarePrice.setProductListPerCustomer(null);
                } else {
                    // If product is not existing then a dummy object will be created
                    ProductListPerCustomer plpc = new ProductListPerCustomer(plpcID);
                    genericLoad(plpc);
                    customerEasyCarePrice.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
                }
                // In the table select, STARTDATE is column 3 and PRICE column 4. This order
                // differs from the one used in getCollectionExtended.
                customerEasyCarePrice.setStartDate(rs.getDate(index++));
                customerEasyCarePrice.setPrice(rs.getDouble(index++));
                customerEasyCarePrice.setSystemUserID(rs.getLong(index++));
                customerEasyCarePrice.setTimestamp(rs.getTimestamp(index++));
                al.add(customerEasyCarePrice);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * A special mode for products selection for customer easy care
     */
    public ArrayList getCollectionExtended(SelectionCriteria sc) throws ServerArchipelException {
        // Reads the control conditions, builds a two-part UNION statement, binds it in text order,
        // and turns each row into a GenericPrice.
        java.sql.Connection con = Transaction.getConnection();
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        ArrayList al = null;
        long sizeStarID;
        // The current session language is bound into every description sub-select, so descriptions
        // come back in one language only.
        long languageID = getSession().getCurrentLanguage().getID();
        try {
            SelectionCriteria.ConditionObject co = null;
            // Defaults used when no condition overrides them: selection type 1, no contract-only
            // filter, and -999 meaning no customer filter.
            int productSelectionType = 1;
            boolean checkContractOnly = false;
            long customerID = -999; // In Criteria you can appoint only > 0! Not null!
            // Each control condition is removed from the criteria once read, so the getSQLWhere
            // call further down never turns it into a column predicate.
            co = sc.getConditionForField("showOnlyProducts");
            if (sc != null && co != null) {
                productSelectionType = ((Integer) co.value).intValue();
                sc.removeCondition(co);
            }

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

            // Stays -1 for type 1. That path never uses the STAR size, and -1 is the value written
            // into the SQL text otherwise.
            sizeStarID = -1;
            // if selection type is NOT CustomerOnlyPrices, the STAR size has to be found out
            if (productSelectionType != 1) {
                // get the STAR size ID
                sizeStarID = pdSizeDefinition.getSizeStarID();
            }

            // Built once after the control conditions are removed. The same clause and its bind
            // values are appended to both UNION parts.
            String sqlWhere = getSQLWhere(sc);
            String sqlStatement = "";

            // CUSTOMER ONLY
            if (productSelectionType != 3) {
                // First part, included unless the type is 3. Rows are marked 1, and the three
                // general price list columns are filled with -1, null, null so the column count
                // matches the insurance part. Priority is the lowest PRIORITY among the customer's
                // currently active price lists of type 9 with no general price list. The customer
                // must have at least one such list for a row to appear.
                sqlStatement =
                        ("SELECT  1, "
                                +
                                "A.CUSTOMEREASYCAREPRICE_ID, A.PRODUCTLISTPERCUSTOMER_ID, " +
                                "        A.PRICE, A.STARTDATE, A.SYSTEMUSER_ID, A.TIMESTAMP, " +
                                "        PRODUCT.PRODUCT_ID, PRODUCT.CODE, " +
                                "        SIZEDEFINITION.SIZEDEFINITION_ID, SIZEDEFINITION.CODE, " +
                                "        FINISHINGMETHOD.FINISHINGMETHOD_ID, FINISHINGMETHOD.CODE, " +
                                PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT") +
                                ", " +
                                PersistenceDelegate.getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID",
                                        "SIZEDEFINITION") +
                                ", " +
                                PersistenceDelegate.getCFsDescriptionSubSelect("FINISHINGMETHOD.FINISHINGMETHOD_ID",
                                        "FINISHINGMETHOD") + ", " +
                                "        -1, null, null " + // General Pricelist values
                                "        , (SELECT MIN(PLC.PRIORITY) FROM PRICELISTPERCUSTOMER PLC " + // Priority
                                "           WHERE PLC.CUSTOMER_ID = PLPC.CUSTOMER_ID " +
                                "             AND PlC.DATEACTIVE <= ? AND PLC.DATEINACTIVE > ? " +
                                "             AND PLC.PRICETYPE = " + 9 + " AND nvl(PLC.GENERALPRICELIST_ID, 0) = 0) " +
                                "FROM CUSTOMEREASYCAREPRICE A,PRODUCTLISTPERCUSTOMER PLPC, PRODUCT, SIZEDEFINITION, FINISHINGMETHOD " +
                                "WHERE A.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID AND " +
                                "      PLPC.PRODUCT_ID = PRODUCT.PRODUCT_ID AND " +
                                "      PLPC.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID AND " +
                                "      PLPC.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID AND " +
                                "      EXISTS (SELECT 1 FROM PRICELISTPERCUSTOMER PC WHERE PC.CUSTOMER_ID = PLPC.CUSTOMER_ID AND " +
                                "      nvl(PC.GENERALPRICELIST_ID, 0) = 0 AND " + "      PC.PRICETYPE = " + 9 +
                                " AND PC.DATEACTIVE <= ? AND PC.DATEINACTIVE > ? ) ");
                // The customer ID goes into the SQL as a literal, not a placeholder, so it adds
                // nothing to the bind count.
                if (customerID != -999) {
                    sqlStatement = sqlStatement + "      AND PLPC.CUSTOMER_ID = " + customerID + " ";
                }
                // Type 2 also requires the product list entry to be active today, which adds two
                // date placeholders to this part.
                if (productSelectionType == 2) {
                    sqlStatement = sqlStatement + "      AND PLPC.DATEACTIVE <= ? AND PLPC.DATEINACTIVE > ? ";
                }
                if (sqlWhere != null) {
                    sqlStatement = sqlStatement.concat((new StringBuilder(" AND ")).append(sqlWhere).toString());
                }
                // UNION joins the two parts. The type marker in column 1 keeps an easy care row
                // and an insurance row apart even when their other values match.
                sqlStatement = sqlStatement + " UNION \n";
            }

            // INSURANCE
            sqlStatement =
                    sqlStatement + "SELECT 2, A.GENERALINSURANCEPRICE_ID, -1, \n"
                            + "       A.PRICE, A.STARTDATE, A.SYSTEMUSER_ID, A.TIMESTAMP, \n"
                            + "       PRODUCT.PRODUCT_ID, PRODUCT.CODE, \n"
                            + "       SIZEDEFINITION.SIZEDEFINITION_ID, SIZEDEFINITION.CODE, \n"
                            + "       FINISHINGMETHOD.FINISHINGMETHOD_ID, FINISHINGMETHOD.CODE, \n"
                            + PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT") + ", "
                            + PersistenceDelegate.getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID", "SIZEDEFINITION")
                            + ", "
                            + PersistenceDelegate.getCFsDescriptionSubSelect("FINISHINGMETHOD.FINISHINGMETHOD_ID",
                            "FINISHINGMETHOD") + ", "
                            + "       GENERALPRICELIST.GENERALPRICELIST_ID, GENERALPRICELIST.CODE, GENERALPRICELIST.DESCRIPTION, PC.PRIORITY \n"
                            + "FROM GENERALINSURANCEPRICE A, GENERALPRICELIST, PRICELISTPERCUSTOMER PC \n"
                            + "     , PRODUCT, SIZEDEFINITION, FINISHINGMETHOD\n" + "WHERE PC.GENERALPRICELIST_ID = GENERALPRICELIST.GENERALPRICELIST_ID \n"
                            + "      AND A.GENERALPRICELIST_ID = GENERALPRICELIST.GENERALPRICELIST_ID \n"
                            + "      AND A.PRODUCT_ID = PRODUCT.PRODUCT_ID \n"
                            + "      AND A.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID \n"
                            + "      AND A.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID \n"
                            + "      AND PC.DATEACTIVE <= ? AND PC.DATEINACTIVE > ? \n " + " "; // The ' ' at the end of the
            // following row is important!!!
            if (customerID != -999) {
                // Limits insurance prices to the filtered customer. With the -999 sentinel, the
                // prices of every customer's active price lists are returned.
                sqlStatement = sqlStatement + "      AND PC.CUSTOMER_ID = " + customerID + " ";
            }

            // CUSTOMER AND CONTRACT
            if (productSelectionType == 2) {
                // Type 2 keeps only insurance prices whose product and finishing method are on the
                // customer's product list, with its size equal to the STAR size or the exact size,
                // and active today.
                sqlStatement =
                        sqlStatement + "      AND EXISTS (SELECT 1 FROM PRODUCTLISTPERCUSTOMER PLPC " +
                                "             WHERE PLPC.CUSTOMER_ID = PC.CUSTOMER_ID \n" +
                                "               AND PLPC.PRODUCT_ID = PRODUCT.PRODUCT_ID \n" +
                                "               AND (PLPC.SIZEDEFINITION_ID = " +
                                sizeStarID + " OR PLPC.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID) \n" +
                                "               AND PLPC.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID \n" +
                                "               AND PLPC.DATEACTIVE <= ? AND PLPC.DATEINACTIVE > ?) \n";
            }
            // ONLY CONTRACTS
            if (productSelectionType == 3) {
                // Type 3 keeps only insurance prices for products not on the customer's product
                // list at all, under the same STAR-or-exact size rule. No date check applies here,
                // so this adds no placeholders.
                sqlStatement = sqlStatement + "      AND NOT EXISTS (SELECT 1 FROM PRODUCTLISTPERCUSTOMER PLPC " +
                        "             WHERE PLPC.CUSTOMER_ID = PC.CUSTOMER_ID \n" +
                        "               AND PLPC.PRODUCT_ID = PRODUCT.PRODUCT_ID \n" +
                        "               AND (PLPC.SIZEDEFINITION_ID = " +
                        sizeStarID + " OR PLPC.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID) \n" +
                        "               AND PLPC.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID) ";
                // The contract-only flag further restricts type 3 to general price lists with
                // USAGE 1.
                if (checkContractOnly) {
                    sqlStatement = sqlStatement + "       AND GENERALPRICELIST.USAGE = " + 1 +
                            " \n";
                }
            }
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat((new StringBuilder(" AND ")).append(sqlWhere).toString());
            }

            // Ordered by the positions of product code (9), size code (11) and finishing method
            // code (13), then ID (2), product list ID (3) and priority (20), with the newest start
            // date (5) first.
            sqlStatement = sqlStatement + " ORDER BY 9 ASC, 11 ASC, 13 ASC, 2 ASC, 3 ASC, 20 ASC, 5 DESC ";

            // A single current date is used for every date placeholder, so all "active today"
            // checks use the same day.
            Date cDate = new Date(System.currentTimeMillis());
            stmt = con.prepareStatement(sqlStatement);
            // Binds follow the order of placeholders in the text. For the first part that is three
            // languages for the description sub-selects, then four dates (two for the priority
            // sub-select, two for the EXISTS check), then two more for type 2, then the criteria.
            int idx = 1;
            if (productSelectionType != 3) {
                stmt.setLong(idx++, languageID);
                stmt.setLong(idx++, languageID);
                stmt.setLong(idx++, languageID);
                stmt.setDate(idx++, cDate);
                stmt.setDate(idx++, cDate);
                stmt.setDate(idx++, cDate);
                stmt.setDate(idx++, cDate);
                if (productSelectionType == 2) {
                    stmt.setDate(idx++, cDate);
                    stmt.setDate(idx++, cDate);
                }
                if (sqlWhere != null) {
                    doBindVariables(idx, stmt, sc);
                    // doBindVariables takes the start index, so idx moves forward by the number of
                    // conditions to keep the insurance binds aligned.
                    idx += sc.getNoConditions();
                }
            }

            // Insurance part binds: three languages, two price list dates, two more dates for the
            // type 2 EXISTS check, then the criteria again. For type 3 these start at index 1.
            stmt.setLong(idx++, languageID);
            stmt.setLong(idx++, languageID);
            stmt.setLong(idx++, languageID);
            stmt.setDate(idx++, cDate);
            stmt.setDate(idx++, cDate);
            if (productSelectionType == 2) {
                stmt.setDate(idx++, cDate);
                stmt.setDate(idx++, cDate);
            }
            if (sqlWhere != null) {
                doBindVariables(idx, stmt, sc);
                idx += sc.getNoConditions();
            }

            rs = stmt.executeQuery();
            // The fetch size only sets the starting capacity of the list. It does not limit how
            // many rows are read.
            al = new ArrayList(rs.getFetchSize());
            GenericPrice grp = null;
            FinishingMethod fm = null;
            SizeDefinition sd = null;
            Product product = null;
            DescriptionObject dob = null;
            ArrayList descr = null;
            while (rs.next()) {
                idx = 1;
                // The type marker selects the object: 1 gives a CustomerEasyCarePrice, anything
                // else a GeneralInsurancePrice.
                int type = rs.getInt(idx++);
                if (type == 1) {
                    // CustomereEasyCarePrice
                    grp = new CustomerEasyCarePrice();
                    grp.setID(rs.getLong(idx++));
                } else {
                    // GeneralInsurancePrice
                    grp = new GeneralInsurancePrice();
                    // Insurance IDs are negated, so an insurance row with ID 42 is held as -42
                    // next to the easy care IDs in the same list.
                    grp.setID(-1 * rs.getLong(idx++));
                }

                // Insurance rows carry -1 here rather than NULL, so they also get a
                // ProductListPerCustomer, but it is attached only to easy care prices.
                ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(idx++));
                if (rs.wasNull()) {
                    plpc = null;
                }
                if (grp instanceof CustomerEasyCarePrice) {
                    ((CustomerEasyCarePrice) grp).setProductListPerCustomer(plpc);
                }
                // In this statement PRICE is column 4 and STARTDATE column 5, the reverse of the
                // table select.
                grp.setPrice(rs.getDouble(idx++));
                grp.setStartDate(rs.getDate(idx++));
                grp.setSystemUserID(rs.getLong(idx++));
                grp.setTimestamp(rs.getTimestamp(idx++));

                // Product, size and finishing method are built from their ID and code columns,
                // then get descriptions below. They are attached to the product list for easy care
                // rows and directly to the price for insurance rows.
                product = new Product(rs.getLong(idx++));
                product.setCode(rs.getString(idx++));
                sd = new SizeDefinition(rs.getLong(idx++));
                sd.setCode(rs.getString(idx++));
                fm = new FinishingMethod(rs.getLong(idx++));
                fm.setCode(rs.getString(idx++));

                // Each description column becomes a single-entry list in the current language,
                // replacing any descriptions on the object.
                dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++));
                descr = new ArrayList();
                descr.add(dob);
                product.setAllDescriptions(descr);
                if (grp instanceof CustomerEasyCarePrice) {
                    plpc.setProduct(product);
                } else {
                    ((GeneralInsurancePrice) grp).setProduct(product);
                }
                dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++));
                descr = new ArrayList();
                descr.add(dob);
                sd.setAllDescriptions(descr);
                if (grp instanceof CustomerEasyCarePrice) {
                    plpc.setSizeDefinition(sd);
                } else {
                    ((GeneralInsurancePrice) grp).setSizeDefinition(sd);
                }
                dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++));
                descr = new ArrayList();
                descr.add(dob);
                fm.setAllDescriptions(descr);
                if (grp instanceof CustomerEasyCarePrice) {
                    plpc.setFinishingMethod(fm);
                } else {
                    ((GeneralInsurancePrice) grp).setFinishingMethod(fm);
                }

                // Columns 17 to 19 exist only for insurance rows. The master account fill receives
                // customerID, which is -999 when no customer condition was given.
                if (grp instanceof GeneralInsurancePrice) {
                    ((GeneralInsurancePrice) grp).setGeneralPriceList(new GeneralPriceList(rs.getLong(idx++)));
                    ((GeneralInsurancePrice) grp).getGeneralPriceList().setCode(rs.getString(idx++));
                    ((GeneralInsurancePrice) grp).getGeneralPriceList().setDescription(rs.getString(idx++));
                    if (isUseMasterAccManagement()) {
                        pdGeneralPriceList.fillGenericPriceForMasterAccManagement(
                                ((GeneralInsurancePrice) grp).getGeneralPriceList(), customerID);
                    }
                } else {
                    // Easy care rows skip the three placeholder price list columns, so priority is
                    // read from column 20 for both row types.
                    idx++;
                    idx++;
                    idx++;
                }
                grp.setPriority(rs.getInt(idx++));

                al.add(grp);
            }

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * Checks the application server for the MASTERACCOUNTMANAGEMENT module on each call, and
     * treats any exception during the check as the module being absent.
     */
    private boolean isUseMasterAccManagement()
    {
       boolean hasMASTERACCOUNTMANAGEMENT;
       try
        {
            hasMASTERACCOUNTMANAGEMENT = AppServer.getInstance().hasModule("MASTERACCOUNTMANAGEMENT");
        }catch (Exception e)
        {
            hasMASTERACCOUNTMANAGEMENT = false;
        }
        return hasMASTERACCOUNTMANAGEMENT;
    }
    
    /**
     * Binds the record ID to the single-row select and copies columns 2 to 6 into the given
     * object. A missing row raises NO_DATA_FOUND.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, CustomerEasyCarePrice po) throws Exception {
        ResultSet rs = null;
        try {
            int index = 1;
            CustomerEasyCarePrice customerEasyCarePrice = po;
            stmt.setLong(1, customerEasyCarePrice.getID());
            rs = stmt.executeQuery();
            // An empty result is turned into an SQLException with the NO_DATA_FOUND code, so
            // callers can detect a deleted row.
            if (!rs.next())
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            // Column 1 is the ID already held by the object, so reading starts at column 2.
            index = 2;
            long plpcID = rs.getLong(index++);
            if (rs.wasNull()) {
                customerEasyCarePrice.setProductListPerCustomer(null);
            } else {
                // If product is not existing then a dummy object will be created
                customerEasyCarePrice.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
            }
            customerEasyCarePrice.setStartDate(rs.getDate(index++));
            customerEasyCarePrice.setPrice(rs.getDouble(index++));
            customerEasyCarePrice.setSystemUserID(rs.getLong(index++));
            customerEasyCarePrice.setTimestamp(rs.getTimestamp(index++));

        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Loads the referenced product list in full. loadInfo has only set its ID at this point.
     */
    @Override
    public void loadDetails(CustomerEasyCarePrice po) throws ServerArchipelException {
        CustomerEasyCarePrice customerEasyCarePrice = po;
        genericLoad(customerEasyCarePrice.getProductListPerCustomer());
    }


    /**
     * Shared bind logic for insert and update. Insert binds the new ID first, then the product
     * list, start date, price, user and timestamp. Update binds the same five fields and then the
     * ID for its WHERE clause.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0L;
        int index = 1;
        CustomerEasyCarePrice customerEasyCarePrice = (CustomerEasyCarePrice) po;
        if (createOperation) {
            try {
                // Any failure to get the next ID is rethrown as an SQLException carrying the
                // localized "msgFail_to_get_nextID" message.
                id = getTableNextID(Transaction.getConnection(), "CUSTOMEREASYCAREPRICE");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }

            customerEasyCarePrice.setID(id);
            // The new ID is written back to the object before the insert runs, so the caller's
            // object carries it afterwards.
            stmt.setLong(1, customerEasyCarePrice.getID());
            index++;
        }

        // A missing product list is stored as NUMERIC NULL, which matches how loadInfo and
        // getCollection read a NULL back as null.
        if (customerEasyCarePrice.getProductListPerCustomer() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, customerEasyCarePrice.getProductListPerCustomer().getID());
        }
        index++;
        stmt.setDate(index++, customerEasyCarePrice.getStartDate());
        stmt.setDouble(index++, customerEasyCarePrice.getPrice());
        // The user ID comes from the caller, and the stored timestamp is the current server time.
        // The object's own timestamp is not updated here.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
        // Only update has a sixth placeholder, the WHERE ID, so its index follows the five data
        // columns.
        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }

        // An update that touches no row is reported as NO_DATA_FOUND. An insert result is not
        // checked.
        int rows = stmt.executeUpdate();
        if (!createOperation && rows == 0)
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);


        // Returns the new ID for a create and 0 for a store.
        return id;
    }

    /**
     * Delegates to createOrStore in insert mode and returns the generated ID.
     */
    @Override
    public long create(PreparedStatement stmt, CustomerEasyCarePrice po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    /**
     * Delegates to createOrStore in update mode. The returned 0 is discarded.
     */
    @Override
    public void store(PreparedStatement stmt, CustomerEasyCarePrice po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }


    /*
     * SQL Statements
     */

    private static String getSQLSelectAll() {
        // The "where 0=0" lets getCollection append " AND " plus criteria without checking for an
        // existing WHERE.
        return "select CUSTOMEREASYCAREPRICE_ID, PRODUCTLISTPERCUSTOMER_ID,\n" +
                "        STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP from \n" +
                "        CUSTOMEREASYCAREPRICE where 0=0";
    }

    /**
     * Same six columns as the full select, limited to one ID for loadInfo.
     */
    private static String getSQLSelectOneRecord() {
        return "select CUSTOMEREASYCAREPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, \n" +
                "        STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP from  \n" +
                "        CUSTOMEREASYCAREPRICE where CUSTOMEREASYCAREPRICE_ID = ?";
    }

    /**
     * Six placeholders from getParams, in the order createOrStore binds them on create.
     */
    private static String getSQLInsert() {
        return (new StringBuilder())
                .append("insert into CUSTOMEREASYCAREPRICE ")
                .append("(CUSTOMEREASYCAREPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP ) ")
                .append("values ( ")
                .append(PersistenceDelegate.getParams(6))
                .append(" )")
                .toString();
    }

    /**
     * Five SET placeholders followed by the ID, matching createOrStore's update binding.
     */
    private static String getSQLUpdate() {
        return (new String("update CUSTOMEREASYCAREPRICE set PRODUCTLISTPERCUSTOMER_ID = ?,  " +
                "STARTDATE = ?, PRICE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where CUSTOMEREASYCAREPRICE_ID = ? "));
    }

    /**
     * Deletes a single price by ID.
     */
    private static String getSQLDelete() {
        return "delete from CUSTOMEREASYCAREPRICE where CUSTOMEREASYCAREPRICE_ID = ? ";
    }


    /**
     * Selects the user and timestamp of one row with FOR UPDATE, which holds a row lock until the
     * transaction ends.
     */
    private static String getLockAndGetUpdateInfo() {
        return (new String("select SYSTEMUSER_ID, TIMESTAMP from CUSTOMEREASYCAREPRICE where CUSTOMEREASYCAREPRICE_ID = ? for update "));
    }

    /**
     * Loads easy care prices from a product list.
     * @param plpc product list per customer (easy care)
     */
    @Override
    public ArrayList<CustomerEasyCarePrice> getAllCustomerEasyCarePrices(ProductListPerCustomer plpc)
            throws ServerArchipelException {
        // Returns every easy care price whose PRODUCTLISTPERCUSTOMER_ID matches the given list's
        // ID.
        java.sql.Connection con = Transaction.getConnection();
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        ArrayList<CustomerEasyCarePrice> al = null;
        try {
            // This query puts price before start date, so the positional reads below differ from
            // the other selects.
            String sqlStatement = "select cecp.customereasycareprice_id,\n" +
                    "       cecp.price,\n" +
                    "       cecp.startdate,\n" +
                    "       cecp.systemuser_id,\n" +
                    "       cecp.timestamp\n" +
                    " from customereasycareprice cecp\n" +
                    " where cecp.productlistpercustomer_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpc.getID());
            rs = stmt.executeQuery();
            al = new ArrayList<CustomerEasyCarePrice>(rs.getFetchSize());

            while (rs.next()) {
                CustomerEasyCarePrice cecp = new CustomerEasyCarePrice(rs.getLong(1));
                cecp.setPrice(rs.getDouble(2));
                cecp.setStartDate(rs.getDate(3));
                // Each returned price references the same ProductListPerCustomer instance the
                // caller passed in.
                cecp.setProductListPerCustomer(plpc);
                cecp.setSystemUserID(rs.getLong(4));
                cecp.setTimestamp(rs.getTimestamp(5));
                al.add(cecp);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

}
