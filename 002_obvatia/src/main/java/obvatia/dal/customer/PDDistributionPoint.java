/*
 * Loads, writes and lists distribution points, which belong to departments that in turn belong to
 * customers. The child persistence base supplies the department id through getParentID and calls
 * create and store, which share createOrStore and one column order for the insert and the update.
 * Most list methods build SQL from FIELDS and run it through query, which turns each row into a
 * DistributionPoint with read; read's column order must match FIELDS. Single numbers come from
 * queryLong. Methods that return one point or id take the first row of an ordered list and give
 * null or -1 when there is none.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentStockForWeb;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.la.LAConsumptionPointDTO;
import obvatia.dto.ra.DistributionPointDTO;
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
 * Persistence of distribution (consumption) points, children of a department of a customer
 * (DISTRIBUTIONPOINT), with the lists the route, scan, billing and mobile app jobs read.
 */
@Repository
public class PDDistributionPoint extends PDPOChild<DistributionPoint> implements IPDDistributionPoint {

    /** The distribution point columns, in the order readDistributionPoint reads them. */
    private static final String FIELDS = "dp.distributionpoint_id, dp.department_id, dp.distributionpointnumber, dp.description, dp.active, "
            + "dp.counted, dp.costcenter_id, dp.deliverypoint_id, dp.combinedtransportationnr, dp.driverinstruction, "
            + "dp.legacydistributionpointnumber, dp.proofofvisitbarcode, dp.remarkondeliverynote, dp.remarkonpackingnote, "
            + "dp.deliverremarkenddate, dp.packremarkenddate, dp.systemuser_id, dp.timestamp";

    /**
     * Loading by id and loading by department append their where clause to this.
     */
    private static final String SELECT = "select " + FIELDS + " from DISTRIBUTIONPOINT dp ";

    /**
     * Joins the department so points can be chosen by customer; the customer id is the only
     * placeholder here and therefore always the first parameter. Callers append further
     * conditions, each starting with "and", and then the ordering.
     */
    private static final String SELECT_OF_CUSTOMER = "select " + FIELDS
            + " from DISTRIBUTIONPOINT dp, DEPARTMENT d where d.department_id = dp.department_id and d.customer_id = ? ";

    public PDDistributionPoint() {
        // The insert binds the id first and the update binds it last, in its where clause. Both
        // take 18 parameters, in the order createOrStore follows.
        super("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, COUNTED, "
                + "COSTCENTER_ID, DELIVERYPOINT_ID, COMBINEDTRANSPORTATIONNR, DRIVERINSTRUCTION, LEGACYDISTRIBUTIONPOINTNUMBER, "
                + "PROOFOFVISITBARCODE, REMARKONDELIVERYNOTE, REMARKONPACKINGNOTE, DELIVERREMARKENDDATE, PACKREMARKENDDATE, SYSTEMUSER_ID, "
                + "TIMESTAMP) values (" + getParams(18) + ")",
                "update DISTRIBUTIONPOINT set DEPARTMENT_ID = ?, DISTRIBUTIONPOINTNUMBER = ?, DESCRIPTION = ?, ACTIVE = ?, COUNTED = ?, "
                + "COSTCENTER_ID = ?, DELIVERYPOINT_ID = ?, COMBINEDTRANSPORTATIONNR = ?, DRIVERINSTRUCTION = ?, "
                + "LEGACYDISTRIBUTIONPOINTNUMBER = ?, PROOFOFVISITBARCODE = ?, REMARKONDELIVERYNOTE = ?, REMARKONPACKINGNOTE = ?, "
                + "DELIVERREMARKENDDATE = ?, PACKREMARKENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DISTRIBUTIONPOINT_ID = ?",
                "delete from DISTRIBUTIONPOINT where DISTRIBUTIONPOINT_ID = ?");
        // Removes every point of one department at once.
        REMOVE_ALL = "delete from DISTRIBUTIONPOINT where DEPARTMENT_ID = ?";
        LOAD = SELECT + "where dp.distributionpoint_id = ?";
    }

    // ------------------------------------------------------------------ child persistence

