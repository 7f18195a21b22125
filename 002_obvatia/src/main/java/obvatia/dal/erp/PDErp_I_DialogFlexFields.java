/*
 * Maps the ERP interface table ERP_I_DIALOGFLEXFIELDS in two ways. As a PersistenceDelegate it
 * creates, stores, loads and lists raw Erp_I_DialogFlexFields rows, using TRANSFER_ID as the key
 * and getTableNextID for new IDs. Separately, the FLEX query turns each row's dialog code,
 * characteristic code and ERP customer into application IDs through scalar subqueries.
 * toFlexFields then builds DialogFlexFields from those results, flagged 'I' and carrying an error
 * message for the first part that did not resolve, and getInfo turns such an object into log text.
 */
package obvatia.dal.erp;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.FlexObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.erp.Erp_I_DialogFlexFields;
import obvatia.bl.garment.Characteristic;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the flex field values the ERP system sends per ERP customer (interface
 * table ERP_I_DIALOGFLEXFIELDS, keyed by TRANSFER_ID). A row names the dialog and characteristic
 * by code; it becomes a dialog flex field of the application customer whose number the ERP
 * customer (ERP_I_CUSTOMER) carries, or one with an error message when a code is unknown.
 */
@Repository
public class PDErp_I_DialogFlexFields extends PersistenceDelegate<Erp_I_DialogFlexFields> implements IPDErp_I_DialogFlexFields {

	/**
	 * The column order here is the order read() relies on: 1 transfer ID, 2 status, 3 ERP
	 * customer, 4 characteristic code, 5 flex object code, 6 dialog code, 7 value.
	 */
	private static final String SELECT = "select TRANSFER_ID, TRANSFER_STATUS, ERP_CUSTOMER_ID, CHARACTERISTICCODE, FLEXOBJECTCODE, DIALOGCODE, VALUE "
			+ "from ERP_I_DIALOGFLEXFIELDS ";

	/** The flex field of an ERP row: its dialog, characteristic, value and the application customer. */
	private static final String FLEX = "select F.TRANSFER_ID, F.DIALOGCODE, F.CHARACTERISTICCODE, F.FLEXOBJECTCODE, F.VALUE, "
			+ "(select min(D.DIALOG_ID) from DIALOGS D where D.CODE = F.DIALOGCODE), "
			+ "(select min(CH.CHARACTERISTIC_ID) from CHARACTERISTIC CH, DIALOGS D where CH.DIALOG_ID = D.DIALOG_ID and D.CODE = F.DIALOGCODE "
			+ "and CH.CODE = F.CHARACTERISTICCODE), "
			+ "(select min(C.CUSTOMER_ID) from CUSTOMER C, ERP_I_CUSTOMER EC where EC.ERP_CUSTOMER_ID = F.ERP_CUSTOMER_ID and C.CUSTOMERNUMBER = EC.CUSTOMERNUMBER) "
			+ "from ERP_I_DIALOGFLEXFIELDS F ";

	/**
	 * Sets the statement texts the base class runs; CREATE and STORE both put TRANSFER_ID last, so
	 * the single array from values() binds either one.
	 */
	public PDErp_I_DialogFlexFields() {
		CREATE = "insert into ERP_I_DIALOGFLEXFIELDS (TRANSFER_STATUS, ERP_CUSTOMER_ID, CHARACTERISTICCODE, FLEXOBJECTCODE, DIALOGCODE, VALUE, TRANSFER_ID) "
				+ "values (?, ?, ?, ?, ?, ?, ?)";
		STORE = "update ERP_I_DIALOGFLEXFIELDS set TRANSFER_STATUS = ?, ERP_CUSTOMER_ID = ?, CHARACTERISTICCODE = ?, FLEXOBJECTCODE = ?, DIALOGCODE = ?, "
				+ "VALUE = ? where TRANSFER_ID = ?";
		REMOVE = "delete from ERP_I_DIALOGFLEXFIELDS where TRANSFER_ID = ?";
		LOAD = SELECT + "where TRANSFER_ID = ?";
	}

