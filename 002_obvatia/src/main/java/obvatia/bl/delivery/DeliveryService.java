package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.WorkstationPLCConfig;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlsArray;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.dal.customer.IPDTemporaryDeliveryStop;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SortingColor;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.scan.BatchJobContent;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.session.SessionLockedException;
import obvatia.callback.CallbackObject;
import obvatia.dal.applicationaccess.IPDOptimaHistory;
import obvatia.dal.delivery.PackingNotePDHelper;
import obvatia.dal.delivery.IPDConsignmentNote;
import obvatia.dal.delivery.IPDDeliverySchemesPerStop;
import obvatia.dal.delivery.IPDExchangeCart;
import obvatia.dal.delivery.IPDExchangeCartReplacement;
import obvatia.dal.delivery.IPDPackingNoteBox;
import obvatia.dal.delivery.IPDPickedUpContainers;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDWeighingTicket;
import obvatia.dal.billing.IPDStop;
import obvatia.dto.DTODouble;
import obvatia.dto.DTONumber;
import obvatia.dto.delivery.DTOCustomerPerExchangeCarts;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.Stop;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDContainer;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteContainer;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.delivery.IPDWeighingTicketLine;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.product.IPDProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Delivery services shared by the managers: statuses, route stops of stops, packing note lines
 * of several notes, bulk packing note links, containers and weighing ticket lines.
 */
@Service
public class DeliveryService extends GenericService {

	private IPDStatus pdStatus;
	private IPDPackingNote pdPackingNote;
	private IPDPackingNoteLine pdPackingNoteLine;
	private IPDPackingNoteContainer pdPackingNoteContainer;
	private IPDDeliveryScan pdDeliveryScan;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
	private IPDRouteStop pdRouteStop;
	private IPDContainer pdContainer;
	private IPDWeighingTicketLine pdWeighingTicketLine;
	private IPDRouteControl pdRouteControl;
	private IPDProduct pdProduct;
	private IPDStop pdStop;
	private IPDOptimaHistory pdOptimaHistory;
	private IPDRoute pdRoute;
	private IPDConsignmentNote pdConsignmentNote;
	private IPDPickedUpContainers pdPickedUpContainers;
	private IPDWeighingTicket pdWeighingTicket;
	private IPDPackingNoteBox pdPackingNoteBox;
	private IPDExchangeCart pdExchangeCart;
	private IPDExchangeCartReplacement pdExchangeCartReplacement;
	private IPDDeliverySchemesPerStop pdDeliverySchemesPerStop;
	private IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;
	private obvatia.dal.customer.IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private IPDDeliveryPoint pdDeliveryPoint;
	private IPDWearer pdWearer;
	private IPDStockRoom pdStockRoom;

	/** Replacement type of a container that replaces an exchange cart. */
	private static final int REPLACEMENT_TYPE_REPLACE = 1;

	/**
	 * Loads the status with the given type (for example "PN" for packing notes, "WO" for work
	 * orders) and code (for example "10"). The returned status has ID -1 when it does not exist.
	 */
	public Status getStatus(String statusType, String code) throws ServerArchipelException {
		Status status = new Status(statusType, code);
		// The ID is set to -1 before the load so that a status that is not found reads -1.
		// processWeighingTicketWithinTrans tests it with > 0 before using the status.
		status.setID(-1L);
		pdStatus.loadByUniqueIndex(status);
		return status;
	}

	/**
	 * Same as {@link #getStatus(String, String)}, for callers that already run inside the
	 * transaction of a manager.
	 */
	public Status getStatusWithinTrans(String statusType, String code) throws ServerArchipelException {
		return getStatus(statusType, code);
	}

	/**
	 * Route stops of the given stops, in the order of the stops; a stop without route stop is
	 * skipped and a route stop shared by several stops is returned once. The route of the route
	 * control of the stop is set on a route stop that has none.
	 */
	public ArrayList<RouteStop> fromStopListToRouteStopList(ArrayList<Stop> stops) {
		ArrayList<RouteStop> routeStops = new ArrayList<RouteStop>();
		if (stops == null) {
			return routeStops;
		}
		for (Stop stop : stops) {
			if (stop == null || stop.getRouteStop() == null) {
				continue;
			}
			// The route stops of the caller's stops are changed in place; no copies are made.
			RouteStop routeStop = stop.getRouteStop();
			// The route stop stands for the stop: it takes the stop's customer and delivery point
			// when it has none of its own (the consignment notes are made for its customer).
			if (routeStop.getCustomer() == null) {
				routeStop.setCustomer(stop.getCustomer());
			}
			if (routeStop.getDeliveryPoint() == null) {
				routeStop.setDeliveryPoint(stop.getDeliveryPoint());
			}
			// Fields are only filled while still empty. For a route stop shared by several stops,
			// the first stop in the list decides its customer, delivery point and route.
			if (routeStop.getRoute() == null && stop.getRouteControl() != null) {
				routeStop.setRoute(stop.getRouteControl().getRoute());
			}
			// contains compares with equals, so a route stop reached through several stops is
			// added once, at the position of the first such stop.
			if (!routeStops.contains(routeStop)) {
				routeStops.add(routeStop);
			}
		}
		return routeStops;
	}

	/**
	 * Route stop of the customer's delivery point valid on the date; the business unit limits the
	 * search to its routes (-1 for all).
	 */
	public RouteStop getRouteStopForCustomerForDate(long customerID, Date date, long deliveryPointID, long businessUnitID)
			throws ServerArchipelException {
		return pdRouteStop.getRouteStopForCustomerForDate(customerID, date, deliveryPointID, businessUnitID);
	}

	/**
	 * All lines of the given packing notes, note after note.
	 */
	public List<PackingNoteLine> findPackingNoteLinesFromMultiplePackingNotes(List<PackingNote> packingNotes) {
		List<PackingNoteLine> lines = new ArrayList<PackingNoteLine>();
		if (packingNotes == null) {
			return lines;
		}
		for (PackingNote packingNote : packingNotes) {
			if (packingNote != null && packingNote.getAllPackingNoteLines() != null) {
				lines.addAll(packingNote.getAllPackingNoteLines());
			}
		}
		return lines;
	}

	/**
	 * Unlinks every given packing note from its bulk packing note.
	 */
	public void updateAllPakingNotesWithBulkPackingNoteNull(List<PackingNote> packingNotes) throws ServerArchipelException {
		if (packingNotes == null) {
			return;
		}
		for (PackingNote packingNote : packingNotes) {
			if (packingNote == null) {
				continue;
			}
			pdPackingNote.setToNullBulkPackingNote(packingNote);
			// 0 stands for no bulk note in memory, as on a new bulk note. This keeps the object in
			// line with the stored null.
			packingNote.setBulkPackingNoteID(0L);
		}
	}

	/**
	 * Loads the general data of the container with the given ID.
	 */
	public Container getContainer(long containerID) throws ServerArchipelException {
		Container container = new Container(containerID);
		pdContainer.loadInfo(container);
		return container;
	}

	/**
	 * Creates the weighing ticket line and sets its new ID on it.
	 */
	public void createWeighingTicketLine(WeighingTicketLine weighingTicketLine) throws ServerArchipelException {
		weighingTicketLine.setID(pdWeighingTicketLine.create(weighingTicketLine));
	}

	/**
	 * Driving date of the route control the stop was moved from; null when the stop was not moved.
	 */
	public Date getRouteControlDateFromMovedStop(Stop stop) throws ServerArchipelException {
		if (stop == null) {
			return null;
		}
		return pdRouteControl.getRouteControlDateFromMovedStop(stop.getID());
	}

	/**
	 * Packing sequence used for the delivery variations of the product.
	 */
	public int getPackingSequenceForDeliveryVariations(long productID) throws ServerArchipelException {
		return pdProduct.getPackingSequenceForDeliveryVariations(productID);
	}

