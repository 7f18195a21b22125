package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dto.pa.PAContainerDTO;
import obvatia.dto.ra.ContainerDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the containers (table CONTAINER): carts and bags identified by a
 * primary (and secondary) ID code, owned by a business unit or a customer, with where they were
 * last scanned (stay, distribution point) and their packing status (0 empty, 1 in packing,
 * 2 packed).
 */
@Repository
public class PDContainer extends AbsDeliveryPD<Container> implements IPDContainer {

	public PDContainer() {
		// The column order must match values() and the row indexes in fill(), starting at r[1].
		super("CONTAINER", "PRIMARYID", "SECONDARYID", "CONTAINERTYPE_ID", "BUSINESSUNIT_ID", "LASTBUSINESSUNIT_ID", "OWNERBUSINESSUNIT_ID",
				"OWNERCUSTOMER_ID", "DISTRIBUTIONPOINT_ID", "LASTDISTRIBUTIONPOINT_ID", "LASTNOTENUMBER", "LASTOUTSCANDATE", "LASTINSCANDATE",
				"DATEACTIVE", "DATEINACTIVE", "NUMBEROFDAYSATCUSTPREV", "STAY_ID", "PREVSTAY_ID", "STAYCHANGEDATE");
	}

	@Override
	protected Container newObject() {
		return new Container();
	}

	@Override
	protected Object[] values(Container c) {
		return new Object[] { c.getPrimaryID(), c.getSecondaryID(), ref(c.getContainerType()), ref(c.getBusinessUnit()), ref(c.getLastBusinessUnit()),
				ref(c.getOwnerBusinessUnit()), ref(c.getOwnerCustomer()), ref(c.getDistributionPoint()), ref(c.getLastDistributionPoint()),
				Long.valueOf(c.getLastNoteNumber()), c.getLastOutScanDate(), c.getLastInScanDate(), c.getDateActive(), c.getDateInactive(),
				Integer.valueOf(c.getNumberOfDaysAtCustPrev()), ref(c.getStay()), ref(c.getPrevStay()), c.getStayChangeDate() };
	}

	@Override
	protected void fill(Object[] r, Container c) {
		c.setPrimaryID(asString(r[1]));
		c.setSecondaryID(asString(r[2]));
		c.setContainerType(r[3] == null ? null : new ContainerType(asLong(r[3])));
		c.setBusinessUnit(r[4] == null ? null : new BusinessUnit(asLong(r[4])));
		c.setLastBusinessUnit(r[5] == null ? null : new BusinessUnit(asLong(r[5])));
		c.setOwnerBusinessUnit(r[6] == null ? null : new BusinessUnit(asLong(r[6])));
		c.setOwnerCustomer(r[7] == null ? null : new Customer(asLong(r[7])));
		c.setDistributionPoint(r[8] == null ? null : new DistributionPoint(asLong(r[8])));
		c.setLastDistributionPoint(r[9] == null ? null : new DistributionPoint(asLong(r[9])));
		// A negative stored note number is read as 0.
		c.setLastNoteNumber(Math.max(asLong(r[10]), 0L));
		c.setLastOutScanDate(asTimestamp(r[11]));
		c.setLastInScanDate(asTimestamp(r[12]));
		c.setDateActive(asDate(r[13]));
		c.setDateInactive(asDate(r[14]));
		c.setNumberOfDaysAtCustPrev(asInt(r[15]));
		c.setStay(r[16] == null ? null : new Stay(asLong(r[16])));
		c.setPrevStay(r[17] == null ? null : new Stay(asLong(r[17])));
		c.setStayChangeDate(asTimestamp(r[18]));
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// The property name is matched in any case. The ID code criterion searches only the
		// primary ID.
		if (property.equalsIgnoreCase("idCode")) {
			return "T.PRIMARYID";
		}
		return super.getDBColumnByProperty(property);
	}

	/** The container with the primary or secondary ID code, null when none. */
	@Override
	public PersistentObject getContainer(String idCode) throws ServerArchipelException {
		// A code can be one container's primary ID and another's secondary ID. The lowest
		// CONTAINER_ID wins.
		return first("where T.PRIMARYID = ? or T.SECONDARYID = ? order by T.CONTAINER_ID", idCode, idCode);
	}

	/** Gives the container the new primary ID code, or with the flag off the new secondary ID code. */
	@Override
	public void changeIDCode(long id, String newIDCode, boolean updatePrimaryIDCode) throws ServerArchipelException {
		// The column name comes only from the flag, never from the input. The row is stamped with
		// the user and the current time. Uniqueness of the code is not checked here.
		update("update CONTAINER set " + (updatePrimaryIDCode ? "PRIMARYID" : "SECONDARYID") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = CURRENT_TIMESTAMP "
				+ "where CONTAINER_ID = ?", newIDCode, getSysUserID(), id);
	}

	@Override
	public void addSecondaryID(long containerId, String secondaryIDCode) throws ServerArchipelException {
		// Any existing secondary ID is overwritten.
		changeIDCode(containerId, secondaryIDCode, false);
	}

	@Override
	public String getPrimaryID(long containerId) throws ServerArchipelException {
		return asString(one("select PRIMARYID from CONTAINER where CONTAINER_ID = ?", containerId));
	}

	@Override
	public String getSecondaryID(long containerId) throws ServerArchipelException {
		return asString(one("select SECONDARYID from CONTAINER where CONTAINER_ID = ?", containerId));
	}

	/** ID of the first container of the criteria, -1 when none. */
	@Override
	public long getContainerID(SelectionCriteria selectionCriteria) throws ServerArchipelException {
		// The first container in the criteria order; all matches are loaded to pick it.
		ArrayList<Container> found = getCollection(selectionCriteria);
		return found.isEmpty() ? -1L : found.get(0).getID();
	}

