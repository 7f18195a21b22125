package obvatia.dal.customer;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractPriceList;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.PriceUpdates;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.SqlRows;
import obvatia.dal.Transaction;
import obvatia.dto.customer.DTOPriceRatification;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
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
 * Persistence delegate of the price lists of a customer (table PRICELISTPERCUSTOMER): per price type
 * (1 wash, 2 rent, 3 replacement, 4 sales, ..., 9 insurance/easy care, 10 special charges) the
 * general price lists the customer's prices come from, by priority (1 first), each valid from
 * DATEACTIVE to DATEINACTIVE (the maximum date: open). A line without general price list holds the
 * customer's own prices. Lines made for a contract carry its contract price list
 * (CONTRACTPRICELIST_ID). Customers that inherit the price lists of their master account
 * (CUSTOMER.INHERITMAPRICELIST) follow its changes (…OfMA).
 */
@Repository
public class PDPriceListPerCustomer extends PersistenceDelegate<PriceListPerCustomer> implements IPDPriceListPerCustomer {

	/** Price type of the insurance / easy care price lists. */
	private static final int PRICETYPE_EASYCARE = 9;

	/**
	 * fill() reads these columns by position. The two gpl columns must stay last.
	 */
	private static final String COLUMNS = "plc.PRICELISTPERCUSTOMER_ID, plc.CUSTOMER_ID, plc.GENERALPRICELIST_ID, plc.PRICETYPE, plc.PRIORITY, "
			+ "plc.DATEACTIVE, plc.DATEINACTIVE, plc.PRICEINDEXCODE, plc.SYSTEMUSER_ID, plc.TIMESTAMP, gpl.CODE, gpl.DESCRIPTION";

	/**
	 * The left join keeps lines without a general price list; their code and description are null.
	 * "where 0=0 " lets every query append "and ..." conditions. The trailing space is required.
	 */
	private static final String SELECT = "select " + COLUMNS + " from PRICELISTPERCUSTOMER plc "
			+ "left join GENERALPRICELIST gpl on gpl.GENERALPRICELIST_ID = plc.GENERALPRICELIST_ID where 0=0 ";

	/**
	 * This has one placeholder, the date. A null end counts as open, and a line ending on the date
	 * itself still counts.
	 */
	private static final String NOT_ENDED = "and (plc.DATEINACTIVE is null or plc.DATEINACTIVE >= ?) ";

	/**
	 * Both placeholders take the same date, first for the start and then for the end.
	 */
	private static final String VALID_ON = "and plc.DATEACTIVE <= ? and (plc.DATEINACTIVE is null or plc.DATEINACTIVE >= ?) ";

