/*
 * Persists Intrastat entries, each a number and a description, in the INTRASTAT table. The
 * constructor fills the inherited CREATE, STORE, REMOVE, LOAD and LOCK_AND_GET_UPD_INFO statements
 * from the private builders. Both create and store delegate to createOrStore, whose parameter
 * order must follow getSQLInsert and getSQLUpdate. getCollection runs its own query over the same
 * five columns and adds no sorting.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Intrastat;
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

@Repository
public final class PDIntrastat  extends PersistenceDelegate<Intrastat>  implements IPDIntrastat {
	public PDIntrastat() {
		this.CREATE = getSQLInsert();
		this.STORE = getSQLUpdate();
		this.REMOVE = getSQLDelete();
		this.LOAD = getSQLSelectOneRecord();
		this.LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * Criteria are appended with AND after the "where 0=0" of getSQLSelectAll and are bound only
	 * when present. No ORDER BY is added, so row order is left to the database. Exceptions go to
	 * ExceptionHandlerServer.handle.
	 */
	@Override
	public ArrayList<Intrastat> getCollection (SelectionCriteria sc) 
	throws ServerArchipelException{
		Connection con = Transaction.getConnection();
	
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Intrastat> al = null;
	
		try {
			// build sql statement
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = this.getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
			
			// execute
			stmt = con.prepareStatement(sqlStatement);
			
			if (sqlWhere != null)
				this.doBindVariables(stmt, sc);
			
			rs = stmt.executeQuery();
			
			al = new ArrayList<Intrastat>(rs.getFetchSize());
			while (rs.next()) {
				Intrastat intrastat = new Intrastat(rs.getLong(1));
				intrastat.setIntrastatNumber(rs.getLong(2));
				intrastat.setDescription(rs.getString(3));
				intrastat.setSystemUserID(rs.getLong(4));
				intrastat.setTimestamp(rs.getTimestamp(5));
				
				al.add(intrastat);
			}
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	
		return al;
	}

	/**
	 * Fills the number, description, user and timestamp of an Intrastat whose ID is set, starting
	 * at column 2 because column 1 is that ID. A missing row throws the NO_DATA_FOUND
	 * SQLException.
	 */
	@Override
	public void loadInfo (PreparedStatement stmt, Intrastat po) 
	throws Exception {
		int index = 1;
		Intrastat intrastat = po;
	
		ResultSet rs = null;
      
		try {
			// object id
			stmt.setLong(1, intrastat.getID());
			
			rs = stmt.executeQuery();
			
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			
			index = 2;
			intrastat.setIntrastatNumber(rs.getLong(index++));
			intrastat.setDescription(rs.getString(index++));
			intrastat.setSystemUserID(rs.getLong(index++));
			intrastat.setTimestamp(rs.getTimestamp(index++));
		} 
		finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails (Intrastat po) 
	throws ServerArchipelException	{
		Intrastat intrastat = po;
	}

	/**
	 * Binds the insert or update parameters; on create a new ID is fetched
	 * and assigned first, on update the ID goes into the where clause.
	 */
	public long createOrStore (PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation	)
	throws Exception{
		long id = 0;
		int index = 1;
		// create and store pass only Intrastat objects, so this cast holds for them.
		Intrastat intrastat = (Intrastat) po;
	
		// Create binds the ID, number, description, user and timestamp as parameters 1 to 5.
		// Update binds the four fields as 1 to 4 and the ID as 5 for the where clause.
		if (createOperation) {
			try {
				// A failed ID lookup is rethrown as an SQLException with the localized
				// msgFail_to_get_nextID text.
				id = getTableNextID(Transaction.getConnection(), "INTRASTAT");
			} catch (Exception ex) {
					throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			intrastat.setID(id);
			stmt.setLong(index++, intrastat.getID());
		}
		
		stmt.setLong(index++, intrastat.getIntrastatNumber());
		stmt.setString(index++, intrastat.getDescription());
		stmt.setLong(index++, sysUserID);
		// The timestamp is the server's current time, not the value the Intrastat holds.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		if (!createOperation)
			stmt.setLong(index++, po.getID());
		
		int rows = stmt.executeUpdate();
		
		// Only updates check the row count, since zero rows means no INTRASTAT_ID matched; create
		// returns the new ID.
		if (!createOperation && (rows == 0))
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		
		return id;
	}

	@Override
	public long create(	PreparedStatement stmt, Intrastat po, long sysUserID) throws Exception{
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, Intrastat po, long sysUserID) 
	throws Exception{
		createOrStore(stmt, po, sysUserID, false);
	}

  	private static String getSQLSelectAll() {
		return  "select INTRASTAT_ID, "+
				"       INTRASTATNUMBER, "+
				"       DESCRIPTION, "+
				"       SYSTEMUSER_ID, "+
				"       TIMESTAMP "+
				"  from INTRASTAT "+
				" where 0=0";
	}

	private static String getSQLSelectOneRecord() {
		return  "select INTRASTAT_ID, "+
				"       INTRASTATNUMBER, "+
				"       DESCRIPTION, "+
				"       SYSTEMUSER_ID, "+
				"       TIMESTAMP "+
				"  from INTRASTAT "+
				" where INTRASTAT_ID = ?";
	}

	private static String getSQLInsert() {
		return  "insert into INTRASTAT "+
				"(INTRASTAT_ID, "+
				" INTRASTATNUMBER, "+
				" DESCRIPTION, "+
				" SYSTEMUSER_ID, "+
				" TIMESTAMP "+
				") "+
				"values "+
				"( "+
				getParams(5) +
				" )";
	}

	private static String getSQLUpdate() {
		return  "update INTRASTAT "+
				"   set INTRASTATNUMBER = ?, "+
				"       DESCRIPTION = ?, "+
				"       SYSTEMUSER_ID = ?, "+
				"       TIMESTAMP = ? "+
				" where INTRASTAT_ID = ? ";
	}

	private static String getSQLDelete() {
		return  "delete from INTRASTAT "+
				" where INTRASTAT_ID = ? ";
	}

	/**
	 * Locks the row with FOR UPDATE and reads its last writer and timestamp; the constructor hands
	 * this query to the base class as LOCK_AND_GET_UPD_INFO.
	 */
	private static String getLockAndGetUpdateInfo() {
		return  "select SYSTEMUSER_ID, "+
				"       TIMESTAMP "+
				"  from INTRASTAT "+
				" where INTRASTAT_ID = ? "+
				" for update ";
	}
}
