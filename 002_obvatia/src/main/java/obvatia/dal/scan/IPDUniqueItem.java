package obvatia.dal.scan;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.CostPriceListPerPlant;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.InternalValueCalculationProcess;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.RecalculateEndDateForRentProcedures;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemModification;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.ga.GAUniqueItemDTO;
import obvatia.dto.la.LAUniqueItemDTO;
import obvatia.dto.ra.GarmentIDDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.io.OutputStreamWriter;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Persistence delegate for unique items (pool and non-pool): look-ups by ID code, the lists
 * the garment dispenser, stock and invoice processes work on, and the bulk updates done by the
 * plant processes (flags, rent stop, items put in circulation).
 */
public interface IPDUniqueItem extends IPersistenceDelegate<UniqueItem> {

	/**
	 * Looks up the ID of the item with the given ID code in the business unit; -1 when none.
	 */
	public long getUniqueItemID(String idCode, long businessUnitID) throws ServerArchipelException;

	/**
	 * Looks up the ID of the item with the given ID code, in the current business unit only when
	 * checkOnBU is set; -1 when none.
	 */
	public long getUniqueItemID(String idCode, boolean checkOnBU) throws ServerArchipelException;

	/**
	 * The code is searched as primary ID and/or as secondary ID; overAllUniqueGarmentID searches
	 * over all business units. Returns -1 when no item has the code.
	 */
	public long getUniqueItemID(String idCode, boolean checkOnBU, boolean overAllUniqueGarmentID, boolean searchPrimaryID, boolean searchSecondaryID) throws ServerArchipelException;

	/**
	 * Overload with an explicit business unit; the longest overload below documents -1 as the
	 * current business unit.
	 */
	public long getUniqueItemID(String idCode, boolean checkOnBU, boolean overAllUniqueGarmentID, boolean searchPrimaryID, boolean searchSecondaryID, long businessUnitID) throws ServerArchipelException;

	/**
	 * As above; businessUnitID -1 means the current business unit, and the three last flags
	 * include ragged items, OR packs and pool items in the search.
	 */
	public long getUniqueItemID(String idCode, boolean checkOnBU, boolean overAllUniqueGarmentID, boolean searchPrimaryID, boolean searchSecondaryID, long businessUnitID, boolean includeRagged, boolean includeORPacks, boolean includePoolItems) throws ServerArchipelException;

	/**
	 * For a smart barcode used by several items, the item with the lowest sequence number.
	 */
	public long getUniqueItemIdWithMinimumSequence(String idCode) throws ServerArchipelException;

	/**
	 * Loads the full item (pool or non-pool) with the given ID code in the business unit; null
	 * when none.
	 */
	public UniqueItem getUniqueItemByIDCode(long businessUnitID, String idCode) throws ServerArchipelException;

	/**
	 * The two flags mean the same as in getUniqueItemID: also search the secondary ID, and search
	 * over all business units instead of the one given.
	 */
	public UniqueItem getUniqueItemByIDCode(long businessUnitID, String idCode, boolean searchSecondaryID, boolean overAllUniqueGarmentID) throws ServerArchipelException;

	/**
	 * Loads the item with the given ID code; an OR pack is only found in the business unit that
	 * services it.
	 */
	public UniqueItem getUniqueItemByIDCodeCheckForORBU(long businessUnitID, String idCode, boolean checkOnBU, boolean overAllUniqueGarmentID, boolean searchSecondaryID, boolean onlyORPacks) throws ServerArchipelException;

	/**
	 * Overload that also takes the customer, whether details are loaded, and the plant; the flags
	 * mean the same as in the overload above.
	 */
	public UniqueItem getUniqueItemByIDCodeCheckForORBU(long businessUnitID, String idCode, boolean checkOnBU, boolean overAllUniqueGarmentID, boolean searchSecondaryID, boolean onlyORPacks, long customerID, boolean loadDetails, Plant plant) throws ServerArchipelException;

	/**
	 * Loads by item ID, not by ID code like the other loaders here.
	 */
	public UniqueItem getUniqueItemForPickingAssistant(long uniqueItemID) throws ServerArchipelException;

	/**
	 * Loads the secondary ID and its type into the item.
	 */
	public void loadSecondaryIDInfo(UniqueItem uniqueItem) throws ServerArchipelException;

	public ArrayList<UniqueItemModification> loadAllModifications(long uniqueItemID) throws ServerArchipelException;

	/**
	 * Fixed info of the item read for the garment ordering import (AMM), checked against the
	 * customer and wearer number.
	 */
	public UniqueItemFixedInfo getUniqueItemAMM(String uniqueItemIDCode, long customerNumber, long wearerNumber) throws ServerArchipelException;

	public boolean uniqueItemNonPoolExists(long uniqueItemID) throws ServerArchipelException;

