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
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderReferenceNumber;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.customer.IPDCustomer;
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
 * wearer employment one work order delivers the new garments. A test run only writes the log.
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
	 * (none in a test run).
	 *
	 * @param fixedWearer true when all selections belong to the wearer wearerID
	 * @param activateFlag 1 = the new line starts at the destination start date, 2 = at the
	 *        requested date, else at the destination start date or the requested date when it
	 *        has none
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
		generatedWearerInvByReplacement.clear();
		if (selections == null || selections.isEmpty()) {
			return workOrders;
		}
		openLog(customerID, test);
		try {
			Session session = AppServer.getCurrentSession();
			BusinessUnit bu = businessUnitID > 0 ? new BusinessUnit(businessUnitID)
					: (session != null ? session.getCurrentBusinessUnit() : null);
			Date today = new Date(System.currentTimeMillis());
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
			Customer gradedCustomer = null;
			for (Object o : selections) {
				ReplacementRenewal rr = (ReplacementRenewal) o;
				WearerEmployment we = rr.getWearerEmployment();
				if (we == null || (fixedWearer && wearerID > 0 && we.getWearer() != null
						&& we.getWearer().getID() != wearerID)) {
					writeLog("Skipped: the selection has no wearer employment of the wearer");
					continue;
				}
				// A selection that names no destination (the replacement of a scanned item) is
				// replaced by the same product and size.
				if (rr.getDestProduct() == null && rr.getDestSize() == null) {
					rr.setDestProduct(rr.getProduct());
					rr.setDestSize(rr.getSize());
				}
				if (rr.getDestProduct() == null || rr.getDestSize() == null) {
					writeLog("Skipped: no destination product and size for wearer inventory " + rr.getWearerInventoryId());
					continue;
				}
				Date startDate = activateFlag == 2 ? requested
						: (rr.getDestStartDate() != null ? rr.getDestStartDate() : requested);
				int quantity = rr.getUniqueIDs() != null && !rr.getUniqueIDs().isEmpty() ? rr.getUniqueIDs().size()
						: rr.getDestMaxInventory();
				writeLog("Wearer inventory " + rr.getWearerInventoryId() + ": " + quantity + " x product "
						+ rr.getDestProduct().getID() + " size " + rr.getDestSize().getID() + " from " + startDate);
				// The requested grade: the special grade of the destination, else the default grade
				// of the customer and wearer; without one no work order line can be made.
				QualityGrade grade = rr.getDestSpecialGrade();
				if (grade == null) {
					if (gradedCustomer == null) {
						gradedCustomer = new Customer(customerID);
						pdCustomer.loadCustomerGrades(gradedCustomer);
					}
					grade = QualityGrade.determineDefaultGrade(rr.getDestProduct().getID(), rr.getDestSize().getID(),
							gradedCustomer, we, reasonCode);
				}
				if (grade == null && quantity > 0) {
					writeLog("Skipped: no quality grade for wearer inventory " + rr.getWearerInventoryId());
					continue;
				}
				if (test) {
					continue;
				}
				WearerInventory oldInventory = null;
				if (rr.getWearerInventoryId() > 0) {
					oldInventory = new WearerInventory(rr.getWearerInventoryId());
					pdWearerInventory.load(oldInventory);
					ArrayList<Long> ended = new ArrayList<Long>();
					ended.add(Long.valueOf(rr.getWearerInventoryId()));
					pdWearerInventory.updateWearerInventoriesDateInactive(ended, ABSUtil.getDatePlusDays(startDate, -1));
				}
				WearerInventory newInventory = createNewInventory(rr, we, oldInventory, startDate,
						rr.getDestEndDate() != null ? rr.getDestEndDate() : lineEndDate);
				generatedWearerInvByReplacement.add(newInventory);
				if (quantity <= 0) {
					continue;
				}
				WorkOrder wo = orderPerEmployment.get(Long.valueOf(we.getID()));
				if (wo == null) {
					wo = new WorkOrder();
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
					wo.setWearerEmployment(we);
					wo.setReasonCode(reasonCode);
					wo.setReferenceNumber(customerReference);
					wo.setRemark(remark);
					wo.setExpressOrder(expressOrder);
					wo.setReplacement(true);
					wo.setWebUserName(webUser);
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
					pdWorkOrder.create(wo);
					pdWorkOrder.loadInfo(wo);
					orderPerEmployment.put(Long.valueOf(we.getID()), wo);
					workOrders.add(wo);
					writeLog("Work order " + wo.getWorkOrderNumber() + " for wearer employment " + we.getID());
				}
				WorkOrderLine wol = new WorkOrderLine();
				wol.setWorkOrder(wo);
				wol.setProduct(rr.getDestProduct());
				wol.setSizeDefinition(rr.getDestSize());
				wol.setFinishingMethod(rr.getDestFinishingMethod() != null ? rr.getDestFinishingMethod()
						: rr.getFinishingMethod());
				wol.setRequestedGrade(grade);
				wol.setReasonCode(reasonCode);
				wol.setQuantityOrdered(quantity);
				wol.setCompletionDate(ABSUtil.getABSMaxDate());
				wol.setOldWearerInventory(oldInventory);
				wol.setPhaseInWearerInventory(newInventory);
				wol.setCodeUniquely(rr.getUniqueIDs() != null && !rr.getUniqueIDs().isEmpty());
				wol.setReplaceOption(diffCircMethod);
				pdWorkOrderLine.create(wol);
				wo.getAllWorkOrderLines().add(wol);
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
				if (progress != null) {
					progress.incrementBar();
				}
			}
			writeLog(workOrders.size() + " work order(s) created");
		} finally {
			closeLog();
		}
		return workOrders;
	}

	/** New wearer inventory line with the destination values of the selection. */
	private WearerInventory createNewInventory(ReplacementRenewal rr, WearerEmployment we, WearerInventory old,
			Date startDate, Date endDate) throws ServerArchipelException {
		WearerInventory wi = new WearerInventory();
		wi.setWearerEmployment(we);
		wi.setProduct(rr.getDestProduct());
		wi.setSizeDefinition(rr.getDestSize());
		wi.setFinishingMethod(rr.getDestFinishingMethod() != null ? rr.getDestFinishingMethod() : rr.getFinishingMethod());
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
		wi.setID(pdWearerInventory.create(wi));
		return wi;
	}

	private void openLog(long customerID, boolean test) {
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
