package obvatia.dal.delivery;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.DeliveryOrPickUp;
import obvatia.bl.delivery.LinkedStrEvenReturn;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.StraightEvenReturn;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.SqlRows;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the straight even returns (table STRAIGHTEVENRETURN): what is expected
 * back from a customer's distribution point after a delivery, and what the driver picked up. The
 * status is of type SR: 10 outstanding, 20 processed, 30 cancelled. Outstanding records without a
 * stop wait for the first stop of the customer on or after their pick up date.
 */
@Repository
public class PDStraightEvenReturn extends AbsDeliveryPD<StraightEvenReturn> implements IPDStraightEvenReturn {

	/** The customer of a record, through its distribution point and department. */
	private static final String CUSTOMER_OF_SER = "(select D.CUSTOMER_ID from DISTRIBUTIONPOINT DP join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID "
			+ "where DP.DISTRIBUTIONPOINT_ID = T.DISTRIBUTIONPOINT_ID)";

	/**
	 * Each statement that uses this looks up the outstanding status by type SR and code 10.
	 * Without such a status row the comparison is with null and matches nothing.
	 */
	private static final String OUTSTANDING = " T.STATUS_ID = (select STATUS_ID from STATUS where STATUSTYPE = 'SR' and CODE = '10') ";

	/**
	 * The column order must match values() and the row indices 1 to 14 read in fill().
	 */
	public PDStraightEvenReturn() {
		super("STRAIGHTEVENRETURN", "PACKINGNOTELINE_ID", "STOP_ID", "STATUS_ID", "DISTRIBUTIONPOINT_ID", "PRODUCT_ID", "SIZEDEFINITION_ID",
				"FINISHINGMETHOD_ID", "DELIVERYSCHEME_ID", "PROCESSBUSINESSUNIT_ID", "PICKUPDATE", "QTYEXPECTED", "QTYRETURNED", "ENDCONTRACT",
				"INYEARLYSTOP");
	}

	@Override
	protected StraightEvenReturn newObject() {
		return new StraightEvenReturn();
	}

	@Override
	protected Object[] values(StraightEvenReturn s) {
		// Boolean flags are written through yn().
		return new Object[] { ref(s.getPackingNoteLine()), ref(s.getStop()), ref(s.getStatus()), ref(s.getDistributionPoint()), ref(s.getProduct()),
				ref(s.getSizeDefinition()), ref(s.getFinishingMethod()), ref(s.getDeliveryScheme()), ref(s.getProcessBusinessUnit()), s.getPickUpDate(),
				Integer.valueOf(s.getQtyExpected()), Integer.valueOf(s.getQtyReturned()), yn(s.isEndContract()), yn(s.isInYearlyStop()) };
	}

	@Override
	protected void fill(Object[] row, StraightEvenReturn s) {
		s.setPackingNoteLine(row[1] == null ? null : new PackingNoteLine(SqlRows.toLong(row[1])));
		s.setStop(row[2] == null ? null : new Stop(SqlRows.toLong(row[2])));
		s.setStatus(row[3] == null ? null : new Status(SqlRows.toLong(row[3])));
		s.setDistributionPoint(row[4] == null ? null : new DistributionPoint(SqlRows.toLong(row[4])));
		s.setProduct(row[5] == null ? null : new Product(SqlRows.toLong(row[5])));
		s.setSizeDefinition(row[6] == null ? null : new SizeDefinition(SqlRows.toLong(row[6])));
		s.setFinishingMethod(row[7] == null ? null : new FinishingMethod(SqlRows.toLong(row[7])));
		s.setDeliveryScheme(row[8] == null ? null : new DeliveryScheme(SqlRows.toLong(row[8])));
		s.setProcessBusinessUnit(row[9] == null ? null : new BusinessUnit(SqlRows.toLong(row[9])));
		s.setPickUpDate(SqlRows.toDate(row[10]));
		s.setQtyExpected(SqlRows.toInt(row[11]));
		s.setQtyReturned(SqlRows.toInt(row[12]));
		s.setEndContract(SqlRows.isYes(row[13]));
		s.setInYearlyStop(SqlRows.isYes(row[14]));
	}

	/** The same record: packing note line, delivery scheme, distribution point, pick up date and status. */
	@Override
	public long getUnique(StraightEvenReturn s) throws ServerArchipelException {
		// Null foreign keys are compared as 0 through coalesce. id() turns an ID of 0 or less, as
		// of an unsaved reference, into 0, so a record without a packing note line matches a row
		// whose column is null. The pick up date is compared as is. The result is -1 when no
		// record matches.
		ArrayList<Object[]> rows = SqlRows.rows("select STRAIGHTEVENRETURN_ID from STRAIGHTEVENRETURN where coalesce(PACKINGNOTELINE_ID, 0) = ? "
				+ "and coalesce(DELIVERYSCHEME_ID, 0) = ? and coalesce(DISTRIBUTIONPOINT_ID, 0) = ? and PICKUPDATE = ? and coalesce(STATUS_ID, 0) = ?",
				id(s.getPackingNoteLine() == null ? 0 : s.getPackingNoteLine().getID()), id(s.getDeliveryScheme() == null ? 0 : s.getDeliveryScheme().getID()),
				id(s.getDistributionPoint() == null ? 0 : s.getDistributionPoint().getID()), s.getPickUpDate(),
				id(s.getStatus() == null ? 0 : s.getStatus().getID()));
		return rows.isEmpty() ? -1L : SqlRows.toLong(rows.get(0)[0]);
	}

	/**
	 * Clamps negative IDs, such as the -1 of a new object, to 0 to match the coalesce(..., 0) of
	 * the query.
	 */
	private static Long id(long id) {
		return Long.valueOf(Math.max(id, 0));
	}

	/** The ID of the SR status with the code. */
	private static long statusID(String code) throws ServerArchipelException {
		return SqlRows.firstLong("select STATUS_ID from STATUS where STATUSTYPE = 'SR' and CODE = ?", code);
	}

	// ------------------------------------------------------------------ stops

