/*
 * Builds one invoice for a single client of a customer, working under a customer-level generator
 * (custInvGen) that must be set through setCustomerInvoiceGenerator before processClient runs.
 * processClient stores the invoice entities and parameters and loads the client's billing data
 * into the client DTO. That includes the uninvoiced delivery notes, lines, label print lines and
 * special charges. It then creates the header, runs the line generators in a fixed order and
 * saves. A run counts as direct from batch when the DTO already carries delivery notes per client,
 * and that flag picks the queries, the frequency, the status and whether the invoice is finalized
 * at once.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForClientDTO;
import obvatia.bl.invgen.line.InvoiceLineCappedExcessAmounts;
import obvatia.bl.invgen.line.InvoiceLineMinimum;
import obvatia.bl.invgen.line.InvoiceLineResidentialLabels;
import obvatia.bl.invgen.line.InvoiceLineResidentialRent;
import obvatia.bl.invgen.line.InvoiceLineResidentialWash;
import obvatia.bl.invgen.line.InvoiceLineSoilClean_Weighing;
import obvatia.bl.invgen.line.InvoiceLineSpecialCharge;
import obvatia.bl.invgen.line.InvoiceLineTaxes;
import obvatia.bl.invgen.line.sales.InvoiceLineSales;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.IPDPrintQueueResidentialItem;
import obvatia.dal.customer.IPDPaymentTerms;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.pwb.IPDClientBillingInfo;
import obvatia.dal.pwb.IPDClientContactPerson;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.pwb.IPDClientDeliveryNoteLine;
import obvatia.dal.pwb.IPDClientDeliveryNoteSpecCharge;
import obvatia.dal.pwb.IPDClientInvoiceCategory;
import obvatia.dal.pwb.IPDClientInvoiceCategoryCharge;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SessionCache;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each bean request a new instance, which matters because the fields hold
 * per-client state such as the header, the DTO and the temporary ID counter.
 */
@Service
@Scope(value="prototype")
public class ClientInvoiceGenerator {

	protected Session session;	
	protected ABSResourceBundle res;
	protected IPDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	protected IPDClientDeliveryNote pdClientDeliveryNote;
	protected IPDClientContactPerson pdClientContactPerson;
	protected IPDClientInvoiceCategory pdClientInvoiceCategory;
	protected IPDClientBillingInfo pdClientBillingInfo;
	protected IPDPaymentTerms pdPaymentTerms;
	protected InvoiceHeader invoiceHeader;	
	protected InvoiceEntities invoiceEntities;
	/**
	 * Counter handed out by incrementCrtTemporarDummyID; it is reset to 1 for every client in
	 * loadInitialInfo.
	 */
	private long crtTemporarDummyID;	
	/**
	 * Cleared in loadInitialInfo, then set by fillCDNForLabels to the first delivery note header
	 * dropped from the weighing list; passed to fillClientInvoiceHeaderInfo when saving.
	 */
	protected ClientDeliveryNote latestClientDeliveryNote;
	protected Customer customer;
	protected InvoiceParametersForClientDTO clientDTO;		
	protected IPDClient pdClient;
	private IPDClientDeliveryNoteSpecCharge pdClientDeliveryNoteSpecCharge;
	private IPDClientInvoiceCategoryCharge pdClientInvoiceCategoryCharge;
	private IPDPrintQueueResidentialItem pdPrintQueueResidential;
	/**
	 * Must be set before processClient, since collect, fillCDNForLabels and saving all dereference
	 * it without a null check.
	 */
	AbstractCustomerInvoiceGenerator custInvGen;
	/**
	 * Set by processClient from whether the DTO carries delivery notes per client; read by nearly
	 * every step afterwards.
	 */
	boolean isInvoiceDirectFromBatch; 	
	
	/**
	 * The session current at construction is kept, and its language code selects the locale of the
	 * bundle used for log messages.
	 */
	public ClientInvoiceGenerator(){
		super();
		this.session = AppServer.getCurrentSession();
		this.res = ABSResourceBundle.getBundle("InvoiceGenerator_Res", ABSUtil.getLocale(session.getCurrentLanguage().getCode()));
		this.crtTemporarDummyID = 1;
	}

