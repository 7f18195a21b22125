package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
@Deprecated
public class InvoiceGenerator extends InvoiceGenerator_Rent
{

	protected ArrayList batchesNotInvoiced;

	/**
	 * This method adds a credit correction invoice for HTS.
	 *
	 * @param originalInvoiceHeader - the invoiceHeader object to make a credit copy of
	 * @return the credit invoice header
	 * @throws ServerArchipelException
	 */
	protected InvoiceHeader addCreditCorrectionInvoiceHTS(InvoiceHeader originalInvoiceHeader) throws ServerArchipelException
	{
		long creditInvoiceHeaderID = -1;

		//set Credit Note Status
		Status status = new Status();
		status.setStatusType("IN");
		status.setCode("1");
		pdStatus.loadByUniqueIndex(status);

		//get the credit comment in the customer language
		String commInCustLang = null;

		//get the customer language
		Language lang =  ((originalInvoiceHeader.getCustomer() == null) || (originalInvoiceHeader.getCustomer().getLanguage() == null))? null:
				new Language(originalInvoiceHeader.getCustomer().getLanguage().getID());
		if(lang != null)
		{
			pdLanguage.loadInfo(lang);
			String langCode = lang.getCode().substring(0,2).toLowerCase();
			String country = lang.getCode().substring(3,5).toUpperCase();
			ABSResourceBundle myResources = ABSResourceBundle.getBundle("ServerMessages_Res", new Locale(langCode,country));
			if(myResources != null)
			{
				commInCustLang = myResources.getString("txtCreditComment");
			}
		}

		if(commInCustLang == null || commInCustLang.trim().equals(""))
		{
			commInCustLang = res.getString("txtCreditComment");
		}

		//get the credit copy
		InvoiceHeader creditInvoiceHeader = (InvoiceHeader)originalInvoiceHeader.makeCreditCopy(false);
		creditInvoiceHeader.setStatus(status);
		creditInvoiceHeader.setInvoiceComments(commInCustLang + " " + creditInvoiceHeader.getInvoiceNumber());

		//get linked objects for credite invoice header
		Customer customer = new Customer(originalInvoiceHeader.getCustomer().getID());
		pdCustomer.loadInfo(customer);
		pdAddress.loadInfo(customer.getVisitAddress());

		Customer cust = new Customer(originalInvoiceHeader.getDebtor().getID());
		pdCustomer.loadCustomerInfoForInvoice(cust);
		Address invAddress = customer.getInvoiceAddress();
		if(invAddress == null)
			invAddress = cust.getInvoiceAddress();
		if(invAddress != null)
			pdAddress.loadInfo(invAddress);
		creditInvoiceHeader.setAddress(invAddress);
		creditInvoiceHeader.setDeliveryAddress(customer.getVisitAddress());
		creditInvoiceHeader.setDebtor(cust.getDebtor());

		/*unsave creditInvoiceHeader */
		creditInvoiceHeader.setInvoiceNumber(-999);
		creditInvoiceHeader.setInvoiceLines(null);
		/*end unsave creditInvoiceHeader */

		ArrayList invoiceLines = originalInvoiceHeader.getInvoiceLines();

		if (invoiceLines != null)
		{
			boolean otherBM = false;
			ArrayList invoiceLinesOtherBM = new ArrayList();
			Iterator it = invoiceLines.iterator();
			while (it.hasNext())
			{
				InvoiceLine crtIl = (InvoiceLine)it.next();

				if((crtIl instanceof InvoiceLineProduct) &&
						(crtIl.getInvoiceLineSubType() == 7L ||
								crtIl.getInvoiceLineSubType() == 8L)
				)
				{
					ArrayList oldInvoiceLineDetails = crtIl.getAllInvoiceLineDetails();

					/*unsave invoiceLineDetails*/
					crtIl.setInvoiceHeader(creditInvoiceHeader);
					/*end unsave invoiceLineDetails*/

					if (oldInvoiceLineDetails != null && oldInvoiceLineDetails.size() > 0)
					{
						ArrayList allInvoiceLineDetails = InvoiceHeader.makeCreditInvoiceLineDetails(
								crtIl.getAllInvoiceLineDetails(), creditInvoiceHeader);

						ProductListPerCustomer plpc = new ProductListPerCustomer();
						plpc.setProduct(((InvoiceLineProduct) crtIl).getProduct());
						plpc.setSizeDefinition(((InvoiceLineProduct) crtIl).getSizeDefinition());
						plpc.setFinishingMethod(((InvoiceLineProduct) crtIl).getFinishingMethod());
						plpc.setCustomCode(crtIl.getCode());
						plpc.setCustomDescription(crtIl.getDescription());

						plpc.setBillingMethod(((InvoiceLineProduct)crtIl).getBillingMethod());
						plpc.setSoilCountMethod(((InvoiceLineProduct)crtIl).getSoilCountMethod());

						createInvoiceLines(creditInvoiceHeader, plpc,
								allInvoiceLineDetails, null, false);
					}
					else
					{
						// case when in pdInvoiceLineDetail nothing was saved
						otherBM = true;
						invoiceLinesOtherBM.add(crtIl);
					}
				}

			} //end while

			if(otherBM)
                creditInvoiceHeader.setInvoiceLines(
                        InvoiceHeader.makeCreditInvoiceLines(invoiceLinesOtherBM, true));

			// tax invoice lines
			if (isInvoiceLineTypeDefined(18))
				attachTaxesToInvoiceLines(null, null, creditInvoiceHeader);

			ArrayList costCenters = pdCostCenter.getInfoCollection(customer.getID());
			CostCenter defaultCostCenter = null;
			if (!(costCenters==null || costCenters.size() == 0))
			{
				defaultCostCenter = (CostCenter) costCenters.get(0);
			}

			// special charges invoice lines
			if (isInvoiceLineTypeDefined(16))
			{
				createSPECIALInvoiceLines(null, null,
						creditInvoiceHeader, defaultCostCenter, null,
						0, false, null, null, null, null, false, null);
			}

			if (isInvoiceLineTypeDefined(18))
			{
				showDebugMessage(null, null, 1,	"Create TAX Invoice Lines");
				if(!creditInvoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice())
					createTAXInvoiceLines(null, null, creditInvoiceHeader);
			}
		}

		return(creditInvoiceHeader);
	}