	/**
	 * Links the outstanding records of the customer due on the driving date (no stop yet) to the
	 * stop; with a delivery point only those of its distribution points. Arguments as the callers
	 * pass them: customer, driving date, stop, delivery point, plant.
	 */
	@Override
	public void updateRecordsForStop(long customerID, Date drivingDate, long stopID, DeliveryPoint deliveryPoint, long plantID)
			throws ServerArchipelException {
		updateRecordsForStopPerPlantDepartment(customerID, drivingDate, stopID, deliveryPoint, plantID, null, null);
	}

	/** As updateRecordsForStop, for the packing notes of the plant departments between the two codes (null: no bound). */
	@Override
	public void updateRecordsForStopPerPlantDepartment(long customerID, Date drivingDate, long stopID, DeliveryPoint deliveryPoint, long plantID,
			String minPlantDepartmentCode, String maxPlantDepartmentCode) throws ServerArchipelException {
		// Without a delivery point 0 is bound, which switches off the delivery point test below.
		long deliveryPointID = deliveryPoint == null ? 0 : deliveryPoint.getID();
		// Only outstanding records without a stop and due on or before the driving date are taken.
		// Values follow the placeholders: stop, date, customer, delivery point twice, plant twice,
		// then one value for the null test of the plant department range, then the two bounds. The
		// null test gets the minimum code, or the maximum when there is no minimum, so the range
		// applies as soon as either bound is set. Coalesce leaves a missing bound open. Records
		// without a process business unit or without a packing note line pass those two tests.
		SqlRows.execute("update STRAIGHTEVENRETURN T set STOP_ID = ? where" + OUTSTANDING + "and T.STOP_ID is null and T.PICKUPDATE <= ? and "
				+ CUSTOMER_OF_SER + " = ? and (? <= 0 or exists (select 1 from DISTRIBUTIONPOINT DP where DP.DISTRIBUTIONPOINT_ID = T.DISTRIBUTIONPOINT_ID "
				+ "and DP.DELIVERYPOINT_ID = ?)) and (? <= 0 or T.PROCESSBUSINESSUNIT_ID is null or exists (select 1 from BUSINESSUNIT B "
				+ "where B.BUSINESSUNIT_ID = T.PROCESSBUSINESSUNIT_ID and B.PLANT_ID = ?)) and (cast(? as varchar) is null or T.PACKINGNOTELINE_ID is null "
				+ "or exists (select 1 from PACKINGNOTELINE L join PACKINGNOTE PN on PN.PACKINGNOTE_ID = L.PACKINGNOTE_ID join PLANTDEPARTMENT PD "
				+ "on PD.PLANTDEPARTMENT_ID = PN.PLANTDEPARTMENT_ID where L.PACKINGNOTELINE_ID = T.PACKINGNOTELINE_ID and PD.CODE >= coalesce(?, PD.CODE) "
				+ "and PD.CODE <= coalesce(?, PD.CODE)))",
				Long.valueOf(stopID), drivingDate, Long.valueOf(customerID), Long.valueOf(deliveryPointID), Long.valueOf(deliveryPointID),
				Long.valueOf(plantID), Long.valueOf(plantID), minPlantDepartmentCode != null ? minPlantDepartmentCode : maxPlantDepartmentCode,
				minPlantDepartmentCode, maxPlantDepartmentCode);
	}

	/** Outstanding records of a removed stop wait for the next stop again. */
	@Override
	public void updateRecordsForDeletedStop(long stopID) throws ServerArchipelException {
		unlinkStop(stopID);
	}

	private void unlinkStop(long stopID) throws ServerArchipelException {
		// Only outstanding records are untied; processed and cancelled records keep the stop they
		// were picked up on.
		SqlRows.execute("update STRAIGHTEVENRETURN T set STOP_ID = null where T.STOP_ID = ? and" + OUTSTANDING, Long.valueOf(stopID));
	}

	@Override
	public void updateRecordsForMoveStop(long oldStopID, long newStopID) throws ServerArchipelException {
		// As in unlinkStop, processed and cancelled records stay on the old stop.
		SqlRows.execute("update STRAIGHTEVENRETURN T set STOP_ID = ? where T.STOP_ID = ? and" + OUTSTANDING, Long.valueOf(newStopID), Long.valueOf(oldStopID));
	}

	@Override
	public void updateRecordsForCancelStop(long stopID) throws ServerArchipelException {
		unlinkStop(stopID);
	}

	@Override
	public void updateRecordsForCancelStop(ArrayList stopIDs) throws ServerArchipelException {
		if (stopIDs == null) {
			return;
		}
		for (Object stopID : stopIDs) {
			unlinkStop(SqlRows.toLong(stopID));
		}
	}

	/** An undeliverable stop picks nothing up: its outstanding records lose the stop and the returned quantity. */
	@Override
	public void updateStraightEvenReturnForUndeliverableStop(long stopID) throws ServerArchipelException {
		// The returned quantity goes back to 0, so nothing counts as picked up once the record is
		// tied to a later stop.
		SqlRows.execute("update STRAIGHTEVENRETURN T set STOP_ID = null, QTYRETURNED = 0 where T.STOP_ID = ? and" + OUTSTANDING, Long.valueOf(stopID));
	}

	@Override
	public void updateRecordsForChangeBU(long stopID, long fromBusinessUnitID, long toBusinessUnitID) throws ServerArchipelException {
		// Records of every status on the stop move to the new business unit, but only those that
		// had the old one.
		SqlRows.execute("update STRAIGHTEVENRETURN T set PROCESSBUSINESSUNIT_ID = ? where T.STOP_ID = ? and T.PROCESSBUSINESSUNIT_ID = ?",
				Long.valueOf(toBusinessUnitID), Long.valueOf(stopID), Long.valueOf(fromBusinessUnitID));
	}

	// ------------------------------------------------------------------ packing notes

	/** True when lines of the packing note still have outstanding records. */
	@Override
	public boolean checkForOutstandingRecords(long packingNoteID) throws ServerArchipelException {
		return SqlRows.exists("select 1 from STRAIGHTEVENRETURN T join PACKINGNOTELINE L on L.PACKINGNOTELINE_ID = T.PACKINGNOTELINE_ID "
				+ "where L.PACKINGNOTE_ID = ? and" + OUTSTANDING, Long.valueOf(packingNoteID));
	}

