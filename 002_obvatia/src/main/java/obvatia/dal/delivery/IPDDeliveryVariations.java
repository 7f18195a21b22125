/*
 * Declares the persistence contract for DeliveryVariations records keyed by distribution point,
 * product, size definition, finishing method and delivery date. Beyond the IPersistenceDelegate
 * operations it adds locking and loading of not-processed variations, and sums and counts of
 * outstanding quantities over date ranges. It also adds lookups of a single variation id and links
 * to packing notes, web orders, clean counts and load optimizer loads. Its bulk updates include
 * changing a finishing method and marking variations processed for a date and department. Every
 * method declares ServerArchipelException.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.CleanCountDelivery;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface IPDDeliveryVariations extends IPersistenceDelegate<DeliveryVariations> {
  /**
   * Locks the not processed variations of a distribution point dated up to minDateDelivery, for the given
   * user; the two flags prepare the locked set for a recalculation of delivered quantities or for
   * a location change.
   */
  public ArrayList<DeliveryVariations> lockNotProcessedDeliveryVariations(long departmentId, Date minDateDelivery, String user, boolean prepareForDeliveredQuantitiesRecalculation, boolean locationChange) throws ServerArchipelException;
  
  /**
   * getAllWithPackingNote filters by a SelectionCriteria, while getAllWithBulkPackingNote takes a
   * single packing note id; both return untyped lists.
   */
  public ArrayList getAllWithPackingNote(SelectionCriteria selectionCriteria) throws ServerArchipelException;

  public ArrayList getAllWithBulkPackingNote(long packingNoteId) throws ServerArchipelException;

  @Override
  public long getUnique(DeliveryVariations deliveryVariations) throws ServerArchipelException;

  /**
   * Takes a PersistentObject rather than a DeliveryVariations, as do
   * updateNotProcessedStockCountDeliveryVariation and two of the getDeliveryVariationID overloads.
   */
  public abstract int getExistenDeliveryVariationsTotalAmount(PersistentObject newDeliveryVariations) throws ServerArchipelException;

  public abstract boolean isStockCountFoundFoundForDepartment(long departmentId, Date deliveryDate) throws ServerArchipelException;

  /**
   * Takes twenty-five arguments in a fixed order. First come four dates bounding a current and a
   * previous period, then a product id and long customer and route id ranges. Next are a minimum
   * finishing method id, int department bounds and an int depot id, and finally twelve boolean
   * switches. Because many neighbouring arguments share a type, swapping two of them still
   * compiles.
   */
  public ArrayList getCleanUpCollection(Date currentMinDate, Date currentMaxDate, Date previousMinDate, Date previousMaxDate, long productId, long minCustomerId, long maxCustomerId, long minRouteId, long maxRouteId, long minFinishingMethodId, int minDepartmentId, int maxDepartmentId, int depotId, boolean includeStockCounts, boolean includeCleanups, boolean onlyProdList, boolean doNotIncludeSmallAmounts, boolean startNewQuery, boolean mustInclude, boolean saldo, boolean rentBusinessUnit, boolean linkedToPackingNote, boolean includeReposession, boolean onlyPrivChanges, boolean includeProcessed) throws ServerArchipelException;

  public void updateNotProcessedStockCountDeliveryVariation(PersistentObject pObj) throws ServerArchipelException;

  /**
   * origin and updateRentQty narrow the quantities used for a complete settlement of the
   * distribution point, product, size and finishing method.
   */
  public abstract ArrayList getDeliveryVariationsQtyForCompleteSettlement(long distributionPointId, long productId, long sizeDefinitionId, long finishingMethodId, Date deliveryDate, int origin, boolean updateRentQty) throws ServerArchipelException;

  /**
   * The two getQuantityOutstandingDeliveryVariations overloads take overlapping ids in different
   * orders. The first adds an excluded department id; the second adds a finishing method id and an
   * int mustBeLineted. A long passed in the wrong position is not caught by the compiler.
   */
  public abstract int getQuantityOutstandingDeliveryVariations(long customerId, long productId, long distributionPointId, long routeId, Date minDateDelivery, Date maxDateDelivery, long excludeDepartmentId) throws ServerArchipelException;

  public abstract int getQuantityOutstandingDeliveryVariations(long customerId, long routeId, long finishingMethodId, long productId, Date minDateDelivery, Date maxDateDelivery, long distributionPointId, int mustBeLineted) throws ServerArchipelException;

  public abstract boolean existsOutstandingDeliveryVariations(long finishingMethodId) throws ServerArchipelException;

  /**
   * Returns an untyped list. Besides the old and new finishing method ids, it needs the size
   * definition id and a sizeStarId.
   */
  public abstract ArrayList changeFinishingMethod(long distributionPointId, long productId, long sizeDefinitionId, long oldFinishingMethodId, long newFinishingMethodId, long sizeStarId) throws ServerArchipelException;

  public abstract int getDeliveredQty(DeliveryVariations deliveryVariationsPO) throws ServerArchipelException;

  public abstract int getNumberOfDeliveries(DeliveryVariations deliveryVariationsPO) throws ServerArchipelException;

  /**
   * Like updateCleanCounts in IPDCleanCountDelivery, takes a whole untyped collection in one call.
   */
  public abstract void updateSoilCounts(ArrayList soilCountDeliveryCollection) throws ServerArchipelException;

  public abstract void updateForImportOrdersTVNO(long distributionPointId, long productId, long sizeDefinitionId, long finishingMethodId) throws ServerArchipelException;

  /**
   * Full unique index lookup of a variation other than variationId; every key column must be
   * given, including the web order line, reason code and adjustment reason ids (a soil count
   * subtype below 0 or a null reference matches any).
   */
  public abstract DeliveryVariations getDeliveryVariationsByUniqueIndex(long distributionPointId, long productId, long sizeDefinitionId, long finishingMethodId, long packingNoteId, boolean processed, Date deliveryDate, int origin, long causeNoteId, boolean updateRentQty, int soilCountSubType, String reference, long webOrderLineId, long variationId, long reasonCodeId, long adjustmentReasonId) throws ServerArchipelException;

  /**
   * Narrows by a location string in addition to customer, product, finishing method, distribution
   * point and date, and returns a single variation.
   */
  public abstract DeliveryVariations getDeliveryVariationsForWS(long customerId, long productId, long finMethodId, long DPId, Date deliveryDate, String location) throws ServerArchipelException;

  public abstract ArrayList getCollection(SelectionCriteria selectionCriteria, boolean twoLevels, boolean packed, boolean unPacked) throws ServerArchipelException;

  public abstract int getAmountForAddToDelNote(long finMethodId, Date deliveryDate, long customerId, long productId, long distributionPointId) throws ServerArchipelException;

  public abstract int getAllDeliveryVariationsProductSum(Date deliveryDate, long customerId, long departmentId, long routeId, long productId) throws ServerArchipelException;

  public abstract ArrayList getAllDeliveryVariationScansForOutscanSort(Date deliveryDate, long customerId, long departmentId, boolean outSortForTwoDays, long finishingMethodId, long productId, long routeId, long packingAssistantId) throws ServerArchipelException;

  /**
   * Takes fifteen arguments, including an essence id range, a distribution point location id, a
   * separate credit home finishing method id, and the checkLocation and locationIsRentalStock
   * flags.
   */
  public abstract ArrayList getDeliveryVariationsAmount(long customerId, Date deliveryDate, boolean includeShortages, long finishingMethodId, long productId, boolean includeCleanUps, long routeId, long distributionPointId, boolean checkLocation, boolean locationIsRentalStock, long distributionPointLocationId, long creditHomeFinishingMethodId, long alertTypeId, long minEssenceId, long maxEssenceId) throws ServerArchipelException;

  public abstract int getDeliveryAmountFromUnrelatedLoan(Date deliveryDate, long customerId, long finishingMethodId, long productId, long distributionPointId) throws ServerArchipelException;

  /**
   * There are three getDeliveryVariationID overloads. They take a PersistentObject, the same with
   * an upper essence id bound, or explicit keys that include a lower essence bound, an int
   * location id and HDAR.
   */
  public long getDeliveryVariationID(PersistentObject pObject) throws ServerArchipelException;

  public long getDeliveryVariationID(PersistentObject pObject, long maxEssenceId) throws ServerArchipelException;

  public long getDeliveryVariationID(long finishingMethodId, long customerId, long productId, long distributionPointId, long alertTypeId, boolean revertEssence, Date deliveryDate, int locationId, long minEssenceId, boolean mustBeProcessed, int HDAR) throws ServerArchipelException;
  
  /**
   * This method and getShortageAndRejectedDeliveryVariationsPLPCSum take the same essence range in
   * different positions. Here the range follows the location id at the front; there it comes last.
   */
  public int getAllDeliveryVariationsPLPCSum(int locationId, long minEssensId, long maxEssensId, long customerId, long finishingMethodId, long productId, long distributionPointId) throws ServerArchipelException;

  public int getShortageAndRejectedDeliveryVariationsPLPCSum(long customerId, long finishingMethodId, long productId, long distributionPointId, long minEssensId, long maxEssensId) throws ServerArchipelException;

  public DeliveryVariations loadAdditionalInfoDeliveryVariations(long deliveryVariationsId) throws ServerArchipelException;
  
  public void updateDeliveryVariationsForWebOrder(long deliveryVariationsId, long webOrderId) throws ServerArchipelException;

  /**
   * This check and the HashMap method below take the same customer, finishing method, product and
   * distribution point ids. The raw HashMap does not fix its key or value types.
   */
  public boolean isShortageAndRejectedDeliveryVariationsPLPC(long customerId, long finishingMethodId, long productId, long distributionPointId) throws ServerArchipelException;

  public HashMap getShortageAndRejectedPackingNotesFromDeliveryVariationsPLPC(long customerId, long finishingMethodId, long productId, long distributionPointId) throws ServerArchipelException;
  
  public HashMap getAllForPackingNoteLine(ArrayList packingNoteLineCollection) throws ServerArchipelException;

  /**
   * Compare getCollection above, which takes twoLevels, packed and unPacked flags; this one takes
   * completeLoad and two contract information flags.
   */
  public ArrayList getAllDeliveryVariationssLoadOpt(SelectionCriteria selectionCriteria, boolean completeLoad, boolean includeContractInformation, boolean includeContractLinePLPC) throws ServerArchipelException;
  
  public void updateProcessedDVNotOnPN(ArrayList ids) throws ServerArchipelException;
  
  public void approveScrutiny(DistributionPoint distributionPoint, Date scrutinyDate, boolean notPermanent, String fileName) throws ServerArchipelException;

  public ArrayList getFutureAdjustments(long distributionPointId, long productId, long sizeDefinitionId, long finishingMethodId, int fieldType) throws ServerArchipelException;
  
  public boolean areProcessedSoilForBagTag(long routeId, Date deliveryDate) throws ServerArchipelException;

  /**
   * Parameters here and in several later methods are final. That only stops reassignment inside
   * implementations and does not change the interface contract.
   */
  public void updateDeliveryVariationsForLoadOptimizer(final Date deliveryDate, final long routeStopId, final long loadId) throws ServerArchipelException;
  
  public Date getCauseNoteDeliveryDate(long causeNoteId) throws ServerArchipelException;

  /**
   * Takes customer, route, finishing method and product ids as
   * getQuantityOutstandingDeliveryVariations does, followed by a date pair and an int location.
   */
  public int getQuantityOutstandingDeliveryVariationsPerDP(long customerId, long routeId, long finishingMethodId, long productId, Date minDateDeliveryNotValue, Date maxDateDeliveryValue, int locationNotValue) throws ServerArchipelException;
  
  /**
   * Both CGP methods take a CleanCountDelivery; the update also receives a delivery variation id.
   */
  public int getAmountForAddToCCDPackingNoteLinesCGP(CleanCountDelivery cleanCountDelivery) throws ServerArchipelException;
  
  public void updateDVForCleanCountDeliveriesCGP(CleanCountDelivery cleanCountDelivery, long deliveryVarId) throws ServerArchipelException;
  
  public void updateRentBusinessUnitFromPLPC(ProductListPerCustomer plpcObj, long businessUnitId) throws ServerArchipelException;
  
  public long getPNForAddToExisting(long departmentId, long customerId, long productId, Date deliveryDate) throws ServerArchipelException;
  
  /**
   * The move-stop pair splits by processed state: the processed update takes one delivery date,
   * while the not-processed one takes a date range.
   */
  public void updateProcessedDeliveryVariationsForMoveStop(long routeStopId, Date deliveryDate) throws ServerArchipelException;
  
  public void updateNotProcessedDeliveryVariationsForMoveStop(long routeStopId, Date minDeliveryDate, Date maxDeliveryDate) throws ServerArchipelException;

  public boolean isNegativeDeliveryVariationLinkedToPN(final long variationId) throws ServerArchipelException;

  /**
   * Returns one variation, while getNotProcessedDeliveryVariationsForConversion returns a typed
   * list. Both use the same cleanV3NodeID, customer, product, distribution point and date key.
   */
  public DeliveryVariations getDeliveryVariationsForIssuePool(final long cleanV3NodeID, final long customerID, final long productID, final long distributionPointID, final Date deliveryDate) throws ServerArchipelException;
  
  public ArrayList<DeliveryVariations> getNotProcessedDeliveryVariationsForConversion(long cleanV3NodeID, long customerID, long productID, long distributionPointID, Date deliveryDate) throws ServerArchipelException;
  
  public void deleteDeliveryVariations(long deliveryVariationsID) throws ServerArchipelException;  
  
  public Date getOldestNegativeDeliveryVariationDate(final long departmentID, final long customerID, final long productID, final long distributionPointID, final Date deliveryDate) throws ServerArchipelException;
  
  /**
   * Returns a long total over a date interval, whereas the other sum and quantity methods here
   * return int.
   */
  public long getAllDVAmountInInterval(final long departmentID, final long customerID, final long productID, final long distributionPointID, final Date fromDeliveryDate, final Date toDeliveryDate) throws ServerArchipelException;
  
  public int getAllOutstandingDeliveryVariationsForDeliveryDate(final long distributionPointID, final long productID, final long sizeDefinitionID, final long finishingMethodID, final Date toDeliveryDate) throws ServerArchipelException;
  
  /**
   * Takes a typed List of Long packing note ids and answers with one boolean for the whole list.
   */
  public boolean doPackingNotesHaveDeliveryVariations(final List<Long> pnIds) throws ServerArchipelException;
  
  /**
   * A bulk update keyed only by delivery date and department id, with no per-variation id.
   */
  public void updateDeliveryVariationsAsProcessed(final Date deliveryDate, final long departmentID) throws ServerArchipelException;
}
