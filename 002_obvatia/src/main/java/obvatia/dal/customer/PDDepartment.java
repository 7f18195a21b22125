/*
 * Maps departments between the DEPARTMENT table and Department objects, and keeps each
 * department's delivery days in DELIVERYDAY. The constructor builds the SQL strings stored in the
 * base class fields TABLENAME, CREATE, STORE, LOAD and REMOVE, and these back create, store and
 * loadInfo. bindFields and readDataIntoObject follow the same 18-column order as FIELDS, so a
 * column added to one must be added to all three. create and store rewrite the delivery days after
 * writing the department row, and loadInfo and the collection queries read them back. The lookup
 * methods run their SQL through the private helpers query, queryLongs, queryLong and update, which
 * take the connection from Transaction and close each statement and result set they open.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentStockForWeb;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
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
 * Persistence of the departments of a customer (DEPARTMENT) with their delivery days
 * (DELIVERYDAY: DEPARTMENT_ID, DAY_ID).
 */
@Repository
public class PDDepartment extends PersistenceDelegate<Department> implements IPDDepartment {

    /**
     * Column list in the order that bindFields and readDataIntoObject use: department_id first,
     * then the 17 columns bound by bindFields. The dep alias matches SELECT and the subqueries
     * that refer to dep.department_id and dep.customer_id.
     */
    private static final String FIELDS = "dep.department_id, dep.customer_id, dep.departmentnumber, dep.description, dep.active, "
            + "dep.costcenter_id, dep.plantdepartment_id, dep.contactperson_id, dep.legacydepartmentcode, dep.sortaddress, dep.occupancy, "
            + "dep.bulkdeliveries, dep.delnotetoemail, dep.excludefrombulkdelivery, dep.standardpackamount, dep.exportdate, "
            + "dep.systemuser_id, dep.timestamp";

    private static final String SELECT = "select " + FIELDS + " from DEPARTMENT dep ";

    public PDDepartment() {
        TABLENAME = "DEPARTMENT";
        TABLENAME_ID = "DEPARTMENT_ID";
        // Removing the alias and every space gives the bare comma list for the insert; for example
        // "dep.department_id, dep.customer_id" becomes "department_id,customer_id".
        TABLE_FIELDS = FIELDS.replace("dep.", "").replace(" ", "");
        // There are eighteen placeholders, one per FIELDS column; create fills the first with the
        // new id and bindFields fills the rest.
        CREATE = "insert into DEPARTMENT (" + TABLE_FIELDS + ") values (" + getParams(18) + ")";
        // The set list follows the bindFields order, so binding from index 1 ends at 18, where
        // store binds department_id for the where clause.
        STORE = "update DEPARTMENT set customer_id = ?, departmentnumber = ?, description = ?, active = ?, costcenter_id = ?, "
                + "plantdepartment_id = ?, contactperson_id = ?, legacydepartmentcode = ?, sortaddress = ?, occupancy = ?, bulkdeliveries = ?, "
                + "delnotetoemail = ?, excludefrombulkdelivery = ?, standardpackamount = ?, exportdate = ?, systemuser_id = ?, timestamp = ? "
                + "where department_id = ?";
        LOAD = SELECT + "where dep.department_id = ?";
        REMOVE = "delete from DEPARTMENT where department_id = ?";
    }

    // ------------------------------------------------------------------ persistence