	@Override
	public void updateRecordsForDeletedPackingNote(long packingNoteID) throws ServerArchipelException {
		// Records of every status are removed, not only the outstanding ones.
		SqlRows.execute("delete from STRAIGHTEVENRETURN where PACKINGNOTELINE_ID in (select PACKINGNOTELINE_ID from PACKINGNOTELINE where PACKINGNOTE_ID = ?)",
				Long.valueOf(packingNoteID));
	}

	/** The outstanding records of a cancelled packing note are cancelled (status 30). */
	@Override
	public void updateRecordsForCancelPackingNote(long packingNoteID) throws ServerArchipelException {
		// The status ID of code 30 is looked up on each call.
		SqlRows.execute("update STRAIGHTEVENRETURN T set STATUS_ID = ? where" + OUTSTANDING + "and T.PACKINGNOTELINE_ID in "
				+ "(select PACKINGNOTELINE_ID from PACKINGNOTELINE where PACKINGNOTE_ID = ?)", Long.valueOf(statusID("30")), Long.valueOf(packingNoteID));
	}

	// ------------------------------------------------------------------ deliveries and pick ups

	@Override
	public ArrayList getAllDeliveriesAndPickUps(RouteControl routeControl, long stopID, long distributionPointID) throws ServerArchipelException {
		// Defaults: stops with a reason code are allowed, and end of contract records are kept.
		return getAllDeliveriesAndPickUps(routeControl, stopID, distributionPointID, true, false);
	}

	@Override
	public ArrayList getAllDeliveriesAndPickUps(RouteControl routeControl, long stopID, long distributionPointID, boolean allowReasonCodeOnStop)
			throws ServerArchipelException {
		return getAllDeliveriesAndPickUps(routeControl, stopID, distributionPointID, allowReasonCodeOnStop, false);
	}

