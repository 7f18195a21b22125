package obvatia.dal.delivery;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.CleanCountDelivery;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.SqlRows;
import obvatia.dto.ors.DTOCleanCountsForPackingNote;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the clean count deliveries (table CLEANCOUNTDELIVERY): the clean items of
 * a product counted for a distribution point and delivery date (normal and customer owned
 * quantities), at a workstation or in a clean room batch, until a packing note takes them
 * (PACKINGNOTE_ID set: processed). A clean count made for a delivery variation keeps its ID.
 */
@Repository
public class PDCleanCountDelivery extends AbsDeliveryPD<CleanCountDelivery> implements IPDCleanCountDelivery {

	public PDCleanCountDelivery() {
		// values() and fill() follow this column order; fill() reads it from row[1].
		super("CLEANCOUNTDELIVERY", "PRODUCT_ID", "SIZEDEFINITION_ID", "FINISHINGMETHOD_ID", "DISTRIBUTIONPOINT_ID", "CLEANROOMBATCH_ID", "WORKSTATION_ID",
				"PACKINGNOTE_ID", "DELIVERYDATE", "QUANTITY", "QUANTITYCOG");
	}

	@Override
	protected CleanCountDelivery newObject() {
		return new CleanCountDelivery();
	}

	@Override
	protected Object[] values(CleanCountDelivery c) {
		return new Object[] { ref(c.getProduct()), ref(c.getSizeDefinition()), ref(c.getFinishingMethod()), ref(c.getDistributionPoint()),
				ref(c.getCleanroomBatch()), ref(c.getWorkstation()), ref(c.getPackingNote()), c.getDeliveryDate(), Integer.valueOf(c.getQuantity()),
				Integer.valueOf(c.getQuantityCOG()) };
	}

	@Override
	protected void fill(Object[] row, CleanCountDelivery c) {
		c.setProduct(row[1] == null ? null : new Product(SqlRows.toLong(row[1])));
		c.setSizeDefinition(row[2] == null ? null : new SizeDefinition(SqlRows.toLong(row[2])));
		c.setFinishingMethod(row[3] == null ? null : new FinishingMethod(SqlRows.toLong(row[3])));
		c.setDistributionPoint(row[4] == null ? null : new DistributionPoint(SqlRows.toLong(row[4])));
		c.setCleanroomBatch(row[5] == null ? null : new CleanroomBatch(SqlRows.toLong(row[5])));
		c.setWorkstation(row[6] == null ? null : new Workstation(SqlRows.toLong(row[6])));
		c.setPackingNote(row[7] == null ? null : new PackingNote(SqlRows.toLong(row[7])));
		c.setDeliveryDate(SqlRows.toDate(row[8]));
		c.setQuantity(SqlRows.toInt(row[9]));
		c.setQuantityCOG(SqlRows.toInt(row[10]));
	}

	/** Restriction of a delivery variation (alias V) to the processing and internal business units and plant departments (0 or less: any). */
	private static final String DV_UNITS = " and (? <= 0 or exists (select 1 from PLANTDEPARTMENT PD join BUSINESSUNIT B on B.PLANT_ID = PD.PLANT_ID "
			+ "where PD.PLANTDEPARTMENT_ID = V.PLANTDEPARTMENT_ID and B.BUSINESSUNIT_ID in (?, ?))) and (? <= 0 or V.PLANTDEPARTMENT_ID in (?, ?)) ";

	private static Object[] units(long processingBU, long internalBU, long processingPD, long internalPD) {
		// The larger plant department decides whether that test applies, so either one above 0
		// switches it on. Processing 0 and internal 7 gives 7 and the test V.PLANTDEPARTMENT_ID in
		// (0, 7).
		return new Object[] { Long.valueOf(processingBU), Long.valueOf(processingBU), Long.valueOf(internalBU), Long.valueOf(Math.max(processingPD, internalPD)),
				Long.valueOf(processingPD), Long.valueOf(internalPD) };
	}

