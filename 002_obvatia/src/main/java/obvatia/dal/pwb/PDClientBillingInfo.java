/*
 * Maps ClientBillingInfo objects to CLIENTBILLINGINFO rows keyed by the client's own ID, and lists
 * directly billed clients as debtors for the bookkeeping exports. The constructor builds the
 * insert, load, update, delete and lock SQL from COLUMNS, and the create, store and loadInfo
 * overrides bind and read parameters in exactly that column order through bindValues and
 * readBillingInfo. getDirectlyBilledClients first collects matching client IDs, then loads each
 * Client through pdClient and attaches its billing info with loadDetailsForFibu.
 */
package obvatia.dal.pwb;

import obvatia.bl.billing.BankInstitution;
import obvatia.bl.customer.Customer;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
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
 * Persistence delegate for CLIENTBILLINGINFO, the billing info of a client; the row shares its key
 * (CLIENT_ID) with the client. SENDINVOICETO 0 sends the client's invoices to the customer; any
 * other value bills the client (or its contact person) directly, which makes the client a debtor
 * of its own for the bookkeeping exports.
 */
@Repository
public class PDClientBillingInfo extends PersistenceDelegate<ClientBillingInfo> implements IPDClientBillingInfo {

	/** Columns after CLIENT_ID, in bind and read order. */
	private static final String COLUMNS = "CLIENTINVOICECATEGORY_ID, PAYMENTTYPE, INSURANCEPOLICYNUMBER, INVOICEAPPENDEXCESSAMOUNTS, "
			+ "INSURANCECOMPANY_ID, SENDINVOICETO, DEBTORNR, LABELSFREEOFCHARGE, BANKINSTITUTION_ID, IBANNUMBER, "
			+ "LAUNDRYBANKINSTITUTION_ID, SENDINVOICEBY, BANKACCOUNT, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * Used only by getDirectlyBilledClients to load each debtor client by ID.
	 */
	private IPDClient pdClient;

