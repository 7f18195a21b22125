package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.delivery.DTOBagTag;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.Stay;
import obvatia.bl.scan.BagTagScanInfo;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the bag tags (table BAGTAG): the label of a bag packed for a delivery
 * note, identified by its primary ID (note number followed by "00" for the regular bag, "%" for an
 * extra bag), with the distribution point, route and stop it goes to, its planned and actual
 * delivery date and its status (0 packed, 1 scanned/confirmed, 2 sorted).
 */
@Repository
public class PDBagTag extends AbsDeliveryPD<BagTag> implements IPDBagTag {

	/**
	 * Queries compare statuses with "<". STATUS < STATUS_SORTED means not sorted yet, and STATUS <
	 * STATUS_CONFIRMED means still packed. Any new status must keep this order.
	 */
	public static final int STATUS_PACKED = 0;
	public static final int STATUS_CONFIRMED = 1;
	public static final int STATUS_SORTED = 2;

	/**
	 * Columns are listed in the order values() writes them. fill() reads each one a position
	 * later, so r[1] is PRIMARYID.
	 */
	public PDBagTag() {
		super("BAGTAG", "PRIMARYID", "DISTRIBUTIONPOINT_ID", "PACKINGNOTE_ID", "ROUTE_ID", "STOP_ID", "STAY_ID", "DELIVERYDATE", "PLANNEDDELIVERYDATE",
				"STATUS", "PRIORITY", "EXTRABAG", "UNEXPECTED");
	}

	@Override
	protected BagTag newObject() {
		return new BagTag();
	}

	@Override
	protected Object[] values(BagTag b) {
		// The order must match the constructor's column list exactly. References go through ref,
		// booleans through yn.
		return new Object[] { b.getPrimaryID(), ref(b.getDistributionPoint()), ref(b.getPackingNote()), ref(b.getRoute()), ref(b.getStop()), ref(b.getStay()),
				b.getDeliveryDate(), b.getPlannedDeliveryDate(), Integer.valueOf(b.getStatus()), Integer.valueOf(b.getPriority()), yn(b.isExtraBag()),
				yn(b.isUnexpected()) };
	}

	@Override
	protected void fill(Object[] r, BagTag b) {
		b.setPrimaryID(asString(r[1]));
		// A null foreign key gives a null reference rather than an object.
		b.setDistributionPoint(r[2] == null ? null : new DistributionPoint(asLong(r[2])));
		b.setPackingNote(r[3] == null ? null : new PackingNote(asLong(r[3])));
		b.setRoute(r[4] == null ? null : new Route(asLong(r[4])));
		b.setStop(r[5] == null ? null : new Stop(asLong(r[5])));
		b.setStay(r[6] == null ? null : new Stay(asLong(r[6])));
		b.setDeliveryDate(asDate(r[7]));
		b.setPlannedDeliveryDate(asDate(r[8]));
		b.setStatus(asInt(r[9]));
		b.setPriority(asInt(r[10]));
		b.setExtraBag(flag(r[11]));
		b.setUnexpected(flag(r[12]));
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Derived properties for selection criteria, where T is the table alias. The customer is
		// reached through the point's department, the note number through the packing note.
		if (property.equalsIgnoreCase("customer")) {
			return "(select D.CUSTOMER_ID from DISTRIBUTIONPOINT DP join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID where DP.DISTRIBUTIONPOINT_ID = "
					+ "T.DISTRIBUTIONPOINT_ID)";
		}
		if (property.equalsIgnoreCase("noteNumber")) {
			return "(select PN.NOTENUMBER from PACKINGNOTE PN where PN.PACKINGNOTE_ID = T.PACKINGNOTE_ID)";
		}
		return super.getDBColumnByProperty(property);
	}

	/** The bag tag with the primary ID; a new bag tag with that ID (not stored) when there is none. */
	@Override
	public PersistentObject getBagTag(String primaryID) throws ServerArchipelException {
		// Several rows can share a primary ID. The one with the highest BAGTAG_ID wins.
		BagTag found = first("where T.PRIMARYID = ? order by T.BAGTAG_ID desc", primaryID);
		if (found == null) {
			found = new BagTag();
			// Only the primary ID is set, and the tag is not stored here.
			found.setPrimaryID(primaryID);
		}
		return found;
	}

	@Override
	public PersistentObject getBagTagDetail(long bagTagID) throws ServerArchipelException {
		BagTag b = new BagTag(bagTagID);
		load(b);
		return b;
	}

	/** The route control of the bag tag's stop, null when it has no stop. */
	@Override
	public RouteControl getBagTagRouteControl(long bagTagID) throws ServerArchipelException {
		long id = oneLong("select S.ROUTECONTROL_ID from BAGTAG B join STOP S on S.STOP_ID = B.STOP_ID where B.BAGTAG_ID = ?", bagTagID);
		// An ID of 0 or less comes back as null.
		return id > 0 ? new RouteControl(id) : null;
	}

	@Override
	public ArrayList getAllForBagTagStatusControl(SelectionCriteria criteria) throws ServerArchipelException {
		return getCollection(criteria);
	}