    @Override
    public ArrayList<DistributionPoint> loadAll(long parentID) throws ServerArchipelException {
        // Inactive points are included.
        return loadAll(parentID, false);
    }

    @Override
    public ArrayList<DistributionPoint> loadAll(long depID, boolean onlyActive) throws ServerArchipelException {
        // A point is active when its flag is 'Y'; points are ordered by point number within the
        // department.
        return query(SELECT + "where dp.department_id = ? " + (onlyActive ? "and dp.active = 'Y' " : "") + "order by dp.distributionpointnumber",
                depID);
    }

    /**
     * The third flag leaves out the points that are not counted.
     */
    @Override
    public ArrayList<DistributionPoint> loadAll(long departmentID, boolean onlyActive, boolean onlyCounted) throws ServerArchipelException {
        return query(SELECT + "where dp.department_id = ? " + (onlyActive ? "and dp.active = 'Y' " : "")
                + (onlyCounted ? "and dp.counted = 'Y' " : "") + "order by dp.distributionpointnumber", departmentID);
    }

    @Override
    public void load(DistributionPoint po) throws ServerArchipelException {
        // Runs the same query as the lists and copies the fields into the caller's object, so
        // existing references to it see the loaded values.
        ArrayList<DistributionPoint> found = query(LOAD, po.getID());
        if (found.isEmpty()) {
            // A missing row is reported through the handler; if the handler returns, the object is
            // left as it was.
            ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
            return;
        }
        copy(found.get(0), po);
    }

