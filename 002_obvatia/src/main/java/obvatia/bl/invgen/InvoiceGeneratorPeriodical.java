/*
 * Runs periodical invoicing customer by customer, delegating customer-level work to
 * CustomerInvoiceGeneratorPeriodical and client-level work to ClientInvoiceGenerator.
 * initializeGeneralData must run first: it is the only place globalParam is set, and it writes the
 * run header and loads the customers to process into inputPersistentObjects. initializeFixedData
 * then opens the result log files, unless the run comes from the invoice job, in which case
 * setLogFilesForInvoiceJob supplies them. doGenerate handles one customer, either as a simulation
 * or in its own committing transaction, and endOperations writes the summary from the counters
 * gathered along the way. The shared invoiceEntities object is reset for each customer and carries
 * the data between the customer and client steps.
 */
package obvatia.bl.invgen;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.ActivityPerInvoice;
import obvatia.bl.customer.Customer;
import obvatia.bl.invgen.cust.ClientInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorPeriodical;
import obvatia.bl.product.Activity;
import obvatia.bl.pwb.Client;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDActivityPerInvoice;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.pwb.IPDInventoryCategoryProduct;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/***************************************************************************/
/**
 * Business implementation for Periodical invoice generator
 */
@Service
@Scope("prototype")
public class InvoiceGeneratorPeriodical extends AbstractInvoiceGenerator<Customer> {

	
	/**
	 * Fetched as a bean in initializeFixedData; it supplies the active price and discount lists
	 * that each client step uses.
	 */
	protected IPricesPDHelper pdPrices;
	
	//pd objects
	protected IPDInventoryCategoryProduct pdInventoryCategoryProduct;
	/**
	 * Used only to record the activities that are closed for the period after a customer's
	 * invoices are built.
	 */
	protected IPDActivityPerInvoice pdActivityPerInvoice;

	
	/**
	 * Holds the global parameters cast to the periodical type; it stays null until
	 * initializeGeneralData runs.
	 */
	private InvoiceParametersForPeriodicalInvoiceDTO globalParam;
	/**
	 * Separates the fields of each log line, for example "1001;Name;lastInvoiceDate;message" for a
	 * customer that was not invoiced.
	 */
	protected static final String LOG_SEPARATOR = ";";
	
	/***************************************************************************/
	public InvoiceGeneratorPeriodical() {}
	
	/***************************************************************************/
	@Override
	protected List<?> collect(Customer po, GlobalCollection name,
			InvoiceParametersForGlobalUseDTO param)
					throws ServerArchipelException {
		return null;
	}
	
	@Override
	protected void lockSequences() throws ServerArchipelException {
	}
	
	@Override
	protected boolean validateParameters(Customer obj)
			throws ServerArchipelException {
		// Every customer is accepted here; this generator does no per-customer parameter check.
		return true;
	}
	
