/*
 * Turns selected sales notes and credit notes into a US direct customer invoice and books the
 * stock they sold. collect loads the note lines to bill. createInvoiceHeaderObject builds a header
 * dated on the global invoice date. doGenerateInvoiceLines fills it with direct lines and then tax
 * lines. saveInvoiceHeaderAndLines attaches each collected line to its invoiced work order, writes
 * stock transactions and persists the invoice. updateProcessedCustomerCollection then marks the
 * notes as invoiced and numbers the invoice. The methods share the inherited invoiceHeader field
 * and the processed collections held in the invoice entities.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.garment.StockTransaction;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderStockTransaction;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceGenerationException;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.line.InvoiceLineTaxes;
import obvatia.bl.invgen.line.sales.InvoiceLineSalesFromWO;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.dal.garment.IPDWorkOrderStockTransaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Spring's prototype scope gives each lookup a fresh instance, so the invoiceHeader state kept by
 * one run is not shared with another.
 */
@Service
@Scope(value = "prototype")
public class CustomerInvoiceGeneratorSalesNoteUS extends AbstractCustomerInvoiceGenerator {


	/**
	 * These data-access and service handles are used only by createStockTransactionsForSalesNotes,
	 * to find truck stock, lower quantities and record transactions.
	 */
	IPDStockRoomLocation pdStockRoomLocation;
	IPDStockQuantity pdStockQuantity;
	IPDStockTransaction pdStockTransaction;
	StockRoomService stockRoomService;
	IPDWorkOrderStockTransaction pdWorkOrderStockTransaction;

	

	@Override
	protected void updateProcessedCustomerCollection(
			InvoiceHeader invoiceHeader, ProcessedCustomerCollections processedInvoiceEntities) throws ServerArchipelException {
		
		// Marks the lines of every invoiced note as invoiced against this header, then draws the
		// invoice number from the sequence with the "SEQ_CONSIGNMENT_" prefix.
		pdWorkOrder.setLinesToInvoiced(processedInvoiceEntities.getSalesAndCreditNotesInvoiced(), invoiceHeader);
		pdInvoiceHeader.updateInvoiceNumber(invoiceHeader, "SEQ_CONSIGNMENT_");
	}

	@Override
	protected void resetInvoiceEntities() {
		getInvoiceEntities().resetInvoiceEntitiesForCustomer();
	}

	/**
	 * Left empty, so sales-note invoicing never creates a second header for credit loss.
	 */
	@Override
	protected void createAnOtherInvoiceHeader_for_CREDIT_LOSS() throws ServerArchipelException {
	}
	
	
	@Override
	protected InvoiceHeader saveInvoiceHeaderAndLines(
			InvoiceEntities invoiceEntities,
			InvoiceParametersForCustomerDTO parameters)
			throws ServerArchipelException {
				
		InvoiceHeaderAndLinesCreator ihc = Main.getBean(InvoiceHeaderAndLinesCreator.class);
		// A header without lines is logged and rejected with InvoiceGenerationException before any
		// line is relinked or any stock is booked.
		if (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size() == 0)
		{
			write_processLOG(res.getString("Customer") + " "  + invoiceHeader.getCustomer().getNumber() + ","  + res.getString("no_invoice_created") + ","+res.getString("nothing_found_to"));
			throw new InvoiceGenerationException(res.getString("Customer") + " "  + invoiceHeader.getCustomer().getNumber() + ","  + res.getString("no_invoice_created") + ","+res.getString("nothing_found_to"));
		}
				
				
		//link basewo to invoicewoline
		relinkWorkOrderLines();
		
		// create the stocktransactions
		ArrayList salesAndCreditNotesInvoiced = getInvoiceEntities().getProcessedInvoiceEntities().getSalesAndCreditNotesInvoiced();
		// Must run after relinkWorkOrderLines, because it walks each work order's
		// allWorkOrderLines list, which relinking fills. It also runs before createInvoiceUS
		// persists the header.
		createStockTransactionsForSalesNotes(salesAndCreditNotesInvoiced, getGlobalParam().getInvoiceDate());			
		// The header returned by createInvoiceUS replaces the shared invoiceHeader field, and that
		// replacement is what the caller receives.
		invoiceHeader = ihc.createInvoiceUS(invoiceHeader, invoiceEntities);
		
		
		Iterator<WorkOrder> it = parameters.getWorkOrders().iterator();
		while(it.hasNext()) {
			WorkOrder wo = it.next();			
			// Origin 6 is logged as a sales note, and every other origin as a credit note.
			write_processLOG((wo.getOrigin() == 6 ? "Sales note: " : "Credit note: ") + wo.getWorkOrderNumber());
		}			
		return invoiceHeader;
		
	}

	@Override
	protected void doGenerateInvoiceLines(PersistentObject po)
			throws ServerArchipelException {
		
		// Direct lines from the work orders go onto the header first; tax group lines are added
		// only after them.
		InvoiceLineSalesFromWO lineSalesNotes = Main.getBean(InvoiceLineSalesFromWO.class);
		lineSalesNotes.doGenerateDirectLines(invoiceHeader);
		
		InvoiceLineTaxes lineTax = Main.getBean(InvoiceLineTaxes.class);
		lineTax.addTaxGroupLines(invoiceHeader);
	}