	/**
	 * Gives only yes or no; getPoolItem below tells stock, pool, non-pool and OR pack items apart.
	 */
	public boolean isPoolItem(long uniqueItemID) throws ServerArchipelException;

	/**
	 * The POOLITEM value of the item: 0 stock item, 1 pool item, 2 non-pool (wearer) item, 3 OR
	 * pack item; 0 without the item.
	 */
	public int getPoolItem(long uniqueItemID) throws ServerArchipelException;

	/**
	 * Takes no argument, so callers get the status ID from here instead of holding it themselves.
	 */
	public long getStatusInCirculationID() throws ServerArchipelException;

	/**
	 * Returns a java.sql.Date, a day without a time of day.
	 */
	public Date getPlannedDeliveryDate(long uniqueItemID) throws ServerArchipelException;

	/**
	 * ID of a packing note still in progress the item is on; -1 when none.
	 */
	public long getPackingNoteInProgressForUniqueItem(long uniqueItemID) throws ServerArchipelException;

	public boolean hasEasyCareResidualValue(UniqueItem uniqueItem) throws ServerArchipelException;

	/**
	 * Label layout configured for the customer and wearer function, for the given label type.
	 */
	public LabelLayout getConfiguredLabelLayout(long customerID, long wearerFunctionID, int labelType) throws ServerArchipelException;

	/**
	 * Number of customer owned garments in circulation for the customer on the date.
	 */
	public long countCOGGarmentsInCirc(long customerID, Date date, boolean poolItems) throws ServerArchipelException;

	public int getNumberOfUiForOutscanStockroomShippingPerWOL(long workOrderID, long workOrderLineID) throws ServerArchipelException;

	/**
	 * Each selection criterion comes as a min/max pair with an all* flag beside it. The list is
	 * raw, so callers must know the element type.
	 */
	public ArrayList getAllUniqueItemsForConversionItemsOwned(long customerID, long businessUnitID, int convertItems, String customerOwned,
			String minProduct, String maxProduct, boolean allProducts, String minSize, String maxSize, boolean allSizes,
			String minFinishingMethod, String maxFinishingMethod, boolean allFinishingMethods, long minWearerNumber, long maxWearerNumber, boolean allWearers,
			String minFunction, String maxFunction, boolean allFunctions, boolean onlyActiveWearers) throws ServerArchipelException;

	/**
	 * Takes and returns raw lists; routeControlIDs holds route control IDs, and callers must know
	 * what the returned elements are.
	 */
	public ArrayList getBundleGarmentsForRouteControls(ArrayList routeControlIDs) throws ServerArchipelException;

	/**
	 * IDs of the unique items expected on the stockroom location (for the stock reservation per
	 * grade when given).
	 */
	public ArrayList<Long> getExpectedUniqueItemsForPickingAssistant(long stockroomLocationID, Long stockReservationPerGradeID) throws ServerArchipelException;

	/**
	 * Overload that also says whether modifications are taken into account.
	 * stockReservationPerGradeID is a Long, so null leaves the reservation per grade out.
	 */
	public ArrayList<Long> getExpectedUniqueItemsForPickingAssistant(long stockroomLocationID, Long stockReservationPerGradeID, boolean withModifications) throws ServerArchipelException;

	/**
	 * The product and size criteria come as min/max pairs; uniqueItemIDs is a raw list and so is
	 * the result.
	 */
	public ArrayList getInfoForMoveStockWithinStockRoom(long locationID, String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode, int stockGrade,
			boolean stockCustRelated, boolean stockCustOwned, long stockRelatedCustomerID, ArrayList uniqueItemIDs, long stockroomID) throws ServerArchipelException;

	public ArrayList getUniqueItemForProcessUniqueStock(long minStockroomID, long maxStockroomID, long minLocationID, long maxLocationID, String minProductCode, String maxProductCode,
			String minSizeCode, String maxSizeCode, int stockGrade, boolean stockCustRelated, boolean stockCustOwned, long stockCustomerNumber,
			boolean overflowLocation, boolean changeStockCustRelated, boolean changeStockCustOwned, long changeCustomerNumber) throws ServerArchipelException;

	/**
	 * Items of the customer that are still in circulation, for recording the customer as lost.
	 */
	public ArrayList getItemsForRecordLostCustomer(long customerID) throws ServerArchipelException;

	/**
	 * Raw list; callers must know the element type.
	 */
	public ArrayList getNonPoolItemsForInscanTransaction(long customerID) throws ServerArchipelException;

	public ArrayList getNonPoolItemsForRecall(long customerID) throws ServerArchipelException;

	public ArrayList getNonPoolItemsForUnimat(ScheduledProcessLogFile logFile, long customerID) throws ServerArchipelException;

	public ArrayList getNonPoolItemsForUnimatCheckIn(ScheduledProcessLogFile logFile, long customerID) throws ServerArchipelException;

