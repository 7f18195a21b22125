package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.RepairPointerInfo;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.scan.UniqueItemsSelectFilter;
import obvatia.callback.CallbackObject;
import obvatia.dal.IPDPOChild;
import obvatia.dto.id.ItemDispenseUIFlagDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Child delegate for flags on unique items, handling replacement, repair pointer, PLPC and wearer
 * inventory flags.
 */
public interface IPDUniqueItemFlag extends IPDPOChild <UniqueItemFlag>  {
	/**
	 * The simple flag asks for a lighter load of the flags for the item.
	 */
	public ArrayList<UniqueItemFlag> loadAll(long uniqueItemID, boolean simple) throws ServerArchipelException;
	public String getFreeTextRepairFlag(long businessUnitID) throws ServerArchipelException;
	/**
	 * Applies the flag to every item matching the filter; the callback object lets the caller
	 * follow progress.
	 */
	public void putUniqueItemsFlag(CallbackObject cbo, boolean flagActive, Flag flag, String freeTextCombo, Date flagDate, UniqueItemsSelectFilter uisFilter) throws ServerArchipelException;
	/**
	 * Takes the same arguments as putUniqueItemsFlag minus the callback, so it can count the items
	 * affected beforehand.
	 */
	public long getCountForUniqueItemsFlag(boolean flagActive, Flag flag, String freeTextCombo, Date flagDate, UniqueItemsSelectFilter uisFilter) throws ServerArchipelException;
	public int updateUniqueItemFlagWhenReplaced(long businessUniID, long customerID, int flagType) throws ServerArchipelException;
	public int updateUniqueItemFlagWhenReplaced(long businessUniID, long customerID, int flagType, boolean flagActive) throws ServerArchipelException;
	/**
	 * The overloads taking a Connection let the caller run the update inside its own transaction.
	 */
	public int updateUniqueItemFlagWhenReplaced(Connection conn, long businessUniID, long customerID, int flagType) throws ServerArchipelException;
	/**
	 * Returns an int, presumably the number of flags updated; the booleans pick inspection
	 * counting, cloning from the replaced item and the maintenance line case.
	 */
	public int updateUniqueItemFlagWhenReplaced(Connection conn, long businessUniID, long customerID, int flagType, boolean countInspections, int reason, Date inspectionDate, boolean cloneFromReplaced, boolean fromMaintenanceWOL) throws ServerArchipelException;
	public int activateUniqueItemFlagForSubstitute(long businessUniID, long winLineID, int flagType) throws ServerArchipelException;
	public List<UniqueItemFlag> loadAllForWEB(long flagID, long winID) throws ServerArchipelException;
	public UniqueItemFlag getUniqueItemFlag(long uipoolID, long flagID) throws ServerArchipelException;
	/**
	 * Same name as the overload above, but the first argument here is a flag ID, not a pool ID.
	 */
	public UniqueItemFlag getUniqueItemFlag(long flagID, long businessUnitID, boolean flagType) throws ServerArchipelException;

	public int updateUniqueItemFlagWhenSubstitute(long locationID, int flagType) throws ServerArchipelException;

	public void createUniqueItemFlagWhenMakeCOG(ArrayList lines, long makeCOGFlagID, Date date) throws ServerArchipelException;

	/**
	 * returns the business unit ID to which the object is assigned to
	 * @param customerPersistentObject
	 * @return
	 * @throws ServerArchipelException
	 */
	public long getParentID(PersistentObject customerPersistentObject) throws ServerArchipelException;

	/**
	 * Removes the flag by business unit and object; removeUniqueItemFlag(long) instead removes the
	 * repointer date of one item.
	 */
	public void removeUniqueItemFlag(long businessUnitID, long persistentObjectID) throws ServerArchipelException;

	/**
	 * if the user changes a replaced item to non replaced item, the FinishingMethodID flag must be removed from this attached object.
	 **/
	public void createUniqueItemFlagWhenForReplacedItems(long businessUnitID, long flagID, Date inspectionDate) throws ServerArchipelException;


	/**
	 * updates repointer flag for uniqueItem on processing create delivery notes for WorkOrders  
	 **/
	public void updateUniqueItemFlagReplacementOnDeliveryNoteProcessing(long uniqueItemID, Date newReplacementPointer) throws ServerArchipelException;

	/**
	 * creates or update UniqueItemFlag 
	 **/
	public void createOrUpdateUniqueItemFlag(long uniqueItemID, Date lastRepairDate) throws ServerArchipelException;

	/**
	 * creates or update UniqueItemFlag for a specified date
	 **/
	public void createOrUpdateUniqueItemFlag(long uniqueItemID, long flagID, long persistentObject, Date date) throws ServerArchipelException;

