/*
 * Builds down-payment invoices for one customer at a time inside a parent invoice run.
 * createInvoiceHeaderObject prepares the header and fixes its period to the run's down-payment
 * date. doGenerateInvoiceLines fills it with down-payment debit lines, and
 * saveInvoiceHeaderAndLines attaches taxes, creates the invoice and reports the customer when
 * nothing results. All steps share the inherited invoiceHeader field, so the header must be
 * created before lines are generated or saved.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.line.InvoiceLineDownPayment;
import obvatia.bl.invgen.line.InvoiceLineTaxes;
import obvatia.dal.customer.IPDCustomerDownPaymentInvLine;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class CustomerInvoiceGeneratorDownPayment extends AbstractCustomerInvoiceGenerator<Customer> {

	private IPDCustomerDownPaymentInvLine pdCustomerDownPaymentInvLine;

	/**
	 * This hook and the next two are empty, so the base class's calls to them change nothing for
	 * down-payment invoices.
	 */
	@Override
	protected void updateProcessedCustomerCollection(InvoiceHeader invoiceHeader, 
			ProcessedCustomerCollections processedInvoiceEntities) throws ServerArchipelException {
	}

	@Override
	protected void resetInvoiceEntities() {
	}
	
	@Override
	protected void createAnOtherInvoiceHeader_for_CREDIT_LOSS() throws ServerArchipelException {
	}

	@Override
	protected InvoiceHeader saveInvoiceHeaderAndLines(InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO parameters) throws ServerArchipelException {
		// 18 = tax invoice line type
		boolean isTaxTypeDefined  = getInvoiceEntities().getInvoiceLineTypes().get(18) != null;
		InvoiceLineTaxes invLineTax = Main.getBean(InvoiceLineTaxes.class);
		// Taxes are attached only when the tax line type is present in the loaded line types;
		// otherwise the invoice is created without tax lines.
		if (isTaxTypeDefined) {
			invLineTax.attachTaxesToInvoiceLines(this, invoiceHeader, invoiceEntities);
		}		

		InvoiceHeaderAndLinesCreator ihc = Main.getBean(InvoiceHeaderAndLinesCreator.class);
		// Works on the inherited invoiceHeader field, not on the invoiceEntities or parameters
		// arguments. The split may yield several invoices, but only the first reaches the caller.
		ArrayList<InvoiceHeader> generatedInvoices = ihc.createAndSplitInvoice(this, getParam(), invoiceHeader, false);
		if (generatedInvoices != null && !generatedInvoices.isEmpty()) {
			return generatedInvoices.get(0);	// take the first invoice
		} else {
			// Nothing was generated, so an entry of customer number, name and last invoice date,
			// separated by semicolons, goes to the parent's not-invoiced log at level 3. The
			// parent's counter is raised and null is returned.
			addToLog(getParentInvoiceGenerator().logNotInvoicedCustomers, 
					invoiceHeader.getCustomer().getNumber() + ";" + invoiceHeader.getCustomer().getName()+ ";" 
					+ pdCustomer.getLastInvoiceDate(invoiceHeader.getCustomer().getID()),
					3);			
			getParentInvoiceGenerator().incrementNoOfNotInvoicedCustomers();
		}
		return null;
	}
	
	@Override
	protected void doGenerateInvoiceLines(Customer po) throws ServerArchipelException {
		InvoiceLineDownPayment line = Main.getBean(InvoiceLineDownPayment.class);
		line.doGenerateDebitLines(this, invoiceHeader);
	}
	
	@Override
	protected InvoiceHeader createInvoiceHeaderObject(InvoiceParametersForCustomerDTO param, Customer customer, 
			InvoiceHeaderCreator invoiceHeaderCreator) throws ServerArchipelException {
		
		customer.getDebtor().getCustomerBillingInfo().setPaymentTerms(param.getPaymentTerms());
		// Start and end are both the run's down-payment date, so the invoice covers a single day.
		// The cast requires the global parameters to be periodical-invoice parameters, or a
		// ClassCastException follows.
		param.setStartDate(((InvoiceParametersForPeriodicalInvoiceDTO) getGlobalParam()).getDownPaymentsDate());
		param.setEndDate(((InvoiceParametersForPeriodicalInvoiceDTO) getGlobalParam()).getDownPaymentsDate());
		
		param.setCreateSpecialChargeLines(false);
		invoiceHeader = invoiceHeaderCreator.createInvoiceHeaderObject(this, customer, param,
				customer.getInvoiceFrequency());
		// The split level is copied before the customer's value is changed below. A customer with
		// split value 4 therefore yields a header at level 4, while the customer object then holds
		// 2.
		invoiceHeader.setSplitLevel(customer.getSplitInvoices());
		invoiceHeader.setStatus(getInvoiceEntities().getStatusInvoice().get("1"));
		if (customer.getSplitInvoices() == 4) {
			customer.setSplitInvoices(2);
		}
		
		return invoiceHeader;
	}

	@Override
	protected boolean validateCustomerAndLogInfo(Customer po, Customer customer, java.sql.Date invoiceDate) throws ServerArchipelException {
		return true;
	}

	@Override
	protected List<?> collect(CustomerCollection name) throws ServerArchipelException {
		Customer customer = getParam().getCustomer();
		// Only cost centers and cost center groups of the current parameter customer are
		// supported; any other name throws IllegalArgumentException.
		switch(name) {
		case COSTCENTERS:
			return pdCostCenter.getInfoCollection(customer.getID());
		case COSTCENTERGROUPS:
			return pdCostCenterGroup.getInfoCollection(customer.getID());
		default:
			throw new IllegalArgumentException("Collection " + name + " not implemented!!! Check " 
					+ this.getClass().getName() + ".collect method");
		}
	}//collect
}//class