	/**
	 * The containers owned by the customer (the callers pass the customer) that are not in the
	 * list of excluded containers (Container objects or IDs).
	 */
	@Override
	public ArrayList getContainersDifferenceForDeliveryNote(long customerID, ArrayList excludedContainers) throws ServerArchipelException {
		ArrayList<Long> excluded = new ArrayList<Long>();
		if (excludedContainers != null) {
			for (Object o : excludedContainers) {
				// Elements may be PersistentObjects, IDs, or a mix of both.
				excluded.add(Long.valueOf(o instanceof PersistentObject ? ((PersistentObject) o).getID() : asLong(o)));
			}
		}
		ArrayList<Container> result = new ArrayList<Container>();
		for (Container c : list("where T.OWNERCUSTOMER_ID = ? order by T.PRIMARYID", customerID)) {
			// The ID is boxed as a Long so that contains() compares equal types; an Integer would
			// never match.
			if (!excluded.contains(Long.valueOf(c.getID()))) {
				result.add(c);
			}
		}
		return result;
	}

	/** True when the containers belong to more than one business unit. */
	@Override
	public boolean hasMoreBU() throws ServerArchipelException {
		// Containers without a business unit are not counted.
		return oneLong("select count(distinct BUSINESSUNIT_ID) from CONTAINER where BUSINESSUNIT_ID is not null") > 1;
	}

	/**
	 * True when the container may be packed for the customer of the packing note (the callers pass
	 * the note): it has no owner customer or the note's customer owns it.
	 */
	@Override
	public boolean checkOwnedCustomerForPackingAssistant(long packingNoteID, long customerID) throws ServerArchipelException {
		long noteCustomer = oneLong("select CUSTOMER_ID from PACKINGNOTE where PACKINGNOTE_ID = ?", packingNoteID);
		// A customer ID of 0 or less is taken as no owner customer and always passes.
		return customerID <= 0 || noteCustomer == customerID;
	}

	@Override
	public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc);
	}

	/** The containers on the stops of the route's route controls, for the route assistant. */
	@Override
	public ArrayList<ContainerDTO> getContainersForRAExport(long routeId) throws ServerArchipelException {
		ArrayList<ContainerDTO> result = new ArrayList<ContainerDTO>();
		// A container is found through its last note number, so it appears only when that delivery
		// note sits on a stop of a route control of the route. A container without a type is kept,
		// with a null code. A PACKINGSTATUS of null reads 0, empty.
		for (Object[] r : rows("select C.CONTAINER_ID, RC.ROUTECONTROL_ID, S.STOP_ID, C.CONTAINERTYPE_ID, C.PRIMARYID, CT.CODE, "
				+ "coalesce(C.PACKINGSTATUS, 0) from CONTAINER C join PACKINGNOTE PN on PN.NOTENUMBER = C.LASTNOTENUMBER join STOP S on "
				+ "S.STOP_ID = PN.STOP_ID join ROUTECONTROL RC on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID left join CONTAINERTYPE CT on "
				+ "CT.CONTAINERTYPE_ID = C.CONTAINERTYPE_ID where RC.ROUTE_ID = ? order by RC.ROUTECONTROL_ID, S.STOP_ID, C.PRIMARYID", routeId)) {
			ContainerDTO dto = new ContainerDTO();
			dto.setID(asLong(r[0]));
			dto.setRouteControlID(asLong(r[1]));
			dto.setStopID(asLong(r[2]));
			dto.setContainerTypeID(asLong(r[3]));
			dto.setBarcode(asString(r[4]));
			dto.setDescription(asString(r[5]));
			dto.setStatus(asInt(r[6]));
			result.add(dto);
		}
		return result;
	}

	@Override
	public void updatePackingStatus(long containerId, int status) throws ServerArchipelException {
		update("update CONTAINER set PACKINGSTATUS = ? where CONTAINER_ID = ?", status, containerId);
	}

	/** The container of the primary ID with its type and its last delivery note, for the packing assistant; null when unknown. */
	@Override
	public PAContainerDTO getContainerForPA(String containerPrimaryId) throws ServerArchipelException {
		// CT.CODE is selected twice; the code also serves as the description. Because of the
		// descending order, the first row holds the newest delivery note with the last note
		// number. The loop returns that row; a container without a note still gives a row.
		for (Object[] r : rows("select C.CONTAINER_ID, C.PRIMARYID, C.CONTAINERTYPE_ID, CT.CODE, CT.CODE, PN.PACKINGNOTE_ID, C.LASTNOTENUMBER, "
				+ "coalesce(C.PACKINGSTATUS, 0) from CONTAINER C left join CONTAINERTYPE CT on CT.CONTAINERTYPE_ID = C.CONTAINERTYPE_ID left join "
				+ "PACKINGNOTE PN on PN.NOTENUMBER = C.LASTNOTENUMBER where C.PRIMARYID = ? order by PN.PACKINGNOTE_ID desc", containerPrimaryId)) {
			PAContainerDTO dto = new PAContainerDTO();
			dto.setContainerID(asLong(r[0]));
			dto.setPrimaryID(asString(r[1]));
			dto.setContainerTypeID(asLong(r[2]));
			dto.setContainerTypeCode(asString(r[3]));
			dto.setContainerTypeDescription(asString(r[4]));
			dto.setPackingNoteID(asLong(r[5]));
			dto.setNoteNumber(asLong(r[6]));
			dto.setStatus(asInt(r[7]));
			return dto;
		}
		return null;
	}
}