	/**
	 * Generates the direct client invoices for the given batches.
	 *
	 * @param progressCallback - receives the progress messages
	 * @param invoiceBU - the invoicing business unit
	 * @param batches - the batches to invoice
	 * @param invoiceDate - the invoice date
	 * @param dialogCode - the dialog code for the process log job
	 * @return all generated invoices
	 */
	public ArrayList generateDirectClientInvoicesForBatches(CallbackObject progressCallback,
                                                       BusinessUnit invoiceBU,
                                                       ArrayList batches,
                                                       Date invoiceDate,
                                                       String dialogCode) throws ServerArchipelException
	{
		// for Sending Progress Messages to the Client
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progressCallback);

		ScheduledProcessLogFile logProcessing = null;
		ScheduledProcessLogFile logMissingPrices = null;

		noOfInvoicesGenerated = 0;
		long absLogProcessJobID = -1;

		ArrayList generatedInvoices = new ArrayList();//contains all invoices generated

		try
		{
			proxyPL.startProcess();

			if (settingLogDestination > -1 && settingLogDestination != 1)
			{
				LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);

		        ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(dialogCode);

		        AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);

				if(absLogProcessJob != null)
					absLogProcessJobID = absLogProcessJob.getID();
			}

			//create processing info log file
			logProcessing = createLogFileForInvoice(PROCESSING_FILE_NAME, absLogProcessJobID);

			if(!initializeGeneralData(proxyPL, null, true))
				return generatedInvoices;

			//show the invoice business unit
			showMessage(proxyPL, null, res.getString("Invoice_Business_Unit") + " " + invoiceBU.getCode() + " " + invoiceBU.getDescription());

			//create missing prices log file
			logMissingPrices = createLogFileForInvoice(MISSING_PRICE_FILE_NAME, absLogProcessJobID);
			initLogMissingPrices(logMissingPrices);

			//get ClientDelNote for Direct Invoices
			ArrayList allCDNforDI = pdClientDeliveryNote.getClientDelNotesForDirectInvoice(invoiceBU.getID(), batches);
			Hashtable allCDNPerClient = null;

			//the key = customerID
			Hashtable allCDNPerClientPerCustomer = new Hashtable();

			long customerID = -1;
			ArrayList clientDeliveryNotes = null;

			//split invoices per [customerID and clientID]
			Iterator it =  allCDNforDI.iterator();
			while(it.hasNext())
			{
				ClientDeliveryNote cdn = (ClientDeliveryNote)it.next();

				if(customerID==-1 || customerID != cdn.getCustomer().getID())
				{
					customerID = cdn.getCustomer().getID();

					if(allCDNPerClientPerCustomer.get(customerID) == null)
					{
						allCDNPerClient = new Hashtable();
						allCDNPerClientPerCustomer.put(customerID, allCDNPerClient);
					}
					else
					{
						allCDNPerClient = (Hashtable)allCDNPerClientPerCustomer.get(customerID);
					}
				}

				/*group the delivery notes of the customer per client
				 * (the key = clientID)
				 */
				long clientID = cdn.getClient().getID();
				clientDeliveryNotes = (ArrayList)allCDNPerClient.get(clientID);
				if(clientDeliveryNotes == null)
					clientDeliveryNotes = new ArrayList();

				clientDeliveryNotes.add(cdn);
				allCDNPerClient.put(clientID, clientDeliveryNotes);
			}//end while



			proxyPL.setNoOfUnitsBar(allCDNPerClientPerCustomer.size());
			Iterator itAllCDNPerClientPerCustomer = allCDNPerClientPerCustomer.keySet().iterator();
			while(itAllCDNPerClientPerCustomer.hasNext())
			{
				customerID = (Long)itAllCDNPerClientPerCustomer.next();

				allCDNPerClient = (Hashtable)allCDNPerClientPerCustomer.get(customerID);

				Customer customer = new Customer(customerID);
				pdCustomer.loadInfo(customer);
				pdCustomer.loadCustomerInfoForInvoice(customer);
				if (customer.getDebtor().getCustomerBillingInfo() != null)
				{
					pdPaymentTerms.loadInfo(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms());
				}

				customer.setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(customer.getID()));
				customer.setInvoiceComment(pdCustomerBillingComment.loadInvoiceComment(customer.getID()));

				customer.setSplitInvoices(0);

				actionsAfterSwitchingCustomer(proxyPL, logProcessing, customer);

				pdCustomer.lockAndGetUpdateInfo(customer);

				InvoiceFrequency invoiceFrequency = new InvoiceFrequency(0L);

				ArrayList generatedInvoicesPerCustomer = processCustomer(proxyPL, customer, invoiceBU, invoiceDate, null, null,
                        null, false, invoiceDate, invoiceDate, 1, null, null,
						-1, null, logProcessing, logMissingPrices, null,
						false, false, -1, -1, -1, -1, null, null, false, 0,
                        true, -1L, 999999999999l, false, false, invoiceFrequency,
                        null, false, true, false, allCDNPerClient, false,
						null, null, null, null, null, null);
				generatedInvoices.addAll(generatedInvoicesPerCustomer);
				proxyPL.incrementBar();
			}

		    //the batches that are not invoiced will not change status
		    if(batchesNotInvoiced != null && batchesNotInvoiced.size() > 0)
		    {
			    for(int i = 0; i < batchesNotInvoiced.size(); i++)
			    {
				    Batch batchToBeRemoved = (Batch)batchesNotInvoiced.get(i);
                    if(batches.contains(batchToBeRemoved)){
						showErrorMessage(proxyPL, logProcessing, res.getString("Batch") + " " + ((Batch)batches.get(
			            		batches.indexOf(batchesNotInvoiced.get(i)))).getBatchNumber() + " " +
			            		res.getString("cannot_be_invoiced") );
						batches.remove(batchesNotInvoiced.get(i));
                    }
			    }
		    }

		    //update DirectInvoice timestamp for batches included in invoices
		    if(batches != null && batches.size() > 0)
		    {
		    	pdBatch.updateDirectInvoiceTimestamp(batches);
		    	Transaction.commit();
		    }
		}
		catch (ProcessCancelledException pce)
		{
			// cancelled: return the invoices generated so far
		}
		catch (SeqNextValFailure snvfe)
		{
			showErrorMessage(proxyPL, null, snvfe.getMessage());
		}
		catch (Exception ex)
		{
			showErrorMessage(proxyPL, null, res.getString("tproxyPL_ErrorMessage1")+
							ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_Invoices") );
		}
		finally
		{
			try
			{
				showMessage(proxyPL, null, res.getString("Number_of_invoices")  + " " + noOfInvoicesGenerated);
				showMessage(proxyPL, null, res.getString("Total_invoice_amount")  + " " + ABSUtil.round(generatedAmount, 7));
				if(logProcessing != null){
					logProcessing.end();
				}
				if(logMissingPrices != null){
					logMissingPrices.end();
				}
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_closing_log") );
			}

			proxyPL.endProcess(session);
		}//end finally

		return generatedInvoices;
	}//generateDirectClientInvoicesForBatches
}
