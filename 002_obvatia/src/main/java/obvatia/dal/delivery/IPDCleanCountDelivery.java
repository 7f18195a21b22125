/*
 * Declares the data-access contract for CleanCountDelivery objects on top of the generic
 * IPersistenceDelegate operations. It adds queries filtered by department, customer, product,
 * distribution point, route and delivery date, and updates that attach a packing note id to clean
 * counts. Every method declares ServerArchipelException, so callers handle storage failures
 * through that checked type.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.CleanCountDelivery;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.ors.DTOCleanCountsForPackingNote;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

public interface IPDCleanCountDelivery extends IPersistenceDelegate<CleanCountDelivery> {
  /**
   * Returns a raw ArrayList whose element type the signature leaves open. The six ids and the date
   * form the same filter that getAllRecordsForCleanCountTable takes.
   */
  public ArrayList getAllDeliveryVariationsAndCleanCounts(long departmentId, Date deliveryDate, long customerId, long productId, long distributionPointId, long routeId) throws ServerArchipelException;

  public ArrayList getAllRecordsForCleanCountTable(long departmentId, Date deliveryDate, long customerId, long productId, long distributionPointId, long routeId) throws ServerArchipelException;

  /**
   * Takes the same department, date, customer, product, distribution point and route filter as the
   * two methods above, plus two boolean flags and two starting ids.
   */
  public ArrayList getAmountForCleanCount(long departmentId, Date deliveryDate, boolean showUnProcessed, boolean showPreviousChanges, long customerId, long productId, long distributionPointId, long routeId, long startFromCleanRoomBatchId, long startFromCleanCountId) throws ServerArchipelException;

  public void updateCleanCounts(ArrayList cleanCountDeliveryCollection) throws ServerArchipelException;

  public int getAllCleanCountSumForMakeDeliveryNote(Date deliveryDate, long statusCodeClean) throws ServerArchipelException;

  public boolean existsCleanCountAndDeliveryNoteForDeliveryVar(Date deliveryDate, long deliveryVariationsId) throws ServerArchipelException;

  public void restoreCleanCounts(long deliveryVariationsId) throws ServerArchipelException;

  public abstract int getSumForDP(long customerId, long finishingMethodId, long productId, long distributionPointId, Date deliveryDate, boolean onlyProcessed, boolean includeCleanCounts) throws ServerArchipelException;
  
  public abstract List<CleanCountDelivery> getCleanCountDeliveriesForWorkstation(long workstationId, long departmentId, Date deliveryDate) throws ServerArchipelException;
  
  /**
   * One of two ways to attach a packing note id. This one takes a clean room batch id and a
   * CleanCountDelivery object, while updateCleanCountWithPN takes only the clean count delivery
   * id.
   */
  public abstract void updateCleanCountWithPNForCleanroomBatch(long packingNoteId, long cleanRoomBatchId, CleanCountDelivery cleanCountDeliveryObject) throws ServerArchipelException;
  
  public abstract List<CleanCountDelivery> getCleanCountDeliveriesForCleanroomBatch(long cleanRoomBatchId, long statusCode, Date deliveryDate) throws ServerArchipelException;
  
  public abstract List<DTOCleanCountsForPackingNote> getCleanCountsForPackingNotes(long cleanRoomId, long procEqipId, Date deliveryDate) throws ServerArchipelException;
  
  public abstract void updateCleanCountWithPN(long packingNoteId, long cleanCountDeliveryId) throws ServerArchipelException;
}
