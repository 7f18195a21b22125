/*
 * Builds direct invoices, client by client, for a given list of batches. initializeFixedData loads
 * the client delivery notes for the invoice business unit and those batches, and groups them by
 * customer and then by client ID. The customers found become the units of work. For each customer,
 * initializeFixedDataPersistentObjectDependent loads its billing data, then doGenerate runs a
 * ClientInvoiceGenerator for each of its clients and collects the resulting headers. endOperations
 * drops the batches that were reported as not invoiced and stamps the remaining batches. Every
 * later step reads the instance fields that initializeFixedData fills, so initializeFixedData must
 * run first.
 */
package obvatia.bl.invgen;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.invgen.cust.ClientInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorDirectForBatches;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.customer.IPDPaymentTerms;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.pwb.IPDBatch;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.pwb.IPDInventoryCategoryProduct;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ServerArchipelException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring return a new instance on each lookup, so the per-run fields below
 * are not shared between runs.
 */
@Service
@Scope("prototype")
public class InvoiceGeneratorDirectClientInvoicesForBatches extends AbstractInvoiceGenerator<PersistentObject> {

	
	protected IPDClientDeliveryNote pdClientDeliveryNote;
	protected IPDCustomerBillingComment pdCustomerBillingComment;
	protected IPDCustomerSpecialCharge pdCustomerSpecialCharge;
	protected IPDPaymentTerms pdPaymentTerms;
	protected IPDClient pdClient;
	protected IPricesPDHelper pdPrices;
	protected IPDBatch pdBatch;
	protected IPDProductListPerCustomer pdProductListPerCustomer;
	protected IPDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
	protected IPDInventoryCategoryProduct pdInventoryCategoryProduct;
	
	/**
	 * Maps each customer to a map from client ID to that client's delivery notes.
	 */
	HashMap<PersistentObject, HashMap<Long, ArrayList<ClientDeliveryNote>>> allCDNPerClientPerCustomer;
	/**
	 * Holds the current customer's inner map: it is switched while grouping, reset per customer
	 * before doGenerate, and then read by doGenerate.
	 */
	HashMap<Long,ArrayList<ClientDeliveryNote>> allCDNPerClient;
	/**
	 * Collects the headers from every customer processed; getInvoices returns this list.
	 */
	ArrayList createdInvoiceHeaders;
	private ArrayList batchesNotInvoiced;
	/**
	 * Refers to the same list object as inputParams, so removals in endOperations also change the
	 * caller's list.
	 */
	private ArrayList batches;
	
	
	@Override
	protected List<?> collect(PersistentObject po, GlobalCollection name, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		return null;
	}

	@Override
	protected boolean validateParameters(PersistentObject obj) throws ServerArchipelException {
		return true;
	}

	@Override
	protected void initializeFixedData(List<PersistentObject> inputParams, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		// Casting the global parameters requires them to be an
		// InvoiceParametersForDirectInvoiceEUDTO; any other type throws ClassCastException.
		ArrayList allCDNforDI = pdClientDeliveryNote.getClientDelNotesForDirectInvoice(((InvoiceParametersForDirectInvoiceEUDTO) invoiceParametersForGlobalUseDTO).getInvoiceBU().getID(), (ArrayList)inputParams);
		allCDNPerClientPerCustomer = new HashMap<PersistentObject, HashMap<Long, ArrayList<ClientDeliveryNote>>>(); //allCDNPerClientPerCustomer -> CUST, ClientsCDN
		createdInvoiceHeaders = new ArrayList();
		
		long customerID = -1;
		ArrayList clientDeliveryNotes = null;

		for(Iterator it = allCDNforDI.iterator(); it.hasNext(); ){
			ClientDeliveryNote cdn = (ClientDeliveryNote) it.next();

			// The inner map is only switched when the customer changes. Existing maps are reused,
			// so notes need not arrive grouped: for customers A, B, A, the maps for A and B are
			// created and then A's map is fetched again.
			if(customerID == -1 || customerID != cdn.getCustomer().getID()){
				customerID = cdn.getCustomer().getID();
				if(allCDNPerClientPerCustomer.get(cdn.getCustomer()) == null){
					allCDNPerClient = new HashMap<Long, ArrayList<ClientDeliveryNote>>();
					allCDNPerClientPerCustomer.put(cdn.getCustomer(), allCDNPerClient);
				}else{
					allCDNPerClient = allCDNPerClientPerCustomer.get(cdn.getCustomer());
				}
			}

			long clientID = cdn.getClient().getID();
			// Starts a list for a client the first time it is seen; putting an existing list back
			// is harmless.
			clientDeliveryNotes = allCDNPerClient.get(clientID);
			if(clientDeliveryNotes == null){
				clientDeliveryNotes = new ArrayList();
			}
			clientDeliveryNotes.add(cdn);
			allCDNPerClient.put(clientID, clientDeliveryNotes);
		}


		// The progress bar counts one unit per customer, because the number of values equals the
		// number of keys. The order of the customers follows the HashMap and is not defined.
		if(allCDNPerClientPerCustomer!=null && allCDNPerClientPerCustomer.size()>0) {
			setNoOfUnitsBar(allCDNPerClientPerCustomer.values().size());
			inputPersistentObjects = new ArrayList<PersistentObject>(allCDNPerClientPerCustomer.keySet());
		}
		else inputPersistentObjects = new ArrayList<PersistentObject>();

		// A failure while setting up the logs is only printed, and the run continues.
		try {
			initialLogMessages();
		} catch (IOException e) {
			e.printStackTrace();
		}

		batchesNotInvoiced = new ArrayList();

		// Replaces pdPrices with the bean looked up here.
		pdPrices = Main.getBean(IPricesPDHelper.class);
		
		batches = (ArrayList) inputParams;
	}

