/*
 * Reads and writes SortingDefinition rows in the SORTINGDEFINITION table, using the connection of
 * the current Transaction. The constructor hands the insert, update and delete SQL to the base
 * sequence class. The create, store and loadInfo overrides work on statements built from that SQL,
 * and both writes share createOrStore. getCollection builds a filtered list query and hides sort
 * field 12 unless the ORDERBASEDSORTING module is present. A write that hits a duplicate-index
 * error is retried once with a priority from getNextFreePriority, and
 * updateSortingDefinitionsStack moves the stack-change flag within a plant or customer.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.SortingDefinition;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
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

/**
 * Spring repository bean; the class is final, so its SQL and column order are fixed here.
 */
@Repository  


public final class PDSortingDefinition extends PDPOSequence<SortingDefinition> implements IPDSortingDefinition {

	/**
	 * Passes the write SQL to the base class and also fills the inherited statement fields; LOAD
	 * and the lock query are set only here.
	 */
	public PDSortingDefinition () {
        super (getSQLInsert (), getSQLUpdate (), getSQLDelete ());
        CREATE = getSQLInsert ();
        STORE = getSQLUpdate ();
        REMOVE = getSQLDelete ();
        LOAD = getSQLSelectOneRecord ();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo ();
	}

    /**
     * Returns one SortingDefinition per matching row, with related customer and plant carried only
     * as ID-only objects.
     */
    @Override
    @SuppressWarnings("rawtypes")
    public ArrayList getCollection (SelectionCriteria sc)
        throws ServerArchipelException {
    	Connection con = Transaction.getConnection ();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // The base query ends in "where 0=0", so every later clause can simply be appended
            // with AND.
            String sqlStatement = getSQLSelectAll ();
            
            // A failing module check counts as the module being absent, which hides sort field 12.
            boolean hasORDERBASEDSORTING= false;
            try {
            	hasORDERBASEDSORTING = AppServer.getInstance().hasModule("ORDERBASEDSORTING");
            } catch (Exception eDummy) {
            	hasORDERBASEDSORTING = false;
            }
            
            if (!hasORDERBASEDSORTING) {
            	sqlStatement = sqlStatement.concat (" AND SORTFIELD != 12 ");
            }
            // The priority ordering is appended only together with a where clause; without
            // criteria the rows come back in database order.
            String sqlWhere = getSQLWhere (sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat (" AND ".concat (sqlWhere).concat (" order by priority")); 
            }
            stmt = con.prepareStatement (sqlStatement);
            // Variables are bound only when getSQLWhere produced a clause, since otherwise the
            // statement has no placeholders.
            if (sqlWhere!=null)
                doBindVariables (stmt, sc);
            rs = stmt.executeQuery ();
            // The fetch size only sets the list's starting capacity; the list grows as rows are
            // added.
            al = new ArrayList(rs.getFetchSize ());
            while (rs.next ()) {
                // The ID is read from column 1, and index is moved to 2 so the loop reads columns
                // 2 to 9 in select order.
                long id = rs.getLong (1);
                int index = 1;
                index++;
                SortingDefinition sortingdefinition = new SortingDefinition (id);
                // getLong gives 0 for SQL NULL, so wasNull tells a missing customer apart from ID
                // 0.
                long customerId = rs.getLong (index++);
                if (rs.wasNull ())
                    sortingdefinition.setCustomer (null);
                else
                    sortingdefinition.setCustomer (new Customer (customerId));
                long plantId = rs.getLong (index++);
                if (rs.wasNull ())
                    sortingdefinition.setPlant (null);
                else
                    sortingdefinition.setPlant (new Plant (plantId));
                // The PRIORITY column is stored as the sequence number.
                sortingdefinition.setSequenceNumber (rs.getShort (index++));
                sortingdefinition.setSortfield (rs.getInt (index++));
                // Only "Y" means true; "N", any other text or NULL gives false.
                sortingdefinition.setStackChange ("Y".equals (rs.getString(index++)));
                sortingdefinition.setSystemUserID (rs.getLong (index++));
                sortingdefinition.setTimestamp (rs.getTimestamp (index++));
                sortingdefinition.setSortDescending("Y".equals (rs.getString(index++)));
                al.add (sortingdefinition);
            }
        }
        catch (SQLException e) {
            // If the handler returns, the method returns whatever al holds, which is null when the
            // failure came before the list was made.
            ExceptionHandlerServer.handle (e);
        }
        finally {
            DbUtils.close (rs, stmt);
        }
        return al; 
    }

    /**
     * Fills po in place from the single-row select; the caller owns the statement, so only the
     * result set is closed here.
     */
    @Override
	public void loadInfo (PreparedStatement stmt, SortingDefinition po)
        throws Exception {
        int index = 1;
        SortingDefinition sortingdefinition = po;
        stmt.setLong (1, sortingdefinition.getID ());
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery ();
            // A missing row is reported as an SQLException carrying the NO_DATA_FOUND code.
            if (!rs.next ())
                throw new SQLException ("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            // Column 1 is the ID already bound as the key, so reading starts at column 2.
            index = 2;
            long customerId = rs.getLong (index++);
            if (rs.wasNull ())
                sortingdefinition.setCustomer (null);
            else
                sortingdefinition.setCustomer (new Customer (customerId));
            long plantId = rs.getLong (index++);
            if (rs.wasNull ())
                sortingdefinition.setPlant (null);
            else
                sortingdefinition.setPlant (new Plant (plantId));
            sortingdefinition.setSequenceNumber (rs.getShort (index++));
            sortingdefinition.setSortfield (rs.getInt (index++));
            sortingdefinition.setStackChange ("Y".equals (rs.getString(index++)));
            sortingdefinition.setSystemUserID (rs.getLong (index++));
            sortingdefinition.setTimestamp (rs.getTimestamp (index++));
            sortingdefinition.setSortDescending("Y".equals (rs.getString(index++)));
        }
        finally {
            DbUtils.close (rs);
        }
    }

    /**
     * Binds the insert or update parameters in their SQL order. Insert: ID, customer, plant,
     * priority, sortfield, stackchange, sortdescending, user, time. Update has the same list but
     * the ID last.
     */
    public long createOrStore (PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException, ServerArchipelException {
        long id = 0;
        int index = 1;
        SortingDefinition sortingdefinition = (SortingDefinition) po;
        if (createOperation) {
            try {
                // A new ID is drawn only on create and written to both the object and parameter 1.
                id = getTableNextID (Transaction.getConnection (), "SORTINGDEFINITION");
            }
            catch (Exception ex) {
                throw new SQLException (getResourceBundle ().getString ("msgFail_to_get_nextID"));
            }
            sortingdefinition.setID (id);
            stmt.setLong (index++, sortingdefinition.getID ());
        }
        // A null customer or plant is written as a NUMERIC NULL; index is advanced after either
        // branch so later positions stay in step.
        if (sortingdefinition.getCustomer () == null) {
            stmt.setNull (index, Types.NUMERIC);
        }
        else
            stmt.setLong (index, sortingdefinition.getCustomer ().getID ());
        index++;
        if (sortingdefinition.getPlant () == null) {
            stmt.setNull (index, Types.NUMERIC);
        }
        else
            stmt.setLong (index, sortingdefinition.getPlant ().getID ());
        index++;
        stmt.setInt (index++, sortingdefinition.getSequenceNumber ());
        stmt.setInt (index++, sortingdefinition.getSortfield ());
        stmt.setString (index++, sortingdefinition.isStackChange ()?"Y":"N");
        // SORTDESCENDING is bound before SYSTEMUSER_ID to match the insert and update column
        // lists, which differ from the select order.
        stmt.setString (index++, sortingdefinition.isSortDescending ()?"Y":"N");
        stmt.setLong (index++, sysUserID);
        // The stored timestamp is the server's current time, not the object's timestamp.
        stmt.setTimestamp (index++, new Timestamp (System.currentTimeMillis()));
        // Only the update has a trailing WHERE parameter for the row ID.
        if (!createOperation) {
            stmt.setLong (index++, po.getID ());
        }
        try {
            stmt.executeUpdate ();
        }
        catch (SQLException sqle) {
            try {
                // on a duplicate priority, retry with the next free priority (PRIORITY parameter)
                if (sqle.getErrorCode ()==ExceptionHandlerServer.DUP_VAL_ON_INDEX) {
                    // Priority is parameter 4 on insert (after ID, customer, plant) and 3 on
                    // update; all other bound values stay set, so only the priority changes for
                    // the single retry.
                    stmt.setInt (createOperation ? 4 : 3, getNextFreePriority (Transaction.getConnection (), sortingdefinition));
                    stmt.executeUpdate ();
                }
                else
                    throw sqle;
            }
            catch (Exception e) {
                // A second failure, or any non-duplicate error rethrown above, ends here.
                ExceptionHandlerServer.handle (e);
            }
        }
        // Store operations return 0, since no new ID is drawn.
        return id;
    }

    /**
     * Finds a priority p+1 that no row in the same scope uses yet, where p is an existing
     * priority; returns 1 when the scope has no rows.
     */
    public int getNextFreePriority (Connection conn, PersistentObject po) throws ServerArchipelException {
        SortingDefinition sortingDefinition = (SortingDefinition) po;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // For priorities 1, 2, 3, 5 the query yields 4 and 6, and the first row the database
            // returns is used, as there is no ordering.
            String sql1 = "select sd.priority + 1 from sortingdefinition sd where 1=1 ";
            String sql2 = " and not exists (select 1 from sortingdefinition sd1 where sd1.priority = sd.priority + 1 ";
            // Each scope filter is added to both the outer query and the NOT EXISTS subquery, so
            // gaps are looked for only among rows of the same customer or plant; with neither set,
            // the whole table is searched.
            if (sortingDefinition.getCustomer () != null) {
                sql1+= "and sd.customer_id = ? ";
                sql2+= "and sd1.customer_id = sd.customer_id ";
            }
            if (sortingDefinition.getPlant () != null) {
                sql1+= "and sd.plant_id = ? ";
                sql2+= "and sd1.plant_id = sd.plant_id ";
            }
            
            stmt = conn.prepareStatement (sql1+sql2+")" );
            int index = 1;
            // Placeholders exist only in the outer query, customer first, so they are bound in
            // that order.
            if (sortingDefinition.getCustomer () != null) {
                stmt.setLong (index++, sortingDefinition.getCustomer ().getID ());
            }
            if (sortingDefinition.getPlant () != null) {
                stmt.setLong (index++, sortingDefinition.getPlant ().getID ());
            }
            rs = stmt.executeQuery ();
            if (!rs.next ())
                return 1;
            return rs.getInt (1);
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle (e);
        }
        finally {
            DbUtils.close (rs, stmt);
        }
        // Reached only after a handled exception that did not rethrow, and then defaults to 1.
        return 1;
    }



    @Override
	public long create (PreparedStatement stmt, SortingDefinition po, long sysUserID) throws SQLException, ServerArchipelException {
        return createOrStore (stmt, po, sysUserID, true);
    }

    /**
     * parentID is ignored; sorting definitions have no parent row.
     */
    @Override
	protected long create (PreparedStatement stmt, long parentID, SortingDefinition po, long sysUserID) throws SQLException, ServerArchipelException {
        return create (stmt, po, sysUserID);
    }

    @Override
	public void store (PreparedStatement stmt, SortingDefinition po, long sysUserID) throws SQLException, ServerArchipelException {
        createOrStore (stmt, po, sysUserID, false);
    }

    /**
     * parentID is ignored, as in the create overload.
     */
    @Override
	protected void store (PreparedStatement stmt, long parentID, SortingDefinition po, long sysUserID) throws SQLException, ServerArchipelException {
        store (stmt, po, sysUserID);
    }

    @Override
	public void storeAllSortingDefinitions (ArrayList<SortingDefinition> objectList) throws ServerArchipelException {
        // -1 is the parent ID that getParentID reports for every definition.
        super.storeAll (-1L, objectList);
    }

    @Override
	public ArrayList loadAll (long parentID) throws ServerArchipelException {
        return null;
    }

    @Override
	protected String getErrorMessage (PersistentObject po) {
        return "error ";
    }

    @Override
	protected long getParentID (PersistentObject po) {
        return -1L;
    }
    
    @Override
    public void updateSortingDefinitionsStack (PersistentObject po) throws ServerArchipelException {
    	// Scope is the plant when one is set, otherwise the customer; with neither,
    	// getCustomer().getID() throws and the exception goes to the handler.
    	SortingDefinition sortingDefinition = (SortingDefinition)po;
        Connection con = Transaction.getConnection ();
        PreparedStatement stmt = null;
        try {
        	String sql = null;
        	if (sortingDefinition.getPlant()!=null)
              sql = "update SORTINGDEFINITION set STACKCHANGE = 'N', SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANT_ID = ? and SORTINGDEFINITION_ID=(select SORTINGDEFINITION_ID from SORTINGDEFINITION where PLANT_ID=? and STACKCHANGE='Y') and SORTINGDEFINITION_ID <> ?";
        	else 
                sql = "update SORTINGDEFINITION set STACKCHANGE = 'N', SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ? and SORTINGDEFINITION_ID=(select SORTINGDEFINITION_ID from SORTINGDEFINITION where CUSTOMER_ID=? and STACKCHANGE='Y') and SORTINGDEFINITION_ID <> ?";
            // The scalar subquery selects the scope's row flagged 'Y' and needs at most one such
            // row; if none exists, nothing is updated.
            stmt = con.prepareStatement (sql);
        		// Parameters: 1 user of the session, 2 current time, 3 and 4 the scope ID for the
        		// outer filter and subquery, 5 this definition's own ID.
        		stmt.setLong (1, getSession ().getSysUserProfile ().getID ());
                stmt.setTimestamp (2, new Timestamp (System.currentTimeMillis ()));
        		if (sortingDefinition.getPlant()!=null) {
        			stmt.setLong (3, sortingDefinition.getPlant ().getID ());
        			stmt.setLong (4, sortingDefinition.getPlant ().getID ());
        		} else {
        			stmt.setLong (3, sortingDefinition.getCustomer ().getID ());
        			stmt.setLong (4, sortingDefinition.getCustomer ().getID ());
        		}
        		stmt.setLong (5, sortingDefinition.getID ());
        		stmt.execute ();
        		// First clears the current stack-change flag in the scope, on any row but this
        		// definition's own. If this definition was not already flagged, it is reloaded, and
        		// then flagged and stored, so at most one row per scope ends up with 'Y'.
        		if (!sortingDefinition.isStackChange ()) {
        			// The update statement is closed before the reload and store; closing it again
        			// in finally has no effect on a closed JDBC statement.
        			stmt.close ();
        			loadInfo (sortingDefinition, true);
        			sortingDefinition.setStackChange (true);
        			store (sortingDefinition);
         		}
        }
        catch (Exception e) {
        	ExceptionHandlerServer.handle (e);
        }
        finally {
        	try {
        		DbUtils.close (stmt);
        	}
        	catch (Exception e) {
            	ExceptionHandlerServer.handle (e);
        	}
            
        }
    }
    
    @Override
    public String getDBColumnByProperty(String property) {
	    // Maps the listed property names to columns, case-sensitively; any other name raises
	    // IllegalArgumentException, and a null property raises NullPointerException.
	    if (property.equals("plant"))
	    	return "plant_id";
	    else if (property.equals("customer"))
	    	return "customer_id";
	    else if (property.equals("priority"))
	    	return "priority";
	    else if (property.equals("sortfield"))
	    	return "sortfield";
	    else if (property.equals("stackChange"))
	    	return "stackChange";
	    
	    throw new IllegalArgumentException("Wrong property : "+property);
	}

    private static String getSQLSelectAll () {
        return "select SORTINGDEFINITION_ID, CUSTOMER_ID, PLANT_ID, PRIORITY, SORTFIELD, STACKCHANGE, SYSTEMUSER_ID, TIMESTAMP, SORTDESCENDING from SORTINGDEFINITION where 0=0 ";
    }

    private static String getSQLSelectOneRecord () {
        return "select SORTINGDEFINITION_ID, CUSTOMER_ID, PLANT_ID, PRIORITY, SORTFIELD, STACKCHANGE, SYSTEMUSER_ID, TIMESTAMP, SORTDESCENDING from SORTINGDEFINITION where SORTINGDEFINITION_ID = ? ";
    }

    /**
     * getParams(9) supplies one parameter for each of the nine listed columns, ID first.
     */
    private static String getSQLInsert() {
    	return "insert into SORTINGDEFINITION (SORTINGDEFINITION_ID, CUSTOMER_ID, PLANT_ID, PRIORITY, SORTFIELD, STACKCHANGE, SORTDESCENDING,  SYSTEMUSER_ID, TIMESTAMP) values ( "+getParams(9)+" )";
    }

    /**
     * The ID comes last, which is why createOrStore binds it after the timestamp only on update.
     */
    private static String getSQLUpdate () {
        return "update SORTINGDEFINITION set CUSTOMER_ID = ?, PLANT_ID = ?, PRIORITY = ?, SORTFIELD = ?, STACKCHANGE = ?, SORTDESCENDING = ?, SYSTEMUSER_ID = ?,  TIMESTAMP = ?  where SORTINGDEFINITION_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from SORTINGDEFINITION where SORTINGDEFINITION_ID=? ";
    }

    /**
     * FOR UPDATE locks the row while reading its last user and timestamp.
     */
    private static String getLockAndGetUpdateInfo () {
        return "select SYSTEMUSER_ID, TIMESTAMP from SORTINGDEFINITION where SORTINGDEFINITION_ID = ? for update ";
    }
}