	@Override
	protected InvoiceHeader createInvoiceHeaderObject(
			InvoiceParametersForCustomerDTO parameters, Customer customer,
			InvoiceHeaderCreator invoiceHeaderCreator)
			throws ServerArchipelException {
		
		InvoiceHeaderCreator ich = Main.getBean(InvoiceHeaderCreator.class);
		
		//the invoice date and the period sent to the InvoiceHeaderCreator are the GlobalParam.invoiceDate
		ich.setInvoiceDate(getGlobalParam().getInvoiceDate());
		// Start and end date are both the invoice date, so the invoiced period is that single day.
		parameters.setStartDate(getGlobalParam().getInvoiceDate());
		parameters.setEndDate(getGlobalParam().getInvoiceDate());
		
		invoiceHeader = ich.createInvoiceHeaderObject(this, customer, parameters, invoiceEntities.getDirectInvoiceFrequency());
		
		// The status is the entry stored under key "1" in the invoice entities' status map.
		invoiceHeader.setInvoiceType(4); //direct invoice
		invoiceHeader.setStatus(invoiceEntities.getStatusInvoice().get("1"));
		
		return invoiceHeader;
	}

	@Override
	protected Collection<?> collect(CustomerCollection name)
			throws ServerArchipelException {
		InvoiceParametersForCustomerDTO param = getParam();
		
		
		
		// Only SALES_CREDIT_NOTELINES is handled; any other collection name gets null.
		switch(name) {
			case SALES_CREDIT_NOTELINES:
	
	
				// The last argument is true only when the emblems-on-sales-note setting equals 1.
				ArrayList salesAndCreditNotesLines = 
					pdWorkOrderLine.getLinesToInvoiceForSalesCreditNotes(
						 param.getInvoiceBU(), 
						 invoiceHeader.getCustomer(), 
						 param.getWorkOrders(), 
						 getSettingOrModule().getSettingEmblemsOnSalesNote() == 1);

					
				// A null or empty result is logged and returned as null, not as an empty list.
				if (salesAndCreditNotesLines == null || salesAndCreditNotesLines.size() <= 0)
				{
					write_processLOG("No invoice generated for customer " +  invoiceHeader.getCustomer().getNumber() + "; no proper sales/credit note line found among selected notes");
					return null;
				}
					
				return salesAndCreditNotesLines;
					
		}	
		return null;				
	}

	/**
	 * For each collected line, indexOf finds its work order in the invoiced list using WorkOrder
	 * equality, and the line is appended to that order's allWorkOrderLines, which is created if it
	 * is null. For example, lines L1 and L2 of order A and L3 of order B, with only A invoiced,
	 * give A the lines L1 and L2, and L3 is skipped. Running it twice appends the same lines
	 * again.
	 */
	protected void relinkWorkOrderLines() throws ServerArchipelException
			{
			ArrayList 
			salesAndCreditNotesLines = getInitialCollection(CustomerCollection.SALES_CREDIT_NOTELINES);
			ArrayList salesAndCreditNotesInvoiced = getInvoiceEntities().getProcessedInvoiceEntities().getSalesAndCreditNotesInvoiced();
			
			if (salesAndCreditNotesInvoiced == null || salesAndCreditNotesLines == null)
				return;
			
			Iterator itLines = salesAndCreditNotesLines.iterator(); 
			while (itLines.hasNext())
			{
				WorkOrderLine wol = (WorkOrderLine)itLines.next();
				int idx = salesAndCreditNotesInvoiced.indexOf(wol.getWorkOrder());
				if (idx >= 0)
				{
					WorkOrder wo = (WorkOrder)salesAndCreditNotesInvoiced.get(idx);
					if (wo.getAllWorkOrderLines() == null) wo.setAllWorkOrderLines(new ArrayList<WorkOrderLine>());
					wo.getAllWorkOrderLines().add(wol);
				}					
			}
			
	}	

