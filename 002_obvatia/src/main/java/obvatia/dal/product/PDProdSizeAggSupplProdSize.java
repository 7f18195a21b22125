/*
 * Reads and writes rows of the PRODSIZEAGGSUPPLPRODSIZE table, each linking an aggregated supplier
 * product size to a product and a size definition. The constructor hands the insert, update and
 * delete SQL built by the static helpers to PDPOChild. create and store only bind values into a
 * statement the caller supplies, in the column order of those strings. The load, collection and
 * existence queries run on Transaction.getConnection() and send any exception to
 * ExceptionHandlerServer.handle, so a list stays null if the failure happens before it is created.
 */
package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.AggSupplierProduct;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.bl.product.ProdSizeAggSupplProdSize;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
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
 * <p>
 * Description: This class provides a DAL implementation for ProdSizeAggSupplProdSize bl object
 * </p>
 *
 */

@Repository
public final class PDProdSizeAggSupplProdSize extends PDPOChild<ProdSizeAggSupplProdSize> implements IPDProdSizeAggSupplProdSize {

    /**
     * The SQL strings come from static methods because they must exist before the superclass
     * constructor runs; PDPOChild keeps them as the insert, update and delete statements for this
     * table.
     */
    public PDProdSizeAggSupplProdSize() {
        super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
    }

