/*
 * Reads and writes a customer's weighing-category rows, joined to WEIGHINGCATEGORY so that each
 * loaded object also carries the category's code, activity and residential-laundry flag. Every
 * read starts from SELECT, and fill reads its columns by position, so COLUMNS and fill must change
 * together. Lookups add filters to SELECT, mostly the VALID_ON date window, and bind their values
 * in the same order as the placeholders they add. Insert and update share one value list built by
 * values; the id goes first for an insert and last for an update. The invoicing lookups then set
 * the weight price and discount on each row through PricesPDHelper.
 */
package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.customer.Language;
import obvatia.bl.product.Activity;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the weighing categories of a customer (table WEIGHINGCATEGPERCUSTOMER):
 * the laundry weighed per category, how it is invoiced (1 not, 2 on soil weight, 3 on clean
 * weight), the soil percentage, the EAN number of the customer's category and its budget, each
 * valid from DATEACTIVE to DATEINACTIVE. The business units come from the customer's activities
 * (CUSTOMERACTIVITIES) for the category's activity.
 */
@Repository
public class PDWeighingCategoryPerCustomer extends PersistenceDelegate<WeighingCategoryPerCustomer> implements IPDWeighingCategoryPerCustomer {

	/** Price type of the weight prices. */
	private static final int WEIGHT_PRICE = 5;

	/**
	 * Fifteen columns: twelve from the customer row (wcpc), then three from the category (wc).
	 * fill reads them in exactly this order, so adding or moving a column here means changing fill
	 * too.
	 */
	private static final String COLUMNS = "wcpc.WEIGHINGCATEGPERCUSTOMER_ID, wcpc.CUSTOMER_ID, wcpc.WEIGHINGCATEGORY_ID, wcpc.INVOICEMETHOD, "
			+ "wcpc.SOILPERCENTAGE, wcpc.EANNUMBER, wcpc.BUDGETUSAGE, wcpc.CUSTOMERBUDGETDEFINITION_ID, wcpc.DATEACTIVE, wcpc.DATEINACTIVE, "
			+ "wcpc.SYSTEMUSER_ID, wcpc.TIMESTAMP, wc.CODE, wc.ACTIVITY_ID, wc.RESIDENTIALLAUNDRY";

	/**
	 * The always-true 0=0 lets every filter appended later begin with "and", whether or not other
	 * filters come before it.
	 */
	private static final String SELECT = "select " + COLUMNS + " from WEIGHINGCATEGPERCUSTOMER wcpc "
			+ "join WEIGHINGCATEGORY wc on wc.WEIGHINGCATEGORY_ID = wcpc.WEIGHINGCATEGORY_ID where 0=0 ";

	/**
	 * Both placeholders take the same date, and a null bound counts as open-ended. Both ends are
	 * inclusive: a row active 1 March to 31 March matches on 1 March and on 31 March but not on 1
	 * April.
	 */
	private static final String VALID_ON = "and (wcpc.DATEACTIVE is null or wcpc.DATEACTIVE <= ?) and (wcpc.DATEINACTIVE is null or wcpc.DATEINACTIVE >= ?) ";

	/**
	 * Sorted by category code, then by start date. getResidentialWeighingCategory takes the first
	 * row in this order.
	 */
	private static final String ORDER = "order by wc.CODE, wcpc.DATEACTIVE";

