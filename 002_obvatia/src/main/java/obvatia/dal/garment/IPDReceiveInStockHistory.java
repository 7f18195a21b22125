/*
 * Adds reads and updates on receive-in-stock history records to the inherited operations. It reads
 * available quantity, check-in put-away lines and rows for a Pos export. It also adjusts
 * quantities and marks checkout for moved stock. The kardex shuttle export pairs a read and an
 * update keyed by the same purchase order number.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.plant.Plant;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.garment.DTOCheckinMonitorReplenishment;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence contract for ReceiveInStockHistory; the methods report database failures as ServerArchipelException.
 */
public interface IPDReceiveInStockHistory extends IPersistenceDelegate<ReceiveInStockHistory> {

	/**
	 * Returns the available quantity of one history record as an int.
	 */
	public int getAvailableQtyForReceiveHistory(long receiveInStockHistoryID) throws ServerArchipelException;

	/**
	 * Lines are selected by stockroom location and stock reservation per grade, and come back as
	 * typed DTOs.
	 */
	public ArrayList<DTOCheckinMonitorReplenishment> getCheckinPutAwayLines(long stockroomLocationID, long stockReservationPerGradeID) throws ServerArchipelException;

	/**
	 * updateForExportKardexShuttle takes the same purchase order number, so the read and the
	 * update address the same order.
	 */
	public ArrayList<ReceiveInStockHistory> getCollectionForExportKardexShuttle(long purchaseOrderNo) throws ServerArchipelException;

	/**
	 * Takes the whole Plant rather than an ID and returns a raw ArrayList.
	 */
	public ArrayList getRSHForPosExport(Plant plant) throws ServerArchipelException;

	/**
	 * Keyed by the source location and the reservation per grade, with an int value passed
	 * through.
	 */
	public void updateCheckedOutCompletelyForMoveStock(long fromStockRoomLocationID, long stockReservationPerGradeID, int value) throws ServerArchipelException;

	public void updateForExportKardexShuttle(long purchaseOrderNo) throws ServerArchipelException;

	/**
	 * Updates one record by ID, with both the text and the int value passed to the implementation.
	 */
	public void updateQuantity(long receiveInStockHistoryID, String text, int value) throws ServerArchipelException;
}
