/*
 * Declares the data-access contract for DeliveryScan records on top of the generic
 * IPersistenceDelegate typed to DeliveryScan, so any implementation must also supply that base
 * interface's operations. It adds queries, bulk updates and deletions keyed by plain long ids for
 * plant, customer, packing note, unique item and wearer inventory. Many of these return a raw
 * ArrayList whose element type the caller must know and cast. Several operations come as overload
 * families that extend a shorter parameter list with extra filters or flags. Every method here
 * declares the checked ServerArchipelException, so callers must catch or propagate it.
 */
package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.Customer;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.dto.delivery.DTODeliveryScan;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

public interface IPDDeliveryScan extends IPersistenceDelegate<DeliveryScan> {
    
    /**
     * First of three setDeliveryScansToProcess overloads. This one filters by plant process,
     * product and garment as well as plant and business process. The overload with three ids
     * further down leaves those filters out, and the one with a trailing Date adds a scan date to
     * these six ids.
     */
    void setDeliveryScansToProcess(long plantId, long plantProcessId, long businessProcessId, long businessProcessPartId, long productId, long garmentId) throws ServerArchipelException;

    /**
     * Returns a raw ArrayList selected by a dataSource int and a SelectionCriteria.
     * getAllNotProcessedDeliveryScans further down returns ArrayList<DTODeliveryScan> instead and
     * takes a day count rather than a dataSource.
     */
    ArrayList getAllNotProcessedDeliveryScansOld(int dataSource, SelectionCriteria sc) throws ServerArchipelException;

    /**
     * Base of three getDeliveryScansForDeliveryNote overloads. The next one appends a
     * SelectionCriteria, and the third appends forceTemporalDN and nonPureOrPureId after that.
     * Arguments shared by all three keep the same positions, so a call can move to a longer
     * overload by adding values at the end.
     */
    ArrayList getDeliveryScansForDeliveryNote(long supplierId, long plantId, long customerId, long invoiceAddressId, long userGroupId, long productId,
            boolean onlyWithDN, boolean onlyNotFromStock, boolean showAllPlantProcesses, long employmentStatusId, boolean showGarmentsNotInStock,
            Date dateFrom, long fromWIC, long toWIC, int firstRow, int noOfRows, ArrayList<Long> garmentType, boolean movedGarmentsFromStock, long currentWearerInventoryId)
            throws ServerArchipelException;

    public ArrayList getDeliveryScansForDeliveryNote(long supplierId, long plantId, long customerId, long invoiceAddressId, long userGroupId, long productId,
            boolean onlyWithDN, boolean onlyNotFromStock, boolean showAllPlantProcesses, long employmentStatusId, boolean showGarmentsNotInStock,
            Date dateFrom, long fromWIC, long toWIC, int firstRow, int noOfRows, ArrayList<Long> garmentType, boolean movedGarmentsFromStock, long currentWearerInventoryId, SelectionCriteria selectionCriteria)
            throws ServerArchipelException;

    ArrayList getDeliveryScansForDeliveryNote(long supplierId, long plantId, long customerId, long invoiceAddressId, long userGroupId, long productId,
            boolean onlyWithDN, boolean onlyNotFromStock, boolean showAllPlantProcesses, long employmentStatusId, boolean showGarmentsNotInStock,
            Date dateFrom, long fromWIC, long toWIC, int firstRow, int noOfRows, ArrayList<Long> garmentType,
            boolean movedGarmentsFromStock, long currentWearerInventoryId, SelectionCriteria selectionCriteria, boolean forceTemporalDN, long nonPureOrPureId)
            throws ServerArchipelException;

    /**
     * Three overloads share this name: this one takes only garmentId, the next adds a second long
     * id, and a later one adds customerId and a checkPN flag.
     */
    void deleteAllDeliveryScansConectedToUniqueItem(long garmentId) throws ServerArchipelException;

    void deleteAllDeliveryScansConectedToUniqueItem(long garmentId, long id) throws ServerArchipelException;

    /**
     * Takes customerCode and productCode as long values, where neighbouring queries take
     * customerId and productId.
     */
    ArrayList getDeliveryScansStatusNotAssigned(long supplierId, long plantId, long customerCode, long userGroupId, long productCode) throws ServerArchipelException;

    /**
     * Returns the base PersistentObject type, so callers cast the result to the concrete class
     * they expect.
     */
    public PersistentObject getDeliveryScanInfoForDispatchCards(long plantId, long sequence) throws ServerArchipelException;

    public int getNoOfGarmentsInLocker(long wic) throws ServerArchipelException;

