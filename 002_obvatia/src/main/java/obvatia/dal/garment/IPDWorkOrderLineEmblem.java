/*
 * Declares persistence for work order line emblems, extending the IPDPOChild operations typed to
 * WorkOrderLineEmblem with lookups by part, work order line and emblem ID. loadAllWO returns a raw
 * ArrayList, so callers cast its elements.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDWorkOrderLineEmblem extends IPDPOChild<WorkOrderLineEmblem> {
	public boolean existsEmblemsDirectEmbroidery(long partID) throws ServerArchipelException;
	public ArrayList loadAllWO(long workOrderLineID) throws ServerArchipelException;
	public long getBackOrderQtyForWOLE(long workOrderLineID) throws ServerArchipelException;
	public WorkOrder getWorkOrderOriginAndStockRoom(long workOrderLineEmblemID) throws ServerArchipelException;
	public int getOrderedQuantity(long workOrderLineEmblemID) throws ServerArchipelException;


}
