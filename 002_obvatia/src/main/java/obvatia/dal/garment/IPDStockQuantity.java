package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.garment.DTOCheckinMonitor;
import obvatia.dto.garment.DTOCountLine;
import obvatia.dto.garment.DTOMoveItems;
import obvatia.dto.garment.DTOPurchaseOrderInformation;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Persistence delegate for StockQuantity, implemented by PDStockQuantity.
 */
public interface IPDStockQuantity extends IPersistenceDelegate<StockQuantity> {

	/**
	 * Inserts or updates a StockQuantity (depending on createOperation)
	 *
	 * @param stmt            Preparedstatement
	 * @param po              po
	 * @param sysUserID       sysuser
	 * @param createOperation true to insert, false to update
	 * @return the stock reservation per grade id
	 * @throws Exception
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception;

	/**
	 * Removes from the database the stock quantity of the given reservation and location.
	 *
	 * @param stockReservationPerGradeID
	 * @param stockRoomLocationID
	 */
	public void removeStockQuantity(long stockReservationPerGradeID, long stockRoomLocationID) throws ServerArchipelException;

	/**
	 * Returns the quantity in stock for the specified search criteria.
	 *
	 * @return the quantity, or -1 if no stock was found
	 * @throws ServerArchipelException
	 */
	public int getAvailableStockQuantity(long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, boolean customerOwned, long relatedCustomerID, boolean qtyWithModifications, boolean subtractReserved) throws ServerArchipelException;

	/**
	 * Returns the quantity in stock for the specified search criteria if combination exists
	 * else throws NoDataFoundException.
	 *
	 * @throws ServerArchipelException
	 */
	public int getAvailableStockQuantityIfExists(long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, boolean customerOwned, long relatedCustomerID, boolean qtyWithModifications, boolean subtractReserved) throws ServerArchipelException;

	/**
	 * Loads an object from the database if it exists.
	 *
	 * @param obj the stock quantity to load
	 * @throws Exception
	 */
	public void loadInfoIfExists(StockQuantity obj) throws Exception;

	/**
	 * Returns the quantity in stock for the specified search criteria.
	 *
	 * @return the unique quantity (with and without modifications) in the location
	 * @throws ServerArchipelException
	 */
	public int getStockQuantityPerLocation(long stockRoomLocationID, long productID, long sizeDefinitionID, long qualityGradeID, boolean customerOwned, long customerID) throws ServerArchipelException;

