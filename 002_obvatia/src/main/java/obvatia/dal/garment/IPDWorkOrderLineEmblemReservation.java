/*
 * Declares reservation persistence for work order line emblems on top of IPersistenceDelegate
 * typed to WorkOrderLineEmblemReservation. It offers a reserved quantity and a raw-list collection
 * per emblem ID, and a removal that takes the reservation object rather than an ID.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.WorkOrderLineEmblemReservation;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDWorkOrderLineEmblemReservation  extends IPersistenceDelegate<WorkOrderLineEmblemReservation> {
	public int getQuantityReserved(long workOrderLineEmblemID) throws ServerArchipelException;
	public void removeWorkOrderLineEmblemReservation(WorkOrderLineEmblemReservation currentWorkOrderLineEmblemReservation) throws ServerArchipelException;
	public ArrayList getCollectionForEmblemReservation(long workOrderLineEmblemID) throws ServerArchipelException;
}
