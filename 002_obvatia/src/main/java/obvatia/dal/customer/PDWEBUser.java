/*
 * Maps web portal users between WEBUSER rows and WEBUser objects and answers the portal's login,
 * session, password and visibility lookups. Full rows are read by readDataIntoObject in FIELDS
 * order and written by bindFields, which create and store share. The single-purpose lookups go
 * through the helpers queryUsers, queryUser, queryLong and execute, which hand any failure to the
 * server exception handler. Passwords are compared by passwordMatches and rewritten by
 * updatePassword, which stores the SHA-256 form keyed by user id. Which departments and
 * distribution points a user sees is decided by WEBUSER_DEPARTMENT_FILTER.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ga.GAWebUserDTO;
import obvatia.dto.ga.GAWebUserDepartmentDTO;
import obvatia.dto.la.LAWebUserDTO;
import obvatia.dto.la.LAWebUserDepartmentDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSEncryptionSHA256;
import obvatia.util.SelectionCriteria;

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
 * Persistence of web portal users (table WEBUSER), their sessions (WEBSESSION) and passwords.
 */
@Repository
public class PDWEBUser extends PersistenceDelegate<WEBUser> implements IPDWEBUser {

    /** Password scheme written by this delegate: SHA-256 over the user id and the password. */
    public static final String PASSWORD_ENCRYPTION_SHA256 = ABSEncryptionSHA256.NAME;

    /** The WEBUSER columns in the order create, LOAD and readDataIntoObject use them. */
    private static final String FIELDS = "webuser_id, loginname, password, passwordencryption, convertedpassword, emailaddress, "
            + "language_id, plant_id, useforwearerweb, welcomemessage, active, readonly, lastlogouttimestamp, lastinlogtimestamp, "
            + "phone_id, systemuser_id, timestamp";

    public PDWEBUser() {
        // TABLENAME names the table whose next id create asks for; TABLE_FIELDS holds the FIELDS
        // list with its spaces removed.
        TABLENAME = "WEBUSER";
        TABLENAME_ID = "WEBUSER_ID";
        TABLE_FIELDS = FIELDS.replace(" ", "");
        // The insert lists all 17 FIELDS columns; STORE sets the 16 after webuser_id and leaves
        // its 17th placeholder for the id in the where clause.
        CREATE = new StringBuilder("insert into WEBUSER (").append(FIELDS).append(") values (").append(getParams(17)).append(")").toString();
        STORE = "update WEBUSER set loginname = ?, password = ?, passwordencryption = ?, convertedpassword = ?, emailaddress = ?, "
                + "language_id = ?, plant_id = ?, useforwearerweb = ?, welcomemessage = ?, active = ?, readonly = ?, "
                + "lastlogouttimestamp = ?, lastinlogtimestamp = ?, phone_id = ?, systemuser_id = ?, timestamp = ? where webuser_id = ? ";
        LOAD = "select " + FIELDS + " from WEBUSER where webuser_id = ? ";
        REMOVE = "delete from WEBUSER where webuser_id = ? ";
    }

