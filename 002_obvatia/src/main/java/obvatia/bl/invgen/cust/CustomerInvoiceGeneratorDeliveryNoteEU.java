/*
 * Invoices a customer for the delivery notes given in the parameters. The invoice gets rent, wash,
 * clean and soil weighing, sales, sales-order discount and postage/transport lines on a one-day
 * header dated on the global invoice date, with status key "2". createInvoiceHeaderObject sets the
 * inherited invoiceHeader and copies route data only when exactly one delivery note is given.
 * collect answers requests for named collections such as product lists, cost centers, delivery
 * notes, sales lines and weighing categories. saveInvoiceHeaderAndLines stores the header through
 * the splitting creator and returns the first invoice it produced, or logs the customer as not
 * invoiced and returns null. endOperations exports the header once it has an invoice number.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.comparator.ComparatorPLPC;
import obvatia.bl.invgen.line.InvoiceLineSoilClean_Weighing;
import obvatia.bl.invgen.line.rent.InvoiceLineRentSQMax;
import obvatia.bl.invgen.line.sales.InvoiceLineSales;
import obvatia.bl.invgen.line.sales.InvoiceLineSalesOrderDiscount;
import obvatia.bl.invgen.line.sales.InvoiceLineSalesOrderPostageTransportCost;
import obvatia.bl.invgen.line.wash.InvoiceLineWashGenerator;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each getBean call its own instance and so its own invoiceHeader.
 */
@Service
@Scope("prototype")
public class CustomerInvoiceGeneratorDeliveryNoteEU extends AbstractCustomerInvoiceGenerator<Customer> {

	@Override
	protected void updateProcessedCustomerCollection(InvoiceHeader invoiceHeader,
													ProcessedCustomerCollections processedInvoiceEntities)
            throws ServerArchipelException {
	}

	@Override
	protected void resetInvoiceEntities() {
	}

	@Override
	protected void createAnOtherInvoiceHeader_for_CREDIT_LOSS() throws ServerArchipelException {
	}

	@Override
	protected InvoiceHeader saveInvoiceHeaderAndLines(InvoiceEntities invoiceEntities,
													InvoiceParametersForCustomerDTO parameters)
            throws ServerArchipelException {
		// Stays null when the header has no lines, which leads to the not-invoiced branch below.
		ArrayList<InvoiceHeader> generatedInvoices = null;
		InvoiceHeaderAndLinesCreator ihc = Main.getBean(InvoiceHeaderAndLinesCreator.class);
		if (invoiceHeader.getInvoiceLines() != null && invoiceHeader.getInvoiceLines().size() != 0) {
			// Passes getParam() rather than the parameters argument.
			generatedInvoices = ihc.createAndSplitInvoice(this, getParam(), invoiceHeader, false);
		}
		if (generatedInvoices != null && !generatedInvoices.isEmpty()) {
			// Only the first of the possibly several split invoices is returned.
			return generatedInvoices.get(0);
		} else {
			// Log row is "number;name;last invoice date", joined with semicolons, for example
			// "1024;Some Name;" followed by the date.
			addToLog(getParentInvoiceGenerator().logNotInvoicedCustomers, invoiceHeader.getCustomer().getNumber() + ";" + invoiceHeader.getCustomer().getName() + ";" + pdCustomer.getLastInvoiceDate(invoiceHeader.getCustomer().getID()), 3);
			// Also raises the parent generator's count of customers that were not invoiced.
			getParentInvoiceGenerator().incrementNoOfNotInvoicedCustomers();
		}
		// Null means nothing was stored for this customer.
		return null;
	}

	@Override
	protected void doGenerateInvoiceLines(Customer po) throws ServerArchipelException {
		// Lines are added in a fixed order: rent, wash, clean, soil, sales, discount, then
		// postage/transport, all on the shared header.
		InvoiceLineRentSQMax ilRent = Main.getBean(InvoiceLineRentSQMax.class);
		ilRent.doGenerateDirectLines(invoiceHeader);

		InvoiceLineWashGenerator ilWash = Main.getBean(InvoiceLineWashGenerator.class);
		ilWash.doGenerateWashPeriodicalLines(invoiceHeader);
		
		InvoiceLineSoilClean_Weighing ilClean = Main.getBean(InvoiceLineSoilClean_Weighing.class);
		// The same weighing generator class runs twice, first with false and then with true, and
		// each call uses a separately fetched bean.
		ilClean.doGeneratePeriodicalLines(invoiceHeader,false);
		
		InvoiceLineSoilClean_Weighing ilSoil = Main.getBean(InvoiceLineSoilClean_Weighing.class);
		ilSoil.doGeneratePeriodicalLines(invoiceHeader,true);
		
		InvoiceLineSales invoiceLineSales = Main.getBean(InvoiceLineSales.class);
		invoiceLineSales.doGenerateDirectLinesEU(invoiceHeader);

		InvoiceLineSalesOrderDiscount ilDisc = Main.getBean(InvoiceLineSalesOrderDiscount.class);
		ilDisc.doGenerateDirectLines(invoiceHeader);
		
		InvoiceLineSalesOrderPostageTransportCost ilt = Main.getBean(InvoiceLineSalesOrderPostageTransportCost.class);
		ilt.doGenerateDirectLines(invoiceHeader);
	}

