package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the special charges agreed with a customer (table CUSTOMERSPECIALCHARGE,
 * keyed by customer and special charge). The charge itself (code, frequency, percentages, fixed
 * amount) comes from SPECIALCHARGE; the customer row may carry its own minimum and maximum amounts
 * and invoice amounts, which take the place of the charge's defaults. An amount set nowhere is
 * -999 (minimum/maximum with hasMinim/hasMaxim false, invoice amounts), as the invoice generators
 * expect.
 */
@Repository
public class PDCustomerSpecialCharge extends PDPOChild<CustomerSpecialCharge> implements IPDCustomerSpecialCharge {

	/** Latest customer price of the charge that has started (the highest start date up to today). */
	private static final String LATEST_PRICE = "from CUSTOMERSPECIALCHARGEPRICE p where p.CUSTOMER_ID = csc.CUSTOMER_ID and p.SPECIALCHARGE_ID = csc.SPECIALCHARGE_ID "
			+ "and p.STARTDATE = (select max(p2.STARTDATE) from CUSTOMERSPECIALCHARGEPRICE p2 where p2.CUSTOMER_ID = p.CUSTOMER_ID "
			+ "and p2.SPECIALCHARGE_ID = p.SPECIALCHARGE_ID and p2.STARTDATE <= sysdate)";

	/** Charge columns, the customer's own and the default min/max columns, then the latest customer price. */
	private static final String SELECT = "select csc.SPECIALCHARGE_ID, csc.CUSTOMER_ID, csc.BUSINESSUNIT_ID, csc.TAXGROUP_ID, "
			+ "sc.CODE, sc.FREQUENCY, sc.INCLUDININVOICEMINIMUM, sc.STARTDATE, sc.NEWPERCENTAGE, sc.OLDPERCENTAGE, sc.NEWAMOUNT, "
			+ "sc.OLDAMOUNT, sc.FIXEDAMOUNT, sc.TURNOVERGROUP_ID, csc.SYSTEMUSER_ID, csc.TIMESTAMP, "
			+ "csc.MINIMUMAMOUNT, csc.MAXIMUMAMOUNT, sc.MINIMUMAMOUNT, sc.MAXIMUMAMOUNT, "
			+ "csc.MININVOICEAMOUNT, csc.MAXINVOICEAMOUNT, sc.MININVOICEAMOUNT, sc.MAXINVOICEAMOUNT, "
			+ "(select max(p.PRICE) " + LATEST_PRICE + "), (select max(p.PERCENTAGE) " + LATEST_PRICE + ") "
			+ "from CUSTOMERSPECIALCHARGE csc, SPECIALCHARGE sc where csc.SPECIALCHARGE_ID = sc.SPECIALCHARGE_ID ";

	/** Keeps the charges with a minimum or a maximum amount (the customer's own or the charge's). */
	private static final String WITH_MIN_MAX = " and (coalesce(csc.MINIMUMAMOUNT, sc.MINIMUMAMOUNT) is not null "
			+ "or coalesce(csc.MAXIMUMAMOUNT, sc.MAXIMUMAMOUNT) is not null)";

	/** Value of an amount that is set neither for the customer nor for the charge. */
	private static final double NOT_SET = -999.0;

	/**
	 * The insert binds customer, charge, business unit, tax group, the four amounts, user and
	 * timestamp. The update binds the same values without the key, then customer and charge.
	 */
	public PDCustomerSpecialCharge() {
		super("insert into CUSTOMERSPECIALCHARGE (CUSTOMER_ID, SPECIALCHARGE_ID, BUSINESSUNIT_ID, TAXGROUP_ID, MINIMUMAMOUNT, MAXIMUMAMOUNT, "
				+ "MININVOICEAMOUNT, MAXINVOICEAMOUNT, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				"update CUSTOMERSPECIALCHARGE set BUSINESSUNIT_ID = ?, TAXGROUP_ID = ?, MINIMUMAMOUNT = ?, MAXIMUMAMOUNT = ?, MININVOICEAMOUNT = ?, "
				+ "MAXINVOICEAMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ? and SPECIALCHARGE_ID = ?",
				"delete from CUSTOMERSPECIALCHARGE where CUSTOMER_ID = ? and SPECIALCHARGE_ID = ?");
		TABLENAME = "CUSTOMERSPECIALCHARGE";
		// The conditions are appended to SELECT's where clause, so they start with "and".
		LOAD = SELECT + "and csc.CUSTOMER_ID = ? and csc.SPECIALCHARGE_ID = ?";
		REMOVE_ALL = "delete from CUSTOMERSPECIALCHARGE where CUSTOMER_ID = ?";
	}

