/*
 * Maps a customer's residential settings to a single CUSTOMERRESIDENTIALSETTINGS row keyed by the
 * customer's ID, and answers single-value questions about that row. The constructor builds the SQL
 * of the inherited operations from COLUMNS, so bindValues and readSettings must follow that column
 * order. create binds the key first and the values from index 2; store binds the values from index
 * 1 and the key last. Loads and collections join the label printer to read its plant as an extra
 * trailing column. The small lookups go through queryLong, which turns no row or NULL into -1 for
 * each caller to map.
 */
package obvatia.dal.pwb;

import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.plant.Plant;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.bl.pwb.LTXSortingMethod;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for CUSTOMERRESIDENTIALSETTINGS, the residential-services settings of a
 * customer; the row shares its key (CUSTOMER_ID) with the customer. A customer without a row does
 * not take residential services.
 */
@Repository
public class PDCustomerResidentialSettings extends PersistenceDelegate<CustomerResidentialSettings> implements
		IPDCustomerResidentialSettings {

	/** Columns after CUSTOMER_ID, in bind and read order. */
	private static final String COLUMNS = "SORTGROUP, LTXSORTINGMETHOD_ID, PRINTSTICKERATPACKINGSTATION, LABELPRINTER_ID, "
			+ "FIRSTTIMEFREEOFCHARGELABELS, CAPPEDCLIENTINVOICE, CUSTOMERCLIENTS, PRESORTCUSTOMER, RENTFORCLIENTS, "
			+ "CLIENTFILTERASSIGNPRODUCT, OUTREGISTRATION, PRINTPRICEONDELNOTE, ALLOWPOOLCLIENTS, INVOICESPECIALSCANS, SYSTEMUSER_ID, TIMESTAMP";

	public PDCustomerResidentialSettings() {
		// CUSTOMER_ID plus the 16 names in COLUMNS gives the 17 placeholders.
		CREATE = "insert into CUSTOMERRESIDENTIALSETTINGS (CUSTOMER_ID, " + COLUMNS + ") values (" + getParams(17) + ")";
		// Every column name gets the CRS. prefix, the first through the literal and the rest
		// through the replace. LP.PLANT_ID follows TIMESTAMP as result column 18. The outer join
		// keeps settings without a printer, and those read a NULL plant.
		LOAD = "select CRS.CUSTOMER_ID, CRS." + COLUMNS.replace(", ", ", CRS.") + ", LP.PLANT_ID from CUSTOMERRESIDENTIALSETTINGS CRS "
				+ "left outer join LABELPRINTER LP on LP.LABELPRINTER_ID = CRS.LABELPRINTER_ID where CRS.CUSTOMER_ID = ?";
		// Turning each comma into " = ?," and appending " = ?" gives one placeholder per column,
		// 16 in all, so the key is parameter 17.
		STORE = "update CUSTOMERRESIDENTIALSETTINGS set " + COLUMNS.replace(",", " = ?,") + " = ? where CUSTOMER_ID = ?";
		REMOVE = "delete from CUSTOMERRESIDENTIALSETTINGS where CUSTOMER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERRESIDENTIALSETTINGS where CUSTOMER_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerResidentialSettings crs, long sysUserID) throws Exception {
		// The settings share the customer's ID, so no new ID is drawn. The key is parameter 1, and
		// bindValues continues from 2 up to 17.
		stmt.setLong(1, crs.getID());
		bindValues(stmt, crs, sysUserID, 2);
		stmt.executeUpdate();
		return crs.getID();
	}

	@Override
	public void store(PreparedStatement stmt, CustomerResidentialSettings crs, long sysUserID) throws Exception {
		// bindValues fills 1 to 16 and returns 17, the index of the CUSTOMER_ID placeholder.
		int col = bindValues(stmt, crs, sysUserID, 1);
		stmt.setLong(col, crs.getID());
		// No updated row means no settings row exists for the customer, and this is reported with
		// the NO_DATA_FOUND code.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/** Binds SORTGROUP .. TIMESTAMP from the given index; returns the next free index. */
	private int bindValues(PreparedStatement stmt, CustomerResidentialSettings crs, long sysUserID, int col) throws SQLException {
		stmt.setString(col++, crs.getSortGroup());
		// A missing sorting method, or one with an ID of 0 or below, is stored as NULL through
		// setId. readSettings turns that NULL back into null.
		setId(stmt, col++, crs.getLtxSortingMethod() != null ? crs.getLtxSortingMethod().getID() : 0);
		// Flags are stored as Y or N. Reading treats anything other than Y, including NULL, as
		// false.
		stmt.setString(col++, crs.isPrintStickerAtPackingStation() ? "Y" : "N");
		setId(stmt, col++, crs.getLabelPrinter() != null ? crs.getLabelPrinter().getID() : 0);
		stmt.setInt(col++, crs.getFirstTimeFreeOfChargeLabels());
		stmt.setInt(col++, crs.getCappedClientInvoice());
		stmt.setInt(col++, crs.getCustomerClients());
		stmt.setString(col++, crs.isPresortCustomer() ? "Y" : "N");
		stmt.setInt(col++, crs.getRentForClients());
		stmt.setInt(col++, crs.getClientFilterAssignProduct());
		stmt.setInt(col++, crs.getOutRegistration());
		stmt.setInt(col++, crs.getPrintPriceOnDelNote());
		stmt.setInt(col++, crs.getAllowPoolClients());
		stmt.setInt(col++, crs.getInvoiceSpecialScans());
		stmt.setLong(col++, sysUserID);
		// The same moment is written to the row and to the object, so after create or store the
		// object's timestamp matches the stored one.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		crs.setTimestamp(now);
		stmt.setTimestamp(col++, now);
		return col;
	}

	private static void setId(PreparedStatement stmt, int col, long id) throws SQLException {
		// Example: an ID of 0 binds NULL as NUMERIC, while an ID of 12 binds 12.
		if (id > 0) {
			stmt.setLong(col, id);
		} else {
			stmt.setNull(col, Types.NUMERIC);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerResidentialSettings crs) throws Exception {
		stmt.setLong(1, crs.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// Without a row the customer has no settings, and this is reported as NO_DATA_FOUND
			// instead of leaving the object unchanged.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			readSettings(rs, crs);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the COLUMNS after CUSTOMER_ID into the settings. */
	private void readSettings(ResultSet rs, CustomerResidentialSettings crs) throws SQLException {
		// Column 1 is CUSTOMER_ID, which the object already holds, so reading starts at 2 and ends
		// with the plant at 18.
		int col = 2;
		crs.setSortGroup(rs.getString(col++));
		// getLong gives 0 for NULL, so wasNull is checked right after it to tell a missing method
		// from a real ID.
		long methodID = rs.getLong(col++);
		crs.setLtxSortingMethod(rs.wasNull() ? null : new LTXSortingMethod(methodID));
		crs.setPrintStickerAtPackingStation("Y".equals(rs.getString(col++)));
		long printerID = rs.getLong(col++);
		crs.setLabelPrinter(rs.wasNull() ? null : new LabelPrinter(printerID));
		crs.setFirstTimeFreeOfChargeLabels(rs.getInt(col++));
		crs.setCappedClientInvoice(rs.getInt(col++));
		crs.setCustomerClients(rs.getInt(col++));
		crs.setPresortCustomer("Y".equals(rs.getString(col++)));
		crs.setRentForClients(rs.getInt(col++));
		crs.setClientFilterAssignProduct(rs.getInt(col++));
		crs.setOutRegistration(rs.getInt(col++));
		crs.setPrintPriceOnDelNote(rs.getInt(col++));
		crs.setAllowPoolClients(rs.getInt(col++));
		crs.setInvoiceSpecialScans(rs.getInt(col++));
		crs.setSystemUserID(rs.getLong(col++));
		crs.setTimestamp(rs.getTimestamp(col++));
		// the printer's plant decides the business unit that prints the customer's labels
		long plantID = rs.getLong(col++);
		// Column 18 comes from the outer join. The plant is set only when a printer was read and
		// its row has a plant.
		if (!rs.wasNull() && crs.getLabelPrinter() != null) {
			crs.getLabelPrinter().setPlant(new Plant(plantID));
		}
	}

	/** The first column of the first row as a long; -1 when there is no row or the value is null. */
	private long queryLong(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			if (rs.next()) {
				long value = rs.getLong(1);
				// NULL maps to -1 as well, so a caller cannot tell a NULL column from a missing
				// row.
				return rs.wasNull() ? -1 : value;
			}
		} catch (Exception e) {
			// Any exception goes to ExceptionHandlerServer.handle. If that returns, the method
			// falls through to -1, as for an empty result.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	@Override
	public int getClientFilterAssignProductForCustomer(long customerID) throws ServerArchipelException {
		long value = queryLong("select CLIENTFILTERASSIGNPRODUCT from CUSTOMERRESIDENTIALSETTINGS where CUSTOMER_ID = ?", customerID);
		// No settings row, a NULL column and any negative stored value all give 0.
		return value < 0 ? 0 : (int) value;
	}

	@Override
	public int getRentForClients(long customerID) throws ServerArchipelException {
		long value = queryLong("select RENTFORCLIENTS from CUSTOMERRESIDENTIALSETTINGS where CUSTOMER_ID = ?", customerID);
		// The same mapping applies here: a customer without a settings row gives 0.
		return value < 0 ? 0 : (int) value;
	}

	@Override
	public boolean clientHasPresortCustomer(long clientID) throws ServerArchipelException {
		// select 1 yields 1 when a row matches, that is, when the client's customer has settings
		// with PRESORTCUSTOMER = 'Y'. No match gives -1 and hence false.
		return queryLong("select 1 from CLIENT C, CUSTOMERRESIDENTIALSETTINGS CRS where C.CLIENT_ID = ? "
				+ "and CRS.CUSTOMER_ID = C.CUSTOMER_ID and CRS.PRESORTCUSTOMER = 'Y'", clientID) == 1;
	}

	@Override
	public LabelLayout getCodeLabelLayoutForResidentialItem(long uniqueResidentialItemID, boolean ragged) throws ServerArchipelException {
		// The table name is one of two constants and never comes from the caller. It also forms
		// the key column name, for example RAGGEDRESIDENTIALITEM_ID when ragged is true.
		String itemTable = ragged ? "RAGGEDRESIDENTIALITEM" : "UNIQUERESIDENTIALITEM";
		long layoutID = queryLong("select CRS.CODELABELLAYOUT_ID from " + itemTable + " URI, CLIENT C, CUSTOMERRESIDENTIALSETTINGS CRS "
				+ "where URI." + itemTable + "_ID = ? and C.CLIENT_ID = URI.CLIENT_ID and CRS.CUSTOMER_ID = C.CUSTOMER_ID", uniqueResidentialItemID);
		// A -1 from queryLong (no item, client or settings, or a NULL layout) and an ID of 0 both
		// give null.
		return layoutID > 0 ? new LabelLayout(layoutID) : null;
	}

	@Override
	public boolean getCustomerPrintStickerAtPackingStation(long customerID) throws ServerArchipelException {
		// The flag is tested in SQL, so a customer without settings and a customer with N both
		// give false.
		return queryLong("select 1 from CUSTOMERRESIDENTIALSETTINGS where CUSTOMER_ID = ? and PRINTSTICKERATPACKINGSTATION = 'Y'", customerID) == 1;
	}

	@Override
	public boolean isResidentialCustomer(long customerID) throws ServerArchipelException {
		// True exactly when the customer has a settings row.
		return queryLong("select 1 from CUSTOMERRESIDENTIALSETTINGS where CUSTOMER_ID = ?", customerID) == 1;
	}

	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try {
			// Same select list as LOAD, so readSettings reads the same positions, including the
			// plant in column 18.
			String sql = "select CRS.CUSTOMER_ID, CRS." + COLUMNS.replace(", ", ", CRS.") + ", LP.PLANT_ID from CUSTOMERRESIDENTIALSETTINGS CRS "
					+ "left outer join LABELPRINTER LP on LP.LABELPRINTER_ID = CRS.LABELPRINTER_ID";
			// An empty or blank condition leaves the query unfiltered and skips binding, since
			// there are no placeholders to fill.
			String where = sc == null ? null : getSQLWhere(sc);
			if (where != null && where.trim().length() > 0) {
				sql = sql + " where " + where;
			}
			stmt = Transaction.getConnection().prepareStatement(sql + " order by CRS.CUSTOMER_ID");
			if (where != null && where.trim().length() > 0) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The ID is read from column 1 here because no object exists yet; readSettings
				// reads the rest.
				CustomerResidentialSettings obj = new CustomerResidentialSettings(rs.getLong(1));
				readSettings(rs, obj);
				list.add(obj);
			}
		} catch (Exception e) {
			// If the handler returns, the settings read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** Conditions name the columns of the table (e.g. CLIENT_ID). */
	@Override
	public String getDBColumnByProperty(String property) {
		return property;
	}
}
