/*
 * Declares the data-access contract for GarmentSalesHistory records on top of the generic
 * persistence delegate typed on that class. Most reads return raw ArrayLists, so the compiler does
 * not check their element types and callers must cast. Only setLinesToInvoicedForSalesOrder and
 * updateGarmentSalesHistoryForPackingNote take typed lists. Every method reports failure through
 * the checked ServerArchipelException.
 */
package obvatia.dal.garment;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.DTOGarmentSalesHistory;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

public interface IPDGarmentSalesHistory extends obvatia.dal.IPersistenceDelegate<GarmentSalesHistory>
{
	/**
	 * Five-argument overload with a date range and a work-order flag. The two other overloads
	 * either drop the end date and the flag, or add the garment type ids as a raw ArrayList.
	 */
	public ArrayList getLinesToInvoice(BusinessUnit businessUnit, Customer customer, java.sql.Date fromDate, java.sql.Date toDate, boolean includeWorkOrders) throws ServerArchipelException;
	public ArrayList getLinesToInvoice(BusinessUnit businessUnit, Customer customer, java.sql.Date fromDate) throws ServerArchipelException;
	/**
	 * Takes a raw list with an InvoiceHeader. setLinesToInvoicedForWO and
	 * setLinesToInvoicedForSalesOrder take the same pair, and only the sales-order form types its
	 * list as DTOGarmentSalesHistory.
	 */
	public void setLinesToInvoiced(ArrayList linesToInvoice, InvoiceHeader oInvoiceHeader) throws ServerArchipelException;
	public ArrayList getLinesToInvoice(BusinessUnit businessUnit, Customer customer, java.sql.Date fromDate, java.sql.Date toDate, boolean includeWorkOrders, ArrayList garmentTypeIdList) throws ServerArchipelException;
	public void setLinesToInvoicedForWO(ArrayList linesToInvoice, InvoiceHeader oInvoiceHeader) throws ServerArchipelException;
	
	public ArrayList getLinesStralforsExport_Sales(long plantId, long customerId, Language language) throws ServerArchipelException;
	public boolean areIssuedItemsforSalesOrder(long SalesOrderLineId) throws ServerArchipelException;
  	public ArrayList getLinesForPackingNote(long packingNoteHeaderId) throws ServerArchipelException;
  	public void updateGarmentSalesHistoryForPackingNote(ArrayList<PackingNoteLine> collLines) throws ServerArchipelException;
	
	/**
	 * @param linesToInvoice the updated lines
	 * @param oInvoiceHeader the created invoice header
	 */
public void setLinesToInvoicedForSalesOrder(ArrayList<DTOGarmentSalesHistory> linesToInvoice, InvoiceHeader oInvoiceHeader)throws ServerArchipelException;
	
	/**
	 * @param invoiceLineId the id of the invoice line
	 */
	public boolean existsGarmentSalesHistory(long invoiceLineId) throws ServerArchipelException;
	
	
	
	
	/**
	 * @param salesOrderId the id of the sales order
	 */
	public boolean existsAtLeastOneInvoice(long salesOrderId) throws ServerArchipelException;
	
	
	/**
	 * Redeclares a method of the parent interface with an ArrayList return type. The annotation
	 * makes compilation fail if the parent stops declaring a matching method.
	 */
	@Override
	public ArrayList dynamicGetCollection( SelectionCriteria selCriteria ) throws ServerArchipelException; 
}