	private static Object[] join(Object[] first, Object... rest) {
		Object[] all = new Object[first.length + rest.length];
		System.arraycopy(first, 0, all, 0, first.length);
		System.arraycopy(rest, 0, all, first.length, rest.length);
		return all;
	}

	/**
	 * The clean count lines of the distribution point for the delivery date: one per product, size
	 * and finishing method that has an not yet processed delivery variation on the date (its quantity in
	 * delivered) or a clean count (its ID and counted quantities), by product.
	 */
	@Override
	public ArrayList getAllDeliveryVariationsAndCleanCounts(long distributionPointID, Date deliveryDate, long processingBU, long internalBU,
			long processingPD, long internalPD) throws ServerArchipelException {
		ArrayList<CleanCountDelivery> lines = new ArrayList<CleanCountDelivery>();
		// The first pass fills delivered from the open delivery variations; the second adds the
		// clean counts. A line may come from either pass or both.
		for (Object[] r : SqlRows.rows("select V.PRODUCT_ID, V.SIZEDEFINITION_ID, V.FINISHINGMETHOD_ID, sum(V.AMOUNT) from DELIVERYVARIATIONS V "
				+ "where V.DISTRIBUTIONPOINT_ID = ? and V.DELIVERYDATE = ? and coalesce(V.PROCESSED, 'N') = 'N'" + DV_UNITS
				+ "group by V.PRODUCT_ID, V.SIZEDEFINITION_ID, V.FINISHINGMETHOD_ID", join(new Object[] { Long.valueOf(distributionPointID), deliveryDate },
						units(processingBU, internalBU, processingPD, internalPD)))) {
			CleanCountDelivery line = lineFor(lines, distributionPointID, deliveryDate, r);
			line.setDelivered(line.getDelivered() + SqlRows.toInt(r[3]));
		}
		for (CleanCountDelivery c : list("where T.DISTRIBUTIONPOINT_ID = ? and T.DELIVERYDATE = ? order by T.CLEANCOUNTDELIVERY_ID",
				Long.valueOf(distributionPointID), deliveryDate)) {
			CleanCountDelivery line = lineFor(lines, distributionPointID, deliveryDate,
					new Object[] { Long.valueOf(idOf(c.getProduct())), Long.valueOf(idOf(c.getSizeDefinition())), Long.valueOf(idOf(c.getFinishingMethod())) });
			// The first clean count by ID gives the line its ID, user, timestamp and packing note;
			// later ones of the same key only add their quantities.
			if (line.getID() <= 0) {
				line.setID(c.getID());
				line.setSystemUserID(c.getSystemUserID());
				line.setTimestamp(c.getTimestamp());
				line.setPackingNote(c.getPackingNote());
			}
			line.setQuantity(line.getQuantity() + c.getQuantity());
			line.setQuantityCOG(line.getQuantityCOG() + c.getQuantityCOG());
		}
		return lines;
	}

	private static long idOf(obvatia.bl.PersistentObject po) {
		return po == null ? 0 : po.getID();
	}

	/** The line of the product, size and finishing method of the row (0-2); a new one when there is none. */
	private static CleanCountDelivery lineFor(ArrayList<CleanCountDelivery> lines, long distributionPointID, Date deliveryDate, Object[] r) {
		for (CleanCountDelivery line : lines) {
			if (idOf(line.getProduct()) == SqlRows.toLong(r[0]) && idOf(line.getSizeDefinition()) == SqlRows.toLong(r[1])
					&& idOf(line.getFinishingMethod()) == SqlRows.toLong(r[2])) {
				return line;
			}
		}
		// ID -1 marks a line not yet tied to a clean count, which the check of ID <= 0 relies on.
		CleanCountDelivery line = new CleanCountDelivery(-1L);
		line.setProduct(new Product(SqlRows.toLong(r[0])));
		line.setSizeDefinition(r[1] == null ? null : new SizeDefinition(SqlRows.toLong(r[1])));
		line.setFinishingMethod(r[2] == null ? null : new FinishingMethod(SqlRows.toLong(r[2])));
		line.setDistributionPoint(new DistributionPoint(distributionPointID));
		line.setDeliveryDate(deliveryDate);
		lines.add(line);
		return line;
	}