	public PDWeighingCategoryPerCustomer() {
		// Sets the SQL strings that the PersistenceDelegate base class uses for load, create,
		// store and remove.
		TABLENAME = "WEIGHINGCATEGPERCUSTOMER";
		TABLENAME_ID = "WEIGHINGCATEGPERCUSTOMER_ID";
		// Lists twelve columns: the id first, then the eleven in the order that values() returns
		// them, which is how create binds them.
		CREATE = "insert into WEIGHINGCATEGPERCUSTOMER (WEIGHINGCATEGPERCUSTOMER_ID, CUSTOMER_ID, WEIGHINGCATEGORY_ID, INVOICEMETHOD, SOILPERCENTAGE, "
				+ "EANNUMBER, BUDGETUSAGE, CUSTOMERBUDGETDEFINITION_ID, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(12) + ")";
		// The set list follows values() order, and the id comes last for the where clause, which
		// is how store binds them.
		STORE = "update WEIGHINGCATEGPERCUSTOMER set CUSTOMER_ID = ?, WEIGHINGCATEGORY_ID = ?, INVOICEMETHOD = ?, SOILPERCENTAGE = ?, EANNUMBER = ?, "
				+ "BUDGETUSAGE = ?, CUSTOMERBUDGETDEFINITION_ID = ?, DATEACTIVE = ?, DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where WEIGHINGCATEGPERCUSTOMER_ID = ?";
		// Built on SELECT so that loadInfo can map the row with fill. Its one extra placeholder is
		// the row id.
		LOAD = SELECT + "and wcpc.WEIGHINGCATEGPERCUSTOMER_ID = ?";
		REMOVE = "delete from WEIGHINGCATEGPERCUSTOMER where WEIGHINGCATEGPERCUSTOMER_ID = ?";
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Matching ignores case, and several aliases map to the same column. Any property not
		// listed here throws IllegalArgumentException.
		String p = property.toLowerCase();
		if (p.equals("id") || p.equals("weighingcategpercustomer_id")) {
			return "wcpc.WEIGHINGCATEGPERCUSTOMER_ID";
		}
		if (p.equals("customer") || p.equals("customer_id") || p.equals("customerid")) {
			return "wcpc.CUSTOMER_ID";
		}
		if (p.equals("weighingcategory") || p.equals("weighingcategory_id")) {
			return "wcpc.WEIGHINGCATEGORY_ID";
		}
		if (p.equals("invoicemethod")) {
			return "wcpc.INVOICEMETHOD";
		}
		if (p.equals("dateactive")) {
			return "wcpc.DATEACTIVE";
		}
		if (p.equals("dateinactive")) {
			return "wcpc.DATEINACTIVE";
		}
		// Maps to the joined alias wc, so this property only works in queries that join
		// WEIGHINGCATEGORY as wc, as SELECT does.
		if (p.equals("code")) {
			return "wc.CODE";
		}
		throw new IllegalArgumentException("Wrong property : " + property + " in PDWeighingCategoryPerCustomer");
	}

	/**
	 * Returns null for a missing reference or an id of 0 or less, so an unset reference is written
	 * as NULL rather than as 0.
	 */
	private static Long id(obvatia.bl.PersistentObject po) {
		return po != null && po.getID() > 0 ? Long.valueOf(po.getID()) : null;
	}

	private static void fill(ResultSet rs, WeighingCategoryPerCustomer wcpc) throws SQLException {
		int i = 1;
		wcpc.setID(rs.getLong(i++));
		wcpc.setCustomer(new Customer(rs.getLong(i++)));
		WeighingCategory wc = new WeighingCategory(rs.getLong(i++));
		wcpc.setInvoiceMethod(rs.getInt(i++));
		wcpc.setSoilPercentage(rs.getDouble(i++));
		wcpc.setEANNumber(rs.getLong(i++));
		wcpc.setBudgetUsage(rs.getInt(i++));
		// wasNull must be checked right after getLong, because getLong returns 0 for SQL NULL. A
		// NULL budget id gives a null definition, not one with id 0.
		long budgetID = rs.getLong(i++);
		wcpc.setCustomerBudgetDef(rs.wasNull() ? null : new CustomerBudgetDefinition(budgetID));
		wcpc.setDateActive(rs.getDate(i++));
		wcpc.setDateInactive(rs.getDate(i++));
		// A NULL SYSTEMUSER_ID reads as 0.
		wcpc.setSystemUserID(rs.getLong(i++));
		wcpc.setTimestamp(rs.getTimestamp(i++));
		wc.setCode(rs.getString(i++));
		long activityID = rs.getLong(i++);
		// The activity is set only when ACTIVITY_ID is not NULL, so a category without an activity
		// has whatever the WeighingCategory constructor leaves there.
		if (!rs.wasNull()) {
			wc.setActivity(new Activity(activityID));
		}
		// Only the exact string "Y" gives true; NULL or any other value gives false.
		wc.setResidentialLaundry("Y".equals(rs.getString(i++)));
		wcpc.setWeighingCategory(wc);
	}

	/**
	 * Binds params in placeholder order and maps each row with fill. Any exception goes to
	 * ExceptionHandlerServer.handle, and the finally block closes the result set and statement
	 * either way.
	 */
	private ArrayList<WeighingCategoryPerCustomer> query(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WeighingCategoryPerCustomer> al = new ArrayList<WeighingCategoryPerCustomer>();
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next()) {
				WeighingCategoryPerCustomer wcpc = new WeighingCategoryPerCustomer();
				fill(rs, wcpc);
				al.add(wcpc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WeighingCategoryPerCustomer wcpc) throws Exception {
		ResultSet rs = null;
		try {
			DbUtils.bind(stmt, wcpc.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			fill(rs, wcpc);
		} finally {
			// Only the result set is closed here; the statement belongs to the caller.
			DbUtils.close(rs);
		}
	}

	/**
	 * Returns eleven values in the column order of STORE's set list and of CREATE after the id. An
	 * EAN of 0 or less is written as NULL. The timestamp is always the current time, not the
	 * object's own timestamp.
	 */
	private static Object[] values(WeighingCategoryPerCustomer wcpc, long sysUserID) {
		return new Object[] { id(wcpc.getCustomer()), id(wcpc.getWeighingCategory()), wcpc.getInvoiceMethod(), wcpc.getSoilPercentage(),
				wcpc.getEANNumber() > 0 ? Long.valueOf(wcpc.getEANNumber()) : null, wcpc.getBudgetUsage(), id(wcpc.getCustomerBudgetDef()),
				wcpc.getDateActive(), wcpc.getDateInactive(), sysUserID, new Timestamp(System.currentTimeMillis()) };
	}

	@Override
	public long create(PreparedStatement stmt, WeighingCategoryPerCustomer wcpc, long sysUserID) throws Exception {
		// The new id comes from getTableNextID before the insert. It is set on the object only
		// after executeUpdate returns.
		long id = getTableNextID(Transaction.getConnection(), "WEIGHINGCATEGPERCUSTOMER");
		Object[] v = values(wcpc, sysUserID);
		// Builds a twelve-element array with the id at index 0 and the eleven values after it,
		// matching CREATE.
		Object[] all = new Object[v.length + 1];
		all[0] = id;
		System.arraycopy(v, 0, all, 1, v.length);
		DbUtils.bind(stmt, all);
		stmt.executeUpdate();
		wcpc.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WeighingCategoryPerCustomer wcpc, long sysUserID) throws Exception {
		Object[] v = values(wcpc, sysUserID);
		Object[] all = new Object[v.length + 1];
		// The id is appended last to fill the where placeholder of STORE.
		System.arraycopy(v, 0, all, 0, v.length);
		all[v.length] = wcpc.getID();
		DbUtils.bind(stmt, all);
		// Zero updated rows means no row has that id, which is reported the same way as in
		// loadInfo.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public ArrayList<WeighingCategoryPerCustomer> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// With null criteria there is no where clause, and every row is returned in ORDER.
		String where = sc == null ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WeighingCategoryPerCustomer> al = new ArrayList<WeighingCategoryPerCustomer>();
		try {
			// The criteria's SQL follows an "and". Its placeholders are bound by doBindVariables
			// only when a where clause exists.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : "and " + where + " ") + ORDER);
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				WeighingCategoryPerCustomer wcpc = new WeighingCategoryPerCustomer();
				fill(rs, wcpc);
				al.add(wcpc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	// ------------------------------------------------------------------ per business unit

	/**
	 * The customer's weighing categories whose activity the customer has processed by the process
	 * business unit (when given), invoiced by the invoice business unit (when given and checked) and
	 * processed internally by the internal processing business unit (when given and checked). Called
	 * for a weighing ticket, only the categories valid today.
	 */
	@Override
	public ArrayList getCollectionByBU(long customerId, long processBUId, long invoiceBUId, long internalProcessingBUId,
			boolean callFromWeighingTicketTS, boolean checkInternalBU, boolean checkInvoiceBU) throws ServerArchipelException {
		// params collects the values in the same order as the placeholders added to sql.
		StringBuilder sql = new StringBuilder(SELECT + "and wcpc.CUSTOMER_ID = ? ");
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(customerId);
		// The business-unit conditions are collected apart from sql so that the exists subquery is
		// added only when at least one of them applies. For example, processBUId 7 with both
		// checks false gives an exists on process unit 7 alone. If every id is 0 or less or
		// unchecked, activities don't restrict the result.
		StringBuilder activity = new StringBuilder();
		if (processBUId > 0) {
			activity.append("and ca.PROCESSBUSINESSUNIT_ID = ? ");
			params.add(processBUId);
		}
		// The invoice-unit filter needs both the flag and a positive id, and likewise the
		// internal-unit filter below.
		if (checkInvoiceBU && invoiceBUId > 0) {
			activity.append("and ca.INVOICEBUSINESSUNIT_ID = ? ");
			params.add(invoiceBUId);
		}
		if (checkInternalBU && internalProcessingBUId > 0) {
			activity.append("and ca.INTERNALPROCESSINGBU_ID = ? ");
			params.add(internalProcessingBUId);
		}
		if (activity.length() > 0) {
			sql.append("and exists (select 1 from CUSTOMERACTIVITIES ca where ca.CUSTOMER_ID = wcpc.CUSTOMER_ID and ca.ACTIVITY_ID = wc.ACTIVITY_ID ")
					.append(activity).append(") ");
		}
		// Today's truncated date is bound to both VALID_ON placeholders.
		if (callFromWeighingTicketTS) {
			Date today = ABSUtil.getTruncSysdate();
			sql.append(VALID_ON);
			params.add(today);
			params.add(today);
		}
		sql.append(ORDER);
		return query(sql.toString(), params.toArray());
	}

	@Override
	public ArrayList getCollectionByBU(long customerId, long processBUId, long invoiceBUId) throws ServerArchipelException {
		// checkInvoiceBU is true here, so the invoice unit filters whenever invoiceBUId is
		// positive. There is no internal-unit filter and no date window.
		return getCollectionByBU(customerId, processBUId, invoiceBUId, -1, false, false, true);
	}

	@Override
	public ArrayList getCollectionByBU(long customerId, long processBUId, long invoiceBUId, boolean callFromWeighingTicketTS, boolean checkInvoiceBU)
			throws ServerArchipelException {
		return getCollectionByBU(customerId, processBUId, invoiceBUId, -1, callFromWeighingTicketTS, false, checkInvoiceBU);
	}

	@Override
	public ArrayList getCollectionByBU(long customerId, long processBUId) throws ServerArchipelException {
		// Filters by the process business unit alone, with no date window.
		return getCollectionByBU(customerId, processBUId, -1, -1, false, false, false);
	}

	@Override
	public ArrayList getCollectionByBU(long customerId, long processBUId, boolean callFromWeighingTicketTS, boolean checkInvoiceBU)
			throws ServerArchipelException {
		// With checkInvoiceBU set, the invoice unit is the session's current business unit.
		// Without the flag, a session or a current unit, it is -1, and the invoice filter is
		// skipped.
		long invoiceBUId = checkInvoiceBU && getSession() != null && getSession().getCurrentBusinessUnit() != null
				? getSession().getCurrentBusinessUnit().getID() : -1;
		return getCollectionByBU(customerId, processBUId, invoiceBUId, -1, callFromWeighingTicketTS, false, checkInvoiceBU);
	}

	// ------------------------------------------------------------------ lookups

	/** True when no other weighing category of the customer has the EAN number. */
	@Override
	public boolean isEANNumberUnique(long customerID, long wcpcID, long eanNumber) throws ServerArchipelException {
		// The row's own id is excluded, so saving a row again with its unchanged EAN still counts
		// as unique. Full rows are fetched only to test whether the list is empty.
		return query(SELECT + "and wcpc.CUSTOMER_ID = ? and wcpc.EANNUMBER = ? and wcpc.WEIGHINGCATEGPERCUSTOMER_ID <> ?", customerID, eanNumber,
				wcpcID).isEmpty();
	}

	/** The customer's line of the weighing category valid on the date; null when there is none. */
	@Override
	public WeighingCategoryPerCustomer getWeighingCategoryPerCustomer(long customerID, long weighingCategoryID, Date date) throws ServerArchipelException {
		// A null date means today, truncated.
		Date d = date != null ? date : ABSUtil.getTruncSysdate();
		// The latest start date comes first, so when several rows are valid on the date, the one
		// that started last is returned.
		ArrayList<WeighingCategoryPerCustomer> al = query(SELECT + "and wcpc.CUSTOMER_ID = ? and wcpc.WEIGHINGCATEGORY_ID = ? " + VALID_ON
				+ "order by wcpc.DATEACTIVE desc", customerID, weighingCategoryID, d, d);
		return al.isEmpty() ? null : al.get(0);
	}

	/**
	 * The customer's weighing categories valid today, by code, for the order form: each with its
	 * code, legacy code and description in the plant's language.
	 */
	@Override
	public ArrayList getAllWeighingCategoriesForASCIIOrderForm(long customerID, long plantLanguageID) throws ServerArchipelException {
		ArrayList<WeighingCategory> categories = new ArrayList<WeighingCategory>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Date today = ABSUtil.getTruncSysdate();
			// The description comes from a correlated subquery: NULL when there is none in that
			// language, and it must return at most one row per category.
			stmt = Transaction.getConnection().prepareStatement("select wc.WEIGHINGCATEGORY_ID, wc.CODE, wc.LEGACYWEIGHINGCATEGORYCODE, (select d.DESCRIPTION from WEIGHINGCATEGORY_DESC d "
					+ "where d.WEIGHINGCATEGORY_ID = wc.WEIGHINGCATEGORY_ID and d.LANGUAGE_ID = ?) from WEIGHINGCATEGPERCUSTOMER wcpc "
					+ "join WEIGHINGCATEGORY wc on wc.WEIGHINGCATEGORY_ID = wcpc.WEIGHINGCATEGORY_ID where wcpc.CUSTOMER_ID = ? " + VALID_ON + "order by wc.CODE");
			// Bind order: the language for the subquery first, then the customer, then the two
			// VALID_ON dates.
			DbUtils.bind(stmt, plantLanguageID, customerID, today, today);
			rs = stmt.executeQuery();
			while (rs.next()) {
				WeighingCategory wc = new WeighingCategory(rs.getLong(1));
				wc.setCode(rs.getString(2));
				wc.setLegacyWeighingCategoryCode(rs.getString(3));
				// A description is added only when one exists in the plant language.
				if (rs.getString(4) != null) {
					wc.addDescription(new DescriptionObject(' ', new Language(plantLanguageID), rs.getString(4)));
				}
				categories.add(wc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return categories;
	}

	/** The customer's weighing categories valid today that are invoiced on clean weight (method 3). */
	@Override
	public List<WeighingCategoryPerCustomer> getWeighingCategoryPerCustomerForWeightClean(long customerId) throws ServerArchipelException {
		Date today = ABSUtil.getTruncSysdate();
		// Invoice method 3, valid today, in ORDER.
		return query(SELECT + "and wcpc.CUSTOMER_ID = ? and wcpc.INVOICEMETHOD = 3 " + VALID_ON + ORDER, customerId, today, today);
	}

	/** The weighing categories of the customer valid today that are invoiced on soil weight (method 2), for exchange carts. */
	@Override
	public List<WeighingCategory> getWeighingCategorySoilForExchangeCart(long customerId) throws ServerArchipelException {
		Date today = ABSUtil.getTruncSysdate();
		List<WeighingCategory> result = new ArrayList<WeighingCategory>();
		// Invoice method 2. Only the joined category is kept, holding just the fields that fill
		// sets: id, code, activity and residential flag.
		for (WeighingCategoryPerCustomer wcpc : query(SELECT + "and wcpc.CUSTOMER_ID = ? and wcpc.INVOICEMETHOD = 2 " + VALID_ON + ORDER, customerId,
				today, today)) {
			result.add(wcpc.getWeighingCategory());
		}
		return result;
	}

	/** The customer's residential laundry weighing category valid on the date; null when there is none. */
	@Override
	public WeighingCategory getResidentialWeighingCategory(long customerID, Date date) throws ServerArchipelException {
		// A null date means today, truncated.
		Date d = date != null ? date : ABSUtil.getTruncSysdate();
		ArrayList<WeighingCategoryPerCustomer> al = query(SELECT + "and wcpc.CUSTOMER_ID = ? and wc.RESIDENTIALLAUNDRY = 'Y' " + VALID_ON + ORDER,
				customerID, d, d);
		// With several residential categories valid, the first by code and start date wins.
		return al.isEmpty() ? null : al.get(0).getWeighingCategory();
	}

	// ------------------------------------------------------------------ invoicing

	/** The customer's weighing categories valid on the invoice date, with their current weight price and discount. */
	@Override
	public ArrayList getWCPCToInvoice(Customer customer, Date invoiceDate) throws ServerArchipelException {
		// customer must not be null. If invoiceDate is null, the date comparisons are never true
		// in SQL, so only rows with both dates NULL match.
		ArrayList<WeighingCategoryPerCustomer> al = query(SELECT + "and wcpc.CUSTOMER_ID = ? " + VALID_ON + ORDER, customer.getID(), invoiceDate,
				invoiceDate);
		return withPrices(al, invoiceDate);
	}

	/**
	 * The customer's weighing categories valid in the period, with their weight price and discount at
	 * its end; with activities given only the categories of those activities.
	 */
	@Override
	public ArrayList getWCPCToInvoice(Customer customer, Date startDate, Date endDate, ArrayList<CustomerActivities> activities)
			throws ServerArchipelException {
		// An overlap test: the row starts on or before endDate and ends on or after startDate. For
		// the period 1 to 31 January, a row from 15 December to 5 January matches, and one
		// starting 1 February does not.
		ArrayList<WeighingCategoryPerCustomer> al = query(SELECT + "and wcpc.CUSTOMER_ID = ? and (wcpc.DATEACTIVE is null or wcpc.DATEACTIVE <= ?) "
				+ "and (wcpc.DATEINACTIVE is null or wcpc.DATEINACTIVE >= ?) " + ORDER, customer.getID(), endDate, startDate);
		// null activities means no filter; an empty list leaves no rows.
		if (activities != null) {
			ArrayList<WeighingCategoryPerCustomer> ofActivities = new ArrayList<WeighingCategoryPerCustomer>();
			for (WeighingCategoryPerCustomer wcpc : al) {
				Activity activity = wcpc.getWeighingCategory().getActivity();
				for (CustomerActivities ca : activities) {
					// Rows whose category has no activity are dropped whenever activities are
					// given.
					if (activity != null && ca.getActivity() != null && ca.getActivity().getID() == activity.getID()) {
						ofActivities.add(wcpc);
						break;
					}
				}
			}
			al = ofActivities;
		}
		// Prices and discounts are those in force on the period's end date.
		return withPrices(al, endDate);
	}

	/**
	 * Fetches the PricesPDHelper bean on each call and sets price type 5's price and discount on
	 * every row in place. It returns the same list it was given.
	 */
	private ArrayList withPrices(ArrayList<WeighingCategoryPerCustomer> al, Date date) throws ServerArchipelException {
		PricesPDHelper prices = Main.getBean(PricesPDHelper.class);
		for (WeighingCategoryPerCustomer wcpc : al) {
			wcpc.setCurrentPrice(WEIGHT_PRICE, prices.findPrice(WEIGHT_PRICE, wcpc, date));
			wcpc.setCurrentDiscount(WEIGHT_PRICE, prices.findDiscount(WEIGHT_PRICE, wcpc, date));
		}
		return al;
	}

	/** The customer's weighing categories that have not ended by the date end on it (the customer ends its contract). */
	@Override
	public void setWeighingCategoryPerCustomerInactive(ProxyCallbackProgressListener proxyPL, Customer customer, Date inactiveDate)
			throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// Only rows still open after the date are changed. With inactiveDate 30 June, a row
			// ending 31 December and an open row both end on 30 June, and a row ending 15 June
			// keeps its date. Only DATEINACTIVE and TIMESTAMP change.
			stmt = Transaction.getConnection().prepareStatement("update WEIGHINGCATEGPERCUSTOMER set DATEINACTIVE = ?, TIMESTAMP = ? where CUSTOMER_ID = ? "
					+ "and (DATEINACTIVE is null or DATEINACTIVE > ?)");
			DbUtils.bind(stmt, inactiveDate, new Timestamp(System.currentTimeMillis()), customer.getID(), inactiveDate);
			int rows = stmt.executeUpdate();
			// The progress listener is optional, and it reports how many rows were updated.
			if (proxyPL != null) {
				proxyPL.setMessage(rows + " weighing categories of customer " + customer.getNumber() + " end on " + inactiveDate);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
