/*
 * Generates invoices from one customer's delivery notes (packing notes). initializeFixedData takes
 * the invoice business unit from the parameters, makes the first note's customer the only
 * persistent object to process, sizes the progress bar by the number of notes and opens the
 * missing-price and not-processed loggers. doGenerate loads the customer's billing data and passes
 * the notes to a CustomerInvoiceGeneratorDeliveryNoteEU bean, one note per call or all in one call
 * depending on isForSalesOrder. endOperations reports missing prices and unprocessed notes when
 * there are any, then the invoice count and total.
 */
package obvatia.bl.invgen;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorDeliveryNoteEU;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class InvoiceGeneratorDeliveryNoteEU extends AbstractInvoiceGenerator<PersistentObject> {

	private BusinessUnit invoiceBU;

	@Override
	protected List<?> collect(PersistentObject po, GlobalCollection name,
			InvoiceParametersForGlobalUseDTO invoiceParametersForGlobalUseDTO)
			throws ServerArchipelException {

		return null;
	}

	@Override
	public void doUpdateStatusOfPersistentObject(PersistentObject obj)
			throws ServerArchipelException {

	}

	@Override
	protected void initializeFixedData(List<PersistentObject> deliveryNotes,
			InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		// The parameters must be an InvoiceParametersForDirectInvoiceEUDTO; any other type fails
		// this cast with a ClassCastException.
		invoiceBU = ((InvoiceParametersForDirectInvoiceEUDTO)param).getInvoiceBU();
		inputPersistentObjects = new ArrayList<PersistentObject>();
		// Only the first note's customer is taken, so every note is handled as belonging to that
		// customer; an empty list fails at get(0).
		Customer cust = ((PackingNote)deliveryNotes.get(0)).getCustomer();
		inputPersistentObjects.add(cust);
		// The bar is sized by notes although only one customer is processed; doGenerate advances
		// it once per generate call.
		getProxyPL().setNoOfUnitsBar(deliveryNotes.size());
		// An IOException while setting up the loggers is printed and swallowed, so initialization
		// continues without raising it.
		try {
			initialLogMessages();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void initialLogMessages() throws IOException {
		BusinessUnit bu = ((InvoiceParametersForDirectInvoiceEUDTO)invoiceParametersForGlobalUseDTO).getInvoiceBU();
		writeProcessLOG(res.getString("Invoice_Business_Unit") + " " + bu.getCode() + " " + bu.getDescription());
		 
		String dialogCode = invoiceParametersForGlobalUseDTO.getDialogcode();
		int debugLevel = getInvoiceSettingAndModulesReader().getDEBUG_LEVEL();
		// Both loggers share the run's callback object, dialog code, debug level and process job
		// ID; endOperations later reads their log file names.
		logMissingPrices = initializeInvoiceLogger(invoiceParametersForGlobalUseDTO.getCallbackobject(), DIRECT_MISSING_PRICE_FILE_NAME, dialogCode,
				debugLevel, invoiceLog.getAbsLogProcessJobID());
		
		logNotProcessedNotes = initializeInvoiceLogger(invoiceParametersForGlobalUseDTO.getCallbackobject() , DIRECT_NOT_PROCESSED_FILE_NAME, dialogCode,
				debugLevel, invoiceLog.getAbsLogProcessJobID());
	}

	@Override
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public ArrayList doGenerate(PersistentObject po) throws ServerArchipelException {
		Customer customer = (Customer)po;
		// Loads the customer, its invoice data, payment terms (only when billing info exists) and
		// activities before any invoice is built.
		loadCustomerInformation(customer);
	
		CustomerInvoiceGeneratorDeliveryNoteEU cig =  Main.getBean(CustomerInvoiceGeneratorDeliveryNoteEU.class);	
		
		cig.setParentAbstractInvoiceGenerator(this);
		InvoiceParametersForCustomerDTO custParams = new InvoiceParametersForCustomerDTO();
		custParams.setFromDeliveryNote(true);
		custParams.setDirect(true);
		custParams.setCheckFreeOfCharge(false);
		
		boolean forAllSales = ((InvoiceParametersForDirectInvoiceEUDTO)invoiceParametersForGlobalUseDTO).isForSalesOrder();
		ArrayList<PackingNote> deliveryNotes =
			((InvoiceParametersForDirectInvoiceEUDTO)invoiceParametersForGlobalUseDTO).getDeliveryNotes();
		
		cig.setGlobalParam(invoiceParametersForGlobalUseDTO);
		// one invoice per delivery note, or one invoice for all of them
		if(!forAllSales) {
			// When isForSalesOrder is false, each note gets its own generate call: three notes
			// give three calls, each with a one-element note list.
			Iterator<PackingNote> it = deliveryNotes.iterator();
			while(it.hasNext()) {
				// setParameters sets the run-wide invoice BU, so the note's own BU has to be set
				// after it, as the next lines do.
				setParameters(customer, invoiceBU, custParams);
				PackingNote pn = it.next();
				custParams.setInvoiceBU(pn.getInvoiceBU());
				ArrayList<PackingNote> oneDeliveryNote = new ArrayList<PackingNote>();
				oneDeliveryNote.add(pn);
				custParams.setDeliveryNotes(oneDeliveryNote);
				
				// The same custParams object is reused and overwritten on each pass.
				cig.doGenerate(customer, invoiceEntities, custParams);
				getProxyPL().incrementBar();
			}
		} else {
			// Here setParameters runs after setInvoiceBU and sets the same run-wide BU, so all
			// notes go into one call with that BU.
			custParams.setInvoiceBU(invoiceBU);
			custParams.setDeliveryNotes(deliveryNotes);
			setParameters(customer, invoiceBU, custParams);
			
			cig.doGenerate(customer, invoiceEntities, custParams);
			getProxyPL().incrementBar();
		}
		getProxyPL().incrementBar();

		return null;
	}
	
	private void loadCustomerInformation(Customer customer) throws ServerArchipelException  {
		
		pdCustomer.loadInfo(customer);
		pdCustomer.loadCustomerInfoForInvoice(customer);
        if(customer.getDebtor().getCustomerBillingInfo() != null)
            this.pdPaymentTerms.loadInfo(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms());
		customer.setAllCustomerActivities(pdCustomerActivities.getAllCustomerActivities(customer.getID()));
	}

	@Override
	protected void initializeFixedDataPersistentObjectDependent(
			PersistentObject obj) throws ServerArchipelException {
	}

	private void setParameters(Customer customer, BusinessUnit invoiceBU,
			InvoiceParametersForCustomerDTO custParams) {
		custParams.setCustomer(customer);
		// Address and both extra names come from the customer when it has an invoice address,
		// otherwise all three come from its debtor.
		custParams.setAddress(customer.getInvoiceAddress()!=null ? customer.getInvoiceAddress() : customer.getDebtor().getInvoiceAddress());
		custParams.setExtraName1(customer.getInvoiceAddress()!=null ? customer.getExtraname1() : customer.getDebtor().getExtraname1());
		custParams.setExtraName2(customer.getInvoiceAddress()!=null ? customer.getExtraname2() : customer.getDebtor().getExtraname2());
		custParams.setInvoiceBU(invoiceBU);
		// Param1Boolean is true only when the emblems-on-sales-note setting equals 1.
		custParams.setParam1Boolean((getInvoiceSettingAndModulesReader().getSettingEmblemsOnSalesNote() == 1));

	}
	
	@Override
	protected void endOperations(List<PersistentObject> inputParams) throws ServerArchipelException {
		// Each error line is written only when its count is above zero, and names the log file of
		// the matching logger.
		if(noOfMissingPrices > 0) {
			writeErrorLOG(res.getString(" proxyPL_ErrorMessage2") + " "+
							noOfMissingPrices + " "
							+ res.getString("missing_prices_see_") + logMissingPrices.getLogProcessing().getLogFileName() + ">");
		}
		if(noOfNotProcessedNotes > 0) {
			writeErrorLOG(res.getString(" proxyPL_ErrorMessage2") + " "+
							noOfNotProcessedNotes + " "
							+ res.getString("not_processed_notes") + logNotProcessedNotes.getLogProcessing().getLogFileName() + ">");
		}
		
		//IN SUMS AT END
		writeMessage(res.getString("Number_of_invoices") + " " + noOfInvoicesGenerated);
		writeMessage(res.getString("Total_invoice_amount") + " " + ABSUtil.round(generatedAmount, 7));
	}
}
