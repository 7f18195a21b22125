package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.NonBusinessDay;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence of non-business (closed) days (NONBUSINESSDAY) of a plant, customer, department or
 * stock room. CLOSESTATUS: 1 or 2 closed for deliveries, 3 open, 4 closed for orders only; a row
 * of a customer without department is a day of the whole customer.
 */
@Repository
public class PDNonBusinessDay extends PDPOChild<NonBusinessDay> implements IPDNonBusinessDay {

    /** Closed for orders only: the customer is still delivered. */
    private static final int CLOSED_FOR_ORDERS = 4;

    /** Open after all (a closed day lifted). */
    private static final int OPEN = 3;

    /**
     * This order is the read order in query().
     */
    private static final String FIELDS = "n.nonbusinessday_id, n.nonbusinessday, n.plant_id, n.customer_id, n.department_id, "
            + "n.closestatus, n.movedays, n.moveddate, n.systemuser_id, n.timestamp";

    private static final String SELECT = "select " + FIELDS + " from NONBUSINESSDAY n ";

    public PDNonBusinessDay() {
        // The insert binds the key first and the update binds it last; createOrStore follows the
        // same split.
        super("insert into NONBUSINESSDAY (NONBUSINESSDAY_ID, CUSTOMER_ID, NONBUSINESSDAY, PLANT_ID, DEPARTMENT_ID, CLOSESTATUS, MOVEDAYS, "
                + "MOVEDDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(10) + ")",
                "update NONBUSINESSDAY set CUSTOMER_ID = ?, NONBUSINESSDAY = ?, PLANT_ID = ?, DEPARTMENT_ID = ?, CLOSESTATUS = ?, MOVEDAYS = ?, "
                + "MOVEDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where NONBUSINESSDAY_ID = ?",
                "delete from NONBUSINESSDAY where NONBUSINESSDAY_ID = ?");
        TABLENAME = "NONBUSINESSDAY";
        TABLENAME_ID = "NONBUSINESSDAY_ID";
        // The parent of a closed day is the customer, so removing all of them goes by customer.
        REMOVE_ALL = "delete from NONBUSINESSDAY where CUSTOMER_ID = ?";
        LOAD = SELECT + "where n.nonbusinessday_id = ?";
    }

    // ------------------------------------------------------------------ child persistence

    /**
     * The closed days of a customer (its own and those of its departments), by date.
     */
    @Override
    public ArrayList<NonBusinessDay> loadAll(long customerID) throws ServerArchipelException {
        return query(SELECT + "where n.customer_id = ? order by n.nonbusinessday, n.department_id", customerID);
    }

    @Override
    public void load(NonBusinessDay po) throws ServerArchipelException {
        ArrayList<NonBusinessDay> found = query(LOAD, po.getID());
        if (found.isEmpty()) {
            ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
            return;
        }
        NonBusinessDay n = found.get(0);
        po.setNonBusinessDay(n.getNonBusinessDay());
        po.setPlant(n.getPlant());
        po.setCustomer(n.getCustomer());
        po.setDepartment(n.getDepartment());
        po.setCloseStatus(n.getCloseStatus());
        po.setMoveDays(n.getMoveDays());
        po.setMovedDate(n.getMovedDate());
        po.setSystemUserID(n.getSystemUserID());
        po.setTimestamp(n.getTimestamp());
    }

    private long createOrStore(PreparedStatement stmt, long customerID, NonBusinessDay nbd, long sysUserID, boolean create) throws SQLException {
        int index = 1;
        long id = 0;
        if (create) {
            // The key is set on the day before the insert runs.
            id = getTableNextID(stmt.getConnection(), TABLENAME);
            nbd.setID(id);
            stmt.setLong(index++, id);
        }
        // A customer, plant or department id of 0 or less is written as NULL.
        setId(stmt, index++, customerID);
        stmt.setDate(index++, nbd.getNonBusinessDay());
        setId(stmt, index++, nbd.getPlant() == null ? 0 : nbd.getPlant().getID());
        setId(stmt, index++, nbd.getDepartment() == null ? 0 : nbd.getDepartment().getID());
        stmt.setInt(index++, nbd.getCloseStatus());
        stmt.setInt(index++, nbd.getMoveDays());
        stmt.setDate(index++, nbd.getMovedDate());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        if (!create) {
            stmt.setLong(index++, nbd.getID());
        }
        // A create returns the new key; a store returns 0, which is not used.
        int rows = stmt.executeUpdate();
        // An update that finds no row fails with NO_DATA_FOUND.
        if (!create && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return id;
    }

    @Override
    protected long create(PreparedStatement stmt, long parentID, NonBusinessDay po, long sysUserID) throws Exception {
        return createOrStore(stmt, parentID, po, sysUserID, true);
    }

    @Override
    protected void store(PreparedStatement stmt, long parentID, NonBusinessDay po, long sysUserID) throws Exception {
        createOrStore(stmt, parentID, po, sysUserID, false);
    }

    @Override
    protected long getParentID(PersistentObject po) {
        NonBusinessDay nbd = (NonBusinessDay) po;
        return nbd.getCustomer() == null ? 0 : nbd.getCustomer().getID();
    }

    @Override
    protected String getErrorMessage(PersistentObject po) {
        return new StringBuilder("NonBusinessDay: ").append(po).toString();
    }

    /**
     * The id of the closed day on the same date with the same owner, -1 when there is none: a
     * department's day is found by its department, any other by its customer and plant.
     */
    @Override
    public long getUnique(NonBusinessDay nbd) throws ServerArchipelException {
        long departmentID = nbd.getDepartment() == null ? 0 : nbd.getDepartment().getID();
        // With a department, "? > 0" is true and only the date and department are compared.
        // Without one, the row must have no department and the same customer and plant, a missing
        // one counting as 0. min picks the lowest id when there are duplicates.
        long id = queryLong("select min(n.nonbusinessday_id) from NONBUSINESSDAY n where n.nonbusinessday = ? and nvl(n.department_id, 0) = ? "
                + "and (? > 0 or (nvl(n.customer_id, 0) = ? and nvl(n.plant_id, 0) = ?))", nbd.getNonBusinessDay(), departmentID, departmentID,
                nbd.getCustomer() == null ? 0 : nbd.getCustomer().getID(), nbd.getPlant() == null ? 0 : nbd.getPlant().getID());
        // min over no rows is NULL, which reads as 0, so no match gives -1.
        return id > 0 ? id : -1;
    }

    // ------------------------------------------------------------------ lists

    /**
     * The closed days of a department of the customer (all its departments when departmentID is 0
     * or less) in the year.
     */
    @Override
    public List<NonBusinessDay> getDepartmentCollection(long customerID, long departmentID, int year) throws ServerArchipelException {
        // The year bounds are half-open: from 1 January of the year up to, but not including, 1
        // January of the next.
        return query(SELECT + "where n.customer_id = ? and n.department_id is not null and (? <= 0 or n.department_id = ?) "
                + "and n.nonbusinessday >= ? and n.nonbusinessday < ? order by n.nonbusinessday, n.department_id",
                customerID, departmentID, departmentID, yearStart(year), yearStart(year + 1));
    }

    /**
     * The closed days of the customer (departmentId 0 or less: of the whole customer) between the
     * dates (a null date leaves that side open) with the close status (0 or less: any).
     */
    @Override
    public ArrayList<NonBusinessDay> getNonBusinessDaysForCustomer(long customerID, long departmentId, int closeStatus, Date startDate,
            Date endDate) throws ServerArchipelException {
        return query(SELECT + "where " + CUSTOMER_DAYS + " order by n.nonbusinessday",
                customerParams(customerID, departmentId, closeStatus, startDate, endDate));
    }

    @Override
    public void deleteNonBusinessDaysForCustomer(long customerID, long departmentId, int closeStatus, Date startDate, Date endDate)
            throws ServerArchipelException {
        update("delete from NONBUSINESSDAY n where " + CUSTOMER_DAYS, customerParams(customerID, departmentId, closeStatus, startDate, endDate));
    }

    /**
     * Sets the close status of the closed days of the customer (or department) between the dates.
     */
    @Override
    public void updateNonBusinessDaysForCustomer(long customerID, long departmentID, int value, Date startDate, Date endDate)
            throws ServerArchipelException {
        // Close status 0 here, so the days of every status in the period are overwritten.
        Object[] where = customerParams(customerID, departmentID, 0, startDate, endDate);
        Object[] params = new Object[where.length + 3];
        // The SET values come first, then the nine of the condition.
        params[0] = value;
        params[1] = currentSysUserID();
        params[2] = new Timestamp(System.currentTimeMillis());
        System.arraycopy(where, 0, params, 3, where.length);
        update("update NONBUSINESSDAY n set closestatus = ?, systemuser_id = ?, timestamp = ? where " + CUSTOMER_DAYS, params);
    }

    /**
     * Each condition takes its value twice, once for the "any" test and once for the comparison. A
     * department id of 0 or less selects the customer's own rows (department NULL or 0), otherwise
     * only that department. A close status of 0 or less matches any status, and a null date leaves
     * that side open.
     */
    private static final String CUSTOMER_DAYS = "n.customer_id = ? and ((? <= 0 and nvl(n.department_id, 0) = 0) or n.department_id = ?) "
            + "and (? <= 0 or n.closestatus = ?) and (? is null or n.nonbusinessday >= ?) and (? is null or n.nonbusinessday <= ?)";

    private static Object[] customerParams(long customerID, long departmentID, int closeStatus, Date startDate, Date endDate) {
        // Nine values, paired in the order of the placeholders of CUSTOMER_DAYS.
        return new Object[] { customerID, departmentID, departmentID, closeStatus, closeStatus, startDate, startDate, endDate, endDate };
    }

    /**
     * The closed dates of the customer in the year from <code>minimumFutureDate</code> on, with the
     * closed days of the plant of its business unit.
     */
    @Override
    public ArrayList getNonBusinessDatesForCustomer(long customerID, int year, Date minimumFutureDate, long plantOfBu)
            throws ServerArchipelException {
        // The plant's own days are its rows with neither customer nor department. Open days (3)
        // and days closed for orders only (4) are left out. The lower bound is the later of the
        // minimum date and 1 January of the year.
        return queryDates("select distinct n.nonbusinessday from NONBUSINESSDAY n where ((n.customer_id = ? and nvl(n.department_id, 0) = 0) "
                + "or (n.plant_id = ? and n.customer_id is null and n.department_id is null)) and n.closestatus <> ? and n.closestatus <> ? "
                + "and n.nonbusinessday >= ? and n.nonbusinessday < ? order by n.nonbusinessday",
                customerID, plantOfBu, OPEN, CLOSED_FOR_ORDERS, laterOf(minimumFutureDate, yearStart(year)), yearStart(year + 1));
    }

    @Override
    public ArrayList getNonBusinessDatesForCustomer(long customerID, int year, Date today) throws ServerArchipelException {
        // -1 matches no plant row, since setId never writes an id of 0 or less, so only the
        // customer's days count.
        return getNonBusinessDatesForCustomer(customerID, year, today, -1L);
    }

    /**
     * How many days must be added to <code>days</code> working days after the date to step over
     * the closed days of the plant (the days of the plant itself, not of its customers).
     */
    @Override
    public int addNonBusinessDaysForProcessingBU(int days, long plantId, Date date) throws ServerArchipelException {
        // Only the plant's own rows count: no customer, department or stock room.
        return closedDaysToAdd(days, date, "select count(*) from NONBUSINESSDAY n where n.plant_id = ? and n.customer_id is null "
                + "and n.department_id is null and n.stockroom_id is null and n.nonbusinessday = ? and n.closestatus <> " + OPEN, plantId);
    }

    /**
     * How many days must be added to <code>days</code> working days after the date to step over
     * the closed days of the stock room.
     */
    @Override
    public int addNonBusinessDaysForStockroom(int days, long stockRoomID, Date date) throws ServerArchipelException {
        return closedDaysToAdd(days, date, "select count(*) from NONBUSINESSDAY n where n.stockroom_id = ? and n.nonbusinessday = ? "
                + "and n.closestatus <> " + OPEN, stockRoomID);
    }

    /**
     * Walks forward from the day after the date, one query per day, until days + 1 open days are
     * found, and counts the closed days met on the way. Example: days 2, day 1 closed, days 2, 3
     * and 4 open: the walk stops at day 4 with 1 closed. The 366 cap on closed days keeps a fully
     * closed calendar from looping forever.
     */
    private int closedDaysToAdd(int days, Date date, String countSql, long ownerID) throws ServerArchipelException {
        // A null date or negative days adds nothing; days 0 still needs one open day.
        if (date == null || days < 0) {
            return 0;
        }
        int closed = 0;
        int open = 0;
        // the day reached after the working days must be open as well
        for (int k = 1; open <= days && closed < 366; k++) {
            if (queryLong(countSql, ownerID, ABSUtil.getDatePlusDays(date, k)) > 0) {
                closed++;
            } else {
                open++;
            }
        }
        return closed;
    }

    /**
     * The close status of the customer (its own rows, not those of a department) on the date; 0
     * when it is not closed.
     */
    @Override
    public int getCloseStatusForCustomer(long customerID, Date deliveryDate) throws ServerArchipelException {
        // With several rows, max returns the highest status, so 4 outranks 1 and 2, and 3 outranks
        // 1 and 2 as well. No row gives NULL, read as 0.
        return (int) queryLong("select max(n.closestatus) from NONBUSINESSDAY n where n.customer_id = ? and nvl(n.department_id, 0) = 0 "
                + "and n.nonbusinessday = ?", customerID, deliveryDate);
    }

    /**
     * The close status of the department on the date; 0 when it is not closed.
     */
    @Override
    public int getCloseStatusForDepartment(long departmentID, Date date) throws ServerArchipelException {
        return (int) queryLong("select max(n.closestatus) from NONBUSINESSDAY n where n.department_id = ? and n.nonbusinessday = ?",
                departmentID, date);
    }

    /**
     * The dates between start and end on which the customer is not delivered (closed, not for
     * orders only).
     */
    @Override
    public ArrayList getClosedDaysForCustomer(long customerID, Date startDate, Date endDate) throws ServerArchipelException {
        // Leaves out 3 and 4, so a day closed for orders only is still a delivery day.
        return queryDates("select distinct n.nonbusinessday from NONBUSINESSDAY n where n.customer_id = ? and nvl(n.department_id, 0) = 0 "
                + "and n.closestatus <> ? and n.closestatus <> ? and n.nonbusinessday >= ? and n.nonbusinessday <= ? order by n.nonbusinessday",
                customerID, OPEN, CLOSED_FOR_ORDERS, startDate, endDate);
    }

    /**
     * The dates between start and end with the close status <code>value</code> of the customer.
     */
    @Override
    public ArrayList<Date> getAllClosedDaysForCustomer(long customerID, Date startDate, Date endDate, int value) throws ServerArchipelException {
        return queryDates("select distinct n.nonbusinessday from NONBUSINESSDAY n where n.customer_id = ? and nvl(n.department_id, 0) = 0 "
                + "and n.closestatus = ? and n.nonbusinessday >= ? and n.nonbusinessday <= ? order by n.nonbusinessday",
                customerID, value, startDate, endDate);
    }

    /**
     * All dates between start and end on which the customer is not open (any close status but 3).
     */
    @Override
    public ArrayList<Date> getAllClosedDaysForCustomer(long customerID, Date startDate, Date endDate) throws ServerArchipelException {
        // Only 3 is left out; days closed for orders only are included.
        return queryDates("select distinct n.nonbusinessday from NONBUSINESSDAY n where n.customer_id = ? and nvl(n.department_id, 0) = 0 "
                + "and n.closestatus <> ? and n.nonbusinessday >= ? and n.nonbusinessday <= ? order by n.nonbusinessday",
                customerID, OPEN, startDate, endDate);
    }

    /**
     * The first and last closed date of the customer with the close status in the period and the
     * number of those dates (Integer); empty when there is none.
     */
    @Override
    public ArrayList getClosedDayForCustomerToInvoice(long customerID, Date startDate, Date endDate, int value) throws ServerArchipelException {
        // The dates come sorted, so the first and last entries are the earliest and the latest.
        ArrayList<Date> dates = getAllClosedDaysForCustomer(customerID, startDate, endDate, value);
        ArrayList result = new ArrayList();
        if (!dates.isEmpty()) {
            result.add(dates.get(0));
            result.add(dates.get(dates.size() - 1));
            result.add(Integer.valueOf(dates.size()));
        }
        return result;
    }

    /**
     * True when the date is a closed day: <code>value</code> 1 of the plant, 2 of the customer, 3
     * of the department with the given id.
     */
    @Override
    public boolean isNonBusinessDay(int value, long id, Date dateCheck) throws ServerArchipelException {
        // value 1 selects the plant's own rows, 2 the customer's own, 3 the department's; any
        // other value returns false without a query.
        String owner;
        switch (value) {
        case 1:
            owner = "n.plant_id = ? and n.customer_id is null and n.department_id is null";
            break;
        case 2:
            owner = "n.customer_id = ? and nvl(n.department_id, 0) = 0";
            break;
        case 3:
            owner = "n.department_id = ?";
            break;
        default:
            return false;
        }
        // Open days and days closed for orders only do not count.
        return queryLong("select count(*) from NONBUSINESSDAY n where " + owner + " and n.nonbusinessday = ? and n.closestatus <> ? "
                + "and n.closestatus <> ?", id, dateCheck, OPEN, CLOSED_FOR_ORDERS) > 0;
    }

    /**
     * The first date from the current date on on which the stock room is not closed.
     */
    @Override
    public Date getFirstBusinessDateForStockroom(long processingStockRoomID, Date currentDate) throws ServerArchipelException {
        Date date = currentDate;
        // Checks at most 366 days. If all are closed, the loop ends one day past the last one
        // checked and returns that unchecked date; a null current date returns null.
        for (int i = 0; i < 366 && date != null; i++, date = ABSUtil.getDatePlusDays(date, 1)) {
            if (queryLong("select count(*) from NONBUSINESSDAY n where n.stockroom_id = ? and n.nonbusinessday = ? and n.closestatus <> ?",
                    processingStockRoomID, date, OPEN) == 0) {
                return date;
            }
        }
        return date;
    }

    /**
     * The closed day of the department on the date, or null.
     */
    @Override
    public NonBusinessDay getDepartmentNonBusinessDay(Department department, Date deliveryDate) throws ServerArchipelException {
        if (department == null) {
            return null;
        }
        // With several rows on the date, the first one read is returned.
        ArrayList<NonBusinessDay> found = query(SELECT + "where n.department_id = ? and n.nonbusinessday = ?", department.getID(), deliveryDate);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * True when a delivery of the department (or of its whole customer) was moved onto the date.
     */
    @Override
    public boolean isDateAMovedDeliveryDate(Department department, Date date) throws ServerArchipelException {
        if (department == null) {
            return false;
        }
        // -1 matches no customer_id written by this class, so without a customer only the
        // department counts.
        long customerID = department.getCustomer() == null ? -1L : department.getCustomer().getID();
        return queryLong("select count(*) from NONBUSINESSDAY n where n.moveddate = ? and (n.department_id = ? "
                + "or (n.customer_id = ? and nvl(n.department_id, 0) = 0))", date, department.getID(), customerID) > 0;
    }

    // ------------------------------------------------------------------ helpers

    /** The system user of the session's transaction; 0 outside a session. */
    private static long currentSysUserID() {
        // Any failure to get the session user gives 0.
        try {
            return AppServer.getCurrentSysUserID();
        } catch (Exception e) {
            return 0L;
        }
    }

    private static Date yearStart(int year) {
        // Date.valueOf needs a four-digit year; any other year throws IllegalArgumentException
        // before a query runs.
        return Date.valueOf(year + "-01-01");
    }

    /**
     * A null first date gives the second; on equal dates the first is returned.
     */
    private static Date laterOf(Date a, Date b) {
        if (a == null) {
            return b;
        }
        return ABSUtil.compareSQLDates(a, b) >= 0 ? a : b;
    }

    private static void setId(PreparedStatement stmt, int index, long id) throws SQLException {
        if (id > 0) {
            stmt.setLong(index, id);
        } else {
            stmt.setNull(index, Types.NUMERIC);
        }
    }

    private ArrayList<NonBusinessDay> query(String sql, Object... params) throws ServerArchipelException {
        ArrayList<NonBusinessDay> result = new ArrayList<NonBusinessDay>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            DbUtils.bind(stmt, params);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Columns are read in the order of FIELDS; a NULL id reads as 0 and leaves that
                // reference null.
                int idx = 1;
                NonBusinessDay n = new NonBusinessDay(rs.getLong(idx++));
                n.setNonBusinessDay(rs.getDate(idx++));
                long plantID = rs.getLong(idx++);
                n.setPlant(plantID > 0 ? new Plant(plantID) : null);
                long customerID = rs.getLong(idx++);
                n.setCustomer(customerID > 0 ? new Customer(customerID) : null);
                long departmentID = rs.getLong(idx++);
                n.setDepartment(departmentID > 0 ? new Department(departmentID) : null);
                n.setCloseStatus(rs.getInt(idx++));
                n.setMoveDays(rs.getInt(idx++));
                n.setMovedDate(rs.getDate(idx++));
                n.setSystemUserID(rs.getLong(idx++));
                n.setTimestamp(rs.getTimestamp(idx++));
                result.add(n);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    private ArrayList<Date> queryDates(String sql, Object... params) throws ServerArchipelException {
        ArrayList<Date> result = new ArrayList<Date>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            DbUtils.bind(stmt, params);
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(rs.getDate(1));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    private long queryLong(String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            DbUtils.bind(stmt, params);
            rs = stmt.executeQuery();
            // No row, or an aggregate over no rows, gives 0.
            return rs.next() ? rs.getLong(1) : 0L;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when the handler returns without throwing.
        return 0L;
    }

    private void update(String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            DbUtils.bind(stmt, params);
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }
}
