/*
 * Declares the persistence contract for packing notes on top of the generic IPersistenceDelegate
 * for PackingNote. It offers lookups by ID, note number, stop, route control, distribution point
 * and customer, plus updates of status, signature, route, delivery date and invoice state. Callers
 * pass IDs, dates, flags or SelectionCriteria and get back PackingNote objects, DTOs, flags or raw
 * ArrayLists whose element types the signatures leave open. The bag tag Hashtable accessors keep a
 * per-customer map on the delegate between calls, and they are the only methods that declare no
 * ServerArchipelException. The invoicing methods at the end each take a list of packing notes and
 * an InvoiceHeader.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ProcessSaperionPDFArchiving;
import obvatia.bl.applicationaccess.SendReportsByEmail;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.delivery.ExportDeliveryNoteToCSV;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.webservice.LinenAssist.PackingNoteStruct;
import obvatia.callback.CallbackObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.DTONumber;
import obvatia.dto.delivery.DTOLinenSmoothenerQuantities;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.dto.ra.DeliveryPickUpDTO;
import obvatia.dto.stackcheck.DTOPackingNoteStackCheck;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import obvatia.util.SendReportsFromServer;

import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * All access to the database regarding the packing notes (delivery notes).
 * @see obvatia.bl.delivery.PackingNote
 */
public interface IPDPackingNote extends IPersistenceDelegate<PackingNote> {

	/**
	 * Collection of packing notes; with details the lines are loaded too.
	 */
	public ArrayList dynamicGetCollection(SelectionCriteria criteria, boolean withDetails) throws ServerArchipelException;

	/**
	 * Returns a raw ArrayList, so the element type is not fixed by the signature; callers cast
	 * each element, and an implementation that changes what it puts in the list breaks them at run
	 * time, not at compile time. The same holds for every raw ArrayList return below.
	 */
	public ArrayList getCollectionForCancel(SelectionCriteria criteria, boolean withLines) throws ServerArchipelException;

	/**
	 * Takes its filters as separate flags and a delivery date instead of SelectionCriteria.
	 * isAnyBulkOrBinForCleanUp takes the same processed, inProgress, cancelled and deliveryDate
	 * parameters plus an origin, so the two should read those flags alike for a check and the
	 * collection to agree.
	 */
	public ArrayList getCollectionForCleanUp(boolean processed, boolean inProgress, boolean cancelled, Date deliveryDate,
			boolean deleteBulk, boolean deleteBin) throws ServerArchipelException;

	public ArrayList getCollectionForCombo(SelectionCriteria criteria) throws ServerArchipelException;

	public ArrayList getCollectionForSalesOrders(SelectionCriteria criteria) throws ServerArchipelException;

	/**
	 * Takes the same five parameters as getDynamicCollectionForSearchField, but this one returns a
	 * typed list of PackingNote while the other returns a raw ArrayList.
	 */
	public ArrayList<PackingNote> getCollectionForSearchField(CallbackObject progress, SelectionCriteria criteria,
			ArrayList possibleStatuses, ArrayList possibleOrigins) throws ServerArchipelException;

	/**
	 * Same parameters as getCollectionForSearchField; because the result is raw, callers must not
	 * assume it holds PackingNote objects.
	 */
	public ArrayList getDynamicCollectionForSearchField(CallbackObject progress, SelectionCriteria criteria,
			ArrayList possibleStatuses, ArrayList possibleOrigins) throws ServerArchipelException;

	/**
	 * The bulk flag is the only thing besides the criteria that shapes the result.
	 */
	public ArrayList getDetailsCollection(SelectionCriteria criteria, boolean bulk) throws ServerArchipelException;

	/**
	 * Returns the List interface rather than ArrayList, so callers that need ArrayList methods
	 * must copy the result.
	 */
	public List<PackingNote> getPackingNoteListForOverview(SelectionCriteria criteria) throws ServerArchipelException;

	/**
	 * Loads status, timestamp and origin of the note.
	 */
	public void loadPackingNoteStatus(PackingNote packingNote) throws ServerArchipelException;