    public int getNoOfLockers(long garmentType) throws ServerArchipelException;

    /**
     * Pairs by packing note id with removeAllForPackingNote below. Only this one also takes a
     * customerId and returns an int.
     */
    int restoreAllForCancelPackingNote(long packingNoteId, long customerId) throws ServerArchipelException;
    void removeAllForPackingNote(long packingNoteId) throws ServerArchipelException;

    /**
     * detailCollection is a raw ArrayList passed in alongside the filter ids, while the method
     * returns an int rather than a list.
     */
    public int getRealDeliveredQty(long supplierId, long plantId, long prodId, long wic, long gtm, boolean movedGarmentsFromStock, ArrayList detailCollection) throws ServerArchipelException;

    public ArrayList getOutstandingRecords(long wearerInventoryId, long productId) throws ServerArchipelException;

    /**
     * Takes a Timestamp, which keeps the time of day, while most date parameters in this interface
     * are java.sql.Date values that carry only a date.
     */
    void deleteOrUpdateDeliveryScansFromOutscanSortBatch(long nonUniqueItemId, Timestamp timestamp, int noOfNonUniqueItemsToOutscan) throws ServerArchipelException;

    /**
     * wearers is a raw list, and the customer is passed as a full Customer object rather than an
     * id.
     */
    public ArrayList getDeliveryScansPerWearerToInvoice(ArrayList wearers, long countryId, Customer customer) throws ServerArchipelException;
    public
    ArrayList getDeliveryScansForWorkOrder(long plantId, long bpId, boolean notDelivered) throws ServerArchipelException;
    void setDeliveryScansToProcess(long plantId, long businessProcessId, long businessProcessPartId) throws ServerArchipelException;

    ArrayList getOutstandingRecordsForRouteControl(long routeId) throws ServerArchipelException;

    void updateRouteControlOnly(DeliveryScan deliveryScan) throws ServerArchipelException;

    /**
     * Takes the PlantProcess object itself and an int day count, not a plant process id.
     */
    public void cleanUpDeliveryScans(PlantProcess pp,int cleanUpProcessDays) throws ServerArchipelException;

    ArrayList getAllDeliveryScansForRestoreORPacks(long orPacksStorageId, int cleaningSchemeId) throws ServerArchipelException;
    /**
     * Takes only the UniqueItem. The related updateDeliveryScansForRejectedOutscanSortBatch takes
     * both a UniqueItem and a DeliveryScan and returns an int.
     */
    void createOrUpdateDeliveryScansFromOutscanSortBatch(UniqueItem uItem) throws ServerArchipelException;

    public long getDeliveryScanCountForNoDeliveryReason(long failReasonId, long plantId) throws ServerArchipelException;

    /**
     * Two overloads: this one identifies the scans by packing note id and stop id, and the other
     * takes an explicit raw list of delivery scans plus a packing note id.
     */
    public void updateDeliveryScansForCancelOrMoveStop(long pnId, long stopId) throws ServerArchipelException;
    void updateDeliveryScansForCancelOrMoveStop(ArrayList deliveryScans, long packingNoteId) throws ServerArchipelException;
    int updateDeliveryScansForRejectedOutscanSortBatch(UniqueItem uItem, DeliveryScan deliveryScan) throws ServerArchipelException;
public void setDeliveryScansToProcess(long plantId, long plantProcessId, long businessProcessId, long businessProcessPartId, long productId, long garmentId, Date deliveryScanDate) throws ServerArchipelException;
	void deleteOrUpdateDeliveryScansFromRepairOrTreatmentScan(long nonUniqueItemId, int noOfNonUniqueItemsToOutscan,
			long plantId) throws ServerArchipelException;

	void updatePNDeliveryScans(ArrayList lines, long pnId, boolean set) throws ServerArchipelException;

/**
 * Produces a DeliveryScan from a UniqueItem and returns the domain object directly, unlike the
 * list-returning queries around it.
 */
DeliveryScan makeDeliveryScan(UniqueItem uniqueItem) throws ServerArchipelException;

   Date getDeliveryDateForDeliveryNoteOnDeliveryScans(long deliveryNoteId, long customerId) throws ServerArchipelException;

    void removeDeliveryScanNoPackingNote(long customerId) throws ServerArchipelException;

    void deleteDeliveryscanDuplicates(long packingNoteId, long uniqueItemId) throws ServerArchipelException;

    boolean existsDeliveryScanforProduct(long productId, long sizeDefinitionId, long finishingMethodId, long packingNoteId) throws ServerArchipelException;

