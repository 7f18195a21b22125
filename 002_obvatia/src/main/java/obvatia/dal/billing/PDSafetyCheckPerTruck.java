/*
 * Maps safety-check-per-truck records to and from the SAFETYCHECKPERTRUCK table through JDBC,
 * using the connection that Transaction supplies. The constructor hands the generic insert,
 * update, delete, load and lock statements to the PDPOChild base. The create, store and loadInfo
 * methods bind and read statements prepared from those strings. A second set of methods treats a
 * truck as the parent: createSafetyCheckPerTruck and storeSafetyCheckPerTruck prepare their own
 * statements, removeSafetyCheckPerTruck deletes by truck and safety check, and loadAll lists one
 * truck's checks joined with truck and safety check data. The SQL builders at the end fix the
 * parameter and column positions that the binding and reading methods rely on.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.SafetyCheck;
import obvatia.bl.billing.SafetyCheckPerTruck;
import obvatia.bl.delivery.Truck;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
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
public final class PDSafetyCheckPerTruck extends PDPOChild<SafetyCheckPerTruck> implements IPDSafetyCheckPerTruck {
	
	/**
	 * Passes the insert, update and delete SQL to the base constructor and sets the inherited LOAD
	 * and LOCK_AND_GET_UPD_INFO fields; loadInfo expects a statement prepared from LOAD, with the
	 * record ID as its only parameter.
	 */
	public PDSafetyCheckPerTruck() {
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}
	
    /**
     * Runs getSQLSelectAll plus any WHERE text built from the criteria and returns one
     * SafetyCheckPerTruck per row. Because the base query ends in 0=0 and its join conditions,
     * criteria can always be appended after AND. Variables are bound only when a WHERE clause was
     * produced, which keeps placeholders and bindings in step. Errors go to
     * ExceptionHandlerServer.handle; if it returns, al may still be null.
     */
    @SuppressWarnings("unchecked")
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			// The fetch size only sets the list's starting capacity; it does not limit how many
			// rows are read.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				long id = rs.getLong(1);				
				// Column 1 was read as the ID, so reading resumes at column 2: 2 safety check, 3
				// truck, 4 date, 5 user, 6 timestamp, then 7 to 9 code, description and frequency.
				int index = 1;
				index++;				
				SafetyCheckPerTruck safetycheckpertruck = new SafetyCheckPerTruck(id);				
				{
					// getLong returns 0 for SQL NULL, so wasNull decides between no reference and
					// a stub holding only the ID.
					long safetyCheckId = rs.getLong(index++);
					if (rs.wasNull()) {
				 		safetycheckpertruck.setSafetyCheck(null);
				 	} else {
				 		safetycheckpertruck.setSafetyCheck(new SafetyCheck(safetyCheckId));
				 	}
				}
				{
					long truckId = rs.getLong(index++);
					if (rs.wasNull()) {
				 		safetycheckpertruck.setTruck(null);
				 	} else {
				 		safetycheckpertruck.setTruck(new Truck(truckId));
				 	}
				}
				safetycheckpertruck.setLastCheckDate(rs.getDate(index++));
				safetycheckpertruck.setSystemUserID(rs.getLong(index++));
				safetycheckpertruck.setTimestamp(rs.getTimestamp(index++));			
				// The join A.SAFETYCHECK_ID = B.SAFETYCHECK_ID drops rows whose safety check is
				// NULL, so each row here has a non-null safety check to receive B's code,
				// description and frequency.
				safetycheckpertruck.getSafetyCheck().setCode(rs.getString(index++));
				safetycheckpertruck.getSafetyCheck().setDescription(rs.getString(index++));
				safetycheckpertruck.getSafetyCheck().setFrequency(rs.getInt(index++));
				al.add(safetycheckpertruck);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

    /**
     * Binds the record ID as the only parameter of the LOAD query and fills po in place from the
     * single row; a missing row raises SQLException with the NO_DATA_FOUND vendor code. Unlike
     * getCollection, it sets only the safety check and truck IDs, not code, description or
     * frequency.
     */
    public void loadInfo(PreparedStatement stmt, SafetyCheckPerTruck po) throws Exception {

		ResultSet rs = null;
		try {
			int index = 1;
			SafetyCheckPerTruck safetycheckpertruck = po;
			stmt.setLong(index++, safetycheckpertruck.getID());

			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new java.sql.SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}

			// Column 1 is the ID that po already holds, so reading starts at SAFETYCHECK_ID.
			index = 2;
			{
				long safetyCheckId = rs.getLong(index++);
				if (rs.wasNull()) {
			 		safetycheckpertruck.setSafetyCheck(null);
			 	} else {
			 		safetycheckpertruck.setSafetyCheck(new SafetyCheck(safetyCheckId));
			 	}
			}
			{
				long truckId = rs.getLong(index++);
				if (rs.wasNull()) {
			 		safetycheckpertruck.setTruck(null);
			 	} else {
			 		safetycheckpertruck.setTruck(new Truck(truckId));
			 	}
			}
			safetycheckpertruck.setLastCheckDate(rs.getDate(index++));
			safetycheckpertruck.setSystemUserID(rs.getLong(index++));
			safetycheckpertruck.setTimestamp(rs.getTimestamp(index++));

		} finally {
			DbUtils.close(rs);
		}
	}

    /**
     * Binds and runs the generic insert or update. On create it takes a new ID from the table,
     * stores it in po and binds it first, giving positions 1 ID, 2 safety check, 3 truck, 4 date,
     * 5 user, 6 timestamp. On update the same values fill positions 1 to 5 and the ID goes to 6
     * for the WHERE clause. Returns the new ID on create and 0 on update; an update matching no
     * row throws NO_DATA_FOUND.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
	throws Exception {

		long id = 0;
		int index = 1;
		SafetyCheckPerTruck safetycheckpertruck = (SafetyCheckPerTruck) po;

		if (createOperation) {
			try {
				id = getTableNextID(Transaction.getConnection(), "SAFETYCHECKPERTRUCK");
			} catch (Exception ex) {
				throw new java.sql.SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			safetycheckpertruck.setID(id);
			stmt.setLong(index++, safetycheckpertruck.getID());
		}

		if (safetycheckpertruck.getSafetyCheck() == null) {
			// A missing safety check or truck is written as NULL instead of being dereferenced for
			// its ID.
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index++, safetycheckpertruck.getSafetyCheck().getID());
		}
		if (safetycheckpertruck.getTruck() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index++, safetycheckpertruck.getTruck().getID());
		}

		stmt.setDate(index++, safetycheckpertruck.getLastCheckDate());
		stmt.setLong(index++, sysUserID);
		// The timestamp written is the current system time, not the value held on po.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}

		int rows = stmt.executeUpdate();

		if (!createOperation) {
			if (rows == 0) {
				throw new java.sql.SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		}

		return id;
	}

    public long create(PreparedStatement stmt, SafetyCheckPerTruck po, long sysUserID)
	throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}
	
	/**
	 * Ignores parentID and delegates to the three-argument store.
	 */
	@Deprecated
	protected void store(PreparedStatement stmt, long parentID, SafetyCheckPerTruck po, long sysUserID)
	throws Exception {
	    store(stmt,po,sysUserID);
	}

    public void store(PreparedStatement stmt, SafetyCheckPerTruck po, long sysUserID)
	throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Updates by record ID through the private createOrStore; parentID is not used there, and the
	 * user ID comes from getSysUserID.
	 */
	public void storeSafetyCheckPerTruck(long parentID, PersistentObject po) 
	throws ServerArchipelException {
		createOrStore(parentID,po,false);		
	}

    /**
     * Lists one truck's safety checks through a criterion on the property truck, which
     * getDBColumnByProperty maps to TRUCK.TRUCK_ID.
     */
    public ArrayList loadAll(long truckID) 
	throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("truck", 1, Long.valueOf(truckID), 9);
		return getCollection(sc);
	}
	
	protected String getErrorMessage(PersistentObject po) {
		SafetyCheckPerTruck sct = (SafetyCheckPerTruck) po;
		return "SafetyCheck " + sct.getSafetyCheck().getID();
	}
	
	/**
	 * Returns the truck ID as the parent key, or 0 when no truck is set.
	 */
	protected long getParentID(PersistentObject po) {
		SafetyCheckPerTruck sct = (SafetyCheckPerTruck) po;
		if (sct.getTruck() == null) {
			return 0;
		}
		return sct.getTruck().getID();
	}
	
	/**
	 * Prepares its own child insert or update on the transaction's connection instead of receiving
	 * a statement. On create it binds 6 values, new ID first; on update it binds 7: the ID at
	 * position 1 (rewriting the key column with its own value), positions 2 to 6 as for create,
	 * and the ID again at 7 for the WHERE. Failures, including a zero-row update, go to
	 * ExceptionHandlerServer.handle, and 0 is returned on update.
	 */
	private long createOrStore(long parentID, PersistentObject po, boolean createOperation) throws ServerArchipelException {
		// The child update identifies a row by the record ID; the child delete identifies it by
		// TRUCK_ID and SAFETYCHECK_ID.
		String sql = createOperation ? getSQLInsertChild() : getSQLUpdateChild();
		long id = 0;
		Connection con = null;
		PreparedStatement stmt = null;
		int rows = 0;
		try {
			con = Transaction.getConnection();
			stmt = con.prepareStatement(sql);
			SafetyCheckPerTruck safetycheckpertruck = (SafetyCheckPerTruck) po;
			int index = 1;
			if (createOperation) {
				try {
					id = getTableNextID(con, "SAFETYCHECKPERTRUCK");
				} catch (Exception ex) {
					throw new java.sql.SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
				}
				safetycheckpertruck.setID(id);
				stmt.setLong(index++, id);
			} else {
				stmt.setLong(index++, safetycheckpertruck.getID());
			}
			
			if (safetycheckpertruck.getSafetyCheck() == null) {
				stmt.setNull(index++, java.sql.Types.NUMERIC);
			} else {
				stmt.setLong(index++, safetycheckpertruck.getSafetyCheck().getID());
			}
			if (safetycheckpertruck.getTruck() == null) {
				stmt.setNull(index++, java.sql.Types.NUMERIC);
			} else {
				stmt.setLong(index++, safetycheckpertruck.getTruck().getID());
			}			
			
			stmt.setDate(index++, safetycheckpertruck.getLastCheckDate());
			// The acting user comes from getSysUserID here, whereas the statement-based
			// createOrStore takes it as an argument.
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			if (!createOperation) {				
				// The WHERE parameter is the record ID, so the truck and safety check may change.
				stmt.setLong(index++, safetycheckpertruck.getID());
			}
			rows = stmt.executeUpdate();
			if (!createOperation) {
				if (rows == 0) {
					throw new java.sql.SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
				}
			} 
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// Close errors are swallowed, so this finally block never throws.
			try { DbUtils.close(stmt); } catch (Exception e) {}
		}			
		return id;
	}
	
	/**
	 * Inserts a row with a fresh ID through the private createOrStore and returns that ID;
	 * parentID is not used, so the truck written is whatever is set on po.
	 */
	public long createSafetyCheckPerTruck(long parentID, PersistentObject po) throws ServerArchipelException {
		return createOrStore(parentID, po, true);
	}
	
	@Deprecated
	protected long create(PreparedStatement stmt, long parentID, SafetyCheckPerTruck po, long sysUserID) throws Exception {
		return -1L;
	}

	/**
	 * Deletes by truck and safety check rather than by record ID, binding parentID to TRUCK_ID and
	 * safetyCheckID to SAFETYCHECK_ID. Zero deleted rows is reported as NO_DATA_FOUND; every row
	 * matching both values is removed.
	 */
	public void removeSafetyCheckPerTruck(long parentID, long safetyCheckID) throws ServerArchipelException {
		String sql = getSQLDeleteChild();
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = Transaction.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, parentID);
			stmt.setLong(2, safetyCheckID);
			int rows = stmt.executeUpdate();		
			if (rows == 0) {
				throw new java.sql.SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try { DbUtils.close(stmt); } catch (Exception e) {}
		}
	}
	
	private static String getSQLInsertChild() {
		return "insert into SAFETYCHECKPERTRUCK (SAFETYCHECKPERTRUCK_ID, SAFETYCHECK_ID, TRUCK_ID, " + 
		"LASTCHECKDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
	}
	
	private static String getSQLUpdateChild() {
		return "update SAFETYCHECKPERTRUCK set SAFETYCHECKPERTRUCK_ID=?, SAFETYCHECK_ID = ?, TRUCK_ID=?, "+
		"LASTCHECKDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where SAFETYCHECKPERTRUCK_ID = ? ";		
	}	
	
	private static String getSQLDeleteChild() {
		return "delete from SAFETYCHECKPERTRUCK where TRUCK_ID=? and SAFETYCHECK_ID = ?";
	}
	
	/**
	 * The joins are inner joins written in the WHERE clause, so rows whose truck or safety check
	 * has no match are left out. The leading 0=0 lets callers append conditions with AND.
	 */
	private static String getSQLSelectAll() {
	    return "select A.SAFETYCHECKPERTRUCK_ID, A.SAFETYCHECK_ID, A.TRUCK_ID, A.LASTCHECKDATE, "+
	    "A.SYSTEMUSER_ID, A.TIMESTAMP, B.CODE, B.DESCRIPTION, B.FREQUENCY " +
	    " from SAFETYCHECKPERTRUCK A, TRUCK, SAFETYCHECK B where 0=0 "+
	    " AND A.TRUCK_ID = TRUCK.TRUCK_ID AND A.SAFETYCHECK_ID = B.SAFETYCHECK_ID ";	    	    
	}

    private static String getSQLSelectOneRecord() {
        String sql = "select SAFETYCHECKPERTRUCK_ID, SAFETYCHECK_ID, TRUCK_ID, LASTCHECKDATE, "+
        "SYSTEMUSER_ID, TIMESTAMP from SAFETYCHECKPERTRUCK where SAFETYCHECKPERTRUCK_ID = ?";
        return sql;
    }
    
    private static String getSQLInsert() {
		return "insert into SAFETYCHECKPERTRUCK (SAFETYCHECKPERTRUCK_ID, SAFETYCHECK_ID, TRUCK_ID, " + 
			"LASTCHECKDATE, SYSTEMUSER_ID, TIMESTAMP ) values ( " + getParams(6) + " )";
    }

	private static String getSQLUpdate() {
		return "update SAFETYCHECKPERTRUCK set SAFETYCHECK_ID = ?, TRUCK_ID = ?, LASTCHECKDATE = ?, SYSTEMUSER_ID = ?, " +
			"TIMESTAMP = ?  where SAFETYCHECKPERTRUCK_ID = ? ";
	}
	
	private static String getSQLDelete() {
		return "delete from SAFETYCHECKPERTRUCK where SAFETYCHECKPERTRUCK_ID = ? ";
	}
	
	/**
	 * Reads the last writer and timestamp while FOR UPDATE locks the row until the transaction
	 * ends.
	 */
	private static String getLockAndGetUpdateInfo() {
		return "select SYSTEMUSER_ID, TIMESTAMP from SAFETYCHECKPERTRUCK where SAFETYCHECKPERTRUCK_ID = ? for update ";
	}	
	
	/**
	 * Translates criteria property names to columns of the getSQLSelectAll query, so they refer to
	 * the TRUCK table or alias B; any other name throws IllegalArgumentException.
	 */
	public String getDBColumnByProperty(String property) {
		if (property.equals("code")) {
			return "TRUCK.CODE";
		} else if (property.equals("safetycheck_code")) {
			return "B.CODE";
		} else if (property.equals("plant")) {
			return "TRUCK.PLANT_ID";
		} else if (property.equals("truck")) {
			return "TRUCK.TRUCK_ID";
		} else {
			throw new IllegalArgumentException( "Wrong property : " + property );
		}
	}
}
