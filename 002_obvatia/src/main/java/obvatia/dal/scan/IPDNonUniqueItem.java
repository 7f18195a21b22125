/*
 * Declares persistence operations for NonUniqueItem on top of IPersistenceDelegate<NonUniqueItem>.
 * These cover flag updates, ragging, loss charging and lookups per wearer inventory. An internal
 * value run takes a caller-supplied OutputStreamWriter. Several operations come in overloads that
 * add a Connection, a flag or a date, and some updates return an int while others return nothing.
 * Every method declares ServerArchipelException.
 */
package obvatia.dal.scan;

import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.CostPriceListPerPlant;
import obvatia.bl.scan.InternalValueCalculationProcess;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.ScanProcedures;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface IPDNonUniqueItem extends IPersistenceDelegate<NonUniqueItem> {

    public
    void updateFlag(long extraItemId, long wearerInventoryId, Date historyDate) throws ServerArchipelException;
    /**
     * Available and used sequences are each read for one wearer inventory id and come back as raw
     * lists.
     */
    public
    ArrayList getAvailableSequencesWI(long wearerInventoryId) throws ServerArchipelException;
    public
    ArrayList getUsedSequencesWI(long wearerInventoryId) throws ServerArchipelException;

    public
    ArrayList getNonUniqueItemsToRag(SelectionCriteria selectionCriteria) throws ServerArchipelException;
    /**
     * Same arguments as the next overload, except that one also takes a java.sql.Connection
     * supplied by the caller.
     */
    int updateNonUniqueItemFlagWhenReplaced(long nonUniqueItemId, long garmentQuality, int flag) throws ServerArchipelException;
    int updateNonUniqueItemFlagWhenReplaced(Connection conn, long nonUniqueItemId, long garmentQuality, int flag) throws ServerArchipelException;

    /**
     * Substitution has two calls: the activate form takes a new product id, while the update form
     * takes only the item id and flag, and both return an int.
     */
    int activateNonUniqueItemFlagForSubstitute(long nonUniqueItemId, long newProductId, int flag) throws ServerArchipelException;
    int updateNonUniqueItemFlagWhenSubstitute(long nonUniqueItemId, int flag) throws ServerArchipelException;

    /**
     * Three ragInBatch overloads. This one adds processAll and a ragDate to the list, ReasonCode
     * and RagReason of the form below. The third works from a WearerInventory with ScanProcedures
     * and returns an int.
     */
    public
    void ragInBatch(ArrayList nonUniqueItemList, ReasonCode reason, RagReason ragReason, boolean processAll, Date ragDate) throws ServerArchipelException;
        public
        void ragInBatch(ArrayList nonUniqueItemList, ReasonCode reason, RagReason ragReason) throws ServerArchipelException;
        public
        int ragInBatch(WearerInventory wearerInventory, ReasonCode reason, RagReason ragReason, ScanProcedures wearerScanProcedures) throws ServerArchipelException;
    void updateNonUniqueItemFlagWhenMakeCOG(ArrayList nonUniqueItems, long plantId, Date sqlToday) throws ServerArchipelException;
    /**
     * The caller supplies the writer, a plant id, a typed list of cost price lists and the
     * InternalValueCalculationProcess object.
     */
    void processAllNonUniqueItemsForInternalValue(OutputStreamWriter pOutputFileWriter, long plantId, ArrayList<CostPriceListPerPlant> costPriceListPerPlants, InternalValueCalculationProcess internalValueCalculationProcess)throws ServerArchipelException;
	
   List<NonUniqueItem> getAllNonUniqueItemsPerWearerInv(long wearerInventoryId, boolean processAll, boolean cancelled, boolean toStock) throws ServerArchipelException;
    /**
     * Overloaded below with a trailing fromPlantProcess flag. Here the Date parameter is named
     * flag, while there it is flagDate.
     */
    void updateNonUniqueItemFlagWhenUpdWearerInv(long nonUniqueItemId,long wearerInventoryId, Date flag, long plantId) throws ServerArchipelException;

    /**
     * Takes two raw lists and a charged date. updateChargedForLossToNo and
     * updateChargedForLossDecreaseInv take a single list.
     */
    void updateChargedForLoss(ArrayList nonUniqueItems,ArrayList validNUIds, Date charged) throws ServerArchipelException ;
    void updateChargedForLossToNo(ArrayList validNUs)throws ServerArchipelException;

    /**
     * Takes a day count and a plant id and returns only whether a match exists.
     */
    public boolean existsAutomaticFlagForNonUnique(int noOfDaysToAssumeLost, long plantId) throws ServerArchipelException;
    
    void updateNonUniqueItemFlagWhenUpdWearerInv(long nonUniqueItemId, long wearerInventoryId, Date flagDate, long plantId, boolean fromPlantProcess)
			throws ServerArchipelException;

    void updateChargedForLossDecreaseInv(ArrayList validNUIds, Date historyDate) throws ServerArchipelException;

    /**
     * Returns a Map from Long keys to lists of Integer for a list of wearer inventories in one
     * plant.
     */
    public Map<Long, ArrayList<Integer>> getNoOfNonUniqueItemForReplacementFlag(List<WearerInventory> wearerInventories, long plantId) throws ServerArchipelException ;
    /**
     * Unlike the ragInBatch forms, this one acts on a single nonUniqueItemId.
     */
    public void ragInBatchForMBYO(ReasonCode reason, RagReason ragReason, long nonUniqueItemId) throws ServerArchipelException;
    public void deleteOneNonUniqueItemForWearerInventory(long plantId) throws ServerArchipelException;
}