    private int bindFields(PreparedStatement stmt, int index, Department dep, long sysUserID) throws SQLException {
        // Binds the 17 non-key columns starting at index and returns the next free index; starting
        // at 1 it returns 18, starting at 2 it returns 19. A missing customer, cost center, plant
        // department or contact person becomes id 0, which setId writes as SQL NULL.
        setId(stmt, index++, dep.getCustomer() == null ? 0 : dep.getCustomer().getID());
        stmt.setLong(index++, dep.getNumber());
        stmt.setString(index++, dep.getDescription());
        // Flags are stored as "Y" or "N" text; readDataIntoObject reads active back as true unless
        // it is exactly "N".
        stmt.setString(index++, dep.isActive() ? "Y" : "N");
        setId(stmt, index++, dep.getCostCenter() == null ? 0 : dep.getCostCenter().getID());
        setId(stmt, index++, dep.getPlantDepartment() == null ? 0 : dep.getPlantDepartment().getID());
        setId(stmt, index++, dep.getContactPerson() == null ? 0 : dep.getContactPerson().getID());
        stmt.setString(index++, dep.getLegacyDepartmentCode());
        stmt.setString(index++, dep.getSortAddress());
        stmt.setShort(index++, dep.getOccupancy());
        stmt.setString(index++, dep.isBulkDeliveries() ? "Y" : "N");
        stmt.setString(index++, dep.isDelNoteToEmail() ? "Y" : "N");
        stmt.setString(index++, dep.isExcludeFromBulkDelivery() ? "Y" : "N");
        stmt.setString(index++, dep.isStandardPackAmount() ? "Y" : "N");
        stmt.setDate(index++, dep.getExportDate());
        // The writing user and the current time are stamped on every insert and update, whatever
        // timestamp the object holds.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        return index;
    }

    @Override
    public long create(PreparedStatement stmt, Department obj, long sysUserID) throws Exception {
        // The id is fetched with getTableNextID and set on the object before the insert, because
        // storeDeliveryDays keys the DELIVERYDAY rows by obj.getID().
        long id = getTableNextID(Transaction.getConnection(), TABLENAME);
        obj.setID(id);
        stmt.setLong(1, id);
        bindFields(stmt, 2, obj, sysUserID);
        stmt.execute();
        // Delivery days are written after the insert, so the department row exists when its
        // DELIVERYDAY rows are added.
        storeDeliveryDays(obj);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, Department obj, long sysUserID) throws Exception {
        int index = bindFields(stmt, 1, obj, sysUserID);
        stmt.setLong(index, obj.getID());
        // No updated row means the department id is not in the table; the SQLException carries
        // NO_DATA_FOUND as its vendor code, and the delivery days are then left untouched.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        storeDeliveryDays(obj);
    }

