package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.scan.BatchJobContent;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.ScanProcedures;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Turns delivery scans and counts into delivery notes (packing notes) and processes, cancels and
 * restores them. One instance serves one run: call {@link #initialize(boolean, String)} first.
 */
@Service
@Scope("prototype")
public class DeliveryNoteProcessing extends GenericService implements MethodObject {

	/** Status codes of packing notes (status type "PN"). */
	private static final String PN_NEW = "10";
	/**
	 * processDeliveryNote compares a note's status id with this status and returns early on a
	 * match, so processing a note twice writes nothing.
	 */
	private static final String PN_PROCESSED = "30";

	private IPDPackingNote pdPackingNote;
	private IPDPackingNoteLine pdPackingNoteLine;
	private IPDDeliveryVariations pdDeliveryVariations;
	private IPDDeliveryScan pdDeliveryScan;

	private boolean fromWeb;
	private String dialogCode;
	/** Delivery variations that failed during a stock count and are processed again later. */
	private final List<DeliveryVariations> accumulatedDeliveryVariations = new ArrayList<DeliveryVariations>();

	/**
	 * Prepares the instance for a run; fromWeb marks runs started by a web service, the dialog code
	 * names the calling dialog (for example "TSPacking") or is null.
	 */
	public void initialize(boolean fromWeb, String dialogCode) {
		this.fromWeb = fromWeb;
		this.dialogCode = dialogCode;
		// Clearing here keeps variations kept in an earlier run from being stored by the next
		// processDeliveryNote call of this run.
		accumulatedDeliveryVariations.clear();
	}

	/**
	 * Keeps the delivery variation whose processing failed with the exception so that it can be
	 * processed again at the end of the run. False when the exception is not one to retry (it is
	 * then handled by the caller).
	 */
	public boolean accumulateDeliveryVariation(DeliveryVariations deliveryVariation, Exception ex) {
		// Only a ServerArchipelException marks a variation for retry; a null variation or any
		// other exception returns false and nothing is kept.
		if (deliveryVariation == null || !(ex instanceof ServerArchipelException)) {
			return false;
		}
		accumulatedDeliveryVariations.add(deliveryVariation);
		logger.warn("Delivery variation " + deliveryVariation.getID() + " kept for later: " + ex.getMessage());
		return true;
	}

	// ---------------------------------------------------------------------------------------
	// Generation from delivery scans
	// ---------------------------------------------------------------------------------------

	/**
	 * Generates delivery notes from the delivery scans of the selected route controls, customers,
	 * departments and distribution points (or from the given scans). Scans taken after the
	 * reference date are left for a later run; a garment batch above 0 limits the scans to that
	 * batch's number; the packer note goes on new notes as remark; a distribution point of id -1
	 * takes all those of the selected customers and departments; with finalizePackingNotes the
	 * created notes are processed. The result holds the created notes and the error messages.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public ArrayList generateDeliveryNotesFromDeliveryScans(ProxyCallbackProgressListener proxyPL, long employeeID,
			ArrayList routeControls, ArrayList customers, ArrayList departments, ArrayList distributionPoints, Date deliveryDate,
			long plantDepartmentID, BatchJobContent bjc, boolean showAllInOutscanSort, long processBU, long internalBUID,
			long internalPlantDepartmentID, ArrayList deliveryScans, int deliveryDateSelectionMode, boolean finalizePackingNotes,
			int plantDepartmentSelection, Date deliveryScansReferenceDate, HashMap<Long, ArrayList<DeliveryPoint>> customerDeliveryPoints,
			long garmentBatchID, String packerNote, int noOfColli, HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomer)
			throws ServerArchipelException {
		// When scans are passed in, the distribution points, the garment batch and the reference
		// date are not applied to them.
		ArrayList scans = deliveryScans;
		if (scans == null) {
			scans = new ArrayList();
			for (Object o : distributionPoints) {
				// Elements may be DistributionPoint or DistributionPointLink; any other element is
				// skipped.
				DistributionPoint dp = o instanceof DistributionPoint ? (DistributionPoint) o : null;
				if (dp == null && o instanceof obvatia.bl.customer.DistributionPointLink) {
					dp = ((obvatia.bl.customer.DistributionPointLink) o).getDistributionPoint();
				}
				if (dp == null) {
					continue;
				}
				// a distribution point of id -1 stands for all those of the selected customers and departments
				ArrayList<DeliveryScan> open = dp.getID() > 0 ? getOpenScans(dp.getID(), processBU, deliveryScansReferenceDate)
						: getOpenScansOfCustomers(customers, departments, processBU, deliveryScansReferenceDate);
				for (DeliveryScan ds : open) {
					// The batch id is compared as text, so batch 1234 matches only the batch
					// number "1234", not "01234".
					if (garmentBatchID > 0 && !String.valueOf(garmentBatchID).equals(ds.getBatchNumber())) {
						continue;
					}
					scans.add(ds);
				}
			}
		}
		// Only the first route control of the list is passed on; an empty or null list passes
		// none.
		RouteControl rc = routeControls == null || routeControls.isEmpty() ? null : (RouteControl) routeControls.get(0);
		// Any selection other than 0 passes -1; an internal plant department above 0 overrides
		// both.
		long plantDepID = plantDepartmentSelection == 0 ? plantDepartmentID : -1L;
		if (internalPlantDepartmentID > 0) {
			plantDepID = internalPlantDepartmentID;
		}
		// No plant department object is passed, so new notes take the plant department of their
		// scan; sequence 0 leaves the sequence unset.
		ArrayList created = processDeliveryScansToPN(scans, proxyPL, employeeID, deliveryDate, null, rc, plantDepID, packerNote,
				new ArrayList<Object>(), showAllInOutscanSort, bjc != null, processBU, internalBUID, false, -1L,
				false, 1, 0, deliveryDateSelectionMode, null);
		if (finalizePackingNotes && created != null) {
			// the created notes are processed at once (processing a processed note again does nothing)
			Plant plant = getSession() != null && getSession().getCurrentBusinessUnit() != null
					? getSession().getCurrentBusinessUnit().getPlant() : null;
			for (Object o : created) {
				if (o instanceof PackingNote) {
					processDeliveryNote(((PackingNote) o).getID(), plant, false, false);
				}
			}
		}
		return created;
	}

	/**
	 * Delivery scans of the given customers (CustomerLink or Customer), of the given departments when
	 * these are not empty, not yet on a delivery note, optionally up to a date.
	 */
	@SuppressWarnings("rawtypes")
	private ArrayList<DeliveryScan> getOpenScansOfCustomers(ArrayList customers, ArrayList departments, long businessUnitID,
			Date maxScanDate) throws ServerArchipelException {
		ArrayList<DeliveryScan> open = new ArrayList<DeliveryScan>();
		if (customers == null) {
			return open;
		}
		for (Object customer : customers) {
			// Each customer must be a PersistentObject; its id is matched against the scan's
			// customer link.
			for (DeliveryScan ds : getOpenScans("customerLink", ((obvatia.bl.PersistentObject) customer).getID(), businessUnitID, maxScanDate)) {
				// With departments given, scans without a department link are left out (unlike
				// getDistinctDistributionPoints, which keeps them).
				if (departments == null || departments.isEmpty()
						|| (ds.getDepartmentLink() != null && containsID(departments, ds.getDepartmentLink().getID()))) {
					open.add(ds);
				}
			}
		}
		return open;
	}

	/**
	 * Delivery scans of the distribution point not yet on a delivery note, optionally up to a date.
	 */
	private ArrayList<DeliveryScan> getOpenScans(long distributionPointID, long businessUnitID, Date maxScanDate)
			throws ServerArchipelException {
		return getOpenScans("distributionPointLink", distributionPointID, businessUnitID, maxScanDate);
	}

	/**
	 * Delivery scans whose property (a link of the scan) holds the id, not yet on a delivery note,
	 * optionally up to a date.
	 */
	private ArrayList<DeliveryScan> getOpenScans(String linkProperty, long linkID, long businessUnitID, Date maxScanDate)
			throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition(linkProperty, 1, Long.valueOf(linkID), 9);
		// A business unit id of 0 or below adds no business unit condition.
		if (businessUnitID > 0) {
			sc.addCondition("businessUnit", 1, Long.valueOf(businessUnitID), 9);
		}
		ArrayList<DeliveryScan> all = genericGetAll(sc, DeliveryScan.class);
		ArrayList<DeliveryScan> open = new ArrayList<DeliveryScan>();
		if (all == null) {
			return open;
		}
		for (DeliveryScan ds : all) {
			// A scan counts as open while it has no packing note or one with an id of 0 or below.
			if (ds.getPackingNote() != null && ds.getPackingNote().getID() > 0) {
				continue;
			}
			// The comparison is in milliseconds, so a scan at exactly the reference instant is
			// kept; a reference date at midnight leaves out scans later that day.
			if (maxScanDate != null && ds.getScanTimeStamp() != null && ds.getScanTimeStamp().getTime() > maxScanDate.getTime()) {
				continue;
			}
			open.add(ds);
		}
		return open;
	}

	/**
	 * Distinct distribution points of the customer with open delivery scans, limited to the given
	 * departments, distribution points and delivery points when these are not empty.
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList<DistributionPoint> getDistinctDistributionPoints(long customerID, Date deliveryDate, long routeControlID,
			HashMap<Long, ArrayList<DeliveryPoint>> deliveryPointsToBeProcessed, ArrayList departments,
			ArrayList distributionPoints, long processingBusinessUnitID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("customerLink", 1, Long.valueOf(customerID), 9);
		if (routeControlID > 0) {
			sc.addCondition("routeControl", 1, Long.valueOf(routeControlID), 9);
		}
		ArrayList<DeliveryScan> scans = genericGetAll(sc, DeliveryScan.class);
		ArrayList<DistributionPoint> result = new ArrayList<DistributionPoint>();
		if (scans == null) {
			return result;
		}
		for (DeliveryScan ds : scans) {
			if (ds.getDistributionPointLink() == null || (ds.getPackingNote() != null && ds.getPackingNote().getID() > 0)) {
				continue;
			}
			// Scans without a business unit are kept.
			if (processingBusinessUnitID > 0 && ds.getBusinessUnit() != null && ds.getBusinessUnit().getID() != processingBusinessUnitID) {
				continue;
			}
			DistributionPoint dp = new DistributionPoint(ds.getDistributionPointLink().getID());
			if (distributionPoints != null && !distributionPoints.isEmpty() && !containsID(distributionPoints, dp.getID())) {
				continue;
			}
			if (departments != null && !departments.isEmpty() && ds.getDepartmentLink() != null
					&& !containsID(departments, ds.getDepartmentLink().getID())) {
				continue;
			}
			// Allowed delivery points are looked up by customer id; no entry or an empty list
			// means no limit.
			if (deliveryPointsToBeProcessed != null && ds.getDeliveryPointLink() != null) {
				ArrayList<DeliveryPoint> allowed = deliveryPointsToBeProcessed.get(Long.valueOf(customerID));
				if (allowed != null && !allowed.isEmpty() && !containsID(allowed, ds.getDeliveryPointLink().getID())) {
					continue;
				}
			}
			// Distinctness relies on the equals method of DistributionPoint.
			if (!result.contains(dp)) {
				result.add(dp);
			}
		}
		return result;
	}

	@SuppressWarnings("rawtypes")
	private static boolean containsID(List list, long id) {
		for (Object o : list) {
			if (o instanceof obvatia.bl.PersistentObject && ((obvatia.bl.PersistentObject) o).getID() == id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Turns the delivery scans into delivery notes: scans are grouped per distribution point, each
	 * group goes onto the note in progress of that point for the date or onto a new note, with one
	 * line per product, size and finishing method. Returns the notes and error messages.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public ArrayList processDeliveryScansToPN(ArrayList deliveryScans, ProxyCallbackProgressListener proxyPL, long employeeID,
			Date deliveryDate, PlantDepartment plantDepartment, RouteControl routeControl, long plantDepartmentID,
			String packerNote, ArrayList<Object> errors, boolean showAllInOutscanSort, boolean fromBatchDeliveryNote,
			long processBU, long internalBUID, boolean checkInvoiceBU, long invoiceBUID, boolean onlyCheck, int origin,
			int sequence, int mode, ScanProcedures scanProcedures) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		// The given messages come first in the result, ahead of new messages and notes.
		if (errors != null) {
			result.addAll(errors);
		}
		if (deliveryScans == null || deliveryScans.isEmpty()) {
			return result;
		}
		// A LinkedHashMap keeps the points in order of their first scan, so notes are made in scan
		// order.
		Map<Long, List<DeliveryScan>> perDP = new LinkedHashMap<Long, List<DeliveryScan>>();
		for (Object o : deliveryScans) {
			DeliveryScan ds = (DeliveryScan) o;
			// A scan without distribution point gets a message with its id and goes on no note.
			if (ds.getDistributionPointLink() == null) {
				result.add(getResourceBundle().getString("Cannot_write_to") + " " + ds.getID());
				continue;
			}
			Long key = Long.valueOf(ds.getDistributionPointLink().getID());
			List<DeliveryScan> group = perDP.get(key);
			if (group == null) {
				group = new ArrayList<DeliveryScan>();
				perDP.put(key, group);
			}
			group.add(ds);
		}
		// With onlyCheck nothing is written; only the messages from grouping are returned.
		if (onlyCheck) {
			return result;
		}
		for (List<DeliveryScan> group : perDP.values()) {
			// A cancel stops before the next group; notes of groups already handled stay written.
			if (proxyPL != null) {
				proxyPL.checkProcessCancelled();
			}
			// The first scan of a group decides the delivery point, date and header data for the
			// whole group.
			DeliveryScan first = group.get(0);
			// Without a delivery date the planned date of the first scan is used, else today.
			Date date = deliveryDate != null ? deliveryDate
					: (first.getPlannedDeliveryDate() != null ? first.getPlannedDeliveryDate() : new Date(System.currentTimeMillis()));
			// A scan without delivery point looks for a note in progress with delivery point -1.
			long pnID = pdPackingNote.getPackingNoteInProgress(first.getDistributionPointLink().getID(),
					first.getDeliveryPointLink() == null ? -1L : first.getDeliveryPointLink().getID(), processBU, date,
					plantDepartmentID, internalBUID, false);
			PackingNote pn;
			if (pnID > 0) {
				pn = new PackingNote(pnID);
				// The stored lines are loaded so that addScanLines adds to them instead of making
				// duplicate lines.
				loadWithLines(pn);
			} else {
				pn = newPackingNote(first, date, routeControl, plantDepartment, origin, sequence, packerNote);
			}
			addScanLines(pn, group);
			// The note must have its id before the scans are linked to it below.
			if (pn.getID() > 0) {
				pdPackingNote.store(pn);
			} else {
				pn.setID(pdPackingNote.create(pn));
			}
			for (DeliveryScan ds : group) {
				// Linking the scan to the note is what removes it from the open scans of later
				// runs.
				pdDeliveryScan.updateColumn("deliveryscan", "packingnote_id", ds.getID(), Long.valueOf(pn.getID()));
			}
			if (employeeID > 0) {
				pdPackingNote.recordEmployeeDN(pn.getID(), employeeID);
			}
			if (proxyPL != null) {
				proxyPL.addProcessedObject(pn);
			}
			result.add(pn);
		}
		return result;
	}

	/**
	 * New delivery note (status new) for the customer, department and distribution point of the
	 * scan.
	 */
	private PackingNote newPackingNote(DeliveryScan ds, Date deliveryDate, RouteControl routeControl,
			PlantDepartment plantDepartment, int origin, int sequence, String remark) throws ServerArchipelException {
		PackingNote pn = new PackingNote();
		DistributionPoint dp = new DistributionPoint(ds.getDistributionPointLink().getID());
		pn.setDistributionPoint(dp);
		if (ds.getCustomerLink() != null) {
			pn.setCustomer(new obvatia.bl.customer.Customer(ds.getCustomerLink().getID()));
		}
		if (ds.getDepartmentLink() != null) {
			pn.setDepartment(new obvatia.bl.customer.Department(ds.getDepartmentLink().getID()));
		}
		if (ds.getDeliveryPointLink() != null) {
			pn.setDeliveryPoint(new DeliveryPoint(ds.getDeliveryPointLink().getID()));
		}
		if (routeControl != null && routeControl.getID() > 0) {
			pn.setRouteControl(routeControl);
			pn.setRoute(routeControl.getRoute());
		} else if (ds.getRouteControl() != null) {
			pn.setRouteControl(ds.getRouteControl());
		}
		pn.setPlantDepartment(plantDepartment != null ? plantDepartment : ds.getPlantDepartment());
		pn.setProcessBU(ds.getBusinessUnit());
		pn.setInternalProcessingBU(ds.getInternalProcessingBU());
		pn.setDeliveryDate(deliveryDate);
		pn.setProductionDate(deliveryDate);
		pn.setOrigin(origin);
		if (sequence > 0) {
			// The sequence is narrowed to a byte, so only 1 to 127 keep their value; 200 would
			// become -56.
			pn.setSequenceNumber((byte) sequence);
		}
		if (remark != null) {
			pn.setRemark(remark);
		}
		pn.setStatus(deliveryService.getStatus("PN", PN_NEW));
		pn.setCreationTimestamp(new Timestamp(System.currentTimeMillis()));
		return pn;
	}

	/**
	 * Adds the scanned pieces to the lines of the note: one line per product, size and finishing
	 * method, its delivered amount raised by the pieces of the scan.
	 */
	private void addScanLines(PackingNote pn, List<DeliveryScan> scans) {
		for (DeliveryScan ds : scans) {
			obvatia.bl.product.Product product = ds.getProductLink() == null ? null : new obvatia.bl.product.Product(ds.getProductLink().getID());
			obvatia.bl.product.SizeDefinition size = ds.getSizeDefinitionLink() == null ? null
					: new obvatia.bl.product.SizeDefinition(ds.getSizeDefinitionLink().getID());
			// Lines are matched by the ids of product, size and finishing method, a missing one
			// counting as -1.
			PackingNoteLine line = findLine(pn, product, size, ds.getFinishingMethod());
			if (line == null) {
				line = new PackingNoteLine();
				line.setPackingNote(pn);
				line.setProduct(product);
				line.setSizeDefinition(size);
				line.setFinishingMethod(ds.getFinishingMethod());
				line.setOrigin(pn.getOrigin());
				line.setDbFlag('I');
				pn.getAllPackingNoteLines().add(line);
			} else if (line.getID() > 0) {
				line.setDbFlag('U');
			}
			// Every scan adds at least one piece: scans of 0 and 3 pieces raise the line by 1 + 3
			// = 4.
			int pieces = Math.max(1, ds.getTotalNumberOfPieces());
			line.setDeliveredAmount(line.getDeliveredAmount() + pieces);
			line.setActualDelivery(line.getActualDelivery() + pieces);
		}
	}

	/**
	 * Loads the note with its stored lines, so that scans and counts of an article already on the
	 * note add to its line instead of making a second line.
	 */
	private void loadWithLines(PackingNote pn) throws ServerArchipelException {
		pdPackingNote.load(pn);
		pn.setAllPackingNoteLines(pdPackingNoteLine.loadAll(pn.getID()));
	}

	private static PackingNoteLine findLine(PackingNote pn, obvatia.bl.product.Product product,
			obvatia.bl.product.SizeDefinition size, obvatia.bl.product.FinishingMethod finishingMethod) {
		for (PackingNoteLine line : pn.getAllPackingNoteLines()) {
			if (same(line.getProduct(), product) && same(line.getSizeDefinition(), size)
					&& same(line.getFinishingMethod(), finishingMethod)) {
				return line;
			}
		}
		return null;
	}

	private static boolean same(obvatia.bl.PersistentObject a, obvatia.bl.PersistentObject b) {
		// A null object and one with id -1 compare as the same.
		long idA = a == null ? -1L : a.getID();
		long idB = b == null ? -1L : b.getID();
		return idA == idB;
	}

	/**
	 * Adds the open scans of the distribution point to the existing note. Returns the notes and
	 * error messages like {@link #processDeliveryScansToPN}.
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList addScansToDeliveryNote(long packingNoteID, long businessUnitID, long distributionPointID, long deliveryPointID,
			long routeControlID, long plantDepartmentID, long internalBUID, long invoiceBUID) throws ServerArchipelException {
		return addScansToDeliveryNote(packingNoteID, businessUnitID, distributionPointID, deliveryPointID, routeControlID,
				plantDepartmentID, internalBUID, invoiceBUID, false);
	}

	/**
	 * Same as above; with onlyLatest only the scans of this workstation are taken.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public ArrayList addScansToDeliveryNote(long packingNoteID, long businessUnitID, long distributionPointID, long deliveryPointID,
			long routeControlID, long plantDepartmentID, long internalBUID, long invoiceBUID, boolean onlyThisWorkstation)
			throws ServerArchipelException {
		ArrayList result = new ArrayList();
		PackingNote pn = new PackingNote(packingNoteID);
		loadWithLines(pn);
		List<DeliveryScan> scans = new ArrayList<DeliveryScan>();
		for (DeliveryScan ds : getOpenScans(distributionPointID, businessUnitID, null)) {
			// Each limit applies only when above 0 and when the scan has that link; scans without
			// it are taken.
			if (deliveryPointID > 0 && ds.getDeliveryPointLink() != null && ds.getDeliveryPointLink().getID() != deliveryPointID) {
				continue;
			}
			if (routeControlID > 0 && ds.getRouteControl() != null && ds.getRouteControl().getID() != routeControlID) {
				continue;
			}
			if (plantDepartmentID > 0 && ds.getPlantDepartment() != null && ds.getPlantDepartment().getID() != plantDepartmentID) {
				continue;
			}
			if (internalBUID > 0 && ds.getInternalProcessingBU() != null && ds.getInternalProcessingBU().getID() != internalBUID) {
				continue;
			}
			// Without a session or workstation no scan is left out; otherwise the scan station
			// must equal the workstation code.
			if (onlyThisWorkstation && getSession() != null && getSession().getWorkstation() != null
					&& ds.getScanStation() != null && !ds.getScanStation().equals(getSession().getWorkstationCode())) {
				continue;
			}
			scans.add(ds);
		}
		// With no matching scans the note is not stored and the result is empty.
		if (scans.isEmpty()) {
			return result;
		}
		addScanLines(pn, scans);
		pdPackingNote.store(pn);
		for (DeliveryScan ds : scans) {
			pdDeliveryScan.updateColumn("deliveryscan", "packingnote_id", ds.getID(), Long.valueOf(pn.getID()));
		}
		result.add(pn);
		return result;
	}

	/**
	 * True when there are open delivery scans for the note's distribution point with the given
	 * limits.
	 */
	public boolean areDeliveryScansAvailable(long packingNoteID, long businessUnitID, long customerID, long distributionPointID,
			long deliveryPointID, long routeControlID, long stopID, long plantDepartmentID, Date deliveryDate, long invoiceBUID)
			throws ServerArchipelException {
		for (DeliveryScan ds : getOpenScans(distributionPointID, businessUnitID, null)) {
			if (customerID > 0 && ds.getCustomerLink() != null && ds.getCustomerLink().getID() != customerID) {
				continue;
			}
			if (deliveryPointID > 0 && ds.getDeliveryPointLink() != null && ds.getDeliveryPointLink().getID() != deliveryPointID) {
				continue;
			}
			if (routeControlID > 0 && ds.getRouteControl() != null && ds.getRouteControl().getID() != routeControlID) {
				continue;
			}
			if (plantDepartmentID > 0 && ds.getPlantDepartment() != null && ds.getPlantDepartment().getID() != plantDepartmentID) {
				continue;
			}
			// Returns at the first scan that passes all limits.
			return true;
		}
		return false;
	}

	/**
	 * Adds lines to the note for counted products (counts from a contract, a packing assistant or
	 * a count app); the lines added or changed get the correction reason code when one is given
	 * (above 0). Returns the lines added.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public ArrayList addCountsToDeliveryNote(long packingNoteID, long customerID, long distributionPointID, int sequenceNumber,
			long invoiceBusinessUnitID, boolean fromContract, Timestamp ts, Date deliveryDate, int origin, long processBusinessUnitID,
			long internalProcBusinessUnitID, boolean checkInvoiceBU, boolean addRQA, long correctionReasonCodeID)
			throws ServerArchipelException {
		ArrayList added = new ArrayList();
		PackingNote pn = new PackingNote(packingNoteID);
		loadWithLines(pn);
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("distributionPoint", 1, Long.valueOf(distributionPointID), 9);
		// Variations are chosen by distribution point and delivery date, whatever note they are
		// already on.
		sc.addCondition("deliveryDate", 1, deliveryDate, 9);
		ArrayList<DeliveryVariations> variations = genericGetAll(sc, DeliveryVariations.class);
		if (variations == null) {
			return added;
		}
		for (DeliveryVariations dv : variations) {
			// Processed variations and those of amount 0 are skipped; a negative amount lowers the
			// line: delivered 10 with -2 becomes 8.
			if (dv.isProcessed() || dv.getAmount() == 0) {
				continue;
			}
			PackingNoteLine line = findLine(pn, dv.getProduct(), dv.getSizeDefinition(), dv.getFinishingMethod());
			if (line == null) {
				line = new PackingNoteLine();
				line.setPackingNote(pn);
				line.setProduct(dv.getProduct());
				line.setSizeDefinition(dv.getSizeDefinition());
				line.setFinishingMethod(dv.getFinishingMethod());
				line.setOrigin(origin);
				line.setDbFlag('I');
				pn.getAllPackingNoteLines().add(line);
			} else if (line.getID() > 0) {
				line.setDbFlag('U');
			}
			line.setDeliveredAmount(line.getDeliveredAmount() + dv.getAmount());
			line.setVariationAmount(line.getVariationAmount() + dv.getAmount());
			// Without a reason code above 0 the line keeps the reason code it had.
			if (correctionReasonCodeID > 0) {
				line.setReasonCode(new obvatia.bl.garment.ReasonCode(correctionReasonCodeID));
			}
			// The variation is marked processed and linked to the note before the note itself is
			// stored.
			dv.setProcessed(true);
			genericStore(dv);
			pdDeliveryVariations.updateColumn("deliveryvariations", "packingnote_id", dv.getID(), Long.valueOf(pn.getID()));
			if (addRQA) {
				deliveryService.updateRQA(dv.getID());
			}
			added.add(line);
		}
		// The note and its lines are stored once, after all variations.
		pdPackingNote.store(pn);
		return added;
	}

	/**
	 * Packing note lines for the clean count deliveries of the note (one per delivery, with the
	 * delivered and COG quantities). The lines are added to the note and returned.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public ArrayList createPackingNoteLinesForCCD(PackingNote pn, List<CleanCountDelivery> cleanCountDeliveries, String remark) {
		ArrayList lines = new ArrayList();
		// Every delivery gets its own new line, even for an article already on the note; nothing
		// is stored here.
		for (CleanCountDelivery ccd : cleanCountDeliveries) {
			PackingNoteLine line = new PackingNoteLine();
			line.setPackingNote(pn);
			line.setProduct(ccd.getProduct());
			line.setSizeDefinition(ccd.getSizeDefinition());
			line.setFinishingMethod(ccd.getFinishingMethod());
			line.setDeliveredAmount(ccd.getDelivered());
			line.setDeliveredCogQty(ccd.getDeliveredCOG());
			line.setOrigin(pn.getOrigin());
			line.setDbFlag('I');
			if (remark != null) {
				line.setRemarkForPackingInstructions(remark);
			}
			pn.getAllPackingNoteLines().add(line);
			lines.add(line);
		}
		return lines;
	}

	// ---------------------------------------------------------------------------------------
	// Processing, cancelling, restoring
	// ---------------------------------------------------------------------------------------

	/**
	 * Processes the delivery note: the delivery variations of its lines are marked processed, the
	 * note gets status processed (30) and its stop and route control are updated.
	 */
	public void processDeliveryNote(long packingNoteID, Plant plant, boolean correctionTicket, boolean onSiteInventory)
			throws ServerArchipelException {
		PackingNote pn = new PackingNote(packingNoteID);
		pdPackingNote.load(pn);
		Status processed = deliveryService.getStatus("PN", PN_PROCESSED);
		if (pn.getStatus() != null && pn.getStatus().getID() == processed.getID()) {
			return;
		}
		ArrayList<Long> processedDV = new ArrayList<Long>();
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("packingNote", 1, Long.valueOf(packingNoteID), 9);
		ArrayList<DeliveryVariations> variations = genericGetAll(sc, DeliveryVariations.class);
		if (variations != null) {
			for (DeliveryVariations dv : variations) {
				// Only variations not yet processed are passed to the update.
				if (!dv.isProcessed()) {
					processedDV.add(Long.valueOf(dv.getID()));
				}
			}
		}
		if (!processedDV.isEmpty()) {
			pdDeliveryVariations.updateProcessedDVNotOnPN(processedDV);
		}
		// The loop runs over a copy because removing from the list it iterates would fail; all
		// kept variations are stored here, whichever note is processed.
		for (DeliveryVariations dv : new ArrayList<DeliveryVariations>(accumulatedDeliveryVariations)) {
			genericStore(dv);
			accumulatedDeliveryVariations.remove(dv);
		}
		// The status is written only after the variations are handled.
		pdPackingNote.updatePackingNoteStatus(packingNoteID, processed.getID());
		pn.setStatus(processed);
		// The note passed on already holds the processed status.
		deliveryService.updateStopAndRouteControl(pn);
	}

	/**
	 * Processes the note from the packing note overview: the delivery date and number of
	 * containers are set, the employee is recorded and the note is processed.
	 */
	public void processDeliveryNotePackingNoteOverview(long packingNoteID, Date deliveryDate, long noOfContainers, long employeeID)
			throws ServerArchipelException {
		if (deliveryDate != null) {
			pdPackingNote.updatePackingNoteDeliveryDate(packingNoteID, deliveryDate, false);
		}
		// The number of containers is always written, also when 0.
		pdPackingNote.updateColumn("packingnote", "containers_number", packingNoteID, Long.valueOf(noOfContainers));
		if (employeeID > 0) {
			pdPackingNote.recordEmployeeDN(packingNoteID, employeeID);
		}
		Plant plant = getSession() != null && getSession().getCurrentBusinessUnit() != null
				? getSession().getCurrentBusinessUnit().getPlant() : null;
		processDeliveryNote(packingNoteID, plant, false, false);
	}

	/**
	 * Processes the bulk packing note with its linked notes; with consignmentNote a consignment
	 * note is generated for the customer of the note and returned, else null.
	 */
	public ConsignmentNote processBulkPackingNote(long packingNoteID, boolean consignmentNote) throws ServerArchipelException {
		PackingNote bulk = new PackingNote(packingNoteID);
		pdPackingNote.load(bulk);
		deliveryService.processPackingNotesLinkedToBulkDeliveryNote(bulk);
		if (!consignmentNote) {
			return null;
		}
		List<ConsignmentNote> notes = deliveryService.generateConsignmentNoteForCustomer(null, bulk.getDeliveryDate(),
				bulk.getCustomer(), null, null, -1, -1, null, null, null, true, bulk.getReferenceNumber());
		// Only the first generated consignment note is returned.
		return notes == null || notes.isEmpty() ? null : notes.get(0);
	}

	/**
	 * Cancels the packing note: it gets the given status, its scans are freed and, with
	 * restoreDV, its delivery variations become outstanding again.
	 */
	public void cancelPackingNote(ProxyCallbackProgressListener proxyPL, PackingNote pn, long statusID, boolean restoreDV)
			throws ServerArchipelException {
		// A cancel is checked only once, before anything is written.
		if (proxyPL != null) {
			proxyPL.checkProcessCancelled();
		}
		pdPackingNote.updatePackingNoteStatus(pn.getID(), statusID);
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("packingNote", 1, Long.valueOf(pn.getID()), 9);
		ArrayList<DeliveryScan> scans = genericGetAll(sc, DeliveryScan.class);
		if (scans != null) {
			for (DeliveryScan ds : scans) {
				// The SQL type is given because a null value carries no type of its own.
				pdDeliveryScan.updateColumn("deliveryscan", "packingnote_id", ds.getID(), null, java.sql.Types.NUMERIC);
			}
		}
		if (restoreDV) {
			restoreDeliveryVariationsForCancelledPackingNote(proxyPL, pn);
		}
		// Stop handling is done only for a note with a stop id above 0.
		if (pn.getStop() != null && pn.getStop().getID() > 0) {
			pdPackingNote.updatePackingNotesForCancelStop(pn.getStop().getID());
		}
	}

	/**
	 * Makes the delivery variations of the cancelled note outstanding again (not processed, no
	 * longer on the note).
	 */
	public void restoreDeliveryVariationsForCancelledPackingNote(ProxyCallbackProgressListener proxyPL, PackingNote pn)
			throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("packingNote", 1, Long.valueOf(pn.getID()), 9);
		ArrayList<DeliveryVariations> variations = genericGetAll(sc, DeliveryVariations.class);
		if (variations == null) {
			return;
		}
		for (DeliveryVariations dv : variations) {
			if (proxyPL != null) {
				proxyPL.checkProcessCancelled();
			}
			// The variation is made unprocessed before its link to the note is cleared.
			dv.setProcessed(false);
			genericStore(dv);
			pdDeliveryVariations.updateColumn("deliveryvariations", "packingnote_id", dv.getID(), null, java.sql.Types.NUMERIC);
		}
	}

	/** True when this run was started by a web service. */
	public boolean isFromWeb() {
		return fromWeb;
	}

	/** Code of the calling dialog, or null. */
	public String getDialogCode() {
		return dialogCode;
	}
}