	public PDPriceListPerCustomer() {
		TABLENAME = "PRICELISTPERCUSTOMER";
		TABLENAME_ID = "PRICELISTPERCUSTOMER_ID";
		// CONTRACTPRICELIST_ID and PRICESLOCKEDDATE are not written here. Only the update
		// statements below set them.
		CREATE = "insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY, DATEACTIVE, "
				+ "DATEINACTIVE, PRICEINDEXCODE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(10) + ")";
		STORE = "update PRICELISTPERCUSTOMER set CUSTOMER_ID = ?, GENERALPRICELIST_ID = ?, PRICETYPE = ?, PRIORITY = ?, DATEACTIVE = ?, DATEINACTIVE = ?, "
				+ "PRICEINDEXCODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRICELISTPERCUSTOMER_ID = ?";
		// The id condition is appended to SELECT's "where 0=0 ".
		LOAD = SELECT + "and plc.PRICELISTPERCUSTOMER_ID = ?";
		REMOVE = "delete from PRICELISTPERCUSTOMER where PRICELISTPERCUSTOMER_ID = ?";
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Names are matched case-insensitively.
		String p = property.toLowerCase();
		if (p.equals("id") || p.equals("pricelistpercustomer_id")) {
			return "plc.PRICELISTPERCUSTOMER_ID";
		}
		if (p.equals("customer") || p.equals("customer_id") || p.equals("customerid")) {
			return "plc.CUSTOMER_ID";
		}
		if (p.equals("generalpricelist") || p.equals("generalpricelistid") || p.equals("generalpricelist_id")) {
			return "plc.GENERALPRICELIST_ID";
		}
		if (p.equals("pricetype")) {
			return "plc.PRICETYPE";
		}
		if (p.equals("priority")) {
			return "plc.PRIORITY";
		}
		if (p.equals("dateactive")) {
			return "plc.DATEACTIVE";
		}
		if (p.equals("dateinactive")) {
			return "plc.DATEINACTIVE";
		}
		if (p.equals("priceindexcode")) {
			return "plc.PRICEINDEXCODE";
		}
		// The contract price list can be used in criteria, but it is not among the selected
		// columns, so fill() never reads it.
		if (p.equals("contractpricelist") || p.equals("contractpricelistid") || p.equals("contractpricelist_id")) {
			return "plc.CONTRACTPRICELIST_ID";
		}
		// "code" filters on the general price list's code. This only works in queries built on
		// SELECT, which has the gpl alias.
		if (p.equals("code")) {
			return "gpl.CODE";
		}
		throw new IllegalArgumentException("Wrong property : " + property + " in PDPriceListPerCustomer");
	}

	private static Date today() {
		return ABSUtil.getTruncSysdate();
	}

	/**
	 * A null object or an id of 0 or less binds as SQL null, not 0.
	 */
	private static Long id(obvatia.bl.PersistentObject po) {
		return po != null && po.getID() > 0 ? Long.valueOf(po.getID()) : null;
	}

	private static void fill(ResultSet rs, PriceListPerCustomer plc) throws SQLException {
		int i = 1;
		plc.setID(rs.getLong(i++));
		plc.setCustomer(new Customer(rs.getLong(i++)));
		long gplID = rs.getLong(i++);
		// Both null and 0 mean no general price list. getLong gives 0 for null, so wasNull is what
		// tells a null column apart.
		plc.setGeneralPriceList(rs.wasNull() || gplID == 0 ? null : new GeneralPriceList(gplID));
		plc.setPriceType(rs.getInt(i++));
		plc.setPriority(rs.getInt(i++));
		plc.setDateActive(rs.getDate(i++));
		plc.setDateInactive(rs.getDate(i++));
		plc.setPriceIndexCode(rs.getString(i++));
		plc.setSystemUserID(rs.getLong(i++));
		plc.setTimestamp(rs.getTimestamp(i++));
		String code = rs.getString(i++);
		String description = rs.getString(i++);
		if (plc.getGeneralPriceList() != null) {
			plc.getGeneralPriceList().setCode(code);
			plc.getGeneralPriceList().setDescription(description);
		}
	}

	private ArrayList<PriceListPerCustomer> query(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PriceListPerCustomer> al = new ArrayList<PriceListPerCustomer>();
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next()) {
				PriceListPerCustomer plc = new PriceListPerCustomer();
				fill(rs, plc);
				al.add(plc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	private long number(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			// count(*) always returns a row. A query with no row gives 0.
			return rs.next() ? rs.getLong(1) : 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	private ArrayList<Long> numbers(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> al = new ArrayList<Long>();
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next()) {
				al.add(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	private int update(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			return stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(stmt);
		}
	}

	private static PriceListPerCustomer first(ArrayList<PriceListPerCustomer> al) {
		return al.isEmpty() ? null : al.get(0);
	}

	// ------------------------------------------------------------------ load, create, store

	@Override
	public void loadInfo(PreparedStatement stmt, PriceListPerCustomer plc) throws Exception {
		ResultSet rs = null;
		try {
			DbUtils.bind(stmt, plc.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			fill(rs, plc);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(PreparedStatement stmt, PriceListPerCustomer plc, long sysUserID) throws Exception {
		// The id comes from a database sequence, not from the table's next id as in the other
		// delegates.
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_PRICELISTPERCUSTOMER");
		// A missing start date becomes today, and a missing end date becomes the maximum date,
		// which makes the line open-ended. store() binds both dates as given, so it can write
		// nulls.
		DbUtils.bind(stmt, id, id(plc.getCustomer()), id(plc.getGeneralPriceList()), plc.getPriceType(), plc.getPriority(),
				plc.getDateActive() != null ? plc.getDateActive() : today(), plc.getDateInactive() != null ? plc.getDateInactive() : ABSUtil.getABSMaxDate(),
				plc.getPriceIndexCode(), sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		plc.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PriceListPerCustomer plc, long sysUserID) throws Exception {
		DbUtils.bind(stmt, id(plc.getCustomer()), id(plc.getGeneralPriceList()), plc.getPriceType(), plc.getPriority(), plc.getDateActive(),
				plc.getDateInactive(), plc.getPriceIndexCode(), sysUserID, new Timestamp(System.currentTimeMillis()), plc.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc, false);
	}

	/** The lines matching the criteria (only those not ended with isActive), by price type and priority. */
	@Override
	public ArrayList getCollection(SelectionCriteria sc, boolean isActive) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PriceListPerCustomer> al = new ArrayList<PriceListPerCustomer>();
		try {
			// The criteria come before NOT_ENDED, so the date placeholder follows all the criteria
			// placeholders.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : "and " + where + " ") + (isActive ? NOT_ENDED : "")
					+ "order by plc.CUSTOMER_ID, plc.PRICETYPE, plc.PRIORITY, plc.DATEACTIVE");
			int next = 1;
			if (where != null) {
				doBindVariables(stmt, sc);
				// The date's index is the number of '?' in the where clause plus one. For example,
				// "plc.CUSTOMER_ID = ? and plc.PRICETYPE = ?" puts the date at 3.
				next = countParams(where) + 1;
			}
			if (isActive) {
				stmt.setDate(next, today());
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				PriceListPerCustomer plc = new PriceListPerCustomer();
				fill(rs, plc);
				al.add(plc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Every '?' counts, including one inside a quoted literal.
	 */
	private static int countParams(String sql) {
		int n = 0;
		for (int i = 0; i < sql.length(); i++) {
			if (sql.charAt(i) == '?') {
				n++;
			}
		}
		return n;
	}

	// ------------------------------------------------------------------ questions

	/** True when the customer has a line of the price type without general price list (its own prices). */
	@Override
	public boolean existsCustomerSpecificPrice(long customerId, int priceType) throws ServerArchipelException {
		// Both a null and a 0 general price list count as the customer's own prices, as in fill().
		return number("select count(*) from PRICELISTPERCUSTOMER where CUSTOMER_ID = ? and PRICETYPE = ? and coalesce(GENERALPRICELIST_ID, 0) = 0",
				customerId, priceType) > 0;
	}

	@Override
	public boolean existsCustAndPriceTypeAndPriorityCombination(long customerId, int priceType, int priority) throws ServerArchipelException {
		return number("select count(*) from PRICELISTPERCUSTOMER where CUSTOMER_ID = ? and PRICETYPE = ? and PRIORITY = ?", customerId, priceType,
				priority) > 0;
	}

	@Override
	public boolean existsCustAndPriceTypeAndPriceListCodeCombination(long customerId, int priceType, long generalPriceListId)
			throws ServerArchipelException {
		return number("select count(*) from PRICELISTPERCUSTOMER where CUSTOMER_ID = ? and PRICETYPE = ? and GENERALPRICELIST_ID = ?", customerId,
				priceType, generalPriceListId) > 0;
	}

	@Override
	public boolean existsCustAndPriceType(long customerId, int priceType) throws ServerArchipelException {
		return number("select count(*) from PRICELISTPERCUSTOMER where CUSTOMER_ID = ? and PRICETYPE = ?", customerId, priceType) > 0;
	}

	/** True when the customer has a line of the price type that has not ended. */
	@Override
	public boolean customerHasPriceList(Customer customer, long priceType) throws ServerArchipelException {
		// customer must not be null.
		return number("select count(*) from PRICELISTPERCUSTOMER plc where plc.CUSTOMER_ID = ? and plc.PRICETYPE = ? " + NOT_ENDED, customer.getID(),
				priceType, today()) > 0;
	}

	/** True when a customer has a line of the general price list and price type. */
	@Override
	public boolean isPriceListInUseByCustomers(long generalPriceListId, int priceType) throws ServerArchipelException {
		return number("select count(*) from PRICELISTPERCUSTOMER where GENERALPRICELIST_ID = ? and PRICETYPE = ?", generalPriceListId, priceType) > 0;
	}

	/**
	 * True when the product (with the size and finishing method, when given) has a general wash or
	 * rent price in a price list the customer uses now.
	 */
	@Override
	public boolean isProductDefinedInPriceListPerCustomer(long customerId, long productId, long sizeId, long finishingMethodId)
			throws ServerArchipelException {
		// This condition appears twice, once for wash and once for rent prices, with five
		// placeholders each. A size or finishing method of 0 or less matches any. The bind order
		// is customer, today twice, then the five values for wash and the five for rent.
		String match = "g.GENERALPRICELIST_ID = plc.GENERALPRICELIST_ID and g.PRODUCT_ID = ? and (? <= 0 or g.SIZEDEFINITION_ID = ?) "
				+ "and (? <= 0 or g.FINISHINGMETHOD_ID = ?)";
		Date today = today();
		return number("select count(*) from PRICELISTPERCUSTOMER plc where plc.CUSTOMER_ID = ? " + VALID_ON
				+ "and (exists (select 1 from GENERALWASHPRICE g where " + match + ") or exists (select 1 from GENERALRENTPRICE g where " + match + "))",
				customerId, today, today, productId, sizeId, sizeId, finishingMethodId, finishingMethodId, productId, sizeId, sizeId, finishingMethodId,
				finishingMethodId) > 0;
	}

	/**
	 * Access when the general price list is given to the user group, as the price list screens
	 * filter by user group (PDGeneralPriceList, PricesPDHelper): a list given to no group is not
	 * open to any group.
	 */
	@Override
	public boolean hasAccessForUserGroup(long generalPriceListId, long userGroupId) throws ServerArchipelException {
		// No PRICELISTUSERGROUP row gives false.
		return number("select count(*) from PRICELISTUSERGROUP where GENERALPRICELIST_ID = ? and USERGROUP_ID = ?", generalPriceListId,
				userGroupId) > 0;
	}

	// ------------------------------------------------------------------ priorities

	/** The lowest priority from 1 that the customer does not use for the price type (among the lines not ended with isActive). */
	@Override
	public int getFirstPriorityNotUsed(long customerId, int priceType, boolean isActive) throws ServerArchipelException {
		// The loop counts up from 1 to the first gap. Used 1, 2, 4 gives 3; used 1, 2, 3 gives 4;
		// none used gives 1.
		ArrayList<Long> used = isActive
				? numbers("select distinct plc.PRIORITY from PRICELISTPERCUSTOMER plc where plc.CUSTOMER_ID = ? and plc.PRICETYPE = ? " + NOT_ENDED
						+ "order by 1", customerId, priceType, today())
				: numbers("select distinct PRIORITY from PRICELISTPERCUSTOMER where CUSTOMER_ID = ? and PRICETYPE = ? order by 1", customerId, priceType);
		int priority = 1;
		while (used.contains(Long.valueOf(priority))) {
			priority++;
		}
		return priority;
	}

	/** The lowest priority the customer uses for the price type from the given one on; the given one when none is used. */
	@Override
	public short getMinPriorityForCustomerAndPriceType(long customerId, short priceTypeId, short priority) throws ServerArchipelException {
		// coalesce returns the given priority when no line has that priority or a higher one. For
		// example, with 2 and 5 used, priority 3 gives 5 and priority 6 gives 6.
		long min = number("select coalesce(min(PRIORITY), ?) from PRICELISTPERCUSTOMER where CUSTOMER_ID = ? and PRICETYPE = ? and PRIORITY >= ?",
				priority, customerId, priceTypeId, priority);
		return (short) min;
	}

	/**
	 * The priority when the customer does not use it for the price type among its lines not ended
	 * (status 1) or all its lines (other status), else the first one after it that is free.
	 */
	@Override
	public short getAvailablePriorityForCustomerAndPriceType(long customerId, short priceTypeId, short priority, int priceListPerCustomerStatus)
			throws ServerArchipelException {
		ArrayList<Long> used = priceListPerCustomerStatus == 1
				? numbers("select distinct plc.PRIORITY from PRICELISTPERCUSTOMER plc where plc.CUSTOMER_ID = ? and plc.PRICETYPE = ? " + NOT_ENDED,
						customerId, priceTypeId, today())
				: numbers("select distinct PRIORITY from PRICELISTPERCUSTOMER where CUSTOMER_ID = ? and PRICETYPE = ?", customerId, priceTypeId);
		// A priority below 1 starts the search at 1. For example, with 1, 2, 3 used, priority 2
		// gives 4.
		short p = priority < 1 ? 1 : priority;
		while (used.contains(Long.valueOf(p))) {
			p++;
		}
		return p;
	}

	/** The price types the general price lists are made for. */
	@Override
	public ArrayList<Integer> getAllPriceTypeAvailable() throws ServerArchipelException {
		ArrayList<Integer> al = new ArrayList<Integer>();
		for (Long l : numbers("select distinct PRICETYPE from GENERALPRICELIST where PRICETYPE is not null order by 1")) {
			al.add(Integer.valueOf(l.intValue()));
		}
		return al;
	}

	// ------------------------------------------------------------------ lookups

	/** The customer's line of the price type and general price list valid on the date; null when none. */
	@Override
	public PriceListPerCustomer getPriceListPerCustomer(long customerId, int priceTypeId, long generalPriceListId, Date date)
			throws ServerArchipelException {
		// A null date means today. When several lines are valid on the date, the one that started
		// last is returned.
		Date d = date != null ? date : today();
		return first(query(SELECT + "and plc.CUSTOMER_ID = ? and plc.PRICETYPE = ? and plc.GENERALPRICELIST_ID = ? " + VALID_ON
				+ "order by plc.DATEACTIVE desc", customerId, priceTypeId, generalPriceListId, d, d));
	}

	/** The lines made for contracts (with a contract price list) that match the criteria. */
	@Override
	public ArrayList getPriceListsPerContractCustomer(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PriceListPerCustomer> al = new ArrayList<PriceListPerCustomer>();
		try {
			// The criteria are appended after the contract filter.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "and plc.CONTRACTPRICELIST_ID is not null " + (where == null ? "" : "and " + where)
					+ " order by plc.PRICETYPE, plc.PRIORITY");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				PriceListPerCustomer plc = new PriceListPerCustomer();
				fill(rs, plc);
				al.add(plc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** The customer's lines made for the contract price list. */
	@Override
	public ArrayList<PriceListPerCustomer> populatePriceListsPerContractTable(long customerId, long contractPriceListId) throws ServerArchipelException {
		return query(SELECT + "and plc.CUSTOMER_ID = ? and plc.CONTRACTPRICELIST_ID = ? order by plc.PRICETYPE, plc.PRIORITY", customerId,
				contractPriceListId);
	}

	/** The customer's lines of the general price list (a contract price list being processed). */
	@Override
	public ArrayList<PriceListPerCustomer> getPriceListPerCustomerForProcessing(long generalPriceListId, long customerId) throws ServerArchipelException {
		return query(SELECT + "and plc.GENERALPRICELIST_ID = ? and plc.CUSTOMER_ID = ? order by plc.DATEACTIVE", generalPriceListId, customerId);
	}

	@Override
	public ArrayList<PriceListPerCustomer> getAllPriceListsPerCustomersForBothExtendedAndTerminatedContract(Contract contract,
			ContractPriceList contractPriceList, ContractCustomer contractCustomer) throws ServerArchipelException {
		return getAllPriceListsPerCustomersForBothExtendedAndTerminatedContract(contract, contractPriceList, contractCustomer, false);
	}

	/**
	 * The contract customer's lines of the contract price list's general price list (with useDBDate
	 * only those that have not ended today).
	 */
	@Override
	public ArrayList<PriceListPerCustomer> getAllPriceListsPerCustomersForBothExtendedAndTerminatedContract(Contract contract,
			ContractPriceList contractPriceList, ContractCustomer contractCustomer, boolean useDBDate) throws ServerArchipelException {
		// A contract price list without a general price list searches for id 0. A null
		// GENERALPRICELIST_ID never equals 0.
		long gplID = contractPriceList.getGeneralPriceList() != null ? contractPriceList.getGeneralPriceList().getID() : 0;
		return useDBDate
				? query(SELECT + "and plc.CUSTOMER_ID = ? and plc.GENERALPRICELIST_ID = ? " + NOT_ENDED + "order by plc.DATEACTIVE",
						contractCustomer.getCustomerID(), gplID, today())
				: query(SELECT + "and plc.CUSTOMER_ID = ? and plc.GENERALPRICELIST_ID = ? order by plc.DATEACTIVE", contractCustomer.getCustomerID(), gplID);
	}

	// ------------------------------------------------------------------ changes

	/**
	 * Links the general price list to the customer for the price type with the priority (the first
	 * free one when it is taken), from today on, open-ended.
	 */
	@Override
	public void addPriceListPerCustomer(Customer customer, long priceType, long priority, long generalPriceListId) throws ServerArchipelException {
		PriceListPerCustomer plc = new PriceListPerCustomer();
		plc.setCustomer(customer);
		plc.setPriceType((int) priceType);
		plc.setGeneralPriceList(new GeneralPriceList(generalPriceListId));
		// When the priority is taken, the first free one is searched over all lines, ended ones
		// included.
		plc.setPriority(existsCustAndPriceTypeAndPriorityCombination(customer.getID(), (int) priceType, (int) priority)
				? getFirstPriorityNotUsed(customer.getID(), (int) priceType, false) : (int) priority);
		plc.setDateActive(today());
		plc.setDateInactive(ABSUtil.getABSMaxDate());
		create(plc);
	}

	/** The lines of the general price list start on the contract price list's new start date. */
	@Override
	public void updatePriceListPerCustomerForContractPriceListStartDate(long generalPriceListId, Date startDate) throws ServerArchipelException {
		// Every customer's lines of the general price list change, of any price type.
		update("update PRICELISTPERCUSTOMER set DATEACTIVE = ?, TIMESTAMP = ? where GENERALPRICELIST_ID = ?", startDate, now(), generalPriceListId);
	}

	private static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	/** A price update gives the line a new price index code and the date its prices are locked until. */
	@Override
	public void updatePriceListPerCustomer(long priceListPerCustomerId, String newPriceIndexCode, Date newLockDate) throws ServerArchipelException {
		// PRICESLOCKEDDATE is written only here.
		update("update PRICELISTPERCUSTOMER set PRICEINDEXCODE = ?, PRICESLOCKEDDATE = ?, TIMESTAMP = ? where PRICELISTPERCUSTOMER_ID = ?",
				newPriceIndexCode, newLockDate, now(), priceListPerCustomerId);
	}

	/** The customers' lines of the general price list and price type are no longer tied to a contract. */
	@Override
	public void disconnectPriceListFromContract(long generalPriceListId, int priceTypeId) throws ServerArchipelException {
		update("update PRICELISTPERCUSTOMER set CONTRACTPRICELIST_ID = null, TIMESTAMP = ? where GENERALPRICELIST_ID = ? and PRICETYPE = ?", now(),
				generalPriceListId, priceTypeId);
	}

	/** The customer's insurance / easy care lines that have not ended end today. */
	@Override
	public void inactivateAllPlcsEasyCare(long customerId) throws ServerArchipelException {
		Date today = today();
		// Lines whose end is null or after today end today. Lines already ended are left as they
		// are.
		update("update PRICELISTPERCUSTOMER set DATEINACTIVE = ?, TIMESTAMP = ? where CUSTOMER_ID = ? and PRICETYPE = ? "
				+ "and (DATEINACTIVE is null or DATEINACTIVE > ?)", today, now(), customerId, PRICETYPE_EASYCARE, today);
	}

	/** The customers on the previous default general price list are moved to the new default one. */
	@Override
	public void changeDefaultGeneralPriceList(long oldGeneralPriceListId, long newGeneralPriceListId) throws ServerArchipelException {
		update("update PRICELISTPERCUSTOMER set GENERALPRICELIST_ID = ?, TIMESTAMP = ? where GENERALPRICELIST_ID = ?", newGeneralPriceListId, now(),
				oldGeneralPriceListId);
	}

	/** The customer's lines of the price type take the customer's active and inactive dates. */
	@Override
	public void updatePriceListPerCustomerWithDates(Customer customer, long priceType) throws ServerArchipelException {
		// A null customer date keeps the line's own date.
		update("update PRICELISTPERCUSTOMER set DATEACTIVE = coalesce(?, DATEACTIVE), DATEINACTIVE = coalesce(?, DATEINACTIVE), TIMESTAMP = ? "
				+ "where CUSTOMER_ID = ? and PRICETYPE = ?", customer.getDateActive(), customer.getDateInactive(), now(), customer.getID(), priceType);
	}

	/** An extended contract: the line runs to the contract's new end date (a long date). */
	@Override
	public void updatePriceListsPerCustomersForExtendedContract(PriceListPerCustomer priceListPerCustomer, long newEndDate) throws ServerArchipelException {
		update("update PRICELISTPERCUSTOMER set DATEINACTIVE = ?, TIMESTAMP = ? where PRICELISTPERCUSTOMER_ID = ?", ABSUtil.fromLongToDate(newEndDate),
				now(), priceListPerCustomer.getID());
	}

	/** A terminated contract: the line ends on the termination date (a long date) when it would run longer. */
	@Override
	public void updatePriceListsPerCustomersForTerminatedContract(PriceListPerCustomer priceListPerCustomer, long terminationDate)
			throws ServerArchipelException {
		Date end = ABSUtil.fromLongToDate(terminationDate);
		// The end date is only ever moved earlier. A line already ending on or before the
		// termination date is left as it is.
		update("update PRICELISTPERCUSTOMER set DATEINACTIVE = ?, TIMESTAMP = ? where PRICELISTPERCUSTOMER_ID = ? and (DATEINACTIVE is null or DATEINACTIVE > ?)",
				end, now(), priceListPerCustomer.getID(), end);
	}

	/** The customer's lines of the contract's price lists end on the contract's end date. */
	@Override
	public void updatePriceListsPerCustomersEndDate(long contractId, long customerId) throws ServerArchipelException {
		// This matches lines of any price type. A contract id without a CONTRACT row sets the end
		// to null, which the queries here read as open.
		update("update PRICELISTPERCUSTOMER set DATEINACTIVE = (select c.ENDDATE from CONTRACT c where c.CONTRACT_ID = ?), TIMESTAMP = ? "
				+ "where CUSTOMER_ID = ? and GENERALPRICELIST_ID in (select cpl.GENERALPRICELIST_ID from CONTRACTPRICELIST cpl where cpl.CONTRACT_ID = ?)",
				contractId, now(), customerId, contractId);
	}

	/**
	 * The contract customer leaves the contract: its lines of the contract price list's general price
	 * list that start after the end date (a long date) are removed.
	 */
	@Override
	public void removePriceListPerCustomerForCPLAndCustomer(ContractPriceList contractPriceList, long customerId, long endDate) throws ServerArchipelException {
		// Lines that started on or before the end date stay. A missing general price list binds
		// null, which matches no line.
		update("delete from PRICELISTPERCUSTOMER where CUSTOMER_ID = ? and GENERALPRICELIST_ID = ? and DATEACTIVE > ?", customerId,
				id(contractPriceList.getGeneralPriceList()), ABSUtil.fromLongToDate(endDate));
	}

	/** The contract customer's lines of the contract price list's general price list end on the end date (a long date). */
	@Override
	public void updatePriceListPerCustomerForCPLAndCustomer(ContractPriceList contractPriceList, long customerId, long endDate) throws ServerArchipelException {
		Date end = ABSUtil.fromLongToDate(endDate);
		update("update PRICELISTPERCUSTOMER set DATEINACTIVE = ?, TIMESTAMP = ? where CUSTOMER_ID = ? and GENERALPRICELIST_ID = ? "
				+ "and (DATEINACTIVE is null or DATEINACTIVE > ?)", end, now(), customerId, id(contractPriceList.getGeneralPriceList()), end);
	}

	// ------------------------------------------------------------------ master accounts

	/** Customers of the master account that inherit its price lists (not the master account itself). */
	private ArrayList<Long> inheritingCustomers(long masterAccountId) throws ServerArchipelException {
		// The master account is excluded in case it is listed as its own master account.
		return numbers("select CUSTOMER_ID from CUSTOMER where MASTERACCOUNT_ID = ? and CUSTOMER_ID <> ? and INHERITMAPRICELIST = 'Y' order by CUSTOMERNUMBER",
				masterAccountId, masterAccountId);
	}

	/**
	 * Either target may be null. Both get the same message.
	 */
	private static void log(ScheduledProcessLogFile plst, ProxyCallbackProgressListener fcurs, String msg) throws ServerArchipelException {
		if (plst != null) {
			plst.addMessageLine(msg);
		}
		if (fcurs != null) {
			fcurs.setMessage(msg);
		}
	}

	/** The master account's new line is given to the customers that inherit its price lists and do not have it yet. */
	@Override
	public void addPriceListOfMA(ABSResourceBundle ressources, ScheduledProcessLogFile plst, ProxyCallbackProgressListener fcurs,
			PriceListPerCustomer plc) throws ServerArchipelException {
		long gplID = plc.getGeneralPriceList() != null ? plc.getGeneralPriceList().getID() : 0;
		for (Long customerID : inheritingCustomers(plc.getCustomer().getID())) {
			// A customer that already has this list for the price type is skipped, whatever its
			// dates or priority.
			if (existsCustAndPriceTypeAndPriceListCodeCombination(customerID, plc.getPriceType(), gplID)) {
				continue;
			}
			PriceListPerCustomer copy = new PriceListPerCustomer();
			copy.setCustomer(new Customer(customerID));
			copy.setGeneralPriceList(plc.getGeneralPriceList());
			copy.setPriceType(plc.getPriceType());
			copy.setPriority(existsCustAndPriceTypeAndPriorityCombination(customerID, plc.getPriceType(), plc.getPriority())
					? getFirstPriorityNotUsed(customerID, plc.getPriceType(), false) : plc.getPriority());
			// The dates are copied as they are. create() turns a missing start into today and a
			// missing end into the maximum date.
			copy.setDateActive(plc.getDateActive());
			copy.setDateInactive(plc.getDateInactive());
			copy.setPriceIndexCode(plc.getPriceIndexCode());
			create(copy);
			log(plst, fcurs, "+ customer " + customerID + ", price type " + plc.getPriceType() + ", price list " + gplID);
		}
	}

	/** The master account's line is removed from the customers that inherit its price lists. */
	@Override
	public void deletePriceListOfMA(ABSResourceBundle ressources, ScheduledProcessLogFile plst, ProxyCallbackProgressListener fcurs,
			PriceListPerCustomer plc) throws ServerArchipelException {
		long gplID = plc.getGeneralPriceList() != null ? plc.getGeneralPriceList().getID() : 0;
		for (Long customerID : inheritingCustomers(plc.getCustomer().getID())) {
			// Every line of the price type and general price list is deleted, whatever its
			// priority or dates. A gplID of 0 matches no line with a null list.
			if (update("delete from PRICELISTPERCUSTOMER where CUSTOMER_ID = ? and PRICETYPE = ? and GENERALPRICELIST_ID = ?", customerID,
					plc.getPriceType(), gplID) > 0) {
				log(plst, fcurs, "- customer " + customerID + ", price type " + plc.getPriceType() + ", price list " + gplID);
			}
		}
	}

	/** The change of the master account's line is made on the same line of the customers that inherit its price lists. */
	@Override
	public void updatePriceListOfMA(ABSResourceBundle ressources, ScheduledProcessLogFile plst, ProxyCallbackProgressListener fcurs,
			PriceListPerCustomer oldPlc, PriceListPerCustomer newPlc) throws ServerArchipelException {
		long oldGplID = oldPlc.getGeneralPriceList() != null ? oldPlc.getGeneralPriceList().getID() : 0;
		for (Long customerID : inheritingCustomers(oldPlc.getCustomer().getID())) {
			// Lines are found by the old price type and general price list. The priority stays,
			// and only changed customers are logged.
			if (update("update PRICELISTPERCUSTOMER set GENERALPRICELIST_ID = ?, PRICETYPE = ?, DATEACTIVE = ?, DATEINACTIVE = ?, PRICEINDEXCODE = ?, "
					+ "TIMESTAMP = ? where CUSTOMER_ID = ? and PRICETYPE = ? and GENERALPRICELIST_ID = ?", id(newPlc.getGeneralPriceList()),
					newPlc.getPriceType(), newPlc.getDateActive(), newPlc.getDateInactive(), newPlc.getPriceIndexCode(), now(), customerID,
					oldPlc.getPriceType(), oldGplID) > 0) {
				log(plst, fcurs, "* customer " + customerID + ", price type " + newPlc.getPriceType());
			}
		}
	}

	// ------------------------------------------------------------------ ratification of customer prices

	private static String priceTable(int priceListType) {
		// Only types 1 to 4 have customer prices. Any other type throws, including inside the
		// ratification loops.
		switch (priceListType) {
		case 1:
			return "CUSTOMERWASHPRICE";
		case 2:
			return "CUSTOMERRENTPRICE";
		case 3:
			return "CUSTOMERREPLACEMENTPRICE";
		case 4:
			return "CUSTOMERSALESPRICE";
		default:
			throw new IllegalArgumentException("No customer price ratification for price type " + priceListType);
		}
	}

	/** Wash and rent prices hang on a line of the customer's product list; sales and replacement prices on the customer. */
	private static boolean onProductListLine(int priceListType) {
		return priceListType == 1 || priceListType == 2;
	}

	/** The columns that, with the start date, tell one customer price of the type from another. */
	private static String[] priceKey(int priceListType) {
		// The default branch covers type 4 (sales), which also tells prices apart by volume price.
		switch (priceListType) {
		case 1:
			return new String[] { "PRODUCTLISTPERCUSTOMER_ID", "PRICETYPE" };
		case 2:
			return new String[] { "PRODUCTLISTPERCUSTOMER_ID", "SIZEBILLINGGROUP_ID", "CHANGESPERWEEK", "TYPEOFRENT", "INVOICEFREQUENCYNUMBER" };
		case 3:
			return new String[] { "CUSTOMER_ID", "PRODUCT_ID", "SIZEDEFINITION_ID", "SIZEBILLINGGROUP_ID" };
		default:
			return new String[] { "CUSTOMER_ID", "PRODUCT_ID", "SIZEDEFINITION_ID", "SIZEBILLINGGROUP_ID", "VOLUMEPRICE" };
		}
	}

	/**
	 * The customer's prices of the price type (1 wash .. 4 sales; all four when not positive) that
	 * wait for ratification (start date the maximum date; the intended start in
	 * RATIFICATIONSTARTDATE), of customers in the currency when one is given.
	 */
	@Override
	public List<DTOPriceRatification> getCustomerPricesForRatificationDialog(long customerId, int priceType, long currencyId) throws ServerArchipelException {
		List<DTOPriceRatification> result = new ArrayList<DTOPriceRatification>();
		for (int type = 1; type <= 4; type++) {
			if (priceType > 0 && priceType != type) {
				continue;
			}
			String table = priceTable(type);
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				// wash and rent prices take customer, product and size from their product list line
				String owner = onProductListLine(type) ? "pl" : "cp";
				String from = onProductListLine(type)
						? table + " cp join PRODUCTLISTPERCUSTOMER pl on pl.PRODUCTLISTPERCUSTOMER_ID = cp.PRODUCTLISTPERCUSTOMER_ID"
						: table + " cp";
				// The id column is the table name plus "_ID". "order by 8, 9" sorts by product
				// code, then size code.
				stmt = Transaction.getConnection().prepareStatement("select cp." + table + "_ID, cp.PRICE, cp.RATIFICATIONSTARTDATE, cp.TIMESTAMP, "
						+ "c.CUSTOMERNUMBER, c.NAME, (select cur.CODE from CURRENCY cur where cur.CURRENCY_ID = c.CURRENCY_ID), "
						+ "(select p.CODE from PRODUCT p where p.PRODUCT_ID = " + owner + ".PRODUCT_ID), "
						+ "(select sd.CODE from SIZEDEFINITION sd where sd.SIZEDEFINITION_ID = " + owner + ".SIZEDEFINITION_ID), "
						+ "(select su.USERNAME from SYSTEMUSER su where su.SYSTEMUSER_ID = cp.SYSTEMUSER_ID) "
						+ "from " + from + " join CUSTOMER c on c.CUSTOMER_ID = " + owner + ".CUSTOMER_ID where " + owner + ".CUSTOMER_ID = ? "
						+ "and cp.STARTDATE = ? and (? <= 0 or c.CURRENCY_ID = ?) order by 8, 9");
				// A start date equal to the maximum date marks a price waiting for ratification. A
				// currencyId of 0 or less matches any currency.
				DbUtils.bind(stmt, customerId, ABSUtil.getABSMaxDate(), currencyId, currencyId);
				rs = stmt.executeQuery();
				while (rs.next()) {
					DTOPriceRatification dto = new DTOPriceRatification();
					dto.setID(rs.getLong(1));
					dto.setPriceListType(type);
					dto.setPriceType(type);
					dto.setPrice(rs.getDouble(2));
					dto.setRatificationStartDate(rs.getDate(3));
					dto.setTimestamp(rs.getTimestamp(4));
					dto.setCustomerNumber(rs.getString(5));
					dto.setCustomerName(rs.getString(6));
					dto.setCurrencyCode(rs.getString(7));
					dto.setProductCode(rs.getString(8));
					dto.setSizeCode(rs.getString(9));
					dto.setSystemUser(rs.getString(10));
					result.add(dto);
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
		}
		return result;
	}

	/**
	 * The ratified prices start on their ratification start date, with the ratifying user and time.
	 * A price is refused when another price of the same customer line (same key columns) already
	 * starts on that date.
	 */
	@Override
	public void confirmRatification(List<DTOPriceRatification> prices) throws ServerArchipelException {
		for (DTOPriceRatification price : prices) {
			String table = priceTable(price.getPriceListType());
			StringBuilder sameKey = new StringBuilder();
			for (String column : priceKey(price.getPriceListType())) {
				// Two nulls count as equal in each key column.
				sameKey.append(" and (o.").append(column).append(" = r.").append(column).append(" or (o.").append(column)
						.append(" is null and r.").append(column).append(" is null))");
			}
			// o is any other price of the same key that already starts on r's ratification start
			// date. Prices earlier in the list are already updated when a later one is refused.
			if (SqlRows.exists("select 1 from " + table + " r, " + table + " o where r." + table + "_ID = ? and o." + table + "_ID <> r." + table
					+ "_ID and o.STARTDATE = r.RATIFICATIONSTARTDATE" + sameKey, price.getID())) {
				throw new ServerArchipelException(getResourceBundle("PriceRatification_Res").getString("msgOverlappingPrices") + " "
						+ PriceUpdates.getPriceListTypeCode(price.getPriceListType(), false, getSession().getLocale()) + ", "
						+ getResourceBundle("PriceRatification_Res").getString("msgRatificationStartDate") + " " + price.getRatificationStartDate());
			}
			Timestamp now = now();
			// STARTDATE takes RATIFICATIONSTARTDATE as stored in the row, not the date in the DTO.
			// The ratifying user is also recorded as the last changer.
			update("update " + table + " set STARTDATE = RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID = ?, RATIFICATIONTIMESTAMP = ?, "
					+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where " + table + "_ID = ?", getSysUserID(), now, getSysUserID(), now, price.getID());
		}
	}

	/** The prices refused in the ratification are removed. */
	@Override
	public void deleteForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException {
		for (DTOPriceRatification price : prices) {
			String table = priceTable(price.getPriceListType());
			update("delete from " + table + " where " + table + "_ID = ?", price.getID());
		}
	}
}
