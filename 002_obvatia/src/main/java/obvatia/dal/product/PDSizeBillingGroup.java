/*
 * Reads and writes size billing groups in the SIZEBILLINGGROUP table over JDBC, as a
 * PersistenceDelegate for SizeBillingGroup. The constructor builds the insert, update, delete,
 * select-one and lock statements once and hands them to the base class, which prepares them and
 * passes them back to create, store and loadInfo. Each finder method borrows the connection of the
 * current Transaction, prepares its own statement, maps the rows, closes its statement and result
 * set in finally and passes exceptions to ExceptionHandlerServer. The standard flag is stored as
 * "Y" or "N", and saving a standard group first clears that flag on every row.
 */
package obvatia.dal.product;

import obvatia.bl.product.SizeBillingGroup;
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
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Registered as a Spring repository bean; the class is final, so other behaviour comes from the
 * PersistenceDelegate hooks it overrides rather than from subclasses.
 */
@Repository
public final class PDSizeBillingGroup extends PersistenceDelegate<SizeBillingGroup> implements IPDSizeBillingGroup {

    /** Constructor */
    public PDSizeBillingGroup() {
        // Each SQL text is built once per instance into an inherited field; the placeholder order
        // of CREATE and STORE must stay in step with the binding order in createOrStore.
        CREATE = getSQLInsert();  
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    

    /**
     * Creates or updates the SizeBillingGroup record.
     *
     * @param stmt the prepared statement, already created by the caller
     * @param sizebillinggroup the SizeBillingGroup element to write
     * @param sysUserID the system user ID
     * @param createOperation true to insert, false to update
     * @return the new ID (0 on update)
     * @throws SQLException
     */
    public long createOrStore(PreparedStatement stmt, 
                                                SizeBillingGroup sizebillinggroup, 
                                                long sysUserID, boolean createOperation) throws SQLException {
        // On update id stays 0 and is returned as such, since the row already has its ID in the
        // object.
        long id = 0;
        int rows;
        int index = 1;

        // set the BIND variables in the Prepared Statement
        if (createOperation) {
            // Any failure while fetching the next key is turned into an SQLException with a
            // localized message, and the original exception is not attached as its cause.
            try {
              id = getTableNextID("SIZEBILLINGGROUP");
            } catch (Exception ex) {
               throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));  
            }
            // The new ID is written into the object before binding, so the caller's object carries
            // the key of the inserted row.
            sizebillinggroup.setID(id);
            
            // On insert the ID is parameter 1 and CODE through TIMESTAMP are 2 to 6, matching the
            // six insert columns; on update CODE is 1, TIMESTAMP is 5 and the ID goes last as 6
            // for the WHERE clause.
            stmt.setLong(index, sizebillinggroup.getID());
                                                  index++;
        }
        stmt.setString(index, sizebillinggroup.getCode());
                                                  index++;
        stmt.setString(index, sizebillinggroup.getDescription());
                                                  index++;
        // The boolean is stored as the text "Y" or "N"; the readers compare with "Y".equals, so
        // any other stored value, null included, reads back as false.
        stmt.setString(index, sizebillinggroup.isStandard() ? "Y" :"N");
                                                  index++;
        stmt.setLong(index, sysUserID);
                                                  index++;
                                                  // The audit timestamp comes from the application
                                                  // server's clock at binding time, not from the
                                                  // database.
                                                  stmt.setTimestamp (index, new Timestamp(System.currentTimeMillis()));
                                                  index++;
        if (!createOperation) {
            stmt.setLong(index, sizebillinggroup.getID());
                                                  index++;
        }

        rows = stmt.executeUpdate();


        // An update that matched no row, for example because the ID was deleted meanwhile, is
        // reported as an SQLException carrying NO_DATA_FOUND as its vendor code; an insert's row
        // count is not checked.
        if (!createOperation && rows == 0) {
            throw new SQLException("","", ExceptionHandlerServer.NO_DATA_FOUND);
        }