	/**
	 * The deliveries and pick ups of the stops of the route control (one stop or distribution point
	 * when given, -1 for all): a line per delivered packing note line and delivery scheme, with the
	 * outstanding records of the same distribution point, product, size, finishing method and
	 * delivery scheme linked to it; outstanding records without a delivery give lines of their own.
	 * Stops with a reason code are left out unless allowed; with checkOnPLPCEndDate the lines of
	 * records expected back at the end of the contract are left out.
	 */
	@Override
	public ArrayList getAllDeliveriesAndPickUps(RouteControl routeControl, long stopID, long distributionPointID, boolean allowReasonCodeOnStop,
			boolean checkOnPLPCEndDate) throws ServerArchipelException {
		ArrayList<DeliveryOrPickUp> lines = new ArrayList<DeliveryOrPickUp>();
		// Stop and distribution point are each bound twice, and a value of 0 or less switches
		// their filter off. The reason code switch is bound as 'Y' or 'N'.
		Long rc = Long.valueOf(routeControl.getID());
		Long stop = Long.valueOf(stopID);
		Long dp = Long.valueOf(distributionPointID);
		String allow = SqlRows.yn(allowReasonCodeOnStop);
		// The quantity comes from the per-scheme row when the line has one, else from the line, so
		// a line split over schemes gives one row per scheme. Packing notes with PN status 40 are
		// left out; without such a status, coalesce gives -1 and none is left out. Columns 0-4 and
		// 9-14 mean the same as in the second query, which newLine relies on.
		for (Object[] r : SqlRows.rows("select S.STOP_ID, S.CUSTOMER_LINK_ID, C.DATEINACTIVE, S.DELIVERYPOINT_ID, S.REASONCODE_ID, PN.PACKINGNOTE_ID, "
				+ "PN.DELIVERYDATE, PN.STATUS_ID, L.PACKINGNOTELINE_ID, PN.DISTRIBUTIONPOINT_ID, DP.DEPARTMENT_ID, L.PRODUCT_ID, L.SIZEDEFINITION_ID, "
				+ "L.FINISHINGMETHOD_ID, PN.PROCESSBUSINESSUNIT_ID, X.PACKINGNOTELINEPERDELSCHEME_ID, X.DELIVERYSCHEME_ID, "
				+ "case when X.PACKINGNOTELINEPERDELSCHEME_ID is null then L.DELIVEREDAMOUNT else X.DELIVEREDQTY end "
				+ "from STOP S join PACKINGNOTE PN on PN.STOP_ID = S.STOP_ID join PACKINGNOTELINE L on L.PACKINGNOTE_ID = PN.PACKINGNOTE_ID "
				+ "left join PACKINGNOTELINEPERDELSCHEME X on X.PACKINGNOTELINE_ID = L.PACKINGNOTELINE_ID "
				+ "left join CUSTOMER C on C.CUSTOMER_ID = S.CUSTOMER_LINK_ID left join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID "
				+ "where S.ROUTECONTROL_ID = ? and (? <= 0 or S.STOP_ID = ?) and (? <= 0 or PN.DISTRIBUTIONPOINT_ID = ?) and (? = 'Y' or S.REASONCODE_ID is null) "
				+ "and PN.STATUS_ID <> coalesce((select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '40'), -1) "
				+ "order by S.STOP_ID, L.PACKINGNOTELINE_ID, X.DELIVERYSCHEME_ID", rc, stop, stop, dp, dp, allow)) {
			// A delivery line keeps ID -1 until an outstanding record attaches to it below.
			DeliveryOrPickUp line = newLine(routeControl, r);
			PackingNote pn = new PackingNote(SqlRows.toLong(r[5]));
			pn.setDeliveryDate(SqlRows.toDate(r[6]));
			pn.setStatus(r[7] == null ? null : new Status(SqlRows.toLong(r[7])));
			PackingNoteLine pnl = new PackingNoteLine(SqlRows.toLong(r[8]));
			pnl.setPackingNote(pn);
			line.setPackingNoteLine(pnl);
			// -1 marks a line without a per-scheme row. updateAllDeliveriesAndPickUps writes the
			// per-scheme quantity only for IDs above 0.
			line.setPackingNotePerDelSchemeID(r[15] == null ? -1L : SqlRows.toLong(r[15]));
			line.setDeliveryScheme(r[16] == null ? null : new DeliveryScheme(SqlRows.toLong(r[16])));
			line.setQtyDelivered(SqlRows.toInt(r[17]));
			// The packing note line gets the product, size and finishing method of the line, so
			// both describe the same article.
			pnl.setProduct(line.getProduct());
			pnl.setSizeDefinition(line.getSizeDefinition());
			pnl.setFinishingMethod(line.getFinishingMethod());
			lines.add(line);
		}
		// A record comes in when it is tied to this stop, or when it is still untied and due by
		// the driving date of the route. Columns 0-4, 9-14, 15 (packing note line) and 16
		// (delivery scheme) sit where newLine and findLine read them. A delivery point that is
		// null on either side matches. With checkOnPLPCEndDate 'N' the end of contract test is
		// off.
		for (Object[] r : SqlRows.rows("select S.STOP_ID, S.CUSTOMER_LINK_ID, C.DATEINACTIVE, S.DELIVERYPOINT_ID, S.REASONCODE_ID, T.STRAIGHTEVENRETURN_ID, "
				+ "T.PICKUPDATE, T.QTYEXPECTED, T.QTYRETURNED, T.DISTRIBUTIONPOINT_ID, DP.DEPARTMENT_ID, T.PRODUCT_ID, T.SIZEDEFINITION_ID, "
				+ "T.FINISHINGMETHOD_ID, T.PROCESSBUSINESSUNIT_ID, T.PACKINGNOTELINE_ID, T.DELIVERYSCHEME_ID, T.ENDCONTRACT, T.INYEARLYSTOP "
				+ "from STOP S join ROUTECONTROL R on R.ROUTECONTROL_ID = S.ROUTECONTROL_ID join STRAIGHTEVENRETURN T on " + CUSTOMER_OF_SER
				+ " = S.CUSTOMER_LINK_ID join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = T.DISTRIBUTIONPOINT_ID "
				+ "left join CUSTOMER C on C.CUSTOMER_ID = S.CUSTOMER_LINK_ID "
				+ "where S.ROUTECONTROL_ID = ? and (? <= 0 or S.STOP_ID = ?) and (? <= 0 or T.DISTRIBUTIONPOINT_ID = ?) and (? = 'Y' or S.REASONCODE_ID is null) "
				+ "and" + OUTSTANDING + "and (T.STOP_ID = S.STOP_ID or (T.STOP_ID is null and T.PICKUPDATE <= R.DRIVINGDATE)) "
				+ "and (S.DELIVERYPOINT_ID is null or DP.DELIVERYPOINT_ID is null or DP.DELIVERYPOINT_ID = S.DELIVERYPOINT_ID) "
				+ "and (? = 'N' or T.ENDCONTRACT <> 'Y') order by S.STOP_ID, T.PICKUPDATE, T.STRAIGHTEVENRETURN_ID",
				rc, stop, stop, dp, dp, allow, SqlRows.yn(checkOnPLPCEndDate))) {
			long serID = SqlRows.toLong(r[5]);
			// An untied record joins every stop of its customer on the route. Since rows are
			// ordered by stop, the record goes to the first stop only.
			if (isLinked(lines, serID)) {
				continue;
			}
			// The packing note line is -1 when the record has none.
			LinkedStrEvenReturn linked = new LinkedStrEvenReturn(serID, r[15] == null ? -1L : SqlRows.toLong(r[15]), SqlRows.toDate(r[6]),
					SqlRows.toInt(r[7]), SqlRows.toInt(r[8]));
			// The record joins the delivery line of the same stop and article. If none is found,
			// it gets a line of its own with the record's scheme and packing note line.
			DeliveryOrPickUp line = findLine(lines, r);
			if (line == null) {
				line = newLine(routeControl, r);
				line.setDeliveryScheme(r[16] == null ? null : new DeliveryScheme(SqlRows.toLong(r[16])));
				line.setPackingNoteLine(r[15] == null ? null : new PackingNoteLine(SqlRows.toLong(r[15])));
				line.setPackingNotePerDelSchemeID(-1L);
				lines.add(line);
			}
			// Only the first record on a line sets its ID, pick up date and flags; later records
			// only add their quantities. A delivery line thus takes the ID of its first record.
			if (line.getID() <= 0) {
				line.setID(serID);
				line.setPickUpDate(linked.getPickUpDate());
				line.setEndContract(SqlRows.isYes(r[17]));
				line.setInYearlyStop(SqlRows.isYes(r[18]));
			}
			// The expected and returned quantities of the line are the sums over its records.
			line.setQtyExpected(line.getQtyExpected() + linked.getQtyExpected());
			line.setQtyReturned(line.getQtyReturned() + linked.getQtyReturned());
			line.addLinkedStrEvenReturn(linked);
		}
		return lines;
	}

	/** A line of the stop in the row (columns 0-4 the stop, 9-14 distribution point to business unit). */
	private static DeliveryOrPickUp newLine(RouteControl routeControl, Object[] r) {
		// -1 marks a line that no record backs yet.
		DeliveryOrPickUp line = new DeliveryOrPickUp(-1L);
		Stop stop = new Stop(SqlRows.toLong(r[0]));
		Customer customer = new Customer(SqlRows.toLong(r[1]));
		customer.setDateInactive(SqlRows.toDate(r[2]));
		stop.setCustomer(customer);
		stop.setDeliveryPoint(r[3] == null ? null : new DeliveryPoint(SqlRows.toLong(r[3])));
		stop.setReasonCode(r[4] == null ? null : new ReasonCode(SqlRows.toLong(r[4])));
		stop.setRouteControl(routeControl);
		line.setStop(stop);
		line.setRouteControl(routeControl);
		// A department is built only when the row has a distribution point.
		DistributionPoint dp = r[9] == null ? null : new DistributionPoint(SqlRows.toLong(r[9]));
		if (dp != null) {
			Department department = new Department(SqlRows.toLong(r[10]));
			department.setCustomer(customer);
			dp.setDepartment(department);
		}
		line.setDistributionPoint(dp);
		line.setProduct(r[11] == null ? null : new Product(SqlRows.toLong(r[11])));
		line.setSizeDefinition(r[12] == null ? null : new SizeDefinition(SqlRows.toLong(r[12])));
		line.setFinishingMethod(r[13] == null ? null : new FinishingMethod(SqlRows.toLong(r[13])));
		line.setProcessBusinessUnit(r[14] == null ? null : new BusinessUnit(SqlRows.toLong(r[14])));
		return line;
	}

