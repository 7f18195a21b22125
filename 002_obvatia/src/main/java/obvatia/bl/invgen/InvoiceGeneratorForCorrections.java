/*
 * Runs correction invoicing one customer at a time. initializeFixedData opens two loggers, one for
 * missing prices and one for notes that were not processed. initializeGeneralData logs the run
 * parameters and collects the customers; it returns false when the list is empty, or when debug
 * mode finds more than 100 customers. For each customer, doGenerate builds the customer
 * parameters, loads the customer's activities into the shared invoiceEntities and hands the work
 * to CustomerInvoiceGeneratorForCorrections. endOperations reports any missing prices and
 * unprocessed notes. Each step reads the inherited invoiceParametersForGlobalUseDTO field, cast to
 * the periodical-invoice DTO.
 */
package obvatia.bl.invgen;

import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorForCorrections;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceGeneratorForCorrections extends AbstractInvoiceGenerator<Customer> {

	@Override
	protected List<?> collect(
			Customer po,
			GlobalCollection name,
			InvoiceParametersForGlobalUseDTO invoiceParametersForGlobalUseDTO)
			throws ServerArchipelException {
		//no  need here, this work is done in Customer Invoice Generator
		return null;
	}

	@Override
	public void doUpdateStatusOfPersistentObject(Customer obj)
			throws ServerArchipelException {
		//no  need here, this work is done in Customer Invoice Generator
	}

	/**
	 * it will initialize loggers
	 */
	@Override
	protected void initializeFixedData(List<Customer> inputParams,
			InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		// The dialog code comes from the inherited global-parameter field, while the callback
		// object comes from the param argument. Both loggers share the same debug level and
		// invoiceLog's process job ID.
		String dialogCode = invoiceParametersForGlobalUseDTO.getDialogcode();
		int debugLevel = getInvoiceSettingAndModulesReader().getDEBUG_LEVEL();
		
		logMissingPrices = initializeInvoiceLogger(param.getCallbackobject(), MISSING_PRICE_FILE_NAME, dialogCode, debugLevel,invoiceLog.getAbsLogProcessJobID());
		logNotProcessedNotes = initializeInvoiceLogger(param.getCallbackobject(), NOT_PROCESSED_FILE_NAME, dialogCode, debugLevel,invoiceLog.getAbsLogProcessJobID());

		// An IOException from either init call is printed and swallowed, so setup continues. If
		// the first call throws, the second is skipped.
		try {

			logMissingPrices.initLogMissingPrices();
			logNotProcessedNotes.initLogNotProcessedNotes();

		} catch (IOException e) {
			e.printStackTrace();
		}
		logSystemSettingsAndModules(true);
	}

	/**
	 * Writes the initial messages and collects the customers to invoice from
	 * the global invoice parameters.
	 * @param params
	 * @return false if no customers were found or too many in debug mode
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean initializeGeneralData(InvoiceParametersForGlobalUseDTO params) throws ServerArchipelException {


		// The inherited field is cast, not the params argument. Any global-parameter object that
		// is not an InvoiceParametersForPeriodicalInvoiceDTO throws ClassCastException here.
		InvoiceParametersForPeriodicalInvoiceDTO globalParam = (InvoiceParametersForPeriodicalInvoiceDTO)invoiceParametersForGlobalUseDTO;
		writeInitialMessages(globalParam);

		final ArrayList customers = getCustomersToInvoice(globalParam);

		// A null list and an empty list are treated the same way: an error is logged and
		// initialization reports false.
		if (customers == null || customers.size() == 0) {

			writeErrorLOG(res.getString("tproxyPL_ErrorMessage"));
			return false;
		}

		writeMessage(customers.size()+ " " + res.getString("msgNoCust"));
		// Check if in Debug mode and if more than 100 customers found, stop and inform user!
		if ((getInvoiceSettingAndModulesReader().getDEBUG_LEVEL() > 0) && customers.size()>100) {
			writeErrorLOG(res.getString("msgDebugInvoice"));
			return false;
		}

		// Only reached with a non-empty list that is within the limit. In debug mode that means 1
		// to 100 customers; otherwise any positive count.
		inputPersistentObjects = customers;

		return true;
	}

	/**
	 * Hands one customer to a CustomerInvoiceGeneratorForCorrections, which gets this object as
	 * its parent, the global parameters and the shared invoiceEntities. The annotation asks for a
	 * new, committing transaction on each call. Always returns null.
	 */
	@Override
	@AbsTransactional(doCommit = true, propagation=AbsPropagation.REQUIRES_NEW)
	public ArrayList doGenerate(Customer customer) throws ServerArchipelException {

		CustomerInvoiceGeneratorForCorrections cig = Main.getBean(CustomerInvoiceGeneratorForCorrections.class);
		cig.setParentAbstractInvoiceGenerator(this);

		InvoiceParametersForCustomerDTO custParams = new InvoiceParametersForCustomerDTO();
		custParams.setCustomer(customer);
		custParams.setCreateMinInvAmountLines(false);

		InvoiceParametersForPeriodicalInvoiceDTO globalParam = (InvoiceParametersForPeriodicalInvoiceDTO)invoiceParametersForGlobalUseDTO;

		cig.setGlobalParam(invoiceParametersForGlobalUseDTO);

		custParams.setInvoiceBU(globalParam.getInvoiceBU());
		
		custParams.setInvoiceType(globalParam.getCutOffDate()!=null ? 1 : 4);

		// Must come before cig.doGenerate, because it sets the customer activities on the
		// invoiceEntities passed to that call.
		determineCustomerActivities(customer,custParams,globalParam);

		cig.doGenerate(customer, invoiceEntities, custParams);

		return null;

	}

	/**
	 * Loads the customer activities invoiced by the business unit and passes
	 * them on to the invoice entities when invoicing per activity.
	 */
	private void determineCustomerActivities(Customer customer,InvoiceParametersForCustomerDTO custParams,InvoiceParametersForPeriodicalInvoiceDTO globalParam) throws ServerArchipelException {

		boolean isInvoicedPerActivity = getInvoiceSettingAndModulesReader().hasModule("INVOICEPERACTIVITY");
		Date cutOffDateCA=null;

		ArrayList custActivities = new ArrayList(); //holds 2 elements: index 0 - Boolean, index 1 - ArrayList of customer activities
		// The invoice frequency ID is used as the last argument only when the INVOICEPERACTIVITY
		// module is present; otherwise -1L is passed.
		ArrayList customerActivities=pdCustomerActivities.getAllActivitiesInvoicedByBU(customer.getID(),globalParam.getInvoiceBU().getID(),null,-1L,isInvoicedPerActivity ? globalParam.getInvoiceFrequency().getID() : -1L);

		if(customerActivities!=null){

			custActivities=new ArrayList();

			// Stops at the first activity whose include-not-activity-related-charges flag is true
			// and stores true as element 0.
			for (Iterator it=customerActivities.iterator();it.hasNext();) {

				CustomerActivities act=(CustomerActivities)it.next();

				if(cutOffDateCA==null){

					cutOffDateCA=act.getCutOffDate();

				}

				if(act.isIncludeNotActivityRelCharges()){

					custActivities.add(act.isIncludeNotActivityRelCharges());

					break;
				}

			}

			// If no activity had the flag set, false becomes element 0, so the activity list
			// always ends up at index 1. For example, three activities without the flag give
			// [false, list].
			if(custActivities.isEmpty()){

				custActivities.add(false);

			}

			custActivities.add(customerActivities);

		}

		// When invoicing per activity this reads index 1, which exists only if the activity list
		// was not null; a null list leaves custActivities empty, so no activities are passed on.
		invoiceEntities.setCustomerActivities(isInvoicedPerActivity && custActivities.size() > 1 ? (ArrayList)custActivities.get(1):null);

	}

	@Override
	protected void initializeFixedDataPersistentObjectDependent(Customer obj)
			throws ServerArchipelException {
		// NO NEED HERE
	}

	/**
	 * Write the initial messages to invLog
	 */
	private void writeInitialMessages(InvoiceParametersForPeriodicalInvoiceDTO globalParam) throws ServerArchipelException {

		// Output parameters
		writeMessage(res.getString("Invoice_Business_Unit")+" "+
				globalParam.getInvoiceBU().getCode()+" "+globalParam.getInvoiceBU().getDescription());

		// A cluster run logs only the cluster. Otherwise the frequency is logged, followed by the
		// customer number range unless all customers are selected.
		if (globalParam.getCluster()!=null) {

			writeMessage(res.getString("Cluster")+" "+globalParam.getCluster().getCode()+" "+
					globalParam.getCluster().getDescription());
		} else {
			writeMessage(res.getString("Frequency")+" "+globalParam.getInvoiceFrequency().getInvoiceFrequencyNumber()+" "+
					globalParam.getInvoiceFrequency().getDescription(session.getCurrentLanguage()));

			if (!globalParam.isAllCustomers()) {
				writeMessage(res.getString("From_Customer") + " " + globalParam.getMinCustomerNo() +
						" " + res.getString("to") + " " + globalParam.getMaxCustomerNo());
			}
		}


		// Three cases. With no cut-off date and not correction-only, the additional-invoice date
		// range is logged. A correction-only run logs that mode, plus credit invoices if
		// requested. Otherwise the line says in-arrear or in-advance, depending on
		// fromDateInAdvance. Every case except the first then logs the cut-off date, printed as
		// "null" when it is absent.
		if(globalParam.getCutOffDate()==null && globalParam.isOnlyGenerateCorectionInv() ==false){

			writeMessage(res.getString("Additional_invoices"));
			writeMessage("\t"+res.getString("From_Date")+" "+
					ABSUtil.getDefaultDateFormat().format(globalParam.getFromDate())+" "+
					res.getString("to")+" "+ABSUtil.getDefaultDateFormat().format(globalParam.getToDate()));

		}else{
			
			if(globalParam.isOnlyGenerateCorectionInv()==true){
				
				writeMessage(res.getString("msgOnlyGenInvForCorr"));
				if(globalParam.isGenerateCreditInvoice()==true){
					writeMessage("\t"+res.getString("msgGenerateCreditInvoices"));
				}
				
			}else if (globalParam.getFromDateInAdvance() == null) {
				
				writeMessage(res.getString("Not_yet_invoiced"));
			} else {
				writeMessage(res.getString("InvoicedInAdv"));
			}
			// The invoiced-until label is added only when an in-advance from date exists and the
			// CORRECTIONSINVOICESINADVANCE module is present.
			writeMessage("\t"+res.getString("Cut_Off_Date")+" "+(globalParam.getFromDateInAdvance() != null && getInvoiceSettingAndModulesReader().hasModule("CORRECTIONSINVOICESINADVANCE") ? ("("+res.getString("msgInvServUntDate")+")"+" "): "") + ": "+
					(globalParam.getCutOffDate() != null ? ABSUtil.getDefaultDateFormat().format(globalParam.getCutOffDate()) : "null"));
		}

		writeMessage(res.getString("Invoice_Date")+" "+ABSUtil.getDefaultDateFormat().format(globalParam.getInvoiceDate()));

		// This line also formats toDateInAdvance, so that date must be set whenever
		// fromDateInAdvance is.
		if (globalParam.getFromDateInAdvance() != null) {
			writeMessage(res.getString("InvoicedInAdv1")+" "+
					ABSUtil.getDefaultDateFormat().format(globalParam.getFromDateInAdvance())+" "+
					res.getString("to")+" "+ABSUtil.getDefaultDateFormat().format(globalParam.getToDateInAdvance()));
		}

	}

	/**
	 * Each count is reported only when it is above zero, together with the log file name of the
	 * matching logger opened in initializeFixedData.
	 */
	@Override
	protected void endOperations(List<Customer> inputParams) throws ServerArchipelException {
		if (noOfMissingPrices > 0)
			writeMessage(res.getString(" proxyPL_ErrorMessage2")+" "+noOfMissingPrices+" "+res.getString("missing_prices_see_")+logMissingPrices.getLogProcessing().getLogFileName()+">");
		if (noOfNotProcessedNotes > 0)
			writeMessage(res.getString(" proxyPL_ErrorMessage2")+" "+noOfNotProcessedNotes+" "+res.getString("not_processed_notes")+logNotProcessedNotes.getLogProcessing().getLogFileName()+">");

	}

}
