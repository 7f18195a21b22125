/*
 * Declares the data-access operations for wearer inventory lines and extends the parent-child
 * contract of IPDPOChild. The operations cover reads for invoicing, loss charging, pricing, emblem
 * updates and PDA or upload feeds. Updates cover returns to stock, credits, loss charges and
 * inactive dates. Inventory modifications are addressed by an inventory ID plus a short sequence
 * number. Many reads return a raw ArrayList, so only the implementation fixes the element type and
 * callers must cast. Every method reports failures as ServerArchipelException.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.QuantityOrderedDTO;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryCredit;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.IPDPOChild;
import obvatia.dto.DTOCodeDouble;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Persistence contract for WearerInventory; the methods report database failures as ServerArchipelException.
 */
public interface IPDWearerInventory extends IPDPOChild<WearerInventory> {

	public void attachDecreaseFlagNonUniqueItem(long wInvID, int qtyToBeReturnedDecreaseMax) throws ServerArchipelException;

	/**
	 * flag2 is a boxed Boolean, so null is a possible argument as well as true and false.
	 */
	public void attachOrRemoveFlagUniqueItem(WearerInventory wInv, boolean attach, Boolean flag2, Wearer wearer) throws ServerArchipelException;

	/**
	 * Returns an int, unlike the void attach-or-remove variant above; the implementation sets the
	 * value's meaning.
	 */
	public int attachOrRemoveFlagUniqueItemWhenReturned(WearerInventory wInv, Wearer w) throws ServerArchipelException;

	public int countWearerInventoryWithCircInventory(long weID) throws ServerArchipelException;

	/**
	 * This method, deleteWearerInventoryModification, getUniqueWearerInventoryModification and
	 * updateWearerInventoryModification all address one modification by the pair of inventory ID
	 * and short sequence number. The same pair must be used across these calls.
	 */
	public void createWearerInventoryModification(long wearerInventoryID, short sequenceNumber, long absModificationID) throws ServerArchipelException;

	public void deleteWearerInventory(long wiID) throws ServerArchipelException;

	public void deleteWearerInventoryModification(long wearerInventoryID, short sequenceNumber) throws ServerArchipelException;

	/**
	 * Returns void, so its effect is on the objects in the passed raw list or on the database.
	 */
	public void fillInfoForWearerInv(ArrayList al) throws ServerArchipelException;

	public ArrayList getAllInventoriesForProductConversion(long custID, long sourceProductID, long sourceSizeDefinitionID, long sourceFmID, long wearerEmploymentID) throws ServerArchipelException;

	public ArrayList getAllModificationsPerWearerInvForRA(long wearerInventoryID) throws ServerArchipelException;

	/**
	 * Filters by a date bound and a plant ID rather than by customer.
	 */
	public ArrayList getAllWInvForRagAfterGracePeriod(Date lossChargeDateTill, long plantID) throws ServerArchipelException;

	/**
	 * minDepartmentNumber and maxDepartmentNumber are passed as a pair, so a department range
	 * travels with the product, size and finishing method filters.
	 */
	public ArrayList getAllWearerInventoriesForUpdateEmblem(long customerID, long productID, long sizeID, long finishingMethodID, long wfID, boolean bOverwriteExisting, long minDepartmentNumber, long maxDepartmentNumber, boolean connectYN) throws ServerArchipelException;

	public ArrayList getAllWearerInventoriesWithCredits(long customerID) throws ServerArchipelException;

	/**
	 * Returns a single BusinessUnit for a wearer; the implementation decides which line counts as
	 * first.
	 */
	public BusinessUnit getBUOfFirstInventoryLine(long wearerID) throws ServerArchipelException;

	public WearerInventory getFirstWearerInventory(long wearerID, long productID, long sizeDefinitionID) throws ServerArchipelException;

	/**
	 * getInCircInventory and getMaxInventory each come in two forms for the same customer and
	 * invoice date: a single int total, and a list of CustomerProdSizeFM entries.
	 */
	public int getInCircInventory(long customerID, Date invoiceDate) throws ServerArchipelException;

	public ArrayList<CustomerProdSizeFM> getInCircInventoryPerPSFM(long customerID, Date invoiceDate) throws ServerArchipelException;

	public ArrayList getInfoCollectionExtended(long wEmpID, long customerID, boolean includeInactive) throws ServerArchipelException;

	public ArrayList getInfoWearerInventory(long weID) throws ServerArchipelException;

	/**
	 * The two overloads differ by a third Language argument. Both take a long as their first
	 * parameter, so passing the wrong kind of ID still compiles.
	 */
	public ArrayList getInfoWearerInventoryForPDA(long wempID, Date dateRoute) throws ServerArchipelException;

	public ArrayList getInfoWearerInventoryForPDA(long matSupplID, Date dateRoute, Language pdaPlantLanguage) throws ServerArchipelException;

	/**
	 * Both overloads share the first five parameters. The list form takes one flag, while the int
	 * form adds aboveFreeOfCharge and addedQuantity.
	 */
	public ArrayList getInventoryForCustomerProductSizeFM(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date invoiceDate, boolean onlyInCirculation) throws ServerArchipelException;