	/**
	 * Returns null without saving when the header has no lines, when creation returns null, or
	 * when direct finalization fails. In each of these cases no processed entity is marked
	 * invoiced. On success it marks the processed entities, logs the client and amount, and adds
	 * one invoice and its pre-billed amount to the parent generator's totals.
	 */
	protected InvoiceHeader saveInvoiceHeaderAndLines() throws ServerArchipelException{		
		InvoiceHeaderCreator invoiceHeaderCreator = Main.getBean(InvoiceHeaderCreator.class);
		if (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().isEmpty())
		{
			custInvGen.write_processLOG(res.getString("msgClient")+" "+clientDTO.getClient().getClientNumber()+", " + res.getString("no_invoice_created")+", "+res.getString("nothing_found_to"));			
			return null;
		}
		invoiceHeaderCreator.fillClientInvoiceHeaderInfo(invoiceHeader, latestClientDeliveryNote, clientDTO.getClient(), customer, clientDTO.getClientContactPerson());	
		// In direct mode the status keyed "2" replaces the one processClient set for periodical
		// runs, before the header is created.
		if(isInvoiceDirectFromBatch)
			invoiceHeader.setStatus(invoiceEntities.getStatusInvoice().get("2"));
		
		invoiceHeader = invoiceHeaderCreator.createInvoiceHeaderAndLinesEU(invoiceHeader, invoiceEntities, custInvGen, null);
		
		if(invoiceHeader == null)
			return null;
		if (isInvoiceDirectFromBatch){
			try{
				FinalizeDirectInvoiceEU  finalizeDirectInvoiceEU = Main.getBean(FinalizeDirectInvoiceEU.class);				
				finalizeDirectInvoiceEU.finalize(custInvGen, invoiceHeader, invoiceEntities,true);
			}catch(ServerArchipelException ex){
				setBatchesNotInvoices();
				return null;
			}
		}
		// Runs only after the header is created and, in direct mode, finalized, so delivery notes,
		// lines, labels and charges are flagged only for an invoice that exists.
		updateProcessedInvoiceEntities(invoiceHeader, invoiceEntities.getProcessedInvoiceEntities());
		custInvGen.write_processLOG(res.getString("msgInvCreatedClient")+" " + invoiceHeader.getInvoiceHeaderClient().getClient().getClientNumber() + ", " + res.getString("invoice_amount")+" "+invoiceHeader.getPreBilledAmount()+".");
		custInvGen.write_processLOG("\r\n");
		custInvGen.write_processLOG("\r\n");
		custInvGen.getParentInvoiceGenerator().incrementNoOfInvoicesGenerated();
		custInvGen.getParentInvoiceGenerator().incrementGeneratedAmount(invoiceHeader.getPreBilledAmount());
		return invoiceHeader;
	}		
	
	/**
	 * Merges the batch of each of this client's delivery notes into the DTO's not-invoiced list,
	 * creating the list when it is null and skipping batches already present. Example: notes with
	 * batches A, A, B and an existing list [B] give [B, A].
	 */
	private void setBatchesNotInvoices() throws ServerArchipelException {
		ArrayList batchesNotInvoiced = clientDTO.
				getBatchesNotInvoiced();
		if(batchesNotInvoiced == null)
			batchesNotInvoiced = new ArrayList();
		for(int i = 0; i < clientDTO.getClientDeliveryNotesPerClient().size(); i++){
			ClientDeliveryNote cdn = (ClientDeliveryNote)clientDTO.
					getClientDeliveryNotesPerClient().get(i);
			if(!batchesNotInvoiced.contains(cdn.getBatch()))
				batchesNotInvoiced.add(cdn.getBatch());
		}
		clientDTO.setBatchesNotInvoiced(batchesNotInvoiced);
	}

