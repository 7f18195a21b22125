package obvatia.dal.garment;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReplacementRenewal;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInvPrice;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderReferenceNumber;
import obvatia.bl.garment.Flag;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.SqlRows;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSUtil;
import obvatia.util.HelperTools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Replacement and renewal of wearer inventory lines: every selection replaces the product and
 * size of one wearer inventory line by its destination product and size. The old line ends the
 * day before the destination start, a new line with the destination values starts, and per
 * wearer employment one work order delivers the new garments. A selection without destination
 * replaces its garments (unique IDs) by new ones of the same line. A test run stores nothing and
 * returns the work orders it would create.
 * Each run writes a log file, whose name is in logFileName.
 */
@Component
@Scope("prototype")
public class ReplacementRenewalProcedure {

	private static final Logger logger = Logger.getLogger(ReplacementRenewalProcedure.class);

	private static final String LOG_DIRECTORY = "REPLACEMENTRENEWAL";

	/** Full name of the log file of the last run. */
	public String logFileName = "";

	/** How items in circulation of the old line are treated (0 = returned, 1 = kept until replaced). */
	private int diffCircMethod;

	private final ArrayList<WearerInventory> generatedWearerInvByReplacement = new ArrayList<WearerInventory>();

	private IPDWearerInventory pdWearerInventory;
	private IPDWorkOrder pdWorkOrder;
	private IPDWorkOrderLine pdWorkOrderLine;
	private IPDCustomer pdCustomer;
	private IPDUniqueItemFlag pdUniqueItemFlag;
	private IPDWearerInvPrice pdWearerInvPrice;

	private PrintWriter log;

	public void setDiffCircMethod(int diffCircMethod) {
		this.diffCircMethod = diffCircMethod;
	}

	/**
	 * Wearer inventory lines created by the last run.
	 */
	public ArrayList<WearerInventory> getGeneratedWearerInvByReplacement() {
		return generatedWearerInvByReplacement;
	}

	/**
	 * As the full variant, for callers with phased delivery and a first phase delivery date.
	 */
	public ArrayList replaceSelectionsOnTrans(CallbackObject progress, boolean fixedWearer, long customerID,
			ArrayList selections, boolean test, String customerReference, Date orderedDate, Date requestedDate,
			ReasonCode reasonCode, int deliverFrom, boolean customerOwned, boolean customerRelated, int activateFlag,
			String remark, boolean printWorkOrders, String dialogCode, long stockroomID, long wearerID,
			boolean expressOrder, String webUser, boolean skipReservation, int origin, boolean phasedDelivery,
			long priorityID, long workOrderReferenceNumberID, Date firstPhaseDeliveryDate, Date endDate,
			MethodObject caller, long businessUnitID, boolean searchForDamageScanFlag) throws ServerArchipelException {
		// The full variant runs first. Its work orders, including reused ones, are then marked for
		// phased delivery and stored again. A test run skips this because its work orders were
		// never created.
		ArrayList workOrders = replaceSelectionsOnTrans(progress, fixedWearer, customerID, selections, test,
				customerReference, orderedDate, requestedDate, reasonCode, deliverFrom, customerOwned, customerRelated,
				activateFlag, remark, printWorkOrders, dialogCode, stockroomID, wearerID, expressOrder, webUser,
				skipReservation, origin, priorityID, workOrderReferenceNumberID, endDate, caller, businessUnitID,
				searchForDamageScanFlag);
		if (!test && phasedDelivery) {
			for (Object o : workOrders) {
				WorkOrder wo = (WorkOrder) o;
				wo.setAllowPhasedDelivery(true);
				if (firstPhaseDeliveryDate != null) {
					wo.setNeededDate(firstPhaseDeliveryDate);
				}
				pdWorkOrder.store(wo);
			}
		}
		return workOrders;
	}