	/**
	 * Returns void, so the result can only arrive by filling in the PackingNote the caller passes.
	 */
	public void loadDetailsForContainerScan(PackingNote packingNote) throws ServerArchipelException;

	/**
	 * Takes only the ID and builds a new PackingNote, unlike the void loaders that fill a caller's
	 * object.
	 */
	public PackingNote loadInfoForErrorMessage(long packingNoteID) throws ServerArchipelException;

	public PackingNote loadInfoForOrderForm(long packingNoteID) throws ServerArchipelException;

	/**
	 * Keyed by a note number, not by a database ID; getPackingNoteByNumber also takes a note
	 * number, so mixing up the two kinds of long compiles without complaint.
	 */
	public PackingNote loadPackingNoteForContainerShipping(long packingNoteNumber) throws ServerArchipelException;

	/**
	 * Returns void; the loaded notes leave only through the exporter passed in.
	 */
	public void loadAndExportPackingNotesToCSV(List<Long> packingNoteIDs, ExportDeliveryNoteToCSV exporter) throws ServerArchipelException;

	public PackingNote getLastNote(long clientLocationID) throws ServerArchipelException;

	/**
	 * Returns the general PersistentObject type, not a number, so the caller must cast it to use
	 * the result.
	 */
	public PersistentObject getNextNoteNumber(long noteNumber, long plantDepartmentID) throws ServerArchipelException;

	public PackingNote getPackingNoteByNumber(long noteNumber) throws ServerArchipelException;

	public PackingNote getPackingNoteForContainerStickerLST(long packingNoteID) throws ServerArchipelException;

	public PackingNote getPackingNoteInfoForPrintingContainerLabels(long packingNoteID) throws ServerArchipelException;

	/**
	 * Returns a PackingNote rather than a boolean, so the caller gets the note itself and must
	 * handle the case where none is found.
	 */
	public PackingNote existsPackingnoteForPLPC(long customerID, Date deliveryDate, long productID, long sizeID,
			long finishingMethodID) throws ServerArchipelException;

	/**
	 * The workstation is given by its String code here, while updateInProcessAtWorkstation and
	 * getInProcessAtWorkstation take a numeric workstation ID.
	 */
	public long getLatestPNForPackingTS(String workstationCode, long businessUnitID) throws ServerArchipelException;

	public Language getLanguageFromPackingNoteID(long packingNoteID) throws ServerArchipelException;

	public Date getOldestCutoffDate(long packingNoteID) throws ServerArchipelException;

	/**
	 * The boolean size flag switches the calculation; the result is a double weight for the note.
	 */
	public double getTheoreticalWeightOfPackingNote(long packingNoteID, boolean size) throws ServerArchipelException;

	/**
	 * Note numbers of the given notes, separated by commas, for messages.
	 */
	public String getNoteNumbers(ArrayList<Long> packingNoteIDs) throws ServerArchipelException;

	/**
	 * Returns a String, not a list or flag, so callers get text back; defaultReduceFactor is an
	 * int compared against the notes.
	 */
	public String getCustomerWithWrongReduceFactor(ArrayList<Long> packingNoteIDs, int defaultReduceFactor) throws ServerArchipelException;

	/**
	 * Takes whole Stop, Plant and RouteControl objects plus a double version and returns the
	 * result as one String.
	 */
	public String getDelInfoForPDAEU(Stop stop, Plant plant, RouteControl routeControl, double version) throws ServerArchipelException;

	/**
	 * The stops come in as one String rather than a list, so the caller must format them the way
	 * the implementation parses them.
	 */
	public List<DeliveryPickUpDTO> getDelPickUpInfoForRAMobile(String stopListForRoutesDownloaded) throws ServerArchipelException;

	public ArrayList<PackingNote> getLastPackingNotesForCustomer(long customerID) throws ServerArchipelException;

	public ArrayList<PackingNote> getAllLinkedNotes(long packingNoteID) throws ServerArchipelException;

