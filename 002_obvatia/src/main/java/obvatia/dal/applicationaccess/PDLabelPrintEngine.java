/*
 * Stores and reads LabelPrintEngine rows in the LABELPRINTENGINE table. The constructor fills the
 * inherited CREATE, STORE, LOAD and REMOVE statements, and loadInfo, create and store bind
 * parameters on statements prepared from them, so binding order must match those strings. The list
 * and count queries build their own SQL on the connection from Transaction.getConnection(), map
 * columns 1 to 4 into new LabelPrintEngine objects, and send every exception to
 * ExceptionHandlerServer.handle.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.LabelPrintEngine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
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
 * This class offers permanent storage and retrieval management for LabelPrintEngine
 * objects.
 **/
@Repository
public final class PDLabelPrintEngine
    extends PersistenceDelegate<LabelPrintEngine>
    implements IPDLabelPrintEngine {
    
    /**
     * The id placeholder comes first in CREATE but last in STORE; createOrStore depends on exactly
     * this order when it numbers its parameters.
     */
    public PDLabelPrintEngine() {
        
        CREATE=
            "insert into LABELPRINTENGINE (labelprintengine_id, description, systemuser_id, timestamp) "+
            "values (?, ?, ?, ?)";
         
        STORE=
            "update LABELPRINTENGINE set description = ?, systemuser_id = ?, timestamp = ? "+
            "where labelprintengine_id = ? ";
        
        LOAD=
            "select labelprintengine_id, description, systemuser_id, timestamp from LABELPRINTENGINE "+
            "where labelprintengine_id = ? ";
            
        REMOVE="delete from LABELPRINTENGINE where labelprintengine_id = ? ";
    }
    
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con              = Transaction.getConnection();
        PreparedStatement stmt      = null;
        ResultSet rs                = null;
        ArrayList al                = null;
        LabelPrintEngine labelprintengine = null;
        
        try{
            // The always-true "0=0" lets optional criteria be appended with " AND " without
            // checking whether a condition already exists.
            String sqlStatement =
            "SELECT labelprintengine_id, description, systemuser_id, timestamp FROM LABELPRINTENGINE " +
            "WHERE 0=0 ";
            
            // A null result means no criteria, so variables are bound only when placeholders were
            // appended and the counts stay in step.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement += " AND " + sqlWhere;
                
            stmt = con.prepareStatement(sqlStatement);
            
            if(sqlWhere != null)
                doBindVariables(stmt, sc);
                
            rs  = stmt.executeQuery();
            // The fetch size is only a driver hint and may be 0; it sets the starting capacity,
            // and the list grows as rows are added.
            al  = new ArrayList(rs.getFetchSize());
            
            while(rs.next()){
                long id = rs.getLong(1);
                labelprintengine = new LabelPrintEngine(id);
                labelprintengine.setDescription(rs.getString(2));
                labelprintengine.setSystemUserID(rs.getLong(3));
                labelprintengine.setTimestamp(rs.getTimestamp(4));
                al.add(labelprintengine);
            }
        }catch(Exception e){
            // If handle returns instead of throwing, the method returns al: null when the failure
            // came before the list was created, otherwise the rows read so far.
            ExceptionHandlerServer.handle(e);
        }
        finally{
            // Only the result set and statement are closed; the connection from Transaction is
            // left open.
            DbUtils.close(rs,stmt);
        }
        return al;
    }


    @Override
    public ArrayList getLabelPrinterEngines(SelectionCriteria sc,boolean hasSpark) throws ServerArchipelException {
        Connection con              = Transaction.getConnection();
        PreparedStatement stmt      = null;
        ResultSet rs                = null;
        ArrayList al                = null;
        LabelPrintEngine labelprintengine = null;
        
        try{
            String sqlStatement =	"SELECT labelprintengine_id, description, systemuser_id, timestamp FROM LABELPRINTENGINE ";

            // A LIKE with no wildcards matches the whole text, so this drops engines whose
            // description is "Spark" in any case, such as "SPARK", while "Spark 2" is kept.
            if(!hasSpark)
            	sqlStatement += " WHERE lower(description) not like lower('Spark')";
            
            
            String sqlWhere = getSQLWhere(sc);
            // The keyword depends on whether the Spark filter already opened a WHERE clause; with
            // hasSpark true and criteria present the SQL ends in "FROM LABELPRINTENGINE WHERE
            // <criteria>". The else belongs to the inner if.
            if (sqlWhere != null)
            	if(!hasSpark)
            		sqlStatement += " AND " + sqlWhere;
            	else
            		sqlStatement += " WHERE " + sqlWhere;
            
            stmt = con.prepareStatement(sqlStatement);
            
            if(sqlWhere != null)
                doBindVariables(stmt, sc);
                
            rs  = stmt.executeQuery();
            al  = new ArrayList(rs.getFetchSize());
             
            while(rs.next()){
                long id = rs.getLong(1);
                labelprintengine = new LabelPrintEngine(id);
                labelprintengine.setDescription(rs.getString(2));
                labelprintengine.setSystemUserID(rs.getLong(3));
                labelprintengine.setTimestamp(rs.getTimestamp(4));
                al.add(labelprintengine);
            }
        }catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close(rs,stmt);
        }
        return al;
    }

	@Override
	public int countSparkPrinterEngines(long plantID) throws ServerArchipelException {
		Connection con              = Transaction.getConnection();
		PreparedStatement stmt      = null;
		ResultSet rs                = null;
		ArrayList al                = null;
		int result 					= -1;

		try {  
			// The join yields one row per printer, so one engine named "Spark" used by three
			// active printers of the plant counts as 3.
			String sqlStatement = "select count(lpe.labelprintengine_id) from labelprinter lp, labelprintengine lpe " +  
			"  where lp.labelprintengine_id = lpe.labelprintengine_id " + 
			" and lower(lpe.description) like lower('Spark')" +
			" and lp.active = 'Y'" +
			" and lp.plant_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,plantID);
			rs  = stmt.executeQuery();
			// An aggregate count without GROUP BY returns one row, so this branch only guards
			// against an empty result from the driver.
			if(!rs.next())
				throw new ExhaustedResultSetException(
						getResourceBundle().getString("No_data_found"));
            
			// result stays -1 only when an exception is handled without being rethrown.
			if(rs.getInt(1) > -1)
				result = rs.getInt(1);
			
			
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return result;

	}

    
    @Override
    public void loadInfo(PreparedStatement stmt, LabelPrintEngine po)    throws Exception {
        // The statement is the LOAD query with the id as its only placeholder; column 1 is skipped
        // because the object already holds that id.
        LabelPrintEngine labelprintengine = po;
        
        //bind variables
        stmt.setLong(1, labelprintengine.getID());
        
        ResultSet rs = null;
        
        try{
            rs = stmt.executeQuery();
            /*
            * See if the query has been executed successfully
            */
            if (rs.next()) {
                /*
                * Set all member variables.
                */
                labelprintengine.setDescription(rs.getString(2));
                labelprintengine.setSystemUserID(rs.getLong(3));
                // A missing row becomes an SQLException carrying the NO_DATA_FOUND code rather
                // than leaving the object half filled.
                labelprintengine.setTimestamp(rs.getTimestamp(4));
            
            }else
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }finally{
            DbUtils.close(rs);
        }
    }

    /**
     * The index counter follows the statement's placeholder order: on create, id 1, description 2,
     * user 3, timestamp 4; on store, description 1, user 2, timestamp 3, id 4. The stored
     * timestamp is the current time, not the object's own value. The return is the new id on
     * create and 0 on store.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id                                     = 0;
        int  index                                  = 1;
        LabelPrintEngine labelprintengine = (LabelPrintEngine) po;
        
        //set the data to be inserted into the database
        if (createOperation == true){
            id = getTableNextID(Transaction.getConnection(),"LABELPRINTENGINE");
            stmt.setLong(index++, id);
            // The object gets its new id before the insert runs, so it keeps that id even if the
            // insert fails.
            po.setID(id);
        }
        
        stmt.setString(index++,labelprintengine.getDescription());
        stmt.setLong(index++,sysUserID);
        stmt.setTimestamp(index++,new Timestamp(System.currentTimeMillis()));
        
        if (!createOperation)
            stmt.setLong(index++,po.getID());
          
        int rows = stmt.executeUpdate();
        
        if (!createOperation){ 
            // Zero updated rows means no row had this id, reported with the same NO_DATA_FOUND
            // code as loadInfo; inserts are not checked.
            if (rows == 0){
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        }       
        return id;
    }
    
    @Override
    public long create(PreparedStatement stmt, LabelPrintEngine po, long sysUserID ) throws Exception {
        return  createOrStore(stmt,po, sysUserID, true);
    }
    
    @Override
    public void store(PreparedStatement stmt, LabelPrintEngine po, long sysUserID ) throws Exception {
        createOrStore(stmt,po, sysUserID, false);
    }
    

    @Override
    public String getDBColumnByProperty(String property) {
        // Only "description" maps to a column; any other name throws IllegalArgumentException, and
        // a null property fails on the equals call.
        if(property.equals("description"))
            return "description";
        throw new IllegalArgumentException("Wrong property : "+ property);
    }
}