	protected void createStockTransactionsForSalesNotes(ArrayList workOrders, Date invoiceDate) throws ServerArchipelException
	{
		if (workOrders == null) return;
		
		Iterator it = workOrders.iterator();
		while (it.hasNext())
		{
			WorkOrder wo = (WorkOrder)it.next();
			// Driver sales are always booked. Any other note is booked only if its origin is 6, it
			// has no mounting order and it comes from a truck load; everything else is skipped.
			if (!wo.isDriverSales())
				if (wo.getOrigin() != 6 || wo.getMountingOrder() != null || !pdWorkOrder.isSalesNoteFromTruckLoad(wo.getID()))// not the base work order or one of its processings
					continue;
			
			StockRoomLocation truckLocation = null;			
			// A truck location is looked up only when the note has a route control and passive
			// truck stock recording is on.
			if (wo.getRouteControl() != null && getSettingOrModule().isRecordPassiveTruckStock())
				truckLocation = pdStockRoomLocation.getStockRoomLocationForRouteControl(wo.getRouteControl().getID());
			
			Iterator itLines = wo.getAllWorkOrderLines().iterator(); 
			while (itLines.hasNext())
			{
				WorkOrderLine wol = (WorkOrderLine)itLines.next();
				
				StockReservationPerGrade srpg = null;
				
				ArrayList srpgIDs = new ArrayList<>();
				

				// Without a processing stock room, srpgIDs stays empty, so the line books nothing.
				if (wo.getProcessingStockRoom() != null)
				{
					//don't get the stockreservationgradeid, but get the id's of the SRPG's for the code-uniquely lines in the picklist
					if (wo.isWorkOrderPicked() && wol.getProduct().getDeliverFromOnPickListRSCSN()- 1 == 0)
					{
						srpgIDs = pdWorkOrderLine.getSRGForPickedSN(wol.getID());
					}else
					{
						srpg = stockRoomService.findStockReservationPerGrade(wo.getProcessingStockRoom().getID(),
							wol.getProduct().getID(),
							wol.getSizeDefinition().getID(),
							wol.getRequestedGrade().getID(), false);
						long srpgId;
						// When no reservation per grade exists, a stock definition per item is
						// created or fetched first, and the reservation is created under it.
						if (srpg == null)
						{
							long sdpiID = stockRoomService.createOrGetStockDefinitionPerItem(wo.getProcessingStockRoom().getID(),
								wol.getProduct().getID(),
								wol.getSizeDefinition().getID(),
								0,
								false,
								true);
							srpgId = stockRoomService.createOrGetStockReservationPerGrade(sdpiID, 
								wol.getRequestedGrade().getID(), 
								true);
						}
						else
							
							srpgId = srpg.getID();
						
						// Each entry is [reservation id, quantity]. The loop below casts element 0
						// to Long and element 1 to Integer, so entries from either branch must
						// have that shape.
						ArrayList srpgAR = new ArrayList(2);
						srpgAR.add(srpgId);
						srpgAR.add(wol.getQuantityFilled());							
						srpgIDs.add(srpgAR);						
					}
				}
								
				for (int j = 0; j < srpgIDs.size(); j++)
				{
					//each entry holds an srpg id and the quantity to book for it
					
					ArrayList srpgAR = (ArrayList)srpgIDs.get(j);
					long srpgID = (Long)srpgAR.get(0);
					int qty = (Integer)srpgAR.get(1);

					// Truck stock is reduced only when the setting is on and a truck location was
					// found.
					if (getSettingOrModule().isRecordPassiveTruckStock())
						if (truckLocation != null)
							pdStockQuantity.decreaseQtyUniqueOrNotUnique(srpgID,
								truckLocation.getID(),
								qty, wol.isCodeUniquely());
							
					
					// The reason id is soldFromStockID only for a non-driver sale with no truck
					// location; for example, a driver sale without a truck location still gets
					// soldFromTruckStockID.
					long soldFromTruckStockID = 450;
					long soldFromStockID = 50;

					// The quantity is booked negated, so a quantity of 3 is recorded as -3, and -1
					// is passed as the location when there is no truck.
					long stockTransID = stockRoomService.createOrStoreStockTransaction(srpgID,
						wol.getReasonCode().getID(),
						-qty,
						wol.isCodeUniquely(),
						!wo.isDriverSales() && truckLocation == null ? soldFromStockID : soldFromTruckStockID,
						false,
						invoiceDate,
						ABSUtil.getTimestampForDateWithSystemTime(invoiceDate),
						(truckLocation != null ? truckLocation.getID() : -1),
						-1,
						-1,
						"");
					// The new transaction is then updated with the same reason id, the
					// reservation, the work order number and 6.
					pdStockTransaction.updateStockTransaction(stockTransID,
						!wo.isDriverSales() && truckLocation == null ? soldFromStockID : soldFromTruckStockID,
						srpgID,
						wo.getWorkOrderNumber(),
						6);

					
					// Each booked transaction is linked back to its work order line through a
					// WorkOrderStockTransaction record.
					WorkOrderStockTransaction wost = new WorkOrderStockTransaction();
					wost.setStockTransaction(new StockTransaction(stockTransID));
					wost.setWorkOrderLine(wol);
					wost.setQuantity(wol.getQuantityFilled());
					pdWorkOrderStockTransaction.create(wost);
				}
			}
		}
	}

	/**
	 * Appends the collected sales/credit note lines to the processed invoiced collection of the
	 * invoice entities.
	 */
	private void saveCustomerInitialCollectionIntoProcessedInvoiceEntities() throws ServerArchipelException
	{
		ProcessedCustomerCollections processedInvoiceEntities = getInvoiceEntities().getProcessedInvoiceEntities();
		processedInvoiceEntities.getSalesAndCreditNotesInvoiced().addAll(getInitialCollection(CustomerCollection.SALES_CREDIT_NOTELINES));
	}
	
	
	
}
