/*
 * Builds sales-order invoices for one customer from a set of packing notes. initializeFixedData
 * must run before doGenerate: it stores the invoice business unit and a copy of the notes in
 * fields, registers the first note's customer as the only input object and sizes the progress bar.
 * doGenerate then loads the customer's invoice, currency and payment data and fills a customer
 * parameter object. It hands the work to a CustomerInvoiceGeneratorSalesOrder bean, either once
 * per note or once for all notes together, depending on the one-invoice-for-all flag.
 */
package obvatia.bl.invgen;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorSalesOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantService;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.exceptions.ServerArchipelException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class InvoiceGeneratorSalesOrderFromDelNote extends AbstractInvoiceGenerator<PersistentObject> {

	/**
	 * Filled by initializeFixedData and read by doGenerate; when one invoice covers all notes, the
	 * whole list goes to the customer generator.
	 */
	ArrayList<PackingNote> deliveryNotes;

	IPDCustomerSpecialCharge pdCustomerSpecialCharge;
	IPDCustomerBillingComment pdCustomerBillingComment;

	private BusinessUnit invoiceBU;

	@Override
	public void doUpdateStatusOfPersistentObject(PersistentObject obj) throws ServerArchipelException {
	}

	@Override
	protected void initializeFixedData(List<PersistentObject> deliveryNotes, InvoiceParametersForGlobalUseDTO param)
			throws ServerArchipelException {
		// The parameter object is cast to the direct-invoice type, so any other parameter type
		// fails here with a ClassCastException.
		this.invoiceBU = ((InvoiceParametersForDirectInvoiceEUDTO) param).getInvoiceBU();
		this.inputPersistentObjects = new ArrayList<>();
		// Only the first note's customer is taken, so an empty list fails here, and the customers
		// of later notes are not compared with it.
		Customer cust = ((PackingNote) deliveryNotes.get(0)).getCustomer();
		this.inputPersistentObjects.add(cust);

		Iterator<PersistentObject> it = deliveryNotes.iterator();
		this.deliveryNotes = new ArrayList<>();
		while (it.hasNext()) {
			PackingNote dn = (PackingNote) it.next();
			this.deliveryNotes.add(dn);
		}

		boolean oneInvoiceForAll = ((InvoiceParametersForDirectInvoiceEUDTO) param).isOneInvoiceForAll();
		// One bar unit per call of the customer generator in doGenerate: three notes give 3 units
		// when invoiced separately and 1 when combined.
		getProxyPL().setNoOfUnitsBar(oneInvoiceForAll ? 1 : deliveryNotes.size());
		try {
			// An IOException from opening the loggers is printed and does not stop initialization.
			initialLogMessages();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void initialLogMessages() throws IOException {
		BusinessUnit bu = ((InvoiceParametersForDirectInvoiceEUDTO) invoiceParametersForGlobalUseDTO).getInvoiceBU();

		writeProcessLOG(String.valueOf(res.getString("Invoice_Business_Unit")) + " " + bu.getCode() + " "
				+ bu.getDescription());

		String dialogCode = invoiceParametersForGlobalUseDTO.getDialogcode();
		int debugLevel = getInvoiceSettingAndModulesReader().getDEBUG_LEVEL();
		// Two extra loggers are opened for this run, one for missing prices and one for notes that
		// were not processed, both tied to the job ID of the main invoice log.
		this.logMissingPrices = initializeInvoiceLogger(null, DIRECT_MISSING_PRICE_FILE_NAME, dialogCode, debugLevel,
				this.invoiceLog.getAbsLogProcessJobID());
		this.logNotProcessedNotes = initializeInvoiceLogger(null, DIRECT_NOT_PROCESSED_FILE_NAME, dialogCode,
				debugLevel, this.invoiceLog.getAbsLogProcessJobID());
	}

	@Override
	protected void lockSequences() throws ServerArchipelException {
		// The invoice sequence of the session's current business unit is locked, not that of the
		// business unit chosen for the invoices.
		PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_INVOICE");
	}

	@Override
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public ArrayList doGenerate(PersistentObject cu) throws ServerArchipelException {
		Customer customer = (Customer) cu;

		// Must run before setParameters, which reads the customer's invoice address and debtor.
		loadCustomerAndBillingInfo(customer);

		boolean forAllSales = ((InvoiceParametersForDirectInvoiceEUDTO) this.invoiceParametersForGlobalUseDTO)
				.isOneInvoiceForAll();
		CustomerInvoiceGeneratorSalesOrder cig = Main.getBean(CustomerInvoiceGeneratorSalesOrder.class);
		cig.setParentAbstractInvoiceGenerator(this);
		cig.setGlobalParam(this.invoiceParametersForGlobalUseDTO);

		InvoiceParametersForCustomerDTO custParams = setParameters(customer);

		cig.write_processLOG(String.valueOf(res.getString("Invoice_Business_Unit")) + " " + this.invoiceBU.getCode()
				+ " " + this.invoiceBU.getDescription());

		if (!forAllSales) {
			Iterator<PackingNote> it = this.deliveryNotes.iterator();
			while (it.hasNext()) {
				PackingNote pn = it.next();
				// The same parameter object is reused for every note; the business unit and note
				// list are overwritten before each call, and each invoice takes the business unit
				// stored on its own note.
				custParams.setInvoiceBU(pn.getInvoiceBU());

				ArrayList<PackingNote> oneDeliveryNote = new ArrayList<>();
				oneDeliveryNote.add(pn);
				custParams.setDeliveryNotes(oneDeliveryNote);

				cig.doGenerate(customer, this.invoiceEntities, custParams);
				getProxyPL().incrementBar();
			}
		} else {
			// Combined case: the business unit from the run parameters applies to every note.
			custParams.setInvoiceBU(this.invoiceBU);
			custParams.setDeliveryNotes(this.deliveryNotes);

			cig.doGenerate(customer, this.invoiceEntities, custParams);
			getProxyPL().incrementBar();
		}
		return null;
	}

	private InvoiceParametersForCustomerDTO setParameters(Customer customer) {
		InvoiceParametersForCustomerDTO custParams = new InvoiceParametersForCustomerDTO();
		custParams.setCustomer(customer);
		// A customer of type 1 gets the debtor's invoice address; any other type gets its own
		// invoice address when set, else the debtor's. The extra names ignore the type and follow
		// only whether the customer has its own address, so a type 1 customer with its own address
		// gets the debtor's address but its own extra names.
		Address invoiceAddress = (customer.getInvoiceAddress() != null) ? customer.getInvoiceAddress()
				: customer.getDebtor().getInvoiceAddress();
		if (customer.getCustomerType() == 1) {
			invoiceAddress = customer.getDebtor().getInvoiceAddress();
			custParams.setAddress(invoiceAddress);
		} else {
			custParams.setAddress((
					customer.getInvoiceAddress() != null) ? customer.getInvoiceAddress() : customer.getDebtor().getInvoiceAddress());
		}

		custParams.setExtraName1(
				(customer.getInvoiceAddress() != null) ? customer.getExtraname1() : customer.getDebtor().getExtraname1());
		custParams.setExtraName2(
				(customer.getInvoiceAddress() != null) ? customer.getExtraname2() : customer.getDebtor().getExtraname2());

		return custParams;
	}

	@Override
	protected void initializeFixedDataPersistentObjectDependent(PersistentObject obj) throws ServerArchipelException {
	}

	private void loadCustomerAndBillingInfo(Customer cu) throws ServerArchipelException {
		pdCustomer.loadInfo(cu);
		pdCustomer.loadCustomerInfoForInvoice(cu);
		pdCurrency.load(cu.getCurrency());
		// Payment terms are loaded only when the debtor has billing info.
		if (cu.getDebtor().getCustomerBillingInfo() != null) {
			pdPaymentTerms.loadInfo(cu.getDebtor().getCustomerBillingInfo().getPaymentTerms());
		}
		long debtorID = ((InvoiceParametersForDirectInvoiceEUDTO) this.invoiceParametersForGlobalUseDTO).getDebtorID();
		// A debtor ID below 1 means none was given in the parameters, so it is looked up from the
		// customer's own record; a failed lookup yields -999, which skips the replacement below.
		if (debtorID < 1L) {
			try {
				debtorID = HelperService.getIDByCode("CUSTOMER", "DEBTOR_ID", "CUSTOMER_ID", Long.valueOf(cu.getID()));
			} catch (ServerArchipelException e) {
				debtorID = -999L;
			}
		}

		// When the resolved debtor differs from the customer's current debtor, that debtor's
		// invoice data and payment terms are loaded and its own debtor replaces the customer's, so
		// the later steps of doGenerate use it.
		if ((debtorID != -999L) && (cu.getDebtor().getID() != debtorID)) {
			Customer debtor = new Customer(debtorID);
			this.pdCustomer.loadCustomerInfoForInvoice(debtor);
			if (debtor.getDebtor().getCustomerBillingInfo() != null) {
				this.pdPaymentTerms.loadInfo(debtor.getDebtor().getCustomerBillingInfo().getPaymentTerms());
			}

			cu.setDebtor(debtor.getDebtor());
		}
	}

	/**
	 * Returns no collection; the packing notes reach this generator through initializeFixedData
	 * instead.
	 */
	@Override
	protected List<?> collect(PersistentObject po, GlobalCollection name,
			InvoiceParametersForGlobalUseDTO invoiceParametersForGlobalUseDTO) throws ServerArchipelException {
		return null;
	}
}