	/**
	 * Replaces the selected wearer inventory lines (ReplacementRenewal) and creates the work
	 * orders for the new garments, one per wearer employment. Returns the work orders created
	 * (in a test run the work orders that would be created, not stored).
	 *
	 * @param fixedWearer true when all selections belong to the wearer wearerID
	 * @param activateFlag the ACTIVATEREPLACEMENTFLAG setting, kept on the work order: 1 = the
	 *        replacement flag of the replaced garments is active at once, else from the maximum date
	 * @param skipReservation true to leave the stock reservation to the caller
	 * @param origin origin of the work orders
	 * @param endDate end date of the new wearer inventory lines without destination end date
	 * @param caller process that runs the replacement, null from a dialog
	 */
	public ArrayList replaceSelectionsOnTrans(CallbackObject progress, boolean fixedWearer, long customerID,
			ArrayList selections, boolean test, String customerReference, Date orderedDate, Date requestedDate,
			ReasonCode reasonCode, int deliverFrom, boolean customerOwned, boolean customerRelated, int activateFlag,
			String remark, boolean printWorkOrders, String dialogCode, long stockroomID, long wearerID,
			boolean expressOrder, String webUser, boolean skipReservation, int origin, long priorityID,
			long workOrderReferenceNumberID, Date endDate, MethodObject caller, long businessUnitID,
			boolean searchForDamageScanFlag) throws ServerArchipelException {
		ArrayList<WorkOrder> workOrders = new ArrayList<WorkOrder>();
		// Cleared before anything else, so the getter only ever shows the lines of the last call.
		// An empty call returns before openLog, so logFileName still names the file of the
		// previous run.
		generatedWearerInvByReplacement.clear();
		if (selections == null || selections.isEmpty()) {
			return workOrders;
		}
		// Opened before the try so that the finally block closes it even when a selection throws.
		openLog(customerID, test);
		try {
			Session session = AppServer.getCurrentSession();
			// An explicit business unit ID wins over the session's current business unit. Without
			// either, bu is null.
			BusinessUnit bu = businessUnitID > 0 ? new BusinessUnit(businessUnitID)
					: (session != null ? session.getCurrentBusinessUnit() : null);
			Date today = ABSUtil.getTruncSysdate();
			// The ordered date defaults to today, the requested date to the ordered date, and the
			// line end to the maximum date.
			Date ordered = orderedDate != null ? orderedDate : today;
			Date requested = requestedDate != null ? requestedDate : ordered;
			Date lineEndDate = endDate != null ? endDate : ABSUtil.getABSMaxDate();
			long statusNewID = AppServer.getInstance().getStatusID("WO", "10",
					session != null ? session.getLocale() : java.util.Locale.getDefault());
			if (progress != null) {
				progress.setNoOfUnitsBar(selections.size());
			}
			writeLog("Replacement/renewal of " + selections.size() + " selections for customer " + customerID
					+ (test ? " (test)" : "") + (dialogCode != null ? " from " + dialogCode : ""));

			// One work order per wearer employment, in the order of the selections.
			Map<Long, WorkOrder> orderPerEmployment = new LinkedHashMap<Long, WorkOrder>();
			// The customer grades are loaded once per run, and only when a selection has no
			// special grade.
			Customer gradedCustomer = null;
			for (Object o : selections) {
				if (progress != null) {
					progress.incrementBar();
				}
				ReplacementRenewal rr = (ReplacementRenewal) o;
				WearerEmployment we = rr.getWearerEmployment();
				// Selections without an employment are skipped. With fixedWearer, those of another
				// wearer are skipped too. A wearerID of 0 or less turns that check off.
				if (we == null || (fixedWearer && wearerID > 0 && we.getWearer() != null
						&& we.getWearer().getID() != wearerID)) {
					writeLog("Skipped: the selection has no wearer employment of the wearer");
					continue;
				}
				WearerInventory oldInventory = findOldInventory(rr, we);
				// A selection that names no destination replaces its garments by new ones of the
				// same product and size on the same wearer inventory line (the replacement of a
				// scanned item); else the line is renewed with the destination values.
				boolean itemReplacement = rr.getDestProduct() == null && rr.getDestSize() == null;
				Product destProduct = itemReplacement ? rr.getProduct() : rr.getDestProduct();
				SizeDefinition destSize = itemReplacement ? rr.getSize() : rr.getDestSize();
				if (destProduct == null || destSize == null) {
					writeLog("Skipped: no destination product and size for wearer inventory " + inventoryID(rr, oldInventory));
					continue;
				}
				// The finishing method comes from the destination, else the selection, else the
				// old line.
				FinishingMethod finishingMethod = rr.getDestFinishingMethod() != null ? rr.getDestFinishingMethod()
						: (rr.getFinishingMethod() != null ? rr.getFinishingMethod()
								: (oldInventory != null ? oldInventory.getFinishingMethod() : null));
				if (finishingMethod == null) {
					writeLog("Skipped: no finishing method for wearer inventory " + inventoryID(rr, oldInventory));
					continue;
				}
				Date startDate = rr.getDestStartDate() != null ? rr.getDestStartDate() : requested;
				// Named garments set the quantity, else the destination maximum inventory does.
				// For example, 3 unique IDs order 3 even when the maximum inventory is 5.
				int quantity = !rr.getUniqueIDs().isEmpty() ? rr.getUniqueIDs().size() : rr.getDestMaxInventory();
				writeLog("Wearer inventory " + inventoryID(rr, oldInventory) + ": " + quantity + " x product "
						+ destProduct.getID() + " size " + destSize.getID() + " from " + startDate);
				// The requested grade: the special grade of the destination, else the default grade
				// of the customer and wearer; without one no work order line can be made.
				QualityGrade grade = rr.getDestSpecialGrade();
				if (grade == null) {
					if (gradedCustomer == null) {
						gradedCustomer = new Customer(customerID);
						pdCustomer.loadCustomerGrades(gradedCustomer);
					}
					grade = QualityGrade.determineDefaultGrade(destProduct.getID(), destSize.getID(),
							gradedCustomer, we, reasonCode);
				}
				// A grade is only required when something is ordered. A renewal with quantity 0
				// still ends the old line and creates the new one.
				if (grade == null && quantity > 0) {
					writeLog("Skipped: no quality grade for wearer inventory " + inventoryID(rr, oldInventory));
					continue;
				}
				// For an item replacement or a test run, the new line stays the old one, which may
				// be null. The work order line then phases into the old line.
				WearerInventory newInventory = oldInventory;
				if (!itemReplacement && !test) {
					if (oldInventory != null) {
						ArrayList<Long> ended = new ArrayList<Long>();
						ended.add(Long.valueOf(oldInventory.getID()));
						// The old line ends the day before the new one starts, so the two never
						// overlap. For example, a start on the 10th ends the old line on the 9th.
						pdWearerInventory.updateWearerInventoriesDateInactive(ended, ABSUtil.getDatePlusDays(startDate, -1));
					}
					newInventory = createNewInventory(rr, we, oldInventory, finishingMethod, startDate,
							rr.getDestEndDate() != null ? rr.getDestEndDate() : lineEndDate);
					generatedWearerInvByReplacement.add(newInventory);
				}
				// With nothing to order, the line is renewed but gets no work order line.
				if (quantity <= 0) {
					continue;
				}
				// The first selection of an employment decides the work order. A reused open order
				// is searched with that selection's product, size and finishing method, and later
				// selections of the employment join it.
				WorkOrder wo = orderPerEmployment.get(Long.valueOf(we.getID()));
				if (wo == null) {
					// An open, not yet ordered work order of the employment with the same header
					// settings takes the line.
					wo = pdWorkOrder.getWorkOrderForReplacement(we.getID(), customerOwned, customerRelated, deliverFrom,
							destProduct.getID(), destSize.getID(), finishingMethod.getID(),
							reasonCode != null ? reasonCode.getID() : -1L, stockroomID > 0 ? stockroomID : -1L, stockroomID > 0,
							expressOrder, priorityID, workOrderReferenceNumberID, activateFlag);
					if (wo != null) {
						// The lines list must exist before the line is added below.
						if (wo.getAllWorkOrderLines() == null) {
							wo.setAllWorkOrderLines(new ArrayList<WorkOrderLine>());
						}
						orderPerEmployment.put(Long.valueOf(we.getID()), wo);
						workOrders.add(wo);
						writeLog("Existing work order " + wo.getWorkOrderNumber() + " for wearer employment " + we.getID());
					}
				}
				if (wo == null) {
					wo = new WorkOrder();
					// A test run never stores the order, so the returned order keeps this number.
					wo.setWorkOrderNumber(-999L);
					wo.setBusinessUnit(bu);
					wo.setOrigin(origin);
					wo.setDeliverFrom(deliverFrom);
					wo.setStatus(new Status(statusNewID));
					wo.setRequestDate(ordered);
					wo.setEntryDate(today);
					wo.setNeededDate(requested);
					wo.setExpectedCompleteDate(ABSUtil.getABSMaxDate());
					wo.setCompletionDate(ABSUtil.getABSMaxDate());
					wo.setConfirmationDate(ABSUtil.getABSMaxDate());
					wo.setMountingDate(ABSUtil.getABSMaxDate());
					wo.setExpectedMountingDate(ABSUtil.getABSMaxDate());
					wo.setCustomer(new Customer(customerID));
					wo.setCustomerOwned(customerOwned);
					wo.setBillToCustomerRelated(customerRelated);
					wo.setWearerEmployment(we);
					wo.setReasonCode(reasonCode);
					wo.setReferenceNumber(customerReference);
					wo.setRemark(remark);
					wo.setExpressOrder(expressOrder);
					wo.setReplacement(true);
					wo.setActivateReplacementFlag(activateFlag);
					wo.setWebUserName(webUser);
					// A fixed stockroom makes the reservation use this stockroom alone.
					if (stockroomID > 0) {
						wo.setProcessingStockRoom(new StockRoom(stockroomID));
						wo.setFixedStockRoom(true);
					}
					if (priorityID > 0) {
						wo.setOrderPriority(new OrderPriority(priorityID));
					}
					if (workOrderReferenceNumberID > 0) {
						wo.setWorkOrderReferenceNumber(new WorkOrderReferenceNumber(workOrderReferenceNumberID));
					}
					wo.setAllWorkOrderLines(new ArrayList<WorkOrderLine>());
					if (!test) {
						// The order is created before any of its lines are created below.
						pdWorkOrder.create(wo);
						pdWorkOrder.loadInfo(wo);
					}
					orderPerEmployment.put(Long.valueOf(we.getID()), wo);
					workOrders.add(wo);
					writeLog("Work order " + wo.getWorkOrderNumber() + " for wearer employment " + we.getID());
				}
				WorkOrderLine wol = new WorkOrderLine();
				wol.setWorkOrder(wo);
				wol.setProduct(destProduct);
				wol.setSizeDefinition(destSize);
				wol.setFinishingMethod(finishingMethod);
				wol.setRequestedGrade(grade);
				wol.setReasonCode(reasonCode);
				wol.setQuantityOrdered(quantity);
				wol.setCompletionDate(ABSUtil.getABSMaxDate());
				wol.setOldWearerInventory(oldInventory);
				wol.setPhaseInWearerInventory(newInventory);
				wol.setCodeUniquely(!rr.getUniqueIDs().isEmpty());
				wol.setReplaceOption(diffCircMethod);
				wo.getAllWorkOrderLines().add(wol);
				// A test run keeps the lines in memory only. Garments are not marked and no stock
				// is reserved.
				if (test) {
					continue;
				}
				pdWorkOrderLine.create(wol);
				if (!rr.getUniqueIDs().isEmpty()) {
					markReplacedItems(rr.getUniqueIDs(), wol, oldInventory, activateFlag, bu, session, today);
				}
				// A failed reservation is logged and the run goes on. The work order and its line
				// stay.
				if (deliverFrom == 2 && !skipReservation) {
					ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
					reserve.initialize(bu != null && bu.getPlant() != null ? bu.getPlant()
							: (session != null ? session.getCurrentBusinessUnit().getPlant() : null));
					try {
						reserve.makeWorkOrderLineReservation(wol, wo);
					} catch (ServerArchipelException ex) {
						writeLog("No reservation for work order " + wo.getWorkOrderNumber() + ": " + ex.getMessage());
					}
				}
			}
			writeLog(workOrders.size() + " work order(s) created");
		} finally {
			closeLog();
		}
		return workOrders;
	}

