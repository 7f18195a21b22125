/*
 * Builds one direct sales-order invoice for a customer, using the steps of the abstract customer
 * invoice generator. createInvoiceHeaderObject fills the inherited invoiceHeader field from the
 * delivery notes in the parameters, links their packing-note lines to it and stores the note IDs
 * back in those parameters. doGenerateInvoiceLines and saveInvoiceHeaderAndLines then work on that
 * same field rather than on their arguments. collect supplies cost centers and the sales-order
 * work-order lines, the latter filtered by the stored note IDs. The hooks for processed
 * collections, resetting entities and credit-loss headers do nothing here.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.line.sales.InvoiceLineSales;
import obvatia.bl.invgen.line.sales.InvoiceLineSalesOrderDiscount;
import obvatia.bl.invgen.line.sales.InvoiceLineSalesOrderPostageTransportCost;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.dal.garment.IPDWorkOrderStockTransaction;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The <code>CustomerInvoiceGeneratorSalesOrder </code> Class defines method for generating direct {@link InvoiceHeader}
 * instances for sales orders of a {@link Customer}.
 */

@Service
@Scope("prototype")
public class CustomerInvoiceGeneratorSalesOrder extends AbstractCustomerInvoiceGenerator<Customer> {

	private  IPDStockTransaction pdStockTransaction;
	private  IPDStockRoomLocation pdStockRoomLocation ;
	private  IPDWorkOrderStockTransaction pdWorkOrderStockTransaction;
	protected StockRoomService stockRoomService;
	private 	IPDStockQuantity pdStockQuantity;
    
	
    @Override
	protected void updateProcessedCustomerCollection(InvoiceHeader invoiceHeader, ProcessedCustomerCollections processedInvoiceEntities) throws ServerArchipelException {
	}
	
	@Override
	protected void resetInvoiceEntities() {
	}

	@Override
	protected void createAnOtherInvoiceHeader_for_CREDIT_LOSS() throws ServerArchipelException {		
		// No implementation	
	}

	/**
	 * Ignores both arguments and passes the invoiceHeader field and getParam() to the splitting
	 * creator, returning the first invoice it produced.
	 */
	@Override
	protected InvoiceHeader saveInvoiceHeaderAndLines(InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO parameters) throws ServerArchipelException {
		ArrayList<InvoiceHeader> generatedInvoices = null;
		InvoiceHeaderAndLinesCreator ihc =	Main.getBean(InvoiceHeaderAndLinesCreator.class);
		generatedInvoices = ihc.createAndSplitInvoice(this,getParam(),invoiceHeader, false);	
		
		// A null list and an empty list are handled alike: the customer is logged at level 3 as
		// number;name;last invoice date, counted as not invoiced, and null is returned.
		if(generatedInvoices!=null && !generatedInvoices.isEmpty()){
			return generatedInvoices.get(0);
		}else{			
			addToLog(getParentInvoiceGenerator().logNotInvoicedCustomers, new StringBuilder()
							.append(invoiceHeader.getCustomer().getNumber()).append(";")
							.append(invoiceHeader.getCustomer().getName()).append(";")
							.append(pdCustomer.getLastInvoiceDate(invoiceHeader.getCustomer().getID()))
							.toString(), 3);
			getParentInvoiceGenerator().incrementNoOfNotInvoicedCustomers();	   		
			return null;
		}
	}

	/**
	 * Three line generators run in turn, sales lines, then discounts, then postage and transport
	 * cost, each writing onto the header built in createInvoiceHeaderObject.
	 */
	@Override
	protected void doGenerateInvoiceLines(Customer customer) throws ServerArchipelException {
		//Generate invoice lines for Sale Order
		InvoiceLineSales lineSales = Main.getBean(InvoiceLineSales.class);
		lineSales.doGenerateDirectLinesEU(invoiceHeader);
		
		// Generate invoice line for discounts
		InvoiceLineSalesOrderDiscount il = Main.getBean(InvoiceLineSalesOrderDiscount.class);
		il.doGenerateDirectLines(invoiceHeader);
		
		// Generate invoice line for Postage Transport cost
		InvoiceLineSalesOrderPostageTransportCost ilpost = Main.getBean(InvoiceLineSalesOrderPostageTransportCost.class);
		ilpost.doGenerateDirectLines(invoiceHeader);
	}

