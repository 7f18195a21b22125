/*
 * Reads and writes WEBUSERCUSTOMER rows, the links between a web user and the customers it may
 * work for, and queries their WEBUSERDEPARTMENT rows and the joined CUSTOMER data. The insert,
 * update and delete texts built by the static helpers go to the PDPOChild constructor, and create
 * and store both fill those statements through createOrStore, which binds parameters in the
 * statements' column order. Reads and deletes take their connection from
 * Transaction.getConnection, pass any failure to ExceptionHandlerServer.handle and close what they
 * opened in finally. The app customer lists share getCustomerIDs, and the yes/no checks share
 * queryLong.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.WEBUserCustomer;
import obvatia.bl.customer.WEBUserDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.ga.GACustomerDTO;
import obvatia.dto.id.ItemDispenseCustomerDTO;
import obvatia.dto.la.LACustomerDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence of the customers a web user may work for (WEBUSERCUSTOMER, child of WEBUSER) and of
 * their department links (WEBUSERDEPARTMENT); also gives the customer lists of the mobile apps.
 */
@Repository
public class PDWEBUserCustomer extends PDPOChild<WEBUserCustomer> implements IPDWEBUserCustomer {

    /**
     * REMOVE_ALL deletes every link of one web user (the parent), while LOAD reads one link by its
     * own id, returning id, system user and timestamp in the positions load reads.
     */
    public PDWEBUserCustomer() {
        super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
        REMOVE_ALL = "delete from WEBUSERCUSTOMER where WEBUSER_ID = ? ";
        LOAD = "select WEBUSERCUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP from WEBUSERCUSTOMER where WEBUSERCUSTOMER_ID = ? ";
    }

