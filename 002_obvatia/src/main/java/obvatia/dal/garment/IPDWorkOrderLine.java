/*
 * Declares the persistence operations for work order lines, on top of the generic child-record
 * operations inherited from IPDPOChild typed to WorkOrderLine. The added methods are keyed mainly
 * by work order line or work order ID. They cover modification records, reservations, purchase
 * requisition and purchase order links, expected and shipping dates, quantities, invoicing
 * selections, replenishment lines and approval. Callers pass plain IDs, flags, dates and
 * SelectionCriteria, and get back domain objects, raw or typed lists, counts or IDs. Failures
 * surface as ServerArchipelException, except in createOrStore, which declares SQLException.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.garment.DTOWorkOrderLineApproval;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineModification;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public interface IPDWorkOrderLine extends IPDPOChild<WorkOrderLine> {
  /**
   * Works on a PreparedStatement that the caller has already prepared instead of opening its own.
   * It is the only method in this interface that declares SQLException rather than
   * ServerArchipelException, so callers must handle JDBC errors themselves.
   */
  public long createOrStore(PreparedStatement statement, long parentTableIndex, PersistentObject targetObject, long systemuser_id, boolean isCreate) throws SQLException;
  
  /**
   * The modification methods identify a record by work order line ID plus a short modification
   * level. getUniqueWorkOrderLineModification returns the one WorkOrderLineModification for that
   * pair.
   */
  public void createWorkOrderLineModification(long id, short modificationLevel, long modificationID) throws ServerArchipelException;
  public void updateWorkOrderLineModification(long id_workorderline, short modificationLevel, long modificationID) throws ServerArchipelException;
  public WorkOrderLineModification getUniqueWorkOrderLineModification(long id_workorderline, short modificationLevel) throws ServerArchipelException;
  /**
   * Takes a raw ArrayList, so nothing at compile time checks what the list holds.
   */
  public void storeAllModifications(long workorderline_id, ArrayList workorderlinemodifications) throws ServerArchipelException;
  
  public void updateQuantity(long workOrderLineID, int quantity) throws ServerArchipelException;
  /**
   * Five-argument form of loadAllForIssue. The three-argument overload further down takes only the
   * work order, stock room and user profile IDs, without onlyOpen and processingPriority.
   */
  public ArrayList loadAllForIssue(long workOrderID, long stockRoomID, long sysUserProfileID, boolean onlyOpen, int processingPriority) throws ServerArchipelException;
  

  /**
   * Returns a raw ArrayList, as many list methods here do, so callers cast each element
   * themselves.
   */
  public ArrayList loadAllModifications(long workOrderLineID) throws ServerArchipelException;
  /**
   * Takes six positional arguments: four longs and two booleans. Swapped longs still compile, so
   * the argument order must match the declaration exactly.
   */
  public ArrayList getReservationsPerWorkOrderLine(long workOrderLineID, boolean includeClosed, long stockRoomID, boolean filterOnStockRoom, long currentUserPlantID, long filterPlantID) throws ServerArchipelException;
  
  public boolean isPriorityFound(long workOrderID, int priority) throws ServerArchipelException;
  /**
   * Takes five ID longs (requisition, order header, order line, work order, part) and a reserved
   * quantity in one call. The compiler cannot catch a mix-up in their order.
   */
  public void updateWorkOrders(long purchaseRequisitionID, long purchaseOrderHeaderID, long purchaseOrderLineID, long workOrderID, long partID, int reservedQty) throws ServerArchipelException;
  
  public void clearPurchaseRequestInfo(long workorderlineID) throws ServerArchipelException;
  public void clearPurchaseOrderLineInfo(long workorderlineID) throws ServerArchipelException;
  /**
   * Two overloads of getPurchaseWorkOrderLines. This one takes flags, a confirmation state and
   * SelectionCriteria, and returns a typed ArrayList of WorkOrderLine. The next takes a plant and
   * purchase order ID and returns a raw ArrayList.
   */
  public ArrayList<WorkOrderLine> getPurchaseWorkOrderLines( long plantID, boolean activePurchaseRequestIsRequired, boolean activeOrderIsRequired, int confirmationState, SelectionCriteria selectionCriteria) throws ServerArchipelException;
  public ArrayList getPurchaseWorkOrderLines(long plantID, long purchaseordersid) throws ServerArchipelException;
  /**
   * Uses java.sql.Date, as do all date parameters here. Besides this per-line setter with a
   * planning index, a two-argument updateExpectedDate per line is declared further down.
   */
  public void updateExpectedDate(long purchaseWorkOrderLineID, Date expectedDate, int planningIndex) throws ServerArchipelException;
  public void updateExpectedDateForWorkOrder(long workOrderID,Date expectedDate) throws ServerArchipelException;
  public void updateInternalShippingDateForWorkOrder(long workOrderID,Date internalshippingdate) throws ServerArchipelException;
  
  /**
   * Returns an int, whereas updatePurchaseOrderLine below returns nothing.
   */
  public int updatePurchaseRequest(long sourceWorkOrderLineID, long targetPurchaseOrderHeaderID, int returnQuantity) throws ServerArchipelException;
  public void updatePurchaseOrderLine(long workOrderLineID, long purchaseOrderLineID) throws ServerArchipelException;

 
  public ArrayList getWOLForPRGeneration(SelectionCriteria selectionCriteria, boolean onlyRentalWorkOrders) throws ServerArchipelException;
   
  public ArrayList<WorkOrderLine> getCollectionWithWOInfo(SelectionCriteria selectionCriteria) throws ServerArchipelException;
  public ArrayList<WorkOrderLine> getCollectionForWEB(long workOrderID, long sysUserProfileID) throws ServerArchipelException;
  /**
   * Returns a raw ArrayList rather than void, so changing the finishing method hands a collection
   * back to the caller.
   */
  public ArrayList changeFinishingMethod(long workOrderLineID, long newFinishingMethodID, long productID, long finishingCodeID, long partID, long plantID, long sysUserProfile_ID) throws ServerArchipelException;
  public void updateSubstituteQuantity(long workOrderLineID, int quantity) throws ServerArchipelException;
  public WorkOrderLine getWorkOrderLineForReplacement(long workOrderID, long productID, long partID, long finishingCodeID, long sysUserProfileID) throws ServerArchipelException;
  /**
   * First of four getLinesToInvoiceForSalesCreditNotes overloads, told apart by their argument
   * lists. One selects by stock room with a checkForStockRoom flag, one by an explicit list of
   * line IDs, and one by a date range with logistics activities. The fourth selects by stock room
   * with three boolean flags.
   */
  public ArrayList getLinesToInvoiceForSalesCreditNotes(BusinessUnit businessUnit, Customer customer, long stockRoomID, boolean includeInactiveReceipts, boolean checkForStockRoom) throws ServerArchipelException;
  public ArrayList getLinesToInvoiceForSalesCreditNotes(BusinessUnit businessUnit, Customer customer, ArrayList workOrderlineIDs, boolean includeInactiveReceipts) throws ServerArchipelException;
  public ArrayList getLinesToInvoiceForSalesCreditNotes(BusinessUnit businessUnit, Customer customer, Date startTimestamp, Date endTimestamp, boolean includeInactiveReceipts, ArrayList logisticsactivities, boolean logisticOrdersOnly) throws ServerArchipelException;
  public int getHighestPriorityReserved(long workOrderlineID) throws ServerArchipelException;


  /**
   * The discount percentage and the line discount amount arrive as Strings, not numbers, together
   * with two java.sql.Date values. The int result goes back to the caller.
   */
  public int updateWorkOrderLineFromAxapta(long id, String workOrderLine_Name, String workOrderLine_DeliveryMode,
		  		String workOrderLine_DiscountPct, String workOrderLine_LineDiscountAmount, Date workOrderLine_ExpectedDate, Date workOrderLine_ExpectedRetailDate)
		  		throws ServerArchipelException;
  
  public boolean isSales(long workOrderLineID, long currentPlantID) throws ServerArchipelException;
  public WorkOrderLine getWorkOrderLineForRentalQuantityAdjustment(long rentalWorkOrderID, long durationID)  throws ServerArchipelException;
  public void updatePriceAndDiscount(WorkOrderLine workOrderLine)  throws ServerArchipelException;
  
  public int getParentOrigin(long id) throws ServerArchipelException;
  public ArrayList getWorkOrderLinesForMountingOrder(long workOrderID) throws ServerArchipelException;
  public boolean existsWOsForPurchaseOrderHeaders(ArrayList purchaseOrderHeaderIDs) throws ServerArchipelException;
  
  /**
   * First of five loadAll overloads, chosen by the number of trailing booleans. The first flag is
   * onlyValid in the one- and two-flag forms but includeBackOrdered in the three-flag and longer
   * forms, so the same position means different things.
   */
  public ArrayList loadAll(long workOrderID, boolean onlyValid) throws ServerArchipelException;
  public ArrayList getWOLsForRegisterStockMovements(long workOrderID) throws ServerArchipelException;

  public ArrayList loadAll(long workOrderID, boolean onlyValid, boolean includeNoRentals) throws ServerArchipelException;
  public int updateIssuedQuantitiesForActiveStockPicking(long stockPickingID) throws ServerArchipelException;
  public ArrayList getPurchaseWorkOrderLinesWebSrv(long workOrderID) throws ServerArchipelException;
  
  public ArrayList getSRGForPickedSN(long SNID) throws ServerArchipelException;
  
  public boolean isWorkOrderLineLinkedToPickList(long workOrderLineID, ArrayList stockPickingIDs) throws ServerArchipelException;
  public WorkOrderLine getStockDeliveryLine(long workOrderID,long partID,long finishingCodeID,long sizeID) throws ServerArchipelException;
  public int updateQtyFilledForActiveStock(ArrayList workOrderLineIDs) throws ServerArchipelException;
  public void removeWorkOrderlineReservationsForWOL(long workOrderLineID) throws ServerArchipelException;
  
  public long getParentWONumber(long workOrderLineID) throws ServerArchipelException;
  
  public Employee findSalesEmployee(long customerOrderID,long partID,long finishingCodeID,long productID,long plantID,int invoiceDiscountPct) throws ServerArchipelException;
  public Employee findSalesEmployeeForCredit(long customerOrderID,long partID,long finishingCodeID,long productID,long plantID,int invoiceDiscountPct) throws ServerArchipelException;
  /**
   * Returns the quantity as a long, while several other quantity getters here return int.
   */
  public long getOutstandingQuantitiesForCancelWOL(long workOrderLineID) throws ServerArchipelException;
  public ArrayList getWorkOrderIDsPerPurchaseOrderIDs(long currentUserPlantID) throws ServerArchipelException;
  
  public ArrayList getWorkOrderIDsForReport(long workOrderLineID,String reportName,ArrayList productDivisionIDs) throws ServerArchipelException;
  public long getParentWOID(long id) throws ServerArchipelException;
  /**
   * Returns boxed Long IDs in a typed list.
   */
  public ArrayList<Long> getOtstandingWorkOrderLineIDs(long productTemplateID, long partID, long finishingCodeID) throws ServerArchipelException;
  
  /**
   * Takes the target WorkOrder object itself plus product, size, finishing method and grade IDs,
   * an issued item count and a codeUniquely flag. It returns the resulting WorkOrderLine.
   */
  public WorkOrderLine createOrUpdateWOLForPushOrder(WorkOrder targetWorkOrder, int nrIssuedItems, long productID, long sizeID, long finMethID, long gradeID, boolean codeUniquely, long rentalQtyAdjustmentId)
  		throws ServerArchipelException;
  
  public ArrayList<WorkOrderLine> getLinesForPushNU(long p_customer_id,long currentPlantID) throws ServerArchipelException;
  
  public ArrayList loadAll(long workOrderID, boolean includeBackOrdered, boolean includeClosed, boolean includeRentals) throws ServerArchipelException;
  public ArrayList loadAll(long workOrderID, boolean includeBackOrdered, boolean includeClosed, boolean includeRentals, boolean includeCancelled) throws ServerArchipelException;
  public ArrayList loadAll(long workOrderID, boolean includeBackOrdered, boolean includeClosed, boolean includeRentals, boolean includeCancelled, boolean includePack) throws ServerArchipelException;
  
  /**
   * Takes the logistics activities as a typed ArrayList of CustomerActivities, unlike the raw list
   * in the date-range credit note overload.
   */
  public ArrayList getLinesToInvoiceForSalesOrder(BusinessUnit businessUnit, Customer customer, long plant_id, boolean includeInactiveReceipts, ArrayList<CustomerActivities> logisticsActivities, Date startTimestamp, Date endTimestamp) throws ServerArchipelException;
  public ArrayList getLinesWithEmblemsAttachedToInvoiceForSalesOrder(BusinessUnit businessUnit, Customer cust, ArrayList lines, long plantID) throws ServerArchipelException;
  public ArrayList getLinesToInvoiceForSalesOrder(BusinessUnit businessUnit, Customer customer, ArrayList workOrderlineIDs, boolean includeInactiveReceipts) throws ServerArchipelException;
  public boolean existsWorkOrderLineModification(long workOrderLineID) throws ServerArchipelException;
  
  /**
   * The request update returns an int, whereas the paired order line update below returns nothing.
   */
  public int updateWOLPurchaseRequest(long workOrderLineID, long purchaseRequestHeaderID) throws ServerArchipelException;
  public void updateWOLPurchaseOrderLine(long workOrderLineID, long purchaseOrderLineID) throws ServerArchipelException;
  
  public boolean existsUniqueWorkOrderLineForPR(long purchaseRequestHeaderID) throws ServerArchipelException;
  public int getDifferenceToPickForWorkOrderLine(long workOrderLineID, int pickingQty, long borrowStockRoomID, long loanStockRoomID) throws ServerArchipelException;
  public ArrayList<Long> getWorkOrderLineIDs(SelectionCriteria selectionCriteria) throws ServerArchipelException;
  
  public boolean linkedToPurchReqOrPurchOrder(long workOrderlineID, long plantID, boolean includeRequisition, boolean mustOrdered, boolean includeClosedOrder) throws ServerArchipelException;
  
  public WorkOrderLine getWOLForCancelPO(long workOrderID, long purchaseOrderID, long partID, boolean searchStockDelivery, long plantID) throws ServerArchipelException;
  
  public ArrayList loadAllForIssue(long workOrderID, long stockRoomID, long sysUserProfileID) throws ServerArchipelException;
  public ArrayList getLinesToInvoiceForSalesCreditNotes(BusinessUnit businessUnit, Customer customer, long stockRoomID, boolean checkForStockRoom, boolean includeQtyOffStock, boolean libFreeStock) throws ServerArchipelException;

  public long getProcessingBusinessUnitForWOL(long workOrderLineID) throws ServerArchipelException;
  public int calculateWOLPrewash(long repairWorkOrderLineID, Date expectedShippingDate, long purchaseOrderHeaderID, long partID, long finishingCodeID, long plantID) throws ServerArchipelException;
  public long getBackOrderQtyForWOL(long workOrderLineID) throws ServerArchipelException;

  public boolean isWOLLinkedToPurchaseRequisition(long workOrderLineID) throws ServerArchipelException;
  /**
   * Three replenishment operations. One creates a line from a purchase requisition and a
   * replenishment order with a quantity, one creates it from a prepared WorkOrderLine, and one
   * loads it by replenishment order, part and finishing code.
   */
  public WorkOrderLine createWOLReplenishmentForPurchaseRequisition(PurchaseRequisition purchaseRequisition, WorkOrder replenishmentOrder, int quantity, long sysUserProfileID) throws ServerArchipelException;
  public WorkOrderLine createWOLForReplenishment(WorkOrderLine workOrderLine) throws ServerArchipelException;
  public WorkOrderLine loadWOLForReplenishment(long replenishmentPurchaseWorkOrderID, long partID, long finishingCodeID) throws ServerArchipelException;

  public void updateQuantityOrdered(long workOrderLineID, int extraQty) throws ServerArchipelException;
  public void updateReasonCode(WorkOrderLine workOrderLine) throws ServerArchipelException;
  /**
   * Takes four related record IDs next to the line ID and reports the outcome as a boolean.
   */
  public boolean createWorkOrderLineModifications(long workOrderLineID, long promisedDeliveryDateID, long workOrderLinePrewashID, long customerRemarksID, long dnaID) throws ServerArchipelException;
  /**
   * Six longs are followed by String, int, String, int. The two Strings and two ints alternate, so
   * argument order matters.
   */
  public WorkOrderLine createWOLForInternalPO(long id_docking_order, long id_supplier_product, long id_color, long id_partsize, long id_supplier,long id_docks,String number_po, int qty_in_po, String number_pot, int NUSeq) throws ServerArchipelException;
  public WorkOrderLine getWorkOrderLineForPOL(long id_business_unit_origin,long id_part, long id_part_size,PurchaseOrderLine purchaseOrderLine) throws ServerArchipelException;
  public void updateQuantityFilledAndCompletionDate(long workOrderLineID, int quantityFilled) throws ServerArchipelException;
  /**
   * Declared to return List rather than ArrayList, so callers should not rely on a particular list
   * class.
   */
  public List<WorkOrderLine> getWOLInfoForPOConfirmationForAdvancedPurchasing(long plantID, int confirmationstatus) throws ServerArchipelException;
  public void updateExpectedDateForAdvancedPurchasing(long workOrderLineID,Date expectedDate) throws ServerArchipelException;
  public List<WorkOrderLine> getWOLInfoForExpectedDateForCustomerService(long workOrderID, long plantID) throws ServerArchipelException;
  /**
   * Sets the internal shipping date and the expected delivery date together in one call.
   */
  public void updateInternalShippingDateAndExpectedDeliveryDate(long workOrderlineID,Date internalshippingdate, Date expecteddeliverydate) throws ServerArchipelException;
  
  public void updateCancelledQuantity(long workOrderlineID,int cancelledQty) throws ServerArchipelException;
  public int getOrderedQuantity(long workOrderLineID) throws ServerArchipelException;
  public int getMaxReplenishmentSeq(long replenishmentPurchaseWorkOrderID) throws ServerArchipelException;
  public List<WorkOrderLine> getReplenishmentForPOHOrderingStockroom(long forStockRoomID) throws ServerArchipelException;
  
  public void updateStartRentDateForWorkOrder(long workOrderID, Date expectedDate, boolean processDetails) throws ServerArchipelException;
  public WorkOrderLine getWorkOrderLineForStockroomShippingScan(long workOrderID, long productID, long sizeID, long stockRoomID) throws ServerArchipelException;
  
  public void updateExpectedDate(long workOrderLineID,Date expectedDate) throws ServerArchipelException;
  public void updateInternalShippingDate(long workOrderLineID,Date internalshippingdate) throws ServerArchipelException;
  /**
   * Returns DTOWorkOrderLineApproval objects rather than WorkOrderLine, selected by
   * SelectionCriteria and a cancelledLines flag.
   */
  public List<DTOWorkOrderLineApproval> getCollectionForApproval(SelectionCriteria selectionCriteria, boolean cancelledLines) throws ServerArchipelException;
  public boolean areAllWorkOrderLinesApproved(long workOrderID) throws ServerArchipelException;
  
  /**
   * Takes a sales order line ID, not a work order line ID, and returns a long.
   */
  public long getCorrectedQty(long salesOrderLineID) throws ServerArchipelException;

}