	/** The bag tags of the criteria that are not delivered yet, to print their labels. */
	@Override
	public ArrayList getCollectionForPrint(SelectionCriteria criteria) throws ServerArchipelException {
		ArrayList<BagTag> result = new ArrayList<BagTag>();
		for (BagTag b : getCollection(criteria)) {
			// Packed and confirmed tags (status 0 or 1) are printed. Sorted ones are skipped.
			if (b.getStatus() < STATUS_SORTED) {
				result.add(b);
			}
		}
		return result;
	}

	/** The last bag tag of the criteria with its customer, point, route and stop for the label; null when none. */
	@Override
	public DTOBagTag getLastBagTagForPrint(SelectionCriteria criteria) throws ServerArchipelException {
		ArrayList<BagTag> tags = getCollection(criteria);
		if (tags.isEmpty()) {
			return null;
		}
		// The last tag in the criteria's order is the one taken.
		BagTag b = tags.get(tags.size() - 1);
		DTOBagTag dto = new DTOBagTag();
		dto.setPrimaryID(b.getPrimaryID());
		// When there is no planned date, the actual delivery date is printed.
		dto.setPlannedDeliveryDate(b.getPlannedDeliveryDate() != null ? b.getPlannedDeliveryDate() : b.getDeliveryDate());
		dto.setPriority(b.getPriority());
		dto.setExtraBag(b.isExtraBag());
		// Route and stop numbers come from scalar subqueries, so a tag without a route or stop
		// still yields the customer row. Parameters bind as route, stop, then point.
		List<Object[]> rows = rows("select C.CUSTOMERNUMBER, C.NAME, DP.DISTRIBUTIONPOINTNUMBER, DP.DESCRIPTION, (select R.ROUTENUMBER from ROUTE R where "
				+ "R.ROUTE_ID = ?), (select S.STOPNUMBER from STOP S where S.STOP_ID = ?) from DISTRIBUTIONPOINT DP join DEPARTMENT D on D.DEPARTMENT_ID = "
				+ "DP.DEPARTMENT_ID join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID where DP.DISTRIBUTIONPOINT_ID = ?", ref(b.getRoute()), ref(b.getStop()),
				ref(b.getDistributionPoint()));
		// If the point is not found, the DTO carries only the tag's own fields.
		if (!rows.isEmpty()) {
			Object[] r = rows.get(0);
			dto.setCustomerNumber(asLong(r[0]));
			dto.setCustomerName(asString(r[1]));
			dto.setDistributionPointNumber(asLong(r[2]));
			dto.setDistributionPointDescription(asString(r[3]));
			// A negative number is shown as 0.
			dto.setRouteNumber(Math.max(asInt(r[4]), 0));
			dto.setStopNumber(Math.max(asInt(r[5]), 0));
		}
		return dto;
	}

	/** The not delivered bag tags of the customer's points move to the distribution point; returns how many. */
	@Override
	public int moveBagTags(long fromCustomerID, long toDistributionPointID) throws ServerArchipelException {
		// Only tags below sorted (status 0 or 1) move. Sorted tags keep their point.
		return update("update BAGTAG set DISTRIBUTIONPOINT_ID = ?, TIMESTAMP = CURRENT_TIMESTAMP where STATUS < ? and DISTRIBUTIONPOINT_ID in (select "
				+ "DP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DP join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID where D.CUSTOMER_ID = ?)",
				toDistributionPointID, STATUS_SORTED, fromCustomerID);
	}

	/** The bag tags of the scanned delivery note are confirmed. */
	@Override
	public void processScanConfirmBagTag(BagTagScanInfo bagTagScanInfo) throws ServerArchipelException {
		// The STATUS < 1 guard changes only packed tags. A sorted tag never falls back to
		// confirmed.
		update("update BAGTAG set STATUS = ?, TIMESTAMP = CURRENT_TIMESTAMP where PACKINGNOTE_ID = ? and STATUS < ?", STATUS_CONFIRMED,
				bagTagScanInfo.getPackingNoteID(), STATUS_CONFIRMED);
	}

	/** The bag tags of the delivery note get its delivery date. */
	@Override
	public void updateBagTagsDeliveryDate(PackingNote packingNote) throws ServerArchipelException {
		update("update BAGTAG set DELIVERYDATE = ?, TIMESTAMP = CURRENT_TIMESTAMP where PACKINGNOTE_ID = ?", packingNote.getDeliveryDate(),
				packingNote.getID());
	}

	/** The bag tags on the stops of the route control get its driving date as delivery date. */
	@Override
	public void updateDrivingDate(long routeControlID) throws ServerArchipelException {
		// The route control ID is bound twice: once for the driving date, once for the stops.
		update("update BAGTAG B set DELIVERYDATE = (select RC.DRIVINGDATE from ROUTECONTROL RC where RC.ROUTECONTROL_ID = ?), TIMESTAMP = CURRENT_TIMESTAMP "
				+ "where B.STOP_ID in (select S.STOP_ID from STOP S where S.ROUTECONTROL_ID = ?)", routeControlID, routeControlID);
	}

	@Override
	public void updateSortedBagTag(long bagTagID) throws ServerArchipelException {
		// Set whatever the current status is.
		update("update BAGTAG set STATUS = ?, TIMESTAMP = CURRENT_TIMESTAMP where BAGTAG_ID = ?", STATUS_SORTED, bagTagID);
	}
}
