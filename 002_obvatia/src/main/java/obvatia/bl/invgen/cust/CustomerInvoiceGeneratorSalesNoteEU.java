/*
 * Builds one direct EU invoice for a customer from the sales and credit notes passed in the
 * parameters, as a prototype-scoped implementation of the abstract generator's steps. The header
 * is created with the direct invoice frequency and then stamped with the global invoice date.
 * Lines come from InvoiceLineSales, after which the customer's sales and credit notes are copied
 * into the processed entities. Saving depends on that order: relinkWorkOrderLines only finds work
 * orders that doGenerateInvoiceLines has already added to the processed list.
 * createAndSplitInvoice then persists the header and lines.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceGenerationException;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.line.sales.InvoiceLineSales;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class CustomerInvoiceGeneratorSalesNoteEU extends AbstractCustomerInvoiceGenerator<Customer>
{
	/**
	 * Holds the first invoice returned by the last successful save; it stays at its previous value
	 * when no invoice was generated.
	 */
	private InvoiceHeader createdInvoice;

	public InvoiceHeader getCreatedInvoice()
	{
		return createdInvoice;
	}

	public void setCreatedInvoice(InvoiceHeader createdInvoice)
	{
		this.createdInvoice = createdInvoice;
	}

	@Override
	protected void updateProcessedCustomerCollection(InvoiceHeader invoiceHeader, ProcessedCustomerCollections processedInvoiceEntities) throws ServerArchipelException
	{
		/*Nothing to do*/
	}

	@Override
	protected void resetInvoiceEntities()
	{
		this.getInvoiceEntities().resetInvoiceEntitiesForCustomer();
	}

	@Override
	protected void createAnOtherInvoiceHeader_for_CREDIT_LOSS() throws ServerArchipelException
	{
		/** Nothing to do here */
	}

	@Override
	protected InvoiceHeader saveInvoiceHeaderAndLines(InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO parameters) throws ServerArchipelException
	{
		ArrayList<InvoiceHeader> generatedInvoices = null;
		final InvoiceHeaderAndLinesCreator ihc = Main.getBean(InvoiceHeaderAndLinesCreator.class);
		
		
		/*Check if the line collection is not empty*/
		if(this.invoiceHeader.getInvoiceLines() == null
				|| this.invoiceHeader.getInvoiceLines().size() == 0)
		{
			// The same message goes to the process log and into the exception, so
			// createAndSplitInvoice is never reached for an empty header.
			this.write_processLOG(res.getString("Customer") + " " + this.invoiceHeader.getCustomer().getNumber() + "," + res.getString("no_invoice_created") + "," + res.getString("nothing_found_to"));
			throw new InvoiceGenerationException(res.getString("Customer") + " " + this.invoiceHeader.getCustomer().getNumber() + "," + res.getString("no_invoice_created") + "," + res.getString("nothing_found_to"));
		}
		
		/*Relink all work order lines to work order entities*/
		relinkWorkOrderLines();
		
		/*Save the invoice header*/
		generatedInvoices = ihc.createAndSplitInvoice(this,this.getParam(), invoiceHeader,false);
        // Each work order in the parameters is logged, whether or not an invoice results; origin 6
        // is labelled a sales note and every other origin a credit note.
        final Iterator<WorkOrder> it = parameters.getWorkOrders().iterator();
		while(it.hasNext())
		{
			final WorkOrder wo = it.next();
			this.write_processLOG((wo.getOrigin() == 6 ? "Sales note: ": "Credit note: ") + wo.getWorkOrderNumber());
		}
		
		/*Log the customer if no invoice was generated*/
		if(generatedInvoices == null || generatedInvoices.isEmpty())
		{
			// The entry joins customer number, name and last invoice date with semicolons, for
			// example "1001;Name;date", and the customer is counted as not invoiced.
			this.addToLog(this.getParentInvoiceGenerator().logNotInvoicedCustomers, 
					this.invoiceHeader.getCustomer().getNumber() + ";" + 
					this.invoiceHeader.getCustomer().getName() + ";" + 
					this.pdCustomer.getLastInvoiceDate(this.invoiceHeader.getCustomer().getID()),3);
			this.getParentInvoiceGenerator().incrementNoOfNotInvoicedCustomers();
			return null;
		}
		else
		{
			// The split may produce several invoices, but only the first is kept and returned.
			this.createdInvoice = generatedInvoices.get(0);
			return generatedInvoices.get(0);
		}
	}

	@Override
	protected void doGenerateInvoiceLines(Customer po) throws ServerArchipelException
	{
		final InvoiceLineSales lineSalesNotes = Main.getBean(InvoiceLineSales.class);
		lineSalesNotes.doGenerateDirectLinesEU(this.invoiceHeader);

		/*Save all sales and credit notes into the processed customer entities*/
		this.saveCustomerInitialCollectionIntoProcessedInvoiceEntities();
	}

	@Override
	protected InvoiceHeader createInvoiceHeaderObject(InvoiceParametersForCustomerDTO parameters, Customer customer, InvoiceHeaderCreator invoiceHeaderCreator) throws ServerArchipelException
	{
		/*Create the invoice header*/
		this.invoiceHeader = invoiceHeaderCreator.createInvoiceHeaderObject(this,customer, parameters, this.getInvoiceEntities().getDirectInvoiceFrequency());
		
		/*Set the missing details*/
		this.invoiceHeader.setEndDate(this.getGlobalParam().getInvoiceDate());
		// Start and end date both equal the invoice date, so the invoice covers a single day.
		this.invoiceHeader.setInvoiceType(4);
		this.invoiceHeader.setStartDate(this.getGlobalParam().getInvoiceDate());
		// Special charges and the invoice comment are loaded onto the customer here, before line
		// generation runs, and splitting is set to 0 for this customer.
		customer.setAllSpecialCharges(this.pdCustomerSpecialCharge.loadAll(customer.getID()));
		customer.setInvoiceComment(this.pdCustomerBillingComment.loadInvoiceComment(customer.getID()));
		customer.setSplitInvoices(0);
		
		/*Set the status of the Invoice*/
		this.invoiceHeader.setStatus(this.getInvoiceEntities().getStatusInvoice().get("2"));
		
		return this.invoiceHeader;
	}

	/**
	 * Returns true unconditionally, so no customer is rejected at this step.
	 */
	@Override
	protected boolean validateCustomerAndLogInfo(Customer po, Customer customer, Date invoiceDate) throws ServerArchipelException
	{
		/*Nothing to do*/
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List<?> collect(CustomerCollection name) throws ServerArchipelException
	{
		final InvoiceParametersForCustomerDTO param = this.getParam();
		switch (name)
		{	
			case COSTCENTERS:
			{
				return this.pdCostCenter.getInfoCollection(param.getCustomer().getID());
			}
			case WORKORDERSFORSALES:
			{
				// The last argument is true only when the emblems-on-sales-note setting equals 1.
				return this.pdWorkOrderLine.getLinesToInvoiceForSalesCreditNotes(param.getInvoiceBU(),param.getCustomer(), param.getWorkOrders(), this.getSettingOrModule().getSettingEmblemsOnSalesNote() == 1);
			}
			default:
			{
				// Every other collection name, such as PLPC, yields null for this generator.
				return null;
			}
		}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void relinkWorkOrderLines() throws ServerArchipelException
	{
		// Attaches each collected work order line to the matching work order in the processed
		// list, so the invoice creator sees each work order with its lines.
		final ArrayList<WorkOrderLine> salesAndCreditNotesLines = this.getInitialCollection(CustomerCollection.WORKORDERSFORSALES);
		final ArrayList<WorkOrder>     salesAndCreditNotesInvoiced = this.getInvoiceEntities().getProcessedInvoiceEntities().getSalesAndCreditNotesInvoiced();
						
		// If either list is missing, relinking is skipped and the work orders keep whatever lines
		// they had.
		if(salesAndCreditNotesInvoiced == null || salesAndCreditNotesLines == null)
		{
			return;
		}
		
		/*Go through and link together*/
		final Iterator<WorkOrderLine> itLines = salesAndCreditNotesLines.iterator();
		while (itLines.hasNext())
		{
			final WorkOrderLine wol = itLines.next();
			
			// Matching uses WorkOrder.equals; a line whose work order is not in the processed list
			// is left unattached. Lines are appended, so a second call adds the same lines again.
			int idx = salesAndCreditNotesInvoiced.indexOf(wol.getWorkOrder());
			if(idx >= 0)
			{
				final WorkOrder wo = salesAndCreditNotesInvoiced.get(idx);
				if(wo.getAllWorkOrderLines() == null)
				{
					wo.setAllWorkOrderLines(new ArrayList());
				}
				
				wo.getAllWorkOrderLines().add(wol);
			}
		}
	}
	
	/**
	 * Fills the list that relinkWorkOrderLines searches.
	 */
	private void saveCustomerInitialCollectionIntoProcessedInvoiceEntities() throws ServerArchipelException
	{
		ArrayList workOrders = null;
		final ProcessedCustomerCollections processedInvoiceEntities = this.getInvoiceEntities().getProcessedInvoiceEntities();
		
		/*Save the sales and credit notes*/
		workOrders = this.getInitialCollection(CustomerCollection.SALES_CREDIT_NOTELINES);
		// A null initial collection leaves the processed list unchanged.
		if(workOrders != null)
		{
			processedInvoiceEntities.getSalesAndCreditNotesInvoiced().addAll(workOrders);
		}
	}
}