	/**
	 * The wearer inventory line the selection replaces: the line of its ID, else (callers that
	 * name the product and size only) the latest line of the employment with that product and size.
	 */
	private WearerInventory findOldInventory(ReplacementRenewal rr, WearerEmployment we) throws ServerArchipelException {
		// A wearer inventory ID wins. Otherwise the line is looked up by product and size, and the
		// result can be null.
		if (rr.getWearerInventoryId() > 0) {
			WearerInventory wi = new WearerInventory(rr.getWearerInventoryId());
			pdWearerInventory.load(wi);
			return wi;
		}
		if (rr.getProduct() == null || rr.getSize() == null) {
			return null;
		}
		return pdWearerInventory.getWearerInventory(we.getID(), rr.getProduct().getID(), rr.getSize().getID());
	}

	private static long inventoryID(ReplacementRenewal rr, WearerInventory oldInventory) {
		return oldInventory != null ? oldInventory.getID() : rr.getWearerInventoryId();
	}

	/**
	 * The replaced garments wait for the work order line: they point to it and get the automatic
	 * replacement flag of the plant, active at once when activateFlag is 1, else from the maximum
	 * date on (activated when the new garments are delivered; cancelling the work order removes
	 * it again). Their wearer inventory line counts them as to be returned.
	 */
	private void markReplacedItems(ArrayList<Long> uniqueIDs, WorkOrderLine wol, WearerInventory oldInventory,
			int activateFlag, BusinessUnit bu, Session session, Date today) throws ServerArchipelException {
		// The user is -1 when the session has no user profile.
		long sysUserID = session != null && session.getSysUserProfile() != null ? session.getSysUserProfile().getID() : -1L;
		BusinessUnit plantUnit = bu != null && bu.getPlant() != null ? bu
				: (session != null ? session.getCurrentBusinessUnit() : null);
		// The flag is looked up for the plant, with -1 when no plant is known. Without a flag,
		// garments are only linked to the line.
		Flag flag = AppServer.getInstance().getAutoFlag(4,
				plantUnit != null && plantUnit.getPlant() != null ? plantUnit.getPlant().getID() : -1L);
		for (Long uniqueID : uniqueIDs) {
			SqlRows.execute("update UNIQUEITEMNONPOOL set REPLACEMENTWORKORDERLINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ?",
					wol.getID(), sysUserID, SqlRows.now(), uniqueID);
			if (flag != null) {
				// With activateFlag 1 the flag is active from today, otherwise only from the
				// maximum date.
				pdUniqueItemFlag.createOrUpdateUniqueItemFlag(uniqueID.longValue(), flag.getID(), 0,
						activateFlag == 1 ? today : ABSUtil.getABSMaxDate());
			}
		}
		if (oldInventory != null) {
			// A null counter counts as 0. For example, 2 already to be returned plus 3 garments
			// gives 5. This only happens when the old line is known.
			SqlRows.execute("update WEARERINVENTORY set QTYTOBERETURNEDREPLACEMENT = nvl(QTYTOBERETURNEDREPLACEMENT, 0) + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?"
					+ " where WEARERINVENTORY_ID = ?", uniqueIDs.size(), sysUserID, SqlRows.now(), oldInventory.getID());
		}
		writeLog(uniqueIDs.size() + " garment(s) wait for work order line " + wol.getID());
	}

