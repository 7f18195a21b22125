package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.customer.FreeOfChargeAdjustment;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDFreeOfChargeAdjustment;
import obvatia.dal.delivery.IPDContainerScan;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteBox;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDWeighingTicket;
import obvatia.dal.delivery.WeighingTicketPDHelper;
import obvatia.dal.ors.IPDCleanroomBatch;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.dto.DTOCode;
import obvatia.dto.customer.DTOCustomerInfo;
import obvatia.dto.delivery.DTOTSRouteInfo;
import obvatia.dto.stackcheck.DTOPackingNoteStackCheck;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Manager facade for delivery: most methods delegate to DAL takers, and transactional work is
 * handed to generator or processing beans.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {
	/** DAL takers */
	private transient IPDPackingNote pdPackingNote;
	/** The pd packing note line. */
	private transient IPDPackingNoteLine pdPackingNoteLine;
	/** The pd delivery variations. */
	private transient IPDDeliveryVariations pdDeliveryVariations;
	/**
	 * DAL taker for delivery schemes.
	 */
	private transient IPDDeliveryScheme pdDeliveryScheme;
	/** The pd weighing ticket. */
	private transient IPDWeighingTicket pdWeighingTicket;
	/** The pd customer. */
	private transient IPDCustomer pdCustomer;
	/**
	 * DAL takers for routes, route stops and route control.
	 */
	private transient IPDRoute pdRoute;
	private transient IPDRouteStop pdRouteStop;
	private transient IPDRouteControl pdRouteControl;
	/**
	 * DAL taker for container scans.
	 */
	private transient IPDContainerScan pdContainerScan;
	/** The pd unique item route. */
	private transient IPDUniqueItemRoute pdUniqueItemRoute;
	/**
	 * DAL takers for packing note boxes, free-of-charge adjustments and cleanroom batches.
	 */
	private transient IPDPackingNoteBox pdPackingNoteBox;
	private transient IPDFreeOfChargeAdjustment pdFreeOfChargeAdjustment;
	private transient IPDCleanroomBatch pdCleanroomBatch;

	/**
	 * Returns the route control's PDA export status for the stop as an int code from the DAL
	 * layer.
	 */
	public int getRouteControlExportedToPDAStatus(long stopID) throws ServerArchipelException {
		return pdRouteControl.getRouteControlExportedToPDAStatus(stopID);
	}

	public boolean existsPackingNoteBox(long packingNoteID) throws ServerArchipelException {
		return pdPackingNoteBox.existsPackingNoteBox(packingNoteID);
	}

	/**
	 * Date parameters across this class arrive as long values. ABSUtil converts them to
	 * java.sql.Date before they reach the DAL layer.
	 */
	public PackingNote existsPackingnoteForPLPC(long customerID, long deliveryDate, long productID, long sizeID, long fmID) throws ServerArchipelException {
		Date delDate = ABSUtil.fromLongToDate(deliveryDate);
		return pdPackingNote.existsPackingnoteForPLPC(customerID, delDate, productID, sizeID, fmID);
	}

	public ArrayList getWeighingTickets(SelectionCriteria sc) throws ServerArchipelException {
		return pdWeighingTicket.dynamicGetCollection(sc);
	}

	/**
	 * Commits on return, so the cancellation is persisted even when the caller runs no transaction
	 * of its own.
	 */
	@AbsTransactional(doCommit = true)
	public void cancelWeighingTickets(long[] weighingTickets) throws ServerArchipelException {
		pdWeighingTicket.cancelWeighingTickets(weighingTickets);
	}

	public boolean doPackingNotesHaveDeliveryVariations(List<Long> pnIDs) throws ServerArchipelException {
		return pdDeliveryVariations.doPackingNotesHaveDeliveryVariations(pnIDs);
	}

	public WeighingTicket getWeighingTicketExtraInfo(long wtID) throws ServerArchipelException {
		return deliveryService.getWeighingTicketExtraInfo(wtID);
	}

	/**
	 * Looks up return route info for the plant, last-in date and distribution point.
	 */
	public UniqueItemRoute getReturnRouteInfoForPickUpDateAndDistributionPoint(long plantID, long lastInDateLong, long distributionPointID) throws ServerArchipelException {
		Date lastInDate = ABSUtil.fromLongToDate(lastInDateLong);
		return pdUniqueItemRoute.getReturnRouteInfoForPickUpDateAndDistributionPoint(plantID, lastInDate, distributionPointID);
	}

	/**
	 * The end date bounds the search for weighing tickets that are not yet invoiced, per invoice
	 * method.
	 */
	public boolean existsNotInvoicedWeighingTicket(long customerId, long wcId, long endDateLong, int invoiceMethod) throws ServerArchipelException {
		Date endDate = ABSUtil.fromLongToDate(endDateLong);
		return pdWeighingTicket.existsNotInvoicedWeighingTicket(customerId, wcId, endDate, invoiceMethod);
	}

	/**
	 * Same check as for weighing tickets, applied to delivery notes.
	 */
	public boolean existsNotInvoicedDeliveryNote(long customerId, long wcId, long endDateLong, int invoiceMethod) throws ServerArchipelException {
		Date endDate = ABSUtil.fromLongToDate(endDateLong);
		return pdPackingNote.existsNotInvoicedDeliveryNote(customerId, wcId, endDate, invoiceMethod);
	}

	public void checkForNegativeCircInventory(boolean isAllowDNLinesWithoutRQA, PackingNote pn) throws ServerArchipelException {
		// A null or empty line list skips the check entirely. Each line is then checked against
		// the note's delivery date and distribution point, so the distribution point must be set
		// when lines exist.
		if (pn.getAllPackingNoteLines() != null && pn.getAllPackingNoteLines().size() > 0) {
			for (PackingNoteLine pnl : pn.getAllPackingNoteLines()) {
				deliveryService.checkForNegativeCircInventory(pn.getDeliveryDate(), isAllowDNLinesWithoutRQA, pnl, pnl.getProductListPerCustomer(), pn.getDistributionPoint().getID());
			}
		}
	}

	public ArrayList getActiveDeliverySchemesForRouteStop(long routeStopID) throws ServerArchipelException {
		return pdDeliveryScheme.getActiveDeliverySchemesForRouteStop(routeStopID);
	}

	public int getTotalDelivered(long plpdID, long dipID, long productID, long sizeDefintionID, long finishingMethodID) throws ServerArchipelException {

		// The counting window ends at the current date. It starts at the most recent
		// free-of-charge adjustment for the product-list entry. With no adjustment, the start date
		// is null and is passed on as such to the line query.
		Date currentDate = new Date(System.currentTimeMillis());
		FreeOfChargeAdjustment foca = pdFreeOfChargeAdjustment.getMostRecentFOCA(currentDate, plpdID);
		Date startDate = foca == null ? null : foca.getAdjustmentDate();
		// Only packing note lines in the "PN" status "30" are counted as delivered. Its ID is
		// looked up on every call.
		long statusID = deliveryService.getStatus("PN", "30").getID();
		return pdPackingNoteLine.getTotalDelivered(dipID, productID, sizeDefintionID, finishingMethodID, startDate, currentDate, statusID);
	}

	public String getOpenCRBforPN(long pnID) throws ServerArchipelException {
		return pdCleanroomBatch.getOpenCRBforPN(pnID);
	}

	public ArrayList getAllWeighingTicketsSearchFieldTable(SelectionCriteria sc, ArrayList possibleStatusCodes, ArrayList possibleOrigins) throws ServerArchipelException {
		// Rows are built in the session's current language, so the same criteria can give
		// differently labelled rows per user.
		WeighingTicketPDHelper tableRowHelper = new WeighingTicketPDHelper(getSession().getCurrentLanguage());
		return tableRowHelper.dynamicGetCollectionForSearchField(sc, possibleStatusCodes, possibleOrigins);
	}

	/**
	 * Delegates with a null first argument. The restore runs in its own committed transaction.
	 */
	@AbsTransactional(doCommit = true)
	public void restoreDeliveryVariationsForCancelledPackingNote(PackingNote packingNote) throws ServerArchipelException {
		DeliveryNoteProcessing deliveryNoteProcessing = Main.getBean(DeliveryNoteProcessing.class);
		deliveryNoteProcessing.restoreDeliveryVariationsForCancelledPackingNote(null, packingNote);
	}

	/**
	 * Returns the first unique sort sequence on the route for the given sequence usage.
	 */
	public short getFirstUniqueSequence(long routeID, int ssDeliverySortSequenceUsage) throws ServerArchipelException {
		return pdRouteStop.getFirstUniqueSequence(routeID, ssDeliverySortSequenceUsage);
	}

	public List<DTOCode> getRouteCodeMasterList() throws ServerArchipelException {
		return pdRoute.getRouteCodeMasterList();
	}

	public ArrayList<RouteStop> getRouteStopsForRouteControlCreation(long routeID) throws ServerArchipelException {
		return pdRouteStop.getRouteStopsForRouteControlCreation(routeID);
	}

	public boolean existOutstandingLines(long packingNoteID) throws ServerArchipelException {
		return pdPackingNoteLine.existOutstandingLines(packingNoteID);
	}

	public List<String> getPnReferencesForCN(long customerID, long deliveryDate, int printCNAction) throws ServerArchipelException {
		return deliveryService.getPnReferencesForCN(customerID, deliveryDate, printCNAction);
	}

	public String getCNExternalOrderNumber(long consignmentNoteNumber) throws ServerArchipelException {
		// The consignment note number is the single key, and the external order number is fetched
		// as a String.
		return HelperService.getObjectByCode("CONSIGNMENTNOTE", "EXTERNALORDERNUMBER", 1, new String[] { "CONSIGNMENTNOTENUMBER" }, new Object[] { Long.valueOf(consignmentNoteNumber) }, String.class); //$NON-NLS-1$
	}

	public List<DTOPackingNoteStackCheck> getPackingNotesForStackCheck(String searchName, long customerId, long productID, long selectedSizeId) throws ServerArchipelException {
		return pdPackingNote.getPackingNotesForStackCheck(searchName, customerId, productID, selectedSizeId);
	}

	public List<DTOTSRouteInfo> getRoutesForSelection(long date, boolean pendingNotes) throws ServerArchipelException {
		return pdRoute.getRoutesForSelection(ABSUtil.fromLongToDate(date), pendingNotes);
	}

	public List<PackingNote> getPackingNoteListForOverview(SelectionCriteria sc) throws ServerArchipelException {
		return pdPackingNote.getPackingNoteListForOverview(sc);
	}

	/**
	 * Generation from inscan commits on return. The production date arrives as epoch millis and is
	 * converted before the call.
	 */
	@AbsTransactional(doCommit = true)
	public void generatePackingNotesFromInscan(CallbackObject pl, long customerID, long noOfContainers, long lproductionDate) throws ServerArchipelException {
		Date productionDate = ABSUtil.fromLongToDate(lproductionDate);
		PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
		packingNoteGenerator.generatePackingNotesFromInscan(pl, customerID, noOfContainers, productionDate);
	}

	public List<DTOCustomerInfo> getCustomerListForGeneratePNAtInscan() throws ServerArchipelException {
		return pdCustomer.getCustomerListForGeneratePNAtInscan();
	}

	/**
	 * Delegates to the inscanned-container count for the business unit and customer.
	 */
	public long getNrOfScannedContainersByCustomer(long buId, long customerId) throws ServerArchipelException {
		return pdContainerScan.getNrOfInscannedContainersByCustomer(buId, customerId);
	}

	/**
	 * Commits on return. The delivery date is passed as epoch millis and converted to a SQL date
	 * here.
	 */
	@AbsTransactional(doCommit = true)
	public void processDeliveryNotePackingNoteOverview(long packingNoteID, long deliveryDate, long noOfContainers, long employeeID) throws ServerArchipelException {
		DeliveryNoteProcessing deliveryNoteProcessing = Main.getBean(DeliveryNoteProcessing.class);
		deliveryNoteProcessing.processDeliveryNotePackingNoteOverview(packingNoteID, ABSUtil.fromLongToDate(deliveryDate), noOfContainers, employeeID);
	}

	/**
	 * Batch mode with commit: the whole generation run and the colli update below commit together
	 * when the method returns.
	 */
	@AbsTransactional(batchMode = true, doCommit = true)
	public ArrayList<PackingNote> generatePackingNotesWithNrOfContainers(CallbackObject pl, long businessUnitID, ArrayList distributionPoints, long ldeliveryDate, long lproductionDate, long lpackDeadlineDate, boolean isCalledFromDeliveryVarForm, String dialogCode, int deliveriesType, String reference, String pnRemark, String dnRemark, boolean generatePrePackingNotes, boolean isSplitByReference, long nrOfContainers)
			throws ServerArchipelException {
		Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
		Date productionDate = ABSUtil.fromLongToDate(lproductionDate);
		Time packDeadlineDate = ABSUtil.fromLongToTime(lpackDeadlineDate);
		PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
		// The pre-packing flag is set on the bean before generation because generatePackingNotes
		// has no parameter for it. The bean is fetched from the context on every call rather than
		// injected.
		packingNoteGenerator.setGeneratePrePackingNotes(generatePrePackingNotes);
		// The literals pass false, -1 and false for generator options this entry point does not
		// expose.
		ArrayList<PackingNote> packingNoteList = packingNoteGenerator.generatePackingNotes(pl, businessUnitID, distributionPoints, deliveryDate, productionDate, packDeadlineDate, isCalledFromDeliveryVarForm, dialogCode, false, deliveriesType, reference, -1, pnRemark, dnRemark, false, isSplitByReference);
		if (!packingNoteList.isEmpty()) {
			// Only the first generated packing note gets the container count, and it is persisted
			// straight away. When the generator returns several notes, the rest keep whatever
			// colli count it gave them. An empty result stores nothing and is returned unchanged.
			PackingNote pn = packingNoteList.get(0);
			pn.setNumberOfColli(nrOfContainers);
			pdPackingNote.storeNumberOfColli(pn);
		}
		return packingNoteList;
	}
}
