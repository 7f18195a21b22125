/*
 * Reads and writes WEBEVENTTYPE rows, each an id with a description. The constructor puts the four
 * SQL texts into the inherited CREATE, STORE, REMOVE and LOAD fields of PersistenceDelegate, and
 * loadInfo, create and store each take a PreparedStatement from the caller. create and store share
 * createOrStore. getCollection builds its own query from SelectionCriteria on the current
 * Transaction's connection.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.WebEventType;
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
 * @see IPDWebEventType
 */
@Repository
public final class PDWebEventType extends PersistenceDelegate<WebEventType> implements IPDWebEventType {
	
	public PDWebEventType() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
	}
	
	/**
	 * Returns every web event type, or only those matching sc when getSQLWhere yields a clause.
	 * For a clause C the text ends in where 0=0 AND C, and sc's variables are bound only in that
	 * case. Rows are read by position in select order.
	 */
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if(sqlWhere != null) {
				sqlStatement = sqlStatement.concat(new StringBuilder(" AND ")
					.append(sqlWhere).toString());
			}
			stmt = con.prepareStatement(sqlStatement);
			if(sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while(rs.next()) {
				int index = 1;
				WebEventType webeventtype = new WebEventType(rs.getLong(index++));
				webeventtype.setDescription(rs.getString(index++));
				webeventtype.setSystemUserID(rs.getLong(index++));
				webeventtype.setTimestamp(rs.getTimestamp(index++));					
				al.add(webeventtype);
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {DbUtils.close(rs, stmt);} catch(Exception e1) {ExceptionHandlerServer.handle(e1);}
		}
		return al;
	}

	/** 
	 * Loads all information for the WebEventType object.
	 * Requires stmt already has query set.
	 *
	 * @param stmt PreparedStatement
	 * @param po PersistentObject
	 * 
	 * @throws Exception
	 */
	public void loadInfo(PreparedStatement stmt, WebEventType po) throws Exception {
		// Binding the id at position 1 leaves index at 2, so reading starts at DESCRIPTION and
		// skips the id column already held in po. Only the result set is closed here; stmt stays
		// with the caller.
		int index = 1;
		WebEventType webeventtype = po; 
		ResultSet rs = null;
		try {
			stmt.setLong(index++, webeventtype.getID());
			rs = stmt.executeQuery();
			if(rs.next()) {
				webeventtype.setDescription(rs.getString(index++));
				webeventtype.setSystemUserID(rs.getLong(index++));
				webeventtype.setTimestamp(rs.getTimestamp(index++));
			} else {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} finally {
			DbUtils.close(rs);
		}
	}
	
	/**
	 * Create binds id, description, user and time, which is 4 values and matches getParams(4).
	 * Update binds description, user and time, then the id for the where clause. A failure to get
	 * the next id becomes an SQLException with a resource-bundle message. TIMESTAMP is the current
	 * time. Returns the new id on create and 0 on update.
	 */
	public long createOrStore(PreparedStatement stmt, WebEventType po, long sysUserID, boolean createOperation) throws Exception {

		long id = 0;
		int index = 1;
		WebEventType webeventtype = po; 
		if(createOperation) {
			try {
				id = getTableNextID(Transaction.getConnection(), "WEBEVENTTYPE");
			} catch(Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			// Set on po before binding, so the caller's object holds the new id.
			webeventtype.setID(id);
			stmt.setLong(index++, webeventtype.getID());
		} 
		stmt.setString(index++, webeventtype.getDescription());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		if(!createOperation) {
			stmt.setLong(index++, po.getID()); 
		} 
		int rows = stmt.executeUpdate();
		if(!createOperation && rows == 0) {
			// An update that touched no row is reported as NO_DATA_FOUND.
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	} 

	public long create(PreparedStatement stmt, WebEventType po, long sysUserID) throws Exception {
		
		return createOrStore(stmt, po, sysUserID, true) ;
	}

	public void store(PreparedStatement stmt, WebEventType po, long sysUserID) throws Exception {

		createOrStore(stmt, po, sysUserID, false);
	} 

	private static String getSQLSelectAll() {
		
	// The condition 0=0 is always true, so getCollection can join extra conditions with AND
	// without checking whether a where clause exists.
	return " select WEBEVENTTYPE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP " 
		+ " from   WEBEVENTTYPE "
		+ " where  0=0";
	}

	private static String getSQLSelectOneRecord() {
	
	return " select WEBEVENTTYPE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP " 
		+ " from   WEBEVENTTYPE "
		+ " where  WEBEVENTTYPE_ID = ? ";
	}

	private static String getSQLInsert() {
		
		return new StringBuilder(" insert into WEBEVENTTYPE ")
			.append(" (WEBEVENTTYPE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP ) ")
			.append(" values ( ")
			.append(getParams(4)).append(" )").toString();
	}
	
	private static String getSQLUpdate() {

		return " update WEBEVENTTYPE "
			+ " set   "
			+ " DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
			+ " where  WEBEVENTTYPE_ID = ? ";
	}

	private static String getSQLDelete() {

		return " delete from WEBEVENTTYPE where WEBEVENTTYPE_ID = ? ";
	}
	
	private static String getLockAndGetUpdateInfo() {
	
		return " select SYSTEMUSER_ID, TIMESTAMP from WEBEVENTTYPE where WEBEVENTTYPE_ID = ? for update ";
	}
}