	/**
	 * Typed list in and out, unlike most of this interface.
	 */
	public List<DTONumber> getBulkPackingNotes(List<Long> packingNoteIDs) throws ServerArchipelException;

	/**
	 * Takes a list of bulk note IDs and returns a flat list of Long with no link back to which
	 * bulk note each came from.
	 */
	public List<Long> getChildNotesForBulkPackingNotes(List<Long> bulkPackingNoteIDs) throws ServerArchipelException;

	public ArrayList getAllForExportToPassePartout(Date minDate, Date maxDate) throws ServerArchipelException;

	/**
	 * The fromGeneration flag is shared with getPackingNotesForRouteControls.
	 */
	public ArrayList getBagTagsForPackingNotes(ArrayList packingNoteIDs, boolean fromGeneration) throws ServerArchipelException;

	/**
	 * The plant department range comes as a pair of String bounds; getPackingNotesForRouteControls
	 * takes the same pair.
	 */
	public ArrayList getBagTagsForRouteControls(ArrayList routeControlIDs, String minPlantDepartment, String maxPlantDepartment) throws ServerArchipelException;

	/**
	 * Same shape as getBagTagsForRouteControls, but its String bounds are plant codes, not plant
	 * departments.
	 */
	public ArrayList getBundlePackingNotesForRouteControls(ArrayList routeControlIDs, String minPlantCode, String maxPlantCode) throws ServerArchipelException;

	public ArrayList getCollectionFromVCreatePickListRscPnas(long routeControlID) throws ServerArchipelException;

	public ArrayList getCollectionFromVCreatePickListRscPnps(long routeControlID, long stockRoomID) throws ServerArchipelException;

	/**
	 * passNumbers is a flag, not a list of numbers; the notes are chosen by the ID list.
	 */
	public ArrayList getDeliveryNotesForAsciiPrinting(ArrayList packingNoteIDs, boolean passNumbers) throws ServerArchipelException;

	/**
	 * sortAscending only sets the order of the returned notes for the one route control.
	 */
	public ArrayList getDeliveryNotesPerRouteControl(long routeControlID, boolean sortAscending) throws ServerArchipelException;

	public ArrayList<PackingNote> getNotAssignedDelNotes(RouteControl routeControl) throws ServerArchipelException;

	public ArrayList getPackingNotesForContainerStickerLST(ArrayList packingNoteIDs) throws ServerArchipelException;

	public ArrayList getPackingNotesForDeletedTestInvoices(ArrayList invoiceHeaderIDs) throws ServerArchipelException;

	/**
	 * Writes the notes of the plant not exported yet to the writer; returns the number of records written.
	 */
	public long getPackingNotesForExportToDelNote(Plant plant, OutputStreamWriter writer, FileWriter log) throws ServerArchipelException;

	/**
	 * Takes no arguments, so the selection rests entirely in the implementation.
	 */
	public ArrayList getPackingNotesForInvoices() throws ServerArchipelException;

	public ArrayList getPackingNotesForPrintingPackers(ArrayList packingNoteIDs) throws ServerArchipelException;

	/**
	 * Same ID list and String department range as getBagTagsForRouteControls, plus the
	 * fromGeneration flag.
	 */
	public ArrayList getPackingNotesForRouteControls(ArrayList routeControlIDs, String minPlantDepartment, String maxPlantDepartment,
			boolean fromGeneration) throws ServerArchipelException;

	/**
	 * Filters on a search name String plus customer, product and size IDs and returns typed DTOs.
	 */
	public List<DTOPackingNoteStackCheck> getPackingNotesForStackCheck(String searchName, long customerID, long productID,
			long sizeID) throws ServerArchipelException;

	public ArrayList<PackingNote> getPackingNotesForStop(Stop stop) throws ServerArchipelException;

	public ArrayList getPackingNotesForTransportCost(ArrayList workOrderIDs, Date startDate, Date endDate) throws ServerArchipelException;

	public ArrayList getPackingNotesForWiperStickerBDE(ArrayList packingNoteIDs) throws ServerArchipelException;