    /**
     * Writes the delivery days of the department over the stored ones.
     */
    private void storeDeliveryDays(Department dep) throws SQLException, ServerArchipelException {
        // A null list leaves the stored days as they are, while an empty list deletes them all, so
        // callers that did not load the days must pass null.
        if (dep.getAllDeliveryDays() == null) {
            return;
        }
        // The delete followed by the inserts replaces the whole set; a day listed twice would be
        // inserted twice.
        update("delete from DELIVERYDAY where department_id = ?", dep.getID());
        // Entries that are not Day objects are skipped without error.
        for (Object o : dep.getAllDeliveryDays()) {
            if (o instanceof Day) {
                Day day = (Day) o;
                // day_id holds the day number when it is above 0, otherwise the Day's id;
                // loadDeliveryDays puts the same value in both, so a loaded list stores back
                // unchanged. The system user comes from the department object, not from the
                // sysUserID passed to create or store.
                update("insert into DELIVERYDAY (department_id, day_id, systemuser_id, timestamp) values (?, ?, ?, ?)", dep.getID(),
                        day.getDayNumber() > 0 ? (long) day.getDayNumber() : day.getID(), dep.getSystemUserID(),
                        new Timestamp(System.currentTimeMillis()));
            }
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, Department obj) throws Exception {
        ResultSet rs = null;
        try {
            // LOAD selects by department_id, its only parameter.
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // A missing row raises NO_DATA_FOUND instead of leaving obj unfilled.
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            readDataIntoObject(rs, obj, 1);
        } finally {
            DbUtils.close(rs);
        }
        // Delivery days are read with a separate query after the result set is closed.
        obj.setAllDeliveryDays(loadDeliveryDays(obj.getID()));
    }

    /**
     * Reads the FIELDS columns starting at idx; returns the index after the last one read.
     */
    @Override
    public int readDataIntoObject(ResultSet rs, Department dep, int idx) throws SQLException {
        // Columns are read in FIELDS order starting at idx; for idx 1 the returned index is 19.
        dep.setID(rs.getLong(idx++));
        // The customer is always set, as a Customer holding only its id, even when the column is
        // NULL, because getLong then gives 0.
        dep.setCustomer(new Customer(rs.getLong(idx++)));
        dep.setNumber(rs.getLong(idx++));
        dep.setDescription(rs.getString(idx++));
        // Any value but "N", including NULL, reads as active; the other flags need exactly "Y" to
        // be true.
        dep.setActive(!"N".equals(rs.getString(idx++)));
        long costCenterID = rs.getLong(idx++);
        // A NULL or 0 id leaves the reference null, which matches setId writing NULL for ids of 0
        // or below.
        dep.setCostCenter(costCenterID > 0 ? new CostCenter(costCenterID) : null);
        long plantDepartmentID = rs.getLong(idx++);
        dep.setPlantDepartment(plantDepartmentID > 0 ? new PlantDepartment(plantDepartmentID) : null);
        long contactPersonID = rs.getLong(idx++);
        dep.setContactPerson(contactPersonID > 0 ? new ContactPerson(contactPersonID) : null);
        dep.setLegacyDepartmentCode(rs.getString(idx++));
        dep.setSortAddress(rs.getString(idx++));
        dep.setOccupancy(rs.getShort(idx++));
        dep.setBulkDeliveries("Y".equals(rs.getString(idx++)));
        dep.setDelNoteToEmail("Y".equals(rs.getString(idx++)));
        dep.setExcludeFromBulkDelivery("Y".equals(rs.getString(idx++)));
        dep.setStandardPackAmount("Y".equals(rs.getString(idx++)));
        dep.setExportDate(rs.getDate(idx++));
        dep.setSystemUserID(rs.getLong(idx++));
        dep.setTimestamp(rs.getTimestamp(idx++));
        return idx;
    }

    @Override
    public int readDataIntoObject(ResultSet rs, Department po, int idx, boolean loadAll) throws SQLException {
        // loadAll is ignored; the same 18 columns are read either way.
        return readDataIntoObject(rs, po, idx);
    }

    @Override
    public ArrayList<Department> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // A null criteria, or one that yields no where clause, selects every department.
        String where = sc == null ? null : getSQLWhere(sc);
        // query binds the criteria values after 0 positional parameters, so they start at index 1.
        // Rows are ordered by customer, then by department number.
        ArrayList<Department> deps = query(SELECT + (where != null ? "where " + where : "") + " order by dep.customer_id, dep.departmentnumber", sc);
        // the department web service answers the delivery days of each department found
        for (Department dep : deps) {
            // This costs one extra query per department found.
            dep.setAllDeliveryDays(loadDeliveryDays(dep.getID()));
        }
        return deps;
    }

    /**
     * Column of the SELECT (alias dep) for a property of the selection criteria: "customernumber"
     * (department web service, retrieve of all departments of a customer) is the number of the
     * department's customer.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        // property must not be null, because equals is called on it.
        if (property.equals("customernumber")) {
            // This is a correlated subquery on dep.customer_id, so it only works inside a
            // statement that uses the dep alias, as SELECT does.
            return "(select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = dep.CUSTOMER_ID)";
        }
        return super.getDBColumnByProperty(property);
    }

    // ------------------------------------------------------------------ departments of a customer

    /**
     * The departments of the customer (only the active ones when onlyActiveDep) with their
     * delivery days, by department number.
     */
    @Override
    public ArrayList<Department> getInfoCollection(long customerID, boolean onlyActiveDep) throws ServerArchipelException {
        // Only the active filter changes the SQL; customerID is the single bound parameter.
        ArrayList<Department> deps = query(SELECT + "where dep.customer_id = ? " + (onlyActiveDep ? "and dep.active = 'Y' " : "")
                + "order by dep.departmentnumber", null, customerID);
        for (Department dep : deps) {
            dep.setAllDeliveryDays(loadDeliveryDays(dep.getID()));
        }
        return deps;
    }