    public ArrayList getCollectionForGDTransSendToGD(SelectionCriteria sc) throws ServerArchipelException;

    public boolean isUniqueItemDelivered(long uniqueItemId,long plantProcessId)throws ServerArchipelException;

    /**
     * Looks the scan up by the unique item's String code rather than its numeric id, together with
     * a plant process id and a scan date.
     */
    DeliveryScan getOldestDSnotOnDN(String uniqueItemCode, long plantProcessId, Date scanDate) throws ServerArchipelException;

    public void updateDS_Outscannodelivery(long wearerInventoryId, long nonUniqueItemId,Timestamp timestamp, int deliveryScanNumberOfItemsSorted) throws ServerArchipelException ;
    public boolean existsDeliveryScanForPackingNoteAndUniqueItem(long packingNoteId,String uniqueItemCode)  throws ServerArchipelException;
    public boolean existsDeliveryScanForFreeCleanChange(long uniqueItemId, Timestamp lastCleanDate) throws ServerArchipelException;

    void deleteAllDeliveryScansConectedToUniqueItem(long garmentId, long customerId, boolean checkPN) throws ServerArchipelException;

	boolean isFromStock(long uniqueItemId) throws ServerArchipelException;
	
    /**
     * Accepts a typed ArrayList<DeliveryScan>, so the whole batch is handed over in one call.
     */
    public void batchInsertDeliveryScans(ArrayList<DeliveryScan> deliveryScans) throws ServerArchipelException;
    public boolean existsWearerEmploymentForDeliveryScan(long wearerInventoryId, long customerId) throws ServerArchipelException;
    
    /**
     * The overload below adds a delivered flag. This one takes only batch, plant and customer
     * address ids.
     */
    public ArrayList<DeliveryScan> getAllDeliveryScansForBatchAndDistributionPoint(long batchId, long plantId, long customerAddressId) throws ServerArchipelException;
    public ArrayList<DeliveryScan> getAllDeliveryScansForBatchAndDistributionPoint(long batchId, long plantId, long customerAddressId, boolean delivered) throws ServerArchipelException;
    public DeliveryScan getDeliveryScanForPackingNoteAndUniqueItem(long packingNoteId,long uniqueItemId)  throws ServerArchipelException;
    /**
     * customerId is an int here, while other customer ids in this interface are long, so a long id
     * has to be narrowed to call it.
     */
    public boolean existsDeliveryScanForChildCustomerPackingNotes(long plantId, int customerId) throws ServerArchipelException;
    /**
     * Unlike the long uniqueItemId parameters elsewhere, this one is a String, so callers pass the
     * textual value.
     */
    public boolean existsDeliveryScanForLinkedCustomerPackingNoteAndUniqueItem(long plantId, String uniqueItemId) throws ServerArchipelException;

    public ArrayList<DTODeliveryScan> getAllNotProcessedDeliveryScans(int numberOfDays, SelectionCriteria sc) throws ServerArchipelException;
    public ArrayList<DTODeliveryScan> getAllNotProcessedProducts(int numberOfDays, SelectionCriteria sc) throws ServerArchipelException;

    void deleteDeliveryScanForBatch(long outscanPoolId, String bundleCode) throws ServerArchipelException;

    /**
     * Shares the leading filter ids, date, paging ints and garmentType list of
     * getDeliveryScansForDeliveryNote. It leaves out the parameters from productId through
     * showGarmentsNotInStock and the trailing currentWearerInventoryId.
     */
    ArrayList getDeliveryScansForGarmentDN(long supplierId, long plantId, long customerId, long invoiceAddressId, long userGroupId, Date dateFrom, long fromWIC, long toWIC, int firstRow, int noOfRows, ArrayList<Long> garmentType,
		boolean movedGarmentsFromStock) throws ServerArchipelException;

    void deleteDuplicateNotProcessedDeliveryScans(long packingNoteId) throws ServerArchipelException;
    public boolean existsDeliveryScanOrScanForPackingNoteAndUniqueItem(long packingNoteId,String uniqueItemCode)  throws ServerArchipelException;
    /**
     * Returns a DTORouteDeliveryDateInfo rather than a DeliveryScan, looked up by the unique
     * item's String code.
     */
    DTORouteDeliveryDateInfo getDeliveryScanForUniqueItem(String uniqueItemCode) throws ServerArchipelException;
    void deleteDeliveryScansForCancelPackingNote(long packingNoteId) throws ServerArchipelException;
    ArrayList<DeliveryScan> getDeliveryScansForUniqueItemDeliveryLoad(long uniqueItemId) throws ServerArchipelException;

}
