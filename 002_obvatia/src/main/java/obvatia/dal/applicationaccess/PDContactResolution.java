/*
 * Persists ContactResolution objects in CONTACTRESOLUTION, and keeps their translated descriptions
 * in CONTACTRESOLUTION_DESC through the injected helper. The SQL built by the static methods is
 * handed to the base class in the constructor. The create, store, loadInfo and getCollection
 * methods then bind parameters and read result columns by position. Saving writes the main row and
 * then the descriptions under the same id. Afterwards, a resolution marked as default takes the
 * flag from all other rows, and removal deletes the description rows for the id first.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ContactResolution;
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
public final class PDContactResolution extends PersistenceDelegate<ContactResolution> implements IPDContactResolution {

	/**
	 * Description helper; it learns its table name only in initialize.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDContactResolution(DescriptionObjectPDHelper pdDescriptionObject) {

		this.pdDescriptionObject = pdDescriptionObject;

		// These base-class fields hold SQL whose placeholder order must match the binding here.
		// For example, the insert lists five columns with the id first, and createOrStore binds
		// the id at position 1 when creating.
		this.CREATE = getSQLInsert();
		this.STORE = getSQLUpdate();
		this.REMOVE = getSQLDelete();
		this.LOAD = getSQLSelectOneRecord();
		this.LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();

	}

	/**
	 * Called after injection, this binds the helper to CONTACTRESOLUTION_DESC, where it loads and
	 * stores the per-language texts.
	 */
	@PostConstruct
	public void initialize() {
		pdDescriptionObject.initialize("CONTACTRESOLUTION_DESC");
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con						= Transaction.getConnection();
		PreparedStatement stmt 				= null;
		ResultSet rs 						= null;
		ArrayList al 						= null;
		
		try {
			int index 							= 1;
			ContactResolution contactresolution	= null;
			long id 							= 0;
			/*
			 * creation du statement
			 */
			String sqlStatement = getSQLSelectAll();
			// Because the base query already ends in "where 0=0", criteria are joined with " AND
			// ". Variables are bound only when criteria text exists.
			String sqlWhere 	= getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement =  sqlStatement.concat(" AND ".concat(sqlWhere));
			}
			// DEFAULTRESOLUTION DESC places the 'Y' row before 'N' rows, so the default resolution
			// is listed first, followed by the others sorted by code.
			sqlStatement = sqlStatement.concat(" ORDER BY ".concat("DEFAULTRESOLUTION"+" DESC, " + "CODE"+" ASC"));
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			/* execution requete */
			rs = stmt.executeQuery();
			// The fetch size is a driver hint, not a row count; zero simply gives an empty
			// starting capacity.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				id = rs.getLong(1);
				// Reading starts after column 1, which is the id. Pre-increment takes columns 2,
				// 3, 4 and 5 as code, flag, user id and timestamp.
				index = 1;
				contactresolution = new ContactResolution(id);
				contactresolution.setCode(rs.getString(++index));
				// The flag is true only for the exact string "Y"; null or any other text means not
				// default.
				contactresolution.setDefaultResolution("Y".equals(rs.getString(++index)));
				contactresolution.setSystemUserID(rs.getLong(++index));
				contactresolution.setTimestamp(rs.getTimestamp(++index));
				/* ajout des traductions */
				contactresolution.setAllDescriptions(pdDescriptionObject.loadDescriptions(contactresolution.getID()));
				al.add(contactresolution);
			}
			
		} catch (Exception e) {
			// Errors from the query or from loading descriptions are passed to
			// ExceptionHandlerServer.handle, and what is returned afterwards depends on that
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
	 * Loads the row for the object's id into that same object, reading columns 2 to 5 and then its
	 * descriptions. No matching row raises an SQLException with NO_DATA_FOUND.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, ContactResolution po) throws Exception {
		int index 							= 1;
		ContactResolution contactresolution	= po;
		ResultSet rs 						= null;
		try {
			stmt.setLong(1, contactresolution.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				/*
				 * creation/modification de l objet par reference du param po
				 */
				index = 2;
				contactresolution.setCode(rs.getString(index++));
				contactresolution.setDefaultResolution("Y".equals(rs.getString(index++)));
				contactresolution.setSystemUserID(rs.getLong(index++));
				contactresolution.setTimestamp(rs.getTimestamp(index++));
				/* ajout des traductions */
				contactresolution.setAllDescriptions(pdDescriptionObject.loadDescriptions(contactresolution.getID()));
			} else {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} finally {
			DbUtils.close(rs);
		}

	}

	@Override
	public void loadDetails(ContactResolution po) throws ServerArchipelException {}
	
	/**
	 * createOrStore
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID,
							  boolean createOperation) throws Exception {
		long id								= 0;
		int index 							= 1;
		ContactResolution contactresolution	= (ContactResolution) po;

		if (createOperation) {
			try {
				id=getTableNextID(Transaction.getConnection(), "CONTACTRESOLUTION");
			} catch (Exception ex) {
				// A failed id lookup is turned into an SQLException whose text comes from the
				// bundle key msgFail_to_get_nextID.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			contactresolution.setID(id);
			stmt.setLong(1, contactresolution.getID());
			index++;
		}

		stmt.setString(index++, contactresolution.getCode());
		stmt.setString(index++, contactresolution.isDefaultResolution() ? "Y" : "N");

		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}
		int rows = stmt.executeUpdate();

		// Zero updated rows on store means no row exists with that id and raises NO_DATA_FOUND,
		// while inserts skip this check.
		if (!createOperation && (rows == 0)) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

		}

		/* traduction */
		if (createOperation) {
			// Descriptions are written only after the main row and under the same id, which setID
			// has already placed on the object when creating.
			pdDescriptionObject.storeDescriptions(id, sysUserID, contactresolution.getAllDescriptions());
		} else {
			pdDescriptionObject.storeDescriptions(contactresolution.getID(), sysUserID, contactresolution.getAllDescriptions());
		}

		// The new id when creating, and 0 when storing.
		return id;
	}

	/**
	 * create
	 */
	@Override
	public long create(PreparedStatement stmt, ContactResolution po, long sysUserID) throws Exception {
		return createOrStore(stmt,po,sysUserID,true);
	}

	/**
	 * store
	 */
	@Override
	public void store(PreparedStatement stmt, ContactResolution po, long sysUserID) throws Exception {
		createOrStore(stmt,po,sysUserID,false);
	}


	/*
	 * action after la création de l'objet
	 */
	@Override
	protected void actionsAfterCreatePO(ContactResolution obj) throws ServerArchipelException {
		// After creation, the same default-flag cleanup runs as after an update.
		actionsAfterStorePO(obj);

	}

	/*
	 * action after la modification de l'objet
	 */
	@Override
	protected void actionsAfterStorePO(ContactResolution obj) throws ServerArchipelException {

		// If this resolution is the default, all other rows with 'Y' are reset to 'N' and stamped
		// with the session user and the current time, so only this row keeps the flag. For
		// example, saving row 4 as default when row 9 holds 'Y' leaves only row 4 marked.
		// Non-default resolutions return early.
		ContactResolution cr = obj;

		if (!cr.isDefaultResolution()){
			return;	}

		Connection con 			= Transaction.getConnection();
		PreparedStatement stmt 	= null;
		String sqlStatement 	= "";
		try {
			sqlStatement = "UPDATE CONTACTRESOLUTION SET DEFAULTRESOLUTION = 'N', SYSTEMUSER_ID = ?, TIMESTAMP = ?"
					+ " WHERE  CONTACTRESOLUTION_ID <> ? AND DEFAULTRESOLUTION ='Y' ";
			stmt = con.prepareStatement(sqlStatement);
			// The stamp on the other rows uses the session user's id, not the sysUserID argument
			// of create or store.
			stmt.setLong(1, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, cr.getID());
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(stmt);
		}

	}
	
	@Override
	/**
	 * action before remove
	 */
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		/* d abord supprimer les traductions */
		Connection con 			= Transaction.getConnection();
		PreparedStatement stmt 	= null;
		try {
			String sqlStatement = "delete from CONTACTRESOLUTION_DESC where CONTACTRESOLUTION_ID = ?";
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
	 * Only the "id" property has a column. Any other name raises IllegalArgumentException, and a
	 * null name raises NullPointerException from equals.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("id")) {
			return "CONTACTRESOLUTION_ID";
		} else {
			throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/**
	 * SQL statements definition
	 */
	private static String getSQLSelectAll() {
		return " select CONTACTRESOLUTION_ID, CODE, DEFAULTRESOLUTION, SYSTEMUSER_ID, TIMESTAMP "
				+" from CONTACTRESOLUTION "
				+" where 0=0";
	}
	private static String getSQLSelectOneRecord() {
		return " select CONTACTRESOLUTION_ID, CODE, DEFAULTRESOLUTION, SYSTEMUSER_ID, TIMESTAMP "
				+" from CONTACTRESOLUTION "
				+" where CONTACTRESOLUTION_ID = ? ";
	}
	private static String getSQLInsert() {
		return " insert into CONTACTRESOLUTION "
				+" (CONTACTRESOLUTION_ID, CODE, DEFAULTRESOLUTION, SYSTEMUSER_ID, TIMESTAMP ) "
				+" values ( "+getParams(5 + 0)+" )";
	}
	private static String getSQLUpdate() {
		return " update CONTACTRESOLUTION "
				+" set  CODE = ?, DEFAULTRESOLUTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+" where CONTACTRESOLUTION_ID = ? ";
	}
	private static String getSQLDelete() {
		return " delete from CONTACTRESOLUTION where CONTACTRESOLUTION_ID = ? ";
	}
	/**
	 * FOR UPDATE holds a lock on the row within the current transaction while its last user and
	 * timestamp are read.
	 */
	private static String getLockAndGetUpdateInfo() {
		return " select SYSTEMUSER_ID, TIMESTAMP from CONTACTRESOLUTION where CONTACTRESOLUTION_ID = ? for update ";
	}
	private static String getSQLInsertDesc() {
		return "insert into CONTACTRESOLUTION_DESC"
				+" (CONTACTRESOLUTION_ID, LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP )"
				+" values ( "+getParams(3 + 2)+" )";
	}
	private static String getSQLUpdateDesc() {
		return "update CONTACTRESOLUTION_DESC"
				+" set DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+" where CONTACTRESOLUTION_ID = ? ";
	}
	private static String getSQLDeleteDesc() {
		return "delete from CONTACTRESOLUTION_DESC where CONTACTRESOLUTION_ID = ? ";
	}
	private static String getSQLSelectOneRecordDesc() {
		return "select CONTACTRESOLUTION_ID, LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from"
				+" CONTACTRESOLUTION_DESC "
				+ "where CONTACTRESOLUTION_ID = ?";
	}

}
