/*
 * Reads and writes lockers in table LOCKER and answers questions about them and the wearer
 * employments that point at them. The inherited create, load, store and remove flow runs the SQL
 * set in the constructor, and create, store and loadInfo bind and read columns in the fixed order
 * of COLUMNS through bindValues and readLocker. The finders go through three private helpers:
 * queryLockers turns a WHERE clause into Locker objects, queryRows returns raw rows that
 * firstLong, longs and strings reduce, and execute runs updates. releaseLockerForWS and
 * releaseLockerOnWearerEmployment set LOCKERSTATUS to 1 only on lockers that no other wearer or
 * employment still points at.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.WearerEmployment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ga.GALockerDTO;
import obvatia.dto.ra.LockerDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for Locker (table LOCKER). Status 1 = available, 2 = in use; the wearer
 * employments point at a locker through WEAREREMPLOYMENT.LOCKER_ID / EXTERNALLOCKER_ID.
 */
@Repository
public class PDLocker extends PersistenceDelegate<Locker> implements IPDLocker
{
	/** Locker columns in read order (after LOCKER_ID). */
	private static final String COLUMNS = " L.LOCKER_ID, L.CUSTOMER_ID, L.DELIVERYPOINT_ID, L.BANK, L.LOCKER, L.LOCKERSTATUS, L.REMARK, L.SYSTEMUSER_ID, L.TIMESTAMP ";

	public PDLocker()
	{
		// The insert lists nine columns: create binds the new id at index 1 and bindValues the
		// other eight at 2..9, so this column order must match bindValues.
		CREATE = "insert into LOCKER (LOCKER_ID, CUSTOMER_ID, DELIVERYPOINT_ID, BANK, LOCKER, LOCKERSTATUS, REMARK, SYSTEMUSER_ID, TIMESTAMP) "
				+ "values (" + getParams(9) + ")";
		LOAD = "select" + COLUMNS + " from LOCKER L where L.LOCKER_ID = ? ";
		// The eight SET columns are bound by bindValues from index 1; it returns 9, which store
		// uses for LOCKER_ID in the WHERE clause.
		STORE = "update LOCKER set CUSTOMER_ID = ?, DELIVERYPOINT_ID = ?, BANK = ?, LOCKER = ?, LOCKERSTATUS = ?, REMARK = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where LOCKER_ID = ? ";
		REMOVE = "delete from LOCKER where LOCKER_ID = ? ";
	}