	/** The clean counts of the distribution point on the date, with the business unit and plant department restriction of their delivery variations. */
	@Override
	public ArrayList getAllRecordsForCleanCountTable(long distributionPointID, Date deliveryDate, long processingBU, long internalBU, long processingPD,
			long internalPD) throws ServerArchipelException {
		// A clean count passes when its product, point and date have no delivery variation, or at
		// least one that meets the unit restriction.
		return list("where T.DISTRIBUTIONPOINT_ID = ? and T.DELIVERYDATE = ? and (not exists (select 1 from DELIVERYVARIATIONS V where "
				+ "V.DISTRIBUTIONPOINT_ID = T.DISTRIBUTIONPOINT_ID and V.PRODUCT_ID = T.PRODUCT_ID and V.DELIVERYDATE = T.DELIVERYDATE) or exists (select 1 "
				+ "from DELIVERYVARIATIONS V where V.DISTRIBUTIONPOINT_ID = T.DISTRIBUTIONPOINT_ID and V.PRODUCT_ID = T.PRODUCT_ID and V.DELIVERYDATE = T.DELIVERYDATE"
				+ DV_UNITS + ")) order by T.PRODUCT_ID, T.CLEANCOUNTDELIVERY_ID", join(new Object[] { Long.valueOf(distributionPointID), deliveryDate },
						units(processingBU, internalBU, processingPD, internalPD)));
	}

	/**
	 * The clean counts of the distribution point (0 or less: all) on the date, unprocessed only or
	 * all, for a customer, product and route when given, starting from a clean room batch and a
	 * clean count ID (0 or less: from the start); with showPreviousChanges also those of earlier
	 * dates still unprocessed.
	 */
	@Override
	public ArrayList getAmountForCleanCount(long distributionPointID, Date deliveryDate, boolean showUnProcessed, boolean showPreviousChanges, long customerID,
			long productID, long dpID, long routeID, long startFromCleanRoomBatchID, long startFromCleanCountID) throws ServerArchipelException {
		// A positive distributionPointID wins over dpID.
		long dp = distributionPointID > 0 ? distributionPointID : dpID;
		// The booleans are bound as "Y"/"N": showPreviousChanges adds unprocessed counts of
		// earlier dates, and showUnProcessed "Y" keeps only counts without a packing note. Values
		// 0 or less lift the matching restriction.
		return list("join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = T.DISTRIBUTIONPOINT_ID join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID "
				+ "where (T.DELIVERYDATE = ? or (? = 'Y' and T.DELIVERYDATE < ? and T.PACKINGNOTE_ID is null)) and (? = 'N' or T.PACKINGNOTE_ID is null) "
				+ "and (? <= 0 or T.DISTRIBUTIONPOINT_ID = ?) and (? <= 0 or D.CUSTOMER_ID = ?) and (? <= 0 or T.PRODUCT_ID = ?) "
				+ "and (? <= 0 or exists (select 1 from ROUTESTOP RS where RS.ROUTE_ID = ? and RS.CUSTOMER_ID = D.CUSTOMER_ID)) "
				+ "and (? <= 0 or coalesce(T.CLEANROOMBATCH_ID, 0) >= ?) and (? <= 0 or T.CLEANCOUNTDELIVERY_ID >= ?) order by T.DELIVERYDATE, T.CLEANCOUNTDELIVERY_ID",
				deliveryDate, SqlRows.yn(showPreviousChanges), deliveryDate, SqlRows.yn(showUnProcessed), dp, dp, customerID, customerID, productID, productID,
				routeID, routeID, startFromCleanRoomBatchID, startFromCleanRoomBatchID, startFromCleanCountID, startFromCleanCountID);
	}

