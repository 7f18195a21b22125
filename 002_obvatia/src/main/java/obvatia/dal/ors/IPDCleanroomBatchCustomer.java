/*
 * Declares the data access contract for cleanroom batch customer records, extending the generic
 * persistence delegate for CleanroomBatchCustomer with batch-specific queries. A record is looked
 * up by batch, customer, order and delivery date, or through a pool item, a content row or a count
 * content row. Other methods return packing note data, distribution points, box contents and
 * sterilization dates for a batch or product.
 */
package obvatia.dal.ors;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.ors.DTOCleanroomBatchContent;
import obvatia.dto.ors.DTOPackingNoteForCleanroomBatch;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.List;
import java.util.Map;

public interface IPDCleanroomBatchCustomer extends
                                        IPersistenceDelegate<CleanroomBatchCustomer> {

   public CleanroomBatchCustomer getCleanroomBatchCustomer(long cleanroomBatchID,
      long customerID, long orderID, Date deliveryDate) throws ServerArchipelException;

   /**
    * This is the only method here that declares no ServerArchipelException, so callers get no
    * checked error from it.
    */
   public boolean existsCustomerInBatch(long cleanroomBatchID,
                                        long customerID);
   public List<DTOPackingNoteForCleanroomBatch> getDeliveryDateAndRouteForCleanroomBatch(long cleanroomBatchID) throws ServerArchipelException;
   public DTOPackingNoteForCleanroomBatch fillDataForDateRouteAndCleanroomBatch(long cleanroomBatchID, DTOPackingNoteForCleanroomBatch dtoPckngNoteCleanroomBatch) throws ServerArchipelException;

   /**
    * The result is a Map keyed by java.sql.Date, so it holds at most one Long value per date.
    */
   public Map<Date,Long> getRouteAndDateForUniqueItem(long uniqueItemId, UniqueItem uniqueItem) throws ServerArchipelException;

    /**
     * Get distribution points for select cleanroom batch.
     * @param cleanroomBatchID identifies cleanroom batch for which information is collected
     * @return list with representing distribution points
     * @throws ServerArchipelException exception for error
     */
    List<DistributionPoint> getDistributionPointsForBatch(long cleanroomBatchID) throws ServerArchipelException;

   DTOCleanroomBatchContent getBatchInfoForBoxNumber(long internalBoxNumber, int boxNumber) throws ServerArchipelException;

   Date getSterilizationDateIfRequired(long customerID, long productID) throws ServerArchipelException;

   /**
    * Adds a pool item ID and a type string to the batch, customer, delivery and order keys used
    * for the lookup.
    */
   CleanroomBatchCustomer getCleanroombatchCustomerForPoolItem(long cleanRoomBatchId, long customerId, long deliveryId, long poolItemID, long orderID, String Type) throws ServerArchipelException;

   /**
    * This and the next method resolve the same customer record ID, one from a content row ID and
    * one from a count content row ID.
    */
   long getCleanroomBatchCustomerIdForCBContent(long cleanroombatchContentId) throws ServerArchipelException;
   long getCleanroomBatchCustomerIdForCBCountContent(long cleanroombatchCountContentId) throws ServerArchipelException;

   /**
    * A customer record can be referenced by content rows and by count content rows, so callers
    * check both kinds with this pair of methods.
    */
   boolean existCleanRoomBatchContentLinkedToCleanroombatchCustomer(long cleanroombatchCustomerID) throws ServerArchipelException;
   boolean existCleanRoomBatchCountContentLinkedToCleanroombatchCustomer(long cleanroombatchCustomerID) throws ServerArchipelException;
}