    /**
     * This method returns all instances of ProdSizeAggSupplProdSize that belong to an AggSupplierProductSize
     *
     * @param parentID
     *            AggSupplierProductSize ID
     * @return Arraylist of ProdSizeAggSupplProdSize objects, null if an error occurred
     * @exception ServerArchipelException
     *                for internal errors formatted error message
     */
    @Override
    public ArrayList<ProdSizeAggSupplProdSize> loadAll(long parentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        ArrayList<ProdSizeAggSupplProdSize> al = null;
        try {
            // The select ends in "where 0=0", so appending " AND " always gives a valid filter on
            // the parent aggregated size ID.
            String loadAll = getSQLSelectAll() + " AND "

                    + " AGGSUPPLIERPRODUCTSIZE_ID = ? ";
            stmtLoadAll = con.prepareStatement(loadAll);
            stmtLoadAll.setLong(1, parentID);
            rs = stmtLoadAll.executeQuery();
            al = new ArrayList<ProdSizeAggSupplProdSize>();
            while (rs.next()) {
                long id = rs.getLong(1);
                // Column 1 has already been read as the row ID, so index is advanced to 2 before
                // the remaining reads. Columns 2 to 6 are the aggregated size, product, size
                // definition, user and timestamp, in the order of getSQLSelectAll.
                int index = 1;
                index++;
                ProdSizeAggSupplProdSize prodsizeaggsupplprodsize = new ProdSizeAggSupplProdSize(id);
                // Related objects are built from their IDs only; unlike load, nothing further is
                // fetched for them here.
                prodsizeaggsupplprodsize.setAggSupplierProductSize(new AggSupplierProductSize(rs.getLong(index++)));
                prodsizeaggsupplprodsize.setProduct(new Product(rs.getLong(index++)));
                prodsizeaggsupplprodsize.setSize(new SizeDefinition(rs.getLong(index++)));
                prodsizeaggsupplprodsize.setSystemUserID(rs.getLong(index++));
                prodsizeaggsupplprodsize.setTimestamp(rs.getTimestamp(index++));
                al.add(prodsizeaggsupplprodsize);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closing is wrapped in its own try so that a failure while closing also goes to the
            // exception handler instead of escaping the finally block.
            try {
                DbUtils.close(rs);
                if (stmtLoadAll != null) {
                    stmtLoadAll.close();
                }
            } catch (Exception ee) {
                ExceptionHandlerServer.handle(ee);
            }
        }
        // No matching rows give an empty list; the list is null only when an exception is handled
        // before it is created.
        return al;
    }

    /**
     * This method loads a ProdSizeAggSupplProdSize object from database
     *
     * @param prodsizeaggsupplprodsize
     *            ProdSizeAggSupplProdSize object
     * @exception ServerArchipelException
     *                for ProdSizeAggSupplProdSize not found formated error message and for internal errors formatted
     *                error message
     */
    @Override
    public void load(ProdSizeAggSupplProdSize prodsizeaggsupplprodsize) throws ServerArchipelException {
        int index = 1;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = getSQLSelectOneRecord();
            stmt = con.prepareStatement(sqlStatement);
            // The object's own ID fills the single placeholder of getSQLSelectOneRecord.
            stmt.setLong(1, prodsizeaggsupplprodsize.getID());
            index++;
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Reading restarts at column 2 because column 1 is the ID the caller already
                // supplied.
                index = 2;
                prodsizeaggsupplprodsize.setAggSupplierProductSize(new AggSupplierProductSize(rs.getLong(index++)));
                // The aggregated supplier product size is filled through genericLoad, while the
                // product and size definition below use genericLoadInfo.
                genericLoad(prodsizeaggsupplprodsize.getAggSupplierProductSize());

                prodsizeaggsupplprodsize.setProduct(new Product(rs.getLong(index++)));
                genericLoadInfo(prodsizeaggsupplprodsize.getProduct());

                prodsizeaggsupplprodsize.setSize(new SizeDefinition(rs.getLong(index++)));
                genericLoadInfo(prodsizeaggsupplprodsize.getSize());

                prodsizeaggsupplprodsize.setSystemUserID(rs.getLong(index++));
                prodsizeaggsupplprodsize.setTimestamp(rs.getTimestamp(index++));
            } else {
                // With no row, a SQLException is thrown whose vendor code is
                // ExceptionHandlerServer.NO_DATA_FOUND. The catch block below hands it to the
                // handler, which can then report the object as not found.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ee) {
                ExceptionHandlerServer.handle(ee);
            }
        }
    }

    /**
     * This method creates or stores the ProdSizeAggSupplProdSize object into database depending on the
     * createOperation flag
     *
     * @param stmt
     *            prepared statement
     * @param prodsizeaggsupplprodsize
     *            ProdSizeAggSupplProdSize object
     * @param sysUserID
     *            identifies the user
     * @exception SQLException
     *                for not found and for internal errors
     */
    public long createOrStore(PreparedStatement stmt, long parentID, ProdSizeAggSupplProdSize prodsizeaggsupplprodsize,
            long sysUserID, boolean createOperation) throws SQLException {
        // Binding order differs by mode. Create binds 1 = new ID, 2 = aggregated size, 3 =
        // product, 4 = size, 5 = user, 6 = timestamp, matching the insert. Store binds the same
        // five values at 1 to 5 and the ID at 6 for the update's WHERE clause. The returned id
        // stays 0 on store.
        long id = 0;
        int index = 1;
        if (createOperation) {
            try {
                // A failure to get the next table ID is rethrown as a SQLException carrying the
                // localized msgFail_to_get_nextID text.
                id = getTableNextID(Transaction.getConnection(), "PRODSIZEAGGSUPPLPRODSIZE");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            // The new ID is written onto the object before binding, so after create the caller's
            // object already carries its database key.
            prodsizeaggsupplprodsize.setID(id);
            stmt.setLong(index++, prodsizeaggsupplprodsize.getID());
        }
        stmt.setLong(index++, prodsizeaggsupplprodsize.getAggSupplierProductSize().getID());
        stmt.setLong(index++, prodsizeaggsupplprodsize.getProduct().getID());
        stmt.setLong(index++, prodsizeaggsupplprodsize.getSize().getID());
        stmt.setLong(index++, sysUserID);
        // The stored timestamp is always the current server time; any timestamp held by the object
        // is ignored on write.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        if (!createOperation) {
            stmt.setLong(index++, prodsizeaggsupplprodsize.getID());
        }
        int rows = stmt.executeUpdate();
        // Only an update that touches zero rows is treated as not found; an insert's row count is
        // not checked.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return id;

    }

    @Override
    public long create(PreparedStatement stmt, long parentID, ProdSizeAggSupplProdSize prodsizesuppprodsize, long sysUserID)
            throws SQLException {
        // Delegates with createOperation true, so a new ID is generated and returned.
        return createOrStore(stmt, parentID, prodsizesuppprodsize, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, long parentID, ProdSizeAggSupplProdSize prodsizesuppprodsize, long sysUserID)
            throws SQLException {
        // Delegates with createOperation false; the ID comes from the object and the returned 0 is
        // discarded.
        createOrStore(stmt, parentID, prodsizesuppprodsize, sysUserID, false);
    }

    @Override
    public long getParentID(PersistentObject po) {
        ProdSizeAggSupplProdSize prodsizesuppprodsize = (ProdSizeAggSupplProdSize) po;
        return -1;
    }

    @Override
    public String getErrorMessage(PersistentObject po) {
        ProdSizeAggSupplProdSize prodsizesuppprodsize = (ProdSizeAggSupplProdSize) po;
        // The error text for an object is simply its toString().
        return prodsizesuppprodsize.toString();
    }

    /**
     * @return string with select all prepared statement
     */
    private static String getSQLSelectAll() {
        // The always-true "where 0=0" lets loadAll append conditions with a leading AND.
        return " select " + "PRODSIZEAGGSUPPLPRODSIZE_ID, " + "AGGSUPPLIERPRODUCTSIZE_ID, " + "PRODUCT_ID, "
                + "SIZEDEFINITION_ID, " + "SYSTEMUSER_ID, " + "TIMESTAMP  " + "from PRODSIZEAGGSUPPLPRODSIZE  "
                + "where 0=0";
    }

    /**
     * @return string with select one record prepared statement
     */
    private static String getSQLSelectOneRecord() {
        return " select " + "PRODSIZEAGGSUPPLPRODSIZE_ID, " + "AGGSUPPLIERPRODUCTSIZE_ID, " + "PRODUCT_ID, "
                + "SIZEDEFINITION_ID, " + "SYSTEMUSER_ID, " + "TIMESTAMP  " + "from PRODSIZEAGGSUPPLPRODSIZE  "
                + "where PRODSIZEAGGSUPPLPRODSIZE_ID = ? ";
    }

    private static String getSQLInsert() {
        // getParams(6) supplies the value list for the six listed columns, with the ID first, as
        // createOrStore binds it on create.
        return " insert into PRODSIZEAGGSUPPLPRODSIZE  (" + "PRODSIZEAGGSUPPLPRODSIZE_ID, " + "AGGSUPPLIERPRODUCTSIZE_ID, "
                + "PRODUCT_ID, " + "SIZEDEFINITION_ID, " + "SYSTEMUSER_ID, " + "TIMESTAMP " + ")  values ( "
                + getParams(6) + " )";
    }

    private static String getSQLUpdate() {
        // The record ID is the last placeholder, which is why createOrStore binds it after the
        // timestamp only when storing.
        return " update PRODSIZEAGGSUPPLPRODSIZE  set  " + "AGGSUPPLIERPRODUCTSIZE_ID = ?, " + "PRODUCT_ID = ?, "
                + "SIZEDEFINITION_ID = ?, " + "SYSTEMUSER_ID = ?, " + "TIMESTAMP = ?  "
                + "where PRODSIZEAGGSUPPLPRODSIZE_ID = ? ";
    }

    private static String getSQLDelete() {
        return " delete from PRODSIZEAGGSUPPLPRODSIZE where PRODSIZEAGGSUPPLPRODSIZE_ID = ? ";
    }

    private static String getLockAndGetUpdateInfo() {
        // Reads SYSTEMUSER_ID and TIMESTAMP of one row with FOR UPDATE, which locks that row for
        // the rest of the current transaction.
        return " select " + "SYSTEMUSER_ID, " + "TIMESTAMP from PRODSIZEAGGSUPPLPRODSIZE " + "where "
                + "PRODSIZEAGGSUPPLPRODSIZE_ID = ? " + "for update ";
    }

    @Override
    @SuppressWarnings("unused")
	public ArrayList<ProdSizeAggSupplProdSize> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ProdSizeAggSupplProdSize> al = null;
        try {
            // Result columns are 1 link ID, 2 aggregated size ID, 3 aggregated supplier product
            // ID, 4 the aggregated size's size definition, 5 its code, 6 the description
            // sub-select, 7 product, 8 the link's own size definition, 9 user, 10 timestamp. Two
            // different size definition IDs are therefore read.
            String sqlStatement = " SELECT PS.PRODSIZEAGGSUPPLPRODSIZE_ID, "
                    + " PS.AGGSUPPLIERPRODUCTSIZE_ID, "
                    + " ASP.AGGSUPPLIERPRODUCT_ID, "
                    + " ASPS.SIZEDEFINITION_ID, "
                    + " SD.CODE,"
                    + getCFsDescriptionSubSelect("sd.sizedefinition_id", "sizedefinition")
                    + ", "
                    + " PS.PRODUCT_ID, " + " PS.SIZEDEFINITION_ID, " + " PS.SYSTEMUSER_ID, " + " PS.TIMESTAMP "
                    + " FROM PRODSIZEAGGSUPPLPRODSIZE PS," + " AGGSUPPLIERPRODUCTSIZE ASPS,"
                    + " AGGSUPPLIERPRODUCT ASP," + " SIZEDEFINITION SD " + " WHERE PS.AGGSUPPLIERPRODUCTSIZE_ID = ASPS.AGGSUPPLIERPRODUCTSIZE_ID "
                    + " AND ASPS.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID "
                    + " AND ASPS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID ";
            // A null result from getSQLWhere means the criteria add no condition, and only the
            // join conditions apply.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement += " AND " + sqlWhere;
            }
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // the description sub-select takes the current language as its first parameter
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            if (sqlWhere != null) {
                // Criteria variables are bound from index 2 onward, after the language ID at index
                // 1, so their order must follow the placeholder order in the appended WHERE text.
                doBindVariables(index, stmt, sc);
            }
            rs = stmt.executeQuery();
            al = new ArrayList<ProdSizeAggSupplProdSize>();
            while (rs.next()) {
                long id = 0;
                index = 1;
                // Each row restarts at column 1; the two size definition IDs, 4 and 8, end up on
                // different objects.
                ProdSizeAggSupplProdSize prodSizeAggSupplProdSize = new ProdSizeAggSupplProdSize(rs.getLong(index++));
                id = rs.getLong(index++);
                AggSupplierProductSize ps = new AggSupplierProductSize(id);

                ps.setAggSupplierProduct(new AggSupplierProduct(rs.getLong(index++)));
                ps.setSize(new SizeDefinition(rs.getLong(index++)));
                // The code and description read here are set on the size definition attached to
                // the aggregated size, not on the link's own size.
                ps.getSize().setCode(rs.getString(index++));

                // The description is built with the session's current language, the same language
                // bound into the sub-select.
                ps.getSize().addDescription(
                        new DescriptionObject('X', getSession().getCurrentLanguage(),
                                rs.getString(index++)));

                prodSizeAggSupplProdSize.setAggSupplierProductSize(ps);
                id = rs.getLong(index++);
                Product p = new Product(id);
                // Each row triggers a separate genericLoad of its product and a genericLoadInfo of
                // its size definition, so the number of extra loads grows with the row count.
                genericLoad(p);
                prodSizeAggSupplProdSize.setProduct(p);

                id = rs.getLong(index++);
                SizeDefinition sd = new SizeDefinition(id);
                genericLoadInfo(sd);
                prodSizeAggSupplProdSize.setSize(sd);

                prodSizeAggSupplProdSize.setSystemUserID(rs.getLong(index++));
                prodSizeAggSupplProdSize.setTimestamp(rs.getTimestamp(index++));

                al.add(prodSizeAggSupplProdSize);

            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;

    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Property names map to the table aliases used in getCollection (ASP, ASPS, PS), so these
        // columns only work in that query. Any other name throws IllegalArgumentException, and a
        // null property throws NullPointerException from equals.
        if (property.equals("AGGSUPPLIERPRODUCT")) {
            return "ASP.AGGSUPPLIERPRODUCT_ID";
        } else if (property.equals("AGGSUPPLIERPRODUCTSIZE")) {
            return "ASPS.AGGSUPPLIERPRODUCTSIZE_ID";
        } else if (property.equals("PRODUCT")) {
            return "PS.PRODUCT_ID";
        } else {
            throw new IllegalArgumentException("Wrong property : " + property);
        }

    }

    @Override
    public boolean existPSPSForProduct(long supplierID, long productID, long sizeDefinitionID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        try {
            // Counts links whose aggregated size belongs to an aggregated supplier product of the
            // given supplier, for the given product and size definition.
            String sqlStatement = "SELECT COUNT(psps.prodsizeaggsupplprodsize_id) "
                    + "  FROM aggsupplierproduct       asp, "
                    + "       aggsupplierproductsize   asps, "
                    + "       prodsizeaggsupplprodsize psps "
                    + " WHERE asp.aggsupplierproduct_id = asps.aggsupplierproduct_id "
                    + "   AND asps.aggsupplierproductsize_id = psps.aggsupplierproductsize_id " + "\t\tAND asp.supplier_id = ? "
                    + "\t\tAND psps.product_id = ? " + "   AND psps.sizedefinition_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, supplierID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeDefinitionID);

            rs = stmt.executeQuery();
            // A COUNT query without GROUP BY always returns exactly one row, so next() is not
            // checked before reading the count.
            rs.next();
            // Any count above zero means at least one matching link exists; on a handled exception
            // the result stays false.
            result = rs.getInt(1) > 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;

    }

    /**
     * This method checks whether supply chain rules exist for the stock definition of the product and size of the
     * given ProdSizeAggSupplProdSize
     *
     * @param prodSizeAggProdSizeID
     *            ProdSizeAggSupplProdSize ID
     * @return true if at least one rule exists
     */
    @Override
    public boolean existPSPSWithSDISupplyChainRule(long prodSizeAggProdSizeID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        try {
            // Joins the link to stock definitions per item on both product and size definition,
            // then to supply chain rules of that stock definition.
            String sqlStatement = "SELECT COUNT(SCR.SUPPLYCHAINRULES_ID) \n" 
                    + "  FROM PRODSIZEAGGSUPPLPRODSIZE PSPS, \n"
                    + "       STOCKDEFINITIONPERITEM   SDI, \n"
                    + "       SUPPLYCHAINRULES         SCR \n" 
                    + " WHERE PSPS.PRODUCT_ID = SDI.PRODUCT_ID \n"
                    + "   AND PSPS.SIZEDEFINITION_ID = SDI.SIZEDEFINITION_ID \n"
                    + "   AND SDI.STOCKDEFINITIONPERITEM_ID = SCR.STOCKDEFINITIONPERITEM_ID \n" 
                    + "   AND SCR.DEFINITIONLEVEL = ?\n" 
                    + "   AND SDI.SUPPLYCHAINDEFINITION = ? \n"
                    + "   AND PSPS.PRODSIZEAGGSUPPLPRODSIZE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Fixed values 3 and 1 fill the DEFINITIONLEVEL and SUPPLYCHAINDEFINITION
            // placeholders, in that order, before the link ID.
            stmt.setInt(index++, 3);
            stmt.setInt(index++, 1);
            stmt.setLong(index++, prodSizeAggProdSizeID);

            rs = stmt.executeQuery();
            // The row check guards the read, although the count query returns a row whenever it
            // succeeds; false is also the result after a handled exception.
            if (rs.next()) {
                result = rs.getInt(1) > 0;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;

    }

}
