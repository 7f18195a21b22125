package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.pwb.Batch;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.pwb.DTOProductInBatch;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;

/**
 * @see IPersistenceDelegate
 */
public interface IPDBatch extends IPersistenceDelegate<Batch> {

  /* @return List<DTOProductInBatch>
   * @param batchID identifier of batch object
   * @throws ServerArchipelException if any problem
   * Retrieves digest list of products to be delivered in a batch
   */
  List<DTOProductInBatch> getProductsInBatch (long batchID) throws ServerArchipelException;

  /* @return ArrayList of objects
 * @param businessUnitID identifier of parent object
 * @throws ServerArchipelException if any problem
 * Retrieves all objects of given parent
 */
  ArrayList getAllBatchesForTS (long businessUnitID, int year, int week,
      int absDayOfWeek, ArrayList statuses) throws ServerArchipelException;

  /**
   * This overload also takes selection criteria.
   */
  ArrayList getAllBatchesForTS (long businessUnitID, int year, int week, int absDayOfWeek,
      ArrayList statuses, SelectionCriteria sc) throws ServerArchipelException;

  /**
   * Redeclared here with a raw ArrayList return type.
   */
  @Override
  ArrayList dynamicGetCollection (SelectionCriteria sc)
      throws ServerArchipelException;

  /* @return long
   * @param boolean edit
   * @param int rentPeriod
   * @param int month
   * @throws ServerArchipelException if any problem
   * Returns next batch number for new batch to be added
   */
  long getNextBatchNumber (boolean edit, int rentPeriod, int month) throws ServerArchipelException;

  /* @return int
   * @param long batchID
   * @throws ServerArchipelException if any problem
   * Returns count of delivery notes when this batch is (partialy) delivered
   */
  int getCountDelNote (long batchID) throws ServerArchipelException;

  /* @return boolean
   * @param long batchID
   * @param long costCenterId
   * @throws ServerArchipelException if any problem
   * Returns whether a UI is scanned in the batch
   */
  boolean isUIScannedInBatch (long batchID, long costCenterId) throws ServerArchipelException;

  /* @return Batch
   * @throws ServerArchipelException if any problem
   * Get current batch for printing
   */
  Batch getBatchForLabelPrinting (long timeframeTypeId, int year, int retentionPeriod, long dipId)
      throws ServerArchipelException;

  /* @return Batch
   * @throws ServerArchipelException if any problem
   * Get max batch for printing
   */
  Batch getMaxBatchForLabelPrinting (long timeframeTypeId) throws ServerArchipelException;

  /**
   * Like getNextBatchNumber, but keyed by year and week rather than rent period and month.
   */
  long getNextAvailableBatchNumber (boolean perWeek, int year, int week)
      throws ServerArchipelException;

  /**
   * Updates the direct invoice timestamp for the given batches.
   */
  void updateDirectInvoiceTimestamp (ArrayList batches) throws ServerArchipelException;

  /**
   * Batches for a sort device scan, looked up from a batch ID.
   */
  ArrayList getAllBatchesForSortDeviceScan (long batchID) throws ServerArchipelException;

  /**
   * Reports whether the given batch is closed.
   */
  boolean isBatchClosed (long batchID) throws ServerArchipelException;

  /**
   * scanIds narrows the check to customers matching those scan identifiers.
   */
  boolean existsCustomersInBatchForDeliveryNotePrinting (long batchID, int[] scanIds)
      throws ServerArchipelException;

  /**
   * Updates and returns the batches of a cost center for printing batch cards.
   */
  ArrayList<Batch> updateBatchesForPrintBatchCards (long costCenterID)
      throws ServerArchipelException;

  /**
   * Minimal-info variant of the batch collection, driven by selection criteria.
   */
  ArrayList getAllBatchesMinInfo (SelectionCriteria sc) throws ServerArchipelException;

  /**
   * Sticker counterpart of the delivery note check above.
   */
  boolean existsCustomersInBatchForCustomerStickersPrinting (long batchID)
      throws ServerArchipelException;

  /**
   * The widest getAllBatchesForTS overload. It adds a customer ID and a soil scan flag to the
   * selection criteria variant.
   */
  ArrayList getAllBatchesForTS (long businessUnitID, int year, int week, int absDayOfWeek,
      ArrayList statuses, SelectionCriteria sc, long customerID, boolean forSoilScanID)
      throws ServerArchipelException;

  /**
   * Fills extra fields on an already loaded object, which is passed as a PersistentObject.
   */
  void loadExtraInfo (PersistentObject po) throws ServerArchipelException;

  /**
   * Decides sticker printing for a client delivery note from the scanned references.
   */
  boolean shouldPrintCustomerStickersForClientDeliveryNote (long batchID, List<Long> scannedReferences)
      throws ServerArchipelException;

  /**
   * Looked up by the current distribution point only.
   */
  Batch getCurrentBatchForResidentialItemScanning(long currentDistributionPointID)
      throws ServerArchipelException;

}