	/**
	 * Array order matches the placeholders of CREATE and STORE, with id last for the TRANSFER_ID
	 * column or its where clause.
	 */
	private static Object[] values(Erp_I_DialogFlexFields row, long id) {
		return new Object[] {row.getTransferStatus(), row.getErpCustomerId(), row.getCharacteristicCode(), row.getFlexObjectCode(), row.getDialogCode(),
				row.getValue(), id};
	}

	@Override
	public long create(PreparedStatement stmt, Erp_I_DialogFlexFields row, long sysUserID) throws Exception {
		// The new ID comes from the table's ID source on the current transaction connection and is
		// set as both ID and transfer ID before binding; with 42 drawn, the object and the
		// inserted row both carry 42.
		long id = getTableNextID(Transaction.getConnection(), "ERP_I_DIALOGFLEXFIELDS");
		row.setID(id);
		row.setTransferId(id);
		DbUtils.bind(stmt, values(row, id));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Erp_I_DialogFlexFields row, long sysUserID) throws Exception {
		// row.getID() fills the where placeholder, so a row never created or already removed
		// updates nothing.
		DbUtils.bind(stmt, values(row, row.getID()));
		if (stmt.executeUpdate() == 0) {
			// An update count of 0 becomes an SQLException with NO_DATA_FOUND as its vendor code.
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Erp_I_DialogFlexFields row) throws Exception {
		ResultSet rs = null;
		try {
			// LOAD has a single placeholder, the transfer ID, so the row must already carry its
			// ID.
			stmt.setLong(1, row.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, row);
		} finally {
			// Only the result set is closed here; the statement passed in is left open.
			DbUtils.close(rs);
		}
	}

	/**
	 * Does not set the object's own ID: getCollection passes it to the constructor, and loadInfo
	 * expects it already set.
	 */
	private static void read(ResultSet rs, Erp_I_DialogFlexFields row) throws SQLException {
		row.setTransferId(rs.getLong(1));
		row.setTransferStatus(rs.getInt(2));
		// Column 3, ERP_CUSTOMER_ID, fills both the ERP ID and the ERP customer ID.
		row.setErpId(rs.getLong(3));
		row.setErpCustomerId(rs.getLong(3));
		row.setCharacteristicCode(rs.getString(4));
		row.setFlexObjectCode(rs.getString(5));
		row.setDialogCode(rs.getString(6));
		row.setValue(rs.getString(7));
	}

	@Override
	public ArrayList<Erp_I_DialogFlexFields> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Erp_I_DialogFlexFields> list = new ArrayList<Erp_I_DialogFlexFields>();
		try {
			String where = getSQLWhere(sc);
			// With no criteria the statement has no where clause and returns every row, always in
			// transfer ID order.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where != null ? "where " + where : "") + " order by TRANSFER_ID");
			// Variables are bound only when getSQLWhere produced a clause, since otherwise the
			// statement has no placeholders.
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Erp_I_DialogFlexFields row = new Erp_I_DialogFlexFields(rs.getLong(1));
				read(rs, row);
				list.add(row);
			}
		} catch (Exception e) {
			// Failures go to ExceptionHandlerServer.handle; if it returns, the rows read so far
			// are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only these properties can appear in selection criteria; "id" and "transferId" both map
		// to TRANSFER_ID, and any other property throws IllegalArgumentException.
		if (property.equals("id") || property.equals("transferId")) return "TRANSFER_ID";
		if (property.equals("transferStatus")) return "TRANSFER_STATUS";
		if (property.equals("erpCustomerId")) return "ERP_CUSTOMER_ID";
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/** The flex field built from the ERP row with the given transfer ID, null without the row. */
	@Override
	public PersistentObject getAbsObjectForErpObject(long erpObjectId) throws ServerArchipelException {
		// Only the first result is returned.
		ArrayList<DialogFlexFields> found = toFlexFields(rows(FLEX + "where F.TRANSFER_ID = ?", erpObjectId));
		return found.isEmpty() ? null : found.get(0);
	}

	/** The flex fields of the untransferred ERP rows of the ERP customer of the customer. */
	@SuppressWarnings("unchecked")
	@Override
	public <U extends PersistentObject> ArrayList<U> getAbsObjectsForErpObjects(Customer customer) throws ServerArchipelException {
		// Finds rows through a chain: from the application customer's ID to its CUSTOMERNUMBER,
		// then to every ERP_I_CUSTOMER with that number, then to their flex rows with status 0.
		// The unchecked cast hands the DialogFlexFields list back as the caller's type.
		return (ArrayList<U>) toFlexFields(rows(FLEX + "where F.TRANSFER_STATUS = 0 and F.ERP_CUSTOMER_ID in (select EC.ERP_CUSTOMER_ID "
				+ "from ERP_I_CUSTOMER EC, CUSTOMER C where C.CUSTOMERNUMBER = EC.CUSTOMERNUMBER and C.CUSTOMER_ID = ?) order by F.TRANSFER_ID", customer.getID()));
	}

	/** The flex fields of all ERP rows of the ERP customer. */
	@Override
	public ArrayList<DialogFlexFields> getErpFlexFieldsForCustomer(long erp_Customer_id) throws ServerArchipelException {
		// Unlike getAbsObjectsForErpObjects, there is no status filter, so rows already
		// transferred are included.
		return toFlexFields(rows(FLEX + "where F.ERP_CUSTOMER_ID = ? order by F.TRANSFER_ID", erp_Customer_id));
	}

	/** The text of the transfer log: the error of the row, or what was taken over. */
	@Override
	public <U extends PersistentObject> String getInfo(U absObject) throws ServerArchipelException {
		// A non-DialogFlexFields argument throws ClassCastException.
		DialogFlexFields flexField = (DialogFlexFields) absObject;
		if (flexField.getErrMessage() != null) {
			return flexField.getErrMessage();
		}
		// This text is built only when there is no error message, that is, when toFlexFields
		// resolved the dialog, characteristic and customer.
		return "Flex field " + flexField.getCharacteristic().getCode() + " of dialog " + flexField.getDialog().getCode() + " = "
				+ flexField.getFlexObject().getValue() + " for customer " + flexField.getEntityID();
	}

	/**
	 * FLEX result positions: 0 transfer ID, 1 dialog code, 2 characteristic code, 4 value, 5
	 * dialog ID, 6 characteristic ID, 7 customer ID; position 3 is not read.
	 */
	private static ArrayList<DialogFlexFields> toFlexFields(ArrayList<Object[]> rows) {
		ArrayList<DialogFlexFields> list = new ArrayList<DialogFlexFields>();
		for (Object[] row : rows) {
			DialogFlexFields flexField = new DialogFlexFields();
			flexField.setTransferId(toLong(row[0]));
			Dialogs dialog = new Dialogs(toLong(row[5]));
			dialog.setCode(toStr(row[1]));
			flexField.setDialog(dialog);
			Characteristic characteristic = new Characteristic(toLong(row[6]));
			characteristic.setCode(toStr(row[2]));
			flexField.setCharacteristic(characteristic);
			FlexObject flexObject = new FlexObject();
			flexObject.setValue(toStr(row[4]));
			flexField.setFlexObject(flexObject);
			flexField.setEntityID(toLong(row[7]));
			// Every built object gets db flag 'I', whether or not it has an error.
			flexField.setDbFlag('I');
			// Only the first unresolved part is reported. An unknown dialog code also leaves the
			// characteristic ID null, because that subquery joins through the dialog code, so the
			// message names the dialog. Rows with errors are still added to the list.
			if (row[5] == null) {
				flexField.setErrMessage("Unknown dialog " + toStr(row[1]));
			} else if (row[6] == null) {
				flexField.setErrMessage("Unknown characteristic " + toStr(row[2]) + " of dialog " + toStr(row[1]));
			} else if (row[7] == null) {
				flexField.setErrMessage("No customer for the ERP customer of transfer " + toLong(row[0]));
			}
			list.add(flexField);
		}
		return list;
	}
}