	/**
	 * creates or update UniqueItemFlag for a specified date and freeTextCombo
	 * */
	public void createOrUpdateUniqueItemFlag(long uniquePoolID, long flagID, long persistentObject, Date date, String freeTextcombo) throws ServerArchipelException;

	/**
	 * creates or update UniqueItemFlag for a specified date and freeTextCombo
	 **/
	public void createOrUpdateUniqueItemFlag(long uniquePoolID, long flagID, long persistentObject, Date date, String freeTextcombo, ArrayList selectedUniqueItems) throws ServerArchipelException;

	/**
	 * remove the repointer date from Unique Item
	 * @param uniqueItemID
	 * @throws ServerArchipelException
	 */
	public void removeUniqueItemFlag(long uniqueItemID) throws ServerArchipelException;

	/**
	 * creates or update the UniqueItemFlag used for PLPC
	 * @param uniqPoolID
	 * @param reusedFlag
	 * @param resultFlagID
	 * @param resultFlagType
	 * @param implActDate
	 * @throws ServerArchipelException
	 */
	public void createOrUpdateUniqueItemFlagForPLPC(long uniqPoolID, long reusedFlag, long resultFlagID, long resultFlagType, Date implActDate) throws ServerArchipelException;

	/**
	 * Counterpart of createOrUpdateUniqueItemFlagForPLPC, with the existing pool flag also
	 * identified.
	 */
	public void removeUniqueItemFlagForPLPC(long uniqPoolID, long uniqPoolFlag, long reusedFlag, long resultFlagID) throws ServerArchipelException;


	public void updateUniqueItemFlagForWS(UniqueItemFlag uniqueItemFlag) throws ServerArchipelException;

	public void removeUniqueItemFlagForFlag(long uniqueItemLinkID, long lastWOLineID) throws ServerArchipelException;

	public ArrayList getAllTreatmentTypesForUniqueItem(long lastTreatmentID) throws ServerArchipelException;

	public void removeForTreatmentTypeIDs(long uniqueItemLinkID, ArrayList treatmentTypes) throws ServerArchipelException;

	public void deleteUPUCRemovableFlags(long customerID) throws ServerArchipelException;

	/**
	 * Returns the set of IDs touched by the removal, so the caller can act on them.
	 */
	public Set<Long> removeUniqueItemFlagWhenReplaced(long uniqueBundleID, long hangerID, int hangerRowID,  boolean active) throws ServerArchipelException;


	/**
	 * get Reusable Free text Replacement date from UniqueItem
	 **/
	public String getFreeTextReplacementFlagFutureDate(long uniqueItemlink) throws ServerArchipelException;

	public ArrayList<RepairPointerInfo> getAllRepairPointers(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * type selects which automatic flag is looked for; getStartDateForUniqueItemAutomaticFlag uses
	 * the same type values.
	 */
	public boolean existsAutomaticFlagForUnique(int type, long uniqueItemID) throws ServerArchipelException;

	/**
	 * Deletes the UniqueItemFlag for the WIN that were just deactivated
	 * WARNING: this method will be used only to delete those UniqueItemFlags which have a corresponding WearerInventory Flag of type Swap
	 * @param wearerInventoryID
	 * @throws ServerArchipelException
	 */
	public void removeUniqueItemFlagsForWearerInv(long wearerInventoryID, long uniqueID) throws ServerArchipelException;

	/**
	 * Checks one flag for one item; existsAutomaticFlagForUnique checks by flag type instead.
	 */
	public boolean existsFlagForUniqueItem(long uniqueItemID, long flagID) throws ServerArchipelException;

	public void addUniqueItemFlagRA(long uniquePoolID, long persistentObjectFlag, Date implementationDate, String freeTextCombo) throws ServerArchipelException;

	/**
	 * Returns the start date as a String, not a Date.
	 */
	public String getStartDateForUniqueItemAutomaticFlag(int type, long uniqueItemID) throws ServerArchipelException;

	public List<ItemDispenseUIFlagDTO> getAllUniqueItemFlagsForItemDispense(long itemDispenseDetailID) throws ServerArchipelException;

	public void removeFlagForUniqueItemsPerFabricCharge(ArrayList<UniqueItemPool> uis, long flagID) throws ServerArchipelException;
	
	/**
	 * Maps an ID to a list of counts for the given wearer inventories at one location.
	 */
	public Map<Long, ArrayList<Integer>> getNoOfUniqueItemNonPoolForReplacementFlag(List<WearerInventory> wisOnCoverage, long locationID) throws ServerArchipelException; 

}