	@Override
	protected InvoiceHeader createInvoiceHeaderObject(InvoiceParametersForCustomerDTO parameters, Customer customer, InvoiceHeaderCreator invoiceHeaderCreator) throws ServerArchipelException {
		// Uses the entities' direct invoice frequency.
		invoiceHeader = invoiceHeaderCreator.createInvoiceHeaderObject(this, customer, parameters, getInvoiceEntities().getDirectInvoiceFrequency());
		// Start and end are both the global invoice date, so the header covers a single day.
		invoiceHeader.setEndDate(getGlobalParam().getInvoiceDate());
		invoiceHeader.setInvoiceType(1);
		invoiceHeader.setStartDate(getGlobalParam().getInvoiceDate());
		// Loads the customer's special charges and invoice comment onto the customer object before
		// any lines are generated.
		customer.setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(customer.getID()));
		customer.setInvoiceComment(pdCustomerBillingComment.loadInvoiceComment(customer.getID()));
		customer.setSplitInvoices(0);
		// The first cost center in the COSTCENTERS collection becomes the header's cost center.
		// With no cost centers, the header's cost center is set to null.
		ArrayList<CostCenter> costCenters = (ArrayList<CostCenter>) getInitialCollection(CustomerCollection.COSTCENTERS);
		CostCenter defaultCostCenter = null;
		if (costCenters != null && costCenters.size() != 0) {
			defaultCostCenter = costCenters.get(0);
		}
		invoiceHeader.setCostCenter(defaultCostCenter);
		customer.setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(customer.getID()));
		customer.setInvoiceComment(pdCustomerBillingComment.loadInvoiceComment(customer.getID()));
		// Expects at least one delivery note: with two or more, the route control, stop and route
		// stop are all cleared; with one, they come from that note.
		ArrayList<PackingNote> deliveryNotes = parameters.getDeliveryNotes();
		if (deliveryNotes.size() > 1) {
			invoiceHeader.setRouteControl(null);
			invoiceHeader.setStop(null);
			invoiceHeader.setRouteStop(null);
		} else {
			RouteControl routeControl = deliveryNotes.get(0).getRouteControl();
			Stop stop = deliveryNotes.get(0).getStop();
			invoiceHeader.setRouteControl(routeControl);
			if (routeControl != null) {
				// The new RouteStop carries only the route taken from the note's route control.
				// The stop is set only when a route control exists.
				RouteStop routeStop = new RouteStop();
				routeStop.setRoute(routeControl.getRoute());
				invoiceHeader.setStop(stop);
				invoiceHeader.setRouteStop(routeStop);
			} else {
				invoiceHeader.setStop(null);
				invoiceHeader.setRouteStop(null);
			}
		}
		// Status is looked up in the status map by key "2".
		invoiceHeader.setStatus(getInvoiceEntities().getStatusInvoice().get("2"));
		return invoiceHeader;
	}

	@Override
	protected List<?> collect(CustomerCollection name) throws ServerArchipelException {
		InvoiceParametersForCustomerDTO param = getParam();
		switch (name) {
		case PLPC:
			// Product lists are fetched for the invoice date and the plant's language, then sorted
			// with ComparatorPLPC before they are returned.
			ArrayList<ProductListPerCustomer> plpcs = pdProductListPerCustomer.getPLPCToInvoice(param.getCustomer(), getGlobalParam().getInvoiceDate(), invoiceEntities.getPlantLanguage().getID());
			Collections.sort(plpcs, new ComparatorPLPC());
			return plpcs;
		case COSTCENTERS:
			return pdCostCenter.getInfoCollection(param.getCustomer().getID());
		case COSTCENTERGROUPS:
			return pdCostCenterGroup.getInfoCollection(param.getCustomer().getID());
		case DELIVERYNOTE:
			// Returns only notes that are not yet invoiced, taken from the parameter's list that
			// excludes trade notes.
			return pdPackingNote.getNotInvoicedNotes(param.getDeliveryNotesExcludingTrade());
		case SALES_CREDIT_NOTELINES:
			// The emblems setting is passed as a boolean that is true only when the setting equals
			// 1.
			return pdWorkOrderLine.getLinesToInvoiceForSalesOrder(param.getInvoiceBU(), param.getCustomer(), -1L, getSettingOrModule().getSettingEmblemsOnSalesNote() == 1, null, null, null);
		case WEIGHINGCATEGORYPERCUSTOMER:
			return pdWeighingCategoryPerCustomer.getWCPCToInvoice(param.getCustomer(), getGlobalParam().getInvoiceDate());
		// Any other collection name returns null.
		default:
			break;
		}
		return null;
	}

	/**
	 * inputParams is not read here.
	 */
	protected void endOperations(List inputParams)
	        throws ServerArchipelException {
	    // A positive invoice number shows the header was stored; otherwise nothing is exported.
	    if(invoiceHeader.getInvoiceNumber() > 0){
	        //We only export the invoice if it was created.
	        ArrayList ihList = pdInvoiceHeader.getExportResendPostingToAxapta(invoiceHeader.getID());
	        // Only the first header returned by the lookup is exported.
	        if (ihList != null && ihList.size() > 0) {
	            InvoiceHeader ihexp = (InvoiceHeader) ihList.get(0);
	            pdInvoiceHeader.export_AxaptaDK(ihexp);
	        }
	    }
	}

}