	/***************************************************************************/
	@Override
	protected void initializeFixedData(List<Customer> customerList,
			InvoiceParametersForGlobalUseDTO param)
					throws ServerArchipelException {
		
		// The dialog code and debug level are passed to every logger created below.
		String dialogCode = invoiceParametersForGlobalUseDTO.getDialogcode();
		int debugLevel = getInvoiceSettingAndModulesReader().getDEBUG_LEVEL();
		
		pdPrices = Main.getBean(IPricesPDHelper.class);
		
		// Only the missing-price and not-processed-notes file names get the "ForRevenue" suffix,
		// so revenue runs write those two files apart from normal runs.
		String suffix = ((InvoiceParametersForPeriodicalInvoiceDTO)param).isGenerateRevenueInvoices() ? "ForRevenue" : "";
		
		// For invoice-job runs the loggers come from setLogFilesForInvoiceJob, so none are created
		// here.
		if (!globalParam.isRunFromInvoiceJob()) {
			
			logMissingPrices =
					initializeInvoiceLogger(param.getCallbackobject(),
							MISSING_PRICE_FILE_NAME + suffix,
							dialogCode, debugLevel,
							invoiceLog.getAbsLogProcessJobID());
			
			logNotProcessedNotes =
					initializeInvoiceLogger(param.getCallbackobject(),
							NOT_PROCESSED_FILE_NAME + suffix,
							dialogCode, debugLevel,
							invoiceLog.getAbsLogProcessJobID());
			
			logNotInvoicedActivities =
					initializeInvoiceLogger(param.getCallbackobject(),
							NOT_INVOICED_ACTIVITTIES_FILE_NAME,
							dialogCode, debugLevel,
							invoiceLog.getAbsLogProcessJobID());
			
			// The not-closed-batches logger is created only with the PWB basis module;
			// endOperations checks it for null before using it.
			if (getInvoiceSettingAndModulesReader().isModulePWBBasis()) {
				logNotClosedBatches =
						initializeInvoiceLogger(param.getCallbackobject(),
								NOT_CLOSED_BATCHES_FILE_NAME,
								dialogCode, debugLevel,
								invoiceLog.getAbsLogProcessJobID());
			}
			
			logNotInvoicedCustomers =
					initializeInvoiceLogger(param.getCallbackobject(),
							NOT_INVOICED_CUSTOMERS_FILE_NAME,
							dialogCode, debugLevel,
							invoiceLog.getAbsLogProcessJobID());
			// If any init call throws IOException, the stack trace is printed and the remaining
			// init calls in this block are skipped, but generation still goes on.
			try {
				logMissingPrices.initLogMissingPrices();
				logNotProcessedNotes.initLogNotProcessedNotes();
				logNotInvoicedActivities.initLogNotInvoicedActivities();
				if (getInvoiceSettingAndModulesReader().isModulePWBBasis()) {
					logNotClosedBatches.initLogNotClosedBatches();
				}
				logNotInvoicedCustomers.initLogNotInvoicedCustomers();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		logSystemSettingsAndModules(true);
		
		// The progress bar is sized to the customer count; only the committing path in
		// doGenerateAndCommit advances it.
		setNoOfUnitsBar(customerList.size());
	}
	
	/**
	 * This is the simulation path: it is transactional but, unlike doGenerateAndCommit, has no
	 * doCommit flag or new-transaction propagation.
	 */
	@AbsTransactional
	public void doGenerateOnlySimulate(Customer customer) throws ServerArchipelException {
		generateCustomerInvoice(customer);	
	}
	

	@Override
	public ArrayList doGenerate(Customer customer) throws ServerArchipelException {
		// A simulation job skips the committing path only when the STORETESTINVINVOICEJOB setting
		// is off; with it on, simulated invoices go through doGenerateAndCommit like a real run.
		if (globalParam.isSimulationJob() && 
			!getInvoiceSettingAndModulesReader().getBooleanSystemSetting("STORETESTINVINVOICEJOB")) {
			self(this).doGenerateOnlySimulate(customer);
		} else {
			self(this).doGenerateAndCommit(customer);
		}
		
		// Returns the parent's invoicesGenerated list, which builds up over the calls.
		return this.invoicesGenerated;
	}
	
	
	/**
	 * Generates invoices for the specified customer
	 * @param customer
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true, propagation=AbsPropagation.REQUIRES_NEW)
	public void doGenerateAndCommit(Customer customer) throws ServerArchipelException {
		
		// The annotation declares a new transaction with commit, so each customer's invoices are
		// committed apart from those of the other customers.
		generateCustomerInvoice(customer);
		
		this.incrementProgressBar();
	}
	
	
	private void generateCustomerInvoice(Customer customer) throws ServerArchipelException {
		
		// A fresh customer generator bean is fetched for each customer and pointed back at this
		// parent generator.
		CustomerInvoiceGeneratorPeriodical cig =
				Main.getBean(CustomerInvoiceGeneratorPeriodical.class);
		cig.setParentAbstractInvoiceGenerator(this);
		
		//set global invoice information
		InvoiceParametersForCustomerDTO custParams = new InvoiceParametersForCustomerDTO();
		custParams.setCustomer(customer);
		
		custParams.setCheckFreeOfCharge(true);
		// The invoice address is the customer's own when set, otherwise the debtor's. The two
		// extra names below follow the same test on the customer's address, so address and names
		// always come from the same party.
		custParams.setAddress((customer.getInvoiceAddress() != null) ?
				customer.getInvoiceAddress() : customer.getDebtor().getInvoiceAddress());
		
		custParams.setExtraName1((customer.getInvoiceAddress() != null) ?
				customer.getExtraname1() : customer.getDebtor().getExtraname1());
		custParams.setExtraName2((customer.getInvoiceAddress() != null) ?
				customer.getExtraname2() : customer.getDebtor().getExtraname2());
		
		cig.setGlobalParam(this.invoiceParametersForGlobalUseDTO);
		
		cig.setTheSameCustomer(false);
		
		// The type is 1 when a cut-off date is given and 4 otherwise; type 4 later makes the loop
		// load all activities invoiced by the business unit.
		custParams.setInvoiceType(globalParam.getCutOffDate() != null ? 1 : 4);
		
		
		//start processing customer invoices
		ArrayList custActivities = null;
		// Returns groups of activities that need separate invoices; each ArrayList element drives
		// one pass of the loop below.
		ArrayList customerActivitiesForDifferentInvoice = cig.getCustomerActivitiesForDifferentInvoice(
				custActivities, this.invoiceEntities, globalParam.getFromDateInAdvance(), custParams);
		
		boolean isInvoicedPerActivity = cig.hasModule("INVOICEPERACTIVITY") && customer.isSplitInvoicesPerActivity();
		
		// A per-activity customer on a cut-off run with no activity that includes
		// non-activity-related charges is logged as not invoiced, counted, and skipped before any
		// invoice work starts.
		if (isInvoicedPerActivity && custParams.getInvoiceType() == 1
			&& !pdCustomerActivities.existsCAIncludeNotActivityRelCharges(customer.getID())) {
			
			writeErrorLOG(res.getString("Customer") + " " + customer.getNumber() +
					":" + " " + res.getString("msgNoActivity"));
			
			addToLog(logNotInvoicedCustomers, customer.getNumber()+LOG_SEPARATOR+customer.getName()+
					LOG_SEPARATOR+pdCustomer.getLastInvoiceDate(customer.getID())+LOG_SEPARATOR+
					res.getString("msgNoActivity"), 3);
			incrementNoOfNotInvoicedCustomers();
			return;
		}
		
		Iterator itCustomerActivitiesForDifferentInvoice = null;
		// The iterator is made only for a non-empty list; otherwise the do-while runs exactly once
		// with custActivities null.
		if (customerActivitiesForDifferentInvoice!=null &&  customerActivitiesForDifferentInvoice.size()>0)
			itCustomerActivitiesForDifferentInvoice = customerActivitiesForDifferentInvoice.iterator();
	
		boolean customerChanged = false;
		// Starts at -1 so the first pass counts as a customer change. For example, with customer
		// ID 42, pass one compares -1 with 42 and gives true; later passes compare 42 with 42 and
		// give false.
		long prevCustID = -1;
		
		// invoiceEntities is shared across customers, so the per-customer state is cleared before
		// this customer's passes.
		invoiceEntities.setFirstInvoiceCreated(null);
		this.invoiceEntities.setActivitiesNotInvoiced(new HashSet<Activity>());
		this.invoiceEntities.setPackingNotesAlreadyInvoicedForSC(new ArrayList<>());
		this.invoiceEntities.setDirectInvoiceAllServices(globalParam.isDirectInvoiceAllServices());
		this.invoiceEntities.setClient(null);
		
		//create invoice here
		do {
			
			if (itCustomerActivitiesForDifferentInvoice!=null &&
					(itCustomerActivitiesForDifferentInvoice.hasNext())) {
				Object obj = itCustomerActivitiesForDifferentInvoice.next();
				// An element that is not an ArrayList is ignored, and the previous pass's
				// activities are kept.
				if (obj instanceof ArrayList) {
					custActivities = (ArrayList)obj;
				} 
			}
			
			customerChanged = prevCustID != customer.getID();
			
			// With no activity group on a type-4 run, all activities invoiced by the run's
			// business unit are loaded for the customer.
			if (custActivities == null && custParams.getInvoiceType() == 4)
				custActivities = pdCustomerActivities.getAllActivitiesInvoicedByBU(
						customer.getID(), globalParam.getInvoiceBU().getID(), null, -1, -1);
			
			
			this.invoiceEntities.setCustomerActivities(custActivities);
			custParams.setCustomerChanged(customerChanged);
			
        	// Inventory categories are loaded only when one of the client capping or ceiling
        	// modules is present.
        	if(cig.hasModule("CAPPEDCLIENTINVOICES") ||
        			cig.hasModule("CLIENTCEILINGAMOUNT")) {
        		this.invoiceEntities.setAllInventoryCategory(
        				pdInventoryCategoryProduct.getAllInventoryCategoryUseForInvoicingPerCustomer(
        						customer.getID(), customer.getCountry().getID()));
        	}
        	
        	//clean data from previous processing
            cig.resetDataToProcess();
            
			//start processing customer level invoice
			if(this.globalParam.isPwbCustomers()) {
				cig.doGenerate(customer, this.invoiceEntities, custParams);
			} else {
				// Without customer-level invoicing, the customer is flagged so that the client
				// step below still runs.
				this.invoiceEntities.setInvoiceCustomer(true);
			}
			
			// Client invoices are built only for PWB client runs and only when the customer-level
			// step left the invoice-customer flag set.
			if (this.globalParam.isPwbClients() && this.invoiceEntities.isInvoiceCustomer()) {
				
				pdCustomer.loadCustomerResidentialSettings(customer);
				
				cig.setParameters(custParams);
				// The run's from and to dates are used only where the customer step has not
				// already set start and end dates.
				if (this.invoiceEntities.getStartDate() == null)
					this.invoiceEntities.setStartDate(globalParam.getFromDate());
				if (this.invoiceEntities.getEndDate() == null)
					this.invoiceEntities.setEndDate(globalParam.getToDate());
				cig.setInvoiceEntities(this.invoiceEntities);
				
				// A null or empty client collection skips client invoicing for this pass.
				ArrayList<Client> clientsPerCustomer = (ArrayList<Client>)cig.getInitialCollection(CustomerCollection.CLIENTS);
				if (clientsPerCustomer != null && !clientsPerCustomer.isEmpty()) {
					
					// One parameter object is built per pass and shared by all clients; the client
					// and invoice type are set again for each one.
					InvoiceParametersForClientDTO clientParam = setInfoClientParams(customer);
					clientParam.setInvoiceBU(globalParam.getInvoiceBU());
					
					// The same lookup is called twice; the final boolean picks the price lists
					// here and the discount lists below, both as of the invoice end date.
					clientParam.setwPriceLists(pdPrices.getAllActivePriceLists(
							customer, 1, this.invoiceEntities.getEndDate(), true));
					
					clientParam.setwDiscountLists(pdPrices.getAllActivePriceLists(
							customer, 1, this.invoiceEntities.getEndDate(), false));
					
					clientParam.setPlpcLines(cig.getInitialCollection(CustomerCollection.PLPC));
					
					clientParam.setWcpcLines(cig.getInitialCollection(CustomerCollection.WEIGHINGCATEGORYPERCUSTOMER));
					
					for (Client client : clientsPerCustomer) {
						client.setCustomer(customer);
						
						writeMessage(res.getString("msgInvClient")+ ": " + client.getClientNumber() +" "+client.getName());
						ClientInvoiceGenerator clientInvoiceGenerator =
								Main.getBean(ClientInvoiceGenerator.class);
						clientInvoiceGenerator.setCustomerInvoiceGenerator(cig);
						
						this.invoiceEntities.setClient(client);
						// Overrides the type 1 preset by setInfoClientParams using the same
						// cut-off rule as the customer.
						clientParam.setInvoiceType(globalParam.getCutOffDate() != null ? 1 : 4);
						
						clientParam.setClient(client);
						clientInvoiceGenerator.processClient(client, this.invoiceEntities, clientParam);
					}
				}
			}
			
			// Records the processed ID so that later passes for the same customer report no
			// customer change.
			prevCustID = customer.getID();
			
		} while(itCustomerActivitiesForDifferentInvoice!=null && itCustomerActivitiesForDifferentInvoice.hasNext());
		
		
		// Left-over activities are handled only with invoice-per-activity active, when an invoice
		// was created in this run and that first invoice has no next-period start date.
		if (invoiceEntities.getActivitiesNotInvoiced() != null &&
				invoiceEntities.getActivitiesNotInvoiced().size() > 0 &&
				getInvoiceSettingAndModulesReader().isInvoicePerActivity() &&
				invoiceEntities.firstInvoiceCreated != null && 
				invoiceEntities.firstInvoiceCreated.getNextPeriodStartDate() == null) {
			
			Iterator activitiesInvoicedIt = invoiceEntities.getActivitiesNotInvoiced().iterator();
			while (activitiesInvoicedIt.hasNext()) {
				Activity activity = (Activity) activitiesInvoicedIt.next();
				
				// Closing for the period links each left-over activity to the first invoice
				// created, without restoring the cut-off date. Any failure is rethrown as
				// InvoiceGenerationException carrying only the message.
				if (globalParam.isCloseActivitiesForPeriod()) {
					ActivityPerInvoice activityPerInvoice = new ActivityPerInvoice();
					activityPerInvoice.setInvoiceHeader(invoiceEntities.firstInvoiceCreated);
					activityPerInvoice.setActivity(activity);
					activityPerInvoice.setRestoreCutOffDate(false);
					try {
						pdActivityPerInvoice.create(activityPerInvoice);
					} catch (Exception ex) {
						throw new InvoiceGenerationException(ex.getMessage());
					}
				}
				
				// The log line is customer number;activity code;end date of the first invoice,
				// with the date left empty when activities are not closed.
				addToLog(logNotInvoicedActivities, customer.getNumber()+LOG_SEPARATOR+
						activity.getCode() + LOG_SEPARATOR+
						(globalParam.isCloseActivitiesForPeriod() ? invoiceEntities.firstInvoiceCreated.getEndDate() : ""),
						3);
				incrementNoOfNotInvoicedActivities();
			}
		}
	}

	@Override
	protected void initializeFixedDataPersistentObjectDependent(Customer obj) throws ServerArchipelException {
	}
	
	@Override
	public void doUpdateStatusOfPersistentObject(Customer obj) throws ServerArchipelException {
	}

	/**
	 * Reads the global parameters, writes the initial messages and
	 * collects the customers to invoice.
	 */
	@Override
	public boolean initializeGeneralData(
			InvoiceParametersForGlobalUseDTO invoiceParametersForGlobalUseDTO)
					throws ServerArchipelException {
		
		// The cast requires periodical parameters; other DTO types would fail here with a
		// ClassCastException.
		this.globalParam = (InvoiceParametersForPeriodicalInvoiceDTO)
		this.invoiceParametersForGlobalUseDTO;
		
		writeInitialMessages(this.globalParam);
		
		this.invoiceEntities.setSimulationJob(this.globalParam.isSimulationJob());
		
		ArrayList customers = getCustomersToInvoice(this.globalParam);
		if ( customers != null && !customers.isEmpty() ) {
			
			
			writeMessage( customers.size() + " " + res.getString("msgNoCust"));
			
			
			int debugLevel = getInvoiceSettingAndModulesReader().getDEBUG_LEVEL();
			// In debug mode large runs are refused: with debug level 1 and 101 customers the
			// method returns false, while 100 customers still proceed.
			if (debugLevel > 0 && customers.size() > 100) {
				writeErrorLOG(res.getString("msgDebugInvoice"));
				return false;
			}
			
			// The parent processes these customers one at a time through doGenerate.
			inputPersistentObjects = customers;
			
			return true;
		} else {
			// With no customers found, an error is logged and false stops the run.
			writeErrorLOG(res.getString("tproxyPL_ErrorMessage"));
		}
		
		return false;
	}
	

	private InvoiceParametersForClientDTO setInfoClientParams(Customer customer)
			throws ServerArchipelException {
		
		InvoiceParametersForClientDTO clientParams = new InvoiceParametersForClientDTO();
		// Type 1 is only a preset; each client gets its real type in the loop in
		// generateCustomerInvoice.
		clientParams.setInvoiceType(1);
		clientParams.setInvoiceDate(this.invoiceParametersForGlobalUseDTO.getInvoiceDate());
		return clientParams;
	}

	private void writeInitialMessages(InvoiceParametersForPeriodicalInvoiceDTO globalParam) 
				throws ServerArchipelException {
		
		writeMessage(res.getString("Invoice_Business_Unit") + " " + globalParam.getInvoiceBU().getCode() + " "
				+ globalParam.getInvoiceBU().getDescription());
		
		// A cluster replaces both the frequency line and the customer range in the header.
		if (globalParam.getCluster() != null) {
			writeMessage(res.getString("Cluster") + " " + globalParam.getCluster().getCode()
					+ " " + globalParam.getCluster().getDescription());
		} else {
			writeMessage(res.getString("Frequency") + " " + globalParam.getInvoiceFrequency().getInvoiceFrequencyNumber()
					+ " " + globalParam.getInvoiceFrequency().getDescription(session.getCurrentLanguage()));
			if (!globalParam.isAllCustomers()) {
				writeMessage(res.getString("From_Customer") + " " +
						globalParam.getMinCustomerNo() + " " + res.getString("to") + " "+ globalParam.getMaxCustomerNo());
			}
		}
	
		// Without a cut-off date and outside correction-only mode, the header shows an
		// additional-invoice date range; otherwise it shows the correction or
		// not-yet-invoiced/in-advance mode, followed by the cut-off date.
		if (globalParam.getCutOffDate() == null && !globalParam.isOnlyGenerateCorectionInv()) {
			writeMessage(res.getString("Additional_invoices"));
			writeMessage("\t" + res.getString("From_Date") + " "
					+ ABSUtil.getDefaultDateFormat().format(globalParam.getFromDate()) + " "
					+ res.getString("to") + " " + ABSUtil.getDefaultDateFormat().format(globalParam.getToDate()));
		} else {
			if (globalParam.isOnlyGenerateCorectionInv()) {
				writeMessage(res.getString("msgOnlyGenInvForCorr"));
				if (globalParam.isGenerateCreditInvoice())
					writeMessage("\t" + res.getString("msgGenerateCreditInvoices"));
			} else {
				writeMessage((globalParam.getFromDateInAdvance() == null) ? res.getString("Not_yet_invoiced")
						: res.getString("InvoicedInAdv"));
			}
	
			// The service-until-date note appears only for in-advance runs with the
			// CORRECTIONSINVOICESINADVANCE module; a missing cut-off date prints the text "null".
			writeMessage("\t" + res.getString("Cut_Off_Date") + " "
					+ (globalParam.getFromDateInAdvance() != null &&
					getInvoiceSettingAndModulesReader().hasModule("CORRECTIONSINVOICESINADVANCE") ?
					("(" + res.getString("msgInvServUntDate") + ")" + " ") : "")
					+ ": " + (globalParam.getCutOffDate() != null ?
					ABSUtil.getDefaultDateFormat().format(globalParam.getCutOffDate()) : "null"));
		}

		writeMessage(res.getString("Invoice_Date") + " "
				+ ABSUtil.getDefaultDateFormat().format(globalParam.getInvoiceDate()));

		if (globalParam.getFromDateInAdvance() != null) {
			writeMessage(
					res.getString("InvoicedInAdv1") + " "
							+ ABSUtil.getDefaultDateFormat().format(globalParam.getFromDateInAdvance()) + " "
							+ res.getString("to") + " "
							+ ABSUtil.getDefaultDateFormat().format(globalParam.getToDateInAdvance()));
		}
	
		if (globalParam.isOnlySales()){
			writeMessage(res.getString("msgOnlySalesNotes"));}
	}

	
	@Override
	protected void endOperations(List<Customer> inputParams)
			throws ServerArchipelException {
		
		boolean hasModulePWBBASIS = getInvoiceSettingAndModulesReader().hasModule("PWBBASIS");
		// Each non-zero counter is reported together with the name of the log file that holds its
		// details.
		if (noOfMissingPrices > 0) {
			writeErrorLOG(res.getString(" proxyPL_ErrorMessage2")
					+ " "+noOfMissingPrices+" " + res.getString("missing_prices_see_") +
					logMissingPrices.getLogProcessing().getLogFileName() + ">");
		}
		if (noOfNotProcessedNotes > 0) {
			writeErrorLOG(res.getString(" proxyPL_ErrorMessage2") + " "+ noOfNotProcessedNotes +
					" "+ res.getString("not_processed_notes") +
					logNotProcessedNotes.getLogProcessing().getLogFileName() + ">");
		}
		if (noOfNotInvoicedActivities > 0 && logNotInvoicedActivities != null) {
			writeErrorLOG(res.getString(" proxyPL_ErrorMessage2") + " "+ noOfNotInvoicedActivities +
					" "+ res.getString("not_invoiced_activities") +
					logNotInvoicedActivities.getLogProcessing().getLogFileName() + ">");
		}
		if (noOfNotClosedBatches > 0 && logNotClosedBatches != null) {
			// This message is written with the PWBBASIS module flag as an extra argument, unlike
			// the other summary messages.
			writeErrorLOG(hasModulePWBBASIS,
					res.getString(" proxyPL_ErrorMessage2") +
					" "+ noOfNotClosedBatches +
					" "+ res.getString("not_cloased_batches") +
					logNotClosedBatches.getLogProcessing().getLogFileName() + ">");
		}
		if (noOfNotInvoicedCustomers > 0 && logNotInvoicedCustomers != null) {
			writeErrorLOG(res.getString(" proxyPL_ErrorMessage2") +
					" "+ noOfNotInvoicedCustomers +
					" "+ res.getString("not_invoiced_customers") +
					logNotInvoicedCustomers.getLogProcessing().getLogFileName() + ">");
		}
		
		writeMessage(res.getString("Number_of_invoices") + " " + noOfInvoicesGenerated);
		
		// Cut-off runs also report the last generated amount, prefixed by the frequency number
		// when a frequency is set; all amounts are rounded to 3 decimals.
		if ( globalParam.getCutOffDate()!=null ) {
			writeMessage(res.getString("Total_invoice_amount") + " " +
					ABSUtil.round(generatedAmount, 3)+", "+res.getString("last_gen_invoice")+" "+
					(globalParam.getInvoiceFrequency()!=null ?
							res.getString("frequency")+globalParam.getInvoiceFrequency().getInvoiceFrequencyNumber() : " ")+" "+
					ABSUtil.round(lastGeneratedAmount, 3));
		} else {
			writeMessage(res.getString("Total_invoice_amount") + " " + ABSUtil.round(generatedAmount, 3));
		}
	}


	public void setLogFilesForInvoiceJob(ScheduledProcessLogFile logFileProcessing,
			ScheduledProcessLogFile logFileNotInvoicedActivities,
			ScheduledProcessLogFile logFileMissingPrices,
			ScheduledProcessLogFile logFileNotProcessedNotes,
			ScheduledProcessLogFile logFileNotClosedBatches,
			ScheduledProcessLogFile logFileNotInvoicedCustomers) throws ServerArchipelException {
		// Wraps the invoice job's log files as loggers, in place of those initializeFixedData
		// would otherwise create. As there, the batches logger is set only with the PWB basis
		// module.
		this.invoiceLog = invoiceLoggerForInvoiceJob(logFileProcessing);
		this.logMissingPrices = invoiceLoggerForInvoiceJob(logFileMissingPrices);
		this.logNotProcessedNotes = invoiceLoggerForInvoiceJob(logFileNotProcessedNotes);
		this.logNotInvoicedActivities = invoiceLoggerForInvoiceJob(logFileNotInvoicedActivities);
		if (getInvoiceSettingAndModulesReader().isModulePWBBasis()) {
			this.logNotClosedBatches = invoiceLoggerForInvoiceJob(logFileNotClosedBatches);
		}
		this.logNotInvoicedCustomers = invoiceLoggerForInvoiceJob(logFileNotInvoicedCustomers);
	}
}
