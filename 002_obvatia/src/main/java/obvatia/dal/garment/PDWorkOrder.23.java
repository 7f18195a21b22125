package obvatia.dal.garment;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Database queries for work orders: availability lookups, expected completion and
 * internal shipping date updates, mounting order moves, stop updates and sales note checks.
 */
@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {

	/**
	 * Returns work orders of the session's business unit with availability 0 and deliver-from 2,
	 * excluding the three status codes looked up below and origin 11, that have at least one line
	 * whose product records passive stock. Ordering puts orders sorted by phased delivery flag
	 * first, then needed date, then number.
	 */
	@Override
	public ArrayList getWorkOrdersForAvailability() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		int i;
		WorkOrder wo;
		ArrayList al = new ArrayList();
		try {
			// The status IDs are resolved per locale and concatenated into the SQL as numbers;
			// only the business unit is bound as a parameter.
			long statusIDCancel = AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());
			long statusIDCompleted = AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale());
			long statusIDWaitingForApproval = AppServer.getInstance().getStatusID("WO", "05", getSession().getLocale());
			String sqlStatement =
					new StringBuilder("SELECT  A.WORKORDER_ID, A.WORKORDERNUMBER, A.STATUS_ID, A.BUSINESSUNIT_ID, A.NEEDEDDATE, A.CUSTOMEROWNED, A.BILLTOCUSTOMERRELATED, A.DELIVERFROM, A.ALLOWPHASEDELIVERY, A.CUSTOMER_LINK_ID, A.AVAILABILITY, A.PROCESSINGSTOCKROOM_ID, A.ORIGIN ")
							.append("FROM WORKORDER A ")
							.append("WHERE A.BUSINESSUNIT_ID = ? AND A.AVAILABILITY = 0 AND A.DELIVERFROM = 2 AND A.STATUS_ID NOT IN (").append(statusIDCancel).append(", ").append(statusIDCompleted).append(", ").append(statusIDWaitingForApproval).append(") ")
							.append("AND EXISTS ")
							.append("\t(SELECT C.WORKORDER_ID FROM WORKORDERLINE C, PRODUCT P WHERE C.WORKORDER_ID = A.WORKORDER_ID AND C.PRODUCT_LINK_ID = P.PRODUCT_ID AND P.RECORDPASSIVESTOCK = 'Y') ")
							.append("AND A.ORIGIN <> ").append(11).append(" ")
							.append("ORDER BY A.ALLOWPHASEDELIVERY, A.NEEDEDDATE, A.WORKORDERNUMBER ").toString();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentBusinessUnit().getID()); // Archipel BusinessUnit.
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Columns are read by position, so this sequence must follow the SELECT column
				// order exactly.
				i = 1;
				wo = new WorkOrder(rs.getLong(i++));
				wo.setWorkOrderNumber(rs.getLong(i++));
				wo.setStatus(new Status(rs.getLong(i++)));
				wo.setBusinessUnit(new BusinessUnit(rs.getLong(i++))); // Customer BusinessUnit.
				wo.setNeededDate(rs.getDate(i++));
				wo.setCustomerOwned(("Y".equals(rs.getString(i++))));
				wo.setBillToCustomerRelated(("Y".equals(rs.getString(i++))));
				wo.setDeliverFrom(rs.getInt(i++));
				wo.setAllowPhasedDelivery(("Y".equals(rs.getString(i++))));
				// The customer link and processing stockroom are nullable; wasNull is checked so a
				// SQL NULL does not become an object with ID 0.
				long custId = rs.getLong(i++);
				if(!rs.wasNull()) {
				    wo.setCustomer(new Customer(custId));
				}
				wo.setAvailability(rs.getInt(i++));
				long procStockroomId = rs.getLong(i++);
				if(!rs.wasNull()) {
				    wo.setProcessingStockRoom(new StockRoom(procStockroomId));
				}
				wo.setOrigin(rs.getInt(i++));
				al.add(wo);
			}
		}
		catch (Exception e) {
			// Errors go to the handler; if it does not throw, the rows collected so far are
			// returned.
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public boolean updateWOExpectedCompleteDate(long woID, boolean updateOnlyIfChanged) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The maximum is taken over lines whose expected date is not the max-date marker, so
			// open-ended lines never become the order's completion date; no matching lines gives a
			// null MAX and the method returns false without updating.
			Date date;
			String sqlStatement = " select max(wol.expecteddate) from workorderline  wol where wol.expecteddate <> ? and wol.workorder_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, ABSUtil.getABSMaxDate());
			stmt.setLong(2, woID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			} else {
				date = rs.getDate(1);
				if (date == null) {
					return false;
				}
			}
			// With updateOnlyIfChanged the extra condition makes the update match nothing when the
			// stored date already equals the computed one, so the row count tells whether the date
			// really changed.
			sqlStatement = new StringBuilder(" update workorder ")
				.append("\n    set expectedcompletedate = ? , ")
				.append("        systemuser_id        = ?,  ")
				.append("         timestamp            = ?   ")	// TODO: timestamp of updatedate?
				.append(" where workorder_id = ? ")
				.append((updateOnlyIfChanged) ? 
						" and expectedcompletedate <> ? " : "").toString();
				// The select statement is closed before the variable is reused; the finally block
				// only closes the last statement assigned.
				DbUtils.close(stmt);
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, date);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis())); // TODO: timestamp of updatedate?
			stmt.setLong(4, woID);
			if (updateOnlyIfChanged) {
				stmt.setDate(5, date);
			}
			int rowsUpdated = stmt.executeUpdate();
			// True only when updateOnlyIfChanged is set and exactly one row changed; without that
			// flag the result is always false, even when the row was updated.
			return (updateOnlyIfChanged && rowsUpdated == 1) ? true : false;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public boolean updateWOInternalShippingDate(long woID, boolean updateOnlyIfChanged) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Same rule as the expected completion date: lines carrying the max-date marker are
			// ignored, and a null maximum leaves the order untouched and returns false.
			Date date;
			String sqlStatement = " select max(wol.internalshippingdate) from workorderline  wol where wol.internalshippingdate <> ? and wol.workorder_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, ABSUtil.getABSMaxDate());
			stmt.setLong(2, woID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			} else {
				date = rs.getDate(1);
				if (date == null) {
					return false;
				}
			}
			sqlStatement = new StringBuilder(" update workorder ")
				.append("\n    set internalshippingdate = ? , ")
				.append("        systemuser_id        = ?,  ")
				.append("         timestamp            = ?   ")	// TODO: timestamp of updatedate?
				.append(" where workorder_id = ? ")
				.append((updateOnlyIfChanged) ? 
						" and internalshippingdate <> ? " : "").toString();
				DbUtils.close(stmt);
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, date);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis())); // TODO: timestamp of updatedate?
			stmt.setLong(4, woID);
			if (updateOnlyIfChanged) {
				stmt.setDate(5, date);
			}
			int rowsUpdated = stmt.executeUpdate();
			// True only when updateOnlyIfChanged is set and exactly one row changed; otherwise
			// false regardless of the update.
			return (updateOnlyIfChanged && rowsUpdated == 1) ? true : false;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Method which returns the Mounting Orders related to the current Route Stop.
	 * @param routeControlID	Current Route Control ID.
	 * @param stopID	Current Stop ID.
	 * @return	ArrayList with the IDs of all matching Work Orders.
	 * @throws ServerArchipelException if something went wrong during retrieval from the database.
	 */
	public ArrayList getMountingOrdersToMove(long routeControlID, long stopID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		ArrayList al = new ArrayList();
		try {
			// Check all Work Orders with a Mounting Order:
			// Origin = Mounting and belong to the same Route Control AND Stop.
			String sqlStatement =
				"SELECT WO.WORKORDER_ID FROM WORKORDER WO, STOP S\nWHERE WO.ORIGIN = ? AND WO.ROUTECONTROL_ID = ? AND WO.STOP_ID = ? AND S.STOP_ID = WO.STOP_ID AND WO.CUSTOMER_LINK_ID = S.CUSTOMER_LINK_ID ";
			stmt = con.prepareStatement(sqlStatement);
			// Origin 10 selects the mounting orders described above; the join on STOP keeps only
			// orders whose customer matches the stop's customer.
			stmt.setInt(1, 10);
			stmt.setLong(2, routeControlID);
			stmt.setLong(3, stopID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				al.add(Long.valueOf(rs.getLong(1)));
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}


	/**
	 * Method which returns the Mounting and Sales Orders related to the current
	 * Route Stop and moves them to the new Route Control and Stop.
	 * @param oldRSCID	The Old Route Stop Control ID. Find the Work Order(s) with this Route Stop Control ID.
	 * @param oldStopID	The Old Stop ID.
	 * @param newRC	The new Route Control.
	 * @param newStopID	The new Stop ID.
	 * @return	ArrayList with, per matching Work Order, a list holding its ID and Origin.
	 * @throws ServerArchipelException if something went wrong during retrieval from the database.
	 */
	@Override
	public ArrayList updateMountingAndSalesOrdersToMove(long oldRSCID, long oldStopID, RouteControl newRC, long newStopID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		ArrayList al = new ArrayList();
		try {
			// Check all Work Orders with a matching Origin
			// that belong to the same Route Control AND Stop.
			String sqlStatement = "SELECT WO.WORKORDER_ID, WO.ORIGIN " +
						"FROM WORKORDER WO, STOP S " +
						"WHERE WO.ORIGIN IN ( 10, 6) " +
						"AND WO.ROUTECONTROL_ID = ? AND WO.STOP_ID = ? " +
						"AND S.STOP_ID = WO.STOP_ID AND WO.CUSTOMER_LINK_ID = S.CUSTOMER_LINK_ID ";

			// The IDs and origins are collected before the update, because afterwards these rows
			// no longer carry the old route control and stop and could not be found again.
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, oldRSCID);
			stmt.setLong(2, oldStopID);
			rs = stmt.executeQuery();
			while (rs.next()) {	// For all found Work Orders, collect ID and Origin.
				ArrayList data = new ArrayList(2); // Index 0 = Work Order ID; Index 1 = Origin
				data.add(0, Long.valueOf(rs.getLong(1)));
				data.add(1, Integer.valueOf(rs.getInt(2)));
				al.add(data);
			}

			// Update the Work Orders of the same Route Control AND Stop:
			// RouteControlID, RouteID, StopID, StopNumber, Needed Date
			
			sqlStatement = "UPDATE WORKORDER WO " + 
			" SET  WO.ROUTECONTROL_ID = ? , WO.ROUTE_ID = ? , WO.STOP_ID = ? , WO.STOPNUMBER = ? , WO.NEEDEDDATE = ? " +
			" WHERE WO.ORIGIN IN ( 10, 6, 11) " +
			" AND WO.ROUTECONTROL_ID = ? AND WO.STOP_ID = ? " +
			" AND WO.STOP_ID IN (SELECT S.STOP_ID FROM STOP S WHERE WO.CUSTOMER_LINK_ID = S.CUSTOMER_LINK_ID)";

			// The select statement is closed before reuse; only the result set and the last
			// statement are closed in finally.
			DbUtils.close(stmt);
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i++, newRC.getID()); // New Route Control ID.
			stmt.setLong(i++, newRC.getRoute().getID()); // New Route ID.
			stmt.setLong(i++, newStopID); // New Stop ID.
			// Stop number is reset to 0 and the needed date becomes the new route control's
			// driving date.
			stmt.setInt(i++, 0); // New Stop nr, reset to 0.
			stmt.setDate(i++, newRC.getDrivingDate()); // New Needed Date.
			stmt.setLong(i++, oldRSCID); // Old ID's
			stmt.setLong(i++, oldStopID);
			stmt.executeUpdate();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Nulls the stop information from a work order when a stop is cancelled
   * Only one StopID may be supplied
   * @param stopID the cancelled Stop ID
	 * @throws ServerArchipelException if something went wrong during the database update.
	 */
	@Override
	public void updateWorkOrdersForCancelStop(long stopID) throws ServerArchipelException {
		ArrayList stopList = new ArrayList();
		stopList.add(new Stop(stopID));
		updateWorkOrdersForCancelStop(stopList);
	}

	/**
	 * Nulls the stop information from a work order when a stop is cancelled
   * One or more StopIDs may be supplied
   * @param stopList the cancelled Stops
	 * @throws ServerArchipelException if something went wrong during the database update.
	 */
	@Override
	public void updateWorkOrdersForCancelStop(ArrayList stopList) throws ServerArchipelException {
		// Null or empty input returns early, because an empty IN list would be invalid SQL.
		if (stopList == null || stopList.size() == 0) {
			return;
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			sqlStatement = new StringBuilder("UPDATE WORKORDER ")
				.append("SET STOP_ID     = NULL, ROUTECONTROL_ID = NULL, ")
				.append("STOPNUMBER      = 0, ROUTE_ID        = NULL, ")
				.append("SYSTEMUSER_ID   = ?, TIMESTAMP       = ? ")
				.append("WHERE STOP_ID   in (").append(getParams(stopList.size())).append(")").toString();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			for (int i = 0; i < stopList.size(); i++) {
				// Stop IDs start at parameter 3 because parameters 1 and 2 are the user ID and
				// timestamp; for example the second stop goes to index 4.
				stmt.setLong((i + 3), ((Stop)stopList.get(i)).getID());
			}
			stmt.executeUpdate();
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}

	}

	/**
   * Updates a workorder to a different stop, route control, stopnumber and routestop_id
   * updates neededdate and systemuser/timestamp
	 * Only one StopID may be supplied
   * @param oldStopID the current Stop ID
   * @param newStopID the new Stop ID
   * @param rc - Route Controle
   * @param stopnr the new Stop number
   * @param routeStopID - Route Stop ID
	 * @throws ServerArchipelException if something went wrong during the database update.
	 */
	@Override
	public void updateWorkOrdersForMoveStop(long oldStopID, long newStopID, RouteControl rc, int stopnr, long routeStopID) throws ServerArchipelException {
		// Every work order on the old stop is moved, whatever its origin; stop number and needed
		// date come from the arguments and the route control's driving date.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			sqlStatement = "UPDATE WORKORDER " +
							"SET STOP_ID     = ?, ROUTECONTROL_ID = ?, " +
							"STOPNUMBER      = ?, ROUTE_ID        = ?, " +
							"SYSTEMUSER_ID   = ?, TIMESTAMP       = ?, " +
							"NEEDEDDATE \t\t   = ? ";
      sqlStatement = new StringBuilder(sqlStatement).append(" ")
   							.append(", ROUTESTOP_ID    = ? ")
   							.append(" WHERE STOP_ID   = ?").toString();
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, newStopID);
			stmt.setLong(idx++, rc.getID());
			stmt.setLong(idx++, stopnr);
			stmt.setLong(idx++, rc.getRoute().getID());
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setDate(idx++, rc.getDrivingDate());
			// A routeStopID of zero or below is stored as NULL rather than as that number.
			if (routeStopID > 0) {
	   			stmt.setLong(idx++, routeStopID);
			} else {
				stmt.setNull(idx++, Types.NUMERIC);
			}
			stmt.setLong(idx++, oldStopID);
			stmt.executeUpdate();
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

    /**
     * True when any active line of the work order (ordered quantity differs from cancelled) is
     * linked from a picklist line, in either the regular or the AS picklist tables, with baseline
     * type 6 on a picklist of origin 2.
     */
    @Override
    public boolean isSalesNoteFromTruckLoad(long workOrderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        try {
            String sqlStatement = " SELECT P.PICKLISTNUMBER " + 
            " FROM PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, PICKLISTLINE PL, PICKLIST P " + 
            " WHERE WOL.WORKORDER_ID = ? " +  
            "\t\t\tAND WOL.QUANTITYORDERED != WOL.QUANTITYCANCELLED " + 
            "        AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID " + 
            "        AND PLO.BASELINETABLE = ? "+
            "        AND PL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID " +
            "        AND PL.PICKLIST_ID = P.PICKLIST_ID " +  
            "        AND PLO.BASELINETYPE = ? " + 
            "        AND P.ORIGIN = ? "+
            "  UNION " + 
            "   SELECT P.PICKLISTNUMBER " + 
            "   FROM PICKLISTLINEORIGINAS PLO, WORKORDERLINE WOL, PICKLISTLINEAS PL, PICKLIST P " + 
            "   WHERE WOL.WORKORDER_ID = ? " +  
            "         AND WOL.QUANTITYORDERED != WOL.QUANTITYCANCELLED " + 
            "         AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID " + 
            "         AND PLO.BASELINETABLE = ? "+
            "         AND PL.PICKLISTLINEAS_ID = PLO.PICKLISTLINEAS_ID " +
            "         AND PL.PICKLIST_ID = P.PICKLIST_ID " +  
            "         AND PLO.BASELINETYPE = ? " + 
            "         AND P.ORIGIN = ? ";
            // The two halves of the UNION take the same four values in the same order, so the
            // parameters are bound twice.
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, workOrderID);
            stmt.setString(idx++, "WORKORDERLINE");
            stmt.setLong(idx++, 6L);
            stmt.setInt(idx++, 2);
            stmt.setLong(idx++, workOrderID);
            stmt.setString(idx++, "WORKORDERLINE");
            stmt.setLong(idx++, 6L);
            stmt.setInt(idx++, 2);
            rs = stmt.executeQuery();
            if (rs.next()) {
               result = true;
            }
        }
        catch (Exception e) {
            // On an error the handler is called and false is returned unless a row had already
            // been found.
            ExceptionHandlerServer.handle(e);
            return result;
        }
        finally {
            DbUtils.close(rs,stmt);
        }
        return result;
    }
}
