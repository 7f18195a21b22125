package obvatia.dal.garment;

import obvatia.bl.Main;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.garment.StockRoomServicingBU;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.garment.WorkOrderLineEmblemReservation;
import obvatia.bl.garment.WorkOrderLineReservation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.OutOfServiceException;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Reserves stock for work order lines and their emblems: the open quantity of a line is reserved
 * on the reservations per grade (stockroom, product, size and grade) of the stockrooms that serve
 * the order, the most suitable stockroom first. What cannot be reserved goes on back order in
 * the purchase stockroom when advanced purchasing is used. Call initialize with the plant before
 * use; one instance serves one run.
 */
@Component
@Scope("prototype")
public class ReserveProductSizeGradeOnStock {

	private static final Logger logger = Logger.getLogger(ReserveProductSizeGradeOnStock.class);

	/** Stock type of a reservation of non-unique stock. */
	public static final int STOCKTYPE_NON_UNIQUE = 0;
	/** Stock type of a reservation of unique stock. */
	public static final int STOCKTYPE_UNIQUE = 1;

	private IPDStockRoom pdStockRoom;
	private IPDStockRoomServicingBU pdStockRoomServicingBU;
	private IPDStockReservationPerGrade pdStockReservationPerGrade;
	private IPDStockQuantity pdStockQuantity;
	private IPDWorkOrderLineReservation pdWorkOrderLineReservation;
	private IPDWorkOrderLineEmblemReservation pdWorkOrderLineEmblemReservation;
	private IPDWorkOrderLineEmblem pdWorkOrderLineEmblem;
	private IPDWorkOrderLine pdWorkOrderLine;
	private IPDQualityGrade pdQualityGrade;
	private StockRoomService stockRoomService;

	private Plant plant;
	private boolean advancedPurchasing;
	private boolean useStockRoomPriority;
	private QualityGrade gradeNew;

	/**
	 * Prepares the run for the plant: reads whether advanced purchasing and the stockroom
	 * priority are used there.
	 */
	public void initialize(Plant plant) {
		this.plant = plant;
		// Reset so that a reused instance looks the grade up again.
		this.gradeNew = null;
		try {
			advancedPurchasing = plant != null && AppServer.getInstance().hasModule(plant.getCode(), "ADVANCEDPURCHASING");
			useStockRoomPriority = plant != null
					&& AppServer.getInstance().getBooleanSettingValue(plant, "USESTOCKROOMPRIORITY");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Reading the reservation settings of the plant failed");
		}
	}

	/**
	 * Reserves the open quantity of the work order line.
	 */
	public void makeWorkOrderLineReservation(WorkOrderLine wol, WorkOrder wo) throws ServerArchipelException {
		makeWorkOrderLineReservation(wol, wo, false, false);
	}

	/**
	 * Reserves the open quantity of the work order line; hasPSPOOS means the order has phased
	 * or partial deliveries, in which case nothing is put on back order here.
	 */
	public void makeWorkOrderLineReservation(WorkOrderLine wol, WorkOrder wo, boolean hasPSPOOS)
			throws ServerArchipelException {
		makeWorkOrderLineReservation(wol, wo, hasPSPOOS, false);
	}

