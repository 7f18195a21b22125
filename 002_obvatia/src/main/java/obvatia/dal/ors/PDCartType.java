/*
 * Maps CartType objects to the CARTTYPE table and reads cart lists and combo box data for the UI.
 * The constructor builds the insert, update, delete, single-row select and lock statements once
 * and assigns them to inherited fields, and the delegate's own column order must match them.
 * Insert and update both go through createOrStore, which binds values in statement order and then
 * saves per-language descriptions through DescriptionObjectPDHelper. Reads fill each CartType from
 * fixed column positions and load its descriptions from the same helper. The helper gets its
 * description table name in initialize, after construction.
 */
package obvatia.dal.ors;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.ors.CartType;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ors.DTOCarts;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public final class PDCartType extends PersistenceDelegate<CartType> implements IPDCartType {

    /**
     * Loads and stores the per-language descriptions kept apart from the CARTTYPE row, keyed by
     * the cart type ID.
     */
    private final DescriptionObjectPDHelper pdDescr;

	@Autowired
    public PDCartType(DescriptionObjectPDHelper pdDescriptionObject) {
        pdDescr = pdDescriptionObject;

        // The SQL builders are static and take no arguments, so each statement is fixed for the
        // lifetime of the bean.
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    @PostConstruct
    public void initialize() {
        // Runs after injection, so the helper has its description table name before this class
        // calls loadDescriptions or storeDescriptions.
        pdDescr.initialize("CARTTYPE_DESC");
    }

    /**
     * @param sc - SelectionCriteria
     * @return collection of CartType objects which match selection criteria
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // The connection belongs to the current Transaction; only the result set and statement are
        // closed in the finally block.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        CartType ct = null;

        try {
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);
            // The base select ends in "where 0=0", so any filter can be appended with " AND "
            // without checking whether a WHERE clause exists.
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);

            // Placeholders exist only when a filter was appended, so binding without one would
            // fail.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            
            rs = stmt.executeQuery();
            // The fetch size only sets the starting capacity; the list still grows to hold every
            // row.
            al = new ArrayList(rs.getFetchSize());
            long id;
            while (rs.next()) {
                id = rs.getLong(1);
                // Column 1 is the ID, and the pre-increment makes the first read column 2 (CODE),
                // ending at column 8 (TIMESTAMP), in the order of getSQLSelectAll.
                int index = 1;
                ct = new CartType(id);

                ct.setCode(rs.getString(++index));
                ct.setFactoryDescription(rs.getString(++index));
                // Any ACTIVE value other than "Y", null included, reads as inactive.
                ct.setActive("Y".equals(rs.getString(++index)));
                ct.setMaxVolume(rs.getInt(++index));
                ct.setCategory(rs.getInt(++index));
                ct.setSystemUserID(rs.getLong(++index));
                ct.setTimestamp(rs.getTimestamp(++index));

                // Issues one extra description lookup for every row fetched.
                ct.setAllDescriptions(pdDescr.loadDescriptions(id));
                al.add(ct);
            }//fetched all rows
        } catch (Exception e) {
            // If the handler returns without throwing, the method returns whatever al holds: null
            // if the failure came before the query ran, otherwise the rows read so far.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * @param stmt - PreparedStatement with select statement
     * @param po - PersistentObject CartType
     * @throws Exception
     */
    @Override
    public void loadInfo(PreparedStatement stmt, CartType po) throws Exception {
        int index = 1;
        CartType ct = po;
        ResultSet rs = null;
        
        try {
            // The single-record select has one placeholder, the CARTTYPE_ID.
            stmt.setLong(index, ct.getID());
            rs = stmt.executeQuery();

            if (!rs.next()) {
                // A missing row becomes an SQLException carrying the NO_DATA_FOUND vendor code, so
                // callers can tell it apart from other SQL errors.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }

            // The post-increment reads columns 2 to 8 here, the same positions getCollection
            // reaches with its pre-increment.
            index = 2;
            ct.setCode(rs.getString(index++));
            ct.setFactoryDescription(rs.getString(index++));
            ct.setActive("Y".equals(rs.getString(index++)));
            ct.setMaxVolume(rs.getInt(index++));
            ct.setCategory(rs.getInt(index++));
            ct.setSystemUserID(rs.getLong(index++));
            ct.setTimestamp(rs.getTimestamp(index++));

            ct.setAllDescriptions(pdDescr.loadDescriptions(ct.getID()));
        } finally {
            // Only the result set is closed; the statement was passed in and is closed by its
            // owner.
            DbUtils.close(rs);
        }
    }

    /**
     * @param po - PersistentObject CartType
     * @throws ServerArchipelException
     */
    @Override
    public void loadDetails(CartType po) throws ServerArchipelException {
    }

    /**
     * For create the bind order is ID, six values and the new timestamp (8 placeholders). For
     * store it is the same seven values, with the ID last at index 8 for the WHERE clause.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean create) throws Exception {
        long id = 0;
        int index = 1;
        CartType ct = (CartType) po;

        if (create) {
            try {

                // Any failure to get a new ID is replaced by an SQLException carrying the
                // localized msgFail_to_get_nextID text.
                id = getTableNextID(Transaction.getConnection(), "CARTTYPE");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }

            // The new ID is set on the object before binding, so the caller's object carries it
            // after the insert.
            ct.setID(id);
            stmt.setLong(index++, ct.getID());
        }
        stmt.setString(index++, ct.getCode());
        stmt.setString(index++, ct.getFactoryDescription());
        stmt.setString(index++, ct.isActive() ? "Y" : "N");
        stmt.setInt(index++, ct.getMaxVolume());
        stmt.setInt(index++, ct.getCategory());
        // The user and timestamp come from the sysUserID argument and the server clock, not from
        // the object.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

        if (!create) {
            stmt.setLong(index++, po.getID());
        }

        int rows = stmt.executeUpdate();
        // An update that matches no row raises NO_DATA_FOUND; an insert skips this check.
        if (!create && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }

        // Descriptions are written after the row, under the same ID; on create, id and ct.getID()
        // are equal.
        if (create) {
            pdDescr.storeDescriptions(id, sysUserID, ct.getAllDescriptions());
        } else {
            pdDescr.storeDescriptions(ct.getID(), sysUserID, ct.getAllDescriptions());
        }
        // Returns the new ID on create and 0 on store, which store discards.
        return id;
    }

    /**
     * @param stmt - PreparedStatement with insert statement
     * @param po - PersistentObject CartType
     * @return ID of the created record
     * @throws Exception
     */
    @Override
    public long create(PreparedStatement stmt, CartType po, long sysuserID) throws Exception {
        return createOrStore(stmt, po, sysuserID, true);
    }

    /**
     * @param stmt - PreparedStatement with update statement
     * @param po - PersistentObject CartType
     * @throws Exception
     */
    @Override
    public void store(PreparedStatement stmt, CartType po, long sysuserID) throws Exception {
        createOrStore(stmt, po, sysuserID, false);
    }


    private static String getSQLSelectAll() {
        return "select CARTTYPE_ID, CODE, FACTORYDESCRIPTION, ACTIVE, "
                + "MAXVOLUME, CATEGORY, SYSTEMUSER_ID, TIMESTAMP from CARTTYPE where 0=0";
    }

    //Returns select statement for one record
    private static String getSQLSelectOneRecord() {
        return "select CARTTYPE_ID, CODE, FACTORYDESCRIPTION, ACTIVE, "
                + "MAXVOLUME, CATEGORY,  SYSTEMUSER_ID, TIMESTAMP from CARTTYPE where CARTTYPE_ID = ?";
    }

    //Returns insert statement
    private static String getSQLInsert() {
        // getParams(8) supplies the values list for the eight columns named here, bound in this
        // order by createOrStore.
        return "insert into CARTTYPE (CARTTYPE_ID, CODE, FACTORYDESCRIPTION, ACTIVE,  MAXVOLUME, CATEGORY ,"
                + "SYSTEMUSER_ID, TIMESTAMP ) values ( " + getParams(8) + " )";
    }

    //Returns update statement
    private static String getSQLUpdate() {

        return "update CARTTYPE set " + "CODE = ?, FACTORYDESCRIPTION = ?, ACTIVE = ?, "
                + " MAXVOLUME = ?, CATEGORY = ?, SYSTEMUSER_ID = ?, " + "TIMESTAMP = ?  where CARTTYPE_ID = ? ";
    }

    //Returns delete statement
    private static String getSQLDelete() {
        return "delete from CARTTYPE where CARTTYPE_ID = ? ";
    }

    //Returns statement for Lock and getting info about record
    private static String getLockAndGetUpdateInfo() {
        // FOR UPDATE locks the row while its last user and timestamp are read.
        return "select SYSTEMUSER_ID, TIMESTAMP from " + "CARTTYPE where CARTTYPE_ID = ? for update ";
    }

    /**
     * This method translates property name to database column name. If implementation is not found or
     * property doesnt exist - implementation should throw IllegalArgumentException.
     *
     * @param property - property name
     * @return translated property name
     */
    @Override
    public String getDBColumnByProperty(String property) {

        // Matching is case-sensitive, and "description" maps to FACTORYDESCRIPTION rather than to
        // the translated descriptions. A null property throws NullPointerException, and any
        // unlisted property throws IllegalArgumentException.
        if (property.equals("code")) {
            return "CODE";
        } else if (property.equals("description")) {
            return "FACTORYDESCRIPTION";
        } else if (property.equals("active")) {
            return "ACTIVE";
        } else if (property.equals("maxvolume")) {
            return "MAXVOLUME";
        } else if (property.equals("category")) {
            return "CATEGORY";
        }
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    /**
     * @param sc - SelectionCriteria
     * @return collection of Carts which match selection criteria
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getCollectionForCartsTable(SelectionCriteria sc) throws ServerArchipelException {
        DTOCarts dtoCarts = null;
        ArrayList al = null;
        int index = 1;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long cartTypeID = -1;
        try {
            // take the cart type ID out of the criteria and bind it directly
            SelectionCriteria.ConditionObject co = sc.getConditionForField("carttype_id");
            // Without a carttype_id condition, cartTypeID stays -1 and is bound as-is. The
            // condition is also removed from the caller's criteria, and other conditions in sc are
            // not applied by this query.
            if (co != null) {
                // The condition value must be a Long; any other type throws ClassCastException,
                // which goes to the handler.
                cartTypeID = (Long) co.value;
                sc.removeCondition(co);
            }
            // The outer join keeps carts that have no CARTUNIQUEID row, whose PRIMARYID then reads
            // as null. The WHERE clause has one placeholder, so the first one, filled with the
            // language ID, comes from the status description subselect.
            String sqlStatement = " SELECT CT.CARTTYPE_ID, \n CT.SYSTEMUSER_ID, \n CT.TIMESTAMP, P.CODE, P.NAME, "
                    + "CA.CARTNUMBER, CUID.PRIMARYID, ST.CODE, \n"
                    + PersistenceDelegate.getCFsDescriptionSubSelect("ST.STATUS_ID", "STATUS") + " FROM CARTTYPE CT, PLANT P, STATUS ST,"
                    + "CART CA LEFT OUTER JOIN  CARTUNIQUEID CUID ON CA.CART_ID= CUID.CART_ID \n"
                    + " WHERE CA.CARTTYPE_ID = CT.CARTTYPE_ID \n"
                    + " AND P.PLANT_ID = CA.PLANT_ID \n"
                    + " AND ST.STATUS_ID = CA.STATUS_ID \n"
                    + " AND CT.CARTTYPE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            long languageID = getSession().getCurrentLanguage().getID();
            // Binding order follows placeholder order in the text: the language at 1, the cart
            // type at 2.
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, cartTypeID);
            rs = stmt.executeQuery();

            al = new ArrayList();
            while (rs.next()) {
                // Resets to column 1 for each row, so all nine columns are read in select order.
                index = 1;
                dtoCarts = new DTOCarts(rs.getLong(index++), // CARTTYPE_ID
                        // SystemUserID, Timestamp
                        rs.getLong(index++), rs.getTimestamp(index++), rs.getString(index++), // Code
                        rs.getString(index++), // Name
                        rs.getLong(index++), // CARTNUMBER
                        rs.getString(index++), // UNIQUE
                        rs.getString(index++), // STATUS_Code
                        rs.getString(index++));// StatusDesc

                al.add(dtoCarts);
            }//fetched all rows
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    } //getCollectionForCartsTable(SelectionCriteria sc)

    @Override
	public ArrayList getAllCartTypesForComboBox(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        CartType ct = null;

        try {
            String sqlStatement = "select CT.CARTTYPE_ID, CT.CODE, "
                    + PersistenceDelegate.getCFsDescriptionSubSelect("CT.CARTTYPE_ID", "CARTTYPE")
                    + ", CT.FACTORYDESCRIPTION, CT.MAXVOLUME, CT.CATEGORY from CARTTYPE CT where 0=0";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);

            long languageID = getSession().getCurrentLanguage().getID();
            // The description subselect's language placeholder comes first, so the filter values
            // start at index 2.
            stmt.setLong(1, languageID);

            if (sqlWhere != null) {
                doBindVariables(2, stmt, sc);
            }

            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            long id;
            while (rs.next()) {
                // Column order: 1 ID, 2 CODE, 3 current-language description, 4
                // FACTORYDESCRIPTION, 5 MAXVOLUME, 6 CATEGORY. ACTIVE, user and timestamp are not
                // read.
                id = rs.getLong(1);
                int index = 1;
                ct = new CartType(id);

                ct.setCode(rs.getString(++index));

                String tmpDesc = rs.getString(++index);
                // Only a description in the session language is attached, and only when one
                // exists; other languages are not loaded.
                if (tmpDesc != null) {
                    DescriptionObject descUnit = new DescriptionObject('X', new Language(languageID), tmpDesc);
                    ct.addDescription(descUnit);
                }

                ct.setFactoryDescription(rs.getString(++index));

                ct.setMaxVolume(rs.getInt(++index));
                ct.setCategory(rs.getInt(++index));
                al.add(ct);
            }//fetched all rows
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
			DbUtils.close(rs, stmt);
        }
        return al;
    }
}