	public int getInventoryForCustomerProductSizeFM(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date invoiceDate, boolean inCirculation, boolean aboveFreeOfCharge, int addedQuantity) throws ServerArchipelException;

	/**
	 * Returns a long quantity, while most other quantity reads here return int.
	 */
	public long getInventoryQtyPerWearerEmployment(long wearerEmploymentID) throws ServerArchipelException;

	public int getMaxInventory(long customerID, Date invoiceDate) throws ServerArchipelException;

	public ArrayList<CustomerProdSizeFM> getMaxInventoryPerPSFM(long customerID, Date invoiceDate) throws ServerArchipelException;

	public String getNonUniqueItemForUpdateEmblem(long winvID, long flagMissingEmblemID, boolean connectYN) throws ServerArchipelException;

	public int getNumberOfSubstitutesForWearerInventory(long nextWiID) throws ServerArchipelException;

	/**
	 * There are three overloads by this name. This one returns a List. The others return ArrayList
	 * and add the customer activities, an extra flag and chargeLossBasedOnStay.
	 */
	public List<WearerInventory> getOldWearerInvOrWithReplacedItemsToInvoice(long customerID, Date currentDate, int weeksWarnLossCharge) throws ServerArchipelException;

	/**
	 * The map is keyed by WearerInventory, so lookups depend on that class's equals and hashCode.
	 * Entries of the input list that are equal by those methods share one key.
	 */
	public HashMap<WearerInventory, QuantityOrderedDTO> getOrderedQtyForWearerInventory(List<WearerInventory> inventories) throws ServerArchipelException;

	public long getProcessingBUForWI(long productID, long customerID) throws ServerArchipelException;

	public long getReplacementWearerInventoryID(long wInventoryID, boolean flag) throws ServerArchipelException;

	public String getUniqueItemForUpdateEmblem(long winvID, long flagMissingEmblemID, boolean connectYN) throws ServerArchipelException;

	public WearerInventoryModification getUniqueWearerInventoryModification(long wearerInventoryID, short sequenceNumber) throws ServerArchipelException;

	public ArrayList getWInvForInitialUpload(long weID) throws ServerArchipelException;

	/**
	 * The raw-list form takes an end date. The typed overload further down adds a driving date,
	 * forCompanyWMU and chargeLossBasedOnStay.
	 */
	public ArrayList getWearerInvToInvoice(long customerID, Date endDate, boolean flag, ArrayList<CustomerActivities> custActivities, boolean sampleInvoice) throws ServerArchipelException;

	/**
	 * Like getWearerInventoryToInvoiceDepreciationLoss, this takes an input list, an end date and
	 * a depreciation loss scheme. This one filters by a product ID, and the other by a
	 * ProductListPerCustomer.
	 */
	public ArrayList getWearerInvToInvoiceDepreciationLossInactivePLPC(List<WearerInventory> wearerInvInactivePLPC, Date endDate, long depreciationLossSchemeID, long productID) throws ServerArchipelException;

	public ArrayList<WearerInventory> getWearerInventoriesForPriceUpdate(long customerId, long wearerFunctionId, long productId, long fmId) throws ServerArchipelException;

	public WearerInventory getWearerInventory(long wearerEmploymentID, long newProdID, long newSizeID) throws ServerArchipelException;

	/**
	 * personalNumber is typed Object and useWearerIDField is an int, so the compiler does not
	 * check which kind of identifier is passed.
	 */
	public WearerInventory getWearerInventoryForGD(long number, Object personalNumber, String productCode, String sizeCode, long finishingMethodID, int useWearerIDField) throws ServerArchipelException;

	public long getWearerInventoryID(long newWEID, long destinationProductID, long destSizeID) throws ServerArchipelException;

	public List<DTOCodeDouble> getWearerInventoryProductsForProductSortGroup(long wearerEmploymentID, String text) throws ServerArchipelException;

	public List<DTOCodeDouble> getWearerInventorySizesForProduct(long wearerEmploymentID, long productID) throws ServerArchipelException;

	public ArrayList<WearerInventory> getWearerInventoryToInvoiceDepreciationLoss(List<WearerInventory> oldWearerInventories, Date endDate, long depreciationLossSchemeID, ProductListPerCustomer plpc) throws ServerArchipelException;

	public boolean hasInvoicableItemsInCirculation(long replWiID, Date invoiceDate) throws ServerArchipelException;

	public boolean isWearerInventoryWFComplete(long wearerEmpID, long wearerFunctionID) throws ServerArchipelException;

	public long loadFmID(WearerInventory wearerInventory) throws ServerArchipelException;

	/**
	 * The chargeLossBasedOnStay flag also appears on the invoicing overloads, so callers should
	 * pass the same setting for loading and invoicing.
	 */
	public int loadLossChargedQty(long wInvID, boolean chargeLossBasedOnStay) throws ServerArchipelException;

	public void loadProdSizeFmIDs(WearerInventory wi) throws ServerArchipelException;

	public void loadRelatedInfoForInvoiceLine(WearerInventory currentWearerInventory, Language plantLanguage) throws ServerArchipelException;