	/** Creates, stores or removes each clean count: a new one (ID 0 or less) is created, one with quantity and COG 0 removed, others stored. */
	@Override
	public void updateCleanCounts(ArrayList cleanCountDeliveries) throws ServerArchipelException {
		if (cleanCountDeliveries == null) {
			return;
		}
		for (Object o : cleanCountDeliveries) {
			CleanCountDelivery c = (CleanCountDelivery) o;
			// A new count with both quantities 0 is never created. An existing one at 0 is removed
			// only while it has no packing note, otherwise stored.
			if (c.getID() <= 0) {
				if (c.getQuantity() != 0 || c.getQuantityCOG() != 0) {
					c.setID(create(c));
				}
			} else if (c.getQuantity() == 0 && c.getQuantityCOG() == 0 && c.getPackingNote() == null) {
				remove(c.getID());
			} else {
				store(c);
			}
		}
	}

	/** The quantity counted and not yet on a packing note for the department on the date. */
	@Override
	public int getAllCleanCountSumForMakeDeliveryNote(Date deliveryDate, long departmentID) throws ServerArchipelException {
		// A null QUANTITYCOG counts as 0.
		return (int) SqlRows.firstLong("select coalesce(sum(T.QUANTITY + coalesce(T.QUANTITYCOG, 0)), 0) from CLEANCOUNTDELIVERY T join DISTRIBUTIONPOINT DP "
				+ "on DP.DISTRIBUTIONPOINT_ID = T.DISTRIBUTIONPOINT_ID where DP.DEPARTMENT_ID = ? and T.DELIVERYDATE = ? and T.PACKINGNOTE_ID is null",
				departmentID, deliveryDate);
	}

	/** True when the distribution point has a clean count on the date already on a packing note. */
	@Override
	public boolean existsCleanCountAndDeliveryNoteForDeliveryVar(Date deliveryDate, long distributionPointID) throws ServerArchipelException {
		return SqlRows.exists("select 1 from CLEANCOUNTDELIVERY where DISTRIBUTIONPOINT_ID = ? and DELIVERYDATE = ? and PACKINGNOTE_ID is not null",
				distributionPointID, deliveryDate);
	}

	/**
	 * Undoes the clean counts of the delivery variation's product, distribution point and date:
	 * those not yet on a packing note are removed.
	 */
	@Override
	public void restoreCleanCounts(long deliveryVariationsID) throws ServerArchipelException {
		// Size and finishing method are compared through coalesce so that null matches null.
		SqlRows.execute("delete from CLEANCOUNTDELIVERY T where T.PACKINGNOTE_ID is null and exists (select 1 from DELIVERYVARIATIONS V where "
				+ "V.DELIVERYVARIATIONS_ID = ? and V.DISTRIBUTIONPOINT_ID = T.DISTRIBUTIONPOINT_ID and V.PRODUCT_ID = T.PRODUCT_ID and V.DELIVERYDATE = T.DELIVERYDATE "
				+ "and coalesce(V.SIZEDEFINITION_ID, 0) = coalesce(T.SIZEDEFINITION_ID, 0) and coalesce(V.FINISHINGMETHOD_ID, 0) = coalesce(T.FINISHINGMETHOD_ID, 0))",
				deliveryVariationsID);
	}

