/*
 * Maps customer repair prices between CUSTOMERREPAIRPRICE rows and CustomerRepairPrice objects,
 * using the JDBC statements the constructor sets up for insert, update, single-row load and
 * delete. A single object goes through loadInfo and then loadDetails, which adds the repair type
 * data and a price-list priority. create and store share createOrStore, whose binding order
 * follows the column lists of the insert and update text. getCollection lists prices joined with
 * their repair types and hands criteria holding a showOnlyProducts condition to
 * getCollectionExtended, which merges the customer's prices with general prices from linked price
 * lists. The collection and priority queries pass exceptions to ExceptionHandlerServer, while
 * loadInfo and createOrStore let them propagate.
 */
package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRepairPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRepairPrice;
import obvatia.bl.customer.GenericRepairPrice;
import obvatia.bl.customer.IRepairType;
import obvatia.bl.scan.RepairType;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Registered as a Spring repository; the inherited CREATE, STORE, LOAD and REMOVE fields are
 * filled by the constructor.
 */
@Repository
public final class PDCustomerRepairPrice extends PersistenceDelegate<CustomerRepairPrice> implements
        IPDCustomerRepairPrice {
    /**
     * Price-list delegate used only by getCollectionExtended, to complete general price lists when
     * the master account management module is present.
     */
    private IPDGeneralPriceList pdGeneralPriceList;

    public PDCustomerRepairPrice() {
        // Eleven placeholders in the column order createOrStore binds on create: the new id first,
        // then the ten data columns; creation user and creation timestamp are not written by this
        // statement.
        CREATE = new StringBuilder(
                "insert into CUSTOMERREPAIRPRICE (customerrepairprice_id, customer_id, repairtype_id, price, startdate, priceperminute \t, systemuser_id, timestamp, ratificationstartdate, ratificationuser_id, ratificationtimestamp) values (")
                .append(getParams(11))
                .append(")")
                .toString();
        // Ten set columns plus the id in the where clause give eleven placeholders, and
        // createOrStore binds the id last for this statement.
        STORE = "update CUSTOMERREPAIRPRICE set customer_id = ?, repairtype_id = ?, price = ?, startdate = ?, "
                + " \tpriceperminute = ?, systemuser_id = ?, timestamp = ?, ratificationstartdate = ?, ratificationuser_id = ?, ratificationtimestamp = ?  "
                + " where customerrepairprice_id = ?";
        // Thirteen columns with the id first; loadInfo reads them from column 2 onward, so the
        // order here must match its reads.
        LOAD = "select customerrepairprice_id, customer_id, repairtype_id, price, startdate, priceperminute "
                + "\t, systemuser_id, timestamp, ratificationstartdate, ratificationuser_id, ratificationtimestamp, creationuser_id, creationtimestamp from CUSTOMERREPAIRPRICE where customerrepairprice_id = ? ";
        REMOVE = "delete from CUSTOMERREPAIRPRICE where customerrepairprice_id = ?";
    }

    /**
     * Retrieve a collection of <code>CustomerRepairPrice</code> objects.
     *
     * @param sc
     *            the <code>SelectionCriteria</code> object based on which the
     *            collection will be selected.
     * @return an <code>ArrayList</code> containing found objects. If none were
     *         found this will be empty.
     */
    @Override
    @SuppressWarnings("unchecked")
    public ArrayList getCollection(final SelectionCriteria sc) throws ServerArchipelException {
        // A showOnlyProducts condition of any value switches to the extended listing, which also
        // includes general price-list prices.
        if ((sc != null) && (sc.getConditionForField("showOnlyProducts") != null)) {
            return getCollectionExtended(sc);
        }
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        getSession().getCurrentLanguage().getID();
        try {
            // The text holds no placeholder of its own, so the one bound at position 1 to the
            // language id comes from the description subselect, and criteria bindings start at 2.
            // Columns: 1 id, 2 customer, 3 repair type, 4 price, 5 start date, 6 price per minute,
            // 7 user, 8 timestamp, 9 code, 10 description, 11 category, 12 selectable-for, 13 to
            // 17 ratification and creation fields.
            final String sqlBase = "SELECT A.CUSTOMERREPAIRPRICE_ID, A.CUSTOMER_ID, A.REPAIRTYPE_ID, A.PRICE, A.STARTDATE, A.PRICEPERMINUTE, A.SYSTEMUSER_ID, A.TIMESTAMP, REPAIRTYPE.CODE, "
                    + getCFsDescriptionSubSelect("REPAIRTYPE.REPAIRTYPE_ID", "REPAIRTYPE")
                    + ", "
                    + "REPAIRTYPE.CATEGORY, REPAIRTYPE.SELECTABLEFOR, "
                    + "A.RATIFICATIONSTARTDATE, A.RATIFICATIONUSER_ID, A.RATIFICATIONTIMESTAMP, A.CREATIONUSER_ID, A.CREATIONTIMESTAMP "
                    + "FROM CUSTOMERREPAIRPRICE A ,REPAIRTYPE "
                    + "WHERE A.REPAIRTYPE_ID = REPAIRTYPE.REPAIRTYPE_ID ";
            // A null result means there are no conditions, so nothing is appended and no criteria
            // variables are bound.
            String sqlWhere = getSQLWhere(sc);
            String sqlStatement = sqlBase;
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
            }
            // Groups the rows by repair type code, with the newest start date first within each
            // code.
            sqlStatement += " ORDER BY REPAIRTYPE.CODE ASC, A.STARTDATE DESC";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            if (sqlWhere != null) {
                doBindVariables(2, stmt, sc);
            }
            rs = stmt.executeQuery();
            // The fetch size only sets the initial capacity; the list grows as rows are added.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                final long id = rs.getLong(1);
                final CustomerRepairPrice customerrepairprice = new CustomerRepairPrice(id);
                final long customerID = rs.getLong(2);
                // wasNull is checked because getLong returns 0 for SQL NULL, so a NULL customer
                // becomes a null reference rather than customer 0.
                if (rs.wasNull()) {
                    customerrepairprice.setCustomer(null);
                } else {
                    customerrepairprice.setCustomer(new Customer(customerID));
                }
                final long repairTypeID = rs.getLong(3);
                if (rs.wasNull()) {
                    customerrepairprice.setRepairType(null);
                } else {
                    customerrepairprice.setRepairType(new RepairType(repairTypeID));
                }
                customerrepairprice.setPrice(rs.getDouble(4));
                customerrepairprice.setStartDate(rs.getDate(5));
                customerrepairprice.setPricePerMinute(rs.getDouble(6));
                customerrepairprice.setSystemUserID(rs.getLong(7));
                customerrepairprice.setTimestamp(rs.getTimestamp(8));
                // getRepairType is non-null here because the join on REPAIRTYPE_ID leaves out rows
                // whose repair type id is NULL.
                customerrepairprice.getRepairType().setCode(rs.getString(9));
                // Starts at 11, passing over the description in column 10, which is read
                // separately below.
                int idx = 11;
                customerrepairprice.getRepairType().setCategory(rs.getInt(idx++));
                customerrepairprice.getRepairType().setSelectableFor(rs.getInt(idx++));
                customerrepairprice.setRatificationStartDate(rs.getDate(idx++));
                customerrepairprice.setRatificationUserID(rs.getLong(idx++));
                customerrepairprice.setRatificationTimestamp(rs.getTimestamp(idx++));
                customerrepairprice.setCreationUserID(rs.getLong(idx++));
                customerrepairprice.setCreationTimestamp(rs.getTimestamp(idx++));

                // The repair type receives a single description in the session language, taken
                // from column 10.
                final DescriptionObject dob = new DescriptionObject('U', getSession()
                        .getCurrentLanguage(), rs.getString(10));
                final ArrayList descr = new ArrayList();
                descr.add(dob);
                customerrepairprice.getRepairType().setAllDescriptions(descr);

                al.add(customerrepairprice);
            }
        } catch (Exception e) {
            // al is still null if the failure happens before the list is created.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Any exception during the module lookup counts as the module being absent.
     * getCollectionExtended calls this again for every general price row.
     */
    private boolean isUseMasterAccManagement() {
        boolean hasMASTERACCOUNTMANAGEMENT;
        try {
            hasMASTERACCOUNTMANAGEMENT = AppServer.getInstance().hasModule("MASTERACCOUNTMANAGEMENT");
        } catch (final Exception e) {
            hasMASTERACCOUNTMANAGEMENT = false;
        }
        return hasMASTERACCOUNTMANAGEMENT;
    }

    /**
     *
     * @param custRepairPriceID
     *            CUSTOMERREPAIRPRICE_ID
     * @return the lowest priority of the customer's own repair price lists, 99
     *         if it could not be read
     * @throws ServerArchipelException
     */
    private int getCustomerRepairPricePriority(final long custRepairPriceID) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // 99 is what is returned when no row is read or the query fails before the assignment.
        int priority = 99;
        try {
            // Reaches PRICELISTPERCUSTOMER through the price's customer, keeps rows of PRICETYPE 6
            // whose general list id is NULL or 0, and takes the lowest priority value.
            final String sqlStatement = " SELECT MIN(PLC.PRIORITY) FROM PRICELISTPERCUSTOMER PLC, CUSTOMERREPAIRPRICE A "
                    + " WHERE A.CUSTOMERREPAIRPRICE_ID = ? "
                    + "       AND PLC.CUSTOMER_ID = A.CUSTOMER_ID "
                    + "       AND PLC.PRICETYPE = 6 "
                    + "       AND nvl(PLC.GENERALPRICELIST_ID, 0) = 0 ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, custRepairPriceID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                priority = rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return priority;
    }

    /**
     * Retrieve a collection of <code>CustomerRepairPrice</code> objects. This
     * method also takes over the general repair prices of the general price
     * lists the customer belongs to.
     *
     * @param sc
     *            the <code>SelectionCriteria</code> object based on which the
     *            collection will be selected.
     * @return an <code>ArrayList</code> containing found objects. If none were
     *         found this will be empty.
     */
    @SuppressWarnings("unchecked")
    public ArrayList getCollectionExtended(final SelectionCriteria sc) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        final long languageID = getSession().getCurrentLanguage().getID();
        try {
            SelectionCriteria.ConditionObject co = null;
            // -999 marks that no customer condition was given; without one, both halves of the
            // union return rows for every customer.
            long customerID = -999L;

            // Both conditions are removed from the caller's criteria object itself, so the caller
            // sees them gone afterwards and getSQLWhere never renders them.
            co = sc.getConditionForField("showOnlyProducts");
            if (sc != null) {
                if (co != null) {
                    sc.removeCondition(co);
                }
            }
            co = sc.getConditionForField("customer");
            if (co != null) {
                // The condition value must be a Long; any other type fails the cast and ends in
                // the exception handler.
                customerID = (Long) co.value;
                sc.removeCondition(co);
            }

            // Rendered once and appended to both halves of the union, so each remaining condition
            // must name an A column that exists in both CUSTOMERREPAIRPRICE and
            // GENERALREPAIRPRICE.
            final String sqlWhere = getSQLWhere(sc);
            String sqlStatement = "";

            // Layout shared by both halves: 1 source (1 customer, 2 general), 2 id, 3 price, 4
            // start date, 5 price per minute, 6 user, 7 timestamp, 8 repair type id, 9 code, 10
            // description, 11 to 13 price list id, code and description (-1 and nulls here), 14
            // priority, 15 category, 16 selectable-for, 17 to 21 ratification and creation fields.
            // Customer rows take as priority the lowest PRICETYPE 6 priority among the customer's
            // rows without a general list.
            sqlStatement = "SELECT  1, A.CUSTOMERREPAIRPRICE_ID, A.PRICE, A.STARTDATE, A.PRICEPERMINUTE, A.SYSTEMUSER_ID, A.TIMESTAMP, " +
                    "        REPAIRTYPE.REPAIRTYPE_ID, REPAIRTYPE.CODE, "
                    + getCFsDescriptionSubSelect("REPAIRTYPE.REPAIRTYPE_ID", "REPAIRTYPE")
                    + ", " +
                    "        -1, null, null " +
                    "        , (SELECT MIN(PLC.PRIORITY) FROM PRICELISTPERCUSTOMER PLC " +
                    "           WHERE PLC.CUSTOMER_ID = A.CUSTOMER_ID "
                    + "             AND PLC.PRICETYPE = " + 6
                    + " AND nvl(PLC.GENERALPRICELIST_ID, 0) = 0), "
                    + "\t\t\t\t REPAIRTYPE.CATEGORY, REPAIRTYPE.SELECTABLEFOR, "
                    + "\t\t\t\t A.RATIFICATIONSTARTDATE, A.RATIFICATIONUSER_ID, A.RATIFICATIONTIMESTAMP, A.CREATIONUSER_ID, A.CREATIONTIMESTAMP "
                    + "\t\tFROM CUSTOMERREPAIRPRICE A, REPAIRTYPE "
                    + "\t WHERE A.REPAIRTYPE_ID = REPAIRTYPE.REPAIRTYPE_ID "
                    ;

            if (customerID != -999L) {
                // The customer id is written into the text as a number rather than bound, so it
                // adds no placeholder to the count below.
                sqlStatement += "      AND A.CUSTOMER_ID = " + customerID + " ";
            }

            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
            }

            // UNION also drops rows that are identical in every column.
            sqlStatement += " UNION \n";

            // A general price appears once for each PRICELISTPERCUSTOMER row that links its list,
            // carrying that row's priority.
            sqlStatement += "SELECT 2, A.GENERALREPAIRPRICE_ID, A.PRICE, A.STARTDATE, A.PRICEPERMINUTE, A.SYSTEMUSER_ID, A.TIMESTAMP, \n" +
                    "       REPAIRTYPE.REPAIRTYPE_ID, REPAIRTYPE.CODE, \n"
                    + getCFsDescriptionSubSelect("REPAIRTYPE.REPAIRTYPE_ID", "REPAIRTYPE")
                    + ", "
                    +
                    "       GENERALPRICELIST.GENERALPRICELIST_ID, GENERALPRICELIST.CODE, GENERALPRICELIST.DESCRIPTION, PRICELISTPERCUSTOMER.PRIORITY, \n" +
                    "       REPAIRTYPE.CATEGORY, REPAIRTYPE.SELECTABLEFOR, "
                    + "\t\t\t\tA.RATIFICATIONSTARTDATE, A.RATIFICATIONUSER_ID, A.RATIFICATIONTIMESTAMP, A.CREATIONUSER_ID, A.CREATIONTIMESTAMP "
                    + "\t FROM GENERALREPAIRPRICE A, GENERALPRICELIST, PRICELISTPERCUSTOMER, REPAIRTYPE \n" +
                    "\tWHERE PRICELISTPERCUSTOMER.GENERALPRICELIST_ID = GENERALPRICELIST.GENERALPRICELIST_ID \n" +
                    "     \tAND A.GENERALPRICELIST_ID = GENERALPRICELIST.GENERALPRICELIST_ID \n" +
                    "     \tAND A.REPAIRTYPE_ID = REPAIRTYPE.REPAIRTYPE_ID \n"
                    + " ";

            if (customerID != -999L) {
                sqlStatement += "      AND PRICELISTPERCUSTOMER.CUSTOMER_ID = " + customerID + " ";
            }

            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
            }

            // Orders by repair type code, then by priority with lower values first, then by newest
            // start date.
            sqlStatement += " ORDER BY 9 ASC, 14 ASC, 4 DESC ";

            // Placeholders run in text order: language for the first subselect, first-half
            // criteria, language for the second subselect, second-half criteria. With two
            // conditions that gives positions 1, 2 to 3, 4 and 5 to 6, since the counter advances
            // by getNoConditions after each criteria block.
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, languageID);
            if (sqlWhere != null) {
                doBindVariables(idx, stmt, sc);
                idx += sc.getNoConditions();
            }
            stmt.setLong(idx++, languageID);
            if (sqlWhere != null) {
                doBindVariables(idx, stmt, sc);
                idx += sc.getNoConditions();
            }
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            GenericRepairPrice gp = null;
            RepairType rt = null;
            DescriptionObject dob = null;
            ArrayList descr = null;

            while (rs.next()) {
                // The counter is reset for each row and advanced by every read, so any skip must
                // stay in step with the column layout.
                idx = 1;

                final int type = rs.getInt(idx++);
                if (type == 1) {
                    gp = new CustomerRepairPrice();
                    gp.setID(rs.getLong(idx++));
                } else {
                    // general prices get negative ids to keep them apart from customer prices
                    gp = new GeneralRepairPrice();
                    // For example, general price 42 becomes -42, while customer price 42 stays 42.
                    gp.setID(rs.getLong(idx++) * -1);
                }

                gp.setPrice(rs.getDouble(idx++));
                gp.setStartDate(rs.getDate(idx++));
                gp.setPricePerMinute(rs.getDouble(idx++));
                gp.setSystemUserID(rs.getLong(idx++));
                gp.setTimestamp(rs.getTimestamp(idx++));

                rt = new RepairType(rs.getLong(idx++));
                rt.setCode(rs.getString(idx++));

                dob = new DescriptionObject('U', getSession().getCurrentLanguage(),
                        rs.getString(idx++));
                descr = new ArrayList();
                descr.add(dob);
                rt.setAllDescriptions(descr);

                if (gp instanceof CustomerRepairPrice) {
                    ((CustomerRepairPrice) gp).setRepairType(rt);
                } else {
                    ((GeneralRepairPrice) gp).setRepairType(rt);
                }

                if (gp instanceof GeneralRepairPrice) {
                    ((GeneralRepairPrice) gp).setGeneralPriceList(new GeneralPriceList(rs.getLong(idx++)));
                    ((GeneralRepairPrice) gp).getGeneralPriceList().setCode(rs.getString(idx++));
                    ((GeneralRepairPrice) gp).getGeneralPriceList().setDescription(rs.getString(idx++));

                    // customerID is still -999 here when no customer condition was given.
                    if (isUseMasterAccManagement()) {
                        pdGeneralPriceList.fillGenericPriceForMasterAccManagement(
                                ((GeneralRepairPrice) gp).getGeneralPriceList(), customerID);
                    }
                } else {
                    // Customer rows skip columns 11 to 13, which hold -1 and nulls for them, so
                    // both kinds read priority from column 14.
                    idx++;
                    idx++;
                    idx++;
                }

                gp.setPriority(rs.getInt(idx++));

                // Both price classes are cast to IRepairType, so each must implement it or this
                // cast throws.
                final IRepairType price = ((IRepairType) gp);
                price.getRepairType().setCategory(rs.getInt(idx++));
                price.getRepairType().setSelectableFor(rs.getInt(idx++));

                gp.setRatificationStartDate(rs.getDate(idx++));
                gp.setRatificationUserID(rs.getLong(idx++));
                gp.setRatificationTimestamp(rs.getTimestamp(idx++));
                gp.setCreationUserID(rs.getLong(idx++));
                gp.setCreationTimestamp(rs.getTimestamp(idx++));

                al.add(gp);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * The id binds at position 1 and the same counter then reads from column 2, passing over the
     * id column of LOAD. Only the result set is closed here; the statement belongs to the caller.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, CustomerRepairPrice po) throws Exception {
        ResultSet rs = null;
        try {
            final CustomerRepairPrice customerrepairprice = po;
            int idx = 1;
            stmt.setLong(idx++, customerrepairprice.getID());
            rs = stmt.executeQuery();
            // A missing row is raised as a SQLException carrying NO_DATA_FOUND.
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            final long customerID = rs.getLong(idx++);
            if (rs.wasNull()) {
                customerrepairprice.setCustomer(null);
            } else {
                customerrepairprice.setCustomer(new Customer(customerID));
            }
            final long repairTypeID = rs.getLong(idx++);
            if (rs.wasNull()) {
                customerrepairprice.setRepairType(null);
            } else {
                customerrepairprice.setRepairType(new RepairType(repairTypeID));
            }
            customerrepairprice.setPrice(rs.getDouble(idx++));
            customerrepairprice.setStartDate(rs.getDate(idx++));
            customerrepairprice.setPricePerMinute(rs.getDouble(idx++));
            customerrepairprice.setSystemUserID(rs.getLong(idx++));
            customerrepairprice.setTimestamp(rs.getTimestamp(idx++));
            customerrepairprice.setRatificationStartDate(rs.getDate(idx++));
            customerrepairprice.setRatificationUserID(rs.getLong(idx++));
            customerrepairprice.setRatificationTimestamp(rs.getTimestamp(idx++));
            customerrepairprice.setCreationUserID(rs.getLong(idx++));
            customerrepairprice.setCreationTimestamp(rs.getTimestamp(idx++));
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Relies on loadInfo having run first, because it expands the repair type that loadInfo
     * created from the id alone and looks up the priority by the price's id.
     */
    @Override
    public void loadDetails(CustomerRepairPrice po) throws ServerArchipelException {
        final CustomerRepairPrice customerrepairprice = po;

        genericLoadInfo(customerrepairprice.getRepairType());
        customerrepairprice.setPriority(getCustomerRepairPricePriority(customerrepairprice.getID()));
    }

    /**
     * Binds parameters in the column order of CREATE or STORE: on create the new id goes first,
     * and on store it goes last into the where clause. The user column gets the passed sysUserID
     * and the timestamp gets the current time, not the object's own values. Returns the new id on
     * create and 0 on store.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
            throws Exception {
        long id = 0;
        final CustomerRepairPrice customerrepairprice = (CustomerRepairPrice) po;
        int idx = 1;
        if (createOperation) {
            // The id is taken before the insert runs and written into the object at once, so the
            // object already carries it if executeUpdate throws.
            id = getTableNextID(Transaction.getConnection(), "CUSTOMERREPAIRPRICE");
            stmt.setLong(idx++, id);
            po.setID(id);
        }
        if (customerrepairprice.getCustomer() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, customerrepairprice.getCustomer().getID());
        }
        if (customerrepairprice.getRepairType() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, customerrepairprice.getRepairType().getID());
        }
        stmt.setDouble(idx++, customerrepairprice.getPrice());
        stmt.setDate(idx++, customerrepairprice.getStartDate());
        stmt.setDouble(idx++, customerrepairprice.getPricePerMinute());
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        stmt.setDate(idx++, customerrepairprice.getRatificationStartDate());
        // A ratification user of 0 is stored as NULL.
        if (customerrepairprice.getRatificationUserID() != 0) {
            stmt.setLong(idx++, customerrepairprice.getRatificationUserID());
        } else {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        }
        stmt.setTimestamp(idx++, customerrepairprice.getRatificationTimestamp());
        if (!createOperation) {
            stmt.setLong(idx++, po.getID());
        }
        final int rows = stmt.executeUpdate();
        // An update that matched no row is reported as NO_DATA_FOUND; the insert count is not
        // checked.
        if (!createOperation && (rows == 0)) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, CustomerRepairPrice po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, CustomerRepairPrice po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * Maps criteria property names to columns under alias A, the alias both collection queries
     * give their main table. Matching is case-sensitive, and any other name throws
     * IllegalArgumentException. In getCollectionExtended the customer property is removed before
     * this mapping is reached.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        String dbColumn;
        if (property.equals("customer")) {
            dbColumn = "A.CUSTOMER_ID";
        } else if (property.equals("ratificationstartdate")) {
            dbColumn = "A.RATIFICATIONSTARTDATE";
        } else if (property.equals("ratificationuser_id")) {
            dbColumn = "A.RATIFICATIONUSER_ID";
        } else if (property.equals("ratificationtimestamp")) {
            dbColumn = "A.RATIFICATIONTIMESTAMP";
        } else if (property.equals("creationuser_id")) {
            dbColumn = "A.CREATIONUSER_ID";
        } else if (property.equals("creationtimestamp")) {
            dbColumn = "A.CREATIONTIMESTAMP";
        } else {
            throw new IllegalArgumentException("Wrong property : " + property);
        }
        return dbColumn;
    }
}
