/*
 * Reads and writes contract amendment rows in CONTRACTAMENDMENT over JDBC, using the connection
 * held by Transaction. The list methods (by contract in loadAll, by SelectionCriteria in
 * getCollection) left join AMENDMENTTYPE, so each amendment carries its type's code and
 * description. load reads the bare row and then fills the type through loadDetails and
 * genericLoad. Inserts and updates share createOrStore, which binds parameters in the column order
 * of the insert and update SQL built by the static string methods. Exceptions in loadAll,
 * getCollection and load are passed to ExceptionHandlerServer.handle.
 */
package obvatia.dal.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractAmendment;
import obvatia.bl.contract.ContractAmendmentType;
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
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
final public class PDContractAmendment extends PDPOChild<ContractAmendment>
	implements IPDContractAmendment {
	
	public PDContractAmendment() {
		// The same SQL strings go both to the base constructor and into the inherited CREATE,
		// STORE and REMOVE fields; LOAD and the lock query are only set here.
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	// Implement or override abstract methods of the base class
	
	public ArrayList loadAll(long parentID)
		throws  ServerArchipelException
	{
		// Returns the amendments of one contract. The amendment type is set from the columns the
		// join reads.
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList objectList = new ArrayList();

		try {
			getSession().getCurrentLanguage();
			String strSelect = getSQLSelectAll();

			// getSQLSelectAll ends in WHERE 0=0, so the contract filter can be appended with AND;
			// its single placeholder is bound to parentID next.
			strSelect += " AND CONTRACT_ID = ?"; 

			stmtLoadAll = con.prepareStatement(strSelect);
			stmtLoadAll.setLong(1, parentID);

			rs = stmtLoadAll.executeQuery();

			long id;
			while (rs.next()) {
				id = rs.getLong(1);
				byte col = 1;
				ContractAmendment contractAmendment = new ContractAmendment(id);

				// Skips column 1, the amendment ID already read, so col is 2 when the contract
				// column is read.
				col++;
				long contractId = rs.getLong(col++);
				// getLong returns 0 for a SQL NULL, so wasNull is what tells a missing CONTRACT_ID
				// apart; in that case the amendment has no contract.
				if (rs.wasNull())
					contractAmendment.setContract(null);
				else
					contractAmendment.setContract(new Contract(contractId));

				// read the amendment type columns (ID, code, description)
				long amendmentTypeId = rs.getLong(col++);
				// With no type, the LEFT JOIN gives null code and description, so col jumps by 2
				// to stay aligned; without this the amendment description would be read from
				// at.code.
				if (rs.wasNull()) {
					contractAmendment.setAmendmentType(null);
					col += 2;
				}
				else {
					contractAmendment.setAmendmentType(new ContractAmendmentType(amendmentTypeId));
					contractAmendment.getAmendmentType().setCode(rs.getString(col++));
					contractAmendment.getAmendmentType().setDescription(rs.getString(col++));
				}
				// After the type columns, col is 6: column 2 is the contract, 3 to 5 are the type columns,
				// and 6 is ca.DESCRIPTION.
				contractAmendment.setDescription(rs.getString(col++));
				contractAmendment.setDateActive(rs.getDate(col++));
				contractAmendment.setDateInactive(rs.getDate(col++));
				contractAmendment.setDocument(rs.getString(col++));
				contractAmendment.setDocumentURL(rs.getString(col++));
				contractAmendment.setSystemUserID(rs.getLong(col++));
				contractAmendment.setTimestamp(rs.getTimestamp(col++));

				objectList.add(contractAmendment);
			}
		} catch (Exception e) {
			// Any failure, SQLException included, goes to the handler; if the handler returns
			// instead of throwing, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closes the result set before the statement; a failure while closing is also passed
			// to the handler.
			try {
				DbUtils.close(rs);
				if (stmtLoadAll != null)
					stmtLoadAll.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return objectList;
	}

	/**
	 * The ca alias is needed because the selection SQL joins AMENDMENTTYPE. Any other property
	 * yields null, and a null property throws NullPointerException.
	 */
	public String getDBColumnByProperty(String property) {
		if (property.equals("CONTRACT_ID")) {
			return "ca.CONTRACT_ID";
		}

		return null;
	}

	public ArrayList getCollection(SelectionCriteria sc)
		throws  ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			String sqlStatement = getSQLSelectAll();

			// When getSQLWhere returns null, no clause is added and nothing is bound, so every
			// amendment is returned.
			String sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null)
				sqlStatement += (" AND " + sqlWhere);

			stmt = con.prepareStatement(sqlStatement);

			if (sqlWhere != null)
				doBindVariables(stmt, sc);

			rs = stmt.executeQuery();

			// The fetch size is only a capacity hint for the list and may be 0.
			al = new ArrayList(rs.getFetchSize());
			long id;
			int idx;
			while (rs.next()) {
				id = rs.getLong(1);
				// Pre-increment makes the first ++idx read column 2; the 12-column layout is the
				// same as in loadAll.
				idx = 1;
				ContractAmendment contractAmendment = new ContractAmendment(id);

				long contractId = rs.getLong(++idx);
				if (rs.wasNull()) {
					contractAmendment.setContract(null);
				}
				else {
					contractAmendment.setContract(new Contract(contractId));
				}

				long amendmentTypeId = rs.getLong(++idx);
				if (rs.wasNull()) {
					contractAmendment.setAmendmentType(null);
					// Skips at.code and at.description (columns 4 and 5), so the next ++idx reads
					// ca.DESCRIPTION at 6.
					++idx;
					++idx;
				}
				else {
					contractAmendment.setAmendmentType(new ContractAmendmentType(amendmentTypeId));
					contractAmendment.getAmendmentType().setCode(rs.getString(++idx));
					contractAmendment.getAmendmentType().setDescription(rs.getString(++idx));
				}

				contractAmendment.setDescription(rs.getString(++idx));
				contractAmendment.setDateActive(rs.getDate(++idx));
				contractAmendment.setDateInactive(rs.getDate(++idx));
				contractAmendment.setDocument(rs.getString(++idx));
				contractAmendment.setDocumentURL(rs.getString(++idx));
				contractAmendment.setSystemUserID(rs.getLong(++idx));
				contractAmendment.setTimestamp(rs.getTimestamp(++idx));

				al.add(contractAmendment);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// al is still null if the failure happens before the query returns and the handler does
		// not throw.
		return al;
	}

	protected long getParentID(PersistentObject po) {
		ContractAmendment ca =(ContractAmendment) po;
		// An amendment whose contract is null causes a NullPointerException here.
		return ca.getContract().getID();
	}

	protected String getErrorMessage(PersistentObject po) {
		return null;
	}

	//	Implement IPDContractAmendment methods

	public void load(ContractAmendment po)
		throws  ServerArchipelException
	{
		java.sql.PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		ResultSet rs = null;

		try {
			stmt = con.prepareStatement(LOAD);
			int idx = 1;
			ContractAmendment contractAmendment = po;

			stmt.setLong(1, contractAmendment.getID());
			rs = stmt.executeQuery();

			if (rs.next())	{
				// Column 1 is the ID already on po. LOAD has no join, so there are no type code
				// and description columns and the description is column 4.
				idx = 2;
				long contractId = rs.getLong(idx++);
				if (rs.wasNull()) {
					contractAmendment.setContract(null);
				}
				else {
					contractAmendment.setContract(new Contract(contractId));
				}

				long amendmentTypeId = rs.getLong(idx++);
				if (rs.wasNull()) {
					contractAmendment.setAmendmentType(null);
				}
				else {
					contractAmendment.setAmendmentType(new ContractAmendmentType(amendmentTypeId));
				}

				contractAmendment.setDescription(rs.getString(idx++));
				contractAmendment.setDateActive(rs.getDate(idx++));
				contractAmendment.setDateInactive(rs.getDate(idx++));
				contractAmendment.setDocument(rs.getString(idx++));
				contractAmendment.setDocumentURL(rs.getString(idx++));
				contractAmendment.setSystemUserID(rs.getLong(idx++));
				contractAmendment.setTimestamp(rs.getTimestamp(idx++));

				// Runs only for a found row, to fill the amendment type's remaining fields.
				loadDetails(contractAmendment);
			}
			else {
				// A missing row becomes an SQLException with the NO_DATA_FOUND code, which the
				// catch below hands to the handler.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public void loadDetails(ContractAmendment po)
		throws  ServerArchipelException
	{
		ContractAmendment contractAmendment = po;

		// An amendment without a type is left as it is.
		if (contractAmendment.getAmendmentType() != null) {
			genericLoad(contractAmendment.getAmendmentType());
		}
	}

	protected long create(PreparedStatement stmt, long parentID, ContractAmendment po, long sysUserID)
		throws Exception
	{
		// parentID is not used; the contract ID is bound from po itself.
		return createOrStore(stmt, po, sysUserID, true);
	}

	public long createOrStore(PreparedStatement stmt, PersistentObject po,
		long sysUserID, boolean createOperation)
		throws Exception
	{
		// stmt must come from the insert SQL when createOperation is true and from the update SQL
		// otherwise. For create, the ID is 1, the contract 2, the type 3 and the timestamp 10; for
		// store, the contract is 1, the timestamp 9 and the ID is bound last, at 10, for the WHERE
		// clause.
		long id = 0;
		int idx = 1;
		ContractAmendment contractAmendment = (ContractAmendment) po;

		if (createOperation) {
			try {
				// Any failure getting the next ID is replaced by an SQLException with the
				// localized msgFail_to_get_nextID text.
				id = getTableNextID(Transaction.getConnection(), "CONTRACTAMENDMENT");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
				}

			// The ID is set on po before the insert runs, so po keeps it even if executeUpdate
			// fails.
			contractAmendment.setID(id);
			stmt.setLong(idx, contractAmendment.getID());
			idx++;
		}

		if (contractAmendment.getContract() == null)
			stmt.setNull(idx, Types.NUMERIC);
		else
			stmt.setLong(idx, contractAmendment.getContract().getID());
		idx++;

		if (contractAmendment.getAmendmentType() == null)
			stmt.setNull(idx, Types.NUMERIC);
		else
			stmt.setLong(idx, contractAmendment.getAmendmentType().getID());
		idx++;

		stmt.setString(idx++,	contractAmendment.getDescription());
		stmt.setDate(idx++, contractAmendment.getDateActive());
		stmt.setDate(idx++, contractAmendment.getDateInactive());
		stmt.setString(idx++,	contractAmendment.getDocument());
		stmt.setString(idx++,	contractAmendment.getDocumentURL());
		stmt.setLong(idx++, sysUserID);
		// TIMESTAMP is always the current time, not the value held in po.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));

		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}

		int rows = stmt.executeUpdate();

		// An update matching no row is reported as NO_DATA_FOUND; inserts are not checked.
		if (!createOperation && (rows == 0))
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

		// The new ID on create, 0 on store.
		return id;
	}

	public long create(PreparedStatement stmt, ContractAmendment po, long sysUserID)
		throws Exception
	{
		return createOrStore(stmt, po, sysUserID, true);
	}

	public void store(PreparedStatement stmt, ContractAmendment po, long sysUserID)
		throws Exception
	{
		createOrStore(stmt, po, sysUserID, false);
	}

	protected void store(PreparedStatement stmt, long parentID, ContractAmendment po, long sysUserID)
		throws Exception
	{
		createOrStore(stmt, po, sysUserID, false);
	}

	private static String getSQLSelectAll() {
		// The LEFT JOIN keeps amendments with no type, with null at.code and at.description.
		// loadAll and getCollection read the columns by index in this order.
		return "SELECT ca.CONTRACTAMENDMENT_ID, ca.CONTRACT_ID, ca.AMENDMENTTYPE_ID, at.code, at.description, " +
			" ca.DESCRIPTION, ca.DATEACTIVE, ca.DATEINACTIVE, ca.CONTRACTDOCUMENT, " +
			"ca.CONTRACTDOCUMENTURL, ca.SYSTEMUSER_ID, ca.TIMESTAMP from CONTRACTAMENDMENT ca " +
			" LEFT JOIN AMENDMENTTYPE at ON ca.amendmenttype_id = at.amendmenttype_id " +
			" WHERE 0=0";
	}

	private static String getSQLSelectOneRecord() {
		return "select CONTRACTAMENDMENT_ID, CONTRACT_ID, AMENDMENTTYPE_ID, DESCRIPTION, " +
			"DATEACTIVE, DATEINACTIVE, CONTRACTDOCUMENT, CONTRACTDOCUMENTURL, SYSTEMUSER_ID, TIMESTAMP from CONTRACTAMENDMENT where CONTRACTAMENDMENT_ID = ?";
	}

	private static String getSQLInsert() {
		// getParams(10) supplies the placeholders for the ten columns, which createOrStore binds
		// in this order.
		return "insert into CONTRACTAMENDMENT (CONTRACTAMENDMENT_ID, CONTRACT_ID, AMENDMENTTYPE_ID, DESCRIPTION, "
			+ "DATEACTIVE, DATEINACTIVE, CONTRACTDOCUMENT, CONTRACTDOCUMENTURL,  SYSTEMUSER_ID, TIMESTAMP ) values ( "
			+ getParams(10) + " )";
	}

	private static String getSQLUpdate () {
		// The ID placeholder comes last, after the nine set columns, matching the store path of
		// createOrStore.
		return "update CONTRACTAMENDMENT set CONTRACT_ID = ?, AMENDMENTTYPE_ID = ?, " +
			"DESCRIPTION = ?, DATEACTIVE = ?, DATEINACTIVE = ?, CONTRACTDOCUMENT = ?, " +
			"CONTRACTDOCUMENTURL = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where CONTRACTAMENDMENT_ID = ? ";
	}

	private static String getSQLDelete() {
		return "delete from CONTRACTAMENDMENT where CONTRACTAMENDMENT_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo() {
		// FOR UPDATE locks the row until the transaction ends while its last user and timestamp
		// are read.
		return "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTAMENDMENT where CONTRACTAMENDMENT_ID = ? for update ";
	}
}