	public PDClientBillingInfo() {
		// Sixteen placeholders: CLIENT_ID plus the fifteen names in COLUMNS.
		CREATE = "insert into CLIENTBILLINGINFO (CLIENT_ID, " + COLUMNS + ") values (" + getParams(16) + ")";
		LOAD = "select CLIENT_ID, " + COLUMNS + " from CLIENTBILLINGINFO where CLIENT_ID = ?";
		// Each comma of COLUMNS becomes " = ?," and the last name gets " = ?", so "A, B" turns
		// into "A = ?, B = ? where CLIENT_ID = ?"; this holds only while COLUMNS contains no other
		// commas.
		STORE = "update CLIENTBILLINGINFO set " + COLUMNS.replace(",", " = ?,") + " = ? where CLIENT_ID = ?";
		REMOVE = "delete from CLIENTBILLINGINFO where CLIENT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CLIENTBILLINGINFO where CLIENT_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ClientBillingInfo cbi, long sysUserID) throws Exception {
		// No key is generated: the row takes the ID of its client, so the ClientBillingInfo must
		// already carry that ID.
		stmt.setLong(1, cbi.getID());
		bindValues(stmt, cbi, sysUserID, 2);
		stmt.executeUpdate();
		return cbi.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ClientBillingInfo cbi, long sysUserID) throws Exception {
		// bindValues fills slots 1 to 15 and returns 16, the slot of the where-clause CLIENT_ID.
		int col = bindValues(stmt, cbi, sysUserID, 1);
		stmt.setLong(col, cbi.getID());
		// No updated row means the client has no billing row; it is raised as an SQLException
		// carrying the NO_DATA_FOUND code.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/** Binds CLIENTINVOICECATEGORY_ID .. TIMESTAMP from the given index; returns the next free index. */
	private int bindValues(PreparedStatement stmt, ClientBillingInfo cbi, long sysUserID, int col) throws SQLException {
		// A missing reference, either a null object or an ID of 0, is written as SQL NULL through
		// setId.
		setId(stmt, col++, cbi.getInvoiceCategory() != null ? cbi.getInvoiceCategory().getID() : 0);
		stmt.setInt(col++, cbi.getPaymentType());
		stmt.setString(col++, cbi.getInsurancePolicyNumber());
		stmt.setByte(col++, cbi.getInvoiceAppendExcessAmounts());
		setId(stmt, col++, cbi.getInsuranceCompany() != null ? cbi.getInsuranceCompany().getID() : 0);
		stmt.setByte(col++, cbi.getSendInvoiceTo());
		setId(stmt, col++, cbi.getDebtorNr());
		stmt.setInt(col++, cbi.getLabelsFreeOfCharge());
		setId(stmt, col++, cbi.getBankInstitution() != null ? cbi.getBankInstitution().getID() : 0);
		stmt.setString(col++, cbi.getIbanNumber());
		setId(stmt, col++, cbi.getLaundryBankInstitution() != null ? cbi.getLaundryBankInstitution().getID() : 0);
		stmt.setInt(col++, cbi.getSendInvoiceBy());
		stmt.setString(col++, cbi.getBankAccount());
		stmt.setLong(col++, sysUserID);
		// The same timestamp goes into the row and onto the object, so after create or store the
		// object matches what was stored.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		cbi.setTimestamp(now);
		stmt.setTimestamp(col++, now);
		return col;
	}

	private static void setId(PreparedStatement stmt, int col, long id) throws SQLException {
		// IDs of 0 or less become NULL; for example a debtor number of 0 is stored as NULL, which
		// getDirectlyBilledClients then skips through DEBTORNR is not null.
		if (id > 0) {
			stmt.setLong(col, id);
		} else {
			stmt.setNull(col, Types.NUMERIC);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ClientBillingInfo cbi) throws Exception {
		stmt.setLong(1, cbi.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// A missing row is raised as an SQLException with the NO_DATA_FOUND code.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			readBillingInfo(rs, cbi);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the COLUMNS after CLIENT_ID into the billing info. */
	private void readBillingInfo(ResultSet rs, ClientBillingInfo cbi) throws SQLException {
		// Column 1 is CLIENT_ID, which the object already holds as its ID, so reading starts at 2
		// in COLUMNS order.
		int col = 2;
		long id = rs.getLong(col++);
		// wasNull has to follow the getLong of the same column; a NULL gives no category instead
		// of a category with ID 0.
		cbi.setInvoiceCategory(rs.wasNull() ? null : new ClientInvoiceCategory(id));
		cbi.setPaymentType(rs.getInt(col++));
		cbi.setInsurancePolicyNumber(rs.getString(col++));
		cbi.setInvoiceAppendExcessAmounts(rs.getByte(col++));
		id = rs.getLong(col++);
		cbi.setInsuranceCompany(rs.wasNull() ? null : new Customer(id));
		cbi.setSendInvoiceTo(rs.getByte(col++));
		// A NULL debtor number reads back as 0, the value setId turned into NULL on write.
		cbi.setDebtorNr(rs.getLong(col++));
		cbi.setLabelsFreeOfCharge(rs.getInt(col++));
		id = rs.getLong(col++);
		cbi.setBankInstitution(rs.wasNull() ? null : new BankInstitution(id));
		cbi.setIbanNumber(rs.getString(col++));
		id = rs.getLong(col++);
		cbi.setLaundryBankInstitution(rs.wasNull() ? null : new BankInstitution(id));
		cbi.setSendInvoiceBy(rs.getInt(col++));
		cbi.setBankAccount(rs.getString(col++));
		cbi.setSystemUserID(rs.getLong(col++));
		cbi.setTimestamp(rs.getTimestamp(col++));
	}

	/**
	 * The clients billed directly (SENDINVOICETO not 0) that have a debtor number, loaded with
	 * their billing info; a client ID of -1 gives all of them, ordered by debtor number.
	 */
	private ArrayList getDirectlyBilledClients(long clientID, boolean fibu) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		try {
			// For example client ID 42 with fibu true gives "... DEBTORNR is not null and
			// CBI.DEBTORNR > 0 and CBI.CLIENT_ID = ? order by CBI.DEBTORNR" with one bound value;
			// client ID -1 with fibu false binds nothing.
			String sql = "select CBI.CLIENT_ID from CLIENTBILLINGINFO CBI where CBI.SENDINVOICETO <> 0 and CBI.DEBTORNR is not null"
					+ (fibu ? " and CBI.DEBTORNR > 0" : "") + (clientID > -1 ? " and CBI.CLIENT_ID = ?" : "") + " order by CBI.DEBTORNR";
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (clientID > -1) {
				DbUtils.bind(stmt, clientID);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ids.add(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Clients are loaded only after the result set and statement are closed, so no cursor
		// stays open during the per-client loads; an ID for which getClientByID gives null is left
		// out.
		ArrayList clients = new ArrayList();
		for (Long id : ids) {
			Client client = pdClient.getClientByID(id);
			if (client != null) {
				loadDetailsForFibu(client);
				clients.add(client);
			}
		}
		return clients;
	}

	@Override
	public ArrayList getAllDebtorsForBookkeeppingSystem(long clientID) throws ServerArchipelException {
		return getDirectlyBilledClients(clientID, false);
	}

	@Override
	public ArrayList getAllDebtorsForBookkeeppingFibu(long clientID) throws ServerArchipelException {
		// Differs from the bookkeeping-system list only by also requiring DEBTORNR greater than 0.
		return getDirectlyBilledClients(clientID, true);
	}

	@Override
	public boolean isInsuranceCompany(long customerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select 1 from CLIENTBILLINGINFO where INSURANCECOMPANY_ID = ?");
			DbUtils.bind(stmt, customerID);
			rs = stmt.executeQuery();
			// True as soon as one billing row names the customer as insurance company; no row
			// content is read.
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void loadDetailsForFibu(Client client) throws ServerArchipelException {
		// A billing info object with the client's ID is loaded by the base-class load; a missing
		// row surfaces as NoDataFoundException and leaves the client with null billing info
		// instead of failing.
		ClientBillingInfo cbi = new ClientBillingInfo(client.getID());
		try {
			loadInfo(cbi, false);
			client.setBillingInfo(cbi);
		} catch (NoDataFoundException e) {
			client.setBillingInfo(null);
		}
	}

	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try {
			String sql = "select CLIENT_ID, " + COLUMNS + " from CLIENTBILLINGINFO";
			// A null criteria or a blank where text loads every row; variables are bound only when
			// a where clause was added, keeping placeholders and bindings in step.
			String where = sc == null ? null : getSQLWhere(sc);
			if (where != null && where.trim().length() > 0) {
				sql = sql + " where " + where;
			}
			stmt = Transaction.getConnection().prepareStatement(sql + " order by CLIENT_ID");
			if (where != null && where.trim().length() > 0) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ClientBillingInfo obj = new ClientBillingInfo(rs.getLong(1));
				readBillingInfo(rs, obj);
				list.add(obj);
			}
		} catch (Exception e) {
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