    /**
     * Returns the links of one web user in id order, or an empty list when it has none; columns 1
     * to 3 of each row fill id, system user and timestamp. If the handler returns instead of
     * throwing, the rows read so far are returned.
     */
    @Override
    public ArrayList<WEBUserCustomer> loadAll(long parentID) throws ServerArchipelException {
        ArrayList<WEBUserCustomer> al = new ArrayList<WEBUserCustomer>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(
                    "select WEBUSERCUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP from WEBUSERCUSTOMER where WEBUSER_ID = ? order by WEBUSERCUSTOMER_ID");
            stmt.setLong(1, parentID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                WEBUserCustomer wuc = new WEBUserCustomer(rs.getLong(1));
                wuc.setSystemUserID(rs.getLong(2));
                wuc.setTimestamp(rs.getTimestamp(3));
                al.add(wuc);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Fills po from the row with its id; a missing row raises an SQLException carrying
     * NO_DATA_FOUND, which goes to the handler like any other failure, and po's fields are then
     * left unchanged.
     */
    @Override
    public void load(WEBUserCustomer po) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(LOAD);
            stmt.setLong(1, po.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            po.setSystemUserID(rs.getLong(2));
            po.setTimestamp(rs.getTimestamp(3));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Create binds the new id first; store binds the id last for the where clause.
     */
    private long createOrStore(PreparedStatement stmt, long parentID, WEBUserCustomer po, long sysUserID, boolean createOperation)
            throws SQLException {
        // Stays 0 for store; only create returns a real id.
        long id = 0;
        int index = 1;
        if (createOperation) {
            // The new id comes from the connection the statement runs on and is set on po before
            // binding, so po carries it even if executeUpdate then fails.
            id = getTableNextID(stmt.getConnection(), "WEBUSERCUSTOMER");
            po.setID(id);
            stmt.setLong(index++, id);
        }
        // With create the indexes run 1 id, 2 parent, 3 system user, 4 timestamp, matching the
        // insert; with store they run 1 parent, 2 system user, 3 timestamp, 4 id, matching the
        // update whose where clause comes last.
        stmt.setLong(index++, parentID);
        stmt.setLong(index++, sysUserID);
        // The timestamp is always this server's current time, not a value taken from po.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }
        int rows = stmt.executeUpdate();
        // Only store treats zero affected rows as an error, meaning the link id does not exist;
        // the insert's row count is not checked.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return id;
    }

    @Override
    protected long create(PreparedStatement stmt, long parentID, WEBUserCustomer po, long sysUserID) throws Exception {
        return createOrStore(stmt, parentID, po, sysUserID, true);
    }

    @Override
    protected void store(PreparedStatement stmt, long parentID, WEBUserCustomer po, long sysUserID) throws Exception {
        createOrStore(stmt, parentID, po, sysUserID, false);
    }

    /**
     * Looks up the owning web user by the link id; answers 0 both when there is no such row and
     * when the query fails with ServerArchipelException.
     */
    @Override
    protected long getParentID(PersistentObject po) {
        return queryLongQuietly("select WEBUSER_ID from WEBUSERCUSTOMER where WEBUSERCUSTOMER_ID = ?", po.getID());
    }

    @Override
    protected String getErrorMessage(PersistentObject po) {
        return new StringBuilder("WEBUserCustomer: ").append(po).toString();
    }

    /**
     * Deleting a pair that does not exist affects no rows and is not an error.
     */
    @Override
    public void removeDepartment(long webUserCustomerID, long departmentID) throws ServerArchipelException {
        execute("delete from WEBUSERDEPARTMENT where WEBUSERCUSTOMER_ID = ? and DEPARTMENT_ID = ?", webUserCustomerID, departmentID);
    }

    @Override
    public void removeAllDepartments(long webUserCustomerID) throws ServerArchipelException {
        // Removes every department row of the link; a link without departments simply affects no
        // rows.
        execute("delete from WEBUSERDEPARTMENT where WEBUSERCUSTOMER_ID = ?", webUserCustomerID);
    }

    @Override
    public boolean hasWEBUserDepartments(long webUserID, long webUserCustomerID) throws ServerArchipelException {
        // Counts department rows of the link only when the link belongs to the given web user: a
        // link id owned by another user counts 0 and gives false.
        return queryLong("select count(*) from WEBUSERCUSTOMER wc, WEBUSERDEPARTMENT wd where wc.webuser_id = ? "
                + "and wc.webusercustomer_id = ? and wd.webusercustomer_id = wc.webusercustomer_id", webUserID, webUserCustomerID) > 0;
    }

    /**
     * True when the customer of the link is invoiced by default from the given business unit.
     */
    @Override
    public boolean isWebUserCustDefaultInvoicedProcessedbyBU(long webUserCustomerID, long businessUnitID) throws ServerArchipelException {
        // A link without a matching CUSTOMER row, or a customer with another default business
        // unit, counts 0 and gives false.
        return queryLong("select count(*) from WEBUSERCUSTOMER wc, CUSTOMER c where wc.webusercustomer_id = ? "
                + "and c.customer_id = wc.customer_id and c.defaultbusinessunit_id = ?", webUserCustomerID, businessUnitID) > 0;
    }

    /**
     * The customers of the web user, as ids for the Linen Assistant; the app's customer data is
     * loaded on top of them by PDCustomer.loadLACustomer.
     */
    @Override
    public ArrayList<LACustomerDTO> getWebUserCustomersForLA(long webUserID) throws ServerArchipelException {
        ArrayList<LACustomerDTO> result = new ArrayList<LACustomerDTO>();
        // One DTO per id from getCustomerIDs, in link id order; only customerID is set here.
        for (long customerID : getCustomerIDs(webUserID)) {
            LACustomerDTO dto = new LACustomerDTO();
            dto.setCustomerID(customerID);
            result.add(dto);
        }
        return result;
    }

    @Override
    public ArrayList<GACustomerDTO> getWebUserCustomersForGA(long webUserID) throws ServerArchipelException {
        ArrayList<GACustomerDTO> result = new ArrayList<GACustomerDTO>();
        // Same ids and order as the Linen Assistant list; only customerID is set.
        for (long customerID : getCustomerIDs(webUserID)) {
            GACustomerDTO dto = new GACustomerDTO();
            dto.setCustomerID(customerID);
            result.add(dto);
        }
        return result;
    }

    @Override
    public List<ItemDispenseCustomerDTO> getWebUserCustomersForItemDispense(long webUserID) throws ServerArchipelException {
        List<ItemDispenseCustomerDTO> result = new ArrayList<ItemDispenseCustomerDTO>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The join drops links whose customer_id has no CUSTOMER row, and the result is sorted
            // by customer number; a customer linked twice appears twice.
            stmt = Transaction.getConnection().prepareStatement(
                    "select c.customer_id, c.customernumber, c.name from WEBUSERCUSTOMER wc, CUSTOMER c "
                    + "where wc.webuser_id = ? and c.customer_id = wc.customer_id order by c.customernumber");
            stmt.setLong(1, webUserID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ItemDispenseCustomerDTO dto = new ItemDispenseCustomerDTO();
                dto.setCustomerID(rs.getLong(1));
                dto.setCustomerNumber(rs.getLong(2));
                dto.setCustomerName(rs.getString(3));
                // The web user id is the argument passed in, not a value read from the row.
                dto.setWebUserID(webUserID);
                result.add(dto);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Customers of the web user for its customer combo; with an operational (business) unit only
     * the customers of that unit, and only active ones unless the combo shows all.
     */
    @Override
    public ArrayList<Customer> getAllCustomersRelated(long webUserID, long operationalUnitID, boolean comboHasAllCustomers)
            throws ServerArchipelException {
        ArrayList<Customer> result = new ArrayList<Customer>();
        StringBuilder sql = new StringBuilder("select c.customer_id, c.customernumber, c.name from WEBUSERCUSTOMER wc, CUSTOMER c ")
                .append("where wc.webuser_id = ? and c.customer_id = wc.customer_id ");
        // A unit id of 0 or below means no unit filter.
        if (operationalUnitID > 0) {
            sql.append("and c.defaultbusinessunit_id = ? ");
        }
        if (!comboHasAllCustomers) {
            // A customer counts as active when it has no inactive date or that date is still
            // ahead, so one going inactive tomorrow is still listed today.
            sql.append("and (c.dateinactive is null or c.dateinactive > ?) ");
        }
        sql.append("order by c.customernumber");
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql.toString());
            // Parameters are bound in the order their clauses were appended. Example: unit 5 with
            // comboHasAllCustomers false binds web user at 1, unit at 2, current date at 3; unit 0
            // with the same flag puts the date at 2.
            int index = 1;
            stmt.setLong(index++, webUserID);
            if (operationalUnitID > 0) {
                stmt.setLong(index++, operationalUnitID);
            }
            if (!comboHasAllCustomers) {
                stmt.setDate(index++, new Date(System.currentTimeMillis()));
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                Customer c = new Customer(rs.getLong(1));
                c.setNumber(rs.getLong(2));
                c.setName(rs.getString(3));
                result.add(c);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Called as (customer id, web user id) by the work order generator: true when the web user's
     * link to that customer is marked as needing work order approval.
     */
    @Override
    public boolean isWorkorderApprovalRequired(long customerID, long webUserID) throws ServerArchipelException {
        // Only a workorderapprover value of exactly 'Y' counts; any other value, or no link at
        // all, gives false.
        return queryLong("select count(*) from WEBUSERCUSTOMER where customer_id = ? and webuser_id = ? and workorderapprover = 'Y'",
                customerID, webUserID) > 0;
    }

    @Override
    public List<WEBUserDepartment> getAllDepartments(long webUserID) throws ServerArchipelException {
        List<WEBUserDepartment> result = new ArrayList<WEBUserDepartment>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Collects departments across all links of the web user, ordered by department id; the
            // department id becomes the WEBUserDepartment id, so a department under two links
            // appears twice.
            stmt = Transaction.getConnection().prepareStatement(
                    "select wd.department_id, wd.systemuser_id, wd.timestamp from WEBUSERCUSTOMER wc, WEBUSERDEPARTMENT wd "
                    + "where wc.webuser_id = ? and wd.webusercustomer_id = wc.webusercustomer_id order by wd.department_id");
            stmt.setLong(1, webUserID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                WEBUserDepartment wd = new WEBUserDepartment(rs.getLong(1));
                wd.setSystemUserID(rs.getLong(2));
                wd.setTimestamp(rs.getTimestamp(3));
                result.add(wd);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    private List<Long> getCustomerIDs(long webUserID) throws ServerArchipelException {
        List<Long> ids = new ArrayList<Long>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(
                    "select customer_id from WEBUSERCUSTOMER where webuser_id = ? and customer_id is not null order by webusercustomer_id");
            stmt.setLong(1, webUserID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ids;
    }

    /**
     * Binds params with setObject from index 1 in the order given and answers the first column of
     * the first row, or 0 when there is no row; the count(*) callers always get one row.
     */
    private long queryLong(String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            rs = stmt.executeQuery();
            return rs.next() ? rs.getLong(1) : 0L;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Reached only if the handler returns instead of throwing.
            return 0L;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Turns a ServerArchipelException into 0, so getParentID never throws it.
     */
    private long queryLongQuietly(String sql, long id) {
        try {
            return queryLong(sql, id);
        } catch (ServerArchipelException e) {
            return 0L;
        }
    }

    /**
     * Runs an update with positional params; the number of affected rows is not checked.
     */
    private void execute(String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Column order must match what createOrStore binds for create: id, web user, system user,
     * timestamp.
     */
    private static String getSQLInsert() {
        return "insert into WEBUSERCUSTOMER (WEBUSERCUSTOMER_ID, WEBUSER_ID, SYSTEMUSER_ID, TIMESTAMP) values ( " + getParams(4) + " )";
    }

    /**
     * The id comes last, which is why createOrStore binds po.getID() after the timestamp for
     * store.
     */
    private static String getSQLUpdate() {
        return "update WEBUSERCUSTOMER set WEBUSER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEBUSERCUSTOMER_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from WEBUSERCUSTOMER where WEBUSERCUSTOMER_ID = ? ";
    }
}
