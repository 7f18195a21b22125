package obvatia.bl.pwb;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.pwb.IPDClient;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

/**
 * Procedures of the pack washing (PWB) delivery notes: the delivery date at outscan, the route
 * info of a client delivery note from the pack delivery days of the customer, and the presort
 * parts of a batch.
 */
@Service
@Scope("prototype")
public class PWBProcedures {

	private static final Logger log = Logger.getLogger(PWBProcedures.class);

	/** Type of the customer delivery days used for pack washing (see PwbService). */
	private static final int PACK_DELIVERY_DAYS = 5;

	@Autowired
	private IPDClient pdClient;

	@Autowired
	private IPDRouteControl pdRouteControl;

	/**
	 * Next pack delivery date of the customer (and department) from the batch date on.
	 * Callers set the batch date to the day from which the date is searched.
	 */
	public Date getNextDeliveryDateAtOutscan(Customer customer, Batch batch, Department department) throws ServerArchipelException {
		long departmentID = department != null ? department.getID() : -1L;
		return delSchemeProcedures().getNextDeliveryDate(batch.getBatchDate(), customer.getID(), departmentID,
				PACK_DELIVERY_DAYS, true);
	}

	/**
	 * Computes the delivery date and route info of the note of a client: department and delivery
	 * point are the client's. The result is set on <code>cdn</code> (not stored).
	 */
	public void computeRouteInfoUsingPackDeliveryBasics(Batch batch, Client client, boolean checkNonBusinessDays,
			ClientDeliveryNote cdn) throws ServerArchipelException {
		long departmentID = client.getDepartmentByTypeOfClient() != null ? client.getDepartmentByTypeOfClient().getID()
				: pdClient.getClientDepartmentID(client.getID());
		DeliveryPoint delp = cdn.getDeliveryPoint() != null ? cdn.getDeliveryPoint() : pdClient.getClientDeliveryPoint(client.getID());
		computeRouteInfo(batch, cdn.getCustomer().getID(), departmentID, delp, checkNonBusinessDays, cdn);
	}

	/**
	 * Computes the delivery date and route info for a department, distribution point and
	 * delivery point of the customer of <code>cdn</code>. The result is set on <code>cdn</code>
	 * (not stored).
	 */
	public void computeRouteInfoUsingPackDeliveryBasics(Batch batch, long departmentID, long distributionPointID,
			long deliveryPointID, boolean checkNonBusinessDays, ClientDeliveryNote cdn) throws ServerArchipelException {
		DeliveryPoint delp = deliveryPointID > 0 ? new DeliveryPoint(deliveryPointID) : null;
		if (log.isDebugEnabled()) {
			log.debug("Route info for department " + departmentID + ", distribution point " + distributionPointID
					+ ", delivery point " + deliveryPointID);
		}
		computeRouteInfo(batch, cdn.getCustomer().getID(), departmentID, delp, checkNonBusinessDays, cdn);
	}

	/**
	 * Delivery date from the pack delivery days and, when a route of the customer drives on that
	 * date, route, stop number and the existing route control of that date.
	 */
	private void computeRouteInfo(Batch batch, long customerID, long departmentID, DeliveryPoint delp,
			boolean checkNonBusinessDays, ClientDeliveryNote cdn) throws ServerArchipelException {
		DeliverySchemeProcedures procs = delSchemeProcedures();
		long deliveryPointID = delp != null ? delp.getID() : -1L;
		Date deliveryDate = procs.getNextDeliveryDate(batch.getBatchDate(), customerID, departmentID, PACK_DELIVERY_DAYS,
				checkNonBusinessDays, deliveryPointID);
		cdn.setDeliveryDate(deliveryDate);
		if (delp != null) {
			cdn.setDeliveryPoint(delp);
		}

		cdn.setRoute(null);
		cdn.setStopNumber(null);
		cdn.setRouteControl(null);
		cdn.setStop(null);
		if (deliveryDate == null) {
			return;
		}

		RouteStop rs = procs.getNextRouteStopForCustomer(deliveryDate, customerID, departmentID, PACK_DELIVERY_DAYS, false,
				deliveryPointID);
		// The route stop only counts when its route drives on the weekday of the delivery date.
		if (rs != null && rs.getRoute() != null && rs.getRoute().getDrivingDay() != null
				&& rs.getRoute().getDrivingDay().getID() == ABSUtil.getABSDayOfWeek(deliveryDate)) {
			cdn.setRoute(rs.getRoute());
			cdn.setStopNumber(Integer.valueOf(rs.getStopNumber()));
			RouteControl routeControl = pdRouteControl.getRouteControlForRouteAndDate(rs.getRoute().getID(), deliveryDate);
			cdn.setRouteControl(routeControl);
		}
	}

	/**
	 * Adds the presort part with the given presort number to the batch, open and without
	 * residential delivery notes, when the batch does not have it yet.
	 *
	 * @param deliveryDate delivery date of the note that needs the presort (logged only)
	 */
	public void createPresortBatchIfNotExists(long batchID, Integer presortNumber, Date deliveryDate) throws ServerArchipelException {
		if (presortNumber == null) {
			return;
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select count(1) from presortbatch pb where pb.batch_id = ? and pb.presortnumber = ?");
			stmt.setLong(1, batchID);
			stmt.setInt(2, presortNumber.intValue());
			rs = stmt.executeQuery();
			if (rs.next() && rs.getInt(1) > 0) {
				return;
			}
			DbUtils.close(rs, stmt);
			rs = null;

			stmt = con.prepareStatement("insert into presortbatch (batch_id, presortnumber, closed, rdncreated) values (?, ?, 'N', 0)");
			stmt.setLong(1, batchID);
			stmt.setInt(2, presortNumber.intValue());
			stmt.executeUpdate();
			if (log.isDebugEnabled()) {
				log.debug("Presort " + presortNumber + " created in batch " + batchID + " for delivery date " + deliveryDate);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	private DeliverySchemeProcedures delSchemeProcedures() {
		return Main.getBean(DeliverySchemeProcedures.class);
	}
}