	/**
	 * Line generators run in a fixed order: rent (periodical runs only), soil/weighing, wash,
	 * sales, labels and special charges. Taxes are then attached to the lines so far, followed by
	 * the capped-excess credit line and the minimum line. TAX lines come last, from the same taxes
	 * bean. Lines added after attachTaxesToInvoiceLinesEU are therefore not passed through it.
	 */
	protected void doGenerateInvoiceLines() throws ServerArchipelException {
		if (!isInvoiceDirectFromBatch){
			InvoiceLineResidentialRent residentialRentLine = 
				Main.getBean(InvoiceLineResidentialRent.class);
			residentialRentLine.doGeneratePeriodicalLines(this, invoiceHeader);
		}
		
		InvoiceLineSoilClean_Weighing soilCleanWeighingLine = 
			Main.getBean(InvoiceLineSoilClean_Weighing.class);		
		soilCleanWeighingLine.doGenerateResidentialLines(custInvGen, this, invoiceHeader, invoiceEntities);
				
		InvoiceLineResidentialWash residentialWashLine = 
			Main.getBean(InvoiceLineResidentialWash.class);
		residentialWashLine.doGenerateDirectLines(this, invoiceHeader, invoiceEntities);
		
		InvoiceLineSales salesLine = Main.getBean(InvoiceLineSales.class);					
		salesLine.doGenerateResidentialLines(custInvGen, this, invoiceHeader, invoiceEntities);
		
		InvoiceLineResidentialLabels residentialLabelsLine = 
			Main.getBean(InvoiceLineResidentialLabels.class);	
		residentialLabelsLine.doGenerateDirectLines(custInvGen,this,invoiceHeader);				
		
		InvoiceLineSpecialCharge specialChargeLine = 
			Main.getBean(InvoiceLineSpecialCharge.class);		
		specialChargeLine.doGenerateResidentialClientInvoiceLines(custInvGen,this,invoiceHeader, invoiceEntities);
				
		InvoiceLineTaxes taxesLine = Main.getBean(InvoiceLineTaxes.class);							
		taxesLine.attachTaxesToInvoiceLinesEU(custInvGen, invoiceHeader, invoiceEntities);
		
		InvoiceLineCappedExcessAmounts cappedExcessLine = 
			Main.getBean(InvoiceLineCappedExcessAmounts.class);		
		cappedExcessLine.createCreditLine(invoiceHeader);				
		
		InvoiceLineMinimum minimumLine = 
			Main.getBean(InvoiceLineMinimum.class);		
		minimumLine.doGenerateResidentialLine(custInvGen,invoiceHeader, null, invoiceEntities);

		taxesLine.createTAXInvoiceLinesForClientInvoice(custInvGen, invoiceHeader);		
	}
	