	/** New wearer inventory line with the destination values of the selection. */
	private WearerInventory createNewInventory(ReplacementRenewal rr, WearerEmployment we, WearerInventory old,
			FinishingMethod finishingMethod, Date startDate, Date endDate) throws ServerArchipelException {
		WearerInventory wi = new WearerInventory();
		wi.setWearerEmployment(we);
		wi.setProduct(rr.getDestProduct());
		wi.setSizeDefinition(rr.getDestSize());
		wi.setFinishingMethod(finishingMethod);
		wi.setMaxInventory(rr.getDestMaxInventory());
		wi.setChangesPerWeek(rr.getDestChangesPerWeek());
		wi.setEmblemTemplate(rr.getDestEmblemTemplate());
		wi.setSpecialGrade(rr.getDestSpecialGrade());
		wi.setDispenseCredit(rr.getDestDispenseCredit());
		wi.setSeason(rr.getDestSeason());
		wi.setDateActive(startDate);
		wi.setDateInActive(endDate);
		if (old != null) {
			wi.setOldMaxInventory(old.getMaxInventory());
			wi.setOldChangesPerWeek(old.getChangesPerWeek());
		}
		// The ID must exist before the modifications and prices that refer to it.
		wi.setID(pdWearerInventory.create(wi));
		// The modifications of the destination (up to three) and its prices go to the new line.
		for (int position = 1; position <= 3; position++) {
			WearerInventoryModification modification = rr.getDestModification(position);
			if (modification != null) {
				// The modification's own sequence number is used, else its position from 1 to 3.
				pdWearerInventory.createWearerInventoryModification(wi.getID(), modification.getSequenceNumber() > 0
						? modification.getSequenceNumber() : (short) position, modification.getID());
			}
		}
		ArrayList prices = new ArrayList();
		// The full price list wins over the single destination price.
		if (rr.getAllPrices() != null && !rr.getAllPrices().isEmpty()) {
			prices.addAll(rr.getAllPrices());
		} else if (rr.getDestPrice() != null) {
			prices.add(rr.getDestPrice());
		}
		for (Object o : prices) {
			WearerInvPrice price = (WearerInvPrice) o;
			price.setWearerInventory(wi);
			// A price without a start date starts with the new line.
			if (price.getStartDate() == null) {
				price.setStartDate(startDate);
			}
			pdWearerInvPrice.create(price);
		}
		return wi;
	}

	private void openLog(long customerID, boolean test) {
		// With no log folder configured, the folder is relative to the working directory.
		String folder = ABSFolders.getInstance().getLogFolder().length() > 0
				? ABSFolders.getInstance().getLogFolder() + File.separatorChar + LOG_DIRECTORY : LOG_DIRECTORY;
		HelperTools.makeFolder(folder);
		String name = "ReplacementRenewal_" + customerID + (test ? "_test_" : "_")
				+ new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new java.util.Date()) + ".log";
		File file = new File(folder, name);
		logFileName = file.getAbsolutePath();
		try {
			log = new PrintWriter(new FileWriter(file, true));
		} catch (IOException e) {
			// Without a file, messages still go to the logger and the run continues.
			log = null;
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot open log file " + logFileName);
		}
	}

	private void writeLog(String message) {
		if (logger.isInfoEnabled()) {
			logger.info(message);
		}
		if (log != null) {
			log.println(message);
		}
	}

	private void closeLog() {
		if (log != null) {
			log.close();
			log = null;
		}
	}
}
