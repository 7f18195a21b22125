/*
 * Maps SortingDefinitionRS objects to rows of the SORTINGDEFINITIONRS table. Each row ties an
 * optional customer and an optional plant to a priority, a sort field and two Y/N flags, stack
 * change and sort descending. The static SQL builders fix one column order, and getCollection,
 * loadInfo and createOrStore read or bind by position in that same order, so a column change must
 * be made in all of them together. Both create and store go through createOrStore.
 * updateSortingDefinitionsStack uses load and store to leave one stack-change row per plant or
 * customer.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.SortingDefinitionRS;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDSortingDefinitionRS extends PDPOSequence<SortingDefinitionRS> implements IPDSortingDefinitionRS
{
    /**
     * The insert, update and delete SQL is passed to the superclass and also assigned, with the
     * select-one and lock queries, to the inherited statement fields; both come from the same
     * builders, so they always hold the same text.
     */
    public PDSortingDefinitionRS()
    {
	super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
        // sql's to store SortingDefinition
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();

        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }
    
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = null;
        try {
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);
            // The base select ends in "where 0=0", so a criteria clause can always be appended
            // with " AND " without checking whether a WHERE already exists.
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                // Binding is skipped when no clause was added, since the base select has no
                // placeholders of its own.
                doBindVariables(stmt, sc);
            }
			
            rs = stmt.executeQuery();
			
            // The fetch size only sets the list's starting capacity; the list grows past it, and a
            // size of 0 still works.
            result = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                // Columns are read by position in getSQLSelectAll's order: 1 ID, 2 CUSTOMER_ID, 3
                // PLANT_ID, 4 PRIORITY, 5 SORTFIELD, 6 STACKCHANGE, 7 SORTDESCENDING, 8
                // SYSTEMUSER_ID, 9 TIMESTAMP.
                int index = 1;
                long id = rs.getLong(index++);
                SortingDefinitionRS sortingDefinition = new SortingDefinitionRS(id);
                long customerId = rs.getLong(index++);
                // getLong returns 0 for SQL NULL, so wasNull is what tells a missing customer
                // apart from an ID of 0.
                if(rs.wasNull()) {
                    sortingDefinition.setCustomer((Customer)null);
                } else {
                    sortingDefinition.setCustomer(
                        new Customer(customerId));
                }
                long plantId = rs.getLong(index++);
                if(rs.wasNull()) {
                    sortingDefinition.setPlant((Plant)null);
                } else {
                    sortingDefinition.setPlant(
                        new Plant(plantId));
                }
                // The PRIORITY column holds the value exposed as the sequence number.
                sortingDefinition.setSequenceNumber(rs.getShort(index++));
                sortingDefinition.setSortfield(rs.getInt(index++));
		// Only the exact string "Y" gives true; "N", NULL or any other value reads as false.
		sortingDefinition.setStackChange("Y".equals(rs.getString(index++)));
		sortingDefinition.setSortDescending("Y".equals(rs.getString(index++)));
                sortingDefinition.setSystemUserID(rs.getLong(index++));
                sortingDefinition.setTimestamp(rs.getTimestamp(index++));
                result.add(sortingDefinition);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs,stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return result;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, SortingDefinitionRS po) throws Exception 
    {
        int index = 1;
        SortingDefinitionRS sortingDefinition = po;
        ResultSet rs = null;
        try {
            stmt.setLong(index++, sortingDefinition.getID());
            rs = stmt.executeQuery();
        
            if (rs.next()) {
                // Reading starts at column 2 because column 1 is the ID the object already holds.
                index = 2;
                long customerId = rs.getLong(index++);
                if(rs.wasNull()) {
                    sortingDefinition.setCustomer((Customer)null);
                } else {
                    sortingDefinition.setCustomer(
                        new Customer(customerId));
                }
                long plantId = rs.getLong(index++);
                if(rs.wasNull()) {
                    sortingDefinition.setPlant((Plant)null);
                } else {
                    sortingDefinition.setPlant(
                        new Plant(plantId));
                }
                sortingDefinition.setSequenceNumber(rs.getShort(index++));
                sortingDefinition.setSortfield(rs.getInt(index++));
		sortingDefinition.setStackChange("Y".equals(rs.getString(index++)));
		sortingDefinition.setSortDescending("Y".equals(rs.getString(index++)));
                sortingDefinition.setSystemUserID(rs.getLong(index++));
                sortingDefinition.setTimestamp(rs.getTimestamp(index++));
            } else {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } finally {
            DbUtils.close(rs);
        }
    }
    
    /**
     * Binds and runs the insert or the update. On create the ID is parameter 1, so customer is 2
     * and the timestamp is 9. On store there is no leading ID: customer is 1, the timestamp is 8,
     * and the ID goes last as 9 for the WHERE clause. Returns the new ID on create and 0 on store.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) 
        throws SQLException, ServerArchipelException
    {
        long id = 0;
        final SortingDefinitionRS sortingDefinition = (SortingDefinitionRS)po;
        int index = 1;
        if(createOperation) {
            try {
                // A failure to get the next ID surfaces as an SQLException with the bundle's
                // msgFail_to_get_nextID text. The ID is written into the object before binding, so
                // the caller's object carries it after the insert.
                id = getTableNextID(Transaction.getConnection(), TABLE_NAME);
            }
            catch (Exception ex) {
                throw new SQLException(this.getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            sortingDefinition.setID(id);
            stmt.setLong(index++, sortingDefinition.getID());
        }
        if (sortingDefinition.getCustomer() == null) {
            // A missing customer or plant is written as NULL, which the readers turn back into
            // null through wasNull.
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, sortingDefinition.getCustomer().getID());
        }
        if (sortingDefinition.getPlant() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, sortingDefinition.getPlant().getID());
        }
        stmt.setShort(index++, sortingDefinition.getSequenceNumber());
        stmt.setInt(index++, sortingDefinition.getSortfield());
	stmt.setString(index++, (sortingDefinition.isStackChange() ? "Y" : "N"));
	stmt.setString(index++, (sortingDefinition.isSortDescending() ? "Y" : "N"));
        stmt.setLong(index++, sysUserID);
        // The stored timestamp is always the current server time, not the object's own timestamp,
        // and the user comes from sysUserID rather than from the object.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        if(!createOperation) {
            stmt.setLong(index++, po.getID());
        }
        int rows = stmt.executeUpdate();
        // An update that touched no row means the ID is gone, and it is reported as NO_DATA_FOUND;
        // inserts are not checked this way.
        if(!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, SortingDefinitionRS po, long sysUserID) throws SQLException,ServerArchipelException
    {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    protected long create(PreparedStatement stmt, long parentID, SortingDefinitionRS po, long sysUserID) throws SQLException, ServerArchipelException {
        return create(stmt, po, sysUserID);
    }

    @Override
    public void store(PreparedStatement stmt, SortingDefinitionRS po, long sysUserID) throws Exception
    {
        createOrStore(stmt, po, sysUserID, false);
    }

    @Override
    protected void store(PreparedStatement stmt, long parentID, SortingDefinitionRS po, long sysUserID) throws Exception {
        store(stmt, po, sysUserID);
    }

    private static final String TABLE_NAME = "SORTINGDEFINITIONRS";
    private static String getSQLSelectAll()
    {
        return " select " 
            + "SORTINGDEFINITIONRS_ID, " 
            + "CUSTOMER_ID, " 
            + "PLANT_ID, " 
            + "PRIORITY, " 
            + "SORTFIELD, "
	    + "STACKCHANGE, "
	    + "SORTDESCENDING, "
            + "SYSTEMUSER_ID, " 
            + "TIMESTAMP " 
            + " from " + TABLE_NAME + " "
            + " where 0=0"; 
    }

    private static String getSQLSelectOneRecord()
    {
        return " select " 
            + "SORTINGDEFINITIONRS_ID, " 
            + "CUSTOMER_ID, " 
            + "PLANT_ID, " 
            + "PRIORITY, " 
            + "SORTFIELD, " 
	    + "STACKCHANGE, "
	    + "SORTDESCENDING, "
            + "SYSTEMUSER_ID, " 
            + "TIMESTAMP " 
            + " from " + TABLE_NAME + " "
            + " where SORTINGDEFINITIONRS_ID = ? "; 
    }

    /**
     * The nine columns match the count given to getParams and the nine values createOrStore binds
     * on create, in the same order.
     */
    private static String getSQLInsert()
    {
        return " insert into " + TABLE_NAME + " "
            + " (" 
            + "SORTINGDEFINITIONRS_ID, " 
            + "CUSTOMER_ID, " 
            + "PLANT_ID, " 
            + "PRIORITY, " 
            + "SORTFIELD, "
	    + "STACKCHANGE, "
	    + "SORTDESCENDING, "
            + "SYSTEMUSER_ID, " 
            + "TIMESTAMP " 
            + ") " 
            + " values" +  " ( " + getParams(9) + " )"; 
    }

    /**
     * Eight SET values then the ID in the WHERE clause, which is nine parameters in the order
     * createOrStore binds on store.
     */
    private static String getSQLUpdate()
    {
        return " update " + TABLE_NAME + "  set "
            + " CUSTOMER_ID = ?, "
            + "PLANT_ID = ?, "
            + "PRIORITY = ?, "
            + "SORTFIELD = ?, "
	    + "STACKCHANGE = ?, "
	    + "SORTDESCENDING = ?, "
            + "SYSTEMUSER_ID = ?, "
            + "TIMESTAMP = ? " 
            + " where SORTINGDEFINITIONRS_ID = ? "; 
    }

    private static String getSQLDelete()
    {
        return " delete from " + TABLE_NAME 
            + " where SORTINGDEFINITIONRS_ID = ? "; 
    }

    /**
     * "for update" locks the selected row until the current transaction ends, so its user and
     * timestamp cannot change under the caller meanwhile.
     */
    private static String getLockAndGetUpdateInfo()
    {
        return " select SYSTEMUSER_ID, TIMESTAMP from " + TABLE_NAME + " where "
            + "SORTINGDEFINITIONRS_ID = ? " 
            + "for update "; 
    }

    @Override
    public void storeAllSortingDefinitionsRS(ArrayList<SortingDefinitionRS> objectList) throws ServerArchipelException {
        // -1 is passed as the parent ID, the same value getParentID returns, because these rows
        // have no parent.
        super.storeAll(-1, objectList);
    }

    @Override
    public ArrayList loadAll(long parentID) throws ServerArchipelException {
        return null;
    }
    
    @Override
    protected String getErrorMessage(PersistentObject po) {
	return "error ";
    }
    
    @Override
    protected long getParentID(PersistentObject po) {
	return -1;
    }

    /**
     * Clears the STACKCHANGE flag on the other row that currently holds it for the same plant, or
     * for the same customer when no plant is set, then marks the given definition as the stack
     * change row. A customer is required when the plant is null.
     */
    @Override
    public void updateSortingDefinitionsStack(PersistentObject po) throws ServerArchipelException {
        final SortingDefinitionRS sortingDefinition = (SortingDefinitionRS)po;
        Connection con = Transaction.getConnection();        
        PreparedStatement stmt = null;
        try {
            String sql = null;
            // The plant takes precedence: when a plant is set, the customer is not consulted and
            // only rows of that plant are cleared.
            if(sortingDefinition.getPlant() != null) {
                sql = "update SORTINGDEFINITIONRS "
                    + "set STACKCHANGE = 'N', "
                    + "SYSTEMUSER_ID = ?, "
                    + "TIMESTAMP = ? " 
                    + "where PLANT_ID = ? "
                    + "and SORTINGDEFINITIONRS_ID"
                    + "=(select SORTINGDEFINITIONRS_ID" 
                    + " from SORTINGDEFINITIONRS where PLANT_ID=? and STACKCHANGE='Y') "
                    + "and SORTINGDEFINITIONRS_ID <> ?";
            } else {
                sql = "update SORTINGDEFINITIONRS "
                    + "set STACKCHANGE = 'N', "
                    + "SYSTEMUSER_ID = ?, "
                    + "TIMESTAMP = ? " 
                    + "where CUSTOMER_ID = ? "
                    + "and SORTINGDEFINITIONRS_ID"
                    + "=(select SORTINGDEFINITIONRS_ID"
                    + " from SORTINGDEFINITIONRS where CUSTOMER_ID=? and STACKCHANGE='Y') "
                    + "and SORTINGDEFINITIONRS_ID <> ?";
            }
            stmt = con.prepareStatement(sql);
            
            // The clearing change is stamped with the session user's ID and the current time.
            stmt.setLong(1, this.getSession().getSysUserProfile().getID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            // Parameters 3 and 4 carry the same plant or customer ID, once for the outer filter
            // and once inside the subquery, and parameter 5 keeps this definition's own row out.
            // For example, with plant 7, row 12 holding 'Y' and definition 15 being marked, only
            // row 12 is set to 'N'.
            if(sortingDefinition.getPlant() != null)
            {
                stmt.setLong(3, sortingDefinition.getPlant().getID());
                stmt.setLong(4, sortingDefinition.getPlant().getID());
            } else {
                stmt.setLong(3, sortingDefinition.getCustomer().getID());
                stmt.setLong(4, sortingDefinition.getCustomer().getID());
            }
            stmt.setLong(5, sortingDefinition.getID());
            stmt.execute();
            // If the definition already carries the flag, only the old holders are cleared; its
            // own row is left out of the update, so a row that holds the flag keeps it.
            if(!sortingDefinition.isStackChange()) {
                // The object is reloaded from its row before the flag is set and stored, so the
                // stored values are the ones just read plus the flag.
                stmt.close();
                loadInfo(sortingDefinition, true);
                sortingDefinition.setStackChange(true);
                store(sortingDefinition);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Maps a criteria property to its column; any name not listed, such as sortDescending,
        // throws IllegalArgumentException.
        if(property.equals("plant")) {
            return "plant_id";
        } else if(property.equals("customer")) {
            return "customer_id";
        } else if(property.equals("priority")) {
            return "priority";
        } else if(property.equals("sortfield")) {
            return "sortfield";
        } else if(property.equals("stackChange")) {
            return "stackChange";
        } else {
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    }
}