	/**
	 * Copies the period dates from the invoice entities into the parameters before the header is
	 * built, so the creator sees the run's period. It stores the result in the field and sets
	 * document type 3.
	 */
	protected InvoiceHeader createInvoiceHeader(AbstractCustomerInvoiceGenerator<?> custInvGen, InvoiceParametersForClientDTO parameters, Customer customer, 
			InvoiceHeaderCreator invoiceHeaderCreator, InvoiceFrequency invoiceFrequency) throws ServerArchipelException {				
		parameters.setStartDate(invoiceEntities.getStartDate());
		parameters.setEndDate(invoiceEntities.getEndDate());
		this.invoiceHeader = invoiceHeaderCreator.createClientInvoiceHeader(custInvGen, customer, parameters, invoiceFrequency);
		this.invoiceHeader.setDocumentType(3);
		return this.invoiceHeader;		
	}
	/**
	 * Queries the data layer for one kind of uninvoiced item for the current client. In direct
	 * mode, delivery notes and lines come from the DTO's notes per client instead of a date range.
	 * When either capped module is present, the capped variants are used.
	 */
	public List<?> collect(ClientCollection collection) throws ServerArchipelException {		
		Client client = clientDTO.getClient();
		Date startDate = custInvGen.getInvoiceEntities().getStartDate();
		Date endDate = custInvGen.getInvoiceEntities().getEndDate();
		boolean checkInvoicedBU = custInvGen.getSettingOrModule().isCheckInvoicedBU();
		int  clientInvoicedBasedOn = custInvGen.getSettingOrModule().getIntSystemSetting("CLIENTINVOICEDBASEDON");
		// When the BU check is off, -1 is passed, and getInvoiceBU is never called.
		long invoiceBuId = checkInvoicedBU ? clientDTO.getInvoiceBU().getID() : -1;
		boolean customerIsCappedClientInvoice =  
			custInvGen.hasModule("CAPPEDCLIENTINVOICES") || 
			custInvGen.hasModule("CLIENTCEILINGAMOUNT");
		// Without a global parameter object, forecast generation is treated as off.
		boolean tgForecastGen = custInvGen.getGlobalParam() != null ? 
				((InvoiceParametersForPeriodicalInvoiceDTO)custInvGen.getGlobalParam()).isTgForecastGen() : false; 

		switch(collection){			
		case CLIENTDELIVERYNOTES:			
			if(isInvoiceDirectFromBatch){				
				return pdClientDeliveryNote.getNotInvoicedClientDelNotesDirect(clientDTO.getClientDeliveryNotesPerClient(), tgForecastGen);
			}else if (customerIsCappedClientInvoice){
				return pdClientDeliveryNote.getNotInvoicedClientDelNotesForCappedClient(invoiceBuId, customer.getID(), client.getID(), startDate, endDate, tgForecastGen, false);
			}else{
				return pdClientDeliveryNote.getNotInvoicedClientDelNotes(invoiceBuId, customer.getID(), client.getID(), startDate, endDate, 1, tgForecastGen);
			}						
		case CLIENTDELIVERYNOTELINES:
			if(isInvoiceDirectFromBatch){
				return pdClientDeliveryNoteLine.getNotInvoicedLinesDirect(clientDTO.getClientDeliveryNotesPerClient(), tgForecastGen);
			}else if (customerIsCappedClientInvoice){
				return pdClientDeliveryNoteLine.getNotInvoicedLinesForCappedClient(invoiceBuId , customer.getID(), client.getID(), startDate, endDate,  tgForecastGen, clientInvoicedBasedOn);
			}else{
				return pdClientDeliveryNoteLine.getNotInvoicedLines(invoiceBuId , customer.getID(), client.getID(), startDate, endDate,  tgForecastGen, clientInvoicedBasedOn);
			}
		case PRINTQUEUERESIDENTIAL: 
			return pdPrintQueueResidential.getLinesToInvoice(checkInvoicedBU ? clientDTO.getInvoiceBU() : null, clientDTO.getClientDelNoteForLabels(), false);
		case CLIENTDELIVERYNOTESPECIALCHARGE:
			return pdClientDeliveryNoteSpecCharge.getLinesToInvoice(checkInvoicedBU ? clientDTO.getInvoiceBU() : null, 
					clientDTO.getClientDelNoteForSpCharges(), false, 1);
		// Charges per invoice category depend only on the client's invoice category, not on BU or
		// dates, and require billing info to be loaded.
		case SPECIALCHARGEPERINVCATEGORY:			
			return pdClientInvoiceCategoryCharge.getLinesToInvoice(clientDTO.getClient().getBillingInfo().getInvoiceCategory().getID());
		// Any enum value without a case here fails at once rather than returning an empty list.
		default:
			throw new IllegalArgumentException("Collection " + collection + " not implemented!!! Check " + this.getClass().getName() + ".collect method");
		}		
	}