    /**
     * The delivery days (Day, id = day number) of the department.
     */
    @Override
    public ArrayList loadDeliveryDays(long departmentID) throws ServerArchipelException {
        // The raw list holds Day objects only.
        ArrayList days = new ArrayList();
        // Days come back in ascending day_id order.
        for (Long dayID : queryLongs("select day_id from DELIVERYDAY where department_id = ? order by day_id", departmentID)) {
            Day day = new Day(dayID.longValue());
            // Both the id and the day number are the stored day_id, with the day number narrowed
            // to byte.
            day.setDayNumber((byte) dayID.longValue());
            days.add(day);
        }
        return days;
    }

    @Override
    public boolean existsDeliveryDayForDepartment(int dayNumber, long departmentID) throws ServerArchipelException {
        // count(*) always yields a row, so the result is true exactly when at least one
        // DELIVERYDAY row matches.
        return queryLong("select count(*) from DELIVERYDAY where department_id = ? and day_id = ?", departmentID, dayNumber) > 0;
    }

    /**
     * The numbers (comma separated) of the active departments of the customer (of the delivery
     * point when above 0) that are not delivered on the day; empty when all are.
     */
    @Override
    public String findNotDeliveredDepartmentsOnDay(long dayNo, long customerID, long deliveryPointID) throws ServerArchipelException {
        // Collects the matching department numbers in ascending order.
        StringBuilder numbers = new StringBuilder();
        // deliveryPointID is bound twice: once for the "<= 0" test that turns off the delivery
        // point filter, and once for the match in DISTRIBUTIONPOINT. A department counts as not
        // delivered when it has no DELIVERYDAY row for dayNo.
        for (Long number : queryLongs("select dep.departmentnumber from DEPARTMENT dep where dep.customer_id = ? and dep.active = 'Y' "
                + "and (? <= 0 or exists (select 1 from DISTRIBUTIONPOINT dp where dp.department_id = dep.department_id and dp.deliverypoint_id = ?)) "
                + "and not exists (select 1 from DELIVERYDAY dd where dd.department_id = dep.department_id and dd.day_id = ?) "
                + "order by dep.departmentnumber", customerID, deliveryPointID, deliveryPointID, dayNo)) {
            // The separator goes only between entries; departments 3 and 7 give "3, 7", and no
            // department gives the empty string.
            if (numbers.length() > 0) {
                numbers.append(", ");
            }
            numbers.append(number);
        }
        return numbers.toString();
    }

    /**
     * The active departments of the customer a web user may see (all when it has no department
     * links), one row per department.
     */
    @Override
    public ArrayList<DepartmentStockForWeb> getDepartmentsForWebOrderByDate(long customerID, long webUserID, long webOrderID, int webOrderStatus)
            throws ServerArchipelException {
        ArrayList<DepartmentStockForWeb> result = new ArrayList<DepartmentStockForWeb>();
        // webUserID is bound twice. If the user has no WEBUSERDEPARTMENT links under this
        // customer, every active department passes; otherwise only departments linked to the user
        // through any of its WEBUSERCUSTOMER rows pass, still limited to customerID.
        for (Department dep : query(SELECT + "where dep.customer_id = ? and dep.active = 'Y' and (not exists (select 1 from WEBUSERCUSTOMER wc, "
                + "WEBUSERDEPARTMENT wd where wc.webuser_id = ? and wc.customer_id = dep.customer_id and wd.webusercustomer_id = wc.webusercustomer_id) "
                + "or dep.department_id in (select wd.department_id from WEBUSERCUSTOMER wc, WEBUSERDEPARTMENT wd where wc.webuser_id = ? "
                + "and wd.webusercustomer_id = wc.webusercustomer_id)) order by dep.departmentnumber", null, customerID, webUserID, webUserID)) {
            // Only the department id is passed on; the other columns read are not used here.
            result.add(new DepartmentStockForWeb(dep.getID()));
        }
        return result;
    }

