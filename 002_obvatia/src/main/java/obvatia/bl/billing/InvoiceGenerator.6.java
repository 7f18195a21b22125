package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantService;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype") 
@Deprecated
public class InvoiceGenerator extends InvoiceGenerator_Rent {

    /**
	 *  Checks the preconditions and creates correction invoices for specified customer.
	 */
	public void checkInfoAndProcessCustomerForCorrectionInvoice(ProxyCallbackProgressListener proxyPL, 
																Customer customer, 
																BusinessUnit invoiceBU,
																Date  invoiceDate, 
																Cluster cluster,
																ScheduledProcessLogFile  logProcessing,
                                                                ScheduledProcessLogFile  logMissingPrices,
																ScheduledProcessLogFile  logNotProcessedNotes, 
                                                                boolean onlySales,
																boolean pwbCustomers,
																int pwbSelection,
																boolean pwbClients, 
																long minClientNo, 
																long maxClientNo, 
                                                                boolean allClients,
																boolean generateCreditInvoice,
																boolean simulationJob,
																ArrayList custActivities,
                                                                boolean corectionsOnly)
															   throws ServerArchipelException, ProcessCancelledException {
		try {
			PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_INVOICE");
			session.lock();
			pdCustomer.lockAndGetUpdateInfo(customer);
			boolean isInvoicedPerActivity = hasInvoicePerActivity && customer.isSplitInvoicesPerActivity();  
            int invoiceType = 6;     
		    showMessage(proxyPL, logProcessing, "Process customer: "+customer.getNumber() + ((customer.getSplitInvoices()==2 && pwbCustomers) ? ", invoice will be splitted on cost center" : ""));
			
		    // garbage collection
            try {
	            if (runGarbageCollector) ABSUtil.runGC();
	        } catch (Exception e) {
	           	ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
	        } // end handler	
		    
			// get previous invoice header
			previousIH = pdInvoiceHeader.getPreviousGeneratedInvoice(customer.getID(), -1, null, false, checkInvoicedBU? invoiceBU.getID() : -1, isInvoicedPerActivity? custActivities : null);
			if (previousIH != null) showDebugMessage(proxyPL, logProcessing, 3, "Previous invoice found : ID = "+previousIH.getID()); 
			else showDebugMessage(proxyPL, logProcessing, 3, "NO Previous invoice found!"); 				
				
			if (previousIH == null) {
			   showErrorMessage(proxyPL, logProcessing, res.getString("msgNoInvGenPerCust")+" "+customer.getNumber()+"!"+" "+res.getString("msgNoCorrectionInvoiceEither"));
			   return;
			}
			// advanced invoice must have been generated since next period end date must be defined !
			if (previousIH.getNextPeriodEndDate() == null) {
			   showErrorMessage(proxyPL, logProcessing, res.getString("msgNoInvAdvGenPerCust")+"!"+" "+res.getString("msgNoCorrectionInvoice"));
			   return;
			}	
			
			// check if for the customer there are not finalized correction invoices for the next period
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("customer", 1, customer.getID(), 9);
			sc.addCondition("status", 1, statusInvoice.getID(), 9);
			sc.addCondition("startdate", 1, previousIH.getNextPeriodStartDate(), 9);
			sc.addCondition("enddate", 1, previousIH.getNextPeriodEndDate(), 9);
			boolean existNotFinalizedCorrectionInvoice = pdInvoiceHeader.existsInvoice(sc);
			if (existNotFinalizedCorrectionInvoice) {
				showErrorMessage(proxyPL, logProcessing, res.getString("msgNotFinalizedCorrectionInvoices")+" "+res.getString("msgNoCorrectionInvoice"));
			 	return;
			}
			
			// check if for the customer there are not finalized invoices
			sc = new SelectionCriteria();
			sc.addCondition("customer", 1, customer.getID(), 9);
			sc.addCondition("status", 1, statusInvoice.getID(), 9);
			sc.addCondition("invoiceType", 2, 2L, 9);			
			boolean existNotFinalizedInvoice = pdInvoiceHeader.existsInvoice(sc);
			if (existNotFinalizedInvoice) {
				showErrorMessage(proxyPL, logProcessing, res.getString("msgNotFinalizedInvoices")+" "+res.getString("msgNoCorrectionInvoice"));
				return;
			}
			
			if (!isInvoiceLineTypeDefined(1)) {
				showErrorMessage(proxyPL, logProcessing, res.getString("msgRENTNotBilled")+" "+res.getString("msgNoCorrectionInvoice"));
				return;				
			}			

			processCustomerForCorrectionInvoice(proxyPL, customer, invoiceBU, invoiceDate, cluster, previousIH.getNextPeriodStartDate(), previousIH.getNextPeriodEndDate(),
                                                invoiceType, logProcessing, logMissingPrices, logNotProcessedNotes, pwbCustomers, pwbSelection, pwbClients, minClientNo, maxClientNo,  
                                                allClients, generateCreditInvoice, simulationJob, corectionsOnly, custActivities);	    
			
		} catch (ProcessCancelledException pce) {
			Transaction.rollback();
			throw pce; 					
	    } catch (ServerArchipelException ex) {
            Transaction.rollback();
       	    showMessage(proxyPL, logProcessing, res.getString("Customer")+" "+customer.getNumber()+", "+res.getString("ERROR_")+ex.getOriginalMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error"));
        } catch (Exception ex) {
            Transaction.rollback();
      	    showMessage(proxyPL, logProcessing, res.getString("Customer")+" "+customer.getNumber()+", "+res.getString("ERROR_")+ex.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error"));
        } finally {
        	PlantService.unlockBUSequence(session.getCurrentBusinessUnit(), "SEQ_INVOICE");
        	session.unlock();
        }	    			
     
	}
    
}
