package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Activity;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service()
@Scope("prototype")
@Deprecated
public class InvoiceGenerator extends InvoiceGenerator_Rent  {

   //------- Correction invoice functionality ---------------------------------------------------------------------------------------
   public boolean createCorrectionInvoice(Customer customer, String calledFromDialog, boolean formInAdvanceToInArrear) throws ServerArchipelException  {
       boolean generated;
       ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(null);
       ArrayList customers = null;
       File fileLogMissingPrices = null;
       File fileLogNotProcessedNotes = null;
       ScheduledProcessLogFile logProcessing = null;
       ScheduledProcessLogFile logMissingPrices = null;
       ScheduledProcessLogFile logNotProcessedNotes = null;
       ScheduledProcessLogFile logNotClosedBatches = null;
       Date cutOffDate = null;
       noOfMissingPrices = 0;
       noOfNotProcessedNotes = 0;
       lastGeneratedAmount = 0.0;
       generatedAmount = 0.0;
       noOfInvoicesGenerated = 0;
       long absLogProcessJobID = -1;
       noOfNotClosedBatches = 0;
       try{
           proxyPL.startProcess();
           cutOffDate = customer.getNewCutOffDate();
           pdCustomer.loadInfo(customer);
           BusinessUnit invoiceBU = session.getCurrentBusinessUnit();
           InvoiceFrequency invoiceFrequency = customer.getInvoiceFrequency();
           Date invoiceDate = new java.sql.Date(System.currentTimeMillis());

            if (settingLogDestination > -1 && settingLogDestination != 1) {
                LogProcessJob logProcessJob = (LogProcessJob) Main.getBean(LogProcessJob.class);
                ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(calledFromDialog);
                AbsLogProcessJob absLogProcessJob = (AbsLogProcessJob) logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
                if (absLogProcessJob != null) {
                    absLogProcessJobID = absLogProcessJob.getID();
                }

            }
           logProcessing = createLogFileForInvoice(PROCESSING_FILE_NAME, absLogProcessJobID);
           generated = initializeGeneralData(proxyPL, logProcessing, false);
           if(!generated){
               return generated;
           }
           ArrayList subTypesRegular = new ArrayList();
           subTypesRegular.add(new Integer(0));
           subTypesRegular.add(new Integer(2));

           showMessage(proxyPL, logProcessing, res.getString("Invoice_Business_Unit") + " " + invoiceBU.getCode() + " " + invoiceBU.getDescription());
           showMessage(proxyPL, logProcessing, res.getString("Frequency") + " " + invoiceFrequency.getInvoiceFrequencyNumber()+
                   " " + invoiceFrequency.getDescription(session.getCurrentLanguage()));
           showMessage(proxyPL, logProcessing, res.getString("InvoicedInAdv"));
           showMessage(proxyPL, logProcessing, "\t" + res.getString("Cut_Off_Date") + " " + (cutOffDate != null?ABSUtil.getDefaultDateFormat().format(cutOffDate):"null"));
           showMessage(proxyPL, logProcessing, res.getString("Invoice_Date") + " " + ABSUtil.getDefaultDateFormat().format(invoiceDate));
           logMissingPrices = createLogFileForInvoice(MISSING_PRICE_FILE_NAME, absLogProcessJobID);
           initLogMissingPrices(logMissingPrices);
           logNotProcessedNotes = createLogFileForInvoice(NOT_PROCESSED_FILE_NAME, absLogProcessJobID);
           initLogNotProcessedNotes(logNotProcessedNotes);
           if (hasPWBBasis) {
               logNotClosedBatches = createLogFileForInvoice(NOT_CLOSED_BATCHES_FILE_NAME, absLogProcessJobID);
               initLogNotClosedBatches(logNotClosedBatches);
           }
           
           ArrayList allowedCustomerRentPeriods = new ArrayList();
           allowedCustomerRentPeriods.add(new Integer(0));
           customers = pdCustomer.getCustomersToInvoice(invoiceFrequency.getID(), customer.getNumber(), customer.getNumber(), false, false, allowedCustomerRentPeriods, invoiceBU, false);
                   
           if (customers == null || customers.size() ==  0){
               //customer for which invoicing is selected has no order for this invoice BU

               showErrorMessage(proxyPL, logProcessing, res.getString("tproxyPL_ErrorMessage"));
               return false;
           }
           else{
               proxyPL.setNoOfUnitsBar(customers.size());

               customer = (Customer) customers.get(0);
               this.actionsAfterSwitchingCustomer(proxyPL, logProcessing, customer);
               customer.setNewCutOffDate(cutOffDate);
               ArrayList custActivities = null;

               // activity groups
               boolean isInvoicedPerActivity = hasInvoicePerActivity && customer.isSplitInvoicesPerActivity();
               ArrayList customerActivities = pdCustomerActivities.getAllActivitiesInvoicedByBU(customer.getID(),
                       invoiceBU.getID(), null, -1L, isInvoicedPerActivity ? invoiceFrequency.getID() : -1L );

               if (customerActivities != null) {
                   custActivities = new ArrayList();
                   Iterator it = customerActivities.iterator();
                   while (it.hasNext()) {
                       CustomerActivities custActivity = (CustomerActivities) it.next();
                       if (custActivity.isIncludeNotActivityRelCharges()) {
                           custActivities.add(custActivity.isIncludeNotActivityRelCharges());
                           break;
                       }
                   }
            
                   if (custActivities.isEmpty())
                       custActivities.add(false);
                   custActivities.add(customerActivities);
               }
               boolean isCalledFromCreateCorrectionInvoice = true;
               checkInfoAndProcessCustomer(proxyPL, customer, invoiceBU, cutOffDate,null, null,
                       invoiceDate, null, null,
                       null, null, logProcessing,
                       logMissingPrices, logNotProcessedNotes,
                       false, true, 2,
                       true, 0L, 0L, true,false,
                        custActivities, null,
                       false, true, false,isCalledFromCreateCorrectionInvoice, false,
                        null, logNotClosedBatches,
                       null,null,
                       null,null,
                       null,formInAdvanceToInArrear,true, null);
               
                Transaction.commit();
                
                proxyPL.incrementBar();
                return true;
           }
       }catch(ProcessCancelledException pce){
       }catch(SeqNextValFailure snvfe){
           showErrorMessage(proxyPL, logProcessing, snvfe.getMessage());
           return false;
       }catch(Exception ex){
           showErrorMessage(proxyPL, logProcessing, "tproxyPL_ErrorMessage1"
                   + ex.getMessage());
           ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("Generate_Invoices"));
           return false;
       }finally{
           try{
               if (noOfMissingPrices >0){
                   showErrorMessage(proxyPL,logProcessing,res.getString(" proxyPL_ErrorMessage2") + " " + noOfMissingPrices + " " +
                           res.getString("missing_prices_see_") + logMissingPrices.getLogFileName() + ">");
               }
               if (noOfNotProcessedNotes > 0){
                   showErrorMessage(proxyPL, logProcessing, res.getString(" proxyPL_ErrorMessage2") + " " + noOfNotProcessedNotes + " " +
                           res.getString("not_processed_notes") + logNotProcessedNotes.getLogFileName() + ">");
               }

               if (noOfNotClosedBatches > 0) {
                   showErrorMessage(proxyPL, logProcessing, res.getString(" proxyPL_ErrorMessage2") + " " + noOfNotClosedBatches + " " +
                           res.getString("not_cloased_batches") + logNotClosedBatches.getLogFileName() + ">");
               }
               showMessage(proxyPL, logProcessing, res.getString("Number_of_invoices") + " " + noOfInvoicesGenerated);
               showMessage(proxyPL, logProcessing, res.getString("Total_invoice_amount") + " " + ABSUtil.round(generatedAmount,7) + ", " +
                           res.getString("last_gen_invoice")+ " " + ABSUtil.round(lastGeneratedAmount,7));
               if (logProcessing != null){
                   logProcessing.end();
               }
               if (logMissingPrices != null){
                   logMissingPrices.end();
               }
               if (logNotProcessedNotes != null){
                   logNotProcessedNotes.end();
               }
                if (logNotClosedBatches != null) {
                    logNotClosedBatches.end();
                }
            } catch(Exception ex){
               ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_closing_log"));
           }
           
           proxyPL.endProcess(session);
       }
       return false;
   }
   private boolean findValueInArray(Activity a, ArrayList activityGroups){
       if (a == null || activityGroups == null || activityGroups.size() == 0) {          
           return true;
       }
       Iterator it=activityGroups.iterator();
       long activityID;
       while(it.hasNext())
       {
           CustomerActivities cua = (CustomerActivities)it.next();
           activityID=cua.getActivity().getID();
           if(a.getID()==activityID)
           {
               return true;
           }
       }
       return false;
       
   }
   private boolean verifyIncludeNotActivityRelated(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, ArrayList activityGroups) {
       if (activityGroups == null) {          
           return true;
       }
       
       if (activityGroups.size() > 0) {
           // true as soon as one activity has includeNotActivityRelCharges = 'Y'
           Iterator it = activityGroups.iterator();
           while (it.hasNext()) {
               CustomerActivities cua = (CustomerActivities)it.next();
               if (cua.isIncludeNotActivityRelCharges()) {    
                   showMessage(proxyPL, logProcessing, "Activity code : " + cua.getActivity().getCode() + " has includeNotActivityRelCharges = Y");                   
                   return true;
               }   
           }  
           
       }
       else
           return false;
       
       return false;
   }
    private ArrayList createActivityGroups(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, ArrayList custActivities) {
        ArrayList activityGroups = new ArrayList();
        ArrayList activityGroupNonSeparteInvoice = new ArrayList();
        if (custActivities == null || custActivities.size() == 0) {
            return null;
        }        
        Iterator it = custActivities.iterator();
        while (it.hasNext()) {
            ArrayList activityGroupSeparteInvoice = new ArrayList();
            CustomerActivities cua = (CustomerActivities)it.next();
            if (cua.isSeparateInvoice()) {
                showMessage(proxyPL, logProcessing, "Activity code : " + cua.getActivity().getCode() + " is separated invoiced");                
                activityGroupSeparteInvoice.add(cua);
                activityGroups.add(activityGroupSeparteInvoice);                
            } else {
                showMessage(proxyPL, logProcessing, "Activity code : " + cua.getActivity().getCode() + " is not separated invoiced");
                activityGroupNonSeparteInvoice.add(cua);
            }
        }
        if (activityGroupNonSeparteInvoice != null && activityGroupNonSeparteInvoice.size() > 0) {
            activityGroups.add(activityGroupNonSeparteInvoice);
        }         
        
        return activityGroups;
        
    }
    
    
    /**
     * Creates a credit correction invoice for each previously generated invoice in advance
     * of the customer that is to be credited, and marks that invoice as credited.
     *
     * @param customer the customer whose invoices in advance are credited
     * @param calledFromDialog the caller, used for the process job log
     * @return true if the process completed
     */
    public boolean createCreditCorrectionInvoicesHTS(Customer customer,
                                                     String calledFromDialog) throws ServerArchipelException, IOException, ProcessCancelledException {
        ProxyCallbackProgressListener proxyPL =
            new ProxyCallbackProgressListener(null);
        ScheduledProcessLogFile logProcessing = null;
        noOfInvoicesGenerated = 0;
        long absLogProcessJobID = -1;
        InvoiceHeader creditInvoiceHeader = null;
        try {
            proxyPL.startProcess();
            pdCustomer.loadInfo(customer);
            // Log
            if (settingLogDestination > -1 && settingLogDestination != 1) {
                LogProcessJob logProcessJob = (LogProcessJob)Main.getBean(LogProcessJob.class);
                ContextAbsLogProcessJobCreation contextAbsLogprocess =
                    new ContextAbsLogProcessJobCreation(calledFromDialog);
                AbsLogProcessJob absLogProcessJob =
                    (AbsLogProcessJob)logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
                if (absLogProcessJob != null) {
                    absLogProcessJobID = absLogProcessJob.getID();
                }

            }
            logProcessing =
                    createLogFileForInvoice(PROCESSING_FILE_NAME, absLogProcessJobID);
            boolean generated =
                initializeGeneralData(proxyPL, logProcessing, false);
            
            if (!generated) {
                return generated;
            }

            ArrayList invoicesInAdvToBeCredited =
            pdInvoiceHeader.getPrevInvoicesInAdvToBeCredited(customer.getID());

            for (Iterator it = invoicesInAdvToBeCredited.iterator();
                     it.hasNext(); ) {
                    InvoiceHeader ih = (InvoiceHeader)it.next();
                    pdInvoiceHeader.load(ih);
                    creditInvoiceHeader = addCreditCorrectionInvoiceHTSSplitUp(ih);
                    saveInvoiceHeader(proxyPL, logProcessing, null, creditInvoiceHeader, "", false, true);
                    ih.setCredited(1);
                    pdInvoiceHeader.store(ih);                
            }
            proxyPL.incrementBar();
        return true;
        } catch (SeqNextValFailure snvfe) {
            showErrorMessage(proxyPL, logProcessing, snvfe.getMessage());
            ExceptionHandlerServer.handle(snvfe);
            return false;
        } catch (Exception ex) {
            showErrorMessage(proxyPL, logProcessing, "tproxyPL_ErrorMessage1" + ex.getMessage());
            ExceptionHandlerServer.handle(ex, res.getString("Generate_Invoices"));
            return false;
        } finally {
            try {
                showMessage(proxyPL, logProcessing,
                            res.getString("Number_of_invoices") + " " + noOfInvoicesGenerated);
                showMessage(proxyPL, logProcessing,
                            res.getString("Total_invoice_amount") + " " + ABSUtil.round(generatedAmount, 7) +
                            ", " + res.getString("last_gen_invoice") + " " +
                            ABSUtil.round(lastGeneratedAmount, 7));
                if (logProcessing != null) {
                    logProcessing.end();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_closing_log"));
            }

            if (absLogProcessJobID > 0) {
                Main.getBean(LogProcessJob.class).updateAbsLogProcessJobForEndTimestamp(absLogProcessJobID);
            }
            proxyPL.endProcess(session);
            
        }

    }

    protected InvoiceHeader addCreditCorrectionInvoiceHTSSplitUp(InvoiceHeader originalInvoiceHeader) throws ServerArchipelException {
        ArrayList addInvoices = new ArrayList();
        InvoiceHeader creditInvoiceHeader = null;
        if (originalInvoiceHeader.getSplitUpCode() != null &&
            originalInvoiceHeader.getCustomer() != null) {
            addInvoices = pdInvoiceHeader.getAddSplitUpInvoices(originalInvoiceHeader.getID(),
            originalInvoiceHeader.getCustomer().getID(),
            originalInvoiceHeader.getInvoiceDate(),
            originalInvoiceHeader.getInvoiceFrequency().getID(),
            originalInvoiceHeader.getInvoiceBusinessUnit().getID(),
                0,
            "2");
        }
        // the original invoice is always added last
        if (addInvoices == null) {
            addInvoices = new ArrayList();
        }
        addInvoices.add(originalInvoiceHeader);
        long idIH = -1;
        for (Iterator it = addInvoices.iterator(); it.hasNext(); ) {
            InvoiceHeader ih = (InvoiceHeader)it.next();
            pdInvoiceHeader.load(ih);
            creditInvoiceHeader = addCreditCorrectionInvoiceHTS(ih);
        }
        return creditInvoiceHeader;
    }



}