    /**
     * The departments of the customers numbered between the bounds; valueSelected 1 only those
     * not exported yet.
     */
    @Override
    public ArrayList exportDepartmentsToProteus(long custMin, long custMax, int valueSelected) throws ServerArchipelException {
        // The customer-number bounds are inclusive, so custMin 100 and custMax 200 take customers
        // 100 through 200. Any valueSelected other than 1 also includes departments already
        // exported.
        return query(SELECT + "where exists (select 1 from CUSTOMER c where c.customer_id = dep.customer_id and c.customernumber >= ? "
                + "and c.customernumber <= ?) " + (valueSelected == 1 ? "and dep.exportdate is null " : "")
                + "order by dep.customer_id, dep.departmentnumber", null, custMin, custMax);
    }

    @Override
    public void updateDeptForProteusExport(long deptID) throws ServerArchipelException {
        // Sets exportdate to today's date, and the valueSelected 1 filter of
        // exportDepartmentsToProteus then leaves the department out.
        update("update DEPARTMENT set exportdate = ? where department_id = ?", new Date(System.currentTimeMillis()), deptID);
    }

    /**
     * The active departments of the customer with a distribution point of the delivery point (all
     * when it is 0 or less).
     */
    @Override
    public ArrayList getAllDepartmentsForASCIIOrderForm(long customerID, long deliveryPointID) throws ServerArchipelException {
        // deliveryPointID is bound twice, once for the "<= 0" test and once for the
        // DISTRIBUTIONPOINT match.
        return query(SELECT + "where dep.customer_id = ? and dep.active = 'Y' and (? <= 0 or exists (select 1 from DISTRIBUTIONPOINT dp "
                + "where dp.department_id = dep.department_id and dp.deliverypoint_id = ?)) order by dep.departmentnumber", null, customerID,
                deliveryPointID, deliveryPointID);
    }

    /**
     * Sets the plant department of the departments of the customer.
     */
    @Override
    public void updatePlantDepartmensForCustomerDepartments(long customerID, long plantDepartmentID) throws ServerArchipelException {
        // Every department of the customer is updated, active or not; delivery days, systemuser_id
        // and timestamp are not changed.
        update("update DEPARTMENT set plantdepartment_id = ? where customer_id = ?", plantDepartmentID, customerID);
    }

    /**
     * Moves the departments of a replaced contact person to its replacement.
     */
    @Override
    public void updateDepartmentsForReplacedPerson(long oldContactPersonID, long newContactPersonID) throws ServerArchipelException {
        // Updates matching departments of every customer, not just one; systemuser_id and
        // timestamp stay as they were.
        update("update DEPARTMENT set contactperson_id = ? where contactperson_id = ?", newContactPersonID, oldContactPersonID);
    }

    /**
     * The department of the distribution point of the customer (only an active one when
     * onlyActive); null when there is none.
     */
    @Override
    public Department getDepartmentForCustomerDistributionPoint(long customerID, long distributionPointID, boolean onlyActive)
            throws ServerArchipelException {
        // The subquery matches on distributionpoint_id, so a point without a department, or an
        // unknown point, yields null.
        return first(query(SELECT + "where dep.customer_id = ? " + (onlyActive ? "and dep.active = 'Y' " : "")
                + "and dep.department_id = (select dp.department_id from DISTRIBUTIONPOINT dp where dp.distributionpoint_id = ?)", null,
                customerID, distributionPointID));
    }