	@Override
	public long create(PreparedStatement stmt, Locker locker, long sysUserID) throws Exception
	{
		// The id comes from the table's next id rather than from the database on insert, so it is
		// known before the statement runs and can be set on the locker afterwards.
		long id = getTableNextID(Transaction.getConnection(), "LOCKER");
		stmt.setLong(1, id);
		bindValues(stmt, locker, sysUserID, 2);
		stmt.execute();
		locker.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Locker locker, long sysUserID) throws Exception
	{
		int col = bindValues(stmt, locker, sysUserID, 1);
		stmt.setLong(col, locker.getID());
		// No updated row means the locker was deleted or never saved; this surfaces as an
		// SQLException carrying the NO_DATA_FOUND code.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Binds customer .. timestamp from the given index; returns the next free index. */
	private int bindValues(PreparedStatement stmt, Locker locker, long sysUserID, int col) throws SQLException
	{
		// A missing customer or delivery point is passed as 0, which setId writes as SQL NULL;
		// readLocker turns that NULL back into a null reference.
		setId(stmt, col++, locker.getCustomer() != null ? locker.getCustomer().getID() : 0);
		setId(stmt, col++, locker.getDeliveryPoint() != null ? locker.getDeliveryPoint().getID() : 0);
		stmt.setString(col++, locker.getBank());
		stmt.setString(col++, locker.getLocker());
		stmt.setShort(col++, locker.getLockerStatus());
		stmt.setString(col++, locker.getRemark());
		stmt.setLong(col++, sysUserID);
		// The timestamp is always the current time, not the locker's own value, so every insert
		// and update stamps the row afresh.
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		// From index 2 (create) the eight values fill 2..9 and 10 is returned; from index 1
		// (store) they fill 1..8 and 9 is returned.
		return col;
	}

	private static void setId(PreparedStatement stmt, int col, long id) throws SQLException
	{
		// Only positive ids are real keys; 0 or negative becomes NULL so the foreign-key columns
		// never hold 0.
		if (id > 0)
			stmt.setLong(col, id);
		else
			stmt.setNull(col, java.sql.Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Locker locker) throws Exception
	{
		// The statement is the LOAD query prepared by the caller; only its result set is closed
		// here, the statement stays with the caller.
		stmt.setLong(1, locker.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readLocker(rs, locker);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/** Reads the COLUMNS after LOCKER_ID into the locker. */
	private void readLocker(ResultSet rs, Locker locker) throws SQLException
	{
		// Column 1 is LOCKER_ID, which the caller already knows, so reading starts at column 2 and
		// follows COLUMNS.
		int col = 2;
		// JDBC getLong returns 0 for SQL NULL, so an empty CUSTOMER_ID gives 0 and then a null
		// customer.
		long customerId = rs.getLong(col++);
		locker.setCustomer(customerId > 0 ? new Customer(customerId) : null);
		long dpId = rs.getLong(col++);
		locker.setDeliveryPoint(dpId > 0 ? new DeliveryPoint(dpId) : null);
		locker.setBank(rs.getString(col++));
		locker.setLocker(rs.getString(col++));
		locker.setLockerStatus(rs.getShort(col++));
		locker.setRemark(rs.getString(col++));
		locker.setSystemUserID(rs.getLong(col++));
		locker.setTimestamp(rs.getTimestamp(col++));
	}

	/** Lockers selected with COLUMNS; the condition follows the FROM clause. */
	private ArrayList<Locker> queryLockers(String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Locker> list = new ArrayList<Locker>();
		try
		{
			// The where text must begin with "where" (or "order by") and its placeholders must
			// match params in order.
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + " from LOCKER L " + where);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				Locker locker = new Locker(rs.getLong(1));
				readLocker(rs, locker);
				list.add(locker);
			}
		}
		catch (Exception e)
		{
			// If the handler returns instead of throwing, the lockers read so far are returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** All rows of the query as arrays of their column values. */
	private ArrayList<Object[]> queryRows(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			// The column count is read once from the metadata, so every row array has the same
			// length as the select list.
			int n = rs.getMetaData().getColumnCount();
			while (rs.next())
			{
				Object[] row = new Object[n];
				for (int i = 0; i < n; i++)
					row[i] = rs.getObject(i + 1);
				rows.add(row);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return rows;
	}

	private void execute(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	private static long firstLong(ArrayList<Object[]> rows)
	{
		// Empty results and a NULL first cell both give 0; for example min() over no matching rows
		// yields one row with NULL, so the caller gets 0.
		if (rows.isEmpty() || rows.get(0)[0] == null)
			return 0;
		// Going through Number accepts whatever numeric type the driver returns for count or min.
		return ((Number) rows.get(0)[0]).longValue();
	}

	private static ArrayList<Long> longs(ArrayList<Object[]> rows)
	{
		ArrayList<Long> ids = new ArrayList<Long>();
		// Rows whose first cell is NULL are skipped, so the list may be shorter than the result.
		for (Object[] row : rows)
			if (row[0] != null)
				ids.add(((Number) row[0]).longValue());
		return ids;
	}

	private static ArrayList<String> strings(ArrayList<Object[]> rows)
	{
		ArrayList<String> list = new ArrayList<String>();
		for (Object[] row : rows)
			if (row[0] != null)
				list.add(row[0].toString());
		return list;
	}

	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try
		{
			String sql = "select" + COLUMNS + " from LOCKER L";
			// With no condition from the criteria the query lists all lockers, and no variables
			// are bound.
			String where = getSQLWhere(sc);
			if (where != null)
				sql = sql + " where " + where;
			stmt = Transaction.getConnection().prepareStatement(sql + " order by L.BANK, L.LOCKER");
			if (where != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				Locker locker = new Locker(rs.getLong(1));
				readLocker(rs, locker);
				list.add(locker);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList dynamicGetCollection(SelectionCriteria selCriteria) throws ServerArchipelException
	{
		return getCollection(selCriteria);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList getCollectionForCombo(SelectionCriteria oSelectionCriteria) throws ServerArchipelException
	{
		return getCollection(oSelectionCriteria);
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		// Maps criteria property names to the aliased LOCKER columns; any other name throws
		// IllegalArgumentException.
		if (property.equals("bank"))
			return "L.BANK";
		if (property.equals("locker"))
			return "L.LOCKER";
		if (property.equals("customer"))
			return "L.CUSTOMER_ID";
		if (property.equals("deliveryPoint"))
			return "L.DELIVERYPOINT_ID";
		if (property.equals("lockerStatus"))
			return "L.LOCKERSTATUS";
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList getAllLockersForBankAndCustomer(long bankId, String bankCode, boolean valuePickingList, long customerId) throws ServerArchipelException
	{
		return queryLockers("where L.CUSTOMER_ID = ? and L.BANK = ? order by L.LOCKER", customerId, bankCode);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList getAllLockersForBankAndCustomer(long bankId, String bankCode, long customerId, boolean externalTransport, long employeeCompanyId) throws ServerArchipelException
	{
		return getAllLockersForBankAndCustomer(bankId, bankCode, customerId, externalTransport, employeeCompanyId, true);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList getAllLockersForBankAndCustomer(long bankId, String bankCode, long customerId, boolean externalTransport, long employeeCompanyId, boolean includeMainDeliveryPoint) throws ServerArchipelException
	{
		// Both conditions are needed for the narrower query; otherwise all lockers of the customer
		// in that bank are returned.
		if (externalTransport && employeeCompanyId > 0)
			return queryLockers("where L.CUSTOMER_ID = ? and L.BANK = ? and exists (select 1 from WEAREREMPLOYMENT WE, WEARER W "
					+ "where WE.LOCKER_ID = L.LOCKER_ID and W.WEARER_ID = WE.WEARER_ID and W.CUSTOMER_ID = ?) order by L.LOCKER",
					customerId, bankCode, employeeCompanyId);
		return queryLockers("where L.CUSTOMER_ID = ? and L.BANK = ? order by L.LOCKER", customerId, bankCode);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList getAllBanksForCustomer(long customerId) throws ServerArchipelException
	{
		// Each bank appears once; a NULL bank is dropped by strings.
		return strings(queryRows("select distinct BANK from LOCKER where CUSTOMER_ID = ? order by BANK", customerId));
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList getAllBanksForCustomer(long customerId, long operatingSectionId, boolean valuePickingList, long plantId) throws ServerArchipelException
	{
		return getAllBanksForCustomer(customerId, operatingSectionId, valuePickingList, plantId, false);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList getAllBanksForCustomer(long customerId, long operatingSectionId, boolean valuePickingList, long plantId, boolean withExtTransport) throws ServerArchipelException
	{
		return getAllBanksForCustomer(customerId);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList getAllBanksForCustomer(long customerId, boolean externalTransport, long employeeCompanyId) throws ServerArchipelException
	{
		if (externalTransport && employeeCompanyId > 0)
			return strings(queryRows("select distinct L.BANK from LOCKER L where L.CUSTOMER_ID = ? and exists (select 1 from WEAREREMPLOYMENT WE, WEARER W "
					+ "where WE.LOCKER_ID = L.LOCKER_ID and W.WEARER_ID = WE.WEARER_ID and W.CUSTOMER_ID = ?) order by L.BANK",
					customerId, employeeCompanyId));
		return getAllBanksForCustomer(customerId);
	}

	@Override
	public PersistentObject getLocker(String bankCode, String lockerCode, long customerId, long deliveryPointId) throws ServerArchipelException
	{
		// All four values must match; the first locker found is returned, or null when none.
		ArrayList<Locker> list = queryLockers("where L.CUSTOMER_ID = ? and L.DELIVERYPOINT_ID = ? and L.BANK = ? and L.LOCKER = ?",
				customerId, deliveryPointId, bankCode, lockerCode);
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public long getBankDeliveryPoint(String bankCode, long customerId) throws ServerArchipelException
	{
		// When lockers of one bank sit at several delivery points, the smallest DELIVERYPOINT_ID
		// is returned; 0 when the bank has no lockers.
		return firstLong(queryRows("select min(DELIVERYPOINT_ID) from LOCKER where BANK = ? and CUSTOMER_ID = ?", bankCode, customerId));
	}

	@Override
	public boolean hasLockersInUseForMainCustomerDeliveryPoint(long mainCustomerId, long deliveryPointId, long plantId) throws ServerArchipelException
	{
		// Counts lockers of the customer at that delivery point with LOCKERSTATUS 2; any count
		// above zero gives true.
		return firstLong(queryRows("select count(*) from LOCKER L where L.DELIVERYPOINT_ID = ? and L.LOCKERSTATUS = 2 "
				+ "and L.CUSTOMER_ID = ?", deliveryPointId, mainCustomerId)) > 0;
	}

	@Override
	public WearerEmployment getConnectedWearerEmp(long lockerId) throws ServerArchipelException
	{
		// An employment counts when the locker is either its LOCKER_ID or its EXTERNALLOCKER_ID,
		// so the id is bound twice; with several the smallest employment id wins, and 0 gives
		// null.
		long id = firstLong(queryRows("select min(WEAREREMPLOYMENT_ID) from WEAREREMPLOYMENT where LOCKER_ID = ? or EXTERNALLOCKER_ID = ?", lockerId, lockerId));
		return id > 0 ? new WearerEmployment(id) : null;
	}

	@Override
	public int getNoOfConnectedEmployments(long lockerId) throws ServerArchipelException
	{
		return (int) firstLong(queryRows("select count(*) from WEAREREMPLOYMENT where LOCKER_ID = ? or EXTERNALLOCKER_ID = ?", lockerId, lockerId));
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList getAllLockers(long customerId, long plantId) throws ServerArchipelException
	{
		return queryLockers("where L.CUSTOMER_ID = ? order by L.BANK, L.LOCKER", customerId);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList getAllLockersForDeliveryPointAndCustomer(long customerId, long deliveryPointId) throws ServerArchipelException
	{
		return queryLockers("where L.CUSTOMER_ID = ? and L.DELIVERYPOINT_ID = ? order by L.BANK, L.LOCKER", customerId, deliveryPointId);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList getAllLockersForDeliveryPointAndCustomer(long customerId, long deliveryPointId, int lockerType) throws ServerArchipelException
	{
		// coalesce makes a locker without LOCKERTYPE match lockerType 0.
		return queryLockers("where L.CUSTOMER_ID = ? and L.DELIVERYPOINT_ID = ? and coalesce(L.LOCKERTYPE, 0) = ? order by L.BANK, L.LOCKER",
				customerId, deliveryPointId, lockerType);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList getAllEmploymentID(long locker) throws ServerArchipelException
	{
		return longs(queryRows("select WEAREREMPLOYMENT_ID from WEAREREMPLOYMENT where LOCKER_ID = ? or EXTERNALLOCKER_ID = ? order by WEAREREMPLOYMENT_ID", locker, locker));
	}

	@Override
	public void releaseLockerForWS(long wearerId) throws ServerArchipelException
	{
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Only lockers held through LOCKER_ID are released, not external ones. A locker also held
		// by another wearer keeps its status.
		execute("update LOCKER set LOCKERSTATUS = 1, TIMESTAMP = ?, SYSTEMUSER_ID = ? where LOCKER_ID in "
				+ "(select WE.LOCKER_ID from WEAREREMPLOYMENT WE where WE.WEARER_ID = ?) and LOCKER_ID not in "
				+ "(select WE.LOCKER_ID from WEAREREMPLOYMENT WE where WE.WEARER_ID <> ? and WE.LOCKER_ID is not null)",
				now, getSysUserID(), wearerId, wearerId);
	}

	@Override
	public void updateLockerSortGroup(long companyId, String lockerId, long lockerSortGroup) throws ServerArchipelException
	{
		// A sort group of 0 or less clears the column to NULL; lockerId is trimmed and parsed, so
		// a non-numeric value throws NumberFormatException.
		execute("update LOCKER set LOCKERSORTGROUP_ID = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? where LOCKER_ID = ? and CUSTOMER_ID = ?",
				lockerSortGroup > 0 ? Long.valueOf(lockerSortGroup) : null, new Timestamp(System.currentTimeMillis()), getSysUserID(),
				Long.valueOf(lockerId.trim()), companyId);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList getAllLockersForCustomer(long customerId) throws ServerArchipelException
	{
		return queryLockers("where L.CUSTOMER_ID = ? order by L.BANK, L.LOCKER", customerId);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList getAllExternalLockersForDeliveryPointAndCustomer(long deliveryPointId, long plantId, int lockerType) throws ServerArchipelException
	{
		return queryLockers("where L.DELIVERYPOINT_ID = ? and coalesce(L.LOCKERTYPE, 0) = ? order by L.BANK, L.LOCKER", deliveryPointId, lockerType);
	}

	@Override
	public void resetExternalLocker(long lockerId) throws ServerArchipelException
	{
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// References from employments are cleared first, then the locker itself gets LOCKERSTATUS
		// 1; both rows carry the same timestamp.
		execute("update WEAREREMPLOYMENT set EXTERNALLOCKER_ID = null, TIMESTAMP = ?, SYSTEMUSER_ID = ? where EXTERNALLOCKER_ID = ?", now, getSysUserID(), lockerId);
		execute("update LOCKER set LOCKERSTATUS = 1, TIMESTAMP = ?, SYSTEMUSER_ID = ? where LOCKER_ID = ?", now, getSysUserID(), lockerId);
	}

	@Override
	public ArrayList<Long> getAllLockersForExternalLocker(long externalLockerId) throws ServerArchipelException
	{
		return longs(queryRows("select distinct LOCKER_ID from WEAREREMPLOYMENT where EXTERNALLOCKER_ID = ? and LOCKER_ID is not null", externalLockerId));
	}

	@Override
	public long getLockerForCustomerDelPointBanckLocker(long customerId, String deliveryPointCode, String lockerCode, long plantId) throws ServerArchipelException
	{
		return firstLong(queryRows("select min(L.LOCKER_ID) from LOCKER L, DELIVERYPOINT DP where DP.DELIVERYPOINT_ID = L.DELIVERYPOINT_ID "
				+ "and L.CUSTOMER_ID = ? and DP.CODE = ? and L.LOCKER = ?", customerId, deliveryPointCode, lockerCode));
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList getWearersFromIds(String wearerIds, SelectionCriteria oSelectionCriteria) throws ServerArchipelException
	{
		ArrayList<Long> ids = new ArrayList<Long>();
		// The ids are comma separated and blank parts are skipped: "5, ,7" gives 5 and 7. Each
		// wearer gets its own query, so a locker shared by two listed wearers appears once per
		// wearer.
		for (String part : wearerIds.split(","))
			if (part.trim().length() > 0)
				ids.add(Long.valueOf(part.trim()));
		ArrayList<Locker> result = new ArrayList<Locker>();
		for (Long id : ids)
			result.addAll(queryLockers("where L.LOCKER_ID in (select WE.LOCKER_ID from WEAREREMPLOYMENT WE where WE.WEARER_ID = ?)", id));
		return result;
	}

	@Override
	public ArrayList<Locker> getAllExternalLockersForDeliveryPointAndCustomer(long deliveryPointId, long plantId, long bankId, int lockerType, long customerId) throws ServerArchipelException
	{
		return queryLockers("where L.DELIVERYPOINT_ID = ? and L.CUSTOMER_ID = ? and coalesce(L.LOCKERTYPE, 0) = ? order by L.BANK, L.LOCKER",
				deliveryPointId, customerId, lockerType);
	}

	@Override
	public List<LockerDTO> getAllLockersForRA(List<Long> oRALockerId) throws ServerArchipelException
	{
		List<LockerDTO> result = new ArrayList<LockerDTO>();
		for (Long id : oRALockerId)
		{
			// An id without a locker adds nothing, so the result can be shorter than the input
			// list; the bank goes into the description.
			for (Locker locker : queryLockers("where L.LOCKER_ID = ?", id))
			{
				LockerDTO dto = new LockerDTO();
				dto.setID(locker.getID());
				dto.setCustomerID(locker.getCustomer() != null ? locker.getCustomer().getID() : 0);
				dto.setLockerCode(locker.getLocker());
				dto.setDescription(locker.getBank());
				result.add(dto);
			}
		}
		return result;
	}

	@Override
	public long getLockerToReleaseForWearer(long wearerId) throws ServerArchipelException
	{
		// Gives the smallest locker of the wearer that no other wearer's employment uses, the same
		// rule releaseLockerForWS applies; 0 when there is none.
		return firstLong(queryRows("select min(WE.LOCKER_ID) from WEAREREMPLOYMENT WE where WE.WEARER_ID = ? and WE.LOCKER_ID is not null "
				+ "and not exists (select 1 from WEAREREMPLOYMENT O where O.LOCKER_ID = WE.LOCKER_ID and O.WEARER_ID <> ?)", wearerId, wearerId));
	}

	@Override
	public void releaseLockerOnWearerEmployment(long wearerId, long terminatedWearerEmploymentId) throws ServerArchipelException
	{
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Here the check is per employment, not per wearer: a locker still used by another
		// employment, even one of the same wearer, stays as it is.
		execute("update LOCKER set LOCKERSTATUS = 1, TIMESTAMP = ?, SYSTEMUSER_ID = ? where LOCKER_ID in "
				+ "(select WE.LOCKER_ID from WEAREREMPLOYMENT WE where WE.WEAREREMPLOYMENT_ID = ? and WE.WEARER_ID = ?) and LOCKER_ID not in "
				+ "(select O.LOCKER_ID from WEAREREMPLOYMENT O where O.WEAREREMPLOYMENT_ID <> ? and O.LOCKER_ID is not null)",
				now, getSysUserID(), terminatedWearerEmploymentId, wearerId, terminatedWearerEmploymentId);
	}

	/**
	 * The lockers of the customer with their wearers, for the garment assistant.
	 */
	@Override
	public List<GALockerDTO> getLockerDataForGA(long customerID) throws ServerArchipelException
	{
		List<GALockerDTO> result = new ArrayList<GALockerDTO>();
		// The outer join gives one row per employment holding the locker, so a shared locker
		// appears several times and an unused locker once with wearer 0.
		for (Object[] row : queryRows("select L.LOCKER_ID, L.CUSTOMER_ID, L.LOCKER, L.BANK, WE.WEARER_ID from LOCKER L "
				+ "left outer join WEAREREMPLOYMENT WE on WE.LOCKER_ID = L.LOCKER_ID where L.CUSTOMER_ID = ? order by L.BANK, L.LOCKER", customerID))
		{
			GALockerDTO dto = new GALockerDTO();
			// LOCKER_ID is the key and cannot be NULL, so only the other cells are checked for
			// null.
			dto.setLockerID(((Number) row[0]).longValue());
			dto.setCustomerID(row[1] == null ? 0 : ((Number) row[1]).longValue());
			dto.setLockerCode(row[2] == null ? null : row[2].toString());
			dto.setDescription(row[3] == null ? null : row[3].toString());
			dto.setWearerID(row[4] == null ? 0 : ((Number) row[4]).longValue());
			result.add(dto);
		}
		return result;
	}
}
