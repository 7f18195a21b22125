/*
 * Maps CUSTOMERBILLINGINFO rows, keyed by the customer's own ID, to CustomerBillingInfo objects
 * and back. COLUMNS is the single list from which the insert, update and select texts are built,
 * so fill and createOrStore must follow its order exactly. Adding a column therefore means
 * changing COLUMNS, the getParams count, fill and createOrStore together. Flags are stored as
 * "Y"/"N" text and references as nullable IDs; a NULL ID is read back as -1 and turned into a null
 * reference. Besides the full load and store, narrow queries and updates touch single columns by
 * customer ID.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.BankInstitution;
import obvatia.bl.billing.CustomerCreditHistory;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.FormLayout;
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
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the billing settings of a customer (table CUSTOMERBILLINGINFO, one row
 * per debtor, keyed by the customer ID). PAYBYCUSTOMER holds the pay-by customer type,
 * PAYBYCUSTOMER_LINK_ID the customer that pays.
 */
@Repository
public class PDCustomerBillingInfo extends PersistenceDelegate<CustomerBillingInfo> implements IPDCustomerBillingInfo {

	/**
	 * These 44 columns, in this order, define every parameter and column index in this class.
	 */
	private static final String COLUMNS = "CUSTOMER_ID, BANKACCOUNT, BANKINSTITUTION_ID, CREDITLIMIT, FINANCECHARGEDAYS, FINANCECHARGEPUTON, "
		+ "IBANNO, PAYBYCUSTOMER_LINK_ID, PAYBYCUSTOMER, PAYMENTTERMS_ID, SENDSTATEMENT, SENDSTATEMENTBYEMAIL, STATEMENTPERCUSTOMER, "
		+ "CONSOLIDATEDINVOICE, CONSOLIDATEDINVOICELAYOUT_ID, GENERATEPAYMENT, PRINTINVOICE, SENDINVOICEBY, STATEMENTCUTOFFDATE, "
		+ "COLLECTIONRESPONSIBLE_ID, CREDITSQUEEZEPERC, DELINQUENTMARKAFTER, DISTRICT, LAUNDRYBANKINSTITUTION_ID, PROFILENUMBER, "
		+ "STATEMENTCOPIES, STATEMENTFLAGCODE, STATEMENTLAYOUT_ID, ATTACHINVOICECOPIES, CONSOLIDATEDREPORTINV, SENDINVOICEBYEMAIL, "
		+ "SENDINVOICEBYFAX, STATEMENTFREQUENCY_ID, CONTACTPERSON_ID, EMAILCONSOLIDATEDINVOICE, INVOICEADDRESS_ID, MERGEPDF, "
		+ "SENDSTATEMENTBYFAX, SPECSTATEMENTHANDLINGPRICE, SENDDIRECTINVOICEBYEMAIL, SENDDIRECTINVOICEBYFAX, FULLPAYMENTONDELIVERY, "
		+ "SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * Prefixes each column with the cbi alias: "CUSTOMER_ID, BANKACCOUNT" becomes
	 * "cbi.CUSTOMER_ID, cbi.BANKACCOUNT".
	 */
	private static final String FIELDS = "cbi." + COLUMNS.replace(", ", ", cbi.");

	public PDCustomerBillingInfo() {
		TABLENAME = "CUSTOMERBILLINGINFO";
		TABLENAME_ID = "CUSTOMER_ID";
		// The 44 placeholders must equal the number of COLUMNS.
		CREATE = "insert into CUSTOMERBILLINGINFO (" + COLUMNS + ") values (" + getParams(44) + ")";
		// Drops the key, then turns each comma into " = ?," and closes the last column with " =
		// ?". For example, "BANKACCOUNT, BANKINSTITUTION_ID" becomes "BANKACCOUNT = ?,
		// BANKINSTITUTION_ID = ?". The result has 43 set parameters and the key as the 44th, and
		// it relies on COLUMNS holding no commas other than separators.
		STORE = "update CUSTOMERBILLINGINFO set " + COLUMNS.substring("CUSTOMER_ID, ".length()).replace(",", " = ?,")
			+ " = ? where CUSTOMER_ID = ?";
		LOAD = "select " + FIELDS + " from CUSTOMERBILLINGINFO cbi where cbi.CUSTOMER_ID = ?";
		REMOVE = "delete from CUSTOMERBILLINGINFO where CUSTOMER_ID = ?";
	}