        return id;
    }

     /**
     * create the SizeBillingGroup element
     * @param stmt the prepared statement
     * @param sizebillinggroup the SizeBillingGroup element to create
     * @param sysUserID the system user ID
     * @return the ID for the record created
     * @throws java.sql.SQLException
     */
    @Override
    public long create(PreparedStatement stmt, SizeBillingGroup sizebillinggroup, long sysUserID) throws SQLException {
            return createOrStore(stmt, sizebillinggroup, sysUserID, true);
    }

     /**
     * update the SizeBillingGroup element
     */
    @Override
    public void store(PreparedStatement stmt, SizeBillingGroup sizebillinggroup, long sysUserID) throws SQLException {
        createOrStore(stmt, sizebillinggroup, sysUserID, false);
    }

    /**
     * The always-true "0=0" condition lets getCollection append " AND " plus the criteria without
     * checking whether a WHERE clause already exists.
     */
    private static String getSQLSelectAll() {
        return " select SIZEBILLINGGROUP_ID, CODE, DESCRIPTION, STANDARD, SYSTEMUSER_ID, TIMESTAMP " +
                               " from SIZEBILLINGGROUP " +
                               " where 0=0";
    }

    private static String getSQLSelectOneRecord() {
        return " select SIZEBILLINGGROUP_ID, CODE, DESCRIPTION, STANDARD, SYSTEMUSER_ID, TIMESTAMP " +
                               " from SIZEBILLINGGROUP " +
                               " where SIZEBILLINGGROUP_ID = ? ";
    }

    /**
     * getParams(6) supplies the value list for the six columns named just before it, so a column
     * added here needs a larger count and an extra bind in createOrStore.
     */
    private static String getSQLInsert() {
        return new StringBuilder(" insert into SIZEBILLINGGROUP ").append(
                " (SIZEBILLINGGROUP_ID, CODE, DESCRIPTION, STANDARD, SYSTEMUSER_ID, TIMESTAMP ) ").append(
                " values ( ").append(getParams(6)).append(
                " )").toString();                  
    }
    
    private static String getSQLUpdate() {
        return " update SIZEBILLINGGROUP " +
                   " set  CODE = ?, DESCRIPTION = ?, STANDARD = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                   " where SIZEBILLINGGROUP_ID = ? ";
    }
    private static String getSQLDelete() {
        return " delete from SIZEBILLINGGROUP where SIZEBILLINGGROUP_ID = ? ";
    }

    /**
     * FOR UPDATE locks the selected row until the surrounding transaction ends, while reading back
     * the user and timestamp of the last change.
     */
    private static String getLockAndGetUpdateInfo() {
        return " select SYSTEMUSER_ID, TIMESTAMP from SIZEBILLINGGROUP where SIZEBILLINGGROUP_ID = ? for update ";
    }

    @Override
    public void loadInfo(PreparedStatement stmt, SizeBillingGroup sizebillinggroup) throws SQLException {
        int index = 1;    
        ResultSet rs = null;
        try {
            // set the BIND variables in the Prepared Statement
            stmt.setLong(index, sizebillinggroup.getID());
            ++index;            
            // execute the SQL Statement
            rs = stmt.executeQuery();

            //Get the data from the ResultSet
            if (rs.next()) {
                 // Column 1 is the ID, which the object already holds, so reading starts at column
                 // 2 in select order: CODE, DESCRIPTION, STANDARD, SYSTEMUSER_ID, TIMESTAMP.
                 index = 2;       
                sizebillinggroup.setCode(rs.getString(index++));
                sizebillinggroup.setDescription(rs.getString(index++));
                sizebillinggroup.setStandard("Y".equals(rs.getString(index++)));
                sizebillinggroup.setSystemUserID(rs.getLong(index++));
                sizebillinggroup.setTimestamp(rs.getTimestamp(index++));
             } else {
                // No row for the ID is reported as NO_DATA_FOUND rather than leaving the object
                // half filled.
                throw new SQLException("", "", 
                                             ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } finally {
            // Only the result set is closed here; the statement was prepared by the caller, which
            // owns it.
            DbUtils.close(rs);
        }    
    }
    
    /**
     * SizeBillingGroup has no details to load
     */
    @Override
    public void loadDetails(SizeBillingGroup sizebillinggroup) throws ServerArchipelException {
        // Nothing to do, because a size billing group has no child rows to attach.
        return;
    }


    // Method to get a collection of SizeBillingGroup
    /**
     * @param sc
     * @return ArrayList of <SizeBillingGroup>
     * @exception ServerArchipelException
     */
    @Override
    public ArrayList<SizeBillingGroup> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // The connection belongs to the current Transaction and is not closed here; only the
        // statement and result set are released in finally.
        Connection con = Transaction.getConnection();
        String sqlStatement;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<SizeBillingGroup> al = null;
        try {
            // build the SQL Statement
            sqlStatement = getSQLSelectAll();
            // When the criteria yield a condition it is appended after "0=0" and its placeholders
            // are bound by doBindVariables; with null, the statement has no placeholders and
            // nothing is bound.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
            }

            // add an ORDER BY statement
            sqlStatement = sqlStatement.concat(" ORDER BY CODE ");
            // create the PreparedStatement
            stmt = con.prepareStatement(sqlStatement);
                
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            // execute the SQL Statement
            rs = stmt.executeQuery();

            // Get the data from the ResultSet
            al = new ArrayList<SizeBillingGroup>(rs.getFetchSize());
            long id;
            // The list was sized from the driver's fetch size, which is only a capacity hint; rows
            // come back sorted by CODE from the ORDER BY added above.
            while (rs.next()) {
                id = rs.getLong(1);
                // The ID was read from column 1 into the constructor, so the remaining fields
                // start at column 2.
                int index=1;
                index++;
                SizeBillingGroup sizebillinggroup = new SizeBillingGroup(id);

                    sizebillinggroup.setCode(rs.getString(index++));
                    sizebillinggroup.setDescription(rs.getString(index++));
                    sizebillinggroup.setStandard("Y".equals(rs.getString(index++)));
                    sizebillinggroup.setSystemUserID(rs.getLong(index++));
                    sizebillinggroup.setTimestamp(rs.getTimestamp(index++));
                al.add(sizebillinggroup);
            }
        } catch (Exception e) {
            // Every exception, SQLException or otherwise, goes to the central handler instead of
            // being thrown directly from this method.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public List<SizeBillingGroup> getAllSizeBillingGroupAvailable(long productGroupID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<SizeBillingGroup> resultArrayList = new ArrayList<SizeBillingGroup>();

        String sqlStatement = null;

        try {
            // Lists non-standard groups that are not yet linked to the given product group in
            // SIZEBILLGROUPPERPRODGROUP, i.e. those that could still be added to it; the standard
            // group is left out because it is returned for every product group by
            // getSizeBillingGroupForProductGroup.
            sqlStatement = 
                         " select SBG.SIZEBILLINGGROUP_ID, SBG.CODE, SBG.DESCRIPTION " + 
                         " from SIZEBILLINGGROUP SBG " + 
                         " where SBG.STANDARD = 'N' " + 
                         " and SBG.SIZEBILLINGGROUP_ID not in " + 
                         " (select SBGPG.SIZEBILLINGGROUP_ID" +
                              "     from SIZEBILLGROUPPERPRODGROUP SBGPG" +
                          "   where SBGPG.PRODUCTGROUP_ID = ?) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productGroupID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                int idx = 1;
                // Only ID, CODE and DESCRIPTION are selected, so the standard flag, user and
                // timestamp are not set on these objects.
                SizeBillingGroup sizeBillingGroup = new SizeBillingGroup(rs.getLong(idx++));
                sizeBillingGroup.setCode(rs.getString(idx++));
                sizeBillingGroup.setDescription(rs.getString(idx++));
                resultArrayList.add(sizeBillingGroup);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return resultArrayList;
    }

    @Override
    public SizeBillingGroup getStandardSizeBillingGroup()
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        SizeBillingGroup sizeBillingGroup = null;

        try {
            // The flag is bound as a parameter rather than written into the text; without ORDER
            // BY, which row wins when several are flagged "Y" is up to the database.
            String sqlStatement = 
                            " select SBG.SIZEBILLINGGROUP_ID, SBG.CODE, SBG.DESCRIPTION\n" +
                            "  from SIZEBILLINGGROUP SBG\n" + 
                            " where SBG.STANDARD = ?";

            stmt = con.prepareStatement(sqlStatement);
                    stmt.setString(1, "Y");
            rs = stmt.executeQuery();

            // With no standard row the method returns null; only the first row found is mapped.
            if (rs.next()) {
                int index = 1;                                  
                sizeBillingGroup = new SizeBillingGroup(rs.getLong(index++));
                sizeBillingGroup.setCode(rs.getString(index++));
                sizeBillingGroup.setDescription(rs.getString(index++));
                // Set directly because the query only returns rows whose STANDARD is "Y".
                sizeBillingGroup.setStandard(true);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return sizeBillingGroup;

    }

    @Override
    public List<SizeBillingGroup> getSizeBillingGroupForProductGroup(long productGroupID)
            throws ServerArchipelException {
                
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<SizeBillingGroup> result = new ArrayList<SizeBillingGroup>();
         SizeBillingGroup sizeBillingGroup;

        try {
            // Combines the groups linked to the product group with the standard group; UNION drops
            // duplicate rows, so a standard group that is also linked appears once.
            String sqlStatement = 
                             " select SBG.SIZEBILLINGGROUP_ID, SBG.CODE, SBG.DESCRIPTION, SBG.STANDARD \n" + 
                             "  from SIZEBILLINGGROUP SBG, SIZEBILLGROUPPERPRODGROUP SBGPG \n" + 
                             " where SBG.SIZEBILLINGGROUP_ID = SBGPG.SIZEBILLINGGROUP_ID \n" + 
                             "   and SBGPG.PRODUCTGROUP_ID = ? \n" + 
                             "union \n" + 
                             " select SBG.SIZEBILLINGGROUP_ID, SBG.CODE, SBG.DESCRIPTION, SBG.STANDARD \n" + 
                             "  from SIZEBILLINGGROUP SBG \n" + 
                             " where SBG.STANDARD = ? ";

            stmt = con.prepareStatement(sqlStatement);
                    int index = 1;                                  
            stmt.setLong(index++, productGroupID);
                    stmt.setString(index++, "Y");
            rs = stmt.executeQuery();

            // STANDARD is selected but not read, so the flag on the returned objects is not taken
            // from the row.
            while (rs.next()) {
                index = 1;                    
                sizeBillingGroup = new SizeBillingGroup(rs.getLong(index++));
                sizeBillingGroup.setCode(rs.getString(index++));
                sizeBillingGroup.setDescription(rs.getString(index++));
                result.add(sizeBillingGroup);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return result;
    }

    @Override
    public List<SizeBillingGroup> getSizeBillingGroupForProductSize(long productGroupID, String sizeCode)
            throws ServerArchipelException {
                
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<SizeBillingGroup> result = new ArrayList<SizeBillingGroup>();
         SizeBillingGroup sizeBillingGroup;

        try {
            // Returns groups that are linked to the product group and also referenced by a size
            // definition with the given code; a group matched by several such link and definition
            // rows appears once per combination, since nothing removes duplicates.
            String sqlStatement = 
                   " select SBG.SIZEBILLINGGROUP_ID, SBG.CODE, SBG.DESCRIPTION, SBG.STANDARD \n" + 
                   "  from SIZEBILLINGGROUP SBG, SIZEBILLGROUPPERPRODGROUP SBGPG, SIZEDEFINITION SD \n" + 
                   " where SBG.SIZEBILLINGGROUP_ID = SBGPG.SIZEBILLINGGROUP_ID \n" + 
                   "   and SD.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID \n" + 
                   "   and SBGPG.PRODUCTGROUP_ID = ? \n" + 
                   "   and SD.CODE = ? \n";

            stmt = con.prepareStatement(sqlStatement);
                    int index = 1;                                  
            stmt.setLong(index++, productGroupID);
                    // Bind order follows the placeholders: product group ID first, then the size
                    // code.
                    stmt.setString(index++, sizeCode);
            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;                    
                sizeBillingGroup = new SizeBillingGroup(rs.getLong(index++));
                sizeBillingGroup.setCode(rs.getString(index++));
                sizeBillingGroup.setDescription(rs.getString(index++));
                result.add(sizeBillingGroup);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return result;
    }

    @Override
    protected void actionsBeforeStorePO(SizeBillingGroup obj)
        throws ServerArchipelException {
        // Runs before an update so that saving a group as standard clears the flag on all others
        // first.
        resetStandardValueForAllSizeBillingGroups(obj);
    }

    @Override
    protected void actionsBeforeCreatePO(SizeBillingGroup obj)
        throws ServerArchipelException {
        // Same reset before an insert, so a new standard group also replaces the previous one.
        resetStandardValueForAllSizeBillingGroups(obj);
    }

    // only one group may be standard: clear the flag on all groups before saving a standard one
    private void resetStandardValueForAllSizeBillingGroups(SizeBillingGroup obj)
            throws ServerArchipelException {

        SizeBillingGroup sizeBillingGroup = obj;

        // Saving a non-standard group leaves the other rows untouched.
        if (sizeBillingGroup.isStandard()) {

            Connection con = Transaction.getConnection();

            PreparedStatement stmt = null;

            try {
                // The update has no WHERE clause and so sets every row to "N", including the one
                // being saved; the following store or create writes "Y" back for it. Example: A is
                // "Y", B is "N"; saving B as standard sets both to "N", then the store sets B to
                // "Y".
                String sqlStatement = "update SIZEBILLINGGROUP SBG set SBG.STANDARD = ? ";

                stmt = con.prepareStatement(sqlStatement);
                        int index = 1;                                  
                        stmt.setString(index++, "N");

                stmt.executeUpdate();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                // Only a statement is open here, as the update produces no result set.
                DbUtils.close(stmt);
            }

        }

    }
    
    @Override
    public List<SizeBillingGroup> getSpecialSizeBillingGroupsForProduct(long productID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<SizeBillingGroup> result = new ArrayList<SizeBillingGroup>();
         SizeBillingGroup sizeBillingGroup;

        try {
            // Goes from the product to its product group through PRODUCT and returns every group
            // linked to that product group, ordered by code.
            String sqlStatement = 
                            " select SBG.SIZEBILLINGGROUP_ID, SBG.CODE, SBG.DESCRIPTION, SBG.STANDARD \n" + 
                            "  from SIZEBILLINGGROUP SBG, SIZEBILLGROUPPERPRODGROUP SBGPG, PRODUCT P \n" + 
                            " where SBG.SIZEBILLINGGROUP_ID = SBGPG.SIZEBILLINGGROUP_ID \n" + 
                            "   and SBGPG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID \n" + 
                            "   and P.PRODUCT_ID = ?" +
                            "order by SBG.CODE";

            stmt = con.prepareStatement(sqlStatement);
                    int index = 1;                                  
            // The single placeholder is the product ID.
            stmt.setLong(index++, productID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;                    
                sizeBillingGroup = new SizeBillingGroup(rs.getLong(index++));
                sizeBillingGroup.setCode(rs.getString(index++));
                sizeBillingGroup.setDescription(rs.getString(index++));
                result.add(sizeBillingGroup);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return result;
    }

    @Override
    public boolean isSizeBillingGroupAlreadyInUse(
                                                long sizeBillingGroupID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Starts as true and only becomes false when the query finds a row, so an ID with no
        // SIZEBILLINGGROUP row also counts as in use.
        boolean isSizeBillingGroupAlreadyInUse = true;

        try {
            // A row comes back only when the group exists and has neither a product group link nor
            // a size definition pointing at it; for example a group referenced by one
            // SIZEDEFINITION row gives no row and the result stays true.
            String sqlStatement = " select 1 from SIZEBILLINGGROUP SBG\n" +
                                           " where SBG.SIZEBILLINGGROUP_ID = ? \n" +
                                           "   and not exists\n" +
                                           " (select 1 \n" +
                                           "          from SIZEBILLGROUPPERPRODGROUP SBGPGR\n" +
                                           "         where SBGPGR.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID)\n" +
                                           "   and not exists\n" +
                                           " (select 1 \n" +
                                           "          from SIZEDEFINITION SD\n" +
                                           "         where SD.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID)\n";            

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, sizeBillingGroupID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                isSizeBillingGroupAlreadyInUse = false;
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return isSizeBillingGroupAlreadyInUse;
    }

    @Override
    public boolean isSizeBillingGroupAlreadyInUseWithinProductGroup(
                                                long sizeBillingGroupID,
                                                long productGroupID)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        // As above, true is the default, and false requires the query to return a row.
        boolean isSizeBillingGroupAlreadyInUse = true;

        try {
            // Checks PRODUCTSIZE rows of products in the given product group; the group counts as
            // unused there only if none of those product sizes refers to it.
            String sqlStatement = " select 1 \n" +
                                           "  from SIZEBILLINGGROUP SBG \n" +
                                           " where SBG.SIZEBILLINGGROUP_ID = ? \n" +
                                           "   and not exists \n" +
                                           " (select 1 \n" + 
                                           "          from PRODUCT P, PRODUCTSIZE PS \n" +
                                           "         where P.PRODUCT_ID = PS.PRODUCT_ID \n" +
                                           "           and PS.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID \n" +
                                           "           and P.PRODUCTGROUP_ID = ?) ";

            stmt = con.prepareStatement(sqlStatement);
            // Parameter 1 is the billing group ID of the outer query, parameter 2 the product
            // group ID inside the subquery.
            stmt.setLong(1, sizeBillingGroupID);
            stmt.setLong(2, productGroupID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                isSizeBillingGroupAlreadyInUse = false;
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return isSizeBillingGroupAlreadyInUse;
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Maps a SizeBillingGroup property name to its column; STANDARD is the only one handled,
        // any other name raises IllegalArgumentException and a null property raises
        // NullPointerException from the equals call.
        if (property.equals(SizeBillingGroup.STANDARD)) {
            return "STANDARD";
        } else {
            throw new IllegalArgumentException(new StringBuilder("Wrong property : ").append(property).toString());
        }
    }

}
