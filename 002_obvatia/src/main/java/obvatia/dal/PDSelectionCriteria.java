/*
 * Maps SelectionCriteria objects, rows keyed by a grid name and a criteria name, to the
 * SELECTIONCRITERIA table, and runs the queries that list criteria and their conditions. The
 * constructor and the create, store and loadInfo overrides follow the same pattern as the
 * condition delegate: inherited SQL strings and statements supplied by the caller. The other
 * methods take their connection from Transaction.getConnection() and prepare their own SQL. They
 * pass any exception to ExceptionHandlerServer.handle, so what they return after a failure depends
 * on that handler. SYSTEMUSER_ID records the owner, and GLOBAL_YN set to "Y" also lists a criteria
 * for other users in restoreSelections.
 */
package obvatia.dal;

import obvatia.bl.PersistentObject;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCondition;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for SELECTIONCRITERIA table
 *
 */
@Repository
public class PDSelectionCriteria extends PersistenceDelegate<SelectionCriteria> implements IPDSelectionCriteria{
    
    /**
     * Constructor
     * 
     */
    public PDSelectionCriteria() {
        // Five columns and five requested placeholders, with the key first as in the condition
        // insert.
        CREATE = new StringBuilder("insert into SELECTIONCRITERIA ")
        .append("(SELECTIONCRITERIA_ID, GRID_NAME, CRITERIA_NAME, GLOBAL_YN, SYSTEMUSER_ID) values ( ")
        .append(getParams(5)).append(" )").toString();
        LOAD   = "select SELECTIONCRITERIA_ID, GRID_NAME, CRITERIA_NAME, GLOBAL_YN, SYSTEMUSER_ID from SELECTIONCRITERIA where SELECTIONCRITERIA_ID=? ";
        // The key is bound last here, which matches where createOrStore puts it on update.
        STORE  = "update SELECTIONCRITERIA set " +
        "GRID_NAME = ?, CRITERIA_NAME=?,  GLOBAL_YN = ?, SYSTEMUSER_ID = ?  where SELECTIONCRITERIA_ID=? ";
        REMOVE = "delete from SELECTIONCRITERIA where SELECTIONCRITERIA_ID=? ";
    }


    @Override
    public ArrayList getCollection(SelectionCriteria obj) throws ServerArchipelException {
        throw new java.lang.UnsupportedOperationException("Method PDSelectionCriteria().getCollection() not yet implemented.");
    }
    
