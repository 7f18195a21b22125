/*
 * Maps ProvisionGroup objects to rows of the PROVISIONGROUP table: it reads lists and single rows
 * into objects and writes inserts and updates from them. The SQL texts come from private static
 * builders and are stored once in the inherited statement fields set in the constructor. Every
 * read copies columns by position in one order (id, code, description, active, user, timestamp),
 * so the index arithmetic must follow the select lists. Inserts and updates share createOrStore,
 * which differs only in where the id is bound, and the boolean active flag is stored as 'Y' or
 * 'N'.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.ProvisionGroup;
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
 * PDProvisionGroup - persistence delegate for class ProvisionGroup.
 * 
 *  @see obvatia.bl.product.ProvisionGroup
 * 
 */

@Repository
public final class PDProvisionGroup extends PersistenceDelegate<ProvisionGroup> implements IPDProvisionGroup {
	

    /**
     * Constructor
     * 
     */
    public PDProvisionGroup() 
    {
    	super();
		// The inherited statement fields are filled from the static builders. The update and lock
		// texts carry the id in their last or only placeholder, which the binding code below
		// relies on.
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }
    

    @Override
    public ArrayList<ProvisionGroup> getCollection(SelectionCriteria sc) 
    throws ServerArchipelException 
    {
        // The connection comes from the current Transaction and is not closed here; only the
        // result set and statement are passed to DbUtils.close.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ProvisionGroup> al = null;
        String sqlStatement;
        String sqlWhere;
        try {
            sqlStatement = getSQLSelectAll();
            sqlWhere = getSQLWhere(sc);
            // When getSQLWhere returns null, no WHERE clause is added and binding is skipped. The
            // select text ends in a space, so WHERE can be appended directly.
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat("WHERE ".concat(sqlWhere));
            }
            // Rows are sorted by code whether or not a filter is applied.
            sqlStatement = sqlStatement.concat(  " ORDER BY PROVISIONGROUP.CODE");
            stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				doBindVariables(stmt,sc);
			}
            rs = stmt.executeQuery();
            // getFetchSize only sets the initial capacity; a fetch size of 0 gives an empty list
            // that still grows as rows are added.
            al = new ArrayList<ProvisionGroup>(rs.getFetchSize());
            while (rs.next()) {  
                long id = rs.getLong(1);
                // Column 1 holds the id, so the index moves to 2 before reading: code 2,
                // description 3, active 4, user 5, timestamp 6, as in getSQLSelectAll.
                int index = 1;
		index++;
                ProvisionGroup provisiongroup = new ProvisionGroup(id);
                provisiongroup.setCode(rs.getString(index++));                
                provisiongroup.setDescription(rs.getString(index++));                
                // 'Y' gives true; 'N', any other text or null gives false, because equals is
                // called on the literal.
                provisiongroup.setActive ("Y".equals(rs.getString(index++)));
                provisiongroup.setSystemUserID(rs.getLong(index++));
                provisiongroup.setTimestamp(rs.getTimestamp(index++));
                al.add(provisiongroup);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs,stmt);
        }
        // If ExceptionHandlerServer.handle returns instead of throwing, this is null when the
        // failure came before the list was created, or a partial list otherwise.
        return al;
    }

    /**
    * Load info about persistent object.
    * 
    * @param stmt the statement in which the operation must be performed.
    * @param po      the persistent object to load.
    * 
    * @throws Exception any exception that occurs during execution.
    * 
    */
    @Override
    public void loadInfo(PreparedStatement stmt, ProvisionGroup po ) 
    throws Exception 
    {
        int index = 1;
    	ProvisionGroup provisiongroup = po;
    	ResultSet rs = null;
        try {
            // The id fills the only placeholder. A missing row is reported as a SQLException
            // carrying the NO_DATA_FOUND code.
            stmt.setLong(1,provisiongroup.getID());
		    rs = stmt.executeQuery();
		    if (!rs.next()) {
		        throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
            }
			index = 2;         
            provisiongroup.setCode(rs.getString(index++));        
            provisiongroup.setDescription(rs.getString(index++));        
            provisiongroup.setActive ("Y".equals(rs.getString(index++)));
            provisiongroup.setSystemUserID(rs.getLong(index++));
            provisiongroup.setTimestamp(rs.getTimestamp(index++));
        }
        finally {
			// Only the result set is closed; the statement was passed in and is left open for the
			// caller.
			DbUtils.close(rs);
        }
    }
    
    /**

    * Get the database column from the property name.
    * 
    * @param property the property name of the class.
    * 
    * @return the database column name.
    */
    @Override
    public String getDBColumnByProperty(String property) 
    {
		// Only 'code' and 'active' map to columns. Any other name throws IllegalArgumentException,
		// and a null name fails on equals.
		if ( property.equals("code")) {
			return "PROVISIONGROUP.CODE";		
	    }
		if ( property.equals("active")) {
			return "PROVISIONGROUP.ACTIVE";		
	    }
		throw new IllegalArgumentException("Wrong column property " + property);    	
    }
    
    /**
    * Insert or update a ProvisionGroup object.
    * 
    * @param stmt	  the statement in which the operation must be performed.
    * @param po       the persistent object to insert or update.
    * @param sysUserID the user identifier performing the operation.
    * @param createOperation true to insert, false to update.
    * 
    * @return the new identifier on insert, 0 on update.
    * 
    * @throws Exception any exception that occurs during execution.
    */
    public long createOrStore( PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation ) 
    throws Exception 
    {
        long id = 0;
        int index=1;		
        ProvisionGroup provisiongroup = (ProvisionGroup)po;
		// On create, the next id from getTableNextID is written back into the object before
		// binding, so the caller's object carries the new id. A failure there is rethrown as a
		// SQLException with a localized message.
		if (createOperation) {
			try {		
				id = getTableNextID(Transaction.getConnection(), "PROVISIONGROUP");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			provisiongroup.setID(id);
			stmt.setLong(1,provisiongroup.getID());
			index++;
        }
		// Binding starts at 2 on create, because the id took slot 1, and at 1 on update. Example:
		// create binds code 2 through timestamp 6; update binds code 1 through timestamp 5 and
		// puts the id in 6 for the WHERE.
		stmt.setString(index++,provisiongroup.getCode());
		stmt.setString(index++,provisiongroup.getDescription());
		stmt.setString(index++,provisiongroup.isActive() ? "Y" : "N");
		stmt.setLong(index++,sysUserID);
		// The stored timestamp is the current server time, not the object's own timestamp.
		stmt.setTimestamp(index++,new Timestamp(System.currentTimeMillis()));
		if (!createOperation) {
			stmt.setLong(index++,po.getID());		
        }
        int rows = stmt.executeUpdate();
        // An update that touches no row is reported as NO_DATA_FOUND. The row count of an insert
        // is not checked.
        if (!createOperation && rows == 0) {
            throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
        } 
		return id; 
    }
    @Override
    public long create( PreparedStatement stmt, ProvisionGroup po, long sysUserID ) 
    throws Exception 
    {
    	return createOrStore(stmt,po,sysUserID,true);
	}
    @Override
    public void store( PreparedStatement stmt, ProvisionGroup po, long sysUserID) 
    throws Exception {
    	createOrStore(stmt,po,sysUserID,false);		
	}

    private static String getSQLSelectAll() 
    {
       return "select PROVISIONGROUP_ID, CODE, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from PROVISIONGROUP ";
    }

    private static String getSQLSelectOneRecord() 
    {
       return "select PROVISIONGROUP_ID, CODE, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from PROVISIONGROUP where PROVISIONGROUP_ID = ?";
    }
    
	private static String getSQLInsert() 
	{
	   // The count passed to getParams equals the six listed columns and the six slots bound by
	   // createOrStore on create.
	   return "insert into PROVISIONGROUP (PROVISIONGROUP_ID, CODE, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP ) values ( "+getParams(6)+" )";
	}

    private static String getSQLUpdate() 
    {
       return "update PROVISIONGROUP set CODE = ?, DESCRIPTION = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where PROVISIONGROUP_ID = ? ";
    }
    
	private static String getSQLDelete() 
	{
	   return "delete from PROVISIONGROUP where PROVISIONGROUP_ID = ? ";
	}
	
	private static String getLockAndGetUpdateInfo()
	{
	   // The for update clause locks the row until the transaction ends while returning its last
	   // user and timestamp.
	   return "select SYSTEMUSER_ID, TIMESTAMP from PROVISIONGROUP where PROVISIONGROUP_ID = ? for update ";
	}
   
}
