package obvatia.dal.pwb;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ResidentialDeliveryNoteLineWeight;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote> implements IPDClientDeliveryNote {

    /**
     * Links the client delivery notes of one batch, customer, distribution point, delivery point
     * and business units to the packing note pnID. Errors go to ExceptionHandlerServer and are not
     * rethrown here.
     */
    @Override
    public void setPackingNoteForClientDeliveryNotes(long pnID, long batchID, long customerID, long distributionID,
                                                     long deliveryID, long processBuID, long internalBuID, int presortNr) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        // The packing note status looked up with code "30" is used below to exclude notes whose
        // packing note already has that status.
        long statusPNProcessed = AppServer.getInstance().getStatusID("PN",
                "30", getSession().getLocale());

        try {
            // The distribution and delivery point come from the resident's department room when
            // the client is a resident, otherwise from the private person's own distribution
            // point; nvl takes whichever path matched.
            sqlStatement = new StringBuilder("update clientdeliverynote ")
                    .append("   set packingnote_id = ?,")
                    .append("       systemuser_id = ?,")
                    .append("       timestamp = ? ")
                    .append(" where clientdeliverynote_id in")
                    .append("       (select cdn.clientdeliverynote_id ")
                    .append("          from clientdeliverynote cdn ")
                    .append("         left outer join packingnote pn\n" +
                            "            on cdn.packingnote_id = pn.packingnote_id, ")
                    .append("         client c ")
                    .append("          left outer join(clientresident cr ")
                    .append("          join(departmentroom dr ")
                    .append("          join distributionpoint dp1 ")
                    .append("            on dr.distributionpoint_id = dp1.distributionpoint_id) on cr.departmentroom_id = dr.departmentroom_id) on c.client_id = cr.client_id ")
                    .append("          left outer join(clientprivateperson cpp ")
                    .append("          join distributionpoint dp2 ")
                    .append("            on cpp.distributionpoint_id = dp2.distributionpoint_id) on c.client_id = cpp.client_id ")
                    .append("         where cdn.client_link_id = c.client_id ")
                    .append("           and cdn.batch_id = ? ")
                    .append("           and cdn.customer_link_id = ? ")
                    .append("           and nvl(dp1.distributionpoint_id, dp2.distributionpoint_id) = ? ")
                    .append("           and nvl(dp1.deliverypoint_id, dp2.deliverypoint_id) = ? ")
                    .append("           and cdn.processbusinessunit_id = ? ")
                    .append(internalBuID > 0 ? "           and cdn.internalprocessingbu_id = ? " : "           and cdn.internalprocessingbu_id is null ")
                    .append("           and (cdn.packingnote_id is null or\n")
                    .append("                (cdn.packingnote_id is not null and pn.status_id <> ?))")
                    .append("           and (nvl((select pb.closed\n")
                    .append("                      from presortbatch pb\n")
                    .append("                     where pb.batch_id = cdn.batch_id\n")
                    .append("                       and pb.presortnumber = cdn.presortnumber), 'Y') = 'Y' ")
                    .append("                 or nvl((select pb.rdncreated ")
                    .append("                          from presortbatch pb ")
                    .append("                         where pb.batch_id = cdn.batch_id ")
                    .append("                          and pb.presortnumber = cdn.presortnumber), 1) = 1 ")
                    .append("                 or cdn.presortnumber = ?)) ").toString();

            // Placeholders are bound strictly left to right, so each bind below must follow the
            // order of the "?" marks in the statement: the SET values first, then the WHERE
            // filters, then the status and the presort number.
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, pnID);
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, timestamp);
            stmt.setLong(idx++, batchID);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, distributionID);
            stmt.setLong(idx++, deliveryID);
            stmt.setLong(idx++, processBuID);
            // The internal business unit is bound only when it is positive, matching the optional
            // "= ?" in the statement; when it is zero or negative the statement tests for null
            // instead and has no placeholder, so binding here would shift every later index by
            // one.
            if (internalBuID > 0) {
                stmt.setLong(idx++, internalBuID);
            }
            // Notes already linked to a packing note in this status are left alone; notes with no
            // packing note, or one in any other status, are relinked to pnID.
            stmt.setLong(idx++, statusPNProcessed);
            // A note passes the presort filter when its presort batch is closed, when its delivery
            // notes were created, when no presortbatch row matches (both lookups fall back to 'Y'
            // and 1), or when it carries this presort number.
            stmt.setInt(idx++, presortNr);
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Uses the same selection of client delivery notes as setPackingNoteForClientDeliveryNotes,
     * but sets the delivery date and route data instead of the packing note.
     */
    @Override
    public void setDeliveryDateAndRouteInfoForClientDeliveryNotes(java.sql.Date deliveryDate, long routeID,
                                                                  int stopnumber, long rcID, long stopID, long batchID,
                                                                  long customerID, long distributionID, long deliveryID,
                                                                  long processBuID, long internalBuID, int presortNr)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        long statusPNProcessed = AppServer.getInstance().getStatusID("PN",
                "30", getSession().getLocale());
        try {
            sqlStatement = new StringBuilder("update clientdeliverynote ")
                    .append("   set deliverydate  	= ?,")
                    .append("       route_id      	= ?,")
                    .append("       stopnumber    	= ?,")
                    .append("       routecontrol_id = ?,")
                    .append("       stop_id    			= ?,")
                    .append("       systemuser_id 	= ?,")
                    .append("       timestamp     	= ? ")
                    .append(" where clientdeliverynote_id in")
                    .append("       (select cdn.clientdeliverynote_id ")
                    .append("          from clientdeliverynote cdn ")
                    .append("         left outer join packingnote pn\n" +
                            "            on cdn.packingnote_id = pn.packingnote_id, ")
                    .append("         client c ")
                    .append("          left outer join(clientresident cr ")
                    .append("          join(departmentroom dr ")
                    .append("          join distributionpoint dp1 ")
                    .append("            on dr.distributionpoint_id = dp1.distributionpoint_id) on cr.departmentroom_id = dr.departmentroom_id) on c.client_id = cr.client_id ")
                    .append("          left outer join(clientprivateperson cpp ")
                    .append("          join distributionpoint dp2 ")
                    .append("            on cpp.distributionpoint_id = dp2.distributionpoint_id) on c.client_id = cpp.client_id ")
                    .append("         where cdn.client_link_id = c.client_id ")
                    .append("           and cdn.batch_id = ? ")
                    .append("           and cdn.customer_link_id = ? ")
                    .append("           and nvl(dp1.distributionpoint_id, dp2.distributionpoint_id) = ? ")
                    .append("           and nvl(dp1.deliverypoint_id, dp2.deliverypoint_id) = ? ")
                    .append("           and cdn.processbusinessunit_id = ? ")
                    .append(internalBuID > 0 ? "           and cdn.internalprocessingbu_id = ? " : "           and cdn.internalprocessingbu_id is null ")
                    .append("           and (cdn.packingnote_id is null or\n")
                    .append("                (cdn.packingnote_id is not null and pn.status_id <> ?))")
                    .append("           and (nvl((select pb.closed ")
                    .append("                  from presortbatch pb ")
                    .append("                 where pb.batch_id = cdn.batch_id ")
                    .append("                   and pb.presortnumber = cdn.presortnumber), 'Y') = 'Y' ")
                    .append("                or nvl((select pb.rdncreated ")
                    .append("                  from presortbatch pb ")
                    .append("                 where pb.batch_id = cdn.batch_id ")
                    .append("                   and pb.presortnumber = cdn.presortnumber), 1) = 1 ")
                    .append("                or cdn.presortnumber = ?)) ")
                    .toString();

            // The seven SET values are bound first, then the filters in the same order as in
            // setPackingNoteForClientDeliveryNotes, including the optional internal business unit
            // placeholder.
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setDate(idx++, deliveryDate);
            // A route, stop number, route control or stop that is zero or negative is stored as
            // NULL, which clears any earlier value on the matching notes.
            if (routeID > 0) {
                stmt.setLong(idx++, routeID);
            } else {
                stmt.setNull(idx++, Types.NUMERIC);
            }
            if (stopnumber > 0) {
                stmt.setInt(idx++, stopnumber);
            } else {
                stmt.setNull(idx++, Types.NUMERIC);
            }
            if (rcID > 0) {
                stmt.setLong(idx++, rcID);
            } else {
                stmt.setNull(idx++, Types.NUMERIC);
            }
            if (stopID > 0) {
                stmt.setLong(idx++, stopID);
            } else {
                stmt.setNull(idx++, Types.NUMERIC);
            }
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, timestamp);
            stmt.setLong(idx++, batchID);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, distributionID);
            stmt.setLong(idx++, deliveryID);
            stmt.setLong(idx++, processBuID);
            // Bound only when positive, so the count of placeholders matches the statement built
            // above.
            if (internalBuID > 0) {
                stmt.setLong(idx++, internalBuID);
            }
            stmt.setLong(idx++, statusPNProcessed);
            stmt.setInt(idx++, presortNr);
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }

    }

    /**
     * Sets the delivery date of the packing note that is linked to the given client delivery note.
     */
    @Override
    public void syncDeliveryDateWithResidentialDeliveryNote(long clientDeliveryNoteId, Date newDeliveryDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;

        try {
            // If the client delivery note has no packing note, the subquery yields null and no
            // packing note row is updated.
            sqlStatement = "UPDATE packingnote n \n" +
                    "SET n.deliverydate = ?, n.systemuser_id = ?, n.timestamp = ? \n" +
                    "WHERE n.packingnote_id = (SELECT cdn.packingnote_id FROM clientdeliverynote cdn \n" +
                    "                          WHERE cdn.clientdeliverynote_id = ?) ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setDate(idx++, newDeliveryDate);
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, clientDeliveryNoteId);
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Returns one entry per packing note that is linked to a client delivery note of the batch.
     * Each note carries only its id, its number and its customer, reached through empty
     * distribution point and department objects. Returns null on error and an empty list when
     * nothing matches.
     */
    @Override
    public java.util.ArrayList<PackingNote> getResidentialDeliveryNotesForBatch(long batchID, int presortNumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        java.util.ArrayList<PackingNote> rdns = new java.util.ArrayList<PackingNote>();
        String sqlStatement = null;

        try {
            sqlStatement = new StringBuilder("select distinct pn.packingnote_id, pn.notenumber, cdn.customer_link_id\n")
                    .append("  from clientdeliverynote cdn, \n")
                    .append("       packingnote pn\n")
                    .append(" where cdn.batch_id = ?\n")
                    .append(presortNumber > 0 ? "   and cdn.presortnumber = ?\n" : "")
                    .append("   and cdn.packingnote_id = pn.packingnote_id").toString();

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, batchID);
            if (presortNumber > 0) {
                stmt.setInt(index++, presortNumber);
            }
            rs = stmt.executeQuery();

            PackingNote pn = null;
            while (rs.next()) {
                pn = new PackingNote(rs.getLong(1));
                pn.setNoteNumber(rs.getLong(2));
                pn.setDistributionPoint(new DistributionPoint());
                pn.getDistributionPoint().setDepartment(new Department());
                pn.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(3)));
                rdns.add(pn);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return rdns;
    }

    /**
     * Sets the delivery date and route data on a single client delivery note. Ids that are zero or
     * negative are written as NULL, as in the batch variant.
     */
    @Override
    public void updateDelDateAndRouteInfo(long cdnID, Date delDate, long routeID, int stopNumber, long rcID, long stopID)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            sqlStatement = "update CLIENTDELIVERYNOTE " +
                    "   set DELIVERYDATE  	= ?," +
                    "       ROUTE_ID      	= ?," +
                    "       STOPNUMBER    	= ?," +
                    "       ROUTECONTROL_ID = ?," +
                    "       STOP_ID    			= ?," +
                    "       SYSTEMUSER_ID 	= ?," +
                    "       TIMESTAMP     	= ? " +
                    " where CLIENTDELIVERYNOTE_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setDate(idx++, delDate);
            if (routeID > 0) {
                stmt.setLong(idx++, routeID);
            } else {
                stmt.setNull(idx++, Types.NUMERIC);
            }
            if (stopNumber > 0) {
                stmt.setInt(idx++, stopNumber);
            } else {
                stmt.setNull(idx++, Types.NUMERIC);
            }
            if (rcID > 0) {
                stmt.setLong(idx++, rcID);
            } else {
                stmt.setNull(idx++, Types.NUMERIC);
            }
            if (stopID > 0) {
                stmt.setLong(idx++, stopID);
            } else {
                stmt.setNull(idx++, Types.NUMERIC);
            }
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, cdnID);
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }

    }

    /**
     * A presort number of -1 closes the whole batch.
     */
    @Override
    public void updateClosingDate(long batch_id) throws ServerArchipelException {
        updateClosingDate(batch_id, -1);
    }

    @Override
    public void updateClosingDate(long batch_id, long presortNumber) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;

        try {
            // Only notes without a closing date are stamped, so calling this again keeps the first
            // closing time and counts only the newly closed notes in the log line.
            sqlStatement = "update clientdeliverynote cdn\n" +
                    "   set cdn.closingdate = ?\n" +
                    " where cdn.batch_id = ?\n" +
                    "   and cdn.closingdate is null";

            // The clause is appended only for a positive presort number, and the bind below is
            // guarded by the same test.
            if (presortNumber > 0) {
                sqlStatement += " and cdn.presortnumber = ?";
            }

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, batch_id);
            if (presortNumber > 0) {
                stmt.setLong(idx++, presortNumber);
            }
            int numberOfUpdates = stmt.executeUpdate();
            if (numberOfUpdates > 0) {
                ExceptionHandlerServer.addToLogOnly("A number of " + numberOfUpdates + " client delivery notes have been updated for closing date!");
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Moves the client delivery notes of a stop to a new stop, route control, stop number and route;
     * the delivery date is also set when one is given.
     **/
    @Override
    public void updateClientDeliveryNotesForMoveStop(long cancStopID, long newStopID, RouteControl newRC, int newStopnumber, Date newDate)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;

        try {
            // Every client delivery note on the cancelled stop moves to the new stop, with route
            // control, stop number and route taken from newRC. newRC and its route must not be
            // null, since their ids are read here.
            sqlStatement = "update clientdeliverynote set " +
                    "stop_id = ?, routecontrol_id = ?, stopnumber = ?, route_id = ?, " +
                    "systemuser_id = ?, timestamp = ? ";
            // When newDate is null the delivery date column is left unchanged, and the date
            // placeholder is left out as well as its bind.
            if (newDate != null)
                sqlStatement += ", deliverydate = ? ";
            sqlStatement += "where " +
                    "stop_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, newStopID);
            stmt.setLong(idx++, newRC.getID());
            stmt.setLong(idx++, newStopnumber);
            stmt.setLong(idx++, newRC.getRoute().getID());
            // The user id comes from the session profile here, while the other updates use
            // getSysUserID().
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            if (newDate != null)
                stmt.setDate(idx++, newDate);
            stmt.setLong(idx++, cancStopID);
            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Cancels a single stop by passing it on to the list variant.
     **/
    @Override
    public void updateClientDeliveryNotesForCancelStop(long cancStopID)
            throws ServerArchipelException {
        // Wraps the id in a Stop so that all stops are cancelled through a single list-based path.
        ArrayList stopList = new ArrayList();
        stopList.add(new Stop(cancStopID));
        updateClientDeliveryNotesForCancelStop(stopList);
    }

    /**
     * Sums gross and tare weight of the batch's weighed client delivery notes that are not yet in
     * a packing note with the excluded status. There is one row per customer, department,
     * distribution point, delivery point, business units and weighing category. Returns null when
     * no rows match or when an error occurs, never an empty list.
     */
    @Override
    public java.util.ArrayList<ResidentialDeliveryNoteLineWeight> getClientDelNoteWeightLinesNotCompletedPN(long batchID, int presortNumber) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        java.util.ArrayList<ResidentialDeliveryNoteLineWeight> list = null;
        String sqlStatement = null;
        long statusPNProcessed = AppServer.getInstance().getStatusID("PN",
                "30", getSession().getLocale());

        try {
            // Columns that are not grouped, such as invoice business unit, weight decimals and
            // weighing timestamp, use max so that each group yields a single value.
            sqlStatement = new StringBuilder("select cdn.customer_link_id, ")
                    .append("       nvl(dr.distributionpoint_id, cpp.distributionpoint_id), ")
                    .append("       nvl(dp1.deliverypoint_id, dp2.deliverypoint_id), ")
                    .append("       cdn.processbusinessunit_id, ")
                    .append("       cdn.internalprocessingbu_id, ")
                    .append("       max(cdn.invoicebusinessunit_id), ")
                    .append("       cdn.weighingcategory_link_id, ")
                    .append("       sum(cdn.grossweight), ")
                    .append("       sum(cdn.tareweight), ")
                    .append("       max(cdn.weightdecimals), ")
                    .append("       max(cdn.weighingtimestamp) ")
                    .append("  from clientdeliverynote cdn ")
                    .append("  left outer join packingnote pn ")
                    .append("    on cdn.packingnote_id = pn.packingnote_id, ")
                    .append(" client c ")
                    .append("  left outer join(clientresident cr ")
                    .append("  join(departmentroom dr ")
                    .append("  join(distributionpoint dp1 ")
                    .append("  join department d1 ")
                    .append("    on dp1.department_id = d1.department_id) ")
                    .append("on dr.distributionpoint_id = dp1.distributionpoint_id) on cr.departmentroom_id = dr.departmentroom_id) on c.client_id = cr.client_id ")
                    .append("  left outer join(clientprivateperson cpp ")
                    .append("  join(distributionpoint dp2 ")
                    .append("  join department d2 ")
                    .append("    on dp2.department_id = d2.department_id) ")
                    .append("on cpp.distributionpoint_id = dp2.distributionpoint_id) on c.client_id = cpp.client_id ")
                    .append(" where cdn.client_link_id = c.client_id ")
                    .append("   and cdn.batch_id = ? ")
                    .append("   and (cdn.packingnote_id is null or ")
                    .append("        (cdn.packingnote_id is not null and pn.status_id <> ?)) ")
                    .append("   and cdn.weighingcategory_link_id is not null ")
                    .append("   and (nvl((select pb.closed ")
                    .append("          from presortbatch pb ")
                    .append("         where pb.batch_id = cdn.batch_id ")
                    .append("           and pb.presortnumber = cdn.presortnumber), 'Y') = 'Y' ")
                    .append("        or nvl((select pb.rdncreated ")
                    .append("          from presortbatch pb ")
                    .append("         where pb.batch_id = cdn.batch_id ")
                    .append("           and pb.presortnumber = cdn.presortnumber), 1) = 1 ")
                    .append("        or cdn.presortnumber = ?) ")
                    .append(" group by cdn.customer_link_id, ")
                    .append("          nvl(d1.department_id, d2.department_id), ")
                    .append("          nvl(dr.distributionpoint_id, cpp.distributionpoint_id), ")
                    .append("          nvl(dp1.deliverypoint_id, dp2.deliverypoint_id), ")
                    .append("          nvl(dp1.remarkonpackingnote, dp2.remarkonpackingnote), ")
                    .append("          nvl(dp2.remarkondeliverynote, dp2.remarkondeliverynote), ")
                    .append("          nvl(d1.occupancy, d2.occupancy), ")
                    .append("          cdn.processbusinessunit_id, ")
                    .append("          cdn.internalprocessingbu_id, ")
                    .append("          cdn.weighingcategory_link_id ")
                    .append(" order by cdn.customer_link_id, ")
                    .append("          nvl(d1.department_id, d2.department_id), ")
                    .append("          nvl(dr.distributionpoint_id, cpp.distributionpoint_id), ")
                    .append("          nvl(dp1.deliverypoint_id, dp2.deliverypoint_id), ")
                    .append("          cdn.processbusinessunit_id, ")
                    .append("          cdn.internalprocessingbu_id, ")
                    .append("          cdn.weighingcategory_link_id").toString();

            stmt = con.prepareStatement(sqlStatement);

            // The presort number is always bound here. With zero or less, only notes whose presort
            // batch is closed, has rdncreated = 1, or has no presortbatch row are included.
            stmt.setLong(1, batchID);
            stmt.setLong(2, statusPNProcessed);
            stmt.setInt(3, presortNumber);
            rs = stmt.executeQuery();

            while (rs.next()) {
                if (list == null)
                    list = new java.util.ArrayList<ResidentialDeliveryNoteLineWeight>();
                int index = 1;
                ResidentialDeliveryNoteLineWeight rdnw = new ResidentialDeliveryNoteLineWeight();
                rdnw.setCustomer(new Customer(rs.getLong(index++)));
                rdnw.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
                rdnw.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
                rdnw.setProcessBU(new BusinessUnit(rs.getLong(index++)));
                // A null internal business unit comes back from getLong as 0, so the BusinessUnit
                // is built with id 0 and not left null.
                rdnw.setInternalBU(new BusinessUnit(rs.getLong(index++)));
                rdnw.setInvoiceBU(new BusinessUnit(rs.getLong(index++)));
                rdnw.setWeighingCategory(new WeighingCategory(rs.getLong(index++)));
                rdnw.setGrossWeight(rs.getDouble(index++));
                rdnw.setTareWeight(rs.getDouble(index++));
                rdnw.setWeightDecimals(rs.getInt(index++));
                rdnw.setWeighingtimestamp(rs.getTimestamp(index++));
                list.add(rdnw);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }
}
