/*
 * Declares queries and updates for stock reservations per quality grade. It covers collections
 * filtered by selection criteria, lookups by stock definition and grade or by the full stock key,
 * quantity figures (physical, reserved, already ordered, ordered, to order) and adjustments to
 * ordered quantities. getPhysicalOnStock, getQtyReserved and getQtyReservedAlreadyOrdered take the
 * same four parameters: reservation, supplier type, fixed-grade flag and grade setting. Purchasing
 * lists come in two variants: the external one adds a ranking flag and a reservations-only flag.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Persistence contract for StockReservationPerGrade; the methods report database failures as ServerArchipelException.
 */
public interface IPDStockReservationPerGrade extends IPersistenceDelegate<StockReservationPerGrade> {

	/**
	 * Returns a raw ArrayList and takes sdiExt as a raw list as well; the three booleans narrow or
	 * order the result on top of the SelectionCriteria.
	 */
	public ArrayList getCollection(SelectionCriteria sc, boolean onlyActive, boolean onlyNew, boolean orderBySdi, ArrayList sdiExt) throws ServerArchipelException;

	/**
	 * Products and sizes are bounded by string code ranges (min and max), productsToBeMoved is an
	 * additional raw list input, and the source is a single stock room and location.
	 */
	public ArrayList getCollectionForMoveStockWithinStockroomProcess(long fromStockRoomID, long fromStockRoomLocationID, String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode, int stockGradeType, boolean customerRelatedStock, boolean customerOwnedStock, long relatedCustomerID, boolean isStoreNonUniqueQtyPerLocationSysSetting, ArrayList productsToBeMoved) throws ServerArchipelException;

	/**
	 * Besides the stock key, it takes a grade priority, an unfinished size, an alternative-size
	 * flag and a work order line.
	 */
	public ArrayList getMixedStockReservationsPerGrade(long stockRoomID, long productID, long sizeID, boolean customerOwned, boolean customerRelated, long customerID, int priorityGrade, long unfinishedSizeID, boolean hasAlternativeSize, long workOrderLineID) throws ServerArchipelException;

	/**
	 * Unlike most methods here, the stock room is an int and reservedToo is an int rather than a
	 * boolean, so a long stock room id must be narrowed by the caller.
	 */
	public long getNUQuantityOnStock(long productID, long sizeDefinitionID, long customerID, int priority, int stockRoomID, boolean customerOwned, int reservedToo) throws ServerArchipelException;

	public long getPhysicalOnStock(StockReservationPerGrade srpg, int supplierType, boolean fixedGradeReservation, int genPurchaseReqForGrades) throws ServerArchipelException;

	public double getProductPercentageForSRPG(long stockReservationPerGradeID) throws ServerArchipelException;

	public long getQtyReserved(StockReservationPerGrade srpg, int supplierType, boolean fixedGradeReservation, int genPurchaseReqForGrades) throws ServerArchipelException;

	public long getQtyReservedAlreadyOrdered(StockReservationPerGrade srpg, int supplierType, boolean fixedGradeReservation, int genPurchaseReqForGrades) throws ServerArchipelException;

	/**
	 * The purchase order status ids that count as ordered are passed in by the caller, not fixed
	 * inside the contract.
	 */
	public long getQuantityOrdered(StockDefinitionPerItem sdpi, StockReservationPerGrade srpg, long statusPO_WaitingForApproval, long statusPO_New, long statusPO_Send, long statusPO_Confirmed, long statusPO_Received) throws ServerArchipelException;

	/**
	 * Needs both the stock definition and the reservation per grade.
	 */
	public long getQuantityToOrder(StockDefinitionPerItem sdpi, StockReservationPerGrade srpg) throws ServerArchipelException;

	public ArrayList getSDIListForPurchasingExternal(int grade, long stockRoomID, int genPurchaseReqForGrades, int purchaseType, boolean withRanking, SelectionCriteria sc, boolean isReservationsOnly) throws ServerArchipelException;

	public ArrayList getSDIListForPurchasingInternal(int grade, long stockRoomID, int genPurchaseReqForGrades, int purchaseType, SelectionCriteria sc) throws ServerArchipelException;

	public ArrayList getSizesReserved(long stockRoomID, long productID, boolean customerOwned, long customerID, boolean storeNonUniqueLocSysSetting, long sizeID, long gradeNewID) throws ServerArchipelException;

	public StockReservationPerGrade getStockInfoForPickingAssistant(long stockReservationPerGradeID) throws ServerArchipelException;

	/**
	 * Two overloads: this one finds the reservation from a stock definition id and grade, and the
	 * next one from stock room, product, size, customer stock flag, customer and grade.
	 */
	public StockReservationPerGrade getStockReservationPerGrade(long newSDIID, long qualityGradeID) throws ServerArchipelException;

	public StockReservationPerGrade getStockReservationPerGrade(long stockRoomID, long productID, long sizeDefinitionID, boolean customerStock, long customerID, long qualityGradeID) throws ServerArchipelException;

	public ArrayList getStockReservationPerGradeForApparelCenter(ArrayList wolIDs, int deliverFrom) throws ServerArchipelException;

	public ArrayList getStockReservationPerGradeForPickedOrdersAC(ArrayList woIDs) throws ServerArchipelException;

	public void updateQtyOrdered(long srgID, int qtyCancelled, boolean uniqueitem) throws ServerArchipelException;

	/**
	 * The two direct-issue overloads differ: this one takes a single cancelled quantity, and the
	 * next one takes separate ordered and direct-issue ordered quantities.
	 */
	public void updateQtyOrderedDirectIssue(long srgID, int qtyCancelled, boolean uniqueitem) throws ServerArchipelException;

	public void updateQtyOrderedDirectIssue(long srgID, int quantityOrdered, int quantityOrderedDirrectIssue, boolean uniqueitem) throws ServerArchipelException;
}