	private static boolean isLinked(ArrayList<DeliveryOrPickUp> lines, long serID) {
		for (DeliveryOrPickUp line : lines) {
			if (line.isSERInLinkList(serID)) {
				return true;
			}
		}
		return false;
	}

	/** The delivery line of the same stop, distribution point, product, size, finishing method and delivery scheme. */
	private static DeliveryOrPickUp findLine(ArrayList<DeliveryOrPickUp> lines, Object[] r) {
		for (DeliveryOrPickUp line : lines) {
			if (line.getStop().getID() == SqlRows.toLong(r[0]) && idOf(line.getDistributionPoint()) == SqlRows.toLong(r[9])
					&& idOf(line.getProduct()) == SqlRows.toLong(r[11]) && idOf(line.getSizeDefinition()) == SqlRows.toLong(r[12])
					&& idOf(line.getFinishingMethod()) == SqlRows.toLong(r[13]) && idOf(line.getDeliveryScheme()) == SqlRows.toLong(r[16])) {
				return line;
			}
		}
		return null;
	}

	private static long idOf(obvatia.bl.PersistentObject po) {
		// A missing reference counts as ID 0.
		return po == null ? 0 : po.getID();
	}

	/**
	 * Stores what the route reported: the delivered quantity per delivery scheme of the lines
	 * flagged so, and the returned quantity of each line spread over its linked outstanding records
	 * in pick up date order (each filled up to its expected quantity, the rest on the last), which
	 * are tied to the line's stop. A line flagged 'I' without records gets a new outstanding
	 * record for what was picked up.
	 */
	@Override
	public void updateAllDeliveriesAndPickUps(RouteControl routeControl, ArrayList deliveriesAndPickUps) throws ServerArchipelException {
		if (deliveriesAndPickUps == null) {
			return;
		}
		for (Object o : deliveriesAndPickUps) {
			DeliveryOrPickUp line = (DeliveryOrPickUp) o;
			// The per-scheme delivered quantity is written only for lines flagged 'U' that have a
			// real per-scheme row.
			if (line.getDbFlagPNLPDS() == 'U' && line.getPackingNotePerDelSchemeID() > 0) {
				SqlRows.execute("update PACKINGNOTELINEPERDELSCHEME set DELIVEREDQTY = ? where PACKINGNOTELINEPERDELSCHEME_ID = ?",
						Integer.valueOf(line.getQtyDelivered()), Long.valueOf(line.getPackingNotePerDelSchemeID()));
			}
			// New lines with a picked up quantity get a record first. insertPickUp sets the line
			// ID and its linked record, so the block below then handles the line like any other.
			if (line.getID() <= 0 && line.getDbFlag() == 'I' && line.getQtyReturned() != 0) {
				insertPickUp(routeControl, line);
			}
			if (line.getID() > 0) {
				// Lines built from a single record, as in getAllDeliveriesAndPickUpsForRAImport,
				// carry its ID but no linked records. The line itself then stands in as its only
				// record.
				if (line.getLinkedStrEvenReturnRecords().isEmpty()) {
					line.addLinkedStrEvenReturn(new LinkedStrEvenReturn(line.getID(), idOf(line.getPackingNoteLine()) > 0 ? line.getPackingNoteLine().getID()
							: -1L, line.getPickUpDate(), line.getQtyExpected(), line.getQtyReturned()));
				}
				spreadReturned(line);
			}
		}
	}

	private void spreadReturned(DeliveryOrPickUp line) throws ServerArchipelException {
		int rest = line.getQtyReturned();
		// Without a stop, null is bound and coalesce keeps each record's own stop.
		Long stopID = line.getStop() == null || line.getStop().getID() <= 0 ? null : Long.valueOf(line.getStop().getID());
		for (Iterator<LinkedStrEvenReturn> it = line.getLinkedStrEvenReturnRecords().iterator(); it.hasNext();) {
			LinkedStrEvenReturn linked = it.next();
			// Every record but the last takes at most its expected quantity and never less than 0.
			// The last takes what remains, which can exceed its expected quantity or be negative.
			// Example: 7 returned over expected 5 and 4 gives 5 and 2; 12 returned gives 5 and 7.
			int qty = it.hasNext() ? Math.max(0, Math.min(rest, linked.getQtyExpected())) : rest;
			rest -= qty;
			linked.setQtyReturned(qty);
			SqlRows.execute("update STRAIGHTEVENRETURN set QTYRETURNED = ?, STOP_ID = coalesce(?, STOP_ID), SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ "where STRAIGHTEVENRETURN_ID = ?", Integer.valueOf(qty), stopID, Long.valueOf(getSysUserID()), SqlRows.now(),
					Long.valueOf(linked.getStraightEvenReturnID()));
		}
	}

	/** A new outstanding record, due on the driving date, for what was picked up at a line without records. */
	private void insertPickUp(RouteControl routeControl, DeliveryOrPickUp line) throws ServerArchipelException {
		StraightEvenReturn ser = new StraightEvenReturn(-1L);
		ser.setPackingNoteLine(line.getPackingNoteLine());
		ser.setStop(line.getStop());
		// Status code 10 makes the new record outstanding.
		ser.setStatus(new Status(statusID("10")));
		ser.setDistributionPoint(line.getDistributionPoint());
		ser.setProduct(line.getProduct());
		ser.setSizeDefinition(line.getSizeDefinition());
		ser.setFinishingMethod(line.getFinishingMethod());
		ser.setDeliveryScheme(line.getDeliveryScheme());
		ser.setProcessBusinessUnit(line.getProcessBusinessUnit());
		// The record is due on the driving date of the route, or today when there is none.
		ser.setPickUpDate(routeControl != null && routeControl.getDrivingDate() != null ? routeControl.getDrivingDate() : new Date(System.currentTimeMillis()));
		ser.setQtyReturned(line.getQtyReturned());
		long id = create(ser);
		line.setID(id);
		line.setPickUpDate(ser.getPickUpDate());
		// The linked record has expected 0, since nothing was expected of it.
		line.addLinkedStrEvenReturn(new LinkedStrEvenReturn(id, idOf(line.getPackingNoteLine()) > 0 ? line.getPackingNoteLine().getID() : -1L,
				ser.getPickUpDate(), 0, line.getQtyReturned()));
	}

