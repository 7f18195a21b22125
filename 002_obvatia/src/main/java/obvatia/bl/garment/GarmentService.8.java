package obvatia.bl.garment;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.product.DTOSupplierOrderingTerm;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.garment.BackOrderProcessing;
import obvatia.dal.garment.IPDBackOrderWOL;
import obvatia.dal.garment.IPDBackOrderWOLE;
import obvatia.dal.garment.IPDLocker;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.dal.garment.IPDPurchaseRequisition;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDWearerBudgetTransaction;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.IPDWorkOrderLineEmblem;
import obvatia.dal.garment.IPurchaseRequisitionPriceFinder;
import obvatia.dal.garment.PurchaseOrderProcessing;
import obvatia.dal.garment.PurchaseRequisitionPriceFinderFactory;
import obvatia.dal.garment.ReserveProductSizeGradeOnStock;
import obvatia.dal.plant.IPDDepot;
import obvatia.dal.product.IPDAggSupplierOrderingTerms;
import obvatia.dal.product.IPDAggSupplierPriceTerms;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

@Service
public class GarmentService extends GenericService {
	private IPDLocker pdLocker = null;
	private IPDWearerEmployment pdWearerEmployment = null;
	private IPDWorkOrder pdWorkOrder = null;
	private IPDWorkOrderLine pdWorkOrderLine = null;
	private IPDWorkOrderLineEmblem pdWorkOrderLineEmblem = null;
	private IPDPurchaseOrderHeader pdPurchaseOrderHeader = null;
	private IPDPurchaseOrderLine pdPurchaseOrderLine = null;
	private IPDUniqueItem pdUniqueItem = null;
	private IPDStockReservationPerGrade pdStockReservationPerGrade = null;
	private IPDWearerBudgetTransaction pdWearerBudgetTransaction = null;
	private IPDBackOrderWOL pdBackOrderWOL = null;
	private IPDBackOrderWOLE pdBackOrderWOLE = null;
	private IPDDepot pdDepot = null;
	private IPDAggSupplierOrderingTerms pdAggSupplierOrderingTerms = null;

	private IPDAggSupplierPriceTerms pdAggSupplierPriceTerms = null;
	private IPDPurchaseRequisition pdPurchaseRequisition = null;

	public void putWOLReservationsInBackOrder(WorkOrderLine wol) throws ServerArchipelException {
		ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
		reserve.initialize(getSession().getCurrentBusinessUnit().getPlant());
		WorkOrderGenerator workOrderGenerator = Main.getBean(WorkOrderGenerator.class);
		WorkOrder wo = wol.getWorkOrder();
		pdWorkOrder.loadInfo(wo);
		// Existing reservations and back order rows for the line are removed before regeneration,
		// so the generator starts from a clean state.
		pdWorkOrderLine.removeWorkOrderlineReservationsForWOL(wol.getID());
		pdBackOrderWOL.deleteBackOrderWOLForWOL(wol.getID());
		workOrderGenerator.processBackOrderWOlForDirectPO(wo, wol, reserve);
	}

	public void putWOLEmblemReservationsInBackOrder(WorkOrderLineEmblem wole) throws ServerArchipelException {
		ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
		reserve.initialize(getSession().getCurrentBusinessUnit().getPlant());
		BackOrderProcessing backOrderProcessing = Main.getBean(BackOrderProcessing.class);
		reserve.deleteWorkOrderLineEmblemReservation(wole.getID());
		pdBackOrderWOLE.deleteBackOrderWOLEmblemForWOLE(wole.getID());
		WorkOrder workorder = pdWorkOrderLineEmblem.getWorkOrderOriginAndStockRoom(wole.getID());
		ArrayList<StockRoom> stockrooms = reserve.getStockroomsForEmblemProcessing(workorder);
		StockRoom purchaseStockroom = reserve.getPurchaseStockroomForEmblemProcessing(stockrooms);
		Product product = reserve.getProductForEmblemProcessing(wole);
		// Without a product or size there is nothing to back order. The old reservation and back
		// order were already deleted above, so this leaves the emblem with neither.
		if (product == null)
			return;
		SizeDefinition size = reserve.getSizeForEmblemProcessing(wole);
		if (size == null)
			return;
		QualityGrade qg = reserve.getQualityGradeForEmblemProcessing();
		// The reservation is looked up in the purchase stockroom with customer flag false and
		// customer ID zero.
		StockReservationPerGrade srpg = reserve.getSRGForReservation(purchaseStockroom.getID(), product.getID(),
				size.getID(), false, -0, qg.getID());
		backOrderProcessing.synchronizeBackOrderWOLE(false, wole.getID(), srpg, wole.getQtyRequested(), qg);
	}

