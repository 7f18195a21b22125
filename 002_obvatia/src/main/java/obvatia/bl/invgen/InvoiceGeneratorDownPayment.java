/*
 * Generates down-payment invoices (invoice type 8) per customer for one down-payment date.
 * initializeFixedData reads the date. validateParameters loads the customer's down payments for
 * that date into a field and keeps their payment terms. It rejects the customer if there are none,
 * if one is already invoiced, or if a matching invoice already exists. doGenerate hands those
 * fields to a CustomerInvoiceGeneratorDownPayment. Because the down payments and terms are held in
 * instance fields, doGenerate uses whatever the last validateParameters call loaded, so the two
 * must run in that order for the same customer.
 */
package obvatia.bl.invgen;

import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDownPayment;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorDownPayment;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.IPDCustomerDownPayment;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
/**
 * 
 * Class to generate invoices with downpayment to customer
 *
 */
public class InvoiceGeneratorDownPayment extends AbstractInvoiceGenerator<Customer>{

	protected static final String DASH = "-";

	protected static final char DASH_CH = '-';

	// fields
	Date downPaymentDate;

	IPDCustomerDownPayment pdCustomerDownPayment;
	
	ArrayList<CustomerDownPayment> customerDownPayments;

	PaymentTerms thePaymentTerms;

	@Override
	protected List<?> collect(Customer customer, GlobalCollection name,	InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		return null;
	}

	@Override
	protected boolean validateParameters(Customer customer) throws ServerArchipelException {
		// An empty list rejects the customer without writing any log line.
		customerDownPayments = pdCustomerDownPayment.getCustomerDownPaymentsForInvoice(customer.getID(),downPaymentDate);
		if(customerDownPayments.isEmpty())
			return false;
		writeProcessLOG(new StringBuilder("Process customer: ").append(customer.getNumber()).append(customer.getSplitInvoices() == 2?", invoice will be splitted on cost center":"").toString());
		boolean existFinalizedInvoice = false;
		thePaymentTerms = null;
		for(CustomerDownPayment cdp : customerDownPayments) {
			// The flag reflects only the current entry; the break below keeps it true once any
			// down payment is found already invoiced.
			existFinalizedInvoice = cdp.isAlreadyInvoiced();
			// thePaymentTerms is reset for each customer before the loop, so each customer
			// gets its own payment terms.
			if(thePaymentTerms == null) {
				thePaymentTerms = cdp.getPaymentTerms();
			}
			if(existFinalizedInvoice){
				break;
			}
		}
		if (existFinalizedInvoice) {
			writeErrorLOG(new StringBuilder(String.valueOf(res.getString("Customer1"))).append(" ").append(customer.getNumber()).append(" ")
					.append(res.getString("msgDownPaymentsAlready1")).append(" ").append(downPaymentDate).append(" ")
					.append(res.getString("msgDownPaymentsAlready2")).toString());
			return false;
		}
		SelectionCriteria sc = new SelectionCriteria();
		// Checks for an existing invoice of this customer with status entry "1", invoice type 8
		// and end date equal to the down-payment date; if one exists, the customer is rejected.
		sc.addCondition("customer", 1, Long.valueOf(customer.getID()), 9);
		sc.addCondition("status", 1, Long.valueOf(invoiceEntities.getStatusInvoice().get("1").getID()),
				9);
		sc.addCondition("invoiceType", 1, Long.valueOf(8L), 
				9);
		sc.addCondition("enddate", 1, downPaymentDate, 
				9);
		boolean existNotFinalizedInvoice = pdInvoiceHeader.existsInvoice(sc);
		if (existNotFinalizedInvoice) {
			writeErrorLOG(new StringBuilder(String.valueOf(res.getString("msgNotFinalizedInvoices"))).append(" ").append(res.getString("msgNoCorrectionInvoice")).toString());
			return false;
		}
		return true;
	}

	@Override
	protected void initializeFixedData(List<Customer> inputParams, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		downPaymentDate = ((InvoiceParametersForPeriodicalInvoiceDTO)param).getDownPaymentsDate();
	}

	@Override
	protected void initializeFixedDataPersistentObjectDependent(Customer obj) throws ServerArchipelException {

	}

	@Override
	public void doUpdateStatusOfPersistentObject(Customer obj) throws ServerArchipelException {

	}

	@Override
	@AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
	public ArrayList doGenerate(Customer customer) throws ServerArchipelException {
		CustomerInvoiceGeneratorDownPayment cig = Main.getBean(CustomerInvoiceGeneratorDownPayment.class);
		// The down payments loaded by validateParameters are placed on the shared invoiceEntities
		// before the customer generator runs.
		invoiceEntities.setCustomerDownPayments(customerDownPayments);
		cig.setParentAbstractInvoiceGenerator(this);
		InvoiceParametersForCustomerDTO custParams = new InvoiceParametersForCustomerDTO();
		custParams.setCustomer(customer);
		custParams.setInvoiceType(8);
		// When the customer has no invoice address, both extra names and the address come from the
		// debtor. All three lines use the same test, so they never mix the two parties.
		custParams.setExtraName1(customer.getInvoiceAddress() != null ? customer.getExtraname1() : customer.getDebtor().getExtraname1());
		custParams.setExtraName2(customer.getInvoiceAddress() != null ? customer.getExtraname2() : customer.getDebtor().getExtraname2());
		custParams.setAddress(customer.getInvoiceAddress() != null ? customer.getInvoiceAddress() : customer.getDebtor().getInvoiceAddress());
		custParams.setPaymentTerms(thePaymentTerms);
		cig.setGlobalParam(invoiceParametersForGlobalUseDTO);
		cig.doGenerate(customer,invoiceEntities,custParams);
		return null;
	}

	@Override
	public boolean initializeGeneralData(InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		return true;
	}

}