	/**
	 * Writes the items of the plant to the export file; returns the number of items written.
	 */
	public int getUniqueItemsForExportToIndaut(long plantID, long specialSizeID, OutputStreamWriter writer) throws ServerArchipelException;

	public Map<String, GAUniqueItemDTO> getUniqueItemsPerProductGA(long customerID, int lockerFeedScan, int lockerFeedDays, String lockerFeedTime) throws ServerArchipelException;

	public Map<Long, LAUniqueItemDTO> getUniqueItemsPerProductLA(long customerID, long webUserID, boolean downloadStockRotation) throws ServerArchipelException;

	/**
	 * Changes the finishing method of the wearer inventory lines and items of the distribution
	 * point and product/size; returns [lines updated, lines not updated, items updated].
	 */
	public ArrayList changeFinishingMethod(long distributionPointID, long productID, long sizeDefinitionID, long oldFinishingMethodID, long newFinishingMethodID,
			long sizeStarID, long minFunctionID, long maxFunctionID, String minFunctionCode, String maxFunctionCode, Date dateActive) throws ServerArchipelException;

	/**
	 * Returns the number of pool items updated.
	 */
	public int updateFinishingMethodFoUniqueItemPool(long distributionPointID, long productID, long sizeDefinitionID, long sizeStarID, long newFinishingMethodID, long customerRelatedID) throws ServerArchipelException;

	public void processAllUniqueItemsForInternalValue(OutputStreamWriter logProcessing, Status statusType, long plantID, ArrayList<CostPriceListPerPlant> priceLists,
			InternalValueCalculationProcess process) throws ServerArchipelException;

	public void recalculateEndDateForRent(long minCustomer, long maxCustomer, String minProduct, String maxProduct, String minSize, String maxSize,
			Date minDate, Date maxDate, long residualValueSchemeID, RecalculateEndDateForRentProcedures procedures) throws ServerArchipelException;

	/**
	 * Items of the wearer inventory lines become customer owned garments after a complete
	 * settlement.
	 */
	public void makeCOGFromCompleteSettlement(ArrayList wearerInventoryIDs, ReasonCode reasonCode) throws ServerArchipelException;

	/**
	 * Overload with a date limit that applies only when onlyBeforeDate is set. wearerInventoryIDs
	 * is a raw list of wearer inventory IDs.
	 */
	public void makeCOGFromCompleteSettlement(ArrayList wearerInventoryIDs, ReasonCode reasonCode, boolean onlyBeforeDate, Date date) throws ServerArchipelException;

	/**
	 * Rags all items of the wearer inventory lines with the reason code and rag reason.
	 */
	public void ragInBatch(ArrayList wearerInventoryIDs, ReasonCode reasonCode, RagReason ragReason) throws ServerArchipelException;

	/**
	 * Overload with a date limit that applies only when onlyBeforeDate is set, as for
	 * makeCOGFromCompleteSettlement.
	 */
	public void ragInBatch(ArrayList wearerInventoryIDs, ReasonCode reasonCode, RagReason ragReason, boolean onlyBeforeDate, Date date) throws ServerArchipelException;

	/**
	 * Rags the items of the wearer inventory line with the reason code and rag reason; returns
	 * the number of items ragged.
	 */
	public int ragInBatch(WearerInventory wearerInventory, ReasonCode reasonCode, RagReason ragReason, ScanProcedures scanProcedures) throws ServerArchipelException;

	/**
	 * The four bulk updates that follow take only the plant process: the flags, putting items in
	 * circulation and the rent stop listed in the interface comment.
	 */
	public void putAutoReplacementFlag(PlantProcess plantProcess) throws ServerArchipelException;

	public void putItemsInCirculation(PlantProcess plantProcess) throws ServerArchipelException;

	public void putSeasonalFlag(PlantProcess plantProcess) throws ServerArchipelException;

	public void temporaryWearerInventoryRentStop(PlantProcess plantProcess) throws ServerArchipelException;

	/**
	 * Puts the quit-mat flag on the items of the customer (or of one product, size and finishing
	 * method of the customer) that become inactive on the date.
	 */
	public void putFlagForQuitMat(long customerID, Date inactiveDate) throws ServerArchipelException;