	/**
	 * The quantity of the product for the distribution point on the date: the outstanding delivery
	 * variations and, with includeCleanCounts, the clean counts (only those on a packing note with
	 * onlyProcessed).
	 */
	@Override
	public int getSumForDP(long customerID, long finishingMethodID, long productID, long distributionPointID, Date deliveryDate, boolean onlyProcessed,
			boolean includeCleanCounts) throws ServerArchipelException {
		// Only variations with PROCESSED null or 'N' count; finishing method 0 or less takes any.
		long sum = SqlRows.firstLong("select coalesce(sum(V.AMOUNT), 0) from DELIVERYVARIATIONS V where V.DISTRIBUTIONPOINT_ID = ? and V.PRODUCT_ID = ? "
				+ "and (? <= 0 or V.FINISHINGMETHOD_ID = ?) and V.DELIVERYDATE = ? and coalesce(V.PROCESSED, 'N') = 'N'", distributionPointID, productID,
				finishingMethodID, finishingMethodID, deliveryDate);
		if (includeCleanCounts) {
			// With onlyProcessed false every clean count of the date counts, with true only those
			// on a packing note. Only QUANTITY is summed here.
			sum += SqlRows.firstLong("select coalesce(sum(T.QUANTITY), 0) from CLEANCOUNTDELIVERY T where T.DISTRIBUTIONPOINT_ID = ? and T.PRODUCT_ID = ? "
					+ "and (? <= 0 or T.FINISHINGMETHOD_ID = ?) and T.DELIVERYDATE = ? and (? = 'N' or T.PACKINGNOTE_ID is not null)", distributionPointID,
					productID, finishingMethodID, finishingMethodID, deliveryDate, SqlRows.yn(onlyProcessed));
		}
		return (int) sum;
	}

	/** The clean counts of the distribution point made at the workstation for the date and not yet on a packing note. */
	@Override
	public List<CleanCountDelivery> getCleanCountDeliveriesForWorkstation(long distributionPointID, long workstationID, Date deliveryDate)
			throws ServerArchipelException {
		return list("where T.DISTRIBUTIONPOINT_ID = ? and T.WORKSTATION_ID = ? and T.DELIVERYDATE = ? and T.PACKINGNOTE_ID is null order by T.CLEANCOUNTDELIVERY_ID",
				distributionPointID, workstationID, deliveryDate);
	}

	/** The clean counts of the clean room batch on the date still open, or on a packing note of the status (0 or less: open ones only). */
	@Override
	public List<CleanCountDelivery> getCleanCountDeliveriesForCleanroomBatch(long cleanRoomBatchID, long statusID, Date deliveryDate)
			throws ServerArchipelException {
		// A null date takes every date of the batch.
		return list("where T.CLEANROOMBATCH_ID = ? and (? is null or T.DELIVERYDATE = ?) and (T.PACKINGNOTE_ID is null or exists (select 1 from PACKINGNOTE PN "
				+ "where PN.PACKINGNOTE_ID = T.PACKINGNOTE_ID and PN.STATUS_ID = ?)) order by T.CLEANCOUNTDELIVERY_ID", cleanRoomBatchID, deliveryDate,
				deliveryDate, statusID);
	}

	/** Ties the clean counts of the clean room batch, of the product, distribution point and date of the given one, to the packing note. */
	@Override
	public void updateCleanCountWithPNForCleanroomBatch(long packingNoteID, long cleanRoomBatchID, CleanCountDelivery c) throws ServerArchipelException {
		// Only counts still without a packing note are tied, so earlier ties stay. Size and
		// finishing method are not matched.
		SqlRows.execute("update CLEANCOUNTDELIVERY set PACKINGNOTE_ID = ?, TIMESTAMP = ? where CLEANROOMBATCH_ID = ? and PACKINGNOTE_ID is null "
				+ "and PRODUCT_ID = ? and DISTRIBUTIONPOINT_ID = ? and DELIVERYDATE = ?", packingNoteID, SqlRows.now(), cleanRoomBatchID,
				SqlRows.fk(idOf(c.getProduct())), SqlRows.fk(idOf(c.getDistributionPoint())), c.getDeliveryDate());
	}

