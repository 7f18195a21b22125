/*
 * Declares the data-access contract for PurchaseOrderHeader, extending the generic persistence
 * delegate typed on that class. Its methods cover numbering, counts and flags per header id,
 * exports, stock delivery, requisition handling and status updates, with ids passed as long and
 * dates as java.sql.Date. Most report failure through ServerArchipelException.
 * processImportContractPurchaseOrder is the only method that throws java.sql.SQLException, and it
 * takes no arguments.
 */
package obvatia.dal.garment;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.garment.WorkOrder;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The abstract modifiers on the interface and on several methods have no effect, because
 * interfaces and their bodiless methods are abstract already. Methods with and without the keyword
 * behave the same.
 */
public abstract interface IPDPurchaseOrderHeader extends obvatia.dal.IPersistenceDelegate<PurchaseOrderHeader>
{
	public abstract int getNextBatchNr(java.sql.Date orderDate) throws ServerArchipelException;
	public abstract int getNoWearers(long purchaseOrderHeaderId) throws ServerArchipelException;
	public abstract int getNoWearersForPurchaseOrder(long purchaseOrderHeaderId) throws ServerArchipelException;
	public abstract String getBuyerCodeForPurchaseOrder(long purchaseOrderHeaderId) throws ServerArchipelException;
	public abstract boolean hasGarmentsDirectEmbroidery(long purchaseOrderHeaderId) throws ServerArchipelException;
	public abstract ArrayList getExportedPurchaseOrders(int type, java.sql.Date exportDate) throws ServerArchipelException;
	public abstract ArrayList getStockRoomCollection(long businessUnitId, long customerId, boolean valStockRoom) throws ServerArchipelException;
	public abstract ArrayList getWorkOrderCollection( long purchaseOrderHeaderId ) throws ServerArchipelException;
	public abstract boolean hasPlantCompanyConnected( long purchaseOrderHeaderId ) throws ServerArchipelException;
	/**
	 * Takes and returns raw ArrayLists, so neither element type is checked by the compiler.
	 */
	public ArrayList checkIfExistsPOLWithoutTaxCodes(ArrayList browseCollection) throws ServerArchipelException;
	public  ArrayList getPOHForPosExport() throws ServerArchipelException;
	
	/**
	 * Looks up by a number together with a business unit id and returns a long rather than a
	 * header object.
	 */
	public abstract long findUniqueByNumberAndBusinessUnit(long purchaseOrderNumber, long businessUnitId ) throws ServerArchipelException;
	public void updatePOHForPosExport(long purchaseOrderHeaderId) throws ServerArchipelException ;
	public abstract void processStockDelivery(PlantProcess pPlantProcess) throws ServerArchipelException;
	public obvatia.bl.garment.PurchaseOrderHeader getPOHForStockTransHeader(WorkOrder our_SDO) throws ServerArchipelException;
	
	public int getPOHType(long purchaseOrderHeaderId) throws ServerArchipelException;
	
	public boolean checkPurchaseOrderForSupplier(long supplierId, java.sql.Date startDate, java.sql.Date endDate) throws ServerArchipelException;
	public obvatia.bl.garment.PurchaseOrderHeader getPOHMinimalInfoForPOLine(long purchaseOrderLineId ) throws ServerArchipelException;
	public boolean isSupplierInactive(long customerId ) throws ServerArchipelException;
	public ArrayList getCollectionForSearchField(CallbackObject pCallback,SelectionCriteria selCriteria) throws ServerArchipelException;
	public  WorkOrder getSDOForPurchaseOrder(long purchaseOrderHeaderId ) throws ServerArchipelException;
	/**
	 * Returns a double for an employee over a period, given both as an int and as a java.sql.Date
	 * start, filtered by an int order type.
	 */
	public double getApprovedPOAmountPerPeriodEmployee(long employeeID, int period, java.sql.Date beginPeriod, int orderType) throws ServerArchipelException;
	
	public void processImportContractPurchaseOrder(  ) throws SQLException ;
	public int getPurchaseOrder( obvatia.bl.billing.InvoiceLine invoiceLine ) throws ServerArchipelException;
	public void callCreatePOS(long purchaseOrderHeaderId) throws ServerArchipelException;
	
	public java.sql.Date getConfirmDateForPurchaseOrder( long purchaseOrderId ) throws ServerArchipelException;
	
	/**
	 * Takes a PurchaseRequisition, an OrderPriority and a supplier id, and returns a full
	 * PurchaseOrderHeader.
	 */
	public PurchaseOrderHeader getPOHForPurchaseRequisition( PurchaseRequisition pPurchaseRequisition, OrderPriority pOrderPriority, long pSupplierId) throws ServerArchipelException;
	public PurchaseOrderHeader getPOHMinimalStockroomInfoForPOLine(long purchaseOrderLineId ) throws ServerArchipelException;
	
	public void updateEDIPurchasingOrderHeaderAndLines(long pDocumentID) throws ServerArchipelException;
	
	public PurchaseOrderHeader getMinPurchaseOrderInfo( long pPurchaseOrderHeaderId ) throws ServerArchipelException;
	
	//Check if all purchase order lines are in cancelled status
	public boolean hasAllPOLinesCancelled( long pPurchaseOrderHeaderId ) throws ServerArchipelException;
	/**
	 * Takes the same header id as hasAllPOLinesCancelled above and returns nothing.
	 */
	public void updateStatusToCancelled( long pPurchaseOrderHeaderId ) throws ServerArchipelException;
}
