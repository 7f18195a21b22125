/*
 * Declares the cleanroom batch operations that PDCleanroomBatch provides beyond plain persistence.
 * These cover numbering and lookups, status steps forwards and backwards, dates and documents,
 * content and weight summaries as DTOs, checks of scanned items against a batch, customer
 * container lookups for out-scans, and cart links. Most methods declare ServerArchipelException.
 * getMaxBatchNumber, findTreatmentScanForCleanroomBatch and the two
 * validateScanInGarmentInCleanroomBatch methods expose SQLException, so their callers must handle
 * JDBC errors themselves.
 */
package obvatia.dal.ors;

import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.DTODouble;
import obvatia.dto.ors.DTOCleanroomBatch;
import obvatia.dto.ors.DTOCleanroomBatchContent;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Data access for CleanroomBatch, implemented by PDCleanroomBatch.
 */
public interface IPDCleanroomBatch extends IPersistenceDelegate<CleanroomBatch> {

	public boolean isWearerInventoryInBatch(String strSearchField, long[] searchIds) throws ServerArchipelException;

	/**
	 * Declares both SQLException and ServerArchipelException, so a raw JDBC error can reach the
	 * caller as well as the application exception.
	 */
	public long getMaxBatchNumber() throws SQLException, ServerArchipelException;

	public void changeCleanroomBatchStatus(CleanroomBatch batch) throws ServerArchipelException;

	public void setClosingDate(CleanroomBatch batch) throws ServerArchipelException;

	public void setCompletionDate(CleanroomBatch batch) throws ServerArchipelException;

	public List<CleanroomBatch> findCleanroomBatchForUIAndStatus(int batchstatus, String primaryid) throws ServerArchipelException;

	public void changeTreatmentDocumentFileName(CleanroomBatch batch, String fileName) throws ServerArchipelException;

	public long findTreatmentScanForCleanroomBatch(CleanroomBatch cleanroomBatch) throws SQLException;

	public void storeWashCycleNumber(long batchID, String washCycleNumber) throws ServerArchipelException;

	public List<DTOCleanroomBatchContent> getCleanroomBatchContent(long cleanroomBatchID) throws ServerArchipelException;

	/**
	 * Returns both figures in one DTODouble; the onlyWeight flag lets a caller ask for the weight
	 * alone.
	 */
	public DTODouble getPiecesAndWeight(long cleanroomBatchID, boolean onlyWeight) throws ServerArchipelException;

	public List<DTOCleanroomBatch> getCollectionForCleanroomBatchControl(SelectionCriteria sc) throws ServerArchipelException;

	public List<DTOCleanroomBatch> getCollectionForCleanroomBatchPacking(SelectionCriteria sc) throws ServerArchipelException;

