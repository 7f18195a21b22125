package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCountry;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
@Deprecated
public class InvoiceGenerator extends InvoiceGenerator_Rent {

	protected double totalGeneratedAmountOnRSC = 0D;
	protected int noOfInvoicesGeneratedOnRSC = 0;

	//DIRECT EU
	public ArrayList generateDirectEUInvoices(CallbackObject pl,
											  BusinessUnit invoiceBU,
											  ArrayList routeControls,
											  int sortingType,
											  boolean routeList,
											  String dialogCode) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		//Process log vars
		ScheduledProcessLogFile logProcessing = null;
		ScheduledProcessLogFile logMissingPrices = null;
		ScheduledProcessLogFile logNotProcessedNotes = null;
		ScheduledProcessLogFile logFinalization = null;
		ScheduledProcessLogFile logNotClosedBatches = null;
		noOfMissingPrices = 0;
		noOfNotProcessedNotes = 0;
		lastGeneratedAmount = 0;
		generatedAmount = 0;
		noOfInvoicesGenerated = 0;
		long absLogProcessJobID = -1;
		
		ArrayList generatedInvoices = new ArrayList();
		totalGeneratedAmountOnRSC = 0D;
		noOfInvoicesGeneratedOnRSC = 0;
		noOfNotClosedBatches = 0;
		try{
			proxyPL.startProcess();
			//try create job in ABSLOGPROCESSJOB
			if(settingLogDestination > -1){
				if(settingLogDestination != 1){
					LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
					ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(dialogCode);
					AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
					if(absLogProcessJob!=null){
						absLogProcessJobID=absLogProcessJob.getID();
					}
				}
			}
			
			
			// Tax_Definition_US
			boolean isTaxDefinitionUS = AppServer.getInstance().isTaxDefinitionUS(session);
			if (isTaxDefinitionUS && PDCountry.getNumberOfTaxableCountries() > 1) {
				throw new ServerArchipelException("Invoice generation can not be started because tax is defined for multiple countries !");
			}
			//Process log vars: Begin
			logProcessing = createLogFileForInvoice(PROCESSING_FILE_NAME, absLogProcessJobID);
			boolean isInitializationOK = initializeGeneralData(proxyPL, logProcessing,true);
			if (!isInitializationOK){
				return null;
			}
			//INIT Log
			showMessage(proxyPL, null, res.getString("Invoice_Business_Unit") + " " + invoiceBU.getCode() + " " + invoiceBU.getDescription());
			logMissingPrices = createLogFileForInvoice(DIRECT_MISSING_PRICE_FILE_NAME, absLogProcessJobID);
			initLogMissingPrices(logMissingPrices);
			logNotProcessedNotes = createLogFileForInvoice(DIRECT_NOT_PROCESSED_FILE_NAME, absLogProcessJobID);
			initLogNotProcessedNotes(logNotProcessedNotes);
			if (hasPWBBasis){
				logNotClosedBatches = createLogFileForInvoice(DIRECT_NOT_CLOSED_BATCHES_FILE_NAME, absLogProcessJobID);
				initLogNotClosedBatches(logNotClosedBatches);
			}
			logFinalization = createLogFileForInvoice(PROCESSING_FILE_NAME_FINALIZATION, absLogProcessJobID);
			//Process log vars: End
			proxyPL.setNoOfUnitsBar(routeControls.size());
			ArrayList generatedInvoicesPerRouteControl;
			Iterator it = routeControls.iterator();
			// Invoice phase
			InvoiceFinalization invoiceFinalization = Main.getBean(InvoiceFinalization.class);
			while (it.hasNext()) {//for every route control
				RouteControl routeControl = (RouteControl) it.next();
				generatedInvoicesPerRouteControl = processRouteControl(proxyPL,
																	   invoiceBU,
																	   routeControl,
																	   sortingType,
																	   logProcessing,
																	   logMissingPrices,
																	   logNotProcessedNotes,
																	   logFinalization, 
																	   invoiceFinalization,
																	   logNotClosedBatches);
				if (generatedInvoicesPerRouteControl != null) {
					generatedInvoices.addAll(generatedInvoicesPerRouteControl);
					if (hasModuleDIRECTINVOICEALLSERVICES){ 
						noOfInvoicesGenerated = generatedInvoicesPerRouteControl.size();
					}
				}
				Transaction.commit();				
				proxyPL.incrementBar();
			}
		}catch (ProcessCancelledException pce){
			// cancellation ends the process quietly
		}catch (SeqNextValFailure snvfe){
			showErrorMessage(proxyPL, null, snvfe.getMessage());
		}catch (Exception ex){
			showErrorMessage(proxyPL, null, res.getString("tproxyPL_ErrorMessage1") + ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_Invoices"));
		}finally {
			try{
				if (noOfMissingPrices > 0) {
					showErrorMessage(proxyPL, hasModuleDIRECTINVOICEALLSERVICES ? logProcessing : null, res.getString(" proxyPL_ErrorMessage2") + " " + noOfMissingPrices + " " + res.getString("missing_prices_see_") + logMissingPrices.getLogFileName() + ">");
				}
				if (noOfNotProcessedNotes > 0) {
					showErrorMessage(proxyPL, hasModuleDIRECTINVOICEALLSERVICES ? logProcessing : null, res.getString(" proxyPL_ErrorMessage2") + " " + noOfNotProcessedNotes + " " + res.getString("not_processed_notes") + logNotProcessedNotes.getLogFileName() + ">");
				}
				if (noOfNotClosedBatches > 0){
					showErrorMessage(proxyPL, hasModuleDIRECTINVOICEALLSERVICES ? logProcessing : null, res.getString(" proxyPL_ErrorMessage2") + " " + noOfNotClosedBatches + " " + res.getString("not_cloased_batches") + logNotClosedBatches.getLogFileName() + ">");
				}
				showMessage(proxyPL, hasModuleDIRECTINVOICEALLSERVICES ? logProcessing : null, res.getString("Number_of_invoices") + " " + noOfInvoicesGeneratedOnRSC);
				showMessage(proxyPL, hasModuleDIRECTINVOICEALLSERVICES ? logProcessing : null, res.getString("Total_invoice_amount") + " " + ABSUtil.round(totalGeneratedAmountOnRSC, 7));
				//write final message in FINALIZATION file without setting IsError flag
				if(hasModuleDIRECTINVOICEALLSERVICES){
					showMessage(null, logFinalization,res.getString("msgNumber_of_invoices") + " " + noOfInvoicesGeneratedOnRSC);
					showMessage(null, logFinalization,res.getString("msgTotal_amount") + " " + ABSUtil.round(totalGeneratedAmountOnRSC, 7));
				}
				if (logProcessing != null){
					logProcessing.end();
				}
				if (logMissingPrices != null){
					logMissingPrices.end();
				}
				if (logNotProcessedNotes != null){
					logNotProcessedNotes.end();
				}
				if (logNotClosedBatches != null){
					logNotClosedBatches.end();
				}
				if (logFinalization != null){
					logFinalization.end();
				}
			}catch(Exception ex){
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_closing_log"));
			}
			proxyPL.endProcess(session);
		}
		return generatedInvoices;
	}

}