	public void putFlagForQuitMat(long customerID, Date inactiveDate, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	public void putFlagForWInvInCirculationGarments(long wearerInventoryID, long statusID, long flagID, Date startDate) throws ServerArchipelException;

	/**
	 * wearerInventories is a raw list, as in updateLossDecreaseInvoiceLine below.
	 */
	public void updateLossInvoiceLine(ArrayList wearerInventories, Date invoiceDate) throws ServerArchipelException;

	public void updateLossDecreaseInvoiceLine(ArrayList wearerInventories, Date invoiceDate) throws ServerArchipelException;

	public void updatePackingNoteContainerContentUIForUnloadScan(long packingNoteContainerID, Timestamp scanDateTime) throws ServerArchipelException;

	public void updateResidualValueForLease(UniqueItemNonPool uniqueItem) throws ServerArchipelException;

	/**
	 * Sets the status of the item back to its previous status.
	 */
	public void updateStatusToPreviousStatus(Long uniqueItemID) throws ServerArchipelException;

	/**
	 * Sets the stay of the item, and its status when updateStatus is set.
	 */
	public void updateStayStatus(long uniqueItemID, long stayID, boolean updateStatus) throws ServerArchipelException;

	public void updateToCleanInGarmDisp(long customerID) throws ServerArchipelException;

	public void updateUIResValInfoForWearer(long wearerID) throws ServerArchipelException;

	/**
	 * Number of items of the customer, product, size and finishing method that get the quit-mat
	 * flag when the product list line becomes inactive on the date.
	 */
	public long countUniqueItemFlagForQuitMat(long customerID, Date dateInactive, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	/**
	 * Number of items of the customer, product, size and finishing method in the deposit stock.
	 */
	public long countUniqueItemsInDepositStock(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	/**
	 * Garment IDs of the customers served by the route controls, for the route assistant.
	 */
	public ArrayList<GarmentIDDTO> getAllGartmentIDsForRA(List<RouteControl> routeControls) throws ServerArchipelException;

	/**
	 * As getAllGartmentIDsForRA, per wearer inventory line, for items changed since the date.
	 */
	public ArrayList<GarmentIDDTO> getAllGartmentIDsPerWearerInvetoryForRA(List<RouteControl> routeControls, Date minRouteDate) throws ServerArchipelException;

	public ArrayList<Long> getAllUniqueItemIDsPerWearerInventory(long wearerInventoryID) throws ServerArchipelException;

	/**
	 * Items of the customer in the source business unit whose ID code is already used in the
	 * target business unit (by primary ID, or by secondary ID when primary is false).
	 */
	public ArrayList getIdenticalUniqueItems(long customerID, long fromBusinessUnitID, long toBusinessUnitID, boolean primary) throws ServerArchipelException;

	/**
	 * Lowest (min) or highest ID code of the customer's items in the business unit, primary or
	 * secondary ID; null when the customer has no items there.
	 */
	public String getMinMaxID(long customerID, long businessUnitID, boolean primary, boolean min) throws ServerArchipelException;

	/**
	 * Moves the items of the customer from one business unit to the other.
	 */
	public void transferUniqueItemsToNewBU(long customerID, long fromBusinessUnitID, long toBusinessUnitID) throws ServerArchipelException;

	/**
	 * Stores the secondary ID (chip code) of the item; the primary ID is checked when given.
	 */
	public void addSecondaryID(long uniqueItemID, String secondaryID, String primaryID, long businessUnitID) throws ServerArchipelException;

	/**
	 * Gives the item a new ID code, as primary ID or (primary false) as secondary ID.
	 */
	public void changeUniqueItemIDCode(long uniqueItemID, String newIDCode, boolean primary) throws ServerArchipelException;

	/**
	 * primary selects the primary ID, otherwise the secondary ID, the same as in
	 * changeUniqueItemIDCode.
	 */
	public String getPrimaryOrSecondaryID(long uniqueItemID, boolean primary) throws ServerArchipelException;

	/**
	 * True when the item is a customer owned garment.
	 */
	public boolean isUniqueItemCOG(long uniqueItemID) throws ServerArchipelException;

	/**
	 * Records the change of the item for the web service export ("A" added, "D" deleted, ...);
	 * returns the ID of the web service transaction.
	 */
	public long createWebServiceTransaction(UniqueItem uniqueItem, String action, int transactionType) throws ServerArchipelException;

	/**
	 * Fixed info of the items charged for loss whose grace period ended by the date, so they
	 * are ragged.
	 */
	public ArrayList getAllUIFixedInfoForRagAfterGracePeriod(Date lossChargeDateTill) throws ServerArchipelException;

	/**
	 * The selection comes only from the criteria object; the result is a raw list.
	 */
	public ArrayList getUniqueItemsToRag(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Rags the garment with the reason code and rag reason, using the scan procedures for the
	 * histories.
	 */
	public void ragUniqueItem(UniqueItemNonPool uniqueItem, ReasonCode reasonCode, RagReason ragReason, ScanProcedures scanProcedures) throws ServerArchipelException;

	/**
	 * Switches the database trigger actions on the unique item table on or off for the
	 * transaction.
	 */
	public void setActionTrigger(boolean active) throws ServerArchipelException;

	/**
	 * Sets the status of the OR pack the item belongs to from the item.
	 */
	public void updateORPackStatus(UniqueItem uniqueItem) throws ServerArchipelException;
}