    /**
     * On create the bind order is ID, grid, name, global flag, user (positions 1 to 5). On store
     * the four data values take positions 1 to 4 and the ID takes 5. SYSTEMUSER_ID comes from the
     * sysUserID argument, not from the object, so storing a criteria sets its owner to the calling
     * user.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;
        SelectionCriteria selectioncriteria = (SelectionCriteria) po;

        if (createOperation) {
            try{
                // The cause is replaced by an SQLException with a localized message, thrown before
                // any parameter is bound.
                id = getTableNextID(Transaction.getConnection(), "SELECTIONCRITERIA");
            }catch(Exception ex){
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            selectioncriteria.setID(id);
            stmt.setLong(index++, selectioncriteria.getID());
        }

        // GRID_NAME, CRITERIA_NAME, GLOBAL_YN, SYSTEMUSER_ID
        stmt.setString(index++, selectioncriteria.getGrid());
        stmt.setString(index++, selectioncriteria.getName());
        stmt.setString(index++, selectioncriteria.getIsGlobal());
        stmt.setLong(index++, sysUserID);
        
        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }
        int rows = stmt.executeUpdate();

        // Zero updated rows means the ID no longer exists, which is reported as NO_DATA_FOUND.
        // Creates return the generated ID and stores return 0.
        if (!createOperation && rows == 0) throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

        return id;
    }

    @Override
    public long create(PreparedStatement stmt, SelectionCriteria po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }


    @Override
    public void store(PreparedStatement stmt, SelectionCriteria po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    @Override
    public void loadInfo(PreparedStatement stmt, SelectionCriteria po) throws Exception {
        int index = 1;
        SelectionCriteria selectioncriteria = po;
        ResultSet rs = null;
        
        try{
            stmt.setLong(1, selectioncriteria.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            // Column 1 is the ID the object already holds, so reading starts at the grid name.
            index = 2;

            // SELECTIONCRITERIA_ID, GRID_NAME, CRITERIA_NAME, GLOBAL_YN, SYSTEMUSER_ID
            selectioncriteria.setGrid(rs.getString(index++));
            selectioncriteria.setName(rs.getString(index++));
            selectioncriteria.setIsGlobal(rs.getString(index++));
            // The owner column is read into the object through setUser.
            selectioncriteria.setUser(rs.getLong(index++));
            
        }finally{
            DbUtils.close(rs);
        }    
    }
  
    /**
     * Finds the key of the criteria with the given grid and name. The query has no ORDER BY, so if
     * several rows match, the first row returned wins. A missing row raises
     * ExhaustedResultSetException, which goes to the same handler as SQL errors; if the handler
     * returns, the method returns 0.
     */
    @Override
    public long getID(String selectionGrid, String selectionName) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long id = 0;
        try {
            stmt = con.prepareStatement("select SELECTIONCRITERIA_ID from SELECTIONCRITERIA where CRITERIA_NAME = ? and GRID_NAME = ? ");
            stmt.setString(1, selectionName);
            stmt.setString(2, selectionGrid);
            rs = stmt.executeQuery();
            if (!rs.next()) throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            id = rs.getLong(1);
            // Because the resources are closed and nulled here, the finally block receives nulls
            // after a normal run and only closes them when an exception skipped these lines.
            rs.close();
            rs = null;
            stmt.close();
            stmt = null;
        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception sqle) {
                ExceptionHandlerServer.handle(sqle);
            }
        }
        return id;
    }

    /**
     * Joins the two tables on SELECTIONCRITERIA_ID and returns the IDs, boxed as Long in an
     * untyped list, of the conditions of every criteria with that name and grid, whoever owns it.
     * An unknown name gives an empty list, not an error.
     */
    @Override
    public ArrayList getConditions(String selectionGrid, String selectionName) throws ServerArchipelException {
        ArrayList conditions = new ArrayList();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement("select SELECTIONCONDITION_ID from SELECTIONCONDITION,SELECTIONCRITERIA where CRITERIA_NAME = ? and GRID_NAME = ? and SELECTIONCONDITION.SELECTIONCRITERIA_ID = SELECTIONCRITERIA.SELECTIONCRITERIA_ID ");
            stmt.setString(1, selectionName);
            stmt.setString(2, selectionGrid);
            rs = stmt.executeQuery();
            while (rs.next()) {
              conditions.add(rs.getLong(1));
            }
            rs.close();
            rs = null;
            stmt.close();
            stmt = null;
        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception sqle) {
                ExceptionHandlerServer.handle(sqle);
            }
        }
        return conditions;
    }
    
   
    
    /**
     * Restore selection list for selection criteria
     * @param gridName grid kind for filtering
     * @return names of the selection criteria
     */
    @Override
    public ArrayList restoreSelections(String gridName) throws ServerArchipelException{
        // Lists, for one grid, the names owned by the current user (getSysUserID()) or marked
        // global, sorted by name. A name saved both by this user and globally by someone else
        // appears twice.
        ArrayList selectionsList = new ArrayList();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement("select CRITERIA_NAME from SELECTIONCRITERIA "+
              "where (SYSTEMUSER_ID = ? or GLOBAL_YN = ?) "+
              "and GRID_NAME = ? order by CRITERIA_NAME");
            stmt.setLong(1, getSysUserID());
            // Only the literal "Y" counts as global; "N" or NULL leaves a criteria visible to its
            // owner alone.
            stmt.setString(2, "Y");//it is global profile
            stmt.setString(3, gridName);
            rs = stmt.executeQuery();
            while (rs.next()) {
                String name = rs.getString(1);
                selectionsList.add(name);
            }
            rs.close();
            rs = null;
            stmt.close();
            stmt = null;
        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception sqle) {
                ExceptionHandlerServer.handle(sqle);
            }
        }
        return (selectionsList);    
    }

    /**
     * Deletes every criteria row owned by the given user ID. No SELECTIONCONDITION rows are
     * deleted here, and the statement is closed in the finally block.
     */
    @Override
    public void removeRecordsForSystemUser(long sysUserProfileID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement("DELETE SELECTIONCRITERIA WHERE SYSTEMUSER_ID = ?");
            stmt.setLong(1, sysUserProfileID);
            stmt.execute();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Loads every criteria for the grid whatever its owner or global flag, unlike
     * restoreSelections. It also reads CONVERTED_YN, which no other query here selects.
     */
    @Override
    public ArrayList<SelectionCriteria> getSelectionCriteriasForGrid(String gridName) throws ServerArchipelException {
        ArrayList<SelectionCriteria> selectionsList = new ArrayList<SelectionCriteria>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement("select SC.SELECTIONCRITERIA_ID, SC.SYSTEMUSER_ID, SC.GRID_NAME, SC.CRITERIA_NAME, SC.GLOBAL_YN, SC.CONVERTED_YN\n"+
                                        "  from SELECTIONCRITERIA SC\n"+
                                        "  WHERE SC.GRID_NAME = ?");
            stmt.setString(1, gridName);
            rs = stmt.executeQuery();
            SelectionCriteria sc = null;
            int index = 1;
            while (rs.next()) {
                index = 1;
                sc = new SelectionCriteria(); 
                sc.setID(rs.getLong(index++)); 
                sc.setSystemUserID(rs.getLong(index++)); 
                sc.setGrid(rs.getString(index++)); 
                sc.setName(rs.getString(index++));
                sc.setIsGlobal(rs.getString(index++));
                // "Y" or "y" gives true. "N", any other value, or NULL gives false, since
                // equalsIgnoreCase(null) returns false.
                sc.setConverted("Y".equalsIgnoreCase(rs.getString(index++)));
                selectionsList.add(sc);
            }
        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return (selectionsList); 

    }

    /**
     * Returns the conditions of one criteria by its key, in no fixed order. SELECTIONCRITERIA_ID
     * is not selected, so the returned objects do not get their criteria ID from the row.
     */
    @Override
    public ArrayList<SelectionCondition> getSelectionConditionsForSelectionCriteriaByID(long scID) throws ServerArchipelException {
        ArrayList<SelectionCondition> selectionsList = new ArrayList<SelectionCondition>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement("SELECT SCC.SELECTIONCONDITION_ID, SCC.FIELD, SCC.OPERATOR, SCC.VALUE FROM SELECTIONCONDITION SCC WHERE SCC.SELECTIONCRITERIA_ID = ?");
            stmt.setLong(1, scID);
            rs = stmt.executeQuery();
            SelectionCondition sc = null;
            int index = 1;
            while (rs.next()) {
                index = 1;
                sc = new SelectionCondition(); 
                sc.setID(rs.getLong(index++)); 
                sc.setField(rs.getString(index++)); 
                sc.setOperator(rs.getInt(index++));
                sc.setValue(rs.getString(index++));
                selectionsList.add(sc);
            }
        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return (selectionsList); 
    }

    /**
     * Marks one criteria as converted by setting CONVERTED_YN to 'Y', which
     * getSelectionCriteriasForGrid then reads as true.
     */
    @Override
    public void convertSelectionCriteria(long sc_id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {            
            stmt = con.prepareStatement("UPDATE selectioncriteria sc SET sc.converted_yn = 'Y' where sc.selectioncriteria_id = ?");
            stmt.setLong(1, sc_id);
            rs = stmt.executeQuery();
            rs.close();
            rs = null;
            stmt.close();
            stmt = null;
            // The commit sits inside the try after the statement is closed, so it runs only if the
            // update and the closes did not throw.
            Transaction.commit();
        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);  
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    
    
}