	/**
	 * Returns the saved header, or null when nothing was saved. The finally block clears the
	 * published generator even if a step throws, so a failed client does not leave it in the
	 * session cache.
	 */
	public InvoiceHeader processClient(Client client, InvoiceEntities invoiceEntities, InvoiceParametersForClientDTO parameters) throws ServerArchipelException {		
		try {
			this.invoiceEntities = invoiceEntities;
			clientDTO = parameters;		
			custInvGen.setInvoiceEntities(invoiceEntities);
			// Any non-null list, even an empty one, makes the run direct from batch.
			isInvoiceDirectFromBatch = clientDTO.getClientDeliveryNotesPerClient() != null ? true : false;
			clientDTO.setClient(client);			
			loadInitialInfo(client);
			// Publishes custInvGen in the session cache for the duration of this client's
			// generation.
			SessionCache.setSessionVariable(AbstractCustomerInvoiceGenerator.class, "CustomerInvoiceGenerator", custInvGen);
			InvoiceHeaderCreator invoiceHeaderCreator = Main.getBean(InvoiceHeaderCreator.class);	
			// Direct runs take their frequency from the invoice entities; periodical runs take it
			// from the global parameters, which are cast to the periodical DTO.
			invoiceHeader = createInvoiceHeader(custInvGen, parameters, customer, invoiceHeaderCreator,
					isInvoiceDirectFromBatch ? invoiceEntities.getDirectInvoiceFrequency() : 
						((InvoiceParametersForPeriodicalInvoiceDTO)custInvGen.getGlobalParam()).getInvoiceFrequency());
			if(!isInvoiceDirectFromBatch)
				invoiceHeader.setStatus(invoiceEntities.getStatusInvoice().get("1"));
			doGenerateInvoiceLines();
			invoiceHeader = saveInvoiceHeaderAndLines();
		}finally{
			SessionCache.setSessionVariable(AbstractCustomerInvoiceGenerator.class, "CustomerInvoiceGenerator", null);
		}
		
		return invoiceHeader;
	}
	
	/**
	 * Resets per-client state, loads billing info, invoice category and payment terms, and builds
	 * the contact person's e-mail. It then fills the DTO collections that fillCDNForLabels works
	 * on. Billing info is replaced by a new object before loading, and the invoice category is
	 * loaded before the null checks that guard only payment terms.
	 */
	private void loadInitialInfo(Client client) throws ServerArchipelException {
		crtTemporarDummyID = 1;		
		latestClientDeliveryNote = null;
		customer = client.getCustomer();		
		ClientContactPerson clientContactPerson =  
			pdClientContactPerson.getContactPersonForType(client.getID(), -1);		
		
		client.setBillingInfo(new ClientBillingInfo(client.getID()));
		pdClientBillingInfo.loadInfo(client.getBillingInfo());
		pdClientInvoiceCategory.loadInfo(client.getBillingInfo().getInvoiceCategory());

		if (client.getBillingInfo() != null && 
				client.getBillingInfo().getInvoiceCategory() != null && 
				client.getBillingInfo().getInvoiceCategory().getPaymentTerms() != null){
			pdPaymentTerms.loadInfo(client.getBillingInfo().getInvoiceCategory().getPaymentTerms());
		}		
		
		if(clientContactPerson != null){
			// Combines addresses by send-by flags. With both flags at 1, a client address a@x and
			// a contact address c@y become "a@x;c@y". With only the contact flag, the contact's
			// address alone is used. With neither flag, the contact's e-mail is set to null.
			String eMail = null;
		    //Get buyer email address
		    if(client.getBillingInfo().getSendInvoiceBy() == 1)
		    	eMail = client.getEmail();
		     //ako send to contact person
		     if(clientContactPerson.getSendInvoiceBy() == 1)
		        eMail = (eMail != null && !eMail.isEmpty() ? (eMail + ";"+ clientContactPerson.getEmail()) : clientContactPerson.getEmail());
		      clientContactPerson.setEmail(eMail);
		}
		clientDTO.setClientContactPerson(clientContactPerson);
		// Lines and headers are collected and the label and special-charge lists are reset before
		// fillCDNForLabels, which reads and extends all four.
		clientDTO.setCdnLines((ArrayList)collect(ClientCollection.CLIENTDELIVERYNOTELINES));
		clientDTO.setCdnHeaders((ArrayList)collect(ClientCollection.CLIENTDELIVERYNOTES));
		clientDTO.setClientDelNoteForLabels(new ArrayList());
		clientDTO.setClientDelNoteForSpCharges(new ArrayList());
//rezitideno zemanje clientCategoryID od partner
		if (client instanceof ClientResident){
			ClientResident cr = (ClientResident)client;
			if (cr.getClientCategory() != null)
				this.getInvoiceParametersForClientDTO().setClientCategoryID(cr.getClientCategory().getID());
		}
		fillCDNForLabels();
	}

