/*
 * Declares the data-access contract for PickList, extending the generic persistence delegate typed
 * on that class. It mixes reads that return raw ArrayLists, typed PickList or PickListLine lists,
 * and int, long or boolean answers with update methods that return nothing. Most methods report
 * failure through ServerArchipelException. The three picked-quantity updates and
 * getPickListDetailsForUpdateStock throw java.sql.SQLException instead, so callers must handle
 * both kinds.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.PickList;
import obvatia.bl.garment.PickListLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.SQLException;
import java.util.ArrayList;

public interface IPDPickList extends obvatia.dal.IPersistenceDelegate<obvatia.bl.garment.PickList>
{
	public ArrayList getCollectionFromVCreatePickList(ArrayList collForWHsFreq) throws ServerArchipelException;
	public ArrayList getCollectionForCombo(SelectionCriteria oSelectionCriteria) throws ServerArchipelException;
	public PickList getPickListForPickingScan(long orderId, boolean openOnly) throws ServerArchipelException;
	public int isPickListCompletelyConfirmed(long orderId) throws ServerArchipelException;
	public int getAllPickListOrdersProcessed(ArrayList purchaseOrderHeaderIds, ArrayList requestIds) throws ServerArchipelException;
	public ArrayList getAllPickListsToPrintForRouteStatusControls( ArrayList routeId ) throws ServerArchipelException;
	public ArrayList getPickListsForMoveStops( long routeStopId ) throws ServerArchipelException;
	/**
	 * getAllPickListsProcessed is overloaded, and the second form adds valueLinesPreparation.
	 */
	public boolean getAllPickListsProcessed(long orderId) throws ServerArchipelException;
	public obvatia.bl.garment.PickList generateUniqueOptimizedPickListFromPool(long plantId, long customerId, String itemGroupList, long userId ) throws ServerArchipelException;

	/**
	 * Redeclares the parent interface's method with an ArrayList return type, and the annotation
	 * keeps that link checked at compile time.
	 */
	@Override
	public ArrayList dynamicGetCollection( SelectionCriteria selCriteria ) throws ServerArchipelException;
	
	public ArrayList getPickListInfoForAssignPDA( long pickListId ) throws ServerArchipelException;
	public void updatePickListAfterAssignToPDA( long pickListId, long performedByUserId ) throws ServerArchipelException;
	public void updatePickListAfterCancel( long pickListId ) throws ServerArchipelException;
	public void updateInProcessAtWorkstation( PickList pickList, boolean inProcess, boolean atWorkstation ) throws ServerArchipelException;
	public ArrayList getPickListLinesItemsActiveStock( long pickListId ) throws ServerArchipelException;
	/**
	 * Typed overload returning PickListLine elements. The overload taking itemIsReimbursable
	 * returns a raw ArrayList, so its elements must be cast.
	 */
	public ArrayList<PickListLine> getPickListLinesItemsFromStock( long pickListId ) throws ServerArchipelException;
	public void updatePickListStatusAfterIssue( long pickListId ) throws ServerArchipelException;
	public long getMinPickListIdForPickingAssistant(long customerId, long userId, String workstationCode) throws ServerArchipelException;
	public PickList getPickListForPickingAssistant( long pickListId ) throws ServerArchipelException;
	public void updatePickListToPickingInProgress( long pickListId ) throws ServerArchipelException;
	public boolean isPickingSequenceRelatedToPickListId( long pickingSequenceId, long pickListId ) throws ServerArchipelException;
	/**
	 * Typed counterpart to getCollectionForCombo, and both take a SelectionCriteria.
	 */
	public ArrayList<PickList> getCollectionForSearchField(SelectionCriteria oSelectionCriteria) throws ServerArchipelException;
	public boolean isPickListStatusProposalOrInProgress( long pickListId ) throws ServerArchipelException;
	public boolean getAllPickListsProcessed(long orderId, boolean valueLinesPreparation ) throws ServerArchipelException;
	public boolean isPrintPickListFromPDA(long pickListId) throws ServerArchipelException;
	public ArrayList getPickListLinesItemsFromStock( long pickListId, boolean itemIsReimbursable ) throws ServerArchipelException;
	public long getWONumberForPL(long goodsReceivedLineId) throws ServerArchipelException;
	public int getAlreadyAllocatedQty(long stockId, int qtyStock) throws ServerArchipelException;
	/**
	 * This method and the next three declare SQLException rather than ServerArchipelException.
	 */
	public void updatePickedQuantity(int pickedQuantity, long pickListLineId) throws SQLException ;
	public void updatePickedQuantityForLocation(int pickedQuantity, long stockId) throws SQLException ;
	public void updatePickedQuantityForWorkOrderLine(int pickedQuantity, long pickListLineId) throws SQLException ;
	public PickList getPickListDetailsForUpdateStock( long pickListId, long locationId  ) throws SQLException;
}
