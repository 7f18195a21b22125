package obvatia.dal.pwb;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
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
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote> implements
		IPDClientDeliveryNote {

	@Override
	public void updateClientDeliveryNotesForCancelStop(final ArrayList stopList)
			throws ServerArchipelException {
		// A null or empty list returns early, since "in ()" is not valid SQL.
		if (stopList == null || stopList.size() == 0)
			return;

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		String sqlStatement = null;
		try {
			// One placeholder per stop is generated after the two SET placeholders, so stop ids
			// are bound from index 3 onward.
			sqlStatement = new StringBuilder(
					"update clientdeliverynote set ")
					.append("stop_id = null, ").append(
							"routecontrol_id = null, ").append(
							"stopnumber = 0, ").append("route_id = null, ")
					.append("systemuser_id = ?, ").append("timestamp = ? ")
					.append("where stop_id in (").append(
							getParams(stopList.size())).append(")").toString();
			stmt = con.prepareStatement(sqlStatement);
			// The current user and time are recorded on every row changed here.
			stmt.setLong(1, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			for (int i = 0; i < stopList.size(); i++) {
				// Every element must be a Stop, or the cast fails with ClassCastException, which
				// the SQLException handler does not catch.
				stmt.setLong(i + 3, ((Stop) stopList.get(i)).getID());
			}
			stmt.executeUpdate();

		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {

			// release all resources !!!
			try {
				DbUtils.close(stmt);
			} catch (Exception ex1) {
				ExceptionHandlerServer.handle(ex1);
			}
		} // end try-catch-finally

	}// end method 'updateClientDeliveryNotesForCancelStop'

	@Override
	public void updateClientDeliveryNotesForStopNumber(final long stopID,
			final int stopnr) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		String sqlStatement = null;
		try {
			// Sets the stop number on every client delivery note attached to the stop; stop, route
			// control and route are left as they are.
			sqlStatement = "update clientdeliverynote "
					+ "set stopnumber = ?,"

					+ "systemuser_id = ?," + "timestamp = ? "
					+ "where stop_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, stopnr);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, stopID);

			stmt.executeUpdate();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// release all resources !!!
			try {
				DbUtils.close(stmt);
			} catch (Exception ex1) {
				ExceptionHandlerServer.handle(ex1);
			}
		} // end try-catch-finally
	}// end method 'updateClientDeliveryNotesForStopNumber'

	@Override
	public int updateClientDeliveryNotesForCustomerRouteDate(
			final long customerID, final long routeID,
			final Date deliveryDate, final long stopID,
			final long routeControlID, final int stopnr,
			final long deliveryPointID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		int result = 0;
		try {
			// Only notes for that date and route that have no stop yet (null or 0) are assigned,
			// so running this again does not move notes already on a stop.
			sqlStatement = new StringBuilder("update clientdeliverynote\r\n")
					.append("   set stop_id         = ?,\r\n")
					.append("       routecontrol_id = ?,\r\n")
					.append("       stopnumber      = ?,\r\n")
					.append("       systemuser_id   = ?,\r\n")
					.append("       timestamp       = ?\r\n")
					.append(" where clientdeliverynote_id in      \r\n")
					.append("       (select cdn.clientdeliverynote_id\r\n")
					.append("          from clientdeliverynote cdn, deliverypoint delp\r\n")
					.append("         where cdn.deliverydate = ?\r\n")
					.append("           and cdn.route_id = ?\r\n")
					.append("           and nvl(cdn.stop_id, 0) = 0\r\n")
					.append("           and delp.deliverypoint_id =\r\n")
					.append("               (select dp.deliverypoint_id\r\n")
					.append("                  from clientresident    cr,\r\n")
					.append("                       departmentroom    de,\r\n")
					.append("                       department        d,\r\n")
					.append("                       distributionpoint dp\r\n")
					.append(
							"                 where cdn.client_link_id = cr.client_id\r\n")
					.append(
							"                   and cr.departmentroom_id = de.departmentroom_id\r\n")
					.append(
							"                   and de.department_id = d.department_id\r\n")
					.append(
							"                   and de.distributionpoint_id = dp.distributionpoint_id\r\n")
					.append(
							"\t\t\t\t\t\t\t\t\t\tand cdn.customer_link_id = ?\r\n")
					.append("                union \r\n")
					.append(
							"                select cp.deliverypoint_id\r\n")
					.append(
							"                  from clientprivateperson cp\r\n")
					.append(
							"                 where cdn.client_link_id = cp.client_id\r\n")
					.append(
							"\t\t\t\t\t\t\t\t\t\tand cdn.customer_link_id = ?)\r\n")

					.append(deliveryPointID != -1 ? "and delp.deliverypoint_id = ?)"
							: ")").toString();
			stmt = con.prepareStatement(sqlStatement);
			// Placeholders are bound in the order they appear in the SQL: the five SET values
			// first, then date, route and customer for the subquery.
			int idx = 1;

			stmt.setLong(idx++, stopID);
			stmt.setLong(idx++, routeControlID);
			stmt.setInt(idx++, stopnr);
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setDate(idx++, deliveryDate);
			stmt.setLong(idx++, routeID);
			// The customer id is bound twice, once for each branch of the union inside the
			// delivery point lookup.
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, customerID);
			// The delivery point filter and its placeholder are added only when the id is not -1;
			// the SQL text and this binding must change together.
			if(deliveryPointID!=-1){
				stmt.setLong(idx++, deliveryPointID);
			}
			// The affected row count is returned; it stays 0 when the update fails and the
			// exception handler does not throw.
			result = stmt.executeUpdate();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// release all resources !!!
			DbUtils.close(stmt);
		} // end try-catch-finally
		return result;
	}// end method 'updateClientDeliveryNotesForCustomerRouteDate'

	@Override
	public ArrayList<ClientDeliveryNote> getNotAssignedCDNs(final RouteControl rc)
			throws ServerArchipelException {
		final ArrayList<ClientDeliveryNote>  allCDNs = new ArrayList<ClientDeliveryNote>();
		// Despite the name, this holds the plant id of the current business unit, matched against
		// BU.PLANT_ID.
		final long currentBU = getSession().getCurrentBusinessUnit().getPlant().getID();
		final long rcID = rc.getID();
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		final boolean hasRESIDENTDELNOTE = AppServer.getInstance()
		.hasModule("RESIDENTDELNOTE");
		try {
			sqlStatement = "select DISTINCT CDN.CLIENTDELIVERYNOTE_ID,\n"
					+ "                CDN.CLIENTDELIVERYNOTENUMBER,\n"
					+ "                CDN.DELIVERYDATE,\n"
					+ "                c.CUSTOMER_ID,\n"
					+ "                c.CUSTOMERNUMBER,\n"
					+ "                cl.client_id,\n"
					+ "                cl.clientnumber,\n"
					+ "                dp.deliverypoint_id ";
			// Optional columns and joins depend on the RESIDENTDELNOTE module, so the select list,
			// the joins, the filters and the parameter binding must all test the same flag or the
			// column count and placeholder count drift apart.
			if (hasRESIDENTDELNOTE) {
				sqlStatement += ",cdn.packingnote_id, pn.notenumber";				
			}
			sqlStatement += "  from Clientdeliverynote CDN \n";
			if (hasRESIDENTDELNOTE) {
				sqlStatement += " left OUTER JOIN packingnote pn ON cdn.packingnote_id = pn.packingnote_id ";
			}
			sqlStatement += "       ,STOP,\n"
					+ "       Client             cl,\n"
					+ "       clientresident     cr,\n"
					+ "       departmentroom     de,\n"
					+ "       department         d,\n"
					+ "       distributionpoint  dp,\n"
					+ "       CUSTOMER           c,\n"
					+ "       BUSINESSUNIT       BU\n"
					+ " where cdn.customer_link_id = c.customer_id\n"
					+ "   and cdn.client_link_id = cl.client_id\n"
					+ "   and cl.client_id = cr.client_id\n"
					+ "   and cr.departmentroom_id = de.departmentroom_id\n"
					+ "   and de.department_id = d.department_id\n"
					+ "   and de.distributionpoint_id = dp.distributionpoint_id\n"
					+ "   and d.customer_id = c.customer_id\n"
					+ "   AND STOP.ROUTECONTROL_ID = ?\n"
					+ "   AND STOP.CUSTOMER_LINK_ID = c.CUSTOMER_ID\n"
					+ "   AND nvl(CDN.ROUTECONTROL_ID, 0) = 0\n"
					+ "   and ((STOP.STATUS - 0) * (STOP.STATUS - 3) = 0)\n"
					+ "   AND (DP.DELIVERYPOINT_ID = STOP.DELIVERYPOINT_ID OR\n"
					+ "       nvl(STOP.DELIVERYPOINT_ID, 0) = 0)\n"
					+ "   AND CDN.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\n"
					+ "   AND BU.PLANT_ID = ?\n"
					+ "   AND cdn.invoiceline_id IS null "
					+ "   AND NOT EXISTS (SELECT 1 FROM clientdeliverynoteline cdl WHERE cdl.clientdeliverinote_id=cdn.clientdeliverynote_id AND cdl.invoiceline_id IS NOT null)";
			if(hasRESIDENTDELNOTE){
				// This placeholder sits after the first branch's plant parameter, so it is bound
				// third, before the second branch's parameters.
				sqlStatement += " AND (pn.packingnote_id IS null OR pn.status_id NOT IN (SELECT s.status_id FROM status s WHERE s.statustype = 'PN' AND s.code = ?)) ";
			}
			// UNION ALL keeps rows from both branches; DISTINCT applies within each branch only,
			// so a note matching both branches would appear twice.
			sqlStatement += "union all\n"
					+ "select DISTINCT CDN.CLIENTDELIVERYNOTE_ID,\n"
					+ "                CDN.CLIENTDELIVERYNOTENUMBER,\n"
					+ "                CDN.DELIVERYDATE,\n"
					+ "                c.CUSTOMER_ID,\n"
					+ "                c.CUSTOMERNUMBER,\n"
					+ "                cl.client_id\n"
					+ ",                cl.clientnumber,\n"
					+ "                dp.deliverypoint_id ";
			if (hasRESIDENTDELNOTE) {
				sqlStatement += ",cdn.packingnote_id, pn.notenumber";				
			}
			sqlStatement += "  from Clientdeliverynote  CDN \n";
			if (hasRESIDENTDELNOTE) {
				sqlStatement += " LEFT OUTER JOIN packingnote pn ON cdn.packingnote_id = pn.packingnote_id ";
			}
			sqlStatement += "       ,STOP,\n"
					+ "       client              cl,\n"
					+ "       clientprivateperson cp,\n"
					+ "       CUSTOMER            c,\n"
					+ "       deliverypoint       dp,\n"
					+ "       BUSINESSUNIT        BU\n"
					+ " where cdn.customer_link_id = c.customer_id\n"
					+ "   and cdn.client_link_id = cl.client_id\n"
					+ "   and cl.client_id = cp.client_id\n"
					+ "   and cp.deliverypoint_id = dp.deliverypoint_id\n"
					+ "   AND STOP.ROUTECONTROL_ID = ?\n"
					+ "   AND STOP.CUSTOMER_LINK_ID = c.CUSTOMER_ID\n"
					+ "   AND nvl(CDN.ROUTECONTROL_ID, 0) = 0\n"
					+ "   and ((STOP.STATUS - 0) * (STOP.STATUS - 3) = 0)\n"
					+ "   AND (DP.DELIVERYPOINT_ID = STOP.DELIVERYPOINT_ID OR\n"
					+ "       nvl(STOP.DELIVERYPOINT_ID, 0) = 0)\n"
					+ "   AND CDN.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\n"
					+ "   AND BU.PLANT_ID = ?    AND cdn.invoiceline_id IS null    AND NOT EXISTS (SELECT 1 FROM clientdeliverynoteline cdl WHERE cdl.clientdeliverinote_id=cdn.clientdeliverynote_id AND cdl.invoiceline_id IS NOT null)";
			if(hasRESIDENTDELNOTE){
				sqlStatement += " AND (pn.packingnote_id IS null OR pn.status_id NOT IN (SELECT s.status_id FROM status s WHERE s.statustype = 'PN' AND s.code = ?))";			
			}
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, rcID);
			stmt.setLong(index++, currentBU);
			if (hasRESIDENTDELNOTE) {
				stmt
						.setString(index++, "30");
			}
			// The second branch of the union repeats the route control and plant parameters, so
			// they are bound again in the same order; the optional status code follows each
			// branch's own pair.
			stmt.setLong(index++, rcID);
			stmt.setLong(index++, currentBU);
			if (hasRESIDENTDELNOTE) {
				stmt
						.setString(index++, "30");
			}
			rs = stmt.executeQuery();
			ClientDeliveryNote cdn = null;
			while (rs.next()) {
				int idx = 1;
				cdn = new ClientDeliveryNote(rs.getLong(idx++));
				cdn.setNoteNumber(rs.getLong(idx++));
				cdn.setDeliveryDate(rs.getDate(idx++));
				final Customer cust = new Customer(rs.getLong(idx++));
				cust.setNumber(rs.getLong(idx++));
				cdn.setCustomer(cust);
				final Client client = new Client(rs.getLong(idx++));
				client.setClientNumber(rs.getLong(idx++));
				cdn.setClient(client);
				final DeliveryPoint dp = new DeliveryPoint(rs.getLong(idx++));
				cdn.setDeliveryPoint(dp);
				// The packing note columns exist only when the module is active; a note number of
				// 0, which is what getLong returns for SQL NULL from the outer join, leaves the
				// packing note unset.
				if(hasRESIDENTDELNOTE){
					PackingNote pn = new PackingNote(rs.getLong(idx++));
					pn.setNoteNumber(rs.getLong(idx++));
					if(pn.getNoteNumber() >0){
						cdn.setPackingNote(pn);
					}
				}
				allCDNs.add(cdn);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			// release all resources !!!
			DbUtils.close(rs, stmt);
		}
		return allCDNs;
	}

	@Override
	public void linkCNDToRC(RouteControl rc, ClientDeliveryNote cdn, Stop stop)
			throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			// Unlike the other updates, this does not write systemuser_id or timestamp, and it
			// overwrites the delivery date with the route control's driving date.
			sqlStatement = "UPDATE clientdeliverynote cdn SET cdn.routecontrol_id = ?, cdn.stop_id = ?, cdn.stopnumber = ?, cdn.route_id = ?, cdn.deliverydate = ? WHERE cdn.clientdeliverynote_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, rc.getID());
			stmt.setLong(idx++, stop.getID());
			stmt.setLong(idx++, stop.getStopNumber());
			stmt.setLong(idx++, rc.getRoute().getID());
			stmt.setDate(idx++, rc.getDrivingDate());
			stmt.setLong(idx++, cdn.getID());
			stmt.executeUpdate();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// release all resources !!!
			try {
				DbUtils.close(stmt);
			} catch (Exception ex1) {
				ExceptionHandlerServer.handle(ex1);
			}
		} // end try-catch-finally

	}
	
	@Override
	public void updateAllCDNsBelongingToPN(final Stop stop, final long pn_id)
			throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		String sqlStatement = null;
		try {
			// Moves every note sharing the packing note onto the stop, taking route, route control
			// and driving date from the stop's route control; a stop without a route control
			// throws NullPointerException.
			sqlStatement = "UPDATE clientdeliverynote cdn SET cdn.routecontrol_id = ?, cdn.stop_id = ?, cdn.stopnumber = ?, cdn.route_id = ?, cdn.deliverydate = ? WHERE cdn.packingnote_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, stop.getRouteControl().getID());
			stmt.setLong(idx++, stop.getID());
			stmt.setLong(idx++, stop.getStopNumber());
			stmt.setLong(idx++, stop.getRouteControl().getRoute().getID());
			stmt.setDate(idx++, stop.getRouteControl().getDrivingDate());
			stmt.setLong(idx++, pn_id);
			stmt.executeUpdate();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// release all resources !!!
			try {
				DbUtils.close(stmt);
			} catch (Exception ex1) {
				ExceptionHandlerServer.handle(ex1);
			}
		} // end try-catch-finally
	}// end method 'updateAllCDNsBelongingToPN'
	
	@Override
	public boolean existMultipleDeliveryDatesInBatch(final long batchID)
			throws ServerArchipelException{

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			// A count of 0 or 1 distinct dates returns false; NULL delivery dates are not counted.
			final String sqlStatement = "select count(distinct DELIVERYDATE) " +
					"  from CLIENTDELIVERYNOTE " +
					" where BATCH_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, batchID);
			rs = stmt.executeQuery();
			// On a query error the method answers false, so a failure reads the same as a batch
			// with a single date.
			if (rs.next()){
				return (rs.getInt(1) > 1);
			}
			return false;
			
		} catch (Exception ex1) {
			ExceptionHandlerServer.handle(ex1);
			return false;
		} finally {
			// release all resources !!!
			DbUtils.close(rs, stmt);
		} // end try-catch-finally
	}// end method 'existMultipleDeliveryDatesInBatch'
	
	@Override
	public List<String> getPackingNoteStatusForClientDelNotesInBatch(final long batchID)
			throws ServerArchipelException{

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		List<String> result = new ArrayList<String>();
		
		try {
			// One code per note with a packing note, so codes repeat when several notes share a
			// status; notes without a packing note are skipped by the inner join.
			final String sqlStatement = "select S.CODE " +
					"  from CLIENTDELIVERYNOTE CDN, PACKINGNOTE PN, STATUS S " +
					" where CDN.BATCH_ID = ? " +
					"   and CDN.PACKINGNOTE_ID = PN.PACKINGNOTE_ID " +
					"   and PN.STATUS_ID = S.STATUS_ID ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, batchID);
			rs = stmt.executeQuery();
			while(rs.next()){
				result.add(rs.getString(1));
			}
			return result;
			
		} catch (Exception ex1) {
			ExceptionHandlerServer.handle(ex1);
			return result;
		} finally {
			// release all resources !!!
			DbUtils.close(rs, stmt);
		} // end try-catch-finally
	}// end method 'getPackingNoteStatusForClientDelNotesInBatch'
}// end class 'PDClientDeliveryNote'