	public ArrayList getPackingNotesForWiperStickerBNL(ArrayList packingNoteIDs) throws ServerArchipelException;

	public ArrayList<DTOPackingNote> getPrePackingNotesForLinenSmoothener(SelectionCriteria criteria) throws ServerArchipelException;

	public ArrayList<DTOLinenSmoothenerQuantities> getReduceQuantitiesForLinenSmoothener(ArrayList<Long> packingNoteIDs,
			SelectionCriteria criteria) throws ServerArchipelException;

	/**
	 * The three-argument form of the overload at 646; that one adds onlyNotCancelled, so both
	 * forms should match on everything else.
	 */
	public boolean arePackingNotesForCustomerRouteDate(long customerID, long routeID, Date drivingDate) throws ServerArchipelException;

	public boolean canPrintPackingNote(long packingNoteID) throws ServerArchipelException;

	public boolean containsWiperBox(long packingNoteID, boolean isBDE) throws ServerArchipelException;

	public boolean existOtherPNNotCompleted(long packingNoteID, List<String> packingNotesFound, String referenceNumber) throws ServerArchipelException;

	public boolean existsBulkPackingNotes(long customerID, long departmentID) throws ServerArchipelException;

	public boolean existsNotInvoicedDeliveryNote(long customerID, long weighingCategoryID, Date endDate, int invoiceMethod) throws ServerArchipelException;

	public boolean hasAnyLinesNotBulk(long packingNoteID) throws ServerArchipelException;

	public boolean hasLines(long packingNoteID) throws ServerArchipelException;

	public boolean hasLinesWithPutup(long packingNoteID) throws ServerArchipelException;

	public boolean hasShortagesForReport(long bulkPackingNoteID) throws ServerArchipelException;

	public boolean hasSoilCountProducts(long packingNoteID, long customerID, Date deliveryDate) throws ServerArchipelException;

	/**
	 * Takes the same cleanup flags as getCollectionForCleanUp, plus an int origin, and returns
	 * only whether anything matches.
	 */
	public boolean isAnyBulkOrBinForCleanUp(int origin, boolean processed, boolean inProgress, boolean cancelled, Date deliveryDate) throws ServerArchipelException;

	public boolean isNoteAlreadyCorrected(long correctedNoteID, long correctionNoteID) throws ServerArchipelException;

	public boolean isNoteInvoiced(long packingNoteID) throws ServerArchipelException;

	public boolean packingNoteHasDeliverableLine(long packingNoteID) throws ServerArchipelException;

	/**
	 * Takes a raw list of route controls; it returns void and declares ServerArchipelException for
	 * failure.
	 */
	public void automaticReplacementUnitex(ArrayList routeControls) throws ServerArchipelException;

	/**
	 * Takes the stops as a typed list; one call covers all of them.
	 */
	public void batchUpdatePackingNotesForCustomerRouteDate(ArrayList<Stop> stops) throws ServerArchipelException;

	public void setPackingNotesForRouteToSigned(long routeControlID, boolean signed) throws ServerArchipelException;

	public void setToNullBulkPackingNote(PackingNote packingNote) throws ServerArchipelException;

	/**
	 * Works from a whole PackingNote, while storeNumberOfColliGivenPNL sets the count for a single
	 * packing note line.
	 */
	public void storeNumberOfColli(PackingNote packingNote) throws ServerArchipelException;

	public void storeNumberOfColliGivenPNL(int numberOfColli, long packingNoteLineID) throws ServerArchipelException;

	public void unlinkPNFromStop(long stopID) throws ServerArchipelException;

	public void updateCustomerPN(PackingNote packingNote) throws ServerArchipelException;

	public void updateExportedPackingNotes(Plant plant) throws ServerArchipelException;

	/**
	 * Returns a Workstation; getInProcessAtWorkstation reads the same in-process state without
	 * changing it.
	 */
	public Workstation updateInProcessAtWorkstation(long packingNoteID, long workstationID, boolean inProcess) throws ServerArchipelException;