	/** The delivered quantity of the lines without delivery scheme, where the route reported one. */
	@Override
	public void updateAllPNLs(ArrayList packingNoteLines) throws ServerArchipelException {
		if (packingNoteLines == null) {
			return;
		}
		for (Object o : packingNoteLines) {
			DeliveryOrPickUp line = (DeliveryOrPickUp) o;
			// Either flag 'U' writes the line's delivered amount.
			if (line.getPackingNoteLine() != null && (line.getDbFlagPNLPDS() == 'U' || line.getDbFlag() == 'U')) {
				SqlRows.execute("update PACKINGNOTELINE set DELIVEREDAMOUNT = ? where PACKINGNOTELINE_ID = ?", Integer.valueOf(line.getQtyDelivered()),
						Long.valueOf(line.getPackingNoteLine().getID()));
			}
		}
	}

	/**
	 * Adds the soil count lines to the lines of the same distribution point, product, size and
	 * finishing method (the first such line); a soil count line without one gets a line of its own.
	 */
	@Override
	public ArrayList mixArrayListsSC(ArrayList lines, ArrayList soilCountLines) {
		// The given list is extended in place and returned; a null list gives a new one.
		ArrayList result = lines == null ? new ArrayList() : lines;
		if (soilCountLines == null) {
			return result;
		}
		for (Object o : soilCountLines) {
			SoilCountLine scl = (SoilCountLine) o;
			// A soil count line without a soil count has distribution point 0.
			long dp = scl.getSoilCount() == null ? 0 : idOf(scl.getSoilCount().getDistributionPoint());
			DeliveryOrPickUp match = null;
			for (Object l : result) {
				DeliveryOrPickUp line = (DeliveryOrPickUp) l;
				// Only lines without a soil count line are matched, so each line takes at most
				// one. A second soil count line of the same article goes to the next matching line
				// or to a new one.
				if (line.getSoilCountLine() == null && idOf(line.getDistributionPoint()) == dp && idOf(line.getProduct()) == idOf(scl.getProduct())
						&& idOf(line.getSizeDefinition()) == idOf(scl.getSizeDefinition()) && idOf(line.getFinishingMethod()) == idOf(scl.getFinishingMethod())) {
					match = line;
					break;
				}
			}
			if (match == null) {
				match = new DeliveryOrPickUp(-1L);
				match.setDistributionPoint(scl.getSoilCount() == null ? null : scl.getSoilCount().getDistributionPoint());
				match.setProduct(scl.getProduct());
				match.setSizeDefinition(scl.getSizeDefinition());
				match.setFinishingMethod(scl.getFinishingMethod());
				match.setProcessBusinessUnit(scl.getSoilCount() == null ? null : scl.getSoilCount().getProcessBusinessUnit());
				result.add(match);
			}
			match.setSoilCountLine(scl);
		}
		return result;
	}

	// ------------------------------------------------------------------ checks

	/** Outstanding records of the customer. */
	@Override
	public boolean existsOutstandingStraightEvenReturns(long customerID) throws ServerArchipelException {
		return SqlRows.exists("select 1 from STRAIGHTEVENRETURN T where" + OUTSTANDING + "and " + CUSTOMER_OF_SER + " = ?", Long.valueOf(customerID));
	}

	/** Outstanding records of the customer waiting for, or tied to a stop of, the route stop. */
	@Override
	public boolean existsOutstandingStraightEvenReturns(long routeStopID, long customerID) throws ServerArchipelException {
		// Untied records count for any route stop of the customer.
		return SqlRows.exists("select 1 from STRAIGHTEVENRETURN T where" + OUTSTANDING + "and " + CUSTOMER_OF_SER + " = ? and (T.STOP_ID is null "
				+ "or T.STOP_ID in (select STOP_ID from STOP where ROUTESTOP_ID = ?))", Long.valueOf(customerID), Long.valueOf(routeStopID));
	}

	/** Outstanding records of the business unit, distribution point, product, size, finishing method and delivery scheme. */
	@Override
	public boolean existsOutstandingStraightEvenReturns(long businessUnitID, long distributionPointID, long productID, long sizeID,
			long finishingMethodID, long deliverySchemeID) throws ServerArchipelException {
		// A business unit of 0 or less switches off that test; the other five must match exactly.
		return SqlRows.exists("select 1 from STRAIGHTEVENRETURN T where" + OUTSTANDING + "and (? <= 0 or T.PROCESSBUSINESSUNIT_ID = ?) "
				+ "and T.DISTRIBUTIONPOINT_ID = ? and T.PRODUCT_ID = ? and T.SIZEDEFINITION_ID = ? and T.FINISHINGMETHOD_ID = ? and T.DELIVERYSCHEME_ID = ?",
				Long.valueOf(businessUnitID), Long.valueOf(businessUnitID), Long.valueOf(distributionPointID), Long.valueOf(productID), Long.valueOf(sizeID),
				Long.valueOf(finishingMethodID), Long.valueOf(deliverySchemeID));
	}

	/** Records tied to a stop of the route control. */
	@Override
	public boolean existsStraightEvenReturnsForRouteControl(long routeControlID) throws ServerArchipelException {
		// Records of every status count.
		return SqlRows.exists("select 1 from STRAIGHTEVENRETURN T join STOP S on S.STOP_ID = T.STOP_ID where S.ROUTECONTROL_ID = ?", Long.valueOf(routeControlID));
	}