	/**
	 * "id" and "customer" are matched case-sensitively, while the key column and the other
	 * properties ignore case. Any other name throws IllegalArgumentException.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equalsIgnoreCase("CUSTOMER_ID") || property.equals("id") || property.equals("customer")) {
			return "cbi.CUSTOMER_ID";
		}
		if (property.equalsIgnoreCase("payByCustomer")) {
			return "cbi.PAYBYCUSTOMER_LINK_ID";
		}
		if (property.equalsIgnoreCase("payByCustomerType")) {
			return "cbi.PAYBYCUSTOMER";
		}
		if (property.equalsIgnoreCase("paymentTerms")) {
			return "cbi.PAYMENTTERMS_ID";
		}
		if (property.equalsIgnoreCase("consolidatedInvoice")) {
			return "cbi.CONSOLIDATEDINVOICE";
		}
		if (property.equalsIgnoreCase("sendInvoiceBy")) {
			return "cbi.SENDINVOICEBY";
		}
		if (property.equalsIgnoreCase("printInvoice")) {
			return "cbi.PRINTINVOICE";
		}
		if (property.equalsIgnoreCase("statementFrequency")) {
			return "cbi.STATEMENTFREQUENCY_ID";
		}
		throw new IllegalArgumentException("Wrong property : " + property + " in PDCustomerBillingInfo");
	}

	/**
	 * Only an exact "Y" is true; null, "N" and lowercase "y" all read as false.
	 */
	private static boolean yes(String flag) {
		return "Y".equals(flag);
	}

	private static String yn(boolean flag) {
		return flag ? "Y" : "N";
	}

	/** ID read at index, -1 when the column is null. */
	private static long id(ResultSet rs, int index) throws SQLException {
		long id = rs.getLong(index);
		// getLong gives 0 for SQL NULL, so wasNull separates a NULL from a stored 0. Callers test
		// id > 0, so both give a null reference.
		return rs.wasNull() ? -1L : id;
	}