	/**
	 * The one-argument form; the overload below adds an explicit invoiced flag.
	 */
	public void updateInvoiceStatus(ArrayList packingNoteIDs) throws ServerArchipelException;

	/**
	 * The flag lets the caller set the status either way for the same ID list.
	 */
	public void updateInvoiceStatus(ArrayList packingNoteIDs, boolean invoiced) throws ServerArchipelException;

	public void updateLinkedNotes(PackingNote packingNote) throws ServerArchipelException;

	/**
	 * An update that also returns a raw list, so callers should read the result rather than
	 * reload.
	 */
	public ArrayList updatePackingNoteForShowOnInvoiceAppendix(long packingNoteID, boolean showOnInvoiceAppendix) throws ServerArchipelException;

	public void updatePackingNoteForTruckLoadList(ArrayList packingNoteLines) throws ServerArchipelException;

	/**
	 * Takes only the stop; the overload below narrows it with a note number, and
	 * updatePackingNoteSignatureForDelNotes takes a comma-separated String of note numbers.
	 */
	public void updatePackingNoteSignature(long stopID) throws ServerArchipelException;

	public void updatePackingNoteSignature(long stopID, long noteNumber) throws ServerArchipelException;

	/**
	 * Same arguments as updatePackingNoteWithStopForDelivery; the two differ only in the method
	 * chosen, so callers must pick the right one by name.
	 */
	public void updatePackingNoteWithStop(long packingNoteID, Stop stop) throws ServerArchipelException;

	public void updatePackingNotesForCancelStop(long stopID) throws ServerArchipelException;

	public void updatePrePackingNotes(List<Long> packingNoteIDs) throws ServerArchipelException;

	public void updateStatusCustomerPackingNoteWhenAllLinkedCancelled(ArrayList customerPackingNoteIDs) throws ServerArchipelException;

	/**
	 * Adds onlyNotCancelled to the three-argument form at 574.
	 */
	public boolean arePackingNotesForCustomerRouteDate(long customerID, long routeID, Date drivingDate, boolean onlyNotCancelled) throws ServerArchipelException;

	public boolean existsNewPackingNoteforDistribPoint(long distributionPointID, Date deliveryDate) throws ServerArchipelException;

	public boolean isLinkedToCustomerPackingNote(long packingNoteID) throws ServerArchipelException;

	/**
	 * True when a packing note of the distribution point for the date, origin and plant department
	 * exists; the last argument excludes that note (or -1 for none).
	 */
	public boolean isPackingNoteFound(long distributionPointID, Date deliveryDate, int origin, long plantDepartmentID,
			long excludedPackingNoteID) throws ServerArchipelException;

	/**
	 * Shares its first four parameters with isPackingNoteFound, but ends with the flag
	 * straightEvenReturn instead of an ID to exclude, and returns the note itself.
	 */
	public PackingNote getPackingNoteFound(long distributionPointID, Date deliveryDate, int origin, long plantDepartmentID,
			boolean straightEvenReturn) throws ServerArchipelException;

	/**
	 * The same four keys as isPackingNoteFound, plus the ID of the packing note to check.
	 */
	public boolean isStandardDeliveryProcessedOnPackingNote(long distributionPointID, Date deliveryDate, int origin,
			long plantDepartmentID, long packingNoteID) throws ServerArchipelException;

	/**
	 * Keyed by the mobile device ID and the packing note ID; unlockPackingNote below takes only
	 * the device ID.
	 */
	public boolean isPackingNoteLockedByAnotherWorkstation(long mobileDeviceID, long packingNoteID) throws ServerArchipelException;

	/**
	 * Takes only the mobile device ID, so the release is tied to the device and not to one packing
	 * note.
	 */
	public void unlockPackingNote(long mobileDeviceID) throws ServerArchipelException;

	/**
	 * The same first four keys as getPackingNoteFound, but ends with a process business unit ID.
	 */
	public PackingNote getPackingNote(long distributionPointID, Date deliveryDate, int origin, long plantDepartmentID,
			long processBusinessUnitID) throws ServerArchipelException;

