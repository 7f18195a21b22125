/*
 * Reads and writes wearer accountability history rows, each holding a wearer inventory, a delivery
 * date, in and out quantities, a customer, and the user and time of the last change. Single-row
 * load, insert and update work on statements the caller prepares from the SQL strings this class
 * exposes as fields; the update and insert share one binder whose flag decides whether a new ID is
 * assigned. The list query joins the select-all SQL with optional criteria. Two MERGE statements
 * write per-route quantities: counted scans into QUANTITYIN and delivery scans into QUANTITYOUT.
 * Both match on inventory, customer and delivery date, so both can land on one row. A read method
 * groups a customer list's recent rows by delivery date into DTOs.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.WearerAccountabilityHist;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.DeliveryDateDTO;
import obvatia.dto.ra.WearerAccountabilityDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerAccountabilityHist extends PersistenceDelegate<WearerAccountabilityHist> implements IPDWearerAccountabilityHist {

    /**
     * The SQL strings are built once per instance, at construction, by the static builders below.
     */
    public final String CREATE = getSQLInsert();
    public final String STORE = getSQLUpdate();
    public final String REMOVE = getSQLDelete();
    public final String LOAD = getSQLSelectOneRecord();
    /**
     * Locks the row by ID and returns only its SYSTEMUSER_ID and TIMESTAMP.
     */
    public final String LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();

    /**
     * Runs the select-all query, filtered by sc when it yields a where clause, and turns each row
     * into a WearerAccountabilityHist. Only the IDs of the related inventory and customer are
     * filled in. The connection comes from Transaction and is left open here; only the result set
     * and statement are closed.
     */
    @Override
    public ArrayList<WearerAccountabilityHist> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<WearerAccountabilityHist> al = null;
        try {
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                // The base query ends in "where 0=0", so any clause can be appended with " AND "
                // without checking for an existing where. If getSQLWhere returns null, all rows
                // are read unfiltered.
                sqlStatement = sqlStatement.concat(" AND ".concat(sqlWhere));
            }
            stmt = con.prepareStatement(sqlStatement);
            // Bind values from sc only when its clause was appended, because otherwise the
            // statement has no placeholders for them.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // The fetch size is only a sizing hint for the list and may be 0; the list grows as
            // rows are added.
            al = new ArrayList<WearerAccountabilityHist>(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                // index goes from 1 to 2 to skip the ID column already read at column 1. The
                // remaining reads follow the column order of getSQLSelectAll.
                int index = 1;
                index++;
                WearerAccountabilityHist weareraccountabilityhist = new WearerAccountabilityHist(id);
                weareraccountabilityhist.setWearerInventory(new WearerInventory(rs.getLong(index++)));
                weareraccountabilityhist.setDeliveryDate(rs.getDate(index++));
                weareraccountabilityhist.setQuantityIn(rs.getInt(index++));
                weareraccountabilityhist.setQuantityOut(rs.getInt(index++));
                weareraccountabilityhist.setCustomer(new Customer(rs.getLong(index++)));
                weareraccountabilityhist.setSystemUserID(rs.getLong(index++));
                weareraccountabilityhist.setTimestamp(rs.getTimestamp(index++));
                al.add(weareraccountabilityhist);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Expects stmt to be prepared from LOAD, with the record ID as its only placeholder, and fills
     * the given object from the matching row. Columns are read from position 2 because column 1 is
     * the ID already on the object. Only the result set is closed here; the statement stays with
     * the caller.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, WearerAccountabilityHist weareraccountabilityhist) throws Exception {
        int index = 1;
        ResultSet rs = null;
        try {
            stmt.setLong(1, weareraccountabilityhist.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                index = 2;
                weareraccountabilityhist.setWearerInventory(new WearerInventory(rs.getLong(index++)));
                weareraccountabilityhist.setDeliveryDate(rs.getDate(index++));
                weareraccountabilityhist.setQuantityIn(rs.getInt(index++));
                weareraccountabilityhist.setQuantityOut(rs.getInt(index++));
                weareraccountabilityhist.setCustomer(new Customer(rs.getLong(index++)));
                weareraccountabilityhist.setSystemUserID(rs.getLong(index++));
                weareraccountabilityhist.setTimestamp(rs.getTimestamp(index++));
            } else {
                // A missing row is reported as an SQLException whose vendor code is
                // ExceptionHandlerServer.NO_DATA_FOUND, with empty reason and state.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Binds the entity into a statement prepared from CREATE when createOperation is true, or from
     * STORE otherwise, and executes it. The two layouts differ only in where the ID goes. Create
     * binds the ID at 1 and the seven fields at 2 to 8. Store binds the fields at 1 to 7 and the
     * ID at 8, matching the trailing "where ... = ?". Returns the new ID on create and 0 on store.
     */
    @SuppressWarnings("static-access")
    public long createOrStore(PreparedStatement stmt, WearerAccountabilityHist weareraccountabilityhist, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;
        int rows;

        if (createOperation) {
            try {
                // The new ID is taken from getTableNextID and written back onto the entity before
                // binding, so the caller's object carries its key after the insert.
                id = getTableNextID("WEARERACCOUNTABILITYHIST");
            } catch (SQLException ex) {
                // A failure to get the ID is rethrown as a new SQLException whose message comes
                // from the resource bundle key msgFail_to_get_nextID.
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            weareraccountabilityhist.setID(id);
            stmt.setLong(1,
                weareraccountabilityhist.getID());
            index++;
        }
        // getWearerInventory() and getCustomer() must be non-null here, since their IDs are read
        // directly.
        stmt.setLong(index++,
            weareraccountabilityhist.getWearerInventory().getID());
        stmt.setDate(index++,
            weareraccountabilityhist.getDeliveryDate());
        stmt.setInt(index++,
            weareraccountabilityhist.getQuantityIn());
        stmt.setInt(index++,
            weareraccountabilityhist.getQuantityOut());
        stmt.setLong(index++,
            weareraccountabilityhist.getCustomer().getID());
        // The user stored is the sysUserID argument, not anything held on the entity.
        stmt.setLong(index++,
            sysUserID);
        // The row's timestamp is always the current time at binding; the entity's own timestamp is
        // neither bound nor updated.
        stmt.setTimestamp(index++,
            new Timestamp(System.currentTimeMillis()));
        if (!createOperation) {
            stmt.setLong(index++,
                weareraccountabilityhist.getID());
        }
        rows = stmt.executeUpdate();
        // Only an update that touches zero rows is an error, reported with the same NO_DATA_FOUND
        // vendor code as loadInfo. An insert's row count is not checked.
        if ((!createOperation) && (rows == 0)) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, WearerAccountabilityHist weareraccountabilityhist, long sysUserID) throws Exception {
        // Delegates with createOperation true, so stmt must come from CREATE and the returned
        // value is the newly assigned ID.
        return createOrStore(stmt, weareraccountabilityhist, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, WearerAccountabilityHist weareraccountabilityhist, long sysUserID) throws Exception {
        // Delegates with createOperation false, so stmt must come from STORE; the 0 returned for
        // updates is discarded.
        createOrStore(stmt, weareraccountabilityhist, sysUserID, false);
    }

    private static String getSQLSelectAll() {
        return " select WEARERACCOUNTABILITYHIST_ID, WEARERINVENTORY_ID, DELIVERYDATE, QUANTITYIN, QUANTITYOUT, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP " + " from WEARERACCOUNTABILITYHIST " + " where 0=0";
    }

    private static String getSQLSelectOneRecord() {
        return " select WEARERACCOUNTABILITYHIST_ID, WEARERINVENTORY_ID, DELIVERYDATE, QUANTITYIN, QUANTITYOUT, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP " + " from WEARERACCOUNTABILITYHIST " + " where WEARERACCOUNTABILITYHIST_ID = ? ";
    }

    private static String getSQLInsert() {
        // The column list must stay in the order createOrStore binds, with the ID first.
        return " insert into WEARERACCOUNTABILITYHIST " + " (WEARERACCOUNTABILITYHIST_ID, WEARERINVENTORY_ID, DELIVERYDATE, QUANTITYIN, QUANTITYOUT, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP ) " + " values ( " + getParams(8) + " )";
    }

    private static String getSQLUpdate() {
        // The ID placeholder is last, which is why createOrStore binds it after the timestamp when
        // storing.
        return " update WEARERACCOUNTABILITYHIST " + " set  WEARERINVENTORY_ID = ?, DELIVERYDATE = ?, QUANTITYIN = ?, QUANTITYOUT = ?, CUSTOMER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " + " where WEARERACCOUNTABILITYHIST_ID = ? ";
    }

    private static String getSQLDelete() {
        return " delete from WEARERACCOUNTABILITYHIST where WEARERACCOUNTABILITYHIST_ID = ? ";
    }

    private static String getLockAndGetUpdateInfo() {
        return " select SYSTEMUSER_ID, TIMESTAMP from WEARERACCOUNTABILITYHIST where WEARERACCOUNTABILITYHIST_ID = ? for update ";
    }

    /**
     * Returns history for the given customers from a window of days ending at drivingDate, one
     * DeliveryDateDTO per distinct delivery date. A null or empty customer list returns an empty
     * list without touching the database.
     */
    @Override
    public List<DeliveryDateDTO> getWearerAccoutabilityHistForRa(List<Long> customerIDList, int raShowAccForLastXDays, Date drivingDate) throws ServerArchipelException {
        if ((customerIDList == null) || customerIDList.isEmpty()) {
            return new ArrayList<>();
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DeliveryDateDTO> wearerAccountabilityDTOList = new ArrayList<>();
        try {
            // Rows are grouped only when equal delivery dates arrive next to each other, so the
            // query orders by delivery date to keep each date in a single DTO.
            String sqlStatement = "select WAH.DELIVERYDATE,\r\n" +
                "        WAH.WEARERINVENTORY_ID,\r\n" +
                "        WAH.QUANTITYIN,\r\n" +
                "        WAH.QUANTITYOUT\r\n" +
                " from WEARERACCOUNTABILITYHIST WAH\r\n" +
                " where WAH.DELIVERYDATE >= (? - ?)\r\n" +
                "   and " + ABSUtil.prepareConditionsForSqlInSplitted("WAH.CUSTOMER_ID", customerIDList, customerIDList.size()) +
                " order by WAH.DELIVERYDATE";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, drivingDate);
            stmt.setInt(2, raShowAccForLastXDays);
            rs = stmt.executeQuery();
            // consecutive rows with the same delivery date are grouped into one DTO
            DeliveryDateDTO previousDeliveryDate = null;
            while (rs.next()) {
                int index = 1;
                // Dates are compared as the long values from ABSUtil.fromDateToLong, so each row
                // is compared with the open group by number, not by Date object.
                long currentDeliveryDate = ABSUtil.fromDateToLong(rs.getDate(index++));
                // A date change closes the open group by adding it to the result and opens a new
                // one. For example, rows dated A, A, B give two DTOs, the first holding two
                // entries.
                if ((previousDeliveryDate == null) || (previousDeliveryDate.getDeliveryDate() != currentDeliveryDate)) {
                    if (previousDeliveryDate != null) {
                        wearerAccountabilityDTOList.add(previousDeliveryDate);
                    }
                    DeliveryDateDTO deliveryDate = new DeliveryDateDTO();
                    deliveryDate.setDeliveryDate(currentDeliveryDate);
                    previousDeliveryDate = deliveryDate;
                    deliveryDate.setWearerAccountabilityList(new ArrayList<WearerAccountabilityDTO>());
                }
                WearerAccountabilityDTO wearerAccountabilityDTO = new WearerAccountabilityDTO();
                wearerAccountabilityDTO.setWearerInventoryID(rs.getLong(index++));
                wearerAccountabilityDTO.setQtyIn(rs.getInt(index++));
                wearerAccountabilityDTO.setQtyOut(rs.getInt(index++));
                previousDeliveryDate.getWearerAccountabilityList().add(wearerAccountabilityDTO);
            }
            // The last open group is never closed inside the loop, so it is added here. With no
            // rows at all, nothing is added and the list stays empty.
            if (previousDeliveryDate != null) {
                wearerAccountabilityDTOList.add(previousDeliveryDate);
            }
            return wearerAccountabilityDTOList;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On failure the list holds only the groups already closed; the group still open is
            // not included.
            return wearerAccountabilityDTOList;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Writes into QUANTITYIN the number of scans per wearer inventory and customer between the two
     * driving dates, dated currentDrivingDate. Only customers with a qualifying stop on the route
     * control count, and only scans from business units of that route control's plant. The count
     * replaces any earlier value rather than adding to it, so repeating the call with the same
     * inputs gives the same row values. New rows get QUANTITYOUT 0.
     */
    @Override
    public void fillWearerAccountabilityQtyInForRouteControlID(long routeControlID, Date previousDrivingDate,
        Date currentDrivingDate)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // The scan subquery groups by inventory and customer, and the merge matches on
            // inventory, customer and delivery date, so each customer keeps its own history row.
            String sqlStatement = "\tmerge into weareraccountabilityhist wah using (" +
                "select wi.wearerinventory_id wahWearerInventoryID, " +
                "              s.customer_link_id wahCustomerLinkID, " +
                "              ? wahDeliveryDate, " +
                "              count(*) wahQtyIn, " +
                "              0 wahQtyOut " +
                "         from scan s " +
                "         join wearerinventory wi " +
                "           on wi.weareremployment_id = s.weareremployment_link_id " +
                "          and wi.product_id = s.product_link_id " +
                "          and wi.sizedefinition_id = s.sizedefinition_link_id " +
                "        where trunc(s.scantimestamp) between ? and ? " +
                "          and s.transactiontype_id = ? " +
                "          and s.customer_link_id in " +
                "              (select s.customer_link_id " +
                "                 from stop s " +
                "                where s.routecontrol_id = ? " +
                "                  and s.status not in (?, ?) " +
                "                group by s.customer_link_id) " +
                "          and s.businessunit_id in " +
                "              (select b.businessunit_id " +
                "                 from businessunit b, routecontrol rc " +
                "                where b.plant_id = rc.plant_id " +
                "                  and rc.routecontrol_id = ?) " +
                "        group by wi.wearerinventory_id, s.customer_link_id) merge_query on (wah.wearerinventory_id = merge_query.wahWearerInventoryID and wah.customer_id = merge_query.wahCustomerLinkID and wah.deliverydate = merge_query.wahDeliverydate) " +
                "when matched then " +
                "  update " +
                "     set wah.quantityin    = merge_query.wahQtyIn, " +
                "         wah.systemuser_id = ?, " +
                "         wah.timestamp     = ? " +
                "when not matched then " +
                "  insert " +
                "    (WearerAccountabilityHist_ID, " +
                "     WearerInventory_ID, " +
                "     DeliveryDate, " +
                "     QuantityIn, " +
                "     QuantityOut, " +
                "     Customer_ID, " +
                "     SystemUser_ID, " +
                "     TimeStamp) " +
                "  values " +
                "    (SEQ_WEARERACCOUNTABILITYHIST.nextval, " +
                "     merge_query.wahWearerInventoryID, " +
                "     merge_query.wahDeliverydate, " +
                "     merge_query.wahQtyIn, " +
                "     merge_query.wahQtyOut, " +
                "     merge_query.wahCustomerLinkID, " +
                "     ?, " +
                "     ?) ";
            stmt = con.prepareStatement(sqlStatement);
            // Placeholders in order: 1 delivery date, 2 and 3 scan date range, 4 transaction type,
            // 5 route control for stops, 6 and 7 excluded statuses, 8 route control for the plant,
            // 9 and 10 user and time for the update branch, 11 and 12 the same for the insert
            // branch.
            int index = 1;
            stmt.setDate(index++, currentDrivingDate);
            // The scan range compares truncated scan timestamps, so it covers whole days from
            // previousDrivingDate through currentDrivingDate inclusive.
            stmt.setDate(index++, previousDrivingDate);
            stmt.setDate(index++, currentDrivingDate);
            // scan transaction type
            stmt.setLong(index++, 1L);
            stmt.setLong(index++, routeControlID);
            // stop statuses to exclude
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);
            // The route control ID is bound a second time, for the business unit subquery, which
            // finds the plant through the route control.
            stmt.setLong(index++, routeControlID);
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            // User and time are bound again because the insert branch has its own placeholders,
            // separate from the update branch.
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            long rows = stmt.executeUpdate();
            logger.debug("fillWearerAccountabilityQtyInForRouteControlID - rows updated = " + rows);
        } catch (Exception e) {
            // Errors are only logged and the method returns normally, so a failed merge leaves the
            // caller uninformed and any earlier quantities unchanged.
            ExceptionHandlerServer.handleWithLogOnly(e, "fillWearerAccountabilityQtyInForRouteControlID: " + e.getMessage());
            return;
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Writes into QUANTITYOUT the count of delivery scans per wearer inventory and customer for
     * one route control. New rows start with QUANTITYIN 0. A QtyIn run whose currentDrivingDate
     * equals this route's driving date lands on the same rows, with each method owning one column.
     */
    @Override
    public void fillWearerAccountabilityQtyOutForRouteControlID(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // Counts delivery scans per inventory and customer for one route control, stamped with
            // that route's driving date; it matches on inventory, customer and date like the QtyIn
            // merge, and on a match only quantityout is replaced, leaving quantityin as set there.
            String sqlStatement = "merge into weareraccountabilityhist wah using (" +
                "select wi.wearerinventory_id wahWearerInventoryID, " +
                "              ds.customer_link_id wahCustomerLinkID, " +
                "              rc.drivingdate wahDeliveryDate, " +
                "              0 wahQtyIn, " +
                "              count(1) wahQtyOut " +
                "         from deliveryscan ds " +
                "         join wearerinventory wi " +
                "           on wi.weareremployment_id = ds.weareremployment_link_id " +
                "          and wi.product_id = ds.product_link_id " +
                "          and wi.sizedefinition_id = ds.sizedefinition_link_id " +
                "         join routecontrol rc " +
                "           on rc.routecontrol_id = ds.routecontrol_id " +
                "        where rc.routecontrol_id = ? " +
                "        group by wi.wearerinventory_id, ds.customer_link_id, rc.drivingdate) merge_query on (wah.wearerinventory_id = merge_query.wahWearerInventoryID and wah.customer_id = merge_query.wahCustomerLinkID and wah.deliverydate = merge_query.wahDeliveryDate) " +
                "when matched then " +
                "  update " +
                "     set wah.quantityout   = merge_query.wahQtyOut, " +
                "         wah.systemuser_id = ?, " +
                "         wah.timestamp     = ? " +
                "when not matched then " +
                "  insert " +
                "    (WearerAccountabilityHist_ID, " +
                "     WearerInventory_ID, " +
                "     DeliveryDate, " +
                "     QuantityIn, " +
                "     QuantityOut, " +
                "     Customer_ID, " +
                "     SystemUser_ID, " +
                "     TimeStamp) " +
                "  values " +
                "    (SEQ_WEARERACCOUNTABILITYHIST.nextval, " +
                "     merge_query.wahWearerInventoryID, " +
                "     merge_query.wahDeliveryDate, " +
                "     merge_query.wahQtyIn, " +
                "     merge_query.wahQtyOut, " +
                "     merge_query.wahCustomerLinkID, " +
                "     ?, " +
                "     ?) ";
            stmt = con.prepareStatement(sqlStatement);
            // Placeholders in order: 1 route control, 2 and 3 user and time for the update branch,
            // 4 and 5 the same for the insert branch.
            int index = 1;
            stmt.setLong(index++, routeControlID);
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            long rows = stmt.executeUpdate();
            logger.debug("fillWearerAccountabilityQtyOutForRouteControlID - rows updated = " + rows);
        } catch (Exception e) {
            // As with the QtyIn merge, failures are logged and swallowed and the method returns
            // without signalling the caller.
            ExceptionHandlerServer.handleWithLogOnly(e, "fillWearerAccountabilityQtyOutForRouteControlID: " + e.getMessage());
            return;
        } finally {
            DbUtils.close(stmt);
        }
    }

}
