/*
 * Reads and writes AMENDMENTTYPE rows (code, description, last user and timestamp) over JDBC,
 * using the connection from Transaction. getCollection lists the types matching SelectionCriteria,
 * and loadInfo fills one type from a statement the caller passes in. create and store both go
 * through createOrStore. The constructor puts the SQL strings into inherited statement fields, so
 * each string's column order must match the indexes these methods use.
 */
package obvatia.dal.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractAmendmentType;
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
final public class PDContractAmendmentType extends PersistenceDelegate<ContractAmendmentType>
	implements IPDContractAmendmentType {

	public PDContractAmendmentType() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	public ArrayList getCollection(SelectionCriteria sc)
		throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			String sqlStatement = getSQLSelectAll();

			// A null condition leaves only WHERE 0=0 and binds nothing, so every type is returned.
			String sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null)
				sqlStatement += (" AND " + sqlWhere);

			stmt = con.prepareStatement(sqlStatement);

			if (sqlWhere != null)
				doBindVariables(stmt, sc);

			rs = stmt.executeQuery();

			al = new ArrayList(rs.getFetchSize());
			long id;
			int idx;

			while (rs.next()) {

				id = rs.getLong(1);
				// Columns are 1 ID, 2 code, 3 description, 4 user and 5 timestamp; pre-increment
				// makes the first read column 2.
				idx = 1;
				ContractAmendmentType contractAmendmentType = new ContractAmendmentType(id);

				contractAmendmentType.setCode(rs.getString(++idx));
				contractAmendmentType.setDescription(rs.getString(++idx));
				contractAmendmentType.setSystemUserID(rs.getLong(++idx));
				contractAmendmentType.setTimestamp(rs.getTimestamp(++idx));

				al.add(contractAmendmentType);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	// Implement IPDContractAmendmentType methods

	public void loadInfo(PreparedStatement stmt, ContractAmendmentType po)
		throws Exception
	{
		// stmt belongs to the caller and stays open, and only the result set is closed. The one
		// parameter is the type ID. There is no catch, so errors reach the caller.
		ResultSet rs = null;
		try {
			int idx = 1;
			ContractAmendmentType contractAmendmentType = po;

			stmt.setLong(1, contractAmendmentType.getID());
			rs = stmt.executeQuery();

			if (rs.next())	{
				idx = 2;
				contractAmendmentType.setCode(rs.getString(idx++));
				contractAmendmentType.setDescription(rs.getString(idx++));
				contractAmendmentType.setSystemUserID(rs.getLong(idx++));
				contractAmendmentType.setTimestamp(rs.getTimestamp(idx++));
			}
			else {
				// A missing ID raises an SQLException with the NO_DATA_FOUND code.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} finally {
			DbUtils.close(rs);
		}

	}

	public void loadDetails(ContractAmendmentType po)
		throws ServerArchipelException
	{
	}

	// Implement IPDContractAmendmentType methods

	public long createOrStore(PreparedStatement stmt, PersistentObject po,
		long sysUserID, boolean createOperation)
		throws Exception
	{
		long id = 0;
		int idx = 1;
		ContractAmendmentType contractAmendmentType = (ContractAmendmentType) po;

		// On create, the ID from getTableNextID for AMENDMENTTYPE is set on po and bound first, so
		// code is 2 and the timestamp 5. On store, code is 1 and the ID is bound fifth, for the
		// WHERE clause.
		if (createOperation) {
			try {
				id = getTableNextID(Transaction.getConnection(), "AMENDMENTTYPE");
			} catch (Exception ex) {
				// Any failure getting the ID is replaced by an SQLException with the localized
				// msgFail_to_get_nextID text.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
				}

			contractAmendmentType.setID(id);
			stmt.setLong(idx, contractAmendmentType.getID());
			idx++;
		}

		stmt.setString(idx++,	contractAmendmentType.getCode());
		stmt.setString(idx++,	contractAmendmentType.getDescription());
		stmt.setLong(idx++, sysUserID);
		// The current time is stored, not the timestamp held in po.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));

		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}

		int rows = stmt.executeUpdate();

		// Zero rows updated is reported as NO_DATA_FOUND. The method returns the new ID on create
		// and 0 on store.
		if (!createOperation && (rows == 0))
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

		return id;
	}

	public long create(PreparedStatement stmt, ContractAmendmentType po, long sysUserID)
		throws Exception
	{
		return createOrStore(stmt, po, sysUserID, true);
	}

	public void store(PreparedStatement stmt, ContractAmendmentType po, long sysUserID)
		throws Exception
	{
		createOrStore(stmt, po, sysUserID, false);
	}

	private static String getSQLSelectAll() {
		// WHERE 0=0 lets getCollection append the criteria with AND.
		return "select AmendmentType_ID, CODE, DESCRIPTION, " +
			"SYSTEMUSER_ID, TIMESTAMP from AmendmentType where 0=0";
	}

	private static String getSQLSelectOneRecord() {
		return "select AmendmentType_ID, CODE, DESCRIPTION, " +
			"SYSTEMUSER_ID, TIMESTAMP from AmendmentType where AmendmentType_ID = ?";
	}

	private static String getSQLInsert() {
		return "insert into AmendmentType (AmendmentType_ID, CODE, DESCRIPTION, " +
			"SYSTEMUSER_ID, TIMESTAMP ) values ( "
			+ getParams(5) + " )";
	}

	private static String getSQLUpdate () {
		return "update AmendmentType set CODE = ?, DESCRIPTION = ?, " +
			"SYSTEMUSER_ID = ?, TIMESTAMP = ?  where AmendmentType_ID = ? ";
	}

	private static String getSQLDelete() {
		return "delete from AmendmentType where AmendmentType_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo() {
		// FOR UPDATE locks the row for the rest of the transaction while the user and timestamp
		// are read.
		return "select SYSTEMUSER_ID, TIMESTAMP from AmendmentType where AmendmentType_ID = ? for update ";
	}

}
