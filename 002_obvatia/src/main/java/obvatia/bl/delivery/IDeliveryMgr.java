/*
 * Declares the remote operations of the delivery manager for packing and delivery notes, delivery
 * variations, routes and route stops, weighing tickets, containers, bag tags, consignment notes
 * and exchange carts. It extends IGenericManager and holds no state of its own, and every method
 * declares the checked ServerArchipelException, so each call site must handle it. Identifiers and
 * dates travel as long values. Many batch operations take a CallbackObject as their first
 * argument, and many older methods use raw ArrayList types, so the element types of those lists
 * are fixed only by the implementation.
 */
package obvatia.bl.delivery;

import obvatia.bl.IGenericManager;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.applicationaccess.WorkstationPLCConfig;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlsArray;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.garment.GarmentBatchCustDep;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.VStockRoomPerRoute;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.SortingColor;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.scan.BagTagScanInfo;
import obvatia.bl.scan.BatchJobContent;
import obvatia.bl.scan.CGPSortBox;
import obvatia.bl.scan.MultiReadExchangeCartCleanReturn;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.bl.webservice.LinenAssist.ContainerStruct;
import obvatia.bl.webservice.LinenAssist.InputProcessContainer;
import obvatia.bl.webservice.LinenAssist.LinenAssistantDownload;
import obvatia.bl.webservice.LinenAssist.LinenAssistantDownloadReturnParam;
import obvatia.bl.webservice.LinenAssist.PlantStruct;
import obvatia.bl.webservice.LinenAssist.Upload;
import obvatia.bl.webservice.LinenAssist.UploadInfoParam;
import obvatia.callback.CallbackObject;
import obvatia.dto.DTOCode;
import obvatia.dto.DTODouble;
import obvatia.dto.DTONumber;
import obvatia.dto.customer.DTOCustomerInfo;
import obvatia.dto.delivery.DTOCustomerPerExchangeCarts;
import obvatia.dto.delivery.DTOLinenSmoothenerQuantities;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.dto.delivery.DTOTSRouteInfo;
import obvatia.dto.stackcheck.DTOPackingNoteStackCheck;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * Remote interface of the delivery manager: packing notes and their lines, delivery variations,
 * routes and stops, weighing tickets, containers, bag tags, exchange carts and the other
 * delivery data.
 */
public interface IDeliveryMgr extends IGenericManager {

	/**
	 * Takes a type and a code string and returns the generic PersistentObject, so the caller must
	 * cast the result to the concrete class it expects for that type.
	 */
	public PersistentObject getStatus(String type, String code) throws ServerArchipelException;

	/**
	 * Returns a PersistentObject rather than the PackingNote that getPackingNote returns. It takes
	 * a second note ID, lPrevPNIDForCacheRemoval, next to the one to load, and the same
	 * fillInvoiceHeader and loadMaxCutoffDate flags as getPackingNote.
	 */
	public PersistentObject getPNWithCacheAndRemovePrevPNFromCache(long lPackingNoteID, long lPrevPNIDForCacheRemoval, boolean fillInvoiceHeader, boolean loadMaxCutoffDate) throws ServerArchipelException;

	/**
	 * The three boolean flags are independent, so any combination of invoice header filling,
	 * maximum cutoff date loading and caching for scanning can be requested in one call.
	 */
	public PackingNote getPackingNote(long lPackingNoteID, boolean fillInvoiceHeader, boolean loadMaxCutoffDate, boolean cachePNForScanning) throws ServerArchipelException;

	/**
	 * Keyed by a client location ID, not by a packing note ID, so passing a note ID here compiles
	 * but selects by the wrong key.
	 */
	public PackingNote getLastPackingNote(long lClientLocationID) throws ServerArchipelException;

	/**
	 * With returnPO this overload hands back a PersistentObject; the overload below takes the same
	 * note but returns a bare long.
	 */
	public PersistentObject addPackingNote(PersistentObject packingNote, boolean returnPO) throws ServerArchipelException;

	public long addPackingNote(PersistentObject packingNote) throws ServerArchipelException;

	/**
	 * All five arguments are long, in the order route, delivery date, customer, plant, delivery
	 * point, so swapping two of them still compiles and only shows as wrong data at run time.
	 */
	public Stop calculateStopForCDN(long lRouteID, long lDeliveryDate, long lCustID, long lPlantID, long lDeliveryPointID) throws ServerArchipelException;

	/**
	 * Takes a PackingNote and returns a PackingNote; the customer and delivery date are passed
	 * separately as longs next to the note.
	 */
	public PackingNote updateStopAndRouteControl(PackingNote pn, long CustomerID, long lDeliveryDate) throws ServerArchipelException;

	/**
	 * The updateRouteControl flag makes route control updating part of this call or leaves it out;
	 * the note itself is passed as a generic PersistentObject.
	 */
	public long updatePackingNote(PersistentObject packingNote, boolean updateRouteControl) throws ServerArchipelException;

	/**
	 * Every selection dimension comes as a min/max pair (depot, route, customer, department,
	 * distribution point, note number, packing department). selectionOn picks the mode, three
	 * booleans pick the kinds of notes, restoreDV is a further flag, and the business unit ID
	 * comes last. Because long pairs follow each other, a misplaced argument is not caught by the
	 * compiler.
	 */
	public void cancelPackingNotes(CallbackObject progress, int selectionOn, long ldeliveryDate, long lmaxDeliveryDate, String minDepotCode, String maxDepotCode, long minRouteNo, long maxRouteNo, long minCustomerNo, long maxCustomerNo, long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo, long minNoteNo, long maxNoteNo, String minPackDepCode, String maxPackDepCode, boolean bStandardPN, boolean bCleanReturnNotes, boolean bDeliveryNotesInPrg, boolean restoreDV, long businessunitID) throws ServerArchipelException;

	/**
	 * Uses the same range parameters as the range overload of cancelPackingNotes, but swaps the
	 * note-kind flags for alsoReprintInProgress and mentionReprint; the result is a raw ArrayList
	 * whose element type the signature does not fix.
	 */
	public ArrayList reprintPackingNotes( CallbackObject progress, int selectionOn, long ldeliveryDate, long lmaxDeliveryDate, String minDepotCode, String maxDepotCode, long minRouteNo, long maxRouteNo, long minCustomerNo, long maxCustomerNo, long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo, long minNoteNo, long maxNoteNo, String minPackDepCode, String maxPackDepCode, boolean alsoReprintInProgress, boolean mentionReprint, long businessunitID) throws ServerArchipelException;

	/**
	 * Matches reprintPackingNotes parameter for parameter, except that it has no
	 * alsoReprintInProgress flag.
	 */
	public ArrayList reprintDeliveryNotes( CallbackObject progress, int selectionOn, long ldeliveryDate, long lmaxDeliveryDate, String minDepotCode, String maxDepotCode, long minRouteNo, long maxRouteNo, long minCustomerNo, long maxCustomerNo, long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo, long minNoteNo, long maxNoteNo, String minPackDepCode, String maxPackDepCode, boolean mentionReprint, long businessunitID) throws ServerArchipelException;

	/**
	 * Shares the processed, inProgress and cancelled flags and the delivery date with
	 * cleanUpDeliveryNotes and adds an int origin, so it can be called with the same selection
	 * before that clean-up; the answer is a boolean.
	 */
	public boolean checkBeforeCleanUpDeliveryNotes(int origin, boolean processed, boolean inProgress, boolean cancelled, long ldeliveryDate) throws ServerArchipelException;

	/**
	 * Besides the three status flags and the date, deleteBulk and deleteBin widen the clean-up to
	 * further note kinds; the method returns nothing, so a caller learns of failure only through
	 * the exception.
	 */
	public void cleanUpDeliveryNotes(CallbackObject progress, boolean processed, boolean inProgress, boolean cancelled, long ldeliveryDate, boolean deleteBulk, boolean deleteBin) throws ServerArchipelException;

	/**
	 * Returns a typed ArrayList<PackingNote>, while getDynamicCollectionForSearchField and
	 * getAllWeighingTicketsForSearchField take the same four parameters and return raw lists;
	 * possibleStatuses and possibleOrigins are raw ArrayLists in all three.
	 */
	public ArrayList<PackingNote> getAllPackingNotesForSearchField(CallbackObject pl, SelectionCriteria sc, ArrayList possibleStatuses, ArrayList possibleOrigins) throws ServerArchipelException;

	/**
	 * Returns a PersistentObject rather than a number, so the next number must be read from
	 * whatever object comes back; the plant department is the second key.
	 */
	public PersistentObject getNextNoteNumber(long noteNumber, long plantDepartmentID) throws ServerArchipelException;

	/**
	 * Two overloads: this one is keyed by batch, department and customer, the next by a single
	 * unique item ID; both return the date as a long.
	 */
	public long getPlannedDeliveryDate(long batchID, long departmentID, long customerID) throws ServerArchipelException;

	public long getPlannedDeliveryDate(long uniqueItemID) throws ServerArchipelException;

	public ArrayList getDynamicCollectionForSearchField(CallbackObject pl, SelectionCriteria sc, ArrayList possibleStatuses, ArrayList possibleOrigins) throws ServerArchipelException;

	public boolean hasPackingNoteLines(long idPackingNote) throws ServerArchipelException;

	/**
	 * Adding returns a long and takes a generic PersistentObject, updating takes the concrete
	 * PackingNoteLine, and deleting again takes a PersistentObject, so the three calls do not
	 * accept the same static type.
	 */
	public long addPackingNoteLine(PersistentObject obj) throws ServerArchipelException;

	public void updatePackingNoteLine(PackingNoteLine obj) throws ServerArchipelException;

	public void deletePackingNoteLine(PersistentObject obj) throws ServerArchipelException;

	/**
	 * Carries three business unit IDs (invoice, process, internal process) next to each other,
	 * plus a Timestamp ts alongside a long deliveryDate; the boolean flags fromContract,
	 * checkInvoiceBU and addRQA are positional, so their order must be kept exactly.
	 */
	public ArrayList addDeliveryNoteLinesForCounting(long packingNoteID, long customerID, long distributionPointID, int sequenceNumber, long invoiceBusinessUnitID, boolean fromContract, Timestamp ts, long deliveryDate, int origin, long processBusinessUnitID, long internalProcBusinessUnitID, boolean checkInvoiceBU, boolean addRQA, long correctionReasonCodeID) throws ServerArchipelException;

	/**
	 * Despite the has prefix the result is an int, not a boolean, so callers compare it with a
	 * number.
	 */
	public int hasPackingNoteLineUniqueItemsForDeliveryNote(long packingNoteLineID) throws ServerArchipelException;

	/**
	 * Besides the note ID and reference string it takes a caller-supplied List<String> named
	 * PNforConsignmentFound; the boolean result is separate from whatever that list holds after
	 * the call.
	 */
	public boolean existOtherPNNotCompleted(long packingNoteID, List<String> PNforConsignmentFound, String pnReferenceNumber) throws ServerArchipelException;