    @Override
    public long create(PreparedStatement stmt, WEBUser obj, long sysUserID) throws Exception {
        // The id comes first because webuser_id is the first FIELDS column; the other 16 are bound
        // from index 2, so bindFields returns 18 here.
        long id = getTableNextID(Transaction.getConnection(), TABLENAME);
        obj.setID(id);
        stmt.setLong(1, id);
        bindFields(stmt, 2, obj, sysUserID);
        stmt.execute();
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, WEBUser obj, long sysUserID) throws Exception {
        // bindFields fills placeholders 1 to 16 and returns 17, the where placeholder that takes
        // the id.
        int index = bindFields(stmt, 1, obj, sysUserID);
        stmt.setLong(index, obj.getID());
        // No updated row means no user has this id; this is raised as NO_DATA_FOUND.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the 16 columns after webuser_id, starting at index; returns the next free index.
     */
    private int bindFields(PreparedStatement stmt, int index, WEBUser wu, long sysUserID) throws SQLException {
        stmt.setString(index++, wu.getLoginName());
        stmt.setString(index++, wu.getEncryptedPassword());
        stmt.setString(index++, wu.getPasswordEncryption());
        stmt.setString(index++, wu.getConvertedPassword());
        stmt.setString(index++, wu.getEmailAddress());
        // A missing language is stored as SQL NULL; readDataIntoObject maps it back to null
        // through wasNull.
        if (wu.getLanguage() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, wu.getLanguage().getID());
        }
        if (wu.getPlant() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, wu.getPlant().getID());
        }
        stmt.setInt(index++, wu.getUseForWearerWeb());
        stmt.setString(index++, wu.getWelcomeMessage());
        // Booleans are stored as Y and N; on reading, any value other than Y, including NULL,
        // becomes false.
        stmt.setString(index++, wu.isActive() ? "Y" : "N");
        stmt.setString(index++, wu.isReadOnly() ? "Y" : "N");
        stmt.setTimestamp(index++, wu.getLastLogoutTimestamp());
        stmt.setTimestamp(index++, wu.getLastinLogTimestamp());
        stmt.setString(index++, wu.getPhoneID());
        // The editing system user and the time come from the call, not from the object, so the
        // stored values always reflect this write.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        return index;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, WEBUser obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Starts at column 1 because LOAD selects the FIELDS columns in their declared order.
            readDataIntoObject(rs, obj, 1);
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Reads the FIELDS columns starting at idx; returns the index after the last one read.
     */
    @Override
    public int readDataIntoObject(ResultSet rs, WEBUser wu, int idx) throws SQLException {
        wu.setID(rs.getLong(idx++));
        wu.setLoginName(rs.getString(idx++));
        wu.setEncryptedPassword(rs.getString(idx++));
        wu.setPasswordEncryption(rs.getString(idx++));
        wu.setConvertedPassword(rs.getString(idx++));
        wu.setEmailAddress(rs.getString(idx++));
        // getLong gives 0 for NULL, so wasNull is what tells a NULL column from a real id.
        long languageID = rs.getLong(idx++);
        wu.setLanguage(rs.wasNull() ? null : new Language(languageID));
        long plantID = rs.getLong(idx++);
        wu.setPlant(rs.wasNull() ? null : new Plant(plantID));
        wu.setUseForWearerWeb(rs.getInt(idx++));
        wu.setWelcomeMessage(rs.getString(idx++));
        wu.setActive("Y".equals(rs.getString(idx++)));
        wu.setReadOnly("Y".equals(rs.getString(idx++)));
        wu.setLastLogoutTimestamp(rs.getTimestamp(idx++));
        wu.setLastinLogTimestamp(rs.getTimestamp(idx++));
        wu.setPhoneID(rs.getString(idx++));
        wu.setSystemUserID(rs.getLong(idx++));
        wu.setTimestamp(rs.getTimestamp(idx++));
        // For idx 1 this returns 18, one past the 17 columns read, so a caller can read further
        // columns after them.
        return idx;
    }

    @Override
    public int readDataIntoObject(ResultSet rs, WEBUser po, int idx, boolean loadAll) throws SQLException {
        // The flag changes nothing; the same 17 columns are read.
        return readDataIntoObject(rs, po, idx);
    }