	/**
	 * Mirrors the read side: a missing reference, or an ID of zero or less, is written as a
	 * NUMERIC null.
	 */
	private static void setID(PreparedStatement stmt, int index, PersistentObject po) throws SQLException {
		if (po == null || po.getID() <= 0) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, po.getID());
		}
	}

	/**
	 * index is the first column to read, and callers pass 1. The reads must follow COLUMNS one by
	 * one. The key read first also becomes the customer reference, since the row is keyed by the
	 * customer.
	 */
	private static void fill(ResultSet rs, CustomerBillingInfo cbi, int index) throws SQLException {
		long id;
		cbi.setID(rs.getLong(index++));
		cbi.setCustomer(new Customer(cbi.getID()));
		cbi.setBankAccount(rs.getString(index++));
		id = id(rs, index++);
		cbi.setBankInstitution(id > 0 ? new BankInstitution(id) : null);
		cbi.setCreditLimit(rs.getDouble(index++));
		cbi.setFinanceChargeDays(rs.getInt(index++));
		cbi.setFinanceChargePutOn(rs.getInt(index++));
		cbi.setIbanno(rs.getString(index++));
		id = id(rs, index++);
		cbi.setPayByCustomer(id > 0 ? new Customer(id) : null);
		cbi.setPayByCustomerType(rs.getInt(index++));
		id = id(rs, index++);
		cbi.setPaymentTerms(id > 0 ? new PaymentTerms(id) : null);
		cbi.setSendStatement(rs.getInt(index++));
		cbi.setSendStatementByEMail(yes(rs.getString(index++)));
		cbi.setStatementPerCustomer(yes(rs.getString(index++)));
		cbi.setConsolidatedInvoice(yes(rs.getString(index++)));
		id = id(rs, index++);
		cbi.setConsolidatedInvoiceLayout(id > 0 ? new FormLayout(id) : null);
		cbi.setGeneratePayment(rs.getInt(index++));
		cbi.setPrintInvoice(rs.getInt(index++));
		cbi.setSendInvoiceBy(rs.getInt(index++));
		cbi.setStatementCutOffDate(rs.getDate(index++));
		id = id(rs, index++);
		cbi.setCollectionResponsible(id > 0 ? new Employee(id) : null);
		cbi.setCreditSqueezePerc(rs.getDouble(index++));
		cbi.setDelinquentMarkAfter(rs.getInt(index++));
		cbi.setDistrict(rs.getInt(index++));
		id = id(rs, index++);
		cbi.setLaundryBankInstitution(id > 0 ? new BankInstitution(id) : null);
		cbi.setProfileNumber(rs.getString(index++));
		cbi.setStatementCopies(rs.getInt(index++));
		cbi.setStatementFlagCode(rs.getInt(index++));
		id = id(rs, index++);
		cbi.setStatementLayout(id > 0 ? new FormLayout(id) : null);
		cbi.setAttachInvoiceCopies(yes(rs.getString(index++)));
		cbi.setConsolidatedReportInv(yes(rs.getString(index++)));
		cbi.setSendInvoiceByEmail(yes(rs.getString(index++)));
		cbi.setSendInvoiceByFax(yes(rs.getString(index++)));
		id = id(rs, index++);
		cbi.setStatementFrequency(id > 0 ? new InvoiceFrequency(id) : null);
		id = id(rs, index++);
		cbi.setContactPerson(id > 0 ? new ContactPerson(id) : null);
		cbi.setEmailConsolidatedInvoice(rs.getInt(index++));
		id = id(rs, index++);
		cbi.setInvoiceAddress(id > 0 ? new Address(id) : null);
		cbi.setMergePDF(yes(rs.getString(index++)));
		cbi.setSendStatementByFax(yes(rs.getString(index++)));
		cbi.setSpecStatementHandlingPrice(yes(rs.getString(index++)));
		cbi.setSendDirectInvoiceByEmail(yes(rs.getString(index++)));
		cbi.setSendDirectInvoiceByFax(yes(rs.getString(index++)));
		cbi.setFullPaymentOnDelivery(yes(rs.getString(index++)));
		cbi.setSystemUserID(rs.getLong(index++));
		cbi.setTimestamp(rs.getTimestamp(index++));
	}

	/**
	 * sc goes straight to getSQLWhere. When no condition results, every billing info is returned,
	 * ordered by customer ID.
	 */
	@Override
	public ArrayList<CustomerBillingInfo> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerBillingInfo> al = new ArrayList<CustomerBillingInfo>();
		try {
			String sql = "select " + FIELDS + " from CUSTOMERBILLINGINFO cbi where 0=0 ";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sql = sql + " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sql + " order by cbi.CUSTOMER_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				CustomerBillingInfo cbi = new CustomerBillingInfo();
				fill(rs, cbi, 1);
				al.add(cbi);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Binds the ID into the LOAD statement and throws NO_DATA_FOUND when the row is missing. Only
	 * the result set is closed.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, CustomerBillingInfo cbi) throws Exception {
		stmt.setLong(1, cbi.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			fill(rs, cbi, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Only makes sure the customer reference is set, from the object's own ID.
	 */
	@Override
	public void loadDetails(CustomerBillingInfo cbi) throws ServerArchipelException {
		// the billing info has no detail rows: its references are loaded by their own delegates
		if (cbi.getCustomer() == null) {
			cbi.setCustomer(new Customer(cbi.getID()));
		}
	}

	/**
	 * One bind sequence serves both statements. For create, parameters 1..44 follow COLUMNS with
	 * the key first. For store, the same 43 fields take indices 1..43 and the key is bound 44th
	 * for the where clause.
	 */
	private long createOrStore(PreparedStatement stmt, CustomerBillingInfo cbi, long sysUserID, boolean create) throws Exception {
		int index = 1;
		if (create) {
			// the key is the customer's own ID
			if (cbi.getID() <= 0 && cbi.getCustomer() != null) {
				cbi.setID(cbi.getCustomer().getID());
			}
			stmt.setLong(index++, cbi.getID());
		}
		stmt.setString(index++, cbi.getBankAccount());
		setID(stmt, index++, cbi.getBankInstitution());
		stmt.setDouble(index++, cbi.getCreditLimit());
		stmt.setInt(index++, cbi.getFinanceChargeDays());
		stmt.setInt(index++, cbi.getFinanceChargePutOn());
		stmt.setString(index++, cbi.getIbanno());
		setID(stmt, index++, cbi.getPayByCustomer());
		stmt.setInt(index++, cbi.getPayByCustomerType());
		setID(stmt, index++, cbi.getPaymentTerms());
		stmt.setInt(index++, cbi.getSendStatement());
		stmt.setString(index++, yn(cbi.isSendStatementByEMail()));
		stmt.setString(index++, yn(cbi.isStatementPerCustomer()));
		stmt.setString(index++, yn(cbi.isConsolidatedInvoice()));
		setID(stmt, index++, cbi.getConsolidatedInvoiceLayout());
		stmt.setInt(index++, cbi.getGeneratePayment());
		stmt.setInt(index++, cbi.getPrintInvoice());
		stmt.setInt(index++, cbi.getSendInvoiceBy());
		stmt.setDate(index++, cbi.getStatementCutOffDate());
		setID(stmt, index++, cbi.getCollectionResponsible());
		stmt.setDouble(index++, cbi.getCreditSqueezePerc());
		stmt.setInt(index++, cbi.getDelinquentMarkAfter());
		stmt.setInt(index++, cbi.getDistrict());
		setID(stmt, index++, cbi.getLaundryBankInstitution());
		stmt.setString(index++, cbi.getProfileNumber());
		stmt.setInt(index++, cbi.getStatementCopies());
		stmt.setInt(index++, cbi.getStatementFlagCode());
		setID(stmt, index++, cbi.getStatementLayout());
		stmt.setString(index++, yn(cbi.isAttachInvoiceCopies()));
		stmt.setString(index++, yn(cbi.isConsolidatedReportInv()));
		stmt.setString(index++, yn(cbi.isSendInvoiceByEmail()));
		stmt.setString(index++, yn(cbi.isSendInvoiceByFax()));
		setID(stmt, index++, cbi.getStatementFrequency());
		setID(stmt, index++, cbi.getContactPerson());
		stmt.setInt(index++, cbi.getEmailConsolidatedInvoice());
		setID(stmt, index++, cbi.getInvoiceAddress());
		stmt.setString(index++, yn(cbi.isMergePDF()));
		stmt.setString(index++, yn(cbi.isSendStatementByFax()));
		stmt.setString(index++, yn(cbi.isSpecStatementHandlingPrice()));
		stmt.setString(index++, yn(cbi.isSendDirectInvoiceByEmail()));
		stmt.setString(index++, yn(cbi.isSendDirectInvoiceByFax()));
		stmt.setString(index++, yn(cbi.isFullPaymentOnDelivery()));
		stmt.setLong(index++, sysUserID);
		// One timestamp is both written and, after success, copied onto the object.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!create) {
			stmt.setLong(index++, cbi.getID());
		}
		// An insert reporting zero rows is not treated as an error. An update of zero rows means
		// the row is gone and throws NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0 && !create) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		// The timestamp is set on the object only once executeUpdate has returned without an
		// exception.
		cbi.setTimestamp(now);
		return cbi.getID();
	}

	@Override
	public long create(PreparedStatement stmt, CustomerBillingInfo cbi, long sysUserID) throws Exception {
		return createOrStore(stmt, cbi, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, CustomerBillingInfo cbi, long sysUserID) throws Exception {
		createOrStore(stmt, cbi, sysUserID, false);
	}

	/**
	 * Payment terms, pay-by customer and pay-by type only; the rest of the object is left as is.
	 */
	@Override
	public void loadMinimalInfo(CustomerBillingInfo cbi) throws ServerArchipelException {
		// When the customer has no row, the object is left unchanged. Errors go to
		// ExceptionHandlerServer.handle.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select PAYMENTTERMS_ID, PAYBYCUSTOMER_LINK_ID, PAYBYCUSTOMER from CUSTOMERBILLINGINFO where CUSTOMER_ID = ?");
			stmt.setLong(1, cbi.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				long id = id(rs, 1);
				cbi.setPaymentTerms(id > 0 ? new PaymentTerms(id) : null);
				id = id(rs, 2);
				cbi.setPayByCustomer(id > 0 ? new Customer(id) : null);
				cbi.setPayByCustomerType(rs.getInt(3));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Binds each value with setObject at positions 1..n and returns the first column of the first
	 * row. It returns null when there is no row, when the value is SQL NULL, or after handle
	 * returns from an error.
	 */
	private Object selectOne(String sql, Object... values) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 1, values[i]);
			}
			rs = stmt.executeQuery();
			return rs.next() ? rs.getObject(1) : null;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public int retrievePayByCustomerType(long debtorID) throws ServerArchipelException {
		// A numeric value is narrowed to int, so a stored 2 gives 2. A missing row or a NULL
		// column gives 0.
		Object type = selectOne("select PAYBYCUSTOMER from CUSTOMERBILLINGINFO where CUSTOMER_ID = ?", Long.valueOf(debtorID));
		return type instanceof Number ? ((Number) type).intValue() : 0;
	}

	/**
	 * Binds in a fixed layout: the new value, the session user's profile ID, the current time,
	 * then the customer ID. A null value is bound as a DATE null. An update that matches no row
	 * passes silently.
	 */
	private void update(String sql, Object value, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(sql);
			if (value == null) {
				stmt.setNull(1, Types.DATE);
			} else {
				stmt.setObject(1, value);
			}
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, customerID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * A null cutOffDate clears the column.
	 */
	@Override
	public void updateStatementCutOffDate(long customerID, Date cutOffDate) throws ServerArchipelException {
		update("update CUSTOMERBILLINGINFO set STATEMENTCUTOFFDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?",
			cutOffDate, customerID);
	}

	@Override
	public void updateFullPaymentOnDelivery(long customerID, boolean fullPaymentOnDelivery) throws ServerArchipelException {
		// The boolean is stored as "Y" or "N", as in createOrStore.
		update("update CUSTOMERBILLINGINFO set FULLPAYMENTONDELIVERY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?",
			yn(fullPaymentOnDelivery), customerID);
	}

	@Override
	public boolean existsCBIForCustomer(long customerID) throws ServerArchipelException {
		// "select 1" yields a non-null value exactly when a row exists for the customer.
		return selectOne("select 1 from CUSTOMERBILLINGINFO where CUSTOMER_ID = ?", Long.valueOf(customerID)) != null;
	}

	/**
	 * The credit history of the debtor (keyed by the debtor's ID), null when the debtor has no
	 * billing info.
	 */
	@Override
	public CustomerCreditHistory getCustomerCreditHistory(long debtorID) throws ServerArchipelException {
		// The history object is built from the debtor ID only when the debtor has a billing info
		// row, which takes one query.
		if (!existsCBIForCustomer(debtorID)) {
			return null;
		}
		return new CustomerCreditHistory(debtorID);
	}
}
