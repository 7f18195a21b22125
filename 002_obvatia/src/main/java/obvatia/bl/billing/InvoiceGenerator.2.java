package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Activity;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCountry;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
@Deprecated
public class InvoiceGenerator extends InvoiceGenerator_Rent{

protected InvoiceHeader firstInvoiceCreated;
protected Set activitiesNotInvoiced;

/**
 * This method create the invoices.
 */
public ArrayList generateInvoices(long absLogProcessJobID, ProxyCallbackProgressListener proxyPL, BusinessUnit invoiceBU,
                Cluster cluster, InvoiceFrequency invoiceFrequency,
                long minCustomerNo, long maxCustomerNo, boolean allCustomers,
                Date cutOffDate, Date fromDate, Date toDate,
                Date invoiceDate, boolean excludeCustomersInCluster,
                Date fromDateInAdvance, Date toDateInAdvance, boolean onlySales,
                boolean pwbCustomers, int pwbSelection, boolean pwbClients, 
                long minClientNo, long maxClientNo, boolean allClients,
                boolean onlyGenerateCorectionInv, boolean generateCreditInvoice, Boolean isEndOfYearInvoicing, boolean corectionsOnly, boolean generateRevenueInvoices,
                boolean closeActivitiesForPeriod, RouteControl routeControl, RouteStop routeStop, Stop stop, boolean directInvoiceAllServices,
                ScheduledProcessLogFile logProcessingDirect, ScheduledProcessLogFile logMissingPricesDirect, ScheduledProcessLogFile logNotProcessedNotesDirect, ScheduledProcessLogFile logFinalization, 
                InvoiceFinalization invoiceFinalization,

                boolean simulationJob, ScheduledProcessLogFile logProcessing, ScheduledProcessLogFile logNotInvoicedActivities, ScheduledProcessLogFile logMissingPrices, ScheduledProcessLogFile logNotProcessedNotes, ScheduledProcessLogFile logNotClosedBatches, ScheduledProcessLogFile logNotInvoicedCustomers,
                Date downPaymentsDate
                ) throws ServerArchipelException
{
  ArrayList invoicesGenerated = new ArrayList();
  try{
    ArrayList customers=null;
    ArrayList custActivities = null;
    ArrayList customerActivitiesForDifferentInvoice = null;
    ArrayList allowedCustomerRentPeriods;
    java.util.Date cutOffDateCA = null;

    boolean isTaxDefinitionUS = AppServer.getInstance().isTaxDefinitionUS(session);
    if(isTaxDefinitionUS && PDCountry.getNumberOfTaxableCountries()>1){
	throw new ServerArchipelException("Invoice generation can not be started because tax is defined for multiple countries !");
    }
    if(!initializeGeneralData(proxyPL, logProcessing, false)){
		return null;
    }
    ArrayList<Integer> subTypesRegular = new ArrayList<Integer>();
    subTypesRegular.add(0);subTypesRegular.add(2);
    ArrayList<Integer> subTypesReference = new ArrayList<Integer>();
    subTypesReference.add(1);subTypesReference.add(2);    
    if(invoiceFrequency != null &&invoiceFrequency.isMonthly() && downPaymentsDate == null){
     useReferenceSQMats = pdPlantProcess.isProcessDefinedPerPlant(72L,invoiceBU.getPlant().getID());
     useReferenceSQItems = pdPlantProcess.isProcessDefinedPerPlant(71L,invoiceBU.getPlant().getID());
     if(useReferenceSQItems)showMessage(proxyPL, logProcessing, "Process \" Reference SQ items in circulation \" is defined per plant. \n In advance lines were be calculated for SQItemInCirculation having subtypes 1 or 2");
     if(useReferenceSQMats)showMessage(proxyPL, logProcessing, "Process \" Reference SQ mats in circulation \" is defined per plant. \n In advance lines were be calculated for SQMatInCirculation having subtypes 1 or 2");
    }else{
     useReferenceSQMats = false;
     useReferenceSQItems = false;
    }
    if(onlySales)//allow only the sales notes
    {
      for(int i = 0; i < invoiceLineTypes.length; i++)
          if(i != 5 && i != 17 && i != 16 && i != 18)
          {
            invoiceLineTypes[i] = null;
          }
    }
    // Show general informations in the log
    showMessage(proxyPL, logProcessing,res.getString("Invoice_Business_Unit") + " " + invoiceBU.getCode() + " " + invoiceBU.getDescription());
    if(cluster != null)
    {
      showMessage(proxyPL, logProcessing,res.getString("Cluster") + " " + cluster.getCode() + " " + cluster.getDescription());
    } else
    {
        showMessage(proxyPL, logProcessing,res.getString("Frequency") + " " + invoiceFrequency.getInvoiceFrequencyNumber() + " " + invoiceFrequency.getDescription(session.getCurrentLanguage()));
        if(!allCustomers)
        showMessage(proxyPL, logProcessing,res.getString("From_Customer") + " " + minCustomerNo + " " + res.getString("to") + " " + maxCustomerNo );
    }

    if(downPaymentsDate != null){
       showMessage(proxyPL, logProcessing,res.getString("DownPayments_invoice") );
       showMessage(proxyPL, logProcessing,"\t"+res.getString("DownPayment_Date") + " " + ABSUtil.getDefaultDateFormat().format(downPaymentsDate)) ;
    }else if(cutOffDate == null && !onlyGenerateCorectionInv){
       showMessage(proxyPL, logProcessing,res.getString("Additional_invoices") );
       showMessage(proxyPL, logProcessing,"\t"+res.getString("From_Date") + " " + ABSUtil.getDefaultDateFormat().format(fromDate) + " " + res.getString("to") + " " + ABSUtil.getDefaultDateFormat().format(toDate)) ;
    } else {
      if(onlyGenerateCorectionInv){
         showMessage(proxyPL, logProcessing,res.getString("msgOnlyGenInvForCorr") );
         if(generateCreditInvoice)
           showMessage(proxyPL, logProcessing,"\t"+res.getString("msgGenerateCreditInvoices")) ;
      }else if(fromDateInAdvance == null)showMessage(proxyPL, logProcessing,res.getString("Not_yet_invoiced"));
      else  showMessage(proxyPL, logProcessing,res.getString("InvoicedInAdv"));
      showMessage(proxyPL, logProcessing,"\t" +res.getString("Cut_Off_Date") + " " + (fromDateInAdvance != null && hasModuleCorrectionsInvoicesInAdvance ? "("+res.getString("msgInvServUntDate")+")"+" " : "") + ": " + (cutOffDate != null ? ABSUtil.getDefaultDateFormat().format(cutOffDate):"null"));
    }
     showMessage(proxyPL, logProcessing,res.getString("Invoice_Date") + " " + ABSUtil.getDefaultDateFormat().format(invoiceDate));
     
    if(fromDateInAdvance != null){
      showMessage(proxyPL, logProcessing,res.getString("InvoicedInAdv1") + " " + ABSUtil.getDefaultDateFormat().format(fromDateInAdvance) + " " + res.getString("to") + " " + ABSUtil.getDefaultDateFormat().format(toDateInAdvance));
    }
    if(onlySales)showMessage(proxyPL, logProcessing,res.getString("msgOnlySalesNotes"));

    // Initialize the log instance
    if(logMissingPrices == null){
     if(logMissingPricesDirect == null){
        logMissingPrices = createLogFileForInvoice(generateRevenueInvoices ? MISSING_PRICE_FILE_NAME+"ForRevenue" : MISSING_PRICE_FILE_NAME, absLogProcessJobID);
        initLogMissingPrices(logMissingPrices);
     }else logMissingPrices = logMissingPricesDirect;
    }

    if(logNotProcessedNotes == null){
     if(logNotProcessedNotesDirect == null){
        logNotProcessedNotes = createLogFileForInvoice(generateRevenueInvoices ? NOT_PROCESSED_FILE_NAME+"ForRevenue" : NOT_PROCESSED_FILE_NAME, absLogProcessJobID);
        initLogNotProcessedNotes(logNotProcessedNotes);
        logNotInvoicedActivities = createLogFileForInvoice(NOT_INVOICED_ACTIVITTIES_FILE_NAME, absLogProcessJobID);
        initLogNotInvoicedActivities(logNotInvoicedActivities);
     }else logNotProcessedNotes = logNotProcessedNotesDirect;
    }

    if(hasPWBBasis){
       logNotClosedBatches = createLogFileForInvoice(NOT_CLOSED_BATCHES_FILE_NAME, absLogProcessJobID);
       initLogNotClosedBatches(logNotClosedBatches);
    }
    
    // define the rent period allowed
    allowedCustomerRentPeriods = new ArrayList();
    if(cutOffDate != null || onlyGenerateCorectionInv) // calculate invoice
    {
      boolean invoiceRentInAdvance = fromDateInAdvance != null;
      if(!invoiceRentInAdvance && !onlyGenerateCorectionInv)
        allowedCustomerRentPeriods.add(new Integer(0));
      else {
        allowedCustomerRentPeriods.add(new Integer(1));
        allowedCustomerRentPeriods.add(new Integer(2));
      }
    }

    showMessage(proxyPL, logProcessing,res.getString("msgCalculationNoCust"));

    // Get the list of customers to invoice
    if(cluster != null)
      customers = pdCustomer.getCustomersToInvoice(cluster.getID(),
        false, allowedCustomerRentPeriods, invoiceBU, onlyGenerateCorectionInv,false, pwbSelection == 1, corectionsOnly, false, false);
    else
      customers = pdCustomer.getCustomersToInvoice(invoiceFrequency.getID(),
        allCustomers ? -1 : minCustomerNo, allCustomers ? -1 : maxCustomerNo, false,
        excludeCustomersInCluster, allowedCustomerRentPeriods, invoiceBU, onlyGenerateCorectionInv, false, pwbSelection == 1, corectionsOnly, false, false);

    if(customers == null || customers.size() == 0){
      showErrorMessage(proxyPL, logProcessing,res.getString("tproxyPL_ErrorMessage"));
      return null;
    }

    showMessage(proxyPL, logProcessing,customers.size() + " " + res.getString("msgNoCust"));

    // If we are in debug mode and we have more than 100 customers, stop.
    if(DEBUG_LEVEL > 0 && customers.size() > 100)
    {
      showErrorMessage(proxyPL, logProcessing,res.getString("msgDebugInvoice"));
      return null;
    }

    // Initialize the progress bar with the number of customers
    if(proxyPL != null)proxyPL.setNoOfUnitsBar(customers.size());
    Iterator itCustomers = customers.iterator();
    int noCust = 0;
    if(logNotInvoicedCustomers == null){
     logNotInvoicedCustomers = createLogFileForInvoice(NOT_INVOICED_CUSTOMERS_FILE_NAME, absLogProcessJobID);
     initLogNotInvoicedCustomers(logNotInvoicedCustomers);
    }
    while(itCustomers.hasNext())
    {
      sqProcessHelper.prepareCache();
      Customer customer = (Customer)itCustomers.next();
      actionsAfterSwitchingCustomer(proxyPL, logProcessing, customer);
      noCust++;
      runGarbageCollector = noCust % 500 == 0;
      int invoiceType = onlyGenerateCorectionInv ? 6 :
                        downPaymentsDate != null ? 8 :
                        cutOffDate != null ? 1 : 4;
      custActivities = null;
      boolean isInvoicedPerActivity = hasInvoicePerActivity && customer.isSplitInvoicesPerActivity();
      customerActivitiesForDifferentInvoice = null;
      cutOffDateCA = null;
      if(invoiceType == 1 || generateRevenueInvoices){
         ArrayList customerActivities = pdCustomerActivities.getAllActivitiesInvoicedByBU(customer.getID(), invoiceBU.getID(), null, -1, isInvoicedPerActivity ? invoiceFrequency.getID() : -1);
         if(customerActivities != null){
            custActivities = new ArrayList();//[0]include not activity related charges; [1]customerActivities
            Iterator it = customerActivities.iterator();
            while(it.hasNext()){
              CustomerActivities custActivity = (CustomerActivities)it.next();
              if(cutOffDateCA == null)
                cutOffDateCA = custActivity.getCutOffDate();
              if(custActivity.isIncludeNotActivityRelCharges()){
                custActivities.add(custActivity.isIncludeNotActivityRelCharges());
                break;
              }
            }
            if(custActivities.isEmpty()){
              custActivities.add(false); 
            }
            custActivities.add(customerActivities);
         }
         if(isInvoicedPerActivity && fromDateInAdvance == null && cutOffDate != null && customerActivities != null && customerActivities.size() > 0){
            firstInvoiceCreated = null;
            activitiesNotInvoiced = new HashSet();
            Iterator it = customerActivities.iterator();
            customerActivitiesForDifferentInvoice = new ArrayList();
            ArrayList customerActivitiesCombinable = new ArrayList();
            ArrayList custActivitiesForDifferentInvoice = new ArrayList();//[0]include not activity related charges; [1]customer activities
            while(it.hasNext()){
              CustomerActivities custActivity = (CustomerActivities)it.next();
              if(!custActivity.isSeparateInvoice()){
                customerActivitiesCombinable.add(custActivity);
                it.remove();
              }
            }
            if(customerActivitiesCombinable.size() > 0){
              custActivitiesForDifferentInvoice.add(0, verifyIncludeNotActivityRelated(null, null, customerActivitiesCombinable));
              custActivitiesForDifferentInvoice.add(1, customerActivitiesCombinable);
              customerActivitiesForDifferentInvoice.add(custActivitiesForDifferentInvoice);
            }
            it = customerActivities.iterator();
            while(it.hasNext()){
              custActivitiesForDifferentInvoice = new ArrayList();
              CustomerActivities custActivity = (CustomerActivities)it.next();
              custActivitiesForDifferentInvoice.add(0, custActivity.isIncludeNotActivityRelCharges());
              ArrayList ca = new ArrayList();
              ca.add(custActivity);
              custActivitiesForDifferentInvoice.add(1, ca);
              customerActivitiesForDifferentInvoice.add(custActivitiesForDifferentInvoice);
            }
         }
      }
      previousIHsInAdvanceToCorrect = null;
      if(invoiceType == 8){
             checkInfoAndProcessCustomerForDownPaymentInvoice(proxyPL, customer, invoiceBU, invoiceDate, cluster, logProcessing, downPaymentsDate);
             Transaction.commit();
             if(proxyPL != null)proxyPL.incrementBar();
      }else if(onlyGenerateCorectionInv || corectionsOnly){
             checkInfoAndProcessCustomerForCorrectionInvoice(proxyPL, customer, invoiceBU, invoiceDate, cluster, logProcessing, logMissingPrices, logNotProcessedNotes, onlySales, pwbCustomers, pwbSelection, pwbClients, minClientNo, maxClientNo, allClients, generateCreditInvoice, false, isInvoicedPerActivity ? (ArrayList)custActivities.get(1) : null, corectionsOnly);
             Transaction.commit();
             if(proxyPL != null)proxyPL.incrementBar();
      }else{
             if(customerActivitiesForDifferentInvoice == null && cutOffDateCA != null){
                customerActivitiesForDifferentInvoice  = new ArrayList();
                customerActivitiesForDifferentInvoice.add(custActivities);
             }
             Iterator itCustomerActivitiesForDifferentInvoice = null;
             if(customerActivitiesForDifferentInvoice != null && customerActivitiesForDifferentInvoice.size() > 0)
               itCustomerActivitiesForDifferentInvoice = customerActivitiesForDifferentInvoice.iterator();
             ArrayList invoices = new ArrayList();
             //used for invoicing the activities separately.
             boolean customerChanged = false;
             long prevCustID = -1;
             while(true){
                if(itCustomerActivitiesForDifferentInvoice != null && itCustomerActivitiesForDifferentInvoice.hasNext()){
                     Object obj = itCustomerActivitiesForDifferentInvoice.next();
                     if(obj instanceof ArrayList)custActivities = (ArrayList)obj;
                }
                customerChanged = prevCustID != customer.getID() ? true : false;
                if(itCustomerActivitiesForDifferentInvoice != null || invoiceType == 4){
                    invoices = checkInfoAndProcessCustomer(proxyPL, customer, invoiceBU, cutOffDate, fromDate,
                         toDate, invoiceDate, cluster, invoiceFrequency,
                         fromDateInAdvance, toDateInAdvance, logProcessing,
                         logMissingPrices, logNotProcessedNotes, onlySales, pwbCustomers, pwbSelection, pwbClients,
                         minClientNo,maxClientNo, allClients, simulationJob, custActivities, isEndOfYearInvoicing, false, settingStoreTestInvoiceJob, generateRevenueInvoices, false, closeActivitiesForPeriod, logNotInvoicedActivities, logNotClosedBatches, routeControl, routeStop, stop, logFinalization, invoiceFinalization, false, customerChanged, logNotInvoicedCustomers);
                    if(invoices != null)invoicesGenerated.addAll(invoices);
                    
                    if(!generateRevenueInvoices && !directInvoiceAllServices || noOfMissingPrices <= 0) 
                    	Transaction.commit();
                    else Transaction.rollback(); 
                           
                }
                if(proxyPL != null)proxyPL.incrementBar();
                prevCustID = customer.getID();
                if(itCustomerActivitiesForDifferentInvoice == null || itCustomerActivitiesForDifferentInvoice.hasNext() == false) break;
             }
             if(activitiesNotInvoiced != null && activitiesNotInvoiced.size() > 0 && isInvoicedPerActivity && firstInvoiceCreated != null && firstInvoiceCreated.getNextPeriodStartDate() == null){
               Iterator activitiesInvoicedIt = activitiesNotInvoiced.iterator();
               while(activitiesInvoicedIt.hasNext()){
                 Activity activity = (Activity)activitiesInvoicedIt.next();
                 if(closeActivitiesForPeriod){
                     ActivityPerInvoice activityPerInvoice = new ActivityPerInvoice();
                     activityPerInvoice.setInvoiceHeader(firstInvoiceCreated);
                     activityPerInvoice.setActivity(activity);
                     activityPerInvoice.setRestoreCutOffDate(false);
                     try{
                      pdActivityPerInvoice.create(activityPerInvoice);
                      Transaction.commit();
                     }catch(Exception ex){Transaction.rollback(); ExceptionHandlerServer.handle(ex);}
                 }
                 addToLog(logNotInvoicedActivities,  customer.getNumber() + ";" + activity.getCode() + ";"+ (closeActivitiesForPeriod ? firstInvoiceCreated.getEndDate() : ""), 3);
                 noOfNotInvoicedActivities++;
               }
             }
        }
    }

    return invoicesGenerated;

  } catch(ProcessCancelledException pce){
  } catch (SeqNextValFailure snvfe){
          showErrorMessage(proxyPL, logProcessing, snvfe.getMessage());
  } catch (Exception ex) {
          showErrorMessage(proxyPL, logProcessing,res.getString("tproxyPL_ErrorMessage1")+ex.getMessage());
          ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("Generate_Invoices"));
  } finally{
  try{
    if(noOfMissingPrices > 0 && logMissingPricesDirect == null )showErrorMessage(proxyPL, logProcessing,res.getString(" proxyPL_ErrorMessage2")+" "+noOfMissingPrices+" "+res.getString("missing_prices_see_") + logMissingPrices.getLogFileName() +">");
    if(noOfNotProcessedNotes > 0 && logNotProcessedNotesDirect == null )showErrorMessage(proxyPL, logProcessing,res.getString(" proxyPL_ErrorMessage2")+" "+noOfNotProcessedNotes+" "+res.getString("not_processed_notes") + logNotProcessedNotes.getLogFileName() +">");
    if(noOfNotInvoicedActivities > 0 && logNotInvoicedActivities != null )showErrorMessage(proxyPL, logProcessing,res.getString(" proxyPL_ErrorMessage2")+" "+noOfNotInvoicedActivities+" "+res.getString("not_invoiced_activities") + logNotInvoicedActivities.getLogFileName() +">");

    if(noOfNotClosedBatches > 0 && logNotClosedBatches != null ) showErrorMessage(proxyPL, hasModulePWBBASIS ? logProcessing : null,res.getString(" proxyPL_ErrorMessage2")+" "+noOfNotClosedBatches+" "+res.getString("not_cloased_batches") +  logNotClosedBatches.getLogFileName() +">");
    if(noOfNotInvoicedCustomers > 0 && logNotInvoicedCustomers != null )showErrorMessage(proxyPL, logProcessing,res.getString(" proxyPL_ErrorMessage2")+" "+noOfNotInvoicedCustomers+" "+res.getString("not_invoiced_customers") + logNotInvoicedCustomers.getLogFileName() +">");
    if(logNotProcessedNotesDirect == null ){
     showMessage(proxyPL, logProcessing,res.getString("Number_of_invoices") + " " + noOfInvoicesGenerated);
     if(cutOffDate != null)showMessage(proxyPL, logProcessing,res.getString("Total_invoice_amount") + " " + ABSUtil.round(generatedAmount, 3) + ", " + res.getString("last_gen_invoice") + " " + (invoiceFrequency != null ? res.getString("frequency")+invoiceFrequency.getInvoiceFrequencyNumber() : " ") + " " + ABSUtil.round(lastGeneratedAmount, 3));
     else showMessage(proxyPL, logProcessing,res.getString("Total_invoice_amount") + " " + ABSUtil.round(generatedAmount, 3));
    }
    if(logProcessing != null && logProcessingDirect == null )logProcessing.end();
    if(logMissingPrices != null && logMissingPricesDirect == null )logMissingPrices.end();
    if(logNotProcessedNotes != null && logNotProcessedNotesDirect == null )logNotProcessedNotes.end();
    if(logNotInvoicedActivities != null ) logNotInvoicedActivities.end();
    if(logNotClosedBatches != null ) logNotClosedBatches.end();
    
    }catch(Exception ex){
     ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("Error_closing_log"));
    }
  }
    return null;
  }
}