	public PackingNote getNotInvoicedPackingNote(long distributionPointID, Date deliveryDate, int origin) throws ServerArchipelException;

	/**
	 * Takes statuses as a list with a route control and invoice date. Every overload uses only
	 * long, Date, int and boolean arguments, so a call with flags in the wrong order still
	 * compiles and can bind to a different overload.
	 */
	public ArrayList getNotInvoicedNotes(long customerID, ArrayList statuses, long invoiceBusinessUnitID, long routeControlID,
			Date invoiceDate, boolean onlyDirect, boolean withLines, boolean withDetails, boolean onlyDelivered) throws ServerArchipelException;

	/**
	 * Chooses a single status ID and a start and end date instead of a status list and route
	 * control; invoiceType and forecast come after the flags.
	 */
	public ArrayList getNotInvoicedNotes(long customerID, long statusID, long invoiceBusinessUnitID, Date startDate, Date endDate,
			boolean onlyDirect, boolean withLines, int invoiceType, boolean forecast) throws ServerArchipelException;

	/**
	 * As the overload above, with a raw list of customer activities added at the end.
	 */
	public ArrayList getNotInvoicedNotes(long customerID, long statusID, long invoiceBusinessUnitID, Date startDate, Date endDate,
			boolean onlyDirect, boolean withLines, int invoiceType, boolean forecast, ArrayList customerActivities) throws ServerArchipelException;

	/**
	 * As the overload at 677 with an onlyWeighing flag added; the overload below adds both this
	 * flag and customer activities.
	 */
	public ArrayList getNotInvoicedNotes(long customerID, long statusID, long invoiceBusinessUnitID, Date startDate, Date endDate,
			boolean onlyDirect, boolean withLines, int invoiceType, boolean forecast, boolean onlyWeighing) throws ServerArchipelException;

	public ArrayList getNotInvoicedNotes(long customerID, long statusID, long invoiceBusinessUnitID, Date startDate, Date endDate,
			boolean onlyDirect, boolean withLines, int invoiceType, boolean forecast, boolean onlyWeighing,
			ArrayList customerActivities) throws ServerArchipelException;

	/**
	 * The short form: only a start date and an int origin, with no end date, invoice type or
	 * forecast.
	 */
	public ArrayList getNotInvoicedNotes(long customerID, long statusID, long invoiceBusinessUnitID, Date startDate, int origin,
			boolean withLines) throws ServerArchipelException;

	/**
	 * As the overload above, with customer activities added.
	 */
	public ArrayList getNotInvoicedNotes(long customerID, long statusID, long invoiceBusinessUnitID, Date startDate, int origin,
			boolean withLines, ArrayList customerActivities) throws ServerArchipelException;

	/**
	 * Takes a typed list of Status, where getNotInvoicedNotes at 674 takes a raw statuses list.
	 */
	public ArrayList getNotesInfo(long customerID, ArrayList<Status> statuses, long invoiceBusinessUnitID, Date startDate,
			Date endDate, boolean withLines) throws ServerArchipelException;

	/**
	 * Takes a distribution point, a date and the product, size and finishing method keys, and
	 * returns a typed list.
	 */
	public ArrayList<PackingNote> getNotesInProgressAfterDate(long distributionPointID, Date date, long productID, long sizeID,
			long finishingMethodID) throws ServerArchipelException;

	public ArrayList<PackingNote> getPackingNotesForPackingAssistant(RouteControl routeControl, long statusID,
			long plantDepartmentID) throws ServerArchipelException;

	public ArrayList getPackingNotesForExportPDS(long routeControlID) throws ServerArchipelException;

	public ArrayList getPackingNotesToMove(long stopID) throws ServerArchipelException;

	/**
	 * Pairs a delivery date with a raw list of packing note IDs and returns a raw list.
	 */
	public ArrayList getRouteControlForSelectedDeliveryDate(Date deliveryDate, ArrayList packingNoteIDs) throws ServerArchipelException;

	public ArrayList getTransportArticlesForExternalRouteOptimization(long stopID, long languageID) throws ServerArchipelException;

