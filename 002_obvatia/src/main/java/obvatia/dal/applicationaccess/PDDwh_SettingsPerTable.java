package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Dwh_SettingsPerTable;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDDwh_SettingsPerTable extends PDPOChild<Dwh_SettingsPerTable> implements IPDDwh_SettingsPerTable {

    /**
     * This is the query used when LOADPIMSYN is not "N": all rows, ordered by source system, then
     * fact tables first, then table name.
     */
    private static final String loadAll = getSQLSelectAll();
    private static final String LOAD   = getSQLSelectOneRecord() ;

    /**
    * Class constructor
    */
    public PDDwh_SettingsPerTable() {
        // The parent class receives insert, update and delete in this order; the lock query here
        // is never passed to it.
        super(getSQLInsert(), getSQLUpdate(),  getSQLDelete());
    }

    /**
     * This is the method that loads all objects from database into an ArrayList
     * </p>
	 * @param parentID long the ID of the parent object
     * @return ArrayList The collection of Dwh_SettingsPerTable objects
     * @exception ServerArchipelException
     */
     @Override
     public ArrayList loadAll(long parentID) throws ServerArchipelException {
		     Connection con = Transaction.getConnection();
		     PreparedStatement stmtLoadAll = null;
		  	 PreparedStatement stmtLoadPIMSYN = null;
		     
		     ResultSet rs = null;
		     ResultSet rsLoadPIMSYN = null;
		     ArrayList al = null;
		     try {
		    	 // get LOADPIMSYN from Dwh_Settings
		    	 boolean showAll = true;
		    	 // This reads whatever row the database returns first; it relies on DWH_SETTINGS
		    	 // having one row. If there is no row, showAll stays true.
		    	 String sqlLoadPIMSYN = "select LOADPIMSYN from DWH_SETTINGS";
		    	 stmtLoadPIMSYN= con.prepareStatement(sqlLoadPIMSYN);
		    	 rsLoadPIMSYN = stmtLoadPIMSYN.executeQuery();
		    	 if(rsLoadPIMSYN.next()){
		    		 String loadPIMSYN = rsLoadPIMSYN.getString(1);
		    		 // Only an explicit "N" hides the PIMSYN rows; NULL or any other value shows
		    		 // everything.
		    		 if("N".equals(loadPIMSYN)){
		    			 showAll = false;
		    		 }
		    	 }
		    	 // if LOADPIMSYN value is "N" then do not get DS=1 (PIMSYN datasource) records
		    	 String sqlStatement = "";
		    	 if(showAll){
		    		 sqlStatement = loadAll; 
		    		stmtLoadAll = con.prepareStatement(sqlStatement);
		    	 }
		    	 else{
		    		 // This is the same column list and ordering as loadAll, minus rows with
		    		 // SOURCESYSTEM 1; the two must keep the same column order.
		    		 sqlStatement = "select TABLENAME, ISFACTYN, LOADYN, SYSTEMUSER_ID, TIMESTAMP, SOURCESYSTEM from DWH_SETTINGSPERTABLE where SOURCESYSTEM <>1 ORDER BY SOURCESYSTEM, ISFACTYN desc, TABLENAME asc";
		    		stmtLoadAll = con.prepareStatement(sqlStatement);
		    	 }
		         rs = stmtLoadAll.executeQuery();
		         al = new ArrayList();
		         while (rs.next()) {
		        	 String tableName = rs.getString(1);
		        	 int index = 1;
		        	 // Rows are keyed by table name, not by a numeric ID.
		        	 Dwh_SettingsPerTable dwh_settingspertable = new Dwh_SettingsPerTable(tableName);
		        	 index++;
		             dwh_settingspertable.setTableName(tableName);
		             dwh_settingspertable.setIsFactYN(("Y").equals(rs.getString(index++)));
		             dwh_settingspertable.setLoadYN(("Y").equals(rs.getString(index++)));
		             dwh_settingspertable.setSystemUserID(rs.getLong(index++));
		             dwh_settingspertable.setTimestamp(rs.getTimestamp(index++));
		             dwh_settingspertable.setSourceSystem(rs.getInt(index++));
		             al.add(dwh_settingspertable);
		         }
		     }
		     catch (Exception e) {
		         ExceptionHandlerServer.handle(e);
		     }
		     finally {
		    	 // Each resource is closed separately, because the PIMSYN query opens a second
		    	 // statement that DbUtils.close(rs, stmt) would not handle.
		    	 try{
		    		 if(rsLoadPIMSYN != null){
		    			 rsLoadPIMSYN.close();
		    		 }
		    		 if(stmtLoadPIMSYN != null){
		    			 stmtLoadPIMSYN.close();
		    		 }
		    		 DbUtils.close(rs);
		    		 if(stmtLoadAll != null){
		    			 stmtLoadAll.close();
		    		 }
		    	 }
		    	 catch (Exception e) {
		    		 ExceptionHandlerServer.handle(e);
		    	 }
		     }
		     // If the handler does not throw, this may return null or a partial list.
		     return al;
		 }

    /**
     * This method will load this object details from DB
     * </p>
	 * @param  po PersistentObject Dwh_SettingsPerTable The object to load into
     * @exception ServerArchipelException
     */
     @Override
     public void load(Dwh_SettingsPerTable po) throws ServerArchipelException {
        int index = 1;
        Dwh_SettingsPerTable dwh_settingspertable = po;

		 Connection con = Transaction.getConnection();
		 // The return value is ignored; the call is kept only for whatever effect it has.
		 getSysUserID();
		   PreparedStatement stmt = null;
		   ResultSet rs = null;
		   
		   try {
		       stmt = con.prepareStatement(LOAD);
		       // The object's table name is bound to the TABLENAME placeholder.
		       stmt.setString(1, dwh_settingspertable.getTableName());
		       index++;
		       rs = stmt.executeQuery();
		       if (rs.next()) {
		    	   // Reading starts at column 2 because column 1, TABLENAME, is the key that is
		    	   // already known.
		    	   index = 2;
		            dwh_settingspertable.setIsFactYN(("Y").equals(rs.getString(index++)));
		         	dwh_settingspertable.setLoadYN(("Y").equals(rs.getString(index++)));
		         	dwh_settingspertable.setSystemUserID(rs.getLong(index++));
		         	dwh_settingspertable.setTimestamp(rs.getTimestamp(index++));
		         	dwh_settingspertable.setSourceSystem(rs.getInt(index++));
		       }
		       else {
		           /*
		             * There was no record to be loaded, most probably record has been deleted by other user.
		             * Throw exception to notify user.
		             */
		            throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
		        }
		   }
		   catch (Exception e) {
		       ExceptionHandlerServer.handle(e);
		   }
		   finally {
		        DbUtils.close(rs, stmt);
		   }

    }

    /**
     * This method will insert or store in DB the current container object
     * and containing fields from object
     * </p>
     * @param  stmt PreparedStatement
 	 * @param parentID long The ID of the parent object
     * @param  po PersistentObject Dwh_SettingsPerTable The persistent object to be viewed as container
     * @param  sysUserID The user making the changes
     * @param  createOperation boolean CREATE or STORE executed
     * @return long Always 1
     * @exception SQLException
     */
    public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException {
        // The insert binds TABLENAME first, while the update binds it last as the where key; the
        // other five values use the same order in both.
        String tableName = "";
        Dwh_SettingsPerTable dwh_settingspertable =  (Dwh_SettingsPerTable)po;
        int index = 1;

        if (createOperation) {
            // the insert statement starts with TABLENAME
            stmt.setString(index++, dwh_settingspertable.getTableName());
        }
        stmt.setString(index++, dwh_settingspertable.isIsFactYN()?"Y":"N");
        stmt.setString(index++, dwh_settingspertable.isLoadYN()?"Y":"N");
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.setInt(index++, dwh_settingspertable.getSourceSystem());
        if (!createOperation) {
            tableName = dwh_settingspertable.getTableName();
            stmt.setString(index++, tableName); //update index
        }
      // parentID is never used; the row is identified only by table name.
      int rows = stmt.executeUpdate();
        if (!createOperation && (rows == 0)){
            /*
             * There was no record to be updated, most probably record has been deleted by other user.
             * Throw exception to notify user.
             */
             throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
        }
       
        // The return value is a fixed 1 and does not identify the row.
        return 1;
    }

    /**
     * This method will insert in DB the current container object
     * and containing fields from object
     * </p>
     * @param  stmt PreparedStatement
	 * @param parentID long The ID of the parent container object
     * @param  po PersistentObject Dwh_SettingsPerTable The persistent object to be viewed as container
     * @param  sysUserID The user making the changes
     * @return long Always 1
     * @exception SQLException
     */
     @Override
     public long create(PreparedStatement stmt, long parentID, Dwh_SettingsPerTable po, long sysUserID) throws SQLException {
        return createOrStore(stmt, parentID, po, sysUserID, true);
    }

    /**
     * This method will store in DB the current container object
     * and containing fields from object
     * </p>
     * @param  stmt PreparedStatement
 	 * @param parentID long The ID of the parent object
     * @param  po PersistentObject Dwh_SettingsPerTable The persistent object to be viewed as container
     * @param  sysUserID The user making the changes
     * @exception SQLException
     */
     @Override
     public void store(PreparedStatement stmt, long parentID, Dwh_SettingsPerTable po, long sysUserID) throws SQLException {
        createOrStore(stmt, parentID, po, sysUserID, false);
    }

    /**
     * Dummy method to obey to superclass interface
     * @param  po PersistentObject Dwh_SettingsPerTable The persistent object to be viewed as child
     * @return long Always -1
     */
     @Override
     public long getParentID(PersistentObject po) {
        Dwh_SettingsPerTable dwh_settingspertable = (Dwh_SettingsPerTable) po;

        // These rows have no parent link, so -1 is returned whatever is passed in.
        return -1;
    }

    /*
     * Helper methods
     */

    /**
     * This method yields an error message for the record that caused error
     * </p>
     * @param  po PersistentObject Dwh_SettingsPerTable which holds information necessary for error message
     * @return String
     */
     @Override
     public String getErrorMessage(PersistentObject po) {
        Dwh_SettingsPerTable dwh_settingspertable = (Dwh_SettingsPerTable) po;
        return "formatted message here";
    }

    /**
     * This method returns the SQL statement needed to select all records from database
     * </p>
     * @return String
     */
      private static String getSQLSelectAll() {
        return "select TABLENAME, ISFACTYN, LOADYN, SYSTEMUSER_ID, TIMESTAMP, SOURCESYSTEM from DWH_SETTINGSPERTABLE ORDER BY SOURCESYSTEM, ISFACTYN desc, TABLENAME asc";
    }
    
      /**
       * This method returns the SQL statement needed to select one record from database
       * </p>
       * <strong>Used by:</strong><br> load()<br>
       * @return String
       */
      private static String getSQLSelectOneRecord() {
          return "select TABLENAME, ISFACTYN, LOADYN, SYSTEMUSER_ID, TIMESTAMP, SOURCESYSTEM from DWH_SETTINGSPERTABLE where TABLENAME = ?";
      }
      
    /**
     * This method returns the SQL statement needed to insert record in database
     * The number of parameters is fixed
     * </p>
     * @return String
     */
      private static String getSQLInsert() {
    	// getParams(6) has to match the six columns listed; adding a column means changing both.
    	return new StringBuilder("insert into DWH_SETTINGSPERTABLE (TABLENAME, ISFACTYN, LOADYN, SYSTEMUSER_ID, TIMESTAMP, SOURCESYSTEM ) values ( ").append(getParams(6)).append(" )").toString();
    }

    /**
     * This method returns the needed SQL update statement to update object in database
     * </p>
     * @return String
     */
    private static String getSQLUpdate() {
        return "update DWH_SETTINGSPERTABLE set ISFACTYN = ?, LOADYN = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, SOURCESYSTEM = ? where TABLENAME = ? ";
    }

    /**
     * This method returns the SQL delete statement needed to delete object from database
     * </p>
     * @return String
     */
    private static String getSQLDelete() {
        return "delete from DWH_SETTINGSPERTABLE where TABLENAME = ? ";
    }

    /**
     * This method returns the SQL lock statement needed lock (update info from) object in database
     * </p>
     * @return String
     */
    private static String getLockAndGetUpdateInfo() {
        return "select SYSTEMUSER_ID, TIMESTAMP from DWH_SETTINGSPERTABLE where TABLENAME = ? for update ";
    }
    
}
