/*
 * Maps EmployeeFunctionAuthDef objects to rows of the EMPLOYEEFUNCTIONAUTHDEF table through JDBC,
 * using the connection held by Transaction. The constructor puts the insert, update, delete and
 * single-row select SQL into fields inherited from PersistenceDelegate. create, store and loadInfo
 * receive a prepared statement and bind or read columns by position, so each SQL column list must
 * keep the same order as those index sequences. After a parent is created or stored, its
 * EmployeeFunctionAuthDefDet list is written through the generic helpers, and loadDetails reads
 * that list back.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.EmployeeFunctionAuth;
import obvatia.bl.plant.EmployeeFunctionAuthDef;
import obvatia.bl.plant.EmployeeFunctionAuthDefDet;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDEmployeeFunctionAuthDef extends PersistenceDelegate<EmployeeFunctionAuthDef> implements IPDEmployeeFunctionAuthDef {

	/**
	 * The column order in these strings fixes the parameter positions that createOrStore and
	 * loadInfo use.
	 */
	public PDEmployeeFunctionAuthDef() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
	}

	/**
	 * Returns every row when the criteria give no WHERE fragment. If ExceptionHandlerServer.handle
	 * returns instead of throwing, the result is null whenever the failure happens before the list
	 * is built.
	 */
	public ArrayList<EmployeeFunctionAuthDef> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<EmployeeFunctionAuthDef> al = null;

		try {
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				// The "where 0=0" ending of the select-all text lets any non-null fragment be
				// joined with a plain AND.
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);

			// 1. pass variables from selection criteria to SQL statement
			if (sqlWhere != null) {
				// Binding happens only when a fragment exists, because without one the statement
				// has no placeholders.
				doBindVariables(stmt, sc);
			}
			// 2. execute
			rs = stmt.executeQuery();
			// 3. create result set
			al = new ArrayList<EmployeeFunctionAuthDef>(rs.getFetchSize());
			while (rs.next()) {
				// The index restarts at 1 for each row and follows the select list: ID,
				// authorization ID, start date, priority category, authorization type, period
				// definition, user, timestamp.
				int index = 1;
				long id = rs.getLong(index++);
				EmployeeFunctionAuthDef employeefunctionauthdef = new EmployeeFunctionAuthDef(id);
				// Only the ID of the referenced EmployeeFunctionAuth is set here, and its other
				// fields stay unloaded.
				EmployeeFunctionAuth efa = new EmployeeFunctionAuth(rs.getLong(index++));
				employeefunctionauthdef.setEmployeeFunctionAuth(efa);
				employeefunctionauthdef.setStartDate(rs.getDate(index++));
				employeefunctionauthdef.setOrderPriorityCategory(rs.getInt(index++));
				employeefunctionauthdef.setAuthorizationType(rs.getInt(index++));
				employeefunctionauthdef.setPeriodDefinition(rs.getInt(index++));
				employeefunctionauthdef.setSystemUserID(rs.getLong(index++));
				employeefunctionauthdef.setTimestamp(rs.getTimestamp(index++));
				al.add(employeefunctionauthdef);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}

	/**
	 * Expects a statement built from the single-record select, with the object's ID as its only
	 * parameter.
	 */
	public void loadInfo(PreparedStatement stmt, EmployeeFunctionAuthDef employeefunctionauthdef) throws Exception {
		int index = 1;
		ResultSet rs = null;
		try {
			stmt.setLong(index++, employeefunctionauthdef.getID());
			rs = stmt.executeQuery();

			// Database has no data
			if (!rs.next()) {
				// An empty result is reported as an SQLException whose vendor code is
				// NO_DATA_FOUND, with an empty message and SQLState.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}

			// Reading starts at column 2 because column 1 is the ID already held by the object.
			index = 2;
			employeefunctionauthdef.setEmployeeFunctionAuth(new EmployeeFunctionAuth(rs.getLong(index++)));
			employeefunctionauthdef.setStartDate(rs.getDate(index++));
			employeefunctionauthdef.setOrderPriorityCategory(rs.getInt(index++));
			employeefunctionauthdef.setAuthorizationType(rs.getInt(index++));
			employeefunctionauthdef.setPeriodDefinition(rs.getInt(index++));
			employeefunctionauthdef.setSystemUserID(rs.getLong(index++));
			employeefunctionauthdef.setTimestamp(rs.getTimestamp(index++));
		} finally {
			// Only the result set is closed, and the statement stays with the caller.
			DbUtils.close(rs);
		}
	}

	/**
	 * Implementation of PersistenceDelegate : loadDetails method.
	 */
	public void loadDetails(EmployeeFunctionAuthDef employeefunctionauthdef) throws ServerArchipelException {
		ArrayList<EmployeeFunctionAuthDefDet> al = null;
		employeefunctionauthdef.getEmployeeFunctionAuth(); // Load what is needed
		SelectionCriteria sc = new SelectionCriteria();
		// Filters detail rows by this parent's ID.
		sc.addCondition("employeefunctionauthdef", 1, Long.valueOf(employeefunctionauthdef.getID()), 9);
		al = genericGetAll(sc, EmployeeFunctionAuthDefDet.class);
		employeefunctionauthdef.setEmployeeFunctionAuthDefDetList(al);
	}

	/**
	 * Implementation of PersistenceDelegate
	 */
	public String getDBColumnByProperty(String property) {
		// Only the "employeefunctionauth" property has a column mapping, so a name such as
		// "startdate" throws IllegalArgumentException.
		if (property.equals("employeefunctionauth")) {
			return "EMPLOYEEFUNCTIONAUTHDEF.EMPLOYEEFUNCTIONAUTH_ID";
		} else {
			throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/**
	 * @param stmt
	 *            : SQL statement to execute
	 * @param employeefunctionauthdef
	 *            : objet EmployeeFunctionAuthDef to persist
	 * @param sysUserID
	 *            : Application user id
	 * @param createOperation
	 *            : true if the object needs to be created, false if it needs to be stored.
	 * @return id object id generated during insert operation.
	 * @throws Exception
	 */
	public long createOrStore(PreparedStatement stmt, EmployeeFunctionAuthDef employeefunctionauthdef, long sysUserID, boolean createOperation) throws Exception {
		// The ID stays 0 on the store path, so store gets 0 back.
		long id = 0;
		int index = 1;

		if (createOperation) {
			try {
				// Any failure while fetching the next table ID is replaced by an SQLException
				// whose message comes from the resource bundle.
				id = getTableNextID(Transaction.getConnection(), "EMPLOYEEFUNCTIONAUTHDEF");
			} catch (Exception ex) {
				throw new java.sql.SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			employeefunctionauthdef.setID(id);
			// On create the ID takes position 1, so the fields fill 2 to 8 to match the insert
			// list. On store the fields fill 1 to 7 and the ID goes to 8 in the WHERE clause.
			stmt.setLong(index++, employeefunctionauthdef.getID());
		}

		// getEmployeeFunctionAuth must not be null here, or a NullPointerException follows.
		stmt.setLong(index++, employeefunctionauthdef.getEmployeeFunctionAuth().getID());
		stmt.setDate(index++, employeefunctionauthdef.getStartDate());
		stmt.setInt(index++, employeefunctionauthdef.getOrderPriorityCategory());
		stmt.setInt(index++, employeefunctionauthdef.getAuthorizationType());
		stmt.setInt(index++, employeefunctionauthdef.getPeriodDefinition());
		stmt.setLong(index++, sysUserID);
		// Each write stamps the current server time and the given user, not the values read
		// earlier.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		if (!createOperation) {
			stmt.setLong(index++, employeefunctionauthdef.getID());
		}

		int rows = stmt.executeUpdate();
		// An update that matches no row is reported as NO_DATA_FOUND, while the insert row count
		// is not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}

	@Override
	protected void actionsAfterCreatePO(EmployeeFunctionAuthDef efad) throws ServerArchipelException {
		// A null or empty detail list means there is nothing to write.
		if ((efad.getEmployeeFunctionAuthDefDetList() == null) || (efad.getEmployeeFunctionAuthDefDetList().size() <= 0)) {
			return;
		}
		Iterator<EmployeeFunctionAuthDefDet> it = efad.getEmployeeFunctionAuthDefDetList().iterator();
		while (it.hasNext()) {
			EmployeeFunctionAuthDefDet efadd = it.next();
			// Each detail is linked to the parent before it is created, so it carries the ID just
			// assigned by createOrStore.
			efadd.setEmployeeFunctionAuthDef(efad);
			genericCreate(efadd);
		}
	}

	@Override
	public void actionsAfterStorePO(EmployeeFunctionAuthDef efad) throws ServerArchipelException {
		if ((efad.getEmployeeFunctionAuthDefDetList() == null) || (efad.getEmployeeFunctionAuthDefDetList().size() <= 0)) {
			return;
		}

		Iterator<EmployeeFunctionAuthDefDet> it = efad.getEmployeeFunctionAuthDefDetList().iterator();
		while (it.hasNext()) {
			EmployeeFunctionAuthDefDet efadd = it.next();

			// A detail with an ID above 0 is treated as an existing row and updated, and one with
			// 0 or less is inserted. Details no longer in the list are left in the table.
			if (efadd.getID() > 0) {
				genericStore(efadd);
			} else {
				genericCreate(efadd);
			}
		}
	}

	/**
	 * Implementation of PersistenceDelegate
	 */
	public long create(PreparedStatement stmt, EmployeeFunctionAuthDef employeefunctionauthdef, long sysUserID) throws Exception {
		// Passes true so a new ID is generated and bound first.
		return createOrStore(stmt, employeefunctionauthdef, sysUserID, true);
	}

	/**
	 * Implementation of PersistenceDelegate ; store method.
	 */
	public void store(PreparedStatement stmt, EmployeeFunctionAuthDef employeefunctionauthdef, long sysUserID) throws Exception {
		// Passes false, so the ID is bound last for the WHERE clause.
		createOrStore(stmt, employeefunctionauthdef, sysUserID, false);
	}

	private static String getSQLSelectAll() {
		return " select EMPLOYEEFUNCTIONAUTHDEF_ID, EMPLOYEEFUNCTIONAUTH_ID, STARTDATE, ORDERPRIORITYCATEGORY, AUTHORIZATIONTYPE, PERIODDEFINITION, SYSTEMUSER_ID, TIMESTAMP  from EMPLOYEEFUNCTIONAUTHDEF  where 0=0";
	}

	private static String getSQLSelectOneRecord() {
		return " select EMPLOYEEFUNCTIONAUTHDEF_ID, EMPLOYEEFUNCTIONAUTH_ID, STARTDATE, ORDERPRIORITYCATEGORY, AUTHORIZATIONTYPE, PERIODDEFINITION, SYSTEMUSER_ID, TIMESTAMP  from EMPLOYEEFUNCTIONAUTHDEF  where EMPLOYEEFUNCTIONAUTHDEF_ID = ? ";
	}

	private static String getSQLInsert() {
		return " insert into EMPLOYEEFUNCTIONAUTHDEF  (EMPLOYEEFUNCTIONAUTHDEF_ID, EMPLOYEEFUNCTIONAUTH_ID, STARTDATE, ORDERPRIORITYCATEGORY, AUTHORIZATIONTYPE, PERIODDEFINITION, SYSTEMUSER_ID, TIMESTAMP )  values ( "
				+ getParams(8) + " )";
	}

	private static String getSQLUpdate() {
		return " update EMPLOYEEFUNCTIONAUTHDEF  set  EMPLOYEEFUNCTIONAUTH_ID = ?, STARTDATE = ?, ORDERPRIORITYCATEGORY = ?, AUTHORIZATIONTYPE = ?, PERIODDEFINITION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where EMPLOYEEFUNCTIONAUTHDEF_ID = ? ";
	}

	private static String getSQLDelete() {
		return " delete from EMPLOYEEFUNCTIONAUTHDEF where EMPLOYEEFUNCTIONAUTHDEF_ID = ? ";
	}

	/**
	 * Reads the audit columns with FOR UPDATE, which locks the row until the current transaction
	 * ends.
	 */
	private static String getLockAndGetUpdateInfo() {
		return " select SYSTEMUSER_ID, TIMESTAMP from EMPLOYEEFUNCTIONAUTHDEF where EMPLOYEEFUNCTIONAUTHDEF_ID = ? for update ";
	}

	public boolean existsEFADWithSameStartDate(Date startDate, long efaID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Any matching row makes the result true, for example a second definition with the
			// same start date under one authorization.
			String sqlStatement = " select 1 from employeefunctionauthdef efad where efad.startdate = ? and efad.employeefunctionauth_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setDate(idx++, startDate);
			stmt.setLong(idx++, efaID);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the handler returns after an exception, so a failed check reads as "no
		// duplicate".
		return false;
	}

	public void deleteForEmployeeFunctionAuth(long employeeFunctionAuthID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Removes every definition belonging to the authorization, and detail rows are not
			// touched by this statement.
			String sqlStatement = " delete from EMPLOYEEFUNCTIONAUTHDEF where EMPLOYEEFUNCTIONAUTH_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, employeeFunctionAuthID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