	/**
	 * Per delivery date (as long) the quantity of the product delivered at the distribution point.
	 */
	public Map<Long, Long> getVisitedDays(long distributionPointID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException;

	/**
	 * Takes a business unit code String and returns a long; the overload below takes a numeric
	 * note number and business unit ID and returns a PackingNoteStruct.
	 */
	public long getNoteNumber(String businessUnitCode) throws ServerArchipelException;

	public PackingNoteStruct getNoteNumber_PDAInfo(long noteNumber, long businessUnitID) throws ServerArchipelException;

	public String getPNReferenceNumber(long packingNoteID) throws ServerArchipelException;

	public long getPackingNoteIDForinvoiceAndOrigin(long invoiceHeaderID, int origin) throws ServerArchipelException;

	/**
	 * Takes seven keys; onlyNotPrinted narrows the search, and the result is a single long.
	 */
	public long getPackingNoteInProgress(long distributionPointID, long deliveryPointID, long processBusinessUnitID, Date deliveryDate,
			long plantDepartmentID, long internalBusinessUnitID, boolean onlyNotPrinted) throws ServerArchipelException;

	/**
	 * Maps the count of regular bags for the process business unit to a count of extra bags.
	 */
	public int getNumberOfExtraBags(long processBusinessUnitID, int numberOfRegularBags) throws ServerArchipelException;

	public int getServiceDaysForPackingNoteProdDate(long packingNoteID) throws ServerArchipelException;

	public Date getDeliveryDate(long packingNoteID) throws ServerArchipelException;

	public long getDeliveryPointID(long packingNoteID) throws ServerArchipelException;

	public long getRouteID(long packingNoteID) throws ServerArchipelException;

	/**
	 * Bag tags created per customer during the current packing note generation.
	 */
	public Hashtable<Long, ArrayList<BagTag>> getBtCreatedPerCust();

	/**
	 * Replaces the whole per-customer Hashtable returned by getBtCreatedPerCust; like that getter
	 * it declares no ServerArchipelException, and Hashtable synchronizes each single call but not
	 * a read followed by a write.
	 */
	public void setBtCreatedPerCust(Hashtable<Long, ArrayList<BagTag>> bagTagsCreatedPerCustomer);

	/**
	 * Takes only the bulk packing note ID; there is no separate list of child notes.
	 */
	public void setBulkPackingNote(long bulkPackingNoteID) throws ServerArchipelException;

	/**
	 * Returns void; results leave only through the sender and process objects passed in.
	 */
	public void exportToSaperionPDFArchiving(SendReportsFromServer sender, long plantID, ProcessSaperionPDFArchiving process) throws ServerArchipelException;

	public void recordEmployeeDN(long packingNoteID, long employeeID) throws ServerArchipelException;

	/**
	 * Sets the delivery date and the route control, stop number, stop ID and route ID together in
	 * one call.
	 */
	public void updateDeliveryDateAndRouteInfo(long packingNoteID, Date deliveryDate, long routeControlID, int stopNumber,
			long stopID, long routeID) throws ServerArchipelException;

	/**
	 * Moves from an old stop ID to a new one along with route control, stop number and route; the
	 * arguments are all long except the int stop number, so their order matters.
	 */
	public void updateForExternalOptimizing(long oldStopID, long newStopID, long routeControlID, int stopNumber,
			long routeID) throws ServerArchipelException;

	public void updatePNProductionDate(long packingNoteID, Date productionDate) throws ServerArchipelException;

	/**
	 * The original flag decides which delivery date the call sets.
	 */
	public void updatePackingNoteDeliveryDate(long packingNoteID, Date deliveryDate, boolean original) throws ServerArchipelException;

	public void updatePackingNoteStatus(long packingNoteID, long statusID) throws ServerArchipelException;

	public void updatePackingNoteWithStopForDelivery(long packingNoteID, Stop stop) throws ServerArchipelException;

	/**
	 * Keys on customer, route and driving date, like arePackingNotesForCustomerRouteDate, and
	 * writes the route control, stop, stop number and status.
	 */
	public void updatePackingNotesForCustomerRouteDate(long customerID, long routeID, Date drivingDate, long routeControlID,
			long stopID, int stopNumber, long statusID) throws ServerArchipelException;

	/**
	 * Takes a whole RouteControl object, unlike the numeric route control ID in
	 * updateForExternalOptimizing.
	 */
	public void updatePackingNotesForMoveStop(long originalStopID, long newStopID, RouteControl routeControl, int stopNumber,
			Date deliveryDate) throws ServerArchipelException;

	/**
	 * Packing notes of the customer at the business unit that are not completed yet.
	 */
	public ArrayList getOutstandingNotes(long customerID, long businessUnitID) throws ServerArchipelException;

	/**
	 * Packing notes of the customer at the business unit that are completed but not invoiced yet.
	 */
	public ArrayList getOutstandingNotInvoicedNotes(long customerID, long businessUnitID) throws ServerArchipelException;

	/**
	 * Marks the delivery notes (comma separated note numbers) of the stop as signed.
	 */
	public void updatePackingNoteSignatureForDelNotes(long stopID, String noteNumbers) throws ServerArchipelException;

	/**
	 * Loads the lines, containers and instructions of the note as shown by the packing assistant.
	 */
	public void fillPackingNotesForPackingAssistant(PackingNote packingNote, long languageID, long plantDepartmentID)
			throws ServerArchipelException;

	/**
	 * ID of the open packing note of the packing station for the distribution point, route control
	 * and delivery date; -1 when there is none.
	 */
	public long getExistingPackingNoteforPackingTS(long businessUnitID, long distributionPointID, long routeControlID,
			Date deliveryDate) throws ServerArchipelException;

	/**
	 * Workstation (other than the given one) at which the packing note is being processed; null when none.
	 */
	public Workstation getInProcessAtWorkstation(long packingNoteID, long workstationID) throws ServerArchipelException;

	/**
	 * As getNotInvoicedNotes for a route control, also taking the customer's notes delivered by
	 * other route controls.
	 */
	public ArrayList getNotInvoicedNotesAlsoFromOtherRC(long customerID, ArrayList<Status> statuses, long invoiceBusinessUnitID,
			long routeControlID, Date invoiceDate, boolean onlyDirect, boolean withLines, boolean withDetails,
			boolean onlyDelivered) throws ServerArchipelException;

	/**
	 * Product groups delivered at the delivery point between the dates, with the days they were delivered.
	 */
	public List<ProductGroup> getVisitedDaysForDeliveryPoint(long deliveryPointID, Date startDate, Date endDate,
			long languageID) throws ServerArchipelException;

	/**
	 * Of the given packing notes, the ones not yet invoiced (re-read from the database).
	 */
	public ArrayList getNotInvoicedNotes(ArrayList packingNotes) throws ServerArchipelException;

	/**
	 * Sets the given packing notes to invoiced and links them to the invoice header.
	 */
	public void setDeliveryNotesToInvoiced(ArrayList packingNotes, InvoiceHeader invoiceHeader) throws ServerArchipelException;

	/**
	 * Updates the invoice status and invoice header of the given packing notes in one statement batch.
	 */
	public void updateDeliveryNotesToInvoiced(ArrayList packingNotes, InvoiceHeader invoiceHeader) throws ServerArchipelException;

	/**
	 * Inserts the links between the given packing notes and the invoice header.
	 */
	public void insertPNLForInvoiceHeader(ArrayList packingNotes, InvoiceHeader invoiceHeader) throws ServerArchipelException;

	/**
	 * Sets the containers of the given packing notes to invoiced with the invoice header.
	 */
	public void updatePackingNoteContainerToInvoiced(ArrayList packingNotes, InvoiceHeader invoiceHeader) throws ServerArchipelException;

	/**
	 * The delivery notes of the plant that wait to be sent by e-mail.
	 */
	public ArrayList<SendReportsByEmail.POEmailEntity> getPackingNotesToBeSendByEmail(long plantID) throws ServerArchipelException;
}