    /**
     * The department numbers with their distribution point numbers of the customer, one
     * "department;point" line each, for the PDA download.
     */
    @Override
    public StringBuffer getInfoPDACollection(long customerID) throws ServerArchipelException {
        StringBuffer sb = new StringBuffer();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Only active distribution points of active departments are listed, so a department
            // without one is left out.
            stmt = Transaction.getConnection().prepareStatement("select dep.departmentnumber, dep.description, dp.distributionpointnumber, "
                    + "dp.description from DEPARTMENT dep, DISTRIBUTIONPOINT dp where dep.customer_id = ? and dep.active = 'Y' "
                    + "and dp.department_id = dep.department_id and dp.active = 'Y' order by dep.departmentnumber, dp.distributionpointnumber");
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Each line holds four fields: department number, department description, point
                // number and point description, for example "12;Kitchen;3;Door" and a newline; a
                // NULL description is written as the text null.
                sb.append(rs.getLong(1)).append(';').append(rs.getString(2)).append(';').append(rs.getLong(3)).append(';')
                        .append(rs.getString(4)).append('\n');
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return sb;
    }

    @Override
    public long getFirstDepartmentOfCustomer(long customerID) throws ServerArchipelException {
        // Without the onlyActive filter, inactive departments can be returned.
        return getFirstDepartmentOfCustomer(customerID, false);
    }

    /**
     * The department of the customer with the lowest number (an active one when onlyActive); -1
     * when there is none.
     */
    @Override
    public long getFirstDepartmentOfCustomer(long customerID, boolean onlyActive) throws ServerArchipelException {
        // department_id breaks ties between equal department numbers, so each call returns the
        // same id.
        Department dep = first(query(SELECT + "where dep.customer_id = ? " + (onlyActive ? "and dep.active = 'Y' " : "")
                + "order by dep.departmentnumber, dep.department_id", null, customerID));
        return dep == null ? -1L : dep.getID();
    }

    @Override
    public long getFirstDepartmentIdForCustomer(long custID) throws ServerArchipelException {
        // Returns active departments only, unlike the one-argument getFirstDepartmentOfCustomer.
        return getFirstDepartmentOfCustomer(custID, true);
    }

    /**
     * The active department of the customer for bulk deliveries; -1 when there is none.
     */
    @Override
    public long getBulkDepartmentOfCustomer(long customerID) throws ServerArchipelException {
        // When several departments have bulk deliveries, the one with the lowest number is
        // returned.
        Department dep = first(query(SELECT + "where dep.customer_id = ? and dep.active = 'Y' and dep.bulkdeliveries = 'Y' "
                + "order by dep.departmentnumber", null, customerID));
        return dep == null ? -1L : dep.getID();
    }

    /**
     * The department of the customer with the department number (text, as the garment dispenser
     * sends it); null when there is none.
     */
    @Override
    public Department getDepartmentByNumberForGD(long cuID, String depNo) throws ServerArchipelException {
        // The number is compared as text after trimming, so " 12 " matches department number 12; a
        // null depNo becomes the empty string.
        return first(query(SELECT + "where dep.customer_id = ? and to_char(dep.departmentnumber) = ?", null, cuID, depNo == null ? "" : depNo.trim()));
    }

    /**
     * The department of the customer with the legacy department code; null when there is none.
     */
    @Override
    public Department getDepartmentByNumber(long custID, String legacyDepartmentNumber) throws ServerArchipelException {
        // The code is compared exactly, with no trimming; a null code matches no row, because SQL
        // equality with NULL is never true.
        return first(query(SELECT + "where dep.customer_id = ? and dep.legacydepartmentcode = ?", null, custID, legacyDepartmentNumber));
    }

    /**
     * The active departments of the active customers of the plant (through their plant
     * department).
     */
    @Override
    public ArrayList getDepartmentsForExportToIndaut(long plantID) throws ServerArchipelException {
        // Departments are chosen by their plant department belonging to plantID, ordered by
        // customer and number.
        ArrayList<Department> departments = query(SELECT + "where dep.active = 'Y' and dep.plantdepartment_id in (select pd.plantdepartment_id from PLANTDEPARTMENT pd "
                + "where pd.plant_id = ?) order by dep.customer_id, dep.departmentnumber", null, plantID);
        // the export writes the customer's number
        for (Department dep : departments) {
            // One lookup runs per department; a customer that is not found gets number 0.
            dep.getCustomer().setNumber(queryLong("select customernumber from CUSTOMER where customer_id = ?", dep.getCustomer().getID()));
        }
        return departments;
    }

