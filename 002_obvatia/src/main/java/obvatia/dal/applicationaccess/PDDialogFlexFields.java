/*
 * Reads and writes the DIALOGFLEXFIELDS rows, each holding one characteristic value for one entity
 * in one dialog, with the entity ID serving as the parent key. A row keeps its value in one of
 * four typed columns: number, string, date or predefined-value ID. The characteristic's datatype
 * code 1, 2, 3 or 5 picks the column. loadAll and loadDialogFlexField turn a row into a
 * DialogFlexFields whose FlexObject carries the typed value, and createOrStore binds the reverse
 * mapping for both insert and update.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.FlexObject;
import obvatia.bl.garment.Characteristic;
import obvatia.bl.garment.CharacteristicPredefValue;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
final public class PDDialogFlexFields extends PDPOChild<DialogFlexFields> implements IPDDialogFlexFields {

	/**
	 * Hands the insert, update and delete SQL to the parent constructor and also stores them, with
	 * the row-locking query, in the inherited statement fields.
	 */
	public PDDialogFlexFields() {
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
		CREATE                        = getSQLInsert();
		STORE                         = getSQLUpdate();
		REMOVE                        = getSQLDelete();
		LOCK_AND_GET_UPD_INFO         = getLockAndGetUpdateInfo();
	}

	private static String getSQLSelectAll() {
		return " SELECT DIALOGFLEXFIELD_ID,\r\n" + 
                	       "       DIALOG_ID,\r\n" + 
                	       "       ENTITY_ID,\r\n" + 
                	       "       CHARACTERISTIC_ID,\r\n" + 
                	       "       NUMBERVALUE,\r\n" + 
                	       "       STRINGVALUE,\r\n" + 
                	       "       DATEVALUE,\r\n" + 
                	       "       CHARACTERISTICPREDEFVALUE_ID,\r\n" + 
                	       "       SYSTEMUSER_ID,\r\n" + 
                	       "       TIMESTAMP\r\n" + 
                	       "  FROM DIALOGFLEXFIELDS\r\n" + 
                	       " WHERE 0=0";
	}

	/**
	 * getParams(10) fills the VALUES list for the ten columns. The column order here is the bind
	 * order createOrStore follows when creating: ID, dialog, entity, characteristic, the four
	 * value columns, user, timestamp.
	 */
	private static String getSQLInsert() {
		return new StringBuilder(" INSERT INTO DIALOGFLEXFIELDS  (DIALOGFLEXFIELD_ID, DIALOG_ID, ENTITY_ID, CHARACTERISTIC_ID, NUMBERVALUE, STRINGVALUE, DATEVALUE, CHARACTERISTICPREDEFVALUE_ID, SYSTEMUSER_ID, TIMESTAMP )  VALUES ( ").append(getParams(10)).append(" )").toString();
	}

	/**
	 * Has the same nine data columns as the insert, but the row ID comes last as the tenth
	 * parameter in the WHERE clause, which createOrStore relies on when storing.
	 */
	private static String getSQLUpdate() {
		return " UPDATE DIALOGFLEXFIELDS  SET  DIALOG_ID = ?, ENTITY_ID = ?, CHARACTERISTIC_ID = ?, NUMBERVALUE = ?, STRINGVALUE = ?, DATEVALUE = ?, CHARACTERISTICPREDEFVALUE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where DIALOGFLEXFIELD_ID = ? ";
	}

	/**
	 * Deletes every row of one entity for one dialog rather than a single row by ID;
	 * removeAllDialogFlexFields binds ENTITY_ID as parameter 1 and DIALOG_ID as parameter 2.
	 */
	private static String getSQLDelete() {
		return " delete from DIALOGFLEXFIELDS where ENTITY_ID = ? and  DIALOG_ID = ?";
	}

	/**
	 * FOR UPDATE locks the row until the transaction ends and returns the last writer and write
	 * time, the two columns createOrStore overwrites on every write.
	 */
	private static String getLockAndGetUpdateInfo() {
		return " select SYSTEMUSER_ID, TIMESTAMP from DIALOGFLEXFIELDS where DIALOGFLEXFIELD_ID = ? for update ";
	}

	@Override
	public ArrayList<DialogFlexFields> loadAll(long parentID) throws ServerArchipelException {
		return loadAll(parentID, null);
	}

	@Override
	public ArrayList<DialogFlexFields> loadAll(long parentID, String dialogCode) throws ServerArchipelException {
		Connection         con          = Transaction.getConnection();
		PreparedStatement  stmtLoadAll  = null;
		ResultSet          rs           = null;
		ArrayList<DialogFlexFields> objectList  = null;

		boolean isNumberValueNull = false;

		DialogFlexFields dff;

		try {

			// Turns the dialog code into a DIALOG_ID through the DIALOGS table's CODE column; the
			// query below filters by that ID, not by the code.
			long dialogID = HelperService.getIDByCode("DIALOGS", "CODE", "DIALOG_ID", dialogCode);

			// The column order fixes the read order below: ID, characteristic, number, string,
			// date, predefined ID, user, timestamp, read with a running index from 1 to 8.
			String strSelect   =  "SELECT DFF.DIALOGFLEXFIELD_ID,\r\n" + 
                                	       "       DFF.CHARACTERISTIC_ID,\r\n" + 
                                	       "       DFF.NUMBERVALUE,\r\n" + 
                                	       "       DFF.STRINGVALUE,\r\n" + 
                                	       "       DFF.DATEVALUE,\r\n" + 
                                	       "       DFF.CHARACTERISTICPREDEFVALUE_ID,\r\n" + 
                                	       "       DFF.SYSTEMUSER_ID,\r\n" + 
                                	       "       DFF.TIMESTAMP\r\n" + 
                                	       "  FROM DIALOGFLEXFIELDS DFF\r\n" + 
                                	       " WHERE DFF.ENTITY_ID = ? \r\n" + 
                                	       "   AND DFF.DIALOG_ID = ? ";

			stmtLoadAll        = con.prepareStatement(strSelect);
			byte index         = 1;
			stmtLoadAll.setLong(index++, parentID);
			stmtLoadAll.setLong(index++, dialogID);
			rs                 = stmtLoadAll.executeQuery();
			objectList         = new ArrayList<DialogFlexFields>(rs.getFetchSize());
			while (rs.next()) {
				index          = 1;
				long id        = rs.getLong(index++);
				dff            = new DialogFlexFields(id);
				dff.setDialog(new Dialogs(dialogID));
				dff.setEntityID(parentID);
				dff.setCharacteristic(new Characteristic(rs.getLong(index++)));
				// genericLoadInfo runs before the datatype is taken from the characteristic on the
				// next lines, and that datatype chooses which value column is used.
				genericLoadInfo(dff.getCharacteristic());

				FlexObject fo  = new FlexObject();
				dff.setFlexObject(fo);
				dff.getFlexObject().setDatatype(dff.getCharacteristic().getDatatype());
				// wasNull must be asked right after getDouble, because it reports on the last
				// column read, and getDouble returns 0 for SQL NULL, so 0 alone cannot tell a
				// stored zero from no value.
				double numberValue = rs.getDouble(index++);
				isNumberValueNull = rs.wasNull();
				String stringValue = rs.getString(index++);
				// All four value columns are read in each row, whatever the datatype, so the index
				// reaches the user and timestamp columns at 7 and 8.
				java.sql.Date dateValue      = rs.getDate(index++);

				long characteristicPredefValueID = rs.getLong(index++);

				// Datatype 1 keeps the number, or an empty string when the column is NULL.
				// Datatype 2 keeps a string, 3 a date and 5 a CharacteristicPredefValue. Any other
				// code leaves the FlexObject value unset.
				if (dff.getFlexObject().getDatatype() == 1) {
					dff.getFlexObject().setValue(isNumberValueNull ? "" : numberValue);
				}
				else if (dff.getFlexObject().getDatatype() == 2) {
					dff.getFlexObject().setValue(stringValue);
				}
				else if (dff.getFlexObject().getDatatype() == 3) {
					dff.getFlexObject().setValue(dateValue);
				}
				else if (dff.getFlexObject().getDatatype() == 5) {
					CharacteristicPredefValue cpv = new CharacteristicPredefValue(characteristicPredefValueID);
					dff.getFlexObject().setValue(cpv);
					// getLong gives 0 for a NULL ID, so a datatype-5 field with no chosen value
					// still holds an ID-0 object whose details are never loaded.
					if (characteristicPredefValueID > 0) {
						genericLoadInfo(cpv);
					}
				}

				dff.setSystemUserID(rs.getLong(index++));
				dff.setTimestamp(rs.getTimestamp(index++));
				objectList.add(dff);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} 
		finally {
			try {
				DbUtils.close(rs);
				if (stmtLoadAll != null) {
					stmtLoadAll.close();
				}  
			}catch (Exception e) {
				ExceptionHandlerServer.handle(e); 
			}
		}

		return objectList;
	}

	@Override
	protected long getParentID(PersistentObject po) {
		DialogFlexFields dff = (DialogFlexFields) po;
		return dff.getEntityID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return null;
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, DialogFlexFields po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	protected void store(PreparedStatement stmt, long parentId, DialogFlexFields po, long sysUserId) throws Exception {
		createOrStore(stmt, po, sysUserId, false);
	}

	/**
	 * Binds in the order of the INSERT when createOperation is true and of the UPDATE otherwise.
	 * Creating fetches a new ID, writes it into the object and binds it at 1, so the data columns
	 * sit at 2 to 10. Storing binds the data at 1 to 9 and the ID at 10. Returns the new ID, or 0
	 * when storing.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long         id        = 0;
		int          rows      = 0;
		int          index     = 1;
		DialogFlexFields dff       = (DialogFlexFields)po;

		if (createOperation) {
			try {
				java.sql.Connection con = Transaction.getConnection();
				id   = getTableNextID(con, "DIALOGFLEXFIELDS");
			} 
			catch (Exception ex) {
				// Any failure while getting the next ID is rethrown as an SQLException carrying
				// the resource-bundle message under msgFail_to_get_nextID.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			dff.setID(id);
			stmt.setLong(index++, dff.getID());
		}

		stmt.setLong(index++,      dff.getDialog().getID());
		stmt.setLong(index++,      dff.getEntityID());
		stmt.setLong(index++,      dff.getCharacteristic().getID());

		// Only the value column matching the datatype gets data; the others are bound NULL. For
		// datatype 1 a non-empty value must be a Double. An empty string, as loadAll sets for a
		// NULL number, is written back as NULL: datatype 1 with value "" binds NUMERIC NULL.
		if ((dff.getFlexObject().getDatatype() == 1) && (dff.getFlexObject().getValue() != null) && (!String.valueOf(dff.getFlexObject().getValue()).isEmpty())) {
			stmt.setDouble(index++, (double)dff.getFlexObject().getValue());
		}
		else {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		}

		if ((dff.getFlexObject().getDatatype() == 2) && (dff.getFlexObject().getValue() != null) && (!String.valueOf(dff.getFlexObject().getValue()).isEmpty())) {
			stmt.setString(index++, (String)dff.getFlexObject().getValue());
		}
		else {
			stmt.setNull(index++, java.sql.Types.VARCHAR);
		}

		// Dates and predefined values have no empty-string check. A non-null value must be a
		// java.sql.Date for datatype 3 or a CharacteristicPredefValue for datatype 5, or the cast
		// throws ClassCastException.
		if ((dff.getFlexObject().getDatatype() == 3) && (dff.getFlexObject().getValue() != null) ) {
			stmt.setDate(index++, (java.sql.Date)dff.getFlexObject().getValue());
		}
		else {
			stmt.setNull(index++, java.sql.Types.DATE);
		}

		if ((dff.getFlexObject().getDatatype() == 5) && (dff.getFlexObject().getValue() != null)) {
			stmt.setLong(index++, ((CharacteristicPredefValue) dff.getFlexObject().getValue()).getID());
		}
		else {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		}

		stmt.setLong(index++,      sysUserID);
		stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
		if (!createOperation) {
			stmt.setLong(index++, dff.getID());
		}
		rows = stmt.executeUpdate();
		// Only an update that matched no row raises NO_DATA_FOUND, passed as the SQLException
		// vendor code; insert row counts are not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}

	@Override
	public void removeAllDialogFlexFields(long entityID, long dialogID) throws ServerArchipelException {
		Connection         con  = Transaction.getConnection();
		PreparedStatement  stmt = null;
		try {
			stmt            = con.prepareStatement(REMOVE);
			stmt.setLong(1, entityID);
			stmt.setLong(2, dialogID);
			stmt.executeUpdate();
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} 
		finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public DialogFlexFields loadDialogFlexField(long parentID, long dialogID, long characteristicID) throws ServerArchipelException {
		Connection         con           = Transaction.getConnection();
		PreparedStatement  stmtLoad      = null;
		ResultSet          rs            = null;
		DialogFlexFields dff;
		dff = null;

		try {

			String strSelect   =  "select DFF.DIALOGFLEXFIELD_ID,\r\n" + 
                                	       "       DFF.CHARACTERISTIC_ID,\r\n" + 
                                	       "       DFF.NUMBERVALUE,\r\n" + 
                                	       "       DFF.STRINGVALUE,\r\n" + 
                                	       "       DFF.DATEVALUE,\r\n" + 
                                	       "       DFF.CHARACTERISTICPREDEFVALUE_ID,\r\n" + 
                                	       "       DFF.SYSTEMUSER_ID,\r\n" + 
                                	       "       DFF.TIMESTAMP\r\n" + 
                                	       "  from DIALOGFLEXFIELDS DFF\r\n" + 
                                	       " where DFF.ENTITY_ID = ? \r\n" + 
                                	       "   and DFF.DIALOG_ID = ? \r\n" + 
                                	       "   and DFF.CHARACTERISTIC_ID = ? \r\n" + 
                                	       " ";

			stmtLoad           = con.prepareStatement(strSelect);
			byte index         = 1;
			stmtLoad.setLong(index++, parentID);
			stmtLoad.setLong(index++, dialogID);
			stmtLoad.setLong(index++, characteristicID);
			rs                 = stmtLoad.executeQuery();
			if (rs.next()) {
				index          = 1;
				long id        = rs.getLong(index++);
				dff            = new DialogFlexFields(id);
				dff.setDialog(new Dialogs(dialogID));
				dff.setEntityID(parentID);
				dff.setCharacteristic(new Characteristic(rs.getLong(index++)));
				genericLoadInfo(dff.getCharacteristic());

				FlexObject fo  = new FlexObject();
				dff.setFlexObject(fo);
				dff.getFlexObject().setDatatype(dff.getCharacteristic().getDatatype());
				double numberValue = rs.getDouble(index++);
				boolean isNumberValueNull = rs.wasNull();
				String stringValue = rs.getString(index++);
				java.sql.Date dateValue      = rs.getDate(index++);

				long characteristicPredefValueID = rs.getLong(index++);

				if (dff.getFlexObject().getDatatype() == 1) {
					dff.getFlexObject().setValue(isNumberValueNull ? "" : numberValue);
				}
				else if (dff.getFlexObject().getDatatype() == 2) {
					dff.getFlexObject().setValue(stringValue);
				}
				else if (dff.getFlexObject().getDatatype() == 3) {
					dff.getFlexObject().setValue(dateValue);
				}
				else if (dff.getFlexObject().getDatatype() == 5) {
					CharacteristicPredefValue cpv = new CharacteristicPredefValue(characteristicPredefValueID);
					dff.getFlexObject().setValue(cpv);
					if (characteristicPredefValueID > 0) {
						genericLoadInfo(cpv);
					}
				}

				dff.setSystemUserID(rs.getLong(index++));
				dff.setTimestamp(rs.getTimestamp(index++));
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} 
		finally {
			DbUtils.close(rs, stmtLoad);
		}

		return dff;
	}

}