	/**
	 * Post-increment: after a reset, the first call returns 1, the next 2, and so on.
	 */
	public long incrementCrtTemporarDummyID(){
		return crtTemporarDummyID++;
	}

	public ClientDeliveryNote getLatestClientDeliveryNote() {
		return latestClientDeliveryNote;
	}

	public void setLatestClientDeliveryNote(
			ClientDeliveryNote latestClientDeliveryNote) {
		this.latestClientDeliveryNote = latestClientDeliveryNote;
	}

	public Customer getCustomer() {
		return customer;
	}

	public InvoiceParametersForClientDTO getInvoiceParametersForClientDTO(){
		return clientDTO;
	}
	
	
	/**
	 * Each processed collection is flagged invoiced only when it is non-null, so kinds that
	 * produced no lines are left untouched.
	 */
	protected void updateProcessedInvoiceEntities(InvoiceHeader invoiceHeader, ProcessedCustomerCollections processedInvoiceEntities) throws ServerArchipelException {

		if(processedInvoiceEntities.getProcessedCDN() != null)
			pdClientDeliveryNote.setNotesToInvoiced(processedInvoiceEntities.getProcessedCDN());

		if(processedInvoiceEntities.getProcessedCDNLines() != null)
			pdClientDeliveryNoteLine.setLinesToInvoiced(processedInvoiceEntities.getProcessedCDNLines());

		if(processedInvoiceEntities.getProcessedLabelResidential() != null)
			pdPrintQueueResidential.setLinesToInvoiced(processedInvoiceEntities.getProcessedLabelResidential());
		
		if(processedInvoiceEntities.getProcessedCDNSPCharges() != null)
			pdClientDeliveryNoteSpecCharge.setLinesToInvoiced(processedInvoiceEntities.getProcessedCDNSPCharges());
	}

	/**
	 * Must be called before processClient, because processing begins by handing the invoice
	 * entities to this generator.
	 */
	public void setCustomerInvoiceGenerator(AbstractCustomerInvoiceGenerator cig){
		custInvGen = cig;
	}
	
