/*
 * Declares persistence for work order line preparations, extending the IPDPOChild operations typed
 * to WorkOrderLinePreparation. It adds quantity queries and updates keyed by work order line,
 * stock picking and plant IDs. Both quantity getters take their boolean flag first and the line ID
 * second.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.WorkOrderLinePreparation;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

public interface IPDWorkOrderLinePreparation extends IPDPOChild<WorkOrderLinePreparation> {
  public int getQuantityPrepared(boolean returnActualBooked, long workOrderLineID) throws ServerArchipelException;
  public boolean existsWorkOrderLinePreparation(long currentWorkOrderLineID,long currentStockPicking_ID) throws ServerArchipelException;
  /**
   * Two booleans follow the quantity, so swapping includeInactiveReceipt and deactivate still
   * compiles.
   */
  public void updateQtyPrepared(long workOrderLineID, long stockPickingID, int qty_prep, boolean includeInactiveReceipt, boolean deactivate) throws ServerArchipelException;
  public List<WorkOrderLinePreparation> getWorkOrderLinePreparationsForIssueSDO(long workOrderLineID, long plantID) throws ServerArchipelException;
  public void updateQtyFilled(long workOrderLineID, long plantID, int quantity) throws ServerArchipelException;
  public int getQuantityPreparedNotIssued(boolean includeOnlyActive, long workOrderLineID) throws ServerArchipelException;
}