    /**
     * Column of a property of the web user (as named on WEBUser) that the callers' selection
     * criteria name; null for other properties.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        // Lower-cased first, so loginName and LOGINNAME both match; id and webuser_id both map to
        // the key, other names go to the superclass, and a null property throws from toLowerCase.
        switch (property.toLowerCase()) {
            case "id":
            case "webuser_id":
                return "WEBUSER.webuser_id";
            case "loginname":
                return "WEBUSER.loginname";
            case "emailaddress":
                return "WEBUSER.emailaddress";
            case "passwordencryption":
                return "WEBUSER.passwordencryption";
            case "language":
                return "WEBUSER.language_id";
            case "plant":
                return "WEBUSER.plant_id";
            case "useforwearerweb":
                return "WEBUSER.useforwearerweb";
            case "active":
                return "WEBUSER.active";
            case "readonly":
                return "WEBUSER.readonly";
            default:
                return super.getDBColumnByProperty(property);
        }
    }

    @Override
    public ArrayList<WEBUser> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Each row is read from column 1 in FIELDS order, so the column list from getTableFields
        // must come in that order.
        String sql = "select " + getTableFields("WEBUSER") + " from WEBUSER ";
        String where = getSQLWhere(sc);
        if (where != null) {
            sql += "where " + where;
        }
        ArrayList<WEBUser> result = new ArrayList<WEBUser>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql + " order by WEBUSER.loginname");
            // Criteria values are bound only when a where clause was built; without one the select
            // has no placeholder.
            if (where != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                WEBUser wu = new WEBUser();
                readDataIntoObject(rs, wu, 1);
                result.add(wu);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    // ------------------------------------------------------------------ helpers

    /** Runs a select of the FIELDS columns with the given where clause and returns all users. */
    private List<WEBUser> queryUsers(String where, Object... params) throws ServerArchipelException {
        List<WEBUser> result = new ArrayList<WEBUser>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text is always appended after the keyword, so callers must pass a
            // condition; it may end in an order by, as the lookups below do.
            stmt = Transaction.getConnection().prepareStatement("select " + FIELDS + " from WEBUSER where " + where);
            DbUtils.bind(stmt, params);
            rs = stmt.executeQuery();
            while (rs.next()) {
                WEBUser wu = new WEBUser();
                readDataIntoObject(rs, wu, 1);
                result.add(wu);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /** Like queryUsers but returns the first user or null. */
    private WEBUser queryUser(String where, Object... params) throws ServerArchipelException {
        List<WEBUser> users = queryUsers(where, params);
        // All matching rows are loaded and the first is kept; with no order by in the condition,
        // which row is first is left to the database.
        return users.isEmpty() ? null : users.get(0);
    }

    /** Runs an insert/update/delete and returns the number of rows changed. */
    private int execute(String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            DbUtils.bind(stmt, params);
            // Returns the count of changed rows; 0 is returned both when no row matched and after
            // a failure the handler did not rethrow.
            return stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            DbUtils.close(stmt);
        }
    }

    /** Returns the first column of the first row as long, or 0 when there is no row. */
    private long queryLong(String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            DbUtils.bind(stmt, params);
            rs = stmt.executeQuery();
            // getLong also gives 0 for a NULL column, so 0 stands for no row and a NULL value
            // alike.
            return rs.next() ? rs.getLong(1) : 0;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /** SHA-256 of user id and password as hex text, the form stored for scheme SHA256. */
    static String hashPassword(long webUserId, String password) {
        // The user id is part of the input, so two users with the same password get different
        // stored hashes, and checking needs the id the row was stored with.
        return ABSEncryptionSHA256.hash(webUserId, password);
    }

    /** True when password matches the stored password of the user under its scheme. */
    private static boolean passwordMatches(WEBUser wu, String password) {
        // A missing user, password or stored value all give false, so an unknown login name fails
        // the same way as a wrong password.
        if (wu == null || password == null || wu.getEncryptedPassword() == null) {
            return false;
        }
        if (PASSWORD_ENCRYPTION_SHA256.equals(wu.getPasswordEncryption())) {
            // For user 42 the stored text is compared with the hash of 42 and the given password;
            // any other scheme value, null included, falls through to the plain comparison below.
            return hashPassword(wu.getID(), password).equals(wu.getEncryptedPassword());
        }
        // Older rows keep the password as it was given.
        return password.equals(wu.getEncryptedPassword());
    }

    // ------------------------------------------------------------------ login

    @Override
    public WEBUser getWEBUserByLoginInfo(String loginname, String password) throws ServerArchipelException {
        // Unlike checkCredentialsForAuthentication the active flag is not checked here; an unknown
        // user and a wrong password both raise the same exception, naming the login name.
        WEBUser wu = getWEBUserByLoginName(loginname);
        if (!passwordMatches(wu, password)) {
            throw new ServerArchipelException("Unknown web user or wrong password: " + loginname);
        }
        return wu;
    }

    @Override
    public WEBUser getWEBUserForABSWEBTEST() throws ServerArchipelException {
        // The active user with the lowest id; null when no user is active.
        return queryUser("active = 'Y' and webuser_id = (select min(webuser_id) from WEBUSER where active = 'Y')");
    }

    @Override
    public WEBUser getWEBUserByLoginName(String loginName) throws ServerArchipelException {
        // Compared upper-cased, so the login name match ignores case.
        return queryUser("upper(loginname) = upper(?)", loginName);
    }

    @Override
    public WEBUser getWebUserSILogin(String loginName) throws ServerArchipelException {
        // The same case-insensitive lookup with no further filter.
        return getWEBUserByLoginName(loginName);
    }

    @Override
    public WEBUser getWebUserItemDispLogin(String loginName) throws ServerArchipelException {
        // Only users flagged for item dispense match; others give null.
        return queryUser("upper(loginname) = upper(?) and useitemdispense = 'Y'", loginName);
    }

    @Override
    public boolean checkCredentialsForAuthentication(String loginName, String password) {
        try {
            WEBUser wu = getWEBUserByLoginName(loginName);
            // Also requires the active flag; a lookup failure is logged and turned into false, so
            // the caller only gets yes or no.
            return wu != null && wu.isActive() && passwordMatches(wu, password);
        } catch (ServerArchipelException ex) {
            logger.error("Credential check failed for " + loginName, ex);
            return false;
        }
    }

    @Override
    public boolean checkOldPassword(long webuserId, String oldPassword) throws ServerArchipelException {
        // An unknown id gives a null user, which passwordMatches turns into false.
        return passwordMatches(queryUser("webuser_id = ?", webuserId), oldPassword);
    }

    @Override
    public LAWebUserDTO getWebUserLALogin(String loginName) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(
                    "select wu.webuser_id, wu.password, wu.passwordencryption, wu.active, wu.readonly, wu.plant_id, p.code "
                    + "from WEBUSER wu left outer join PLANT p on p.plant_id = wu.plant_id where upper(wu.loginname) = upper(?)");
            stmt.setString(1, loginName);
            rs = stmt.executeQuery();
            // No matching login name gives null.
            if (!rs.next()) {
                return null;
            }
            LAWebUserDTO dto = new LAWebUserDTO();
            dto.setWebUserID(rs.getLong(1));
            dto.setPassword(rs.getString(2));
            // The stored password is passed on as it is; only the scheme is turned into a number.
            dto.setPasswordEncryption(encryptionNumber(rs.getString(3)));
            dto.setActive("Y".equals(rs.getString(4)));
            dto.setReadOnly("Y".equals(rs.getString(5)));
            // The outer join keeps users without a plant; for them the plant id reads as 0 and the
            // code as null.
            dto.setPlantID(rs.getLong(6));
            dto.setPlantCode(rs.getString(7));
            return dto;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            // Reached only when the handler returns instead of rethrowing.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public GAWebUserDTO getWebUserGALogin(String loginname) throws ServerArchipelException {
        // Built from the full user row; unlike the LA variant it carries no plant.
        WEBUser wu = getWEBUserByLoginName(loginname);
        if (wu == null) {
            return null;
        }
        GAWebUserDTO dto = new GAWebUserDTO();
        dto.setWebUserID(wu.getID());
        dto.setPassword(wu.getEncryptedPassword());
        dto.setPasswordEncryption(encryptionNumber(wu.getPasswordEncryption()));
        dto.setActive(wu.isActive());
        dto.setReadOnly(wu.isReadOnly());
        return dto;
    }

    /** The DTOs carry the scheme as a number: 1 for SHA256, 0 for a plain stored password. */
    private static int encryptionNumber(String passwordEncryption) {
        return PASSWORD_ENCRYPTION_SHA256.equals(passwordEncryption) ? 1 : 0;
    }

    // ------------------------------------------------------------------ customers and departments

    private static final String WEBUSER_DEPARTMENT_FILTER = " and ((d.department_id in (select wd.department_id from WEBUSERCUSTOMER wc, WEBUSERDEPARTMENT wd "
            + "where wd.webusercustomer_id = wc.webusercustomer_id and wc.customer_id = d.customer_id and wc.webuser_id = ?)) "
            + "or (not exists (select 1 from WEBUSERCUSTOMER wc, WEBUSERDEPARTMENT wd "
            + "where wd.webusercustomer_id = wc.webusercustomer_id and wc.customer_id = d.customer_id and wc.webuser_id = ?))) ";

    /**
     * The statement must select customer id, number and name as its first three columns; each row
     * becomes a Customer with only these set.
     */
    private ArrayList<Customer> queryCustomers(String sql, Object... params) throws ServerArchipelException {
        ArrayList<Customer> result = new ArrayList<Customer>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            DbUtils.bind(stmt, params);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Customer c = new Customer(rs.getLong(1));
                c.setNumber(rs.getLong(2));
                c.setName(rs.getString(3));
                result.add(c);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public ArrayList<Customer> getAllCustomersForWEBPortalUser(long webuserId, boolean includeOOO) throws ServerArchipelException {
        String sql = "select c.customer_id, c.customernumber, c.name from CUSTOMER c, WEBUSERCUSTOMER wuc "
                + "where wuc.customer_id = c.customer_id and wuc.webuser_id = ? ";
        // Without out-of-order customers the date filter is added with today's date, so a customer
        // whose inactive date is today is left out, since the test is strictly greater.
        if (!includeOOO) {
            // customers that are out of order (inactive) are left out
            sql += "and (c.dateinactive is null or c.dateinactive > ?) ";
            return queryCustomers(sql + "order by c.customernumber", webuserId, new Date(System.currentTimeMillis()));
        }
        return queryCustomers(sql + "order by c.customernumber", webuserId);
    }

    @Override
    public ArrayList<Customer> getAllCustomersForLaundryOrder(long webUserId) throws ServerArchipelException {
        // Besides being linked and not inactive, the customer needs at least one active
        // distribution point in one of its departments.
        return queryCustomers("select c.customer_id, c.customernumber, c.name from CUSTOMER c, WEBUSERCUSTOMER wuc "
                + "where wuc.customer_id = c.customer_id and wuc.webuser_id = ? and (c.dateinactive is null or c.dateinactive > ?) "
                + "and exists (select 1 from DISTRIBUTIONPOINT dp, DEPARTMENT d where dp.department_id = d.department_id "
                + "and d.customer_id = c.customer_id and dp.active = 'Y') order by c.customernumber",
                webUserId, new Date(System.currentTimeMillis()));
    }

    @Override
    public ArrayList<Department> getAllDepartmentsForWEBUserAndCustomer(long webuserId, long customerId) throws ServerArchipelException {
        ArrayList<Department> result = new ArrayList<Department>();
        // Each department gets the customer id passed in and is marked active, since the query
        // returns only active departments.
        for (Object[] row : queryDepartmentRows(webuserId, customerId, false)) {
            Department d = new Department((Long) row[0]);
            d.setNumber((Long) row[1]);
            d.setDescription((String) row[2]);
            d.setCustomer(new Customer(customerId));
            d.setActive(true);
            result.add(d);
        }
        return result;
    }

    @Override
    public ArrayList getAllDepartmentsForWEBUserAndCustomerBudgetRelevant(long webuserId, long customerId) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        // Same rows as above but limited to departments with a distribution point whose cost
        // center is budget relevant.
        for (Object[] row : queryDepartmentRows(webuserId, customerId, true)) {
            Department d = new Department((Long) row[0]);
            d.setNumber((Long) row[1]);
            d.setDescription((String) row[2]);
            d.setCustomer(new Customer(customerId));
            d.setActive(true);
            result.add(d);
        }
        return result;
    }

    /**
     * Active departments of the customer the user may see: the ones linked to the user, or all of
     * them when the user has no department link for that customer. Rows are id, number, description.
     */
    private List<Object[]> queryDepartmentRows(long webuserId, long customerId, boolean budgetRelevant) throws ServerArchipelException {
        List<Object[]> rows = new ArrayList<Object[]>();
        String sql = "select d.department_id, d.departmentnumber, d.description from DEPARTMENT d where d.customer_id = ? and d.active = 'Y' "
                + WEBUSER_DEPARTMENT_FILTER;
        // The budget subquery adds no placeholder, so the binding stays customer, user, user.
        if (budgetRelevant) {
            sql += " and exists (select 1 from DISTRIBUTIONPOINT dp, COSTCENTER cc where dp.department_id = d.department_id "
                    + "and cc.costcenter_id = dp.costcenter_id and cc.budgetrelevant = 'Y') ";
        }
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql + " order by d.departmentnumber");
            // Bound in placeholder order: the customer in the main condition, then the user id
            // twice for the two halves of the filter.
            DbUtils.bind(stmt, customerId, webuserId, webuserId);
            rs = stmt.executeQuery();
            while (rs.next()) {
                rows.add(new Object[] { rs.getLong(1), rs.getLong(2), rs.getString(3) });
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return rows;
    }

    @Override
    public boolean existsDepartmentsForWEBUserAndCustomer(long webUserId, long customerId) throws ServerArchipelException {
        // True when the user has at least one department link for the customer, which is when
        // WEBUSER_DEPARTMENT_FILTER narrows the departments instead of letting all through.
        return queryLong("select count(*) from WEBUSERCUSTOMER wc, WEBUSERDEPARTMENT wd "
                + "where wd.webusercustomer_id = wc.webusercustomer_id and wc.webuser_id = ? and wc.customer_id = ?", webUserId, customerId) > 0;
    }

    /**
     * Binds user, customer and then data query id, in the order their placeholders appear.
     */
    @Override
    public boolean existsDepartmentsForWEBUserAndCustomer(long webUserId, long dataQueryId, long customerId) throws ServerArchipelException {
        // Restricted to the departments that have distribution points taking part in the data query.
        return queryLong("select count(*) from WEBUSERCUSTOMER wc, WEBUSERDEPARTMENT wd "
                + "where wd.webusercustomer_id = wc.webusercustomer_id and wc.webuser_id = ? and wc.customer_id = ? "
                + "and exists (select 1 from DATAQUERYDISTRIBUTIONPOINT dq, DISTRIBUTIONPOINT dp where dq.dataquery_id = ? "
                + "and dq.distributionpoint_id = dp.distributionpoint_id and dp.department_id = wd.department_id)",
                webUserId, customerId, dataQueryId) > 0;
    }

    @Override
    public ArrayList<LAWebUserDepartmentDTO> getWebUserDepartments(long webuserId) throws ServerArchipelException {
        ArrayList<LAWebUserDepartmentDTO> result = new ArrayList<LAWebUserDepartmentDTO>();
        // Unlike queryDepartmentRows, these are only the explicitly linked departments, over all
        // customers and without the active filter.
        for (Object[] row : queryUserDepartments(webuserId)) {
            LAWebUserDepartmentDTO dto = new LAWebUserDepartmentDTO();
            dto.setWebUserID(webuserId);
            dto.setCustomerID((Long) row[0]);
            dto.setDepartmentID((Long) row[1]);
            dto.setDepartmentNumber((Long) row[2]);
            dto.setDepartmentName((String) row[3]);
            result.add(dto);
        }
        return result;
    }

    @Override
    public ArrayList<GAWebUserDepartmentDTO> getWebUserDepartmentsGA(long webuserId) throws ServerArchipelException {
        ArrayList<GAWebUserDepartmentDTO> result = new ArrayList<GAWebUserDepartmentDTO>();
        // The same rows as getWebUserDepartments, in the GA DTO.
        for (Object[] row : queryUserDepartments(webuserId)) {
            GAWebUserDepartmentDTO dto = new GAWebUserDepartmentDTO();
            dto.setWebUserID(webuserId);
            dto.setCustomerID((Long) row[0]);
            dto.setDepartmentID((Long) row[1]);
            dto.setDepartmentNumber((Long) row[2]);
            dto.setDepartmentName((String) row[3]);
            result.add(dto);
        }
        return result;
    }

    /** Departments linked to the user: customer id, department id, number, description. */
    private List<Object[]> queryUserDepartments(long webuserId) throws ServerArchipelException {
        List<Object[]> rows = new ArrayList<Object[]>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Ordered by customer and then department number, so the DTO lists come grouped by
            // customer.
            stmt = Transaction.getConnection().prepareStatement("select wc.customer_id, d.department_id, d.departmentnumber, d.description "
                    + "from WEBUSERCUSTOMER wc, WEBUSERDEPARTMENT wd, DEPARTMENT d where wc.webuser_id = ? "
                    + "and wd.webusercustomer_id = wc.webusercustomer_id and d.department_id = wd.department_id "
                    + "order by wc.customer_id, d.departmentnumber");
            stmt.setLong(1, webuserId);
            rs = stmt.executeQuery();
            while (rs.next()) {
                rows.add(new Object[] { rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getString(4) });
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return rows;
    }

    /**
     * The caller (laundry order) passes the customer id first and the web user id second.
     */
    @Override
    public ArrayList<DistributionPoint> getAllDistributionPointsForLaundryOrder(long customerId, long webUserId, Date dateWanted)
            throws ServerArchipelException {
        ArrayList<DistributionPoint> result = new ArrayList<DistributionPoint>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select dp.distributionpoint_id, dp.distributionpointnumber, dp.description, d.department_id, "
                    + "d.departmentnumber, d.description from DISTRIBUTIONPOINT dp, DEPARTMENT d where dp.department_id = d.department_id and d.customer_id = ? "
                    + "and dp.active = 'Y' and d.active = 'Y' and (dp.dateinactive is null or dp.dateinactive > ?) "
                    + WEBUSER_DEPARTMENT_FILTER + " order by dp.distributionpointnumber");
            // Bound in placeholder order: customer, the wanted date for the inactive test, then
            // the user id twice for the filter; points inactive on or before the wanted date are
            // left out.
            DbUtils.bind(stmt, customerId, dateWanted, webUserId, webUserId);
            rs = stmt.executeQuery();
            while (rs.next()) {
                DistributionPoint dp = new DistributionPoint(rs.getLong(1));
                dp.setDistributionPointNumber(rs.getLong(2));
                dp.setDescription(rs.getString(3));
                Department department = new Department(rs.getLong(4));
                department.setNumber(rs.getLong(5));
                department.setDescription(rs.getString(6));
                dp.setDepartment(department);
                // Marked active because the query keeps only active points of active departments.
                dp.setActive(true);
                result.add(dp);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public List<DistributionPoint> getAllDistributionPointsForWebUser(List<Long> webUserIds, List<Long> customerIds) throws ServerArchipelException {
        List<DistributionPoint> result = new ArrayList<DistributionPoint>();
        for (Long webUserId : webUserIds) {
            for (Long customerId : customerIds) {
                // Each pair uses today's date; a point reached through several users or customers
                // is added once, at its first occurrence, so with point 7 shared by two users the
                // result holds 7 once.
                for (DistributionPoint dp : getAllDistributionPointsForLaundryOrder(customerId, webUserId, new Date(System.currentTimeMillis()))) {
                    boolean known = false;
                    for (DistributionPoint other : result) {
                        // Compared by id across the whole list gathered so far.
                        known |= other.getID() == dp.getID();
                    }
                    if (!known) {
                        result.add(dp);
                    }
                }
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ sessions

    @Override
    public void cleanUpWEBSessions(boolean expiredBySystem) throws ServerArchipelException {
        // Empties every session that holds an id; the state is 1 when the system ended them and 0
        // otherwise.
        execute("update WEBSESSION set currentsessionid = '', connectionestat = ?, timestamp = ? where currentsessionid <> ''",
                expiredBySystem ? 1 : 0, new Timestamp(System.currentTimeMillis()));
    }

    @Override
    public void cleanUpWEBSession(String currentSessionID, boolean expiredBySystem) throws ServerArchipelException {
        // Only the session holding this id is emptied, with the same state rule.
        execute("update WEBSESSION set currentsessionid = '', connectionestat = ?, timestamp = ? where currentsessionid = ?",
                expiredBySystem ? 1 : 0, new Timestamp(System.currentTimeMillis()), currentSessionID);
    }

    @Override
    public void insertOrUpdateWEBSession(String sessionId, long webuserId) throws ServerArchipelException {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // The user's existing session row is overwritten; an insert follows only when the update
        // changed nothing, which execute also reports after a handled failure.
        int rows = execute("update WEBSESSION set currentsessionid = ?, connectionestat = 0, timestamp = ? where webuser_id = ?", sessionId, now, webuserId);
        if (rows == 0) {
            execute("insert into WEBSESSION (webuser_id, currentsessionid, connectionestat, timestamp) values (?, ?, 0, ?)", webuserId, sessionId, now);
        }
        // The session id is also copied onto the user row.
        execute("update WEBUSER set sessionid = ? where webuser_id = ?", sessionId, webuserId);
    }

    @Override
    public void updateWebUserForLogInLogOff(long webuserId, boolean loggedIn) throws ServerArchipelException {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // Each call sets only one of the two timestamps, the login one or the logout one.
        if (loggedIn) {
            execute("update WEBUSER set lastinlogtimestamp = ? where webuser_id = ?", now, webuserId);
        } else {
            execute("update WEBUSER set lastlogouttimestamp = ? where webuser_id = ?", now, webuserId);
        }
    }

    @Override
    public void webUserCustomerSelected(long webuserId, long customerId) throws ServerArchipelException {
        // Records the customer the user last chose on the user row.
        execute("update WEBUSER set customer_id = ?, timestamp = ? where webuser_id = ?", customerId, new Timestamp(System.currentTimeMillis()), webuserId);
    }

    @Override
    public void updatePhoneId(long webuserId, String phoneId, boolean loggedIn, boolean localization) throws ServerArchipelException {
        // The logged-in and localization flags are stored as Y and N.
        execute("update WEBUSER set phone_id = ?, phoneloggedin = ?, localization = ?, timestamp = ? where webuser_id = ?",
                phoneId, loggedIn ? "Y" : "N", localization ? "Y" : "N", new Timestamp(System.currentTimeMillis()), webuserId);
    }

    // ------------------------------------------------------------------ passwords and mail

    @Override
    public void changePassword(long webuserId, String newPassword) throws ServerArchipelException {
        // Same as updatePassword: the password is stored hashed under SHA256.
        updatePassword(webuserId, newPassword);
    }

    @Override
    public void updatePassword(long webUserId, String password) throws ServerArchipelException {
        // Stores the hash under the SHA256 scheme and clears convertedpassword, so later checks
        // take the hashed path; the editor is the inherited system user id.
        execute("update WEBUSER set password = ?, passwordencryption = ?, convertedpassword = null, systemuser_id = ?, timestamp = ? where webuser_id = ?",
                hashPassword(webUserId, password), PASSWORD_ENCRYPTION_SHA256, getSysUserID(), new Timestamp(System.currentTimeMillis()), webUserId);
    }

    @Override
    public void updatePasswordForConvertedWebUser(long webUserId, String actualPassword) throws ServerArchipelException {
        // Re-stores the given password hashed under the current scheme.
        updatePassword(webUserId, actualPassword);
    }

    @Override
    public void checkForConvertedPassword(String loginName, String dbPassword) throws ServerArchipelException {
        // dbPassword must equal the stored value exactly; a user already on SHA256, an unknown
        // login or a null dbPassword leaves the row unchanged.
        WEBUser wu = getWEBUserByLoginName(loginName);
        // A user still stored with an older scheme gets the password re-stored under the current one.
        if (wu != null && !PASSWORD_ENCRYPTION_SHA256.equals(wu.getPasswordEncryption()) && dbPassword != null
                && dbPassword.equals(wu.getEncryptedPassword())) {
            // Hashed with this user's id, the same key passwordMatches uses later.
            updatePassword(wu.getID(), dbPassword);
        }
    }

    @Override
    public void changeEmailAddress(long webuserId, String newEmail) throws ServerArchipelException {
        // Changes only the e-mail address and the row timestamp.
        execute("update WEBUSER set emailaddress = ?, timestamp = ? where webuser_id = ?", newEmail, new Timestamp(System.currentTimeMillis()), webuserId);
    }

    // ------------------------------------------------------------------ other lookups

    @Override
    public List<WEBUser> getWebUsersPerCustomer(long customerId) throws ServerArchipelException {
        // Active users linked to the customer, ordered by login name; the order by rides on the
        // end of the where text.
        return queryUsers("active = 'Y' and webuser_id in (select wuc.webuser_id from WEBUSERCUSTOMER wuc where wuc.customer_id = ?) order by loginname", customerId);
    }

    @Override
    public List<WEBUser> getWebUsersThatUseItemDispense(long customerId) throws ServerArchipelException {
        // Same as above, limited to users flagged for item dispense.
        return queryUsers("active = 'Y' and useitemdispense = 'Y' and webuser_id in (select wuc.webuser_id from WEBUSERCUSTOMER wuc where wuc.customer_id = ?) order by loginname", customerId);
    }

    @Override
    public WEBUser getWebUserCustomerLinked(long webUserId, long customerId) throws ServerArchipelException {
        // Null when the user does not exist or is not linked to the customer.
        return queryUser("webuser_id = ? and exists (select 1 from WEBUSERCUSTOMER wuc where wuc.webuser_id = WEBUSER.webuser_id and wuc.customer_id = ?)", webUserId, customerId);
    }

    @Override
    public long getSystemUserByWebUser(String loginName) throws ServerArchipelException {
        // The system user whose login name equals the web login name, ignoring case; 0 when none.
        return queryLong("select su.systemuser_id from SYSTEMUSER su where upper(su.loginname) = upper(?)", loginName);
    }

    @Override
    public long getWEBUserPlantID(long webUserId) throws ServerArchipelException {
        // 0 both for an unknown user and for one without a plant.
        return queryLong("select plant_id from WEBUSER where webuser_id = ?", webUserId);
    }

    @Override
    public Plant getWEBUserPlant(long webuserId) throws ServerArchipelException {
        long plantID = getWEBUserPlantID(webuserId);
        // 0 means no plant, so null is returned without a load.
        if (plantID == 0) {
            return null;
        }
        Plant plant = new Plant(plantID);
        // Fills the plant from its own row through the generic load.
        genericLoadInfo(plant);
        return plant;
    }

    @Override
    public void loadLanguagePerWebUser(WEBUser webUser) throws ServerArchipelException {
        long languageID = queryLong("select language_id from WEBUSER where webuser_id = ?", webUser.getID());
        // A missing or NULL language becomes null instead of a language with id 0.
        webUser.setLanguage(languageID == 0 ? null : getLanguage(languageID));
    }

    @Override
    public Language getLanguage(long runningLanguageId) throws ServerArchipelException {
        // Only the id is known here; the rest is filled by the generic load.
        Language language = new Language(runningLanguageId);
        genericLoadInfo(language);
        return language;
    }
}