    private long createOrStore(PreparedStatement stmt, long parentID, DistributionPoint dp, long sysUserID, boolean create) throws SQLException {
        // Parameter positions: on create the id takes position 1 and the data takes 2 to 18; on
        // store the data takes 1 to 17 and the id takes 18, matching the column orders of the two
        // statements.
        int index = 1;
        long id = 0;
        if (create) {
            // The new id is set on the point before the insert executes.
            id = getTableNextID(stmt.getConnection(), "DISTRIBUTIONPOINT");
            dp.setID(id);
            stmt.setLong(index++, id);
        }
        // The department comes from the parentID argument, not from the point's own department
        // reference.
        stmt.setLong(index++, parentID);
        stmt.setLong(index++, dp.getDistributionPointNumber());
        stmt.setString(index++, dp.getDescription());
        // Flags are written as 'Y' or 'N'; read treats anything but 'Y' as false.
        stmt.setString(index++, dp.isActive() ? "Y" : "N");
        stmt.setString(index++, dp.isCounted() ? "Y" : "N");
        // A missing cost center or delivery point, or one with id 0, is written as NULL by setId.
        setId(stmt, index++, dp.getCostCenter() == null ? 0 : dp.getCostCenter().getID());
        setId(stmt, index++, dp.getDeliveryPoint() == null ? 0 : dp.getDeliveryPoint().getID());
        stmt.setInt(index++, dp.getCombinedTransportationNr());
        stmt.setString(index++, dp.getDriverInstruction());
        stmt.setString(index++, dp.getLegacyDistributionPointNumber());
        stmt.setString(index++, dp.getProofOfVisitBarcode());
        stmt.setString(index++, dp.getRemarkOnDeliveryNote());
        stmt.setString(index++, dp.getRemarkOnPackingNote());
        stmt.setDate(index++, dp.getDeliverRemarkEndDate());
        stmt.setDate(index++, dp.getPackRemarkEndDate());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        if (!create) {
            stmt.setLong(index++, dp.getID());
        }
        int rows = stmt.executeUpdate();
        // An update that touches no row means the point is gone and raises NO_DATA_FOUND; the
        // insert's row count is not checked. A store returns 0.
        if (!create && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return id;
    }

    @Override
    protected long create(PreparedStatement stmt, long parentID, DistributionPoint po, long sysUserID) throws Exception {
        return createOrStore(stmt, parentID, po, sysUserID, true);
    }

    @Override
    protected void store(PreparedStatement stmt, long parentID, DistributionPoint po, long sysUserID) throws Exception {
        createOrStore(stmt, parentID, po, sysUserID, false);
    }

    @Override
    protected long getParentID(PersistentObject po) {
        DistributionPoint dp = (DistributionPoint) po;
        // 0 when the point has no department.
        return dp.getDepartment() == null ? 0 : dp.getDepartment().getID();
    }

    @Override
    protected String getErrorMessage(PersistentObject po) {
        return new StringBuilder("DistributionPoint: ").append(po).toString();
    }

    // ------------------------------------------------------------------ lists

    /**
     * Active points of the customer within the department and point ranges; a bound of 0 or less
     * leaves that side open.
     */
    @Override
    public ArrayList<DistributionPoint> getAllActiveDistrbutionPointsForSelection(long customerID, long minDepID, long maxDepID, long minDepCode,
            long maxDepCode, long minDipID, long maxDipID, long minDipCode, long maxDipCode) throws ServerArchipelException {
        // Each bound is bound twice: once for the "? <= 0" test that leaves that side open, and
        // once for the comparison, giving 17 parameters with the customer. For example, minDepCode
        // 0 and maxDepCode 5 select departments numbered up to 5. The ID bounds compare the
        // department and point ids; the Code bounds compare their numbers.
        return query(SELECT_OF_CUSTOMER + "and dp.active = 'Y' "
                + "and (? <= 0 or d.department_id >= ?) and (? <= 0 or d.department_id <= ?) "
                + "and (? <= 0 or d.departmentnumber >= ?) and (? <= 0 or d.departmentnumber <= ?) "
                + "and (? <= 0 or dp.distributionpoint_id >= ?) and (? <= 0 or dp.distributionpoint_id <= ?) "
                + "and (? <= 0 or dp.distributionpointnumber >= ?) and (? <= 0 or dp.distributionpointnumber <= ?) "
                + "order by d.departmentnumber, dp.distributionpointnumber",
                customerID, minDepID, minDepID, maxDepID, maxDepID, minDepCode, minDepCode, maxDepCode, maxDepCode,
                minDipID, minDipID, maxDipID, maxDipID, minDipCode, minDipCode, maxDipCode, maxDipCode);
    }

    /**
     * The active points of the customer a web user counts stock for on the count date: those of the
     * stock count schedule (all when -1), of the user's departments when it has department links.
     */
    @Override
    public ArrayList<DepartmentStockForWeb> getDistribPointsForWebStockCount(long stockCountScheduleID, long customerID, long webUserID,
            Date dateForCount) throws ServerArchipelException {
        ArrayList<DepartmentStockForWeb> result = new ArrayList<DepartmentStockForWeb>();
        // The parameters are customer, count date, the schedule id twice and the web user id
        // twice. A schedule id of 0 or less takes every point, and any other value takes only the
        // schedule's points. When the user has no department links for this customer every
        // department counts, otherwise only the linked ones. Points whose inactive date is on or
        // before the count date are left out.
        for (DistributionPoint dp : query(SELECT_OF_CUSTOMER + "and dp.active = 'Y' and (dp.dateinactive is null or dp.dateinactive > ?) "
                + "and (? <= 0 or dp.distributionpoint_id in (select "
                + "sd.distributionpoint_id from STOCKCOUNTSCHEDULEDIST sd where sd.stockcountschedule_id = ?)) and (not exists (select 1 from WEBUSERCUSTOMER wc, "
                + "WEBUSERDEPARTMENT wd where wc.webuser_id = ? and wc.customer_id = d.customer_id and wd.webusercustomer_id = wc.webusercustomer_id) "
                + "or d.department_id in (select wd.department_id from WEBUSERCUSTOMER wc, WEBUSERDEPARTMENT wd where wc.webuser_id = ? "
                + "and wd.webusercustomer_id = wc.webusercustomer_id)) order by d.departmentnumber, dp.distributionpointnumber",
                customerID, dateForCount, stockCountScheduleID, stockCountScheduleID, webUserID, webUserID)) {
            // Only the point's id is carried, both as the row's id and as the distribution point
            // id.
            DepartmentStockForWeb stock = new DepartmentStockForWeb(dp.getID());
            stock.setDistributionPointID(dp.getID());
            result.add(stock);
        }
        return result;
    }

    /**
     * The point with the given department and point numbers of the customer of the stop; -1 when
     * there is none.
     */
    @Override
    public long getDistributionPointForPDA(long stopID, long departmentNumber, long distributionPointNumber) throws ServerArchipelException {
        // min() returns one row even without a match, and its NULL reads as 0, which becomes -1.
        // With several matches the lowest id wins.
        long id = queryLong("select min(dp.distributionpoint_id) from STOP s, DEPARTMENT d, DISTRIBUTIONPOINT dp where s.stop_id = ? "
                + "and d.customer_id = s.customer_id and d.departmentnumber = ? and dp.department_id = d.department_id "
                + "and dp.distributionpointnumber = ?", stopID, departmentNumber, distributionPointNumber);
        return id > 0 ? id : -1L;
    }

    @Override
    public ArrayList getAllDistrPontsForCustomerAndDepartment(long customerID, long departmentID) throws ServerArchipelException {
        // The department must also belong to the customer, or the list is empty. Inactive points
        // are included.
        return query(SELECT_OF_CUSTOMER + "and d.department_id = ? order by dp.distributionpointnumber", customerID, departmentID);
    }

    /**
     * The active points of the customer of the stop on the route control.
     */
    @Override
    public ArrayList<DistributionPoint> getAllActiveDistrPointsForRouteControl(long routeControlID, long stopID) throws ServerArchipelException {
        // Empty when the stop is not on the route control.
        return query("select " + FIELDS + " from STOP s, DEPARTMENT d, DISTRIBUTIONPOINT dp where s.routecontrol_id = ? and s.stop_id = ? "
                + "and d.customer_id = s.customer_id and dp.department_id = d.department_id and dp.active = 'Y' "
                + "order by d.departmentnumber, dp.distributionpointnumber", routeControlID, stopID);
    }

    /**
     * The consumption points of the customer as the Linen Assistant downloads them.
     */
    @Override
    public ArrayList<LAConsumptionPointDTO> getDepartmentsForLA(long customerID) throws ServerArchipelException {
        ArrayList<LAConsumptionPointDTO> result = new ArrayList<LAConsumptionPointDTO>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // A NULL counted flag reads as 'N'. A department with a NULL active flag counts as
            // active, and points of inactive departments are left out.
            stmt = Transaction.getConnection().prepareStatement("select dp.distributionpoint_id, d.customer_id, d.department_id, "
                    + "dp.distributionpointnumber, dp.description, nvl(dp.counted, 'N') from DISTRIBUTIONPOINT dp, DEPARTMENT d "
                    + "where d.department_id = dp.department_id and d.customer_id = ? and dp.active = 'Y' and nvl(d.active, 'Y') = 'Y' "
                    + "order by d.departmentnumber, dp.distributionpointnumber");
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                LAConsumptionPointDTO cp = new LAConsumptionPointDTO();
                cp.setConsumptionPointID(rs.getLong(1));
                cp.setCustomerID(rs.getLong(2));
                cp.setDepartmentID(rs.getLong(3));
                cp.setDistributionPointNumber(rs.getLong(4));
                cp.setDescription(rs.getString(5));
                cp.setStockCountYN("Y".equals(rs.getString(6)));
                result.add(cp);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public DistributionPoint getFirstDistributionPointOfCustomer(long customerID) throws ServerArchipelException {
        // Lowest department number, then lowest point number, inactive points included; null when
        // the customer has none.
        return first(query(SELECT_OF_CUSTOMER + "order by d.departmentnumber, dp.distributionpointnumber", customerID));
    }

    /**
     * The flag limits to active points, the number compared with the department number (0 = any)
     * and the last flag to counted points.
     */
    @Override
    public DistributionPoint getFirstDistributionPointOfCustomer(long customerID, boolean onlyActive, int departmentNumber, boolean onlyCounted)
            throws ServerArchipelException {
        // The department number is bound twice: 0 or less matches any department. For example, 0
        // gives the customer's first point overall, and 3 gives the lowest-numbered point of
        // department 3.
        return first(query(SELECT_OF_CUSTOMER + (onlyActive ? "and dp.active = 'Y' " : "") + (onlyCounted ? "and dp.counted = 'Y' " : "")
                + "and (? <= 0 or d.departmentnumber = ?) order by d.departmentnumber, dp.distributionpointnumber",
                customerID, departmentNumber, departmentNumber));
    }

    /**
     * The id of the lowest numbered point of the department (inactive ones too only when allowed:
     * the callers pass false for active points only), -1 when there is none.
     */
    @Override
    public long getFirstDistributionPointOfDepartment(long departmentID, boolean allowInactive) throws ServerArchipelException {
        // allowInactive false asks loadAll for active points only; a department whose points are
        // all inactive then gives -1.
        DistributionPoint dp = first(loadAll(departmentID, !allowInactive));
        return dp == null ? -1L : dp.getID();
    }

    @Override
    public int getNoDistrPointsPerCustomer(long customerID, boolean onlyActive) throws ServerArchipelException {
        // The count is narrowed to int.
        return (int) queryLong("select count(*) from DISTRIBUTIONPOINT dp, DEPARTMENT d where d.department_id = dp.department_id "
                + "and d.customer_id = ?" + (onlyActive ? " and dp.active = 'Y'" : ""), customerID);
    }

    @Override
    public int getNoDistrPointsPerCustomer(long customerID) throws ServerArchipelException {
        return getNoDistrPointsPerCustomer(customerID, false);
    }

    @Override
    public DistributionPoint getFirstActiveDistrbutionPoints(long customerID) throws ServerArchipelException {
        // Active points of any department, counted or not.
        return getFirstDistributionPointOfCustomer(customerID, true, 0, false);
    }

    @Override
    public long getCustomerOfDistributionPoint(long distributionPointID) throws ServerArchipelException {
        // 0 when the point is not found, because queryLong returns 0 for no row.
        return queryLong("select d.customer_id from DISTRIBUTIONPOINT dp, DEPARTMENT d where dp.distributionpoint_id = ? "
                + "and d.department_id = dp.department_id", distributionPointID);
    }

    /**
     * The points of the department with the given number of the customer with the given number.
     */
    @Override
    public ArrayList<DistributionPoint> getAllLinkDistributionPointsForDepartment(Long customerNumber, long departmentNumber)
            throws ServerArchipelException {
        // Inactive points are included; the customer number is bound as given.
        return query("select " + FIELDS + " from CUSTOMER c, DEPARTMENT d, DISTRIBUTIONPOINT dp where c.customernumber = ? "
                + "and d.customer_id = c.customer_id and d.departmentnumber = ? and dp.department_id = d.department_id "
                + "order by dp.distributionpointnumber", customerNumber, departmentNumber);
    }

    /**
     * The active consumption points of the customers, as the Route Assistant downloads them for
     * its routes from the given date on: those not inactive on that date.
     */
    @Override
    public ArrayList getAllConsumptionPointProductsForRA(List<Long> customerIDs, Date date) throws ServerArchipelException {
        ArrayList<DistributionPointDTO> result = new ArrayList<DistributionPointDTO>();
        // A null list gives an empty result. Each customer id runs its own query, so the result is
        // grouped by customer in the order of the list.
        if (customerIDs == null) {
            return result;
        }
        for (Long customerID : customerIDs) {
            // The date is bound twice: a null date keeps every active point, and otherwise points
            // whose inactive date is on or before it are left out.
            for (DistributionPoint dp : query(SELECT_OF_CUSTOMER + "and dp.active = 'Y' and (dp.dateinactive is null or ? is null or dp.dateinactive > ?) "
                    + "order by d.departmentnumber, dp.distributionpointnumber", customerID, date, date)) {
                DistributionPointDTO dto = new DistributionPointDTO();
                dto.setCustomerID(customerID);
                dto.setDistributionPointID(dp.getID());
                dto.setDistributionPointNumber(dp.getDistributionPointNumber());
                dto.setDistributionPointDescription(dp.getDescription());
                // read sets a department on every row, so a department id is always present here.
                dto.setDepartmentID(dp.getDepartment().getID());
                // 0 when the point has no delivery point.
                dto.setDeliveryPointID(dp.getDeliveryPoint() == null ? 0 : dp.getDeliveryPoint().getID());
                dto.setPovBarcode(dp.getProofOfVisitBarcode());
                dto.setDriverInstruction(dp.getDriverInstruction());
                dto.setActiveYn(dp.isActive());
                result.add(dto);
            }
        }
        return result;
    }

    /**
     * The active points of the customer of the product list line.
     */
    @Override
    public ArrayList getAllDistrPointsForPLPC(ProductListPerCustomer plpc) throws ServerArchipelException {
        // Uses only the customer of the product list line; the line's product plays no part.
        return query(SELECT_OF_CUSTOMER + "and dp.active = 'Y' order by d.departmentnumber, dp.distributionpointnumber", plpc.getCustomerID());
    }

    @Override
    public List<DistributionPoint> getAllDistributionPointsForCustomer(Long customerID) throws ServerArchipelException {
        return query(SELECT_OF_CUSTOMER + "order by d.departmentnumber, dp.distributionpointnumber", customerID);
    }

    /**
     * The active points that meet the criteria of the search field (properties as in
     * getDBColumnByProperty), ordered by number.
     */
    @Override
    public List<DistributionPoint> getCollectionForSearchField(SelectionCriteria sc) throws ServerArchipelException {
        // With no criteria, query gets an empty parameter array and binds nothing. Otherwise the
        // criteria object is the only parameter, which query passes to doBindVariables. The
        // condition sits in parentheses so that an "or" inside it cannot bypass the active filter.
        String where = getSQLWhere(sc);
        return query("select " + FIELDS + " from DISTRIBUTIONPOINT dp, DEPARTMENT d where d.department_id = dp.department_id and dp.active = 'Y' "
                + (where == null ? "" : "and (" + where + ") ") + "order by dp.distributionpointnumber", where == null ? new Object[0] : new Object[] { sc });
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Both "distributionPointNumber" and "number" map to the point number, since read fills
        // both from that column. Any other property throws.
        switch (property) {
            case "distributionPointNumber":
            case "number":
                return "dp.distributionpointnumber";
            case "description":
                return "dp.description";
            case "department":
                return "dp.department_id";
            case "departmentNumber":
                return "d.departmentnumber";
            case "customer":
                return "d.customer_id";
            case "active":
                return "dp.active";
            default:
                throw new IllegalArgumentException("Wrong property : " + property);
        }
    }

    @Override
    public void loadDepartmentInfo(DistributionPoint distributionPoint) throws ServerArchipelException {
        // Loads the point only when it has no department yet; after a successful load, read has
        // set one.
        if (distributionPoint.getDepartment() == null) {
            load(distributionPoint);
        }
        // Still null only when the load found no row and the handler returned.
        if (distributionPoint.getDepartment() != null) {
            genericLoadInfo(distributionPoint.getDepartment());
        }
    }

    @Override
    public void loadRelatedInfo(DistributionPoint dp) throws ServerArchipelException {
        // Reloads the point even if it is already loaded; loadDepartmentInfo then skips a second
        // load because the department is now set.
        load(dp);
        loadDepartmentInfo(dp);
    }

    @Override
    public void loadRelatedInfoLink(DistributionPointLink distributionPointLink) throws ServerArchipelException {
        if (distributionPointLink == null) {
            return;
        }
        // A link without a point gets a new one built from the link's own id; that point is loaded
        // and then set on the link.
        DistributionPoint dp = distributionPointLink.getDistributionPoint() != null ? distributionPointLink.getDistributionPoint()
                : new DistributionPoint(distributionPointLink.getID());
        loadRelatedInfo(dp);
        distributionPointLink.setDistributionPoint(dp);
    }

    // ------------------------------------------------------------------ helpers

    private ArrayList<DistributionPoint> query(String sql, Object... params) throws ServerArchipelException {
        ArrayList<DistributionPoint> result = new ArrayList<DistributionPoint>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            // A single SelectionCriteria argument is bound through doBindVariables. Any other
            // arguments are bound by position from 1; for example, (customerID, departmentID) fill
            // parameters 1 and 2.
            if (params.length == 1 && params[0] instanceof SelectionCriteria) {
                doBindVariables(stmt, (SelectionCriteria) params[0]);
            } else {
                for (int i = 0; i < params.length; i++) {
                    stmt.setObject(i + 1, params[i]);
                }
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(read(rs));
            }
        } catch (Exception e) {
            // If the handler returns, the rows read so far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    private static DistributionPoint read(ResultSet rs) throws SQLException {
        // Columns are read in FIELDS order starting at 1, with the id first.
        int index = 1;
        DistributionPoint dp = new DistributionPoint(rs.getLong(index++));
        // A department is always set, with id 0 when the column is NULL.
        dp.setDepartment(new Department(rs.getLong(index++)));
        dp.setDistributionPointNumber(rs.getLong(index++));
        // The point number is also kept in number, which getDBColumnByProperty maps to the same
        // column.
        dp.setNumber(dp.getDistributionPointNumber());
        dp.setDescription(rs.getString(index++));
        dp.setActive("Y".equals(rs.getString(index++)));
        dp.setCounted("Y".equals(rs.getString(index++)));
        long costCenter = rs.getLong(index++);
        // wasNull must come directly after the getLong it refers to. A NULL cost center or
        // delivery point leaves the reference null instead of an object with id 0.
        dp.setCostCenter(rs.wasNull() ? null : new CostCenter(costCenter));
        long deliveryPoint = rs.getLong(index++);
        dp.setDeliveryPoint(rs.wasNull() ? null : new DeliveryPoint(deliveryPoint));
        dp.setCombinedTransportationNr(rs.getInt(index++));
        dp.setDriverInstruction(rs.getString(index++));
        dp.setLegacyDistributionPointNumber(rs.getString(index++));
        dp.setProofOfVisitBarcode(rs.getString(index++));
        dp.setRemarkOnDeliveryNote(rs.getString(index++));
        dp.setRemarkOnPackingNote(rs.getString(index++));
        dp.setDeliverRemarkEndDate(rs.getDate(index++));
        dp.setPackRemarkEndDate(rs.getDate(index++));
        dp.setSystemUserID(rs.getLong(index++));
        dp.setTimestamp(rs.getTimestamp(index++));
        return dp;
    }

    private static void copy(DistributionPoint from, DistributionPoint to) {
        // Copies every field except the id, which stays the target's.
        to.setDepartment(from.getDepartment());
        to.setDistributionPointNumber(from.getDistributionPointNumber());
        to.setNumber(from.getNumber());
        to.setDescription(from.getDescription());
        to.setActive(from.isActive());
        to.setCounted(from.isCounted());
        to.setCostCenter(from.getCostCenter());
        to.setDeliveryPoint(from.getDeliveryPoint());
        to.setCombinedTransportationNr(from.getCombinedTransportationNr());
        to.setDriverInstruction(from.getDriverInstruction());
        to.setLegacyDistributionPointNumber(from.getLegacyDistributionPointNumber());
        to.setProofOfVisitBarcode(from.getProofOfVisitBarcode());
        to.setRemarkOnDeliveryNote(from.getRemarkOnDeliveryNote());
        to.setRemarkOnPackingNote(from.getRemarkOnPackingNote());
        to.setDeliverRemarkEndDate(from.getDeliverRemarkEndDate());
        to.setPackRemarkEndDate(from.getPackRemarkEndDate());
        to.setSystemUserID(from.getSystemUserID());
        to.setTimestamp(from.getTimestamp());
    }

    private static DistributionPoint first(List<DistributionPoint> list) {
        // Null for a null or empty list.
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    private long queryLong(String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            rs = stmt.executeQuery();
            // 0 when there is no row or the first column is NULL, since getLong reads NULL as 0.
            return rs.next() ? rs.getLong(1) : 0L;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Also 0 when the handler returns after an exception, so callers cannot tell this from
            // a missing row.
            return 0L;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    private static void setId(PreparedStatement stmt, int index, long id) throws SQLException {
        // Ids of 0 or less are written as a NUMERIC NULL; for example, a point without a cost
        // center is passed 0 and stores NULL.
        if (id > 0) {
            stmt.setLong(index, id);
        } else {
            stmt.setNull(index, Types.NUMERIC);
        }
    }
}