	/** Outstanding records of the customer in a yearly stop, due on the driving date (of the delivery point when given). */
	@Override
	public boolean existsRecordsInYearlyStop(long customerID, Date drivingDate, DeliveryPoint deliveryPoint) throws ServerArchipelException {
		long deliveryPointID = deliveryPoint == null ? 0 : deliveryPoint.getID();
		// Without a delivery point, 0 is bound and the delivery point test is off.
		return SqlRows.exists("select 1 from STRAIGHTEVENRETURN T join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = T.DISTRIBUTIONPOINT_ID where"
				+ OUTSTANDING + "and T.INYEARLYSTOP = 'Y' and T.PICKUPDATE <= ? and " + CUSTOMER_OF_SER + " = ? and (? <= 0 or DP.DELIVERYPOINT_ID = ?)",
				drivingDate, Long.valueOf(customerID), Long.valueOf(deliveryPointID), Long.valueOf(deliveryPointID));
	}

	// ------------------------------------------------------------------ route assistant

	/** What the driver should pick up of the product at the customer's stop on the date. */
	@Override
	public long getQtyToPick(long customerID, long stopID, long productID, long sizeID, long finishingMethodID, Date date) throws ServerArchipelException {
		// Counts records tied to the stop and untied ones due by the date. Coalesce gives 0 when
		// there are none.
		return SqlRows.firstLong("select coalesce(sum(T.QTYEXPECTED), 0) from STRAIGHTEVENRETURN T where" + OUTSTANDING + "and " + CUSTOMER_OF_SER
				+ " = ? and (T.STOP_ID = ? or (T.STOP_ID is null and T.PICKUPDATE <= ?)) and T.PRODUCT_ID = ? and T.SIZEDEFINITION_ID = ? "
				+ "and T.FINISHINGMETHOD_ID = ?", Long.valueOf(customerID), Long.valueOf(stopID), date, Long.valueOf(productID), Long.valueOf(sizeID),
				Long.valueOf(finishingMethodID));
	}

	/**
	 * The outstanding records of the product for the customer's stop on the date, each as a line
	 * flagged for update, with the picked up quantity spread over them in pick up date order (each
	 * up to its expected quantity, the rest on the last).
	 */
	@Override
	public ArrayList getAllDeliveriesAndPickUpsForRAImport(long customerID, long stopID, long productID, long sizeID, long finishingMethodID,
			Date date, int pickUpQty) throws ServerArchipelException {
		// Records come oldest pick up date first, so the spread below fills the oldest records
		// first.
		ArrayList<StraightEvenReturn> records = list("where" + OUTSTANDING + "and " + CUSTOMER_OF_SER + " = ? and (T.STOP_ID = ? or (T.STOP_ID is null "
				+ "and T.PICKUPDATE <= ?)) and T.PRODUCT_ID = ? and T.SIZEDEFINITION_ID = ? and T.FINISHINGMETHOD_ID = ? order by T.PICKUPDATE, T.STRAIGHTEVENRETURN_ID",
				Long.valueOf(customerID), Long.valueOf(stopID), date, Long.valueOf(productID), Long.valueOf(sizeID), Long.valueOf(finishingMethodID));
		ArrayList lines = new ArrayList();
		int rest = pickUpQty;
		for (int i = 0; i < records.size(); i++) {
			StraightEvenReturn ser = records.get(i);
			// This is the same spread as in spreadReturned: 7 picked up over expected 5 and 4
			// gives 5, then 2. With no records, the picked up quantity yields no line.
			int qty = i < records.size() - 1 ? Math.max(0, Math.min(rest, ser.getQtyExpected())) : rest;
			rest -= qty;
			DeliveryOrPickUp line = new DeliveryOrPickUp(ser.getID());
			line.setStop(new Stop(stopID));
			line.setDistributionPoint(ser.getDistributionPoint());
			line.setProduct(ser.getProduct());
			line.setSizeDefinition(ser.getSizeDefinition());
			line.setFinishingMethod(ser.getFinishingMethod());
			line.setDeliveryScheme(ser.getDeliveryScheme());
			line.setPackingNoteLine(ser.getPackingNoteLine());
			line.setProcessBusinessUnit(ser.getProcessBusinessUnit());
			line.setPickUpDate(ser.getPickUpDate());
			line.setQtyExpected(ser.getQtyExpected());
			line.setQtyReturned(qty);
			line.setDbFlag('U');
			lines.add(line);
		}
		return lines;
	}

	/** The route control of the stop of the record, null when it has none. */
	@Override
	public RouteControl getRouteControlPerStraightEvenReturn(long straightEvenReturnID) throws ServerArchipelException {
		long id = SqlRows.firstLong("select S.ROUTECONTROL_ID from STRAIGHTEVENRETURN T join STOP S on S.STOP_ID = T.STOP_ID where T.STRAIGHTEVENRETURN_ID = ?",
				Long.valueOf(straightEvenReturnID));
		// An ID of 0 or less means no route control.
		return id > 0 ? new RouteControl(id) : null;
	}

	/** The stop with its number, status, customer and route control (and its driving date). */
	@Override
	public Stop getStopMinInfo(long stopID) throws ServerArchipelException {
		ArrayList<Object[]> rows = SqlRows.rows("select S.STOP_ID, S.STOPNUMBER, S.STATUS, S.CUSTOMER_LINK_ID, C.CUSTOMERNUMBER, S.ROUTECONTROL_ID, "
				+ "R.DRIVINGDATE, S.DELIVERYPOINT_ID from STOP S left join CUSTOMER C on C.CUSTOMER_ID = S.CUSTOMER_LINK_ID "
				+ "left join ROUTECONTROL R on R.ROUTECONTROL_ID = S.ROUTECONTROL_ID where S.STOP_ID = ?", Long.valueOf(stopID));
		if (rows.isEmpty()) {
			return null;
		}
		Object[] r = rows.get(0);
		Stop stop = new Stop(SqlRows.toLong(r[0]));
		stop.setStopNumber(SqlRows.toInt(r[1]));
		stop.setStatus(SqlRows.toInt(r[2]));
		stop.setCustomer(r[3] == null ? null : new Customer(SqlRows.toLong(r[3]), SqlRows.toLong(r[4])));
		if (r[5] != null) {
			RouteControl rc = new RouteControl(SqlRows.toLong(r[5]));
			rc.setDrivingDate(SqlRows.toDate(r[6]));
			stop.setRouteControl(rc);
		}
		stop.setDeliveryPoint(r[7] == null ? null : new DeliveryPoint(SqlRows.toLong(r[7])));
		return stop;
	}