	public ArrayList<DTOCleanroomBatch> getCollectionForSearchField(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * The three container lookups for an out-scan differ in their input. The first takes the
	 * scanned item with a batch and a customer number, the second reads the same from batch
	 * content, and the third takes only a batch ID and a customer number. Each returns a String.
	 */
	public String getCustomerContainerForOutscan(UniqueItemScanInfo uisi, long cbId, long customerNumber) throws ServerArchipelException;

	public String getCustomerContainerForOutscanFromContent(UniqueItemScanInfo uisi, long cbId, long customerNumber) throws ServerArchipelException;

	public String getCustomerContainerForCleanroombatch(long cleanroomBatchId, long customerNo) throws ServerArchipelException;

	/**
	 * Takes both the batch number and the business unit ID, so a number is always resolved within
	 * one unit.
	 */
	public long getCleanroomBatchID(long cleanroomBatchNo, long businessunitID) throws ServerArchipelException;

	public boolean existItemsInBatchWithSterilizationDate(long cleanroomBatchId) throws ServerArchipelException;

	/**
	 * The two scan validations declare SQLException, not ServerArchipelException. The second also
	 * takes a distribution point and a flag for scans that come from the flag scan pool.
	 */
	public boolean validateScanInGarmentInCleanroomBatchScanned(UniqueItemScanInfo uisi, CleanroomBatch cb) throws SQLException;

	public boolean validateScanInGarmentInCleanroomBatchCounted(UniqueItemScanInfo uisi, long cleanroomBatchID, long distributionPointID , boolean fromFlagScanPool) throws SQLException;

	public void updateCleanroomBatch(DTOCleanroomBatch cleanroomBatchDto) throws ServerArchipelException;

	public void updateCleanroomBatchWorkstation(long cleanroomBatchid, long workstationId) throws ServerArchipelException;

	public void updateRejectedCleanroomBatch(CleanroomBatch cleanroomBatch) throws ServerArchipelException;

	public void clearInternalCartForCleanroomBatch(CleanroomBatch cleanroomBatch) throws ServerArchipelException;

	public boolean removeCartFromCleanroomBatch(long cleanRoomBatchID, long cartID) throws ServerArchipelException;

	public void updatePrintedCleanroomBatch(CleanroomBatch cleanroomBatch) throws ServerArchipelException;

	public boolean validateMarketSegment(long customerID, long cleanroomBatchID) throws ServerArchipelException;

	public boolean validateOwnBatchCustomer(long customerID, long cleanroomBatchID) throws ServerArchipelException;

	public boolean validateNotOwnBatchCustomer(long customerID, long cleanroomBatchID) throws ServerArchipelException;

	public boolean validateWashingProcess(String washingProcessCode, String cleanroomBatchWashingProcessCode) throws ServerArchipelException;

	/**
	 * Each status update takes a list of batch IDs, so one call moves several batches. The forward
	 * steps declared are washed, dried, folded, completed and out of cleanroom, and the BackTo
	 * methods revert to washed, dried or open.
	 */
	public void updateCleanroomBatchStatusToWashed(List<Long> cleanroomBatchIDList) throws ServerArchipelException;

	public void updateCleanroomBatchStatusToDried(List<Long> cleanroomBatchIDList) throws ServerArchipelException;

	public void updateCleanroomBatchStatusToFolded(List<Long> cleanroomBatchIDList) throws ServerArchipelException;

	public void updateCleanroomBatchStatusToCompleted(List<Long> cleanroomBatchIDList) throws ServerArchipelException;

	public void updateCleanroomBatchStatusToOutOfCleanroom(List<Long> cleanroomBatchIDList) throws ServerArchipelException;

	public void updateCleanroomBatchStatusBackToWashed(List<Long> cleanroomBatchIDList) throws ServerArchipelException;

	public void updateCleanroomBatchStatusBackToDried(List<Long> cleanroomBatchIDList) throws ServerArchipelException;

	public void updateCleanroomBatchStatusBackToOpen(List<Long> cleanroomBatchIDList) throws ServerArchipelException;

	public void updateRepairBatch(long cleanroomBatchID, boolean isRepairBatch) throws ServerArchipelException;

	public void updateBatchWhenReopen(long cleanroomBatchID) throws ServerArchipelException;

	public boolean validateWashingProcessForBatchItems(long cleanroomBatchID, long washingProcessID) throws ServerArchipelException;

	public long getNumber(long cleanroomBatchID) throws ServerArchipelException;

	public void deleteDeliveryVariations(long cleanroomBatchID) throws ServerArchipelException;

	/**
	 * Returns a long, not a boolean, despite the is prefix.
	 */
	public long isItemOutscanedInOtherBatch(long uisiId, long cleanroomBatchID) throws ServerArchipelException;

	public List<CleanroomBatch> getCleanroomBatchForUniqueItem(long uisiId) throws ServerArchipelException;

	public List<CleanroomBatch> getCleanroomBatchForRaggedItem(long raggedItemID) throws ServerArchipelException;

	public CleanroomBatch getCleanroomBatchIDAndStatusByNumber(long cleanroomBatchNumber, long buID) throws ServerArchipelException;

	/**
	 * Returns a java.sql.Date for the latest soil count of a business unit and distribution point.
	 */
	public Date getMaxSoilCountDateForCleanRoomBatch(long businessUnitID, long dpID) throws ServerArchipelException;

	public String getCustomerContainerForOutscanFromContentFromOtherBatch(UniqueItemScanInfo uisi) throws ServerArchipelException;

	public String getOpenCRBforPN(long pnID) throws ServerArchipelException;

	/**
	 * The CRB validations take the allowance for unexpected items at out-scan as an int; the
	 * count-content variant also takes a distribution point.
	 */
	public boolean validateScanInGarmentInCRBC(UniqueItemScanInfo uisi, long cleanroomBatchID, int ssUnexpAllowanceCRBOutScan) throws ServerArchipelException;

	public boolean validateScanInGarmentInCRBCountContent(UniqueItemScanInfo uisi, long cleanroomBatchID, long distributionPointID, int ssUnexpAllowanceCRBOutScan) throws ServerArchipelException;
}
