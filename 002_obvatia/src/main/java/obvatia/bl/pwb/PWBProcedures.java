package obvatia.bl.pwb;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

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
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.pwb.IPDClientDeliveryNote;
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

	@Autowired
	private IPDClientDeliveryNote pdClientDeliveryNote;

	/**
	 * Creates and stores the client delivery note of a client in a batch. The name is the
	 * client's; delivery date and route info come from the pack delivery days of the customer
	 * (for the given department, distribution point and delivery point when one is given, else for
	 * the client's own). When the scheduled note of the client already holds the maximum sort of
	 * the product, the note becomes (or is) the additional note of the client in the batch.
	 *
	 * @param department          department of the note; null for the client's department
	 * @param distributionPoint   distribution point of the note; may be null
	 * @param deliveryPoint       delivery point of the note; null for the client's delivery point
	 * @param remark              remark of the note; may be null
	 * @param origin              origin of the note (e.g. 7 = labels)
	 * @param startInscan         the inscan of the note starts now
	 * @param startOutscan        the outscan of the note starts now
	 * @param closeNote           the note is created closed (closing date and user now)
	 * @param processBusinessUnit process business unit; null for the one of the current session
	 * @param checkNonBusinessDays the delivery date skips the non-business days of the plant
	 * @param product             product scanned for the note; null when none
	 * @return the stored note
	 */
	public ClientDeliveryNote createClientDeliveryNote(Batch batch, Client client, Department department,
			DistributionPoint distributionPoint, DeliveryPoint deliveryPoint, String remark, double tareWeight,
			double grossWeight, int weightDecimals, String weightSequenceNumber, Timestamp weighingTimestamp,
			WeighingCategory weighingCategory, int origin, boolean startInscan, boolean startOutscan,
			boolean closeNote, BusinessUnit processBusinessUnit, boolean checkNonBusinessDays, Product product)
			throws ServerArchipelException {
		ClientDeliveryNote cdn = null;
		// Without a product the max-sort check is skipped, and a new note is always built.
		if (product != null && pdClientDeliveryNote.exceedsMaxSort(batch.getID(), client.getID(), product.getID())) {
			cdn = pdClientDeliveryNote.determineAdditionalClientDeliveryNote(batch.getID(), client.getID(), product.getID());
			// An ID above 0 means the additional note is already stored. It is returned as it is:
			// none of the arguments below (weights, remark, scan and closing flags) are applied to
			// it.
			if (cdn != null && cdn.getID() > 0) {
				// the additional note of the client exists already
				return cdn;
			}
		}
		// A non-null note without an ID is the additional note prepared by the delegate. It is
		// filled below instead of a fresh one, which keeps whatever it already carries, such as
		// its invoice business unit.
		if (cdn == null) {
			cdn = new ClientDeliveryNote();
		}

		Session session = AppServer.getCurrentSession();
		BusinessUnit processBU = processBusinessUnit;
		// With no explicit unit and no current session, the process business unit stays null.
		if (processBU == null && session != null) {
			processBU = session.getCurrentBusinessUnit();
		}
		// One timestamp serves creation, start of inscan, start of outscan and closing, so all of
		// them are equal on a new note.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		long sysUserID = AppServer.getCurrentSysUserID();

		cdn.setBatch(batch);
		cdn.setClient(client);
		cdn.setCustomer(client.getCustomer());
		cdn.setProcessBU(processBU);
		// An invoice unit already on an additional note is kept; otherwise invoicing falls to the
		// process unit.
		if (cdn.getInvoiceBU() == null) {
			cdn.setInvoiceBU(processBU);
		}
		cdn.setName(client.getName());
		cdn.setRemark(remark);
		cdn.setOrigin(origin);
		cdn.setTareWeight(tareWeight);
		cdn.setGrossWeight(grossWeight);
		cdn.setWeightDecimals(weightDecimals);
		cdn.setWeightSequenceNumber(weightSequenceNumber);
		cdn.setWeighingTimestamp(weighingTimestamp);
		cdn.setWeighingCategory(weighingCategory);
		cdn.setCreationDate(now);
		cdn.setCreationUserID(sysUserID);
		if (startInscan) {
			cdn.setStartInscan(now);
		}
		if (startOutscan) {
			cdn.setStartOutscan(now);
		}
		if (closeNote) {
			cdn.setClosingDate(now);
			cdn.setClosingUserID(Long.valueOf(sysUserID));
		}

		// Any one given location part switches to the explicit overload. The missing parts fall
		// back: the department to the client's, and the distribution and delivery point to -1,
		// meaning none.
		if (department != null || distributionPoint != null || deliveryPoint != null) {
			// The department of the client's type comes first; only when it is null is the stored
			// client department looked up.
			long departmentID = department != null ? department.getID()
					: (client.getDepartmentByTypeOfClient() != null ? client.getDepartmentByTypeOfClient().getID()
							: pdClient.getClientDepartmentID(client.getID()));
			computeRouteInfoUsingPackDeliveryBasics(batch, departmentID,
					distributionPoint != null ? distributionPoint.getID() : -1L,
					deliveryPoint != null ? deliveryPoint.getID() : -1L, checkNonBusinessDays, cdn);
		} else {
			computeRouteInfoUsingPackDeliveryBasics(batch, client, checkNonBusinessDays, cdn);
		}
		// When no pack delivery date is found, the route info has been cleared and the batch date
		// is used, so a new note always has a delivery date.
		if (cdn.getDeliveryDate() == null) {
			cdn.setDeliveryDate(batch.getBatchDate());
		}
		// Taken after the fallback, so the original date is never null and records the date the
		// note was created with.
		cdn.setOriginalDeliveryDate(cdn.getDeliveryDate());

		// note number, sequence number in the batch and presort number (and its presort batch)
		cdn.setID(Main.getBean(PwbService.class).addClientDeliveryNote(cdn));
		if (log.isDebugEnabled()) {
			log.debug("Client delivery note " + cdn.getNoteNumber() + " created for client " + client.getID()
					+ " in batch " + batch.getID() + " (origin " + origin + ")");
		}
		return cdn;
	}

	/**
	 * Next pack delivery date of the customer (and department) from the batch date on.
	 * Callers set the batch date to the day from which the date is searched.
	 */
	public Date getNextDeliveryDateAtOutscan(Customer customer, Batch batch, Department department) throws ServerArchipelException {
		// -1 stands for no department. Unlike note creation, this search always skips non-business
		// days (the true argument).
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
		// The department of the client's type comes first; otherwise the stored client department
		// is looked up.
		long departmentID = client.getDepartmentByTypeOfClient() != null ? client.getDepartmentByTypeOfClient().getID()
				: pdClient.getClientDepartmentID(client.getID());
		// A delivery point already on the note wins over the client's own delivery point.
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
		// An ID of 0 or below means no delivery point. Otherwise an id-only DeliveryPoint is
		// built, with none of its other fields loaded.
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
		// The search starts at the batch date, so callers move the batch date to change the day
		// the search starts from.
		Date deliveryDate = procs.getNextDeliveryDate(batch.getBatchDate(), customerID, departmentID, PACK_DELIVERY_DAYS,
				checkNonBusinessDays, deliveryPointID);
		cdn.setDeliveryDate(deliveryDate);
		// A null delivery point leaves any point already on the note unchanged.
		if (delp != null) {
			cdn.setDeliveryPoint(delp);
		}

		// Route, stop number, route control and stop are cleared first, so a recompute never keeps
		// the route of an earlier date when no route matches now.
		cdn.setRoute(null);
		cdn.setStopNumber(null);
		cdn.setRouteControl(null);
		cdn.setStop(null);
		// Without a delivery date there is no route to look up, and the route fields stay null.
		if (deliveryDate == null) {
			return;
		}

		RouteStop rs = procs.getNextRouteStopForCustomer(deliveryDate, customerID, departmentID, PACK_DELIVERY_DAYS, false,
				deliveryPointID);
		// The route stop only counts when its route drives on the weekday of the delivery date.
		if (rs != null && rs.getRoute() != null && rs.getRoute().getDrivingDay() != null
				&& rs.getRoute().getDrivingDay().getID() == ABSUtil.getABSDayOfWeek(deliveryDate)) {
			// For example, if the delivery date falls on a day the stop's route does not drive,
			// route, stop number and route control all stay null.
			cdn.setRoute(rs.getRoute());
			cdn.setStopNumber(Integer.valueOf(rs.getStopNumber()));
			// The route control found for that route and date is set as returned; none is created
			// here.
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
		// A null presort number means no presort is needed, so nothing is read or written.
		if (presortNumber == null) {
			return;
		}
		// The connection belongs to the current transaction and is not closed here; only
		// statements and result sets are closed.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select count(1) from presortbatch pb where pb.batch_id = ? and pb.presortnumber = ?");
			stmt.setLong(1, batchID);
			stmt.setInt(2, presortNumber.intValue());
			rs = stmt.executeQuery();
			// A row for this batch and presort number already exists, so the method returns
			// without inserting.
			if (rs.next() && rs.getInt(1) > 0) {
				return;
			}
			// The count statement is closed before the variable is reused for the insert. The
			// result set is nulled so the finally block does not close it a second time.
			DbUtils.close(rs, stmt);
			rs = null;

			// The new part starts open ('N') with rdncreated 0, that is, with no residential
			// delivery notes yet.
			stmt = con.prepareStatement("insert into presortbatch (batch_id, presortnumber, closed, rdncreated) values (?, ?, 'N', 0)");
			stmt.setLong(1, batchID);
			stmt.setInt(2, presortNumber.intValue());
			stmt.executeUpdate();
			if (log.isDebugEnabled()) {
				log.debug("Presort " + presortNumber + " created in batch " + batchID + " for delivery date " + deliveryDate);
			}
		} catch (Exception e) {
			// Any failure, SQL or otherwise, is passed to the server exception handler; whether it
			// rethrows is decided there.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Looked up from the application context on each call instead of being injected.
	 */
	private DeliverySchemeProcedures delSchemeProcedures() {
		return Main.getBean(DeliverySchemeProcedures.class);
	}
}