	/**
	 * Date comes first here, whereas getStandardDeliveryProductAmountSum takes the same customer,
	 * department, route and product IDs with the date last; both return an int sum.
	 */
	public int getAllDeliveryVariationsProductSum(long date, long customer_id, long department_id, long route_id, long product_id) throws ServerArchipelException;

	/**
	 * Takes the delivery variation as a concrete DeliveryVariations and the customer ID
	 * separately; checkLoan switches the loan-related step on or off, and a long comes back.
	 */
	public long addDeliveryVariationsAndUnrelatedLoan(DeliveryVariations obj, long customer_id, boolean checkLoan) throws ServerArchipelException;

	/**
	 * plpcToBeSkipped is an int, not an ID, and reasonCode is passed as a ReasonCode object;
	 * reference, fixedAmount and the business unit follow the same order as in
	 * copyDeliveryStandard.
	 */
	public ArrayList addZeroLines(CallbackObject progressBar, long distributionpoint_id, long ldate, String reference, boolean fixedAmount, long businessunit_id, long customer_id, boolean from_delivery_standard, boolean excludeTM3, int plpcToBeSkipped, ReasonCode reasonCode, boolean addRQA) throws ServerArchipelException;

	/**
	 * Shares the tail from ldate to addRQA with addZeroLines and adds customerID, sequence, day
	 * and multiplier, which are all int except the customer ID.
	 */
	public ArrayList copyDeliveryStandard(CallbackObject progress, long customerID, long distributionpoint_id, int sequence, int day, int multiplier, long ldate, String reference, boolean fixedAmount, long businessunit_id, boolean excludeTM3, int plpcToBeSkipped, ReasonCode reasonCode, boolean addRQA) throws ServerArchipelException;

	/**
	 * Unlike the neighbouring generators this one returns a typed ArrayList<DeliveryVariations>
	 * and takes no business unit ID.
	 */
	public ArrayList<DeliveryVariations> addAverageOrders(CallbackObject progress, long distributionPointID, long ldestinationDate, ReasonCode reasonCode, String reference, long customerID) throws ServerArchipelException;

	/**
	 * The ten origins are separate positional booleans origin1 to origin10, and status, quantity,
	 * type and action are plain ints, so a call must line up each flag by position; three more
	 * flags at the end restrict by business unit and rental.
	 */
	public void cleanUpDeliveryVariations(CallbackObject progress, long lfromDeliveryDate, long ltoDeliveryDate, long lfromCreationDate, long ltoCreationDate, long minCustomerNo, long maxCustomerNo, long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo, int status, int quantity, int type, boolean origin1, boolean origin2, boolean origin3, boolean origin4, boolean origin5, boolean origin6, boolean origin7, boolean origin8, boolean origin9, boolean origin10, int action, boolean onlyCurrentBUForDataHistory, boolean onlyCurrentBUForCustomer, boolean excludeRental) throws ServerArchipelException;

	/**
	 * Takes the note as a generic PersistentObject; processCustomerDeliveryNote takes the same
	 * Plant and two flags but a concrete PackingNote.
	 */
	public void processDeliveryNote(PersistentObject pn, Plant plant, boolean correctionTicket, boolean onSiteInventory) throws ServerArchipelException;

	/**
	 * The first of three overloads. It differs from the long overload below in lacking
	 * fromBatchDeliveryNote and showAllInOutscanSort and in putting dialogCode before the
	 * processing business unit ID, while the long overload has processBU before dialogCode.
	 */
	public ArrayList generateDeliveryNotesFromDeliveryScans(CallbackObject progress, long employeeID, ArrayList routeControls, ArrayList customers, ArrayList departments, ArrayList distributionPoints, long ldeliveryDate, long plantDepartmentID, ArrayList deliveryScans, BatchJobContent bjc, String dialogCode, long processingBusinessUnitId, long internalBusinessUnitId, long internalPlantDepartmentId, HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed, int deliveryDateSelectionMode, boolean finalizePackingNotes, int plantDepartmentSelection, long deliveryScansReferenceDateL, HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId, int noOfColli, long cleanroomBatchID) throws ServerArchipelException;

	/**
	 * Shortest overload: it adds fromBatchDeliveryNote and showAllInOutscanSort but takes none of
	 * the internal business unit, delivery point map, date mode or colli parameters.
	 */
	public ArrayList generateDeliveryNotesFromDeliveryScans(CallbackObject progress, long employeeID, ArrayList routeControls, ArrayList customers, ArrayList departments, ArrayList distributionPoints, long ldeliveryDate, long plantDepartmentID, ArrayList deliveryScans, BatchJobContent bjc, boolean fromBatchDeliveryNote, boolean showAllInOutscanSort, String dialogCode, long processBU, boolean finalizePackingNotes, long cleanroomBatchID) throws ServerArchipelException;

	/**
	 * Carries both nested maps, customerDeliverypointsToBeProcessed keyed by customer ID and
	 * deliveryPointsPerCustomerId with a further Long level, next to a plain int noOfColli and the
	 * cleanroom batch ID that every overload takes last.
	 */
	public ArrayList generateDeliveryNotesFromDeliveryScans(CallbackObject progress, long employeeID, ArrayList routeControls, ArrayList customers, ArrayList departments, ArrayList distributionPoints, long ldeliveryDate, long plantDepartmentID, ArrayList deliveryScans, BatchJobContent bjc, boolean fromBatchDeliveryNote, boolean showAllInOutscanSort, long processBU, String dialogCode, long internalBusinessUnitId, long internalPlantDepartmentId, HashMap<Long,ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed, int deliveryDateSelectionMode, boolean finalizePackingNotes, int plantDepartmentSelection, long deliveryScansReferenceDateL, HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId, int noOfColli, long cleanroomBatchID) throws ServerArchipelException;

	/**
	 * Garment-batch variant: it takes a typed ArrayList<GarmentBatchCustDep> instead of separate
	 * customer, department and distribution point lists, and no delivery date.
	 */
	public ArrayList generateDeliveryNotesFromDeliveryScansForGarmentBatch(CallbackObject progress, long employeeID, ArrayList routeControls, ArrayList<GarmentBatchCustDep> customerDepartments, long plantDepartmentID, BatchJobContent bjc, boolean showAllInOutscanSort, long processBU) throws ServerArchipelException;

	public ArrayList<RouteStop> getStopListOfCustomerAndDeliveryPoint(long processingBusinessUnitId, long routeId, long customerId, long dateL, long deliverypointId) throws ServerArchipelException;

	/**
	 * Takes the processing plant department as a PlantDepartment object, while the business units
	 * come as long IDs.
	 */
	public ArrayList<PackingNote> getDeliveryNotesInProgressForCompletenessCheckScans(long deliveryDateL, ArrayList routeControls, ArrayList customers, ArrayList departments, ArrayList distributionPoints, long processingBusinessUnitId, long internalBusinessUnitId, PlantDepartment processingPlantDepartment, HashMap<Long,ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed) throws ServerArchipelException;

	/**
	 * Takes eight long IDs in a row (note, business unit, distribution point, delivery point,
	 * route control, plant department, internal business unit, invoice business unit), so their
	 * order is the only guard against mixing them up.
	 */
	public ArrayList addScansToDeliveryNote(long packingNoteID, long businessUnitID, long distributionPointID, long deliveryPointID, long routeControlID, long plantDepartmentID, long internalBUID, long invoiceBU_ID) throws ServerArchipelException;

	/**
	 * First of four generatePackingNotes overloads. This one and the next take a list of
	 * distribution points and return a raw ArrayList; the other two return void and select by
	 * ranges or route controls.
	 */
	public ArrayList generatePackingNotes(CallbackObject pl, long businessUnitID, ArrayList distributionPoints, long ldeliveryDate, long lproductionDate, long lpackDeadlineDate, boolean isCalledFromDeliveryVarForm, boolean isCalledFromPDA, int ssRestrictGeneratePN, int generatePackingNotesForRouteInProgress, String minPackingDepartmentCode, String maxPackingDepartmentCode, boolean generatePrePackingNotes, boolean isSplitByReference) throws ServerArchipelException;

	/**
	 * Replaces the PDA flag and the int restriction settings of the overload above with
	 * dialogCode, deliveriesType, a reference and two remark strings;
	 * generatePackingNotesWithNrOfContainers has this same list plus a container count.
	 */
	public ArrayList generatePackingNotes(CallbackObject pl, long businessUnitID, ArrayList distributionPoints, long ldeliveryDate, long lproductionDate, long lpackDeadlineDate, boolean isCalledFromDeliveryVarForm, String dialogCode, int deliveriesType, String reference, String pnRemark, String dnRemark, boolean generatePrePackingNotes, boolean isSplitByReference) throws ServerArchipelException;

	/**
	 * Range-based overload: plantID and businessUnitID come first, routes are int pairs while
	 * customers, departments and distribution points are long pairs, and the packing department
	 * range is a String pair.
	 */
	public void generatePackingNotes(CallbackObject pl, int selectionType, int sortingType, long plantID, long businessUnitID, long ldeliveryDate, boolean skipDepartments, boolean stdDelOnly, String minDepotCode, String maxDepotCode, int minRouteNumber, int maxRouteNumber, long minCustomerNumber, long maxCustomerNumber, long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo, String minPackingDepartmentCode, String maxPackingDepartmentCode, long lproductionDate, long lpackDeadlineDate, boolean includeHolidayUsageFactor, String dialogCode, int ssRestrictGeneratePN, boolean generatePrePackingNotes, boolean isSplitByReference) throws ServerArchipelException;

