package obvatia.dal.billing;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.DistrictPlant;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.CGPSortBox;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.billing.DTORouteInfoCGP;
import obvatia.dto.billing.DTOStopDetailsCGP;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl {

    // links packing notes without a stop to the matching stops of the given route control
    private void updateNotConnectedNotes(long routeControlId, boolean fixedDeliveryPoint) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        PreparedStatement stmtUpdate = null;
        ResultSet rs = null;
        try {
            con = Transaction.getConnection();
            String sqlStatement = "SELECT rc.drivingdate, rc.originaldrivingdate, rc.route_id, rc.plant_id \n" +
                    "       , s.stop_id, s.stopnumber, s.customer_link_id, s.deliverypoint_id \n" +
                    "FROM stop s, routecontrol rc \n" +
                    "WHERE s.routecontrol_id = rc.routecontrol_id \n" +
                    "      AND s.Status <> ? \n" +
                    "      AND s.Status <> ? \n" +
                    "      AND rc.routecontrol_id = ? \n" +
                    (fixedDeliveryPoint ? "      AND s.deliverypoint_id is NOT NULL " : "      AND s.deliverypoint_id is NULL ");
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            // Stops in status 1 or 2 are excluded, so notes are only linked to stops in other
            // statuses.
            stmt.setInt(idx++, 1);
            stmt.setInt(idx++, 2);
            stmt.setLong(idx++, routeControlId);

            String sqlStatementUpdate = "UPDATE packingnote a \n" +
                    "SET a.stop_id = ?, a.stopnumber = ?, a.routecontrol_id = ?, a.systemuser_id = ?, a.timestamp = ? \n" +
                    "WHERE a.packingnote_id IN \n" +
                    "      (SELECT pn.packingnote_id FROM packingnote pn, distributionpoint dp, department d, businessunit b \n" +
                    "       WHERE pn.stop_id IS NULL \n" +
                    "             AND pn.distributionpoint_id = dp.distributionpoint_id \n" +
                    "             AND dp.department_id = d.department_id \n" +
                    "             AND pn.processbusinessunit_id = b.businessunit_id \n" +
                    "             AND pn.route_id = ? \n" +
                    "             AND (pn.deliverydate = ? OR pn.deliverydate = ?) \n" +
                    "             AND d.customer_id = ? \n" +
                    "             AND b.plant_id = ? \n" +
                    (fixedDeliveryPoint ? "             AND pn.deliverypoint_id = ? \n" : "") +
                    "       ) ";
            stmtUpdate = con.prepareStatement(sqlStatementUpdate);

            Stop s = null;
            RouteControl rc = null;
            // One timestamp is shared by every note updated in this call.
            Timestamp sysDateTime = new Timestamp(System.currentTimeMillis());
            rs = stmt.executeQuery();

            while (rs.next()) {
                idx = 1;
                // The route control columns are the same on every row, so they are read only from
                // the first row.
                if (rc == null) {
                    rc = new RouteControl(routeControlId);
                    rc.setDrivingDate(rs.getDate(idx++));
                    rc.setOriginalDrivingDate(rs.getDate(idx++));
                    rc.setRoute(new Route(rs.getLong(idx++)));
                    rc.setPlant(new Plant(rs.getLong(idx++)));
                } else {
                    // The select list always returns the four route control columns first, so on
                    // later rows the cursor index skips them to reach the stop columns at position
                    // 5.
                    idx += 4; // route control columns were already read
                }

                s = new Stop(rs.getLong(idx++));
                s.setStopNumber(rs.getInt(idx++));
                s.setCustomer(new Customer(rs.getLong(idx++)));
                long dipId = rs.getLong(idx++);
                if (rs.wasNull()) {
                    s.setDeliveryPoint(null);
                } else {
                    s.setDeliveryPoint(new DeliveryPoint(dipId));
                }
                s.setRouteControl(rc);

                stmtUpdate.clearParameters();
                idx = 1;
                stmtUpdate.setLong(idx++, s.getID());
                stmtUpdate.setInt(idx++, s.getStopNumber());
                stmtUpdate.setLong(idx++, s.getRouteControl().getID());
                stmtUpdate.setLong(idx++, getSysUserID());
                stmtUpdate.setTimestamp(idx++, sysDateTime);
                stmtUpdate.setLong(idx++, s.getRouteControl().getRoute().getID());
                stmtUpdate.setDate(idx++, s.getRouteControl().getDrivingDate());
                stmtUpdate.setDate(idx++, s.getRouteControl().getOriginalDrivingDate());
                stmtUpdate.setLong(idx++, s.getCustomer().getID());
                stmtUpdate.setLong(idx++, s.getRouteControl().getPlant().getID());
                if (fixedDeliveryPoint) {
                    // Safe to dereference here because with a fixed delivery point the select only
                    // returned stops whose delivery point is not null.
                    stmtUpdate.setLong(idx++, s.getDeliveryPoint().getID());
                }
                stmtUpdate.executeUpdate();
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
                if (stmtUpdate != null) {
                    stmtUpdate.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    @Override
    public DTORouteInfoCGP getRouteInfoCGPRouteCollection(long routeControlID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DTORouteInfoCGP dto = null;
        try {
            con = Transaction.getConnection();
            String sqlStatement = "SELECT rc.route_id, rc.drivingdate \n" +
                    "       , (SELECT COUNT(b.cgpbatch_id) FROM cgpbatch b, cgpbatchcontents c \n" +
                    "          WHERE b.cgpbatch_id = c.cgpbatch_id \n" +
                    "                AND b.status <> ? \n" +
                    "                AND c.route_id = rc.route_id \n" +
                    "                AND c.deliverydate = rc.drivingdate) notPackedBaches \n" +
                    "       , (SELECT COUNT(b.cgpbatch_id) FROM cgpbatch b, cgpbatchcontents c \n" +
                    "          WHERE b.cgpbatch_id = c.cgpbatch_id \n" +
                    "                AND c.route_id = rc.route_id \n" +
                    "                AND c.deliverydate = rc.drivingdate) totalBatches \n" +
                    "       , (SELECT COUNT(pn.packingnote_id) FROM packingnote pn \n" +
                    "          WHERE pn.routecontrol_id = rc.routecontrol_id AND pn.store = 'Y') storagePackingNotes \n" +
                    "FROM routecontrol rc \n" +
                    "WHERE rc.routecontrol_id = ?";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            // Batches in status 3 are excluded from the not-packed count; the total count includes
            // them.
            stmt.setInt(idx++, 3);

            stmt.setLong(idx++, routeControlID);

            rs = stmt.executeQuery();

            int notPackedBatches = 0;
            int toalBatches = 0;
            int packedBatches = 0;
            double percentageComplete = 0.0d;

            if (rs.next()) {
                dto = new DTORouteInfoCGP(routeControlID);
                idx = 1;
                // build balance
                notPackedBatches = rs.getInt(idx++);
                toalBatches = rs.getInt(idx++);
                packedBatches = toalBatches - notPackedBatches;
                // Percentage of packed batches rounded to two decimals, guarded so a route with no
                // batches reports 0 instead of dividing by zero. For example 8 total with 2 not
                // packed gives 75.0.
                percentageComplete = 0 == toalBatches ? 0 : ABSUtil.round(100.0 * packedBatches / toalBatches, 2);
                dto.setNoOfBatchesNotPacked(notPackedBatches);
                dto.setPercentageComplete(percentageComplete);
                // store packing notes
                dto.setNoOfPackingNotesFromStorage(rs.getInt(idx++));
            } else {
                // No route control row for this id means no DTO; the stop query is never run.
                return null;
            }
            rs.close();
            stmt.close();

            boolean shouldCaclulcateCounts = false;

            sqlStatement = "SELECT s.stop_id, s.stopnumber \n" +
                    "       , s.customer_link_id, c.customernumber, c.name, c.cgpseal, c.cgpcontainer, a.city \n" +
                    "       , pn.packingnote_id, pn.notenumber, pn.origin, pn.store, pn.cgpworkstation_id, w.description \n" +
                    "       , (SELECT COUNT(ui.uniqueitem_id) \n" +
                    "          FROM uniqueitem ui, stay sy, uniqueitemnonpool uinp, weareremployment we, wearer w \n" +
                    "          WHERE ui.uniqueitem_id = uinp.uniqueitem_id \n" +
                    "                AND uinp.weareremployment_id = we.weareremployment_id \n" +
                    "                AND we.wearer_id = w.wearer_id \n" +
                    "                AND w.customer_id = s.customer_link_id \n" +
                    "                AND ui.stay_id = sy.stay_id \n" +
                    "                AND sy.staynr IN (?, ?, ?, ?) \n" +
                    "         ) noOfMancos \n" +
                    "       , (SELECT SUM(pnl.deliveredamount) FROM packingnoteline pnl \n" +
                    "          WHERE pnl.packingnote_id = pn.packingnote_id \n" +
                    "       ) noOfItems \n" +
                    "       , (SELECT COUNT(bac.customer_link_id) FROM cgpbatch ba, cgpbatchcontents bac \n" +
                    "          WHERE ba.cgpbatch_id = bac.cgpbatch_id \n" +
                    "                AND ba.status <> ? \n" +
                    "                AND bac.route_id = rc.route_id \n" +
                    "                AND bac.deliverydate = rc.drivingdate \n" +
                    "                AND bac.customer_link_id = s.customer_link_id) \n" +
                    "FROM stop s \n" +
                    "     LEFT OUTER JOIN packingnote pn ON pn.stop_id = s.stop_id \n" +
                    "     LEFT OUTER JOIN workstation w ON w.workstation_id = pn.cgpworkstation_id \n" +
                    "     , customer c, address a \n" +
                    "     , routecontrol rc \n" +
                    "WHERE s.routecontrol_id = rc.routecontrol_id \n" +
                    "      AND rc.routecontrol_id = ? \n" +
                    "      AND c.customer_id = s.customer_link_id \n" +
                    "      AND a.address_id = c.visitaddress_id \n" +
                    "ORDER BY s.stopnumber DESC, c.customernumber ";

            stmt = con.prepareStatement(sqlStatement);

            idx = 1;

            // stay numbers used to count the mancos
            stmt.setInt(idx++, 10);
            stmt.setInt(idx++, 31);
            stmt.setInt(idx++, 32);
            stmt.setInt(idx++, 33);
            // Status value for the batch contents subquery; batches in status 3 are excluded as in
            // the first query.
            stmt.setInt(idx++, 3);

            stmt.setLong(idx++, routeControlID);

            ArrayList<DTOStopDetailsCGP> stops = new ArrayList<>();
            DTOStopDetailsCGP s = null;
            boolean fromStorage = false;
            byte cgpSeal = 0, cgpContainer = 0;
            int status; // 1 FROM STORAGE, 2 SEALED, 3 CONTAINER, 4 OTHERWISE, 5 assigned to batches, but no packing note exists, 6 PACKING NOTE NOT FROM STORAGE
            int noOfBatchContents = 0;
            rs = stmt.executeQuery();

            while (rs.next()) {
                idx = 1;
                s = new DTOStopDetailsCGP(rs.getLong(idx++));
                s.setStopNumber(rs.getInt(idx++));
                s.setCustomerId(rs.getLong(idx++));
                s.setCustomerNumber(rs.getLong(idx++));
                s.setCustomerName(rs.getString(idx++));
                cgpSeal = rs.getByte(idx++);
                cgpContainer = rs.getByte(idx++);
                s.setCity(rs.getString(idx++));

                fromStorage = false;
                s.setPnId(rs.getLong(idx++));

                if (!rs.wasNull()) {
                    shouldCaclulcateCounts = true;   // will make the second call to calculate counts
                    s.setPnNumber(rs.getLong(idx++));
                    s.setPnOrigin(rs.getInt(idx++));
                    fromStorage = "Y".equalsIgnoreCase(rs.getString(idx++));
                    s.setPnCgpWorkstationId(rs.getLong(idx++));
                    s.setPnCgpWorkstationDescription(rs.getString(idx++));

                } else {
                    s.setPnId(0L);
                    // Five more packing note columns follow the id (number, origin, store,
                    // workstation id, description); skipping them keeps the index aligned with the
                    // mancos count column.
                    idx += 5; // skip the remaining packing note columns
                }

                s.setCgpManco(rs.getInt(idx++));
                s.setPnTotalDeliveredAmount(rs.getInt(idx++));
                noOfBatchContents = rs.getInt(idx++);
                // Guards against a null count; the value 0 is also what getInt returns on null.
                if (rs.wasNull()) {
                    noOfBatchContents = 0;
                }

                status = -1;
                if (fromStorage) status = 1;
                if (-1 == status && 1 == cgpSeal) status = 2;
                if (-1 == status && 1 == cgpContainer) status = 3;
                // A stop with no packing note (id 0 after the null check) but with open batch
                // contents for its customer gets status 5; the order of these checks decides
                // priority, so storage beats seal, seal beats container, and so on.
                if (-1 == status && 0 >= s.getPnId() && 0<noOfBatchContents) status = 5;
                if (-1 == status && 0 < s.getPnId() && !fromStorage) status = 6;
                if (-1 == status) status = 4;

                s.setCgpStatus(status);
                stops.add(s);

            }

            // The per-note count query only runs when at least one stop had a packing note;
            // otherwise every stop keeps its default count.
            if (shouldCaclulcateCounts) {
                rs.close();
                stmt.close();

                sqlStatement = "SELECT SUM(PNL.VARIATIONAMOUNT), \n" +
                        "       SUM(PNL.DELIVEREDAMOUNT), \n" +
                        "       (SELECT SUM(CNL.DELIVEREDAMOUNT) \n" +
                        "        FROM PACKINGNOTE CN, PACKINGNOTELINE CNL \n" +
                        "        WHERE CN.ORIGIN = ? \n" +
                        "              AND CN.CORRECTIONFORNOTE_ID = PNL.PACKINGNOTE_ID \n" +
                        "              AND CN.PACKINGNOTE_ID = CNL.PACKINGNOTE_ID \n" +
                        "              AND CNL.PRODUCT_ID = PNL.PRODUCT_ID \n" +
                        "              AND CNL.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID \n" +
                        "              AND CNL.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID) \n" +
                        "FROM PACKINGNOTELINE PNL \n" +
                        "WHERE PNL.PACKINGNOTE_ID = ? \n" +
                        "      AND PNL.VARIATIONAMOUNT > PNL.DELIVEREDAMOUNT \n" +
                        "GROUP BY PNL.PACKINGNOTE_ID, PNL.PRODUCT_ID, PNL.SIZEDEFINITION_ID, PNL.FINISHINGMETHOD_ID \n";

                stmt = con.prepareStatement(sqlStatement);

                int cgpCount;
                for (DTOStopDetailsCGP stop : stops) {
                    // Stops without a packing note were given id 0 in the loop above and have no
                    // lines to count, so they keep the default count.
                    if (0 >= stop.getPnId()) {
                        continue;
                    }
                    stmt.clearParameters();
                    idx = 1;

                    stmt.setInt(idx++, 3);

                    stmt.setLong(idx++, stop.getPnId());

                    cgpCount = 0;
                    rs = stmt.executeQuery();
                    while (rs.next()) {
                        // Each group row is one product, size and finishing line where the
                        // variation amount exceeds the delivered amount; the count adds variation
                        // minus delivered minus what correction notes already delivered. For
                        // example 10 - 6 - 3 adds 1. A null correction sum reads as 0.
                        cgpCount = cgpCount + rs.getInt(1) - rs.getInt(2) - rs.getInt(3); // NO OF ITEMS = SUM(PNL.VARIATIONAMOUNT) - SUM(PNL.DELIVEREDAMOUNT) - subquery
                    }

                    stop.setCgpCount(cgpCount);
                    rs.close();
                }
            }

            dto.setStops(stops);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }

        return dto;

    }

    @Override
    public ArrayList<RouteControl> getAllRoutesForCgpRouteCollection(SelectionCriteria sc) throws ServerArchipelException {
        ArrayList<RouteControl> ret = null;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // At least one condition is required, since the WHERE clause is always extended with "
            // AND " followed by the generated conditions.
            if (sc == null || sc.getConditions() == null || sc.getConditions().size() == 0) {
                throw new IllegalArgumentException("Method should be called with at least on selection!!!");
            }

            con = Transaction.getConnection();

            String sqlStatement = "SELECT A.ROUTECONTROL_ID, A.DRIVINGDATE \n" +
                    "       , ROUTE.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION \n" +
                    "       , ROUTE.DISTRICT_ID, D.CODE, D.DESCRIPTION \n" +
                    "       , A.COLLECTWORKSTATION_ID, W.CODE, W.DESCRIPTION \n" +
                    "FROM ROUTECONTROL A JOIN WORKSTATION W ON W.WORKSTATION_ID = A.COLLECTWORKSTATION_ID \n" +
                    "     , ROUTE, DISTRICT D \n" +
                    "WHERE A.ROUTE_ID = ROUTE.ROUTE_ID \n" +
                    "      AND ROUTE.DISTRICT_ID = D.DISTRICT_ID \n";

            sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(getSQLWhere(sc)).toString());
            sqlStatement = sqlStatement.concat(" ORDER BY ROUTE.ROUTENUMBER ");

            stmt = con.prepareStatement(sqlStatement);

            doBindVariables(stmt, sc);

            rs = stmt.executeQuery();

            int idx = 1;

            RouteControl rc = null;

            ret = new ArrayList<>();
            while (rs.next()) {
                idx = 1;
                rc = new RouteControl(rs.getLong(idx++));
                rc.setDrivingDate(rs.getDate(idx++));
                rc.setRoute(new Route(rs.getLong(idx++)));
                rc.getRoute().setRouteNumber(rs.getInt(idx++));
                rc.getRoute().setDescription(rs.getString(idx++));
                rc.getRoute().setDistrictPlant(new DistrictPlant(rs.getLong(idx++)));
                rc.getRoute().getDistrictPlant().setCode(rs.getString(idx++));
                rc.getRoute().getDistrictPlant().setDescription(rs.getString(idx++));
                rc.setCollectWorkstation(new Workstation(rs.getLong(idx++)));
                rc.getCollectWorkstation().setCode(rs.getString(idx++));
                rc.getCollectWorkstation().setDescription(rs.getString(idx++));
                ret.add(rc);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return ret;
    }

    @Override
    public void updateRoutesControlCollectWorkstation(long districtID, long workstationID, ArrayList routeControls) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = Transaction.getConnection();
            String sqlStatement;

            // one placeholder per route control id, followed by a trailing 0
            StringBuilder rcIDS = new StringBuilder("");
            for (int i = 0; i < routeControls.size(); i++) {
                ABSUtil.concatenateStringsToStringBuilder(rcIDS, new String[]{"?", ","});
            }
            // The trailing 0 closes the comma list produced by the loop, so the IN list stays
            // valid even when routeControls is empty, in which case no row is updated.
            rcIDS.append("0");

            sqlStatement = "update routecontrol rc \n" +
                    "set rc.collectworkstation_id = ?, rc.timestamp = ?, rc.systemuser_id = ? \n" +
                    "where rc.routecontrol_id in (" + rcIDS.toString() + ")";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, workstationID);
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, this.getSession().getSysUserProfile().getID());
            for (int i = 0; i < routeControls.size(); i++) {
                // Route control ids are bound as strings starting after the three SET parameters,
                // so the first id goes to parameter 4.
                stmt.setString(4 + i, String.valueOf(routeControls.get(i)));
            }

            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public String getRouteControlCollectWorkstationForPackingScreenSortBox(CGPSortBox cgpSortBox) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Returns an empty string when no route control matches the route and delivery date; with
        // several matches only the first row's code is used.
        String result = "";
        try {
            String sqlString = " select ws.code\n" +
                    "  from routecontrol rc, workstation ws\n" +
                    " where rc.route_id = ?\n" +
                    "   and rc.drivingdate = ?\n" +
                    "   and rc.collectworkstation_id = ws.workstation_id";
            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, cgpSortBox.getRoute().getID());
            stmt.setDate(2, cgpSortBox.getDeliveryDate());
            rs = stmt.executeQuery();
            if (rs.next())
                result = rs.getString(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
}