	public boolean updateEmblem(long winvID, long emblemTemplateID) throws ServerArchipelException;

	public void updateInventoriesForGDWearer(long wID, Date dateActive, Date dateInactive, Date dateActiveWearer, Date dateInactiveWearer) throws ServerArchipelException;

	public void updateLossChargeDate(long invoicelineID, Date invoiceDate) throws ServerArchipelException;

	public void updateLossInvoiceLine(ArrayList processedLossWearerInventories) throws ServerArchipelException;

	/**
	 * wearerInventoryID is a boxed Long, unlike the long IDs elsewhere, so null is a possible
	 * argument. billedQty is a double, while other quantities here are int.
	 */
	public void updateQtytoBeReturned(Long wearerInventoryID, boolean decreasedMax, double billedQty) throws ServerArchipelException;

	/**
	 * Takes a typed list of IDs and a date. The settlement variant below takes a raw list and no
	 * date.
	 */
	public void updateWearerInventoriesDateInactive(ArrayList<Long> inventories, Date date) throws ServerArchipelException;

	public void updateWearerInventoriesDateInactiveInSettlement(ArrayList wiLinesForRagInBatchOrMakeCOG) throws ServerArchipelException;

	public void updateWearerInventoriesEndDate(long wearerID, Date dateInactive) throws ServerArchipelException;

	public void updateWearerInventoriesIssuedQuitAndEndDateForAllWearers(long customerID) throws ServerArchipelException;

	/**
	 * value is typed Object, so the compiler does not check its kind.
	 */
	public void updateWearerInventoryForGD(long wiID, int dispenseCredit, Object value) throws ServerArchipelException;

	/**
	 * Works on one unique item ID with boolean flags, while the non-unique variant below takes an
	 * inventory ID and int counts.
	 */
	public void updateWearerInventoryForReturnToStock(long uniqueitemID, boolean replacementFlag, boolean decreaseFlag, boolean autoDecreaseFlag, boolean countAsReturned) throws ServerArchipelException;

	public void updateWearerInventoryForReturnToStockNonUnique(long wearerInventoryID, int freeItems, int items, int replaced, boolean incrementReturn, boolean returnDecreaseMax, boolean fromStockReturnAction2) throws ServerArchipelException;

	public void updateWearerInventoryForSwingSuitInvoicing(long invoiceHeaderToCancelID) throws ServerArchipelException;

	public void updateWearerInventoryModification(long wearerInventoryID, short sequenceNumber, long absModificationID) throws ServerArchipelException;

	public void updateWearerInventoryReturnedQty(long customerID, long productID, long sizeDefinitionID, long wearerEmploymentID, long finishingMethodID) throws ServerArchipelException;

	/**
	 * Returns ArrayList with the customer activities added. The next overload also takes a flag
	 * and chargeLossBasedOnStay.
	 */
	public ArrayList<WearerInventory> getOldWearerInvOrWithReplacedItemsToInvoice(long customerID, Date currentDate, int weeksWarnLossCharge, ArrayList<CustomerActivities> custActivities) throws ServerArchipelException;

	public ArrayList<WearerInventory> getOldWearerInvOrWithReplacedItemsToInvoice(long customerID, Date currentDate, int weeksWarnLossCharge, boolean flag, ArrayList<CustomerActivities> custActivities, boolean chargeLossBasedOnStay) throws ServerArchipelException;

	public ArrayList<WearerInventory> getWearerInvToInvoice(long customerID, Date invoiceDate, boolean flag, Date drivingDate, boolean forCompanyWMU, ArrayList<CustomerActivities> custActivities, boolean sampleInvoice, boolean chargeLossBasedOnStay) throws ServerArchipelException;

	public ArrayList<WearerInventory> getWearerInvForLeaseWashToInvoice(long customerID, Date invoiceDate, boolean deliveredQtyPerInventory) throws ServerArchipelException;

	/**
	 * Maps each inventory line to an Integer. As with the ordered-quantity map, the keys depend on
	 * WearerInventory's equals and hashCode.
	 */
	public HashMap<WearerInventory, Integer> getWearerInventoryForBudgetProtection(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date invoiceDate, int value, boolean inCirculation, boolean aboveFreeOfCharge) throws ServerArchipelException;

	public ArrayList<WearerInventoryCredit> loadAllOpenCredits(long wInvID) throws ServerArchipelException;

	/**
	 * The typed list from loadAllOpenCredits can be passed here as a raw list together with the
	 * invoice header ID.
	 */
	public void updateOpenCredits(ArrayList processedWINVCredits, long invoiceHeaderID) throws ServerArchipelException;

	/**
	 * Takes an invoice date plus a separate temporary start and end date.
	 */
	public boolean existsOtherWearerInvEmployment(long wearerEmploymentID, Date invoiceDate, Date tempStartDate, Date tempEndDate) throws ServerArchipelException;

	public void updateReplStillToBeCharged(List processedWearerInventories) throws ServerArchipelException;

	/**
	 * Passes both the old and the new short value together with a raw list of inventory lines.
	 */
	public void updateSwingSuitSetCharged(List processedWearerInventories, short oldValue, short newValue) throws ServerArchipelException;
}