	/**
	 * Route-control overload: it takes the route controls as a raw list and a packing department
	 * range as two Strings instead of min/max number pairs.
	 */
	public void generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID, long ldeliveryDate, ArrayList routeControls, String fromPackDepartment, String toPackDepartment, long lproductionDate, long lpackDeadlineDate, boolean skipDepartments, String dialogCode, int ssRestrictGeneratePN, boolean generatePrePackingNotes, boolean isSplitByReference) throws ServerArchipelException;

	/**
	 * The delivery point range is a pair of Strings while the department range is long, and
	 * onDeliveryDateOnly and pnReference narrow the selection further.
	 */
	public List<ConsignmentNote> generateConsignmentNoteForCustomer(CallbackObject pl, long ldeliveryDate, long customerID, long minDepartmentNr, long maxDepartmentNr, String minDelPoint,String maxDelPoint,String externalOrderNumber, boolean onDeliveryDateOnly, String pnReference) throws ServerArchipelException;

	public List<ConsignmentNote> generateConsignmentNoteForRoute(CallbackObject pl, long ldeliveryDate, long routeID, String externalOrderNumber) throws ServerArchipelException;

	/**
	 * Returns void while taking the target List<ConsignmentNote> as its first argument, a
	 * ProxyCallbackProgressListener rather than a CallbackObject, and whole Customer and RouteStop
	 * objects.
	 */
	public void innerGenerateConsignmentNoteForCustomer(List<ConsignmentNote> notes ,ProxyCallbackProgressListener proxyPL , long ldeliveryDate , Customer customer, RouteStop routeStop , String externalOrderNumber) throws ServerArchipelException;

	/**
	 * Takes int route numbers for the range, while generateConsignmentNoteForRoute takes a long
	 * route ID.
	 */
	public List<ConsignmentNote> generateConsignmentNoteForRoutes(CallbackObject pl, long ldeliveryDate, int fromRoute, int toRoute, String externalOrderNumber) throws ServerArchipelException;

	/**
	 * Two overloads read consignment notes by date and route, one with a single long route ID and
	 * one with an int route range; both filter by a String business unit range.
	 */
	public List<ConsignmentNote> getConsignmentNotesForRouteAndDate(long ldeliveryDate, long routeID, String minBU, String maxBU) throws ServerArchipelException;

	public List<ConsignmentNote> getConsignmentNotesForRouteAndDate(long ldeliveryDate, int fromRoute, int toRoute, String minBU, String maxBU) throws ServerArchipelException;

	public List<ConsignmentNote> getConsignmentNotesForCustomerAndDate(long ldeliveryDate, long customerID, String minBU, String maxBU, String cnReference) throws ServerArchipelException;

	/**
	 * Returns a long for the added ticket and takes the concrete WeighingTicket, unlike
	 * addPackingNote, which takes a PersistentObject.
	 */
	public long addWeighingTicket(WeighingTicket obj) throws ServerArchipelException;

	public ArrayList getAllWeighingTicketsForSearchField(CallbackObject pl, SelectionCriteria sc, ArrayList possibleStatuses, ArrayList possibleOrigins) throws ServerArchipelException;

	public boolean isTransferTicket(long weighingTicketID) throws ServerArchipelException;

	/**
	 * Takes no progress callback and no possible origins, unlike
	 * getAllWeighingTicketsForSearchField.
	 */
	public ArrayList getAllWeighingTicketsForTSSearchField(SelectionCriteria sc, ArrayList possibleStatuses) throws ServerArchipelException;

	/**
	 * soil and clean choose the ticket kind and processed, inProgress and cancelled the status,
	 * and all five flags come before the single date.
	 */
	public void cleanUpWeighingTickets(CallbackObject progress, boolean soil, boolean clean, boolean processed, boolean inProgress, boolean cancelled, long ldate) throws ServerArchipelException;

	public void removeWeighingTicket(WeighingTicket wt) throws ServerArchipelException;

	/**
	 * Range overload of cancelWeighingTickets: date, customer and ticket number are min/max pairs;
	 * onlyZeroWeights limits it further. Another overload cancels by an explicit array of ticket
	 * IDs.
	 */
	public void cancelWeighingTickets(CallbackObject progress, boolean soil, long lminDate, long lmaxDate, long minCustomerNr, long maxCustomerNr, long minTicketNr, long maxTicketNr, boolean onlyZeroWeights) throws ServerArchipelException;

	/**
	 * Takes the same range parameters as the range overload of cancelWeighingTickets, without
	 * onlyZeroWeights.
	 */
	public ArrayList reprintWeighingTickets(CallbackObject progress, boolean soil, long lminDate, long lmaxDate, long minCustomerNr, long maxCustomerNr, long minTicketNr, long maxTicketNr) throws ServerArchipelException;

	/**
	 * processMultipleWeighingTickets below takes a long array of IDs, while this one takes the
	 * ticket object.
	 */
	public void processWeighingTicket(WeighingTicket wt) throws ServerArchipelException;

	public void processMultipleWeighingTickets(long[] weighingTicketIds) throws ServerArchipelException;

	public ArrayList getAllWeighingTicketLines(long weighingTicketID) throws ServerArchipelException;

	/**
	 * Returns the WeighingTicketLine object, while createWeighingTicketLine below takes no export
	 * path and returns nothing.
	 */
	public WeighingTicketLine addWeighingTicketLineRetObj(WeighingTicketLine wtl, String exportPath) throws ServerArchipelException;

	public void createWeighingTicketLine(WeighingTicketLine wtl) throws ServerArchipelException;

	public void loadWeighingTicketLine(WeighingTicketLine obj, String exportPath) throws ServerArchipelException;

	/**
	 * Returns a Timestamp instead of void, so the caller receives a time value from the update.
	 */
	public Timestamp updateWeighingTicketLineRetTimestamp(WeighingTicketLine obj, String exportPath) throws ServerArchipelException;

	/**
	 * Two delete overloads by long ID, with and without an export path.
	 */
	public void deleteWeighingTicketLine(long id, String exportPath) throws ServerArchipelException;

	public void deleteWeighingTicketLine(long id) throws ServerArchipelException;

	/**
	 * populateShowOption is a plain int, and the four IDs before it form the distribution point,
	 * product, size and finishing method key.
	 */
	public ArrayList getFutureAdjustments(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, int populateShowOption) throws ServerArchipelException;

	/**
	 * outstandingOnly limits the list, lfromDate sets a start date and reference is a further
	 * string filter.
	 */
	public ArrayList getAllUnrelatedLoans(long customerID, boolean outstandingOnly, long lfromDate, String reference) throws ServerArchipelException;

	public void saveAllUnrelatedLoans(ArrayList unrelatedLoans) throws ServerArchipelException;

	public ArrayList getAllRoutesFromRouteControls(SelectionCriteria sc) throws ServerArchipelException;

	public ArrayList getAllRoutesForSchemes(SelectionCriteria sc, ArrayList<DeliveryScheme> dSchemes) throws ServerArchipelException;

	/**
	 * Mixes an isOrderByDayNo flag with a pnDrivingDate long; the two long IDs customerID and
	 * dayID come first.
	 */
	public ArrayList getAllRoutesForCustomerForDay(long customerID,long dayID,long plantID,long deliveryPointID,boolean isOrderByDayNo,long pnDrivingDate) throws ServerArchipelException;

	public ArrayList getAllRoutesForDayAndScheme(long dayID, DeliveryScheme dScheme) throws ServerArchipelException;

	/**
	 * Three getAllRoutesForDay overloads. Two take (long, long, String, …) and are told apart only
	 * by the last parameter type, a long date or a boolean isPackingDay, so passing a literal of
	 * the wrong type picks the other overload.
	 */
	public ArrayList getAllRoutesForDay(long dayID,String activeRoute) throws ServerArchipelException;

	public ArrayList getAllRoutesForDay(long dayID,long plantID,String activeRoute,long onlyDrivenRoutesAtDateL) throws ServerArchipelException;

	public ArrayList getAllRoutesForDay(long dayID,long plantID,String activeRoute, boolean isPackingDay) throws ServerArchipelException;

	public ArrayList getAllRoutesForDayAndSystemUser(long dayID,long sysUserID,String activeRoute) throws ServerArchipelException;

	public ArrayList getAllActiveRoutesForTSPWB(long dayID,long customerID,long date) throws ServerArchipelException;

	public ArrayList getAllActiveRoutesForTS(long plantID,long dayID,long customerID,long date) throws ServerArchipelException;

	/**
	 * Adds a district code range as Strings and a route manager number range as longs to the
	 * getAllRoutesForDay parameters.
	 */
	public ArrayList getAllRoutesForDayDistrictRouteManager(long dayID,long plantID,String activeRoute,long onlyDrivenRoutesAtDate, String minDistrictCode,String maxDistrictCode, long minRouteMgrNo,long maxRouteMgrNo) throws ServerArchipelException;

	public ArrayList getAllRoutesValidForDay(long dayID, long plantID, String activeRoute, long ldrivingDay) throws ServerArchipelException;

	public ArrayList getAllRoutesForCombo(long plantID,String activeRoute,boolean distinctRouteNumbers) throws ServerArchipelException;

	/**
	 * Looks up by customer, date and delivery point; the result is a single RouteStop, not a list.
	 */
	public RouteStop getRouteStopForCustomerForDate(long customerID,long ldate,long deliveryPointID) throws ServerArchipelException;

	/**
	 * uiID comes first, before customer and route, in contrast with
	 * getRouteStopForCustomerForRoute, which starts with the customer.
	 */
	public RouteStop getRouteStopForCustomerForRoute_WithSetOutgoingRoute(long uiID,long customerID,long routeID) throws ServerArchipelException;

	/**
	 * activeStop is passed as a long, not a boolean.
	 */
	public RouteStop getRouteStopForCustomerForRoute(long customerID,long routeID, long activeStop) throws ServerArchipelException;

	public void deleteRouteStop(long id) throws ServerArchipelException;

	public ArrayList getAllRouteStops(long routeID) throws ServerArchipelException;

	/**
	 * Overload of getAllRouteStops that adds onlyActive; the one-argument form takes the route ID
	 * alone.
	 */
	public ArrayList getAllRouteStops(long routeID, boolean onlyActive) throws ServerArchipelException;

	public ArrayList getFutureRouteStops(RouteStop routeStop) throws ServerArchipelException;

	/**
	 * Replaces the stops of one route from a raw list; the route ID is given separately from the
	 * list contents.
	 */
	public void updateAllRouteStops(long routeID,ArrayList routeStops) throws ServerArchipelException;

	/**
	 * Takes an active and an inactive date as longs and a checkCustomer flag next to the RouteStop
	 * under test.
	 */
	public boolean isAllowedStopNumber(RouteStop routeStop,long ldateActive,long ldateInactive,boolean checkCustomer) throws ServerArchipelException;

	public boolean hasRouteStopsForCustomerAndRoute(long customerID,long routeID) throws ServerArchipelException;

	public ArrayList getAllSortBatchDefinitionsContents(long batchID) throws ServerArchipelException;

	public ArrayList getContentsPerSortBatch(long batchID) throws ServerArchipelException;

	public ArrayList getAllSoilCountRoutesFromRouteControls(long ldate,long plantID,String routeActive) throws ServerArchipelException;

	/**
	 * hasInternalCalcAndOverallUniqueID is a single flag that covers two conditions at once.
	 */
	public long addCorrectionPackingNote(PackingNote obj, boolean hasInternalCalcAndOverallUniqueID) throws ServerArchipelException;

	public void cancelCorrectionTicket(PackingNote pn) throws ServerArchipelException;

	/**
	 * dayID is an int here while most other day IDs in this interface are long; the result is a
	 * generic PersistentObject.
	 */
	public PersistentObject getMaxFreqDeliverySchemePerStopForDay(long customerID, int dayID,long routestop_id) throws ServerArchipelException;

	/**
	 * minPlantDep and maxPlantDep are String bounds, and fromGeneration is a separate flag.
	 */
	public ArrayList getPackingNotesForRouteControls(ArrayList routes,String minPlantDep,String maxPlantDep,boolean fromGeneration) throws ServerArchipelException;

	public Stop getStopMinInfoForSR(long stopID) throws ServerArchipelException;

	/**
	 * Two overloads; the second adds checkOnPLPCEndDate, and both take route controls as a
	 * RouteControlsArray rather than a list.
	 */
	public ArrayList getAllDeliveriesAndPickUps(RouteControlsArray routeControls,boolean onlySoilCounted, long stop_id, long distributionPoint_id) throws ServerArchipelException;

	public ArrayList getAllDeliveriesAndPickUps(RouteControlsArray routeControls,boolean onlySoilCounted, long stop_id, long distributionPoint_id, boolean checkOnPLPCEndDate) throws ServerArchipelException;

	/**
	 * update and process take the same RouteControlsArray and raw list, so the same data can be
	 * passed to either step.
	 */
	public void updateAllDeliveriesAndPickUps(RouteControlsArray routeControls,ArrayList allDeliveriesAndPickUps) throws ServerArchipelException;

	public void processDeliveriesAndPickUps(RouteControlsArray routeControls,ArrayList allDeliveriesAndPickUps) throws ServerArchipelException;

	public void updateStraightEvenReturnRecordsForAllRoutes(ArrayList routeControls) throws ServerArchipelException;

	/**
	 * Returns an int; the id of the variation being checked comes last, after the ordered
	 * quantity.
	 */
	public int checkQuantityOfDeliveryVariation(long customerID,long distributionPointID,long productID,long sizeID,long finishingID,long ldeliveryDate,int orderedQty,long id) throws ServerArchipelException;

	/**
	 * statusCode is a String and action an int, while the selection ranges are long pairs.
	 */
	public void cleanUpPickUpQuantities(CallbackObject progress,long lfromPickUpDate,long ltoPickUpDate,long minCustomerNo,long maxCustomerNo,long minDepartmentNo,long maxDepartmentNo,long minDistributionPointNo,long maxDistributionPointNo,String statusCode,int action) throws ServerArchipelException;

	/**
	 * active and activeTodayAndFuture are two separate flags.
	 */
	public ArrayList geAllDeliverySchemesPerStop(long customerID, boolean active, boolean activeTodayAndFuture) throws ServerArchipelException;

	/**
	 * Returns an int rather than a boolean; endDateL bounds the check in time.
	 */
	public int isRouteStopDefined(long customerID, long routeID, int stopNumber, long deliveryPointID, long endDateL) throws ServerArchipelException;

	public boolean isRouteStopDefinedForRoute(long routeID) throws ServerArchipelException;

	/**
	 * The canDelete methods return an int, not a boolean, so callers read a numeric result.
	 */
	public int canDeleteDeliveryScheme(long customerID, long deliverySchemeID) throws ServerArchipelException;

	public int canDeleteRouteStop(long customerID, long routeStopID, long dayID) throws ServerArchipelException;

	public int canDeleteDeliveryDay(long customerID, long deliverySchemeID, long dayID) throws ServerArchipelException;

	/**
	 * Two overloads; the longer one adds dayID between the scheme and the delivery point.
	 */
	public void deleteDeliveryScheme(long customerID, long deliverySchemeID, long deliveryPointID) throws ServerArchipelException;

	public void deleteDeliveryScheme(long customerID, long deliverySchemeID, long dayID, long deliveryPointID) throws ServerArchipelException;

	/**
	 * Old and new values come as matching pairs: driving day, route number, stop number and
	 * delivery scheme, with dates first and sortSequence last; depotCode and deliveryPointCode are
	 * Strings.
	 */
	public void moveRouteStopProcedure(CallbackObject pl, long startDateL, long oldStartDateL, long customerNumber, String deliveryPointCode, int drivingDay, long routeNumber, String depotCode, int stopNumber, String delScheme, int newDrivingDay, long newRouteNumber, int newStopNumber, String newDelScheme, int sortSequence) throws ServerArchipelException;

	/**
	 * printGarmentBundleTags takes exactly the same parameters.
	 */
	public void printBundleTags(CallbackObject pl, ArrayList routes, String minPlantCode, String maxPlantCode, String dialogCode) throws ServerArchipelException;

	public void printGarmentBundleTags(CallbackObject pl, ArrayList routes, String minPlantCode, String maxPlantCode, String dialogCode) throws ServerArchipelException;

	/**
	 * Two overloads; this one adds an int empIDRecordedAtProcessDN and a long employeeID, and both
	 * return ArrayList<ConsignmentNote>.
	 */
	public ArrayList<ConsignmentNote> processDeliveryNotes(CallbackObject pl, List<?> packingNotes, Plant plant, boolean correctOnSiteInventory, String dialogCode, int empIDRecordedAtProcessDN, long employeeID) throws ServerArchipelException;

	public ArrayList<ConsignmentNote> processDeliveryNotes(CallbackObject pl, List<?> packingNotes, Plant plant, boolean correctOnSiteInventory, String dialogCode ) throws ServerArchipelException;

	public boolean hasPackingnoteSoilCountProducts(long packingNoteID, long customerID, long ldeliveryDate) throws ServerArchipelException;

	public boolean havePackingnotesSoilCountProducts(List<PackingNote> packingnotes) throws ServerArchipelException;

	/**
	 * The per-PLPDP and per-PLPC variants each take one ID and a date and return an int quantity.
	 */
	public int getOnSiteInvQuantityPerPLPDP(long plpdpID, long ldate) throws ServerArchipelException;

	public int getOnSiteInvQuantityPerPLPC(long plpcID, long ldate) throws ServerArchipelException;

	public boolean canDeletePLPDPcheckOnSiteInv(long plpdpID) throws ServerArchipelException;

	/**
	 * Overload of cancelPackingNotes that takes an explicit raw list of selected notes instead of
	 * the range parameters.
	 */
	public void cancelPackingNotes(CallbackObject pl, ArrayList selectedPackingNotes, boolean restoreDV, String dialogCode) throws ServerArchipelException;

	public ArrayList getAllOnSiteInventoryAdjustmentsPerDP(long ldate, long distribPointID) throws ServerArchipelException;

	public void updateOnSiteInventories(ArrayList lines) throws ServerArchipelException;

	public boolean existsOutstandingStraightEvenReturns(long routeStopID, long customerID) throws ServerArchipelException;

	/**
	 * Two overloads: one keyed by route stop and customer, the other by business unit, dip,
	 * product, size, finishing method and delivery scheme.
	 */
	public boolean existsOutstandingStraightEvenReturns(long businessUnitID, long dipID, long productID, long sizeID, long finMethID, long deliverySchemeID) throws ServerArchipelException;

	public boolean existsStraightEvenReturnsForRouteControl(long routeControlID) throws ServerArchipelException;

	public boolean existsMovedStopsForRouteControl(long routeControlID) throws ServerArchipelException;

	public ArrayList<PackingNote> getNotAssignedDelNotes(RouteControl routeControl) throws ServerArchipelException;

	public void assignPackingNotesToRC(RouteControl routeControl, ArrayList packingNotes) throws ServerArchipelException;

	/**
	 * Customer and department ranges are long pairs, weighing categories a String pair and dates a
	 * long pair, and showDepartments changes the breakdown.
	 */
	public ArrayList getWeightsForReport(long minCust, long maxCust, long minDep, long maxDep, String minWCat, String maxWCat, long lminDate, long lmaxDate, boolean showDepartments) throws ServerArchipelException;

	public String getRouteListInstructions(long routeStopID) throws ServerArchipelException;

	public boolean existsBulkPackingNotes(long customerID, long departmentID) throws ServerArchipelException;

	/**
	 * Returns nothing, so the outcome of the limit check can reach the caller only through
	 * ServerArchipelException; checkOnSiteInvLimitCircInventory has the same shape.
	 */
	public void checkOnSiteInvLimit(long customerID, long productID, long sizeID, long finishingMethodID, int qty, long ldate) throws ServerArchipelException;

	public ArrayList getAllPackingNotesForCombo(SelectionCriteria sc) throws ServerArchipelException;

	public PersistentObject addBinDeliveryNote(long bulkNoteID) throws ServerArchipelException;

	public void cancelBinPackingNote(long packingnoteID) throws ServerArchipelException;

	public long addContainer(Container obj) throws ServerArchipelException;

	public void updateContainer(Container container) throws ServerArchipelException;

	public void inactivateContainer(PersistentObject obj) throws ServerArchipelException;

	/**
	 * processBulkPackingNotes below takes a list of note IDs and returns a list of consignment
	 * notes.
	 */
	public ConsignmentNote processBulkPackingNote(long packingnoteID, boolean consignmentNote) throws ServerArchipelException;

	public List<ConsignmentNote> processBulkPackingNotes(List<Long> packingNoteIDs, boolean consignmentNote) throws ServerArchipelException;

	/**
	 * Two getContainer overloads: this one by String ID code returning a PersistentObject, the
	 * other by long ID returning a Container.
	 */
	public PersistentObject getContainer(String idCode) throws ServerArchipelException;

	public long getContainerID(SelectionCriteria sc) throws ServerArchipelException;

	public long addPackingNoteContainer(PackingNoteContainer obj) throws ServerArchipelException;

	public void updatePackingNoteContainer(PackingNoteContainer obj) throws ServerArchipelException;

	public PersistentObject getPackingNoteContainer(long id) throws ServerArchipelException;

	public void deletePackingNoteContainer(long id) throws ServerArchipelException;

	public ArrayList getAllPackingNoteContainerForPN(long id) throws ServerArchipelException;

	/**
	 * isPrimary chooses whether the new code replaces the primary or the secondary ID.
	 */
	public void changeContainerIDCode(Container container, String newIDCode, boolean isPrimary) throws ServerArchipelException;

	public void addContainerSecondaryID(Container container, String newIDCode) throws ServerArchipelException;

	public String getContainerPrimaryOrSecondaryID(long containerID, boolean primaryID) throws ServerArchipelException;

	/**
	 * Takes a replenishment schedule ID and isFromNewWeb together with a dip range given as two
	 * IDs.
	 */
	public ArrayList getDeliveriesToAllocatePerDepartment(long custID, long languageID, long date, long fromDipID, long toDipID, long replenishmentScheduleID, boolean isFromNewWeb) throws ServerArchipelException;

	public ArrayList getAllPackingDeliveryNotes(SelectionCriteria selectionCriteria,boolean bulk) throws ServerArchipelException;

	public int getNumberOfContainersPerDeliveryNote(long packingNoteID) throws ServerArchipelException;

	public ArrayList getAllDistinctRouteNumbersForCombo(long plantID) throws ServerArchipelException;

	/**
	 * The three String arguments plant code, PDA code and version lead every method of this group;
	 * they differ in confirmYN, the upload parameter type and the int version method.
	 */
	public LinenAssistantDownloadReturnParam linenAssistantDownload(String plantCode, String pdaCode, String version) throws ServerArchipelException;

	public long linenAssistantUpload(String plantCode, String pdaCode, String version, UploadInfoParam uip) throws ServerArchipelException;

	public long linenAssistantTransferCounts2(String plantCode, String pdaCode, String version, String confirmYN, UploadInfoParam uip) throws ServerArchipelException;

	public LinenAssistantDownload linenAssistantTransferFixedInfo(String plantCode, String pdaCode, String version, int versionMethod) throws ServerArchipelException;

	public long linenAssistantTransferCounts(String plantCode, String pdaCode, String version, String confirmYN, Upload uploadInfo,int versNrMethod) throws ServerArchipelException;

	/**
	 * The result is a double; size is a flag.
	 */
	public double getTheoreticalWeightOfPackingNote(long packingNoteID,boolean size) throws ServerArchipelException;

	/**
	 * Named storeAllPackingNotesLines and taking a note ID and raw list, while
	 * storeAllPackingNoteLines takes a typed List<PackingNoteLine> without a note ID.
	 */
	public void storeAllPackingNotesLines(long packingNoteID,ArrayList packingNotelines) throws ServerArchipelException;

	public boolean hasShortagesForReport(long bulkPackingnoteID) throws ServerArchipelException;

	/**
	 * typeOfMerchandise is an int; a raw ArrayList comes back.
	 */
	public ArrayList getLastInRouteAndRouteStopAndDateOfCustomer(long customerID, long ldate,int typeOfMerchandise, long deliveryPointID) throws ServerArchipelException;

	public void checkOnSiteInvLimitCircInventory(long customerID,long productID, long sizeDefinitionID, long finishingMethodID, int qty, long deliveryDate) throws ServerArchipelException;

	/**
	 * Takes a raw list of batches and a single SortBatch, with alternatesorting as a flag.
	 */
	public void exportSortBatches(ArrayList batches,SortBatch sortbatch,boolean alternatesorting) throws ServerArchipelException;

	public ArrayList getSortBatchContentsForLuumakiExport(long sortBatchID) throws ServerArchipelException;

	public void resetSortBatchExportData(ArrayList batches) throws ServerArchipelException;

	public boolean isSortBatchSorted(long routeStopID, long sortBatchDefinitionID) throws ServerArchipelException;

	/**
	 * Copies come as an int, next to a single note ID.
	 */
	public void printASCIIContainerStickers(CallbackObject mo,long packingNoteID,int noOfCopies) throws ServerArchipelException;

	public void exportDeliveryInfoToPassePartout(CallbackObject mo,long beginDate, long untilDate) throws ServerArchipelException;

	public long getNoOfCustGDefTaxChangedForWeighingCategory(long weighingCategoryID, long newTaxID) throws ServerArchipelException;

	public long getInvoiceBUForSalesNote(long customerID,long productID) throws ServerArchipelException;

	/**
	 * Takes a raw list of note IDs, a copy count and passNumbers.
	 */
	public void printASCIIDeliveryNote(CallbackObject mo,ArrayList packingNoteIDs,int numberOfCopies,boolean passNumbers) throws ServerArchipelException;

	/**
	 * Ten long arguments in a row, from the note ID to the invoice business unit ID; the only
	 * compile-time guard against misordering is the count.
	 */
	public boolean areDeliveryScansAvailable(long packingNoteID, long businessUnitID, long customerID, long distributionPointID,long deliveryPointID, long routeControlID, long stopID,long plantDepartmentID, long deliveryDate, long invoiceBU_ID) throws ServerArchipelException;

	/**
	 * getAllRecordsForCleanCountTable takes the same six IDs and dates in the same order.
	 */
	public ArrayList getAllDeliveryVariationsAndCleanCounts(long distributionPointID, long deliveryDateL, long processingBusinessUnitId, long internalBusinessUnitId, long processingPlantDepartmentId, long internalPlantDepartmentId) throws ServerArchipelException;

	public ArrayList getAllRecordsForCleanCountTable(long distributionPointID, long deliveryDateLong, long processingBusinessUnitId, long internalBusinessUnitId, long processingPlantDepartmentId, long internalPlantDepartmentId) throws ServerArchipelException;

	public long addCleanCountDelivery(PersistentObject po) throws ServerArchipelException;

	/**
	 * Returns a SortingColor object; manualDeliveryDate is a flag.
	 */
	public SortingColor updateCleanCountDeliveries(long deliveryDate, ArrayList cleanCounts, boolean manualDeliveryDate) throws ServerArchipelException;

	public ArrayList getAllOptimaHistoryPerDate(long plantID, long ldate) throws ServerArchipelException;

	public ArrayList getAllOptimaNormOnDay(long plantID, long dayID) throws ServerArchipelException;

	public ArrayList getAllRouteStopsForCustomerForDay(long customerID, long dayID, long plantID, long deliveryPointID, long drivingDate) throws ServerArchipelException;

	public ArrayList getContainersDifferenceForDeliveryNote(long customerID, ArrayList excludeContainers) throws ServerArchipelException;

	/**
	 * The new value of showOnInvoiceAppendix is passed explicitly, and the result is a raw
	 * ArrayList.
	 */
	public ArrayList updatePackingNoteForShowOnInvoiceAppendix(long packingNoteID, boolean newShowOnInvoiceAppendix) throws ServerArchipelException;

	public ArrayList generateDeliveryNotesFromWorkOrder(CallbackObject progress, long employeeID, long ldeliveryDate, long plantDepartmentID, WorkOrder workOrder) throws ServerArchipelException;

	public boolean existsDeliveryScans(long workOrderID) throws ServerArchipelException;

	public boolean existsDeliveryScansForProdSizeFmPN(long productID, long sizeDefID, long finMethID, long pnID) throws ServerArchipelException;

	public boolean packingNoteContainsWiperBox(long packingNoteID) throws ServerArchipelException;

	public ArrayList getPackingNotesForWiperSticker(ArrayList packingNoteIDs) throws ServerArchipelException;

	public BusinessUnit getBusinessUnitForRoute(long routeID) throws ServerArchipelException;

	/**
	 * Returns a long ID, whereas getBusinessUnitForRoute returns a BusinessUnit object.
	 */
	public long getBusinessUnitIDForRouteCustomerAndDrivingDate(long routeID, long customerID, long drivingDate) throws ServerArchipelException;

	public BusinessUnit getInvoiceBusinessUnitForRoute(long routeID) throws ServerArchipelException;

	public void relinkOutStandingDelScansForAllRoutes(ArrayList routeControls) throws ServerArchipelException;

	/**
	 * The route range is int, allRoutes widens it, and testRun is a further flag.
	 */
	public void exportToExternalRouteOptimization(CallbackObject pl, long lDrivingDate, int minRouteNumber, int maxRouteNumber, boolean allRoutes, boolean testRun) throws ServerArchipelException;

	public void importRouteStopChangesFromExternalRouteOptimization(CallbackObject pl, boolean testRun) throws ServerArchipelException;

	/**
	 * Returns a legacy raw Hashtable; product and size come as codes while the IDs come as longs.
	 */
	public Hashtable getDeliveredAmountsPerWeek(long customerID, long deptID, String prodCode, String sizeCode, long distribPointID, int year) throws ServerArchipelException;

	/**
	 * Three overloads: by one note ID, by a raw list of IDs, or by a full set of address fields
	 * plus an int colli count and the pnlID last.
	 */
	public void printASCIIContainerStickerLST(long packingNoteID, int noOfColli) throws ServerArchipelException;

	public void printASCIIContainerStickerLST(ArrayList packingNoteIDs, int noOfColli) throws ServerArchipelException;

	public void printASCIIContainerStickerLST(String regionCode, int routeNumber, int stopNumber, String customerName, String customerExtraName1, long customerNumber, String customerStreet, String customerStreet2, String customerCity, long departmentNumber, int noOfColli, long pnlID) throws ServerArchipelException;

	public boolean hasLinesWithPutup(long packingNotesID) throws ServerArchipelException;

	public void automaticReplacementUnitex(ArrayList rcList) throws ServerArchipelException;

	public ArrayList getDeliverySchemesForRouteStop(long routeStopID) throws ServerArchipelException;

	public PlantStruct exchangeCartAssistTestConnection(String plantCode, String version) throws ServerArchipelException;

	public ContainerStruct getContainerStockInfo(String plantCode, String containerIDCode, int countDayID, String version) throws ServerArchipelException;

	public ContainerStruct processContainerCounts(InputProcessContainer processContainer) throws ServerArchipelException;

	public boolean packingNoteHasDeliverableLine(long packingNoteID) throws ServerArchipelException;

	public boolean hasAnyLinesNotBulk(long packingNotesID) throws ServerArchipelException;

	public boolean hasMoreBU() throws ServerArchipelException;

	public void deleteNotVisitedStops(CallbackObject pl, ArrayList notVisitedStops) throws ServerArchipelException;

	public void linkOrdersToRouteStatusControl(CallbackObject pl, ArrayList routeStatusControlIDs, String dialogCode) throws ServerArchipelException;

	public ArrayList getAllContainersPerStopForGrid(long distributionPointID) throws ServerArchipelException;

	public ArrayList getAllDeliveryVariations(SelectionCriteria sc, boolean bIntcalculateAvgQty) throws ServerArchipelException;

	public ArrayList addToDeliveryNote(PackingNote pn, ArrayList delVarID) throws ServerArchipelException;

	public ArrayList getAllRoutesForCustomerAndDrivingDate(long customerID, long drivingDate, boolean checkOnlyWeek) throws ServerArchipelException;

	public void addAllContainersPerStop(ArrayList ar) throws ServerArchipelException;

	public ArrayList getAllScansByRoute(SelectionCriteria sc) throws ServerArchipelException;

	public RouteStop getRouteStopForCustRouteDelPoint(long customerID, long routeID, long delpID, boolean active) throws ServerArchipelException;

	public ArrayList getStopNumberAndRouteForDelDateCustDelPoint(long deliveryDate, long customerID, long delpID) throws ServerArchipelException;

	/**
	 * Overload that adds the active flag.
	 */
	public ArrayList getStopNumberAndRouteForDelDateCustDelPoint(long deliveryDate, long customerID, long delpID, boolean active) throws ServerArchipelException;

	public void exportPDS(CallbackObject pl, ArrayList routeControlList) throws ServerArchipelException;

	public int getNoOfTransportArticlesForPrintingStickers(long distributionPointID) throws ServerArchipelException;

	public ArrayList getPackingNotesForPrintingPackers(ArrayList packingNotes) throws ServerArchipelException;

	/**
	 * Returns a typed ArrayList<RouteControl> and takes both a customer and a route ID.
	 */
	public ArrayList<RouteControl> getAllRouteControlsForSpecialOrders(SelectionCriteria sc, long cust_id, long route_id) throws ServerArchipelException;

	public VStockRoomPerRoute getRouteFromVStockRoomPerRoute(long routeID, long deliveryDate) throws ServerArchipelException;

	public ArrayList getDeliveryNotesPerRouteControl(long routeControlID, boolean sortAsc) throws ServerArchipelException;

	public void updateRouteControlDeliveryNotesPrinted(long routeControlID, boolean delNotesPrinted) throws ServerArchipelException;

	public int getStandardDeliveryProductAmountSum(long customer_id, long department_id, long route_id, long product_id, long date) throws ServerArchipelException;

	public int getAllCleanCountSumForMakeDeliveryNote(long date, long department_id) throws ServerArchipelException;

	public boolean existsCleanCountAndDeliveryNoteForDeliveryVar(long date, long distribution_id) throws ServerArchipelException;

	public ArrayList getDetailsAllPackingAndDeliveryNotes(SelectionCriteria sc) throws ServerArchipelException;

	public List<RouteControl> getImportedRouteControls(SelectionCriteria sc) throws ServerArchipelException;

	public RouteControl getImportedRouteControlInfo(long routecontrol_id) throws ServerArchipelException;

	public void cancelRouteAssistantTransactions(ArrayList ratIDs) throws ServerArchipelException;

	/**
	 * The new status is a plain int.
	 */
	public void changeStatusOfRouteAssistantTransaction(long routeAssistantTrans_id, int newRatStatus) throws ServerArchipelException;

	public int getQuantity(long packingNoteLineID) throws ServerArchipelException;

	public ArrayList getDeliverySchemesThroughPLPDP(long distribPointID, long prodID, long sizeID, long fmID) throws ServerArchipelException;

	public boolean existsSortBatchDefinitions() throws ServerArchipelException;

	public int getDelayedEvenExchangeFromPLCP(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	public boolean isWashPriceType(long plpcID, int priceType, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException;

	public void exportDeliveryNotesToCSV(CallbackObject co, List<Long> notes) throws ServerArchipelException;

	public void exportLCTTransactions(long packingNoteID) throws ServerArchipelException;

	public boolean existsActiveSDLForDepartmentDistributionPoint(long departmentID, long distributionPointID) throws ServerArchipelException;

	public void closeSortBatch(CallbackObject progress, ArrayList sortbatches) throws ServerArchipelException;

	public long getConsignmentStateFroNoteNumber(long noteNumber) throws ServerArchipelException;

	public void cancelConsignmentNote(long id) throws ServerArchipelException;

	public PackingNoteLine loadAdditionalInfoPackingNoteLine(long pnlID) throws ServerArchipelException;

	public ArrayList getWearerCountPerSortBatch(long sortBatchID) throws ServerArchipelException;

	public boolean existsNewPackingNoteforDistribPoint(long distributionID, long deliveryDate) throws ServerArchipelException;

	/**
	 * addNrDays is an int and checkNonBusinessDays a flag; the rest are IDs and a date.
	 */
	public long getNeededDateForWOrkOrderGeneration(long lfutureDate, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long wearerID, long stockRoomID, int addNrDays) throws ServerArchipelException;

	public void sendDeliveryNotesByMail(CallbackObject pl, ArrayList deliveryNotes) throws ServerArchipelException;

	public PersistentObject updateInvoiceBUForPackingNote(long id, long invBuID) throws ServerArchipelException;

	/**
	 * Returns a double price; getPrices below returns a raw list and also takes a date.
	 */
	public double getPriceForDeliveryVariation(long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException;

	public ArrayList getPrices(long plpcID, long productID, long sizeID, long finishingMethodID, long date) throws ServerArchipelException;

	public ArrayList getAllDTOContainers(SelectionCriteria sc) throws ServerArchipelException;

	public RouteStop getRouteStopForReturnRoute(RouteStop routeStop) throws ServerArchipelException;

	public void createRouteStopCopy(RouteStop rs, long routeStopID) throws ServerArchipelException;

	public PackingNote loadPackingNoteForContainerShipping(long packingNoteNumber) throws ServerArchipelException;

	/**
	 * Takes a typed list of note IDs and returns a list of Strings.
	 */
	public ArrayList<String> existsWeighingCategoryForPackingNoteLines(ArrayList<Long> packingNotes) throws ServerArchipelException;

	public WeighingTicketLine updateContainerAndCreateWeighingTicketLine(WeighingTicketLine wtl) throws ServerArchipelException;

	/**
	 * Takes the reservation and the note line as objects and the stock room locations as a raw
	 * list.
	 */
	public void issueNonUniqueSalesItems(CallbackObject co, StockReservationPerGrade srpg, ArrayList stockRoomLocations, PackingNoteLine pnl) throws ServerArchipelException;

	public boolean existsTemporaryDeliveryStop(long dateL, long customerID, long distributionPointId, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	public long getOldestCutoffDate(long packingNoteID) throws ServerArchipelException;

	public DeliveryHistory findLastDelivery(long customerID, long departmentID, long dipID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	public void setPackingNotesForRouteToSigned(long routeControlID, boolean signed) throws ServerArchipelException;

	public ArrayList getRouteControlForSelectedDeliveryDate(long deliveryDate, ArrayList customers) throws ServerArchipelException;

	public Stop getStopForCustomerForRoute(long customerID, long routeID, long drivingDate) throws ServerArchipelException;

	public ArrayList getCollectionForSalesOrders(SelectionCriteria sc) throws ServerArchipelException;

	public ArrayList getAllShipmentTypes(SelectionCriteria sc) throws ServerArchipelException;

	public ArrayList getAllDeliveryTerms(SelectionCriteria sc) throws ServerArchipelException;

	public DeliverySchemesPerStop getDeliverySchemeRouteStopForCustomerRouteStopNr(long customerID, long routeID, long dayId, int stopNr) throws ServerArchipelException;

	public long getLastVisitedOnDate(long routeStopID) throws ServerArchipelException;

	public PersistentObject getBagTag(String primaryId) throws ServerArchipelException;

	/**
	 * Returns an int count; the source is a customer and the target a distribution point, two
	 * different kinds of ID.
	 */
	public int moveBagTags(long fromCustomerId, long toDistributionPointId) throws ServerArchipelException;

	public ArrayList getAllForBagTagStatusControl(SelectionCriteria sc) throws ServerArchipelException;

	public PersistentObject getBagTagDetail(long bagTagId) throws ServerArchipelException;

	public ArrayList getCollectionForPrint(SelectionCriteria sc) throws ServerArchipelException;

	public int getBundleSize(long customerID, long productID, long sizeID, long finMethID) throws ServerArchipelException;

	public ArrayList getBagTagsForRouteControls(ArrayList routes, String minPlantDep, String maxPlantDep) throws ServerArchipelException;

	public ArrayList getBagTagsForPackingNotes(ArrayList packingNoteIDs, boolean fromGeneration) throws ServerArchipelException;

	/**
	 * Returns a DTOBagTag.
	 */
	public DTOBagTag getLastBagTagForPrint(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * verifyCorrectedTicket and verifyCorrectedNote both return an int.
	 */
	public int verifyCorrectedTicket(long correctionTicketId, long correctedTicketId,boolean isCorrectionForDeliveryNote) throws ServerArchipelException;

	public int verifyCorrectedNote(long correctionNoteId, long correctedNoteId) throws ServerArchipelException;

	public ArrayList<Long> getAllStatusesNotIncluded(SelectionCriteria sc) throws ServerArchipelException;

	public ArrayList getAllDeliveryVariationssLoadOpt(SelectionCriteria sc, boolean bIntcalculateAvgQty, boolean filterPNnull, boolean filterProcessed) throws ServerArchipelException;

	/**
	 * Returns a Timestamp, not a long.
	 */
	public Timestamp getOrderDeadLine(long plantID, long ldeliveryDate) throws ServerArchipelException;

	public RouteStop getRouteForCustomerAndDistributionPoint(long lDeliveryDate, long customerID, long deliveryPointID) throws ServerArchipelException;

	/**
	 * The exists check and the update take the same five parameters in the same order.
	 */
	public boolean existsDeliveryStandardLinesStartDate(long customerID, long routeStopID, long drivingDayID, long newActiveDate, long prevDateActive) throws ServerArchipelException;

	public void updateAllDeliveryStandardLinesStartDate(long customerID, long routeStopID, long drivingDayID, long newActiveDate, long prevDateActive) throws ServerArchipelException;

	/**
	 * Two overloads; the second adds int daysBefore and daysAfter.
	 */
	public ArrayList<RouteControl> getRouteControlForBagTransferStatusControl(SelectionCriteria conditions) throws ServerArchipelException;

	public ArrayList<RouteControl> getRouteControlForBagTransferStatusControl(SelectionCriteria conditions, int daysBefore, int daysAfter) throws ServerArchipelException;

	public List<ConsignmentNote> confirmBagTagTransfer(BagTagScanInfo bagTagInfo) throws ServerArchipelException;

	public void approveScrutiny(DistributionPoint dp, long deliveryDate, boolean onlyWithReference, String reference) throws ServerArchipelException;

	/**
	 * Takes a DTONumber typeOfActionDTO next to an int typeOfFieldChecked, plus isRQA and
	 * isSampleItem flags and two dates.
	 */
	public long checkCirculatingInvLimit(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, int qty, long lAdjustmentDate, long lDeliveryDate, boolean isRQA, DTONumber typeOfActionDTO, int typeOfFieldChecked, boolean isSampleItem) throws ServerArchipelException;

	/**
	 * Takes an array of stop IDs and returns a long.
	 */
	public long processScrutiny(long[] stopIds, long plantProcessId, long dialogId, boolean fromProcess) throws ServerArchipelException;

	/**
	 * Takes the customer number and the workstation ID as longs.
	 */
	public void addDeliveryVariationsToExistingPackingNote( CallbackObject pl, ArrayList dvList, long customerNumber, long workstationID) throws ServerArchipelException;

	public String findNotDeliveredDepartmentsOnDay(long dayNo, long customerID, long deliveryPointID) throws ServerArchipelException;

	public boolean existsDeliveryDayForMovedInRoute(long customerID, long ldeliveryDate, boolean other) throws ServerArchipelException;

	public void updateDeliveryVariationsForLoadOptimizer(int amountToAdd, long deliveryDateL, long deliverySchemeID, long deliveryVariationsID) throws ServerArchipelException;

	public boolean checkBUForUserGroup(long processBU, long internalBU) throws ServerArchipelException;

	public Route getRouteByRouteStop(long routeStopID) throws ServerArchipelException;

	/**
	 * boxNumber is an int and conditions a SelectionCriteria; the result is typed.
	 */
	public ArrayList<PackingNoteBoxQuantity> loadAllDeliveryBoxesForDeliveryNote(long packingNoteID, int boxNumber, SelectionCriteria conditions) throws ServerArchipelException;

	public int getNextBoxLabelNumber(long packingNoteID) throws ServerArchipelException;

	public String getRouteControlCollectWorkstationForPackingScreenSortBox(CGPSortBox cgpSortBox) throws ServerArchipelException;

	public boolean isStoreSortBox(CGPSortBox cgpSortBox) throws ServerArchipelException;

	public ArrayList generateDeliveryNoteCGP(CGPSortBox cgpSortBox, long batchID, boolean store) throws ServerArchipelException;

	public void removeSortBox(long cgpSortBoxID) throws ServerArchipelException;

	public void createPackingNoteContainersBasedOnBagLabelID(int coli, long packingNoteID, long idPackingNoteContainer) throws ServerArchipelException;

	public ArrayList getAllPackingNoteLinesCRBL(PackingNote pn) throws ServerArchipelException;

	public int getNrOfBaglabelsColiForPackingNote(long packingNoteID) throws ServerArchipelException;

	public PackingNote getPackingNoteByNumber(long noteNumber) throws ServerArchipelException;

	public int getRentAmountPerPLPDip(long dipID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	public int getRentAmountForProduct(long dipID, long productID, long sizeDefinitionID, long finishingMethodID, long deliveryDate) throws ServerArchipelException;

	public boolean checkRentAmount(long dipID, long productID, long sizeDefinitionID, long finishingMethodID, int typeOfMerchandise, long lDeliveryDate) throws ServerArchipelException;

	public void exportConsignmentNoteOnServer(String pdfExportPath, long reportRunID, long noteNumber, long customerNumber, boolean corrections, String minBU, String maxBU, long minDep, long maxDep, String minDp, String maxDp, String externalOrderNr, String languageCode) throws ServerArchipelException;

	public void exportOrderFormOnServer(String pdfExportPath, long reportRunID, long noteNumber, long customerNumber, String minBU, String maxBU, long minDep, long maxDep, String languageCode) throws ServerArchipelException;

	public long getLatestPNForPackingTS(String workstationCode, long buID) throws ServerArchipelException;

	public ArrayList getPNLforPackingTS(long pnID, long languageID) throws ServerArchipelException;

	public PackingNote getPNForOldestDSnotOnPN(PackingNote currentPN, int sysSetting_TsPackingUsage, int sysSetting_ProcessDelNoteSortSystem) throws ServerArchipelException;

	public void disconnectSERfromStop(long straightEvenReturnID) throws ServerArchipelException;

	public PackingNoteLine getPackingNoteLineFromDeliveryNoteDialog(long pnlID) throws ServerArchipelException;

	/**
	 * uniqueItemID is a boxed Long, so null can be passed, unlike the primitive long used
	 * elsewhere; undoMode is an int and chargeNumber a String.
	 */
	public void disconnectORPack(DTONumber packingNoteLine, Long uniqueItemID, int undoMode, String chargeNumber) throws ServerArchipelException;

	/**
	 * Also takes a boxed Long uniqueItemID, plus pnHasCustomerPNOrigin as a flag.
	 */
	public void undoOutscan(DTONumber packingNoteLine, Long uniqueItemID, long packingNoteID, boolean pnHasCustomerPNOrigin) throws ServerArchipelException;

	public ReasonCode getReasonCodeForCancelORPacksForDN(boolean loadInfo) throws ServerArchipelException;

	public long getRouteIDByDateAndPlant(int routeNumber, long drivingDate, long plantID) throws ServerArchipelException;

	/**
	 * Returns a Workstation; inProcess sets the state.
	 */
	public Workstation updateInProcessAtWorkstation(long pnID, long workstationID, boolean inProcess) throws ServerArchipelException;

	public void moveClientDeliveryNote(ClientDeliveryNote cdn, long toClientID, long flagID, String workstationCode) throws ServerArchipelException;

	public boolean isNegativeDeliveryVariationLinkedToPN(long pnID) throws ServerArchipelException;

	/**
	 * unlock chooses between locking and unlocking.
	 */
	public void updateRouteControlWorkstationLock(long routeControlID, boolean unlock) throws ServerArchipelException;

	public ArrayList<ClientDeliveryNote> getNotAssignedCDNs(RouteControl rc) throws ServerArchipelException;

	public void assignClientDeliveryNotesToRC(RouteControl rc, ArrayList<ClientDeliveryNote> allCDNs) throws ServerArchipelException;

	public boolean existsGarmentSalesHistory(long wo_id) throws ServerArchipelException;

	public boolean existsPLPCWithDeeSchemeDelivery(long customerID, long deliverySchemeID) throws ServerArchipelException;

	/**
	 * Returns a POUpdateInfo.
	 */
	public POUpdateInfo updateWorkOrderInvoiceBusinessUnit(long invoiceBusinessUnitId, long workorderId) throws ServerArchipelException;

	public boolean existsDHForFinMethod(long finMethodID) throws ServerArchipelException;

	public ArrayList<PackingNote> getAllLinkedNotes(long packingNoteId) throws ServerArchipelException;

	public void processCustomerDeliveryNote(PackingNote pn, Plant plant, boolean correctionTicket, boolean onSiteInventory) throws ServerArchipelException;

	public ArrayList getAllPackingNoteContainers(long packingNoteId) throws ServerArchipelException;

	/**
	 * processed is a String, not a boolean.
	 */
	public PackingNote getPackingNoteFromDeliveryVariations(long distributionpoint_id, long product_id, long sizedefinition_id, long finishingmethod_id, long deliverydate, String processed) throws ServerArchipelException;

	public ArrayList<DTOPackingNote> getPrePackingNotesForLinenSmoothener(SelectionCriteria sc) throws ServerArchipelException;

	public ArrayList<DTOLinenSmoothenerQuantities> getReduceQuantitiesForLinenSmoothener(ArrayList<Long> packingNotesIDs, SelectionCriteria parentSc) throws ServerArchipelException;

	/**
	 * Takes an Employee as the mail receiver, an int sortOrder and an exportToFolder flag.
	 */
	public long processSendIncidentalInventory(long fromCustomerNo, long toCustomerNo, Employee emailReceiver, int sortOrder, boolean exportToFolder) throws ServerArchipelException;

	public void reduceQuantitiesForLinenSmoothener(CallbackObject pl, ArrayList<Long> packingNotesIDs, ArrayList<DTOLinenSmoothenerQuantities> enteredQuantities, String dialogCode) throws ServerArchipelException;

	public void processPackingNotesForLinenSmoothener(List<Long> packingNotesIDs) throws ServerArchipelException;

	/**
	 * The file contents come as a single String; factor and testRun are ints.
	 */
	public long processReceiveIncidentalInventory(String fileContents, long customerID, long lInventoryDate, int factor, int testRun) throws ServerArchipelException;

	public List<Long> getChildNotesForBulkPackingNotes(List<Long> bulkNotesForSelectedRows) throws ServerArchipelException;

	/**
	 * Takes a typed list of notes and returns one PackingNote.
	 */
	public PackingNote createBulkPakingNoteForOutscanMultiReadShipment(List<PackingNote> packingNotes) throws ServerArchipelException;

	public void processPackingNotesLinkedToBulkDeliveryNote(PackingNote bulkPackingNote, boolean copyContainer) throws ServerArchipelException;

	public void refreshLinesOnBulkPackingNote(PackingNote bulkPackingNote, List<PackingNote> packingNotes) throws ServerArchipelException;

	public void processSinglePackingNoteFromMultiReadOutscan(PackingNote packingNote) throws ServerArchipelException;

	public int getPackingSequenceForDeliveryVariations(long productID) throws ServerArchipelException;

	public List<PackingNoteLine> findPackingNoteLinesFromMultiplePackingNotes(List<PackingNote> packingNotes) throws ServerArchipelException;

	public void storeAllPackingNoteLines(List<PackingNoteLine> packingNoteLines) throws ServerArchipelException;

	/**
	 * The container is passed as a long.
	 */
	public void updateContainersForMultiReadPackingNotes(long container, PackingNote bulkPackingNote, List<PackingNote> packingNotes) throws ServerArchipelException;

	public boolean hasScanProductsOnPackingNoteLines(PackingNote packingNote) throws ServerArchipelException;

	public void updateAllPakingNotesWithBulkPackingNoteNull(List<PackingNote> packingNotes) throws ServerArchipelException;

	/**
	 * Takes both the note and its lines.
	 */
	public void storeAllPackingNoteLinesAndProcessPackingNote(PackingNote packingNote, List<PackingNoteLine> packingNoteLines) throws ServerArchipelException;

	public void updateStatusInProgressForPackingNotesMultiReadShipment(List<PackingNote> packingNotes) throws ServerArchipelException;

	/**
	 * The quantity comes first as an int, then the line ID.
	 */
	public void updateOrderedQuantitiesOnPNL(int quantity, long pnlID) throws ServerArchipelException;

	public boolean canDeleteStandardDeliveryLineCheckRentalQuantityAdjustment(long plpdpID) throws ServerArchipelException;

	public List<Customer> findAllCustomersForRouteControl(RouteControl routeControl) throws ServerArchipelException;

	public List<PickedUpContainers> findPickedUpContainersForCustomer(RouteControl routeControl, Customer customer ) throws ServerArchipelException;

	public List<PickedUpContainers> findPickedUpContainersForRouteControl(RouteControl routeControl) throws ServerArchipelException;

	public void addContainerPickedUpsIfNeededAtInitialization(RouteControl routeControl) throws ServerArchipelException;

	public Stop getFirstStopForCustomerInRouteControl(RouteControl routeControl, Customer customer) throws ServerArchipelException;

	public void updatePickedUpContainersQuantity(PickedUpContainers pickedUpContainers, int quantity) throws ServerArchipelException;

	public boolean canPrintPackingNote(long packingNoteID) throws ServerArchipelException;

	public boolean existsPackingNoteLinkedToDeliveryNoteRemark(long deliveryNoteRemarkID) throws ServerArchipelException;

	public void inactivateAllOtherDeliveryNoteRemarks(long plantID, long newDateInactive, long dnrID) throws ServerArchipelException;

	public boolean existsOverlappingDeliveryNoteRemark(long plantID, long dateActive, long dateInactive, long dnrID) throws ServerArchipelException;

	public boolean arePrePackingNotes(List<Long> packingNoteIDs) throws ServerArchipelException;

	public List<DistributionPoint> getCollectionForDistributionPointSearchField( SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Returns List<PackingNote>; the cleanroom batch ID and number are both longs.
	 */
	public List<PackingNote> generateDeliveryNoteForCleanroomBatch( CallbackObject progress, long cleanroomBatchID, long cleanroomBatchNumber) throws ServerArchipelException;

	public int getPLPCChargeWashOnlyForCog(long date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	/**
	 * Returns a typed list keyed by container ID.
	 */
	public List<ExchangeCartCycle> getProductsLinkedToExchangeCart( long containerId) throws ServerArchipelException;

	public List<MultiReadExchangeCartCleanReturn> getProductsForExchangeCartCleanReturn( long containerId, long customerId) throws ServerArchipelException;

	public List<ExchangeCart> getExchangeCartsForCustomer(long customerId) throws ServerArchipelException;

	public boolean existsConfigurationForContainers() throws ServerArchipelException;

	public List<ExchangeCart> getCollectionForExchangeCart(SelectionCriteria sc) throws ServerArchipelException;

	public boolean existDeliveryStopsForExchangeCart(long exchangeCartID, long dateL) throws ServerArchipelException;

	public List<ExchangeCartSchedule> getSchedulesForExchangeCart( long exchangeCartID) throws ServerArchipelException;

	public void scanExchangeCart(PersistentObject obj) throws ServerArchipelException;

	public boolean alreadyExistsExchangeCartForContainer(long containerID) throws ServerArchipelException;

	public List<DeliveryScheme> getDeliverySchemesForExchangeCartDay(long dayID, long customerID) throws ServerArchipelException;

	public void createDeliveryVariationFromCPL(PersistentObject deliveryVariation) throws ServerArchipelException;

	public void generateAverageDeliveryVariations(CallbackObject pl, long ldeliveryDate, long minCustomerNo, long maxCustomerNo, long minDepartmentNo, long maxDepartmentNo, long minDistributionPointNo, long maxDistributionPointNo, String minActivityCode, String maxActivityCode, String minProductGroupCode, String maxProductGroupCode, String minProductCode, String maxProductCode, boolean garments, boolean nonGarments, boolean sales, ReasonCode reasonCode, int multiply, String reference, boolean fixedQuantity) throws ServerArchipelException;

	public WorkstationPLCConfig getPLCConfigForWorkorder(long workstationID, long workorderID) throws ServerArchipelException;

	public DTODouble getCleanReturnWeight(long containerID) throws ServerArchipelException;

	public long isContainerUsedAsReplacement(long containerID) throws ServerArchipelException;

	public void validateExchangeCart(long containerID, long dateLong, String dialogName) throws ServerArchipelException;

	public List<ExchangeCart> getExchangeCartsForCustomerAndDay(SelectionCriteria sc, long exchangeCartAction) throws ServerArchipelException;

	public List<DTOCustomerPerExchangeCarts> getCustomersForDateExchangeCartDetails(SelectionCriteria sc, long exchangeCartAction,String dialogName) throws ServerArchipelException;

	public long getContainerReplacement(long containerID) throws ServerArchipelException;

	public DTODouble getCalculatedWeightForExchangeCart(long containerID) throws ServerArchipelException;

	public PackingNote processExchangeCartAndGeneratePackingNote( long containerId, ExchangeCart exchangeCart) throws ServerArchipelException;

	/**
	 * weightDecimals is an int and the weighing sequence number a String.
	 */
	public WeighingTicket processExchangeCartFromCleanReturn( List<MultiReadExchangeCartCleanReturn> products, long containerId, ExchangeCart exchangeCart, double cleanReturnWeight, int weightDecimals, String weighingSequenceNo) throws ServerArchipelException;

	/**
	 * Takes Customer and Department objects and a weighing category ID.
	 */
	public WeighingTicket createWeighingTicketAndWTLForSoilWeighing( Customer customer, Department department, long weighingCategoryId, double cleanReturnWeight, int weightDecimals, String weighingSequenceNo) throws ServerArchipelException;

	public void processExchangeCartFromCleanReturnSubstitute( long containerId, ExchangeCart exchangeCart) throws ServerArchipelException;

	/**
	 * exchangeCartStay is an int; the result is a DTONumber.
	 */
	public DTONumber getCountedInAndScannedInExchangeCartsForDistrPoint( long distrPointId, long pickupDate, int exchangeCartStay) throws ServerArchipelException;

	public DeliveryPoint getDeliveryPointGeneralWithAddress( long deliveryPointID) throws ServerArchipelException;

	public ArrayList<PackingNoteLine> getLinesForExchangeCartPacking(long packingNoteID) throws ServerArchipelException;

	public List<ExchangeCartSchedule> getExchangeCartSchedulesCollection(long exchangeCartID, long customerID) throws ServerArchipelException;

	public void fillWearerAccountabilityHist(CallbackObject pl, ArrayList<RouteControl> routeControls) throws ServerArchipelException;

	public void updateContainerForReplacement(long oldContainerId, long newContainerId, ExchangeCart exchangeCart) throws ServerArchipelException;

	public void processSubstituteContainer(long substituteId, ExchangeCart exchangeCart) throws ServerArchipelException;

	public void processSubstituteBackContainer(long substituteId, ExchangeCart exchangeCart) throws ServerArchipelException;

	public void validateExchangeCartForCleanReturn(long containerID) throws ServerArchipelException;

	public void validateExchangeCartReplacement(long containerID, long exchangeCartID) throws ServerArchipelException;

	public List<WeighingCategoryPerCustomer> getWeighingCategoryPerCustomerForCleanWeigh(long customerId) throws ServerArchipelException;

	public void validateExchangeCartForSwapBack(long containerID, long exchangeCartID) throws ServerArchipelException;

	public void updateContainerPackingStatus(ExchangeCart exchangeCart, int status) throws ServerArchipelException;

	public PackingNote processExchangeCartForPacking(long containerID, ExchangeCart exchangeCart) throws ServerArchipelException;

	public List<WeighingCategory> getWeighingCategoryForExchangeCart(long customerId) throws ServerArchipelException;

	public List<WeightInfo> getWeightsForExchangeCart(long customerId) throws ServerArchipelException;

	/**
	 * Returns a generic PersistentObject.
	 */
	public PersistentObject getExchangeCartOrReplacement(long containerID) throws ServerArchipelException;

	public String getContainerReplacingExchangeCart(long exchangeCartID) throws ServerArchipelException;

	public void disconnectExchangeCart(long exchangeCartID) throws ServerArchipelException;

	public Container getContainer(long containerID) throws ServerArchipelException;

	public void withdrawExchangeCart( ExchangeCartDeliveryStop exchangeCartDeliveryStop) throws ServerArchipelException;

	public long addExchangeCart(ExchangeCart obj) throws ServerArchipelException;

	/**
	 * Takes a PackingNote and a Container and returns an int.
	 */
	public int validateExchangeCartFromDeliveryNote(PackingNote packingNote, Container container) throws ServerArchipelException;

	public long getExchangeCartFromPackingNoteExchangeCart( PackingNote packingNote) throws ServerArchipelException;

	public boolean isDeliverySchemeInUseForExchangeCart(long deliverySchemeId, long customerID) throws ServerArchipelException;

	public List<ExchangeCart> getExchangeCartsForCustomerAndDayCleanReturn( SelectionCriteria sc) throws ServerArchipelException;

	public int getRouteControlExportedToPDAStatus(long stopID) throws ServerArchipelException;

	public boolean existsPackingNoteBox(long packingNoteID) throws ServerArchipelException;

	public PackingNote existsPackingnoteForPLPC(long customerID, long deliveryDate, long productID, long sizeID, long fmID) throws ServerArchipelException;

	public ArrayList getWeighingTickets(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Overload of cancelWeighingTickets that takes a long array of ticket IDs.
	 */
	public void cancelWeighingTickets(long[] weighingTickets) throws ServerArchipelException;

	public boolean doPackingNotesHaveDeliveryVariations(List<Long> pnIDs) throws ServerArchipelException;

	public WeighingTicket getWeighingTicketExtraInfo(long wtID) throws ServerArchipelException;

	public UniqueItemRoute getReturnRouteInfoForPickUpDateAndDistributionPoint(long plantID, long lastInDateLong, long distributionPointID) throws ServerArchipelException;

	public boolean existsNotInvoicedWeighingTicket(long customerId, long wcId, long endDateLong, int invoiceMethod) throws ServerArchipelException;

	public boolean existsNotInvoicedDeliveryNote(long customerId, long wcId, long endDateLong, int invoiceMethod) throws ServerArchipelException;

	/**
	 * isAllowDNLinesWithoutRQA is a flag that comes before the note.
	 */
	public void checkForNegativeCircInventory(boolean isAllowDNLinesWithoutRQA, PackingNote pn) throws ServerArchipelException;

	public ArrayList getActiveDeliverySchemesForRouteStop(long routeStopID) throws ServerArchipelException;

	public int getTotalDelivered(long plpdID, long dipID, long productID, long sizeDefintionID, long finishingMethodID) throws ServerArchipelException;

	public String getOpenCRBforPN(long pnID) throws ServerArchipelException;

	public ArrayList getAllWeighingTicketsSearchFieldTable(SelectionCriteria sc, ArrayList possibleStatusCodes, ArrayList possibleOrigins) throws ServerArchipelException;

	public void restoreDeliveryVariationsForCancelledPackingNote(PackingNote packingNote) throws ServerArchipelException;

	/**
	 * Returns a short.
	 */
	public short getFirstUniqueSequence(long routeID, int ssDeliverySortSequenceUsage) throws ServerArchipelException;

	public List<DTOCode> getRouteCodeMasterList() throws ServerArchipelException;

	public ArrayList<RouteStop> getRouteStopsForRouteControlCreation(long routeID) throws ServerArchipelException;

	public boolean existOutstandingLines(long packingNoteID) throws ServerArchipelException;

	/**
	 * printCNAction is an int; a list of Strings comes back.
	 */
	public List<String> getPnReferencesForCN(long customerID, long deliveryDate, int printCNAction) throws ServerArchipelException;

	public String getCNExternalOrderNumber(long consignmentNoteNumber) throws ServerArchipelException;

	public List<DTOPackingNoteStackCheck> getPackingNotesForStackCheck(String searchName, long customerId, long productID, long selectedSizeId) throws ServerArchipelException;

	public List<DTOTSRouteInfo> getRoutesForSelection(long date, boolean pendingNotes) throws ServerArchipelException;

	public List<PackingNote> getPackingNoteListForOverview(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * noOfContainers is a long here.
	 */
	public void generatePackingNotesFromInscan(CallbackObject pl, long customerID, long noOfContainers, long lproductionDate) throws ServerArchipelException;

	public List<DTOCustomerInfo> getCustomerListForGeneratePNAtInscan() throws ServerArchipelException;

	public long getNrOfScannedContainersByCustomer(long buId, long customerId) throws ServerArchipelException;

	/**
	 * Takes a container count and an employee ID next to the note and its delivery date.
	 */
	public void processDeliveryNotePackingNoteOverview(long packingNoteID, long deliveryDate, long noOfContainers, long employeeID) throws ServerArchipelException;

	/**
	 * Has the same parameters as the dialog-code overload of generatePackingNotes plus a trailing
	 * nrOfContainers, and returns a typed ArrayList<PackingNote>.
	 */
	public ArrayList<PackingNote> generatePackingNotesWithNrOfContainers(CallbackObject pl, long businessUnitID, ArrayList distributionPoints, long ldeliveryDate, long lproductionDate, long lpackDeadlineDate, boolean isCalledFromDeliveryVarForm, String dialogCode, int deliveriesType, String reference, String pnRemark, String dnRemark, boolean generatePrePackingNotes, boolean isSplitByReference, long nrOfContainers) throws ServerArchipelException;
}