	/** The invoices whose packing note lines still have outstanding records, each once. */
	@Override
	public ArrayList getOutstandingSERLinkedToInvoicedPNL() throws ServerArchipelException {
		ArrayList invoices = new ArrayList();
		// The invoice of the line is taken, or else that of the packing note. Distinct lists each
		// invoice once even when many records point to it.
		for (Object[] r : SqlRows.rows("select distinct IH.INVOICEHEADER_ID, IH.INVOICENUMBER, IH.INVOICEDATE, IH.BILLTOCUSTOMER_LINK_ID, C.CUSTOMERNUMBER "
				+ "from STRAIGHTEVENRETURN T join PACKINGNOTELINE L on L.PACKINGNOTELINE_ID = T.PACKINGNOTELINE_ID join PACKINGNOTE PN on "
				+ "PN.PACKINGNOTE_ID = L.PACKINGNOTE_ID join INVOICEHEADER IH on IH.INVOICEHEADER_ID = coalesce(L.INVOICEHEADER_ID, PN.INVOICEHEADER_ID) "
				+ "left join CUSTOMER C on C.CUSTOMER_ID = IH.BILLTOCUSTOMER_LINK_ID where" + OUTSTANDING + "order by IH.INVOICEHEADER_ID")) {
			InvoiceHeader ih = new InvoiceHeader(SqlRows.toLong(r[0]));
			ih.setInvoiceNumber(SqlRows.toLong(r[1]));
			ih.setInvoiceDate(SqlRows.toDate(r[2]));
			ih.setBillToCustomer(r[3] == null ? null : new Customer(SqlRows.toLong(r[3]), SqlRows.toLong(r[4])));
			invoices.add(ih);
		}
		return invoices;
	}

	// ------------------------------------------------------------------ contract changes and clean up

	/**
	 * After a delivery scheme change of a standard delivery line: the outstanding records of the
	 * old scheme move to the new scheme and the new pick up date (when known).
	 */
	@Override
	public void updateOutstandingStraightEvenReturns(long businessUnitID, long distributionPointID, long productID, long sizeID, long finishingMethodID,
			long newDeliverySchemeID, long oldDeliverySchemeID, Date pickUpDate) throws ServerArchipelException {
		// Only untied outstanding records move. A null pick up date keeps each record's own date.
		// An old scheme of 0 or less matches records without a scheme through coalesce(..., 0).
		SqlRows.execute("update STRAIGHTEVENRETURN T set DELIVERYSCHEME_ID = ?, PICKUPDATE = coalesce(?, PICKUPDATE) where" + OUTSTANDING
				+ "and T.STOP_ID is null and (? <= 0 or T.PROCESSBUSINESSUNIT_ID = ?) and T.DISTRIBUTIONPOINT_ID = ? and T.PRODUCT_ID = ? "
				+ "and T.SIZEDEFINITION_ID = ? and T.FINISHINGMETHOD_ID = ? and coalesce(T.DELIVERYSCHEME_ID, 0) = ?", SqlRows.fk(newDeliverySchemeID),
				pickUpDate, Long.valueOf(businessUnitID), Long.valueOf(businessUnitID), Long.valueOf(distributionPointID), Long.valueOf(productID),
				Long.valueOf(sizeID), Long.valueOf(finishingMethodID), Long.valueOf(Math.max(oldDeliverySchemeID, 0)));
	}

	/**
	 * The records to clean up: pick up date in the range, customer, department and distribution
	 * point numbers in their ranges (-1 no bound), status code 10 or 20 (any other value: both),
	 * ordered by pick up date.
	 */
	@Override
	public ArrayList cleanUpPickUpQuantities(Date fromPickUpDate, Date toPickUpDate, long minCustomerNo, long maxCustomerNo, long minDepartmentNo,
			long maxDepartmentNo, long minDistributionPointNo, long maxDistributionPointNo, String statusCode) throws ServerArchipelException {
		// Both pick up dates are inclusive. Each number is bound twice, once for the -1 test and
		// once for the comparison. The status code is bound twice as well, and matches itself
		// exactly when it is 10 or 20.
		return list("join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = T.DISTRIBUTIONPOINT_ID join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID "
				+ "join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID join STATUS ST on ST.STATUS_ID = T.STATUS_ID "
				+ "where T.PICKUPDATE >= ? and T.PICKUPDATE <= ? and (? = -1 or C.CUSTOMERNUMBER >= ?) and (? = -1 or C.CUSTOMERNUMBER <= ?) "
				+ "and (? = -1 or D.DEPARTMENTNUMBER >= ?) and (? = -1 or D.DEPARTMENTNUMBER <= ?) and (? = -1 or DP.DISTRIBUTIONPOINTNUMBER >= ?) "
				+ "and (? = -1 or DP.DISTRIBUTIONPOINTNUMBER <= ?) and (ST.CODE = ? or (? not in ('10', '20') and ST.CODE in ('10', '20'))) "
				+ "order by T.PICKUPDATE, T.STRAIGHTEVENRETURN_ID", fromPickUpDate, toPickUpDate, Long.valueOf(minCustomerNo), Long.valueOf(minCustomerNo),
				Long.valueOf(maxCustomerNo), Long.valueOf(maxCustomerNo), Long.valueOf(minDepartmentNo), Long.valueOf(minDepartmentNo),
				Long.valueOf(maxDepartmentNo), Long.valueOf(maxDepartmentNo), Long.valueOf(minDistributionPointNo), Long.valueOf(minDistributionPointNo),
				Long.valueOf(maxDistributionPointNo), Long.valueOf(maxDistributionPointNo), statusCode, statusCode);
	}
}