    /**
     * The ids (Long) of all departments of the customer.
     */
    @Override
    public ArrayList getAllDepartmentLinksForCustomer(long customerID) throws ServerArchipelException {
        // Inactive departments are included; the list holds Long ids in department-number order.
        return queryLongs("select department_id from DEPARTMENT where customer_id = ? order by departmentnumber", customerID);
    }

    @Override
    public void updateOccupancy(long departmentID, short occupationLevel) throws ServerArchipelException {
        // Only occupancy changes; systemuser_id and timestamp are left as they were.
        update("update DEPARTMENT set occupancy = ? where department_id = ?", occupationLevel, departmentID);
    }

    /**
     * The department of the wearer employment; -1 when there is none.
     */
    @Override
    public long getDepartmentIDForWearerEmployment(long wearerEmploymentID) throws ServerArchipelException {
        // queryLong gives 0 both when there is no row and when department_id is NULL, and both
        // cases become -1.
        long id = queryLong("select department_id from WEAREREMPLOYMENT where weareremployment_id = ?", wearerEmploymentID);
        return id > 0 ? id : -1L;
    }

    /**
     * The active departments of the customers that are active on the date.
     */
    @Override
    public ArrayList getAllDepartmentsForRA(List<Long> customerIDs, Date date) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        // A null list gives an empty result, not an error.
        if (customerIDs == null) {
            return result;
        }
        for (Long customerID : customerIDs) {
            // One query runs per customer, and the results are appended in list order. A null date
            // drops the date test; otherwise a customer whose dateinactive falls after the date
            // still counts, so one inactive from the 10th is included for the 9th but not for the
            // 10th.
            result.addAll(query(SELECT + "where dep.customer_id = ? and dep.active = 'Y' and exists (select 1 from CUSTOMER c "
                    + "where c.customer_id = dep.customer_id and (c.dateinactive is null or ? is null or c.dateinactive > ?)) "
                    + "order by dep.departmentnumber", null, customerID, date, date));
        }
        return result;
    }

    // ------------------------------------------------------------------ helpers

    private static Department first(List<Department> list) {
        // Null or empty gives null; otherwise returns the first row in the query's ordering.
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    private static void setId(PreparedStatement stmt, int index, long id) throws SQLException {
        // Ids of 0 or below are written as NULL, so 0 means no reference throughout bindFields.
        if (id > 0) {
            stmt.setLong(index, id);
        } else {
            stmt.setNull(index, Types.NUMERIC);
        }
    }

    /**
     * Runs a Department select. DbUtils.bind binds the positional params first, then the criteria
     * variables start at params.length + 1, so with two params the criteria begin at index 3.
     * Errors go to ExceptionHandlerServer.handle, and the statement and result set are closed in
     * every case.
     */
    private ArrayList<Department> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
        ArrayList<Department> result = new ArrayList<Department>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            DbUtils.bind(stmt, params);
            if (sc != null && getSQLWhere(sc) != null) {
                doBindVariables(params.length + 1, stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                Department dep = new Department();
                // Each row fills a new Department from column 1; delivery days are not loaded
                // here.
                readDataIntoObject(rs, dep, 1);
                result.add(dep);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Reads column 1 of each row as a long; a NULL value becomes 0.
     */
    private ArrayList<Long> queryLongs(String sql, Object... params) throws ServerArchipelException {
        ArrayList<Long> result = new ArrayList<Long>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            DbUtils.bind(stmt, params);
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(Long.valueOf(rs.getLong(1)));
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
            // No row gives 0, the same result as a NULL value.
            return rs.next() ? rs.getLong(1) : 0L;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0L;
    }

    /**
     * Runs an insert, update or delete and discards the row count, so an update that matches no
     * row raises no error.
     */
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
