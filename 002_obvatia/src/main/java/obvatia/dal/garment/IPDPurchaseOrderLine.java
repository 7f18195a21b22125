/*
 * Declares data-access methods for PurchaseOrderLine as a child persistence delegate. It mixes raw
 * and typed list reads, sums and flags with updates keyed by line, header or booking list ids.
 * Every method reports failure through ServerArchipelException.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.dto.garment.DTOPurchaseOrderLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;

public interface IPDPurchaseOrderLine extends obvatia.dal.IPDPOChild<obvatia.bl.garment.PurchaseOrderLine>
{
	public WorkOrderLine getExportInformation(long stockDeliveryLineId) throws ServerArchipelException;
	/**
	 * Overloads the collection read with an active flag next to the SelectionCriteria.
	 */
	public ArrayList getCollection(SelectionCriteria oSelectionCriteria, boolean active) throws ServerArchipelException;
	public long getSumOrderedNotDirect(SelectionCriteria selCriteria) throws ServerArchipelException;
	public boolean existsLinesNotCompleted(long purchaseOrderHeaderId) throws ServerArchipelException;
	/**
	 * The booking list order id is an int while the booking list id is a long.
	 * updateQuantityCancelledDeliverFromStock below takes the same pair.
	 */
	public int updateQuantityOrderedDirectIssue(long bookingListId, int bookingListOrderId ) throws ServerArchipelException;
	/**
	 * exportType is a byte, so any value passed must fit in a signed byte.
	 */
	public ArrayList<PurchaseOrderLine>  getLinesForRedKapVFastExport(long purchaseOrderHeaderId, byte exportType) throws ServerArchipelException;

	public boolean existsActivePOLForSupplierProduct(long supplierProductId) throws ServerArchipelException;
	
	public void updateTaxeCodes( ArrayList pCollectionLinesForTaxCodeAssignement ) throws ServerArchipelException ;
	public void updatePOLForPosExport(PurchaseOrderLine purchaseOrderLine) throws ServerArchipelException;
	
	public ArrayList getPurchaseOrderLinesForExportKardexShuttle(long purchaseOrderHeaderId) throws ServerArchipelException;

	public void updateQuantityCancelled(long purchaseOrderLineId, int invoicedQuantity) throws ServerArchipelException;
	public long getQtyOrderedWithPriorityForSRPG( long purchaseOrderLineId ) throws ServerArchipelException;
	
	public int updateQuantityCancelledDeliverFromStock(long bookingListId, int bookingListOrderId) throws ServerArchipelException;
	public long getPurchaseOrderNumber(long purchaseOrderLineNumber)  throws ServerArchipelException;
	/**
	 * Takes the query as a String together with a plant id and a quantity, so the caller supplies
	 * query text rather than a SelectionCriteria.
	 */
	public void updateQuantity( long plantId, String query, int quantity ) throws ServerArchipelException;
	public boolean isPOlineUnique( long poLineId ) throws ServerArchipelException;
	/**
	 * This method and the next share the same parameters and both return typed
	 * DTOPurchaseOrderLine lists.
	 */
	public List<DTOPurchaseOrderLine> getCollectionForCheckInItemsFromPO(long wearerId, boolean active) throws ServerArchipelException;
	public List<DTOPurchaseOrderLine> getCollectionForCheckInItemsFromInternalPO(long wearerId, boolean active) throws ServerArchipelException;
	public ArrayList<PurchaseOrderLine> getPurchaseOrderLineForPOH( long pPurchaseOrderHeaderID) throws ServerArchipelException;
	public void loadModificationsForPOL( PurchaseOrderLine pPurchaseOrderLine) throws ServerArchipelException;	
}