	/**
	 * Shows the message on the progress listener and writes it, as an ordinary message (level 1),
	 * to the log file of the process when there is one.
	 */
	public void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logFile, String message) {
		if (proxyPL != null) {
			proxyPL.setMessage(message);
		}
		if (logFile != null) {
			try {
				logFile.addMessageLinePlusNewLine(message, 1);
			} catch (ServerArchipelException ex) {
				// A failed write to the log file is only logged, so the run goes on; the progress
				// listener already has the message.
				ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Cannot_write_to"));
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// Delivery note processing (delegates to DeliveryNoteProcessing)
	// ---------------------------------------------------------------------------------------

	/**
	 * New processing bean, initialized for one run.
	 */
	private DeliveryNoteProcessing newDeliveryNoteProcessing(String dialogCode) throws ServerArchipelException {
		DeliveryNoteProcessing dnp = Main.getBean(DeliveryNoteProcessing.class);
		// Every run initializes the bean again, with the dialog code or null.
		dnp.initialize(false, dialogCode);
		return dnp;
	}

	/**
	 * Processes the delivery note: its status goes to processed (30), the delivered quantities are
	 * booked and the stop and route control are updated. Returns the reloaded note.
	 */
	public PackingNote processDeliveryNote(ProxyCallbackProgressListener proxyPL, PersistentObject po, Plant plant,
			boolean correctionTicket, boolean onSiteInventory) throws ServerArchipelException {
		PackingNote pn = (PackingNote) po;
		// A note not yet stored (ID 0 or less) shows no message.
		if (proxyPL != null && pn.getID() > 0) {
			proxyPL.setMessage(String.valueOf(pn.getID()));
		}
		DeliveryNoteProcessing dnp = newDeliveryNoteProcessing(null);
		dnp.processDeliveryNote(pn.getID(), plant, correctionTicket, onSiteInventory);
		PackingNote processed = new PackingNote(pn.getID());
		// The processing works from the ID only, so the note passed in is not updated. A fresh
		// object is loaded and returned, and callers should go on with that one.
		pdPackingNote.load(processed);
		return processed;
	}

	/**
	 * Processes a customer delivery note (a note of a customer's own delivery): the note is
	 * processed like any other note and its linked notes get the status of the note.
	 */
	public void processCustomerDeliveryNote(PackingNote pn, Plant plant, boolean correctionTicket, boolean onSiteInventory)
			throws ServerArchipelException {
		PackingNote processed = processDeliveryNote(null, pn, plant, correctionTicket, onSiteInventory);
		// The reloaded note is used so that the linked notes get the status the processing gave,
		// not the status the caller's object still holds.
		pdPackingNote.updateLinkedNotes(processed);
	}

	/**
	 * Processes every packing note linked to the bulk delivery note and then the bulk note itself.
	 */
	public void processPackingNotesLinkedToBulkDeliveryNote(PackingNote bulkPackingNote) throws ServerArchipelException {
		processPackingNotesLinkedToBulkDeliveryNote(bulkPackingNote, false);
	}

	/**
	 * Processes every packing note linked to the bulk delivery note and then the bulk note itself;
	 * with copyContainer the containers of the bulk note are linked to the linked notes first.
	 */
	public void processPackingNotesLinkedToBulkDeliveryNote(PackingNote bulkPackingNote, boolean copyContainer)
			throws ServerArchipelException {
		// The linked notes are read once, before any processing. The same list serves for the
		// container links and for the processing.
		List<PackingNote> linked = getLinkedPackingNotes(bulkPackingNote);
		// Without a session or current business unit the notes are processed with a null plant.
		Plant plant = getSession() != null && getSession().getCurrentBusinessUnit() != null
				? getSession().getCurrentBusinessUnit().getPlant() : null;
		if (copyContainer) {
			ArrayList<PackingNoteContainer> containers = pdPackingNoteContainer.loadAll(bulkPackingNote.getID());
			if (containers != null) {
				for (PackingNoteContainer pnc : containers) {
					updateContainersForMultiReadPackingNotes(pnc.getContainer().getID(), bulkPackingNote, linked);
				}
			}
		}
		// The loop stops at the first note that throws, and the bulk note is then not processed.
		for (PackingNote pn : linked) {
			processDeliveryNote(null, pn, plant, false, false);
		}
		processDeliveryNote(null, bulkPackingNote, plant, false, false);
	}

	/**
	 * Packing notes whose bulk packing note is the given note.
	 */
	private List<PackingNote> getLinkedPackingNotes(PackingNote bulkPackingNote) throws ServerArchipelException {
		List<PackingNote> linked = new ArrayList<PackingNote>();
		List<Long> bulkIDs = new ArrayList<Long>();
		bulkIDs.add(Long.valueOf(bulkPackingNote.getID()));
		List<Long> childIDs = pdPackingNote.getChildNotesForBulkPackingNotes(bulkIDs);
		if (childIDs != null) {
			for (Long id : childIDs) {
				PackingNote pn = new PackingNote(id.longValue());
				pdPackingNote.load(pn);
				linked.add(pn);
			}
		}
		return linked;
	}

	/**
	 * Creates one bulk packing note for the notes of a multi-read outscan shipment: the bulk note
	 * takes the customer, distribution point and delivery date of the first note, gets origin 14
	 * and every note is linked to it.
	 */
	public PackingNote createBulkPackingNoteForMultiReadOutscanShipment(List<PackingNote> packingNotes)
			throws ServerArchipelException {
		// An empty or null list gives null rather than a bulk note, so callers must check the
		// result.
		if (packingNotes == null || packingNotes.isEmpty()) {
			return null;
		}
		PackingNote first = packingNotes.get(0);
		// The bulk note starts as a copy of the first note, so its header fields come from that
		// note; the header values of the other notes are not compared.
		PackingNote bulk = first.makeCopy();
		// ID 0 before the create makes the copy a new record instead of a second write of the
		// first note.
		bulk.setID(0L);
		// The bulk note is a note of its own: no number, lines or containers of the first note.
		bulk.setNoteNumber(0L);
		bulk.setCreationTimestamp(null);
		bulk.getAllPackingNoteLines().clear();
		bulk.getAllPNContainers().clear();
		bulk.setOrigin(14);
		bulk.setBulkPackingNoteID(0L);
		bulk.setLinkedNote(false);
		bulk.setStatus(getStatus("PN", "10"));
		bulk.setID(pdPackingNote.create(bulk));
		for (PackingNote pn : packingNotes) {
			pn.setBulkPackingNoteID(bulk.getID());
			pn.setLinkedNote(true);
			// Each note is written column by column besides the change in memory, so its other
			// stored fields are left alone. The values written match those set just above.
			pdPackingNote.updateColumn("PACKINGNOTE", "BULKPACKINGNOTE_ID", pn.getID(), Long.valueOf(bulk.getID()));
			pdPackingNote.updateColumn("PACKINGNOTE", "LINKEDNOTE", pn.getID(), Integer.valueOf(1));
		}
		pdPackingNote.setBulkPackingNote(bulk.getID());
		// The lines are built only after the bulk note exists and the notes point at it. They come
		// from the lines the notes carry in memory.
		refreshLinesOnBulkPackingNote(bulk, packingNotes);
		return bulk;
	}

	/**
	 * Rebuilds the lines of the bulk packing note from the lines of its packing notes: its stored
	 * lines are removed and it gets one line per product, size and finishing method with the
	 * quantities of the notes added up.
	 */
	public void refreshLinesOnBulkPackingNote(PackingNote bulkPackingNote, List<PackingNote> packingNotes)
			throws ServerArchipelException {
		// Both the stored lines and the lines in memory are emptied first. Calling this again
		// after a note changed rebuilds the totals instead of adding to the old ones.
		pdPackingNoteLine.removeAll(bulkPackingNote.getID(), false);
		bulkPackingNote.getAllPackingNoteLines().clear();
		for (PackingNoteLine line : findPackingNoteLinesFromMultiplePackingNotes(packingNotes)) {
			PackingNoteLine same = null;
			for (PackingNoteLine bulkLine : bulkPackingNote.getAllPackingNoteLines()) {
				// Lines match on the IDs of product, size and finishing method, a missing one
				// counting as -1. Two notes with the same product, size and finishing method,
				// delivered 3 and 5, give one bulk line delivered 3 + 5 = 8. The amounts to be
				// delivered are added the same way.
				if (sameID(bulkLine.getProduct(), line.getProduct()) && sameID(bulkLine.getSizeDefinition(), line.getSizeDefinition())
						&& sameID(bulkLine.getFinishingMethod(), line.getFinishingMethod())) {
					same = bulkLine;
				}
			}
			if (same != null) {
				// The sums go onto the copy held by the bulk note, so the lines of the packing
				// notes keep their own quantities.
				same.setDeliveredAmount(same.getDeliveredAmount() + line.getDeliveredAmount());
				same.setToBeDeliveredAmount(same.getToBeDeliveredAmount() + line.getToBeDeliveredAmount());
				continue;
			}
			// The first line of a key is copied with all its other fields, so those fields of the
			// bulk line come from the earliest note in list order.
			PackingNoteLine copy = line.makeCopy();
			copy.setID(0L);
			copy.setDbFlag('I');
			copy.setPackingNote(bulkPackingNote);
			bulkPackingNote.getAllPackingNoteLines().add(copy);
		}
		// None of the rebuilt lines reaches the database before this store.
		pdPackingNote.store(bulkPackingNote);
	}

	private static boolean sameID(PersistentObject a, PersistentObject b) {
		// Two missing references compare as equal, so two lines without a size definition fall
		// under the same key.
		return (a == null ? -1L : a.getID()) == (b == null ? -1L : b.getID());
	}

	/**
	 * Links the container of a multi-read shipment to the bulk packing note and to each of its
	 * notes (one packing note container record per note that does not have it yet), and records
	 * the bulk note as the container's last note.
	 */
	public void updateContainersForMultiReadPackingNotes(long containerID, PackingNote bulkPackingNote,
			List<PackingNote> packingNotes) throws ServerArchipelException {
		Container container = getContainer(containerID);
		List<PackingNote> all = new ArrayList<PackingNote>();
		// The bulk note comes first in the list, so it is linked before its notes.
		all.add(bulkPackingNote);
		if (packingNotes != null) {
			all.addAll(packingNotes);
		}
		for (PackingNote pn : all) {
			// A note already linked to the container is skipped, so calling this twice creates no
			// duplicate records.
			if (pdPackingNoteContainer.existsPackingNoteContainerForPN(containerID, pn.getID())) {
				continue;
			}
			PackingNoteContainer pnc = new PackingNoteContainer();
			pnc.setPackingNoteID(pn.getID());
			pnc.setContainer(container);
			pnc.setContainerType(container.getContainerType());
			pnc.setSequenceNumber((short) 1);
			genericCreate(pnc);
		}
		// The container's last note number becomes the bulk note's number, even when every link
		// already existed.
		container.setLastNoteNumber(bulkPackingNote.getNoteNumber());
		pdContainer.store(container);
	}

	/**
	 * True when at least one line of the note is for a product that is scanned (put-up type
	 * other than 0).
	 */
	public boolean hasScanProductsOnPackingNoteLines(PackingNote packingNote) throws ServerArchipelException {
		if (packingNote == null || packingNote.getAllPackingNoteLines() == null) {
			return false;
		}
		for (PackingNoteLine line : packingNote.getAllPackingNoteLines()) {
			if (line.getPutUpType() != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when every given note is a pre-packing note (status type "PN", code "05").
	 */
	public boolean arePrePackingNotes(List<Long> packingNoteIDs) throws ServerArchipelException {
		if (packingNoteIDs == null || packingNoteIDs.isEmpty()) {
			return false;
		}
		Status prePacking = getStatus("PN", "05");
		for (Long id : packingNoteIDs) {
			PackingNote pn = new PackingNote(id.longValue());
			pdPackingNote.loadPackingNoteStatus(pn);
			if (pn.getStatus() == null || pn.getStatus().getID() != prePacking.getID()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks the limits that the selection query of a print, process or cancel dialog does not
	 * apply: the depot (plant code of the processing business unit), the department number, the
	 * packing (plant) department code and the business unit. Empty texts, values of 0 or less and
	 * a business unit of 0 or less do not limit. The selection kind is not used for these limits.
	 */
	public boolean checkPackingNote(PackingNote pn, int selectionOn, String minDepotCode, String maxDepotCode,
			long minDepartmentCode, long maxDepartmentCode, String minPackDepCode, String maxPackDepCode, long businessUnitID)
			throws ServerArchipelException {
		if (pn == null) {
			return false;
		}
		// The business unit test comes first as it needs no load. The depot test after it loads
		// the business unit and its plant for every note.
		if (businessUnitID > 0 && (pn.getProcessBU() == null || pn.getProcessBU().getID() != businessUnitID)) {
			return false;
		}
		if (hasText(minDepotCode) || hasText(maxDepotCode)) {
			if (pn.getProcessBU() == null) {
				return false;
			}
			BusinessUnit bu = genericLoadInfo(pn.getProcessBU().getID(), BusinessUnit.class);
			Plant plant = bu.getPlant() == null ? null : genericLoadInfo(bu.getPlant().getID(), Plant.class);
			// A note whose business unit has no plant is outside any depot range.
			if (plant == null || !inRange(plant.getCode(), minDepotCode, maxDepotCode)) {
				return false;
			}
		}
		if (minDepartmentCode > 0 || maxDepartmentCode > 0) {
			if (pn.getDepartment() == null) {
				return false;
			}
			long number = pn.getDepartment().getNumber();
			// A department carrying no number (0 or less) is loaded for it. The range is then
			// compared as numbers, both ends inclusive, with 0 on either end leaving that side
			// open: min 0 and max 5 accepts every number up to 5.
			if (number <= 0) {
				number = genericLoadInfo(pn.getDepartment().getID(), Department.class).getNumber();
			}
			if ((minDepartmentCode > 0 && number < minDepartmentCode) || (maxDepartmentCode > 0 && number > maxDepartmentCode)) {
				return false;
			}
		}
		if (hasText(minPackDepCode) || hasText(maxPackDepCode)) {
			if (pn.getPlantDepartment() == null) {
				return false;
			}
			String code = pn.getPlantDepartment().getCode();
			// A plant department without a code in memory is loaded for it.
			if (code == null) {
				code = genericLoadInfo(pn.getPlantDepartment().getID(), PlantDepartment.class).getCode();
			}
			if (!inRange(code, minPackDepCode, maxPackDepCode)) {
				return false;
			}
		}
		return true;
	}

	private static boolean hasText(String value) {
		return value != null && value.trim().length() > 0;
	}

	private static boolean inRange(String value, String min, String max) {
		// A missing value lies outside every range, even a range without bounds.
		if (value == null) {
			return false;
		}
		// Bounds are inclusive and compared with String.compareTo. Min "2" and max "5" accept "3"
		// and "5" but not "10", which sorts below "2". A null or empty bound leaves that side
		// open.
		if (min != null && min.length() > 0 && value.compareTo(min) < 0) {
			return false;
		}
		return max == null || max.length() == 0 || value.compareTo(max) <= 0;
	}

	private String deliveryPointCode(DeliveryPoint deliveryPoint) throws ServerArchipelException {
		String code = deliveryPoint.getCode();
		// The code is taken from the object when present; otherwise the delivery point is loaded,
		// one load per note.
		return code != null ? code : genericLoadInfo(deliveryPoint.getID(), DeliveryPoint.class).getCode();
	}

	/**
	 * Generates delivery notes from the delivery scans of the selection (or of the cleanroom batch
	 * when one is given and no scans are). With finalizePackingNotes the created notes are
	 * processed at once; a number of colli above 0 is stored on each created note. The returned
	 * list holds the error messages and the created notes.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public ArrayList generateDeliveryNotesFromDeliveryScans(CallbackObject progress, long employeeID, ArrayList routeControls,
			ArrayList customers, ArrayList departments, ArrayList distributionPoints, Date deliveryDate, long plantDepartmentID,
			ArrayList deliveryScans, BatchJobContent bjc, boolean fromBatchDeliveryNote, boolean showAllInOutscanSort, long processBU,
			String dialogCode, long internalBusinessUnitID, long internalPlantDepartmentID,
			HashMap<Long, ArrayList<DeliveryPoint>> customerDeliveryPointsToBeProcessed, int deliveryDateSelectionMode,
			boolean finalizePackingNotes, int plantDepartmentSelection, Date deliveryScansReferenceDate,
			HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomer, int noOfColli, long cleanroomBatchID)
			throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		ArrayList scans = deliveryScans;
		// Only a null scan list falls back to the cleanroom batch; an empty list stays empty.
		if (scans == null && cleanroomBatchID > 0) {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("cleanroomBatch", 1, Long.valueOf(cleanroomBatchID), 9);
			scans = genericGetAll(sc, DeliveryScan.class);
		}
		DeliveryNoteProcessing dnp = newDeliveryNoteProcessing(dialogCode);
		ArrayList result = new ArrayList();
		ArrayList created = dnp.generateDeliveryNotesFromDeliveryScans(proxyPL, employeeID, routeControls, customers, departments,
				distributionPoints, deliveryDate, plantDepartmentID, bjc, showAllInOutscanSort, processBU, internalBusinessUnitID,
				internalPlantDepartmentID, scans, deliveryDateSelectionMode, finalizePackingNotes, plantDepartmentSelection,
				deliveryScansReferenceDate, customerDeliveryPointsToBeProcessed, -1L, null, noOfColli, deliveryPointsPerCustomer);
		Plant plant = getSession() != null && getSession().getCurrentBusinessUnit() != null
				? getSession().getCurrentBusinessUnit().getPlant() : null;
		// The returned objects go to the result in their order. Only packing notes get the colli
		// number and the processing.
		for (Object o : created) {
			if (o instanceof PackingNote) {
				PackingNote pn = (PackingNote) o;
				// A colli number of 0 or less leaves the notes' number of colli as created.
				if (noOfColli > 0) {
					pn.setNumberOfColli(noOfColli);
					pdPackingNote.storeNumberOfColli(pn);
				}
				if (finalizePackingNotes) {
					// The notes are processed through the same processing bean that created them,
					// one by one in list order.
					dnp.processDeliveryNote(pn.getID(), plant, false, false);
				}
			}
			result.add(o);
		}
		return result;
	}

	/**
	 * Generates the delivery notes of the work order (its scanned garments) for the delivery date.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public ArrayList generateDeliveryNotesFromWorkOrder(CallbackObject progress, long employeeID, Date deliveryDate,
			long plantDepartmentID, WorkOrder workOrder) throws ServerArchipelException {
		// Needs a session with a current business unit: both the scans and the process business
		// unit come from it.
		ArrayList<DeliveryScan> scans = pdDeliveryScan.getDeliveryScansForWorkOrder(getSession().getCurrentBusinessUnit().getID(),
				workOrder.getID(), true);
		ArrayList result = new ArrayList();
		if (scans == null || scans.isEmpty()) {
			return result;
		}
		ArrayList routeControls = new ArrayList();
		ArrayList customers = new ArrayList();
		ArrayList departments = new ArrayList();
		ArrayList distributionPoints = new ArrayList();
		for (DeliveryScan ds : scans) {
			// The four lists are read by index alongside the scans. A scan without a route control
			// therefore gets a placeholder with ID -1 instead of being left out, and the other
			// three entries are added even when null.
			routeControls.add(ds.getRouteControl() == null ? new RouteControl(-1L) : ds.getRouteControl());
			customers.add(ds.getCustomerLink());
			departments.add(ds.getDepartmentLink());
			distributionPoints.add(ds.getDistributionPointLink());
		}
		long processBU = getSession().getCurrentBusinessUnit().getID();
		// A colli number of 0 leaves the notes' colli alone, and finalize true processes the
		// created notes at once.
		result.addAll(generateDeliveryNotesFromDeliveryScans(progress, employeeID, routeControls, customers, departments,
				distributionPoints, deliveryDate, plantDepartmentID, scans, null, false, false, processBU, null, -1L, -1L,
				null, 1, true, 0, null, null, 0, -1L));
		return result;
	}

	/**
	 * Generates the delivery note of the scan of a packing workstation. True when a note was created.
	 */
	@SuppressWarnings("rawtypes")
	public boolean generateDeliveryNotesForPackingTS(DeliveryNoteProcessing dnp, boolean showAllInOutscanSort, DeliveryScan ds,
			ArrayList routeControls, ArrayList customers, ArrayList departments, ArrayList distributionPoints, Date deliveryDate)
			throws ServerArchipelException {
		ArrayList scans = new ArrayList();
		scans.add(ds);
		// A workstation with the all-plant-departments flag at 1 passes -1, so no plant department
		// limits the notes. Any other workstation is limited to its own plant department.
		long plantDepartmentID = getSession().getWorkstation().getDelNoteAllPlantDepartments() == 1 ? -1L
				: getSession().getWorkstation().getPlantDepartment().getID();
		ArrayList created = dnp.generateDeliveryNotesFromDeliveryScans(new ProxyCallbackProgressListener(), -1L, routeControls,
				customers, departments, distributionPoints, deliveryDate, plantDepartmentID, null, showAllInOutscanSort,
				ds.getBusinessUnit().getID(), -1L, -1L, scans, 1, false, 0, null, null, -1L, null, 0, null);
		if (created == null) {
			return false;
		}
		// Only a packing note in the result counts; a result of messages alone gives false.
		for (Object o : created) {
			if (o instanceof PackingNote) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Generates the delivery notes of a cleanroom batch: one note per distribution point of the
	 * batch's delivery scans not yet on a note (the scans carry the batch number as their batch
	 * number, as the cleanroom batch queries join them).
	 */
	@SuppressWarnings("unchecked")
	public List<PackingNote> generateDeliveryNoteForCleanroomBatch(ProxyCallbackProgressListener proxyPL, long cleanroomBatchID,
			long cleanroomBatchNumber) throws ServerArchipelException {
		showMessage(proxyPL, null, String.valueOf(cleanroomBatchNumber));
		SelectionCriteria sc = new SelectionCriteria();
		// The batch number is matched as text.
		sc.addCondition("batchNumber", 1, String.valueOf(cleanroomBatchNumber), 9);
		sc.addCondition("packingNote", 13, null, 9);
		ArrayList<DeliveryScan> scans = genericGetAll(sc, DeliveryScan.class);
		List<PackingNote> notes = new ArrayList<PackingNote>();
		if (scans == null || scans.isEmpty()) {
			return notes;
		}
		DeliveryNoteProcessing dnp = newDeliveryNoteProcessing(null);
		DeliveryScan first = scans.get(0);
		// All scans of the batch get the delivery date of the first scan: its planned delivery
		// date, else the day of its scan time, else today.
		Date deliveryDate = first.getPlannedDeliveryDate() != null ? first.getPlannedDeliveryDate()
				: new Date(first.getScanTimeStamp() == null ? System.currentTimeMillis() : first.getScanTimeStamp().getTime());
		ArrayList<Object> created = dnp.processDeliveryScansToPN(scans, proxyPL, -1L, deliveryDate, null, null, -1L,
				String.valueOf(cleanroomBatchNumber), new ArrayList<Object>(), false, false,
				getSession().getCurrentBusinessUnit().getID(), -1L, false, -1L, false, 1, 0, 1, null);
		for (Object o : created) {
			if (o instanceof PackingNote) {
				notes.add((PackingNote) o);
			}
		}
		return notes;
	}

	/**
	 * Adds delivery note lines for the counted products of the distribution point (origin gives
	 * where the count comes from). Returns the added lines.
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList addDeliveryNoteLinesForCounting(long packingNoteID, long customerID, long distributionPointID,
			int sequenceNumber, long invoiceBusinessUnitID, boolean fromContract, Timestamp ts, Date deliveryDate, int origin,
			long processBusinessUnitID, long internalProcBusinessUnitID, boolean checkInvoiceBU, boolean addRQA)
			throws ServerArchipelException {
		return addDeliveryNoteLinesForCounting(packingNoteID, customerID, distributionPointID, sequenceNumber,
				invoiceBusinessUnitID, fromContract, ts, deliveryDate, origin, processBusinessUnitID,
				internalProcBusinessUnitID, checkInvoiceBU, addRQA, -1L);
	}

	/**
	 * Same as above; the lines the counts add or change get the correction reason code (the
	 * delivery manager passes it last; none when -1).
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList addDeliveryNoteLinesForCounting(long packingNoteID, long customerID, long distributionPointID,
			int sequenceNumber, long invoiceBusinessUnitID, boolean fromContract, Timestamp ts, Date deliveryDate, int origin,
			long processBusinessUnitID, long internalProcBusinessUnitID, boolean checkInvoiceBU, boolean addRQA,
			long correctionReasonCodeID) throws ServerArchipelException {
		DeliveryNoteProcessing dnp = newDeliveryNoteProcessing(null);
		return dnp.addCountsToDeliveryNote(packingNoteID, customerID, distributionPointID, sequenceNumber,
				invoiceBusinessUnitID, fromContract, ts, deliveryDate, origin, processBusinessUnitID,
				internalProcBusinessUnitID, checkInvoiceBU, addRQA, correctionReasonCodeID);
	}

	/**
	 * Session copy of the current session working for the given processing business unit.
	 */
	public Session createDummySessionForDeliveryNoteProcessing(long processingBusinessUnitID) throws ServerArchipelException {
		try {
			Session dummy = AppServer.getInstance().createNewDummySessionFromSession(getSession());
			dummy.setBusinessUnit(genericLoadInfo(processingBusinessUnitID, BusinessUnit.class));
			return dummy;
		} catch (SessionLockedException e) {
			// The lock message serves as both texts of the exception thrown in its place.
			throw new ServerArchipelException(e.getMessage(), e.getMessage(), e);
		}
	}

	/**
	 * True when the packing note holds lines of soil counted products for the customer on the date.
	 */
	public boolean hasPackingnoteSoilCountProducts(long packingNoteID, long customerID, Date deliveryDate)
			throws ServerArchipelException {
		return pdPackingNote.hasSoilCountProducts(packingNoteID, customerID, deliveryDate);
	}

	/**
	 * Route control of the route and delivery date of the note, set on the note.
	 */
	public RouteControl calculateRouteOnPackingNote(PackingNote pn) throws ServerArchipelException {
		if (pn.getRoute() == null || pn.getDeliveryDate() == null) {
			return null;
		}
		RouteControl rc = pdRouteControl.getRouteControlForRouteAndDate(pn.getRoute().getID(), pn.getDeliveryDate());
		// When no route control is found, the note keeps the one it had. updateStopAndRouteControl
		// clears it instead.
		if (rc != null) {
			pn.setRouteControl(rc);
		}
		return rc;
	}

	/**
	 * Finds the stop of the note's customer and delivery point on the route control, sets it on
	 * the note and, with store, links the note to it.
	 */
	public void determineAndFillStop(ProxyCallbackProgressListener proxyPL, PackingNote pn, RouteControl rc, boolean store)
			throws ServerArchipelException {
		Stop stop = findStop(rc, pn.getCustomer(), pn.getDeliveryPoint());
		// Without a stop, the note keeps its stop and route control and nothing is stored.
		if (stop == null) {
			showMessage(proxyPL, null, getResourceBundle().getString("Cannot_write_to"));
			return;
		}
		pn.setStop(stop);
		pn.setRouteControl(rc);
		// Only a stored note (ID above 0) is written; a new note just carries the stop in memory.
		if (store && pn.getID() > 0) {
			pdPackingNote.updatePackingNoteWithStop(pn.getID(), stop);
		}
	}

	/**
	 * Stop of the client delivery note's customer and delivery point on the route control; a new
	 * stop (not stored) when there is none.
	 */
	public Stop determineStop(ProxyCallbackProgressListener proxyPL, ClientDeliveryNote cdn, RouteControl rc, boolean create)
			throws ServerArchipelException {
		return determineStop(proxyPL, cdn, rc, create, null);
	}

	/**
	 * Same as above; a given route stop is set on a new stop.
	 */
	public Stop determineStop(ProxyCallbackProgressListener proxyPL, ClientDeliveryNote cdn, RouteControl rc, boolean create,
			RouteStop routeStop) throws ServerArchipelException {
		Stop stop = findStop(rc, cdn.getCustomer(), cdn.getDeliveryPoint());
		if (stop != null) {
			return stop;
		}
		stop = new Stop();
		stop.setCustomer(cdn.getCustomer());
		stop.setDeliveryPoint(cdn.getDeliveryPoint());
		stop.setRouteControl(rc);
		stop.setRouteStop(routeStop);
		// Without create, the new stop has no ID and is not stored. With create, it gets the ID of
		// the new record.
		if (create) {
			stop.setID(pdStop.create(stop));
		}
		return stop;
	}

	private Stop findStop(RouteControl rc, Customer customer, DeliveryPoint deliveryPoint) throws ServerArchipelException {
		// Without a route control or a customer there is no stop to find.
		if (rc == null || customer == null) {
			return null;
		}
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("routeControl", 1, Long.valueOf(rc.getID()), 9);
		sc.addCondition("customer", 1, Long.valueOf(customer.getID()), 9);
		ArrayList<Stop> stops = genericGetAll(sc, Stop.class);
		if (stops == null) {
			return null;
		}
		// the stop criteria know no delivery point: the stops of the customer are matched on it here
		for (Stop stop : stops) {
			// A delivery point that is null or has no ID (0 or less) matches every stop. The first
			// stop of the customer in the order of the query is then returned.
			if (deliveryPoint == null || deliveryPoint.getID() <= 0
					|| (stop.getDeliveryPoint() != null && stop.getDeliveryPoint().getID() == deliveryPoint.getID())) {
				return stop;
			}
		}
		return null;
	}

	/**
	 * Puts the note on the route control of its route and delivery date and on the stop of its
	 * customer and delivery point there (the callers call it after the route, delivery date or
	 * delivery point of the note changed); without a route control for them, or without a stop of
	 * the customer on it, the note is on no stop. The callers store the note (a write here would
	 * change its timestamp under them); the packing status of the route control is stored.
	 */
	public void updateStopAndRouteControl(PackingNote pn) throws ServerArchipelException {
		// A route that is null or has no ID, or a missing delivery date, leaves the note without
		// route control and stop, replacing whatever it had.
		RouteControl rc = pn.getRoute() == null || pn.getRoute().getID() <= 0 || pn.getDeliveryDate() == null ? null
				: pdRouteControl.getRouteControlForRouteAndDate(pn.getRoute().getID(), pn.getDeliveryDate());
		Stop stop = findStop(rc, pn.getCustomer(), pn.getDeliveryPoint());
		pn.setRouteControl(rc);
		pn.setStop(stop);
		// Stop number 0 stands for no stop.
		pn.setStopNumber(stop == null ? 0 : stop.getStopNumber());
		if (rc != null) {
			pdRouteControl.updateRouteControlPackingStatus(rc);
		}
	}

	/**
	 * Stops moved in (stop status 3) for the customer on route controls driving on the date.
	 */
	public ArrayList<Stop> getMovedInStopsForCustomerAndDate(long customerID, Date deliveryDate) throws ServerArchipelException {
		ArrayList<Stop> moved = pdStop.getAllMoveInStops(customerID, deliveryDate);
		return moved == null ? new ArrayList<Stop>() : moved;
	}

	/**
	 * Loads the no-charge quantities of goods delivered for the pool onto the lines: the part of
	 * the delivered quantity that was already charged as pool delivery is not charged again.
	 */
	public void loadNoChargeGDDeliveryForPool(ArrayList<PackingNoteLine> lines) throws ServerArchipelException {
		if (lines == null) {
			return;
		}
		for (PackingNoteLine line : lines) {
			ProductListPerCustomer plpc = line.getProductListPerCustomer();
			// Lines without a product list line, or with no circulating inventory, keep whatever
			// no-charge quantity they already had.
			if (plpc == null || plpc.getInventoryInCirc() <= 0) {
				continue;
			}
			// Worked example: norm stock level 10, previously delivered 6 and delivered 7 give
			// min(7, max(0, 10 - 6)) = 4 free of charge. With 12 previously delivered the
			// difference is negative and is raised to 0, so the whole delivery is charged. The
			// result never exceeds the delivered quantity.
			int noCharge = Math.min(line.getDeliveredAmount(), Math.max(0, line.getNormStockLevel() - line.getPrevDeliveredQty()));
			line.setNoChargeGDDeliveryForPool(noCharge);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Consignment notes
	// ---------------------------------------------------------------------------------------

	/**
	 * Generates the consignment notes of the customer for the delivery date: one note per route
	 * stop (or the given route stop) holding the processed delivery notes of the customer in the
	 * department and delivery point range.
	 */
	public List<ConsignmentNote> generateConsignmentNoteForCustomer(ProxyCallbackProgressListener proxyPL, Date deliveryDate,
			Customer customer, Route route, RouteStop routeStop, long minDepartmentNr, long maxDepartmentNr, String minDelPoint,
			String maxDelPoint, String externalOrderNumber, boolean onDeliveryDateOnly, String pnReference)
			throws ServerArchipelException {
		List<ConsignmentNote> notes = new ArrayList<ConsignmentNote>();
		if (customer == null) {
			return notes;
		}
		showMessage(proxyPL, null, String.valueOf(customer.getID()));
		Status processed = getStatus("PN", "30");
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("customer", 1, Long.valueOf(customer.getID()), 9);
		sc.addCondition("status", 1, Long.valueOf(processed.getID()), 9);
		if (onDeliveryDateOnly) {
			sc.addCondition("deliveryDate", 1, deliveryDate, 9);
		}
		ArrayList<PackingNote> found = genericGetAll(sc, PackingNote.class);
		if (found == null || found.isEmpty()) {
			return notes;
		}
		Map<Long, ConsignmentNote> perRouteStop = new HashMap<Long, ConsignmentNote>();
		for (PackingNote pn : found) {
			// A null reference takes every note; otherwise the note's reference must be equal to
			// it.
			if (pnReference != null && !pnReference.equals(pn.getReferenceNumber())) {
				continue;
			}
			if (route != null && (pn.getRoute() == null || pn.getRoute().getID() != route.getID())) {
				continue;
			}
			// the department range is checked as for the print dialogs (checkPackingNote), but a
			// note without a department is not limited by it
			if (pn.getDepartment() != null
					&& !checkPackingNote(pn, 0, null, null, minDepartmentNr, maxDepartmentNr, null, null, -1L)) {
				continue;
			}
			// A note without a delivery point is kept whatever the delivery point range.
			if ((hasText(minDelPoint) || hasText(maxDelPoint)) && pn.getDeliveryPoint() != null
					&& !inRange(deliveryPointCode(pn.getDeliveryPoint()), minDelPoint, maxDelPoint)) {
				continue;
			}
			RouteStop rs = routeStop;
			if (rs == null && pn.getStop() != null) {
				Stop stop = genericLoadInfo(pn.getStop().getID(), Stop.class);
				rs = stop.getRouteStop();
			}
			// All notes without a route stop share the key -1 and end up on one consignment note.
			// When a route stop is given, every note goes on that one note.
			long key = rs == null ? -1L : rs.getID();
			ConsignmentNote cn = perRouteStop.get(Long.valueOf(key));
			if (cn == null) {
				cn = new ConsignmentNote();
				cn.setCustomer(customer);
				// Without a route filter, the consignment note takes the route of the first note
				// of its group.
				cn.setRoute(route != null ? route : pn.getRoute());
				cn.setRouteStop(rs);
				// The consignment note gets the requested delivery date even when
				// onDeliveryDateOnly is off and its notes are of other dates.
				cn.setDeliveryDate(deliveryDate);
				cn.setExternalOrderNumber(externalOrderNumber);
				cn.setStatus(getStatus("CN", "10"));
				cn.setPackingNotes(new ArrayList<PackingNote>());
				perRouteStop.put(Long.valueOf(key), cn);
				notes.add(cn);
			}
			cn.getPackingNotes().add(pn);
		}
		// The notes are created only after grouping, so each is stored with all its packing notes.
		// They come out in the order their first packing note was found.
		for (ConsignmentNote cn : notes) {
			cn.setID(pdConsignmentNote.create(cn));
		}
		return notes;
	}

	/**
	 * Reference numbers of the customer's delivery notes of the date that can go on a
	 * consignment note; printCNAction 1 takes only notes not yet on one.
	 */
	public List<String> getPnReferencesForCN(long customerID, long deliveryDate, int printCNAction) throws ServerArchipelException {
		List<String> references = new ArrayList<String>();
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("customer", 1, Long.valueOf(customerID), 9);
		sc.addCondition("deliveryDate", 1, ABSUtil.fromLongToDate(deliveryDate), 9);
		ArrayList<PackingNote> notes = genericGetAll(sc, PackingNote.class);
		Set<Long> onConsignmentNote = new HashSet<Long>();
		// Only printCNAction 1 leaves out the notes already on a consignment note. Any other value
		// returns the references of all the customer's notes of the date.
		if (printCNAction == 1) {
			for (ConsignmentNote cn : pdConsignmentNote.getConsignmentNotesForCustomerAndDate(ABSUtil.fromLongToDate(deliveryDate), customerID)) {
				for (PackingNote pn : cn.getPackingNotes()) {
					onConsignmentNote.add(Long.valueOf(pn.getID()));
				}
			}
		}
		if (notes != null) {
			for (PackingNote pn : notes) {
				String ref = pn.getReferenceNumber();
				// Each reference is returned once, in the order found. A reference shared by a
				// note on a consignment note and a note not on one still appears.
				if (ref != null && !references.contains(ref) && !onConsignmentNote.contains(Long.valueOf(pn.getID()))) {
					references.add(ref);
				}
			}
		}
		return references;
	}

	// ---------------------------------------------------------------------------------------
	// Deliveries and pick-ups (soil count processing)
	// ---------------------------------------------------------------------------------------

	/**
	 * All stops (deliveries and pick-ups) of the route controls; limited to a stop or
	 * distribution point when given (-1 for all).
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public ArrayList getAllDeliveriesAndPickUps(RouteControlsArray routeControls, boolean onlySoilCounted, long stopID,
			long distributionPointID) throws ServerArchipelException {
		return getAllDeliveriesAndPickUps(routeControls, onlySoilCounted, stopID, distributionPointID, false);
	}

	/**
	 * Same as above; the lines (DeliveryOrPickUp) of every route control as the straight even
	 * return processing gives them, stops with a reason code included; with onlySoilCounted only
	 * the lines with a soil count line, with checkOnPLPCEndDate without the records expected back
	 * at the end of the contract.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public ArrayList getAllDeliveriesAndPickUps(RouteControlsArray routeControls, boolean onlySoilCounted, long stopID,
			long distributionPointID, boolean checkOnPLPCEndDate) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		if (routeControls == null || routeControls.getRouteControls() == null) {
			return result;
		}
		StraightEvenReturnProcessing processing = Main.getBean(StraightEvenReturnProcessing.class);
		for (RouteControl rc : routeControls.getRouteControls()) {
			ArrayList lines = processing.getAllDeliveriesAndPickUps(rc, stopID, distributionPointID, true, false, checkOnPLPCEndDate, null, false);
			if (lines == null) {
				continue;
			}
			for (Object line : lines) {
				if (!onlySoilCounted || ((DeliveryOrPickUp) line).getSoilCountLine() != null) {
					result.add(line);
				}
			}
		}
		return result;
	}

	/**
	 * Processes the deliveries and pick ups per route control: the lines of the route control (the
	 * first one also takes the lines without one) go through the straight even return processing,
	 * which books the pick ups and plans the next returns.
	 */
	@SuppressWarnings("rawtypes")
	public void processDeliveriesAndPickUps(RouteControlsArray routeControls, ArrayList allDeliveriesAndPickUps)
			throws ServerArchipelException {
		if (routeControls == null || routeControls.getRouteControls() == null) {
			return;
		}
		// The lines are copied, so the list handed to the route controls is not the caller's.
		ArrayList rest = allDeliveriesAndPickUps == null ? new ArrayList() : new ArrayList(allDeliveriesAndPickUps);
		StraightEvenReturnProcessing processing = Main.getBean(StraightEvenReturnProcessing.class);
		boolean first = true;
		for (RouteControl rc : routeControls.getRouteControls()) {
			// first is true only for the first route control, which also takes the lines without a
			// route control. Reordering the route controls changes which one gets them.
			ArrayList lines = StraightEvenReturnProcessing.getLinesForRouteControl(rest, rc.getID(), first, false);
			processing.processDeliveriesAndPickUps(rc, lines, false);
			first = false;
		}
	}

	/**
	 * Customers having a stop on the route control, each once.
	 */
	public List<Customer> findAllCustomersForRouteControl(RouteControl routeControl) throws ServerArchipelException {
		List<Customer> customers = new ArrayList<Customer>();
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("routeControl", 1, Long.valueOf(routeControl.getID()), 9);
		ArrayList<Stop> stops = genericGetAll(sc, Stop.class);
		if (stops != null) {
			for (Stop stop : stops) {
				// contains compares with equals, so each customer appears once, in the order of
				// its first stop.
				if (stop.getCustomer() != null && !customers.contains(stop.getCustomer())) {
					customers.add(stop.getCustomer());
				}
			}
		}
		return customers;
	}

	/**
	 * Picked up containers of the customer on the route control.
	 */
	public List<PickedUpContainers> findPickedUpContainersForCustomer(RouteControl routeControl, Customer customer)
			throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("routeControl", 1, Long.valueOf(routeControl.getID()), 9);
		sc.addCondition("customer", 1, Long.valueOf(customer.getID()), 9);
		List<PickedUpContainers> list = genericGetAll(sc, PickedUpContainers.class);
		return list == null ? new ArrayList<PickedUpContainers>() : list;
	}

	/**
	 * Picked up containers of the route control.
	 */
	public List<PickedUpContainers> findPickedUpContainersForRouteControl(RouteControl routeControl) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("routeControl", 1, Long.valueOf(routeControl.getID()), 9);
		List<PickedUpContainers> list = genericGetAll(sc, PickedUpContainers.class);
		return list == null ? new ArrayList<PickedUpContainers>() : list;
	}

	/**
	 * When the route control has no picked up containers yet, creates one record (quantity 0) per
	 * customer and container type of its stops so the driver can fill them in.
	 */
	public void addContainerPickedUpsIfNeededAtInitialization(RouteControl routeControl) throws ServerArchipelException {
		// Any existing record stops the whole initialization, so customers added to the route
		// control later get no records here.
		if (!findPickedUpContainersForRouteControl(routeControl).isEmpty()) {
			return;
		}
		List<ContainerType> types = genericGetAll(null, ContainerType.class);
		if (types == null) {
			return;
		}
		// One record per customer and container type: 3 customers and 4 container types give 12
		// records of quantity 0.
		for (Customer customer : findAllCustomersForRouteControl(routeControl)) {
			for (ContainerType type : types) {
				PickedUpContainers puc = new PickedUpContainers();
				puc.setRouteControl(routeControl);
				puc.setCustomer(customer);
				puc.setContainerType(type);
				puc.setQuantity(0);
				puc.setID(pdPickedUpContainers.create(puc));
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// Routes, stops and delivery schemes
	// ---------------------------------------------------------------------------------------

	/**
	 * Active routes of the plant for the day and customer on the date (time-slot packing).
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList getAllActiveRoutesForTS(long plantID, long dayID, long customerID, long date) throws ServerArchipelException {
		// The data layer takes the customer before the day, the reverse of this method's
		// parameters. Keep that order when changing the call, or routes are selected with day and
		// customer swapped.
		return pdRoute.getAllActiveRoutesForTS(plantID, customerID, dayID, ABSUtil.fromLongToDate(date));
	}

	/**
	 * Active routes of the customer for the day on the date over all plants (PWB).
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList getAllActiveRoutesForTSPWB(long dayID, long customerID, long date) throws ServerArchipelException {
		return pdRoute.getAllActiveRoutesForTS(-1L, customerID, dayID, ABSUtil.fromLongToDate(date));
	}

	/**
	 * Removes the delivery scheme of the customer's delivery point from the route stops of the day;
	 * with removeStop the route stop without schemes left is ended too.
	 */
	public void deleteDeliveryScheme(long customerID, long deliverySchemeID, long dayID, long deliveryPointID, boolean removeStop)
			throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("deliveryscheme", 1, Long.valueOf(deliverySchemeID), 9);
		sc.addCondition("day", 1, Long.valueOf(dayID), 9);
		ArrayList<DeliverySchemesPerStop> schemes = genericGetAll(sc, DeliverySchemesPerStop.class);
		if (schemes == null) {
			return;
		}
		for (DeliverySchemesPerStop dsps : schemes) {
			RouteStop rs = dsps.getRouteStop();
			// A route stop carrying only its ID is loaded to learn its customer and delivery
			// point.
			if (rs != null && rs.getCustomer() == null) {
				pdRouteStop.load(rs);
			}
			if (rs == null || rs.getCustomer() == null || rs.getCustomer().getID() != customerID) {
				continue;
			}
			// A delivery point ID of 0 or less removes the scheme for every delivery point of the
			// customer.
			if (deliveryPointID > 0 && (rs.getDeliveryPoint() == null || rs.getDeliveryPoint().getID() != deliveryPointID)) {
				continue;
			}
			if (removeStop) {
				pdDeliverySchemesPerStop.removeOldStop(dsps);
			} else {
				pdDeliverySchemesPerStop.remove(dsps.getID());
			}
		}
	}

	/**
	 * True when a temporary delivery stop exists for the product of the distribution point on the
	 * date: then nothing is delivered for it.
	 */
	public boolean existsTemporaryDeliveryStop(Date date, long customerID, long distributionPointID, long productID,
			long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		// the stops belong to the standard delivery lines of the article at the distribution point
		// (of the customer); by dates or by weeks
		return pdTemporaryDeliveryStop.hasTemporaryDeliveryStop(productID, sizeDefinitionID, finishingMethodID, distributionPointID, date);
	}

	/**
	 * First date from the future date on (plus the extra days) on which the department of the
	 * customer is delivered with the type of merchandise by its delivery schemes (days it is closed
	 * skipped when asked). When the customer has route stops of the wearer's delivery point on
	 * routes of the stock room's plant, the date must have one of them. The start date when the
	 * department has no delivery day.
	 */
	public Date getNeededDateForWOrkOrderGeneration(long lfutureDate, long customerID, long departmentID, int typeOfMerchandise,
			boolean checkNonBusinessDays, long wearerID, long stockRoomID, int addNrDays) throws ServerArchipelException {
		// The search starts on the future date plus the extra days: a future date D with addNrDays
		// 2 starts on D + 2. A future date of 0 or less starts from today, and a negative
		// addNrDays counts as 0.
		Date start = ABSUtil.getDatePlusDays(ABSUtil.fromLongToDate(lfutureDate <= 0 ? System.currentTimeMillis() : lfutureDate), Math.max(0, addNrDays));
		DeliverySchemeProcedures procedures = Main.getBean(DeliverySchemeProcedures.class);
		// -1 stands for no wearer delivery point and no plant, and the route stop lookups get
		// these values as they are.
		long deliveryPointID = wearerID > 0 ? pdWearer.getDeliveryPointOfEmployment(wearerID, 1) : -1L;
		long plantID = stockRoomID > 0 ? pdStockRoom.getPlantForStockroom(stockRoomID) : -1L;
		Date first = procedures.getNextDeliveryDate(start, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays);
		// When the schemes give no delivery date the start date is returned. When the customer has
		// no route stops for that delivery point and plant, the first delivery date is taken
		// without a route stop check.
		if (first == null || pdRouteStop.getNoOfRouteStopsForCustomer(customerID, deliveryPointID, plantID) <= 0) {
			return first != null ? first : start;
		}
		Date date = first;
		// At most 200 delivery dates are tried. When none of them has a route stop, or the schemes
		// give no further date, the first delivery date is returned anyway.
		for (int i = 0; date != null && i < 200; i++) {
			if (procedures.getRouteStopForCustomer(date, customerID, deliveryPointID, plantID > 0 ? new Plant(plantID) : null, 0L) != null) {
				return date;
			}
			// The next search starts the day after the rejected date, so the same date is never
			// tried twice.
			date = procedures.getNextDeliveryDate(ABSUtil.getDatePlusDays(date, 1), customerID, departmentID, typeOfMerchandise, checkNonBusinessDays);
		}
		return first;
	}

	// ---------------------------------------------------------------------------------------
	// Delivery variations, rent and on-site inventory checks
	// ---------------------------------------------------------------------------------------

	/**
	 * Marks the delivery variation as used for the rental quantity adjustment.
	 */
	public void updateRQA(long deliveryVariationID) throws ServerArchipelException {
		pdPackingNote.updateColumn("deliveryvariations", "rqa", deliveryVariationID, Integer.valueOf(1));
	}

	/**
	 * Billing method for a delivery variation: the billing method of the customer's product list
	 * line for the product, size and finishing method active on the delivery date (a long, as the
	 * callers pass it), -1 when there is none.
	 */
	public int calculateBillingMethodForDelVar(long customerID, Product product, SizeDefinition sizeDefinition,
			FinishingMethod finishingMethod, long deliveryDate) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("customer", 1, Long.valueOf(customerID), 9);
		sc.addCondition("product", 1, Long.valueOf(product.getID()), 9);
		sc.addCondition("sizeDefinition", 1, Long.valueOf(sizeDefinition.getID()), 9);
		sc.addCondition("finishingMethod", 1, Long.valueOf(finishingMethod.getID()), 9);
		ArrayList<ProductListPerCustomer> plpcs = genericGetAll(sc, ProductListPerCustomer.class);
		// The first product list line active on the date decides. When no line is active on that
		// date the result is -1.
		for (ProductListPerCustomer plpc : plpcs == null ? new ArrayList<ProductListPerCustomer>() : plpcs) {
			if (plpc.isActive(ABSUtil.fromLongToDate(deliveryDate))) {
				return plpc.getBillingMethod();
			}
		}
		return -1;
	}

	/**
	 * Product list line of the distribution point for the product, size and finishing method.
	 */
	private ProductListPerDistributionPoint findPLPD(long distributionPointID, long productID, long sizeDefinitionID,
			long finishingMethodID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("distributionPoint", 1, Long.valueOf(distributionPointID), 9);
		sc.addCondition("product", 1, Long.valueOf(productID), 9);
		// A size or finishing method of 0 or less is not filtered on. The first line of the
		// product in any size or finishing method is then taken.
		if (sizeDefinitionID > 0) {
			sc.addCondition("sizeDefinition", 1, Long.valueOf(sizeDefinitionID), 9);
		}
		if (finishingMethodID > 0) {
			sc.addCondition("finishingMethod", 1, Long.valueOf(finishingMethodID), 9);
		}
		ArrayList<ProductListPerDistributionPoint> list = genericGetAll(sc, ProductListPerDistributionPoint.class);
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Rental quantity of the distribution point's product on the date, 0 when not on its list.
	 */
	public int getRentAmountPerPLPDip(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID,
			Date date) throws ServerArchipelException {
		ProductListPerDistributionPoint plpd = findPLPD(distributionPointID, productID, sizeDefinitionID, finishingMethodID);
		return plpd == null ? 0 : plpd.getRentalQuantity();
	}

	/**
	 * True when the product of the distribution point has a rental quantity on the date.
	 */
	public boolean checkRentAmount(Date deliveryDate, int typeOfMerchandise, int locationID, long distributionPointID, long productID,
			long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		return getRentAmountPerPLPDip(distributionPointID, productID, sizeDefinitionID, finishingMethodID, deliveryDate) > 0;
	}

	/**
	 * True when the product list line of the distribution point has a rental quantity.
	 */
	public boolean checkRentAmount(ProductListPerDistributionPoint plpd, Date deliveryDate) throws ServerArchipelException {
		return plpd != null && plpd.getRentalQuantity() > 0;
	}

	/**
	 * Throws when delivering the quantity would bring the customer's on-site inventory of the
	 * product on the date above its limit: the on-site quantities of the distribution point lines
	 * of the customer's product list line (no limit when they are 0).
	 */
	public void checkOnSiteInvLimit(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int qty,
			Date date) throws ServerArchipelException {
		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(date,
				customerID, productID, sizeDefinitionID, finishingMethodID);
		if (plpc == null) {
			return;
		}
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("pLPC", 1, Long.valueOf(plpc.getID()), 9);
		ArrayList<ProductListPerDistributionPoint> plpds = genericGetAll(sc, ProductListPerDistributionPoint.class);
		int onSiteLimit = 0;
		if (plpds != null) {
			for (ProductListPerDistributionPoint plpd : plpds) {
				// The limit is the sum over all distribution point lines of the customer line:
				// on-site quantities 20 and 15 give 35. With 30 already on site, delivering 5
				// passes (35 is not above 35) and delivering 6 throws.
				onSiteLimit += plpd.getOnSiteQuantity();
			}
		}
		checkOnSiteWithin(plpc, qty, date, onSiteLimit);
	}

	/** Throws when the on-site quantity of the line on the date plus qty exceeds the limit (none when 0). */
	private void checkOnSiteWithin(ProductListPerCustomer plpc, int qty, Date date, int limit) throws ServerArchipelException {
		// A limit of 0 or less switches the check off. A product whose distribution point lines
		// all have on-site quantity 0 is therefore never limited.
		if (limit <= 0) {
			return;
		}
		int onSite = pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPC(plpc.getID(), date);
		if (onSite + qty > limit) {
			throw new ServerArchipelException(getResourceBundle().getString("msgOnSiteInventoryLimit"));
		}
	}

	/**
	 * Throws when delivering the quantity would bring the customer's on-site inventory of the
	 * product (size and finishing method) on the date above its circulating inventory (no limit
	 * when that is 0), as {@link #checkOnSiteInvLimit} does with the on-site quantities.
	 */
	public void checkOnSiteInvLimitCircInventory(long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
			int qty, Date date) throws ServerArchipelException {
		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(date,
				customerID, productID, sizeDefinitionID, finishingMethodID);
		if (plpc != null) {
			checkOnSiteWithin(plpc, qty, date, plpc.getInventoryInCirc());
		}
	}

	/**
	 * Throws when the line would bring the circulating inventory of the distribution point below
	 * zero, unless lines without rental quantity adjustment are allowed.
	 */
	public void checkForNegativeCircInventory(Date deliveryDate, boolean isAllowDNLinesWithoutRQA, PackingNoteLine pnl,
			ProductListPerCustomer plpc, long distributionPointID) throws ServerArchipelException {
		// Only negative delivered amounts are checked. Lines delivering 0 or more never throw
		// here.
		if (isAllowDNLinesWithoutRQA || plpc == null || pnl.getDeliveredAmount() >= 0) {
			return;
		}
		// the circulating inventory of the point on the delivery date: its rental quantity adjustments up to that date
		long circulating = 0;
		for (Object rqa : pdRentalQuantityAdjustment.getCircInventoryPerProductDip(distributionPointID, PackingNotePDHelper.idOf(pnl.getProduct()),
				PackingNotePDHelper.idOf(pnl.getSizeDefinition()), PackingNotePDHelper.idOf(pnl.getFinishingMethod()), deliveryDate, 1)) {
			circulating += ((obvatia.bl.customer.RentalQuantityAdjustment) rqa).getQuantity();
		}
		// Worked example: adjustments summing to 4 allow a line of -4 (result 0) and reject a line
		// of -5 (result -1).
		if (circulating + pnl.getDeliveredAmount() < 0) {
			throw new ServerArchipelException(getResourceBundle().getString("msgNegativeCircInventory"));
		}
	}

	// ---------------------------------------------------------------------------------------
	// Packing note lines per delivery scheme
	// ---------------------------------------------------------------------------------------

	/**
	 * Creates the link of the packing note line to each delivery scheme of the note's stop.
	 */
	public void createPackingNoteLinePerDeliveryScheme(PackingNoteLine pnl, PackingNote pn) throws ServerArchipelException {
		createPackingNoteLinePerDeliveryScheme(pnl.getProductListPerCustomer(), null, pnl, pn);
	}

	/**
	 * Creates the link of the packing note line to each of the given delivery schemes (or those of
	 * the route stop of the note), with the delivered quantity of the line.
	 */
	@SuppressWarnings("rawtypes")
	public void createPackingNoteLinePerDeliveryScheme(ProductListPerCustomer plpc, ArrayList deliverySchemes, PackingNoteLine pnl,
			PackingNote pn) throws ServerArchipelException {
		ArrayList schemes = deliverySchemes;
		// Without given schemes, the schemes come from the route stop of the note's stop. Without
		// a stop or route stop nothing is created.
		if (schemes == null && pn.getStop() != null && pn.getStop().getRouteStop() != null) {
			schemes = pdDeliverySchemesPerStop.geAllDeliverySchemePerStop(pn.getStop().getRouteStop().getID(), false);
		}
		if (schemes == null) {
			return;
		}
		for (Object o : schemes) {
			// The list may hold delivery schemes per stop or delivery schemes themselves. Any
			// other element type fails with a ClassCastException.
			DeliveryScheme scheme = o instanceof DeliverySchemesPerStop ? ((DeliverySchemesPerStop) o).getDeliveryscheme()
					: (DeliveryScheme) o;
			PackingNoteLinePerDelScheme link = new PackingNoteLinePerDelScheme();
			link.setPackingNoteLine(pnl);
			link.setDeliveryScheme(scheme);
			link.setStartDate(pn.getDeliveryDate());
			// Every scheme gets the full quantities of the line, not a share: two schemes and 10
			// delivered give two links of 10 each.
			link.setDeliveredQty(pnl.getDeliveredAmount());
			link.setToBeDeliveredQty(pnl.getToBeDeliveredAmount());
			genericCreate(link);
		}
	}

	/**
	 * Creates the links of a line that is not a straight even return: the schemes with the
	 * line's delivered quantity, without the delivery history of the return.
	 */
	public void createPackingNoteLinePerDeliverySchemeNoSER(PackingNoteLine pnl, PackingNote pn) throws ServerArchipelException {
		if (pn.getStop() == null || pn.getStop().getRouteStop() == null) {
			return;
		}
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("packingNoteLine", 1, Long.valueOf(pnl.getID()), 9);
		ArrayList<PackingNoteLinePerDelScheme> existing = genericGetAll(sc, PackingNoteLinePerDelScheme.class);
		// A line that already has links gets none added, so calling this twice creates them once.
		// The line must be stored, as its ID is the filter.
		if (existing != null && !existing.isEmpty()) {
			return;
		}
		createPackingNoteLinePerDeliveryScheme(pnl, pn);
	}

	/**
	 * Same as above for callers holding the delivery scheme procedures and the schemes: nothing
	 * is created unless createPnlLinePerDelScheme is set.
	 */
	@SuppressWarnings("rawtypes")
	public void createPackingNoteLinePerDeliverySchemeNoSER(DeliverySchemeProcedures dsProcedures, boolean createPnlLinePerDelScheme,
			ArrayList deliverySchemes, ProductListPerCustomer plpc, PackingNoteLine pnl, PackingNote pn) throws ServerArchipelException {
		if (createPnlLinePerDelScheme) {
			createPackingNoteLinePerDeliveryScheme(plpc, deliverySchemes, pnl, pn);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Scans, outscans and boxes
	// ---------------------------------------------------------------------------------------

	/**
	 * Disconnects the item from the packing note line of an outscan: its delivery scans on the
	 * packing note are deleted (undo mode 1), and undo mode 2 also lowers the line's delivered
	 * quantity by one (never below zero), as cancelling a pack does.
	 */
	public void disconnectORPack(PackingNoteLine pnl, Long uniqueItemID, int undoMode, String chargeNumber)
			throws ServerArchipelException {
		if (undoMode >= 2) {
			// The stored delivered amount is reloaded rather than taken from the object passed in:
			// stored 3 becomes 2, stored 0 stays 0.
			PackingNoteLine loaded = genericLoadInfo(pnl.getID(), PackingNoteLine.class);
			if (loaded.getDeliveredAmount() > 0) {
				pnl.setDeliveredAmount(loaded.getDeliveredAmount() - 1);
				pdPackingNote.updateColumn("PACKINGNOTELINE", "DELIVEREDAMOUNT", pnl.getID(), Integer.valueOf(pnl.getDeliveredAmount()));
			}
		}
		if (uniqueItemID != null && pnl.getPackingNote() != null) {
			// Scans are deleted only when there is both an item ID and a packing note on the line.
			// Mode 1 without an item changes nothing.
			pdDeliveryScan.deleteAllDeliveryScansConectedToUniqueItem(uniqueItemID.longValue(), pnl.getPackingNote().getID());
		}
	}

	/**
	 * Undoes the outscan of the item on the packing note line: the item is disconnected and the
	 * delivered quantity lowered.
	 */
	public void undoOutscan(DTONumber packingNoteLine, Long uniqueItemID, long packingNoteID, boolean pnHasCustomerPNOrigin)
			throws ServerArchipelException {
		PackingNoteLine pnl = new PackingNoteLine(packingNoteLine.getNumber());
		genericLoad(pnl.getID(), PackingNoteLine.class);
		pnl.setPackingNote(new PackingNote(packingNoteID));
		// Notes of customer origin use mode 1, which deletes the scans and keeps the delivered
		// amount. The others also lower that amount by one. disconnectORPack reloads the line for
		// this, so the line needs only its ID here.
		disconnectORPack(pnl, uniqueItemID, pnHasCustomerPNOrigin ? 1 : 2, null);
	}

	/**
	 * Box quantities of the delivery note (of one box when boxNumber > 0).
	 */
	public ArrayList<PackingNoteBoxQuantity> loadAllDeliveryBoxesForDeliveryNote(long packingNoteID, int boxNumber,
			SelectionCriteria conditions) throws ServerArchipelException {
		SelectionCriteria sc = conditions == null ? new SelectionCriteria() : conditions;
		// The conditions are added to the criteria object passed in, so a caller reusing it gets
		// these conditions too.
		sc.addCondition("packingNoteID", 1, Long.valueOf(packingNoteID), 9);
		if (boxNumber > 0) {
			sc.addCondition("boxNumber", 1, Integer.valueOf(boxNumber), 9);
		}
		ArrayList<PackingNoteBoxQuantity> boxes = genericGetAll(sc, PackingNoteBoxQuantity.class);
		return boxes == null ? new ArrayList<PackingNoteBoxQuantity>() : boxes;
	}

	/**
	 * Next free box label number of the note: one more than the highest box number.
	 */
	public int getNextBoxLabelNumber(long packingNoteID) throws ServerArchipelException {
		int max = 0;
		if (pdPackingNoteBox.existsPackingNoteBox(packingNoteID)) {
			for (PackingNoteBoxQuantity box : loadAllDeliveryBoxesForDeliveryNote(packingNoteID, 0, null)) {
				max = Math.max(max, box.getBoxNumber());
			}
		}
		// Worked example: boxes 1, 2 and 5 give 6, and a note without boxes gives 1. Gaps are not
		// reused.
		return max + 1;
	}

	// ---------------------------------------------------------------------------------------
	// Clean count deliveries, sort batches
	// ---------------------------------------------------------------------------------------

	/**
	 * Creates the batch job content of the clean count delivery for the current batch job (the
	 * department of its distribution point, planned for its delivery date) and returns the sorting
	 * color of the customer the clean goods are sorted for; null when there is none.
	 */
	public SortingColor createBatchJobContentAndCpl(CleanCountDelivery ccd, boolean manualDeliveryDate)
			throws ServerArchipelException {
		// The batch job content is created only when the session has a current batch job. The
		// sorting color is looked up either way.
		if (getSession() != null && getSession().getCurrentBatchJob() != null) {
			BatchJobContent bjc = new BatchJobContent();
			bjc.setBatchJob(getSession().getCurrentBatchJob());
			if (ccd.getDistributionPoint() != null) {
				bjc.setDepartment(ccd.getDistributionPoint().getDepartment());
			}
			bjc.setPlannedDeliveryDate(ccd.getDeliveryDate());
			bjc.setStatus(manualDeliveryDate ? 1 : 0);
			genericCreate(bjc);
		}
		if (ccd.getDistributionPoint() == null || ccd.getDistributionPoint().getDepartment() == null
				|| ccd.getDistributionPoint().getDepartment().getCustomer() == null) {
			return null;
		}
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("customer", 1, Long.valueOf(ccd.getDistributionPoint().getDepartment().getCustomer().getID()), 9);
		ArrayList<SortingColor> colors = genericGetAll(sc, SortingColor.class);
		// When the customer has several sorting colors, the first one returned is taken.
		return colors == null || colors.isEmpty() ? null : colors.get(0);
	}

	/**
	 * Records the delivered (or produced) quantity of the product in the optima history of the
	 * plant of the session.
	 */
	public void createOptimaHistory(Product product, int quantity, boolean delivered) throws ServerArchipelException {
		// Without a session, business unit or plant, -1 goes as the plant ID.
		long plantID = getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null
				? getSession().getCurrentBusinessUnit().getPlant().getID() : -1L;
		pdOptimaHistory.createOptimaHistory(plantID, product.getID(), quantity, delivered);
	}

	/**
	 * Marks the sort batches (batches or their ids, as resetSortBatchExportData takes them) exported
	 * through the standard sort interface: each stored batch is closed and exported (status 2, the
	 * status that resetting the export and the sorted check read) with the export time, whatever
	 * the sorting order of the export.
	 */
	@SuppressWarnings("rawtypes")
	public void exportSortBatches_StandardInterface(ArrayList batches, SortBatch sortbatch, boolean alternateSorting)
			throws ServerArchipelException {
		for (Object o : batches) {
			// Elements are either persistent objects or bare ID numbers. Any other type fails with
			// a ClassCastException.
			long id = o instanceof PersistentObject ? ((PersistentObject) o).getID() : ((Number) o).longValue();
			// Each batch is reloaded, so only its export time and status change from what is
			// stored.
			SortBatch batch = genericLoadInfo(id, SortBatch.class);
			// Each batch gets its own timestamp, taken just before it is stored.
			batch.setExportTime(new Timestamp(System.currentTimeMillis()));
			batch.setStatus(2);
			genericStore(batch);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Weighing tickets, exchange carts, containers, PLC
	// ---------------------------------------------------------------------------------------

	/**
	 * Processes the weighing ticket: it gets status processed (WN 30) and is stored.
	 */
	public void processWeighingTicketWithinTrans(WeighingTicket wt) throws ServerArchipelException {
		pdWeighingTicket.load(wt);
		Status processed = getStatus("WN", "30");
		// When status WN 30 does not exist its ID stays -1, and the ticket is then neither changed
		// nor stored.
		if (processed.getID() > 0) {
			wt.setStatus(processed);
			pdWeighingTicket.store(wt);
		}
	}

	/**
	 * Weighing ticket with its details for the maintain dialog.
	 */
	public WeighingTicket getWeighingTicketExtraInfo(long weighingTicketID) throws ServerArchipelException {
		WeighingTicket wt = new WeighingTicket(weighingTicketID);
		pdWeighingTicket.loadDetailsForMaintain(wt);
		return wt;
	}

	/**
	 * Sum of the weights registered for the exchange cart of the container.
	 */
	public DTODouble getCalculatedWeight(long containerID) throws ServerArchipelException {
		double weight = 0;
		long exchangeCartID = pdExchangeCartReplacement.getExchangeCartReplacement(containerID, REPLACEMENT_TYPE_REPLACE);
		// When the container replaces an exchange cart, the weights of that cart are summed.
		// Otherwise the container ID is used as the cart ID.
		List<WeightInfo> weights = pdWeighingTicket.getWeightsForExchangeCart(exchangeCartID > 0 ? exchangeCartID : containerID);
		if (weights != null) {
			for (WeightInfo info : weights) {
				weight += info.getNetWeight();
			}
		}
		return new DTODouble(containerID, 0L, weight, null);
	}

	/**
	 * Customers with their exchange carts for the date of the selection.
	 */
	public List<DTOCustomerPerExchangeCarts> getCustomersForDateExchangeCartDetails(SelectionCriteria sc, long exchangeCartAction,
			String dialogName) throws ServerArchipelException {
		List<ExchangeCart> carts = pdExchangeCart.getExchangeCartsForCustomerAndDay(sc, exchangeCartAction);
		Map<Long, DTOCustomerPerExchangeCarts> perCustomer = new HashMap<Long, DTOCustomerPerExchangeCarts>();
		List<DTOCustomerPerExchangeCarts> result = new ArrayList<DTOCustomerPerExchangeCarts>();
		if (carts == null) {
			return result;
		}
		for (ExchangeCart cart : carts) {
			if (cart.getCustomer() == null) {
				continue;
			}
			DTOCustomerPerExchangeCarts dto = perCustomer.get(Long.valueOf(cart.getCustomer().getID()));
			if (dto == null) {
				dto = new DTOCustomerPerExchangeCarts();
				dto.setCustomerID(cart.getCustomer().getID());
				// the carts come with the ids of their customer and container only
				Customer customer = genericLoadInfo(cart.getCustomer().getID(), Customer.class);
				if (customer != null) {
					dto.setCustomerNumber(customer.getNumber());
					dto.setCustomerName(customer.getName());
				}
				if (cart.getContainer() != null) {
					dto.setContainerID(cart.getContainer().getID());
					dto.setContainerCode(pdContainer.getPrimaryID(cart.getContainer().getID()));
				}
				perCustomer.put(Long.valueOf(cart.getCustomer().getID()), dto);
				result.add(dto);
			}
			// One entry per customer with the count of its carts: three carts of one customer give
			// one entry with 3, showing the container of its first cart.
			dto.setNumberOfCarts(dto.getNumberOfCarts() + 1);
		}
		return result;
	}

	/**
	 * The exchange cart of the container, or the replacement record when the container replaces
	 * an exchange cart.
	 */
	public PersistentObject getExchangeCartOrReplacement(long containerID) throws ServerArchipelException {
		if (pdExchangeCart.alreadyExistsExchangeCartForContainer(containerID)) {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("container", 1, Long.valueOf(containerID), 9);
			// An exchange cart of the container wins over a replacement record. The caller gets
			// either type, or null, and must test which.
			List<ExchangeCart> carts = pdExchangeCart.getCollectionForExchangeCart(sc);
			if (carts != null && !carts.isEmpty()) {
				return carts.get(0);
			}
		}
		long replacementID = pdExchangeCartReplacement.getExchangeCartReplacementID(containerID, REPLACEMENT_TYPE_REPLACE);
		if (replacementID > 0) {
			return genericLoad(replacementID, ExchangeCartReplacement.class);
		}
		return null;
	}

	/**
	 * General data of the delivery point with its address.
	 */
	public DeliveryPoint getDeliveryPointGeneralWithAddress(long deliveryPointID) throws ServerArchipelException {
		return pdDeliveryPoint.getDeliveryPointWithDeliveryAddressDetails(deliveryPointID);
	}

	/**
	 * PLC configuration of the workstation for the work order.
	 */
	public WorkstationPLCConfig getPLCConfigForWorkorder(long workstationID, long workorderID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("workstation", 1, Long.valueOf(workstationID), 9);
		ArrayList<WorkstationPLCConfig> configs = genericGetAll(sc, WorkstationPLCConfig.class);
		if (configs == null || configs.isEmpty()) {
			return null;
		}
		// With several configurations of the workstation, the first one returned is used.
		return configs.get(0);
	}
}