	private void initialLogMessages() throws IOException {
		BusinessUnit bu = ((InvoiceParametersForDirectInvoiceEUDTO) invoiceParametersForGlobalUseDTO).getInvoiceBU();
		
		writeProcessLOG(res.getString("Invoice_Business_Unit") + " " + bu.getCode() + " " + bu.getDescription());
		String dialogCode = invoiceParametersForGlobalUseDTO.getDialogcode();

		int debugLevel = getInvoiceSettingAndModulesReader().getDEBUG_LEVEL();
		
		// Opens the missing-price log at the configured debug level, tied to this job's process
		// ID.
		logMissingPrices = initializeInvoiceLogger(null, MISSING_PRICE_FILE_NAME, dialogCode, debugLevel, invoiceLog.getAbsLogProcessJobID());
	}

	@Override
	protected void initializeFixedDataPersistentObjectDependent(PersistentObject obj) throws ServerArchipelException {

		Customer customer = (Customer) obj;

		// doGenerate relies on this assignment to find the current customer's client notes.
		allCDNPerClient = allCDNPerClientPerCustomer.get(customer);
		
		//load Customer Info			
		pdCustomer.loadInfo(customer);
		pdCustomer.loadCustomerInfoForInvoice(customer);
		// Payment terms are only loaded when the debtor has billing info.
		if (customer.getDebtor().getCustomerBillingInfo()!=null) pdPaymentTerms.loadInfo(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms());		
		customer.setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(customer.getID()));
		customer.setInvoiceComment(pdCustomerBillingComment.loadInvoiceComment(customer.getID()));
		customer.setSplitInvoices(0);		
		pdCustomer.lockAndGetUpdateInfo(customer);
		pdCustomer.loadCustomerResidentialSettings(customer);
	}
	
	@Override
	public void doUpdateStatusOfPersistentObject(PersistentObject obj) throws ServerArchipelException {
		
	}

	/**
	 * The annotation's attributes ask for a new transaction that is committed for each customer.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	@Override
	public ArrayList doGenerate(PersistentObject obj) throws ServerArchipelException {
	
		Customer customer = (Customer) obj;
		
		// The start and end dates are both the invoice date, with frequency 0.
		invoiceEntities.setAllCDNPerClient(allCDNPerClientPerCustomer.get(customer));
		invoiceEntities.setInvoiceFrequency(new InvoiceFrequency(0L));
		invoiceEntities.setStartDate(((InvoiceParametersForDirectInvoiceEUDTO) invoiceParametersForGlobalUseDTO).getInvoiceDate());
		invoiceEntities.setEndDate(((InvoiceParametersForDirectInvoiceEUDTO) invoiceParametersForGlobalUseDTO).getInvoiceDate());
		
		// A customer without notes only advances the progress bar.
		if(allCDNPerClient!=null && allCDNPerClient.size()>0){
			
			Set keys = allCDNPerClient.keySet();
			ArrayList clientsPerCustomer = pdClient.getClientsByID(new ArrayList(keys));

			if(!clientsPerCustomer.isEmpty()){
				
				// One parameter object is shared by all of the customer's clients. The per-client
				// fields are reset in the loop, while the list of batches not invoiced builds up
				// across clients and is read once after the loop.
				InvoiceParametersForClientDTO clientParams = setInfoClientParams(customer);
				
				writeProcessLOG(res.getString("msgNoClients") + " (" + customer.getNumber() + "): " + clientsPerCustomer.size());

				for(Iterator itClient = clientsPerCustomer.iterator(); itClient.hasNext();){
					Client client = (Client)itClient.next();

					ArrayList clientDeliveryNotesPerClient = (ArrayList)allCDNPerClient.get(client.getID());

					writeProcessLOG(res.getString("msgInvClient") + ": " + client.getClientNumber() + " "+ client.getName());

					// A new client generator and customer generator are built for each client. The
					// customer generator gets this generator as its parent, the customer, and
					// global parameters that carry only the invoice date.
					ClientInvoiceGenerator clientInvoiceGenerator = Main.getBean(ClientInvoiceGenerator.class);

					client.setCustomer(customer);

					clientParams.setClientDelNoteForSpCharges(null);
					clientParams.setClientDeliveryNotesPerClient(clientDeliveryNotesPerClient);
					clientParams.setClient(client);

					CustomerInvoiceGeneratorDirectForBatches cig = Main.getBean(CustomerInvoiceGeneratorDirectForBatches.class);
					cig.setParentAbstractInvoiceGenerator(this);
					InvoiceParametersForCustomerDTO custParams = new InvoiceParametersForCustomerDTO();
					custParams.setCustomer(customer);
					cig.setParameters(custParams);

					InvoiceParametersForPeriodicalInvoiceDTO globalParam = new InvoiceParametersForPeriodicalInvoiceDTO();
					globalParam.setInvoiceDate(invoiceParametersForGlobalUseDTO.getInvoiceDate());
					cig.setGlobalParam(globalParam);
					
					// Inventory categories are loaded only when either module is active, and they
					// are reloaded for each client.
					if(cig.hasModule("CAPPEDCLIENTINVOICES") || cig.hasModule("CLIENTCEILINGAMOUNT")){
						invoiceEntities.setAllInventoryCategory(pdInventoryCategoryProduct.getAllInventoryCategoryUseForInvoicingPerCustomer(customer.getID(), customer.getCountry().getID()));
					}
					
					clientInvoiceGenerator.setCustomerInvoiceGenerator(cig);
					
					InvoiceHeader clientInvoiceHeader = clientInvoiceGenerator.processClient(client, invoiceEntities, clientParams);
					// A null header means no invoice was made for that client, so nothing is
					// added.
					if(clientInvoiceHeader != null){
						createdInvoiceHeaders.add(clientInvoiceHeader);
					}
				}
				
				if(clientParams.getBatchesNotInvoiced()!=null){
					batchesNotInvoiced.addAll(clientParams.getBatchesNotInvoiced());
				}
				
			} 	
		}

		incrementProgressBar();
		// Always returns null; the headers are read through getInvoices.
		return null;
	}

	private InvoiceParametersForClientDTO setInfoClientParams(Customer customer) throws ServerArchipelException {
		
		InvoiceParametersForClientDTO clientParams = new InvoiceParametersForClientDTO();
		clientParams.setInvoiceType(1);
		clientParams.setInvoiceDate(((InvoiceParametersForDirectInvoiceEUDTO) invoiceParametersForGlobalUseDTO).getInvoiceDate());
		// The same lookup is made twice, with true for the price lists and false for the discount
		// lists.
		clientParams.setwPriceLists(pdPrices.getAllActivePriceLists(customer, 1, clientParams.getInvoiceDate(), true));
		clientParams.setwDiscountLists(pdPrices.getAllActivePriceLists(customer, 1, clientParams.getInvoiceDate(), false));
		clientParams.setPlpcLines(pdProductListPerCustomer.getPLPCToInvoice(customer, clientParams.getInvoiceDate(), invoiceEntities.getPlantLanguage().getID()));
		clientParams.setWcpcLines(pdWeighingCategoryPerCustomer.getWCPCToInvoice(customer, clientParams.getInvoiceDate()));
		
		// The period is a single day: the invoice date.
		clientParams.setStartDate(clientParams.getInvoiceDate());
		clientParams.setEndDate(clientParams.getInvoiceDate());
		
		clientParams.setInvoiceBU(((InvoiceParametersForDirectInvoiceEUDTO) invoiceParametersForGlobalUseDTO).getInvoiceBU());
		return clientParams;
	}

	public ArrayList getInvoices(){
		return createdInvoiceHeaders;
	}
	
	@Override
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void endOperations(List<PersistentObject> inputParams)  throws ServerArchipelException{
		// With no input batches, neither the removal step nor the timestamp update runs.
		if (inputParams.isEmpty()) return;
		
		if (batchesNotInvoiced != null && !batchesNotInvoiced.isEmpty()) {
			for (int i=0;i<batchesNotInvoiced.size();i++) {
				Batch batchToBeRemoved = (Batch) batchesNotInvoiced.get(i);
				
				// Only batches still in the list are logged and removed. For batches b1, b2, b3
				// with b2 reported, b2 is logged as not invoiced and only b1 and b3 are stamped.
				// indexOf finds the stored instance so its batch number can be logged.
				if (batches.contains(batchToBeRemoved)) {
					writeProcessLOG(res.getString("Batch") + " " + ((Batch) batches.get(batches.indexOf(batchesNotInvoiced.get(i)))).getBatchNumber() + " " + res.getString("cannot_be_invoiced"));
					batches.remove(batchesNotInvoiced.get(i));
				}
			}
		}
		
		// When no customer had delivery notes, no batch gets the timestamp.
		if (batches!=null && !batches.isEmpty() && !inputPersistentObjects.isEmpty()) pdBatch.updateDirectInvoiceTimestamp(batches);
	}
		
}
