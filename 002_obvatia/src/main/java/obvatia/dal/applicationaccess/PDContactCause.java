/*
 * Maps ContactCause objects to the CONTACTCAUSE table, and their per-language texts to
 * CONTACTCAUSE_DESC through the injected description helper. The constructor gives the base
 * persistence class its insert, update, delete, single-row select and lock statements. The create,
 * store, loadInfo and getCollection methods bind or read those statements column by column. Create
 * and store both write the main row first and then the descriptions under the same id. After
 * either one, a cause flagged as default clears the flag on every other row, and removal first
 * deletes the description rows for the id.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ContactCause;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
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

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public final class PDContactCause extends PersistenceDelegate<ContactCause> implements IPDContactCause {

	/**
	 * Helper for the description table; it is only told which table it serves when initialize
	 * runs.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDContactCause(DescriptionObjectPDHelper pdDescriptionObject) {

		this.pdDescriptionObject = pdDescriptionObject;

		// These fields belong to the base class, and each holds SQL whose placeholders are bound
		// here. For example, STORE's five placeholders are filled by createOrStore when it is
		// called with createOperation set to false.
		this.CREATE = getSQLInsert();
		this.STORE = getSQLUpdate();
		this.REMOVE = getSQLDelete();
		this.LOAD = getSQLSelectOneRecord();
		this.LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();

	}

	/**
	 * Runs after construction and injection and points the helper at CONTACTCAUSE_DESC, which is
	 * the table it reads and writes descriptions in.
	 */
	@PostConstruct
	public void initialize() {
		pdDescriptionObject.initialize("CONTACTCAUSE_DESC");
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con					= Transaction.getConnection();
		PreparedStatement stmt 	= null;
		ResultSet rs 						= null;
		ArrayList al 						= null;
		
		try {
			int index 							= 1;
			ContactCause contactcause	= null;
			long id 								= 0;
			/*
			 * creation du statement
			 */
			String sqlStatement = getSQLSelectAll();			
			// The base query ends in "where 0=0", so criteria text can always be appended with "
			// AND ". When getSQLWhere returns null, nothing is appended and no variables are
			// bound.
			String sqlWhere 	= getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement =  sqlStatement.concat(" AND ".concat(sqlWhere));
			}
			// DEFAULTCAUSE DESC sorts 'Y' before 'N', so the default cause comes first and the
			// others follow in code order.
			sqlStatement = sqlStatement.concat(" ORDER BY ".concat("DEFAULTCAUSE"+" DESC, " + "CODE"+" ASC"));
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			
			/* execution requete */
			rs = stmt.executeQuery();
			// The fetch size is only a driver hint used here as the starting capacity; a value of
			// zero still works because the list grows as rows are added.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				id = rs.getLong(1);
				// Column 1 holds the id, so resetting to 1 and pre-incrementing reads columns 2 to
				// 5: code, default flag, user id and timestamp.
				index = 1;
				contactcause = new ContactCause(id);
				contactcause.setCode(rs.getString(++index));
				// Only the exact string "Y" marks the default; "N", null or any other value gives
				// false.
				contactcause.setDefaultCause("Y".equals(rs.getString(++index)));
				contactcause.setSystemUserID(rs.getLong(++index));
				contactcause.setTimestamp(rs.getTimestamp(++index));
				/* ajout des traductions */
				contactcause.setAllDescriptions(pdDescriptionObject.loadDescriptions(contactcause.getID()));
				al.add(contactcause);
			}
			
		} catch (Exception e) {
			// Any failure, including one from the description helper, goes to
			// ExceptionHandlerServer.handle, and what the caller then receives depends on that
			// handler.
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
	 * Fills the given object in place from the LOAD statement, with its id bound as the only
	 * parameter. A missing row raises an SQLException carrying NO_DATA_FOUND.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, ContactCause po) throws Exception {
		int index 					= 1;
		ContactCause contactcause 	= po;
		ResultSet rs 				= null;
		try {
			stmt.setLong(1, contactcause.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				/*
				 * creation/modification de l objet par reference du param po
				 */
				index = 2;
				contactcause.setCode(rs.getString(index++));
				contactcause.setDefaultCause("Y".equals(rs.getString(index++)));
				contactcause.setSystemUserID(rs.getLong(index++));
				contactcause.setTimestamp(rs.getTimestamp(index++));
				/* ajout des traductions */
				contactcause.setAllDescriptions(pdDescriptionObject.loadDescriptions(contactcause.getID()));
			} else {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails(ContactCause po) throws ServerArchipelException {
		ContactCause contactcause = po;

	}

	/**
	 * Shared by create and store. On insert, the new id from getTableNextID is set on the object
	 * and bound at position 1, which shifts the rest to code 2, flag 3, user 4 and timestamp 5. On
	 * update, the same values go to positions 1 to 4 and the id goes to 5 for the WHERE clause.
	 * The timestamp is always the current time, not the one held by the object.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
			throws Exception {
		long id							= 0;
		int index 						= 1;
		ContactCause contactcause 	= (ContactCause) po;

		if (createOperation) {
			try {
				// Any failure to get the next id is reported as an SQLException with the bundle's
				// msgFail_to_get_nextID text.
				id=getTableNextID(Transaction.getConnection(), "CONTACTCAUSE");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			contactcause.setID(id);
			stmt.setLong(1, contactcause.getID());
			index++;
		}
		stmt.setString(index++, contactcause.getCode());
		stmt.setString(index++, contactcause.isDefaultCause() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}
		int rows = stmt.executeUpdate();

		// An update that changes no rows means the id is not in the table and is reported as
		// NO_DATA_FOUND; inserts are not checked this way.
		if (!createOperation && (rows == 0)) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

		}

		/* traduction */
		if (createOperation) {
			pdDescriptionObject.storeDescriptions(id, sysUserID, contactcause.getAllDescriptions());
		} else {
			pdDescriptionObject.storeDescriptions(contactcause.getID(), sysUserID, contactcause.getAllDescriptions());
		}

		// Returns the new id after an insert and 0 after an update.
		return id;
	}

	/**
	 * create
	 */
	@Override
	public long create(PreparedStatement stmt, ContactCause po, long sysUserID) throws Exception {
		return createOrStore(stmt,po,sysUserID,true);
	}

	/**
	 * store
	 */
	@Override
	public void store(PreparedStatement stmt, ContactCause po, long sysUserID) throws Exception {
		createOrStore(stmt,po,sysUserID,false);
	}

	/**
	 * Creating a cause runs the same default-flag cleanup as storing one.
	 */
	@Override
	protected void actionsAfterCreatePO(ContactCause obj) throws ServerArchipelException {
		actionsAfterStorePO(obj);
	}

	/**
	 * If this cause is the default, every other row still marked 'Y' is set to 'N', so only this
	 * row keeps the flag. For example, storing row 12 as default while row 7 holds 'Y' turns row 7
	 * to 'N'. A non-default cause leaves the other rows untouched.
	 */
	@Override
	protected void actionsAfterStorePO(ContactCause obj) throws ServerArchipelException {

		ContactCause cc = obj;

		if (!cc.isDefaultCause()){
			return;	}

		Connection con 			= Transaction.getConnection();
		PreparedStatement stmt 	= null;
		String sqlStatement 	= "";
		try {
			sqlStatement = "UPDATE CONTACTCAUSE SET DEFAULTCAUSE = 'N', SYSTEMUSER_ID = ?, TIMESTAMP = ?"
					+ " WHERE  CONTACTCAUSE_ID <> ? AND DEFAULTCAUSE ='Y' ";
			stmt = con.prepareStatement(sqlStatement);
			// The other rows are stamped with the session user's id, not the sysUserID that was
			// passed to create or store.
			stmt.setLong(1, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, cc.getID());
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(stmt);
		}

	}

	/**
	 * Deletes every description row for the id, and any failure goes to
	 * ExceptionHandlerServer.handle.
	 */
	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		/* d abord supprimer les traductions */
		Connection con 			= Transaction.getConnection();
		PreparedStatement stmt 	= null;
		try {
			String sqlStatement = "delete from CONTACTCAUSE_DESC where CONTACTCAUSE_ID = ?";
			stmt 				= con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			stmt.executeUpdate();
			stmt.close();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Only "id" is mapped. Any other name throws IllegalArgumentException, and a null name throws
	 * NullPointerException from equals.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("id")) {
			return "CONTACTCAUSE_ID";
		} else {
			throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/**
	 * SQL statements definition
	 */
	private static String getSQLSelectAll() {
		return " select CONTACTCAUSE_ID, CODE, DEFAULTCAUSE, SYSTEMUSER_ID, TIMESTAMP "
				+" from CONTACTCAUSE "
				+" where 0=0";
	}
	private static String getSQLSelectOneRecord() {
		return " select CONTACTCAUSE_ID, CODE, DEFAULTCAUSE, SYSTEMUSER_ID, TIMESTAMP "
				+" from CONTACTCAUSE "
				+" where CONTACTCAUSE_ID = ? ";
	}
	private static String getSQLInsert() {
		return " insert into CONTACTCAUSE "
				+" (CONTACTCAUSE_ID, CODE, DEFAULTCAUSE, SYSTEMUSER_ID, TIMESTAMP ) "
				+" values ( "+getParams(5 + 0)+" )";
	}
	private static String getSQLUpdate() {
		return " update CONTACTCAUSE "
				+" set  CODE = ?, DEFAULTCAUSE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+" where CONTACTCAUSE_ID = ? ";
	}
	private static String getSQLDelete() {
		return " delete from CONTACTCAUSE where CONTACTCAUSE_ID = ? ";
	}
	/**
	 * FOR UPDATE locks the row for the current transaction while its last user and timestamp are
	 * read.
	 */
	private static String getLockAndGetUpdateInfo() {
		return " select SYSTEMUSER_ID, TIMESTAMP from CONTACTCAUSE where CONTACTCAUSE_ID = ? for update ";
	}
	private static String getSQLInsertDesc() {
		return "insert into CONTACTCAUSE_DESC"
				+" (CONTACTCAUSE_ID, LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP )"
				+" values ( "+getParams(3 + 2)+" )";
	}
	private static String getSQLUpdateDesc() {
		return "update CONTACTCAUSE_DESC"
				+" set DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+" where CONTACTCAUSE_ID = ? ";
	}
	private static String getSQLDeleteDesc() {
		return "delete from CONTACTCAUSE_DESC where CONTACTCAUSE_ID = ? ";
	}
	private static String getSQLSelectOneRecordDesc() {
		return "select CONTACTCAUSE_ID, LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from"
				+" CONTACTCAUSE_DESC "
				+ "where CONTACTCAUSE_ID = ?";
	}

}