	/**
	 * Returns the resultset of objects, creates ArrayList of objects
	 *
	 * @param sc SelectionCriteria
	 * @return list
	 * @throws ServerArchipelException
	 */
	public ArrayList getCollectionForCorrection(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Takes the whole StockQuantity, whereas updateStockDifference takes a separate long
	 * difference.
	 */
	public void correctStockQty(StockQuantity stockQuantity) throws ServerArchipelException;

	public boolean existAnotherStockQuantityForReservation(StockQuantity stockQuantity) throws ServerArchipelException;

	/**
	 * Location comes before the reservation id here and in deleteOldLocationFromStock, the reverse
	 * of decreaseQtyUniqueOrNotUnique.
	 */
	public void decreaseQtyNonUniqueForMoveStock(long fromLocationID, long fromStockResID) throws ServerArchipelException;

	/**
	 * Removes the stock quantity rows of the reservation (only at the given location unless it is -1)
	 * whose unique quantities are 0.
	 *
	 * isStoreNonUniqueQtyPerLocationSysSetting = true deletes them even when a non unique qty remains
	 */
	public void deleteOldLocationFromStock(long fromLocationID, long fromStockResID, boolean isStoreNonUniqueQtyPerLocationSysSetting) throws ServerArchipelException;

	/**
	 * Returns the summed quantities of the reservation: the quantity with modifications in qtyNonUnique,
	 * the unique quantity in qtyUniqueOrdered and the non unique quantity in qtyNonUniqueOrdered.
	 *
	 * @param sgrID
	 * @param usePickingLocation only count picking locations
	 * @return the reservation, or null if no stock was found
	 * @throws ServerArchipelException
	 */
	public PersistentObject getAvailableStockQuantity(long sgrID, boolean usePickingLocation) throws ServerArchipelException;

	/**
	 * Returns the sum of all quantities in the location, limited to the reservation when its id is positive
	 *
	 * @param stockRoomLocationID
	 * @param stockReservationPerGradeID
	 * @return the summed quantity
	 * @throws ServerArchipelException
	 */
	public int getAllStockQuantityPerLocation(long stockRoomLocationID, long stockReservationPerGradeID) throws ServerArchipelException;

	/**
	 * Seven id-like arguments, with stockroomID last after customerID, so argument order must be
	 * kept exactly.
	 */
	public StockQuantity getStockQuantityPerFields(long stockRoomLocationID, long productID, long sizeDefinitionID, long qualityGradeID, boolean customerOwned, long customerID, long stockroomID) throws ServerArchipelException;

	/**
	 * Returns the non-unique quantity in stock for the specified search criteria.
	 *
	 * @return the summed non unique quantity
	 * @throws ServerArchipelException
	 */
	public int getAvailableStockQuantityForMounting(long productID, long sizeDefinitionID, int qualityGradePriority, boolean customerOwned, long relatedCustomerID, boolean isBillToCustomer, long mountingOrderStockroomId) throws ServerArchipelException;

	/**
	 * The reservation id comes first, then the location. qty is long while the
	 * updateQtyNONUniqueSQ quantities are int.
	 */
	public void decreaseQtyUniqueOrNotUnique(long srgID, long truckLocationID, long qty, boolean unique) throws ServerArchipelException;

	public void updateQtyNONUniqueSQ(long stockReservationPerGradeID, int quantity) throws ServerArchipelException;

	/**
	 * Adds a location and addQuantity to the two-argument form, which takes neither.
	 */
	public void updateQtyNONUniqueSQ(long stockReservationPerGradeID, int quantity, long stockRoomLocationID, boolean addQuantity) throws ServerArchipelException;

	/**
	 * The source location id precedes the target; both are long, so swapping them compiles.
	 * destDate is java.sql.Date, the same type as the imported Date.
	 */
	public void processWorkOrderToMove(long woID, int origin, long sourceStockroomLocID, long targetStockromLocID, boolean packingNote, java.sql.Date destDate) throws ServerArchipelException;

	/**
	 * Returns void despite its name, so any outcome can only reach the caller as an exception or a
	 * side effect.
	 */
	public void existsStockQuantityPerLocation(long stockRoomLocationID, long stockReservationPerGradeID) throws ServerArchipelException;

	/**
	 * Fills srpg in place from the rows selected by sc and returns nothing.
	 */
	public void getSumQtyUniqueAndNonUnique(SelectionCriteria sc, StockReservationPerGrade srpg) throws ServerArchipelException;

	/**
	 * Returns a String, not an id.
	 */
	public String checkStockroomForSQ(long srgID) throws ServerArchipelException;

	/**
	 * Location first and reservation second, the same order as getStockQuantityPerLocation(long,
	 * long) and getAllStockQuantityPerLocation.
	 */
	public StockQuantity getStockQuantityInfoForPickingAssistant(long stockRoomLocationID, long stockReservationPerGradeID) throws ServerArchipelException;

	public boolean getNextStockQuantityForStockroomLocationID(DTOCountLine dtoCountLine, long stockroomLocationID) throws ServerArchipelException;

	/**
	 * Fills dtoMoveItemsList in place and returns nothing.
	 */
	public void getStockItemsToBeMovedForStockroomLocationID(DTOMoveItems dtoMoveItemsList, long stockroomLocationID) throws ServerArchipelException;

	/**
	 * difference is long while most quantities in this interface are int.
	 */
	public void updateStockDifference(StockQuantity stockQuantity, long difference) throws ServerArchipelException;

	/**
	 * Declares SQLException rather than ServerArchipelException, unlike most methods here.
	 */
	public void reduceItemsOnStockInLocation(int stockType, int qtyPicked, long stockReservationPerGradeID) throws SQLException;

	/**
	 * Returns the reserved non unique quantity and the non unique quantity on picking locations
	 * of the reservation.
	 *
	 * @param sgrID
	 * @return the reservation, or null if no stock was found
	 * @throws ServerArchipelException
	 */
	public StockReservationPerGrade getAvailableStockQuantityForEmblemReservations(long sgrID) throws ServerArchipelException;

	/**
	 * Returns the resultset of objects, creates ArrayList of objects
	 *
	 * @param stockroomID
	 * @param showCompletedLines
	 * @param stockroomLocationID
	 * @return list
	 * @throws ServerArchipelException
	 */
	public ArrayList<DTOCheckinMonitor> getCheckinMonitorLines(long stockroomID, boolean showCompletedLines, long stockroomLocationID) throws ServerArchipelException;

	/**
	 * Returns typed DTOs for one location, product, size and grade.
	 */
	public ArrayList<DTOPurchaseOrderInformation> getPurchaseOrderInformations(long stockroomLocationID, long productID, long sizeDefinitionID, long qualityGradeID) throws ServerArchipelException;

	public int getCheckinWOLinesQuantities(long stockroomLocationID, long purchaseOrderLineID, long stockReservationPerGradeID, int typeOfMerchandise) throws ServerArchipelException;

	/**
	 * Overload returning the row, whereas the six-argument getStockQuantityPerLocation returns an
	 * int quantity.
	 */
	public StockQuantity getStockQuantityPerLocation(long stockRoomLocationID, long stockReservationPerGradeID) throws ServerArchipelException;
}
