package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.StopVO;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.ExportLCTTransactions;
import obvatia.bl.garment.VStockRoomPerRoute;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.LinenAssist.ContainerStruct;
import obvatia.bl.webservice.LinenAssist.InputProcessContainer;
import obvatia.bl.webservice.LinenAssist.PlantStruct;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDRouteAssistantTransaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomerWashPrice;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDCleanCountDelivery;
import obvatia.dal.delivery.IPDContainer;
import obvatia.dal.delivery.IPDContainersPerStop;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLineDetails;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDSortBatchDefinition;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

	private transient IPDPackingNote pdPackingNote;
	private transient IPDDeliveryVariations pdDeliveryVariations;
	private transient IPDStandardDelivery pdStandardDelivery;
	private transient IPDStandardDeliveryLine pdStandardDeliveryLine;
	private transient IPDDeliveryScheme pdDeliveryScheme;
	private transient IPDRoute pdRoute;
	private transient IPDRouteStop pdRouteStop;
	private transient IPDStop pdStop;
	private transient IPDRouteControl pdRouteControl;
	private transient IPDProductListPerCustomer pdProductListPerCustomer;
	private transient IPDContainer pdContainer;
	private transient IPDDeliveryScan pdDeliveryScan;
	private transient IPDSortBatchDefinition pdSortBatchDefinition;
	private transient IPDCleanCountDelivery pdCleanCountDelivery;
	private transient IPDWorkOrder pdWorkOrder;
	private transient IPDContainersPerStop pdContainersPerStop;
	private transient IPDPackingNoteLineDetails pdPackingNoteLineDetails;
	private transient IPDRouteAssistantTransaction pdRouteAssistantTransaction;
	private transient IPDCustomerWashPrice pdCustomerWashPrice;

	/**
	 * The delivery date arrives as a long and is converted to a java.sql.Date before delegating;
	 * commit happens through the transactional annotation, not here.
	 */
	@AbsTransactional(doCommit = true)
	public ArrayList generateDeliveryNotesFromWorkOrder(CallbackObject progress, long employeeID, long ldeliveryDate, long plantDepartmentID,
			WorkOrder workOrder) throws ServerArchipelException {
		java.sql.Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
		return this.deliveryService.generateDeliveryNotesFromWorkOrder(progress, employeeID, deliveryDate, plantDepartmentID, workOrder);
	}

	/**
	 * True when at least one delivery scan exists for the work order in the session's current
	 * business unit.
	 */
	public boolean existsDeliveryScans(long workOrderID) throws ServerArchipelException {
		ArrayList al = this.pdDeliveryScan.getDeliveryScansForWorkOrder(this.getSession().getCurrentBusinessUnit().getID(), workOrderID, true);
		if (al != null && al.size() >= 1) {
			return true;
		}
		return false;
	}

	public boolean existsDeliveryScansForProdSizeFmPN(long productID, long sizeDefID, long finMethID, long pnID) throws ServerArchipelException {
		return this.pdDeliveryScan.existsDeliveryScanforProduct(productID, sizeDefID, finMethID, pnID);
	}

	/**
	 * A missing company short name is treated as an empty string, so the comparison with the BDE
	 * code cannot fail on null and simply yields false.
	 */
	public boolean packingNoteContainsWiperBox(long packingNoteID) throws ServerArchipelException {
		String companyShortName = AppServer.getInstance().getCompanyShortName();
		if (companyShortName == null) {
			companyShortName = "";
		}
		boolean isBDE = (CustomerCode.BDE.getCode()).equalsIgnoreCase(companyShortName);
		return this.pdPackingNote.containsWiperBox(packingNoteID, isBDE);
	}

	/**
	 * Only the BDE company uses the BDE query; every other company, including one with no short
	 * name, gets the BNL variant.
	 */
	public ArrayList getPackingNotesForWiperSticker(ArrayList packingNoteIDs) throws ServerArchipelException {
		String companyShortName = AppServer.getInstance().getCompanyShortName();
		if (companyShortName == null) {
			companyShortName = "";
		}
		boolean isBDE = (CustomerCode.BDE.getCode()).equalsIgnoreCase(companyShortName);
		if (isBDE) {
			return this.pdPackingNote.getPackingNotesForWiperStickerBDE(packingNoteIDs);
		} else { // Any other company: print the wiperSticker for wiperboxes
			return this.pdPackingNote.getPackingNotesForWiperStickerBNL(packingNoteIDs);
		}
	}

	public BusinessUnit getBusinessUnitForRoute(long routeID) throws ServerArchipelException {
		return this.pdRoute.getBusinessUnitForRoute(routeID);
	}

	public long getBusinessUnitIDForRouteCustomerAndDrivingDate(long routeID, long customerID, long drivingDate) throws ServerArchipelException {
		return this.pdRouteControl.getBusinessUnitIDForRouteControl(routeID, customerID, ABSUtil.fromLongToDate(drivingDate));
	}

	public BusinessUnit getInvoiceBusinessUnitForRoute(long routeID) throws ServerArchipelException {
		return this.pdRoute.getInvoiceBusinessUnitForRoute(routeID);
	}

	/**
	 * One ScanProcedures instance, initialized once, is reused for every route control in the
	 * list; all relinks share the committed transaction.
	 */
	@AbsTransactional(doCommit = true)
	public void relinkOutStandingDelScansForAllRoutes(ArrayList routeControls) throws ServerArchipelException {
		Iterator it = routeControls.iterator();
		ScanProcedures scan = Main.getBean(ScanProcedures.class);
		scan.initialize(null);
		while (it.hasNext()) {
			RouteControl rc = (RouteControl) it.next();
			scan.relinkOutStandingDelScans(rc);
		}
	}

	/**
	 * Unlike most writers here this method has no doCommit annotation; it commits explicitly and
	 * only when testRun is false, so a test run leaves its changes uncommitted.
	 */
	public void exportToExternalRouteOptimization(CallbackObject pl, long lDrivingDate, int minRouteNumber, int maxRouteNumber, boolean allRoutes,
			boolean testRun) throws ServerArchipelException {
		java.sql.Date drivingDate = ABSUtil.fromLongToDate(lDrivingDate);
		Main.getBean(ExternalRouteOptimizingProcedures.class).doExport(pl, drivingDate, minRouteNumber, maxRouteNumber, allRoutes);
		// testRun is not passed to doExport; it only decides whether the export's changes are
		// committed.
		if (!testRun) {
			Transaction.commit();
		}
	}

	/**
	 * testRun is passed to the import and also suppresses the commit, so a test run leaves route
	 * stops unchanged.
	 */
	public void importRouteStopChangesFromExternalRouteOptimization(CallbackObject pl, boolean testRun) throws ServerArchipelException {
		Main.getBean(ExternalRouteOptimizingProcedures.class).doImportRouteStopChanges(pl, testRun);
		if (!testRun) {
			Transaction.commit();
		}
	}

	/**
	 * Each matching standard delivery line adds its amounts into the same table, which is passed
	 * back in and returned each time, so totals accumulate across lines. With no matching lines an
	 * empty table is returned.
	 */
	public Hashtable getDeliveredAmountsPerWeek(long customerID, long deptID, String prodCode, String sizeCode, long distribPointID, int year)
			throws ServerArchipelException {
		DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
		ArrayList listSDL = this.pdStandardDeliveryLine.getStandardDeliveriesLines(customerID, deptID, prodCode, sizeCode, distribPointID);
		Hashtable weekAmounts = new Hashtable();
		// Controleren of Standard deliveries (lines)
		// bestaan voor de ingevulde selectiecriteria
		if (listSDL != null && listSDL.size() > 0) {
			Iterator itList = listSDL.iterator();
			while (itList.hasNext()) {
				StandardDeliveryLine sdl = (StandardDeliveryLine) itList.next();
				weekAmounts = deliverySchemesProcedures.getDeliveredAmountsPerWeek(year, sdl, true, customerID, true, weekAmounts);
			}
			return weekAmounts;
		}
		return weekAmounts;

	}

	/**
	 * This overload carries no doCommit annotation, unlike the list and address overloads below.
	 */
	public void printASCIIContainerStickerLST(long packingNoteID, int noOfColli) throws ServerArchipelException {
		PrintASCIIContainerStickerLST pLst = (PrintASCIIContainerStickerLST) Main.getBean(PrintASCIIContainerStickerLST.class);
		pLst.printStickers(packingNoteID, noOfColli);
	}

	@AbsTransactional(doCommit = true)
	public void printASCIIContainerStickerLST(ArrayList packingNoteIDs, int noOfColli) throws ServerArchipelException {
		PrintASCIIContainerStickerLST pLst = (PrintASCIIContainerStickerLST) Main.getBean(PrintASCIIContainerStickerLST.class);
		pLst.printStickers(packingNoteIDs, noOfColli);
	}

	@AbsTransactional(doCommit = true)
	public void printASCIIContainerStickerLST(String regionCode, int routeNumber, int stopNumber, String customerName, String customerExtraName1,
			long customerNumber, String customerStreet, String customerStreet2, String customerCity, long departmentNumber, int noOfColli,
			long pnlID) throws ServerArchipelException {
		PrintASCIIContainerStickerLST pLst = (PrintASCIIContainerStickerLST) Main.getBean(PrintASCIIContainerStickerLST.class);
		pLst.printStickers(regionCode, routeNumber, stopNumber, customerName, customerExtraName1, customerNumber, customerStreet, customerStreet2,
				customerCity, departmentNumber, noOfColli, pnlID);
	}

	public boolean hasLinesWithPutup(long packingNotesID) throws ServerArchipelException {
		return this.pdPackingNote.hasLinesWithPutup(packingNotesID);
	}

	@AbsTransactional(doCommit = true)
	public void automaticReplacementUnitex(ArrayList rcList) throws ServerArchipelException {
		this.pdPackingNote.automaticReplacementUnitex(rcList);
	}

	public ArrayList getDeliverySchemesForRouteStop(long routeStopID) throws ServerArchipelException {
		return this.pdDeliveryScheme.getDeliverySchemesPerRouteStop(routeStopID);
	}

	public PlantStruct exchangeCartAssistTestConnection(String plantCode, String version) throws ServerArchipelException {
		return Main.getBean(LinenAssistantPDA.class).exchangeCartAssistTestConnection(plantCode, version);
	}

	public ContainerStruct getContainerStockInfo(String plantCode, String containerIDCode, int countDayID, String version)
			throws ServerArchipelException {
		return Main.getBean(LinenAssistantPDA.class).getContainerStockInfo(plantCode, containerIDCode, countDayID, version);
	}

	/**
	 * The counts are processed inside a nested web-service session built from the caller's session
	 * and workstation code; the finally block ends that nested session even if processing throws.
	 */
	public ContainerStruct processContainerCounts(InputProcessContainer processContainer) throws ServerArchipelException {
		Session webServiceSession = WebServiceProcess.createWebServiceSession(getSession(), getSession().getWorkstation().getCode());
		try {
			AppServer.startNestedSession(webServiceSession);
			return Main.getBean(LinenAssistantPDA.class).processContainerCounts(processContainer);
		} finally {
			AppServer.endNestedSession();
		}
	}

	public boolean packingNoteHasDeliverableLine(long packingNoteID) throws ServerArchipelException {
		return this.pdPackingNote.packingNoteHasDeliverableLine(packingNoteID);
	}

	public boolean hasAnyLinesNotBulk(long packingNotesID) throws ServerArchipelException {
		return this.pdPackingNote.hasAnyLinesNotBulk(packingNotesID);
	}

	public boolean hasMoreBU() throws ServerArchipelException {
		return this.pdContainer.hasMoreBU();
	}

	/**
	 * Each entry may be either a StopVO or a Stop; anything else fails the cast and lands in the
	 * general catch, so the remaining stops are not processed.
	 */
	@AbsTransactional(doCommit = true)
	public void deleteNotVisitedStops(CallbackObject pl, ArrayList notVisitedStops) throws ServerArchipelException {
		// Cancelling ends the loop quietly and keeps the stops already handled; any other
		// exception is shown on the progress listener and passed to the server handler instead of
		// propagating to the caller.
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			proxyPL.setNoOfUnitsBar(notVisitedStops.size());
			Iterator it = notVisitedStops.iterator();
			while (it.hasNext()) {
				StopVO stopVO = null;
				Stop stop = null;
				Object obj = it.next();
				if (obj instanceof StopVO) {
					stopVO = (StopVO) obj;
				} else {
					stop = (Stop) obj;
				}
				// Every field is read from whichever of stopVO or stop is non-null, so exactly one
				// of them is set for each entry.
				proxyPL.setMessage((stopVO != null ? stopVO.getStopNo() : stop.getStopNumber()) + "\t\t" + (stopVO != null ? stopVO.getCustomerNo() : stop.getCustomer().getNumber()) + " " + (stopVO != null ? stopVO.getCustomerName() : stop.getCustomer().getName()));
				//unlink the delivery notes from the stop
				this.pdPackingNote.unlinkPNFromStop((stopVO != null ? stopVO.getID() : stop.getID()));
				// unlink cancelled workorders from the stop
				this.pdWorkOrder.unlinkCancelledWOFromStop((stopVO != null ? stopVO.getID() : stop.getID()));
				// unlink soil tickets from the stop
				this.pdStop.unlinkFromStop((stopVO != null ? stopVO.getID() : stop.getID()), "SOILTICKET");
				// unlink proof of visit history from the stop
				this.pdStop.unlinkFromStop((stopVO != null ? stopVO.getID() : stop.getID()), "PROOFOFVISITHISTORY");
				// unlink contacts from the stop
				this.pdStop.unlinkFromStop((stopVO != null ? stopVO.getID() : stop.getID()), "CONTACT");
				//delete the stop
				this.pdStop.remove((stopVO != null ? stopVO.getID() : stop.getID()));
				// The bar advances only after the stop is removed, so a stop that throws is not
				// counted as done.
				proxyPL.incrementBar();
			}
		} catch (ProcessCancelledException e) {
			// normal cancelling of the operation
		} catch (Exception ex) {
			proxyPL.setErrorMessage(ex.getMessage());
			ExceptionHandlerServer.handle(ex, "");
		} finally {
			// endProcess runs on success, cancel and error alike, so the client's progress dialog
			// is always closed.
			proxyPL.endProcess(this.getSession());
		}
	}

	@AbsTransactional(doCommit = true)
	public void linkOrdersToRouteStatusControl(CallbackObject pl, ArrayList routeStatusControlIDs, String dialogCode)
			throws ServerArchipelException {
		Main.getBean(LinkOrdersToRouteStatusControlProcess.class).startProcess(pl, routeStatusControlIDs, dialogCode);

	}

	public ArrayList getAllContainersPerStopForGrid(long distributionPointID) throws ServerArchipelException {
		return this.pdContainersPerStop.getAllContainersPerStopForGrid(distributionPointID);
	}

	/**
	 * Both trailing flags are always passed as true.
	 */
	public ArrayList getAllDeliveryVariations(SelectionCriteria sc, boolean bIntcalculateAvgQty) throws ServerArchipelException {
		return this.pdDeliveryVariations.getCollection(sc, bIntcalculateAvgQty, true, true);
	}

	/**
	 * The two false flags are passed unchanged to the generator's addToDeliveryNote.
	 */
	@AbsTransactional(doCommit = true)
	public ArrayList addToDeliveryNote(PackingNote pn, ArrayList delVarID) throws ServerArchipelException {
		return Main.getBean(PackingNoteGenerator.class).addToDeliveryNote(pn, delVarID, false, false);
	}

	public ArrayList getAllRoutesForCustomerAndDrivingDate(long customerID, long drivingDate, boolean checkOnlyWeek) throws ServerArchipelException {
		java.sql.Date date = ABSUtil.fromLongToDate(drivingDate);
		return this.pdRoute.getAllRoutesForCustomerAndDrivingDate(customerID, date, checkOnlyWeek);
	}

	/**
	 * Every ContainersPerStop in the list is created within one committed transaction; an element
	 * of another type fails the cast.
	 */
	@AbsTransactional(doCommit = true)
	public void addAllContainersPerStop(ArrayList ar) throws ServerArchipelException {
		Iterator it = ar.iterator();
		while (it.hasNext()) {
			ContainersPerStop cps = (ContainersPerStop) it.next();
			this.pdContainersPerStop.create(cps);
		}
	}

	public ArrayList getAllScansByRoute(SelectionCriteria sc) throws ServerArchipelException {
		return this.pdRoute.getAllScansByRoute(sc);
	}

	public RouteStop getRouteStopForCustRouteDelPoint(long customerID, long routeID, long delpID, boolean active) throws ServerArchipelException {
		return this.pdRouteStop.getRouteStopForCustRouteDelPoint(customerID, routeID, delpID, active);
	}

	/**
	 * Defaults active to false.
	 */
	public ArrayList getStopNumberAndRouteForDelDateCustDelPoint(long deliveryDate, long customerID, long delpID) throws ServerArchipelException {
		return getStopNumberAndRouteForDelDateCustDelPoint(deliveryDate, customerID, delpID, false);
	}

	public ArrayList getStopNumberAndRouteForDelDateCustDelPoint(long deliveryDate, long customerID, long delpID, boolean active)
			throws ServerArchipelException {
		return this.pdStop.getStopNumberAndRouteForDelDateCustDelPoint(ABSUtil.fromLongToDate(deliveryDate), customerID, delpID, active);
	}

	@AbsTransactional(doCommit = true)
	public void exportPDS(CallbackObject pl, ArrayList routeControlList) throws ServerArchipelException {
		// The procedure must be initialized before export is called.
		ExportPDSProcedure exportPDSProcedure = Main.getBean(ExportPDSProcedure.class);
		exportPDSProcedure.initialize();
		exportPDSProcedure.export(pl, routeControlList);

	}

	public int getNoOfTransportArticlesForPrintingStickers(long distributionPointID) throws ServerArchipelException {
		return this.pdStandardDelivery.getNoOfTransportArticlesForPrintingStickers(distributionPointID);
	}

	public ArrayList getPackingNotesForPrintingPackers(ArrayList packingNotes) throws ServerArchipelException {
		return this.pdPackingNote.getPackingNotesForPrintingPackers(packingNotes);
	}

	public ArrayList<RouteControl> getAllRouteControlsForSpecialOrders(SelectionCriteria sc, long cust_id, long route_id)
			throws ServerArchipelException {
		return this.pdRouteControl.getAllRouteControlsForSpecialOrders(sc, cust_id, route_id);
	}

	public VStockRoomPerRoute getRouteFromVStockRoomPerRoute(long routeID, long deliveryDate) throws ServerArchipelException {
		java.sql.Date date = ABSUtil.fromLongToDate(deliveryDate);
		return this.pdRouteControl.getRouteFromVStockRoomPerRoute(routeID, date);
	}

	public ArrayList getDeliveryNotesPerRouteControl(long routeControlID, boolean sortAsc) throws ServerArchipelException {
		return this.pdPackingNote.getDeliveryNotesPerRouteControl(routeControlID, sortAsc);
	}

	@AbsTransactional(doCommit = true)
	public void updateRouteControlDeliveryNotesPrinted(long routeControlID, boolean delNotesPrinted) throws ServerArchipelException {
		this.pdRouteControl.updateColumn("ROUTECONTROL", "DELIVERYNOTESPRINTED", routeControlID, delNotesPrinted ? "Y" : "N", 1);
	}

	public int getStandardDeliveryProductAmountSum(long customer_id, long department_id, long route_id, long product_id, long date)
			throws ServerArchipelException {
		return this.pdStandardDelivery.getStandardDelProductAmountSum(customer_id, department_id, route_id, product_id, ABSUtil.fromLongToDate(date));
	}

	public int getAllCleanCountSumForMakeDeliveryNote(long date, long department_id) throws ServerArchipelException {
		return this.pdCleanCountDelivery.getAllCleanCountSumForMakeDeliveryNote(ABSUtil.fromLongToDate(date), department_id);
	}

	public boolean existsCleanCountAndDeliveryNoteForDeliveryVar(long date, long distribution_id) throws ServerArchipelException {
		return this.pdCleanCountDelivery.existsCleanCountAndDeliveryNoteForDeliveryVar(ABSUtil.fromLongToDate(date), distribution_id);
	}

	/**
	 * Passes false as the second argument to the dynamic collection query.
	 */
	public ArrayList getDetailsAllPackingAndDeliveryNotes(SelectionCriteria sc) throws ServerArchipelException {
		return this.pdPackingNote.dynamicGetCollection(sc, false);
	}

	public List<RouteControl> getImportedRouteControls(SelectionCriteria sc) throws ServerArchipelException {
		return this.pdRouteControl.getImportedRouteControls(sc);
	}

	public RouteControl getImportedRouteControlInfo(long routecontrol_id) throws ServerArchipelException {
		return this.pdRouteControl.getImportedRouteControlInfo(routecontrol_id);
	}

	@AbsTransactional(doCommit = true)
	public void cancelRouteAssistantTransactions(ArrayList ratIDs) throws ServerArchipelException {
		this.pdRouteAssistantTransaction.cancelRouteAssistantTransactions(ratIDs);
	}

	@AbsTransactional(doCommit = true)
	public void changeStatusOfRouteAssistantTransaction(long routeAssistantTrans_id, int newRatStatus) throws ServerArchipelException {
		this.pdRouteAssistantTransaction.changeStatusOfRouteAssistantTransaction(routeAssistantTrans_id, newRatStatus);
	}

	public int getQuantity(long packingNoteLineID) throws ServerArchipelException {
		return this.pdPackingNoteLineDetails.getQuantity(packingNoteLineID);
	}

	public ArrayList getDeliverySchemesThroughPLPDP(long distribPointID, long prodID, long sizeID, long fmID) throws ServerArchipelException {
		return this.pdDeliveryScheme.getDeliverySchemesThroughPLPDP(distribPointID, prodID, sizeID, fmID);
	}

	public boolean existsSortBatchDefinitions() throws ServerArchipelException {
		return this.pdSortBatchDefinition.existsSortBatchDefinitions();
	}

	public int getDelayedEvenExchangeFromPLCP(long customerID, long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException {
		return this.pdProductListPerCustomer.getDelayedEvenExchangeFromPLCP(customerID, productID, sizeDefinitionID, finishingMethodID);
	}

	public boolean isWashPriceType(long plpcID, int priceType, long productID, long sizeID, long finishingMethodID)
			throws ServerArchipelException {
		return this.pdCustomerWashPrice.isWashPriceType(plpcID, priceType, productID, sizeID, finishingMethodID);
	}

	/**
	 * The exporter is initialized with the notes and progress callback before the export starts.
	 */
	public void exportDeliveryNotesToCSV(CallbackObject co, List<Long> notes) throws ServerArchipelException {
		ExportDeliveryNoteToCSV exporter = Main.getBean(ExportDeliveryNoteToCSV.class);
		exporter.initialize(notes, co);
		exporter.startExport();
	}

	@AbsTransactional(doCommit = true)
	public void exportLCTTransactions(long packingNoteID) throws ServerArchipelException {
		ExportLCTTransactions exporter = Main.getBean(ExportLCTTransactions.class);
		exporter.setPackingNoteIDToExport(packingNoteID);
		exporter.export();
	}

}