	/**
	 * The open clean counts made at the clean room workstation (in the clean room batch given as
	 * processing equipment, 0 or less: any) for the date, summed per distribution point and
	 * product, with the customer and the quantity ordered on the delivery variations not yet processed.
	 */
	@Override
	public List<DTOCleanCountsForPackingNote> getCleanCountsForPackingNotes(long cleanRoomID, long processingEquipmentID, Date deliveryDate)
			throws ServerArchipelException {
		List<DTOCleanCountsForPackingNote> list = new ArrayList<DTOCleanCountsForPackingNote>();
		// Grouping also by distribution point, a customer can have several rows per product. The
		// ordered quantity matches size and finishing method with null equal to null.
		for (Object[] r : SqlRows.rows("select D.CUSTOMER_ID, T.PRODUCT_ID, P.CODE, P.SHORTDESCRIPTION, T.SIZEDEFINITION_ID, S.CODE, T.FINISHINGMETHOD_ID, "
				+ "sum(T.QUANTITY), (select coalesce(sum(V.AMOUNT), 0) from DELIVERYVARIATIONS V where V.DISTRIBUTIONPOINT_ID = T.DISTRIBUTIONPOINT_ID "
				+ "and V.PRODUCT_ID = T.PRODUCT_ID and V.DELIVERYDATE = T.DELIVERYDATE and coalesce(V.PROCESSED, 'N') = 'N' "
				+ "and coalesce(V.SIZEDEFINITION_ID, 0) = coalesce(T.SIZEDEFINITION_ID, 0) and coalesce(V.FINISHINGMETHOD_ID, 0) = coalesce(T.FINISHINGMETHOD_ID, 0)) "
				+ "from CLEANCOUNTDELIVERY T join DISTRIBUTIONPOINT DP on "
				+ "DP.DISTRIBUTIONPOINT_ID = T.DISTRIBUTIONPOINT_ID join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID left join PRODUCT P on "
				+ "P.PRODUCT_ID = T.PRODUCT_ID left join SIZEDEFINITION S on S.SIZEDEFINITION_ID = T.SIZEDEFINITION_ID where T.WORKSTATION_ID = ? "
				+ "and (? <= 0 or T.CLEANROOMBATCH_ID = ?) and T.DELIVERYDATE = ? and T.PACKINGNOTE_ID is null group by D.CUSTOMER_ID, "
				+ "T.DISTRIBUTIONPOINT_ID, T.PRODUCT_ID, P.CODE, P.SHORTDESCRIPTION, T.SIZEDEFINITION_ID, S.CODE, T.FINISHINGMETHOD_ID, T.DELIVERYDATE "
				+ "order by D.CUSTOMER_ID, P.CODE", cleanRoomID, processingEquipmentID, processingEquipmentID, deliveryDate)) {
			DTOCleanCountsForPackingNote dto = new DTOCleanCountsForPackingNote();
			dto.setCustomerID(SqlRows.toLong(r[0]));
			dto.setProductID(SqlRows.toLong(r[1]));
			dto.setProductCode(SqlRows.toStr(r[2]));
			dto.setProductDescription(SqlRows.toStr(r[3]));
			dto.setSizeDefinitionID(SqlRows.toLong(r[4]));
			dto.setSizeCode(SqlRows.toStr(r[5]));
			dto.setFinishingMethodID(SqlRows.toLong(r[6]));
			dto.setDeliveryDate(deliveryDate);
			dto.setQuantityCounted(SqlRows.toInt(r[7]));
			dto.setQuantityOrdered(SqlRows.toInt(r[8]));
			list.add(dto);
		}
		return list;
	}

	@Override
	public void updateCleanCountWithPN(long packingNoteID, long cleanCountDeliveryID) throws ServerArchipelException {
		SqlRows.execute("update CLEANCOUNTDELIVERY set PACKINGNOTE_ID = ?, TIMESTAMP = ? where CLEANCOUNTDELIVERY_ID = ?", SqlRows.fk(packingNoteID), SqlRows.now(),
				cleanCountDeliveryID);
	}
}