	/**
	 * Reserves the open quantity (ordered minus cancelled) of the work order line that is not
	 * reserved yet, over the stockrooms of the order, and puts the rest on back order in the
	 * purchase stockroom (advanced purchasing, unless hasPSPOOS). With forceRecalculation the
	 * existing reservations of the line are dropped first.
	 *
	 * @throws OutOfServiceException when no stockroom serves the order
	 */
	public void makeWorkOrderLineReservation(WorkOrderLine wol, WorkOrder wo, boolean hasPSPOOS,
			boolean forceRecalculation) throws ServerArchipelException {
		if (wol.getProduct() == null || wol.getSizeDefinition() == null) {
			return;
		}
		if (forceRecalculation) {
			// Existing reservations are dropped first so that the open quantity is counted from
			// nothing reserved.
			deleteWorkOrderLineReservations(wol.getID());
		}
		// For example, ordered 10, cancelled 2 and already reserved 3 leaves 5 to reserve.
		long open = wol.getQuantityOrdered() - wol.getQuantityCancelled()
				- pdWorkOrderLineReservation.getQuantityReservedPerWOL(wol.getID());
		if (open <= 0) {
			return;
		}
		ArrayList<StockRoom> stockrooms = getStockroomsForReservations(wo, wol);
		if (stockrooms.isEmpty()) {
			// Thrown only when something is still open to reserve.
			throw new OutOfServiceException("No stockroom serves work order " + wo.getWorkOrderNumber());
		}
		boolean customerOwned = wo.isCustomerOwned();
		// A customer ID is only used for customer-owned stock, else -1.
		long customerID = customerOwned && wo.getCustomer() != null ? wo.getCustomer().getID() : -1L;
		// Without a requested grade, the grade for new items is used.
		long gradeID = wol.getRequestedGrade() != null ? wol.getRequestedGrade().getID() : getGradeNew().getID();
		int stockType = wol.isCodeUniquely() ? STOCKTYPE_UNIQUE : STOCKTYPE_NON_UNIQUE;
		long rest = open;
		// Stockrooms are used in list order, and each takes what it has available. For example,
		// with 5 open and 3 then 4 available, the first reserves 3 and the second 2.
		for (StockRoom stockroom : stockrooms) {
			if (rest <= 0) {
				break;
			}
			StockReservationPerGrade srg = pdStockReservationPerGrade.getStockReservationPerGrade(stockroom.getID(),
					wol.getProduct().getID(), wol.getSizeDefinition().getID(), customerOwned, customerID, gradeID);
			// Stockrooms without a reservation per grade are skipped, and none is created here.
			// Only the purchase stockroom gets one created.
			if (srg == null || srg.getID() <= 0) {
				continue;
			}
			int available = pdStockQuantity.getAvailableStockQuantityIfExists(stockroom.getID(),
					wol.getProduct().getID(), wol.getSizeDefinition().getID(), gradeID, customerOwned, customerID,
					false, true);
			// Negative availability counts as 0.
			long quantity = Math.min(rest, Math.max(available, 0));
			if (quantity <= 0) {
				continue;
			}
			WorkOrderLineReservation wolr = new WorkOrderLineReservation();
			wolr.setWorkOrderLineID(wol.getID());
			wolr.setStocktype(stockType);
			wolr.setStockReservationPerGrade(srg);
			// One more than the last free sequence, and at least 1.
			wolr.setSequenceNumber(Math.max(pdWorkOrderLineReservation.getLastFreeSequence(wol.getID()), 0L) + 1);
			wolr.setQuantity(quantity);
			pdWorkOrderLineReservation.create(wolr);
			changeReserved(srg, stockType == STOCKTYPE_UNIQUE, quantity);
			rest -= quantity;
		}
		// The rest goes on back order only with advanced purchasing and without phased or partial
		// deliveries. Origins 8 and 9 do not use the stockroom priority here.
		if (rest > 0 && advancedPurchasing && !hasPSPOOS) {
			long buID = wo.getBusinessUnit() != null ? wo.getBusinessUnit().getID() : -1L;
			StockRoom purchaseStockroom = getPurchaseStockroomForReservation(stockrooms, false,
					wo.getProcessingStockRoom() != null ? wo.getProcessingStockRoom().getID() : -1L,
					useStockRoomPriority && wo.getOrigin() != 8 && wo.getOrigin() != 9, buID);
			if (purchaseStockroom != null) {
				StockReservationPerGrade srg = getSRGForReservation(purchaseStockroom.getID(), wol.getProduct().getID(),
						wol.getSizeDefinition().getID(), false, -1L, gradeID);
				BackOrderProcessing backOrderProcessing = Main.getBean(BackOrderProcessing.class);
				// The rest is passed as an int.
				backOrderProcessing.processBackOrderWOL(wol.isCodeUniquely(), wol.getID(), srg, (int) rest,
						wol.getRequestedGrade());
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Work order line " + wol.getID() + ": reserved " + (open - rest) + " of " + open);
		}
	}

	/**
	 * All reservations of the work order line.
	 */
	public ArrayList getWorkOrderLineReservations(long workOrderLineID) throws ServerArchipelException {
		ArrayList reservations = pdWorkOrderLineReservation.lockAllWorkOrderlineReservation(workOrderLineID, false);
		return reservations != null ? reservations : new ArrayList();
	}

	/** Removes the reservations of the line; the reserved quantities of the stock are released with them. */
	private void deleteWorkOrderLineReservations(long workOrderLineID) throws ServerArchipelException {
		// Removal is only called when the line has reservations.
		if (pdWorkOrderLineReservation.existsWorkOrderlineReservation(workOrderLineID)) {
			pdWorkOrderLine.removeWorkOrderlineReservationsForWOL(workOrderLineID);
		}
	}

	/**
	 * Reserves the requested quantity of the emblem that is not reserved yet, over the
	 * stockrooms of its work order, on the grade used for emblems.
	 */
	public void makeWorkOrderLineEmblemReservation(WorkOrderLineEmblem wole) throws ServerArchipelException {
		Product product = getProductForEmblemProcessing(wole);
		SizeDefinition size = getSizeForEmblemProcessing(wole);
		if (product == null || size == null) {
			return;
		}
		int open = wole.getQtyRequested() - wole.getQtyIssued()
				- pdWorkOrderLineEmblemReservation.getQuantityReserved(wole.getID());
		if (open <= 0) {
			return;
		}
		WorkOrder wo = pdWorkOrderLineEmblem.getWorkOrderOriginAndStockRoom(wole.getID());
		ArrayList<StockRoom> stockrooms = getStockroomsForEmblemProcessing(wo);
		QualityGrade grade = getQualityGradeForEmblemProcessing();
		// Only the first stockroom with available stock gets a reservation, capped at the open
		// quantity. For example, 5 open with 3 available reserves 3, and the other 2 stay
		// unreserved.
		for (StockRoom stockroom : stockrooms) {
			StockReservationPerGrade srg = pdStockReservationPerGrade.getStockReservationPerGrade(stockroom.getID(),
					product.getID(), size.getID(), false, -1L, grade.getID());
			if (srg == null || srg.getID() <= 0) {
				continue;
			}
			int available = pdStockQuantity.getAvailableStockQuantityIfExists(stockroom.getID(), product.getID(),
					size.getID(), grade.getID(), false, -1L, false, true);
			int quantity = Math.min(open, Math.max(available, 0));
			if (quantity <= 0) {
				continue;
			}
			// One reservation per emblem: it carries the ID of the emblem.
			WorkOrderLineEmblemReservation woler = new WorkOrderLineEmblemReservation(wole.getID());
			woler.setStockReservationPerGrade(srg);
			woler.setQuantity(quantity);
			pdWorkOrderLineEmblemReservation.create(woler);
			changeReserved(srg, false, quantity);
			return;
		}
	}

	/**
	 * Deletes the reservations of the emblem and gives their quantity back to the stock.
	 */
	public void deleteWorkOrderLineEmblemReservation(long workOrderLineEmblemID) throws ServerArchipelException {
		// the reservations themselves (getCollectionForEmblemReservation gives display rows)
		obvatia.util.SelectionCriteria sc = new obvatia.util.SelectionCriteria();
		sc.addCondition("id", 1, Long.valueOf(workOrderLineEmblemID), 9);
		ArrayList reservations = pdWorkOrderLineEmblemReservation.getCollection(sc);
		if (reservations == null) {
			return;
		}
		for (Object o : reservations) {
			WorkOrderLineEmblemReservation woler = (WorkOrderLineEmblemReservation) o;
			if (woler.getStockReservationPerGrade() == null) {
				continue;
			}
			// The quantity goes back to the stock before the reservation is removed. Reservations
			// without a reservation per grade are left in place.
			changeReserved(woler.getStockReservationPerGrade(), false, -woler.getQuantity());
			pdWorkOrderLineEmblemReservation.removeWorkOrderLineEmblemReservation(woler);
		}
	}

	/**
	 * Makes the reservations of the emblem match its requested quantity again.
	 */
	public void syncronizeEmblemReservations(WorkOrderLineEmblem wole) throws ServerArchipelException {
		// Deleting first makes the new open quantity count nothing as reserved.
		deleteWorkOrderLineEmblemReservation(wole.getID());
		makeWorkOrderLineEmblemReservation(wole);
	}

	/**
	 * Stockrooms to reserve in for the line, in order of use: a fixed processing stockroom of
	 * the order alone, otherwise the processing stockroom first and then the other stockrooms
	 * that the business unit of the order services.
	 */
	public ArrayList<StockRoom> getStockroomsForReservations(WorkOrder wo, WorkOrderLine wol) throws ServerArchipelException {
		ArrayList<StockRoom> stockrooms = new ArrayList<StockRoom>();
		StockRoom processing = wo.getProcessingStockRoom();
		if (processing != null && processing.getID() > 0) {
			stockrooms.add(processing);
			// A fixed processing stockroom is the only one used.
			if (wo.isFixedStockRoom()) {
				return stockrooms;
			}
		}
		BusinessUnit bu = wo.getBusinessUnit();
		if (bu == null && AppServer.getCurrentSession() != null) {
			bu = AppServer.getCurrentSession().getCurrentBusinessUnit();
		}
		if (bu != null) {
			ArrayList serviced = pdStockRoom.getAllStockRoomsServicedByBUForCombo(bu, false, false);
			if (serviced != null) {
				for (Object o : serviced) {
					StockRoom sr = (StockRoom) o;
					// Duplicates are left out, so the processing stockroom is not tried twice.
					if (!containsStockRoom(stockrooms, sr.getID())) {
						stockrooms.add(sr);
					}
				}
			}
		}
		return stockrooms;
	}

	/**
	 * Stockroom in which missing quantities are purchased: the first stockroom servicing the
	 * business unit flagged as purchase stockroom (in the order of the servicing records for a
	 * reservation, emblem stockrooms only for emblems); without one, with the stockroom priority
	 * the stockroom of highest priority of the business unit, otherwise the processing stockroom
	 * of the order, else the first stockroom of the list.
	 */
	public StockRoom getPurchaseStockroomForReservation(ArrayList<StockRoom> stockrooms, boolean forEmblem,
			long processingStockroomID, boolean useStockRoomPriority, long businessUnitID) throws ServerArchipelException {
		ArrayList servicing = businessUnitID > 0 ? pdStockRoomServicingBU.loadAllForReservation(businessUnitID, false, forEmblem,
				processingStockroomID > 0 ? processingStockroomID : -1L, useStockRoomPriority) : null;
		for (int i = 0; servicing != null && i < servicing.size(); i++) {
			// The first servicing record flagged as purchase stockroom wins, in the order the
			// servicing records come back.
			if (((StockRoomServicingBU) servicing.get(i)).isPurchaseStockroom()) {
				return (StockRoomServicingBU) servicing.get(i);
			}
		}
		if (useStockRoomPriority && businessUnitID > 0) {
			StockRoom highest = pdStockRoom.getStockRoomWithHighestPriorityForBusinessUnit(businessUnitID);
			if (highest != null && highest.getID() > 0) {
				return highest;
			}
		}
		if (processingStockroomID > 0) {
			for (StockRoom sr : stockrooms) {
				if (sr.getID() == processingStockroomID) {
					return sr;
				}
			}
			// When the processing stockroom is not in the list, a stockroom with only its ID is
			// returned.
			return new StockRoom(processingStockroomID);
		}
		if (stockrooms != null && !stockrooms.isEmpty()) {
			return stockrooms.get(0);
		}
		// The last fallback can be null.
		return businessUnitID > 0 ? pdStockRoom.getStockRoomWithHighestPriorityForBusinessUnit(businessUnitID) : null;
	}

	/**
	 * Reservation per grade of the item in the stockroom, created (with its stock definition)
	 * when it does not exist yet.
	 */
	public StockReservationPerGrade getSRGForReservation(long stockRoomID, long productID, long sizeDefinitionID,
			boolean customerOwned, long customerID, long qualityGradeID) throws ServerArchipelException {
		StockReservationPerGrade srg = pdStockReservationPerGrade.getStockReservationPerGrade(stockRoomID, productID,
				sizeDefinitionID, customerOwned, customerID, qualityGradeID);
		if (srg != null && srg.getID() > 0) {
			return srg;
		}
		// The stock definition is created or fetched before the reservation per grade that belongs
		// to it.
		long sdiID = stockRoomService.createOrGetStockDefinitionPerItem(stockRoomID, productID, sizeDefinitionID,
				customerID, customerOwned, true);
		long srgID = stockRoomService.createOrGetStockReservationPerGrade(sdiID, qualityGradeID, true);
		srg = new StockReservationPerGrade(srgID);
		pdStockReservationPerGrade.loadInfo(srg);
		return srg;
	}

	/**
	 * Stockrooms for the emblems of the work order, as for its lines.
	 */
	public ArrayList<StockRoom> getStockroomsForEmblemProcessing(WorkOrder wo) throws ServerArchipelException {
		return getStockroomsForReservations(wo, null);
	}

	/**
	 * Stockroom in which missing emblems are purchased.
	 */
	public StockRoom getPurchaseStockroomForEmblemProcessing(ArrayList<StockRoom> stockrooms) throws ServerArchipelException {
		long buID = -1L;
		if (AppServer.getCurrentSession() != null && AppServer.getCurrentSession().getCurrentBusinessUnit() != null) {
			buID = AppServer.getCurrentSession().getCurrentBusinessUnit().getID();
		}
		// Uses the session's business unit and no processing stockroom.
		return getPurchaseStockroomForReservation(stockrooms, true, -1L, useStockRoomPriority, buID);
	}

	/**
	 * Product of the emblem, null when it has none.
	 */
	public Product getProductForEmblemProcessing(WorkOrderLineEmblem wole) {
		Product product = wole.getProduct();
		return product != null && product.getID() > 0 ? product : null;
	}

	/**
	 * Size of the emblem, null when it has none.
	 */
	public SizeDefinition getSizeForEmblemProcessing(WorkOrderLineEmblem wole) {
		SizeDefinition size = wole.getSizeDefinition();
		return size != null && size.getID() > 0 ? size : null;
	}

	/**
	 * Emblems are always reserved on the grade for new items of highest priority.
	 */
	public QualityGrade getQualityGradeForEmblemProcessing() throws ServerArchipelException {
		return getGradeNew();
	}

	private QualityGrade getGradeNew() throws ServerArchipelException {
		// The grade is looked up once per initialize.
		if (gradeNew == null) {
			gradeNew = pdQualityGrade.getQualityGradeForHighPriority(true, false);
			if (gradeNew == null) {
				// Without a high-priority grade, the conversion grade is used.
				gradeNew = new QualityGrade(pdQualityGrade.getQualityGradeForConversion(true));
			}
		}
		return gradeNew;
	}

	private static boolean containsStockRoom(ArrayList<StockRoom> stockrooms, long stockRoomID) {
		for (StockRoom sr : stockrooms) {
			if (sr.getID() == stockRoomID) {
				return true;
			}
		}
		return false;
	}

	/** Adds the quantity (negative to release) to the reserved quantity of the reservation. */
	private void changeReserved(StockReservationPerGrade srg, boolean unique, long quantity) throws ServerArchipelException {
		StockReservationPerGrade loaded = new StockReservationPerGrade(srg.getID());
		pdStockReservationPerGrade.load(loaded);
		if (unique) {
			// The result never goes below 0. For example, releasing 5 from 2 reserved leaves 0.
			loaded.setQtyUniqueReserved(Math.max(loaded.getQtyUniqueReserved() + quantity, 0L));
		} else {
			loaded.setQtyNonUniqueReserved(Math.max(loaded.getQtyNonUniqueReserved() + quantity, 0L));
		}
		pdStockReservationPerGrade.store(loaded);
	}
}