	@Override
	protected long getParentID(PersistentObject po) {
		CustomerSpecialCharge csc = (CustomerSpecialCharge) po;
		// A charge without a customer has parent 0.
		return csc.getCustomer() != null ? csc.getCustomer().getID() : 0;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po == null ? "" : "Customer special charge " + po.getID();
	}

	/** The amounts the customer row stores: null where the customer has no own value. */
	private static Object[] amounts(CustomerSpecialCharge csc) {
		// Only the customer's own values are written; everything else is NULL, so the charge's
		// defaults apply on reading. A minimum or maximum counts when its flag is set. An invoice
		// amount counts only above 0, so the -999 that read gives for an unset one goes back as
		// NULL.
		return new Object[] { csc.isHasMinim() ? Double.valueOf(csc.getMinimumAmount()) : null,
				csc.isHasMaxim() ? Double.valueOf(csc.getMaximumAmount()) : null,
				csc.getMinInvoiceAmount() > 0 ? Double.valueOf(csc.getMinInvoiceAmount()) : null,
				csc.getMaxInvoiceAmount() > 0 ? Double.valueOf(csc.getMaxInvoiceAmount()) : null };
	}

	private static Long id(PersistentObject po) {
		// A missing reference, or one with id 0 or below, is NULL.
		return po != null && po.getID() > 0 ? Long.valueOf(po.getID()) : null;
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, CustomerSpecialCharge csc, long sysUserID) throws Exception {
		Object[] a = amounts(csc);
		DbUtils.bind(stmt, parentID, csc.getID(), id(csc.getBusinessUnit()), id(csc.getTaxGroup()), a[0], a[1], a[2], a[3], sysUserID,
				new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		// The customer is set after the insert so that getParentID returns the parent the row was
		// written under.
		if (csc.getCustomer() == null) {
			csc.setCustomer(new Customer(parentID));
		}
		return csc.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, CustomerSpecialCharge csc, long sysUserID) throws Exception {
		Object[] a = amounts(csc);
		// The set columns come first, then customer and charge for the where clause.
		DbUtils.bind(stmt, id(csc.getBusinessUnit()), id(csc.getTaxGroup()), a[0], a[1], a[2], a[3], sysUserID,
				new Timestamp(System.currentTimeMillis()), parentID, csc.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	protected void remove(PreparedStatement stmt, long parentID, CustomerSpecialCharge csc) throws SQLException {
		DbUtils.bind(stmt, parentID, csc.getID());
		if (stmt.executeUpdate() < 1) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/**
	 * Reads one row of SELECT: the amounts are the customer's own, else the charge's defaults. With
	 * latestPrice the customer's latest started price (and percentage) takes the place of the
	 * charge's new amount (and percentage).
	 */
	private static CustomerSpecialCharge read(ResultSet rs, boolean latestPrice) throws SQLException {
		// Column positions of SELECT: 1 charge, 2 customer, 3 unit, 4 tax group, 5 to 14 charge
		// columns, 15 and 16 the audit pair, 17 and 18 the customer's minimum and maximum, 19 and
		// 20 the charge's, 21 and 22 the customer's invoice amounts, 23 and 24 the charge's, 25
		// and 26 the latest price and percentage.
		int i = 1;
		CustomerSpecialCharge csc = new CustomerSpecialCharge(rs.getLong(i++));
		csc.setCustomer(new Customer(rs.getLong(i++)));
		long buID = rs.getLong(i++);
		// wasNull is read right after getLong, so a NULL unit is told apart from a unit with id 0.
		csc.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(buID));
		long taxGroupID = rs.getLong(i++);
		csc.setTaxGroup(rs.wasNull() ? null : new TaxGroup(taxGroupID));
		csc.setCode(rs.getString(i++));
		csc.setFrequency(rs.getInt(i++));
		// Any value other than 'Y', null included, is false.
		csc.setIncludeInInvoiceMinimum("Y".equals(rs.getString(i++)));
		csc.setStartDate(rs.getDate(i++));
		csc.setNewPercentage(rs.getDouble(i++));
		csc.setOldPercentage(rs.getDouble(i++));
		csc.setNewAmount(rs.getDouble(i++));
		csc.setOldAmount(rs.getDouble(i++));
		csc.setFixedAmount("Y".equals(rs.getString(i++)));
		long togID = rs.getLong(i++);
		csc.setTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(togID));
		csc.setSystemUserID(rs.getLong(i++));
		csc.setTimestamp(rs.getTimestamp(i++));
		// i is 17 here: the customer's minimum at 17 with its default at 19, the maximum at 18
		// with its default at 20.
		Double min = specificOrDefault(rs, i);
		Double max = specificOrDefault(rs, i + 1);
		csc.setHasMinim(min != null);
		csc.setMinimumAmount(min != null ? min.doubleValue() : NOT_SET);
		csc.setHasMaxim(max != null);
		csc.setMaximumAmount(max != null ? max.doubleValue() : NOT_SET);
		// Skips the four minimum and maximum columns to land on 21.
		i += 4;
		Double minInv = specificOrDefault(rs, i);
		Double maxInv = specificOrDefault(rs, i + 1);
		csc.setMinInvoiceAmount(minInv != null ? minInv.doubleValue() : NOT_SET);
		csc.setMaxInvoiceAmount(maxInv != null ? maxInv.doubleValue() : NOT_SET);
		// Skips the four invoice amount columns to land on 25.
		i += 4;
		// Without latestPrice, columns 25 and 26 are read nowhere. With it, only a price that
		// exists overrides, so a customer without a started price keeps the charge's new amount
		// and percentage.
		if (latestPrice) {
			double price = rs.getDouble(i);
			if (!rs.wasNull()) {
				csc.setNewAmount(price);
			}
			double percentage = rs.getDouble(i + 1);
			if (!rs.wasNull()) {
				csc.setNewPercentage(percentage);
			}
		}
		// Rows come back flagged as existing, so storing them again updates instead of inserting.
		csc.setDbFlag('U');
		return csc;
	}

	/** The customer's value at col when it is set, else the default at col + 2; null when neither is. */
	private static Double specificOrDefault(ResultSet rs, int col) throws SQLException {
		// The customer's value wins whenever it is not NULL, 0 included; only NULL falls back to
		// the column two places on. Worked: customer 0 with default 5 gives 0; customer NULL with
		// default 5 gives 5; both NULL give null, which read turns into -999.
		double v = rs.getDouble(col);
		if (!rs.wasNull()) {
			return v;
		}
		double d = rs.getDouble(col + 2);
		return rs.wasNull() ? null : Double.valueOf(d);
	}

	private ArrayList<CustomerSpecialCharge> query(String where, boolean latestPrice, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerSpecialCharge> al = new ArrayList<CustomerSpecialCharge>();
		try {
			// The where part is appended to SELECT, so it must start with " and ".
			stmt = Transaction.getConnection().prepareStatement(SELECT + where);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next()) {
				al.add(read(rs, latestPrice));
			}
		} catch (Exception e) {
			// When the handler returns instead of throwing, the charges read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	private void execute(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public void load(CustomerSpecialCharge csc) throws ServerArchipelException {
		load(csc, true);
	}

	@Override
	public void load(CustomerSpecialCharge csc, boolean logNoDataFound) throws ServerArchipelException {
		// The plain load finds the charge with or without minimum and maximum and takes the
		// customer's latest started price.
		loadCustomerSpecialCharge(csc, false);
	}

	/**
	 * Fills the charge of the customer the object names (customer and special charge id); byMinMax
	 * only finds it when it has a minimum or a maximum amount. The price is the customer's latest.
	 */
	@Override
	public void loadCustomerSpecialCharge(CustomerSpecialCharge cs, boolean byMinMax) throws ServerArchipelException {
		ArrayList<CustomerSpecialCharge> al = query("and csc.CUSTOMER_ID = ? and csc.SPECIALCHARGE_ID = ?" + (byMinMax ? WITH_MIN_MAX : ""), true,
				getParentID(cs), cs.getID());
		if (al.isEmpty()) {
			// When no row is found, the object keeps its values; the handler decides whether the
			// caller sees an error.
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		CustomerSpecialCharge row = al.get(0);
		cs.setBusinessUnit(row.getBusinessUnit());
		cs.setTaxGroup(row.getTaxGroup());
		cs.setCode(row.getCode());
		cs.setFrequency(row.getFrequency());
		cs.setIncludeInInvoiceMinimum(row.isIncludeInInvoiceMinimum());
		cs.setStartDate(row.getStartDate());
		cs.setNewPercentage(row.getNewPercentage());
		cs.setOldPercentage(row.getOldPercentage());
		cs.setNewAmount(row.getNewAmount());
		cs.setOldAmount(row.getOldAmount());
		cs.setFixedAmount(row.isFixedAmount());
		cs.setTurnoverGroup(row.getTurnoverGroup());
		cs.setHasMinim(row.isHasMinim());
		cs.setMinimumAmount(row.getMinimumAmount());
		cs.setHasMaxim(row.isHasMaxim());
		cs.setMaximumAmount(row.getMaximumAmount());
		cs.setMinInvoiceAmount(row.getMinInvoiceAmount());
		cs.setMaxInvoiceAmount(row.getMaxInvoiceAmount());
		cs.setSystemUserID(row.getSystemUserID());
		cs.setTimestamp(row.getTimestamp());
		// Flagged as existing, like the rows read by query.
		cs.setDbFlag('U');
	}

	@Override
	public ArrayList<CustomerSpecialCharge> loadAll(long customerId) throws ServerArchipelException {
		return loadAll(customerId, false, false, false, false);
	}

	@Override
	public ArrayList loadAll(long customerId, boolean processingInterface) throws ServerArchipelException {
		return loadAll(customerId, processingInterface, false, false, false);
	}

	@Override
	public ArrayList loadAll(long customerId, boolean processingInterface, boolean selectMinMax) throws ServerArchipelException {
		return loadAll(customerId, processingInterface, selectMinMax, false, false);
	}

	@Override
	public ArrayList loadAll(long customerId, boolean processingInterface, boolean selectMinMax, boolean selectMaxVal) throws ServerArchipelException {
		return loadAll(customerId, processingInterface, selectMinMax, selectMaxVal, false);
	}

	/**
	 * The special charges of the customer, by code. processingInterface keeps the charges of the
	 * session's business unit (and those of no business unit); selectMinMax only the charges with a
	 * minimum or a maximum amount; selectMaxVal takes the customer's latest started price as the
	 * charge's amount and percentage; orderByActive puts the charges that have started before the
	 * ones that start later.
	 */
	@Override
	public ArrayList loadAll(long customerId, boolean processingInterface, boolean selectMinMax, boolean selectMaxVal, boolean orderByActive)
			throws ServerArchipelException {
		// Values are added in the order of their placeholders: customer, then unit, then the date
		// the order by uses.
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(customerId);
		StringBuilder where = new StringBuilder("and csc.CUSTOMER_ID = ?");
		// Without a session or a current unit, the unit filter is left out and charges of every
		// unit come back.
		if (processingInterface && getSession() != null && getSession().getCurrentBusinessUnit() != null) {
			where.append(" and (csc.BUSINESSUNIT_ID is null or csc.BUSINESSUNIT_ID = ?)");
			params.add(getSession().getCurrentBusinessUnit().getID());
		}
		if (selectMinMax) {
			where.append(WITH_MIN_MAX);
		}
		// The order by goes into the where text, so nothing may be appended after it. A charge
		// without start date counts as started.
		if (orderByActive) {
			where.append(" order by case when sc.STARTDATE is null or sc.STARTDATE <= ? then 0 else 1 end, sc.CODE");
			params.add(new java.sql.Date(System.currentTimeMillis()));
		} else {
			where.append(" order by sc.CODE");
		}
		return query(where.toString(), selectMaxVal, params.toArray());
	}

	/** Stores the charges by their flags (I/U/D) and returns the customer's charges as stored. */
	@Override
	public ArrayList storeCustomerSpecialCharge(long lngCustomerID, ArrayList lsSCharges) throws ServerArchipelException {
		storeAll(lngCustomerID, lsSCharges);
		// The stored charges are read back with the customer's latest prices.
		return loadAll(lngCustomerID, false, false, true, false);
	}

	/** The customer's charge with the given code; null when the customer does not have it. */
	@Override
	public CustomerSpecialCharge getCustomerSpecialCharge(long customerId, String code) throws ServerArchipelException {
		// With several matches the first row returned is taken; the query sets no order.
		ArrayList<CustomerSpecialCharge> al = query("and csc.CUSTOMER_ID = ? and sc.CODE = ?", true, customerId, code);
		return al.isEmpty() ? null : al.get(0);
	}

	@Override
	public boolean isCustomerSpecialCharge(long customerId, String code) throws ServerArchipelException {
		return getCustomerSpecialCharge(customerId, code) != null;
	}

	/**
	 * The customer's charge with the given code when it has a minimum or a maximum amount (the
	 * customer's own or the charge's default); null otherwise.
	 */
	@Override
	public CustomerSpecialCharge getCustomerSpecialChargeMinMaxSpecificOrDefault(long customerId, String code) throws ServerArchipelException {
		ArrayList<CustomerSpecialCharge> al = query("and csc.CUSTOMER_ID = ? and sc.CODE = ?" + WITH_MIN_MAX, true, customerId, code);
		return al.isEmpty() ? null : al.get(0);
	}

	/** True when one of the customer's charges is charged on the invoice line type. */
	@Override
	public boolean hasSpecialInvoiceLineType(long custID, long invLineTypeID) throws ServerArchipelException {
		return !query("and csc.CUSTOMER_ID = ? and exists (select 1 from INVOICELINETYPECHARGE ilc where ilc.SPECIALCHARGE_ID = csc.SPECIALCHARGE_ID "
				+ "and ilc.INVOICELINETYPE_ID = ?)", false, custID, invLineTypeID).isEmpty();
	}

	@Override
	public ArrayList getCustomerSpecialCharges(long customerId) throws ServerArchipelException {
		return loadAll(customerId, false, false, true, false);
	}

	/**
	 * The customer's charges charged on one of the invoice line types of the comma separated list.
	 */
	@Override
	public ArrayList getCustomerSpecialCharges(long customerId, String strInvLineTypeID) throws ServerArchipelException {
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(customerId);
		StringBuilder in = new StringBuilder();
		// Blank entries are skipped, and every other entry must parse as a number. Worked: "12,
		// 15,,7" gives "?, ?, ?" bound to 12, 15 and 7.
		for (String s : strInvLineTypeID == null ? new String[0] : strInvLineTypeID.split(",")) {
			if (s.trim().length() > 0) {
				in.append(in.length() > 0 ? ", ?" : "?");
				params.add(Long.valueOf(s.trim()));
			}
		}
		// No ids gives an empty list without a query, as "in ()" is not valid SQL.
		if (in.length() == 0) {
			return new ArrayList<CustomerSpecialCharge>();
		}
		return query("and csc.CUSTOMER_ID = ? and exists (select 1 from INVOICELINETYPECHARGE ilc where ilc.SPECIALCHARGE_ID = csc.SPECIALCHARGE_ID "
				+ "and ilc.INVOICELINETYPE_ID in (" + in + ")) order by sc.CODE", true, params.toArray());
	}

	/** Removes one charge of the customer with its prices and turnover group split. */
	@Override
	public void remove(long customerID, long specialChargeID) throws ServerArchipelException {
		// The rows of the same customer and charge in the split and price tables go first, the
		// customer charge row last.
		execute("delete from CUSTOMERSPECIALCHARGETOGDEF where CUSTOMER_ID = ? and SPECIALCHARGE_ID = ?", customerID, specialChargeID);
		execute("delete from CUSTOMERSPECIALCHARGEPRICE where CUSTOMER_ID = ? and SPECIALCHARGE_ID = ?", customerID, specialChargeID);
		execute("delete from CUSTOMERSPECIALCHARGE where CUSTOMER_ID = ? and SPECIALCHARGE_ID = ?", customerID, specialChargeID);
	}

	/**
	 * Removes the customer's charges that are charged on the invoice line type, with their prices
	 * and turnover group split.
	 */
	@Override
	public void removeRecordsAndConnectedCharges(long customerID, long invLineTypeID) throws ServerArchipelException {
		// The whole result is read before any remove runs, so the deletes do not touch an open
		// result set.
		for (Object o : query("and csc.CUSTOMER_ID = ? and exists (select 1 from INVOICELINETYPECHARGE ilc where ilc.SPECIALCHARGE_ID = csc.SPECIALCHARGE_ID "
				+ "and ilc.INVOICELINETYPE_ID = ?)", false, customerID, invLineTypeID)) {
			remove(customerID, ((CustomerSpecialCharge) o).getID());
		}
	}

	/**
	 * Removes the customer's charges that came from the general price list (its special charge
	 * prices), when that price list has ended for the customer.
	 */
	@Override
	public void removeCustomerSpecialChargeForProcessing(long customerID, long generalPriceListID) throws ServerArchipelException {
		for (Object o : query("and csc.CUSTOMER_ID = ? and exists (select 1 from GENERALSPECIALCHARGEPRICE g where g.SPECIALCHARGE_ID = csc.SPECIALCHARGE_ID "
				+ "and g.GENERALPRICELIST_ID = ?)", false, customerID, generalPriceListID)) {
			remove(customerID, ((CustomerSpecialCharge) o).getID());
		}
	}
}