	// invoice line types: 27 residential labels, 16 special charges, 3 weighing
	private void fillCDNForLabels() throws ServerArchipelException{
		// Both flags mean enabled only when equal to 1; the invoice category must already be
		// loaded, since it is dereferenced without a check.
		boolean isInvoicingLabels = (clientDTO.getClient().getBillingInfo().getInvoiceCategory().getInvoiceLabels() ==1); 
		boolean isInvoicingWeight = (clientDTO.getClient().getBillingInfo().getInvoiceCategory().getInvoiceWeight() ==1); 
		// In capped mode, the label note list is replaced by a query result before the line loop
		// adds further notes.
		if (custInvGen.hasModule("CAPPEDCLIENTINVOICES") || 
				custInvGen.hasModule("CLIENTCEILINGAMOUNT")){
			long invoiceBuId = custInvGen.getSettingOrModule().isCheckInvoicedBU() ? clientDTO.getInvoiceBU().getID() : -1;
			Date startDate = custInvGen.getInvoiceEntities().getStartDate();
			Date endDate = custInvGen.getInvoiceEntities().getEndDate();
			clientDTO.setClientDelNoteForLabels(pdClientDeliveryNote.
					getNotInvoicedClientDelNotesForCappedClient(invoiceBuId,
							customer.getID(), clientDTO.getClient().getID(), startDate,
							endDate, false, true));				
		}
		 
		// Each line's note gets the client set first, so the following billing-info lookups
		// resolve to this client's loaded data. A note joins the label list only when labels are
		// invoiced, and the special-charge list when invoice-to is non-zero; duplicates are
		// skipped in both.
		if((clientDTO.getCdnLines() != null) &&
		   (custInvGen.isInvoiceLineTypeDefined(27) || 
		   custInvGen.isInvoiceLineTypeDefined(16))){
			Iterator it = clientDTO.getCdnLines().iterator();
			while(it.hasNext()){
				ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine)it.next();
				cdnl.getClientDeliveryNote().setClient(clientDTO.getClient());			 

				if( !clientDTO.getClientDelNoteForLabels().contains(cdnl.getClientDeliveryNote())
					 && isInvoicingLabels)//ako treba da faktturira labeli
						clientDTO.getClientDelNoteForLabels().add(cdnl.getClientDeliveryNote());
				if(cdnl.getClientDeliveryNote().getClient().getBillingInfo().getInvoiceCategory().getInvoiceTo() != 0 && 
						   !clientDTO.getClientDelNoteForSpCharges().contains(cdnl.getClientDeliveryNote())){ 
					//dobavi specijalni tro6oci ako postojat
					clientDTO.getClientDelNoteForSpCharges().add(cdnl.getClientDeliveryNote());
				}
			}
			// In periodical runs, the customer-level line collection is also scanned, taking only
			// notes whose client equals this client.
			if (!isInvoiceDirectFromBatch){//znaci treba da gi zemam od custInvGen
				ArrayList cdnLinesForCustomer = custInvGen.getInitialCollection(CustomerCollection.CLIENTDELIVERYNOTELINES);
				it = cdnLinesForCustomer.iterator();
				while(it.hasNext()){					
					ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine)it.next();
					if (cdnl.getClientDeliveryNote().getClient().getBillingInfo().getInvoiceCategory().getInvoiceTo() != 0 && 
							clientDTO.getClient().equals(cdnl.getClientDeliveryNote().getClient()) && 
							   !clientDTO.getClientDelNoteForSpCharges().contains(cdnl.getClientDeliveryNote())){ 
						//dobavi specijalni tro6oci ako postojat
						clientDTO.getClientDelNoteForSpCharges().add(cdnl.getClientDeliveryNote());
					}
				}
			}
		}
		
		if(clientDTO.getCdnHeaders() != null){
			Iterator it = clientDTO.getCdnHeaders().iterator();
			while(it.hasNext()){
				ClientDeliveryNote cdn = (ClientDeliveryNote)it.next();
				cdn.setClient(clientDTO.getClient());
				// Headers without a weighing category, without line type 3, or whose category does
				// not invoice weight are removed from cdnHeaders. The first removed header becomes
				// the latest note. Example: H1 without weighing and H2 with weighing (weight on)
				// leave [H2], with H1 as latest.
				if(cdn.getWeighingCategory() == null || !custInvGen.isInvoiceLineTypeDefined(3)
						|| !isInvoicingWeight){
					// headers without weighing to invoice are dropped; the first one is kept as latest note
					it.remove();
					if (latestClientDeliveryNote == null)
						latestClientDeliveryNote = cdn;
				}
				// Runs for removed headers too, so a header dropped from weighing can still be
				// invoiced for labels.
				if (custInvGen.isInvoiceLineTypeDefined(27)){
					if( !clientDTO.getClientDelNoteForLabels().contains(cdn) && isInvoicingLabels)
						clientDTO.getClientDelNoteForLabels().add(cdn);
				}				
			}
		}
		// Label print lines and special charges are collected only after the note lists are
		// complete; charges per note require delivery note lines, while charges per category do
		// not.
		if(custInvGen.isInvoiceLineTypeDefined(27))
			clientDTO.setPrintResidentialLabelLines((ArrayList)collect(ClientCollection.PRINTQUEUERESIDENTIAL));
		if(custInvGen.isInvoiceLineTypeDefined(16)){
			if(clientDTO.getCdnLines() != null)
				clientDTO.setClientDelNoteSpCharges((ArrayList)collect(ClientCollection.CLIENTDELIVERYNOTESPECIALCHARGE));
			clientDTO.setSpChargesPerInvCategory((ArrayList)collect(ClientCollection.SPECIALCHARGEPERINVCATEGORY));
		}		
	}
}
