/*
 * Declares reservation persistence for work order lines on top of IPersistenceDelegate typed to
 * WorkOrderLineReservation. It covers removal by reservation ID, locking, existence checks,
 * sequence lookup and reserved-quantity queries.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.WorkOrderLineReservation;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.SQLException;
import java.util.ArrayList;

public interface IPDWorkOrderLineReservation  extends IPersistenceDelegate<WorkOrderLineReservation> {
	/**
	 * Two removal overloads. Both take the quantity and the acting user profile ID, and the second
	 * adds a plant ID.
	 */
	public void removeWorkOrderLineReservation(long workOrderLineReservationID, int quantity, long sysUserProfileID) throws ServerArchipelException;
	public void removeWorkOrderLineReservation(long reservationID, int quantity, long sysUserProfileID, long plantID) throws ServerArchipelException;
	/**
	 * Returns nothing and works on the reservation object passed in. It declares SQLException,
	 * unlike the other methods in this interface.
	 */
	public void loadInfoWithCheck(WorkOrderLineReservation workOrderLineReservation) throws SQLException;	
	/**
	 * Returns the locked reservations as a raw ArrayList.
	 */
	public ArrayList lockAllWorkOrderlineReservation(long id_workorder_line, boolean onlyUnresolved) throws ServerArchipelException;
	/**
	 * Overloaded with the SelectionCriteria form two lines below, so a null criteria argument
	 * would make the call ambiguous.
	 */
	public boolean existsWorkOrderlineReservation(long id_workorderline) throws ServerArchipelException;
	public boolean existsWorkOrderlineReservationForAlternativeSize(long sizeDefID, long productID, int stockType, long workOrderLineID) throws ServerArchipelException;
	public boolean existsWorkOrderlineReservation(SelectionCriteria selectionCriteria) throws ServerArchipelException;
	public long getLastFreeSequence(long id_workorder_line) throws ServerArchipelException;

	/**
	 * Returns a long, while getQuantityReservedPerWOL below returns an int.
	 */
	public long getQtyReservedForSRPG(long workOrderLineID,SelectionCriteria criteria)throws ServerArchipelException;
	public ArrayList getWorkOrderlineReservationsGrade(long workOrderLineID)throws ServerArchipelException;
	public int getQuantityReservedPerWOL(long workOrderlineID) throws ServerArchipelException;
	public boolean existWorkOrderlineReservationWithQty(long id_workorder_line) throws ServerArchipelException;
		
}