	@Override
	protected InvoiceHeader createInvoiceHeaderObject(InvoiceParametersForCustomerDTO parameters, Customer customer, InvoiceHeaderCreator invoiceHeaderCreator) throws ServerArchipelException {
		invoiceHeader = invoiceHeaderCreator.createInvoiceHeaderObject(this, customer, parameters, getInvoiceEntities().getDirectInvoiceFrequency());
		invoiceHeader.setInvoiceType(4);
		// Start and end date are both the invoice date, so the invoice period is that single day.
		invoiceHeader.setEndDate(getGlobalParam().getInvoiceDate());
		invoiceHeader.setStartDate(getGlobalParam().getInvoiceDate()); // set start date as invoice date
		customer.setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(customer.getID()));	
		customer.setInvoiceComment(pdCustomerBillingComment.loadInvoiceComment(customer.getID()));		
        customer.setSplitInvoices(0);
		ArrayList<PackingNote> deliveryNotes = parameters.getDeliveryNotes();
		// Route data is copied only when exactly one delivery note is given; with several notes
		// the header gets no route control, stop or route stop. The else branch expects at least
		// one note in the list.
		if(deliveryNotes.size()>1){
			invoiceHeader.setRouteControl(null);
			invoiceHeader.setStop(null);
			invoiceHeader.setRouteStop(null);
		}else{
			RouteControl routeControl = deliveryNotes.get(0).getRouteControl();
			Stop stop= deliveryNotes.get(0).getStop();
			invoiceHeader.setRouteControl(routeControl);
			// The new RouteStop carries only the route of the note's route control, and the note's
			// stop is kept only alongside a route control; a stop without one is dropped.
			if(routeControl!=null){
				RouteStop routeStop =new RouteStop();
				routeStop.setRoute(routeControl.getRoute());
				invoiceHeader.setStop(stop);
				invoiceHeader.setRouteStop(routeStop);
			}else{
				invoiceHeader.setStop(null);
				invoiceHeader.setRouteStop(null);
			}
		}
		ArrayList<Long> deliveryNotesIDs = new ArrayList<Long>();
		if(deliveryNotes.size()>0){
			for(Iterator<PackingNote> itDN = deliveryNotes.iterator();itDN.hasNext();){
				PackingNote packingNote = itDN.next();
				deliveryNotesIDs.add(packingNote.getID());

				// Every line of each note is pointed at this header, and the note's line ID list
				// is replaced with those IDs. A note whose line list is null or empty keeps its
				// previous ID list, though its own ID is still collected.
				ArrayList<PackingNoteLine> pnlines= packingNote.getAllPackingNoteLines();
				if(pnlines!=null && pnlines.size()>0){
					Iterator<PackingNoteLine> itLines = pnlines.iterator();
					ArrayList<Long> pnlIdToAdd = new ArrayList<Long>();
					while(itLines.hasNext()){
						PackingNoteLine pnLine = itLines.next();
						pnLine.setInvoiceHeader(invoiceHeader);
						pnlIdToAdd.add(pnLine.getID());					
					}
					packingNote.setPackingNoteLinesIds(pnlIdToAdd);
				}
			}
		}
		// These IDs are what collect passes to the work-order line query for WORKORDERSFORSALES.
		parameters.setDeliveryNotesIDs(deliveryNotesIDs);
		parameters.setDirect(true);
		invoiceHeader.setStatus(getInvoiceEntities().getStatusInvoice().get("2"));
		return invoiceHeader;
	}

	/**
	 * Any collection other than COSTCENTERS and WORKORDERSFORSALES yields null.
	 */
	@Override
	protected List<?> collect(CustomerCollection collection) throws ServerArchipelException {
		InvoiceParametersForCustomerDTO param = getParam();	
        switch(collection){
            case COSTCENTERS:
            	return pdCostCenter.getInfoCollection(param.getCustomer().getID());                
            case WORKORDERSFORSALES:
                // The emblem flag passed to the query is true only when the setting equals 1; any
                // other value passes false.
                return pdWorkOrderLine.getLinesToInvoiceForSalesOrder(param.getInvoiceBU(),param.getCustomer(),param.getDeliveryNotesIDs(), getSettingOrModule().getSettingEmblemsOnSalesNote() == 1);
            default:
                return null;
        }				
	}
}