	/**
	 * To be called whenever the cancelled quantity of a work order line may have
	 * changed.
	 * 
	 * Create a <b>WearerBudgetTransaction</b> entry if the workorder line
	 * quantitycanceled has been changed, adjusting the reserved budget by the
	 * difference in the workorderline values
	 * 
	 * Check Module WEARERGARMENTSBUDGET Check Customer WearerGarmentsBudget Check
	 * workorderline.quantitycanceled
	 * 
	 * @param prevWol
	 * @param wol
	 * @throws ServerArchipelException
	 */
	public void processWearerBudget(WorkOrderLine prevWol, WorkOrderLine wol) throws ServerArchipelException {

		// check if module WEARERGARMENTSBUDGET exists
		boolean hasWearerGarmentBudgetModule = false;
		// A failure in the module check is handled and treated as module absent, so processing is
		// skipped.
		try {
			hasWearerGarmentBudgetModule = AppServer.getInstance().hasModule("WEARERGARMENTSBUDGET");
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		// check if wearbudget manageable
		if (hasWearerGarmentBudgetModule && wol.getWorkOrder().getCustomer() != null
				&& wol.getWorkOrder().getCustomer().isWearerGarmentsBudget()) {
			pdWorkOrder.load(wol.getWorkOrder());

			// Only a change in cancelled quantity on a work order with wearer employment produces
			// a transaction.
			if (wol.getWorkOrder().getCustomer().isWearerGarmentsBudget() && wol.getWorkOrder().getWearerEmployment() != null
					&& prevWol.getQuantityCancelled() != wol.getQuantityCancelled()) {
				Date currentDate = new Date(System.currentTimeMillis());

				// create wearerbudgettransaction
				long[] wearerActBudget = new long[4];
				wearerActBudget = pdWearerEmployment
						.getWearerActualBudget(wol.getWorkOrder().getWearerEmployment().getID(), currentDate, currentDate);
				WearerBudgetTransaction wbt = new WearerBudgetTransaction();
				wbt.setWearerEmployment(wol.getWorkOrder().getWearerEmployment());
				wbt.setTransactionDate(currentDate);
				// Index 1 of the actual-budget array is used as actual budget and index 2 as
				// reserved. A null array counts as zero.
				wbt.setActualBudget(wearerActBudget != null ? (int) wearerActBudget[1] : 0);
				// Formula :(-1)*Modified_QNC*Product.WearerGarmentsBudgetValue
				wbt.setReservedAdjustment(-1 * (wol.getQuantityCancelled() - prevWol.getQuantityCancelled())
						* wol.getWearerGarmentBudgetValue());
				wbt.setActualReserved(wearerActBudget != null ? (int) wearerActBudget[2] + wbt.getReservedAdjustment()
						: wbt.getReservedAdjustment());
				// Reserved budget is clamped at zero so a large release cannot make it negative.
				if (wbt.getActualReserved() < 0) {
					wbt.setActualReserved(0);
				}
				wbt.setOrigin((byte) 7);
				wbt.setWorkWorderNumber(wol.getWorkOrder().getWorkOrderNumber());
				wbt.setProduct(wol.getProduct());
				// A zero adjustment, for example when the budget value is 0, writes no
				// transaction.
				if (wbt.getReservedAdjustment() != 0) {
					pdWearerBudgetTransaction.create(wbt);
				}
			}
		}
	}

	/**
	 * If the quantity of the workOrderLine is changed, the requested quantity of
	 * its emblems is adjusted accordingly and the emblem reservations are
	 * synchronized.
	 * 
	 * With advanced purchasing, emblems whose back order has already been
	 * processed are skipped.
	 * 
	 * @param previuosWol
	 * @param wol
	 */
	public void updateEmblemsWhenChangingWorkOrderLine(WorkOrderLine previuosWol, WorkOrderLine wol) {
		ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
		reserve.initialize(getSession().getCurrentBusinessUnit().getPlant());

		try {
			// Net change in open quantity (previous ordered minus cancelled, less the new one). It
			// is positive when the line shrank and negative when it grew, e.g. open 10 becoming 7
			// gives 3.
			int qtyCancelled = previuosWol.getQuantityOrdered() - previuosWol.getQuantityCancelled()
					- wol.getQuantityOrdered() + wol.getQuantityCancelled();
			ArrayList<WorkOrderLineEmblem> workOrderLineEmblems = pdWorkOrderLineEmblem.loadAll(wol.getID());
			for (WorkOrderLineEmblem workOrderLineEmblem : workOrderLineEmblems) {
				if (hasModuleAdvancedPurchasing()) {
					BackOrderProcessing backOrderProcessing = Main.getBean(BackOrderProcessing.class);

					int emblemProcessedLevel = backOrderProcessing
							.getBackOrderExecutionProcessingLevelForWorkOrderLineEmbl(workOrderLineEmblem.getID());
					// Under advanced purchasing, levels 1 and 3 leave the emblem untouched. Level
					// 2 is skipped only when the line grew (negative change), so reductions still
					// apply.
					if (emblemProcessedLevel == 1
							|| emblemProcessedLevel == 3) {
						continue;
					} else if (emblemProcessedLevel == 2
							&& qtyCancelled < 0) {
						continue;
					}
				}

				if (qtyCancelled != 0) {
					int qtyToCancel = qtyCancelled;
					int qtyRequested = workOrderLineEmblem.getQtyRequested();
					// When the emblem quantity is an exact multiple of the previous open quantity,
					// the change is scaled by that ratio. Otherwise it is applied one to one.
					// Example: previous open 10, emblem 20, change 3 gives ratio 2 and 6 to
					// cancel. A previous open quantity of zero throws ArithmeticException, which
					// the catch below only logs.
					int rest = qtyRequested
							% (previuosWol.getQuantityOrdered() - previuosWol.getQuantityCancelled());

					if (rest == 0) {
						int result = qtyRequested
								/ (previuosWol.getQuantityOrdered() - previuosWol.getQuantityCancelled());
						qtyToCancel = qtyCancelled * result;
					}

					workOrderLineEmblem.setQtyRequested(qtyRequested - qtyToCancel);
					pdWorkOrderLineEmblem.store(workOrderLineEmblem);
				}
				// Reservations are resynchronized for every emblem not skipped, even when the
				// quantity did not change.
				reserve.syncronizeEmblemReservations(workOrderLineEmblem);
			}
		} catch (Exception exception) {
			ExceptionHandlerServer
					.addToLogOnly("An exception has occurred: " + exception.getMessage());
		}
	}

	public void cancelPurchaseOrderLine(QualityGrade gradeNew, PurchaseOrderHeader po, PurchaseOrderLine line)
			throws ServerArchipelException {
		// Everything still open on the line (ordered minus already cancelled) is taken off the
		// reservation. The direct-issue part cannot exceed it.
		int cancelledQty = line.getQuantityOrdered() - line.getQuantityCancelled();
		int cancelledDirectIssueQty = Math.min(cancelledQty, line.getQuantityOrderedDirrectIssue());

		long gradeID = gradeNew.getID();
		// For purchase order type 1, the line's own grade wins over the grade passed in when the
		// line has one.
		if (po.getPurchaseorderType() == 1 && line.getQualityGrade() != null)
			gradeID = line.getQualityGrade().getID();
		StockReservationPerGrade srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(
				po.getStockRoom().getID(), line.getProduct().getID(), line.getSizeDefinition().getID(),
				po.getCustomer() != null, po.getCustomer() == null ? -1 : po.getCustomer().getID(), gradeID);

		if (srg != null) {
			if (line.isUniqueitem()) {
				// Ordered counters are floored at zero so cancelling more than was recorded never
				// goes negative.
				srg.setQtyUniqueOrdered(Math.max(srg.getQtyUniqueOrdered() - cancelledQty, 0));
				srg.setQtyUniqueOrderedDirectIssue(
						Math.max(srg.getQtyUniqueOrderedDirectIssue() - cancelledDirectIssueQty, 0));
			} else {
				srg.setQtyNonUniqueOrdered(Math.max(srg.getQtyNonUniqueOrdered() - cancelledQty, 0));
				srg.setQtyNonUniqueOrderedDirectIssue(
						Math.max(srg.getQtyNonUniqueOrderedDirectIssue() - cancelledDirectIssueQty, 0));
			}
			pdStockReservationPerGrade.store(srg);
		}
		// The whole ordered quantity is marked cancelled, regardless of what was cancelled before.
		line.setQuantityCancelled(line.getQuantityOrdered());
		pdPurchaseOrderLine.store(line);

		if (hasModuleAdvancedPurchasing()) {
			PurchaseOrderProcessing purchaseOrderProcessing = Main.getBean(PurchaseOrderProcessing.class);

			purchaseOrderProcessing.cancelAllPurchaseOrderLineDetails(line);
		}
	}

	public WorkOrder getWorkOrderByNrForShipping(long workOrderNumber) throws ServerArchipelException {
		WorkOrder workOrder = pdWorkOrder.getWorkOrderByNumber(workOrderNumber);
		if (workOrder == null)
			return null;

		if (workOrder.getRoute() != null && workOrder.getRoute().getDepot() != null)
			pdDepot.loadInfo(workOrder.getRoute().getDepot());

		// Except for origin 6, line quantities are replaced by the count of unique items for
		// outscan shipping, and cancelled is reset to 0. The lines then describe what ships rather
		// than what was ordered.
		if (workOrder.getOrigin() != 6) {
			for (WorkOrderLine wol : workOrder.getAllWorkOrderLines()) {
				wol.setQuantityOrdered(pdUniqueItem.getNumberOfUiForOutscanStockroomShippingPerWOL(workOrder.getID(), wol.getID()));
				wol.setQuantityCancelled(0);
			}
		}
		return workOrder;
	}

	public boolean hasAdvancedPurchasing() {
		boolean hasADVANCEDPURCHASING = false;
		try {
			hasADVANCEDPURCHASING = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit() .getPlant().getCode(), "ADVANCEDPURCHASING");
		} catch (Exception ex) {
			hasADVANCEDPURCHASING = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		return hasADVANCEDPURCHASING;
	}

	public void updateEDIPurchasingOrderHeaderAndLines(ArrayList<PurchaseOrderHeader> ordersByEDI, boolean isResend)
			throws ServerArchipelException {
		for (PurchaseOrderHeader poh : ordersByEDI) {
			pdPurchaseOrderHeader.updateEDIPurchasingOrderHeaderAndLines(poh.getID());
		}
	}

	public void updatePurchaseOrdersHeaderStatus(CallbackObject pl, ArrayList<PurchaseOrderHeader> ordersToUpdateStatus,
			boolean isResend) throws ServerArchipelException {
		updatePurchaseOrdersHeaderStatus(ordersToUpdateStatus, isResend, new ProxyCallbackProgressListener(pl));
	}

	public ArrayList<DTOSupplierOrderingTerm> getSupplierOrderingTermsForPurchaseRequisition(long stockroomID,
			long supplierID, int termsLevel) throws ServerArchipelException {
		IPurchaseRequisitionPriceFinder priceFinder = PurchaseRequisitionPriceFinderFactory.getPriceFinder();
		ArrayList<DTOSupplierOrderingTerm> dtoOrderingTerms = null;
		// 1 = supplier model, 2 = supplier product, 3 = supplier product size
		switch (termsLevel) {
		case 1:
			dtoOrderingTerms = pdAggSupplierOrderingTerms
					.getSupplierModelOrderingTermsForPurchaseRequisition(stockroomID, supplierID);
			break;
		case 2:
			dtoOrderingTerms = pdAggSupplierOrderingTerms
					.getSupplierProductOrderingTermsForPurchaseRequisition(stockroomID, supplierID);
			break;
		case 3:
			dtoOrderingTerms = pdAggSupplierOrderingTerms
					.getSupplierProductSizeOrderingTermsForPurchaseRequisition(stockroomID, supplierID);
			break;
		default:
			break;
		}
		// An unknown terms level leaves the list null, and iterating it throws
		// NullPointerException.
		for (DTOSupplierOrderingTerm dto : dtoOrderingTerms) {
			dto.setLaundryProductCodes(pdPurchaseRequisition.getLaundryProductCodesForAggregatePREQ(stockroomID,
					dto.getAggSupplierOrderingTermsID()));
			// The ID passed to price lookups matches the terms level: model, product or product
			// size.
			long id = -1;
			switch (termsLevel) {
			case 1:
				id = dto.getSupplierModelID();
				break;
			case 2:
				id = dto.getSupplierProductID();
				break;
			case 3:
				id = dto.getSupplierProductSizeID();
				break;
			default:
				break;
			}
			priceFinder.fillDefaultPrice(dto, termsLevel, id);
			dto.setVolumePriceDefined(pdAggSupplierPriceTerms
					.isVolumePriceDefinedForPurchaseRequisition(dto.getAggSupplierPriceTermLevel(), id));
			boolean fillAggDeliveryTermPrice = AppServer
					.getIntSettingValue("ADVPURCHPRICETERMSPRIO") != 0;
			if (dto.isVolumePriceDefined() && fillAggDeliveryTermPrice) {
				// With volume prices and the setting enabled, recalc is 0 at price term level 3
				// and 2 otherwise. The price is then filled from the aggregated requisition
				// quantity.
				dto.setRecalcNeeded(dto.getAggSupplierPriceTermLevel() == 3
						? 0
						: 2);
				int aggregateQtySum = pdPurchaseRequisition.getAggregatedPurchaseRequisitionQty(dto, false);
				priceFinder.fillPrice(dto, aggregateQtySum);
			}
		}
		return dtoOrderingTerms;
	}

	/**
	 * Set locker fields and create
	 *
	 * @param locker                        Locker
	 * @param t                             Bank
	 * @param paddingLength                 Padding
	 * @param lockerCode                    Locker Code
	 * @param customerID                    Customer ID
	 * @param deliveryPointID               Delivery Point ID
	 * @param numberOfLockersCreated        Number of Lockers created
	 *
	 * @return int numberOfLockersCreated Number of Lockers created
	 */

	private int setLockerFieldsAndCreate(Locker locker, Object t, int paddingLength, int lockerCode, long customerID,
			long deliveryPointID, int numberOfLockersCreated) {
		locker.setBank(String.valueOf(t));
		String padding = "";
		// The code is left-padded with zeros to paddingLength. Example: length 4 and code 7 give
		// "0007". Codes already longer than the length are left unpadded.
		if (paddingLength >= String.valueOf(lockerCode).length()) {
			int paddingLengthForCurrentLocker = paddingLength - String.valueOf(lockerCode).length();
			padding = paddingLength > 0 ? new String(new char[paddingLengthForCurrentLocker]).replace('\0', '0') : "";
		}
		locker.setLocker(String.valueOf(padding + lockerCode));
		locker.setCustomer(new Customer(customerID));
		locker.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
		// A failed create, such as a duplicate locker, is logged and not counted, so the returned
		// total covers only new rows.
		try {
			pdLocker.create(locker);
			numberOfLockersCreated++;
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Locker is not created again, already exists");
		}

		return numberOfLockersCreated;
	}

	public int addMultipleLockers(long customerID, long deliveryPointID, String bankStartCode, long numberOfBanks,
			String lockerStartCode, long numberOfLockers, boolean skipIOU, int paddingLength) throws ServerArchipelException {
		

		List bankLists = new ArrayList<>();
		int numberOfLockersCreated = 0;
		try {
			// A numeric bank start gives consecutive integers, for example 5 with 3 banks gives 5,
			// 6, 7. Non-numeric starts go to the string sequence builder, with I, O and U
			// optionally skipped.
			int bankStart = Integer.parseInt(bankStartCode);
			bankLists.addAll(IntStream.range(bankStart, (int) (bankStart + numberOfBanks)).mapToObj(i -> i)
					.collect(Collectors.toList()));
		} catch (NumberFormatException ne) {
			int i = 1;
			ABSUtil.constructListOfConsecutiveString(bankStartCode, numberOfBanks, skipIOU, bankLists, i);
		}
		// The locker start must be numeric, otherwise NumberFormatException reaches the caller.
		int lockerStart = Integer.parseInt(lockerStartCode);
		if (bankLists.size() > 0) {
			for (Object t : bankLists) {
				for (int lockerCode = lockerStart; lockerCode < lockerStart + numberOfLockers; lockerCode++) {
					Locker locker = new Locker();
					numberOfLockersCreated = setLockerFieldsAndCreate(locker, t, paddingLength, lockerCode, customerID,
							deliveryPointID, numberOfLockersCreated);
				}
			}
		} else {
			for (int lockerCode = lockerStart; lockerCode < lockerStart + numberOfLockers; lockerCode++) {
				Locker locker = new Locker();
				numberOfLockersCreated = setLockerFieldsAndCreate(locker, "", paddingLength, lockerCode, customerID,
						deliveryPointID, numberOfLockersCreated);
			}
		}
		return numberOfLockersCreated;

	}

	public boolean existBankLockers(long customerID, long deliveryPointID, List<String> bankAndLockerList) throws ServerArchipelException {
		boolean existBankLockersRecords = false;
		ArrayList<Locker> banksLockersList = new ArrayList<>();
		try {
			// If loading fails, the error is handled and the empty list means no match is found.
			banksLockersList = pdLocker.getAllLockersForDeliveryPointAndCustomer(customerID, deliveryPointID);

		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handle(ex);

		}
		// Each existing locker is keyed as bank plus locker, or locker alone when the bank is
		// null, so the caller's list must use the same concatenation.
		List<String> retrievedList = banksLockersList.stream().flatMap(locker -> Stream.of(locker.getBank() == null ? locker.getLocker() : locker.getBank() + locker.getLocker())).collect(Collectors.toList());

		// True if any requested bank and locker key already exists.
		existBankLockersRecords = !Collections.disjoint(bankAndLockerList,retrievedList);
		
		
		return existBankLockersRecords;
	}


}
