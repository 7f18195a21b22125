package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductGroup;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.product.Activity;
import obvatia.bl.session.AppServer;
import obvatia.dal.customer.PDCountry;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import java.util.HashSet;
import java.util.Iterator;
import obvatia.bl.session.Session;
import java.util.Hashtable;
import obvatia.bl.customer.Currency;
import obvatia.bl.plant.PlantService;
import obvatia.exceptions.TooManySqitemincirculationLinesToProcessException;
import obvatia.util.SelectionCriteria;
import java.io.IOException;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.ProductListPerCustomer;
import java.util.Collections;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.pwb.Client;
import obvatia.bl.customer.CustomerDownPaymentInvLine;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import obvatia.bl.customer.CostCenterGroup;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.OnSiteInventoryAdjustment;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.SQLease;
import obvatia.bl.garment.WearerInventoryCredit;
import obvatia.bl.pwb.ClientDeliveryNoteSpecCharge;
import obvatia.bl.scan.EmblemHistory;
import obvatia.bl.scan.IssueHistory;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.scan.RepairHistory;
import obvatia.bl.scan.UniqueItemLoss;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.customer.CustomerLink;
import obvatia.util.SendReportsFromServer;
import java.sql.Types;
import obvatia.bl.garment.SQSetInCirculation;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.StandardDeliveryLine;
import java.util.Enumeration;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.PLPCDistribPointNoBudget;
import java.util.Calendar;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.DTOSQItemsInCirculation;
import obvatia.bl.customer.Season;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.bl.pwb.ClientResident;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import java.io.File;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Status;
import obvatia.bl.pwb.Batch;
import obvatia.util.ABSResourceBundle;
import java.util.Locale;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import obvatia.bl.customer.CustomerDownPayment;
import obvatia.bl.customer.PaymentTerms;

/**
 * This class is used to generate invoices for the customers of certain business unit.
 *
 */
@Service
@Scope("prototype")
@Deprecated
public class InvoiceGenerator extends InvoiceGenerator_Rent {

    protected HashMap plpcInvoicedCPFM = new HashMap();
    protected ArrayList allDatesInInvoicePeriod;
    protected ArrayList batchesNotInvoiced;
    protected InvoiceHeader firstInvoiceCreated;
    protected Set activitiesNotInvoiced;
    protected double totalGeneratedAmountOnRSC = 0.0;
    protected int noOfInvoicesGeneratedOnRSC = 0;


    @PostConstruct
    private void initialize() throws ServerArchipelException {
        initializeDelegates();
    }


    public ArrayList generateInvoices(CallbackObject pl, BusinessUnit invoiceBU, Cluster cluster, InvoiceFrequency invoiceFrequency,
                                      long minCustomerNo, long maxCustomerNo, boolean allCustomers, Date cutOffDate, Date fromDate, Date toDate,
                                      Date invoiceDate, boolean excludeCustomersInCluster, Date fromDateInAdvance, Date toDateInAdvance,
                                      boolean onlySales, boolean pwbCustomers, int pwbSelection,
                                      boolean pwbClients, long minClientNo, long maxClientNo, boolean allClients,
                                      boolean onlyGenerateCorectionInv,
                                      boolean generateCreditInvoice, Boolean isEndOfYearInvoicing, boolean corectionsOnly,
                                      String dialogCode, boolean generateRevenueInvoices, boolean closeActivitiesForPeriod,
                                      RouteControl routeControl, RouteStop routeStop, Stop stop, boolean directInvoiceAllServices, Date downPaymentsDate) throws ServerArchipelException {

        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        this.directInvoiceAllServices = directInvoiceAllServices;
        return generateInvoices(proxyPL, invoiceBU, cluster, invoiceFrequency, minCustomerNo, maxCustomerNo, allCustomers,
                cutOffDate, fromDate, toDate, invoiceDate, excludeCustomersInCluster, fromDateInAdvance, toDateInAdvance,
                onlySales, pwbCustomers, pwbSelection, pwbClients, minClientNo, maxClientNo, allClients, onlyGenerateCorectionInv, generateCreditInvoice, isEndOfYearInvoicing,
                corectionsOnly, dialogCode, generateRevenueInvoices, closeActivitiesForPeriod, routeControl, routeStop, stop, directInvoiceAllServices, null, null, null, null, null, downPaymentsDate);

    }

    public ArrayList generateInvoices(ProxyCallbackProgressListener proxyPL, BusinessUnit invoiceBU, Cluster cluster, InvoiceFrequency invoiceFrequency,
                                      long minCustomerNo, long maxCustomerNo, boolean allCustomers, Date cutOffDate, Date fromDate, Date toDate,
                                      Date invoiceDate, boolean excludeCustomersInCluster, Date fromDateInAdvance, Date toDateInAdvance,
                                      boolean onlySales, boolean pwbCustomers, int pwbSelection,
                                      boolean pwbClients, long minClientNo, long maxClientNo, boolean allClients, boolean onlyGenerateCorectionInv,
                                      boolean generateCreditInvoice, Boolean isEndOfYearInvoicing, boolean corectionsOnly,
                                      String dialogCode, boolean generateRevenueInvoices, boolean closeActivitiesForPeriod,
                                      RouteControl routeControl, RouteStop routeStop, Stop stop, boolean directInvoiceAllServices,
                                      ScheduledProcessLogFile logProcessingDirect, ScheduledProcessLogFile logMissingPricesDirect,
                                      ScheduledProcessLogFile logNotProcessedNotesDirect,
                                      ScheduledProcessLogFile logFinalization, InvoiceFinalization invoiceFinalization, Date downPaymentsDate) throws ServerArchipelException {
        if (!this.directInvoiceAllServices) {
            this.directInvoiceAllServices = directInvoiceAllServices;
        }

        ScheduledProcessLogFile logProcessing = null;
        if (logMissingPricesDirect == null) {
            noOfMissingPrices = 0;
            noOfNotProcessedNotes = 0;
            noOfNotInvoicedActivities = 0;
            noOfNotInvoicedCustomers = 0;
            noOfNotClosedBatches = 0;
            lastGeneratedAmount = 0;
            generatedAmount = 0;
            noOfInvoicesGenerated = 0;
        }

        long absLogProcessJobID = -1;

        try {
            List<Class<?>> cache = Arrays.asList(new Class<?>[]{Address.class, ProductGroup.class, ProductGroupPerCustomer.class});
            Transaction.startCaching(cache);

            if (!proxyPL.isProcessStarted()) {
                proxyPL.startProcess();
            }

            if (settingLogDestination > -1 && settingLogDestination != 1) {
                LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
                ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(dialogCode);
                AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
                if (absLogProcessJob != null) {
                    absLogProcessJobID = absLogProcessJob.getID();
                }
            }

            if (logProcessingDirect == null) {
                logProcessing = createLogFileForInvoice(generateRevenueInvoices ? PROCESSING_FILE_NAME + "ForRevenue" : PROCESSING_FILE_NAME, absLogProcessJobID);
            } else {
                logProcessing = logProcessingDirect;
            }


            return generateInvoices(absLogProcessJobID, proxyPL, invoiceBU, cluster, invoiceFrequency, minCustomerNo, maxCustomerNo, allCustomers,
                    cutOffDate, fromDate, toDate, invoiceDate, excludeCustomersInCluster, fromDateInAdvance, toDateInAdvance,
                    onlySales, pwbCustomers, pwbSelection, pwbClients, minClientNo, maxClientNo, allClients, onlyGenerateCorectionInv, generateCreditInvoice,
                    isEndOfYearInvoicing, corectionsOnly, generateRevenueInvoices, closeActivitiesForPeriod,
                    routeControl, routeStop, stop, directInvoiceAllServices, logProcessingDirect, logMissingPricesDirect,
                    logNotProcessedNotesDirect, logFinalization, invoiceFinalization, false, logProcessing, downPaymentsDate);

        } finally {

            if (!generateRevenueInvoices
                    && ("DeliveryNote".equals(dialogCode)
                    || "MaintainDeliveryNotes".equals(dialogCode)
                    || !this.directInvoiceAllServices)
            ) {
                proxyPL.endProcess(this.session);
            }

        }
    }


    public ArrayList generateInvoices(long absLogProcessJobID, ProxyCallbackProgressListener proxyPL, BusinessUnit invoiceBU, Cluster cluster, InvoiceFrequency invoiceFrequency,
                                      long minCustomerNo, long maxCustomerNo, boolean allCustomers, Date cutOffDate, Date fromDate, Date toDate,
                                      Date invoiceDate, boolean excludeCustomersInCluster, Date fromDateInAdvance, Date toDateInAdvance,
                                      boolean onlySales, boolean pwbCustomers, int pwbSelection, boolean pwbClients,
                                      long minClientNo, long maxClientNo, boolean allClients, boolean onlyGenerateCorectionInv,
                                      boolean generateCreditInvoice, Boolean isEndOfYearInvoicing, boolean corectionsOnly, boolean generateRevenueInvoices, boolean closeActivitiesForPeriod,
                                      RouteControl routeControl, RouteStop routeStop, Stop stop, boolean directInvoiceAllServices,
                                      ScheduledProcessLogFile logProcessingDirect, ScheduledProcessLogFile logMissingPricesDirect,
                                      ScheduledProcessLogFile logNotProcessedNotesDirect, ScheduledProcessLogFile logFinalization,
                                      InvoiceFinalization invoiceFinalization, boolean simulationJob, ScheduledProcessLogFile logProcessing, Date downPaymentsDate) throws ServerArchipelException {

        return generateInvoices(absLogProcessJobID, proxyPL, invoiceBU, cluster, invoiceFrequency, minCustomerNo, maxCustomerNo, allCustomers,
                cutOffDate, fromDate, toDate, invoiceDate, excludeCustomersInCluster, fromDateInAdvance, toDateInAdvance,
                onlySales, pwbCustomers, pwbSelection, pwbClients, minClientNo, maxClientNo, allClients, onlyGenerateCorectionInv, generateCreditInvoice,
                isEndOfYearInvoicing, corectionsOnly, generateRevenueInvoices, closeActivitiesForPeriod,
                routeControl, routeStop, stop, directInvoiceAllServices, logProcessingDirect, logMissingPricesDirect,
                logNotProcessedNotesDirect, logFinalization, invoiceFinalization, simulationJob, logProcessing,
                null, null, null, null, null, downPaymentsDate);
    }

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

	/** Per instance Data **/
	/** ================= **/
	
	

	
	
	/** Private Methods Section for Route Processing Flow **/
	/** ================================================== **/
	
	private ArrayList processRouteControl(ProxyCallbackProgressListener proxyPL,
										  BusinessUnit invoiceBU,
										  RouteControl routeControl,
										  int sortingType,
										  ScheduledProcessLogFile logProcessing,
										  ScheduledProcessLogFile logMissingPrices,
										  ScheduledProcessLogFile logNotProcessedNotes,
										  ScheduledProcessLogFile logFinalization,
										  InvoiceFinalization invoiceFinalization,
										  ScheduledProcessLogFile logNotClosedBatches) throws ServerArchipelException , ProcessCancelledException {
		
		//1- initialize a array list to hold and return the collection of invoice headers generated per route control
		ArrayList generatedInvoicesPerRouteControl = new ArrayList();
		
		try {
			//2- initialize variables
			InvoiceFrequency invoiceFrequency = new InvoiceFrequency(0);
			InvoiceFrequency invoiceFrequencyAllServices = null;
			Hashtable sessionPerInvoicingBU = null;
			Session ds = null;
			
			//3- load the informations of the route control object
			pdRouteControl.loadInfo(routeControl);
			
			//4- load the needed informations of the route object of the route control
			pdRoute.loadInfo(routeControl.getRoute());
			
			showMessage(proxyPL, logProcessing, res.getString("Process_Route_Control") + 
												routeControl.getRoute().getRouteNumber() + 
												res.getString("_Date") + ABSUtil.getDefaultDateFormat().format(routeControl.getDrivingDate()));
			
			//6- get the route stops of this route control which relative customers have to be processed
			//(sorting type 1 sorts by stop sequence)
			ArrayList routeStops = pdRouteStop.getRouteStopsAtCustomersToInvoice(routeControl, 
																				 session.getCurrentBusinessUnit(),
																				 (sortingType == 1)); 
			
			//7- check if this route has customer assigned to be invoiced if not then skip it
			if (routeStops == null || routeStops.size() == 0) {
				
				//not found!
				showMessage(proxyPL, logProcessing, "\t" + res.getString("No_Customer_found_"));

			} else {

				//customers found
				//total number of customers to be processed
				proxyPL.setNoOfSubunitsBar(routeStops.size());

				//8- iterate over the collected route stops of the route control to acquire their customers
				Iterator it = routeStops.iterator();
				
				while (it.hasNext()) {
					
					//get the next route stop
					RouteStop routeStop = (RouteStop) it.next();
					
					//set the route object into the route stop from the route control
					routeStop.setRoute(routeControl.getRoute());
					
					//get the stop from the route stop
					Stop stop = new Stop(routeStop.getSystemUserID());
					
					//initialize the invoice headers collection
					ArrayList generatedInvoicesPerStop = null;
					
					//load the needed information of the stop
					pdStop.loadInfo(stop);

					//12- check the stop status
					if (stop.getStatus() == 1) {

						//stop with status 1, no invoice will be made
						showWarningMessage(proxyPL, logProcessing, res.getString("Customer1") + " " + routeStop.getCustomer().getNumber() + ":" + " " + res.getString("No_invoice_was"));
							
					} else if (stop.getStatus() == 2) {
						
						//stop has moved to another route stop on another route control, it will not be processed now
						pdStop.loadInfo(stop.getMoveToStop());
						
						//load the route stop and the route control of the move to stop and the route of the route control 
						pdRouteStop.loadInfo(stop.getMoveToStop().getRouteStop());
						pdRoute.loadInfo(stop.getMoveToStop().getRouteStop().getRoute());
						pdRouteControl.loadInfo(stop.getMoveToStop().getRouteControl());
						
						//stop having move to stop, no invoice will be made
						showWarningMessage(proxyPL, 
										   logProcessing, 
										   res.getString("Customer1") + " " + routeStop.getCustomer().getNumber() + ":" + " " + res.getString("No_invoice_was1") + " " + 
												   stop.getMoveToStop().getRouteStop().getRoute().getRouteNumber() + " " + stop.getMoveToStop().getRouteStop().getRoute().getDescription() + " " + 
												   res.getString("for_driving_date") + " " + ABSUtil.getDefaultDateFormat().format(stop.getMoveToStop().getRouteControl().getDrivingDate()));
						
					} else if (stop.getServices() == 1) {
						
						//stop with services value 1, no invoice will be made
						showWarningMessage(proxyPL, logProcessing, res.getString("Customer1") + " " + routeStop.getCustomer().getNumber() + ":" + " " + res.getString("GenerateDirectInvoicesStop_Services_1"));
						
					} else {
						
						//invoicing directly
						if (stop.getStatus() == 3) {
							
							//stop has moved out to another route, it will be processed now
							stop.setMoveOutStop(pdStop.getMoveOutStop(stop.getID()));
							
							//load the route control of the move out stop
							pdRouteControl.loadInfo(stop.getMoveOutStop().getRouteControl());
							if (this.hasModuleDIRECTINVOICEALLSERVICES && hasModuleFAKT && 
								routeStop.getCustomer().getInvoiceFrequency().getID() == 5L && 
								ABSUtil.compareSQLDates(routeControl.getOriginalDrivingDate(), pdCustomerActivities.getMaxCutOffDate(routeStop.getCustomer().getID())) > 0) {
								
								//get credit status
								int credited = pdInvoiceHeader.getInvoiceCredited(stop.getID());
								if (credited < 0 || credited == 2) {

									//all services customers
									this.directInvoiceAllServices = true;
									if (sessionPerInvoicingBU == null) {
										sessionPerInvoicingBU = new Hashtable();
									}

									//get the invoicing business unit from the first customer activity
									BusinessUnit invoicingBUFromCA = routeStop.getCustomer().getAllCustomerActivities().get(0).getInvoiceBusinessUnit();
									if (!sessionPerInvoicingBU.containsKey(invoicingBUFromCA)) {
										//load the information of the invoice business unit
										pdBusinessUnit.loadInfo(invoicingBUFromCA);
										
										//get the new dummy session for this invoice business unit
										ds = AppServer.getInstance().createDummySession(invoicingBUFromCA.getPlant());
										ds.setSysUserProfile(session.getSysUserProfile());
										pdPlant.loadInfo(invoicingBUFromCA.getPlant());
										ds.setBusinessUnit(invoicingBUFromCA);

										sessionPerInvoicingBU.put(invoicingBUFromCA, ds);
									} else {
										//use the stored business unit equal to the invoicing business unit
										Iterator itInvoicingBUFromCA = sessionPerInvoicingBU.keySet().iterator();
										BusinessUnit invoicingBU = new BusinessUnit(-1);
										while(itInvoicingBUFromCA.hasNext() && !invoicingBUFromCA.equals(invoicingBU)) {
											invoicingBU = (BusinessUnit)itInvoicingBUFromCA.next();
										}
										invoicingBUFromCA = invoicingBU;
										ds = (Session) sessionPerInvoicingBU.get(invoicingBUFromCA);
									}
									
									//set the all services invoice frequency for this customer
									if (invoiceFrequencyAllServices == null) {
										invoiceFrequencyAllServices = new InvoiceFrequency(5L);
										pdInvoiceFrequency.loadInfo(invoiceFrequencyAllServices);
									}
									
									//direct invoice with all services
									try {
										AppServer.startNestedSession(ds);
										InvoiceGenerator ig = Main.getBean(InvoiceGenerator.class);
										generatedInvoicesPerStop = ig.generateInvoices(proxyPL, 
												     invoicingBUFromCA,
												     null,
												     invoiceFrequencyAllServices, 
												     routeStop.getCustomer().getNumber(),
												     routeStop.getCustomer().getNumber(), 
												     false, 
												     routeControl.getOriginalDrivingDate(), 
												     null, 
												     null, 
												     routeControl.getOriginalDrivingDate(), 
												     false, 
												     null, 
												     null, 
												     false, 
												     true, 
												     0, 
												     false, 
												     0L, 
												     0L, 
												     false, 
												     false, 
												     false, 
												     Boolean.valueOf(false), 
												     false, 
												     "RouteStatusControl", 
												     false,
												     false,
												     routeControl,
												     routeStop,
												     stop,
												     true, //invoicedInternaly,
												     logProcessing, 
												     logMissingPrices, 
												     logNotProcessedNotes, 
												     logFinalization, 
												     invoiceFinalization, 
												     null); //logNotClosedBatches
										
										if (generatedInvoicesPerStop != null && generatedInvoicesPerStop.size() > 0 && (InvoiceHeader) generatedInvoicesPerStop.get(0) != null) {
											((InvoiceHeader) generatedInvoicesPerStop.get(0)).setInvoiceType(2);
											this.totalGeneratedAmountOnRSC += ig.generatedAmount;
											this.noOfInvoicesGeneratedOnRSC += ig.noOfInvoicesGenerated;
										}
									} finally {
										AppServer.endNestedSession();
									}
									
								}
							} else {
								this.directInvoiceAllServices = false;
								generatedInvoicesPerStop = processCustomerDirectInvoiceEU(proxyPL, routeStop.getCustomer(), invoiceBU, routeControl.getDrivingDate(), routeControl, stop, routeStop, invoiceFrequency, logProcessing, logMissingPrices, logNotProcessedNotes, logNotClosedBatches);
								this.totalGeneratedAmountOnRSC += generatedAmount;
								this.noOfInvoicesGeneratedOnRSC += noOfInvoicesGenerated;
								
							}

							if (generatedInvoicesPerStop != null && generatedInvoicesPerStop.size() > 0 && (InvoiceHeader) generatedInvoicesPerStop.get(0) != null) {
								//add the collected invoice headers into the total collection
								generatedInvoicesPerRouteControl.addAll(generatedInvoicesPerStop);
							}
	
						} else {
							
							int credited = -1;
							if (this.hasModuleDIRECTINVOICEALLSERVICES && hasModuleFAKT && 
								routeStop.getCustomer().getInvoiceFrequency().getID() == 5L && 
								ABSUtil.compareSQLDates(routeControl.getOriginalDrivingDate(), pdCustomerActivities.getMaxCutOffDate(routeStop.getCustomer().getID())) > 0) {
								
								//get credit status
								credited = pdInvoiceHeader.getInvoiceCredited(stop.getID());
								if (credited < 0 || credited == 2) {

									//all services customers
									this.directInvoiceAllServices = true;
									if (sessionPerInvoicingBU == null) {
										sessionPerInvoicingBU = new Hashtable();
									}

									//get the invoicing business unit from the first customer activity
									BusinessUnit invoicingBUFromCA = routeStop.getCustomer().getAllCustomerActivities().get(0).getInvoiceBusinessUnit();
									if (!sessionPerInvoicingBU.containsKey(invoicingBUFromCA)) {
										//load the information of the invoice business unit
										pdBusinessUnit.loadInfo(invoicingBUFromCA);
										
										//get the new dummy session for this invoice business unit
										ds = AppServer.getInstance().createDummySession(invoicingBUFromCA.getPlant());
										ds.setSysUserProfile(session.getSysUserProfile());
										pdPlant.loadInfo(invoicingBUFromCA.getPlant());
										ds.setBusinessUnit(invoicingBUFromCA);

										sessionPerInvoicingBU.put(invoicingBUFromCA, ds);
									} else {
										//use the stored business unit equal to the invoicing business unit
										Iterator itInvoicingBUFromCA = sessionPerInvoicingBU.keySet().iterator();
										BusinessUnit invoicingBU = new BusinessUnit(-1);
										while(itInvoicingBUFromCA.hasNext() && !invoicingBUFromCA.equals(invoicingBU)) {
											invoicingBU = (BusinessUnit)itInvoicingBUFromCA.next();
										}
										invoicingBUFromCA = invoicingBU;
										ds = (Session) sessionPerInvoicingBU.get(invoicingBUFromCA);
									}
									
									//set the all services invoice frequency for this customer
									if (invoiceFrequencyAllServices == null) {
										invoiceFrequencyAllServices = new InvoiceFrequency(5L);
										pdInvoiceFrequency.loadInfo(invoiceFrequencyAllServices);
									}
									
									//direct invoice with all services
									InvoiceGenerator ig = Main.getBean(InvoiceGenerator.class);
										generatedInvoicesPerStop = ig.generateInvoices(proxyPL, 
												     invoicingBUFromCA,
												     null,
												     invoiceFrequencyAllServices, 
												     routeStop.getCustomer().getNumber(),
												     routeStop.getCustomer().getNumber(), 
												     false, 
												     routeControl.getOriginalDrivingDate(), 
												     null, 
												     null, 
												     routeControl.getOriginalDrivingDate(), 
												     false, 
												     null, 
												     null, 
												     false, 
												     true, 
												     0, 
												     false, 
												     0L, 
												     0L, 
												     false, 
												     false, 
												     false, 
												     Boolean.valueOf(false), 
												     false, 
												     "RouteStatusControl", 
												     false,
												     false,
												     routeControl,
												     routeStop,
												     stop,
												     true, //invoicedInternaly,
												     logProcessing, 
												     logMissingPrices, 
												     logNotProcessedNotes, 
												     logFinalization, 
												     invoiceFinalization, 
												     null); //logNotClosedBatches
										
										if (generatedInvoicesPerStop != null && generatedInvoicesPerStop.size() > 0 && (InvoiceHeader) generatedInvoicesPerStop.get(0) != null) {
											((InvoiceHeader) generatedInvoicesPerStop.get(0)).setInvoiceType(2);
											this.totalGeneratedAmountOnRSC += ig.generatedAmount;
											this.noOfInvoicesGeneratedOnRSC += ig.noOfInvoicesGenerated;
										}
									
								}
							} else {
								this.directInvoiceAllServices = false;
								generatedInvoicesPerStop = processCustomerDirectInvoiceEU(proxyPL, routeStop.getCustomer(), invoiceBU, routeControl.getDrivingDate(), routeControl, stop, routeStop, invoiceFrequency, logProcessing, logMissingPrices, logNotProcessedNotes, logNotClosedBatches);
								this.totalGeneratedAmountOnRSC += generatedAmount;
								this.noOfInvoicesGeneratedOnRSC += noOfInvoicesGenerated;
							}
							
							if (generatedInvoicesPerStop != null && generatedInvoicesPerStop.size() > 0 && (InvoiceHeader) generatedInvoicesPerStop.get(0) != null) {
								//add the collected invoice headers into the total collection
								generatedInvoicesPerRouteControl.addAll(generatedInvoicesPerStop);
							}
							
						}
						
					}
					
					//increment the progress 
					proxyPL.incrementSubUnitsBar();

				}

				//17- Update the InvoicesGenStatus field for the Route Control
				routeControl.setInvoicesGenStatus(3);
				pdRouteControl.storeInfo(routeControl);

			}

		} catch (ProcessCancelledException pce) {
			throw pce;			
		} catch (SeqNextValFailure snvfe) {
			showErrorMessage(proxyPL, logProcessing, "\t" + res.getString("ERROR_Maximum_Invoice"));
			throw snvfe;
		} catch (ServerArchipelException sae) {
			showErrorMessage(proxyPL, logProcessing, "\t" + res.getString("ERROR") + sae.getOriginalMessage());
			Transaction.rollback();
		} catch (Exception ex) {
			showErrorMessage(proxyPL, logProcessing, "\t" + res.getString("Unexpected_Error") + ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_Invoices1"));
			Transaction.rollback();
		}
	
		return generatedInvoicesPerRouteControl;
		
	}

	/**
	 * Checks a customer's invoicing data and, when the customer can be invoiced,
	 * prepares its activity groups, periods and corrections before handing each
	 * group over to processCustomer.
	 */
	protected ArrayList checkInfoAndProcessCustomer(ProxyCallbackProgressListener proxyPL, Customer customer,
			BusinessUnit invoiceBU, java.sql.Date cutOffDate, java.sql.Date fromDate, java.sql.Date toDate,
			java.sql.Date invoiceDate, Cluster cluster, InvoiceFrequency invoiceFrequency,
			java.sql.Date fromDateInAdvance, java.sql.Date toDateInAdvanceGeneral, ScheduledProcessLogFile logProcessing,
			ScheduledProcessLogFile logMissingPrices, ScheduledProcessLogFile logNotProcessedNotes, boolean onlySales,
			boolean pwbCustomers, int pwbSelection, boolean pwbClients, long minClientNo, long maxClientNo,
			boolean allClients, boolean simulationJob, ArrayList customerActivities, Boolean isEndOfYearInvoicing,
			boolean usePrevSQ, boolean settingStoreTestInvoiceJob, boolean generateRevenueInvoices,
			boolean isCalledFromCreateCorrectionInvoice, boolean closeActivitiesForPeriod,
			ScheduledProcessLogFile logNotInvoicedActivities, ScheduledProcessLogFile logNotClosedBatches,
			RouteControl rc, RouteStop routeStop, Stop stop, ScheduledProcessLogFile logFinalization,
			InvoiceFinalization invoiceFinalization, boolean formInAdvanceToInArrear, boolean customerChanged,
			ScheduledProcessLogFile logNotInvoicedCustomers) throws ServerArchipelException, ProcessCancelledException {
		ArrayList invoices = new ArrayList();
		try {
			PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_INVOICE");

			session.lock();

			doNotProcessInArrearPeriod = false;

			pdCustomer.lockAndGetUpdateInfo(customer);

			if (customer.getStates() != null) {
				pdStates.loadInfo(customer.getStates());
			}

			if (customer.getCityTaxAuthority() != null) {
				pdCityCounty.load(customer.getCityTaxAuthority());
			}

			if (customer.getCountyTaxAuthority() != null) {
				pdCityCounty.load(customer.getCountyTaxAuthority());
			}

			Date toDateInAdvance = toDateInAdvanceGeneral;

			final boolean onlyGenerateCorectionInv = false;

			final int invoiceType = onlyGenerateCorectionInv ? 6 : (cutOffDate != null) ? 1 : 4;

			java.sql.Date startDate = null;
			java.sql.Date endDate = null;

			int endYearCorrections = 0;
			int endWeekCorrections = 0;
			int startYearCorrections = 0;
			int startWeekCorrections = 0;
			java.sql.Date startDateCorrections = null;
			java.sql.Date endDateCorrections = null;

			boolean isInvoicedPerActivity = hasInvoicePerActivity && customer.isSplitInvoicesPerActivity();

			showMessage(proxyPL, logProcessing, new StringBuilder("Process customer: ").append(customer.getNumber())
					.toString());

			if ((customer.getSplitInvoices() == 2) && pwbCustomers) {
				showMessage(proxyPL, logProcessing, ", invoice will be splitted on cost center");
			} else if ((customer.getSplitInvoices() == 4) && pwbCustomers) {
				showMessage(proxyPL, logProcessing, ", invoice will be splitted on cost center group");
			}

			if (customer.isSplitInvoicesPerActivity()) {
				showMessage(proxyPL, logProcessing, ", invoice will be splitted on activity");
			}

			if (hasInvoiceCurrency) {
				pdCurrency.load(customer.getCurrency());
				roundTotalAmntInvoice = customer.getCurrency().getRoundingMethod();
			}

			try {
				if (runGarbageCollector) {
					ABSUtil.runGC();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}

			boolean invoiceCustomer = true;

			ArrayList helperDates = new ArrayList();
			int noOfDeliveries = 0;
			ArrayList visitDates = null;

			ArrayList custActivitiesWithoutInvoicePerActivity = null;
			if ((customerActivities != null) && (customerActivities.size() > 1)
					&& (customerActivities.get(1) instanceof ArrayList)) {
				custActivitiesWithoutInvoicePerActivity = (ArrayList) customerActivities.get(1);
			} else {
				custActivitiesWithoutInvoicePerActivity = customerActivities;
			}

			ArrayList activityGroups = new ArrayList();
			if (custActivitiesWithoutInvoicePerActivity != null) {
				activityGroups.add(custActivitiesWithoutInvoicePerActivity);
				if (isInvoicedPerActivity) {
					startDate = null;
					activityGroups = createActivityGroups(proxyPL, logProcessing, custActivitiesWithoutInvoicePerActivity);
				}
			} else {
				if (invoiceType == 4) {
					activityGroups.add(new ArrayList());
				}
			}

			if (activityGroups.size() == 0) {
				showMessage(proxyPL, logProcessing,
						new StringBuilder("No Activity groups for customer : ").append(customer.getNumber()).toString());
				addToLog(logNotInvoicedCustomers, new StringBuilder(String.valueOf(customer.getNumber())).append(";")
						.append(customer.getName()).append(";")
						.append(pdCustomer.getLastInvoiceDate(customer.getID())).append(";")
						.append("No Activity groups for customer").toString(), 3);

				noOfNotInvoicedCustomers++;
				return null;
			}

			if (hasInvoiceCurrency) {
				Currency plantCountryCurrency = pdCurrency
						.getPlantCurrencyByBU(session.getCurrentBusinessUnit().getID());
				if (!plantCountryCurrency.equals(customer.getCurrency())) {
					ArrayList exchangeRateValues = pdCurrencyExchangeRate.getExchangeRateForCurrenciesAndDate(customer
							.getCurrency().getID(), plantCountryCurrency.getID(), invoiceDate);
					if (exchangeRateValues.isEmpty()) {
						showErrorMessage(proxyPL, logProcessing, "No exchangeRate for plantCountryCurrency");
						addToLog(logNotInvoicedCustomers, new StringBuilder(String.valueOf(customer.getNumber()))
								.append(";").append(customer.getName()).append(";")
								.append(pdCustomer.getLastInvoiceDate(customer.getID())).append(";")
								.append("No exchangeRate for currency").toString(), 3);

						noOfNotInvoicedCustomers++;
						return null;
					}
				}

				if ((customer.getInvoiceCurrency() != null) && !customer.getInvoiceCurrency().equals(customer.getCurrency())) {
					ArrayList exchangeRateValues = pdCurrencyExchangeRate.getExchangeRateForCurrenciesAndDate(customer
							.getCurrency().getID(), customer.getInvoiceCurrency().getID(), invoiceDate);
					if (exchangeRateValues.isEmpty()) {
						showErrorMessage(proxyPL, logProcessing,
								new StringBuilder("No exchangeRate for currency : ").append(
										customer.getInvoiceCurrency().getCode()).toString());
						addToLog(logNotInvoicedCustomers, new StringBuilder(String.valueOf(customer.getNumber()))
								.append(";").append(customer.getName()).append(";")
								.append(pdCustomer.getLastInvoiceDate(customer.getID())).append(";")
								.append("No exchangeRate for currency").toString(), 3);

						noOfNotInvoicedCustomers++;
						return null;
					}

				}
			}

			for (Iterator itGroup = activityGroups.iterator(); itGroup.hasNext();) {
				ArrayList custActivities = (ArrayList) itGroup.next();

				if (invoiceType == 1) {

					showMessage(proxyPL, logProcessing,
							new StringBuilder("Process Activities for customer : ").append(customer.getNumber())
									.toString());

					if ((customerActivities != null) && (customerActivities.size() > 1)) {
						customerActivities.add(1, custActivities);
					}

					if (custActivities == null) {
						custActivities = pdCustomerActivities.getAllActivitiesInvoicedByBU(customer.getID(),
								invoiceBU.getID(), null, -1, -1);
					}

					previousIH = pdInvoiceHeader.getPreviousGeneratedInvoice(customer.getID(), -1, null, false,
							checkInvoicedBU ? invoiceBU.getID() : -1, isInvoicedPerActivity ? custActivities : null, true);

					allProcessingBUPerActivity = new Hashtable();
					defaultBUisProcessBU = false;
					if (custActivities != null) {
						Iterator it = custActivities.iterator();
						String activitiesCode = "";
						java.sql.Date activityCutOffDate = null;
						while (it.hasNext()) {
							CustomerActivities custActivity = (CustomerActivities) it.next();

							showMessage(
									proxyPL,
									logProcessing,
									new StringBuilder("Activitiea are separated on invoices : ").append(
											custActivity.isSeparateInvoice()).toString());

							if (custActivity.getCutOffDate() != null
									&& (isCalledFromCreateCorrectionInvoice
											? ABSUtil.compareSQLDates(custActivity.getCutOffDate(), cutOffDate) > 0
											: ABSUtil.compareSQLDates(custActivity.getCutOffDate(), cutOffDate) >= 0)) {
								if ((((previousIH != null) && (previousIH.getNextPeriodStartDate() == null))
										|| (previousIH == null)) && (fromDateInAdvance != null)) {
									cutOffDate = ABSUtil.getDatePlusDays(custActivity.getCutOffDate(), 1);
									startDate = cutOffDate;
									doNotProcessInArrearPeriod = true;
								} else if (!generateRevenueInvoices && isInvoicedPerActivity
										&& (fromDateInAdvance == null)) {
									if ((custActivity.getCutOffDate() != null)
											&& (ABSUtil.compareSQLDates(custActivity.getCutOffDate(), cutOffDate) >= 0)) {
										activitiesCode = new StringBuilder(String.valueOf(activitiesCode))
												.append(activitiesCode.equals("") ? "" : ", ").append(
														custActivity.getActivity().getCode()).toString();
										if (activityCutOffDate == null) {
											activityCutOffDate = custActivity.getCutOffDate();
										}
									}
								} else if ((!hasInvoicePerActivity
										|| (ABSUtil.compareSQLDates(custActivity.getCutOffDate(), cutOffDate) != 0)
										|| (fromDateInAdvance == null)) && !formInAdvanceToInArrear) {
									showErrorMessage(proxyPL, logProcessing,
											new StringBuilder(String.valueOf(res.getString("msgCustomerInvTill")))
													.append(" ").append(custActivity.getCutOffDate()).append("; ")
													.append(res.getString("msgNoInvGen")).toString());
									addToLog(
											logNotInvoicedCustomers,
											new StringBuilder(String.valueOf(customer.getNumber())).append(";")
													.append(customer.getName()).append(";")
													.append(pdCustomer.getLastInvoiceDate(customer.getID()))
													.append(";")
													.append(res.getString("msgCustomerInvTill")).append(" ")
													.append(custActivity.getCutOffDate()).toString(),
											3);

									noOfNotInvoicedCustomers++;
									return null;
								}
							}
							ArrayList allProcessingBU = null;
							if (!allProcessingBUPerActivity.containsKey(custActivity.getActivity())) {
								allProcessingBU = new ArrayList();
							} else {
								allProcessingBU = (ArrayList) allProcessingBUPerActivity.get(custActivity
										.getActivity());
							}
							allProcessingBU.add(custActivity.getProcessBusinessUnit());
							if (!defaultBUisProcessBU
									&& (custActivity.getProcessBusinessUnit().getID() == customer.getDefaultBU().getID())) {
								defaultBUisProcessBU = true;
							}

							allProcessingBUPerActivity.put(custActivity.getActivity(), allProcessingBU);
						}
						if (!activitiesCode.equals("")) {
							showErrorMessage(proxyPL, logProcessing,
									new StringBuilder(String.valueOf(res.getString("msgActivitiesInvoicedTill1")))
											.append(" ").append(activitiesCode).append(" ").append(
													res.getString("msgActivitiesInvoicedTill2")).append(" ").append(
													customer.getNumber()).append(" ").append(
													res.getString("msgActivitiesInvoicedTill3")).append(" ").append(
													activityCutOffDate).append(" ").append(
													res.getString("msgActivitiesInvoicedTill4")).toString());

							if (hasInvoicePerActivity) {
								return invoices;
							}

							return null;
						}
					}

					if (startDate == null) {
						java.sql.Date minDate = calculateMinInvoicedTillDate(custActivities);
						if (minDate == null) {
							startDate = customer.getDateActive();
							ABSUtil.getDatePlusDays(startDate, -1);

							if (custActivities != null) {
								// only the first activity without a cut off date is reported
								for (Iterator it3 = custActivities.iterator(); it3.hasNext();) {
									CustomerActivities custActivity = (CustomerActivities) it3.next();
									if (custActivity.getCutOffDate() == null) {
										showErrorMessage(proxyPL, logProcessing,
												new StringBuilder(String.valueOf(res.getString("Customer"))).append(" ")
														.append(customer.getNumber()).append(":").append(" ").append(
																res.getString("msgActivity")).append(" ").append(
																custActivity.getActivity().getCode()).append(" ")
														.append(res.getString("msgNoCutOffDate")).toString());

										if (!hasInvoicePerActivity) {
											addToLog(logNotInvoicedCustomers,
													new StringBuilder(String.valueOf(customer.getNumber())).append(";")
															.append(customer.getName()).append(";")
															.append(pdCustomer.getLastInvoiceDate(customer.getID()))
															.append(";").append("No cut off date defined")
															.toString(), 3);

											noOfNotInvoicedCustomers++;
											return null;
										}
										break;
									}
								}
							}
						} else {
							showDebugMessage(
									proxyPL,
									logProcessing,
									1,
									new StringBuilder(String.valueOf(res.getString("Customer"))).append(" ").append(
											customer.getNumber()).append(":").append(" ").append(
											"Min Invoiced Till Date from Customer Activities").append(minDate)
											.toString());

							if (isCalledFromCreateCorrectionInvoice) {
								if (ABSUtil.compareSQLDates(cutOffDate, minDate) == 0) {
									startDate = minDate;
								} else {
									startDate = ABSUtil.getDatePlusDays(minDate, 1);
								}
							} else {
								startDate = ABSUtil.getDatePlusDays(minDate, 1);
							}
						}
					}

					if (((invoiceInactiveCustomer != 2) && (invoiceInactiveCustomer != 1))
							|| (invoiceType == 4)
							|| (ABSUtil.compareSQLDates(customer.getDateInactive(), cutOffDate) >= 0)) {
						if (doNotProcessInArrearPeriod) {
							endDate = ABSUtil.getDatePlusDays(cutOffDate, -1);
						} else {
							if ((fromDateInAdvance != null) && !hasInvoicePerActivity) {
								java.sql.Date cutOffDateInadvance = ABSUtil.getDatePlusDays(fromDateInAdvance, -1);
								endDate = ABSUtil.compareSQLDates(cutOffDateInadvance, startDate) < 0
										? startDate
										: cutOffDateInadvance;
							} else {
								endDate = ABSUtil.compareSQLDates(cutOffDate, startDate) < 0
										? startDate
										: cutOffDate;
							}
						}
					} else {
						endDate = customer.getDateInactive();
					}

					showMessage(
							proxyPL,
							logProcessing,
							new StringBuilder(String.valueOf(res.getString("Invoice_Period_"))).append(startDate)
									.append(" / ").append(endDate).toString());

					if (isInvoicedPerActivity && ABSUtil.compareSQLDates(startDate, endDate) > 0) {
						showErrorMessage(
								proxyPL,
								logProcessing,
								new StringBuilder(String.valueOf(res.getString("Customer"))).append(" ").append(
										customer.getNumber()).append(":").append(" ").append(" is invoiced till ").append(
										ABSUtil.getDatePlusDays(startDate, -1)).append(
										", but selected cut off date is ").append(endDate).append(": No invoice created! ").toString());
						if (hasInvoicePerActivity) {
							return invoices;
						}
						addToLog(logNotInvoicedCustomers, new StringBuilder(String.valueOf(customer.getNumber()))
								.append(";").append(customer.getName()).append(";")
								.append(pdCustomer.getLastInvoiceDate(customer.getID())).append(";")
								.append("Wrong cut off date").toString(), 3);

						noOfNotInvoicedCustomers++;
						return null;
					}

					if (hasTextileControlling
							&& isInvoiceLineTypeDefined(31)) {
						if (pdCustomerBudgetDefinition.existsCustomerBudgetDefForCust(customer.getID(), startDate,
								endDate)) {
							customer.setCustomerBudgetDef(true);
						}
					}

					if ((customer.getSplitInvoices() != 0) && pwbCustomers
							&& customer.isCustomerBudgetDef()) {
						showErrorMessage(
								proxyPL,
								logProcessing,
								new StringBuilder("Customer is splitted on cost center and it has at least 1 active customer budget defined. ").append(
										res.getString("msgNoInvGen")).toString());
						return null;
					}

					if (!isCalledFromCreateCorrectionInvoice) {
						long existingInvoiceHeaderNr = 0;
						if (isInvoicedPerActivity) {
							existingInvoiceHeaderNr = pdInvoiceHeader.existsGeneratedInvoice(customer.getID(),
									checkInvoicedBU ? invoiceBU.getID() : -1, startDate, doNotProcessInArrearPeriod
											? startDate
											: endDate, custActivities);
						} else {
							existingInvoiceHeaderNr = pdInvoiceHeader.existsGeneratedInvoice(customer.getID(),
									checkInvoicedBU ? invoiceBU.getID() : -1, startDate, doNotProcessInArrearPeriod
											? startDate
											: endDate, null);
						}

						if (existingInvoiceHeaderNr > -1) {
							showWarningMessage(
									proxyPL,
									logProcessing,
									new StringBuilder(String.valueOf(res.getString("Customer"))).append(" ")
											.append(customer.getNumber()).append(", ")
											.append(res.getString("no_invoice_created")).append(", ").append(
													res.getString("invoice_already")).append(": ").append(
													existingInvoiceHeaderNr).toString());
							invoiceCustomer = false;
							if (!pwbClients) {
								if (hasInvoicePerActivity) {
									return invoices;
								}
								addToLog(logNotInvoicedCustomers, new StringBuilder(String
										.valueOf(customer.getNumber())).append(";").append(customer.getName())
										.append(";").append(pdCustomer.getLastInvoiceDate(customer.getID()))
										.append(";").append(res.getString("invoice_already")).toString(),
										3);

								noOfNotInvoicedCustomers++;
								return null;
							}
						}
					}

					SelectionCriteria sc = new SelectionCriteria();
					sc.addCondition("customer", 1, Long.valueOf(customer.getID()), 9);
					sc.addCondition("status", 1, Long.valueOf(statusInvoice.getID()), 9);
					sc.addCondition("invoiceType", 2, Long.valueOf(2L), 9);
					sc.addCondition("invoiceBusinessUnit", 1, Long.valueOf(invoiceBU.getID()), 9);

					if (isInvoicedPerActivity) {
						sc.addCondition("invoiceFrequency", 1, Long.valueOf(invoiceFrequency.getID()), 9);
					}
					boolean existNotFinalizedInvoice = pdInvoiceHeader.existsInvoice(sc);

					if (existNotFinalizedInvoice && (firstInvoiceCreated == null)) {
						showErrorMessage(proxyPL, logProcessing, new StringBuilder(String
								.valueOf(res.getString("msgNotFinalizedInvoices"))).append(" ").append(
								res.getString("msgNoInvGenPerCust")).toString());

						if (hasInvoicePerActivity) {
							return invoices;
						}

						addToLog(logNotInvoicedCustomers, new StringBuilder(String.valueOf(customer.getNumber()))
								.append(";").append(customer.getName()).append(";")
								.append(pdCustomer.getLastInvoiceDate(customer.getID())).append(";")
								.append(res.getString("msgNotFinalizedInvoices")).toString(),
								3);

						noOfNotInvoicedCustomers++;
						return null;
					}

					if (invoiceCustomer
							&& pdInvoiceHeader.existsCreditedRestoreInvWithUnsettledCredit(customer.getID(),
									checkInvoicedBU ? invoiceBU.getID() : -1)) {
						showMessage(
								proxyPL,
								logProcessing,
								new StringBuilder(String.valueOf(res.getString("msgNoInvForCust"))).append(" ")
										.append(customer.getNumber()).append(" ! ").append("\n").append(
												res.getString("msgTheCreditInv")).toString());
						invoiceCustomer = false;
						if (!pwbClients) {
							if (hasInvoicePerActivity) {
								return invoices;
							}
							addToLog(
									logNotInvoicedCustomers,
									new StringBuilder(String.valueOf(customer.getNumber())).append(";").append(
											customer.getName()).append(";").append(
											pdCustomer.getLastInvoiceDate(customer.getID())).append(";").append(
											res.getString("msgTheCreditInv")).toString(), 3);

							noOfNotInvoicedCustomers++;
							return null;
						}

					}

					if (forCompanyLLG) {
						helperDates = ABSUtil.getWeekDayOccurrencesInInterval(startDate, endDate, 7);
					} else {
						helperDates = ABSUtil.calculateAllEndOfWeekDates(startDate, endDate);
					}

					visitDates = calculateDeliveries(proxyPL, logProcessing, customer, startDate, endDate);
					noOfDeliveries = (visitDates == null) ? 0 : visitDates.size();

					showDebugMessage(proxyPL, logProcessing, 1,
							new StringBuilder("Number Of Weeks=").append(helperDates.size()).toString());
					showDebugMessage(
							proxyPL,
							logProcessing,
							1,
							new StringBuilder("Number Of Deliveries=").append(noOfDeliveries).toString());
				} else {
					startDate = fromDate;
					endDate = toDate;
				}

				boolean generateInAdvanceLines = (fromDateInAdvance != null);

				if ((invoiceCustomer) && (fromDateInAdvance != null)) {
					if (ABSUtil.compareSQLDates(customer.getDateInactive(), fromDateInAdvance) <= 0) {
						showWarningMessage(
								proxyPL,
								logProcessing,
								new StringBuilder(String.valueOf(res.getString("msgDageInactiveOfCust"))).append(" (")
										.append(customer.getDateInactive()).append(") ").append(
												res.getString("msgDateInactive2")).append(". ").append(
												res.getString("msgDateInactive3")).toString());
						generateInAdvanceLines = false;
					} else {
						if (ABSUtil.compareSQLDates(customer.getDateInactive(), toDateInAdvance) < 0) {
							showWarningMessage(
									proxyPL,
									logProcessing,
									new StringBuilder(String.valueOf(res.getString("msgDageInactiveOfCust"))).append(
											" (").append(customer.getDateInactive())
											.append(") ").append(res.getString("msgInTheInv")).append(". ").append(
													res.getString("msgNoRentInAdv")).toString());
							toDateInAdvance = customer.getDateInactive();
						}
					}

					if (hasModuleCorrectionsInvoicesInAdvance) {
						InvoiceHeader invoiceHeaderInAdvance = pdInvoiceHeader.getGeneratedInvoiceInAdvance(customer
								.getID(), checkInvoicedBU ? invoiceBU.getID() : -1, fromDateInAdvance,
								toDateInAdvanceGeneral, isInvoicedPerActivity ? custActivities : null);
						if (invoiceHeaderInAdvance != null) {
							showErrorMessage(
									proxyPL,
									logProcessing,
									new StringBuilder(String.valueOf(res.getString("msgSelectedAdvPer"))).append(" ")
											.append(fromDateInAdvance).append(" - ").append(toDateInAdvanceGeneral).append(
													" ").append(res.getString("msgOverlapsWithAdvPer")).append(" ")
											.append(invoiceHeaderInAdvance.getNextPeriodStartDate()).append(" - ").append(
													invoiceHeaderInAdvance.getNextPeriodEndDate())
											.append(" ").append(res.getString("msgOfTheInvNr")).append(
													invoiceHeaderInAdvance.getInvoiceNumber()).append(" / ").append(
													invoiceHeaderInAdvance.getInvoiceDate()).append(".").toString());
							generateInAdvanceLines = false;
						}
					}
					final java.sql.Date lastDateFromWeekBeforeEndDate = doNotProcessInArrearPeriod
							? endDate
							: ABSUtil.getPrevEndOfWeekBeforeDate(endDate);
					int endYear = ABSUtil.getYearNumberOfWeek(lastDateFromWeekBeforeEndDate);
					int endWeek = ABSUtil.getWeekNumber(lastDateFromWeekBeforeEndDate);
					int startYear = ABSUtil.getYearNumberOfWeek(startDate);
					int startWeek = ABSUtil.getWeekNumber(startDate);
					if ((startYear > endYear) && (endWeek > 50)) {
						endYear = startYear;
						endWeek = startWeek;
					}

					if (!pdSQSetInCirculation.existInfoOnWearerLevel(customer.getID(), startYear, startWeek, endYear,
							endWeek)) {
						showErrorMessage(proxyPL, logProcessing,
								new StringBuilder(String.valueOf(res.getString("Customer"))).append(" ").append(
										customer.getNumber()).append(", ").append(
										res.getString("no_invoice_created")).append(", ").append(
										res.getString("noSQSetRunOnWearerLevel")).toString());
						invoiceCustomer = false;
						if (!pwbClients) {
							if (hasInvoicePerActivity) {
								return invoices;
							}
							addToLog(logNotInvoicedCustomers, new StringBuilder(String
									.valueOf(customer.getNumber())).append(";").append(customer.getName())
									.append(";").append(pdCustomer.getLastInvoiceDate(customer.getID()))
									.append(";").append(res.getString("noSQSetRunOnWearerLevel")).toString(),
									3);

							noOfNotInvoicedCustomers++;
							return null;
						}
					}

					if (invoiceCustomer
							&& !pdSQItemInCirculation.existInfoOnWearerLevel(customer.getID(), startYear,
									startWeek, endYear, endWeek)) {
						showErrorMessage(proxyPL, logProcessing,
								new StringBuilder(String.valueOf(res.getString("Customer"))).append(" ").append(
										customer.getNumber()).append(", ").append(
										res.getString("no_invoice_created")).append(", ").append(
										res.getString("noSQItemRunOnWearerLevel")).toString());
						invoiceCustomer = false;
						if (!pwbClients) {
							if (hasInvoicePerActivity) {
								return invoices;
							}
							addToLog(logNotInvoicedCustomers, new StringBuilder(String
									.valueOf(customer.getNumber())).append(";").append(customer.getName())
									.append(";").append(pdCustomer.getLastInvoiceDate(customer.getID()))
									.append(";").append(res.getString("noSQItemRunOnWearerLevel")).toString(),
									3);

							noOfNotInvoicedCustomers++;
							return null;
						}
					}

					if ((previousIH != null)
							&& (ABSUtil.compareSQLDates(previousIH.getNextPeriodEndDate(), startDate) < 0)) {
						previousIH = null;
					}

					if (invoiceCustomer) {
						if ((previousIH != null) && (previousIH.getNextPeriodEndDate() == null)) {
							showDebugMessage(proxyPL, logProcessing, 3,
									new StringBuilder("Previous invoice found : ID = ").append(previousIH.getID())
											.append(" and it is an InArrear invoice.").toString());
						} else {
							if ((previousIH != null) && (previousIH.getNextPeriodEndDate() != null)) {

								previousIHsInAdvanceToCorrect = pdInvoiceHeader.getGeneratedInvoicesInAdvance(customer
										.getID(), checkInvoicedBU ? invoiceBU.getID() : -1, previousIH
										.getNextPeriodStartDate(), previousIH.getNextPeriodEndDate(),
										isInvoicedPerActivity ? custActivities : null);
								if ((previousIHsInAdvanceToCorrect != null) && (previousIHsInAdvanceToCorrect.size() >= 0)) {
									String msg = "Invoices in advance that will be corrected: ";
									StringBuilder builder = new StringBuilder();

									ABSUtil.concatenateStringsToStringBuilder(builder, new String[] { msg });
									for (Iterator itm = previousIHsInAdvanceToCorrect.iterator(); itm.hasNext();) {
										InvoiceHeader ih = (InvoiceHeader) itm.next();
										ABSUtil.concatenateStringsToStringBuilder(builder, new String[] {
												new StringBuilder().append(ih.getInvoiceNumber()).toString(), "/",
												new StringBuilder().append(ih.getInvoiceDate()).toString(), ", " });
									}

									msg = builder.toString();
									showDebugMessage(proxyPL, logProcessing, 6, msg);
								}
							} else {
								showDebugMessage(proxyPL, logProcessing, 3, "NO Previous invoice found!");
							}
						}

						if ((previousIH != null) && (previousIH.getNextPeriodEndDate() != null)) {
							if (!hasModuleCorrectionsInvoicesInAdvance

							&& (ABSUtil.compareSQLDates(fromDateInAdvance, previousIH.getNextPeriodEndDate()) <= 0)) {
								showErrorMessage(proxyPL, logProcessing, new StringBuilder(String
										.valueOf(res.getString("msgNoInvGen"))).append(" ").append(
										customer.getNumber()).append(", ").append(
										res.getString("msgRentInAdvStillB")).append(" ").append(
										previousIH.getNextPeriodEndDate()).toString());
								invoiceCustomer = false;
								if (!pwbClients) {
									if (hasInvoicePerActivity) {
										return invoices;
									}
									addToLog(logNotInvoicedCustomers, new StringBuilder(String.valueOf(customer.getNumber())).append(
											";").append(customer.getName()).append(";").append(
											pdCustomer.getLastInvoiceDate(customer.getID())).append(";").append(
											res.getString("msgRentInAdvStillB")).append(" ").append(
											previousIH.getNextPeriodEndDate()).toString(), 3);

									noOfNotInvoicedCustomers++;
									return null;
								}
							}

							if (hasBM2Excess
									&& ((ABSUtil.compareSQLDates(previousIH.getNextPeriodStartDate(), startDate) != 0) || (ABSUtil
											.compareSQLDates(previousIH.getNextPeriodEndDate(), endDate) != 0))) {
								showErrorMessage(
										proxyPL,
										logProcessing,
										new StringBuilder(String.valueOf(res.getString("msgNoInvGen"))).append(" ").append(
												customer.getNumber()).append(
												", ").append(
												"There is a gap between the in-advance period of the previous invoice and ").append(
												"the standard correction period of the current invoice").toString());
								invoiceCustomer = false;
								if (hasInvoicePerActivity) {
									return invoices;
								}
								addToLog(logNotInvoicedCustomers, new StringBuilder(String.valueOf(customer.getNumber())).append(
										";").append(customer.getName()).append(";").append(
										pdCustomer.getLastInvoiceDate(customer.getID())).append(";").append(
										"There is a gap between the in-advance period of the previous invoice and ").append(
										"the standard correction period of the current invoice").toString(), 3);

								noOfNotInvoicedCustomers++;
								return null;
							}

							if (hasModuleCorrectionsInvoicesInAdvance) {
								startYearCorrections = startYear;
								startWeekCorrections = startWeek;
								startDateCorrections = startDate;

								if (generateInAdvanceLines) {
									endYearCorrections = endYear;
									endWeekCorrections = endWeek;
									endDateCorrections = lastDateFromWeekBeforeEndDate;
								} else {
									endDateCorrections = toDateInAdvanceGeneral;
									endYearCorrections = ABSUtil.getYearNumberOfWeek(toDateInAdvanceGeneral);
									endWeekCorrections = ABSUtil.getWeekNumber(toDateInAdvanceGeneral);
								}

							} else {
								if (invoiceCustomer) {
									startDateCorrections = previousIH.getNextPeriodStartDate();
									endDateCorrections = previousIH.getNextPeriodEndDate();
									Date lastDateFromWeekBeforeNextPeriodEndDate = ABSUtil
											.getPrevEndOfWeekBeforeDate(previousIH.getNextPeriodEndDate());
									startYearCorrections = ABSUtil.getYearNumberOfWeek(previousIH
											.getNextPeriodStartDate());
									startWeekCorrections = ABSUtil.getWeekNumber(previousIH.getNextPeriodStartDate());
									endYearCorrections = ABSUtil
											.getYearNumberOfWeek(lastDateFromWeekBeforeNextPeriodEndDate);
									endWeekCorrections = ABSUtil.getWeekNumber(lastDateFromWeekBeforeNextPeriodEndDate);

									if ((startYearCorrections > endYearCorrections) && (endWeekCorrections > 50)) {
										endYearCorrections = startYearCorrections;
										endWeekCorrections = startWeekCorrections;
									}
								}
							}
						} else {
							startYearCorrections = startYear;
							startWeekCorrections = startWeek;
							endYearCorrections = endYear;
							endWeekCorrections = doNotProcessInArrearPeriod ? endWeek - 1 : endWeek;
							startDateCorrections = startDate;
							endDateCorrections = lastDateFromWeekBeforeEndDate;
						}

						if ((cutOffDate != null) && (ABSUtil.compareSQLDates(fromDateInAdvance, cutOffDate) <= 0)) {

							fromDateInAdvance = doNotProcessInArrearPeriod ? cutOffDate : ABSUtil.getDatePlusDays(
									endDate, 1);
							showWarningMessage(
									proxyPL,
									logProcessing,
									new StringBuilder("In advance period changed : ").append(fromDateInAdvance).append(
											" / ").append(toDateInAdvance).toString());
						}

					}
				}

				if ((!invoiceCustomer) && (!pwbClients)) {
					return null;
				}

				pwbCustomers = (invoiceCustomer && pwbCustomers) ? true : false;

				invoices = processCustomer(proxyPL, customer, invoiceBU, invoiceDate, cluster, fromDateInAdvance,
						toDateInAdvance, generateInAdvanceLines, startDate, endDate, invoiceType, helperDates,
						visitDates, noOfDeliveries, customerActivities, logProcessing, logMissingPrices,
						logNotProcessedNotes, false, onlySales, startYearCorrections, startWeekCorrections,
						endYearCorrections, endWeekCorrections, startDateCorrections, endDateCorrections, pwbCustomers,
						pwbSelection, pwbClients, minClientNo, maxClientNo, allClients, simulationJob,
						invoiceFrequency, isEndOfYearInvoicing, usePrevSQ, settingStoreTestInvoiceJob,
						generateRevenueInvoices, null, closeActivitiesForPeriod, logNotInvoicedActivities, rc, routeStop,
						stop, logFinalization, invoiceFinalization);

				if ((invoices == null) || (invoices.size() == 0)) {
					addToLog(logNotInvoicedCustomers, new StringBuilder(String.valueOf(customer.getNumber())).append(
							";").append(customer.getName()).append(";").append(
							pdCustomer.getLastInvoiceDate(customer.getID())).toString(), 3);
					noOfNotInvoicedCustomers++;
				}

				checkNotProcessedNotes(logNotProcessedNotes, logNotClosedBatches, customer, invoiceBU, startDate,
						endDate, pwbCustomers, pwbClients, false, customerChanged);
			}

			return invoices;
		} catch (ProcessCancelledException pce) {
			Transaction.rollback();
			throw pce;
		} catch (TooManySqitemincirculationLinesToProcessException tmsltpEx) {
			Transaction.rollback();
			showErrorMessage(proxyPL, logProcessing, new StringBuilder(String.valueOf(tmsltpEx
					.getOriginalMessage())).append("; ").append(res.getString("msgNoInvGen")).toString());
			try {
				addToLog(
						logNotInvoicedCustomers,
						new StringBuilder(String.valueOf(customer.getNumber())).append(";")
								.append(customer.getName()).append(";")
								.append(pdCustomer.getLastInvoiceDate(customer.getID())).append(";").append(
										tmsltpEx.getOriginalMessage()).toString(), 3);
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
			}
			noOfNotInvoicedCustomers++;
			return invoices;
		} catch (ServerArchipelException ex) {
			Transaction.rollback();
			showMessage(proxyPL, logProcessing, new StringBuilder(String.valueOf(res.getString("Customer"))).append(" ")
					.append(customer.getNumber()).append(", ").append(res.getString("ERROR_")).append(
							ex.getOriginalMessage()).toString());
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error"));
			return invoices;
		} catch (Exception ex) {
			Transaction.rollback();
			showMessage(proxyPL, logProcessing, new StringBuilder(String.valueOf(res.getString("Customer"))).append(" ")
					.append(customer.getNumber()).append(", ").append(res.getString("ERROR_")).append(
							ex.getMessage()).toString());
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error"));
			return invoices;
		} finally {
			PlantService.unlockBUSequence(session.getCurrentBusinessUnit(), "SEQ_INVOICE");

			session.unlock();

		}
	}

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

	protected final InvoiceHeader processCustomerForCorrectionInvoice(ProxyCallbackProgressListener proxyPL, Customer customer, BusinessUnit invoiceBU, Date invoiceDate, Cluster cluster, Date startDate, Date endDate, int invoiceType, ScheduledProcessLogFile logProcessing, ScheduledProcessLogFile logMissingPrices,
			 ScheduledProcessLogFile logNotProcessedNotes, boolean pwbCustomers, int pwbSelection, boolean pwbClients, long minClientNo, long maxClientNo, boolean allClients, boolean generateCreditInvoice, boolean simulationJob, boolean corectionsOnly, ArrayList custActivities) 
			 throws Exception {
		// the first cost center of the customer is the default one
		ArrayList costCenters = pdCostCenter.getInfoCollection(customer.getID());
		CostCenter defaultCostCenter = null;
		if (costCenters != null && costCenters.size() != 0) {
			defaultCostCenter = (CostCenter) costCenters.get(0);
		}
		
		previousIHsInAdvanceToCorrect = pdInvoiceHeader.getGeneratedInvoicesInAdvance(customer.getID(), (checkInvoicedBU ? invoiceBU.getID() : -1), previousIH.getNextPeriodStartDate(), previousIH.getNextPeriodEndDate(), null, true);
		if (previousIHsInAdvanceToCorrect != null && previousIHsInAdvanceToCorrect.size() > 0) {
			Iterator it = previousIHsInAdvanceToCorrect.iterator();
			while (it.hasNext()) {
				InvoiceHeader ihPrev = (InvoiceHeader)it.next();
				if (ABSUtil.compareSQLDates(ihPrev.getNextPeriodStartDate(), previousIH.getNextPeriodStartDate()) < 0) {
					previousIH.setNextPeriodStartDate(ihPrev.getNextPeriodStartDate());
					startDate = ihPrev.getNextPeriodStartDate();
				}
				if (ABSUtil.compareSQLDates(ihPrev.getNextPeriodEndDate(), previousIH.getNextPeriodEndDate()) > 0) {
					previousIH.setNextPeriodEndDate(ihPrev.getNextPeriodEndDate());
					endDate = ihPrev.getNextPeriodEndDate();
				}
			}
				
		}
		
		previousIHsInAdvanceToCorrect = pdInvoiceHeader.getGeneratedInvoicesInAdvance(customer.getID(), (checkInvoicedBU ? invoiceBU.getID() : -1), previousIH.getNextPeriodStartDate(), previousIH.getNextPeriodEndDate(), null);
		
		if (corectionsOnly) {
			if (previousIHsInAdvanceToCorrect != null && previousIHsInAdvanceToCorrect.size() >= 0) {
				Iterator itm = previousIHsInAdvanceToCorrect.iterator();
				ArrayList prevIHsInAdvanceToCorrect = null;
				while (itm.hasNext()) {
					InvoiceHeader ih = (InvoiceHeader) itm.next();
					if (ih.getCredited() <= 0)
					{
						if (prevIHsInAdvanceToCorrect == null) {
							prevIHsInAdvanceToCorrect = new ArrayList();
						}
						prevIHsInAdvanceToCorrect.add(ih);
						previousIH = ih;
					}
				}
				previousIHsInAdvanceToCorrect = prevIHsInAdvanceToCorrect;
			}
		}
		
		if (previousIHsInAdvanceToCorrect != null && previousIHsInAdvanceToCorrect.size() >= 0) {
			String msg = "Invoices in advance that will be corrected: ";
			StringBuilder builder = new StringBuilder();
			ABSUtil.concatenateStringsToStringBuilder(builder, new String[] {msg});    		
			Iterator itm = previousIHsInAdvanceToCorrect.iterator();
			while (itm.hasNext()) {
				InvoiceHeader ih = (InvoiceHeader) itm.next();
				previousIH = ih;
				ABSUtil.concatenateStringsToStringBuilder(builder, new String[] {ih.getInvoiceNumber()+"","/",ih.getInvoiceDate()+"", ", "});    		
			}
			msg = builder.toString();
			showDebugMessage(proxyPL,logProcessing, 6, msg);
		}
		
		ArrayList plpcLines = new ArrayList();
		
		if (!corectionsOnly)
			plpcLines = pdProductListPerCustomer.getPLPCToInvoice(customer, startDate, endDate, plantLanguage.getID(), -1, true);
		else
			plpcLines = pdProductListPerCustomer.getPLPCToInvoice(customer, startDate, endDate, plantLanguage.getID(), -1, false, corectionsOnly);
		// I have to sort the PPC as Code and SizeDefinition
		Collections.sort(plpcLines, new AbstractInvoiceGenerator_OldMechanism.MyPLPCComparator());
		showDebugMessage(proxyPL,	logProcessing, 1, "Number of PLPC lines="
				+ plpcLines.size());

		crtTemporarDummyID = 1;
		InvoiceHeader invoiceHeader = createInvoiceHeader(customer, (customer.getInvoiceAddress() != null ? customer.getInvoiceAddress() : customer.getDebtor().getInvoiceAddress()), customer.getInvoiceFrequency(), null, null, null, invoiceBU,
				6, startDate, endDate,
				invoiceDate, cluster, (customer.getInvoiceAddress() != null ? customer.getExtraname1() : customer.getDebtor().getExtraname1()),
				(customer.getInvoiceAddress() != null ? customer.getExtraname2() : customer.getDebtor().getExtraname2()));

		invoiceHeader.setShouldGetInAdvanceLines(false);
		invoiceHeader.setNextPeriodStartDate(previousIH.getNextPeriodStartDate());
		invoiceHeader.setNextPeriodEndDate(previousIH.getNextPeriodEndDate());
		invoiceHeader.setNextPeriodStartWeek(previousIH.getNextPeriodStartWeek());
		invoiceHeader.setNextPeriodEndWeek(previousIH.getNextPeriodEndWeek());
		invoiceHeader.setNextPeriodNoWeeks(previousIH.getNextPeriodNoWeeks());
		
		// transfer from customer the status to invoiceHeader
        if (customer.getCustomerResidentialSettings() != null) { 
            invoiceHeader.setContainResidentialService(pwbSelection);
        } else {
			invoiceHeader.setContainResidentialService(0);			
        }
		
		ArrayList correctionInvoiceLines = pdInvoiceLine.getInvoiceLinesCorrection(invoiceHeader);
		
		boolean justAdditions = invoiceHeader.getCustomer().getRentPeriod() == 1 || !generateCreditInvoice;
		
		ArrayList priceLists = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(),
				2, ((inAdvancePriceDate == 1 && (invoiceHeader.getNextPeriodStartDate() != null)) ? invoiceHeader.getNextPeriodStartDate() : invoiceHeader.getEndDate()),
				true);
		Hashtable allActiveRENTPriceListsPerDate = new Hashtable();
		allActiveRENTPriceListsPerDate.put(ABSUtil.getDateLastDayOfWeek(((inAdvancePriceDate == 1) && (invoiceHeader.getNextPeriodStartDate() != null) ? invoiceHeader.getNextPeriodStartDate() : invoiceHeader.getEndDate())),
				priceLists);
		if (previousIHsInAdvanceToCorrect != null && previousIHsInAdvanceToCorrect.size() > 0 && previousIHsInAdvanceToCorrect.get(0) != null)
		{
				
			Date nextInAdvanceStartDate = ((InvoiceHeader)previousIHsInAdvanceToCorrect.get(0)).getNextPeriodStartDate();
			InvoiceHeader beforePreviousIH = pdInvoiceHeader.getPreviousFinalInvoice(invoiceHeader.getCustomer().getID(), nextInAdvanceStartDate, ((InvoiceHeader)previousIHsInAdvanceToCorrect.get(0)).getID());						
			if (hasBDE && invoiceHeader.getNextPeriodStartDate() != null && beforePreviousIH != null && beforePreviousIH.getNextPeriodStartDate() == null && 
				ABSUtil.getABSDayOfWeek(beforePreviousIH.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5) && ABSUtil.getWeekNumber(nextInAdvanceStartDate) == ABSUtil.getWeekNumber(beforePreviousIH.getEndDate()))
			{
				startDate = ABSUtil.getDatePlusDays(invoiceHeader.getNextPeriodStartDate(), 7);
			}
		}
		// create the RENT lines from the SDL data or from the RQA correction transactions
		showDebugMessage(proxyPL,logProcessing, 1, "Create RENT Invoice Lines");
		for (Iterator it = plpcLines.iterator(); it.hasNext();) {
			ProductListPerCustomer plpc = (ProductListPerCustomer) it.next();
			showDebugMessage(proxyPL,logProcessing, 2,
					"PROCESS " + plpc.getProduct().getCode() + ", "
					+ plpc.getSizeDefinition().getCode() + ", "
					+ plpc.getFinishingMethod().getCode() + ", billingMeth="
					+ plpc.getBillingMethod() + ", dateActive="
					+ plpc.getDateActive() + ", dateInactive="
					+ plpc.getDateInactive() + ", merchType="
					+ plpc.getProduct().getTypeOfMerchandise()
					+ ", changesPerWeek=" + plpc.isChangesPerWeek()
					+ ", invBillingType=" + plpc.getInventoryBillingType());

			// RENT
			if (!plpc.shouldInvoice(1, -1,
					hasUnderUse, ssCogEnabled, false))
			{
				continue;
			}

			// standard products with billing method 1 and no changes per week
			else if (plpc.getProduct().getTypeOfMerchandise() == 1 && plpc.getBillingMethod() == 1 && !plpc.isChangesPerWeek()) 
			{	
				// get the SDL lines
				ArrayList standardDeliveryLines = pdStandardDeliveryLine
				.getSDLToInvoice(plpc.getID(), startDate, ABSUtil.compareSQLDates(invoiceHeader.getCustomer().getDateInactive(),endDate) < 0 ? invoiceHeader.getCustomer().getDateInactive() : endDate, true, 0);
				fillDeliveryWeeksPerYear(standardDeliveryLines,	startDate, endDate);
				
				showDebugMessage(proxyPL,logProcessing, 3, "Create Corrections for the previous RENT in Advance, process SDL between " + startDate + " and " + endDate);
				int startYearCorrections = ABSUtil.getYearNumberOfWeek(previousIH.getNextPeriodStartDate());
				int startWeekCorrections = ABSUtil.getWeekNumber(previousIH.getNextPeriodStartDate());
				int endYearCorrections = ABSUtil.getYearNumberOfWeek(previousIH.getNextPeriodEndDate());
				int endWeekCorrections = ABSUtil.getWeekNumber(previousIH.getNextPeriodEndDate());
				if (plpc.getSizeDefinition().getCode().equals("*"))
				{
						ArrayList dummyPLPCs = getDummyPLPCLinesFromSDL_NeglectPricesAndDates(invoiceHeader, plpc, standardDeliveryLines);
						if (dummyPLPCs != null)
						{
							for (Iterator itDummy = dummyPLPCs.iterator(); itDummy.hasNext();) 
							{
									ProductListPerCustomer dummyPLPC = (ProductListPerCustomer) itDummy.next();
									// create the RENT in advance correction lines from the SDL data
									createRENTInAdvanceCorrectionInvoiceLinesFromSDL(proxyPL, logProcessing, invoiceHeader, dummyPLPC, 
											standardDeliveryLines, correctionInvoiceLines, justAdditions, allActiveRENTPriceListsPerDate,
										startYearCorrections, startWeekCorrections, endYearCorrections, endWeekCorrections);
							}
						}
				}
				else
				{
						// create the RENT in advance correction lines from the SDL data
						createRENTInAdvanceCorrectionInvoiceLinesFromSDL(proxyPL, logProcessing, invoiceHeader, plpc, standardDeliveryLines, correctionInvoiceLines, justAdditions, allActiveRENTPriceListsPerDate, startYearCorrections, startWeekCorrections, endYearCorrections, endWeekCorrections);				
				}
			}
			else if (corectionsOnly)
			{
				pdInvoiceFrequency.loadInfo(invoiceHeader.getInvoiceFrequency());
				ArrayList allDipForCustAndPLPC = pdDistributionPoint.getAllDistrPointsForPLPC(plpc);
				HashMap allInvoiceCorrectionTypesCodePerID = pdInvoiceCorrectionType.allInvoiceCorrectionTypesCodePerID();
				
				// only the first invoice in advance is corrected
				if (previousIHsInAdvanceToCorrect != null && previousIHsInAdvanceToCorrect.size() >= 0) {
					Iterator itm = previousIHsInAdvanceToCorrect.iterator();
					if (itm.hasNext()) {

						InvoiceHeader ih = (InvoiceHeader) itm.next();
						// create the selection criteria for getting the RQA correction transaction
						SelectionCriteria sc1 = new SelectionCriteria();
						sc1.addCondition("invoiceHeader", 1,
								ih.getID(), 9);
						sc1
						.addCondition("product", 1, plpc.getProduct()
								.getID(), 9);
						sc1
						.addCondition("sizedefinition",
								1, plpc
								.getSizeDefinition().getID(),
								9);
						sc1
						.addCondition("finishingMethod",
								1, plpc
								.getFinishingMethod().getID(),
								9);
						
						if (ih.getInvoiceType() == 6)
						{
							sc1.addCondition("origin", 1, 1, 9);
						}
						else
							sc1.addCondition("correction", 1, null, 9);

						// consumption period start date
						Date standardStartDate = invoiceHeader.getInvoiceFrequency().getNextDateForFrequency(invoiceHeader.getEndDate(), -1);
						
						createRENTInAdvanceCorrectionInvoiceLinesFromRQA(proxyPL, logProcessing, sc1, invoiceHeader, plpc, ih, allInvoiceCorrectionTypesCodePerID, allDipForCustAndPLPC, corectionsOnly, standardStartDate);
					}
				}  
			}
		}
		invoiceHeader.setStartDate(previousIH.getStartDate());
		invoiceHeader.setEndDate(previousIH.getEndDate());
		if (isCustomerBNL && customer.getInvoiceFrequency().getID() >= 110L && customer.getInvoiceFrequency().getID() <= 170L && customer.getInvoiceFrequency().getID() != 115L && !isMonthlyPrice1(customer.getInvoiceFrequency().getID()) && 
				(customer.getRentPeriod() == 1 || customer.getRentPeriod() == 2)) {
			invoiceHeader.setStartWeek(ABSUtil.getWeekNumber(previousIH.getStartDate()));
			invoiceHeader.setEndWeek(ABSUtil.getWeekNumber(previousIH.getEndDate()));    		
		}

		if (invoiceHeader.getInvoiceLines() == null
				|| invoiceHeader.getInvoiceLines().size() == 0)
		{	
			// no RENT lines: try an invoice with the delivery fee special charges alone
			String codeSP = null;
			if (hasBDE && isInvoiceLineTypeDefined(16))
			{
				ArrayList restrictedCustomerSpecialCharges = attachSpecialChargesToInvoiceLinesJustDelFee(invoiceHeader);						
				showDebugMessage(proxyPL,logProcessing, 1, "Create SPECIAL CHARGE Invoice Lines");
				codeSP = createSPECIALInvoiceLines(proxyPL, logProcessing, invoiceHeader, defaultCostCenter, null, 0, false,
							null, restrictedCustomerSpecialCharges, null, null, true, null);
				if (isInvoiceLineTypeDefined(18) && "US".equals(taxDefinition)) 
				{
					attachTaxesToInvoiceLinesUS_SC(proxyPL, logProcessing, invoiceHeader);
				}
				if (isInvoiceLineTypeDefined(18)) 
				{
					showDebugMessage(proxyPL,logProcessing, 1, "Create TAX Invoice Lines");
					if (!invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice()) {
						createTAXInvoiceLines(proxyPL, logProcessing, invoiceHeader);
					}
				}
			}
			if (invoiceHeader.getInvoiceLines() != null && invoiceHeader.getInvoiceLines().size() != 0)
			{
				saveInvoiceHeader(proxyPL, logProcessing, logMissingPrices, invoiceHeader, (codeSP != null ? codeSP : ""), simulationJob, true);
				displayAmtAfterGeneratingInvoice(proxyPL, logProcessing, invoiceHeader, invoiceType, null);
				if (simulationJob) {
					Transaction.rollback();
					return invoiceHeader;
				}
				Transaction.commit();
				return null;
			}
			else
			{
				Transaction.rollback();
			    showMessage( proxyPL,logProcessing, "" + res.getString("Customer") + " " + customer.getNumber() + ", " + res.getString("no_invoice_created") + ", " + res.getString("nothing_found_to"));
				return null;		    
			}
		}

		createInvoices(proxyPL,
				logProcessing,
				logMissingPrices,
				invoiceType,
				invoiceHeader,
				costCenters,
				defaultCostCenter,
				null,
				null, null, null, null, null, null, null,
				null, null, null,
				null, null,
				0, 
				false, null,
				null, null, true,
				false, true, null, null, null, null, null, null, null, null, null, null, null, null, false, null, simulationJob, createActivityGroups(proxyPL, logProcessing, custActivities),null);

		return null;
	}
	
	private void checkPriceLists(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Customer customer, Date date) throws ServerArchipelException 
	{
		ArrayList lists;
		String dateString = ABSUtil.getDefaultDateFormat().format(date);
		
		lists = pdPrices.getAllActivePriceLists(customer, 2, date, true);
		if (lists == null || lists.size() == 0) {
			showWarningMessage(proxyPL,logProcessing, "Customer "+ customer.getNumber() + ": " + "No active RENT price list in " + dateString);
		}
		lists = pdPrices.getAllActivePriceLists(customer, 1, date, true);
		if (lists == null || lists.size() == 0) {
			showWarningMessage(proxyPL,logProcessing, "Customer "+ customer.getNumber() + ": " + "No active WASH price list in " + dateString);
		}
		lists = pdPrices.getAllActivePriceLists(customer, 3, date, true);
		if (lists == null || lists.size() == 0) {
			showWarningMessage(proxyPL,logProcessing, "Customer "+ customer.getNumber() + ": " + "No active REPLACE price list in " + dateString);
		}
		lists = pdPrices.getAllActivePriceLists(customer, 4, date, true);
		if (lists == null || lists.size() == 0) {
			showWarningMessage(proxyPL,logProcessing, "Customer "+ customer.getNumber() + ": " + "No active SALES price list in " + dateString);
		}
		lists = pdPrices.getAllActivePriceLists(customer, 7, date, true);
		if (lists == null || lists.size() == 0) {
			showWarningMessage(proxyPL,logProcessing, "Customer "+ customer.getNumber() + ": " + "No active EMBLEM price list in " + dateString);
		}
		lists = pdPrices.getAllActivePriceLists(customer, 9, date, true);
		if (lists == null || lists.size() == 0) {
			showWarningMessage(proxyPL,logProcessing, "Customer "+ customer.getNumber() + ": " + "No active INSURANCE price list in " + dateString);
		}
		lists = pdPrices.getAllActivePriceLists(customer, 6, date, true);
		if (lists == null || lists.size() == 0) {
			showWarningMessage(proxyPL,logProcessing, "Customer "+ customer.getNumber() + ": " + "No active REPAIR price list in " + dateString);
		}
		lists = pdPrices.getAllActivePriceLists(customer, 5, date, true);
		if (lists == null || lists.size() == 0) {
			showWarningMessage(proxyPL,logProcessing, "Customer "+ customer.getNumber() + ": " + "No active WEIGHT price list in " + dateString);
		}
	}

    /**
     * Builds the invoice headers for a single customer: loads the product and
     * weighing-category lines, prepares the per-activity business unit map and
     * then creates invoices for the customer and/or for each of its clients.
     */
    protected final ArrayList processCustomer(final ProxyCallbackProgressListener proxyPL,
            final Customer customer,
            final BusinessUnit invoiceBU,
            final Date invoiceDate,
            final Cluster cluster,
            final Date fromDateInAdvance, final Date toDateInAdvance,
            final boolean generateInAdvanceLines,
            final Date startDate, final Date endDate,
            final int invoiceType,
            final ArrayList helperDates,
            ArrayList visitDates,
            final int noOfDeliveries,
            final ArrayList customerActivities,
            final ScheduledProcessLogFile logProcessing,
            ScheduledProcessLogFile logMissingPrices,
            final ScheduledProcessLogFile logNotProcessedNotes,
            final boolean tgForecastGen,
            final boolean onlySales,
            final int startYearCorrections, final int startWeekCorrections,
            final int endYearCorrections, final int endWeekCorrections,
            final Date startDateCorrections, final Date endDateCorrections,
            final boolean pwbCustomers,
            final int pwbSelection,
            final boolean pwbClients,
            final long minClientNo, final long maxClientNo,
            final boolean allClients, boolean simulationJob,
            InvoiceFrequency invoiceFrequency, Boolean isEndOfYearInvoicing,
            boolean usePrevSQ, final boolean settingStoreTestInvoiceJob,
            final boolean generateRevenueInvoices,
            Hashtable allCDNPerClient,
            boolean closeActivitiesForPeriod,
            ScheduledProcessLogFile logNotInvoicedActivities,
            RouteControl rc,
            RouteStop routeStop,
            Stop stop,
            ScheduledProcessLogFile logFinalization,
            InvoiceFinalization invoiceFinalization)
            throws Exception {
        if (DEBUG_LEVEL > 0) {
            checkPriceLists(proxyPL, logProcessing, customer, endDate);
        }
        // preload product lists per customers if appropriate
        ArrayList custActivities = null;
        if (customerActivities != null && customerActivities.size() > 1
                && customerActivities.get(1) instanceof ArrayList) {
            custActivities = (ArrayList) customerActivities.get(1);
        } else {
            custActivities = customerActivities;
        }
        final ArrayList costCenters = pdCostCenter.getInfoCollection(customer.getID());
        CostCenter defaultCostCenter = null;
        if (costCenters == null || costCenters.size() == 0) {
        } else {
            defaultCostCenter = (CostCenter) costCenters.get(0);
        }
        ArrayList plpcLines = null;
        if (isInvoiceLineTypeDefined(1)
                || isInvoiceLineTypeDefined(2)
                || isInvoiceLineTypeDefined(5)
                || isInvoiceLineTypeDefined(26)
                || isInvoiceLineTypeDefined(28)) {
            //get PLPC for given period and customer
            if (invoiceFrequency != null && invoiceFrequency.getID() == 5L) {
                plpcLines = pdProductListPerCustomer.getPLPCToInvoice(customer, invoiceDate, plantLanguage.getID());
            } else if (allCDNPerClient != null) {
                plpcLines = pdProductListPerCustomer.getPLPCToInvoice(customer, invoiceDate, plantLanguage.getID());
            } else if (hasInvoicePerActivity && customer.isSplitInvoicesPerActivity()) {
                plpcLines = pdProductListPerCustomer.getPLPCToInvoice(customer, startDate, toDateInAdvance != null ? toDateInAdvance : endDate, plantLanguage.getID(), (checkInvoicedBU ? invoiceBU.getID() : -1L), false, custActivities, endDate, false);
            } else {
                plpcLines = pdProductListPerCustomer.getPLPCToInvoice(customer, startDate, toDateInAdvance != null ? toDateInAdvance : endDate, plantLanguage.getID(), (checkInvoicedBU ? invoiceBU.getID() : -1L));
            }
            Collections.sort(plpcLines, new AbstractInvoiceGenerator_OldMechanism.MyPLPCComparator());
            showDebugMessage(proxyPL, logProcessing, 1,
                    new StringBuilder("Number of PLPC lines=").append(plpcLines.size()).toString());
        }
        ArrayList wcpcLines = null;
        if (isInvoiceLineTypeDefined(4)
                || isInvoiceLineTypeDefined(3)) {
            //get WCPC for given period and customer
            if (hasInvoicePerActivity && customer.isSplitInvoicesPerActivity() && allCDNPerClient == null) {
                wcpcLines = pdWeighingCategoryPerCustomer.getWCPCToInvoice(customer, startDate, endDate, custActivities);
            } else if (allCDNPerClient != null) {
                wcpcLines = pdWeighingCategoryPerCustomer.getWCPCToInvoice(customer, invoiceDate);
            } else {
                wcpcLines = pdWeighingCategoryPerCustomer.getWCPCToInvoice(customer, startDate, endDate, null);
            }
            if (wcpcLines != null) {
                WeighingCategoryPerCustomer wcpc = null;
                for (final Iterator it = wcpcLines.iterator(); it.hasNext();) {
                    wcpc = (WeighingCategoryPerCustomer) it.next();
                    updateStrDescription(wcpc.getWeighingCategory(), customer.getLanguage());
                }
            }
            showDebugMessage(proxyPL, logProcessing, 1,
                    new StringBuilder("Number of WCPC lines=").append(wcpcLines == null ? 0 : wcpcLines.size()).toString());
        }
        //start creating invoice header for a given customer
        final ArrayList createdInvoiceHeaders = new ArrayList();
        ArrayList customerInvoiceHeader = new ArrayList();
        if (allProcessingBUPerActivity == null && invoiceType == 4) {
            if (custActivities == null) {
                custActivities = pdCustomerActivities.getAllActivitiesInvoicedByBU(customer.getID(), invoiceBU.getID(), null, -1L, -1L);
            }
            allProcessingBUPerActivity = new Hashtable();
            defaultBUisProcessBU = false;
            if (custActivities != null) {
                CustomerActivities custActivity = null;
                for (final Iterator it = custActivities.iterator(); it.hasNext();) {
                    custActivity = (CustomerActivities) it.next();
                    ArrayList allProcessingBU = null;
                    if (!allProcessingBUPerActivity.containsKey(custActivity.getActivity())) {
                        allProcessingBU = new ArrayList();
                    } else {
                        allProcessingBU = (ArrayList) allProcessingBUPerActivity.get(custActivity.getActivity());
                    }
                    allProcessingBU.add(custActivity.getProcessBusinessUnit());
                    if (!defaultBUisProcessBU && custActivity.getProcessBusinessUnit().getID() == customer.getDefaultBU().getID()) {
                        defaultBUisProcessBU = true;
                    }
                    allProcessingBUPerActivity.put(custActivity.getActivity(), allProcessingBU);
                }
            }

        }
        if (onlySales || pwbCustomers) {
            customerInvoiceHeader = processCustomer(proxyPL, customer, invoiceBU, invoiceDate, cluster,
                    fromDateInAdvance, toDateInAdvance, generateInAdvanceLines,
                    startDate, endDate, invoiceType,
                    helperDates, visitDates, noOfDeliveries,
                    customerActivities, logProcessing, logMissingPrices, tgForecastGen, onlySales,
                    startYearCorrections, startWeekCorrections,
                    endYearCorrections, endWeekCorrections,
                    startDateCorrections, endDateCorrections,
                    pwbCustomers, pwbSelection, costCenters, defaultCostCenter, plpcLines, wcpcLines,
                    simulationJob, invoiceFrequency, isEndOfYearInvoicing, usePrevSQ, settingStoreTestInvoiceJob,
                    generateRevenueInvoices, rc, routeStop, stop, logFinalization, invoiceFinalization);
            if (customerInvoiceHeader != null) {
                createdInvoiceHeaders.addAll(customerInvoiceHeader);
            }
        }
        if (!onlySales && pwbClients) {
            //process clients of a PWB customer separately
            pdCustomer.loadCustomerResidentialSettings(customer);
            ArrayList clientsPerCustomer = null;
            if (allCDNPerClient != null && allCDNPerClient.size() > 0) {
                final Set keys = allCDNPerClient.keySet();
                clientsPerCustomer = pdClient.getClientsByID(new ArrayList(keys));
            } else {
                clientsPerCustomer = pdClient.getClientsToInvoice(customer.getID(), allClients ? -1L : minClientNo, allClients ? -1L : maxClientNo, customer.getCustomerResidentialSettings() != null ? customer.getCustomerResidentialSettings().getCappedClientInvoice() == 1 : false);
            }
            Client client = null;
            if (clientsPerCustomer != null && clientsPerCustomer.size() > 0) {
                final ArrayList wPriceLists = pdPrices.getAllActivePriceLists(customer, 1, endDate, true);
                final ArrayList wDiscountLists = pdPrices.getAllActivePriceLists(customer, 1, endDate, false);
                showMessage(proxyPL, logProcessing, new StringBuilder(String.valueOf(res.getString("msgNoClients"))).append(" (").append(customer.getNumber()).append("): ").append(clientsPerCustomer.size()).toString());
                for (final Iterator itClient = clientsPerCustomer.iterator(); itClient.hasNext();) {
                    client = (Client) itClient.next();
                    ArrayList clientDeliveryNotesPerClient = null;
                    if (allCDNPerClient != null && allCDNPerClient.size() > 0) {
                        clientDeliveryNotesPerClient = (ArrayList) allCDNPerClient.get(client.getID());
                    }
                    showMessage(proxyPL, logProcessing, new StringBuilder(String.valueOf(res.getString("msgInvClient"))).append(": ").append(client.getClientNumber()).append(" ").append(client.getName()).toString());
                    if (hasWeekStatistics) {
                        defaultCostCenter = pdClient.getDefaultCostCenter(customer.getID(), client.getID());
                    } else {
                        defaultCostCenter = null;
                    }
                    final InvoiceHeader clientInvoiceHeader = processClient(proxyPL, customer, invoiceBU,
                            invoiceDate, startDate, endDate,
                            invoiceType,
                            helperDates, visitDates, noOfDeliveries,
                            custActivities, logProcessing, logMissingPrices, logNotProcessedNotes,
                            tgForecastGen, client, plpcLines, wcpcLines,
                            cluster, wPriceLists, wDiscountLists,
                            clientDeliveryNotesPerClient, generateRevenueInvoices,
                            defaultCostCenter, invoiceFrequency);
                    if (clientInvoiceHeader != null) {
                        createdInvoiceHeaders.add(clientInvoiceHeader);
                    }
                }
            }
        }
        plpcLines = null;
        wcpcLines = null;
        return createdInvoiceHeaders;
    }

    // Builds the invoices for a single customer: gathers the lines from all sources, creates the
    // invoice lines from them and produces the resulting invoices.
    //returns list of generated invoices
    private final ArrayList processCustomer(ProxyCallbackProgressListener proxyPL,
                                            Customer customer, BusinessUnit invoiceBU, Date invoiceDate,
                                            Cluster cluster, Date fromDateInAdvance, Date toDateInAdvance, boolean generateInAdvanceLines,
                                            Date startDate, Date endDate,
                                            int invoiceType, ArrayList helperDates,

                                            ArrayList visitDates, int noOfDeliveryCompensations, ArrayList customerActivities,
                                            ScheduledProcessLogFile logProcessing, ScheduledProcessLogFile logMissingPrices, boolean tgForecastGen, boolean onlySales,
                                            int startYearCorrections, int startWeekCorrections,
                                            int endYearCorrections, int endWeekCorrections,
                                            Date startDateCorrections, Date endDateCorrections, boolean pwbCustomers, int containResidentialService,
                                            ArrayList costCenters, CostCenter defaultCostCenter, ArrayList plpcLines,
                                            ArrayList wcpcLines, boolean simulationJob,
                                            InvoiceFrequency invoiceFrequency,
                                            Boolean isEndOfYearInvoicing,
                                            boolean usePrevSQ, boolean settingStoreTestInvoiceJob,
                                            boolean generateRevenueInvoices,
                                            RouteControl rc, RouteStop routeStop, Stop stop,
                                            ScheduledProcessLogFile logFinalization,
                                            InvoiceFinalization invoiceFinalization) throws Exception {

        crtTemporarDummyID = 1;
        ArrayList onSiteInventoryForUpdate = new ArrayList();
        //list of updated item status when create invoice lines

        ArrayList custActivities = null;
        if (customerActivities != null && customerActivities.size() > 1 &&
                customerActivities.get(1) instanceof ArrayList) {
            custActivities = (ArrayList) customerActivities.get(1);
        } else {
            custActivities = customerActivities;
        }

        if (pwbCustomers && containResidentialService == 1)
            invoiceType = 4;
        //if Residential Customer enforce CreditNote

        InvoiceHeader invoiceHeader = createInvoiceHeader(customer,
                customer.getInvoiceAddress() != null ? customer.getInvoiceAddress() : customer.getDebtor().getInvoiceAddress(),
                invoiceFrequency != null ? invoiceFrequency : customer.getInvoiceFrequency(),
                rc, routeStop, stop,
                invoiceBU, invoiceType, startDate, endDate, invoiceDate, cluster,
                customer.getInvoiceAddress() != null ? customer.getExtraname1() : customer.getDebtor().getExtraname1(),
                customer.getInvoiceAddress() != null ? customer.getExtraname2() : customer.getDebtor().getExtraname2(),
                generateRevenueInvoices);

        invoiceHeader.setSplitLevel(customer.getSplitInvoices());

        if (customer.getSplitInvoices() == 4)
            customer.setSplitInvoices(2);

        if (customer.getCustomerResidentialSettings() != null)
            invoiceHeader.setContainResidentialService(containResidentialService);
        else
            invoiceHeader.setContainResidentialService(0);

        boolean includeOther = (containResidentialService == 0 || containResidentialService == 2);
        //other services than RESIDENTIAL
        boolean includePWB = (containResidentialService == 1 || containResidentialService == 2);
        //RESIDENTIAL services

        if (forCompanySTE) {
            fillRouteInfoForSTE(proxyPL, logProcessing, invoiceHeader);
        }

        ArrayList correctionInvoiceLines = null;
        if (fromDateInAdvance != null) {
            invoiceHeader.setShouldGetInAdvanceLines(generateInAdvanceLines);
            invoiceHeader.setNextPeriodStartDate(fromDateInAdvance);
            invoiceHeader.setNextPeriodEndDate(toDateInAdvance);

            int nextPeriodStartYear = ABSUtil.getYearNumberOfWeek(fromDateInAdvance);

            int nextPeriodStartWeek = ABSUtil.getWeekNumber(fromDateInAdvance);
            int nextPeriodEndWeek = ABSUtil.getWeekNumber(toDateInAdvance);

            if (isCustomerBNL && customer.getInvoiceFrequency().getID() >= 110
                    && customer.getInvoiceFrequency().getID() <= 170
                    && customer.getInvoiceFrequency().getID() != 115
                    && !isMonthlyPrice1(customer.getInvoiceFrequency().getID())
                    && (customer.getRentPeriod() == 1 || customer.getRentPeriod() == 2)) {
                int dayOfWeekStartDate = ABSUtil.getABSDayOfWeek(fromDateInAdvance);
                if (dayOfWeekStartDate == 7)
                    nextPeriodStartWeek = ABSUtil.getWeekNumber(fromDateInAdvance);
                else
                    nextPeriodStartWeek = ABSUtil.getWeekNumber(ABSUtil.getDatePlusDays(fromDateInAdvance, 7 - dayOfWeekStartDate));

                int dayOfWeekEndDate = ABSUtil.getABSDayOfWeek(toDateInAdvance);
                if (dayOfWeekEndDate == 7)
                    nextPeriodEndWeek = ABSUtil.getWeekNumber(toDateInAdvance);
                else
                    nextPeriodEndWeek = ABSUtil.getWeekNumber(ABSUtil.getDatePlusDays(toDateInAdvance, -dayOfWeekEndDate));
            }

            Date previousEndOfWeek = ABSUtil.getPrevEndOfWeekBeforeDate(toDateInAdvance);
            int nextEndYear = ABSUtil.getYearNumberOfWeek(previousEndOfWeek);
            int nextEndWeek = ABSUtil.getWeekNumber(previousEndOfWeek);
            int noOfWeeksInBetween = ABSUtil.getNoWeeksInBetween(nextPeriodStartYear, nextPeriodStartWeek, nextEndYear, nextEndWeek);

            invoiceHeader.setNextPeriodStartWeek(nextPeriodStartWeek);
            invoiceHeader.setNextPeriodEndWeek(nextPeriodEndWeek);
            invoiceHeader.setNextPeriodNoWeeks(noOfWeeksInBetween);

            correctionInvoiceLines = pdInvoiceLine.getInvoiceLinesCorrection(invoiceHeader);
        }

        ArrayList oldPlpcLines = null;
        List<WearerInventory> wInvLines = null;
        List<WearerInventory> wearerInventories = null;
        ArrayList processedWINVLines = new ArrayList();
        ArrayList processedWINVLinesR = new ArrayList();
        ArrayList processedDecreaseWinv = new ArrayList();

        ArrayList lossPriceLists = null;

        if (includeOther && isInvoiceLineTypeDefined(9)) {
            if (hasInvoicePerActivity && customer.isSplitInvoicesPerActivity()) {
                oldPlpcLines = pdProductListPerCustomer.getPLPCForLossChargesToInvoice(customer, endDate, plantLanguage.getID(), custActivities);
                if (customer.isChargeLossCharge()) {
                    wInvLines = pdWearerInventory.getOldWearerInvOrWithReplacedItemsToInvoice(customer.getID(), invoiceHeader.getEndDate(), weeksWarnLossCharge, custActivities);
                    wearerInventories = pdWearerInventory.getWearerInvToInvoice(customer.getID(), invoiceHeader.getEndDate(), true, custActivities, true);
                }
            } else {
                oldPlpcLines = pdProductListPerCustomer.getPLPCForLossChargesToInvoice(customer, endDate, plantLanguage.getID());
                if (customer.isChargeLossCharge()) {
                    wInvLines = pdWearerInventory.getOldWearerInvOrWithReplacedItemsToInvoice(customer.getID(), invoiceHeader.getEndDate(), weeksWarnLossCharge);
                    ArrayList noFilterPerActivities = null;
                    wearerInventories = pdWearerInventory.getWearerInvToInvoice(customer.getID(), invoiceHeader.getEndDate(), true, noFilterPerActivities, true);
                }
            }
            Collections.sort(oldPlpcLines, new AbstractInvoiceGenerator_OldMechanism.MyPLPCComparator());
            showDebugMessage(proxyPL, logProcessing, 2, "Number of OLD PLPC lines=" + oldPlpcLines.size());
            if (wInvLines != null) {
                showDebugMessage(proxyPL, logProcessing, 2, "Number of OLD WINV lines=" + wInvLines.size());
            }
            if (wearerInventories != null) {
                showDebugMessage(proxyPL, logProcessing, 2, "Number of WINV for OLD PLPC lines=" + wearerInventories.size());
            }

            lossPriceLists = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(), 3, invoiceHeader.getEndDate(), true);

        }

        //Get sq item lines to invoice
        Date fromDateStartWeek = startDate;
        Date toDateEndWeek = ABSUtil.getDatePlusDays(startDate, -1);

        if (helperDates.size() > 0) {
            fromDateStartWeek = ABSUtil.getDatePlusDays((Date) helperDates.get(0), -6);
            toDateEndWeek = (Date) helperDates.get(helperDates.size() - 1);
        }

        if (customer.getInvoiceFrequency().getID() == 115 ||
                isMonthlyPrice1(customer.getInvoiceFrequency().getID())) {
            toDateEndWeek = invoiceHeader.getEndDate();
        }

        // For BDE the max item lines may run up to the invoice end date
        Date toDateEndWeekMaxItem = toDateEndWeek;
        if (hasBDE && invoiceHeader.getNextPeriodStartDate() == null &&
                ABSUtil.getABSDayOfWeek(invoiceHeader.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5)) {
            toDateEndWeekMaxItem = invoiceHeader.getEndDate();
        }

        if (fromDateInAdvance != null && generateInAdvanceLines) {
            determineLastRunSQDates(proxyPL, logProcessing, invoiceBU, fromDateStartWeek, invoiceHeader.getEndDate(),
                    true, true, true, usePrevSQ);
        }

        ArrayList sqItemLines = null;
        ArrayList sqSetLines = null;
        ArrayList sqWearerLines = null;
        ArrayList sqMaxItemLines = null;
        ArrayList sqMatInCirculationLines = null;
        ArrayList sqItemLinesForInAdvance = null;
        ArrayList sqMatInCirculationLinesForAdvance = null;

        // SQ sub types: reference or combined, regular or combined
        ArrayList sqSubTypesReferenceOrCombined = new ArrayList();
        sqSubTypesReferenceOrCombined.add(Integer.valueOf(1));
        sqSubTypesReferenceOrCombined.add(Integer.valueOf(2));
        ArrayList sqSubTypesRegularOrCombined = new ArrayList();
        sqSubTypesRegularOrCombined.add(Integer.valueOf(0));
        sqSubTypesRegularOrCombined.add(Integer.valueOf(2));

        if (includeOther && (
                isInvoiceLineTypeDefined(1) ||
                        isInvoiceLineTypeDefined(19) ||
                        isInvoiceLineTypeDefined(11) ||
                        isInvoiceLineTypeDefined(28))) {
            if (hasInvoicePerActivity && customer.isSplitInvoicesPerActivity()) {
                sqItemLines = pdSQItemInCirculation.getLinesToInvoiceForCustomer(invoiceHeader.getCustomer().getID(),
                        checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1,
                        fromDateStartWeek, toDateEndWeek, -1, -1, sqSubTypesRegularOrCombined, custActivities);
                if (fromDateInAdvance != null) {
                    sqItemLinesForInAdvance = pdSQItemInCirculation.getLinesToInvoiceForCustomer(invoiceHeader.getCustomer().getID(),
                            checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1,
                            null, null, lastYearSQItemsInCirculation, lastWeekSQItemsInCirculation, useReferenceSQItems ? sqSubTypesReferenceOrCombined : sqSubTypesRegularOrCombined, custActivities);
                }
            } else {
                sqItemLines = pdSQItemInCirculation.getLinesToInvoiceForCustomer(invoiceHeader.getCustomer().getID(),
                        checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1,
                        fromDateStartWeek, toDateEndWeek, -1, -1, sqSubTypesRegularOrCombined);
                useSQItemFromPreviousWeek = false;

                // Direct invoicing without lines for this week: use the lines of the previous week
                Date currentDate = new Date(System.currentTimeMillis());
                if (directInvoiceAllServices && sqItemLines.size() == 0 &&
                        invoiceHeader.getNextPeriodEndDate() == null &&
                        (ABSUtil.getNoWeeksEndsInBetween(currentDate, invoiceHeader.getEndDate()) == 1) &&
                        (ABSUtil.compareSQLDates(invoiceHeader.getEndDate(), currentDate) > 0)) {

                    sqItemLines = pdSQItemInCirculation.getLinesToInvoiceForCustomer(invoiceHeader.getCustomer().getID(),
                            checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1,
                            ABSUtil.getDatePlusDays(invoiceHeader.getStartDate(), -7),
                            ABSUtil.getDatePlusDays(endDate, -7), -1, -1, sqSubTypesRegularOrCombined);
                    if (sqItemLines.size() > 0) {
                        useSQItemFromPreviousWeek = true;
                    }
                }

                if (fromDateInAdvance != null) {
                    sqItemLinesForInAdvance = pdSQItemInCirculation.getLinesToInvoiceForCustomer(invoiceHeader.getCustomer().getID(),
                            checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1,
                            null, null, lastYearSQItemsInCirculation, lastWeekSQItemsInCirculation, useReferenceSQItems ? sqSubTypesReferenceOrCombined : sqSubTypesRegularOrCombined);
                }

            }
            showDebugMessage(proxyPL, logProcessing, 3, "SQItemInCirculation: " + sqItemLines.size() + " lines found, start date: " + fromDateStartWeek + " to date " + toDateEndWeek +
                    (useSQItemFromPreviousWeek ? " useSQItemFromPreviousWeek" : ""));
        }

        //Get sq set lines to invoice
        if (includeOther && (isInvoiceLineTypeDefined(1) ||
                isInvoiceLineTypeDefined(19))) {
            if (hasInvoicePerActivity && customer.isSplitInvoicesPerActivity()) {
                sqSetLines = pdSQSetInCirculation.getLinesToInvoiceForCustomer(invoiceHeader.getCustomer().getID(),
                        checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1,
                        fromDateStartWeek, toDateEndWeek, custActivities);
            } else {
                sqSetLines = pdSQSetInCirculation.getLinesToInvoiceForCustomer(invoiceHeader.getCustomer().getID(),
                        checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1,
                        fromDateStartWeek, toDateEndWeek);
            }

            if (usePrevSQ && (sqSetLines == null || sqSetLines.size() == 0)) {
                sqSetLines = pdSQSetInCirculation.getLinesToInvoiceForCustomer(invoiceHeader.getCustomer().getID(),
                        checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1,
                        null, null, null);
            } else {
                showDebugMessage(proxyPL, logProcessing, 3, "SQSetInCirculation: " + sqSetLines.size() + " lines found, start date: " + fromDateStartWeek + " to date " + toDateEndWeek);
            }

        }

        if (includeOther && (isInvoiceLineTypeDefined(1) &&
                (customer.getGarmentRentSpecification() == 6 ||
                        customer.getGarmentRentSpecification() == 7) ||
                isInvoiceLineTypeDefined(20))) {
            sqWearerLines = pdSQWearer.getLinesToInvoiceForCustomer(invoiceHeader.getCustomer().getID(),
                    checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1,
                    fromDateStartWeek, toDateEndWeek);
            showDebugMessage(proxyPL, logProcessing, 3, "SQWearer: " + sqWearerLines.size() + " lines found, start date: " + fromDateStartWeek + " to date " + toDateEndWeek);
        }

        if (includeOther && isInvoiceLineTypeDefined(1) && invoiceHeader.getNextPeriodStartDate() != null) {
            if (hasInvoicePerActivity && customer.isSplitInvoicesPerActivity()) {
                sqMatInCirculationLines = pdSQMatInCirculation.getLinesToInvoiceForCustomer(invoiceHeader.getCustomer().getID(),
                        checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1,
                        fromDateStartWeek, toDateEndWeek, -1, -1, sqSubTypesRegularOrCombined, custActivities);
                sqMatInCirculationLinesForAdvance = pdSQMatInCirculation.getLinesToInvoiceForCustomer(invoiceHeader.getCustomer().getID(),
                        checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1,
                        null, null, lastYearSQMats, lastWeekSQMats, useReferenceSQMats ? sqSubTypesReferenceOrCombined : sqSubTypesRegularOrCombined, custActivities);
            } else {
                sqMatInCirculationLines = pdSQMatInCirculation.getLinesToInvoiceForCustomer(invoiceHeader.getCustomer().getID(),
                        checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1,
                        fromDateStartWeek, toDateEndWeek, -1, -1, sqSubTypesRegularOrCombined);
                sqMatInCirculationLinesForAdvance = pdSQMatInCirculation.getLinesToInvoiceForCustomer(invoiceHeader.getCustomer().getID(),
                        checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1,
                        null, null, lastYearSQMats,
                        lastWeekSQMats, useReferenceSQMats ? sqSubTypesReferenceOrCombined : sqSubTypesRegularOrCombined);
            }
            showDebugMessage(proxyPL, logProcessing, 3, "SQMatsInCirculationLines: " + sqMatInCirculationLines.size() + " lines found, start date: " + fromDateStartWeek + " to date " + toDateEndWeek);
        }

        if ((hasBDE || hasRENTBASEDONMAX) && includeOther &&
                isInvoiceLineTypeDefined(1)) {
            if (hasInvoicePerActivity && customer.isSplitInvoicesPerActivity()) {
                sqMaxItemLines = pdSQMaxItemInCirculation.getLinesToInvoiceForCustomer(invoiceHeader.getCustomer().getID(),
                        checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1,
                        fromDateStartWeek, toDateEndWeekMaxItem, custActivities);
            } else {
                sqMaxItemLines = pdSQMaxItemInCirculation.getLinesToInvoiceForCustomer(invoiceHeader.getCustomer().getID(),
                        checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1,
                        fromDateStartWeek, toDateEndWeekMaxItem);
            }
            showDebugMessage(proxyPL, logProcessing, 3, "SQMaxItemInCirculationLines: " + sqMaxItemLines.size() + " lines found, start date: " + fromDateStartWeek + " to date " + toDateEndWeekMaxItem);
        }


        //Get packing note lines to invoice
        ArrayList deliveryNotes = null;
        ArrayList deliveryNotesWihoutLines = new ArrayList();
        ArrayList transferDeliveryNotes = new ArrayList();
        ArrayList deliveryNotesCopy = new ArrayList();
        if (includeOther && (isInvoiceLineTypeDefined(16) ||
                isInvoiceLineTypeDefined(1) ||
                isInvoiceLineTypeDefined(2) ||
                isInvoiceLineTypeDefined(4) ||
                isInvoiceLineTypeDefined(3) ||
                (isInvoiceLineTypeDefined(5) && !onlySales))) {
            if (hasInvoicePerActivity && customer.isSplitInvoicesPerActivity()) {
                deliveryNotes = findDeliveryNotesToInvoice(customer, invoiceType, startDate, endDate, invoiceBU, tgForecastGen, custActivities);
            } else {
                Date startDateForDN = startDate;
                if (forCompanyLLG && generateInAdvanceLines &&
                        ABSUtil.getABSDayOfWeek(startDate) < ABSUtil.fromJavaToABSDayOfWeek(1) &&
                        invoiceHeader.getNextPeriodStartDate() != null) {
                    startDateForDN = ABSUtil.getDatePlusDays(ABSUtil.getDateFirstDayOfWeek(startDate), -1);
                }

                deliveryNotes = findDeliveryNotesToInvoice(customer, invoiceType, startDateForDN, endDate, invoiceBU, tgForecastGen);
            }

            showDebugMessage(proxyPL, logProcessing, 1, "Number of Delivery Notes=" + deliveryNotes.size());
            if (deliveryNotes != null && deliveryNotes.size() != 0) {
                for (Iterator deliveryNotesIt = deliveryNotes.iterator(); deliveryNotesIt.hasNext(); ) {
                    PackingNote oldDN = (PackingNote) deliveryNotesIt.next();
                    PackingNote dn = oldDN.makeCopy();
                    if (oldDN.getAllPackingNoteLines() != null)
                        dn.setAllPackingNoteLines((ArrayList) oldDN.getAllPackingNoteLines().clone());
                    deliveryNotesCopy.add(dn);
                }
            }

            if (deliveryNotes != null) {
                for (Iterator itDN = deliveryNotes.iterator(); itDN.hasNext(); ) {
                    PackingNote packingNote = (PackingNote) itDN.next();

                    // keep the ids of all the packing note lines on the note
                    ArrayList pnlines = packingNote.getAllPackingNoteLines();
                    if (pnlines != null && pnlines.size() > 0) {

                        ArrayList pnlIdToAdd = new ArrayList();
                        for (Iterator itLines = pnlines.iterator(); itLines.hasNext(); ) {
                            PackingNoteLine pnLine = (PackingNoteLine) itLines.next();
                            pnlIdToAdd.add(Long.valueOf(pnLine.getID()));
                        }
                        packingNote.setPackingNoteLinesIds(pnlIdToAdd);
                    }

                    ArrayList pnContainer = packingNote.getAllPNContainers();
                    if ((pnlines == null || pnlines.size() == 0) && (pnContainer == null || pnContainer.size() == 0)) {
                        deliveryNotesWihoutLines.add(packingNote);
                    }
                }
            }

            if (directInvoiceAllServices && forCompanySMG &&
                    (deliveryNotes == null || deliveryNotes.size() == 0 ||
                            (deliveryNotes.size() == 1 && deliveryNotesWihoutLines.size() == 1))
            ) {
                showErrorMessage(proxyPL, logProcessing, res.getString("msgDirectAllServicesNoPNorPNL"));
                return null;
            }

            prepareDeliveryNoteLines(proxyPL, logProcessing, plpcLines, deliveryNotes, true);

        }


        HashSet deliveryDates = null;
        HashMap deliveryDatesNoCorrTickets = null;
        if (includeOther && (isInvoiceLineTypeDefined(1) ||
                isInvoiceLineTypeDefined(2) ||
                isInvoiceLineTypeDefined(5))) {
            deliveryDates = getDistinctDeliveryDates(deliveryNotes);
            deliveryDatesNoCorrTickets = getDistinctDeliveryDatesNoCorrTickets(deliveryNotes);
        }

        //Get clean weight lines
        ArrayList cleanTickets = null;
        if (includeOther && isInvoiceLineTypeDefined(4) && !customer.isDirectInvCleanWeights()) {
            if (hasInvoicePerActivity && customer.isSplitInvoicesPerActivity()) {
                cleanTickets = findWeighingTicketsToInvoice(customer, invoiceType, false, startDate, endDate, invoiceBU, tgForecastGen, custActivities);
            } else {
                cleanTickets = findWeighingTicketsToInvoice(customer, invoiceType, false, startDate, endDate, invoiceBU, tgForecastGen);
            }
            showDebugMessage(proxyPL, logProcessing, 1, "Number of Clean Tickets=" + cleanTickets.size());
        }

        //Get soil weight lines
        ArrayList soilTickets = null;
        if (includeOther && isInvoiceLineTypeDefined(3) && !customer.isDirectInvSoilWeights()) {
            if (hasInvoicePerActivity && customer.isSplitInvoicesPerActivity()) {
                soilTickets = findWeighingTicketsToInvoice(customer, invoiceType, true, startDate, endDate, invoiceBU, tgForecastGen, custActivities);
            } else {
                soilTickets = findWeighingTicketsToInvoice(customer, invoiceType, true, startDate, endDate, invoiceBU, tgForecastGen);
            }
            showDebugMessage(proxyPL, logProcessing, 1, "Number of Soil Tickets=" + soilTickets.size());
        }

        //Get sales lines
        ArrayList salesHistoryLines = null;
        ArrayList salesAndCreditNotesLines = null;
        if (includeOther && isInvoiceLineTypeDefined(5)) {
            if (hasTrade) {

                salesHistoryLines = pdGarmentSalesHistory.getLinesToInvoice(checkInvoicedBU ? invoiceBU : null, customer, startDate, endDate, tgForecastGen,
                        hasInvoicePerActivity && customer.isSplitInvoicesPerActivity() ? custActivities : null);

                salesAndCreditNotesLines = pdWorkOrderLine.getLinesToInvoiceForSalesOrder(
                        checkInvoicedBU ? invoiceBU : null,
                        customer,
                        -1,
                        settingEmblemsOnSalesNote == 1,
                        hasInvoicePerActivity && customer.isSplitInvoicesPerActivity() ? custActivities : null,
                        startDate,
                        endDate);
            } else {
                if (hasInvoicePerActivity && customer.isSplitInvoicesPerActivity()) {
                    salesHistoryLines = pdGarmentSalesHistory.getLinesToInvoice(checkInvoicedBU ? invoiceBU : null, customer, startDate, endDate, tgForecastGen, custActivities);
                    salesAndCreditNotesLines = pdWorkOrderLine.getLinesToInvoiceForSalesCreditNotes(
                            checkInvoicedBU ? invoiceBU : null,
                            customer,
                            startDate,
                            endDate,
                            tgForecastGen,
                            custActivities,
                            settingEmblemsOnSalesNote == 1);
                } else {
                    salesHistoryLines = pdGarmentSalesHistory.getLinesToInvoice(checkInvoicedBU ? invoiceBU : null, customer, startDate, endDate, tgForecastGen);
                    salesAndCreditNotesLines = pdWorkOrderLine.getLinesToInvoiceForSalesCreditNotes(
                            checkInvoicedBU ? invoiceBU : null,
                            customer,
                            startDate,
                            endDate,
                            tgForecastGen,
                            null,
                            settingEmblemsOnSalesNote == 1);
                }
            }

            showDebugMessage(proxyPL, logProcessing, 1, "Number of Sales History Lines=" + salesHistoryLines.size());
            showDebugMessage(proxyPL, logProcessing, 1, "Number of Sales or Credit Notes Lines=" + salesAndCreditNotesLines.size());
        }

        //Get repair lines
        ArrayList repairLines = null;
        if (includeOther && isInvoiceLineTypeDefined(6)) {
            if (hasInvoicePerActivity && customer.isSplitInvoicesPerActivity()) {
                repairLines = pdRepairHistory.getLinesToInvoice(checkInvoicedBU ? invoiceBU : null, customer, startDate, endDate, custActivities);
            } else {
                repairLines = pdRepairHistory.getLinesToInvoice(checkInvoicedBU ? invoiceBU : null, customer, startDate, endDate);
            }
            showDebugMessage(proxyPL, logProcessing, 1, "Number of Repair Lines=" + repairLines.size());
        }

        //Get out of circulation lines
        ArrayList outOfCircLines = null;
        if (includeOther && isInvoiceLineTypeDefined(10)) {
            ArrayList allowedChargeTypes = new ArrayList();
            allowedChargeTypes.add(Integer.valueOf(1));
            allowedChargeTypes.add(Integer.valueOf(4));
            allowedChargeTypes.add(Integer.valueOf(3));
            if (hasInvoicePerActivity && customer.isSplitInvoicesPerActivity()) {
                outOfCircLines = pdOutOfCirculationHistory.getLinesToInvoice(checkInvoicedBU ? invoiceBU : null, customer, startDate, endDate, allowedChargeTypes, custActivities);
            } else {
                outOfCircLines = pdOutOfCirculationHistory.getLinesToInvoice(checkInvoicedBU ? invoiceBU : null, customer, startDate, endDate, allowedChargeTypes);
            }
            showDebugMessage(proxyPL, logProcessing, 1, "Number of Out Of Circ Lines=" + outOfCircLines.size());
        }

        //Get emblem issue lines
        ArrayList emblemHistories = null;
        ArrayList issueLines = null;
        ArrayList restockingLines = null;
        ArrayList printLabelLines = null;
        if (includeOther && (isInvoiceLineTypeDefined(12))) {
            if (hasInvoicePerActivity && customer.isSplitInvoicesPerActivity()) {
                emblemHistories = pdEmblemHistory.getLinesToInvoice(checkInvoicedBU ? invoiceBU : null, customer, startDate, endDate, custActivities);
                issueLines = pdIssueHistory.getLinesToInvoice(checkInvoicedBU ? invoiceBU : null, customer, startDate, endDate, custActivities, exportProteus);
                restockingLines = pdOutOfCirculationHistory.getLinesToInvoice(checkInvoicedBU ? invoiceBU : null, customer, startDate, endDate, 2, custActivities);

                if (customerActivities != null && ((Boolean)customerActivities.get(0)).booleanValue()) {
                    printLabelLines = pdPrintQueue.getLinesToInvoice(checkInvoicedBU ? invoiceBU : null, customer, startDate, endDate);
                }
            } else {
                emblemHistories = pdEmblemHistory.getLinesToInvoice(checkInvoicedBU ? invoiceBU : null, customer, startDate, endDate);
                issueLines = pdIssueHistory.getLinesToInvoice(checkInvoicedBU ? invoiceBU : null, customer, startDate, endDate, null, exportProteus);
                restockingLines = pdOutOfCirculationHistory.getLinesToInvoice(checkInvoicedBU ? invoiceBU : null, customer, startDate, endDate, 2);
                printLabelLines = pdPrintQueue.getLinesToInvoice(checkInvoicedBU ? invoiceBU : null, customer, startDate, endDate);
            }
            showDebugMessage(proxyPL, logProcessing, 1, (emblemHistories != null ? " Number of Emblem History Lines=" + emblemHistories.size() : " Number of Emblem History Lines=0"));
            showDebugMessage(proxyPL, logProcessing, 1, (issueLines != null ? "Number of Issue History Lines=" + issueLines.size() : "Number of Issue History Lines=0"));
            showDebugMessage(proxyPL, logProcessing, 1, (restockingLines != null ? "Number of Restocking  Lines=" + restockingLines.size() : "Number of Restocking  Lines=0"));
            showDebugMessage(proxyPL, logProcessing, 1, (printLabelLines != null ? "Number of Printed Labels=" + printLabelLines.size() : "Number of Printed Labels=0"));
        }

        //Get miscellaneous lines
        ArrayList miscLines = null;
        if (includeOther && isInvoiceLineTypeDefined(15)) {
            miscLines = pdMiscellaneousCharge.getNotInvoicedLines(
                    customer.getID(),
                    0,
                    checkInvoicedBU?invoiceBU.getID(): -1,
                    startDate,
                    endDate);
            showDebugMessage(proxyPL, logProcessing, 1, (miscLines != null ? "Number of Miscellaneous=" + miscLines.size() : "Number of Miscellaneous=0"));
        }

        //Customer Down Payment Inv Line
        ArrayList<CustomerDownPaymentInvLine> customerDownPaymentInvLines = null;
        if (isInvoiceLineTypeDefined(32)) {
            customerDownPaymentInvLines = pdCustomerDownPaymentInvLine.getLinesToInvoice(customer.getID(), invoiceHeader.getEndDate());
        }

        //Get lease lines
        ArrayList sqLeaseItemsLines = null;
        if (includeOther && isInvoiceLineTypeDefined(22)) {
            if (hasInvoicePerActivity && customer.isSplitInvoicesPerActivity()) {
                sqLeaseItemsLines = pdSQLease.getLinesToInvoiceForCustomer(customer.getID(), checkInvoicedBU ? invoiceBU.getID() : -1, startDate, endDate, custActivities);
            } else {
                sqLeaseItemsLines = pdSQLease.getLinesToInvoiceForCustomer(customer.getID(), checkInvoicedBU ? invoiceBU.getID() : -1, startDate, endDate);
            }
            showDebugMessage(proxyPL, logProcessing, 1, (sqLeaseItemsLines != null ? "Number of SQLease Lines=" + sqLeaseItemsLines.size() : "Number of SQLease Lines=0"));
        }

        //Get SQ Stock Charge lines
        ArrayList sqStockChargeLines = null;
        if (includeOther && isInvoiceLineTypeDefined(23)) {
            if (hasInvoicePerActivity && customer.isSplitInvoicesPerActivity()) {
                sqStockChargeLines = pdSQStockCharge.getLinesToInvoiceForCustomer(customer.getID(), checkInvoicedBU ? invoiceBU.getID() : -1, startDate, endDate, custActivities);
            } else {
                sqStockChargeLines = pdSQStockCharge.getLinesToInvoiceForCustomer(customer.getID(), checkInvoicedBU ? invoiceBU.getID() : -1, startDate, endDate);
            }
            showDebugMessage(proxyPL, logProcessing, 1, (sqStockChargeLines != null ? "Number of SQStockCharge lines grouped on Year/week=" + sqStockChargeLines.size() : "Number of SQStockCharge lines grouped on Year/week=0"));
        }

        //Get Finance charge lines
        ArrayList financeCharges = null;
        if (includeOther && isInvoiceLineTypeDefined(13)) {
            financeCharges = pdFinanceCharge.getOutstandingFinanceChargesForCustomer(customer.getID(), false);
            showDebugMessage(proxyPL, logProcessing, 1, "Number of finance lines =" + financeCharges.size());
        }

        //get customer delivery notes
        ArrayList cdnHeaders = null;
        ArrayList cdnLines = null;
        ArrayList printResidentialLabelLines = null;
        ArrayList cdnForPrintQueResLabel = null;
        HashMap clientRentAdjustmentLines = null;
        ArrayList cDelNotesForLabels = new ArrayList();
        ArrayList cDelNotesForCustomerSpCharges = new ArrayList();

        pdCustomer.loadCustomerResidentialSettings(customer);
        customerIsCappedClientInvoice = hasCappedClientInvoices || hasResidentialFlatRate;

        if (!customerIsCappedClientInvoice) {

            if (includePWB &&
                    (isInvoiceLineTypeDefined(3) ||
                            isInvoiceLineTypeDefined(27))) {
                cdnHeaders = pdClientDeliveryNote.getNotInvoicedClientDelNotes(
                        checkInvoicedBU ? invoiceBU.getID() : -1,
                        customer.getID(),
                        -1,
                        startDate,
                        endDate,
                        0,
                        tgForecastGen,
                        false, clientInvoicedBasedOn);
                showDebugMessage(proxyPL, logProcessing, 1, "Number of client delivery notes =" + cdnHeaders.size());
            }
            if (includePWB &&
                    (isInvoiceLineTypeDefined(26) ||
                            isInvoiceLineTypeDefined(5))) {
                cdnLines = pdClientDeliveryNoteLine.getNotInvoicedLines(
                        checkInvoicedBU ?
                                invoiceBU.getID() : -1,
                        customer.getID(),
                        -1,
                        startDate,
                        endDate,
                        tgForecastGen,
                        clientInvoicedBasedOn);
                cdnForPrintQueResLabel = pdClientDeliveryNote.getNotInvoicedClientDelNotes(
                        checkInvoicedBU ?
                                invoiceBU.getID() : -1,
                        customer.getID(),
                        -1,
                        startDate,
                        endDate,
                        -1,
                        false,
                        true, clientInvoicedBasedOn);
                showDebugMessage(proxyPL, logProcessing, 1, "Number of client delivery note lines =" + cdnLines.size());
            }
            if (includePWB && cdnLines != null &&
                    (isInvoiceLineTypeDefined(27) ||
                            isInvoiceLineTypeDefined(16)
                    )) {
                for (Iterator it = cdnForPrintQueResLabel.iterator(); it.hasNext(); ) {
                    ClientDeliveryNote cdn = (ClientDeliveryNote) it.next();

                    if (!cDelNotesForLabels.contains(cdn) &&
                            cdn.getClient().getBillingInfo().getInvoiceCategory().getInvoiceLabels() ==
                                    0) {
                        cDelNotesForLabels.add(cdn);
                    }
                }

                for (Iterator it = cdnLines.iterator(); it.hasNext(); ) {
                    ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it.next();
                    if (cdnl.getClientDeliveryNote().getClient().getBillingInfo().getInvoiceCategory().getInvoiceTo() == 0 &&
                            !cDelNotesForCustomerSpCharges.contains(cdnl.getClientDeliveryNote())) {
                        cDelNotesForCustomerSpCharges.add(cdnl.getClientDeliveryNote());
                    }
                }
            }
            if (includePWB && cdnHeaders != null) {
                for (Iterator it = cdnHeaders.iterator(); it.hasNext(); ) {
                    ClientDeliveryNote cdn = (ClientDeliveryNote) it.next();
                    if (cdn.getWeighingCategory() == null || !isInvoiceLineTypeDefined(3)) {
                        it.remove();
                        if(latestClientDeliveryNote == null){
                            latestClientDeliveryNote = cdn;
                        }
                    }
                    if (isInvoiceLineTypeDefined(27) && !cDelNotesForLabels.contains(cdn) &&
                            cdn.getClient().getBillingInfo().getInvoiceCategory().getInvoiceLabels() ==
                                    0) {
                        cDelNotesForLabels.add(cdn);
                    }
                    if (cdn.getClient().getBillingInfo().getInvoiceCategory().getInvoiceTo() == 0 &&
                            isInvoiceLineTypeDefined(16) &&
                            !cDelNotesForCustomerSpCharges.contains(cdn)) {
                        cDelNotesForCustomerSpCharges.add(cdn);
                    }
                }
            }
        } else {
            if (includePWB) {
                if (isInvoiceLineTypeDefined(3) ||
                        isInvoiceLineTypeDefined(27)) {
                    cdnHeaders = pdClientDeliveryNote.getNotInvoicedClientDelNotesForCappedClient(
                            checkInvoicedBU ?
                                    invoiceBU.getID() : -1,
                            customer.getID(),
                            -1,
                            startDate,
                            endDate,
                            tgForecastGen,
                            false);
                    showDebugMessage(proxyPL, logProcessing, 1, "Number of client delivery notes =" + cdnHeaders.size());
                }
                if (isInvoiceLineTypeDefined(26) ||
                        isInvoiceLineTypeDefined(5)) {
                    cdnLines = pdClientDeliveryNoteLine.getNotInvoicedLinesForCappedClient(
                            checkInvoicedBU ? invoiceBU.getID() : -1,
                            customer.getID(),
                            -1,
                            startDate,
                            endDate,
                            tgForecastGen,
                            clientInvoicedBasedOn);
                    cdnForPrintQueResLabel = pdClientDeliveryNote.getNotInvoicedClientDelNotesForCappedClient(
                            checkInvoicedBU ?
                                    invoiceBU.getID() : -1,
                            customer.getID(),
                            -1,
                            startDate,
                            endDate,
                            false, true);
                    showDebugMessage(proxyPL, logProcessing, 1, "Number of client delivery note lines =" + cdnLines.size());
                }

                if (cdnLines != null && isInvoiceLineTypeDefined(16)) {
                    for (Iterator it = cdnLines.iterator(); it.hasNext(); ) {
                        ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it.next();
                        if (cdnl.getClientDeliveryNote().getClient().getBillingInfo().getInvoiceCategory().getInvoiceTo() == 0 &&
                                !cDelNotesForCustomerSpCharges.contains(cdnl.getClientDeliveryNote())) {
                            cDelNotesForCustomerSpCharges.add(cdnl.getClientDeliveryNote());
                        }
                    }
                }
                for (Iterator it = cdnForPrintQueResLabel.iterator(); it.hasNext(); ) {
                    ClientDeliveryNote cdn = (ClientDeliveryNote) it.next();
                    if (!cDelNotesForLabels.contains(cdn)) {
                        cDelNotesForLabels.add(cdn);
                    }
                    if (cdn.getClient().getBillingInfo().getInvoiceCategory().getInvoiceTo() == 0 &&
                            isInvoiceLineTypeDefined(16) &&
                            !cDelNotesForCustomerSpCharges.contains(cdn)) {
                        cDelNotesForCustomerSpCharges.add(cdn);
                    }
                }
            }
        }

        if (hasPWBRent && isInvoiceLineTypeDefined(30)) {
            clientRentAdjustmentLines = pdClientRentAdjustment.getClientRentAdjustmentsForInvoicePerPSFMYearWeek(customer.getID(), -1, startDate, endDate,
                    invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate());
        }

        if (includePWB && cDelNotesForLabels != null && isInvoiceLineTypeDefined(27)) {
            printResidentialLabelLines = pdPrintQueueResidential.getLinesToInvoice(checkInvoicedBU ? invoiceBU : null, cDelNotesForLabels, tgForecastGen);
            showDebugMessage(proxyPL, logProcessing, 1, "Number of print residential label lines =" + printResidentialLabelLines.size());
        }

        //load client delivery note specialCharges
        ArrayList clientDelNoteSpCharges = null;
        if (includePWB && cdnLines != null && isInvoiceLineTypeDefined(16)) {
            clientDelNoteSpCharges = pdClientDeliveryNoteSpecCharge.getLinesToInvoice(checkInvoicedBU ? invoiceBU : null,
                    cDelNotesForCustomerSpCharges, tgForecastGen, 0);
            showDebugMessage(proxyPL, logProcessing, 1, "Number of client del note sp charge lines =" + clientDelNoteSpCharges.size());
        }

        // Load the inventory categories used for invoicing for this customer
        if ((hasCappedClientInvoices || hasResidentialFlatRate) &&
                ((cdnHeaders != null && cdnHeaders.size() > 0 &&
                        isInvoiceLineTypeDefined(3)) ||
                        (cdnLines != null && cdnLines.size() > 0 &&
                                (isInvoiceLineTypeDefined(26) ||
                                        isInvoiceLineTypeDefined(5))) ||
                        (printResidentialLabelLines != null && printResidentialLabelLines.size() > 0 &&
                                isInvoiceLineTypeDefined(27)) ||
                        clientRentAdjustmentLines != null)) {
            allInventoryCategory = pdInventoryCategoryProduct.getAllInventoryCategoryUseForInvoicingPerCustomer(customer.getID(), customer.getCountry().getID());
        }

        ArrayList processedCDNLines = new ArrayList();
        ArrayList processedLabelResidential = new ArrayList();

        ArrayList wearerInvCredits = null;
        InvoiceHeader creditLossInvoiceHeader = null;
        if (includeOther && !onlySales && isInvoiceLineTypeDefined(9) ) {
            wearerInvCredits = pdWearerInventory.getAllWearerInventoriesWithCredits(customer.getID());
            showDebugMessage(proxyPL, logProcessing, 1, "Number of Wearer Inv Credits=" + wearerInvCredits.size());

            if (wearerInvCredits != null && wearerInvCredits.size() != 0) {
                creditLossInvoiceHeader = (InvoiceHeader) invoiceHeader.makeCopy();
                creditLossInvoiceHeader.setInvoiceType(4);
            }
        }
        HashMap uiLossCredit = null;
        if(includeOther && isInvoiceLineTypeDefined(9) && hasLossForPool  && invoiceHeader.getCustomer().getChargeLossForPoolItems() == 1){
            uiLossCredit = pdUniqueItemLoss.getUniqueItemLossToInvoice(
                    invoiceHeader.getCustomer().getID(),
                    invoiceHeader.getStartDate(),
                    invoiceHeader.getEndDate(),
                    lossForPoolMethod
            );

        }

        if (includeOther && isInvoiceLineTypeDefined(9)) {

            showDebugMessage(proxyPL, logProcessing, 1, "Create LOSS Lines");
            if (oldPlpcLines != null) {
                for (Iterator it = oldPlpcLines.iterator(); it.hasNext(); ) {
                    ProductListPerCustomer plpc = (ProductListPerCustomer) it.next();

                    if (plpc.getBillingMethod() != 5) {
                        List<WearerInventory> wInvLinesDepreciation = wearerInventories;

                        if (customer.isDepreciationLossCharge() && plpc.getDepreciationLossScheme() != null) {
                            wInvLinesDepreciation = pdWearerInventory.getWearerInvToInvoiceDepreciationLossInactivePLPC(wearerInventories, invoiceHeader.getEndDate(), plpc.getDepreciationLossScheme().getID(), plpc.getProduct().getID());

                            wearerInventories.removeAll(wInvLinesDepreciation);
                        }
                        createLOSSInvoiceLines(proxyPL, logProcessing, invoiceHeader, plpc,
                                wInvLinesDepreciation, false, lossPriceLists, processedWINVLines,
                                defaultCostCenter, processedWINVLinesR, processedDecreaseWinv);
                    }
                    if (customer.isChargeLossCharge()) {
                        if (plpc.getProduct().getTypeOfMerchandise() == 2) {
                            List<WearerInventory> wInvLinesDepreciation = wInvLines;
                            if (customer.isDepreciationLossCharge() && plpc.getDepreciationLossScheme() != null) {
                                wInvLinesDepreciation = pdWearerInventory.getWearerInventoryToInvoiceDepreciationLoss(wInvLines, invoiceHeader.getEndDate(),
                                        plpc.getDepreciationLossScheme().getID(), plpc);

                                wearerInventories.removeAll(wInvLinesDepreciation);
                            }
                            createLOSSInvoiceLines(proxyPL, logProcessing, invoiceHeader, plpc,
                                    wInvLinesDepreciation, false, lossPriceLists, processedWINVLines,
                                    defaultCostCenter, processedWINVLinesR, processedDecreaseWinv);
                        }
                    }
                }
            }
        }
        if (includeOther && invoiceType == 1 &&
                isInvoiceLineTypeDefined(1)) {
            Date cutOffDate = null;
            //check for same cutoffdate
            boolean first = true;
            boolean differentDate = false;

            if (custActivities != null) {
                for (Iterator itCustActivities = custActivities.iterator(); itCustActivities.hasNext() && !differentDate; ) {
                    CustomerActivities custActivity = (CustomerActivities) itCustActivities.next();
                    if (first) {
                        cutOffDate = custActivity.getCutOffDate();
                        first = false;
                    }
                    if (!custActivity.isSeparateInvoice() && (cutOffDate == null ||
                            custActivity.getCutOffDate() == null ||
                            cutOffDate.compareTo(custActivity.getCutOffDate()) != 0)) {
                        differentDate = true;
                        break;
                    }
                }

                if (differentDate) {
                    showDebugMessage(proxyPL, logProcessing, 1, "Customer Activities with different CutOffDate or CutOffDate null!");
                }
            }

            ArrayList sqItemLinesCopy = new ArrayList(sqItemLines.size());
            sqItemLinesCopy.addAll(sqItemLines);

            showDebugMessage(proxyPL, logProcessing, 1, "Create RENT Invoice Lines");
            createRENTInvoiceLines(proxyPL, logProcessing, invoiceHeader, plpcLines,
                    custActivities, helperDates,
                    sqItemLinesCopy,
                    sqSetLines,
                    sqWearerLines, sqMatInCirculationLines, sqMaxItemLines, deliveryNotes,
                    visitDates, deliveryDates, defaultCostCenter,
                    wInvLines, processedWINVLines,
                    lossPriceLists, startYearCorrections, startWeekCorrections,
                    endYearCorrections, endWeekCorrections, startDateCorrections, endDateCorrections, processedWINVLinesR,
                    correctionInvoiceLines, null,
                    sqItemLinesForInAdvance, sqMatInCirculationLinesForAdvance, processedDecreaseWinv);
        }

        if (customer.getNewCutOffDate() != null && invoiceType == 1 &&
                isInvoiceLineTypeDefined(1)) {

            if (hasInvoicePerActivity && customer.isSplitInvoicesPerActivity()) {
                addCorrectionRENTInvoiceLines(proxyPL, logProcessing, invoiceHeader, custActivities);
            } else {
                addCorrectionRENTInvoiceLines(proxyPL, logProcessing, invoiceHeader, null);
            }

        }

        if (includeOther && invoiceType == 1 &&
                isInvoiceLineTypeDefined(19)) {

            ArrayList sqItemLinesCopy = new ArrayList(sqItemLines.size());
            sqItemLinesCopy.addAll(sqItemLines);

            showDebugMessage(proxyPL, logProcessing, 1, "Create EMBLEMRENT Invoice Lines");
            createEMBLEMRENTInvoiceLines(proxyPL, logProcessing, invoiceHeader,
                    plpcLines, sqItemLinesCopy);
        }

        if (isInvoiceLineTypeDefined(2) ||
                (isInvoiceLineTypeDefined(5) && !onlySales)) {
            showDebugMessage(proxyPL, logProcessing, 1, "Create WASH or SALES Invoice Lines");
            createWASHorSALESInvoiceLines(proxyPL, logProcessing, invoiceHeader,
                    plpcLines, deliveryNotes, cdnLines, processedCDNLines, defaultCostCenter, true, onSiteInventoryForUpdate, custActivities);
        }

        // copies of the weighing tickets, made member by member
        ArrayList soilTicketsCopy = null;
        ArrayList cleanTicketsCopy = null;

        if (soilTickets != null && soilTickets.size() > 0) {
            soilTicketsCopy = new ArrayList();

            for (int i = 0; i < soilTickets.size(); i++) {
                WeighingTicket wt = (WeighingTicket) soilTickets.get(i);
                WeighingTicket wtCopy = new WeighingTicket();

                wtCopy.setID(wt.getID());

                ArrayList wtlCopy = new ArrayList();
                for (Iterator itWTLines = wt.getWeighingTicketLines().iterator(); itWTLines.hasNext(); ) {
                    WeighingTicketLine wtLine = (WeighingTicketLine) itWTLines.next();
                    wtlCopy.add(wtLine);

                }
                wtCopy.setWeighingTicketLines(wtlCopy);

                wtCopy.setTicketNumber(wt.getTicketNumber());
                wtCopy.setWeighingDate(wt.getWeighingDate());
                wtCopy.setDeliveryDate(wt.getDeliveryDate());


                wtCopy.setWeighingTicketLinesIds(wt.getWeighingTicketLinesIds());

                soilTicketsCopy.add(wtCopy);
            }
        }

        if (cleanTickets != null && cleanTickets.size() > 0) {
            cleanTicketsCopy = new ArrayList();

            for (int i = 0; i < cleanTickets.size(); i++) {
                WeighingTicket wt = (WeighingTicket) cleanTickets.get(i);
                WeighingTicket wtCopy = new WeighingTicket();

                wtCopy.setID(wt.getID());

                ArrayList wtlCopy = new ArrayList();
                for (Iterator itWTLines = wt.getWeighingTicketLines().iterator(); itWTLines.hasNext(); ) {
                    WeighingTicketLine wtLine = (WeighingTicketLine) itWTLines.next();
                    wtlCopy.add(wtLine);
                }
                wtCopy.setWeighingTicketLines(wtlCopy);

                wtCopy.setTicketNumber(wt.getTicketNumber());
                wtCopy.setWeighingDate(wt.getWeighingDate());
                wtCopy.setDeliveryDate(wt.getDeliveryDate());

                wtCopy.setWeighingTicketLinesIds(wt.getWeighingTicketLinesIds());

                cleanTicketsCopy.add(wtCopy);
            }
        }

        if (includeOther && isInvoiceLineTypeDefined(4)) {
            showDebugMessage(proxyPL, logProcessing, 1, "Create CLEAN WEIGHT Lines");
            createWEIGHTInvoiceLines(proxyPL, logProcessing, invoiceHeader,
                                     wcpcLines, cleanTickets,
                                     deliveryNotes, null, false, transferDeliveryNotes);
        }
        if (isInvoiceLineTypeDefined(3)) {
            showDebugMessage(proxyPL, logProcessing, 1, "Create SOIL WEIGHT Lines");
            createWEIGHTInvoiceLines(proxyPL, logProcessing, invoiceHeader,
                                     wcpcLines, soilTickets,
                                     deliveryNotes, cdnHeaders, true, transferDeliveryNotes);
        }

        ArrayList salesAndCreditNotesInvoiced = new ArrayList();
        ArrayList deliveryNotesForSales = null;
        if (includeOther && isInvoiceLineTypeDefined(5)) {
            showDebugMessage(proxyPL, logProcessing, 1, "Create SALES Lines");
            createSALESInvoiceLines(proxyPL, logProcessing, invoiceHeader, salesHistoryLines);
            deliveryNotesForSales = createSALESInvoiceLinesFromWO(proxyPL, logProcessing, invoiceHeader, salesAndCreditNotesLines, salesAndCreditNotesInvoiced);

            if ((invoiceType == 1 || invoiceType == 4) && hasTrade && !settlementActive) {
                createSALESOrderPostageTransportCostInvoiceLines(proxyPL, logProcessing, invoiceHeader, salesAndCreditNotesLines, startDate, endDate);
                createSALESOrderDiscountInvoiceLines(proxyPL, logProcessing, invoiceHeader, salesAndCreditNotesLines, startDate, endDate, null);
            }
        }
        if (includeOther && isInvoiceLineTypeDefined(6)) {
            showDebugMessage(proxyPL, logProcessing, 1, "Create REPAIR Invoice Lines");
            createREPAIRInvoiceLines(proxyPL, logProcessing, invoiceHeader, repairLines);
        }
        if (includeOther && isInvoiceLineTypeDefined(10)) {
            showDebugMessage(proxyPL, logProcessing, 1, "Create REMAINING VALUE Invoice Lines");
            createREMAININGInvoiceLines(proxyPL, logProcessing, invoiceHeader, outOfCircLines);
        }
        if (includeOther && isInvoiceLineTypeDefined(12)) {
            showDebugMessage(proxyPL, logProcessing, 1, "Create EMBLEM Invoice Lines");
            createEMBLEMInvoiceLines(proxyPL, logProcessing, invoiceHeader, issueLines, emblemHistories, customer);
            showDebugMessage(proxyPL, logProcessing, 1, "Create RESTOCKING Invoice Lines");
            createRESTOCKINGInvoiceLines(proxyPL, logProcessing, invoiceHeader, restockingLines);
            showDebugMessage(proxyPL, logProcessing, 1, "Create EMBLEM Invoice Lines for Printed Labels");
            createLABELInvoiceLines(proxyPL, logProcessing, invoiceHeader, printLabelLines, defaultCostCenter);
        }
        if (includeOther && isInvoiceLineTypeDefined(15)) {
            showDebugMessage(proxyPL, logProcessing, 1, "Create MISCELLANEOUS Invoice Lines");
            createMISCInvoiceLines(proxyPL, logProcessing, invoiceHeader, miscLines, defaultCostCenter);
        }

        if (includeOther && customer.getCustomerLockerManagement() != null) {
            if (customer.getCustomerLockerManagement().getChargeRent() != 0) {
                if (invoiceType == 1 && isInvoiceLineTypeDefined(20)) {
                    showDebugMessage(proxyPL, logProcessing, 1, "Create LOCKER_RENT Invoice Line");
                    createLOCKER_RENTInvoiceLines(proxyPL, logProcessing, invoiceHeader, sqWearerLines, defaultCostCenter, helperDates);
                }
            }
            if (customer.getCustomerLockerManagement().getChargeService() != 0) {
                if (isInvoiceLineTypeDefined(21)) {
                    showDebugMessage(proxyPL, logProcessing, 1, "Create LOCKER_SERVICE Invoice Lines");
                    createLOCKER_SERVICEInvoiceLines(proxyPL, logProcessing, invoiceHeader, deliveryNotes);
                }
            }
        }

        if (includeOther && sqLeaseItemsLines != null && sqLeaseItemsLines.size() > 0 && isInvoiceLineTypeDefined(22)) {
            showDebugMessage(proxyPL, logProcessing, 1, "Create LEASE Invoice Lines");
            createLEASEInvoiceLines(proxyPL, logProcessing, invoiceHeader, sqLeaseItemsLines);
        }
        if (includeOther && sqStockChargeLines != null && sqStockChargeLines.size() > 0 && isInvoiceLineTypeDefined(23)) {
            showDebugMessage(proxyPL, logProcessing, 1, "Create STOCK CHARGE Invoice Lines");
            createSTOCK_CHARGELine(proxyPL, logProcessing, invoiceHeader, sqStockChargeLines, defaultCostCenter);
        }
        if (includeOther && financeCharges != null && financeCharges.size() > 0 && isInvoiceLineTypeDefined(13)) {
            showDebugMessage(proxyPL, logProcessing, 1, "Create FINANCE Invoice Lines");
            createFINANCEInvoiceLines(proxyPL, logProcessing, invoiceHeader, financeCharges, defaultCostCenter);
        }

        if (clientRentAdjustmentLines != null) {
            showDebugMessage(proxyPL, logProcessing, 1, "Create RESIDENTIAL RENT Lines");
            createRESIDENTIAL_RENTInvoiceLines(proxyPL, logProcessing, invoiceHeader, null,
                    clientRentAdjustmentLines, -1);
        }

        if (includePWB && cdnLines != null && cdnLines.size() != 0 &&
                isInvoiceLineTypeDefined(26)) {
            showDebugMessage(proxyPL, logProcessing, 1, "Create RESIDENTIAL_WASH Invoice Lines");
            createRESIDENTIAL_WASHInvoiceLines(proxyPL, logProcessing, invoiceHeader, plpcLines, cdnLines,
                                               processedCDNLines, custActivities);
        }
        if (includePWB && printResidentialLabelLines != null && printResidentialLabelLines.size() != 0 &&
                isInvoiceLineTypeDefined(27)) {
            showDebugMessage(proxyPL, logProcessing, 1, "Create RESIDENTIAL_LABEL Invoice Lines");
            createRESIDENTIAL_LABELInvoiceLines(proxyPL, logProcessing, invoiceHeader,
                                                printResidentialLabelLines, processedLabelResidential, -1);
        }

        if (includeOther && isInvoiceLineTypeDefined(11) && customer.getGarmentInsurance() != 0) {
            ArrayList sqItemLinesCopy = new ArrayList(sqItemLines.size());
            sqItemLinesCopy.addAll(sqItemLines);

            showDebugMessage(proxyPL, logProcessing, 1, "CREATE INSURANCE LINES ");
            createINSURANCEInvoiceLines(proxyPL, logProcessing, customer, invoiceHeader, sqItemLinesCopy, custActivities);
        }

        if (includePWB && clientDelNoteSpCharges != null && clientDelNoteSpCharges.size() != 0 &&
                isInvoiceLineTypeDefined(16)) {
            showDebugMessage(proxyPL, logProcessing, 1, "Create SPECIAL CHARGES Invoice Lines based on ClientDeliveryNotes");
            createRESIDENTIAL_SPECIAL_Customer_InvoiceLines(proxyPL, logProcessing, invoiceHeader, clientDelNoteSpCharges);
        }

        if (includeOther && customer.isChargeServiceCosts() && hasSERVICECOSTS &&
                invoiceType == 1 && isInvoiceLineTypeDefined(28)) {
            ArrayList sqItemLinesCopy = new ArrayList(sqItemLines.size());
            sqItemLinesCopy.addAll(sqItemLines);
            showDebugMessage(proxyPL, logProcessing, 1, "Create SERVICE COSTS Invoice Lines");
            createSERVICE_COSTS_InvoiceLines(proxyPL, logProcessing, invoiceHeader, plpcLines, sqItemLinesCopy);
        }

        ArrayList processedWICredits = new ArrayList();
        ArrayList invoiceHeaders;
        if (tgForecastGen) {
            invoiceHeaders = new ArrayList();
            invoiceHeaders.add(invoiceHeader);
            return invoiceHeaders;
        }
        if (includeOther && creditLossInvoiceHeader != null) {
            showDebugMessage(proxyPL, logProcessing, 1, "Create loss CREDIT INVOICE");

            for (Iterator it = wearerInvCredits.iterator(); it.hasNext(); ) {
                WearerInventory wINV = (WearerInventory) it.next();
                createLOSS_CREDITInvoiceLine(proxyPL, logProcessing, creditLossInvoiceHeader, wINV, processedWICredits);
            }
        }

        if(includeOther && uiLossCredit != null){
            showDebugMessage(proxyPL, logProcessing, 1, "Create loss CREDIT for POOL INVOICE");
            createLOSS_CREDIT_ForPool_InvoiceLine(proxyPL, logProcessing, invoiceHeader, uiLossCredit, 37);
        }
        if(includeOther && uiLossCredit != null){
            showDebugMessage(proxyPL, logProcessing, 1, "Create loss CREDIT for POOL INVOICE");
            createLOSS_CREDIT_ForPool_InvoiceLine(proxyPL, logProcessing, invoiceHeader, uiLossCredit, 38);
        }
        if (customer.isCustomerBudgetDef()) {
            // Create budget invoice line for customers having budget definition
            showDebugMessage(proxyPL, logProcessing, 1, "Create BUDGET Invoice Line");
            createBudgetInvoiceLines(proxyPL, logProcessing, invoiceHeader, customer.getID());
        }
        if (invoiceType == 1 &&
                isInvoiceLineTypeDefined(32) &&
                !customerDownPaymentInvLines.isEmpty()
        ) {
            showDebugMessage(proxyPL, logProcessing, 1, "Create DOWN_PAYMENT Credit Invoice Lines");
            createDownPaymentInvoiceLine(proxyPL, logProcessing, invoiceHeader, null, customerDownPaymentInvLines);
        }

        if(deliveryNotesForSales != null){
            deliveryNotes.addAll(deliveryNotesForSales);
        }

        ArrayList generatedInvoices = new ArrayList();

        if (invoiceHeader.getInvoiceLines() != null && invoiceHeader.getInvoiceLines().size() != 0
                || creditLossInvoiceHeader == null && onlyMinAmountInvoice && customer.getMinimumInvoiceAmount() > 0.0) {
            ArrayList custActivitiesGroups = new ArrayList();
            custActivitiesGroups.add(custActivities);

            generatedInvoices = createInvoices(proxyPL, logProcessing, logMissingPrices,
                                               invoiceType, invoiceHeader, costCenters, defaultCostCenter, deliveryNotes,
                                               soilTicketsCopy, cleanTicketsCopy, salesHistoryLines, repairLines,
                                               outOfCircLines, restockingLines, issueLines, miscLines, sqLeaseItemsLines, sqStockChargeLines,
                                               printLabelLines, helperDates, noOfDeliveryCompensations,
                                               false,
                                               transferDeliveryNotes,
                                               deliveryDates, salesAndCreditNotesInvoiced, true, true, true,
                                               processedWINVLines, null, financeCharges, cdnHeaders,
                                               processedCDNLines, printResidentialLabelLines, deliveryNotesCopy,
                                               visitDates,
                                               processedWINVLinesR,
                                               processedDecreaseWinv,
                                               clientDelNoteSpCharges,
                                               emblemHistories,
                                               false,
                                               deliveryDatesNoCorrTickets,
                                               simulationJob,
                                               customerActivitiesGroups,
                                               onSiteInventoryForUpdate,
                                               isEndOfYearInvoicing,
                                               false,
                                               settingStoreTestInvoiceJob,
                                               generateRevenueInvoices,
                                               uiLossCredit,
                                               logFinalization, invoiceFinalization,
                                               null, null, null, customerDownPaymentInvLines
            );

            if (firstInvoiceCreated == null && hasInvoicePerActivity && customer.isSplitInvoicesPerActivity()
                    && generatedInvoices != null && generatedInvoices.size() > 0) {
                firstInvoiceCreated = (InvoiceHeader) generatedInvoices.get(0);
            }

            oldPlpcLines = null;
            wInvLines = null;
            wearerInventories = null;
            processedWINVLines.clear();
            processedWINVLinesR.clear();
            processedDecreaseWinv.clear();
            lossPriceLists = null;
            sqItemLines = null;
            sqSetLines = null;
            sqWearerLines = null;
            sqMatInCirculationLines = null;
            deliveryNotes = null;
            transferDeliveryNotes = null;
            deliveryDates = null;
            deliveryDatesNoCorrTickets = null;
            deliveryNotesCopy = null;
            cleanTickets = null;
            soilTickets = null;
            salesHistoryLines = null;
            salesAndCreditNotesLines = null;
            repairLines = null;
            outOfCircLines = null;
            issueLines = null;
            emblemHistories = null;
            restockingLines = null;
            printLabelLines = null;
            miscLines = null;
            sqLeaseItemsLines = null;
            sqStockChargeLines = null;
            financeCharges = null;
            cdnHeaders = null;
            cdnLines = null;
            printResidentialLabelLines = null;
            processedCDNLines = null;
            wearerInvCredits = null;
            clientDelNoteSpCharges = null;
            allInventoryCategory = null;
        } else if (hasInvoicePerActivity && customer.isSplitInvoicesPerActivity() && fromDateInAdvance == null) {
            if (custActivities != null && custActivities.size() > 0) {
                if (activitiesNotInvoiced != null) {
                    for (Iterator itA = custActivities.iterator(); itA.hasNext(); ) {
                        Activity activity = ((CustomerActivities) itA.next()).getActivity();
                        activitiesNotInvoiced.add(activity);
                    }
                }
            }
        } else {
            if (hasBDE && isInvoiceLineTypeDefined(16)) {
                ArrayList restrictedCustomerSpecialCharges = attachSpecialChargesToInvoiceLinesJustDelFee(invoiceHeader);
                showDebugMessage(proxyPL, logProcessing, 1, "Create SPECIAL CHARGE Invoice Lines");
                String codeSP = createSPECIALInvoiceLines(proxyPL, logProcessing, invoiceHeader, defaultCostCenter, null,
                        0,
                        false, null, restrictedCustomerSpecialCharges,
                        null, null, true, null);

                // separate tax creation for tax applied on special charges
                if (isInvoiceLineTypeDefined(18) && "US".equals(taxDefinition)) {
                    attachTaxesToInvoiceLinesUS_SC(proxyPL, logProcessing, invoiceHeader);
                }

                if (isInvoiceLineTypeDefined(18)) {
                    showDebugMessage(proxyPL, logProcessing, 1, "Create TAX Invoice Lines");
                    if (!invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice())
                        createTAXInvoiceLines(proxyPL, logProcessing, invoiceHeader);
                }

                if (invoiceHeader.getInvoiceLines() != null && invoiceHeader.getInvoiceLines().size() != 0) {
                    saveInvoiceHeader(proxyPL, logProcessing, logMissingPrices, invoiceHeader, (codeSP != null ? codeSP : ""), simulationJob, settingStoreTestInvoiceJob);
                    if (isRunFromInvoiceJob && invoiceCreated != null) {
                        invoiceCreated.add(invoiceHeader);
                    }
                    if (hasInvoicePerActivity && customer.isSplitInvoicesPerActivity()) {
                        displayAmtAfterGeneratingInvoice(proxyPL, logProcessing, invoiceHeader, invoiceType, custActivities);
                    } else {
                        displayAmtAfterGeneratingInvoice(proxyPL, logProcessing, invoiceHeader, invoiceType, null);
                    }
                    if (simulationJob && !settingStoreTestInvoiceJob) {
                        Transaction.rollback();
                        invoiceHeaders = new ArrayList();
                        invoiceHeaders.add(invoiceHeader);
                        return invoiceHeaders;
                    } else {
                        if (!directInvoiceAllServices) {
                            Transaction.commit();
                            if (generatedInvoices == null) {
                                generatedInvoices = new ArrayList();
                            }
                            if (!generatedInvoices.contains(invoiceHeader)) {
                                generatedInvoices.add(invoiceHeader);
                            }
                        }
                    }
                } else {
                    Transaction.rollback();
                    showMessage(proxyPL, logProcessing, res.getString("Customer") + " " + customer.getNumber() + ", " + res.getString("no_invoice_created") + ", " + res.getString("nothing_found_to"));
                }
            } else {
                Transaction.rollback();
                showMessage(proxyPL, logProcessing, res.getString("Customer") + " " + customer.getNumber() + ", " + res.getString("no_invoice_created") + ", " + res.getString("nothing_found_to"));
            }
        }

        if (includeOther && creditLossInvoiceHeader != null &&
                creditLossInvoiceHeader.getInvoiceLines() != null && creditLossInvoiceHeader.getInvoiceLines().size() != 0) {
            createInvoices(proxyPL, logProcessing, logMissingPrices, 4, creditLossInvoiceHeader, costCenters,
                    defaultCostCenter, null, null, null, null, null, null, null, null, null, null, null, null, null,
                    0, false, null, null, null, false, false,
                    true, null, processedWICredits,
                    null, null, null, null, null,
                    null, null, null, null, null,
                    false,
                    null, simulationJob, null,
                    null, null, false,
                    true,
                    generateRevenueInvoices,
                    null
            );
        }
        if (generatedInvoices != null && generatedInvoices.size() > 0 && generatedInvoices.get(0) != null) {
            return generatedInvoices;
        } else {
            return null;
        }
    }

	/************************** Direct invoices per stop, one invoice per invoice business unit of the collected data ****************************/

	private ArrayList processCustomerDirectInvoiceEU (ProxyCallbackProgressListener proxyPL, Customer customer,
			BusinessUnit invoiceBU, Date invoiceDate, RouteControl routeControl, Stop stop, RouteStop routeStop,
			InvoiceFrequency invoiceFrequency,
			ScheduledProcessLogFile logProcessing, ScheduledProcessLogFile logMissingPrices, ScheduledProcessLogFile logNotProcessedNotes, 
			ScheduledProcessLogFile logNotClosedBatches)
	throws ServerArchipelException, IOException {
		ArrayList generatedInvoicesPerStop = new ArrayList();

		boolean isDIRECTinvoiceGeneration = true;

		try {

			showMessage(proxyPL, logProcessing, "Process customer: " + customer.getNumber() 
					+ (customer.getSplitInvoices()==2?", invoice will be splitted on cost center":""));

			//direct invoicing uses invoice frequency 0
			customer.setInvoiceFrequency(new InvoiceFrequency(0L));

			actionsAfterSwitchingCustomer(proxyPL, logProcessing, customer);

			pdCustomer.lockAndGetUpdateInfo(customer);

			//get cost centers belonging to the customer
			//the last costCenter from the list is the default one
			ArrayList costCenters = pdCostCenter.getInfoCollection(customer.getID());
			CostCenter defaultCostCenter = null;
			if (costCenters == null || costCenters.size() == 0) {
				//do nothing
			} else {
				defaultCostCenter = (CostCenter)costCenters.get(costCenters.size() - 1);
			}

			//begin collect data
			ArrayList plpcLines = null;
			if (customer.isDirectInvDeliveries() && 
					(isInvoiceLineTypeDefined(2) || isInvoiceLineTypeDefined(5) || (isInvoiceLineTypeDefined(1) && hasBDE))) {
				//get products
				plpcLines = pdProductListPerCustomer.getPLPCToInvoice(customer, invoiceDate, plantLanguage.getID());
				//sort products
				Collections.sort(plpcLines, new AbstractInvoiceGenerator_OldMechanism.MyPLPCComparator());
				showDebugMessage(proxyPL, logProcessing, 1, "Number of PLPC lines=" + plpcLines.size());
			}

			ArrayList wcpcLines = null;
			if ((customer.isDirectInvCleanWeights() || 
					customer.isDirectInvSoilWeights()) && 
					(isInvoiceLineTypeDefined(4) || isInvoiceLineTypeDefined(3))) {
				wcpcLines = pdWeighingCategoryPerCustomer.getWCPCToInvoice(customer, invoiceDate);
				if (wcpcLines != null) {
					WeighingCategoryPerCustomer wcpc;
					for (Iterator it = wcpcLines.iterator(); it.hasNext();) {
						wcpc = (WeighingCategoryPerCustomer)it.next();
						updateStrDescription(wcpc.getWeighingCategory(), customer.getLanguage());
					}
				}
				showDebugMessage(proxyPL, logProcessing, 1, "Number of WCPC lines=" + (wcpcLines==null?0:wcpcLines.size()));
			}

			ArrayList deliveryNotes = null;
			if ((customer.isDirectInvDeliveries() || customer.isDirectInvCleanWeights()) && 
					(isInvoiceLineTypeDefined(2) || isInvoiceLineTypeDefined(4) || isInvoiceLineTypeDefined(5))) {
				deliveryNotes = findDeliveryNotesToInvoiceDirectEU(customer, routeControl, invoiceDate, invoiceBU);
				showDebugMessage(proxyPL, logProcessing, 1, "Number of Delivery Notes=" + deliveryNotes.size());

				prepareDeliveryNoteLines(proxyPL, logProcessing, plpcLines, deliveryNotes, true);
			}

			ArrayList cleanTickets = null;
			if (customer.isDirectInvCleanWeights() && isInvoiceLineTypeDefined(4)) {
				cleanTickets = findWeighingTicketsToInvoiceDirectEU(customer, false, invoiceDate, invoiceBU, isDIRECTinvoiceGeneration);
				showDebugMessage(proxyPL, logProcessing, 1, "Number of Clean Tickets=" + cleanTickets.size());
			}

			ArrayList soilTickets = null; 
			if (customer.isDirectInvSoilWeights() && isInvoiceLineTypeDefined(3)) {
				soilTickets = findWeighingTicketsToInvoiceDirectEU(customer, true, invoiceDate, invoiceBU, isDIRECTinvoiceGeneration);
				showDebugMessage(proxyPL, logProcessing, 1, "Number of Soil Tickets=" + soilTickets.size());
			}

			ArrayList salesAndCreditNotesLines = null;
			ArrayList salesAndCreditDeliveryNotesLines = null;

			if (hasTrade) {
				if (customer.isDirectInvSalesNotes() && isInvoiceLineTypeDefined(5)) {
					salesAndCreditDeliveryNotesLines = pdWorkOrderLine.getLinesToInvoiceForSalesOrder(invoiceBU, customer, routeControl.getRoute().getID(), 
							settingEmblemsOnSalesNote==1, null, null, null);
					showDebugMessage(proxyPL, logProcessing, 1, "Number of Sales or Credit Delivery Notes Lines=" + salesAndCreditDeliveryNotesLines.size());
				}
			} else {
				if (customer.isDirectInvSalesNotes() && isInvoiceLineTypeDefined(5)) {
					salesAndCreditNotesLines = pdWorkOrderLine.getLinesToInvoiceForSalesCreditNotes(invoiceBU, customer, 
							routeControl.getRoute().getID(), false, settingEmblemsOnSalesNote==1);
					showDebugMessage(proxyPL, logProcessing, 1, "Number of Sales or Credit Notes Lines=" + salesAndCreditNotesLines.size());
				}
			}

			//prepare all distinct business units taken from DNs, CWTs, SWTs, SCDNs, SCNs, sales orders
			ArrayList allInvoiceBU = new ArrayList();

			//divide delivery notes per invoice business unit
			HashMap deliveryNotesPerInvoiceBU = new HashMap();
			if(deliveryNotes != null)
			{
				PackingNote deliveryNote;
				for (Iterator itDN = deliveryNotes.iterator(); itDN.hasNext();) {
					deliveryNote = (PackingNote)itDN.next();
					BusinessUnit bu = deliveryNote.getInvoiceBU();
					ArrayList deliveryNotesOfInvoiceBU = (ArrayList)deliveryNotesPerInvoiceBU.get(bu);
					if(deliveryNotesOfInvoiceBU == null)
						deliveryNotesOfInvoiceBU = new ArrayList();
					deliveryNotesOfInvoiceBU.add(deliveryNote);
					deliveryNotesPerInvoiceBU.put(bu, deliveryNotesOfInvoiceBU);

					//compose list of business units which will be used for invoicing
					if (!allInvoiceBU.contains(bu))
						allInvoiceBU.add(bu);
				}
			}
			//split the cleaning tickets per business unit
			HashMap cleanTicketsPerInvoiceBU = new HashMap();
			if (cleanTickets != null) {
				WeighingTicket cleanTicket;
				for (Iterator itCT = cleanTickets.iterator(); itCT.hasNext();) {
					cleanTicket = (WeighingTicket)itCT.next();
					BusinessUnit bu = cleanTicket.getInvoiceBU();
					ArrayList cleanTicketsOfInvoiceBU = (ArrayList)cleanTicketsPerInvoiceBU.get(bu);
					if(cleanTicketsOfInvoiceBU == null)
						cleanTicketsOfInvoiceBU = new ArrayList();
					cleanTicketsOfInvoiceBU.add(cleanTicket);
					cleanTicketsPerInvoiceBU.put(bu, cleanTicketsOfInvoiceBU);

					//compose list of business units which will be used for invoicing
					if (!allInvoiceBU.contains(bu))
						allInvoiceBU.add(bu);
				}
			}
			//split the soil tickets per business unit
			HashMap soilTicketsPerInvoiceBU = new HashMap();
			if (soilTickets != null) {
				WeighingTicket soilTicket;
				for (Iterator itST = soilTickets.iterator(); itST.hasNext();) {
					soilTicket = (WeighingTicket)itST.next();
					BusinessUnit bu = soilTicket.getInvoiceBU();
					ArrayList soilTicketsOfInvoiceBU = (ArrayList)soilTicketsPerInvoiceBU.get(bu);
					if(soilTicketsOfInvoiceBU == null)
						soilTicketsOfInvoiceBU = new ArrayList();
					soilTicketsOfInvoiceBU.add(soilTicket);
					soilTicketsPerInvoiceBU.put(bu, soilTicketsOfInvoiceBU);

					//compose list of business units which will be used for invoicing
					if (!allInvoiceBU.contains(bu))
						allInvoiceBU.add(bu);
				}
			}
			//split the sales/credit notes lines per business unit
			HashMap salesNotesPerInvoiceBU = new HashMap();
			if (salesAndCreditNotesLines != null) {
				WorkOrderLine salesNote;
				for (Iterator itSN = salesAndCreditNotesLines.iterator(); itSN.hasNext();) {
					salesNote = (WorkOrderLine)itSN.next();
					BusinessUnit bu = salesNote.getWorkOrder().getInvoiceBusinessUnit();
					ArrayList salesNotesOfInvoiceBU = (ArrayList)salesNotesPerInvoiceBU.get(bu);
					if(salesNotesOfInvoiceBU == null)
						salesNotesOfInvoiceBU = new ArrayList();
					salesNotesOfInvoiceBU.add(salesNote);
					salesNotesPerInvoiceBU.put(bu, salesNotesOfInvoiceBU);

					//compose list of business units which will be used for invoicing
					if (!allInvoiceBU.contains(bu))
						allInvoiceBU.add(bu);
				}
			}

			//split the sales/credit delivery notes lines per invoice business unit
			HashMap salesOrdersPerInvoiceBU = new HashMap();
			if(salesAndCreditDeliveryNotesLines != null)
			{
				WorkOrderLine salesOrderLine;
				for (Iterator itSO = salesAndCreditDeliveryNotesLines.iterator(); itSO.hasNext();) {
					salesOrderLine = (WorkOrderLine)itSO.next();
					BusinessUnit bu = salesOrderLine.getWorkOrder().getInvoiceBusinessUnit();

					ArrayList salesOrdersOfInvoiceBU = (ArrayList)salesOrdersPerInvoiceBU.get(bu);
					if(salesOrdersOfInvoiceBU == null)
						salesOrdersOfInvoiceBU = new ArrayList();
					salesOrdersOfInvoiceBU.add(salesOrderLine);
					salesOrdersPerInvoiceBU.put(bu, salesOrdersOfInvoiceBU);

					//compose list of business units which will be used for invoicing
					if (!allInvoiceBU.contains(bu))
						allInvoiceBU.add(bu);
				}
			}
			if(!(allInvoiceBU.size()!=0 && allInvoiceBU.contains(invoiceBU)) && hasBDE && customer.isDirectInvDeliveries() && isInvoiceLineTypeDefined(1))
				allInvoiceBU.add(invoiceBU);

			//MAIN PROCESSING: loop for every business unit - create one or more invoice per customer
			for (Iterator it = allInvoiceBU.iterator(); it.hasNext();) {
				BusinessUnit bu = (BusinessUnit)it.next();
				if (bu.equals(invoiceBU)) {
					//the business unit collection and the business unit received for processing are related to the same business unit
					bu = invoiceBU;
				} else {
					//another business unit - load it instead of using the business unit received for processing
					pdBusinessUnit.loadInfo(bu);
				}

				try {
					//lock the invoice sequence of the business unit
					PlantService.lockBUSequence(bu, "SEQ_INVOICE");
					session.lock();

					//filter data belonging to the current business unit in order to process the invoicing for this customer for this specific business unit
					ArrayList deliveryNotesOfInvoiceBU = (ArrayList)deliveryNotesPerInvoiceBU.get(bu);
					ArrayList cleanTicketsOfInvoiceBU = (ArrayList)cleanTicketsPerInvoiceBU.get(bu);
					ArrayList soilTicketsOfInvoiceBU = (ArrayList)soilTicketsPerInvoiceBU.get(bu);
					ArrayList salesNotesOfInvoiceBU = (ArrayList)salesNotesPerInvoiceBU.get(bu);
					ArrayList salesOrdersOfInvoiceBU = (ArrayList)salesOrdersPerInvoiceBU.get(bu);

					//other data retrieval
					ArrayList sqMaxItemLines = null;
					ArrayList alreadyBilledQtyPerWeek = null;

					//useful deliveries start
					HashSet deliveryDates = null;
					if(isInvoiceLineTypeDefined(2) || isInvoiceLineTypeDefined(5))
						deliveryDates = getDistinctDeliveryDates(deliveryNotesOfInvoiceBU);
					//useful deliveries end

					ArrayList transferDeliveryNotes = new ArrayList();

					//INVOICE CREATION PROCESS
					//create an invoice for a specific customer
					InvoiceHeader invoiceHeader = createInvoiceHeader(customer, customer.getInvoiceAddress()!=null?customer.getInvoiceAddress():customer.getDebtor().getInvoiceAddress(), 
							invoiceFrequency, null, null, null, bu, 1, invoiceDate, invoiceDate, invoiceDate, null,
							customer.getInvoiceAddress()!=null?customer.getExtraname1():customer.getDebtor().getExtraname1(), 
									customer.getInvoiceAddress()!=null?customer.getExtraname2():customer.getDebtor().getExtraname2());
					invoiceHeader.setRouteControl(routeControl);
					invoiceHeader.setStop(stop);
					invoiceHeader.setRouteStop(routeStop);

					invoiceHeader.setStatus(statusFinalInvoice);

					//for the business unit of the customer if the module BDE is used create RENT lines

					if (bu.equals(invoiceBU)) {

						if(hasBDE && customer.isDirectInvDeliveries() && isInvoiceLineTypeDefined(1))
						{
							boolean billJustAdditionsForBDEMaxSQ = false;

							Date firstDayOfBillingPeriod = ABSUtil.getDateFirstDayOfWeek(invoiceHeader.getInvoiceDate());
							Date lastDayOffBillingPeriod = ABSUtil.getDateLastDayOfWeek(invoiceHeader.getInvoiceDate());

							previousIH = pdInvoiceHeader.getPreviousDirectOrPeriodicalInvoice(customer.getID(), invoiceHeader.getInvoiceDate());
							if(previousIH != null){
								if(previousIH.getInvoiceFrequency().getID() != 0L){
									//only if a periodically invoice was previously generated
									firstDayOfBillingPeriod = ABSUtil.getDatePlusDays(ABSUtil.getDateFirstDayOfWeek(previousIH.getEndDate()), 7);
								}
								else
								{
									if(previousIH.getInvoiceFrequency().getID() == 0L){
										int previousInvoiceYear = ABSUtil.getYearNumberOfWeek(previousIH.getInvoiceDate());
										int previousInvoiceWeek = ABSUtil.getWeekNumber(previousIH.getInvoiceDate());

										int crtInvoiceYear = ABSUtil.getYearNumberOfWeek(invoiceHeader.getInvoiceDate());
										int crtInvoiceWeek = ABSUtil.getWeekNumber(invoiceHeader.getInvoiceDate());

										if(previousInvoiceYear == crtInvoiceYear && previousInvoiceWeek == crtInvoiceWeek)
											billJustAdditionsForBDEMaxSQ = true; //same week
										else
										{
											if(previousInvoiceYear < crtInvoiceYear || previousInvoiceYear == crtInvoiceYear && previousInvoiceWeek<crtInvoiceWeek)
												firstDayOfBillingPeriod = ABSUtil.getDatePlusDays(ABSUtil.getDateFirstDayOfWeek(previousIH.getInvoiceDate()), 7);
										}
									}
								}
							}

							sqMaxItemLines = pdSQMaxItemInCirculation.getLinesToInvoiceForCustomer(invoiceHeader.getCustomer().getID(), 
									invoiceHeader.getInvoiceBusinessUnit().getID(), firstDayOfBillingPeriod, lastDayOffBillingPeriod);
							showDebugMessage(proxyPL, logProcessing, 1, "Number of SQMaxItemInCirculation Lines=" + sqMaxItemLines.size()
									+ " between  " + firstDayOfBillingPeriod + ", " + lastDayOffBillingPeriod);

							//invoiced in the same week already: take the quantities billed so far into account
							if(billJustAdditionsForBDEMaxSQ && sqMaxItemLines != null && sqMaxItemLines.size()>0)
								alreadyBilledQtyPerWeek = pdInvoiceLine.getCummulatedInvoiceLineInfo(invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceDate());
						}

						if(hasBDE && customer.isDirectInvDeliveries() && isInvoiceLineTypeDefined(1))
						{
							showDebugMessage(proxyPL, logProcessing, 1, "Create RENT Invoice Lines");

							ArrayList helperDates = new ArrayList();
							helperDates.add(ABSUtil.getDateLastDayOfWeek(invoiceHeader.getInvoiceDate()));
							createRENTInvoiceLines(proxyPL, logProcessing, invoiceHeader, plpcLines, null, helperDates, null, null, null, null, sqMaxItemLines, null, 
									null, null, defaultCostCenter, null, null, null, 0, 0, 0, 0, null, null, null, null, 
									alreadyBilledQtyPerWeek, null, null, null);	
						}
					}

					//keep a temporary list of packing notes in order to keep packing notes lines as there are at the moment - WASH or SALES creation
					ArrayList deliveryNotesCopy = new ArrayList();
					if(deliveryNotesOfInvoiceBU != null)
					{
						PackingNote oldDN, dn;
						ArrayList pnLines = null;
						for (Iterator deliveryNotesIt = deliveryNotesOfInvoiceBU.iterator(); deliveryNotesIt.hasNext();) {
							oldDN = (PackingNote)deliveryNotesIt.next();
							dn = oldDN.makeCopy();

							pnLines = oldDN.getAllPackingNoteLines();
							if(pnLines!=null)
								dn.setAllPackingNoteLines((ArrayList)pnLines.clone());

							deliveryNotesCopy.add(dn);
						}
					}

					if(isInvoiceLineTypeDefined(2) || isInvoiceLineTypeDefined(5))
					{
						showDebugMessage(proxyPL, logProcessing, 1, "Create WASH or SALES Invoice Lines");

						createWASHorSALESInvoiceLines(proxyPL, logProcessing, invoiceHeader, plpcLines, deliveryNotesOfInvoiceBU, null, null, defaultCostCenter, true, null, null);
					}

					ArrayList salesAndCreditNotesInvoiced = new ArrayList();

					ArrayList deliveryNotesForSales = null;

					if (customer.isDirectInvSalesNotes() && isInvoiceLineTypeDefined(5))
					{
						showDebugMessage(proxyPL, logProcessing, 1, "Create SALES Lines from Sales/Credit Notes");
						deliveryNotesForSales = createSALESInvoiceLinesFromWO(proxyPL, logProcessing, invoiceHeader, salesNotesOfInvoiceBU, salesAndCreditNotesInvoiced);
					}

					ArrayList gshForSalesOrderLinesInvoiced = new ArrayList();
					ArrayList gshForSalesOrderLineEmblemsInvoiced = new ArrayList();

					if(customer.isDirectInvSalesNotes() && hasTrade)
					{
						if(isInvoiceLineTypeDefined(5))
						{
							showDebugMessage(proxyPL, logProcessing, 1, "Create SALES Lines from Sales/Credit Delivery Notes");

							if(deliveryNotesForSales == null)
								deliveryNotesForSales = new ArrayList();

							deliveryNotesForSales.addAll(createSALESInvoiceLinesFromWO(proxyPL, logProcessing, invoiceHeader, salesOrdersOfInvoiceBU, 
									null, true, gshForSalesOrderLinesInvoiced, gshForSalesOrderLineEmblemsInvoiced, null));

							createSALESOrderDiscountInvoiceLines(proxyPL, logProcessing, invoiceHeader, salesOrdersOfInvoiceBU, 
									null, null, null);
						}

						if(isInvoiceLineTypeDefined(16))
							createSALESOrderPostageTransportCostInvoiceLines(proxyPL, logProcessing, invoiceHeader, salesOrdersOfInvoiceBU, 
									null, null);
					}

					if(isInvoiceLineTypeDefined(4))
					{
						showDebugMessage(proxyPL, logProcessing, 1, "Create CLEAN WEIGHT Lines");

						createWEIGHTInvoiceLines(proxyPL, logProcessing, invoiceHeader, wcpcLines, cleanTicketsOfInvoiceBU, deliveryNotesOfInvoiceBU, null,
								false, transferDeliveryNotes);
					}

					if(isInvoiceLineTypeDefined(3))
					{
						showDebugMessage(proxyPL, logProcessing, 1, "Create SOIL WEIGHT Lines");

						createWEIGHTInvoiceLines(proxyPL, logProcessing, invoiceHeader, wcpcLines, soilTicketsOfInvoiceBU, deliveryNotesOfInvoiceBU, null,
								true, transferDeliveryNotes);
					}

					//delivery dates without correction tickets, taken from the copied delivery notes
					HashMap deliveryDatesNoCorrTickets = null;
					if(deliveryNotesCopy!=null)
						deliveryDatesNoCorrTickets = getDistinctDeliveryDatesNoCorrTickets(deliveryNotesCopy);

					//add the delivery notes of the sales lines
					if(deliveryNotesForSales != null)
					{
						if(deliveryNotesOfInvoiceBU==null)
							deliveryNotesOfInvoiceBU = new ArrayList();
						deliveryNotesOfInvoiceBU.addAll(deliveryNotesForSales);
					}

					//create invoice only and only if it got lines
					if(invoiceHeader.getInvoiceLines() != null && invoiceHeader.getInvoiceLines().size() != 0)
					{
						//create invoices (also per cost center if the splitInvoice logic is used)
						generatedInvoicesPerStop = createInvoices(proxyPL, logProcessing, logMissingPrices, 1, invoiceHeader, costCenters, defaultCostCenter,
								deliveryNotesOfInvoiceBU, soilTicketsOfInvoiceBU, cleanTicketsOfInvoiceBU, null,
								null, null, null, null, 
								null, 
								null, null, null, null, 0, true, transferDeliveryNotes, deliveryDates, salesAndCreditNotesInvoiced, true, true, true,
								null, null, null, null, null, 
								null, null, null, null, null, null, null, false, 
								deliveryDatesNoCorrTickets, false, null, null, null, 
								false, true, 
								false, null, null, null, 
								gshForSalesOrderLinesInvoiced,
								gshForSalesOrderLineEmblemsInvoiced,
								null, 
								null
						);
					} else {
						Transaction.rollback();
						showMessage(proxyPL, logProcessing, res.getString("Customer") + " " + customer.getNumber() + ", " + 
								res.getString("no_invoice_created")+" "+" per business unit "+bu.getCode()+", "+res.getString("nothing_found_to"));
					}
				} finally {
					PlantService.unlockBUSequence(bu, "SEQ_INVOICE");
					session.unlock();
				}
			}

			showMessage(proxyPL, logProcessing, "\r\n");
			showMessage(proxyPL, logProcessing, "\r\n");

			checkNotProcessedNotes(logNotProcessedNotes, logNotClosedBatches, customer, invoiceBU, invoiceDate, 
					true, false, true);

		}catch(ProcessCancelledException pce)  {
			Transaction.rollback();

			throw (pce);

		} catch(ServerArchipelException ex) {
			Transaction.rollback();
			//errors on customer level
			showMessage(proxyPL, logProcessing, res.getString("Customer") + " " + customer.getNumber() + ", " + 
					res.getString("ERROR_") + ex.getOriginalMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error"));
		} catch(Exception ex) {
			Transaction.rollback();
			//errors on customer level
			showMessage(proxyPL, logProcessing, res.getString("Customer") + " " + customer.getNumber() + ", " + 
					res.getString("ERROR_") + ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error"));
		}
		return generatedInvoicesPerStop;
	}

	/**
	 * createInvoices without the trailing arguments of the fuller call: no end of year decision,
	 * stock transactions made, the test invoice job setting of the plant, no revenue invoice, no
	 * loss credits, finalization, sales orders, notes without lines or down payments.
	 */
	private ArrayList createInvoices(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			ScheduledProcessLogFile logMissingPrices, int invoiceType, InvoiceHeader invoiceHeader, ArrayList costCenters,
			CostCenter defaultCostCenter, ArrayList deliveryNotes, ArrayList soilTickets, ArrayList cleanTickets, ArrayList salesHistoryLines,
			ArrayList repairLines, ArrayList outOfCircLines, ArrayList restockingLines, ArrayList issueLines, ArrayList miscLines,
			ArrayList sqLeaseItemsLines, ArrayList sqStockChargeLines, ArrayList printLabelLines, ArrayList helperDates, int noOfDeliveries,
			boolean direct, ArrayList transferDeliveryNotes, HashSet deliveryDates, ArrayList salesAndCreditNotesInvoiced,
			boolean createSpecialChargeLines, boolean createMinInvAmountLines, boolean createTaxInvoiceLines, ArrayList processedWINVLines,
			ArrayList processedWINVCredits, ArrayList financeCharges, ArrayList cdNotes, ArrayList processedCDNLines,
			ArrayList printResidentialLabelLines, ArrayList deliveryNotesCopy, ArrayList visitDates, ArrayList processedWINVLinesR,
			ArrayList processedDecreaseWINV, ArrayList clientDelNoteSpCharges, ArrayList emblemHistories, boolean alwaysAttachTaxes,
			HashMap deliveryDatesNoCorrTickets, boolean simulationJob, ArrayList custActivitiesGroups, ArrayList onSiteInventory)
			throws ServerArchipelException, IOException
	{
		return createInvoices(proxyPL, logProcessing, logMissingPrices, invoiceType, invoiceHeader, costCenters, defaultCostCenter,
				deliveryNotes, soilTickets, cleanTickets, salesHistoryLines, repairLines, outOfCircLines, restockingLines, issueLines, miscLines,
				sqLeaseItemsLines, sqStockChargeLines, printLabelLines, helperDates, noOfDeliveries, direct, transferDeliveryNotes,
				deliveryDates, salesAndCreditNotesInvoiced, createSpecialChargeLines, createMinInvAmountLines, createTaxInvoiceLines,
				processedWINVLines, processedWINVCredits, financeCharges, cdNotes, processedCDNLines, printResidentialLabelLines,
				deliveryNotesCopy, visitDates, processedWINVLinesR, processedDecreaseWINV, clientDelNoteSpCharges, emblemHistories,
				alwaysAttachTaxes, deliveryDatesNoCorrTickets, simulationJob, custActivitiesGroups, onSiteInventory, null, true,
				settingStoreTestInvoiceJob, false, null);
	}

	/**
	 * createInvoices without finalization, sales order lines, notes without lines and down
	 * payments: delegates to the full createInvoices.
	 */
	private ArrayList createInvoices(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			ScheduledProcessLogFile logMissingPrices, int invoiceType, InvoiceHeader invoiceHeader, ArrayList costCenters,
			CostCenter defaultCostCenter, ArrayList deliveryNotes, ArrayList soilTickets, ArrayList cleanTickets, ArrayList salesHistoryLines,
			ArrayList repairLines, ArrayList outOfCircLines, ArrayList restockingLines, ArrayList issueLines, ArrayList miscLines,
			ArrayList sqLeaseItemsLines, ArrayList sqStockChargeLines, ArrayList printLabelLines, ArrayList helperDates, int noOfDeliveries,
			boolean direct, ArrayList transferDeliveryNotes, HashSet deliveryDates, ArrayList salesAndCreditNotesInvoiced,
			boolean createSpecialChargeLines, boolean createMinInvAmountLines, boolean createTaxInvoiceLines, ArrayList processedWINVLines,
			ArrayList processedWINVCredits, ArrayList financeCharges, ArrayList cdNotes, ArrayList processedCDNLines,
			ArrayList printResidentialLabelLines, ArrayList deliveryNotesCopy, ArrayList visitDates, ArrayList processedWINVLinesR,
			ArrayList processedDecreaseWINV, ArrayList clientDelNoteSpCharges, ArrayList emblemHistories, boolean alwaysAttachTaxes,
			HashMap deliveryDatesNoCorrTickets, boolean simulationJob, ArrayList custActivitiesGroups, ArrayList onSiteInventory,
			Boolean isEndOfYearInvoicing, boolean createTransactions, boolean settingStoreTestInvoiceJob, boolean generateRevenueInvoices,
			HashMap uiLossCredit) throws ServerArchipelException, IOException
	{
		return createInvoices(proxyPL, logProcessing, logMissingPrices, invoiceType, invoiceHeader, costCenters, defaultCostCenter,
				deliveryNotes, soilTickets, cleanTickets, salesHistoryLines, repairLines, outOfCircLines, restockingLines, issueLines, miscLines,
				sqLeaseItemsLines, sqStockChargeLines, printLabelLines, helperDates, noOfDeliveries, direct, transferDeliveryNotes,
				deliveryDates, salesAndCreditNotesInvoiced, createSpecialChargeLines, createMinInvAmountLines, createTaxInvoiceLines,
				processedWINVLines, processedWINVCredits, financeCharges, cdNotes, processedCDNLines, printResidentialLabelLines,
				deliveryNotesCopy, visitDates, processedWINVLinesR, processedDecreaseWINV, clientDelNoteSpCharges, emblemHistories,
				alwaysAttachTaxes, deliveryDatesNoCorrTickets, simulationJob, custActivitiesGroups, onSiteInventory, isEndOfYearInvoicing,
				createTransactions, settingStoreTestInvoiceJob, generateRevenueInvoices, uiLossCredit,
				null, invoiceFinalization, null, null, null, null);
	}

	private ArrayList createInvoices(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, ScheduledProcessLogFile logMissingPrices, int invoiceType, 
			InvoiceHeader invoiceHeader, ArrayList<CostCenter> costCenters, CostCenter defaultCostCenter, ArrayList deliveryNotes,
			ArrayList soilTickets, ArrayList cleanTickets, ArrayList salesHistoryLines, ArrayList repairLines, ArrayList outOfCircLines,
			ArrayList restockingLines, ArrayList issueLines, ArrayList miscLines, ArrayList sqLeaseItemsLines,  ArrayList sqStockChargeLines,
			ArrayList printLabelLines, ArrayList helperDates, int noOfDeliveries, boolean direct, ArrayList transferDeliveryNotes, HashSet deliveryDates,
			ArrayList salesAndCreditNotesInvoiced, boolean createSpecialChargeLines, boolean createMinInvAmountLines, 
			boolean createTaxInvoiceLines, ArrayList processedWINVLines,ArrayList processedWINVCredits, ArrayList financeCharges, 
			ArrayList cdNotes, ArrayList processedCDNLines, ArrayList printResidentialLabelLines, ArrayList deliveryNotesCopy, ArrayList visitDates, ArrayList processedWINVLinesR,
			ArrayList processedDecreaseWINV, ArrayList clientDelNoteSpCharges, ArrayList emblemHistories, boolean alwaysAttachTaxes, HashMap deliveryDatesNoCorrTickets, boolean simulationJob,
			ArrayList custActivitiesGroups, ArrayList onSiteInventory, Boolean isEndOfYearInvoicing, boolean createTransactions,boolean settingStoreTestInvoiceJob, boolean  generateRevenueInvoices, 
			HashMap uiLossCredit, ScheduledProcessLogFile logFinalization, InvoiceFinalization invoiceFinalization, ArrayList gshForSalesOrderLinesInvoiced, ArrayList gshForSalesOrderLineEmblemsInvoiced,
			ArrayList deliveryNotesWithoutLines, ArrayList<CustomerDownPaymentInvLine> allCdpInvLines) throws ServerArchipelException, IOException {

		ArrayList generatedInvoices = new ArrayList();

		if (invoiceHeader.getNextPeriodStartDate() != null && invoiceHeader.getCustomer().getRentPeriod() == 1){
			//Remove the negative product lines of sub type 8

			if (invoiceHeader.getInvoiceLines() != null && invoiceHeader.getInvoiceLines().size() > 0) {
				Iterator lines = invoiceHeader.getInvoiceLines().iterator();

				while (lines.hasNext()) {
					final InvoiceLine line = (InvoiceLine)lines.next();

					if (line instanceof InvoiceLineProduct && line.getInvoiceLineSubType() == 8 && line.getBilledQty() < 0){

						//look for a positive line of the same sub type, product and size with another finishing method

						Iterator otherLines = invoiceHeader.getInvoiceLines().iterator();

						while (otherLines.hasNext()){
							final InvoiceLine otherLine = (InvoiceLine) otherLines.next();

							if (otherLine instanceof InvoiceLineProduct && otherLine.getInvoiceLineSubType() == 8 && otherLine.getBilledQty() > 0){
								//Check if product and sizedefinition match
								InvoiceLineProduct il = (InvoiceLineProduct) line;
								InvoiceLineProduct il2 = (InvoiceLineProduct) otherLine;

								if ( il.getProduct().getID() == il2.getProduct().getID() && il.getSizeDefinition().getID() == il2.getSizeDefinition().getID()
										&& il.getFinishingMethod().getID() != il2.getFinishingMethod().getID() ) {

									//Delete only when same quantities
									if (il.getBilledQty() * -1 == il2.getBilledQty()) {
										il2.setDbFlag('D');
									}
									break;
								}

							}
						}

						line.setDbFlag('D');

					}

				}

			}

			if (invoiceHeader.getInvoiceLines() != null){
				final Iterator lines = invoiceHeader.getInvoiceLines().iterator();
				while (lines.hasNext()) {
					final InvoiceLine line = (InvoiceLine)lines.next();
					if ('D' == line.getDbFlag()){
						lines.remove();
					}
				}
			}

		}

		final boolean isInvoicePerActivity = invoiceHeader.getCustomer().isSplitInvoicesPerActivity() && hasInvoicePerActivity;
		lastInvoicedCostCenter = null;

		if (invoiceHeader.getSplitLevel() == 4) {
			ArrayList<CostCenterGroup> costCenterGroups = 
					pdCostCenterGroup.getInfoCollection(invoiceHeader.getCustomer().getID());
			for (Iterator it = costCenterGroups.iterator(); it.hasNext();) {
				Iterator activityGroupIt = null;
				if(isInvoicePerActivity){
					activityGroupIt = custActivitiesGroups != null ? custActivitiesGroups.iterator() : null ;
				}
				CostCenterGroup costCenterGroup = (CostCenterGroup) it.next();

				do{

					ArrayList activityGroup = isInvoicePerActivity ? (activityGroupIt != null ? (ArrayList)activityGroupIt.next() : null) : null;
					boolean isIncludeNotActivityRelated = isInvoicePerActivity ? verifyIncludeNotActivityRelated(proxyPL, logProcessing, activityGroup) : true;

					ArrayList ccCDNLines = new ArrayList();
					ArrayList ccCDNotes = new ArrayList();
					ArrayList ccCdpInvLines = new ArrayList();
					final ArrayList ccPrintResidentialLabelLines = new ArrayList();
					final ArrayList ccClientDelNoteSpCharges = new ArrayList();


					ArrayList ccSoilTickets = null;
					ArrayList ccCleanTickets = null;

					final ArrayList ccMiscellaneousChargeLines = new ArrayList();

					invoiceHeader.setCustomerActivitiesInvoiced(activityGroup);
					if(activityGroup != null && activityGroup.size() == 1 && ((CustomerActivities)activityGroup.get(0)).isSeparateInvoice()){
						invoiceHeader.setActivityReference(((CustomerActivities)activityGroup.get(0)).getActivityReference());
					}else{
						invoiceHeader.setActivityReference(null);
					}

					final InvoiceHeader ccIH = (InvoiceHeader) invoiceHeader.makeCopy();
					if (costCenterGroup.getInvoiceAddress() != null) {
						ccIH.setAddress(costCenterGroup.getInvoiceAddress());
					}
					if (costCenterGroup.getContactPerson() != null) {
						ccIH.setContactPerson(costCenterGroup.getContactPerson());
					}
					ccIH.setSplitUpCode(costCenterGroup.getCode());
					ccIH.setSplitUpDesc(costCenterGroup.getDescription());
					ccIH.setInvoiceLines(new ArrayList());
					if (invoiceHeader.getInvoiceLines() != null) {
						Iterator itLines = invoiceHeader.getInvoiceLines().iterator();
						while (itLines.hasNext()) {
							// for each invoice line, check if the are some CCI lines part of this group
							InvoiceLine invoiceLine = (InvoiceLine) itLines.next();
							ArrayList<CostCenterInvoiceLine> costCenterGroupInvoiceLines = getCostCenterGroupInvoiceLines(
									invoiceLine.getAllCostCenterInvoiceLines(), costCenterGroup, costCenters);

							ArrayList<InvoiceLineActivity> invoiceLineActivity_costCenterGroup = getInvoiceLineActivity_CostCenterGroup(
									invoiceLine.getAllInvoiceLineActivities(), costCenterGroup, costCenters);

							boolean isSoil = invoiceLine.getInvoiceLineType().getType() == 3 || invoiceLine.getInvoiceLineType().getType() == 4;
							boolean isResVal = invoiceLine.getInvoiceLineType().getType() == 10;
							boolean isEmblem = invoiceLine.getInvoiceLineType().getType() == 12;
							boolean isEmblemRent = invoiceLine.getInvoiceLineType().getType() == 19;
							boolean isRepair = invoiceLine.getInvoiceLineType().getType() == 6;
							boolean isMiscellaneousCharge = invoiceLine.getInvoiceLineType().getType() == 15;
							boolean isInvoiceLineTypeToBeAdded = invoiceLine.getInvoiceLineType().getType() == 20|| 
																 invoiceLine.getInvoiceLineType().getType() == 21 || 
																 invoiceLine.getInvoiceLineType().getType() == 16;

							boolean isAlreadyAdded = false;
							if (costCenterGroupInvoiceLines.size() > 0) {
								/*
								 *  We will attach to this invoice header one invoice line
								 *  with all CCI lines related to the group.
								 *  We have to recompute the billed qties,
								 *  delivered qties and amount (they are denormalized now)
								 */
								InvoiceLine ccIL = (InvoiceLine) invoiceLine.makeCopy();
								ccIL.setAllCostCenterInvoiceLines(costCenterGroupInvoiceLines);
								ArrayList<CostCenterReport> costCenterReportLinesForGroup = getCostCenterGroupReportLines(invoiceLine.getAllCostCenterReportLines(), costCenterGroup, costCenters);
								ccIL.setAllCostCenterReportLines(costCenterReportLinesForGroup);
								ccIL.setInvoiceHeader(ccIH);
								ccIL.setAllInvoiceLineActivities(invoiceLineActivity_costCenterGroup);
								double billedQty = 0;
								double deliveredQty = 0;
								double amount = 0;
								for (CostCenterInvoiceLine cci : costCenterGroupInvoiceLines) {
									billedQty += cci.getQuantity();
									deliveredQty += cci.getDeliveredQuantity();
									amount += cci.getAmount();
								}
								if (ccIL instanceof InvoiceLineProduct) {
									final InvoiceLineProduct ilp = (InvoiceLineProduct) ccIL;
									ilp.setBilledQty(billedQty);
									ilp.setDeliveredQty(deliveredQty);
									ilp.setAmount(ABSUtil.round(amount,
											invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
									((InvoiceLineProduct) invoiceLine).setSetNewInvoiceLineProduct(ilp);
									if(isInvoicePerActivity){
										if((!isSoil && ilp.getProductGroup() != null && findValueInArray(ilp.getProductGroup().getActivity(), activityGroup)) || (isSoil && ilp.getWeighingCategory() != null && findValueInArray(ilp.getWeighingCategory().getActivity(), activityGroup))){
											if(ccIH.getInvoiceLines() == null){
												ccIH.setInvoiceLines(new ArrayList());
											}
											ccIH.getInvoiceLines().add(ccIL);
											isAlreadyAdded = true;
										}

										if((isEmblemRent || isRepair) && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
											if(ccIH.getInvoiceLines() == null){
												ccIH.setInvoiceLines(new ArrayList());
											}
											ccIH.getInvoiceLines().add(ccIL);
										}
									}else{
										if(ccIH.getInvoiceLines() == null){
											ccIH.setInvoiceLines(new ArrayList());
										}
										if(isResVal){  
											//check to not add 2 residual value lines in rental invoice
											if (!residualValueLineAlreadyExists(ccIL,ccIH.getInvoiceLines())){
												ccIH.getInvoiceLines().add(ccIL);
											}
										} else {
											ccIH.getInvoiceLines().add(ccIL);
										}
										isAlreadyAdded = true;
									}
								}else {
									if(isIncludeNotActivityRelated 
											|| isInvoiceLineTypeToBeAdded
											|| ((isEmblem || isRepair || isMiscellaneousCharge) && invoiceHeader.getNextPeriodStartDate() == null)){
										if(ccIH.getInvoiceLines() == null){
											ccIH.setInvoiceLines(new ArrayList());
										}
										ccIH.getInvoiceLines().add(ccIL);
										isAlreadyAdded = true;
										final InvoiceLineVarious ilv = (InvoiceLineVarious) ccIL;
										if(ilv.getInvoiceLineType().getType() == 12){
											ilv.setBilledQty(billedQty);
										}
										ilv.setOverAmount(billedQty);
										ilv.setAmount(ABSUtil.round(amount,invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
									}

									if (hasSERVICECOSTS && invoiceLine.getInvoiceLineType().getType() == 28 && !isAlreadyAdded) {
										if(ccIH.getInvoiceLines() == null){
											ccIH.setInvoiceLines(new ArrayList());
										}
										ccIH.getInvoiceLines().add(ccIL);
									}
								}

								if(isResVal && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated) && !isAlreadyAdded){
									if(ccIH.getInvoiceLines() == null){
										ccIH.setInvoiceLines(new ArrayList());
									}
									ccIH.getInvoiceLines().add(ccIL);
								}

								if(processedCDNLines != null && ccIH.getInvoiceLines().contains(ccIL)){
									final Iterator itemIt = processedCDNLines.iterator();
									while(itemIt.hasNext()){
										ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine)itemIt.next();
										if(costCenterBelongsToGroup(costCenters, cdnl.getCostCenter(),costCenterGroup.getID()) && cdnl.getInvoiceLine().getTemporarDummyID() == invoiceLine.getTemporarDummyID()){
											itemIt.remove();
											cdnl.setInvoiceLine(ccIL);
											ccCDNLines.add(cdnl);
										}
									}
								}

								if(cdNotes != null && ccIH.getInvoiceLines().contains(ccIL)){
									final Iterator itemIt = cdNotes.iterator();
									while(itemIt.hasNext()){
										ClientDeliveryNote cdn = (ClientDeliveryNote)itemIt.next();
										if(costCenterBelongsToGroup(costCenters, cdn.getCostCenter(),costCenterGroup.getID()) && cdn.getInvoiceLine() != null && cdn.getInvoiceLine().getTemporarDummyID() == invoiceLine.getTemporarDummyID()){
											itemIt.remove();
											cdn.setInvoiceLine(ccIL);
											ccCDNotes.add(cdn);
										}
									}
								}
								if(printResidentialLabelLines != null && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
									final Iterator itemIt = printResidentialLabelLines.iterator();
									while(itemIt.hasNext()){
										PrintQueueResidentialItem pqri = (PrintQueueResidentialItem)itemIt.next();
										if(costCenterBelongsToGroup(costCenters, pqri.getCostCenter(),costCenterGroup.getID()) && pqri.getInvoiceLine().getTemporarDummyID() == invoiceLine.getTemporarDummyID()){
											itemIt.remove();
											pqri.setInvoiceLine(ccIL);
											ccPrintResidentialLabelLines.add(pqri);
										}
									}
								}
								if(clientDelNoteSpCharges != null && (invoiceHeader.getNextPeriodStartDate() == null ||  isIncludeNotActivityRelated)){
									final Iterator itemIt = clientDelNoteSpCharges.iterator();
									while(itemIt.hasNext()){

										ClientDeliveryNoteSpecCharge clientdeliverynotespeccharge = (ClientDeliveryNoteSpecCharge)itemIt.next();
										if(costCenterBelongsToGroup(costCenters, clientdeliverynotespeccharge.getCostCenter(),costCenterGroup.getID()) && clientdeliverynotespeccharge.getInvoiceLine().getTemporarDummyID() == invoiceLine.getTemporarDummyID()){
											itemIt.remove();
											clientdeliverynotespeccharge.setInvoiceLine(ccIL);
											ccClientDelNoteSpCharges.add(clientdeliverynotespeccharge);
										}

									}
								}
								if(allCdpInvLines != null && invoiceLine.getInvoiceLineType().getType() == 32){
									final Iterator itemIt = allCdpInvLines.iterator();
									while(itemIt.hasNext()){

										CustomerDownPaymentInvLine cdpil = (CustomerDownPaymentInvLine)itemIt.next();
										
										if(costCenterBelongsToGroup(costCenters, cdpil.getCustomerDownPayment().getCostCenter(),costCenterGroup.getID()) && invoiceLine.getCostCenter().equals(cdpil.getCustomerDownPayment().getCostCenter())){
											if(cdpil.getCreditInvoiceLine() != null && cdpil.getCreditInvoiceLine().getTemporarDummyID() == invoiceLine.getTemporarDummyID() && cdpil.getCreditInvoiceLine().getInvoiceLineSubType() == 1){
												itemIt.remove();
												cdpil.setCreditInvoiceLine(ccIL);
												ccCdpInvLines.add(cdpil);
											}else if(cdpil.getInvoiceLine() != null && cdpil.getInvoiceLine().getTemporarDummyID() == invoiceLine.getTemporarDummyID() && cdpil.getInvoiceLine().getInvoiceLineSubType() == 0){
												itemIt.remove();
												cdpil.setInvoiceLine(ccIL);
												ccCdpInvLines.add(cdpil);
											}
										}
									}
								}
								if(soilTickets != null && ccIH.getInvoiceLines().contains(ccIL)){

									final Iterator itemIt = soilTickets.iterator();
									ccSoilTickets = new ArrayList();
									while(itemIt.hasNext()){
										WeighingTicket wt = (WeighingTicket)itemIt.next();
										WeighingTicket ccwt = wt.makeCopy();
										final ArrayList<WeighingTicketLine> wtls = wt.getWeighingTicketLines();
										final ArrayList<WeighingTicketLine> ccwtls = new ArrayList();
										for(WeighingTicketLine wtl : wtls){
											if(costCenterBelongsToGroup(costCenters, wtl.getDepartment().getCostCenter(),costCenterGroup.getID())){
												ccwtls.add(wtl);
											}
										}
										if(ccwtls.size() > 0){
											ccwt.setWeighingTicketLines(ccwtls);
											ccSoilTickets.add(ccwt);
										}

									}
								}

								if(cleanTickets != null && ccIH.getInvoiceLines().contains(ccIL)){

									final Iterator itemIt = cleanTickets.iterator();
									ccCleanTickets = new ArrayList();
									while(itemIt.hasNext()){
										WeighingTicket wt = (WeighingTicket)itemIt.next();
										WeighingTicket ccwt = wt.makeCopy();
										final ArrayList<WeighingTicketLine> wtls = wt.getWeighingTicketLines();
										final ArrayList<WeighingTicketLine> ccwtls = new ArrayList();
										for(WeighingTicketLine wtl : wtls){
											if(costCenterBelongsToGroup(costCenters, wtl.getDepartment().getCostCenter(),costCenterGroup.getID())){
												ccwtls.add(wtl);
											}
										}
										if(ccwtls.size() > 0){
											ccwt.setWeighingTicketLines(ccwtls);
											ccCleanTickets.add(ccwt);
										}

									}
								}

							}
						}
					}

					if ((ccIH.getInvoiceLines() == null || ccIH.getInvoiceLines().size() == 0) && !databasecodeURM && !invoiceHeader.getCustomer().isMinInvoicePerSplitGroup()) {
						continue;
					}

					ArrayList ccDN = new ArrayList();
					if (deliveryNotes != null) {
						final Iterator itemIt = deliveryNotes.iterator();

						//sort packing notes per distribution points for this cost center
						while (itemIt.hasNext()) {

							PackingNote pn = (PackingNote) itemIt.next();
							pdDistributionPoint.load(pn.getDistributionPoint());
							if(costCenterBelongsToGroup(costCenters, pn.getDistributionPoint().getCostCenter(),costCenterGroup.getID())){
								itemIt.remove();
								ccDN.add(pn);
							}
						}
					}
					ArrayList ccprintQueue = new ArrayList();
					if(printLabelLines != null){
						final Iterator itemIt = printLabelLines.iterator();
						while(itemIt.hasNext()){
							PrintQueue printQueue = (PrintQueue)itemIt.next();
							CostCenter cc = null;
							if(printQueue.getWearerEmployment() != null){
								cc = printQueue.getWearerEmployment().getDistributionPoint().getCostCenter();
							}
							else{
								cc = defaultCostCenter;
							}
							if(costCenterBelongsToGroup(costCenters, cc ,costCenterGroup.getID())){
								itemIt.remove();
								ccprintQueue.add(printQueue);
							}
						}
					}

					if(miscLines != null && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
						final Iterator itemIt = miscLines.iterator();
						while(itemIt.hasNext()){
							MiscellaneousCharge msc = (MiscellaneousCharge)itemIt.next();
							CostCenter cc = null;
							if(msc.getCostCenter() != null){
								cc = msc.getCostCenter();
							}
							else{
								cc = defaultCostCenter;
							}
							if(costCenterBelongsToGroup(costCenters, cc ,costCenterGroup.getID())){
								itemIt.remove();
								ccMiscellaneousChargeLines.add(msc);
							}
						}
					}

					//Check which sales History lines will be assigned to current costcenter Invoice
					ArrayList ccSHL = new ArrayList();
					if (salesHistoryLines != null && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
						final Iterator itemIt = salesHistoryLines.iterator();

						while (itemIt.hasNext()) {

							GarmentSalesHistory shl = (GarmentSalesHistory)itemIt.next();
							if( costCenterBelongsToGroup(costCenters, shl.getDistributionPoint().getCostCenter(),costCenterGroup.getID())){
								itemIt.remove();
								ccSHL.add(shl);
							}
						}
					}

					//Check which repair lines will be assigned to current costcenter Invoice
					ArrayList ccRL = new ArrayList();
					if (repairLines != null && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
						final Iterator itemIt = repairLines.iterator();

						while (itemIt.hasNext()) {

							RepairHistory shl = (RepairHistory)itemIt.next();
							if( costCenterBelongsToGroup(costCenters, shl.getDistributionPoint().getCostCenter(),costCenterGroup.getID())){
								itemIt.remove();
								ccRL.add(shl);
							}
						}
					}

					//Check which out of circulation lines will be assigned to current costcenter Invoice
					ArrayList ccOL = new ArrayList();
					if (outOfCircLines != null && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
						final Iterator itemIt = outOfCircLines.iterator();

						while (itemIt.hasNext()) {

							OutOfCirculationHistory shl = (OutOfCirculationHistory)itemIt.next();
							if(costCenterBelongsToGroup(costCenters, shl.getDistributionPoint().getCostCenter(),costCenterGroup.getID())){
								itemIt.remove();
								ccOL.add(shl);
							}
						}
					}

					//Check which restocking lines will be assigned to current costcenter Invoice
					ArrayList ccRSL = new ArrayList();
					if (restockingLines != null && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
						final Iterator itemIt = restockingLines.iterator();

						while (itemIt.hasNext()) {

							OutOfCirculationHistory shl = (OutOfCirculationHistory)itemIt.next();
							if(costCenterBelongsToGroup(costCenters, shl.getDistributionPoint().getCostCenter(),costCenterGroup.getID())){
								itemIt.remove();
								ccRSL.add(shl);
							}
						}
					}
					//Check which issue lines will be assigned to current costcenter Invoice
					ArrayList ccIL = new ArrayList();
					if (issueLines != null) {
						final Iterator itemIt = issueLines.iterator();

						while (itemIt.hasNext() && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {

							IssueHistory shl = (IssueHistory)itemIt.next();
							if(costCenterBelongsToGroup(costCenters, shl.getDistributionPoint().getCostCenter(),costCenterGroup.getID())){
								itemIt.remove();
								ccIL.add(shl);
							}
						}
					}
					//Check which emblem lines will be assigned to current costcenter Invoice
					ArrayList ccEL = new ArrayList();
					if (emblemHistories != null){
						Iterator itemIt = emblemHistories.iterator();

						while (itemIt.hasNext() && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {

							EmblemHistory shl = (EmblemHistory)itemIt.next();
							if(costCenterBelongsToGroup(costCenters, shl.getDistributionPoint().getCostCenter(),costCenterGroup.getID())){
								itemIt.remove();
								ccEL.add(shl);
							}
						}
					}
					//Check which sq lease lines will be assigned to current costcenter Invoice
					ArrayList ccLEASE = new ArrayList();
					if (sqLeaseItemsLines != null) {
						final Iterator itemIt = sqLeaseItemsLines.iterator();

						while (itemIt.hasNext() && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {

							SQLease sql = (SQLease)itemIt.next();
							DistributionPoint dip = sql.getDistributionPoint();
							if(dip == null){
								dip = sql.getWearerEmployment().getDistributionPoint();
							}
							if(costCenterBelongsToGroup(costCenters, dip.getCostCenter(),costCenterGroup.getID())){
								itemIt.remove();
								ccLEASE.add(sql);
							}
						}
					}
					
					ArrayList ccWinvLines = new ArrayList();
					if(processedWINVLines != null){
						final Iterator itemIt = processedWINVLines.iterator();
						while(itemIt.hasNext() && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
							WearerInventory wi = (WearerInventory)itemIt.next();
							if(costCenterBelongsToGroup(costCenters, wi.getWearerEmployment().getDistributionPoint().getCostCenter(),costCenterGroup.getID())){
								itemIt.remove();
								wi.setLossChargeInvoiceLine(wi.getLossChargeInvoiceLine() != null ? wi.getLossChargeInvoiceLine().getSetNewInvoiceLineProduct() : null);
								ccWinvLines.add(wi);
							}
						}
					}

					ArrayList ccWinvLinesR = new ArrayList();
					if(processedWINVLinesR != null){
						final Iterator itemIt = processedWINVLinesR.iterator();

						while(itemIt.hasNext() && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
							WearerInventory wi = (WearerInventory)itemIt.next();
							if(costCenterBelongsToGroup(costCenters, wi.getWearerEmployment().getDistributionPoint().getCostCenter(),costCenterGroup.getID())){
								itemIt.remove();
								ccWinvLinesR.add(wi);
								wi.setLossChargeInvoiceLine(wi.getLossChargeInvoiceLine() != null ? wi.getLossChargeInvoiceLine().getSetNewInvoiceLineProduct() : null);
							}

						}
					}

					ArrayList ccWinvLinesDecrese = new ArrayList();
					if(processedDecreaseWINV != null){
						final Iterator itemIt = processedDecreaseWINV.iterator();

						while(itemIt.hasNext() && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){

							WearerInventory wi = (WearerInventory)itemIt.next();
							if(costCenterBelongsToGroup(costCenters, wi.getWearerEmployment().getDistributionPoint().getCostCenter(),costCenterGroup.getID())){
								itemIt.remove();
								ccWinvLinesDecrese.add(wi);
								wi.setLossChargeInvoiceLine(wi.getLossChargeInvoiceLine() != null ? wi.getLossChargeInvoiceLine().getSetNewInvoiceLineProduct() : null);
							}
						}
					}

					ArrayList ccWinvCredits = new ArrayList();
					if(processedWINVCredits != null){
						final Iterator itemIt = processedWINVCredits.iterator();

						while(itemIt.hasNext() && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
							WearerInventoryCredit wic = (WearerInventoryCredit)itemIt.next();
							if(costCenterBelongsToGroup(costCenters, wic.getCostCenter(),costCenterGroup.getID())){
								itemIt.remove();
								ccWinvCredits.add(wic);
							}
						}
					}
					
					final ArrayList ccSOIL = new ArrayList();
					if (onSiteInventory != null && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
						final Iterator itemIt = onSiteInventory.iterator();

						while (itemIt.hasNext()){
							final OnSiteInventoryAdjustment onSite = (OnSiteInventoryAdjustment)itemIt.next();
							if(costCenterBelongsToGroup(costCenters, onSite.getProductListPerDistribPoint().getDistributionPoint().getCostCenter(),costCenterGroup.getID())){
								itemIt.remove();
								ccSOIL.add(onSite);
							}
						}
					}					
					final boolean createInvoice = ccIH.getInvoiceLines() != null || databasecodeURM; 
					if(!createInvoice && isInvoicePerActivity){
						Iterator activityIt = activityGroup.iterator();
						if(activityIt != null){
							while(activityIt.hasNext()){
								activitiesNotInvoiced.add(((CustomerActivities)activityIt.next()).getActivity());

							}
						}
					}
					final ArrayList ccLOSSPOOL = new ArrayList();
					if(uiLossCredit != null && uiLossCredit.get(37) != null && isIncludeNotActivityRelated){
						final Iterator itemIt = ((ArrayList)uiLossCredit.get(37)).iterator();
						while (itemIt.hasNext()){
							final UniqueItemLoss uil = (UniqueItemLoss)itemIt.next();
							if(costCenterBelongsToGroup(costCenters, new CostCenter(uil.getCostCenterID()), costCenterGroup.getID())){
								itemIt.remove();
								ccLOSSPOOL.add(uil);
							}
						}
					}                       
					final ArrayList ccLOSSCREDIT = new ArrayList();
					if(uiLossCredit != null && uiLossCredit.get(38) != null && isIncludeNotActivityRelated){
						final Iterator itemIt = ((ArrayList)uiLossCredit.get(38)).iterator();
						while (itemIt.hasNext()){
							final UniqueItemLoss uil = (UniqueItemLoss)itemIt.next();
							if(costCenterBelongsToGroup(costCenters, new CostCenter(uil.getCostCenterID()), costCenterGroup.getID())){
								itemIt.remove();
								ccLOSSCREDIT.add(uil);
							}
						}
					}                          
					
					if (createInvoice) {
						InvoiceHeader generatedInvoice = createInvoice(
								proxyPL, logProcessing, logMissingPrices, invoiceType, ccIH, defaultCostCenter,
								ccDN, ccSoilTickets, ccCleanTickets, ccSHL, ccRL, ccOL, ccRSL, ccIL,ccMiscellaneousChargeLines,
								ccLEASE, costCenterBelongsToGroup(costCenters, defaultCostCenter, costCenterGroup.getID()) ? sqStockChargeLines : null, 
										ccprintQueue,helperDates,noOfDeliveries,direct, transferDeliveryNotes, costCenterBelongsToGroup(costCenters, defaultCostCenter, costCenterGroup.getID()) ? deliveryDates : null, salesAndCreditNotesInvoiced, createSpecialChargeLines,
										createMinInvAmountLines, createTaxInvoiceLines,ccWinvLines, ccWinvCredits, financeCharges, ccCDNotes, ccCDNLines, ccPrintResidentialLabelLines, deliveryNotesCopy, visitDates, ccWinvLinesR, ccWinvLinesDecrese, ccClientDelNoteSpCharges, ccEL, alwaysAttachTaxes, deliveryDatesNoCorrTickets, simulationJob, ccSOIL, isEndOfYearInvoicing, createTransactions,settingStoreTestInvoiceJob, generateRevenueInvoices, ccLOSSPOOL, ccLOSSCREDIT, logFinalization, invoiceFinalization, gshForSalesOrderLinesInvoiced, gshForSalesOrderLineEmblemsInvoiced, deliveryNotesWithoutLines, ccCdpInvLines);

						if (generatedInvoice != null) {
							generatedInvoices.add(generatedInvoice);

						}
					}

					financeCharges = null;//should be added only once
				}while(activityGroupIt != null && activityGroupIt.hasNext());

			}				

			// MIN INVOICE AMOUNT
			if (!invoiceHeader.getCustomer().isMinInvoicePerSplitGroup() && createMinInvAmountLines && invoiceType == 1 && isInvoiceLineTypeDefined(17)) {
				showDebugMessage(proxyPL, logProcessing, 1, "Create MIN INVOICE AMOUNT Invoice Line For All CostCenters");
				createMINInvoiceLinePerOneCostCenter(proxyPL, logProcessing, generatedInvoices, direct, invoiceHeader, defaultCostCenter);
			}
			// MIN INVOICE AMOUNT

		} else if (invoiceHeader.getSplitLevel() == 2) {

			for (Iterator it = costCenters.iterator(); it.hasNext();) {

				Iterator activityGroupIt = null;
				if(isInvoicePerActivity){
					activityGroupIt = custActivitiesGroups != null ? custActivitiesGroups.iterator() : null ;
				}
				CostCenter costCenter = (CostCenter) it.next();

				do{
					ArrayList activityGroup = isInvoicePerActivity ? (activityGroupIt != null ? (ArrayList)activityGroupIt.next() : null) : null;
					boolean isIncludeNotActivityRelated = isInvoicePerActivity ? verifyIncludeNotActivityRelated(proxyPL, logProcessing, activityGroup) : true;
					ArrayList ccCDNLines = new ArrayList();
					ArrayList ccCDNotes = new ArrayList();
					final ArrayList ccPrintResidentialLabelLines = new ArrayList();
					final ArrayList ccClientDelNoteSpCharges = new ArrayList();
					final ArrayList ccMiscellaneousChargeLines = new ArrayList();


					ArrayList ccSoilTickets = null;
					ArrayList ccCleanTickets = null;
					ArrayList ccCdpInvLines = new ArrayList();
					invoiceHeader.setCustomerActivitiesInvoiced(activityGroup);
					if(activityGroup != null && activityGroup.size() > 0){
						invoiceHeader.setActivityReference(((CustomerActivities)activityGroup.get(0)).getActivityReference());
					}else{
						invoiceHeader.setActivityReference(null);
					}

					InvoiceHeader ccIH = (InvoiceHeader) invoiceHeader.makeCopy();
					if (costCenter.getInvoiceAddress() != null) {
						ccIH.setAddress(costCenter.getInvoiceAddress());
					}
					if (costCenter.getContactPerson() != null) {
						ccIH.setContactPerson(costCenter.getContactPerson());
					}
					ccIH.setSplitUpCode(costCenter.getCode());
					ccIH.setCostCenter(costCenter);
					ccIH.setSplitUpDesc(costCenter.getDescription());
					ccIH.setInvoiceLines(new ArrayList());
					if (invoiceHeader.getInvoiceLines() != null) {
						Iterator itLines = invoiceHeader.getInvoiceLines().iterator();
						while (itLines.hasNext()) {
							// for each invoice line, check if the are some CCI lines part of this cost center
							InvoiceLine invoiceLine = (InvoiceLine) itLines.next();

							CostCenterInvoiceLine cci = getCostCenterInvoiceLine(
									invoiceLine.getAllCostCenterInvoiceLines(), costCenter);

							ArrayList<InvoiceLineActivity> invoiceLineActivity_costCenter = getInvoiceLineActivity_CostCenter(
									invoiceLine.getAllInvoiceLineActivities(), costCenter);

							boolean isSoil = invoiceLine.getInvoiceLineType().getType() == 3 || invoiceLine.getInvoiceLineType().getType() == 4;
							boolean isResVal = invoiceLine.getInvoiceLineType().getType() == 10;
							boolean isEmblem = invoiceLine.getInvoiceLineType().getType() == 12;
							boolean isEmblemRent = invoiceLine.getInvoiceLineType().getType() == 19;
							boolean isRepair = invoiceLine.getInvoiceLineType().getType() == 6;
							boolean isMiscellaneousCharge = invoiceLine.getInvoiceLineType().getType() == 15;
							boolean isInvoiceLineTypeToBeAdded = invoiceLine.getInvoiceLineType().getType() == 20|| 
																 invoiceLine.getInvoiceLineType().getType() == 21 || 
																 invoiceLine.getInvoiceLineType().getType() == 16;

							boolean isAlreadyAdded = false;

							if (cci != null) {
								/*
								 *  We will attach to this invoice header one invoice line
								 *  with this CCI line.
								 *  We have to recompute the billed qties,
								 *  delivered qties and amount (they are denormalized now)
								 */
								InvoiceLine ccIL = (InvoiceLine) invoiceLine.makeCopy();
								ccIL.setAllCostCenterInvoiceLines(new ArrayList());
								ccIL.getAllCostCenterInvoiceLines().add(cci);
								ArrayList<CostCenterReport> costCenterReportLinesForCostCenter = getCostCenterReportLines(invoiceLine.getAllCostCenterReportLines(), costCenter);
								ccIL.setAllCostCenterReportLines(costCenterReportLinesForCostCenter);

								ccIL.setInvoiceHeader(ccIH);
								ccIL.setAllInvoiceLineActivities(invoiceLineActivity_costCenter);

								if (ccIL instanceof InvoiceLineProduct) {
									final InvoiceLineProduct ilp = (InvoiceLineProduct) ccIL;

									ilp.setBilledQty(cci.getQuantity());
									ilp.setDeliveredQty(cci.getDeliveredQuantity());
									ilp.setAmount(ABSUtil.round(cci.getAmount(),
											invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
									((InvoiceLineProduct) invoiceLine).setSetNewInvoiceLineProduct(ilp);
									if(isInvoicePerActivity){
										if((!isSoil && ilp.getProductGroup() != null && findValueInArray(ilp.getProductGroup().getActivity(), activityGroup)) || (isSoil && ilp.getWeighingCategory() != null && findValueInArray(ilp.getWeighingCategory().getActivity(), activityGroup))){
											if(ccIH.getInvoiceLines() == null){
												ccIH.setInvoiceLines(new ArrayList());
											}
											ccIH.getInvoiceLines().add(ccIL);
											isAlreadyAdded = true;
										}
										if((isEmblemRent || isRepair) && (invoiceHeader.getNextPeriodStartDate() == null ||  isIncludeNotActivityRelated)){
											if(ccIH.getInvoiceLines() == null){
												ccIH.setInvoiceLines(new ArrayList());
											}
											ccIH.getInvoiceLines().add(ccIL);
										}
									}else{
										if(ccIH.getInvoiceLines() == null){
											ccIH.setInvoiceLines(new ArrayList());
										}
										if(isResVal){ 
											//check to not add 2 residual value lines in rental invoice 
											if (!residualValueLineAlreadyExists(ccIL,ccIH.getInvoiceLines())){
												ccIH.getInvoiceLines().add(ccIL);									
											}
										} else {
											ccIH.getInvoiceLines().add(ccIL);										
										}
										isAlreadyAdded = true;
									}
								}else {
									if(isIncludeNotActivityRelated || isInvoiceLineTypeToBeAdded 
											|| ((isEmblem || isRepair || isMiscellaneousCharge) && invoiceHeader.getNextPeriodStartDate() == null)){
										if(ccIH.getInvoiceLines() == null){
											ccIH.setInvoiceLines(new ArrayList());
										}
										ccIH.getInvoiceLines().add(ccIL);
										isAlreadyAdded = true;
										final InvoiceLineVarious ilv = (InvoiceLineVarious) ccIL;
										if(ilv.getInvoiceLineType().getType() == 12){
											ilv.setBilledQty(cci.getQuantity());
										}
										ilv.setOverAmount(cci.getQuantity());

										ilv.setAmount(ABSUtil.round(cci.getAmount(),invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

									}
									if (hasSERVICECOSTS && invoiceLine.getInvoiceLineType().getType() == 28 && !isAlreadyAdded) {
										if(ccIH.getInvoiceLines() == null){
											ccIH.setInvoiceLines(new ArrayList());
										}
										ccIH.getInvoiceLines().add(ccIL);
									}
								}
								if(isResVal && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated) && !isAlreadyAdded){
									if(ccIH.getInvoiceLines() == null){
										ccIH.setInvoiceLines(new ArrayList());
									}
									ccIH.getInvoiceLines().add(ccIL);
								}

								if(processedCDNLines != null && ccIH.getInvoiceLines().contains(ccIL)){
									final Iterator itemIt = processedCDNLines.iterator();
									while(itemIt.hasNext()){
										final ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine)itemIt.next();
										if(cdnl.getCostCenter().getID() == costCenter.getID() && cdnl.getInvoiceLine().getTemporarDummyID() == invoiceLine.getTemporarDummyID()){
											itemIt.remove();
											cdnl.setInvoiceLine(ccIL);
											ccCDNLines.add(cdnl);
										}
									}
								}

								if(cdNotes != null && ccIH.getInvoiceLines().contains(ccIL)){
									final Iterator itemIt = cdNotes.iterator();
									while(itemIt.hasNext()){
										ClientDeliveryNote cdn = (ClientDeliveryNote)itemIt.next();
										if(cdn.getCostCenter() != null && cdn.getCostCenter().getID() == costCenter.getID() && cdn.getInvoiceLine() != null && cdn.getInvoiceLine().getTemporarDummyID() == invoiceLine.getTemporarDummyID()){
											itemIt.remove();
											cdn.setInvoiceLine(ccIL);
											ccCDNotes.add(cdn);
										}
									}
								}
								if(printResidentialLabelLines != null && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
									final Iterator itemIt = printResidentialLabelLines.iterator();
									while(itemIt.hasNext()){
										PrintQueueResidentialItem pqri = (PrintQueueResidentialItem)itemIt.next();
										if(pqri.getCostCenter().getID() == costCenter.getID() && pqri.getInvoiceLine().getTemporarDummyID() == invoiceLine.getTemporarDummyID()){
											itemIt.remove();
											pqri.setInvoiceLine(ccIL);
											ccPrintResidentialLabelLines.add(pqri);
										}
									}
								}
								if(clientDelNoteSpCharges != null && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
									final Iterator itemIt = clientDelNoteSpCharges.iterator();
									while(itemIt.hasNext()){
										ClientDeliveryNoteSpecCharge clientdeliverynotespeccharge = (ClientDeliveryNoteSpecCharge)itemIt.next();
										if(clientdeliverynotespeccharge.getCostCenter().getID() == costCenter.getID()  && clientdeliverynotespeccharge.getInvoiceLine().getTemporarDummyID() == invoiceLine.getTemporarDummyID()){
											itemIt.remove();
											clientdeliverynotespeccharge.setInvoiceLine(ccIL);
											ccClientDelNoteSpCharges.add(clientdeliverynotespeccharge);
										}
									}
								}
								if(allCdpInvLines != null && invoiceLine.getInvoiceLineType().getType() == 32){
									final Iterator itemIt = allCdpInvLines.iterator();
									
									while(itemIt.hasNext()){
										final CustomerDownPaymentInvLine cdpil = (CustomerDownPaymentInvLine)itemIt.next();
										if(cdpil.getCustomerDownPayment() != null && cdpil.getCustomerDownPayment().getCostCenter().getID() == costCenter.getID()){
											itemIt.remove();
											if(cdpil.getCreditInvoiceLine() != null && cdpil.getCreditInvoiceLine().getInvoiceLineSubType() == 1 && cdpil.getCreditInvoiceLine().getTemporarDummyID() == invoiceLine.getTemporarDummyID()){
												cdpil.setCreditInvoiceLine(ccIL);
											}else{
												if(cdpil.getInvoiceLine().getInvoiceLineSubType() == 0 && cdpil.getInvoiceLine().getTemporarDummyID() == invoiceLine.getTemporarDummyID()){
													cdpil.setInvoiceLine(ccIL);
												}
											}
											ccCdpInvLines.add(cdpil);
										}
									}
								}
								if(soilTickets != null){
									final Iterator itemIt = soilTickets.iterator();
									ccSoilTickets = new ArrayList();
									while(itemIt.hasNext()){

										WeighingTicket wt = (WeighingTicket)itemIt.next();
										WeighingTicket ccwt = wt.makeCopy();
										final ArrayList<WeighingTicketLine> wtls = wt.getWeighingTicketLines();
										final ArrayList<WeighingTicketLine> ccwtls = new ArrayList();

										for(WeighingTicketLine wtl : wtls){
											if(wtl.getDepartment().getCostCenter().getID() == costCenter.getID()){
												ccwtls.add(wtl);
											}
										}
										if(ccwtls.size() > 0){
											ccwt.setWeighingTicketLines(ccwtls);
											ccSoilTickets.add(ccwt);
										}
									}
								}
								if(cleanTickets != null){
									final Iterator itemIt = cleanTickets.iterator();
									ccCleanTickets = new ArrayList();
									while(itemIt.hasNext()){

										WeighingTicket wt = (WeighingTicket)itemIt.next();
										WeighingTicket ccwt = wt.makeCopy();
										final ArrayList<WeighingTicketLine> wtls = wt.getWeighingTicketLines();
										final ArrayList<WeighingTicketLine> ccwtls = new ArrayList();

										for(WeighingTicketLine wtl : wtls){
											if(wtl.getDepartment().getCostCenter().getID() == costCenter.getID()){
												ccwtls.add(wtl);
											}
										}
										if(ccwtls.size() > 0){
											ccwt.setWeighingTicketLines(ccwtls);
											ccCleanTickets.add(ccwt);
										}
									}
								}

							}
						}
					}

					if ((ccIH.getInvoiceLines() == null || ccIH.getInvoiceLines().size() == 0) && !databasecodeURM && !invoiceHeader.getCustomer().isMinInvoicePerSplitGroup()) {
						continue;
					}

					ArrayList ccDN = new ArrayList();
					if (deliveryNotes != null) {
						final Iterator itemIt = deliveryNotes.iterator();
						//sort packing notes per distribution points for this cost center
						while (itemIt.hasNext()) {

							PackingNote pn = (PackingNote) itemIt.next();
							pdDistributionPoint.load(pn.getDistributionPoint());

							if(pn.getDistributionPoint().getCostCenter().getID() == costCenter.getID()){
								itemIt.remove();
								ccDN.add(pn);
							}
						}
					}
					ArrayList ccprintQueue = new ArrayList();
					if(printLabelLines != null){
						final Iterator itemIt = printLabelLines.iterator();
						while(itemIt.hasNext()){
							PrintQueue printQueue = (PrintQueue)itemIt.next();
							CostCenter cc = null;
							if(printQueue.getWearerEmployment() != null){
								cc = printQueue.getWearerEmployment().getDistributionPoint().getCostCenter();
							}
							else{
								cc = defaultCostCenter;
							}
							if(cc.getID() == costCenter.getID()){
								itemIt.remove();
								ccprintQueue.add(printQueue);
							}
						}
					}
					if(miscLines != null && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
						final Iterator itemIt = miscLines.iterator();
						while(itemIt.hasNext()){
							MiscellaneousCharge msc = (MiscellaneousCharge)itemIt.next();
							CostCenter cc = null;
							if(msc.getCostCenter() != null){
								cc = msc.getCostCenter();
							}
							else{
								cc = defaultCostCenter;
							}
							if(cc.getID() == costCenter.getID()){
								itemIt.remove();
								ccMiscellaneousChargeLines.add(msc);
							}
						}
					}

					//Check which sales History lines will be assigned to current costcenter Invoice
					ArrayList ccSHL = new ArrayList();
					if (salesHistoryLines != null && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
						final Iterator itemIt = salesHistoryLines.iterator();

						while (itemIt.hasNext()) {

							GarmentSalesHistory shl = (GarmentSalesHistory)itemIt.next();
							if(shl.getDistributionPoint().getCostCenter().getID() == costCenter.getID()){
								itemIt.remove();
								ccSHL.add(shl);
							}
						}
					}

					//Check which repair lines will be assigned to current costcenter Invoice
					ArrayList ccRL = new ArrayList();
					if (repairLines != null && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
						final Iterator itemIt = repairLines.iterator();

						while (itemIt.hasNext()) {

							RepairHistory shl = (RepairHistory)itemIt.next();
							if(shl.getDistributionPoint().getCostCenter().getID() == costCenter.getID()){
								itemIt.remove();
								ccRL.add(shl);
							}
						}
					}

					//Check which out of circulation lines will be assigned to current costcenter Invoice
					ArrayList ccOL = new ArrayList();
					if (outOfCircLines != null && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
						final Iterator itemIt = outOfCircLines.iterator();

						while (itemIt.hasNext()) {
							OutOfCirculationHistory shl = (OutOfCirculationHistory)itemIt.next();
							if(shl.getDistributionPoint().getCostCenter().getID() == costCenter.getID()){
								itemIt.remove();
								ccOL.add(shl);
							}
						}
					}

					//Check which restocking lines will be assigned to current costcenter Invoice
					ArrayList ccRSL = new ArrayList();
					if (restockingLines != null && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
						final Iterator itemIt = restockingLines.iterator();

						while (itemIt.hasNext()) {
							OutOfCirculationHistory shl = (OutOfCirculationHistory)itemIt.next();
							if(shl.getDistributionPoint().getCostCenter().getID() == costCenter.getID()){
								itemIt.remove();
								ccRSL.add(shl);
							}
						}
					}
					//Check which issue lines will be assigned to current costcenter Invoice
					ArrayList ccIL = new ArrayList();
					if (issueLines != null) {
						final Iterator itemIt = issueLines.iterator();

						while (itemIt.hasNext() && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
							IssueHistory shl = (IssueHistory)itemIt.next();
							if(shl.getDistributionPoint().getCostCenter().getID() == costCenter.getID()){
								itemIt.remove();
								ccIL.add(shl);
							}
						}
					}

					//Check which emblem lines will be assigned to current costcenter Invoice
					ArrayList ccEL = new ArrayList();
					if (emblemHistories != null){
						Iterator itemIt = emblemHistories.iterator();
						while (itemIt.hasNext() && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {

							EmblemHistory shl = (EmblemHistory)itemIt.next();
							if(shl.getDistributionPoint().getCostCenter().getID() == costCenter.getID()){
								itemIt.remove();
								ccEL.add(shl);
							}
						}
					}

					//Check which sq lease lines will be assigned to current costcenter Invoice
					ArrayList ccLEASE = new ArrayList();
					if (sqLeaseItemsLines != null) {
						final Iterator itemIt = sqLeaseItemsLines.iterator();

						while (itemIt.hasNext() && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
							SQLease sql = (SQLease)itemIt.next();
							DistributionPoint dip = sql.getDistributionPoint();
							if(dip == null){
								dip = sql.getWearerEmployment().getDistributionPoint();
							}
							if(dip.getCostCenter().getID() == costCenter.getID()){
								itemIt.remove();
								ccLEASE.add(sql);
							}
						}
					}


					ArrayList ccWinvLines = new ArrayList();
					if(processedWINVLines != null){
						final Iterator itemIt = processedWINVLines.iterator();
						while(itemIt.hasNext() && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
							WearerInventory wi = (WearerInventory)itemIt.next();
							if(wi.getWearerEmployment().getDistributionPoint().getCostCenter().getID() == costCenter.getID()){
								itemIt.remove();
								wi.setLossChargeInvoiceLine(wi.getLossChargeInvoiceLine() != null ? wi.getLossChargeInvoiceLine().getSetNewInvoiceLineProduct() : null);
								ccWinvLines.add(wi);
							}
						}
					}

					ArrayList ccWinvLinesR = new ArrayList();
					if(processedWINVLinesR != null){
						final Iterator itemIt = processedWINVLinesR.iterator();
						while(itemIt.hasNext() && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
							WearerInventory wi = (WearerInventory)itemIt.next();
							if(wi.getWearerEmployment().getDistributionPoint().getCostCenter().getID() == costCenter.getID()){
								itemIt.remove();
								ccWinvLinesR.add(wi);
								wi.setLossChargeInvoiceLine(wi.getLossChargeInvoiceLine() != null ? wi.getLossChargeInvoiceLine().getSetNewInvoiceLineProduct() : null);
							}
						}
					}

					ArrayList ccWinvLinesDecrese = new ArrayList();
					if(processedDecreaseWINV != null){
						final Iterator itemIt = processedDecreaseWINV.iterator();
						while(itemIt.hasNext() && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
							WearerInventory wi = (WearerInventory)itemIt.next();
							if(wi.getWearerEmployment().getDistributionPoint().getCostCenter().getID() == costCenter.getID()){
								itemIt.remove();
								ccWinvLinesDecrese.add(wi);
								wi.setLossChargeInvoiceLine(wi.getLossChargeInvoiceLine() != null ? wi.getLossChargeInvoiceLine().getSetNewInvoiceLineProduct() : null);
							}
						}
					}

					ArrayList ccWinvCredits = new ArrayList();
					if(processedWINVCredits != null){
						final Iterator itemIt = processedWINVCredits.iterator();
						while(itemIt.hasNext() && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
							WearerInventoryCredit wic = (WearerInventoryCredit)itemIt.next();
							if(wic.getCostCenter().getID() == costCenter.getID()){
								itemIt.remove();
								ccWinvCredits.add(wic);
							}
						}
					}

					ArrayList ccSOIL = new ArrayList();
					if (onSiteInventory != null && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)) {
						final Iterator itemIt = onSiteInventory.iterator();

						while (itemIt.hasNext()){
							final OnSiteInventoryAdjustment onSite = (OnSiteInventoryAdjustment)itemIt.next();
							if(onSite.getProductListPerDistribPoint().getDistributionPoint().getCostCenter().getID() == costCenter.getID()){
								itemIt.remove();
								ccSOIL.add(onSite);
							}
						}
					}					

					final boolean createInvoice = ccIH.getInvoiceLines() != null || databasecodeURM; 
					if(!createInvoice && isInvoicePerActivity && activitiesNotInvoiced != null){
						Iterator activityIt = activityGroup.iterator();
						if(activityIt != null){
							while(activityIt.hasNext()){
								activitiesNotInvoiced.add(((CustomerActivities)activityIt.next()).getActivity());
							}
						}
					}
					//direct invoices get the first stop of this cost center
					if (direct) {
						Stop correctStop = pdStop.getFirstStopForCostCenter(ccIH.getCustomer().getID(), costCenter.getID(), ccIH.getRouteControl() != null ? ccIH.getRouteControl().getID() : -1L);
						if (correctStop != null) {
							ccIH.setStop(correctStop);
						}
					}
					final ArrayList ccLOSSPOOL = new ArrayList();
					if(uiLossCredit != null && uiLossCredit.get(37) != null && isIncludeNotActivityRelated){
						final Iterator itemIt = ((ArrayList)uiLossCredit.get(37)).iterator();
						while (itemIt.hasNext()){
							final UniqueItemLoss uil = (UniqueItemLoss)itemIt.next();
							if(uil.getCostCenterID() == costCenter.getID()){
								itemIt.remove();
								ccLOSSPOOL.add(uil);
							}
						}
					}                        
					final ArrayList ccLOSSCREDIT = new ArrayList();
					if(uiLossCredit != null && uiLossCredit.get(38) != null && isIncludeNotActivityRelated){
						final Iterator itemIt = ((ArrayList)uiLossCredit.get(38)).iterator();
						while (itemIt.hasNext()){
							final UniqueItemLoss uil = (UniqueItemLoss)itemIt.next();
							if(uil.getCostCenterID() == costCenter.getID()){
								itemIt.remove();
								ccLOSSCREDIT.add(uil);
							}
						}
					}                           
					
					if (createInvoice) {
						InvoiceHeader generatedInvoice = createInvoice(
								proxyPL, logProcessing, logMissingPrices, invoiceType, ccIH, costCenter,
								ccDN, ccSoilTickets, ccCleanTickets, ccSHL, ccRL, ccOL, ccRSL, ccIL,ccMiscellaneousChargeLines,
								ccLEASE, costCenter.getID() == defaultCostCenter.getID() ? sqStockChargeLines : null, ccprintQueue, helperDates,noOfDeliveries,direct, transferDeliveryNotes, costCenter.getID() == defaultCostCenter.getID() ? deliveryDates : null, salesAndCreditNotesInvoiced, createSpecialChargeLines, createMinInvAmountLines, 
										createTaxInvoiceLines,ccWinvLines, ccWinvCredits, financeCharges, ccCDNotes, ccCDNLines, ccPrintResidentialLabelLines, deliveryNotesCopy, visitDates, ccWinvLinesR, ccWinvLinesDecrese, ccClientDelNoteSpCharges, ccEL, alwaysAttachTaxes, deliveryDatesNoCorrTickets, simulationJob, ccSOIL, isEndOfYearInvoicing, createTransactions, settingStoreTestInvoiceJob, generateRevenueInvoices, ccLOSSPOOL, ccLOSSCREDIT, logFinalization, invoiceFinalization, gshForSalesOrderLinesInvoiced, gshForSalesOrderLineEmblemsInvoiced, deliveryNotesWithoutLines,ccCdpInvLines);

						if (generatedInvoice != null) {
							generatedInvoices.add(generatedInvoice);

						}
					}
					financeCharges = null;//should be added only once
				}while(activityGroupIt != null && activityGroupIt.hasNext());
			}
			// MIN INVOICE AMOUNT
			if(processedWINVCredits == null && !invoiceHeader.getCustomer().isMinInvoicePerSplitGroup() && createMinInvAmountLines && invoiceType == 1&& isInvoiceLineTypeDefined(17)){
				showDebugMessage(proxyPL, logProcessing, 1, "Create MIN INVOICE AMOUNT Invoice Line For All CostCenters");
				createMINInvoiceLinePerOneCostCenter(proxyPL, logProcessing, generatedInvoices, direct, invoiceHeader, defaultCostCenter);
			}		// MIN INVOICE AMOUNT

		} else {// SINGLE INVOICE for customer

			Iterator activityGroupIt = null;

			if(isInvoicePerActivity && (custActivitiesGroups != null)){
				activityGroupIt = custActivitiesGroups.iterator();
			}

			if(activityGroupIt != null){
				while(activityGroupIt.hasNext()){
					final ArrayList activityGroup = isInvoicePerActivity ? (ArrayList)activityGroupIt.next() : null;
					boolean isIncludeNotActivityRelated = isInvoicePerActivity ? verifyIncludeNotActivityRelated(proxyPL, logProcessing, activityGroup) : true;

					final ArrayList ccCDNLines = new ArrayList();
					final ArrayList ccCDNotes = new ArrayList();
					ArrayList ccOutOfCircLines = new ArrayList();
					ArrayList ccIssueLines = new ArrayList();
					ArrayList ccEmblemHistories = new ArrayList();
					ArrayList ccRestockingLines = new ArrayList();
					ArrayList ccPrintLabelLines = new ArrayList();
					ArrayList ccRepairLines = new ArrayList();
					ArrayList ccMiscLines = new ArrayList();
					final ArrayList ccPrintResidentialLabelLines = new ArrayList();
					final ArrayList ccClientDelNoteSpCharges = new ArrayList();
					final ArrayList ccCdpInvLines = new ArrayList();
					
					invoiceHeader.setCustomerActivitiesInvoiced(activityGroup);
					if(activityGroup != null && activityGroup.size() > 0){
						invoiceHeader.setActivityReference(((CustomerActivities)activityGroup.get(0)).getActivityReference());
					}else{
						invoiceHeader.setActivityReference(null);
					}

					InvoiceHeader ccIH = (InvoiceHeader) invoiceHeader.makeCopy();
					ArrayList ticketsPerInvoice = null;
					ArrayList weighingTickets = null;
					if (soilTickets != null || cleanTickets != null) {
						weighingTickets = new ArrayList();
						if (soilTickets != null) {
							weighingTickets.addAll(soilTickets);
						}
						if (cleanTickets != null) {
							weighingTickets.addAll(cleanTickets);
						}
					}
					
					ArrayList ccLOSSPOOL = null;
					ArrayList ccLOSSCREDIT = null;
					
					if(uiLossCredit != null && uiLossCredit.get(37) != null && isIncludeNotActivityRelated){
						ccLOSSPOOL = (ArrayList)uiLossCredit.get(37);
					}
					if(uiLossCredit != null && uiLossCredit.get(38) != null && isIncludeNotActivityRelated){
						ccLOSSCREDIT = (ArrayList)uiLossCredit.get(38);
					}

					if (invoiceHeader.getInvoiceLines() != null) {
						Iterator itLines = invoiceHeader.getInvoiceLines().iterator();
						while (itLines.hasNext()) {
							InvoiceLine invoiceLine = (InvoiceLine) itLines.next();
							InvoiceLine ccIL = (InvoiceLine) invoiceLine.makeCopy();
							boolean isSoil = invoiceLine.getInvoiceLineType().getType() == 3 || invoiceLine.getInvoiceLineType().getType() == 4;
							boolean isResVal = invoiceLine.getInvoiceLineType().getType() == 10;
							boolean isEmblem = invoiceLine.getInvoiceLineType().getType() == 12;
							boolean isEmblemRent = invoiceLine.getInvoiceLineType().getType() == 19;
							boolean isRepair = invoiceLine.getInvoiceLineType().getType() == 6;
							boolean isResidentialLabel = invoiceLine.getInvoiceLineType().getType() == 27;
							boolean isMiscellaneousCharge = invoiceLine.getInvoiceLineType().getType() == 15;
							boolean isInvoiceLineTypeToBeAdded = invoiceLine.getInvoiceLineType().getType() == 23 || 
																 invoiceLine.getInvoiceLineType().getType() == 11 || 
																 invoiceLine.getInvoiceLineType().getType() == 20|| 
																 invoiceLine.getInvoiceLineType().getType() == 21 || 
																 invoiceLine.getInvoiceLineType().getType() == 16;

							ccIL.setInvoiceHeader(ccIH);
							if (ccIL instanceof InvoiceLineProduct) {
								final InvoiceLineProduct ilp = (InvoiceLineProduct) ccIL;
								((InvoiceLineProduct) invoiceLine).setSetNewInvoiceLineProduct(ilp);
								if(isInvoicePerActivity){
									if((!isSoil && ilp.getProductGroup() != null && findValueInArray(ilp.getProductGroup().getActivity(), activityGroup)) || (isSoil && ilp.getWeighingCategory() != null && findValueInArray(ilp.getWeighingCategory().getActivity(), activityGroup))){
										if(ccIH.getInvoiceLines() == null){
											ccIH.setInvoiceLines(new ArrayList());
										}
										ccIH.getInvoiceLines().add(ccIL);
										if(isSoil && weighingTickets != null){
											final Iterator itWT = weighingTickets.iterator();
											while(itWT.hasNext()){
												WeighingTicket wt = (WeighingTicket)itWT.next();
												WeighingTicket wtPerInvoice = new WeighingTicket();
												wtPerInvoice.setID(wt.getID());
												final Iterator itWTLines = wt.getWeighingTicketLines().iterator();
												while(itWTLines.hasNext()){
													final WeighingTicketLine wtLine = (WeighingTicketLine)itWTLines.next();
													if(wtLine.getWeighingCategory().getID() == ilp.getWeighingCategory().getID()){
														if (wtPerInvoice.getWeighingTicketLines() == null) {
															wtPerInvoice.setWeighingTicketLines(new ArrayList());
														}
														if (wtPerInvoice.getWeighingTicketLinesIds() == null) {
															wtPerInvoice.setWeighingTicketLinesIds(new ArrayList());
														}
														if(ticketsPerInvoice == null){
															ticketsPerInvoice = new ArrayList();
														}
														wtPerInvoice.getWeighingTicketLines().add(wtLine);
														wtPerInvoice.getWeighingTicketLinesIds().add(wtLine.getID());
														itWTLines.remove();
													}
												}
												wtPerInvoice.setTicketNumber(wt.getTicketNumber());
												wtPerInvoice.setWeighingDate(wt.getWeighingDate());
												wtPerInvoice.setDeliveryDate(wt.getDeliveryDate());
												if(wtPerInvoice.getWeighingTicketLines() != null && wtPerInvoice.getWeighingTicketLines().size() > 0){
													ticketsPerInvoice.add(wtPerInvoice);
												}
											}
										}
									}
									if((isEmblemRent || isRepair) && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
										if(ccIH.getInvoiceLines() == null){
											ccIH.setInvoiceLines(new ArrayList());
										}
										ccIH.getInvoiceLines().add(ccIL);
									}
								}else{
									if(ccIH.getInvoiceLines() == null){
										ccIH.setInvoiceLines(new ArrayList());
									}
									ccIH.getInvoiceLines().add(ccIL);
								}
							}else {
								if(isEmblem && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
									if(ccIH.getInvoiceLines() == null){
										ccIH.setInvoiceLines(new ArrayList());
									}
									ccIH.getInvoiceLines().add(ccIL);

									//Check which issues to include at this invoice based on which invoice lines
									//will be included and which not.
									if(invoiceLine.getInvoiceLineSubType() == 9){
										ccIssueLines = issueLines;
										issueLines = null;
									}
									if(invoiceLine.getInvoiceLineSubType() == 10){
										ccEmblemHistories = emblemHistories;
										emblemHistories = null;
									}
									if(invoiceLine.getInvoiceLineSubType() == 12){
										ccRestockingLines = restockingLines;
										restockingLines = null;
									}
									if(invoiceLine.getInvoiceLineSubType() == 11){
										ccPrintLabelLines = printLabelLines;
										printLabelLines = null;
									}
								}
								
								if (hasSERVICECOSTS && invoiceLine.getInvoiceLineType().getType() == 28) {
									if(ccIH.getInvoiceLines() == null){
										ccIH.setInvoiceLines(new ArrayList());
									}
									ccIH.getInvoiceLines().add(ccIL);
								}
								
								if(isRepair && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
									if(ccIH.getInvoiceLines() == null){
										ccIH.setInvoiceLines(new ArrayList());
									}
									ccIH.getInvoiceLines().add(ccIL);

									ccRepairLines = repairLines;
									repairLines = null;
								}
							}

							if(isResVal && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
								if(ccIH.getInvoiceLines() == null){
									ccIH.setInvoiceLines(new ArrayList());
								}
								ccIH.getInvoiceLines().add(ccIL);
								//Check which out of circulations to include at this invoice based on which invoice lines
								//will be included and which not.
								ccOutOfCircLines = outOfCircLines;
								outOfCircLines = null;
							}

							if(isMiscellaneousCharge && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
								if(ccIH.getInvoiceLines() == null){
									ccIH.setInvoiceLines(new ArrayList());
								}
								ccIH.getInvoiceLines().add(ccIL);

								ccMiscLines = miscLines;
								miscLines = null;

							}
							
							if(processedCDNLines != null && ccIH.getInvoiceLines().contains(ccIL)){
								final Iterator itemIt = processedCDNLines.iterator();
								while(itemIt.hasNext()){
									ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine)itemIt.next();
									if(cdnl.getInvoiceLine().getTemporarDummyID() == invoiceLine.getTemporarDummyID()){
										itemIt.remove();
										cdnl.setInvoiceLine(ccIL);
										ccCDNLines.add(cdnl);
									}
								}
							}

							if(cdNotes != null && ccIH.getInvoiceLines().contains(ccIL)){
								final Iterator itemIt = cdNotes.iterator();
								while(itemIt.hasNext()){
									ClientDeliveryNote cdn = (ClientDeliveryNote)itemIt.next();
									if(cdn.getInvoiceLine() != null && cdn.getInvoiceLine().getTemporarDummyID() == invoiceLine.getTemporarDummyID()){
										itemIt.remove();
										cdn.setInvoiceLine(ccIL);
										ccCDNotes.add(cdn);
									}
								}
							}
							if(isResidentialLabel && printResidentialLabelLines != null && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
								if(ccIH.getInvoiceLines() == null){
									ccIH.setInvoiceLines(new ArrayList());
								}
								ccIH.getInvoiceLines().add(ccIL);
								final Iterator itemIt = printResidentialLabelLines.iterator();
								while(itemIt.hasNext()){
									PrintQueueResidentialItem pqri = (PrintQueueResidentialItem)itemIt.next();
									if(pqri.getInvoiceLine().getTemporarDummyID() == invoiceLine.getTemporarDummyID()){
										itemIt.remove();
										pqri.setInvoiceLine(ccIL);
										ccPrintResidentialLabelLines.add(pqri);
									}
								}
							}
							if(clientDelNoteSpCharges != null && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
								final Iterator itemIt = clientDelNoteSpCharges.iterator();
								while(itemIt.hasNext()){
									ClientDeliveryNoteSpecCharge clientdeliverynotespeccharge = (ClientDeliveryNoteSpecCharge)itemIt.next();
									if(clientdeliverynotespeccharge.getInvoiceLine().getTemporarDummyID() == invoiceLine.getTemporarDummyID()){
										itemIt.remove();
										clientdeliverynotespeccharge.setInvoiceLine(ccIL);
										ccClientDelNoteSpCharges.add(clientdeliverynotespeccharge);
									}
								}
							}
							if(isInvoiceLineTypeToBeAdded && (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
								if(ccIH.getInvoiceLines() == null){
									ccIH.setInvoiceLines(new ArrayList());
								}
								ccIH.getInvoiceLines().add(ccIL);
							}
							if(allCdpInvLines != null && ccIH.getInvoiceLines().contains(ccIL)){
								final Iterator itemIt = allCdpInvLines.iterator();
								while(itemIt.hasNext()){
									
									CustomerDownPaymentInvLine cdpil = (CustomerDownPaymentInvLine)itemIt.next();
	
										if(cdpil.getCreditInvoiceLine() != null && cdpil.getCreditInvoiceLine().getTemporarDummyID() == invoiceLine.getTemporarDummyID() && cdpil.getCreditInvoiceLine().getInvoiceLineSubType() == 1){
											itemIt.remove();
											cdpil.setCreditInvoiceLine(ccIL);
											ccCdpInvLines.add(cdpil);
										}else if(cdpil.getInvoiceLine() != null && cdpil.getInvoiceLine().getTemporarDummyID() == invoiceLine.getTemporarDummyID() && cdpil.getInvoiceLine().getInvoiceLineSubType() == 0){
											itemIt.remove();
											cdpil.setInvoiceLine(ccIL);
											ccCdpInvLines.add(cdpil);
										}										
								}
							}
						}

						if(processedWINVLines != null){
							final Iterator itemIt = processedWINVLines.iterator();
							while(itemIt.hasNext()){
								WearerInventory wi = (WearerInventory)itemIt.next();
								wi.setLossChargeInvoiceLine(wi.getLossChargeInvoiceLine() != null ? wi.getLossChargeInvoiceLine().getSetNewInvoiceLineProduct() : null);
							}
						}

						if(processedWINVLinesR != null){
							final Iterator itemIt = processedWINVLinesR.iterator();
							while(itemIt.hasNext()){
								WearerInventory wi = (WearerInventory)itemIt.next();
								wi.setLossChargeInvoiceLine(wi.getLossChargeInvoiceLine() != null ? wi.getLossChargeInvoiceLine().getSetNewInvoiceLineProduct() : null);
							}
						}

						if(processedDecreaseWINV != null){
							final Iterator itemIt = processedDecreaseWINV.iterator();
							while(itemIt.hasNext()){
								WearerInventory wi = (WearerInventory)itemIt.next();
								wi.setLossChargeInvoiceLine(wi.getLossChargeInvoiceLine() != null ? wi.getLossChargeInvoiceLine().getSetNewInvoiceLineProduct() : null);
							}
						}
					}

					if(ccIH.getInvoiceLines() == null){
						if(activitiesNotInvoiced != null){
							Iterator activityIt = activityGroup.iterator();
							if(activityIt != null){
								while(activityIt.hasNext()){
									activitiesNotInvoiced.add(((CustomerActivities)activityIt.next()).getActivity());
								}
							}
						}
						continue;
					}

					InvoiceHeader generatedInvoice = createInvoice(
							proxyPL, logProcessing, logMissingPrices, invoiceType, ccIH, defaultCostCenter,
							deliveryNotes, ticketsPerInvoice, null, salesHistoryLines, ccRepairLines, ccOutOfCircLines, ccRestockingLines, ccIssueLines,ccMiscLines,
							sqLeaseItemsLines, sqStockChargeLines, ccPrintLabelLines, helperDates,noOfDeliveries,direct, transferDeliveryNotes, deliveryDates, salesAndCreditNotesInvoiced, createSpecialChargeLines,
							createMinInvAmountLines, createTaxInvoiceLines, processedWINVLines, processedWINVCredits, financeCharges, ccCDNotes, ccCDNLines, ccPrintResidentialLabelLines, deliveryNotesCopy, visitDates, processedWINVLinesR, processedDecreaseWINV, ccClientDelNoteSpCharges, ccEmblemHistories, alwaysAttachTaxes, deliveryDatesNoCorrTickets, simulationJob, onSiteInventory, isEndOfYearInvoicing, createTransactions, settingStoreTestInvoiceJob, generateRevenueInvoices, ccLOSSPOOL, ccLOSSCREDIT, logFinalization, invoiceFinalization, gshForSalesOrderLinesInvoiced, gshForSalesOrderLineEmblemsInvoiced, deliveryNotesWithoutLines,allCdpInvLines);

					if (generatedInvoice != null) {
						generatedInvoices.add(generatedInvoice);
					}

					activityGroupIt.remove();
				}

			}else{
				InvoiceHeader generatedInvoice = createInvoice(
						proxyPL, logProcessing, logMissingPrices, invoiceType, invoiceHeader, defaultCostCenter,
						deliveryNotes, soilTickets, cleanTickets, salesHistoryLines, repairLines, outOfCircLines, restockingLines, issueLines,miscLines,
						sqLeaseItemsLines, sqStockChargeLines, printLabelLines, helperDates,noOfDeliveries,direct, transferDeliveryNotes, deliveryDates, salesAndCreditNotesInvoiced, createSpecialChargeLines,
						createMinInvAmountLines, createTaxInvoiceLines, processedWINVLines, processedWINVCredits, financeCharges, cdNotes, processedCDNLines, printResidentialLabelLines, deliveryNotesCopy, visitDates, processedWINVLinesR, processedDecreaseWINV, clientDelNoteSpCharges, emblemHistories, alwaysAttachTaxes, deliveryDatesNoCorrTickets, simulationJob, onSiteInventory, isEndOfYearInvoicing, createTransactions, settingStoreTestInvoiceJob, generateRevenueInvoices, uiLossCredit != null ? (ArrayList)uiLossCredit.get(37) : null, uiLossCredit != null ? (ArrayList)uiLossCredit.get(38) : null, logFinalization, invoiceFinalization, gshForSalesOrderLinesInvoiced, gshForSalesOrderLineEmblemsInvoiced, deliveryNotesWithoutLines,allCdpInvLines);

				if (generatedInvoice != null) {
					generatedInvoices.add(generatedInvoice);
				}
			}
		}

		if(isRunFromInvoiceJob && generatedInvoices != null && invoiceCreated != null){
			invoiceCreated.addAll(generatedInvoices);
		}

		return generatedInvoices;
	}//end of createInvoices method

    private boolean residualValueLineAlreadyExists(InvoiceLine ccIL, ArrayList lines) {
        if (lines == null || lines.size() == 0 || ccIL == null)
            return false;
        for (InvoiceLine il : (ArrayList<InvoiceLine>) lines) {
            if (il.getCode().equals(ccIL.getCode()) && il.getBilledQty() == ccIL.getBilledQty() && il.getAmount() == ccIL.getAmount())
                return true;
        }
        return false;
    }

    private CostCenterInvoiceLine getCostCenterInvoiceLine(ArrayList costCenterInvoices, CostCenter costCenter) {
        for (CostCenterInvoiceLine cci : (ArrayList<CostCenterInvoiceLine>) costCenterInvoices) {
            if (cci.getCostCenter().getID() == costCenter.getID())
                return cci;
        }
        return null;
    }

    private ArrayList<InvoiceLineActivity> getInvoiceLineActivity_CostCenter(ArrayList<InvoiceLineActivity> invoiceLineActivity,
            CostCenter costCenter) {
        if (invoiceLineActivity == null) {
            return null;
        }
        ArrayList<InvoiceLineActivity> invoiceLineActivity_perCC = null;
        for (InvoiceLineActivity cci : invoiceLineActivity) {
            if (cci.getCostCenter().getID() == costCenter.getID()) {
                if (invoiceLineActivity_perCC == null)
                    invoiceLineActivity_perCC = new ArrayList<InvoiceLineActivity>();
                invoiceLineActivity_perCC.add(cci);
            }
        }
        return invoiceLineActivity_perCC;
    }

    private ArrayList<CostCenterInvoiceLine> getCostCenterGroupInvoiceLines(ArrayList<CostCenterInvoiceLine> costCenterInvoices,
            CostCenterGroup costCenterGroup, ArrayList<CostCenter> costCenters) {

        ArrayList<CostCenterInvoiceLine> result = new ArrayList<CostCenterInvoiceLine>();

        for (CostCenterInvoiceLine cci : costCenterInvoices) {
            if (costCenterBelongsToGroup(costCenters, cci.getCostCenter(), costCenterGroup.getID()))
                result.add(cci);
        }
        return result;
    }

    private ArrayList<InvoiceLineActivity> getInvoiceLineActivity_CostCenterGroup(ArrayList<InvoiceLineActivity> invoiceLineActivity,
            CostCenterGroup costCenterGroup, ArrayList<CostCenter> costCenters) {

        if (invoiceLineActivity == null) {
            return null;
        }
        ArrayList<InvoiceLineActivity> result = new ArrayList<InvoiceLineActivity>();

        for (InvoiceLineActivity cci : invoiceLineActivity) {
            if (costCenterBelongsToGroup(costCenters, cci.getCostCenter(), costCenterGroup.getID()))
                result.add(cci);
        }
        return result;
    }

    private ArrayList getCostCenterReportLines(ArrayList costCenterReportLines, CostCenter costCenter) {
        ArrayList result = new ArrayList();
        for (CostCenterReport ccr : (ArrayList<CostCenterReport>) costCenterReportLines) {
            if (ccr.getCostCenter().getID() == costCenter.getID()) {
                result.add(ccr);
            }
        }
        return result;
    }

    private ArrayList<CostCenterReport> getCostCenterGroupReportLines(ArrayList<CostCenterReport> costCenterReportLines,
            CostCenterGroup costCenterGroup, ArrayList<CostCenter> costCenters) {
        ArrayList<CostCenterReport> result = new ArrayList<CostCenterReport>();
        for (CostCenterReport ccr : costCenterReportLines) {
            if (costCenterBelongsToGroup(costCenters, ccr.getCostCenter(), costCenterGroup.getID()))
                result.add(ccr);
        }
        return result;
    }

	public InvoiceHeader createInvoice(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, ScheduledProcessLogFile logMissingPrices, int invoiceType, InvoiceHeader invoiceHeader, CostCenter defaultCostCenter,
			ArrayList deliveryNotes, ArrayList soilTickets,
			ArrayList cleanTickets, ArrayList salesHistoryLines,
			ArrayList repairLines, ArrayList outOfCircLines,
			ArrayList restockingLines, ArrayList issueLines,
			ArrayList miscLines, ArrayList sqLeaseItemsLines,
			ArrayList sqStockChargeLines, ArrayList printLabelLines,
			ArrayList helperDates, int noOfDeliveries, boolean direct,
			ArrayList transferDeliveryNotes, HashSet deliveryDates,
			ArrayList salesAndCreditNotesInvoiced,
			boolean createSpecialChargeLines, boolean createMinInvAmountLines,
			boolean createTaxInvoiceLines, ArrayList processedWINVLines, ArrayList processedWINVCredits,
			ArrayList financeCharges, ArrayList cdNotes, ArrayList processedCDNLines, ArrayList printResidentialLabelLines, ArrayList deliveryNotesCopy,
			ArrayList visitDates, ArrayList processedWINVLinesR, ArrayList processedDecreaseWINV, ArrayList clientDelNoteSpCharges,
			ArrayList emblemHistories, boolean alwaysAttachTaxes, HashMap deliveryDatesNoCorrTickets, boolean simulationJob, ArrayList onSiteInventoryForUpdate,
			Boolean isEndOfYearInvoicing, boolean createTransactions, boolean settingStoreTestInvoiceJob, boolean generateRevenueInvoices,
			ArrayList uiLOSSPOOL, ArrayList uiLOSSCREDIT, ScheduledProcessLogFile logFinalization, InvoiceFinalization invoiceFinalization,
			ArrayList gshForSalesOrderLinesInvoiced, ArrayList gshForSalesOrderLineEmblemsInvoiced, ArrayList deliveryNotesWihoutLines, ArrayList<CustomerDownPaymentInvLine> allCdnpInvLines)
	throws ServerArchipelException, IOException
	{

		String codeSP = null;

		if (createTaxInvoiceLines && isInvoiceLineTypeDefined(18)) 
		{
			//attach TAX lines
			attachTaxesToInvoiceLines(proxyPL, logProcessing, invoiceHeader);
		}

		// COLLAPSE model product lines if automatically generated invoice
		// for wash or rent
		if (!direct && invoiceCollapseModels && !hasTextileControlling && (isInvoiceLineTypeDefined(1) || isInvoiceLineTypeDefined(2)))
		{
			showDebugMessage(proxyPL, logProcessing, 1, "Collapse RENT and WASH Invoice Lines from MODEL level to PRODUCT level");
			collapseInvoiceLinesFromModelsToProducts(proxyPL, logProcessing, invoiceHeader);
		}

		// Create SPECIAL CHARGE Invoice Lines
		if (createSpecialChargeLines && isInvoiceLineTypeDefined(16)) 
		{
			ArrayList restrictedCustomerSpecialCharges = null;
			restrictedCustomerSpecialCharges = attachSpecialChargesToInvoiceLines(
					invoiceHeader, direct);

			showDebugMessage(proxyPL, logProcessing, 1, "Create SPECIAL CHARGE Invoice Lines");
			
			codeSP = createSPECIALInvoiceLines(proxyPL, logProcessing, invoiceHeader, defaultCostCenter, helperDates,
					noOfDeliveries, direct, deliveryDates,
					restrictedCustomerSpecialCharges, deliveryNotes, visitDates, hasBDE || databasecodeURM,
					deliveryDatesNoCorrTickets);
		}

		if (createTaxInvoiceLines && isInvoiceLineTypeDefined(18) && "US".equals(taxDefinition))
		{
			//attach SC TAX lines
			attachTaxesToInvoiceLinesUS_SC(proxyPL, logProcessing, invoiceHeader);
		}
		
		if (isEndOfYearInvoicing != null && !isEndOfYearInvoicing && invoiceHeader.getCustomer().getMinInvoiceAmountToBeReached() > 0)
		{
			double tia = 0;
			if (invoiceHeader.getInvoiceLines() != null && invoiceHeader.getInvoiceLines().size() != 0)
			{
				Iterator it = invoiceHeader.getInvoiceLines().iterator();
				// sum up the amounts of the extended lines only
				while (it.hasNext())
				{
					InvoiceLine invLine = (InvoiceLine) it.next();
					if (invLine.isExtend()) tia = tia + invLine.getAmount();
				}
			}
			
			if (invoiceHeader.getCustomer().getMinInvoiceAmountToBeReached() > tia && tia > 0)
			{
				//No invoice will be created, because the invoice amount is less than minimum invoice amount	
				showDebugMessage(proxyPL, logProcessing, 1, res.getString("Customer_")+" "+invoiceHeader.getCustomer()
						.getNumber()+", "+res.getString("no_invoice_created") +", "+res.getString("invoice_amount") +" "+ABSUtil.round(tia,3)
						+ " "+ res.getString("less_agreed")+" "+res.getString("Minimum_invoice")+" "+ ABSUtil.round(invoiceHeader.getCustomer()
						.getMinInvoiceAmountToBeReached(),3));
				//undo all
				Transaction.rollback();

				return null;
			}
		}

		
		if ((processedWINVCredits == null && // Do NOT create in credit jobs
				(invoiceHeader.getCustomer().getSplitInvoices() == 0 || invoiceHeader.getCustomer().isMinInvoicePerSplitGroup()))&&
				createMinInvAmountLines && invoiceType == 1 && isInvoiceLineTypeDefined(17))
		{
			// MIN INVOICE AMOUNT is NOT created for split up invoices,
			// unless the minimum applies per split group
			showDebugMessage(proxyPL, logProcessing, 1, "Create MIN INVOICE AMOUNT Invoice Line");
			createMINInvoiceLines(proxyPL, logProcessing, invoiceHeader, defaultCostCenter, direct);
		}

		if (createTaxInvoiceLines && isInvoiceLineTypeDefined(18))
		{
			showDebugMessage(proxyPL, logProcessing, 1, "Create TAX Invoice Lines");
			// except consolidated invoices, unless taxes are always attached
			if (alwaysAttachTaxes || !invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice()) 
			{
				createTAXInvoiceLines(proxyPL, logProcessing, invoiceHeader);
			}
		}

		// set period only here, after tax lines created
		if (doNotProcessInArrearPeriod)
		{
			if (invoiceHeader.getCustomer().getInvoiceFrequency().getID() < 100) {
				invoiceHeader.setStartMonth(0);
				invoiceHeader.setEndMonth(0);
			}else {
				invoiceHeader.setStartMonth(
						ABSUtil.getMonthNumber(invoiceHeader.getStartDate()));
				invoiceHeader.setEndMonth(
						ABSUtil.getMonthNumber(invoiceHeader.getStartDate()));
			}
			invoiceHeader.setStartWeek(
					ABSUtil.getWeekNumber(invoiceHeader.getEndDate()));
			invoiceHeader.setEndWeek(
					ABSUtil.getWeekNumber(invoiceHeader.getEndDate()));
			invoiceHeader
					.setStartDate(ABSUtil.getDatePlusDays(invoiceHeader.getStartDate(), -1));
			invoiceHeader.setEndDate(invoiceHeader.getStartDate());
		}			

		// WRITE Invoice Header with Lines to database
		if (invoiceHeader.getInvoiceLines() != null && invoiceHeader.getInvoiceLines().size() != 0)
		{
			// save Invoice in database
			saveInvoiceHeader(proxyPL, logProcessing, logMissingPrices, invoiceHeader, (codeSP != null? codeSP : ""), simulationJob, settingStoreTestInvoiceJob,
					false, false, false, generateRevenueInvoices);


			// set INVOICED for all processed source lines
			if (!generateRevenueInvoices && (!simulationJob || settingStoreTestInvoiceJob))
			{
				if (hasTrade)
				{
					// orderpad lines
					if (gshForSalesOrderLinesInvoiced != null && gshForSalesOrderLinesInvoiced.size() > 0)
					{
						pdGarmentSalesHistory.setLinesToInvoicedForSalesOrder(gshForSalesOrderLinesInvoiced, invoiceHeader);
						pdPackingNoteLine.setLinesToInvoicedForSalesOrder(gshForSalesOrderLinesInvoiced, invoiceHeader);
					}  // emblem lines from emblemhistory
					if (gshForSalesOrderLineEmblemsInvoiced != null && gshForSalesOrderLineEmblemsInvoiced.size() > 0)
					{
						pdGarmentSalesHistory.setLinesToInvoicedForSalesOrder(gshForSalesOrderLineEmblemsInvoiced, invoiceHeader);
						pdPackingNoteLine.setLinesToInvoicedForSalesOrder(gshForSalesOrderLineEmblemsInvoiced, invoiceHeader);
						pdEmblemHistory.setLinesToInvoicedForSalesOrder(gshForSalesOrderLineEmblemsInvoiced, invoiceHeader);
					}
				}
				if(deliveryNotesWihoutLines != null){
					if(deliveryNotes == null){
						deliveryNotes = new ArrayList();
					}
					deliveryNotes.addAll(deliveryNotesWihoutLines);
				}
				// set INVOICED for all DELIVERED QUANTITIES
				if (deliveryNotes != null) pdPackingNote.setDeliveryNotesToInvoiced(deliveryNotes, invoiceHeader);

				if (cleanTickets != null) pdWeighingTicket.setWeighingTicketsToInvoiced(
						cleanTickets, invoiceHeader);

				if (soilTickets != null) pdWeighingTicket.setWeighingTicketsToInvoiced(
								soilTickets, invoiceHeader);
				
				if (transferDeliveryNotes != null)	pdWeighingTicket.setTransferWeighingTicketsToInvoiced(
								transferDeliveryNotes, invoiceHeader);

				// set INVOICED for all SALES LINES
				if (salesHistoryLines != null) pdGarmentSalesHistory.setLinesToInvoiced(
						salesHistoryLines, invoiceHeader);

				// set INVOICED for all REPAIR LINES
				if (repairLines != null) pdRepairHistory.setLinesToInvoiced(
						repairLines, invoiceHeader);

				// set INVOICED for all out of circ. LINES
				if (outOfCircLines != null) pdOutOfCirculationHistory.setLinesToInvoiced(
						outOfCircLines, invoiceHeader);

				// set INVOICED for all RESTOCKING LINES
				if (restockingLines != null) pdOutOfCirculationHistory.setLinesToInvoiced(
						restockingLines, invoiceHeader);

				// set INVOICED for all ISSUE LINES
				if (issueLines != null) pdIssueHistory.setLinesToInvoiced(
						issueLines, invoiceHeader, false);

				// set INVOICED for all EMBLEM HISTORY LINES
				if (emblemHistories != null) pdEmblemHistory.setLinesToInvoiced(
						emblemHistories, invoiceHeader);

				// set INVOICED for all MISC LINES
				if (miscLines != null) pdMiscellaneousCharge.setLinesToInvoiced(
						miscLines, invoiceHeader);
				pdMiscellaneousCharge.setCancelledLinesToInvoiced(
						invoiceHeader);

				// set INVOICED for all SQ Lease LINES
				if (sqLeaseItemsLines != null) pdSQLease.setLinesToInvoiced(
						sqLeaseItemsLines, invoiceHeader);

				// set INVOICED for all Print Label LINES
				if (printLabelLines != null) pdPrintQueue.setLinesToInvoiced(
						printLabelLines, invoiceHeader);

				// set INVOICED for all Sales Note lines
				if (invoiceHeader.getCustomer().getSplitInvoices() == 2 && salesAndCreditNotesInvoiced != null)
				{ 
					// only lines belonging to same cost center of the invoice header
					ArrayList salesNoteInvoicedArray = new ArrayList();
					Iterator it = salesAndCreditNotesInvoiced.iterator();
					while (it.hasNext()){
						WorkOrder workOrder = (WorkOrder) it.next();
						if (workOrder.getDistributionPoint() != null &&
								workOrder.getDistributionPoint().getCostCenter() != null &&
								defaultCostCenter != null &&
								(workOrder.getDistributionPoint().getCostCenter().getID() == defaultCostCenter.getID())){
							salesNoteInvoicedArray.add(workOrder);
						}     
					}
					if (salesNoteInvoicedArray.size() > 0) pdWorkOrder.setLinesToInvoiced(salesNoteInvoicedArray, invoiceHeader);
				}else if (salesAndCreditNotesInvoiced != null){ 
					pdWorkOrder.setLinesToInvoiced(salesAndCreditNotesInvoiced, invoiceHeader);
				}

				if (salesAndCreditNotesInvoiced != null) pdGarmentSalesHistory.setLinesToInvoicedForWO(salesAndCreditNotesInvoiced, invoiceHeader);			

				if (createTransactions) createStockTransactionsForSalesNotes(salesAndCreditNotesInvoiced, invoiceHeader.getInvoiceDate());

				// set INVOICED for all Create LOSS Lines
				if (processedWINVLines != null) pdWearerInventory.updateLossInvoiceLine(processedWINVLines);

				if (processedDecreaseWINV != null) pdUniqueItemFixedInfo.updateLossInvoiceLine(processedDecreaseWINV, invoiceHeader.getInvoiceDate(), true);

				if (processedWINVLines != null)	pdUniqueItemFixedInfo.updateLossInvoiceLine(processedWINVLines, true);
				if (processedWINVLinesR != null)	pdUniqueItem.updateLossInvoiceLine(processedWINVLinesR, invoiceHeader.getInvoiceDate());

				if (processedDecreaseWINV != null) pdUniqueItem.updateLossDecreaseInvoiceLine(processedDecreaseWINV, invoiceHeader.getInvoiceDate());

				if (processedWINVLines != null || processedWINVLinesR != null) pdUniqueItemNonPool.updateChargedForLoss(processedWINVLines, processedWINVLinesR, invoiceHeader.getInvoiceDate(), true);
				if (processedDecreaseWINV != null) pdUniqueItemNonPool.updateChargedForLossDecreaseMaxInv(processedDecreaseWINV, invoiceHeader.getInvoiceDate(), true);

				if (processedWINVLines != null || processedWINVLinesR != null)	pdNonUniqueItem.updateChargedForLoss(processedWINVLines, processedWINVLinesR, invoiceHeader.getInvoiceDate());
				if (processedDecreaseWINV != null) pdNonUniqueItem.updateChargedForLossDecreaseInv(processedDecreaseWINV, invoiceHeader.getInvoiceDate());

				// set processed date for all Finance Charge Lines
				if (financeCharges != null) pdFinanceCharge.setDateProcessed(
						financeCharges, invoiceHeader.getInvoiceDate());

				// set INVOICED for all Create CREDIT Lines
				if (processedWINVCredits != null) pdWearerInventory.updateOpenCredits(
						processedWINVCredits, invoiceHeader.getID());

				// set INVOICED for all SQ Stock Charge Lines
				if (sqStockChargeLines != null) pdSQStockCharge.setLinesToInvoiced(
						invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceBusinessUnit().getID(),
						invoiceHeader.getID(), invoiceHeader.getStartDate(), invoiceHeader.getEndDate());

				// set INVOICED for all cdNotes
				if (cdNotes != null) pdClientDeliveryNote.setNotesToInvoiced(
						cdNotes);

				// set INVOICED for all cdLines
				if (processedCDNLines != null) pdClientDeliveryNoteLine.setLinesToInvoiced(
						processedCDNLines);

				// set INVOICED for Print Residential Label LINES
				if (printResidentialLabelLines != null) pdPrintQueueResidential.setLinesToInvoiced(
						printResidentialLabelLines);

				// set INVOICED for all ClientDeliveryNoteSpecCharge LINES
				if (clientDelNoteSpCharges != null) pdClientDeliveryNoteSpecCharge.setLinesToInvoiced(
						clientDelNoteSpCharges);

				if (allCdnpInvLines != null)
				{
					pdCustomerDownPaymentInvLine.setLinesToInvoiced(allCdnpInvLines, invoiceHeader.getInvoiceType() == 8);
				}
				
				if ((simulationJob && settingStoreTestInvoiceJob) || !simulationJob)
				{
					if (onSiteInventoryForUpdate != null) pdOnSiteInventoryAdjustment.setLinesToInvoiced(
							onSiteInventoryForUpdate, invoiceHeader.getID());
				}

				if (uiLOSSPOOL != null) pdUniqueItemLoss.setLinesInvoiced(uiLOSSPOOL, invoiceHeader.getID(), true);
				if (uiLOSSCREDIT != null) pdUniqueItemLoss.setLinesInvoiced(uiLOSSCREDIT, invoiceHeader.getID(), false);

			}

			// in case of direct invoice, finalize it
			boolean success = true;
			if(direct)
			{
				success = finalizeDirectInvoiceEU(proxyPL, logProcessing, invoiceHeader, false);
				if (!success)
				{
					// undo all
					Transaction.rollback();
					return null;
				}
			}
			
			// In Direct invoice with all services open
			if (directInvoiceAllServices && invoiceHeader != null && invoiceHeader.getInvoiceLines() != null)
			{				
				try 
				{
					if(invoiceFinalization == null)
						invoiceFinalization = Main.getBean(InvoiceFinalization.class);
					
					ArrayList param = new ArrayList();
					ArrayList result;
					param.add(invoiceHeader.getID());
					result = invoiceFinalization.finalizeInvoices(proxyPL, param, -1, 5L,invoiceHeader.getCustomer().getNumber(), invoiceHeader.getCustomer().getNumber(), 
							true, null, null, false, false, 0, 0, true, true, invoiceHeader.getInvoiceBusinessUnit(), false, false, false, true, logFinalization);
					if(result == null)
					{
						Transaction.rollback();
						return null;
					}
				} catch(Exception e)
				{
				}
			}
			
			// commit all
			Transaction.commit();


			InvoiceHeader lastIH = null;
			String lastAmountText = "";
			if (invoiceType == 1 && !direct)
			{
				lastIH = pdInvoiceHeader.getPreviousGeneratedInvoice(
						invoiceHeader.getCustomer().getID(),
						invoiceHeader.getID(),
						invoiceHeader.getSplitUpCode(), true,
						(checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : (-1)),
						invoiceHeader.getCustomerActivitiesInvoiced());
				lastAmountText = res.getString("last_gen_invoice") +" "+
						res.getString("frequency") +
						invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber()+" "+
						(lastIH == null? 0 :lastIH.getPreBilledAmount()) +", ";
			}


			String splitText = "";
			if (invoiceHeader.getSplitUpCode() != null)
			{
				splitText = res.getString("CostCenter") +" "+
						invoiceHeader.getSplitUpCode()+", ";
			}
			
			if (!direct)
			{
				showMessage(proxyPL, logProcessing,
						res.getString("Customer") +" "+
								invoiceHeader.getCustomer().getNumber()+", "+
								splitText+" "+
								res.getString("invoice_amount") +" "+ invoiceHeader.getPreBilledAmount() +", "+
								lastAmountText +
								res.getString("invoice_period") +" "+
								ABSUtil.getDefaultDateFormat().format(invoiceHeader.getStartDate())
						+"/"+ ABSUtil.getDefaultDateFormat().format(invoiceHeader.getEndDate()));
			}else
			{
				showMessage(proxyPL, logProcessing,
						res.getString("Customer") +" "+
						invoiceHeader.getCustomer().getNumber()+": "+ " "+
						splitText+" "+
						res.getString("Invoice1") +" "+
						invoiceHeader.getInvoiceNumber());

			}
			showMessage(proxyPL, logProcessing,"\r\n");
			showMessage(proxyPL, logProcessing,"\r\n");
			
			noOfInvoicesGenerated = noOfInvoicesGenerated + 1;

			if (lastIH != null) lastGeneratedAmount = lastGeneratedAmount
					+ lastIH.getPreBilledAmount();

			generatedAmount = generatedAmount + invoiceHeader.getPreBilledAmount();

			if (simulationJob && !settingStoreTestInvoiceJob)
			{
				// undo all for simulation
				Transaction.rollback();
			}

			return invoiceHeader;
		}else
		{
			Transaction.rollback();
			showMessage(proxyPL, logProcessing,
					res.getString("Customer") +" "+
							invoiceHeader.getCustomer()
							.getNumber()+", "+res.getString("no_invoice_created")
							+", "+ res.getString("nothing_found_to"));
			// nothing to invoice
			return null;
		}


	}

	//RENT ====================================================================
	/**
	 * Signify that the invoice is finalized and fill in other field maybe
	 */
	private boolean finalizeDirectInvoiceEU(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader, boolean calledFromBatchDialog)
		throws ServerArchipelException
	{
		if (!checkPricesAndTurnoverGroups(proxyPL, logProcessing, invoiceHeader, calledFromBatchDialog))
		{
			return false;
		}
			if (!bFinalizeZeroAmount || invoiceHeader.getPreBilledAmount() != 0)
			{
				pdInvoiceHeader.updateInvoiceNumber(invoiceHeader, calledFromBatchDialog ? "SEQ_CLIENTINVOICE_" : "SEQ_INVOICE_");
			}

		try
		{
			if(this.acceptGiroFormat != 0)
			{
				if (invoiceHeader.getPayThisAmount() > 0)
				{
					invoiceFinalization.fillAcceptGiroFields(invoiceHeader, this.acceptGiroFormat, logProcessing, this.plantCurrency);
				}
			}
		}
		catch (IOException e) {}

		Customer cust = (Customer)pdInvoiceHeader.getCustomerInfoForPrint(invoiceHeader);
		String sysSettingWeighingUnit = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(),"WEIGHTUNIT");

		//check if invoice should be sends by mail or by fax
		boolean sendInvoiceByEmail = cust.getCustomerBillingInfo().isSendInvoiceByEmail();
		boolean sendInvoiceByFax = cust.getCustomerBillingInfo().isSendInvoiceByFax();
		String pdfInvoiceFileName = null;

		try
		{
			if (sendInvoiceByEmail || sendInvoiceByFax)
			{
				String pdfExportPath = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "PDFEXPORTPATH");
				SendReportsFromServer sendReportsFromServer = Main.getBean(SendReportsFromServer.class);
				sendReportsFromServer.initialize(pdfExportPath,0);

		        long reportRunID = sendReportsFromServer.createReportParamForPeriodicalInvoice(invoiceHeader.getID(), 0);

		        pdfInvoiceFileName = sendReportsFromServer.exportDirectInvoiceEU(session.getCurrentBusinessUnit().getPlant(), invoiceHeader, reportRunID, session.getCurrentLanguage().getCode(), true, "directInvoiceEUR");

			    //Appendixes are exported for mailing/fax as well
			    ArrayList appendixes = pdInvoiceHeader.getAppendixesToPrintForInvoice(invoiceHeader.getID(), 0, false, false, true);

		        if(appendixes != null && appendixes.size() > 0 )
		        {
		        	Iterator it = appendixes.iterator();
		        	while(it.hasNext())
		        	{
		        		InvoiceAppendix ia = (InvoiceAppendix)it.next();
		        		//Export appendix to pdf
		     		   	sendReportsFromServer.exportInvoiceAppendix(session.getCurrentBusinessUnit().getPlant(), invoiceHeader, ia, session.getCurrentLanguage(), false, invoiceHeader.getDebtor().getNumber(), sysSettingWeighingUnit, "DeliveryNoteAppendix");

		        	}

		        }
			}
			boolean hasInvoiceScript;
			try
			{
				 hasInvoiceScript = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "INVOICESCRIPT");
			}
			catch (Exception ex)
			{
				hasInvoiceScript = false;
			}
			if (hasInvoiceScript)
	        {
				try
		        {
					// run invoice database script
					boolean runOK =  Main.getBean(RunInvoiceDatabaseScripts.class).runInvoiceScript(proxyPL, invoiceHeader, session.getCurrentLanguage().getCode(), null, null, null);
					if (runOK)
					{
						showMessage(proxyPL, logProcessing, res.getString("msgScriptSuccess"));
					}
					else
					{
						showErrorMessage(proxyPL, logProcessing, res.getString("msgScriptExecutionFailed"));
					}
		        }
				catch (Exception ex)
				{
					ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgScriptExecutionFailed"));
				}
	        }
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgErrorExportInvoice") + " " + invoiceHeader.getInvoiceNumber());
		}

		if (pdfInvoiceFileName != null)
		{
			if (sendInvoiceByEmail)
			{
				pdCustomer.updateColumn("INVOICEHEADER", "EMAILSTATUS", invoiceHeader.getID(), Integer.valueOf(1), Types.INTEGER);
			}
			if (sendInvoiceByFax)
			{
				pdCustomer.updateColumn("INVOICEHEADER", "FAXSTATUS", invoiceHeader.getID(), Integer.valueOf(1), Types.INTEGER);
			}

		}
		if (!useTurnoverGroup)
		{
			return true;
		}

		ARTransaction arTransaction = new ARTransaction();
		arTransaction.setBusinessUnit(session.getCurrentBusinessUnit());
		arTransaction.setBillToCustomerLinK(new CustomerLink(invoiceHeader.getDebtor().getID()));
		arTransaction.setDelToCustomerLink(new CustomerLink(invoiceHeader.getCustomer().getID()));
		arTransaction.setArtransactionDate(computeArTransactionDate(invoiceHeader));
		arTransaction.setDebitCredit("D");
		arTransaction.setARTransactionType(invARTransactionType);
		arTransaction.setCurrency(invoiceHeader.getCurrency());

		double arAmount = invoiceHeader.getPreBilledAmount();
		if (creditSqueezeToAR)
		{
			arAmount += invoiceHeader.getCreditLimitAmount();
		}
		arTransaction.setAmount(ABSUtil.round(arAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

		arTransaction.setRoute(null);
		if (invoiceHeader.getRealCollectionType() == 1)
		{
			arTransaction.setPaymenttype(0);
		}
		else
		{
			arTransaction.setPaymenttype(1);
		}
		arTransaction.setRemitIdentification(null);
		arTransaction.setInvoiceNumber(invoiceHeader.getInvoiceNumber());
		arTransaction.setTotalAppliedAmount(0);
		arTransaction.setIsOpen_YN(true);
		arTransaction.setRemark(null);
		arTransaction.setRemitBatch(null);
		arTransaction.setInvoiceHeader(invoiceHeader);
		arTransaction.setExportStatus(0);
		arTransaction.setParentARTransaction(null);

		BusinessUnit processBU = pdInvoiceHeader.getProcessBUForARTransaction(invoiceHeader.getID(), true, invoiceHeader.getCustomer().getDefaultBU().getID());
		if (processBU == null)
		{
			processBU = invoiceHeader.getCustomer().getDefaultBU();
		}
		arTransaction.setProcessBusinessUnitID(processBU);

		if (invoiceHeader.getInvoiceLines() != null && invoiceHeader.getInvoiceLines().size() != 0)
		{
			HashMap htable = createHashMapTurnoverGroups(invoiceHeader);
			arTransaction.setAllARTransactionDetails(new ArrayList());
			for (Iterator it = htable.keySet().iterator(); it.hasNext();)
			{
				String key = (String)it.next();
				double amount = ((Double)htable.get(key)).doubleValue();
				ARTransactionDetail arTransactionDetail = new ARTransactionDetail();
				arTransactionDetail.setArtransaction(arTransaction);
				arTransactionDetail.setTurnoverGroup(new TurnoverGroup(Long.parseLong(key.substring(0, key.indexOf("||")))));

				arTransactionDetail.setBusinessUnit( new BusinessUnit(Long.parseLong(key.substring(key.indexOf("||") + 2))));

				arTransactionDetail.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
				if (hasInvoiceCurrency)
				{
					arTransactionDetail.setAmountInPlantCurrency(arTransactionDetail.getAmount() * plantCurrency.getExchangeRate());
				}
				else
				{
					arTransactionDetail.setAmountInPlantCurrency(ABSUtil.round(amount * invoiceHeader.getCurrency().getExchangeRate(), invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

				}
				arTransactionDetail.setDbFlag('I');

				arTransaction.getAllARTransactionDetails().add(arTransactionDetail);
			}
		}

		if (hasInvoiceCurrency)
		{
			java.sql.Date exchangeRateDate = exchangeRateDateDetermination == 0 ?
					invoiceHeader.getInvoiceDate() :
						ABSUtil.getDatePlusDays(invoiceHeader.getInvoiceDate(), -1);
			Currency plantCountryCurrency = pdCurrency.getPlantCurrencyByBU(session.getCurrentBusinessUnit().getID());
			double exchangeRate = 1.0;
			if (exchangeRateDetermination == 0 || plantCountryCurrency.getID() == arTransaction.getCurrency().getID())
			{
				exchangeRate = plantCountryCurrency.getExchangeRate();
			}
			else
			{
				ArrayList exchangeRateValues = pdCurrencyExchangeRate.getExchangeRateForCurrenciesAndDate(
						arTransaction.getCurrency().getID(), plantCountryCurrency.getID(), exchangeRateDate);
				if (!exchangeRateValues.isEmpty())
				{
					exchangeRate = ((Double)exchangeRateValues.get(0)).doubleValue();
					exchangeRateDate = (Date)exchangeRateValues.get(1);
				}
			}
			arTransaction.setExchangeRate(exchangeRate);
			arTransaction.setExchangeRateDate(exchangeRateDate);
			arTransaction.setPlantCountryCurrency(plantCountryCurrency);
		}
		pdARTransaction.create(arTransaction);
		logger.debug("Created ARTransaction " + arTransaction.getID() + " for invoice " + invoiceHeader.getID());
		return true;
	}

	/**
	 *  Adds to the HashMap, keyed by "turnoverGroupID||businessUnitID",
	 *  the accumulated values of the invoice
	 */
	protected void updateHashMapTurnoverGroups(HashMap htable, InvoiceHeader invoiceHeader)
	{
		for (Iterator it = invoiceHeader.getInvoiceLines().iterator(); it.hasNext();)
		{
			InvoiceLine invoiceLine = (InvoiceLine)it.next();
			if ((invoiceLine.getInvoiceLineType().getID() == 15L
				&& invoiceLine.getTurnoverGroup() == null
				&& invoiceLine.getAmount() == 0 )
				|| !invoiceLine.isExtend())
			{
				continue;
			}
			updateTGAmounts(htable, invoiceLine.getAmountPerCustomerTurnoverGroupAndBU() , invoiceLine.getAllInvoiceLineActivities(),  invoiceLine.getTurnoverGroup().getID());
		}
		if (creditSqueezeToAR && invoiceHeader.getCreditLimitAmount() != 0)
		{
			Double amount = (Double)htable.get(tgCreditSqueeze.getID() + "||" + session.getCurrentBusinessUnit().getID());
			if (amount == null)
			{
				amount = invoiceHeader.getCreditLimitAmount();
			}
			else
			{
				amount = amount + invoiceHeader.getCreditLimitAmount();
			}
			htable.put(tgCreditSqueeze.getID()+ "||" + session.getCurrentBusinessUnit().getID(), amount);
		}

		if (roundTotalAmntInvoice > 0 && invoiceHeader.getRoundingAmount() != 0)
		{
			Double amount = (Double)htable.get(tgRoundInvoiceAmnt);
			if (amount == null)
			{
				amount = invoiceHeader.getRoundingAmount();
			}
			else
			{
				amount = amount + invoiceHeader.getRoundingAmount();
			}
			htable.put(tgRoundInvoiceAmnt.getID()+ "||" + session.getCurrentBusinessUnit().getID(), amount);
		}
	}

	/**
	 *  Creates a HashMap containing in key "turnoverGroupID||businessUnitID" and
	 *  in the value the accumulated values
	 */
	protected HashMap createHashMapTurnoverGroups(InvoiceHeader invoiceHeader)
	{
		HashMap htable = new HashMap();
		if (invoiceHeader.getInvoiceLines() == null)
		{
			return htable;
		}
		for (Iterator it = invoiceHeader.getInvoiceLines().iterator(); it.hasNext();)
		{
			InvoiceLine invoiceLine = (InvoiceLine)it.next();
			if ((invoiceLine.getInvoiceLineType().getID() == 15L
				&& invoiceLine.getTurnoverGroup() == null
				&& invoiceLine.getAmount() == 0 )
				|| !invoiceLine.isExtend())
			{
				continue;
			}

			updateTGAmounts(htable, invoiceLine.getAmountPerCustomerTurnoverGroupAndBU() , invoiceLine.getAllInvoiceLineActivities(),  invoiceLine.getTurnoverGroup().getID());
		}
		if (tgCreditSqueeze != null)
		{
			if (creditSqueezeToAR && invoiceHeader.getCreditLimitAmount() != 0)
			{
				Double amount = (Double)htable.get(tgCreditSqueeze.getID() + "||" + session.getCurrentBusinessUnit().getID());
				if (amount == null)
				{
					amount = invoiceHeader.getCreditLimitAmount();
				}
				else
				{
					amount = amount + invoiceHeader.getCreditLimitAmount();
				}
				htable.put(tgCreditSqueeze.getID() + "||" + session.getCurrentBusinessUnit().getID(), amount);
			}
		}
		if (tgRoundInvoiceAmnt != null)
		{
			if (roundTotalAmntInvoice > 0 && invoiceHeader.getRoundingAmount() != 0)
			{
				Double amount = (Double)htable.get(tgRoundInvoiceAmnt);
				if (amount == null)
				{
					amount = invoiceHeader.getRoundingAmount();
				}
				else
				{
					amount = amount + invoiceHeader.getRoundingAmount();
				}
				htable.put(tgRoundInvoiceAmnt.getID() + "||" + session.getCurrentBusinessUnit().getID(), amount);
			}
		}
		return htable;
	}

	private boolean checkPricesAndTurnoverGroups(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader, boolean calledFromBatchDialog)
		throws ServerArchipelException
	{
		boolean found = false;

		boolean hasModuleHTSStockTransactions = false;

		try
		{
			hasModuleHTSStockTransactions = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "HTSSTOCKTRANSACTIONS");
		}
		catch (Exception ex)
		{
			hasModuleHTSStockTransactions = false;
		}
		for (Iterator it = invoiceHeader.getInvoiceLines().iterator(); it.hasNext();)
		{
			InvoiceLine invLine = (InvoiceLine)it.next();
			if (invLine.getPrice() == -999)
			{
				if (invLine.getInvoiceLineType().getID() == 2L || invLine.getInvoiceLineType().getID() == 5L
					|| invLine.getInvoiceLineType().getID() == 1L)
				{
					showErrorMessage(proxyPL, logProcessing, res.getString("Customer1") + " " + invoiceHeader.getCustomer().getNumber() + ":"
							+ " " + res.getString("Product") + " " + invLine.getCode() + " " + res.getString("has_no_price"));
				}
				else if (invLine.getInvoiceLineType().getID() == 4L || invLine.getInvoiceLineType().getID() == 3L)
				{
					showErrorMessage(proxyPL, logProcessing, res.getString("Customer1") + " " + invoiceHeader.getCustomer().getNumber() + ":" + " "
							+ res.getString("Weighing_category") + " " + invLine.getCode() + " " + res.getString("has_no_price"));
				}
				if (calledFromBatchDialog
						&& (invLine.getInvoiceLineType().getID() == 26L || invLine.getInvoiceLineType().getID() == 27L))
				{
					showErrorMessage(proxyPL, logProcessing,
							res.getString("Customer1") + " " + invoiceHeader.getCustomer().getNumber() + ":" + " " + res.getString("Product") + " " + invLine.getCode() + " "
									+ res.getString("Finishing_Method") + " " + ((InvoiceLineProduct)invLine).getFinishingMethod().getCode() + " "
									+ res.getString("has_no_price"));
				}
				return false;
			}

			if (deleteZeroLines && !hasModuleHTSStockTransactions)
			{
				if (invLine.getAdjustmentReason() != null && invLine.getAdjustmentAmount() == 0)
				{
					pdInvoiceLine.remove(invLine.getID());
					it.remove();
				}
				else if (invLine.getAmount() == 0)
				{
					pdInvoiceLine.remove(invLine.getID());
					it.remove();
				}
			}
			if (!found && !hasModuleHTSStockTransactions)
			{
				if (invLine.getAdjustmentReason() != null)
				{
					found = invLine.getAdjustmentAmount() != 0;
				}
				else
				{
					found = invLine.getAmount() != 0;
				}
			}
			if (!found && bFinalizeZeroAmount && !hasModuleHTSStockTransactions)
			{
				found = true;
			}
		}
		if (!found && !hasModuleHTSStockTransactions)
		{
			showErrorMessage(proxyPL, logProcessing, res.getString("Customer1") + " " + invoiceHeader.getCustomer().getNumber() + ":" + " "
					+ res.getString("Invoice_has_no"));
			return false;
		}

		if (useTurnoverGroup)
		{
			ArrayList taxAuthoritiesUS = null;
			if ("US".equals(taxDefinition))
			{
				pdInvoiceHeader.loadUSInfo(invoiceHeader);
				taxAuthoritiesUS = pdInvoiceHeader.getTaxAuthorities(invoiceHeader);
			}
			try
			{
				for (Iterator it = invoiceHeader.getInvoiceLines().iterator(); it.hasNext();)
				{
					InvoiceLine invLine = (InvoiceLine)it.next();
					pdInvoiceLine.updateTurnoverGroupForInvoiceLine(invLine, pdTaxGroup.loadTaxGroupsForCountry(invoiceHeader.getCustomer().getCountry().getID()),
							"US".equals(taxDefinition),	turnoverGroups, invoiceHeader.getCustomer(), invoiceHeader.getCurrency(),true,true,true, taxAuthoritiesUS);
				}
			}
			catch (ServerArchipelException sae)
			{
				showErrorMessage(proxyPL, logProcessing, res.getString("Customer1") + " " + invoiceHeader.getCustomer().getNumber() + ":" + " " + sae.getMessage());
				return false;
			}
		}
		pdBusinessUnit.loadInfo(invoiceHeader.getInvoiceBusinessUnit());
		return true;
	}
	//RENT ====================================================================

	protected void updateTGAmounts(HashMap tgTotalAmounts, HashMap tgLineAmounts, ArrayList invoiceLineActivities, long turnoverGroupID)
	{
		if (tgLineAmounts == null)
		{
			return;
		}
		Iterator it = tgLineAmounts.keySet().iterator();
		long buID = session.getCurrentBusinessUnit().getID();	//invoiceLine currentBusinessUnit
		if(invoiceLineActivities != null && invoiceLineActivities.size()>0)
		{
			Iterator itILA = invoiceLineActivities.iterator();
	        while(itILA.hasNext())
	        {
	        	InvoiceLineActivity ilA = (InvoiceLineActivity)itILA.next();
	        	buID = ilA.getProcessingBusinessUnit().getID();
	        	if(buID == -1 || buID == 0) //in some cases the activity has no business unit
	        	{
	        		ExceptionHandlerServer.addToLogOnly("ILA with no bu attached !!!!"+ ilA.getInvoiceLine()+",linetype:"+ ilA.getInvoiceLine().getInvoiceLineType());
	        		if(ilA.getInvoiceLine() instanceof InvoiceLineProduct){
	        			ExceptionHandlerServer.addToLogOnly("ILA with no bu attached is a product invoiceline!!!! ProductCode "+((InvoiceLineProduct)ilA.getInvoiceLine()).getProduct().getCode()+", SizeCode "+((InvoiceLineProduct)ilA.getInvoiceLine()).getSizeDefinition().getCode()+" ,FinishingMethod "+((InvoiceLineProduct)ilA.getInvoiceLine()).getFinishingMethod().getCode());
	        		}else{
	        			ExceptionHandlerServer.addToLogOnly("ILA with no bu attached is not a product invoiceline!!!! InvoicelineNumber "+ilA.getInvoiceLine().getLineNumber());
	        		}
	        		buID= session.getCurrentBusinessUnit().getID();
	        	}
	        	if(tgTotalAmounts.get(turnoverGroupID+ "||"+buID) != null){
	        		tgTotalAmounts.put(turnoverGroupID+ "||"+buID, ilA.getAmount()+ (Double)tgTotalAmounts.get(turnoverGroupID+ "||"+buID));
	        	} else {
	        		tgTotalAmounts.put(turnoverGroupID+ "||"+buID, ilA.getAmount());
	        	}

	        }

		}
		else{
			while (it.hasNext())
			{
				String key = (String)it.next();
				Double amount = (Double)tgLineAmounts.get(key);
				Double totalAmount = (Double)(tgTotalAmounts.get(key));
				if (totalAmount == null)
				{
					totalAmount = amount;
				}
				else
				{
					totalAmount = totalAmount + amount;
				}
				tgTotalAmounts.put(key, totalAmount);
			}
		}
	}

	private void createRENTInvoiceLines(ProxyCallbackProgressListener proxyPL,
									    ScheduledProcessLogFile logProcessing,
									    InvoiceHeader invoiceHeader,
									    ArrayList plpcLines,
									    ArrayList customerActivities,
									    ArrayList helperDates,						// last days of the weeks
									    ArrayList sqItemLines,
									    ArrayList sqSetLines,
									    ArrayList sqWearerLines,
									    ArrayList sqMatInCirculationLines,
									    ArrayList sqMaxItemLines,
									    ArrayList deliveryNotes,
									    ArrayList visitDates,
									    HashSet   deliveryDates,
									    CostCenter defaultCostCenter,		 // used when no cost center is found for the PLPC
									    List<WearerInventory>   wInvLines,
									    List<WearerInventory>   processedWInvLines,
									    ArrayList lossPriceLists,
									    int startYearCorrections,
									    int startWeekCorrections,
									    int endYearCorrections,
									    int endWeekCorrections,
									    java.sql.Date startDateCorrections,
									    java.sql.Date endDateCorrections,
									    ArrayList processedWINVLinesR,
									    ArrayList correctionInvoiceLines,
									    ArrayList alreadyBilledQtyPerWeek,
									    ArrayList sqItemLinesForAdvance,
									    ArrayList sqMatInCirculationLinesForAdvance,
									    ArrayList processedDecreaseWinv
									   ) throws ServerArchipelException
	{
		plpcInvoicedCPFM.clear();
		
		boolean isInvoicePerActivity = invoiceHeader.getCustomer().isSplitInvoicesPerActivity();
		
		if ( ((helperDates == null || helperDates.size() == 0) &&  !hasInvoiceSubscriptions && !isInvoicePerActivity) && !forCompanyLLG && !forCompanySGS)
		{
			return;	
		}
		
		
		boolean customerHasNonBusinessDay = false;
		double  rentStopFactor = 1;
		ArrayList nonBusinessDaysInfo = null;
		ArrayList nonBusinessDaysInArrear = null;
		
		/*
		 * check if the customer has NonBusinessDay and if not multiple
		 */ 	
		if (hasBM2Excess)
		{
			nonBusinessDaysInArrear = pdNonBusinessDay.getAllClosedDaysForCustomer(invoiceHeader.getCustomer().getID(), invoiceHeader.getStartDate(), invoiceHeader.getEndDate(), 4);
			if (invoiceHeader.getNextPeriodStartDate() == null && nonBusinessDaysInArrear.size() > 0)
			{
				showMessage(proxyPL, logProcessing, "Customer has NonBusinessDay from : " + nonBusinessDaysInArrear.get(0) + " to " + nonBusinessDaysInArrear.get(nonBusinessDaysInArrear.size() - 1) + " including Rent Stop.");
				if (nonBusinessDaysInArrear.contains(ABSUtil.getDateClear(invoiceHeader.getEndDate())))
					customerHasNonBusinessDay = true;
			}
			else
			{
				nonBusinessDaysInfo = pdNonBusinessDay.getClosedDayForCustomerToInvoice(invoiceHeader.getCustomer().getID(), invoiceHeader.getNextPeriodStartDate(), invoiceHeader.getNextPeriodEndDate(), 4);
				if (nonBusinessDaysInfo.size() > 0)
				{
					// holds the first date, the last date and the number of closed days
					int closedDaysNumber = ((Integer)nonBusinessDaysInfo.get(2)).intValue();
					if (closedDaysNumber == 0) closedDaysNumber++;
					if (ABSUtil.getNoOfDaysOfMonth(invoiceHeader.getNextPeriodEndDate()) != closedDaysNumber && closedDaysNumber < 30)		
						rentStopFactor = (double)(Math.min(30 - closedDaysNumber, 30)) / 30.0;
					else
						rentStopFactor = 0.0;		// closed for the whole month => do not invoice any rent
						
					showDebugMessage(proxyPL, logProcessing, 3, "rentStopFactor = " + rentStopFactor);
					if (rentStopFactor < 1.0)
					{
						showDebugMessage(proxyPL, logProcessing, 3, "rentStopStartDate = " + nonBusinessDaysInfo.get(0) + " and rentStopEndDate = " + nonBusinessDaysInfo.get(1));
					}
					invoiceHeader.setRentStopStartDate((java.sql.Date)nonBusinessDaysInfo.get(0));
					invoiceHeader.setRentStopEndDate((java.sql.Date)nonBusinessDaysInfo.get(1));
				}
			}
		}
		
		
		boolean rentInAdvanceSubscriptions = false;	
		if ( (helperDates == null || helperDates.size() == 0 ) &&  hasInvoiceSubscriptions )
		{
			if ( hasBDE && previousIH != null && previousIH.getNextPeriodStartDate() != null && invoiceHeader.getNextPeriodStartDate() == null && ABSUtil.getABSDayOfWeek(invoiceHeader.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5) && ABSUtil.compareSQLDates(invoiceHeader.getStartDate(), invoiceHeader.getEndDate()) == 0)	
			{
				helperDates.add(ABSUtil.getDateLastDayOfWeek(invoiceHeader.getEndDate()));
			}
			else
			if (invoiceHeader.getNextPeriodStartDate() == null)
			{
				return;	
			}
			
		
			if (plpcLines == null || plpcLines.size() == 0)
			{
				return;	// nothing to invoice
			}
			
			Iterator itBDE = plpcLines.iterator();
			ProductListPerCustomer plpcBDE = null; 
			while (itBDE.hasNext() && !rentInAdvanceSubscriptions)
			{
				plpcBDE = (ProductListPerCustomer)itBDE.next();
				if (plpcBDE.getProduct().getTypeOfMerchandise() == 1 && 
				    plpcBDE.getBillingMethod() == 1 &&
				    !plpcBDE.isChangesPerWeek()
				   )
				   rentInAdvanceSubscriptions = true;
			}
		}
			
		
		if ( ((helperDates == null || helperDates.size() == 0) &&  !rentInAdvanceSubscriptions  && !isInvoicePerActivity && bm3RentBasedOnRQA != 1) && !forCompanyLLG && !forCompanySGS)
		{
			return;	
		}
		else
		{			
			Date toDate = null;
			if (!rentInAdvanceSubscriptions && helperDates.size() > 0) toDate = (Date)helperDates.get(helperDates.size() - 1);			// the last day of the week
			
			if ( !rentInAdvanceSubscriptions && 
				 (invoiceHeader.getInvoiceFrequency().getID() != 0 || directInvoiceAllServices) &&
				 (invoiceHeader.getCustomer().getGarmentRentSpecification() == 6 || invoiceHeader.getCustomer().getGarmentRentSpecification() == 7)
			   )
			{
				createRENTInvoiceLinesFromSQWearer(proxyPL, 
											   	   logProcessing,
											   	   invoiceHeader, 
											   	   sqWearerLines);
			}
			if  (plpcLines != null && plpcLines.size() !=0)
			{
				 
				ArrayList priceLists  = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(), 
						     				 						 	 2, (invoiceHeader.getNextPeriodEndDate() != null ? invoiceHeader.getNextPeriodEndDate() : invoiceHeader.getEndDate()),
											     				 		 true);
				ArrayList discountLists = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(), 
		     				 						 	 				   2, invoiceHeader.getEndDate(),
											     				 		   false);
				ArrayList replacementPriceLists = null;
				
				if (invoiceHeader.getInvoiceFrequency().getID() != 0 || directInvoiceAllServices)
				{				         
					replacementPriceLists  = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(), 
																				     3, invoiceHeader.getEndDate(),
													     				 		 true);
				}										

				
				ArrayList weekEndsForPriceDetermination = new ArrayList();				// contains all dates for which we have to determine prices
				java.sql.Date firstWeekend = null;
				if (!rentInAdvanceSubscriptions)
					if (toDate != null) firstWeekend = (java.sql.Date)helperDates.get(0);
				if (deliveryNotes != null && deliveryNotes.size() > 0)		
				{
					// add the week ends of the deliveries that lie before the first week of the period
					Iterator itD = deliveryNotes.iterator();
					while (itD.hasNext())
					{
						PackingNote pn = (PackingNote)itD.next();
						Date endWeekOfPackingNoteDate = ABSUtil.getDateLastDayOfWeek(pn.getDeliveryDate());
						if (forCompanyLLG)
							endWeekOfPackingNoteDate = ABSUtil.getDatePlusDays(endWeekOfPackingNoteDate, -1);
						if (ABSUtil.compareSQLDates(endWeekOfPackingNoteDate, firstWeekend) < 0)
								weekEndsForPriceDetermination.add(endWeekOfPackingNoteDate);
					}
				}
				
				weekEndsForPriceDetermination.addAll(helperDates);	
	
				if ((invoiceHeader.getInvoiceFrequency().getID() != 0 || directInvoiceAllServices) && !rentInAdvanceSubscriptions && toDate != null)
					weekEndsForPriceDetermination.add(ABSUtil.getDatePlusDays(toDate, 7));				// a price may start next week
				if ((invoiceHeader.getInvoiceFrequency().getID() != 0 || directInvoiceAllServices) && rentInAdvanceSubscriptions && invoiceHeader.getNextPeriodStartDate() != null)
					weekEndsForPriceDetermination.add(ABSUtil.getPrevEndOfWeekBeforeDate(invoiceHeader.getNextPeriodStartDate()));
				
				if (hasInvoiceSubscriptions && invoiceHeader.getNextPeriodEndDate() != null)
				{
					Iterator itplpc = plpcLines.iterator();
					Date dateActive = null;
					while (itplpc.hasNext())
					{
						dateActive = ((ProductListPerCustomer)itplpc.next()).getDateActive(); 
						if (ABSUtil.compareSQLDates(dateActive, invoiceHeader.getEndDate()) > 0)
						{
							weekEndsForPriceDetermination.add(ABSUtil.getDateLastDayOfWeek(dateActive));
						}
					}
				}	
	
				if (useSQItemFromPreviousWeek)
				{
					weekEndsForPriceDetermination.add(ABSUtil.getPrevEndOfWeekBeforeDate(invoiceHeader.getStartDate()));				
				}
				
				Collections.sort(weekEndsForPriceDetermination);
				int noW = weekEndsForPriceDetermination.size();					// initial size of the hashtables per date

				Hashtable allActiveRENTPriceListsPerDate = new Hashtable(noW);
				Hashtable allActiveREPLACEPriceListsPerDate = new Hashtable(noW);
				
				// price lists are determined per week end only when the price determination is not per week/month
				if (
					    ( 
						  invoicePriceDeterminationMethod != 0  && 
						  invoiceHeader.getInvoiceFrequency().getID() != 115  && 
						  !isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) &&
						  invoiceHeader.getInvoiceFrequency().getID() != 0
						) ||
					    (
					      directInvoiceAllServices
					    ) 
					)
				{
					if (weekEndsForPriceDetermination != null && weekEndsForPriceDetermination.size() > 0)
					{
						Iterator itHelperDates = weekEndsForPriceDetermination.iterator();
						while (itHelperDates.hasNext())
						{
							Date lastDayOfWeek = (Date)itHelperDates.next();
	    				
	    					ArrayList activePriceLists = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(), 
	    							 				  							 		     2, lastDayOfWeek,
	    								 				 							 		 true);
							if (activePriceLists != null)
								allActiveRENTPriceListsPerDate.put(lastDayOfWeek, activePriceLists);
	    					if (deliveryNotes != null && deliveryNotes.size() > 0)
	    					{

	    						ArrayList activeRPriceLists = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(), 
	    			 				  							 		     								 3, lastDayOfWeek,
	    			 				 							 		     						 true);
	    						if (activeRPriceLists != null)
	    							allActiveREPLACEPriceListsPerDate.put(lastDayOfWeek, activeRPriceLists);
	    					}
						}
						
						if (hasBDE && invoiceHeader.getNextPeriodStartDate() == null && !allActiveRENTPriceListsPerDate.containsKey(invoiceHeader.getEndDate()))
							allActiveRENTPriceListsPerDate.put(invoiceHeader.getEndDate(), priceLists);
						if (useSQItemFromPreviousWeek && !allActiveRENTPriceListsPerDate.containsKey(ABSUtil.getDatePlusWeeks(invoiceHeader.getStartDate(), -1)))
							allActiveRENTPriceListsPerDate.put(ABSUtil.getDatePlusWeeks(invoiceHeader.getStartDate(), -1), priceLists);
					}
					if (doNotProcessInArrearPeriod)
						allActiveRENTPriceListsPerDate.put(ABSUtil.getDateLastDayOfWeek(invoiceHeader.getEndDate()), priceLists);
	    				
				}
				else
				{
					if (weekEndsForPriceDetermination != null && weekEndsForPriceDetermination.size() > 0)
					{
						Iterator itHelperDates = weekEndsForPriceDetermination.iterator();						
						while (itHelperDates.hasNext())
						{
							Date lastDayOfWeek = (Date)itHelperDates.next();
	    				
							allActiveRENTPriceListsPerDate.put(lastDayOfWeek, priceLists);
		   					if (invoiceHeader.getInvoiceFrequency().getID() == 0 && !directInvoiceAllServices) continue;
		   					allActiveREPLACEPriceListsPerDate.put(lastDayOfWeek, replacementPriceLists);
						}
						if (hasBDE && invoiceHeader.getNextPeriodStartDate() == null && !allActiveRENTPriceListsPerDate.containsKey(invoiceHeader.getEndDate()))
							allActiveRENTPriceListsPerDate.put(invoiceHeader.getEndDate(), priceLists);
						if (useSQItemFromPreviousWeek && !allActiveRENTPriceListsPerDate.containsKey(ABSUtil.getDatePlusWeeks(invoiceHeader.getStartDate(), -1)))
							allActiveRENTPriceListsPerDate.put(ABSUtil.getDatePlusWeeks(invoiceHeader.getStartDate(), -1), priceLists);
						if (doNotProcessInArrearPeriod)
							allActiveRENTPriceListsPerDate.put(ABSUtil.getDateLastDayOfWeek(invoiceHeader.getEndDate()), priceLists);
					}
				}
				
				
	 																				
				Hashtable allActiveRENTPricesPerDate = new Hashtable();
				Hashtable allActiveREPLACEMENTPricesPerDate = new Hashtable();
		
	    		
				Iterator it = null;
				ProductListPerCustomer plpc = null;
				ArrayList allProcessingBU = null;
				// contains invoiceCorrectionTypes with Code as the key and the ID as value
				HashMap allInvoiceCorrectionTypesCodePerID = pdInvoiceCorrectionType.allInvoiceCorrectionTypesCodePerID();
				
				Date standardStartDate = null;
	            if (hasInvoicePerActivity)
				{ 
					 standardStartDate = invoiceHeader.getInvoiceFrequency().getNextDateForFrequency(invoiceHeader.getEndDate(), -1);
				}	
				HashMap deliveryVariations = null;
				if (hasRELATEDLOANBILLING && invoiceHeader.getInvoiceType() == 1)
				{
					ArrayList packingNoteLines = new ArrayList();
					Iterator itPLPC = plpcLines.iterator(); 
					while (itPLPC.hasNext())
					{
						plpc = (ProductListPerCustomer)itPLPC.next();
						if (plpc.getProduct().getTypeOfMerchandise() == 1 &&
							(	plpc.getBillingMethod() == 2 ||
								plpc.getBillingMethod() == 4
							)
						)
						{
							plpc.setCurrentPrice(104, pdPrices.findPrice(104, plpc, invoiceHeader.getEndDate()));
							it = deliveryNotes.iterator();
							while (it.hasNext())
							{
								PackingNote packingNote = (PackingNote)it.next();
								if (!plpc.isActive(packingNote.getDeliveryDate())) continue;	// skip Packing notes outside the ACTIVE boundaries
								if (packingNote.getAllPackingNoteLines() == null) continue;
								Iterator itLines = packingNote.getAllPackingNoteLines().iterator();
								while (itLines.hasNext())
								{
									PackingNoteLine pnLine = (PackingNoteLine)itLines.next();
									if (plpc.getProduct().getID() == pnLine.getProduct().getID() && plpc.getSizeDefinition().getID() == pnLine.getSizeDefinition().getID() && plpc.getFinishingMethod().getID() == pnLine.getFinishingMethod().getID())
									{
										packingNoteLines.add(Long.valueOf(pnLine.getID()));
									}
								}
							}
						}
					}
					if (packingNoteLines.size() > 0) 
					{
						deliveryVariations = pdDeliveryVariation.getAllForPackingNoteLine(packingNoteLines);
					}
				}
				
				it = plpcLines.iterator();
				while (it.hasNext())
				{
					plpc = (ProductListPerCustomer)it.next();
					if ( (rentInAdvanceSubscriptions  && 
						 	(plpc.getProduct().getTypeOfMerchandise()!= 1 ||
							  plpc.getBillingMethod() != 1 || 
							  plpc.isChangesPerWeek()) &&
					 	 	 (
						 	 	!hasInvoicePerActivity || plpc.getProduct().getTypeOfMerchandise() != 1 ||
						 	 	plpc.getBillingMethod() != 3 || 
						 	 	!plpc.isInvoiceFreqRelatedRentPrice()
					 	 	 )
							) || 	
						  (invoiceHeader.getInvoiceFrequency().getID() == 0 && !directInvoiceAllServices ? !plpc.shouldInvoiceDirectEU(1) : !plpc.shouldInvoice(1, -1, hasUnderUse, ssCogEnabled, hasRELATEDLOANBILLING, false, false))
						)
						continue;
					
					
	    			if (hasBDE && invoiceHeader.getCustomer().isDirectInvDeliveries() && customerActivities == null)
	    			{
	    				plpc.setRentBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
	    			}
	    			else
	    			{
						allProcessingBU = (ArrayList)allProcessingBUPerActivity.get(plpc.getProduct().getProductGroup().getActivity());
	
						if (plpc.getRentBusinessUnit() == null && allProcessingBU != null)
						{
							if (allProcessingBU.size() > 1)	//  more than one BU for processing garments
							{
								plpc.setRentBusinessUnit(defaultBUisProcessBU ? invoiceHeader.getCustomer().getDefaultBU() : (BusinessUnit)allProcessingBU.get(0)); 
							}
							else
							if (allProcessingBU.size() == 1)	// just one BU is used to process garments  
							{ 
								plpc.setRentBusinessUnit((BusinessUnit)allProcessingBU.get(0)); 
							}
						}
	    			}


	    			showDebugMessage(proxyPL, logProcessing, 2, "PROCESS " + plpc.getProduct().getCode() + ", " + plpc.getSizeDefinition().getCode() + ", " + plpc.getFinishingMethod().getCode() + 
	    				", billingMeth=" + plpc.getBillingMethod() +
	    				", dateActive=" + plpc.getDateActive() + 
	    				", dateInactive=" + plpc.getDateInactive() +
	    				", merchType=" + plpc.getProduct().getTypeOfMerchandise() +
	    				", changesPerWeek=" + plpc.isChangesPerWeek() +
	    				", invBillingType=" + plpc.getInventoryBillingType() +
	    				", invInCirc=" + plpc.getInventoryInCirc() +
	    				", qtyReturned=" + plpc.getQuantityReturned() +
	    				", percAfterDepreciation =" + plpc.getPercentageAfterDepreciation() +
	    				", chargeRentNoReturnPoolAfterWeeks =" + plpc.getChargeRentNoReturnPoolAfterWeeks()
	    				);
	
		    		java.sql.Date cutOffDate = null;
	    			if (customerActivities != null)
					{
						Iterator itCustActivities = customerActivities.iterator();
						while (itCustActivities.hasNext() && cutOffDate == null)
						{
							CustomerActivities custActivity = (CustomerActivities)itCustActivities.next();
							if (custActivity.getActivity().getID() == plpc.getProduct().getProductGroup().getActivity().getID())
								cutOffDate = custActivity.getCutOffDate();
						}
						if (cutOffDate == null)
						{
							showDebugMessage(proxyPL, logProcessing, 3, "Customer Activity not found !!!");
							continue;
						}
					}
	    			
	    			 
		    		allActiveRENTPricesPerDate.clear();
		    		allActiveRENTPricesPerDate = null;
		    		allActiveRENTPricesPerDate = new Hashtable(noW);
		    		
		    		allActiveREPLACEMENTPricesPerDate.clear();
		    		allActiveREPLACEMENTPricesPerDate = null;
		    		allActiveREPLACEMENTPricesPerDate = new Hashtable(noW);
		    		
		    		
	    			if (
			    		 !(
			    		    plpc.getProduct().getTypeOfMerchandise() == 2 && 
			    			plpc.getBillingMethod() == 1 && 
			    	 		plpc.isChangesPerWeek() 
			    		  )
			    	   )
		    		{
	    				buildPriceListsPerDate(invoiceHeader.getInvoiceFrequency().getID(), plpc,
    										   invoiceHeader, 2,
    										   allActiveRENTPriceListsPerDate, allActiveRENTPricesPerDate);
	    				if (invoiceHeader.getInvoiceFrequency().getID() != 0 || directInvoiceAllServices)
	    				{
		    				buildPriceListsPerDate(invoiceHeader.getInvoiceFrequency().getID(), plpc,
		    									   invoiceHeader, 3,
		    									   allActiveREPLACEPriceListsPerDate, allActiveREPLACEMENTPricesPerDate);
	    				}
	    			}
		    			
		    		plpc.setCurrentDiscount(2, pdPrices.findDiscount(2, discountLists, plpc, invoiceHeader.getEndDate()));

		    		
		    		
	    			Hashtable deliveredAmtIncludingNoChargeCC = null;
	    			Hashtable deliveredAmtIncludingNoChargePerPrice = new Hashtable();
	    			Hashtable deliveredAmtPerDelSchemePerPrice = new Hashtable();

	    			ArrayList currHelperDates = new ArrayList();// always check that the date is > CUTOFFDATE
	    			if ( (invoiceHeader.getInvoiceFrequency().getID() != 0  || directInvoiceAllServices) && helperDates != null && helperDates.size() > 0)
	    			{
	    				// exclude the days in the helperDates that are before the cutoffDate
	    				Iterator itHelperDates = helperDates.iterator();
	    				while (itHelperDates.hasNext())
	    				{
	    					Date myDate = (Date)itHelperDates.next();
	    					if (ABSUtil.compareSQLDates(cutOffDate, myDate) < 0 ) 	// take only dates AFTER cutOffDate
	    						currHelperDates.add(myDate);
	    				}
	    			}

		    		if (plpc.getBillingMethod() != 2 && 
	    				!(
	    					plpc.getProduct().getTypeOfMerchandise() == 2 &&
	    					plpc.getBillingMethod() == 1 &&
	    					plpc.isChangesPerWeek()
	    				)
	    		   )
	    			{
	    				  deliveredAmtIncludingNoChargeCC = getDeliveredAmtIncludingNoCharge(proxyPL, logProcessing, plpc, deliveryNotes,
	    																				   true,
	    						 															   allActiveRENTPricesPerDate,
	    						 															   deliveredAmtIncludingNoChargePerPrice,
	    						 															   deliveredAmtPerDelSchemePerPrice);
	    			}
	    			
	    			InvoiceGeneratorBasic.KeyFrom3Longs key = new InvoiceGeneratorBasic.KeyFrom3Longs(plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getFinishingMethod().getID());
	    			ArrayList sizesInvoicedPerCPFM = (ArrayList)plpcInvoicedCPFM.get(key); 
	    			if (!plpc.getSizeDefinition().getCode().equals("*"))
	    			{
	    				if (sizesInvoicedPerCPFM == null) sizesInvoicedPerCPFM = new ArrayList();
	    				sizesInvoicedPerCPFM.add(plpc.getSizeDefinition());
	    				plpcInvoicedCPFM.put(key, sizesInvoicedPerCPFM); 
	    			}
	    			ArrayList corrHelperDates = new ArrayList(); // helper dates after endDateCorrections
	    			boolean calcInArrearRentForCorrPer = false;
	    			if (invoiceHeader.getNextPeriodStartDate() != null)
		    			{
			    			if (previousIH != null && previousIH.getNextPeriodStartDate() == null)
			    				endDateCorrections = previousIH.getEndDate();
			    			if (previousIH == null)
			    				endDateCorrections = invoiceHeader.getStartDate();
			    			if (previousIH == null && invoiceHeader.getNextPeriodStartDate() != null)
			    				endDateCorrections = invoiceHeader.getEndDate();
	    					if (ABSUtil.compareSQLDates(endDateCorrections, invoiceHeader.getEndDate()) < 0)
	    					{
	    						Date cDate = null;
	    						Iterator itcurrhd = currHelperDates.iterator();
	    						while (itcurrhd.hasNext())
	    						{
	    	    					cDate = (Date)itcurrhd.next();
		    						if (ABSUtil.compareSQLDates(endDateCorrections, cDate) < 0)
	    								corrHelperDates.add(cDate);
	    						}
	    						if (corrHelperDates.size() > 0)
	    							calcInArrearRentForCorrPer = true;
	    					}
	    				} 
	    		
					
	    			if (plpc.getProduct().getTypeOfMerchandise() == 1 &&
	    				plpc.getBillingMethod() == 1 && !plpc.isChangesPerWeek()
	    			   )
	    			{
	    				
	    				if (invoiceHeader.getNextPeriodStartDate() == null)
	    				{
	    					createRENTInvoiceLinesFromSDL(proxyPL, logProcessing, 
				  				  						  invoiceHeader, currHelperDates,
				  				  						  plpc, allActiveRENTPricesPerDate, discountLists, deliveredAmtIncludingNoChargePerPrice, deliveredAmtPerDelSchemePerPrice);	
	    				}
	    				else
	    				if (hasInvoiceSubscriptions)
	    				{
	    					createRENTInAdvanceInvoiceLinesFromSDL(proxyPL, logProcessing, 
					  				   							   invoiceHeader, 
					  				   							   plpc, 
					  				   							   startDateCorrections, endDateCorrections,
					  				   							   startYearCorrections, startWeekCorrections,
					  				   							   endYearCorrections, endWeekCorrections,
					  				   							   correctionInvoiceLines, priceLists);

	    					if (calcInArrearRentForCorrPer)
	    					{
	    						createRENTInvoiceLinesFromSDL(proxyPL, logProcessing, 
			  				  						  		  invoiceHeader, corrHelperDates,
			  				  						  		  plpc, allActiveRENTPricesPerDate, discountLists, deliveredAmtIncludingNoChargePerPrice, deliveredAmtPerDelSchemePerPrice);	
	    					}
	    				}
	    				else
	    				{
	    					createRENTInAdvanceInvoiceLinesFromSQMats(proxyPL, logProcessing, 
			   								   							invoiceHeader, plpc, sqMatInCirculationLines, 
			   								   							deliveredAmtIncludingNoChargeCC,
			   								   							startYearCorrections, startWeekCorrections,
			   								   							endYearCorrections, endWeekCorrections,
			   								   							sqMatInCirculationLinesForAdvance, priceLists,
			   								   							corrHelperDates,
			   								   							sizesInvoicedPerCPFM);
	    				}
		    			createREPLACEAndAUTOInvoiceLines(proxyPL, logProcessing, 
		    											 plpc, invoiceHeader, deliveryNotes,
							    					     allActiveREPLACEMENTPricesPerDate);
						
	    			}
						
	    			CostCenter cc = pdCostCenter.getFirstCostCenterForPLPC(plpc);
	    			if (plpc.getBillingMethod() == 2)
	    			{
	    				
	    				if (invoiceHeader.getNextPeriodStartDate() != null)
						{
	    					createRENTInAdvanceInvoiceLinesFromRQA_BM2(proxyPL, logProcessing, 
	    							                                   invoiceHeader, plpc, 
													  				   cc != null ? cc : defaultCostCenter,
													  				   rentStopFactor,
													  				   nonBusinessDaysInfo, priceLists);
						}
	    				createRENTInvoiceLinesFromDN(proxyPL, logProcessing, invoiceHeader,
							   					 currHelperDates, plpc,
							   					 deliveryNotes,
							   					 visitDates, deliveryDates,
							   					 cc != null ? cc : defaultCostCenter,
							   					 allActiveRENTPricesPerDate, allActiveREPLACEMENTPricesPerDate,
													 helperDates, invoiceHeader.getNextPeriodStartDate() != null ,plpcLines, priceLists, nonBusinessDaysInArrear);
	    			}
					
	    			
					if (plpc.getBillingMethod() == 3 && plpc.getInventoryBillingType() == 0 )
	    			{
	    				if (invoiceHeader.getNextPeriodStartDate() != null &&
	    					(invoiceHeader.getNextPeriodStartDate() == null || !hasInvoicePerActivity || plpc.isInvoiceFreqRelatedRentPrice()))
	    				{
	    					if (hasInvoicePerActivity && plpc.isInvoiceFreqRelatedRentPrice())
	    					{
	    						allDatesInInvoicePeriod = ABSUtil.calculateAllDatesInPeriod(invoiceHeader.getNextPeriodStartDate(), invoiceHeader.getNextPeriodEndDate());

	    						createRENTInAdvanceInvoiceLinesFromRQA(proxyPL, logProcessing,
	    													           invoiceHeader, plpc, allDatesInInvoicePeriod,
	    								 							   allInvoiceCorrectionTypesCodePerID,
	    													           ABSUtil.getDatePlusDays(cutOffDate, 1), standardStartDate);
	    					}
	    					else
	    					if (bm3RentBasedOnRQA == 1)
	    					{
			    				showDebugMessage(proxyPL, logProcessing, 3, 
			    						"Create RENT From RQA between " + invoiceHeader.getStartDate() + " and " + 
			    						invoiceHeader.getEndDate()
			    						);
			    				pdDistributionPoint.getAllDistrPointsForPLPC(plpc);

			    				createRENTInvoiceLinesFromRQA(proxyPL, logProcessing,
			    											  invoiceHeader,
			    											  ABSUtil.calculateAllEndOfWeekDates(invoiceHeader.getNextPeriodStartDate(), invoiceHeader.getNextPeriodEndDate()),
			    											  plpc,
			    											  deliveredAmtIncludingNoChargePerPrice,
			    											  allActiveRENTPricesPerDate,
			    											  invoiceHeader.getNextPeriodStartDate(),
			    											  invoiceHeader.getNextPeriodEndDate(),
			    											  true, false);
			    				createRENTInAdvanceCorrectionFromRQAbm3RentBasedOnRQA(proxyPL, logProcessing,
			    																	  invoiceHeader, currHelperDates, plpc,
			    																	  deliveredAmtIncludingNoChargePerPrice,
			    																	  allActiveRENTPricesPerDate);
	    					}
	    					else
	    					{
		    					createRENTInAdvanceInvoiceLinesFromSQMats(proxyPL, logProcessing, 
 								   									   	  invoiceHeader, plpc, sqMatInCirculationLines, 
 								   									      deliveredAmtIncludingNoChargeCC,
 								   									      startYearCorrections, startWeekCorrections,
 								   									      endYearCorrections, endWeekCorrections,
 								   									      sqMatInCirculationLinesForAdvance, priceLists,
 								   									      corrHelperDates,
 								   									      sizesInvoicedPerCPFM);
	    					}
	    				}
	    				else
	    				if (!hasBDE && !hasRENTBASEDONMAX)
	    				{
	    					if (hasInvoicePerActivity && invoiceHeader.getNextPeriodStartDate() == null && plpc.isInvoiceFreqRelatedRentPrice())
	    					{
	    						showDebugMessage(proxyPL, logProcessing, 3, 
	    								"Create RENT From RQA between " + ABSUtil.getDatePlusDays(cutOffDate, 1) + " and " + 
	    								invoiceHeader.getEndDate()
	    								);
	    						pdInvoiceFrequency.loadInfo(invoiceHeader.getInvoiceFrequency());
	    						ArrayList allDipForCustAndPLPC = pdDistributionPoint.getAllDistrPointsForPLPC(plpc);
	    						allDatesInInvoicePeriod = ABSUtil.calculateAllDatesInPeriod(ABSUtil.getDatePlusDays(cutOffDate, 1), invoiceHeader.getEndDate());
	    						createRENTInvoiceLinesFromRQA(proxyPL, logProcessing,
	    													  invoiceHeader, plpc, allDatesInInvoicePeriod,
	    													  ABSUtil.getDatePlusDays(cutOffDate, 1),
	    													  invoiceHeader.getEndDate(),
	    													  allDipForCustAndPLPC, false, null,
	    													  allInvoiceCorrectionTypesCodePerID,
	    													  false, 9, false, false,
	    													  standardStartDate);
	    					}
	    					else
	    					{
	    						createRENTInvoiceLinesFromRQA(proxyPL, logProcessing, 
	    								  					  invoiceHeader, currHelperDates,
	    								  					  plpc,
	    								  					  deliveredAmtIncludingNoChargePerPrice,
	    								  					  allActiveRENTPricesPerDate,
	    								  					  invoiceHeader.getStartDate(), 
	    								  					  invoiceHeader.getEndDate()
	    								  					  );
	    					}
	    				}
	    				else
	    				{
						   if (plpc.getSizeDefinition().getCode().equals("*"))
						   {
							   ArrayList dummyPLPCs = getDummyPLPCLinesFromSQ(proxyPL, logProcessing, 
							   												  invoiceHeader,
							   												  plpc, 
							   												  sqMaxItemLines, 
							   												  priceLists, discountLists,
							   												  2,
							   												  plpcLines);
							   if (dummyPLPCs != null)
							   {
								   Iterator itDummy = dummyPLPCs.iterator();
								   while (itDummy.hasNext())
								   {
									   ProductListPerCustomer dummyPLPC = (ProductListPerCustomer)itDummy.next();
									   Hashtable allActiveRENTPricesPerDateForSize = new Hashtable();
									   							   
									   buildPriceListsPerDate(invoiceHeader.getInvoiceFrequency().getID(), dummyPLPC,
											   					invoiceHeader, 2,
											   					allActiveRENTPriceListsPerDate, allActiveRENTPricesPerDateForSize);
	 									   
									   createRENTInvoiceLinesFromSQMaxItem(proxyPL, logProcessing,
  											                         		   invoiceHeader, ABSUtil.getDatePlusDays(cutOffDate, 1), dummyPLPC, sqMaxItemLines,
  											                         		   allActiveRENTPricesPerDateForSize,
											 							       alreadyBilledQtyPerWeek);
									   allActiveRENTPricesPerDateForSize.clear();
									   allActiveRENTPricesPerDateForSize = null;
								   }
							   }
						   }
						   createRENTInvoiceLinesFromSQMaxItem(proxyPL, logProcessing,
															   invoiceHeader, ABSUtil.getDatePlusDays(cutOffDate, 1), plpc, sqMaxItemLines,
															   allActiveRENTPricesPerDate,
															   alreadyBilledQtyPerWeek);
	    				}


						if (invoiceHeader.getInvoiceFrequency().getID() != 0 || directInvoiceAllServices)
		    			{
							createREPLACEAndAUTOInvoiceLines(proxyPL, logProcessing, 
									 						 plpc, invoiceHeader, deliveryNotes,
									 						  allActiveREPLACEMENTPricesPerDate);
		    			}
	    			}
					
					
					//////////////////////////////////////////////////
					// On-Site Inventory
					//////////////////////////////////////////////////
					
					if (plpc.getBillingMethod() == 3 && 
	    				plpc.getInventoryBillingType() == 3
	    			   )
					{
						if (recOnSiteInventory)
						{
							createRENTInvoiceLinesFromOSIA(proxyPL, logProcessing,
									 			   		   invoiceHeader, currHelperDates, plpc,
									 			   		   deliveredAmtIncludingNoChargePerPrice,
									 			   		   allActiveRENTPricesPerDate);
						
							createREPLACEAndAUTOInvoiceLines(proxyPL, logProcessing, 
															 plpc, invoiceHeader, deliveryNotes,
															 allActiveREPLACEMENTPricesPerDate);
						}
						else
							showWarningMessage(proxyPL, logProcessing, res.getString("On_Site_Inventory") + " " + plpc.getProduct().getCode() + ", " + " " + res.getString("Size") + " " + plpc.getSizeDefinition().getCode() + ", " + " " + res.getString("Finishing_Method") + " " + plpc.getFinishingMethod().getCode());
					}
	    			
					
					boolean rentForNonReturnedPool = (plpc.getInventoryBillingType() == 4 && plpc.getChargeRentNoReturnPoolAfterWeeks() > 0 && 
													  (plpc.getProduct().getTypeOfMerchandise() == 2 || plpc.getProduct().isUniquePoolItem()) && 
							                           plpc.isCodeUniquely());
	    			if ((plpc.getProduct().getTypeOfMerchandise() == 2 ||
	    				 (plpc.getProduct().getTypeOfMerchandise() == 1 && rentForNonReturnedPool)) && plpc.getBillingMethod() == 3 &&
	    				(
	    				 plpc.getInventoryBillingType() == 1
	    				 ||
	    				 (
	    				  plpc.getInventoryBillingType() == 2
	    				  &&
	    				  invoiceHeader.getCustomer().getGarmentRentSpecification() == 4
	    				 )
	    				 ||
	    				 rentForNonReturnedPool
	    				)
	    			   )
	    			{
				    	if (plpc.getSizeDefinition().getCode().equals("*"))
						   {
							   ArrayList dummyPLPCs = getDummyPLPCLinesFromSQ(proxyPL, logProcessing, 
							   												  invoiceHeader,
							   												  plpc,
							   												  (!hasBDE && !hasRENTBASEDONMAX) || rentForNonReturnedPool ? sqItemLines : sqMaxItemLines, 
										   												  priceLists, discountLists,
							   												  2,
							   												  plpcLines);
							   if (dummyPLPCs != null)
							   {
								   Iterator itDummy = dummyPLPCs.iterator();
								   while (itDummy.hasNext())
								   {
									   ProductListPerCustomer dummyPLPC = (ProductListPerCustomer)itDummy.next();
									   Hashtable allActiveRENTPricesPerDateForSize = new Hashtable();
									   Hashtable allActiveREPLACEMENTPricesPerDateForSize = new Hashtable();
									   							   
									   buildPriceListsPerDate(invoiceHeader.getInvoiceFrequency().getID(), dummyPLPC,
											   					invoiceHeader, 2,
											   					allActiveRENTPriceListsPerDate, allActiveRENTPricesPerDateForSize);
									   if (invoiceHeader.getInvoiceFrequency().getID() != 0 || directInvoiceAllServices)
				    				   {
									   		buildPriceListsPerDate(invoiceHeader.getInvoiceFrequency().getID(), dummyPLPC,
									   							   invoiceHeader, 3,
									   							   allActiveREPLACEPriceListsPerDate, allActiveREPLACEMENTPricesPerDateForSize);
				    				   }

									   if ((!hasBDE && !hasRENTBASEDONMAX) || rentForNonReturnedPool)	
									   {
										   createRENTInvoiceLinesFromSQItem(proxyPL, logProcessing,
  											                         		   invoiceHeader, ABSUtil.getDatePlusDays(cutOffDate, 1), dummyPLPC, sqItemLines,
  											                         		   deliveredAmtIncludingNoChargePerPrice, allActiveRENTPricesPerDateForSize, deliveredAmtIncludingNoChargeCC,
  											                         		   startYearCorrections, startWeekCorrections,
  											                         		   endYearCorrections, endWeekCorrections,
  											                         		   sqItemLinesForAdvance, priceLists,
  											                         		   endDateCorrections, sizesInvoicedPerCPFM);
									   }
									   else
									   if (plpc.getInventoryBillingType() == 1 && (invoiceHeader.getInvoiceFrequency().getID() == 0 || directInvoiceAllServices || invoiceHeader.getCustomer().getGarmentRentSpecification() != 1) &&
										   invoiceHeader.getNextPeriodStartDate() == null)
									   {
										   createRENTInvoiceLinesFromSQMaxItem(proxyPL, logProcessing,
	  											                         	   invoiceHeader, ABSUtil.getDatePlusDays(cutOffDate, 1), dummyPLPC, sqMaxItemLines,
	  											                         	   allActiveRENTPricesPerDateForSize,
	  											                         	   alreadyBilledQtyPerWeek);								   
									   }  
									          			   		           	
									   if (invoiceHeader.getInvoiceFrequency().getID() != 0 || directInvoiceAllServices)
									   {
									   		createREPLACEAndAUTOInvoiceLines(proxyPL, logProcessing, 
									   										 dummyPLPC, invoiceHeader, deliveryNotes,
									   										 allActiveREPLACEMENTPricesPerDateForSize);
									   }
									   allActiveRENTPricesPerDateForSize.clear();
									   allActiveRENTPricesPerDateForSize = null;
									   allActiveREPLACEMENTPricesPerDateForSize.clear();
									   allActiveREPLACEMENTPricesPerDateForSize = null;
								    }
							    }
						   }
				    	
	    				if ((!hasBDE && !hasRENTBASEDONMAX) || rentForNonReturnedPool)	
	    				{
	    					createRENTInvoiceLinesFromSQItem(proxyPL, logProcessing,
									                         invoiceHeader, ABSUtil.getDatePlusDays(cutOffDate, 1), plpc, sqItemLines,
									                         deliveredAmtIncludingNoChargePerPrice, allActiveRENTPricesPerDate, deliveredAmtIncludingNoChargeCC,
									                         startYearCorrections, startWeekCorrections,
									                         endYearCorrections, endWeekCorrections,
									                         sqItemLinesForAdvance, priceLists, 
									                         endDateCorrections, sizesInvoicedPerCPFM);
	    				}
	    				else
						if ( plpc.getInventoryBillingType() == 1 && 
							 (invoiceHeader.getInvoiceFrequency().getID() == 0 || directInvoiceAllServices || invoiceHeader.getCustomer().getGarmentRentSpecification() != 1) &&
							 invoiceHeader.getNextPeriodStartDate() == null
							)
	    				{
	    					createRENTInvoiceLinesFromSQMaxItem(proxyPL, logProcessing,
                         	   									invoiceHeader, ABSUtil.getDatePlusDays(cutOffDate, 1), plpc, sqMaxItemLines,
                         	   									allActiveRENTPricesPerDate,
                         	   									alreadyBilledQtyPerWeek);
	    				}
	    				else
	    				if (plpc.getInventoryBillingType() == 1)
	    				{
	    					showDebugMessage(proxyPL, logProcessing, 4, "No rent lines generated either because InventoryBillingType of the productlistpercustomer is not set to 'Real Quantity'  OR NextPeriodStartDate is not filled OR (it is not a Direct invoice and customer is set on Products per Wearer) !");
	    				}

	    				if (invoiceHeader.getInvoiceFrequency().getID() != 0  || directInvoiceAllServices)
		    			{
			    			createREPLACEAndAUTOInvoiceLines(proxyPL, logProcessing, 
									 						 plpc, invoiceHeader, deliveryNotes,
									 						 allActiveREPLACEMENTPricesPerDate);
		    			}
	    			}
				
	    			if (plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek() && plpc.isBm1FixedWearers())
	    			{
						if (invoiceHeader.getNextPeriodStartDate() != null)
						{
							ArrayList nextHelperDates = ABSUtil.calculateAllEndOfWeekDates(invoiceHeader.getNextPeriodStartDate(), invoiceHeader.getNextPeriodEndDate());
							showDebugMessage(proxyPL, logProcessing, 3, "process PLPCFixedWearers in advance");
							createRENTInvoiceLinesFromFixedWearers(proxyPL, logProcessing, 
																   invoiceHeader, nextHelperDates, 
																   plpc, allActiveRENTPricesPerDate);
						}
						else
						{
							showDebugMessage(proxyPL, logProcessing, 3, "process PLPCFixedWearers in arrear");
							createRENTInvoiceLinesFromFixedWearers(proxyPL, logProcessing, 
																   invoiceHeader, helperDates, 
																   plpc, allActiveRENTPricesPerDate);
						}
	    			}
	    			

	    			if (plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek() && !plpc.isBm1FixedWearers())
	    			{
	    				ArrayList acw = new ArrayList();
	    				Iterator itcw = null;
	    				Iterator itSQSetLines = null;
	    				itSQSetLines = sqSetLines.iterator();
	    				while (itSQSetLines.hasNext())
	    				{
	    					SQSetInCirculation sqSetInCirculation = (SQSetInCirculation)itSQSetLines.next();
	    					if (sqSetInCirculation.getChangesPerWeek() > 0)
	    					{
	    						Integer icw = sqSetInCirculation.getChangesPerWeek();
	    						if (!acw.contains(icw))
	    							acw.add(icw);
	    					}
	    				}
	    				itcw = acw.iterator();
	    				while (itcw.hasNext())
	    				{
	    					int changesPerWeek = ((Integer)itcw.next()).intValue();
	    					showDebugMessage(proxyPL, logProcessing, 5, "ChangesPerWeek=" + changesPerWeek);
	    					plpc.setNumberWashesSpecialTreatment(changesPerWeek);
		    				// get prices only for the current changes per week
		    				buildPriceListsPerDate(invoiceHeader.getInvoiceFrequency().getID(), plpc, 
		    									   invoiceHeader, 2, 
		    		   							   allActiveRENTPriceListsPerDate, allActiveRENTPricesPerDate);
		    				buildPriceListsPerDate(invoiceHeader.getInvoiceFrequency().getID(), plpc, 
		    									   invoiceHeader, 3, 
		    									   allActiveREPLACEPriceListsPerDate, allActiveREPLACEMENTPricesPerDate);
		    				plpc.setCurrentPrice(2, pdPrices.findChangesPerWeekPrice(2, changesPerWeek, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getEndDate(), false));
		    				
		    				if (plpc.getSizeDefinition().getCode().equals("*"))
		    				{
		    					ArrayList dummyPLPCs = getDummyPLPCLinesFromSQSet(proxyPL, logProcessing, 
		    																	  invoiceHeader,
		    																	  plpc,
		    																	  sqSetLines,
		    																	  changesPerWeek,
		    																	  priceLists, discountLists,
		    																	  2);
		    					
		    					if (dummyPLPCs != null)
		    					{
		    						Iterator itDummy = dummyPLPCs.iterator();
		    						while (itDummy.hasNext())
		    						{
		    							ProductListPerCustomer dummyPLPC = (ProductListPerCustomer)itDummy.next();
		    							showDebugMessage(proxyPL, logProcessing, 5, "determine for Size=" + dummyPLPC.getSizeDefinition().getCode());
		    							
		    							Hashtable allActiveRENTPricesPerDateForSize = new Hashtable();
		    							Hashtable allActiveREPLACEMENTPricesPerDateForSize = new Hashtable();
		    							
		    							buildPriceListsPerDate(invoiceHeader.getInvoiceFrequency().getID(), dummyPLPC,
		    												   invoiceHeader, 2,
		    												   allActiveRENTPriceListsPerDate, allActiveRENTPricesPerDateForSize);
		    							buildPriceListsPerDate(invoiceHeader.getInvoiceFrequency().getID(), dummyPLPC, 
		    												   invoiceHeader, 3, 
		    												   allActiveREPLACEPriceListsPerDate, allActiveREPLACEMENTPricesPerDateForSize);
		    							
		    							deliveredAmtIncludingNoChargePerPrice.clear();
		    							deliveredAmtPerDelSchemePerPrice.clear();
		    							
		    							deliveredAmtIncludingNoChargeCC = getDeliveredAmtIncludingNoCharge(proxyPL, logProcessing,   
		    																							   dummyPLPC, deliveryNotes,
		    																							   true,
		    																							   allActiveRENTPricesPerDateForSize,
		    																							   deliveredAmtIncludingNoChargePerPrice,
		    																							   deliveredAmtPerDelSchemePerPrice);
		    							
		    							String strPrice = "Price=" + dummyPLPC.getCurrentPriceValue(2);
		    							if (invoiceHeader.getInvoiceFrequency().getID() == 115)
		    								strPrice = "Price/month=" + transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(dummyPLPC.getCurrentPriceValue(2), invoiceHeader, 4.33);
		    							else
		    							if (isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()))
		    								strPrice = "Price/month=" + dummyPLPC.getCurrentPriceValue(2);
		    							
		    							showDebugMessage(proxyPL, logProcessing, 5, strPrice);
		    							
		    							createRENTInvoiceLinesFromSQSet(proxyPL, logProcessing, 
		    															invoiceHeader, 
		    															ABSUtil.getDatePlusDays(cutOffDate, 1),
		    															dummyPLPC,
		    															changesPerWeek,
		    															sqSetLines,
		    															deliveredAmtIncludingNoChargeCC,
		    															deliveredAmtIncludingNoChargePerPrice,
		    															allActiveRENTPricesPerDateForSize,
		    															startYearCorrections, startWeekCorrections,
		    															endYearCorrections, endWeekCorrections,
		    															priceLists,
		    															sizesInvoicedPerCPFM);
		    							
		    							createREPLACEAndAUTOInvoiceLines(proxyPL, logProcessing, 
		    															 dummyPLPC, invoiceHeader, deliveryNotes,
		    															 allActiveREPLACEMENTPricesPerDateForSize);
		    							allActiveRENTPricesPerDateForSize.clear();
		    							allActiveRENTPricesPerDateForSize = null;

		    							allActiveREPLACEMENTPricesPerDateForSize.clear();
		    							allActiveREPLACEMENTPricesPerDateForSize = null;
		    						}
		    					}
		    				}
		    				
		    				deliveredAmtIncludingNoChargePerPrice.clear();
		    				deliveredAmtPerDelSchemePerPrice.clear();

		    				deliveredAmtIncludingNoChargeCC = getDeliveredAmtIncludingNoCharge(proxyPL, logProcessing,   
		    																				   plpc, deliveryNotes,
		    																				   true,
		    																				   allActiveRENTPricesPerDate,
		    																				   deliveredAmtIncludingNoChargePerPrice,
		    																				   deliveredAmtPerDelSchemePerPrice);
		    				
		    				String strPrice = "Price=" + plpc.getCurrentPriceValue(2);
		    				if (invoiceHeader.getInvoiceFrequency().getID() == 115)
		    					strPrice = "Price/month=" + transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(plpc.getCurrentPriceValue(2), invoiceHeader, 4.33);
		    				else
		    				if (isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()))
		    					strPrice = "Price/month=" + plpc.getCurrentPriceValue(2);
		    				
		    				showDebugMessage(proxyPL, logProcessing, 5, strPrice);
		    				
		    				createRENTInvoiceLinesFromSQSet(proxyPL, logProcessing, 
		    												invoiceHeader, 
		    												ABSUtil.getDatePlusDays(cutOffDate, 1),
		    												plpc,
		    												changesPerWeek,
		    												sqSetLines,
		    												deliveredAmtIncludingNoChargeCC,
		    												deliveredAmtIncludingNoChargePerPrice,
		    												allActiveRENTPricesPerDate,
		    												startYearCorrections, startWeekCorrections,
		    												endYearCorrections, endWeekCorrections,
		    												priceLists,
		    												sizesInvoicedPerCPFM);
		    				
		    				createREPLACEAndAUTOInvoiceLines(proxyPL, logProcessing, 
		    												 plpc, invoiceHeader, deliveryNotes,
		    												 allActiveREPLACEMENTPricesPerDate);
	    				}
	    			}
					
					
					if (	(invoiceHeader.getInvoiceFrequency().getID() != 0 || directInvoiceAllServices) &&
							invoiceHeader.getCustomer().isChargeLossCharge() && 
						    plpc.getBillingMethod() != 5 && 
							plpc.getProduct().getTypeOfMerchandise() != 1
						)
					{
						List<WearerInventory> wInvLinesDepreciation = wInvLines; 
						if (invoiceHeader.getCustomer().isDepreciationLossCharge() && plpc.getDepreciationLossScheme() != null)
						{
							wInvLinesDepreciation = pdWearerInventory.getWearerInventoryToInvoiceDepreciationLoss(wInvLines, invoiceHeader.getEndDate(), plpc.getDepreciationLossScheme().getID(), plpc);
							wInvLines.removeAll(wInvLinesDepreciation);
						}
						createLOSSInvoiceLines(proxyPL, logProcessing,
											   invoiceHeader, plpc,
												wInvLinesDepreciation,
												true,
												lossPriceLists,
												processedWInvLines,
												defaultCostCenter,
												processedWINVLinesR,
												processedDecreaseWinv
											  );
	    			}
					
					if (hasRELATEDLOANBILLING && invoiceHeader.getInvoiceType() == 1 && !customerHasNonBusinessDay && 
			    		(plpc.getProduct().getTypeOfMerchandise() == 1) && 
						(	plpc.getBillingMethod() == 2 ||
							plpc.getBillingMethod() == 4
						)
					  )
					{
						// create new Loan lines
						if (deliveryVariations != null && deliveryVariations.size() > 0)
						{
							ArrayList deliveryVariationsPerPLPC = (ArrayList)deliveryVariations.get(new StringBuilder(String.valueOf(plpc.getProduct().getID())).append("*").append(plpc.getSizeDefinition().getID()).append("*").append(plpc.getFinishingMethod().getID()).toString());
							if (deliveryVariationsPerPLPC != null && deliveryVariationsPerPLPC.size() > 0)
								createRentNewLoanInvoiceLines(proxyPL, logProcessing, plpc, invoiceHeader, deliveryVariationsPerPLPC);
						}
						
						if (!plpc.isNotChargeOutstandingLoans())
							createRentOutstandingLoanInvoiceLines(proxyPL, logProcessing, plpc, invoiceHeader, cc != null ? cc : defaultCostCenter, nonBusinessDaysInArrear);
					}
					
					
					////////////////////////////////////////////////
					// release the per-product lists
					/////////////////////////////////////////////////
					if (allActiveRENTPricesPerDate != null)	allActiveRENTPricesPerDate.clear();
					if (allActiveREPLACEMENTPricesPerDate != null) allActiveREPLACEMENTPricesPerDate.clear(); 
					deliveredAmtIncludingNoChargeCC = null;
					deliveredAmtIncludingNoChargePerPrice = null;
					deliveredAmtPerDelSchemePerPrice = null;
				}
				priceLists = null;
				discountLists = null; 		
				replacementPriceLists = null;
				
				
				if (allActiveRENTPriceListsPerDate != null) allActiveRENTPriceListsPerDate.clear();				// TO FREE UP MEMORY
				if (allActiveREPLACEPriceListsPerDate != null) allActiveREPLACEPriceListsPerDate.clear();			// TO FREE UP MEMORY
				allActiveRENTPriceListsPerDate = null;				// TO FREE UP MEMORY
				allActiveREPLACEPriceListsPerDate = null;		
				weekEndsForPriceDetermination = null;		// TO FREE UP MEMORY
				
				allActiveRENTPricesPerDate = null;
				allActiveREPLACEMENTPricesPerDate = null;
			}
		}
	}

	private void createREPLACEAndAUTOInvoiceLines(ProxyCallbackProgressListener proxyPL,ScheduledProcessLogFile logProcessing,ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, ArrayList deliveryNotes, Hashtable allActiveREPLACEMENTPricesPerDate) throws ServerArchipelException {
		if (deliveryNotes==null || deliveryNotes.size()==0) return;

		Hashtable costCenterReportLinesReplacePerPrice = new Hashtable();
		Hashtable costCenterInvoiceLinesReplacePerPrice = new Hashtable();
		Hashtable costCenterReportLinesAutoPerPrice = new Hashtable();
		Hashtable costCenterInvoiceLinesAutoPerPrice = new Hashtable();
		Hashtable invoiceLineActivitiesReplacePerPrice = new Hashtable();
		Hashtable invoiceLineActivitiesAutoPerPrice = new Hashtable();

		PackingNote packingNote;
		PackingNoteLine pnLine;
		Iterator it = deliveryNotes.iterator();
		while (it.hasNext()){
			packingNote = (PackingNote)it.next();
			if (packingNote.getFreeOfChargeReason()!=null){
				packingNote.setAllPackingNoteLines(null);
				continue;
			}
			if (!plpc.isActive(packingNote.getDeliveryDate()) || packingNote.getAllPackingNoteLines()==null) continue;
			Iterator itLines = packingNote.getAllPackingNoteLines().iterator();
			while (itLines.hasNext()){
				pnLine = (PackingNoteLine)itLines.next();
				if (pnLine.getDbFlag()=='D') continue;
				if (plpc.getProduct().getID()!=pnLine.getProduct().getID()
					|| ((plpc.getSizeDefinition().getID()!=pnLine.getSizeDefinition().getID()) && !plpc.getSizeDefinition().getCode().equals("*"))
					|| plpc.getFinishingMethod().getID()!=pnLine.getFinishingMethod().getID()
				) continue;

				double replacementPrice = getPriceAtWeekend(packingNote.getDeliveryDate(), allActiveREPLACEMENTPricesPerDate);

				updateReplaceAndAuto(plpc, packingNote, pnLine, costCenterReportLinesReplacePerPrice, costCenterInvoiceLinesReplacePerPrice, costCenterReportLinesAutoPerPrice, costCenterInvoiceLinesAutoPerPrice, replacementPrice, invoiceLineActivitiesReplacePerPrice, invoiceLineActivitiesAutoPerPrice);
				// flag the line so it is skipped from now on
				pnLine.setDbFlag('D');
			}
		}
		createReplaceAndAutoLines(proxyPL,logProcessing,plpc, invoiceHeader, costCenterReportLinesReplacePerPrice, costCenterInvoiceLinesReplacePerPrice, costCenterReportLinesAutoPerPrice, costCenterInvoiceLinesAutoPerPrice, invoiceLineActivitiesReplacePerPrice, invoiceLineActivitiesAutoPerPrice);
		costCenterReportLinesReplacePerPrice.clear();
		costCenterInvoiceLinesReplacePerPrice.clear();
		costCenterReportLinesAutoPerPrice.clear();
		costCenterInvoiceLinesAutoPerPrice.clear();
		costCenterReportLinesReplacePerPrice = null;
		costCenterInvoiceLinesReplacePerPrice = null;
		costCenterReportLinesAutoPerPrice = null;
		costCenterInvoiceLinesAutoPerPrice = null;
	}

	private void createRENTInvoiceLinesFromDN(ProxyCallbackProgressListener proxyPL,ScheduledProcessLogFile logProcessing,InvoiceHeader invoiceHeader, ArrayList helperDates, ProductListPerCustomer plpc, ArrayList deliveryNotes, ArrayList visitDates, HashSet deliveryDates, CostCenter defaultCostCenter, Hashtable allActiveRENTPricesPerDate, Hashtable allActiveREPLACEMENTPricesPerDate, ArrayList saturdayHelperDates, boolean onlyExcessLine, ArrayList plpcLines, ArrayList priceLists, ArrayList nonBusinessDaysInArrear) throws ServerArchipelException {
		ArrayList datesToCalculate=null;
		boolean chargeExcess = (hasBM2Excess && plpc.getChargeExcess() != 0);
		boolean chargeMinSplitOnCC = (!hasBM2Excess && invoiceHeader.getCustomer().getSplitInvoices()==2 && plpc.getMinimumQuantity()==0);
		if (plpc.getMinFrequency()==5 && plpc.getDeeDeliveryScheme()==null){
			showWarningMessage(proxyPL, logProcessing,"Customer "+ invoiceHeader.getCustomer().getNumber()+": " + "No delivery scheme is set in product list per customer for product "+plpc.getProduct().getCode()+", size "+plpc.getSizeDefinition().getCode()+", finishing method "+plpc.getFinishingMethod().getCode()+".");
			plpc.setMinFrequency(4);
		}
		switch(plpc.getMinFrequency()){
			case 1: datesToCalculate=(ArrayList)helperDates.clone();
					break;
			case 2: datesToCalculate=visitDates;
					break;
			case 4: datesToCalculate= (deliveryDates==null) ? null : new ArrayList(deliveryDates);
					break;
			case 5: datesToCalculate=helperDates;
					break;
		}
		double rentPrice=-999;
		double rentPriceForExcess=-999;
		if (chargeExcess) datesToCalculate=saturdayHelperDates;
        if (datesToCalculate!=null) {
            Collections.sort(datesToCalculate);
        }

		Date startDate =null;

		int delAmount=0;

		Hashtable costCenterReportLinesPerPrice = new Hashtable();
		Hashtable costCenterInvoiceLinesPerPrice = new Hashtable();
		Hashtable costCenterReportLinesReplacePerPrice = new Hashtable();
		Hashtable costCenterInvoiceLinesReplacePerPrice = new Hashtable();
		Hashtable costCenterReportLinesAutoPerPrice = new Hashtable();
		Hashtable costCenterInvoiceLinesAutoPerPrice = new Hashtable();
		ArrayList costCenterReportLinesExcess=new ArrayList();
		ArrayList costCenterInvoiceLinesExcess=new ArrayList();
		Hashtable invoiceLineActivitiesReplacePerPrice = new Hashtable();
		Hashtable invoiceLineActivitiesAutoPerPrice = new Hashtable();

		double discount =plpc.getCurrentDiscountValue(2);

		int minQuantityForInvoice =plpc.getMinimumQuantity();
		ArrayList minQuantityPerCC=null;
		HashMap<String,Integer> minQuantityPerCCPerYearWeek=new HashMap<String,Integer>();

		if (chargeMinSplitOnCC){
			if (datesToCalculate!=null)
				minQuantityPerCC = (pdRentalQuantityAdjustment.getRQAtoInvoicePerCostCenter(invoiceHeader.getCustomer().getID(),plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),datesToCalculate,-1L,minQuantityPerCCPerYearWeek));
		}

		if (datesToCalculate==null){
			delAmount=createCostLinesFromDN(proxyPL,logProcessing,plpc, deliveryNotes, costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice, startDate, invoiceHeader.getEndDate(), costCenterReportLinesReplacePerPrice, costCenterInvoiceLinesReplacePerPrice, costCenterReportLinesAutoPerPrice, costCenterInvoiceLinesAutoPerPrice, allActiveRENTPricesPerDate, allActiveREPLACEMENTPricesPerDate, false, 0, 0.0, false, invoiceLineActivitiesReplacePerPrice, invoiceLineActivitiesAutoPerPrice, null,nonBusinessDaysInArrear);
			minQuantityForInvoice=0;
		}
		else {

			rentPriceForExcess = calculateQtyAndInsterInCostReports(datesToCalculate,nonBusinessDaysInArrear, plpc,proxyPL,logProcessing,rentPrice, allActiveREPLACEMENTPricesPerDate, allActiveRENTPricesPerDate, invoiceHeader, chargeExcess, defaultCostCenter, costCenterReportLinesPerPrice, deliveryNotes, costCenterInvoiceLinesPerPrice, startDate, costCenterReportLinesReplacePerPrice, costCenterInvoiceLinesReplacePerPrice, costCenterReportLinesAutoPerPrice, costCenterInvoiceLinesAutoPerPrice, invoiceLineActivitiesReplacePerPrice, invoiceLineActivitiesAutoPerPrice, costCenterReportLinesExcess, costCenterInvoiceLinesExcess, minQuantityPerCC, minQuantityForInvoice, minQuantityPerCCPerYearWeek, onlyExcessLine, delAmount, plpcLines, priceLists);
        }

		if (!onlyExcessLine && costCenterReportLinesPerPrice!=null && costCenterReportLinesPerPrice.size()!=0){
			Iterator itCostCenterReportLinesPerPrice = costCenterReportLinesPerPrice.keySet().iterator();
			while (itCostCenterReportLinesPerPrice.hasNext()){
				Double dPrice = (Double)itCostCenterReportLinesPerPrice.next();
				ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(dPrice);
				ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerPrice.get(dPrice);
				double price = dPrice.doubleValue();
				if (costCenterReportLines!= null && costCenterInvoiceLines!= null){

					double lineDiscount = discount;
					if (isNETPRICEONINVOICE && price!=(double)-999){
						price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
						lineDiscount=0;
					}

					double billQuantity = processCostCenterReport(costCenterReportLines, price, lineDiscount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
					double notRoundedAmount=0;
					if (price!=-999.0){
                        notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLines, price, lineDiscount, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader,1);
					}
					InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL,logProcessing,invoiceLineTypes[1], invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, lineDiscount, billQuantity, delAmount,0,notRoundedAmount,plpc.getProcessBU_ID(),plpc);
					invLine.setAllCostCenterReportLines(costCenterReportLines);
					invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
					invLine.setMinQuantity(minQuantityForInvoice);
				}
			}
		}

		if (costCenterReportLinesExcess.size()>0 && costCenterInvoiceLinesExcess.size()>0){
			double billQuantity = processCostCenterReport(costCenterReportLinesExcess, rentPriceForExcess, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			double notRoundedAmount=0;
			if (rentPriceForExcess!=-999.0){
				notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesExcess, rentPriceForExcess, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader,1);
			}
			InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL,logProcessing,
					invoiceLineTypes[1],
					invoiceHeader,
					plpc.getProduct(),
					(plpc.getChargeExcess()!=2)?plpc.getSizeDefinition():null,
					plpc.getFinishingMethod(),
					plpc.getCustomCode(),
					plpc.getCustomDescription(),
					plpc.getBillingMethod(),
					plpc.getSoilCountMethod(),
					rentPriceForExcess,
					discount,
					billQuantity,
					delAmount,
					0,
					notRoundedAmount,
					plpc.getProcessBU_ID(),plpc);
			invLine.setInvoiceLineSubType(43L);
			invLine.setAllCostCenterReportLines(costCenterReportLinesExcess);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesExcess);

		}

        if(!onlyExcessLine) {
    		createReplaceAndAutoLines(proxyPL,logProcessing,plpc, invoiceHeader, costCenterReportLinesReplacePerPrice, costCenterInvoiceLinesReplacePerPrice, costCenterReportLinesAutoPerPrice, costCenterInvoiceLinesAutoPerPrice, invoiceLineActivitiesReplacePerPrice, invoiceLineActivitiesAutoPerPrice);
		}

		costCenterReportLinesPerPrice.clear();
		costCenterInvoiceLinesPerPrice.clear();
		costCenterReportLinesReplacePerPrice.clear();
		costCenterInvoiceLinesReplacePerPrice.clear();
		costCenterReportLinesAutoPerPrice.clear();
		costCenterInvoiceLinesAutoPerPrice.clear();
		costCenterReportLinesPerPrice = null;
		costCenterInvoiceLinesPerPrice = null;
		costCenterReportLinesReplacePerPrice = null;
		costCenterInvoiceLinesReplacePerPrice = null;
		costCenterReportLinesAutoPerPrice = null;
		costCenterInvoiceLinesAutoPerPrice = null;

    }

	public double calculateQtyAndInsterInCostReports(ArrayList<java.util.Date> datesToCalculate, ArrayList nonBusinessDaysInArrear, 
			ProductListPerCustomer plpc, ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, double rentPrice, Hashtable allActiveREPLACEMENTPricesPerDate, 
			Hashtable allActiveRENTPricesPerDate, InvoiceHeader invoiceHeader, boolean chargeExcess, CostCenter defaultCostCenter,
			Hashtable costCenterReportLinesPerPrice, ArrayList deliveryNotes, Hashtable costCenterInvoiceLinesPerPrice, 
			java.sql.Date startDate, Hashtable costCenterReportLinesReplacePerPrice, Hashtable costCenterInvoiceLinesReplacePerPrice,
			Hashtable costCenterReportLinesAutoPerPrice, Hashtable costCenterInvoiceLinesAutoPerPrice, Hashtable invoiceLineActivitiesReplacePerPrice,
			Hashtable invoiceLineActivitiesAutoPerPrice, ArrayList costCenterReportLinesExcess, ArrayList costCenterInvoiceLinesExcess,
			ArrayList minQuantityPerCC, int minQuantityForInvoice, HashMap<String, Integer> minQuantityPerCCPerYearWeek, 
			boolean onlyExcessLine, int delAmount, ArrayList plpcLines, ArrayList priceLists) throws ServerArchipelException {
		if (datesToCalculate == null)
			return -999;
		
		int refYear = 0;
		Iterator it = datesToCalculate.iterator();
		HashMap<Integer, Integer> amountsPerWeek = new HashMap<Integer, Integer>();
		int alreadyBilledAmount = 0;
		double rentPriceForExcess = -999;
		while (it.hasNext()) {
			java.sql.Date date = (java.sql.Date)it.next();

			// Non-business days are skipped
			if(nonBusinessDaysInArrear != null && nonBusinessDaysInArrear.contains(date))
				continue;

			int year = ABSUtil.getYearNumberOfWeek(date);
			int week = ABSUtil.getWeekNumber(date);
			
			// Find out whether the customer had active rent lines at this date
			boolean isWeekDeliveryWeek = plpc.isActive(date);
			if(plpc.getMinFrequency() == 5) {
				isWeekDeliveryWeek = DeliverySchemeProcedures.isWeekDeliveryWeek(year, week, plpc.getDeeDeliveryScheme().getFrequency(), plpc.getDeeDeliveryScheme().getOffsetWeek());
				if(!isWeekDeliveryWeek)
					showDebugMessage(proxyPL, logProcessing, 4, "Week " + week + "/" + year + " is not a delivery week for delivery scheme " + plpc.getDeeDeliveryScheme().getCode());
			}
			if(!isWeekDeliveryWeek)
				continue;
			
			double replacementPrice = getPriceAtWeekend(date, allActiveREPLACEMENTPricesPerDate);
			rentPrice = getPriceAtWeekend(date, allActiveRENTPricesPerDate);
			
			if (!hasBM2Excess && refYear != year) {
    			refYear = year;
			    // retrieve the quantities billed per week in previous invoices
			    amountsPerWeek = pdInvoiceLine.getBilledAmountRentGenerated(invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), refYear);
			}
			alreadyBilledAmount = 0;
			if(plpc.getMinFrequency() == 1 && !amountsPerWeek.isEmpty() && amountsPerWeek.get(week) != null)
				alreadyBilledAmount = amountsPerWeek.get(week).intValue();
			if(alreadyBilledAmount != 0)
				showDebugMessage(proxyPL, logProcessing, 4, "Amount " + alreadyBilledAmount + " for product ID " + plpc.getProduct().getID() + " size definition ID " + plpc.getSizeDefinition().getID() + " finishing method ID " + plpc.getFinishingMethod().getID() + " customer ID " + invoiceHeader.getCustomer().getID() + " week " + week + " year " + year);
			
			// Retrieve RQAList adjustment for the calculation of the charge excess
			int minQuantity = 0;
			int minQuantityForExcess = 0;
			ArrayList priceAndMinQuantity = null;
			
			if(chargeExcess) {
			    if(plpc.getChargeExcess() == 2 && !plpc.isAlreadyInvoiced()) {
			    	priceAndMinQuantity = getPriceAndMinQuantityOnPlpcChargedOverAllSizes(proxyPL, logProcessing, plpc, plpcLines, date, priceLists);
			    }
			    minQuantity = plpc.getMinimumQuantity();
			    if(minQuantity == 0) {
			        int rqaQuantity = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), -1L, date, -1L, -1, true);
    				minQuantity = (int)Math.round((plpc.getMinimumTurnAround() * rqaQuantity) / 100.0);
										
				    showDebugMessage(proxyPL, logProcessing, 3, "ChargeExcess= yes, RQAQuantity = " + rqaQuantity + ", minQuantity" + minQuantity +" ,date= " + date);
                }
			}
			
    		if(priceAndMinQuantity != null && priceAndMinQuantity.size() > 0) {
    			rentPriceForExcess = ((Double)priceAndMinQuantity.get(0)).doubleValue();
    			minQuantityForExcess = ((Integer)priceAndMinQuantity.get(1)).intValue();
    		}
    		else {
    			if(chargeExcess && !plpc.isAlreadyInvoiced()) {
    			    minQuantityForExcess = minQuantity;
    			    rentPriceForExcess = rentPrice;
    			}
    		}
			
			CostCenter lastCostCenter = defaultCostCenter;
			
			// Calculate delivered quantities from the delivery notes
			int deliveredAmount = 0;
			if (plpc.getChargeExcess() != 0 || !hasBM2Excess) {
				deliveredAmount = createCostLinesFromDN(proxyPL, logProcessing, plpc, deliveryNotes, costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice, startDate, date, 
				costCenterReportLinesReplacePerPrice, costCenterInvoiceLinesReplacePerPrice, costCenterReportLinesAutoPerPrice, costCenterInvoiceLinesAutoPerPrice, allActiveRENTPricesPerDate, 
				allActiveREPLACEMENTPricesPerDate, chargeExcess, minQuantity, rentPrice, onlyExcessLine, invoiceLineActivitiesReplacePerPrice, invoiceLineActivitiesAutoPerPrice, lastCostCenter, nonBusinessDaysInArrear);
			}
			
			if (chargeExcess && !plpc.isAlreadyInvoiced() && deliveredAmount > minQuantityForExcess) {
			    insertOrUpdateCostCenterReport(costCenterReportLinesExcess, defaultCostCenter, date, (deliveredAmount - minQuantityForExcess));
			    insertOrUpdateCostCenterInvoice(costCenterInvoiceLinesExcess, defaultCostCenter, (deliveredAmount - minQuantityForExcess));
			}

			ArrayList costCenterReportLinesAuto = (ArrayList)costCenterReportLinesAutoPerPrice.get(replacementPrice);
			if(costCenterReportLinesAuto == null)
				costCenterReportLinesAuto = new ArrayList();
			
			int autoReplaceAmount = (int)processCostCenterReport(costCenterReportLinesAuto, 0, 0, 0);
			
			// With min frequency 4 the minimum is only checked when more was delivered than auto-replaced.
			boolean checkMin = plpc.getMinFrequency() != 4 || plpc.getMinFrequency() == 4 && deliveredAmount > autoReplaceAmount;
			
			// Without minimum quantities per cost center and without charge excess, the minimum is calculated here.
			if (checkMin && !chargeExcess && minQuantityPerCC == null) {
			    minQuantity = plpc.getMinimumQuantity();

				if(minQuantity == 0) {
				    int rqaQuantity = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(
				            invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), 
				            plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), date, -1L, -1, true);
				    if(hasBM2Excess)
						// Round minimum amount for the weekly period
						minQuantity = (int)Math.round((plpc.getMinimumTurnAround() * rqaQuantity) / 100.0);
					else
						// Round upward minimum amount for the weekly period
						minQuantity = (int)ABSUtil.roundUp((plpc.getMinimumTurnAround() * rqaQuantity) / 100.0);
					minQuantityForInvoice += minQuantity;
				}
			}
				
			if(minQuantityPerCC != null) {
			    Iterator itMin = minQuantityPerCC.iterator();
			    while(itMin.hasNext()) {
			        CostCenterReport minCostCenterReport = (CostCenterReport)itMin.next();
			        if(minCostCenterReport.getYear() == year && minCostCenterReport.getWeek() == week && (plpc.getMinFrequency() == 1 || ABSUtil.compareSQLDates(date, minCostCenterReport.getDummyDate()) == 0)) {
					    int minQty = (int)Math.round((plpc.getMinimumTurnAround() * (int)minCostCenterReport.getQuantity()) / 100.0);
					    if(plpc.getMinFrequency() == 2 && minQuantityPerCCPerYearWeek != null && minQuantityPerCCPerYearWeek.get("" + minCostCenterReport.getCostCenter().getID() + "*" + year + "*" + week) != null) {
					        minQty = (int)Math.round((plpc.getMinimumTurnAround() * (int)minQuantityPerCCPerYearWeek.get("" + minCostCenterReport.getCostCenter().getID() + "*" + year + "*" + week)) / 100.0);
					    }
					    ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(rentPrice);
                        if (costCenterReportLines == null)
                            costCenterReportLines = new ArrayList();

			        	Iterator itCC = costCenterReportLines.iterator();
			        	boolean foundCC = false;
						while (itCC.hasNext()) {
							//Check if cclReport of the same price exist with same weekNb and same costcenter
							CostCenterReport costReportInfo = (CostCenterReport)itCC.next();
							if (costReportInfo.getCostCenter().getID() == minCostCenterReport.getCostCenter().getID()
									&& costReportInfo.getYear() == year && costReportInfo.getWeek() == week) {
								if(costReportInfo.getQuantity() < minQty) {
								    insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, minCostCenterReport.getCostCenter(), minQty - costReportInfo.getQuantity(), rentPrice, 0.0, true);
								    costReportInfo.setQuantity(minQty);
								}
								foundCC = true;
							}
						}
						if(!foundCC && minQty > 0) {
			        	    minCostCenterReport.setQuantity(minQty);
						    costCenterReportLines.add(minCostCenterReport);
							costCenterReportLinesPerPrice.putIfAbsent(rentPrice, costCenterReportLines);
							//update quantity
							insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, minCostCenterReport.getCostCenter(), minQty, rentPrice, 0.0, true);
						}
                    }
			    }
			}
			else {
				// Subtract already billed minimum amount to minimum calculated in this period.
				double billedQuantity = Math.max(minQuantity - alreadyBilledAmount, deliveredAmount);

				if((ArrayList)costCenterReportLinesPerPrice.get(new Double(rentPrice)) != null)
					billedQuantity -= processCostCenterReportPerWeek((ArrayList)costCenterReportLinesPerPrice.get(new Double(rentPrice)), week, year);
				
				if (!onlyExcessLine && minQuantity - alreadyBilledAmount > deliveredAmount && deliveredAmount >= 0) {
					showDebugMessage(proxyPL, logProcessing, 3, "billedQuantity, " + billedQuantity + " ,minQuantity= " + minQuantity + " ,alreadyBilledAmount = " + alreadyBilledAmount + " ,deliveredAmount = " + deliveredAmount);
					insertOrUpdateCostCenterReportHT(costCenterReportLinesPerPrice, lastCostCenter, date, billedQuantity, rentPrice, false, 0.0);
					//update quantity
					insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, lastCostCenter, billedQuantity, rentPrice, 0.0, true);
	
					if(!hasBM2Excess) {
						if(plpc.getMinFrequency() == 1 || plpc.getMinFrequency() == 5)
							showDebugMessage(proxyPL, logProcessing, 4, "Already billed " + alreadyBilledAmount + " in " + year + "/" + week);
	
						showDebugMessage(proxyPL, logProcessing, 4, "Date: " + date + ", Billed " + billedQuantity + ", Min " + minQuantity + ", Delivered " + deliveredAmount + ", rentPrice=" + rentPrice);
					}
				}
			}
			
			startDate = date;
			delAmount += deliveredAmount;
		}
		
		return rentPriceForExcess;
	}
	
	private void createReplaceAndAutoLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, ProductListPerCustomer plpc,
			InvoiceHeader invoiceHeader, Hashtable costCenterReportLinesReplacePerPrice,
			Hashtable costCenterInvoiceLinesReplacePerPrice, Hashtable costCenterReportLinesAutoPerPrice,
			Hashtable costCenterInvoiceLinesAutoPerPrice, Hashtable invoiceLineActivitiesReplacePerPrice,
			Hashtable invoiceLineActivitiesAutoPerPrice) throws ServerArchipelException {
		if (isInvoiceLineTypeDefined(7)) {
			if (costCenterReportLinesReplacePerPrice != null && costCenterReportLinesReplacePerPrice.size() != 0) {
				// Loop prices
				Iterator itCostCenterReportLinesPerPrice = costCenterReportLinesReplacePerPrice.keySet().iterator();
				while (itCostCenterReportLinesPerPrice.hasNext()) {
					Double dPrice = ((Double)itCostCenterReportLinesPerPrice.next());
					
					double price = dPrice;
					double discount = 0;
					
					// Retrieve the lines and activities for this price
					ArrayList costCenterReportLinesReplace = (ArrayList)costCenterReportLinesReplacePerPrice.get(dPrice);
					ArrayList costCenterInvoiceLinesReplace = (ArrayList)costCenterInvoiceLinesReplacePerPrice.get(dPrice);
					ArrayList invoiceLineActivitiesReplace = (ArrayList)invoiceLineActivitiesReplacePerPrice.get(dPrice);
					
					double billQuantity = processCostCenterReport(costCenterReportLinesReplace, price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2);
					
					// Calculate amounts for both costcenter report lines & invoice lines
					double notRoundedAmount = 0;
					if (price != -999)
						notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLinesReplace, price, discount, 
							invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1);
					
					processInvoiceLineActivitiesPerProc(invoiceLineActivitiesReplace, price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1);
						
					InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[7], invoiceHeader, plpc.getProduct(), 
					    plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(),
					    plpc.getSoilCountMethod(), price, discount, billQuantity, (int)billQuantity, 0, notRoundedAmount, plpc.getProcessBU_ID(), plpc);
							
					invLine.setParentInvoiceLineType(invoiceLineTypes[1]);													
					invLine.setAllCostCenterReportLines(costCenterReportLinesReplace);
					invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesReplace);

					boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesReplace);					
					if (hasMoreBU)
						createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesReplace, invLine);												
				}
			}
		}
	
		if (isInvoiceLineTypeDefined(8)) {
			if (costCenterReportLinesAutoPerPrice != null && costCenterReportLinesAutoPerPrice.size() != 0) {
				// Loop prices
				Iterator itCostCenterReportLinesAutoPerPrice = costCenterReportLinesAutoPerPrice.keySet().iterator();
				while (itCostCenterReportLinesAutoPerPrice.hasNext()) {
					Double dPrice = ((Double)itCostCenterReportLinesAutoPerPrice.next());
					
					double price = dPrice;
					double discount = 0;
					
					// Retrieve the lines and activities for this price
					ArrayList costCenterReportLinesAuto = (ArrayList)costCenterReportLinesAutoPerPrice.get(dPrice);
					ArrayList costCenterInvoiceLinesAuto = (ArrayList)costCenterInvoiceLinesAutoPerPrice.get(dPrice);
					ArrayList invoiceLineActivitiesAuto = (ArrayList)invoiceLineActivitiesAutoPerPrice.get(dPrice);
					
					double billQuantity = processCostCenterReport(costCenterReportLinesAuto, price, discount, 
						invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
					
					// Calculate amounts for both costcenter report lines & invoice lines
					double notRoundedAmount = 0;
					if (price != -999)
						notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLinesAuto, price, discount, 
							invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor());
					
					processInvoiceLineActivitiesPerProc(invoiceLineActivitiesAuto, price, discount, 
							invoiceHeader.getCurrency().getInvoiceAmountDecimals(), plpc.getFinishingMethod().getPriceFactor());
						
					InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[8], 
							invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), 
							plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, billQuantity, 
							(plpc.isDeliverReplaceQty() ? (int)billQuantity : 0), 0, notRoundedAmount, plpc.getProcessBU_ID(), plpc);
					invLine.setParentInvoiceLineType(invoiceLineTypes[1]);													
					invLine.setAllCostCenterReportLines(costCenterReportLinesAuto);
					invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesAuto);
					
					boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesAuto);					
					if (hasMoreBU)
						createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesAuto, invLine);					
				}
			}
		}
	}

		private int createCostLinesFromDN(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            ProductListPerCustomer plpc, ArrayList deliveryNotes,
            Hashtable costCenterReportLinesPerPrice,
            Hashtable costCenterInvoiceLinesPerPrice, java.sql.Date startDate,
            java.sql.Date endDate, Hashtable costCenterReportLinesReplacePerPrice,
            Hashtable costCenterInvoiceLinesReplacePerPrice,
            Hashtable costCenterReportLinesAutoPerPrice,
            Hashtable costCenterInvoiceLinesAutoPerPrice, Hashtable allActiveRENTPricesPerDate,
            Hashtable allActiveREPLACEMENTPricesPerDate,
            boolean chargeExcess, int minQuantity, double rentPrice, boolean onlyExcessLine,
            Hashtable invoiceLineActivitiesReplacePerPrice,
            Hashtable invoiceLineActivitiesAutoPerPrice, CostCenter lastCostCenter,
            ArrayList nonBusinessDaysInArrear)
            throws ServerArchipelException
    {
        int delAmount = 0;

        Iterator it = deliveryNotes.iterator();
        while(it.hasNext())
        {
            PackingNote packingNote = (PackingNote)it.next();

            if(packingNote.getFreeOfChargeReason() != null)
            {//the note does not need to be invoiced (already marked)
            	packingNote.setAllPackingNoteLines(null);
                continue;
            }

            if((
                (nonBusinessDaysInArrear != null) && (nonBusinessDaysInArrear.contains(packingNote.getDeliveryDate()))
            	)
            	||
                (!plpc.isActive(packingNote.getDeliveryDate()))
                ||
                ((startDate != null) && (ABSUtil.compareSQLDates(startDate, packingNote.getDeliveryDate()) >= 0))
                ||
                (ABSUtil.compareSQLDates(packingNote.getDeliveryDate(), endDate) > 0)
                ||
                (packingNote.getAllPackingNoteLines() == null)
            ) continue;
            Iterator itLines = packingNote.getAllPackingNoteLines().iterator();
            while(itLines.hasNext())
            {
                PackingNoteLine pnLine = (PackingNoteLine)itLines.next();
                if((pnLine.getDbFlag() == 'D')
                || (plpc.getProduct().getID() != pnLine.getProduct().getID())
                || ((plpc.getSizeDefinition().getID() != pnLine.getSizeDefinition().getID())
                    && (!plpc.getSizeDefinition().getCode().equals("*"))
                    && (plpc.getChargeExcess() != 2))
                || (!chargeExcess && (plpc.getFinishingMethod().getID() != pnLine.getFinishingMethod().getID()))
                )
                {
                    continue;
                }

               	int deliveredAmt = pnLine.getDeliveredAmount() - pnLine.getNoChargeFirstIssue() -
               		pnLine.getNoChargeActiveSeason() - pnLine.getNoChargeFirstIssueCog() -
               		pnLine.getDeliveredExclExcessQty() - pnLine.getNoChargePrevRejected() -
               		pnLine.getNoChargePrevShortage() - pnLine.getNoChargeGDDeliveryForPool()
               		- pnLine.getCleanLoadQty()
               		;
               	delAmount += deliveredAmt;
               	showDebugMessage(proxyPL, logProcessing, 3, "NOTE=" + packingNote.getNoteNumber() + ", QTY=" + deliveredAmt);

                //take the replacement price that is active in the (last day of) week of the date
                double replacementPrice = getPriceAtWeekend(packingNote.getDeliveryDate(), allActiveREPLACEMENTPricesPerDate);

                //the rent price is only looked up per date when no excess is charged
                if(!chargeExcess)
                    rentPrice = getPriceAtWeekend(packingNote.getDeliveryDate(), allActiveRENTPricesPerDate);

                boolean skipPLPC = false;
                if(hasBM2Excess && (minQuantity == 0) && (plpc.getChargeExcess() == 0))
                {
                    skipPLPC = true;
                }

                double qtyDelivered = 0;
                if(!onlyExcessLine)
                {
                    qtyDelivered = insertOrUpdateCostCenterReportHT(costCenterReportLinesPerPrice,
                        packingNote.getDistributionPoint().getCostCenter(),
                        packingNote.getDeliveryDate(), deliveredAmt,
                        rentPrice, chargeExcess, minQuantity);

                    insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice,
                        packingNote.getDistributionPoint().getCostCenter(),
                        deliveredAmt, rentPrice,
                        deliveredAmt, true, chargeExcess, minQuantity);


                    updateReplaceAndAuto(plpc, packingNote, pnLine, costCenterReportLinesReplacePerPrice,
                                             costCenterInvoiceLinesReplacePerPrice,
                                             costCenterReportLinesAutoPerPrice,
                                             costCenterInvoiceLinesAutoPerPrice,
                                             replacementPrice, invoiceLineActivitiesReplacePerPrice,
                                             invoiceLineActivitiesAutoPerPrice);
               }
               pnLine.setDbFlag('D');//it has been processed
            }
        }
        return delAmount;
    }


    private void updateReplaceAndAuto(ProductListPerCustomer plpc, PackingNote packingNote,
                                      PackingNoteLine pnLine, Hashtable costCenterReportLinesReplacePerPrice,
                                      Hashtable costCenterInvoiceLinesReplacePerPrice,
                                      Hashtable costCenterReportLinesAutoPerPrice,
                                      Hashtable costCenterInvoiceLinesAutoPerPrice,
                                      double price, Hashtable invoiceLineActivitiesReplacePerPrice,
                                      Hashtable invoiceLineActivitiesAutoPerPrice)
        throws ServerArchipelException
    {
        //REPLACEMENT
                //make CostCenterReportLine on replacement quantity for the replacement price that is in this(last) week
        		if((plpc.shouldInvoice(7, 0)) &&
          		   (pnLine.getReplacementQty() != 0))
        		{
	                insertOrUpdateCostCenterReportHT(costCenterReportLinesReplacePerPrice,
	                    packingNote.getDistributionPoint().getCostCenter(),
	                    packingNote.getDeliveryDate(), pnLine.getReplacementQty(),
	                    price, false, 0.0);

	                //make CostCenterInvoiceLine on replacement quantity for the replacement price that is in this (last) week
	                insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesReplacePerPrice,
	                    packingNote.getDistributionPoint().getCostCenter(),
	                    pnLine.getReplacementQty(), price);

	                //finally the InvoiceLineActivityPerProcessBusinessUnit table
	                insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(invoiceLineActivitiesReplacePerPrice,
	                    packingNote.getProcessBU(), /*vat*/null, packingNote.getDeliveryDate(),
	                    pnLine.getReplacementQty(), price);
        		}

        //AUTOMATIC REPLACEMENT
        if((plpc.shouldInvoice(8, 0)) &&
            (pnLine.getAutoReplacementQty() != 0))
        {
            //make CostCenterReportLine on autoreplacement quantity for the autoreplacement price
            insertOrUpdateCostCenterReportHT(costCenterReportLinesAutoPerPrice,
                packingNote.getDistributionPoint().getCostCenter(),
                packingNote.getDeliveryDate(), pnLine.getAutoReplacementQty(),
                price, false, 0.0);

            //make CostCenterInvoiceLine on autoreplacement quantity for the autoreplacement price
            insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesAutoPerPrice,
                packingNote.getDistributionPoint().getCostCenter(),
                pnLine.getAutoReplacementQty(), price);

            //finally the InvoiceLineActivityPerProcessBusinessUnit table
            insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(invoiceLineActivitiesAutoPerPrice,
                packingNote.getProcessBU(), /*vat*/null, packingNote.getDeliveryDate(),
                pnLine.getAutoReplacementQty(), price);
        }
    }


    private void createRENTInvoiceLinesFromSDL(ProxyCallbackProgressListener proxyPL,
        ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader,
        ArrayList helperDates, ProductListPerCustomer plpc,
        Hashtable allActiveRENTPricesPerDate, ArrayList discountLists,
        Hashtable deliveredAmtIncludingNoChargePerPrice,
        Hashtable deliveredAmtPerDelSchemePerPrice
   	)	throws ServerArchipelException
    {
        if((helperDates == null) || (helperDates.size() == 0))
        {
            return;
        }

        Date startDate = (Date)helperDates.get(0);
        Date endDate = (Date)helperDates.get(helperDates.size() - 1);
        ArrayList endWeekends = helperDates;
        if(hasBDE && (invoiceHeader.getNextPeriodStartDate() == null) &&
           (previousIH != null) && (previousIH.getEndDate() != null))
        {
	        //inverted logic:
	        //if end date of previous is in previous week
	        //if there is no end of week, then add end date.
	        if((ABSUtil.getABSDayOfWeek(previousIH.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5)) &&
	           (ABSUtil.getWeekNumber(startDate) == ABSUtil.getWeekNumber(previousIH.getEndDate())) &&
	           (endWeekends.contains(startDate)))
	        {
	            endWeekends.remove(0);//remove first date (outside sched period)
	        }
	        if((ABSUtil.compareSQLDates(ABSUtil.getDateABSLastDayOfWeek(invoiceHeader.getEndDate()),
                               endDate) !=0) &&
	           (ABSUtil.getABSDayOfWeek(invoiceHeader.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5)))
	        {
	        	endWeekends.add(invoiceHeader.getEndDate());
	        }
        }
        else //current
	    if(hasBDE && (!ABSUtil.containsDate(endWeekends, invoiceHeader.getEndDate())) &&
           (ABSUtil.getABSDayOfWeek(invoiceHeader.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5)) &&
           (ABSUtil.getWeekNumber(invoiceHeader.getNextPeriodStartDate()) != ABSUtil.getWeekNumber(invoiceHeader.getEndDate())))
        {
            endWeekends.add(invoiceHeader.getEndDate());
        }
        if(hasBDE && (invoiceHeader.getNextPeriodStartDate() != null) &&
           (previousIH != null) && (previousIH.getNextPeriodStartDate() == null) &&
           (ABSUtil.getABSDayOfWeek(previousIH.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5)) &&
           (ABSUtil.getWeekNumber(startDate) == ABSUtil.getWeekNumber(previousIH.getEndDate()))
           && (endWeekends.contains(startDate)))
        {
            endWeekends.remove(0);//remove first date (outside sched period)
        }

        if((invoiceHeader.getInvoiceFrequency().getID() == 115L) ||
          isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()))
        {
            startDate = endDate;
            endWeekends = new ArrayList();
            if(hasBDE && (invoiceHeader.getNextPeriodStartDate() == null) &&
               (previousIH != null) && (previousIH.getEndDate() != null))
            {
		        if((ABSUtil.compareSQLDates(ABSUtil.getDateABSLastDayOfWeek(invoiceHeader.getEndDate()),
                                         endDate) != 0) &&  //last invoice line is before integrity end date
		           (ABSUtil.getABSDayOfWeek(invoiceHeader.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5)))
		        {
		            endWeekends.add(invoiceHeader.getEndDate());
		        }
            }
            else
            {
            	endWeekends.add(endDate);//only for integrity date
            }
        }

        showDebugMessage(proxyPL, logProcessing, 3, "process SDL: start date=" + startDate + ", end date=" + endDate);

        //select Standard Delivery Line, for PLPC
        ArrayList standardDeliveryLines = pdStandardDeliveryLine.getSDLToInvoice(
            plpc.getID(), startDate, endDate);

        if((standardDeliveryLines == null) ||
           (standardDeliveryLines.size() == 0))
        {
            return;
        }

        //
        //REMOVE those StandardDeliveryLines with fixed rent qty = 0
        //
        Iterator it = standardDeliveryLines.iterator();
        while(it.hasNext())
        {
            StandardDeliveryLine sdl = (StandardDeliveryLine)it.next();
            if(sdl.getFixedRentQuantity() == 0)
                it.remove();
        }

        double discount = plpc.getCurrentDiscountValue(2);

        if(plpc.isRentPriceFrequency())
        {
            showDebugMessage(proxyPL, logProcessing, 3, "Rent price frequency");
            createRENTInvoiceLinesFromSDL_PriceFrequency(proxyPL, logProcessing, invoiceHeader, endWeekends,
                plpc, standardDeliveryLines, discount,
                deliveredAmtPerDelSchemePerPrice,
                ((plpc.isStraightEvenExchange())?null:deliveredAmtIncludingNoChargePerPrice));
        }
        else //for every "distinct"price available!
        {
            showDebugMessage(proxyPL, logProcessing, 3, "Rent price no frequency");

            //an all-size counter charges the same price for all sizes,
            //therefore all the plpc's for the same counter are invoiced together
            if(plpc.getSizeDefinition().getCode().equals("*"))
            {
                //get all plpc groupings for the counter of this PLPC line and invoice them
                //together (that means: include the delivered quantities of certain
                //sizes for the same price as for the all-size counter)
                ArrayList dummyPLPCs = getDummyPLPCLinesFromSDL_NeglectPrices(proxyPL, logProcessing, invoiceHeader, plpc,
                    endWeekends, standardDeliveryLines);

                if(dummyPLPCs != null)
                {
                    Iterator itDummy = dummyPLPCs.iterator();
                    while(itDummy.hasNext())
                    {
                        ProductListPerCustomer dummyPLPC = (ProductListPerCustomer)itDummy.next();
                        double dummyDiscount = dummyPLPC.getCurrentDiscountValue(2);
                        createRENTInvoiceLinesFromSDL_PriceNoFrequency(proxyPL, logProcessing, invoiceHeader, endWeekends,
                            dummyPLPC, standardDeliveryLines,
                            dummyDiscount,
                            deliveredAmtIncludingNoChargePerPrice,
                            allActiveRENTPricesPerDate);

                    }

                    return;
                }
            }
            else
            {
                createRENTInvoiceLinesFromSDL_PriceNoFrequency(proxyPL, logProcessing, invoiceHeader, endWeekends,
                    plpc, standardDeliveryLines, discount,
                    deliveredAmtIncludingNoChargePerPrice, allActiveRENTPricesPerDate);
            }
        }
    }

    private void createRENTInvoiceLinesFromSDL_PriceFrequency(ProxyCallbackProgressListener proxyPL,
                                                              ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader,
                                                              ArrayList helperDates, ProductListPerCustomer plpc,
                                                              ArrayList standardDeliveryLines,
                                                              double discount, Hashtable deliveredAmtPerDelSchemePerPrice,
                                                              Hashtable deliveredAmtIncludingNoChargePerPrice)
    		                                                throws ServerArchipelException
    {
        //next, make groups of Standard Delivery Lines that belong to the
        //same delivery schedule and are for the same date
        Hashtable sdlPerPrice = null;
        //loop the helperdates, and for every date take the right rent price
        //store the rent price also and every list of standard delivery lines (for that date)
        //is linked to a rent price!!!

        Hashtable sdlPerPricePerFrequency = new Hashtable();

        int frequency = -1;
        ArrayList standardDeliveryLinesAndDates = null;
        Iterator itHelperDates = helperDates.iterator();
        while(itHelperDates.hasNext())
        {
            Date date = (Date)itHelperDates.next();
            frequency = -1;
            Iterator itSDL = standardDeliveryLines.iterator();
            while(itSDL.hasNext())
            {
                StandardDeliveryLine sdl = (StandardDeliveryLine)itSDL.next();
                if((sdl.getDeliveryScheme() != null) &&
                    shouldBillRentFromSDL(sdl, date, false))
                {
                    if((frequency == -1) ||
                       (frequency != sdl.getDeliveryScheme().getFrequency()))
                    {
                        frequency = sdl.getDeliveryScheme().getFrequency();
                        if(sdlPerPricePerFrequency.get(new Integer(frequency)) == null)
                        {
                            sdlPerPrice = new Hashtable();
                            sdlPerPricePerFrequency.put(new Integer(frequency), sdlPerPrice);
                        }
                        else
                            sdlPerPrice = (Hashtable)sdlPerPricePerFrequency.get(new Integer(frequency));

                        GenericPrice gPrice = pdPrices.findChangesPerWeekPrice(plpc.getRentType(hasUnderUse),
                            frequency, invoiceHeader.getCustomer().getID(),
                            sdl.getProductListPerDistrPoint().getProduct().getID(),
                            sdl.getProductListPerDistrPoint().getSizeDefinition().getID(),
                            sdl.getProductListPerDistrPoint().getFinishingMethod().getID(),
                            ((invoicePriceDeterminationMethod == 0)?invoiceHeader.getEndDate():date));
                        Double price = (gPrice == null)?-999.0:gPrice.getPrice();
                        String txtPrice = ", Price=" + price;
                        if(invoiceHeader.getInvoiceFrequency().getID() == 115L)
                        {
                        	price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, 4.33);
                            txtPrice = ", Price/month=" + price;
                        }
                        else
                        if(isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()))
                        {
                            txtPrice = ", Price/month=" + price;
                        }
                        standardDeliveryLinesAndDates = (ArrayList)sdlPerPrice.get(price);
                        if(standardDeliveryLinesAndDates == null)
                        {
                            standardDeliveryLinesAndDates = new ArrayList();
                        }

                        sdlPerPrice.put(price, standardDeliveryLinesAndDates);
                        showDebugMessage(proxyPL, logProcessing, 4, "Frequency=" + frequency +
                            ", date=" + date + txtPrice);
                    }
                    standardDeliveryLinesAndDates.add(sdl);
                    standardDeliveryLinesAndDates.add(date);
                }
            }
        }

        Enumeration enumFreqIter = sdlPerPricePerFrequency.keys();
        while(enumFreqIter.hasMoreElements())
        {
            Integer freqKey = (Integer)enumFreqIter.nextElement();
            sdlPerPrice = (Hashtable)sdlPerPricePerFrequency.get(freqKey);

            Enumeration enumIter = sdlPerPrice.keys();
            while(enumIter.hasMoreElements())
            {
                Double price = (Double)enumIter.nextElement();
                if(deliveredAmtIncludingNoChargePerPrice == null)
                {//this is possible for the straight even exchange special case
                    //convert it to a Hashtable with CostCenter keys
                    Hashtable delAmountsPerScheme = (Hashtable)
                        deliveredAmtPerDelSchemePerPrice.get(price);

                    Hashtable deliveredAmtIncludingNoChargeCC =
                        calculateCCDeliveredAmount((ArrayList)sdlPerPrice.get(price),
                            delAmountsPerScheme, true);

                    //create RentInvoiceLine for every helperDate and overall .Quantity
                    createRENTInvoiceLineFromSDL(proxyPL, logProcessing, invoiceHeader,
                        plpc, helperDates, (ArrayList)sdlPerPrice.get(price), price, discount,
                        deliveredAmtIncludingNoChargeCC);
                }
                else
                {
                    createRENTInvoiceLineFromSDL(proxyPL, logProcessing, invoiceHeader,
                        plpc, helperDates, (ArrayList)sdlPerPrice.get(price), price, discount,
                 		  (Hashtable)deliveredAmtIncludingNoChargePerPrice.get(price));
                }
            }

            sdlPerPrice.clear();
            sdlPerPrice = null;
        }
    }

    //for each distinct price, create the rent invoice lines
    private void createRENTInvoiceLinesFromSDL_PriceNoFrequency(ProxyCallbackProgressListener proxyPL,
                                                                ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader,
                                                                ArrayList helperDates, ProductListPerCustomer plpc,
                                                                ArrayList standardDeliveryLines,
                                                                double discount, Hashtable deliveredAmtIncludingNoChargePerPrice,
                                                                Hashtable allActiveRENTPricesPerDate)
    		                                                   throws ServerArchipelException
    {
        //the Hashtable sdlPerPrice contains for every price an arraylist
        //of all sdl's that will be invoiced for that price (that price can
        //be contained in more than one week
        Hashtable sdlPerPrice = new Hashtable();
        ArrayList standardDeliveryLinesAndDates = null;

        Iterator itHelperDates = helperDates.iterator();
        while(itHelperDates.hasNext())
        {
            Date date = (Date)itHelperDates.next();
            Double dPrice = (Double)allActiveRENTPricesPerDate.get(date);
            double price = (dPrice != null)?dPrice.doubleValue():-999;
            String txtPrice = ", Price=" + price;
            if((invoiceHeader.getInvoiceFrequency().getID() == 115L) ||
               (invoiceHeader.getInvoiceFrequency().getID() == 112L)
              || isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()))
            {
                txtPrice = ", Price/month=" + price;
            }
            Iterator itSDL = standardDeliveryLines.iterator();
            while(itSDL.hasNext())
            {
                StandardDeliveryLine sdl = (StandardDeliveryLine)itSDL.next();
                if(shouldBillRentFromSDL(sdl, date, false))
                {
                    standardDeliveryLinesAndDates = (ArrayList)sdlPerPrice.get(price);
                    if(standardDeliveryLinesAndDates == null)
                    {
                        standardDeliveryLinesAndDates = new ArrayList();
                    }
                    standardDeliveryLinesAndDates.add(sdl);
                    standardDeliveryLinesAndDates.add(date);
                    sdlPerPrice.put(price, standardDeliveryLinesAndDates);

                    showDebugMessage(proxyPL, logProcessing, 6, "StDelLineID=" + sdl.getID() +
                            ",Date=" + date + txtPrice);
                }
            }
        }

        Enumeration enumIter = sdlPerPrice.keys();
        while(enumIter.hasMoreElements())
        {
            Object obj =  enumIter.nextElement();
            if(obj == null)
            {
            	continue;
            }
            Double price = (Double)obj;


            //create RentInvoiceLine for every helperDate and overall .Quantity
            createRENTInvoiceLineFromSDL(proxyPL, logProcessing,
                invoiceHeader, plpc, helperDates,
                (ArrayList)sdlPerPrice.get(price), price, discount,
                (Hashtable)deliveredAmtIncludingNoChargePerPrice.get(price));
        }

        sdlPerPrice.clear();
        sdlPerPrice = null;
        standardDeliveryLinesAndDates = null;
    }

//	create invoice line for a standard amount rent if concats line grouped by price
//	@param sdlsWithDate	>>> array of SDL and the date to which SDL must be included
    private void createRENTInvoiceLineFromSDL(
        ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
        InvoiceHeader invoiceHeader, 
        ProductListPerCustomer plpc, 
        ArrayList endWeekends, ArrayList sdlsWithDate /* !!! each time to SDL comes is date!!*/, 
        double price, double discount,
        Hashtable deliveredAmtIncludingNoChargeCC) throws ServerArchipelException{
    	
    	ArrayList costCenterReportLines = new ArrayList();
        ArrayList costCenterInvoiceLines = new ArrayList();
    	Iterator it = sdlsWithDate.iterator();
    	int frequency = -1;
        String frequencies = "";
        DeliveryScheme delSchemeWithMinFrequency = null;
        Hashtable costCenterInvoiceLinesPerBudget = new Hashtable();
        Hashtable costCenterReportLinesPerBudget = new Hashtable();
    	while(it.hasNext()){
    		StandardDeliveryLine sdl = (StandardDeliveryLine)it.next();
    		java.sql.Date date = (java.sql.Date)it.next();
            if (sdl.getDeliveryScheme() != null){
               if(delSchemeWithMinFrequency == null ||
                  delSchemeWithMinFrequency.getFrequency() > sdl.getDeliveryScheme().getFrequency())
                  delSchemeWithMinFrequency = sdl.getDeliveryScheme();
            }
    		int year = ABSUtil.getYearNumberOfWeek(date);
    		int week = ABSUtil.getWeekNumber(date);
			boolean useBudget = false;
			if (plpc.getBudgetUsage() == 2
				&& plpc.getCustomerBudegetDef() != null){
					CustomerBudgetDefinition budget = plpc.getCustomerBudegetDef();
						if (ABSUtil.compareSQLDates(budget.getStartDate(), invoiceHeader.getEndDate()) <= 0 
						&& ABSUtil.compareSQLDates(budget.getEndDate(), invoiceHeader.getEndDate()) >= 0
						&& budget.isUsedForInvoicing()) useBudget = true;
			}
			String budgetCode = "";
			if (useBudget){
        		if (sdl.getProductListPerCustomer().getAllowReturnToStock() > 0)
        			//always budget code empty for products that can be returned to stock
        			budgetCode = "";
        		else
        		   budgetCode = plpc.getCustomerBudegetDef().getCode();
        		if (!budgetCode.equals("")){
		        	//check whether the budget code must be used or not. If the budget code of the CostCenter
		        	//is contained as non budgeted code in the PLPC, then the budget code of the CostCenter
		        	//must not be used
		        	ArrayList<PLPCDistribPointNoBudget> list = plpc.getAllPLPCDistribPointNoBudget();
		        	if (list != null){
			        	Iterator<PLPCDistribPointNoBudget> it2 = list.iterator();
			        	while(it2.hasNext()){
			        		PLPCDistribPointNoBudget plpcDistribPointNoBudget = it2.next();
			        		if (sdl.getProductListPerDistrPoint().getDistributionPoint().equals(plpcDistribPointNoBudget.getDistributionPoint())){
			        			budgetCode = "";
			        			break;
			        		}
			        	}
		        	}
        		}
			}
    		insertOrUpdateCostCenterInvoiceBudget(costCenterInvoiceLinesPerBudget, sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter(), sdl.getFixedRentQuantity(), false, budgetCode);
    		insertOrUpdateCostCenterReportBudget(costCenterReportLinesPerBudget, sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter(), year, week, sdl.getFixedRentQuantity(), budgetCode);
    		showDebugMessage(proxyPL, logProcessing, 
    						6, 
    						"StdDelLineID=" + sdl.getID() + ", FixedRentQty=" + sdl.getFixedRentQuantity() + ", date=" + date + ", costCenterID=" + sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter().getID());
            if (plpc.isRentPriceFrequency() && price == -999
                    && sdl.getDeliveryScheme() != null
                    && sdl.getDeliveryScheme().getFrequency() != frequency) {
                frequency = sdl.getDeliveryScheme().getFrequency();
                frequencies += "," + frequency;
            }
    	}
    	//loop over all the budget codes and create an invoice line per budget code
    	if (costCenterReportLinesPerBudget != null && costCenterReportLinesPerBudget.size() != 0){
            double basePrice = price;
            double baseDiscount = discount;
            Iterator itCostCenterReportLinesPerBudget = costCenterReportLinesPerBudget.keySet().iterator();
            while(itCostCenterReportLinesPerBudget.hasNext()){
                //each budget line starts from the original price and discount
                price = basePrice;
                discount = baseDiscount;
                String budget = (String)itCostCenterReportLinesPerBudget.next();
                costCenterReportLines = (ArrayList)costCenterReportLinesPerBudget.get(budget);
                costCenterInvoiceLines =  (ArrayList)costCenterInvoiceLinesPerBudget.get(budget);
		        if (isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())
		        	&& price != -999){
		        	price = price * invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
		        }
		        if (isNETPRICEONINVOICE && price != -999){
		        	price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
		        	discount = 0;
		        }			
                double quantity =
      	             processCostCenterReport(costCenterReportLines,
      	            		 				 price, discount, 
    		 								 invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 
    		 								 plpc.getFinishingMethod().getPriceFactor(),
                                             invoiceHeader, 1);
    	        int deliveredAmtIncludingNoCharge = processCCDelAmounts(deliveredAmtIncludingNoChargeCC, costCenterInvoiceLines);
    	        double notRoundedAmount = 0.0;
    	        if (price != -999)
					notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLines, price, 
                                      						   discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals() +
                                                                       2,
                                                                       plpc.getFinishingMethod().getPriceFactor(),
                                                                       invoiceHeader,
                                                                       1);

                InvoiceLine invLine = createProductInvoiceLine(proxyPL, logProcessing,
                                                               this.invoiceLineTypes[1], 
                                                               invoiceHeader, 
                                                               plpc.getProduct(), 
                                                        	   plpc.getSizeDefinition(),
                                                        	   plpc.getFinishingMethod(),
                                                        	   plpc.getCustomCode(),
                                                               plpc.getCustomDescription(),
                                                               plpc.getBillingMethod(),
                                                               plpc.getSoilCountMethod(),
                                                               price,
                                                               discount,
                                                               quantity,
                                                               deliveredAmtIncludingNoCharge,
                                                               0, 
                                                               notRoundedAmount, 
                                                               plpc.getProcessBU_ID(),
                                                               0, 
                                                               budget,
                                                               plpc);
                //add remark to invoice line if price frequency
                if (plpc.isRentPriceFrequency() && price == -999)
                   invLine.setRemark(res.getString(" invLine_Remark") + " " + frequencies.substring(1));
                //delivery scheme with minimal frequency
                if (delSchemeWithMinFrequency != null)
                   ((InvoiceLineProduct)invLine).setDeliverySchemeCode(delSchemeWithMinFrequency.getCode());
                invLine.setAllCostCenterReportLines(costCenterReportLines);
                invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
            }
		}
    }
//	create invoice line for rent quantity adjustment variable amount rent
//	@param helperDates		>>> valid endWeekends to use that are the endWeekends of
//							>>> the period if the the invoice contains frequency weekly
//							>>> or the last endweekend of the period if invoice contains frequency montly or simple
//							
//	@param justAdditions	>>> when true in the rent it must be created just invoicelines for all the delta if
//											if was additions made on that week
   private void createRENTInvoiceLinesFromRQA(ProxyCallbackProgressListener proxyPL,
                                                     ScheduledProcessLogFile logProcessing,
                                                     InvoiceHeader invoiceHeader,
                                                     ArrayList helperDates,
                                                     ProductListPerCustomer plpc,
                                                     Hashtable deliveredAmtIncludingNoChargePerPrice,
                                                     Hashtable allActiveRENTPricesPerDate,
                                                     java.sql.Date startDate, java.sql.Date endDate)throws ServerArchipelException{
   	createRENTInvoiceLinesFromRQA(proxyPL,
                                       logProcessing,
                                       invoiceHeader,
                                       helperDates,
                                       plpc,
                                       deliveredAmtIncludingNoChargePerPrice,
                                       allActiveRENTPricesPerDate,
                                       startDate, endDate, false, false);
   }

   private void createRENTInvoiceLinesFromRQA(ProxyCallbackProgressListener proxyPL,
           ScheduledProcessLogFile logProcessing,
           InvoiceHeader invoiceHeader,
           ArrayList helperDates,
           ProductListPerCustomer plpc,
           Hashtable deliveredAmtIncludingNoChargePerPrice,
           Hashtable allActiveRENTPricesPerDate,
           java.sql.Date startDate, java.sql.Date endDate,
           boolean inadvance, boolean justAdditions)throws ServerArchipelException{
   	if (helperDates == null || helperDates.size() == 0) return;
    showDebugMessage(proxyPL,logProcessing, 3, "process RQA");
    double discount = plpc.getCurrentDiscountValue(2);
    //when the invoice frequency is not weekly, only the last weekend of the period is used
    ArrayList endWeekends = helperDates;
	if (invoiceHeader.getInvoiceFrequency().getID() == 115L
		|| invoiceHeader.getInvoiceFrequency().getID() == 112L
		|| isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())){
		endWeekends = new ArrayList();
		if (helperDates.size() > 0)
		   endWeekends.add(helperDates.get(helperDates.size()-1));
	}
	boolean useBudget = false;
	if (plpc.getBudgetUsage() == 2
		&& plpc.getCustomerBudegetDef() != null){
			CustomerBudgetDefinition budget = plpc.getCustomerBudegetDef();
				if (ABSUtil.compareSQLDates(budget.getStartDate(), endDate) <= 0 
				&& ABSUtil.compareSQLDates(budget.getEndDate(), endDate) >= 0
				&& budget.isUsedForInvoicing()) useBudget = true;
	}
    ArrayList standardDeliveryLines = pdStandardDeliveryLine.getSDLToInvoice(plpc.getID(), startDate, endDate, false, invoiceInactiveCPLProducts);
    if (standardDeliveryLines == null || standardDeliveryLines.size() == 0) return;
    Iterator itSdl = standardDeliveryLines.iterator();
    Hashtable costCenterReportLinesPerBudgetPrice = new Hashtable();
    Hashtable costCenterInvoiceLinesPerBudgetPrice = new Hashtable();
    double coef = invoiceHeader.getCustomer().getContractCoefficient() == 0 ? 1 : invoiceHeader.getCustomer().getContractCoefficient();
    while(itSdl.hasNext()){
    	StandardDeliveryLine sdl = (StandardDeliveryLine)itSdl.next();
	    ArrayList costCenterReportLinesRQA = pdRentalQuantityAdjustment.getRQAtoInvoicePerCostCenter(invoiceHeader.getCustomer().getID(),
				plpc.getProduct().getID(),
				plpc.getSizeDefinition().getID(),
				plpc.getFinishingMethod().getID(),
				endWeekends, sdl.getID(), null);
	    if (costCenterReportLinesRQA == null || costCenterReportLinesRQA.size() == 0) continue;
	    //check whether for the sdl a budget must be determined
		String budgetCode = "";
		if (useBudget){
    		if (sdl.getProductListPerCustomer().getAllowReturnToStock() > 0)
    			//always budget code empty for products that can be returned to stock
    			budgetCode = "";
    		else
    		   budgetCode = plpc.getCustomerBudegetDef().getCode();
    		if (!budgetCode.equals("")){
	        	//check whether the budget code must be used or not. If the budget code of the CostCenter
	        	//is contained as non budgeted code in the PLPC, then the budget code of the CostCenter
	        	//must not be used
	        	ArrayList<PLPCDistribPointNoBudget> list = plpc.getAllPLPCDistribPointNoBudget();
	        	if (list != null){
		        	Iterator<PLPCDistribPointNoBudget> it = list.iterator();
		        	while(it.hasNext()){
		        		PLPCDistribPointNoBudget plpcDistribPointNoBudget = it.next();
		        		if (sdl.getProductListPerDistrPoint().getDistributionPoint().equals(plpcDistribPointNoBudget.getDistributionPoint())){
		        			budgetCode = "";
		        			break;
		        		}
		        	}
	        	}
    		}
		}

		Iterator it = costCenterReportLinesRQA.iterator();
		while(it.hasNext()){
			 CostCenterReport ccri = (CostCenterReport)it.next();
			 //the weekend of the RQA has is not intersecting the contract dates of the REntal Line
			 //so then the RentLine and the contract are not valid for the rqa
			 Date endOfWeek = ABSUtil.getDateLastDayOfWeek(ABSUtil.getDateFromYearWeekDayClear(ccri.getYear(), ccri.getWeek(), Calendar.getInstance().getFirstDayOfWeek()));
			 if (shouldBillRentFromSDL(sdl, endOfWeek, false, false)) {
					
				 double price = getPriceAtWeekend(endOfWeek, allActiveRENTPricesPerDate);
					if (invoiceHeader.getInvoiceFrequency().getID() == 112L){
						GenericPrice rentPriceFromPLPC = plpc.getCurrentPrice(2);
						if (rentPriceFromPLPC instanceof CustomerRentPrice)
						  coef = ((CustomerRentPrice)rentPriceFromPLPC).getCoefficient();
						 price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, coef);
					}	
		            if (inadvance && price == -999)
		            	price =  plpc.getCurrentPriceValue(2);
				    insertOrUpdateCostCenterReportHTBudgetPrice(costCenterReportLinesPerBudgetPrice, ccri.getCostCenter(), endOfWeek, ccri.getQuantity(), price, budgetCode);
	
	                insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesPerBudgetPrice, ccri.getCostCenter(), ccri.getQuantity(), price, ccri.getQuantity(), false, false, 0, budgetCode);
	
			 }
		}
    }

	//loop over all the budget codes and create an invoice line per budget code
	if (costCenterReportLinesPerBudgetPrice == null || costCenterReportLinesPerBudgetPrice.size() == 0) return;
    Iterator itCostCenterReportLinesPerPrice = costCenterReportLinesPerBudgetPrice.keySet().iterator();
    while(itCostCenterReportLinesPerPrice.hasNext()){
    	KeyStructure key =  (KeyStructure)itCostCenterReportLinesPerPrice.next();
        ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerBudgetPrice.get(key);
        ArrayList costCenterInvoiceLines =  (ArrayList)costCenterInvoiceLinesPerBudgetPrice.get(key);
        double price = key.getPrice();
        String budget = key.getBudget();
        double discount1 = discount;
        if (isNETPRICEONINVOICE && price != -999){
        	price = getNETPrice(price, discount1, invoiceHeader.getCustomer().getCurrency().getDecimals());
        	discount1 = 0;
        }			
        int deliveredAmtIncludingNoCharge = getDeliveredAmtIncludingNoChargefromHTHT(key.getPrice(), deliveredAmtIncludingNoChargePerPrice);
	    double quantity =
	          processCostCenterReport(costCenterReportLines,
	                                             price, 
	                                             discount1, 
						                         invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 
						                         plpc.getFinishingMethod().getPriceFactor(),
	                                             invoiceHeader,
	                                             1);
        double notRoundedAmount = 0.0;
        //when all just additions are thosse having a positive quantity
        if (inadvance && justAdditions && !(quantity > 0)) continue;
        if (price != -999)
			notRoundedAmount = processCostCenterInvoiceFillDelQty(costCenterInvoiceLines, price, 
                               						   discount1, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
                                                               deliveredAmtIncludingNoChargePerPrice,
                                                               plpc.getFinishingMethod().getPriceFactor(),
                                                              invoiceHeader,
                                                              1);

        InvoiceLine invLine = createProductInvoiceLine(proxyPL, logProcessing,
                                                       this.invoiceLineTypes[1], 
                                                       invoiceHeader,
                                                       plpc.getProduct(),
                                                       plpc.getSizeDefinition(),
                                                       plpc.getFinishingMethod(),
                                                       plpc.getCustomCode(),
                                                       plpc.getCustomDescription(),
                                                       plpc.getBillingMethod(),
                                                       plpc.getSoilCountMethod(),
                                                       price,
                                                       discount1,
                                                       quantity,
                                                       deliveredAmtIncludingNoCharge,
                                                       0,
                                                       notRoundedAmount,
                                                       plpc.getRentBusinessUnit().getID(),
                                                       0,
                                                       budget, 
                                                        plpc);
		if (inadvance){
			invLine.setInvoiceLineSubType(7L);
		}
		if (invoiceHeader.getInvoiceFrequency().getID() == 112L){
			invLine.setContractCoefficient(coef);
		}
        invLine.setAllCostCenterReportLines(costCenterReportLines);
        invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
    }
   }

	/**
	 * Calculate RENT invoice lines for the OSIAs of the plpc, one invoice line per price.
	 *   
	 * @param proxyPL 
	 * @param logProcessing 
	 * @param invoiceHeader 
	 * @param helperDates 
	 * @param plpc
	 * @param deliveredAmtIncludingNoChargePerPrice 
	 * @param allActiveRENTPricesPerDate 
	 */
	private void createRENTInvoiceLinesFromOSIA(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader,
			ArrayList helperDates, ProductListPerCustomer plpc, Hashtable deliveredAmtIncludingNoChargePerPrice, Hashtable allActiveRENTPricesPerDate) 
	throws ServerArchipelException {

		if (helperDates != null && helperDates.size() != 0) {
			showDebugMessage(proxyPL, logProcessing, 3, "process OSIA");
			InvoiceLine invLine = null;
			double discount = plpc.getCurrentDiscountValue(2);
			
			// for these frequencies only the last week end is used
			ArrayList endWeekends = helperDates;
			if (invoiceHeader.getInvoiceFrequency().getID() == 115L
					|| invoiceHeader.getInvoiceFrequency().getID() == 112L
					|| isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())
			) {
				endWeekends = new ArrayList();
				endWeekends.add(helperDates.get(helperDates.size() - 1));
			}
			
			// obtain OSIAs / week / price
			Hashtable costCenterReportLinesPerPrice = new Hashtable();
			Hashtable costCenterInvoiceLinesPerPrice = new Hashtable();
			
			ArrayList costCenterReportLinesFromOSIA = pdOnSiteInventoryAdjustment.getOSIAtoInvoicePerCostCenter(invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(),
					plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), endWeekends
					);
			double price = -999.0, quantity = -999.0, notRoundedAmount = 0;
			if (costCenterReportLinesFromOSIA == null || costCenterReportLinesFromOSIA.size() == 0)
				return;

			/*
			 * computation of amount per week
			 * For each week the details of each week transaction on each cost center are kept, grouped by price
			 */
			double coef = invoiceHeader.getCustomer().getContractCoefficient() == 0 ? 1 : invoiceHeader.getCustomer().getContractCoefficient();
			ArrayList costCenterReportLines, costCenterInvoiceLines;
			GenericPrice rentPriceFromPLPC;
	
			for (Iterator it = costCenterReportLinesFromOSIA.iterator(); it.hasNext();) {
				CostCenterReport ccri = (CostCenterReport) it.next();
				Date endOfWeek = ABSUtil.getDateLastDayOfWeek(
						ABSUtil.getDateFromYearWeekDayClear(ccri.getYear(), ccri.getWeek(), Calendar.getInstance().getFirstDayOfWeek()));
				if (!plpc.isActive(endOfWeek)) continue; 
				
				price = getPriceAtWeekend(endOfWeek, allActiveRENTPricesPerDate);
				if (invoiceHeader.getInvoiceFrequency().getID() == 112L) {
					rentPriceFromPLPC = plpc.getCurrentPrice(2);
					if (rentPriceFromPLPC instanceof CustomerRentPrice) {
						coef = ((CustomerRentPrice) rentPriceFromPLPC).getCoefficient();
					}
					price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, coef);
				} // if
				insertOrUpdateCostCenterReportHT(costCenterReportLinesPerPrice, ccri.getCostCenter(),
						endOfWeek, ccri.getQuantity(), price, false, 0.0);

				insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, ccri.getCostCenter(),
						ccri.getQuantity(), price);
			}
			
			if (costCenterReportLinesPerPrice != null && costCenterReportLinesPerPrice.size() != 0) {
				for (Iterator itCC = costCenterReportLinesPerPrice.keySet().iterator(); itCC.hasNext();) {
					Double dPrice = (Double) itCC.next();
					costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(dPrice);
					costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(dPrice);
					price = dPrice;
					double discount1 = discount;
					if (isNETPRICEONINVOICE && price != -999.0) {
						price = getNETPrice(price, discount1, invoiceHeader.getCustomer().getCurrency().getDecimals());
						discount1 = 0;
					}
					int deliveredAmtIncludingNoCharge = getDeliveredAmtIncludingNoChargefromHTHT(dPrice, deliveredAmtIncludingNoChargePerPrice);

					int decimals = (invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2);

					quantity = processCostCenterReport(costCenterReportLines, price, discount1, decimals, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
					showDebugMessage(proxyPL, logProcessing, 3, new StringBuilder().append("price = ").append(price).append(" ")
								.append("quantity=").append(quantity).toString());

					if (quantity <= 0)
						continue;
					
					//Process the invoice lines
					notRoundedAmount = 0;
					if (price != -999.0) {
						notRoundedAmount = processCostCenterInvoiceFillDelQty(costCenterInvoiceLines, price, discount1, decimals,
								deliveredAmtIncludingNoChargePerPrice, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
					}
					invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader, plpc.getProduct(),
							plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
							plpc.getCustomDescription(), plpc.getBillingMethod(),
							plpc.getSoilCountMethod(), price, discount1,
							quantity, deliveredAmtIncludingNoCharge, 0L,
							notRoundedAmount, plpc.getRentBusinessUnit().getID(),
							0, "", plpc);
					
					if (invoiceHeader.getInvoiceFrequency().getID() == 112L) {
						invLine.setContractCoefficient(coef);
					}
					// attach list of cost center lines and related invoice lines!
					invLine.setAllCostCenterReportLines(costCenterReportLines);
					invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
				}
			}
					
			costCenterReportLinesPerPrice.clear();
			costCenterInvoiceLinesPerPrice.clear();
			costCenterReportLinesFromOSIA = null;
			costCenterReportLinesPerPrice = null;
			costCenterInvoiceLinesPerPrice = null;
		}	//	if (helperDates != null && helperDates.size() != 0)
		
	} // createRENTInvoiceLinesFromOSIA

	/**
	 * Calculate RENT invoice lines (in arrear and/or in advance) based on the status quo items.
	 * 
	 * @param proxyPL 
	 * @param logProcessing 
	 * @param invoiceHeader 
	 * @param startDate 
	 * @param plpc
	 * @param sqLines
	 * @param deliveredAmtIncludingNoChargePerPrice 
	 * @param allActiveRENTPricesPerDate 
	 * @param deliveredAmtIncludingNoChargeCC 
	 * @param startYearCorrections 
	 * @param startWeekCorrections 
	 * @param endYearCorrections 
	 * @param endWeekCorrections 
	 * @param sqItemLinesForAdvance 
	 * @param priceLists 
	 * @param endDateCorrections 
	 * @param sizesInvoicedPerCPFM 
	 */
	private void createRENTInvoiceLinesFromSQItem(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader,
			Date startDate, ProductListPerCustomer plpc, ArrayList sqLines, Hashtable deliveredAmtIncludingNoChargePerPrice, Hashtable allActiveRENTPricesPerDate,
			Hashtable deliveredAmtIncludingNoChargeCC, int startYearCorrections, int startWeekCorrections, int endYearCorrections, int endWeekCorrections,
			ArrayList sqItemLinesForAdvance, ArrayList priceLists, Date endDateCorrections, ArrayList sizesInvoicedPerCPFM
			) throws ServerArchipelException {

		/*
		 * Load the invoice related info of all wearer employments per distribution point
		 */
		Hashtable allWePerDip = getAllWearersEmpPerDistP(plpc, sqLines);
		if (allWePerDip != null) {
			ArrayList wePerDip = new ArrayList();
			Set keys = allWePerDip.keySet();
			for (Iterator itDip = keys.iterator(); itDip.hasNext();) {
			   DistributionPoint dip = (DistributionPoint) itDip.next();
			   wePerDip = (ArrayList) allWePerDip.get(dip);
			   for (Iterator itWEmps2 = wePerDip.iterator(); itWEmps2.hasNext();) {
				   WearerEmployment crtWEmp = null;
				   crtWEmp = (WearerEmployment) itWEmps2.next();
				   if (crtWEmp != null) {
						try {
							pdWearerEmploymentLink.loadRelatedInfoForInvoice(crtWEmp);
						} catch (Exception e) {
						}
				   }
			   }
			}
		}
		
		if (plpc.getInventoryBillingType() == 1) {
			if (invoiceHeader.getCustomer().getGarmentRentSpecification() == 1) {
				if (!sqOnWearerLevel)
					throw new ServerArchipelException(res.getString("msgChangeSystemSetting"));

				// search for all wearer employments
				ArrayList employments = new ArrayList();
				if (sqLines != null && sqLines.size() > 0) {
					for (Iterator it = sqLines.iterator(); it.hasNext();) {
						SQItemInCirculation sqItemInCirculation = (SQItemInCirculation) it.next();
						if (sqItemInCirculation.getWearerEmployment() != null) {
							if (!employments.contains(sqItemInCirculation.getWearerEmployment()))
								employments.add(sqItemInCirculation.getWearerEmployment());

						} else {
							showWarningMessage(proxyPL, logProcessing, res.getString("msgSQONWEARERLEVEL"));
						}
					}	// for
				}
				if (invoiceHeader.getNextPeriodStartDate() != null && invoiceHeader.isShouldGetInAdvanceLines()) {
					if (lastYearSQItemsInCirculation <= 0 || lastWeekSQItemsInCirculation <= 0) {
						showDebugMessage(proxyPL, logProcessing, 4, "No RENT in advance generated based SQItemInCirculation, no Status Quo found in selected past period! ");
					}
				}

				Hashtable allSQPerWearerEmploymentHT = new Hashtable();
				if (invoiceHeader.getNextPeriodStartDate() == null && sqLines != null && sqLines.size() > 0) {
					ArrayList allSQLines = null;
					for (Iterator itSQItemInCirculation = sqLines.iterator(); itSQItemInCirculation.hasNext();) {
						SQItemInCirculation sqItemInCirculation = (SQItemInCirculation) itSQItemInCirculation.next();
						if (sqItemInCirculation.getWearerEmployment() == null || plpc.getProduct().getID() != sqItemInCirculation.getProduct().getID()
								|| ((plpc.getSizeDefinition().getID() != sqItemInCirculation.getSizeDefinition().getID()) && !plpc.getSizeDefinition().getCode().equals("*"))
								|| plpc.getFinishingMethod().getID() != sqItemInCirculation.getFinishingMethod().getID()
								) {
							continue;
						}
						
						allSQLines = (ArrayList) allSQPerWearerEmploymentHT.get(sqItemInCirculation.getWearerEmployment());
						if (allSQLines == null)
							allSQLines = new ArrayList();
						allSQLines.add(sqItemInCirculation);
						allSQPerWearerEmploymentHT.put(sqItemInCirculation.getWearerEmployment(), allSQLines);
					} // for
				}
				for (Iterator it = employments.iterator(); it.hasNext();) {
					WearerEmployment wEmp = (WearerEmployment) it.next();

					if (invoiceHeader.getNextPeriodStartDate() == null) {
						// Process rent in arrear based on sq items
						createRENTInArrearInvoiceLinesFromSQItem(proxyPL, logProcessing, invoiceHeader, startDate, plpc, wEmp, (ArrayList) allSQPerWearerEmploymentHT.get(wEmp), deliveredAmtIncludingNoChargePerPrice, allActiveRENTPricesPerDate);
					} else {
						// process rent in advance
						Hashtable oneWEmpPerDip = new Hashtable();
						if (allWePerDip != null) {
							Set keys = allWePerDip.keySet();
							for (Iterator itDip = keys.iterator(); itDip.hasNext();) {
							   DistributionPoint dip = (DistributionPoint) itDip.next();
							   if (((ArrayList) allWePerDip.get(dip)).contains(wEmp)) {
								 	ArrayList ar = new ArrayList();
								   ar.add(wEmp);
								   oneWEmpPerDip.put(dip, ar);
							   }
							}
						}	// if
						ArrayList sqLinesCopy = new ArrayList(sqLines.size());
						sqLinesCopy.addAll(sqLines);
						
						// Process period up to end range year week correction						
						createRENTInAdvanceInvoiceLinesFromSQItem(proxyPL, logProcessing, invoiceHeader, startDate, plpc, wEmp, sqItemLinesForAdvance, oneWEmpPerDip, deliveredAmtIncludingNoChargeCC, startYearCorrections, startWeekCorrections, endYearCorrections, endWeekCorrections, priceLists, sizesInvoicedPerCPFM);
						
						// process rent in arrear AFTER correction period end up to end date invoice
						if (invoiceHeader.getInvoiceFrequency().getID() != 112L &&
								ABSUtil.compareSQLDates(endDateCorrections, invoiceHeader.getEndDate()) < 0) {
							Date nextDateAfterEndDateCorrections = ABSUtil.getDatePlusDays(endDateCorrections, 1);
							showDebugMessage(proxyPL, logProcessing, 4, new StringBuilder().append("Calculate rent in arrear between end date correction period (")
							.append(nextDateAfterEndDateCorrections).append(") and end date invoice (").append(invoiceHeader.getEndDate()).append(") ").toString());
							
							createRENTInArrearInvoiceLinesFromSQItem(proxyPL, logProcessing, invoiceHeader,
									nextDateAfterEndDateCorrections, plpc, wEmp, sqLinesCopy,
									deliveredAmtIncludingNoChargePerPrice, allActiveRENTPricesPerDate);
							
						}
					}
				}
				return;
			}

			// Determine the rent in advance for period up to start date correction
			// Calculate rent in arrear for period between end range correction and end date invoice
			if (invoiceHeader.getNextPeriodStartDate() == null) {
				// Process rent in arrear based on sq items
				createRENTInArrearInvoiceLinesFromSQItem(proxyPL, logProcessing, invoiceHeader, startDate, plpc, null,
						sqLines, deliveredAmtIncludingNoChargePerPrice, allActiveRENTPricesPerDate);
			} else {
				// process rent in advance
				if (lastYearSQItemsInCirculation <= 0 || lastWeekSQItemsInCirculation <= 0) {
					showDebugMessage(proxyPL, logProcessing, 4,
							"No RENT in advance generated based SQItemInCirculation, no Status Quo found in selected past period! ");
				}

				ArrayList sqLinesCopy = new ArrayList(sqLines.size());
				sqLinesCopy.addAll(sqLines);
				
				// Process period up to end range year week correction						
				createRENTInAdvanceInvoiceLinesFromSQItem(proxyPL, logProcessing, invoiceHeader, startDate, plpc, null, sqItemLinesForAdvance, allWePerDip, deliveredAmtIncludingNoChargeCC, startYearCorrections, startWeekCorrections, endYearCorrections, endWeekCorrections, priceLists, sizesInvoicedPerCPFM);
				
				// process rent in arrear AFTER correction period end up to end date invoice
				if (invoiceHeader.getInvoiceFrequency().getID() != 112L &&
						ABSUtil.compareSQLDates(endDateCorrections, invoiceHeader.getEndDate()) < 0) {
					Date nextDateAfterEndDateCorrections = ABSUtil.getDatePlusDays(endDateCorrections, 1);
					showDebugMessage(proxyPL, logProcessing, 4, new StringBuilder().append("Calculate rent in arrear between end date correction period (")
					.append(endDateCorrections).append(") and end date invoice (").append(invoiceHeader.getEndDate()).append(") ").toString());
					
					createRENTInArrearInvoiceLinesFromSQItem(proxyPL, logProcessing, invoiceHeader,
							nextDateAfterEndDateCorrections, plpc, null, sqLinesCopy,
							deliveredAmtIncludingNoChargePerPrice, allActiveRENTPricesPerDate);
					
				}
			}
		}
		else if (plpc.getInventoryBillingType() == 2 && invoiceHeader.getCustomer().getGarmentRentSpecification() == 4) {
			if (lastYearSQItemsInCirculation <= 0 || lastWeekSQItemsInCirculation <= 0) {
				showDebugMessage(proxyPL, logProcessing, 4,
						"No RENT in advance generated based SQItemInCirculation, no Status Quo found in selected past period! ");
			}

			ArrayList sqLinesCopy = new ArrayList(sqLines.size());
			sqLinesCopy.addAll(sqLines);
			
			// Process period up to end range year week correction						
			createRENTInAdvanceInvoiceLinesFromSQItem(proxyPL, logProcessing, invoiceHeader, startDate, plpc, null, sqItemLinesForAdvance, allWePerDip, deliveredAmtIncludingNoChargeCC, startYearCorrections, startWeekCorrections, endYearCorrections, endWeekCorrections, priceLists, sizesInvoicedPerCPFM, true);
			
			// process rent in arrear with max inventory
			if (invoiceHeader.getInvoiceFrequency().getID() != 112L &&
					ABSUtil.compareSQLDates(endDateCorrections, invoiceHeader.getEndDate()) < 0) {
				ABSUtil.getDatePlusDays(endDateCorrections, 1);
				showDebugMessage(proxyPL, logProcessing, 4, new StringBuilder().append("Calculate rent in arrear between end date correction period (")
				.append(endDateCorrections).append(") and end date invoice (").append(invoiceHeader.getEndDate()).append(") ").toString());
				
				createRENTInArrearInvoiceLinesFromSQItem_MaxInv(proxyPL, logProcessing, invoiceHeader,
						startDate, plpc, null, sqLines,
						deliveredAmtIncludingNoChargePerPrice, allActiveRENTPricesPerDate);
				
			}
		}
		else if (plpc.getInventoryBillingType() == 4 && invoiceHeader.getNextPeriodStartDate() == null) {
			createRENTInArrearInvoiceLinesFromSQItem(proxyPL, logProcessing, invoiceHeader, startDate, plpc, null,
					sqLines, deliveredAmtIncludingNoChargePerPrice, allActiveRENTPricesPerDate, true);
		}
	} // createRENTInvoiceLinesFromSQItem

	/**
	 * Rent in arrear based on status quo items; delegates to the full variant with the last flag set to false.
	 * @param proxyPL 
	 * @param logProcessing 
	 * @param invoiceHeader 
	 * @param startDate 
	 * @param plpc 
	 * @param wEmp 
	 * @param sqLines 
	 * @param deliveredAmtIncludingNoChargePerPrice 
	 * @param allActiveRENTPricesPerDate 
	 */
	private void createRENTInArrearInvoiceLinesFromSQItem(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader, Date startDate,
			ProductListPerCustomer plpc, WearerEmployment wEmp, ArrayList sqLines,
			Hashtable deliveredAmtIncludingNoChargePerPrice, Hashtable allActiveRENTPricesPerDate)
	throws ServerArchipelException {
		createRENTInArrearInvoiceLinesFromSQItem(proxyPL, logProcessing, invoiceHeader, startDate, plpc, wEmp, sqLines, deliveredAmtIncludingNoChargePerPrice, allActiveRENTPricesPerDate, false);
	}

	/**
	 * Process on sq item circulation line
	 */
	private void createRENTInArrearInvoiceLinesFromSQItem(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader, Date startDate,
			ProductListPerCustomer plpc, WearerEmployment wEmp, ArrayList sqLines,
			Hashtable deliveredAmtIncludingNoChargePerPrice,
			Hashtable allActiveRENTPricesPerDate, boolean rentReturnPoolItems)
					throws ServerArchipelException {
		
		if (sqLines==null) return;

		double discount = plpc.getCurrentDiscountValue(2);

		long invQuantity = 0;
		//PRICE, REPORT LINE
		Hashtable costCenterReportLinesPerPrice = new Hashtable();
		Hashtable costCenterInvoiceLinesPerPrice = new Hashtable(); 
		Hashtable costCenterReportBeyondLinesPerPrice = new Hashtable();
		Hashtable costCenterInvoiceBeyondLinesPerPrice = new Hashtable(); 
		Hashtable costCenterReportDepositStockLinesPerPrice = new Hashtable();
		Hashtable costCenterInvoiceDepositStockLinesPerPrice = new Hashtable(); 
		Hashtable costCenterReportLinesPerPricePool = new Hashtable();
		Hashtable costCenterInvoiceLinesPerPricePool = new Hashtable();
		ArrayList costCenterReportLinesFreeOfCharge = new ArrayList();
		ArrayList costCenterInvoiceLinesFreeOfCharge = new ArrayList();

		Hashtable invoicelineActivitiesPerProcBU_PerPrice = new Hashtable();
		Hashtable invoicelineActivitiesBeyondPerProcBU_PerPrice = new Hashtable();
		Hashtable invoicelineActivitiesDepositStockPerProcBU_PerPrice = new Hashtable();
		Hashtable invoicelineActivitiesFreeOfChargePerProcBU = new Hashtable();

		int startYear = ABSUtil.getYearNumberOfWeek(startDate);
		int startWeek = ABSUtil.getWeekNumber(startDate);

		if(useSQItemFromPreviousWeek){
			startDate = ABSUtil.getDatePlusWeeks(startDate,-1);
			startYear = ABSUtil.getYearNumberOfWeek(startDate);
			startWeek = ABSUtil.getWeekNumber(startDate);
		}

		showDebugMessage(proxyPL,logProcessing,3,"process SQItemInCirculation" + (rentReturnPoolItems?"for Return Pool items":"")+ ": start date="+startDate+ ", start year="+startYear+", start week="+startWeek);

		if(wEmp!=null) showDebugMessage(proxyPL,logProcessing,4, "wemp="+wEmp.getID());
		Date lastDateFromWeekBeforeEndDate =  ABSUtil.getPrevEndOfWeekBeforeDate(invoiceHeader.getEndDate()); 
		int maxYear = 	ABSUtil.getYearNumberOfWeek(lastDateFromWeekBeforeEndDate);
		int maxWeek = ABSUtil.getWeekNumber(lastDateFromWeekBeforeEndDate);
		boolean useBudget = false;
		if(hasTextileControlling && plpc.getBudgetUsage()==2 &&  plpc.getCustomerBudegetDef() != null) {
			CustomerBudgetDefinition budget = plpc.getCustomerBudegetDef();
			if(!( (ABSUtil.compareSQLDates(budget.getStartDate(), invoiceHeader.getEndDate())<=0 && ABSUtil.compareSQLDates(budget.getEndDate(), invoiceHeader.getEndDate())>=0) && budget.isUsedForInvoicing()) ){  
			} else {
				useBudget = true;
			}
		}
		ArrayList allProcessingBU = (ArrayList) allProcessingBUPerActivity.get(plpc.getProduct().getProductGroup().getActivity());

		double coef = invoiceHeader.getCustomer().getContractCoefficient()==0?1:invoiceHeader.getCustomer().getContractCoefficient();

		for ( Iterator it = sqLines.iterator(); it.hasNext();) {
			DTOSQItemsInCirculation sqItemInCirculation = (DTOSQItemsInCirculation) it.next();
			boolean dateOk = true;
			if(invoiceHeader.getInvoiceFrequency().getID()==115L || invoiceHeader.getInvoiceFrequency().getID()==112L|| isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())){
				
				dateOk = (maxYear==sqItemInCirculation.getStatusQuoHeader().getYear() && maxWeek==sqItemInCirculation.getStatusQuoHeader().getWeek()) ;  
			}else {
				dateOk  =  (startYear<sqItemInCirculation.getStatusQuoHeader().getYear() || (startYear==sqItemInCirculation.getStatusQuoHeader().getYear() && startWeek<=sqItemInCirculation.getStatusQuoHeader().getWeek()));	
				
				int startYearPLPC = ABSUtil.getYearNumberOfWeek(plpc.getDateActive());
				int startWeekPLPC = ABSUtil.getWeekNumber(plpc.getDateActive());
				int endYearPLPC = ABSUtil.getYearNumberOfWeek(plpc.getDateInactive());
				int endWeekPLPC = ABSUtil.getWeekNumber(plpc.getDateInactive());
				dateOk = dateOk && ( (startYearPLPC <= sqItemInCirculation.getStatusQuoHeader().getYear()&& startWeekPLPC <= sqItemInCirculation.getStatusQuoHeader().getWeek())
						|| startYearPLPC < sqItemInCirculation.getStatusQuoHeader().getYear());
				int startYearNewPLPC = ABSUtil.getYearNumberOfWeek(plpc.getDateUtilCorrection());
				int startWeekNewPLPC = ABSUtil.getWeekNumber(plpc.getDateUtilCorrection());
				// when the corrected PLPC starts in the week this one ends, that end week itself is excluded
				if(plpc.getDateUtilCorrection()!=null && (startYearNewPLPC==endYearPLPC && endWeekPLPC==startWeekNewPLPC)){
					dateOk = dateOk && ( (endYearPLPC>=sqItemInCirculation.getStatusQuoHeader().getYear() && endWeekPLPC > sqItemInCirculation.getStatusQuoHeader().getWeek())||
							endYearPLPC > sqItemInCirculation.getStatusQuoHeader().getYear());
				} else {
					dateOk = dateOk && ( (endYearPLPC>=sqItemInCirculation.getStatusQuoHeader().getYear() && endWeekPLPC >= sqItemInCirculation.getStatusQuoHeader().getWeek())||
							endYearPLPC > sqItemInCirculation.getStatusQuoHeader().getYear());
				}
			}
			if(wEmp!=null && sqItemInCirculation.getWearerEmploymentID()<0 ) {
				showWarningMessage(proxyPL,logProcessing,res.getString("msgSQONWEARERLEVEL"));
				continue;
			}
			boolean wearerOk = wEmp==null  || (wEmp!=null && wEmp.getID()==sqItemInCirculation.getWearerEmploymentID()); 
			if ( !dateOk || !wearerOk ||	
					!(plpc.getProduct().getID() == sqItemInCirculation.getProductID()
							&& ((plpc.getSizeDefinition().getID() == sqItemInCirculation.getSizeDefID()) || plpc.getSizeDefinition().getCode().equals("*"))
							&& (plpc.getFinishingMethod().getID() == sqItemInCirculation.getFinishingMethodID())))
			{
				continue;
			}

			invQuantity += sqItemInCirculation.getTotalCircInv();
			//PRICE VALID AT THE STATUS QUO DATE
			double price =   getPriceAtWeekend(sqItemInCirculation.getStatusQuoHeader().getStatusQuoDate(),allActiveRENTPricesPerDate);
			if(invoiceHeader.getInvoiceFrequency().getID()==112L){

				//GET THE COEFFICIENT FROM CUSTOMER RENT PRICE LINK ATTACHED
				GenericPrice rentPriceFromPLPC = plpc.getCurrentPrice(2);
				if(rentPriceFromPLPC instanceof CustomerRentPrice)
					coef = ((CustomerRentPrice) rentPriceFromPLPC).getCoefficient();
				
				
				price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, coef); 

			}

			showDebugMessage(proxyPL,logProcessing,4, 
					"QTYRENTED="+sqItemInCirculation.getQtyRentedPerPiece()+
					", QTYBEYOND="+sqItemInCirculation.getBeyondLifeTimeCirc()+
					", QTYSEASONFREE="+sqItemInCirculation.getFreeSeasonCircInv()+
					", QTYDEPOSITSTOCK="+sqItemInCirculation.getQtyRentedDepositStock()+
					", QTYRENTEDPOOL="+sqItemInCirculation.getQtyRentedPerPiecePool()+
					", YEAR="+sqItemInCirculation.getStatusQuoHeader().getYear()+
					", WEEK="+sqItemInCirculation.getStatusQuoHeader().getWeek()+
					", price="+price+", BU_ID="+sqItemInCirculation.getStatusQuoHeader().getProcessBusinessUnitID());

			String budgetCode = "";
			if(hasTextileControlling) {
				if (useBudget){
					if(sqItemInCirculation.isNoDepartmentBudget()){
						budgetCode = "";
					} else {
						budgetCode = plpc.getCustomerBudegetDef().getCode();
					}
				}
				if(!budgetCode.equals("")){
					ArrayList<PLPCDistribPointNoBudget> list = plpc.getAllPLPCDistribPointNoBudget();
					if(list!=null){
						for(Iterator i = list.iterator();i.hasNext();){
							PLPCDistribPointNoBudget plpcDistribPointNoBudget = (PLPCDistribPointNoBudget) i.next();
							if(sqItemInCirculation.getDistributionPointID() == plpcDistribPointNoBudget.getDistributionPoint().getID())
								budgetCode = "";
						}
					}
				}
			}

			createCCLinesFromSQItemInCirculation(sqItemInCirculation.getQtyRentedPerPiece()- sqItemInCirculation.getFreeSeasonCircInv(),
					sqItemInCirculation.getBeyondLifeTimeCirc(),
					sqItemInCirculation.getQtyRentedDepositStock(),
					sqItemInCirculation.getQtyRentedPerPiecePool(),
					plpc.isShowFOCRentOnInvoice()? sqItemInCirculation.getFreeIssuedCircInv()+sqItemInCirculation.getFreeSeasonCircInv()+sqItemInCirculation.getQtyCustomerRentStop()+(plpc.getPercentageAfterDepreciation()==0?sqItemInCirculation.getBeyondLifeTimeCirc():0):0,
							new CostCenter(sqItemInCirculation.getCostCenterID()), 
							costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice, 
							costCenterReportBeyondLinesPerPrice, costCenterInvoiceBeyondLinesPerPrice, 
							costCenterReportDepositStockLinesPerPrice, costCenterInvoiceDepositStockLinesPerPrice, 
							costCenterReportLinesPerPricePool, costCenterInvoiceLinesPerPricePool,
							costCenterReportLinesFreeOfCharge, costCenterInvoiceLinesFreeOfCharge,
							sqItemInCirculation.getStatusQuoHeader().getYear(), sqItemInCirculation.getStatusQuoHeader().getWeek(), plpc.getPercentageAfterDepreciation(), price, 0,false,rentReturnPoolItems, budgetCode, (allProcessingBU.size()>0?new BusinessUnit(sqItemInCirculation.getStatusQuoHeader().getProcessBusinessUnitID()):null),
									invoicelineActivitiesPerProcBU_PerPrice, invoicelineActivitiesBeyondPerProcBU_PerPrice, invoicelineActivitiesDepositStockPerProcBU_PerPrice, invoicelineActivitiesFreeOfChargePerProcBU);

			it.remove();

		}

		//INVOICE LINE PRODUCT PROCESSED IN THIS PERIOD FOR ACTIVE NORMAL PART OF THE LIFE TIME
		if(costCenterReportLinesPerPrice!=null && costCenterReportLinesPerPrice.size()!=0 && !rentReturnPoolItems) {
			Iterator itCostCenterReportLinesPerPrice = costCenterReportLinesPerPrice.keySet().iterator();
			while (itCostCenterReportLinesPerPrice.hasNext()) {
				KeyStructure key = (KeyStructure) itCostCenterReportLinesPerPrice.next();
				ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
				ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key);
				ArrayList invoicelineActivitiesPerProcBU = (ArrayList) invoicelineActivitiesPerProcBU_PerPrice.get(key);

				int deliveredAmtIncludingNoCharge = getDeliveredAmtIncludingNoChargefromHTHT(key.getPrice(), deliveredAmtIncludingNoChargePerPrice);
				 
				double price = key.getPrice();
								
				double discount1 = discount;
				if(isNETPRICEONINVOICE && price!=-999) {
					price = getNETPrice(price, discount1, invoiceHeader.getCustomer().getCurrency().getDecimals());
					discount1=0;
				}
				
				double quantity = processCostCenterReport(costCenterReportLines,price,discount1,invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,plpc.getFinishingMethod().getPriceFactor(),invoiceHeader,1);
				if (quantity>0 ) { 

					processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU,price,discount1,invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,true,plpc.getFinishingMethod().getPriceFactor(), false, invoiceHeader, 1);

					double notRoundedAmount = 0;
					if(price!=-999)
						notRoundedAmount = processCostCenterInvoiceFillDelQty(costCenterInvoiceLines,price,discount1,invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,deliveredAmtIncludingNoChargePerPrice,plpc.getFinishingMethod().getPriceFactor(),invoiceHeader,1);
					InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1],
							invoiceHeader,plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(),
							plpc.getSoilCountMethod(),price,discount1, quantity, deliveredAmtIncludingNoCharge,0,notRoundedAmount,plpc.getRentBusinessUnit().getID(),0, key.getBudget(),plpc);
					
					if(invoiceHeader.getInvoiceFrequency().getID()==112L){
						invLine.setContractCoefficient(coef);
					}

					if(wEmp!=null) {
						pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmp);
						invLine.setInvoiceLineSubType(1L);
						invLine.setWearerEmployment(wEmp);
						invLine.setInventoryQty(invQuantity);
					}

					//FILL THE ARRAYLIST OF CostCenterReportLine AND CostCenterInvoiceLine FOR THIS InvoiceLineProduct;
					invLine.setAllCostCenterReportLines(costCenterReportLines);
					invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
					boolean hasMoreBU = hasMoreBU(invoicelineActivitiesPerProcBU);
					if(hasMoreBU)
						createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU,invLine);
					else
						if(invoicelineActivitiesPerProcBU!=null &&invoicelineActivitiesPerProcBU.size()==1)
							invLine.setProcessingBusinessUnit(getUniqueProcessBU(invoicelineActivitiesPerProcBU));

				}

			}
		}
		
		//INVOICE LINE PRODUCT PROCESSED IN THIS PERIOD FOR ACTIVE BEYOND LIFE TIME PART OF THE LIFE TIME
		if(costCenterReportBeyondLinesPerPrice!=null && costCenterReportBeyondLinesPerPrice.size()!=0  && !rentReturnPoolItems) {
			Iterator itCostCenterReportLinesPerPrice = costCenterReportBeyondLinesPerPrice.keySet().iterator();
			while (itCostCenterReportLinesPerPrice.hasNext()) {
				KeyStructure key = (KeyStructure) itCostCenterReportLinesPerPrice.next();
				ArrayList costCenterReportBeyondLines = (ArrayList) costCenterReportBeyondLinesPerPrice.get(key);
				ArrayList costCenterInvoiceBeyondLines = (ArrayList) costCenterInvoiceBeyondLinesPerPrice.get(key);
				ArrayList invoicelineActivitiesBeyondPerProcBU = (ArrayList) invoicelineActivitiesBeyondPerProcBU_PerPrice.get(key);

				double price = key.getPrice();
				
				double discount1 = 100 - plpc.getPercentageAfterDepreciation();
				if(isNETPRICEONINVOICE && price!=-999) {
					price = getNETPrice(price, discount1, invoiceHeader.getCustomer().getCurrency().getDecimals());
					discount1 = 0;
				}									
				double quantity = processCostCenterReport(costCenterReportBeyondLines,price,discount1,invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,plpc.getFinishingMethod().getPriceFactor(),invoiceHeader,1);
				double notRoundedAmount = 0;
				if(price!=-999)
					notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceBeyondLines,price,discount1,invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,plpc.getFinishingMethod().getPriceFactor(),invoiceHeader,1);
				//ACTIVITIES ON BEYOND LIFETIME ARE MANAGED BY ACTIVITIES JUST LIKE PRODUCT PIECES
				processInvoiceLineActivitiesPerProc(invoicelineActivitiesBeyondPerProcBU,price,discount1,invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,true,plpc.getFinishingMethod().getPriceFactor(), false, invoiceHeader,1);
				InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1],invoiceHeader,plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),plpc.getCustomDescription(), plpc.getBillingMethod(),
						plpc.getSoilCountMethod(),price,discount1, quantity,0,0,notRoundedAmount,plpc.getRentBusinessUnit().getID(),0,key.getBudget(),plpc);

				if(wEmp!=null) {
					pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmp);
					invLine.setInvoiceLineSubType(1L);
					invLine.setWearerEmployment(wEmp);				
				}

				invLine.setAllCostCenterReportLines(costCenterReportBeyondLines);
				invLine.setAllCostCenterInvoiceLines(costCenterInvoiceBeyondLines);

				boolean hasMoreBU = hasMoreBU(invoicelineActivitiesBeyondPerProcBU);
				if(hasMoreBU)
					createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesBeyondPerProcBU,invLine);
				else
					if(invoicelineActivitiesBeyondPerProcBU!=null &&invoicelineActivitiesBeyondPerProcBU.size()==1)
						invLine.setProcessingBusinessUnit(getUniqueProcessBU(invoicelineActivitiesBeyondPerProcBU));

			}
		}

		//INVOICE LINE PRODUCT PROCESSED IN THIS PERIOD FOR DEPOSIT STOCK
		if(costCenterReportDepositStockLinesPerPrice!=null && costCenterReportDepositStockLinesPerPrice.size()!=0  && !rentReturnPoolItems) {
			Iterator itCostCenterReportLinesPerPrice = costCenterReportDepositStockLinesPerPrice.keySet().iterator();
			while (itCostCenterReportLinesPerPrice.hasNext()) {
				KeyStructure key = (KeyStructure) itCostCenterReportLinesPerPrice.next();
				ArrayList costCenterReportDepositStockLines = (ArrayList) costCenterReportDepositStockLinesPerPrice.get(key);
				ArrayList costCenterInvoiceDepositStockLines = (ArrayList) costCenterInvoiceDepositStockLinesPerPrice.get(key);
				ArrayList invoicelineActivitiesDepositStockPerProcBU = (ArrayList) invoicelineActivitiesDepositStockPerProcBU_PerPrice.get(key);

				double price = key.getPrice();
				
				
				double discount1 = discount;
				double priceForDepositStock = -999;
				if (price!=-999) priceForDepositStock = ABSUtil.round(price * plpc.getDepositStockChargePercentage()/100, invoiceHeader.getCurrency().getDecimals());
				if(isNETPRICEONINVOICE && price!=-999) {
					priceForDepositStock = getNETPrice(priceForDepositStock, discount1, invoiceHeader.getCustomer().getCurrency().getDecimals());
					discount1 = 0;
				}									
				double quantity = processCostCenterReport(costCenterReportDepositStockLines,priceForDepositStock,discount1,invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,plpc.getFinishingMethod().getPriceFactor());
				double notRoundedAmount = 0;
				if(price!=-999)
					notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceDepositStockLines,priceForDepositStock,discount1,invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,plpc.getFinishingMethod().getPriceFactor(), invoiceHeader,1);
				processInvoiceLineActivitiesPerProc(invoicelineActivitiesDepositStockPerProcBU,price,discount1,invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,plpc.getFinishingMethod().getPriceFactor());
				InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing,invoiceLineTypes[1], invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), 
						priceForDepositStock,discount1,quantity,0,0,notRoundedAmount, plpc.getRentBusinessUnit().getID(),0,key.getBudget(),plpc);

				invLine.setInvoiceLineSubType(14L);
				if(wEmp!=null) {
					pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmp);
					invLine.setWearerEmployment(wEmp);
					invLine.setInventoryQty(invQuantity);
				}

				invLine.setAllCostCenterReportLines(costCenterReportDepositStockLines);
				invLine.setAllCostCenterInvoiceLines(costCenterInvoiceDepositStockLines);
				boolean hasMoreBU = hasMoreBU(invoicelineActivitiesDepositStockPerProcBU);
				if(hasMoreBU)
					createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesDepositStockPerProcBU,invLine);
				else
					if(invoicelineActivitiesDepositStockPerProcBU!=null &&invoicelineActivitiesDepositStockPerProcBU.size()==1)
						invLine.setProcessingBusinessUnit(getUniqueProcessBU(invoicelineActivitiesDepositStockPerProcBU));
			}
		}

		//INVOICE LINE PRODUCT FOR RETURN POOL ITEMS NOT RETURNED ONLY ACTIVE IF BUSINESS RULE MUST CHARGE THESE PIECES, WHICH
		//IN BL ARE MARKED AS POOL ITEMS
		if(costCenterReportLinesPerPricePool!=null && costCenterReportLinesPerPricePool.size()!=0 && plpc.getChargeRentNoReturnPoolAfterWeeks()>0  && plpc.isCodeUniquely() && plpc.getInventoryBillingType()==4) {

			if(!recOnSiteInventory)
				showDebugMessage(proxyPL,logProcessing, 3, "No invoice line for Rent Not Returned Pool Items will be created because system setting RECORDONSITEINVENTORY = N.");

			Iterator itcostCenterReportLinesPerPricePool = costCenterReportLinesPerPricePool.keySet().iterator();
			while (itcostCenterReportLinesPerPricePool.hasNext() && recOnSiteInventory) {
				KeyStructure key = (KeyStructure) itcostCenterReportLinesPerPricePool.next();
				ArrayList costCenterReportPoolLines = (ArrayList) costCenterReportLinesPerPricePool.get(key);
				ArrayList costCenterInvoicePoolLines = (ArrayList) costCenterInvoiceLinesPerPricePool.get(key);

				double price = key.getPrice();
				
				double discount1 = discount;
				if(isNETPRICEONINVOICE && price!=-999) {
					price = getNETPrice(price, discount1, invoiceHeader.getCustomer().getCurrency().getDecimals());
					discount1 = 0;
				}				
				double quantity = processCostCenterReport(costCenterReportPoolLines,price,discount1,invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,plpc.getFinishingMethod().getPriceFactor());
				double notRoundedAmount = 0;
				if(price!=-999)
					notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoicePoolLines,price,discount1,invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,plpc.getFinishingMethod().getPriceFactor(), invoiceHeader,1);				
				InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1],invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), 
						price,discount1,quantity,0,0,notRoundedAmount,plpc.getRentBusinessUnit().getID(),0,key.getBudget() ,plpc);

				invLine.setInvoiceLineSubType(44L);
				invLine.setWearerEmployment(null);
				invLine.setInventoryQty(0.0);
				invLine.setAllCostCenterReportLines(costCenterReportPoolLines);
				invLine.setAllCostCenterInvoiceLines(costCenterInvoicePoolLines);
			}
		}

		//INVOICE LINE PRODUCT FOR FREE OF CHARGE PIECES
		if(costCenterReportLinesFreeOfCharge!=null && costCenterReportLinesFreeOfCharge.size()!=0) {

			double quantity = processCostCenterReport(costCenterReportLinesFreeOfCharge,0,0,invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,plpc.getFinishingMethod().getPriceFactor());
			processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesFreeOfCharge,0,0,invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,plpc.getFinishingMethod().getPriceFactor(), invoiceHeader,1);
			InvoiceLineType invLineType = (InvoiceLineType) invoiceLineTypes[1].makeCopy();
			ArrayList<InvoiceLineSubType> invLineSubTypes = new ArrayList<InvoiceLineSubType>();
			InvoiceLineSubType invLineSubType = new InvoiceLineSubType();
			invLineSubType.setSubtype(45L);
			invLineSubTypes.add(invLineSubType);
			invLineType.setSubType(invLineSubTypes);

			InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invLineType,invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), 
					0,0,quantity,0,0,plpc.getRentBusinessUnit().getID(),0,null,plpc);

			invLine.setInvoiceLineSubType(45L);

			invLine.setWearerEmployment(null);
			invLine.setInventoryQty(0.0);
			invLine.setAllCostCenterReportLines(costCenterReportLinesFreeOfCharge);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesFreeOfCharge);
		}


		// let's save memory
		costCenterReportLinesPerPrice.clear();
		costCenterInvoiceLinesPerPrice.clear();
		costCenterReportBeyondLinesPerPrice.clear();
		costCenterInvoiceBeyondLinesPerPrice.clear();
		costCenterReportDepositStockLinesPerPrice.clear();
		costCenterInvoiceDepositStockLinesPerPrice.clear();
		costCenterReportLinesPerPricePool.clear();
		costCenterInvoiceLinesPerPricePool.clear();

		costCenterReportLinesPerPrice = null;
		costCenterInvoiceLinesPerPrice= null;
		costCenterReportBeyondLinesPerPrice= null;
		costCenterInvoiceBeyondLinesPerPrice= null;
		costCenterReportDepositStockLinesPerPrice= null;
		costCenterInvoiceDepositStockLinesPerPrice= null;
		costCenterReportLinesPerPricePool= null;
		costCenterInvoiceLinesPerPricePool= null;

	}

    /**
     * Generate the SQItemInCirculation invoice lines for in arrear invoices when Billing at Max INV.
     * The matching status quo items are grouped per price and cost center (and budget code when
     * textile controlling applies) and one product invoice line is created per group.
     * Matched items are removed from sqLines.
     */
    private void createRENTInArrearInvoiceLinesFromSQItem_MaxInv(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, Date startDate, ProductListPerCustomer plpc, WearerEmployment wEmp, ArrayList sqLines,
            Hashtable deliveredAmtIncludingNoChargePerPrice, Hashtable allActiveRENTPricesPerDate) throws ServerArchipelException {

        InvoiceLineProduct invLine ;

        double discount = plpc.getCurrentDiscountValue(2);

        Hashtable costCenterReportLinesPerPrice = new Hashtable();
        Hashtable costCenterInvoiceLinesPerPrice = new Hashtable();
        ArrayList reportLines;
        ArrayList invoiceLines;
        double price;

        showDebugMessage(proxyPL, logProcessing, 3, "process SQItemInCirculation: start date=" + startDate + ", start year=" + ABSUtil.getYearNumberOfWeek(startDate) + ", start week=" + ABSUtil.getWeekNumber(startDate));

        //......................................................................
        // process all items and create output
        int startYear = ABSUtil.getYearNumberOfWeek(startDate);
        int startWeek = ABSUtil.getWeekNumber(startDate);

        boolean useBudget = false;
        String budgetCode = "";

        //case of isMonthly price
        Date lastDateFromWeekBeforeEndDate = ABSUtil.getPrevEndOfWeekBeforeDate(invoiceHeader.getEndDate());
        int maxYear = ABSUtil.getYearNumberOfWeek(lastDateFromWeekBeforeEndDate);
        int maxWeek = ABSUtil.getWeekNumber(lastDateFromWeekBeforeEndDate);

        // budget applies only when its period covers the invoice end date and it is used for invoicing
        if (hasTextileControlling) {
            if (plpc.getBudgetUsage() == 2) {
                if (plpc.getCustomerBudegetDef() != null) {
                    CustomerBudgetDefinition budget = plpc.getCustomerBudegetDef();
                    if ((ABSUtil.compareSQLDates(budget.getStartDate(), invoiceHeader.getEndDate()) <= 0) &&
                            (ABSUtil.compareSQLDates(budget.getEndDate(), invoiceHeader.getEndDate()) >= 0) &&
                            (budget.isUsedForInvoicing())) {
                        useBudget = true;
                    }
                }
            }
        }

        double coef = ((invoiceHeader.getCustomer().getContractCoefficient() == 0) ? 1 : invoiceHeader.getCustomer().getContractCoefficient());

        //we process all the outputlines
        for (Iterator it = sqLines.iterator(); it.hasNext(); ) {
            boolean dateOk = true;
            SQItemInCirculation sqItemInCirculation = (SQItemInCirculation) it.next();

            //check if sqItem is in correct time frame
            if (invoiceHeader.getInvoiceFrequency().getID() == 115L ||
                    invoiceHeader.getInvoiceFrequency().getID() == 112L ||
                    isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())) {
                dateOk = ((maxYear == sqItemInCirculation.getStatusQuoHeader().getYear()) &&
                    (maxWeek == sqItemInCirculation.getStatusQuoHeader().getWeek()));
            } else {
                dateOk = ((startYear < sqItemInCirculation.getStatusQuoHeader().getYear()) ||
                    ((startYear == sqItemInCirculation.getStatusQuoHeader().getYear()) && (startWeek <= sqItemInCirculation.getStatusQuoHeader().getWeek())));
            }
            //check if sqItem has correct wearerEmployment
            boolean wearerOk = (wEmp == null) || (wEmp.getID() == sqItemInCirculation.getWearerEmployment().getID());

            //check the budget, valid when budget is used is active at the level of productlist / customer
            budgetCode = "";
            if (useBudget) {
                if (sqItemInCirculation.isNoDepartmentBudget()) {
                    budgetCode = "";
                } else {
                    budgetCode = plpc.getCustomerBudegetDef().getCode();
                }
            }
            if (!"".equals(budgetCode)) {
                //no budget is set when the distribution point is in the customer list for no budget
                ArrayList<PLPCDistribPointNoBudget> list = plpc.getAllPLPCDistribPointNoBudget();
                if (list != null) {
                    for (PLPCDistribPointNoBudget plpcDistribPointNoBudget : list) {
                        if (sqItemInCirculation.getDistributionPoint().equals(plpcDistribPointNoBudget.getDistributionPoint())) {
                            budgetCode = "";

                            break;
                        }
                    }
                }
            }

            //check if sqItem has correct season type
            if (plpc.getSeasonType() != null) {
                ArrayList seasons = plpc.getSeasonType().getAllSeasons();
                Iterator seasonIt = (seasons == null) ? null : seasons.iterator();
                boolean weekInSeason = false;
                if (seasonIt != null && seasonIt.hasNext()) {
                    Season season = (Season) seasonIt.next();
                    weekInSeason = season.containsWeek(sqItemInCirculation.getStatusQuoHeader().getWeek());
                }
                if (!weekInSeason)
                    dateOk = false;
            }

            //check for product correspondence
            if (dateOk && wearerOk
                    && plpc.getProduct().getID() == sqItemInCirculation.getProduct().getID()
                    && (plpc.getSizeDefinition().getID() == sqItemInCirculation.getSizeDefinition().getID()
                    || plpc.getSizeDefinition().getCode().equals("*"))
                    && plpc.getFinishingMethod().getID() == sqItemInCirculation.getFinishingMethod().getID()) {
                showDebugMessage(proxyPL, logProcessing, 6, "SqItemInCircID=" + sqItemInCirculation.getID() +
                        ", MAXINV=" + sqItemInCirculation.getMaxInv() + ", TOTALCIRCINV=" + sqItemInCirculation.getTotalCircInv() +
                        ", YEAR=" + sqItemInCirculation.getStatusQuoHeader().getYear() + ", WEEK=" + sqItemInCirculation.getStatusQuoHeader().getWeek());

                //Do not create rent invoices lines when total circulation inventory is 0
                if (sqItemInCirculation.getTotalCircInv() > 0) {
                    Double dPrice = getPriceAtWeekend(sqItemInCirculation.getStatusQuoHeader().getStatusQuoDate(), allActiveRENTPricesPerDate);
                    if (invoiceHeader.getInvoiceFrequency().getID() == 112L) {
                        //get price in this case CustomerRentPrice
                        GenericPrice rentPriceFromPLPC = plpc.getCurrentPrice(2);
                        if (rentPriceFromPLPC instanceof CustomerRentPrice) {
                            coef = ((CustomerRentPrice) rentPriceFromPLPC).getCoefficient();
                        }
                        dPrice = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(dPrice, invoiceHeader, coef);
                    }
                    reportLines = (ArrayList) costCenterReportLinesPerPrice.get(dPrice);
                    createCCLinesHTBudget(sqItemInCirculation.getDistributionPoint().getCostCenter(), costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice,
                            sqItemInCirculation.getStatusQuoHeader().getYear(), sqItemInCirculation.getStatusQuoHeader().getWeek(), sqItemInCirculation.getMaxInv(),
                            dPrice, budgetCode);
                }
                //All articles recognized then delete
                it.remove();
            }
        }
        if ((costCenterReportLinesPerPrice != null) && (costCenterReportLinesPerPrice.size() != 0)) {
            // one invoice line per price / budget key
            Iterator itC = costCenterReportLinesPerPrice.keySet().iterator();
            while (itC.hasNext()) {
                KeyStructure key = (KeyStructure) itC.next();
                price = key.getPrice();
                reportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
                invoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key);

                int deliveredAmtIncludingNoCharge = getDeliveredAmtIncludingNoChargefromHTHT(key.getPrice(), deliveredAmtIncludingNoChargePerPrice);

                double discount1 = discount;

                // -999.0 marks a line without a linked amount
                if (isNETPRICEONINVOICE && price != -999.0) {
                    price = getNETPrice(price, discount1, invoiceHeader.getCustomer().getCurrency().getDecimals());
                    discount1 = 0;
                }

                double quantity = processCostCenterReport(reportLines, price, discount1,
                        invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
                        plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);

                double notRoundedAmount = 0;
                if (price != -999.0) {
                    notRoundedAmount = processCostCenterInvoiceFillDelQty(invoiceLines, price, discount1,
                            invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, deliveredAmtIncludingNoChargePerPrice,
                            plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
                }

                invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader, plpc.getProduct(),
                        plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(),
                        plpc.getSoilCountMethod(),
                        price, discount1, quantity, deliveredAmtIncludingNoCharge,
                        0L, notRoundedAmount, plpc.getProcessBU_ID(),
                        0, key.getBudget(), plpc);

                invLine.setAllCostCenterReportLines(reportLines);
                if (invoiceHeader.getInvoiceFrequency().getID() == 112L) {
                    invLine.setContractCoefficient(coef);
                }
                invLine.setAllCostCenterInvoiceLines(invoiceLines);
            }
        }
        costCenterReportLinesPerPrice.clear();
        costCenterInvoiceLinesPerPrice.clear();

        costCenterReportLinesPerPrice = null;
        costCenterInvoiceLinesPerPrice = null;
    }

	@SuppressWarnings("unchecked")
	private final InvoiceHeader processClient(ProxyCallbackProgressListener proxyPL, 
			Customer customer, BusinessUnit invoiceBU, Date invoiceDate,
			Date startDate, Date endDate, int invoiceType, ArrayList helperDates, ArrayList visitDates, int noOfDeliveries, 
			ArrayList custActivities, ScheduledProcessLogFile logProcessing, ScheduledProcessLogFile logMissingPrices, ScheduledProcessLogFile logNotProcessedNotes, 
			boolean tgForecastGen, Client client, ArrayList plpcLines, ArrayList wcpcLines, Cluster cluster, 
			ArrayList wPriceLists, ArrayList wDiscountLists, ArrayList clientDeliveryNotesPerClient, boolean generateRevenueInvoices, 
			CostCenter defaultCostCenter, InvoiceFrequency invoiceFrequency) throws Exception			
	{
		crtTemporarDummyID = 1;
		latestClientDeliveryNote = null;
		ClientContactPerson clientContactPerson = pdClientContactPerson.getContactPersonForType(client.getID(), -1);

		client.setCustomer(customer);
		client.setBillingInfo(new ClientBillingInfo(client.getID()));
		pdClientBillingInfo.loadInfo(client.getBillingInfo());
		pdClientInvoiceCategory.loadInfo(client.getBillingInfo().getInvoiceCategory());
		if (client.getBillingInfo() != null && client.getBillingInfo().getInvoiceCategory() != null &&
				client.getBillingInfo().getInvoiceCategory().getPaymentTerms() != null) {
			pdPaymentTerms.loadInfo(client.getBillingInfo().getInvoiceCategory().getPaymentTerms());
		}

		// Combine the client's and the contact person's e-mail, depending on who receives invoices by e-mail
		if (clientContactPerson != null) {
			String eMail = null;
			if (client.getBillingInfo().getSendInvoiceBy() == 1) {
				eMail = client.getEmail();
			}
			if (clientContactPerson.getSendInvoiceBy() == 1) {
				eMail = eMail != null && !eMail.isEmpty() ? eMail + ";" + clientContactPerson.getEmail() : clientContactPerson.getEmail();
			}
			clientContactPerson.setEmail(eMail);
		}
		
		int clientInvoiceType = 0 ;
		// Check client used for invoices direct
		if (clientDeliveryNotesPerClient != null) clientInvoiceType = 1;
		
		long clientCategoryID = -1;
		boolean hasRentLines = false;
		// create the invoice header for client
		InvoiceHeader invoiceHeader = createClientInvoiceHeader(customer, 
				customer.getInvoiceAddress() != null ? customer.getInvoiceAddress() :  customer.getDebtor().getInvoiceAddress(),
						invoiceFrequency != null ? invoiceFrequency: clientDeliveryNotesPerClient == null ? customer.getInvoiceFrequency() : new InvoiceFrequency(0L), 
								invoiceBU, invoiceType, startDate, endDate, invoiceDate,  
								customer.getInvoiceAddress() != null ? customer.getExtraname1() : customer.getDebtor().getExtraname1(), 
										customer.getInvoiceAddress() != null ? customer.getExtraname2() : customer.getDebtor().getExtraname2(), clientContactPerson, client, 
										cluster, generateRevenueInvoices,clientInvoiceType);

		ArrayList cdnHeaders = null;
		ArrayList cdnLines = null;
		ArrayList printResidentialLabelLines = null;
		ArrayList cDelNotesForLabels = new ArrayList();
		ArrayList cDelNotesForCustomerSpCharges = new ArrayList();
		HashMap clientRentAdjustmentLines = null;
		customerIsCappedClientInvoice = hasCappedClientInvoices || hasResidentialFlatRate;
		if (!customerIsCappedClientInvoice) {

			boolean isInvoicingLabels = client.getBillingInfo().getInvoiceCategory().getInvoiceLabels() == 1 ? true : false;
			boolean isInvoicingWeight = client.getBillingInfo().getInvoiceCategory().getInvoiceWeight() == 1 ? true : false;
			// delivery notes
			if (isInvoiceLineTypeDefined(3) || isInvoiceLineTypeDefined(27)) {
				if (clientDeliveryNotesPerClient != null ){
					cdnHeaders = pdClientDeliveryNote.getNotInvoicedClientDelNotesDirect( clientDeliveryNotesPerClient, tgForecastGen);
				}else {
					cdnHeaders = pdClientDeliveryNote.getNotInvoicedClientDelNotes(checkInvoicedBU ? invoiceBU.getID(): -1, customer.getID(), client.getID(), startDate, endDate, 1, tgForecastGen);
				}

				showDebugMessage(proxyPL, logProcessing, 1, "Number of client delivery notes =" + cdnHeaders.size());
			}

			// delivery note lines
			if (isInvoiceLineTypeDefined(26)	|| isInvoiceLineTypeDefined(5)) {
				if (clientDeliveryNotesPerClient != null ){
					cdnLines = pdClientDeliveryNoteLine.getNotInvoicedLinesDirect( clientDeliveryNotesPerClient, tgForecastGen );
				}else {
					cdnLines = pdClientDeliveryNoteLine.getNotInvoicedLines( checkInvoicedBU ? invoiceBU.getID() : -1, customer.getID(), client.getID(), startDate, endDate, tgForecastGen, clientInvoicedBasedOn);
				}
				
				showDebugMessage(proxyPL, logProcessing, 1, "Number of client delivery note lines =" + cdnLines.size());
			}

			if (cdnLines != null && (isInvoiceLineTypeDefined(27) || isInvoiceLineTypeDefined(16))) {
				Iterator it = cdnLines.iterator();
				while (it.hasNext()) {
					ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it.next();
					if (!cDelNotesForLabels.contains(cdnl.getClientDeliveryNote()) && isInvoicingLabels)
						cDelNotesForLabels.add(cdnl.getClientDeliveryNote());

					if (cdnl.getClientDeliveryNote().getClient().getBillingInfo().getInvoiceCategory().getInvoiceTo() != 0 && !cDelNotesForCustomerSpCharges.contains(cdnl.getClientDeliveryNote()))
						cDelNotesForCustomerSpCharges.add(cdnl.getClientDeliveryNote());
				}
			}

			if (cdnHeaders != null) {
				Iterator it = cdnHeaders.iterator();
				while (it.hasNext()) {
					ClientDeliveryNote cdn = (ClientDeliveryNote) it.next();

					if (cdn.getWeighingCategory() == null || !isInvoiceLineTypeDefined(3) || !isInvoicingWeight) {
						it.remove();
						if (latestClientDeliveryNote == null) {
							latestClientDeliveryNote = cdn;
						}
					}

					if (isInvoiceLineTypeDefined(27) && !cDelNotesForLabels.contains(cdn) && isInvoicingLabels)
						cDelNotesForLabels.add(cdn);
				}
			}

		} else {
			if (client instanceof ClientResident) {
				ClientResident cr = (ClientResident) client;
				if (cr.getClientCategory() != null) {
					clientCategoryID = cr.getClientCategory().getID();
				}
			}

			Boolean[] usedForOptionSelected = pdClientCategory.getAllUsedForOptionSelectedPerClientCategory(customer.getID(), clientCategoryID, false);

			if (isInvoiceLineTypeDefined(3) || isInvoiceLineTypeDefined(27)) {
				if (clientDeliveryNotesPerClient != null ){
					cdnHeaders = pdClientDeliveryNote.getNotInvoicedClientDelNotesDirect( clientDeliveryNotesPerClient, tgForecastGen);
				}else {
					cdnHeaders = pdClientDeliveryNote.getNotInvoicedClientDelNotesForCappedClient(checkInvoicedBU ? invoiceBU.getID(): -1, customer.getID(), client.getID(), startDate, endDate, tgForecastGen,false);
				}

				cDelNotesForLabels = pdClientDeliveryNote.getNotInvoicedClientDelNotesForCappedClient(checkInvoicedBU ? invoiceBU.getID(): -1, customer.getID(), client.getID(), startDate, endDate, false,true);
				showDebugMessage(proxyPL, logProcessing, 1, "Number of client delivery notes =" + cdnHeaders.size());
			}

			if (isInvoiceLineTypeDefined(26) || isInvoiceLineTypeDefined(5)) {
				if (clientDeliveryNotesPerClient != null ){
					cdnLines = pdClientDeliveryNoteLine.getNotInvoicedLinesDirect( clientDeliveryNotesPerClient, tgForecastGen );
				}else {
					cdnLines = pdClientDeliveryNoteLine.getNotInvoicedLinesForCappedClient(checkInvoicedBU ? invoiceBU.getID() : -1, customer.getID(), client.getID(), startDate, endDate, tgForecastGen, clientInvoicedBasedOn);
				}
				showDebugMessage(proxyPL, logProcessing, 1, "Number of client delivery note lines =" + cdnLines.size());
			}

			if (cdnLines != null && (isInvoiceLineTypeDefined(27) || isInvoiceLineTypeDefined(16))) {
				Iterator it = cdnLines.iterator();
				while (it.hasNext()) {
					ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it.next();
					if (!cDelNotesForLabels.contains(cdnl.getClientDeliveryNote()) && usedForOptionSelected != null && usedForOptionSelected[2] != null) {
						cDelNotesForLabels.add(cdnl.getClientDeliveryNote());
					}

					if (!cDelNotesForCustomerSpCharges.contains(cdnl.getClientDeliveryNote()))
						cDelNotesForCustomerSpCharges.add(cdnl.getClientDeliveryNote());
				}
			}

			if (cdnHeaders != null) {
				Iterator it = cdnHeaders.iterator();
				while (it.hasNext()) {
					ClientDeliveryNote cdn = (ClientDeliveryNote) it.next();

					if (cdn.getWeighingCategory() == null || !isInvoiceLineTypeDefined(3)) {
						it.remove();
						if (latestClientDeliveryNote == null) {
							latestClientDeliveryNote = cdn;
						}
					}

					if (isInvoiceLineTypeDefined(27) && !cDelNotesForLabels.contains(cdn) && usedForOptionSelected != null
							&& usedForOptionSelected[2] != null)
						cDelNotesForLabels.add(cdn);
					if (isInvoiceLineTypeDefined(16) && !cDelNotesForCustomerSpCharges.contains(cdn)) {
						cDelNotesForCustomerSpCharges.add(cdn);
					}
				}
			}
		}

		// Residential label print
		if (isInvoiceLineTypeDefined(27) ) {
			printResidentialLabelLines = pdPrintQueueResidential.getLinesToInvoice(checkInvoicedBU ? invoiceBU : null, cDelNotesForLabels, tgForecastGen);
			showDebugMessage(proxyPL, logProcessing, 1, "Number of print residential label lines =" + printResidentialLabelLines.size());
		}

		// Client Del Note Special Charges
		ArrayList clientDelNoteSpCharges = null;
		if (cdnLines != null && isInvoiceLineTypeDefined(16)) {
			clientDelNoteSpCharges = pdClientDeliveryNoteSpecCharge.getLinesToInvoice(checkInvoicedBU ? invoiceBU : null, cDelNotesForCustomerSpCharges, tgForecastGen,
					1);
			showDebugMessage(proxyPL, logProcessing, 1, "Number of client del note sp charge lines =" + clientDelNoteSpCharges.size());
		}

		// Client Invoice Category Special Charges
		ArrayList spChargesPerInvCategory = null;
		if (isInvoiceLineTypeDefined(16)) {
			spChargesPerInvCategory = pdClientInvoiceCategoryCharge.getLinesToInvoice(client.getBillingInfo().getInvoiceCategory().getID());
			showDebugMessage(proxyPL, logProcessing, 1, "Number of sp charge defined per invoice category =" + spChargesPerInvCategory.size());
		}

		if ((hasCappedClientInvoices || hasResidentialFlatRate) && ((cdnHeaders != null && cdnHeaders.size() > 0 && isInvoiceLineTypeDefined(3)) ||
				(cdnLines != null && cdnLines.size() > 0 && (isInvoiceLineTypeDefined(26) ||
						isInvoiceLineTypeDefined(5))) || (printResidentialLabelLines != null && printResidentialLabelLines.size() > 0 && isInvoiceLineTypeDefined(27)) || clientRentAdjustmentLines != null)) {

			allInventoryCategory = pdInventoryCategoryProduct.getAllInventoryCategoryUseForInvoicingPerCustomer(customer.getID(), customer.getCountry().getID());
		}

		ArrayList processedCDNLines = new ArrayList();
		ArrayList processedCDNHeaders = new ArrayList();

		// Rent Adjustments
		if (hasPWBRent && customer.getCustomerResidentialSettings() != null && customer.getCustomerResidentialSettings().getRentForClients() == 1
				&& isInvoiceLineTypeDefined(30) && client.getBillingInfo().getInvoiceCategory().getInvoiceTo() != 0) {
			Date lastClientRentdate = startDate;
			if (invoiceType == 4) {
				lastClientRentdate = ABSUtil.getDatePlusDays(pdClient.getLastClientRentdate(client.getID()), 1);
			}

			if (ABSUtil.compareSQLDates(lastClientRentdate, endDate) < 0) {
				clientRentAdjustmentLines = pdClientRentAdjustment.getClientRentAdjustmentsForInvoicePerPSFMYearWeek(-1, client.getID(), startDate, endDate, invoiceHeader.getCustomer().getID(),
						invoiceHeader.getEndDate());
			}
		}

		if ((hasCappedClientInvoices || hasResidentialFlatRate) && allInventoryCategory == null && ((cdnHeaders != null && cdnHeaders.size() > 0 && isInvoiceLineTypeDefined(3)) ||
				(cdnLines != null && cdnLines.size() > 0 && (isInvoiceLineTypeDefined(26) ||
						isInvoiceLineTypeDefined(5))) || (printResidentialLabelLines != null && printResidentialLabelLines.size() > 0 && isInvoiceLineTypeDefined(27)) || clientRentAdjustmentLines != null)) {
			allInventoryCategory = pdInventoryCategoryProduct.getAllInventoryCategoryUseForInvoicingPerCustomer(customer.getID(), customer.getCountry().getID());
		}

		if (clientRentAdjustmentLines != null) {
			showDebugMessage(proxyPL, logProcessing, 1, "Create RESIDENTIAL RENT Lines");

			createRESIDENTIAL_RENTInvoiceLines(proxyPL, logProcessing, invoiceHeader, client, clientRentAdjustmentLines, clientCategoryID);
			hasRentLines = true;
		}

		if (cdnHeaders != null && cdnHeaders.size() > 0 && isInvoiceLineTypeDefined(3)) {
			showDebugMessage(proxyPL, logProcessing, 1, "Create SOIL WEIGHT Lines");
			createRESIDENTIAL_WEIGHTInvoiceLines(proxyPL, logProcessing, invoiceHeader, wcpcLines, cdnHeaders, processedCDNHeaders, clientCategoryID);
		}

		if (cdnLines != null && cdnLines.size() != 0 && isInvoiceLineTypeDefined(26)) {
			showDebugMessage(proxyPL, logProcessing, 1, "Create RESIDENTIAL WASH Invoice Lines");
			createRESIDENTIAL_WASH_Client_InvoiceLines(proxyPL, logProcessing, invoiceHeader, plpcLines, cdnLines, processedCDNLines, wPriceLists, wDiscountLists, custActivities, clientCategoryID);
		}

		if (cdnLines != null && cdnLines.size() != 0 && isInvoiceLineTypeDefined(5)) {
			showDebugMessage(proxyPL, logProcessing, 1, "Create SALES Invoice Lines");
			createSALES_Client_InvoiceLines(proxyPL, logProcessing, invoiceHeader, plpcLines, cdnLines, processedCDNLines, wPriceLists, wDiscountLists, custActivities, clientCategoryID);
		}

		ArrayList processedLabelResidential = new ArrayList();
		if (printResidentialLabelLines != null && printResidentialLabelLines.size() != 0 && isInvoiceLineTypeDefined(27)) {
			showDebugMessage(proxyPL, logProcessing, 1, "Create RESIDENTIAL LABEL Invoice Lines");
			createRESIDENTIAL_LABELInvoiceLines(proxyPL, logProcessing, invoiceHeader, printResidentialLabelLines, processedLabelResidential, clientCategoryID);
		}

		if (clientDelNoteSpCharges != null && clientDelNoteSpCharges.size() != 0 && isInvoiceLineTypeDefined(16)) {
			showDebugMessage(proxyPL, logProcessing, 1, "Create SPECIAL CHARGES Invoice Lines based on ClientDeliveryNotes");
			createRESIDENTIAL_SPECIAL_Client_InvoiceLines(proxyPL, logProcessing, invoiceHeader, clientDelNoteSpCharges);
		}

		if (spChargesPerInvCategory != null && spChargesPerInvCategory.size() > 0 && isInvoiceLineTypeDefined(16) && invoiceHeader.getInvoiceLines() != null && invoiceHeader.getInvoiceLines().size() != 0) {
			showDebugMessage(proxyPL, logProcessing, 1, "Create SPECIAL CHARGES Invoice Lines defined per Invoice Category");
			if (hasWeekStatistics && defaultCostCenter != null) {
				createRESIDENTIAL_SPECIAL_ClientInvCateg_InvoiceLines(proxyPL, logProcessing, invoiceHeader, spChargesPerInvCategory, defaultCostCenter);
			} else {
				createRESIDENTIAL_SPECIAL_ClientInvCateg_InvoiceLines(proxyPL, logProcessing, invoiceHeader, spChargesPerInvCategory);
			}
		}

		if (tgForecastGen)
			return invoiceHeader;

		// check if we have any invoice lines
		if ((latestClientDeliveryNote == null && !hasRentLines && cDelNotesForLabels == null)
				|| invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size() == 0) 
		{
			Transaction.rollback();
			showMessage(proxyPL, logProcessing, res.getString("msgClient") + " " + client.getClientNumber() + ", " + res.getString("no_invoice_created")
					+ ", " + res.getString("nothing_found_to"));
			return null;
		}

		if (clientDeliveryNotesPerClient != null)
			invoiceHeader.setStatus(statusFinalInvoice);

		fillClientInvoiceHeaderInfo(invoiceHeader, latestClientDeliveryNote, client, customer, clientContactPerson);

		// save the created invoice
		createInvoiceForClient(proxyPL, logProcessing, logMissingPrices, invoiceType, invoiceHeader, true,true, true, processedCDNHeaders, processedCDNLines, processedLabelResidential, clientDelNoteSpCharges, generateRevenueInvoices, defaultCostCenter);
		if (clientDeliveryNotesPerClient != null) {
			if (!finalizeDirectInvoiceEU(proxyPL, logProcessing, invoiceHeader, true)) {
				if (batchesNotInvoiced == null)
					batchesNotInvoiced = new ArrayList();
				for (int i = 0; i < clientDeliveryNotesPerClient.size(); i++) {
					ClientDeliveryNote cdn = (ClientDeliveryNote)clientDeliveryNotesPerClient.get(i);
					if (!batchesNotInvoiced.contains(cdn.getBatch()))
						batchesNotInvoiced.add(cdn.getBatch());
				}
				Transaction.rollback();
				return null;
			}
		}

		Transaction.commit();

		showMessage(proxyPL, logProcessing, res.getString("msgInvCreatedClient") + " " + invoiceHeader.getInvoiceHeaderClient().getClient().getClientNumber() +
				", " + res.getString("invoice_amount") + " " + invoiceHeader.getPreBilledAmount() + ".");

		showMessage(proxyPL, logProcessing, "\r\n");
		showMessage(proxyPL, logProcessing, "\r\n");
		noOfInvoicesGenerated += 1;
		generatedAmount += invoiceHeader.getPreBilledAmount();
		cdnHeaders = null;
		cdnLines = null;
		printResidentialLabelLines = null;
		processedCDNLines = null;
		clientDelNoteSpCharges = null;

		return invoiceHeader;

	}

    protected void generateInvoiceForDeliveryNotes(ProxyCallbackProgressListener proxyPL, ArrayList deliveryNotes, BusinessUnit invoiceBU, Date invoiceDate,
            ScheduledProcessLogFile logProcessing, ScheduledProcessLogFile logMissingPrices, ScheduledProcessLogFile logNotProcessedNotes) throws ServerArchipelException {

        if ((deliveryNotes == null) || (deliveryNotes.size() < 1)) {
            return;
        }

        // the customer is taken from the first delivery note
        Customer customer = ((PackingNote) deliveryNotes.get(0)).getCustomer();

        Iterator itDNBU = deliveryNotes.iterator();
        PackingNote packingNote;
        if (itDNBU.hasNext()) {
            packingNote = (PackingNote) itDNBU.next();
            invoiceBU = packingNote.getInvoiceBU();
        }

        // keep a copy of the delivery notes for further use
        ArrayList deliveryNotesCopy = new ArrayList();
        Iterator deliveryNotesIt = deliveryNotes.iterator();
        while (deliveryNotesIt.hasNext()) {
            PackingNote oldDN = (PackingNote) deliveryNotesIt.next();
            PackingNote dn = oldDN.makeCopy();
            if (oldDN.getAllPackingNoteLines() != null) {
                dn.setAllPackingNoteLines(((ArrayList) oldDN.getAllPackingNoteLines().clone()));
            }
            deliveryNotesCopy.add(dn);
        }

        try {
            PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_INVOICE");
            session.lock();

            // load the customer
            pdCustomer.loadInfo(customer);
            pdCustomer.loadCustomerInfoForInvoice(customer);
            if (customer.getDebtor().getCustomerBillingInfo() != null) {
                pdPaymentTerms.loadInfo(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms());
            }
            if (hasInvoiceCurrency) {
                roundTotalAmntInvoice = customer.getCurrency().getRoundingMethod();
            }

            customer.setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(customer.getID()));
            // Invoice Comment
            customer.setInvoiceComment(pdCustomerBillingComment.loadInvoiceComment(customer.getID()));
            customer.setSplitInvoices(0);

            this.actionsAfterSwitchingCustomer(proxyPL, logProcessing, customer);

            pdCustomer.lockAndGetUpdateInfo(customer);

            // get the customers cost center
            ArrayList costCenters = pdCostCenter.getInfoCollection(customer.getID());
            CostCenter defaultCostCenter = null;
            if ((costCenters != null) && (costCenters.size() != 0)) {
                // get the first cost center
                defaultCostCenter = (CostCenter) costCenters.get(0);
            }

            // invoice frequency with id 0
            InvoiceFrequency invoiceFrequency = new InvoiceFrequency(0L);

            // create the invoice header for the given customer
            InvoiceHeader invoiceHeader = createInvoiceHeader(customer, customer.getInvoiceAddress() != null ? customer.getInvoiceAddress()
                    : customer.getDebtor().getInvoiceAddress(), invoiceFrequency, null, null, null, invoiceBU, 1, invoiceDate,
                    invoiceDate, invoiceDate, null, customer.getInvoiceAddress() != null ? customer.getExtraname1() : customer.getDebtor().getExtraname1(),
                    customer.getInvoiceAddress() != null ? customer.getExtraname2() : customer.getDebtor().getExtraname2());

            // route and stop are only set when there is a single delivery note
            if (deliveryNotes.size() > 1) {
                invoiceHeader.setRouteControl(null);
                invoiceHeader.setStop(null);
                invoiceHeader.setRouteStop(null);
            } else {
                // use routeControl and routeStop from delivery note, if there is also a stop
                RouteControl routeControl = ((PackingNote) deliveryNotes.get(0)).getRouteControl();
                Stop stop = ((PackingNote) deliveryNotes.get(0)).getStop();
                invoiceHeader.setRouteControl(routeControl);

                if (routeControl != null) {
                    RouteStop routeStop = new RouteStop();
                    routeStop.setRoute(routeControl.getRoute());
                    invoiceHeader.setStop(stop);
                    invoiceHeader.setRouteStop(routeStop);
                } else {
                    invoiceHeader.setStop(null);
                    invoiceHeader.setRouteStop(null);
                }
            } // end >>> [else] If there are more than 1 PackingNote in deliveryNotes

            // ids of the delivery notes
            ArrayList deliveryNotesIDs = new ArrayList();
            // delivery notes without lines and without containers
            ArrayList deliveryNotesWihoutLines = new ArrayList();
            if (deliveryNotes.size() > 0) {
                Iterator itDN = deliveryNotes.iterator();
                while (itDN.hasNext()) {
                    packingNote = (PackingNote) itDN.next();
                    deliveryNotesIDs.add(Long.valueOf(packingNote.getID()));
                    // collect the packing note line ids
                    ArrayList pnlines = packingNote.getAllPackingNoteLines();
                    if ((pnlines != null) && (pnlines.size() > 0)) {
                        Iterator itLines = pnlines.iterator();
                        PackingNoteLine pnLine;
                        ArrayList pnlIdToAdd = new ArrayList();
                        while (itLines.hasNext()) {
                            pnLine = (PackingNoteLine) itLines.next();
                            pnlIdToAdd.add(Long.valueOf(pnLine.getID()));
                        }
                        packingNote.setPackingNoteLinesIds(pnlIdToAdd);
                    }

                    ArrayList pnContainer = packingNote.getAllPNContainers();
                    if (((pnlines == null) || (pnlines.size() == 0)) && ((pnContainer == null) || (pnContainer.size() == 0))) {
                        deliveryNotesWihoutLines.add(packingNote);
                    }
                }
            }

            // the status of the invoice header is set as final
            invoiceHeader.setStatus(statusFinalInvoice);

            // get the appropiate PLPC and WCPC lines to invoice
            ArrayList plpcLines = null;
            if (customer.isDirectInvDeliveries()
                    && ((isInvoiceLineTypeDefined(2) || isInvoiceLineTypeDefined(5))
                    || (isInvoiceLineTypeDefined(1) && hasBDE))) {
                plpcLines = pdProductListPerCustomer.getPLPCToInvoice(customer, invoiceDate, plantLanguage.getID());
                Collections.sort(plpcLines, new AbstractInvoiceGenerator_OldMechanism.MyPLPCComparator());
                showDebugMessage(proxyPL, logProcessing, 1, "Number of PLPC lines=" + plpcLines.size());
            }

            ArrayList wcpcLines = null;
            if ((customer.isDirectInvCleanWeights() || customer.isDirectInvSoilWeights())
                    && (isInvoiceLineTypeDefined(4) || isInvoiceLineTypeDefined(3))) {
                wcpcLines = pdWeighingCategoryPerCustomer.getWCPCToInvoice(customer, invoiceDate);
                // fill the str description for the weighing category later on checked for the invoice line
                if (wcpcLines != null) {
                    Iterator it = wcpcLines.iterator();

                    while (it.hasNext()) {
                        WeighingCategoryPerCustomer wcpc = (WeighingCategoryPerCustomer) it.next();
                        updateStrDescription(wcpc.getWeighingCategory(), customer.getLanguage());
                    }
                }
                showDebugMessage(proxyPL, logProcessing, 1, "Number of WCPC lines=" + (wcpcLines == null ? 0 : wcpcLines.size()));
            }

            /**
             * Lines generated from delivery notes transferred into other customers.
             */
            ArrayList transferDeliveryNotes = new ArrayList();

            ArrayList sqMaxItemLines = null;

            // quantities already billed per week
            ArrayList alreadyBilledQtyPerWeek = null;

            if (hasBDE && customer.isDirectInvDeliveries() && isInvoiceLineTypeDefined(1)) {

                // get the dates of the full weeks from the billing period
                Date firstDayOfBillingPeriod = ABSUtil.getDateFirstDayOfWeek(invoiceHeader.getInvoiceDate());
                Date lastDayOffBillingPeriod = ABSUtil.getDateLastDayOfWeek(invoiceHeader.getInvoiceDate());

                // the previous direct or periodical invoice determines the start date
                boolean billJustAdditionsForBDEMaxSQ = false;
                InvoiceHeader previousIH = pdInvoiceHeader.getPreviousDirectOrPeriodicalInvoice(customer.getID(), invoiceHeader.getInvoiceDate());

                // check if a previous invoice exists, otherwise start from first day week
                if (previousIH != null) {

                    if (previousIH.getInvoiceFrequency().getID() != 0L) {
                        // start with the week after the end date of the previous invoice
                        firstDayOfBillingPeriod = ABSUtil.getDatePlusDays(ABSUtil.getDateFirstDayOfWeek(previousIH.getEndDate()), 7);
                    } else if (previousIH.getInvoiceFrequency().getID() == 0L) {
                        // compare the weeks of the previous and the current invoice
                        int previousInvoiceYear = ABSUtil.getYearNumberOfWeek(previousIH.getInvoiceDate());
                        int previousInvoiceWeek = ABSUtil.getWeekNumber(previousIH.getInvoiceDate());
                        int crtInvoiceYear = ABSUtil.getYearNumberOfWeek(invoiceHeader.getInvoiceDate());
                        int crtInvoiceWeek = ABSUtil.getWeekNumber(invoiceHeader.getInvoiceDate());

                        if ((previousInvoiceYear == crtInvoiceYear) && (previousInvoiceWeek == crtInvoiceWeek)) {
                            // same week: bill only the additions for this period
                            billJustAdditionsForBDEMaxSQ = true;
                        } else if ((previousInvoiceYear < crtInvoiceYear) || ((previousInvoiceYear == crtInvoiceYear) && (previousInvoiceWeek < crtInvoiceWeek))) {
                            firstDayOfBillingPeriod = ABSUtil.getDatePlusDays(ABSUtil.getDateFirstDayOfWeek(previousIH.getInvoiceDate()), 7);
                        }
                    }
                }

                sqMaxItemLines = pdSQMaxItemInCirculation.getLinesToInvoiceForCustomer(invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceBusinessUnit()
                        .getID(), firstDayOfBillingPeriod, lastDayOffBillingPeriod);
                showDebugMessage(proxyPL, logProcessing, 1, "Number of SQMaxItemInCirculation Lines=" + sqMaxItemLines.size() + " between  " + firstDayOfBillingPeriod
                        + ", " + lastDayOffBillingPeriod);

                // hold the already billed information to avoid re-billing for the same period
                if (billJustAdditionsForBDEMaxSQ && (sqMaxItemLines != null) && (sqMaxItemLines.size() > 0)) {
                    alreadyBilledQtyPerWeek = pdInvoiceLine.getCummulatedInvoiceLineInfo(invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceDate());
                }
            }

            // create the invoice lines for Sequip
            if (hasBDE && customer.isDirectInvDeliveries() && isInvoiceLineTypeDefined(1) && (sqMaxItemLines != null)
                    && (sqMaxItemLines.size() > 0)) {
                showDebugMessage(proxyPL, logProcessing, 1, "Create RENT Invoice Lines");
                ArrayList helperDates = new ArrayList();
                helperDates.add(ABSUtil.getDateLastDayOfWeek(invoiceHeader.getInvoiceDate()));
                createRENTInvoiceLines(proxyPL, logProcessing, invoiceHeader, plpcLines, null, helperDates, null, null, null, null, sqMaxItemLines, null, null,
                        null, defaultCostCenter, null, null, null, 0, 0, 0, 0, null, null, null, null, alreadyBilledQtyPerWeek, null, null, null);
            }

            // EXCLUDE Sales/Credit PN from Delivery Lines
            ArrayList deliveryNotesExcludingTrade = new ArrayList();
            if (deliveryNotes.size() > 0) {
                Iterator itDN = deliveryNotes.iterator();
                while (itDN.hasNext()) {
                    PackingNote pNote = (PackingNote) itDN.next();
                    boolean isPackingNoteForTrade = (pNote.getOrigin() == 11 || pNote.getOrigin() == 12);
                    if (!isPackingNoteForTrade) {
                        deliveryNotesExcludingTrade.add(pNote);
                    }
                }
            }

            ArrayList deliveryNotesWash = pdPackingNote.getNotInvoicedNotes(deliveryNotesExcludingTrade);
            pdPackingNoteLine.fillLinesToInvoice(deliveryNotesWash);
            prepareDeliveryNoteLines(proxyPL, logProcessing, plpcLines, deliveryNotesWash, true);

            createWASHorSALESInvoiceLines(proxyPL, logProcessing, invoiceHeader, plpcLines, deliveryNotesWash, null, null, defaultCostCenter, false, null, null);

            // create invoice lines for weighing categories (clean/soil)
            if (isInvoiceLineTypeDefined(4)) {
                showDebugMessage(proxyPL, logProcessing, 1, "Create CLEAN WEIGHT Lines");
                createWEIGHTInvoiceLines(proxyPL, logProcessing, invoiceHeader, wcpcLines, null, deliveryNotes, null, false, transferDeliveryNotes);
            }

            if (isInvoiceLineTypeDefined(3)) {
                showDebugMessage(proxyPL, logProcessing, 1, "Create SOIL WEIGHT Lines");
                createWEIGHTInvoiceLines(proxyPL, logProcessing, invoiceHeader, wcpcLines, null, deliveryNotes, null, true, transferDeliveryNotes);
            }

            HashMap deliveryDatesNoCorrTickets = getDistinctDeliveryDatesNoCorrTickets(deliveryNotes);

            // collect the distinct SO ids and SDH codes
            ArrayList gshForSalesOrderLinesInvoiced = new ArrayList();
            ArrayList gshForSalesOrderLineEmblemsInvoiced = new ArrayList();

            // sales lines for customers with direct invoicing of sales notes
            if (customer.isDirectInvSalesNotes() && hasTrade) {
                // Not processed and in delivery Lines for Trade
                ArrayList salesAndCreditNotesLines = pdWorkOrderLine.getLinesToInvoiceForSalesOrder(invoiceBU, customer, -1L, settingEmblemsOnSalesNote == 1,
                        null, null, null);

                if (isInvoiceLineTypeDefined(5)) {
                    showDebugMessage(proxyPL, logProcessing, 1, "Create SALES Lines from Sales/Credit Delivery Notes");
                    createSALESInvoiceLinesFromWO(proxyPL, logProcessing, invoiceHeader, salesAndCreditNotesLines, null, true, gshForSalesOrderLinesInvoiced,
                            gshForSalesOrderLineEmblemsInvoiced, deliveryNotes);
                    createSALESOrderDiscountInvoiceLines(proxyPL, logProcessing, invoiceHeader, salesAndCreditNotesLines, null, null, deliveryNotesIDs);
                }

                if (isInvoiceLineTypeDefined(16)) {
                    createSALESOrderPostageTransportCostInvoiceLines(proxyPL, logProcessing, invoiceHeader, salesAndCreditNotesLines, null, null);
                }
            }

            if ((invoiceHeader.getInvoiceLines() == null) || (invoiceHeader.getInvoiceLines().size() == 0)) {
                // nothing to invoice: roll back the transaction
                Transaction.rollback();
                showMessage(proxyPL, logProcessing, res.getString("Customer") + " " + customer.getNumber() + ", " + res.getString("no_invoice_created") + ", " + res.getString("nothing_found_to"));
            } else {
                // create the invoices from the invoice header
                createInvoices(proxyPL, logProcessing, logMissingPrices, 1, invoiceHeader, costCenters, defaultCostCenter,
                        deliveryNotes, null,
                        null, null, null, null, null, null, null, null, null, null, null, 0, true, null, null, null, true, true, true, null, null, null, null, null, null,
                        deliveryNotesCopy, null, null, null, null, null, false, deliveryDatesNoCorrTickets, false, null, null, null, false, true, false, null,
                        null, null, gshForSalesOrderLinesInvoiced, gshForSalesOrderLineEmblemsInvoiced, deliveryNotesWihoutLines, null);
            }
            // export the numbered invoice to Axapta
            if (invoiceHeader.getInvoiceNumber() > 0) {
                ArrayList ihList = pdInvoiceHeader.getExportResendPostingToAxapta(invoiceHeader.getID());
                if ((ihList != null) && (ihList.size() > 0)) {
                    InvoiceHeader ihexp = (InvoiceHeader) ihList.get(0);
                    pdInvoiceHeader.export_AxaptaDK(ihexp);
                }
            }
        } catch (ProcessCancelledException pce) {

            // roll back the transaction
            Transaction.rollback();
            throw pce;

        } catch (ServerArchipelException ex) {

            // roll back the transaction
            Transaction.rollback();
            showMessage(proxyPL, logProcessing, res.getString("Customer") + " " + customer.getNumber() + ", " + res.getString("ERROR_") + ex.getOriginalMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error"));

        } catch (Exception ex) {

            // roll back the transaction
            Transaction.rollback();
            showMessage(proxyPL, logProcessing, res.getString("Customer") + " " + customer.getNumber() + ", " + res.getString("ERROR_") + ex.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error"));

        } finally {
            PlantService.unlockBUSequence(session.getCurrentBusinessUnit(), "SEQ_INVOICE");
            session.unlock();
        }
    }

    @SuppressWarnings("unchecked")
    protected InvoiceHeader createSalesNoteInvoice(ProxyCallbackProgressListener proxyPL, BusinessUnit invoiceBU, Customer customer,
            Date invoiceDate, ArrayList workOrders, ScheduledProcessLogFile logProcessing) throws ServerArchipelException,
            IOException {
        boolean hasModuleHTSStockTransactions = false;
        try {
            PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_INVOICE");
            session.lock();

            pdCustomer.loadCustomerInfoForInvoice(customer);
            if (customer.getDebtor().getCustomerBillingInfo() != null)
                pdPaymentTerms.loadInfo(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms());
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("invoiceFrequencyNumber", 1, 0, 9);
            ArrayList invFreq = pdInvoiceFrequency.getCollection(sc);
            if (invFreq == null || invFreq.size() == 0) {
                showErrorMessage(proxyPL, logProcessing, "Direct invoice frequency not found !");
                return null;
            }
            InvoiceFrequency directInvoiceFrequency = (InvoiceFrequency) invFreq.get(0);
            customer.setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(customer.getID()));
            customer.setInvoiceComment(pdCustomerBillingComment.loadInvoiceComment(customer.getID()));

            customer.setSplitInvoices(0);
            pdCustomer.lockAndGetUpdateInfo(customer);
            ArrayList costCenters = pdCostCenter.getInfoCollection(customer.getID());
            CostCenter defaultCostCenter = null;
            if (costCenters != null && costCenters.size() != 0) {
                defaultCostCenter = (CostCenter) costCenters.get(0);
            }
            pdCurrency.load(customer.getCurrency());
            InvoiceHeader invoiceHeader = createInvoiceHeader(customer, customer.getInvoiceAddress() != null ? customer
                    .getInvoiceAddress() : customer.getDebtor().getInvoiceAddress(), directInvoiceFrequency,null, null, null,
                    invoiceBU, 4, invoiceDate, invoiceDate, invoiceDate, null, customer.getInvoiceAddress() != null ? customer
                            .getExtraname1() : customer.getDebtor().getExtraname1(), customer.getInvoiceAddress() != null ? customer
                            .getExtraname2() : customer.getDebtor().getExtraname2());
            invoiceHeader.setStatus(statusFinalInvoice);
            ArrayList salesAndCreditNotesInvoiced = new ArrayList();
            ArrayList deliveryNotesForSales = null;
            //Get all work order lines for invoicing by sales and credit notes
                ArrayList salesAndCreditNotesLines = pdWorkOrderLine.getLinesToInvoiceForSalesCreditNotes(invoiceBU, customer,
                        workOrders, settingEmblemsOnSalesNote == 1);
                //create SALES types of lines for each work order line
                deliveryNotesForSales = createSALESInvoiceLinesFromWO(proxyPL, logProcessing, invoiceHeader, salesAndCreditNotesLines,
                        salesAndCreditNotesInvoiced);
                relinkWorkOrderLines(salesAndCreditNotesInvoiced, salesAndCreditNotesLines);
            if (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size() == 0) {
                Transaction.rollback();
                showMessage(proxyPL, logProcessing, res.getString("Customer") + " " + customer.getNumber() + ", "
                        + res.getString("no_invoice_created") + ", " + res.getString("nothing_found_to"));
            } else { //valid invoice
                //save the invoice
                createInvoices(proxyPL, logProcessing, null, 4, invoiceHeader, costCenters, defaultCostCenter,
                        deliveryNotesForSales, null, null, null, null, null, null, null, null, null, null, null, null,
                        0, true, null, null, salesAndCreditNotesInvoiced, true, false, true, null, null, null, null,
                        null, null, null, null, null, null, null, null, true, null, false, null, null, null, true, true,
                        false, null);
                Iterator it = workOrders.iterator();
                while (it.hasNext()) {
                    WorkOrder wo = (WorkOrder) it.next();
                    showMessage(proxyPL, logProcessing, (wo.getOrigin() == 6 ? "Sales note: " : "Credit note: ") + wo.getWorkOrderNumber());                   
                }
                return invoiceHeader;                
            }
        } catch (ProcessCancelledException pce) {            
            Transaction.rollback();
            throw pce;
        } catch (ServerArchipelException ex) {
            Transaction.rollback();
            showMessage(proxyPL, logProcessing, res.getString("Customer") + " " + customer.getNumber() + ", "
                    + res.getString("ERROR_") + ex.getOriginalMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error"));
            return null;
        } catch (Exception ex) {
            Transaction.rollback();
            showMessage(proxyPL, logProcessing, res.getString("Customer") + " " + customer.getNumber() + ", "
                    + res.getString("ERROR_") + ex.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error"));
            return null;
        } finally {
            PlantService.unlockBUSequence(session.getCurrentBusinessUnit(), "SEQ_INVOICE");
            session.unlock();
        }
        return null;
    }  
    
    public boolean generateDirectEUInvoicesForDeliveryNotes(CallbackObject pl, boolean oneInvoiceForAll, 
                                                            BusinessUnit invoiceBU, ArrayList deliveryNotes, Date invoiceDate, String calledFromDialog, int tabNr, long debtorID)                                                           
        throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        ScheduledProcessLogFile logProcessing = null;        
        ScheduledProcessLogFile logMissingPrices = null;
        ScheduledProcessLogFile logNotProcessedNotes = null;
        noOfMissingPrices = 0;                
        noOfNotProcessedNotes = 0;
        lastGeneratedAmount = 0;
        generatedAmount = 0;
        noOfInvoicesGenerated = 0;
        long absLogProcessJobID = -1;
        try {
            proxyPL.startProcess();
            
            if (settingLogDestination > -1 && settingLogDestination != 1) {
                LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
                ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(calledFromDialog);
                AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
                if (absLogProcessJob != null) {
                    absLogProcessJobID = absLogProcessJob.getID();
                }
            } 
                       
            logProcessing = createLogFileForInvoice(DIRECT_PROCESSING_FILE_NAME, absLogProcessJobID);       
            if (!initializeGeneralData(proxyPL, logProcessing, true))
                return false;
            showMessage(proxyPL, logProcessing, res.getString("Invoice_Business_Unit") + " " + invoiceBU.getCode() + " " + invoiceBU.getDescription());
            logMissingPrices = createLogFileForInvoice(DIRECT_MISSING_PRICE_FILE_NAME, absLogProcessJobID);          
            initLogMissingPrices(logMissingPrices);
            logNotProcessedNotes = createLogFileForInvoice(DIRECT_NOT_PROCESSED_FILE_NAME, absLogProcessJobID);          
            initLogNotProcessedNotes(logNotProcessedNotes);
            if (!isInvoiceLineTypeDefined(2)) {
                showErrorMessage(proxyPL, logProcessing, res.getString("msgWASHNotDef"));
                return false;
            }
            proxyPL.setNoOfUnitsBar(deliveryNotes.size());            
            if(oneInvoiceForAll){
                //one invoice for all delivery notes
                if(calledFromDialog.equals("SalesOrder")
                        || (calledFromDialog.equals("MaintainDeliveryNotes") && tabNr == 4)
                    ){                
                    generateSalesOrderInvoiceForDeliveryNotes(proxyPL, deliveryNotes, invoiceBU, invoiceDate, logProcessing, logMissingPrices, logNotProcessedNotes, debtorID);    
                } else{
                    generateInvoiceForDeliveryNotes(proxyPL, deliveryNotes, invoiceBU, invoiceDate, logProcessing, logMissingPrices, logNotProcessedNotes);
                }
                Transaction.commit();
                for (int i = 0; i < deliveryNotes.size(); i++) {
                    proxyPL.incrementBar();
                }       
            } else{
                Iterator it = deliveryNotes.iterator();
                while(it.hasNext()){
                    PackingNote deliveryNote = (PackingNote)it.next();
                    ArrayList oneDeliveryNote = new ArrayList();
                    oneDeliveryNote.add(deliveryNote);
                    //one invoice per DN
                    if(calledFromDialog.equals("SalesOrder")){                    
                        generateSalesOrderInvoiceForDeliveryNotes(proxyPL, oneDeliveryNote, deliveryNote.getInvoiceBU(), invoiceDate, logProcessing, logMissingPrices, logNotProcessedNotes, debtorID);    
                    } else {
                        generateInvoiceForDeliveryNotes(proxyPL, oneDeliveryNote, deliveryNote.getInvoiceBU(), invoiceDate, logProcessing, logMissingPrices, logNotProcessedNotes);
                    }                    
                    Transaction.commit();
                    proxyPL.incrementBar();
                }                
            }
            return true;
        } catch (ProcessCancelledException pce) {
            //cancelled: falls through to return false
        } catch (SeqNextValFailure snvfe) {
            showErrorMessage(proxyPL, logProcessing, snvfe.getMessage());
            return false;
        } catch (Exception ex) {         
            showErrorMessage(proxyPL, logProcessing, "tproxyPL_ErrorMessage1" + ex.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_Invoices"));
            return false;
        } finally {
            try {
                if (noOfMissingPrices > 0) {
                    showErrorMessage(proxyPL, logProcessing, res.getString(" proxyPL_ErrorMessage2") + " " + noOfMissingPrices
                            + " " + res.getString("missing_prices_see_") + logMissingPrices.getLogFileName() + ">");
                }
                if (noOfNotProcessedNotes > 0) {
                    showErrorMessage(proxyPL, logProcessing, res.getString(" proxyPL_ErrorMessage2") + " " + noOfNotProcessedNotes
                            + " " + res.getString("not_processed_notes") + logNotProcessedNotes.getLogFileName() + ">");
                }
                showMessage(proxyPL, logProcessing,
                        res.getString("Number_of_invoices") + " " + noOfInvoicesGenerated);
                showMessage(proxyPL, logProcessing,
                        res.getString("Total_invoice_amount") + " " + ABSUtil.round(generatedAmount, 7));              
                if (logProcessing != null) {                    
                    logProcessing.end();
                }
                
                if (logMissingPrices != null) {                    
                    logMissingPrices.end();
                }                
                
                if (logNotProcessedNotes != null) {                    
                    logNotProcessedNotes.end();
                }                
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_closing_log"));
            }
            proxyPL.endProcess(session);
        }
        return false;
    }

    //Creates one direct invoice per invoice business unit and customer for the given sales and/or credit notes
    public ArrayList generateSalesNotesDirectEUInvoices(CallbackObject pl, ArrayList workOrders, Date myDate, String calledFromDialog)                                                        
        throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        ScheduledProcessLogFile logProcessing = null;
        long absLogProcessJobID = -1;
        ArrayList invoices = new ArrayList();
        try {
            proxyPL.startProcess();
            if (settingLogDestination > -1 && settingLogDestination != 1) {
                LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
                ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(calledFromDialog);
                AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
                if (absLogProcessJob != null) {
                    absLogProcessJobID = absLogProcessJob.getID();
                }
            }
            logProcessing = createLogFileForInvoice(PROCESSING_FILE_NAME_SALES_NOTE, absLogProcessJobID);
            initializeGeneralData(proxyPL, logProcessing, true);
            if (!isInvoiceLineTypeDefined(5)) {
                showErrorMessage(proxyPL, logProcessing, res.getString("msgSalesLineNotD"));
                return invoices;
            }
            //Check timestamp of all selected Work Orders
            //group work orders per customer and Business Unit
            HashMap workOrdersPerCustomerAndBU = new HashMap();
            Iterator itWO = workOrders.iterator();
            while(itWO.hasNext()){                              
                try {
                    WorkOrder workOrder = (WorkOrder)itWO.next();
                    //check if timestamp is ok !
                    pdWorkOrder.checkTimestamp(workOrder);                  
                    BusinessUnit bu = workOrder.getInvoiceBusinessUnit() != null ?workOrder.getInvoiceBusinessUnit() : session.getCurrentBusinessUnit();
                    HashMap workOrdersPerCustomer = (HashMap)workOrdersPerCustomerAndBU.get(bu);
                    if(workOrdersPerCustomer == null){
                        workOrdersPerCustomer = new HashMap();                                        
                    }
                    if(workOrder.getCustomer() != null){
                        ArrayList custWorkOrders = (ArrayList)workOrdersPerCustomer.get(workOrder.getCustomer());
                        if(custWorkOrders == null){
                            custWorkOrders = new ArrayList();
                        }
                        custWorkOrders.add(workOrder);
                        workOrdersPerCustomer.put(workOrder.getCustomer(), custWorkOrders);
                    }
                    workOrdersPerCustomerAndBU.put(bu, workOrdersPerCustomer);
                } catch(Exception e){
                    ExceptionHandlerServer.handleWithLogOnly(e, "Workorder timestamp already changed. Reload it again !" + e.getMessage());                    
                }
            }
            if (workOrdersPerCustomerAndBU == null || workOrdersPerCustomerAndBU.size() == 0) {
                showErrorMessage(proxyPL, logProcessing, "No Customer selected !");
                return invoices;
            }
            
            proxyPL.setNoOfUnitsBar(workOrdersPerCustomerAndBU.keySet().size());
            Iterator itCustomerAndBU = workOrdersPerCustomerAndBU.keySet().iterator();
            while(itCustomerAndBU.hasNext()){
                BusinessUnit invoiceBU = (BusinessUnit)itCustomerAndBU.next();
                HashMap workOrdersPerCustomer = (HashMap)workOrdersPerCustomerAndBU.get(invoiceBU);
                Iterator itCustomer = workOrdersPerCustomer.keySet().iterator();
                while (itCustomer.hasNext()) {
                    proxyPL.incrementBar();
                    Customer customer = (Customer) itCustomer.next();
                    pdCustomer.loadInfo(customer);
                    actionsAfterSwitchingCustomer(proxyPL, logProcessing, customer);
                    InvoiceHeader ih = createSalesNoteInvoice(proxyPL, invoiceBU, customer, myDate, (ArrayList)workOrdersPerCustomer.get(customer), logProcessing);
                    if (ih != null) {
                        invoices.add(ih);
                        pdInvoiceHeader.export_AxaptaDK(ih);    
                    }                    
                    Transaction.commit();
                }
            }
            return invoices;            
        } catch (ProcessCancelledException pce) {
            return invoices;
        } catch (SeqNextValFailure snvfe) {
            showErrorMessage(proxyPL, logProcessing, snvfe.getMessage());
            return invoices;
        } catch (Exception ex) {
            showErrorMessage(proxyPL, logProcessing, "tproxyPL_ErrorMessage1" + ex.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_Invoices"));
            return invoices;
        } finally {
            try {
                if (logProcessing != null) {
                    logProcessing.end();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_closing_log"));
            }
            proxyPL.endProcess(session);
        }
    }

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
                LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
                ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(calledFromDialog);
                AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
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
                LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
                ContextAbsLogProcessJobCreation contextAbsLogprocess =
                    new ContextAbsLogProcessJobCreation(calledFromDialog);
                AbsLogProcessJob absLogProcessJob =
                    logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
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
		InvoiceHeader creditInvoiceHeader = originalInvoiceHeader.makeCreditCopy(false);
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

	public void generateClientExcessAmountInvoices(ProxyCallbackProgressListener proxyPL, ArrayList customers, Date invoiceDate) throws ServerArchipelException
	{
		ScheduledProcessLogFile logProcessing = null;
		try
		{
			NumberFormat nf0 = NumberFormat.getInstance();
			NumberFormat nf1 = NumberFormat.getInstance();
			// create a new applicationaccess_log_record
			int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(session.getCurrentBusinessUnit().getPlant());
			long absLogProcessJobID = -1;
			if (settingLogDestination > -1 && settingLogDestination != 1)
			{
				LogProcessJob logProcessJob =Main.getBean(LogProcessJob.class);
				ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("ClientExcessAmount");
				AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
				if (absLogProcessJob != null) absLogProcessJobID = absLogProcessJob.getID();
			}
			String prefix = "ClientExcessAmountInvoices";
			logProcessing = new ScheduledProcessLogFile(prefix, sdf.format(Calendar.getInstance().getTime()), absLogProcessJobID, settingLogDestination);
			if (customers == null)
				return;
			// retrieve invoice line types
			if (retrievePlantInvoiceLineTypes(proxyPL))
			{
				if (statusInvoice == null)
				{
					statusInvoice = new Status();
					statusInvoice.setStatusType("IN");
					statusInvoice.setCode("1");
					pdStatus.loadByUniqueIndex(statusInvoice);
				}
				showMessage(proxyPL, logProcessing, res.getString("logClientExcessAmountInvoices"));
				SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy");
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
				String hlp = sdf.format(Calendar.getInstance().getTime());
				showMessage(proxyPL, logProcessing, res.getString("logDateTime") + hlp);
				showMessage(proxyPL, logProcessing, res.getString("logUser")+session.getSysUserProfile().getName());
				showMessage(proxyPL, logProcessing, ABSUtil.RightPad("",60, ' '));
				showMessage(proxyPL, logProcessing, ABSUtil.RightPad(res.getString("logCustomer"),10, ' ') +
						ABSUtil.RightPad("",5, ' ') +
						ABSUtil.RightPad("",16, ' ') +
						ABSUtil.RightPad("",5, ' ') +
						ABSUtil.RightPad(res.getString("logInvoiceDate"),12, ' ') +
						ABSUtil.RightPad("",5, ' ') +
						ABSUtil.RightPad(res.getString("logAmount"),8, ' ')
					);
				showMessage(proxyPL, logProcessing, ABSUtil.RightPad("-",60, '-'));
		        nf0.setMinimumFractionDigits(0);
		        nf0.setMaximumFractionDigits(0);
		        nf0.setParseIntegerOnly(true);
		        nf0.setGroupingUsed(false);
		        nf1.setMinimumFractionDigits(2);
		        nf1.setMaximumFractionDigits(2);
		        nf1.setParseIntegerOnly(true);
		        nf1.setGroupingUsed(false);
				
				// select the excess amount invoice headers of the customers
				ArrayList customersList = pdCustomer.getCustomersForClientExcessAmountInvoice(customers);
				if (customersList != null && customersList.size() > 0)
				{
					// start the progress bar
					proxyPL.setNoOfUnitsBar(customersList.size());
					Iterator it = customersList.iterator();
					InvoiceHeader ih = null;
					long delToCustomerID = -1;
					long prevDelToCustomerID = -1;
					boolean delToCustomerChanged = false;
					long clientNumber = -1;
					long prevClientNumber = -1;
					boolean clientNumberChanged = false;
					InvoiceHeader invoiceHeader = null;
					int invoiceLineSubType = -1;
					int prevInvoiceLineSubType = -1;
					InvoiceLineVarious invoiceLine = null;
					InvoiceLineType ilt = new InvoiceLineType(29L);
					ArrayList invoiceLines = new ArrayList();
					ArrayList invoiceLinesExcessAmountToBeUpdated = new ArrayList();

					String taxGroupCode = "";
					String prevTaxGroupCode = "";
					boolean taxGroupCodeChanged = false;
					double amount = 0;
					TaxGroup taxGroup = null;
					boolean firstTime = true;
					InvoiceHeader prevIh = null;
					java.sql.Date startDate = null;
					java.sql.Date endDate = null;
					try
					{
						while(it.hasNext())
						{
							ih = (InvoiceHeader)it.next();
							delToCustomerID = ih.getCustomer().getID();
							if (delToCustomerID == prevDelToCustomerID) 
							{
								startDate =(startDate == null)? ih.getStartDate(): ABSUtil.getMinDate(startDate, ih.getStartDate());
								endDate = (endDate == null)? ih.getEndDate(): ABSUtil.getMaxDate(endDate, ih.getEndDate());
							}
							clientNumber = ih.getInvoiceHeaderClient().getClient().getClientNumber();
							invoiceLineSubType = ih.getEDIMethod();
							taxGroupCode = ih.getAccountingString();
							delToCustomerChanged = delToCustomerID != prevDelToCustomerID;
							clientNumberChanged = clientNumber != prevClientNumber;
							boolean invoiceLineSubTypeChanged = invoiceLineSubType != prevInvoiceLineSubType;
							if (taxGroupCode != null)
								taxGroupCodeChanged = !taxGroupCode.equals(prevTaxGroupCode);
							if ((! firstTime) && (clientNumberChanged || invoiceLineSubTypeChanged || taxGroupCodeChanged || delToCustomerChanged))
							{
								invoiceLine = createVariousInvoiceLine( null, null, ilt, invoiceHeader, 
										String.valueOf(prevIh.getInvoiceHeaderClient().getClient().getClientNumber()), 
										prevIh.getInvoiceHeaderClient().getClient().getName(), 
										0, 0, 0, (-1) * amount, 0, 
										session.getCurrentBusinessUnit().getID(), "");
								if (prevIh.getEDIMethod() == 0)
									invoiceLine.setInvoiceLineSubType(2L);
								else
									invoiceLine.setInvoiceLineSubType(3L);
								taxGroup = pdTaxGroup.getTaxGroupForCode(prevTaxGroupCode, prevIh.getCustomer().getCountry().getID());
								taxGroup.setCode(prevTaxGroupCode);
								invoiceLine.setTaxGroup(taxGroup);
								invoiceLine.setAllAdjustments(invoiceLinesExcessAmountToBeUpdated);
								invoiceLines.add(invoiceLine);
								amount = 0;
								invoiceLinesExcessAmountToBeUpdated = new ArrayList();
							}
							if (delToCustomerChanged)
							{
								// write the invoice of the previous customer
								if (invoiceHeader != null)
								{
									invoiceHeader.setInvoiceLines(invoiceLines);
									createTAXInvoiceLines( null, null, invoiceHeader);
									invoiceHeader.setStartDate(startDate);
									invoiceHeader.setEndDate(endDate);
									invoiceHeader.setStartWeek(ABSUtil.getWeekNumber(startDate));
									invoiceHeader.setEndWeek(ABSUtil.getWeekNumber(endDate));
									invoiceHeader.setStartYear(ABSUtil.getYearNumberOfWeek(startDate));
									invoiceHeader.setEndYear(ABSUtil.getYearNumberOfWeek(endDate));
									saveInvoiceHeader( null, null, null, invoiceHeader, "", false, false, false, false, true, false);
									showMessage(proxyPL, logProcessing, ABSUtil.RightPad(nf0.format(invoiceHeader.getCustomer().getNumber()),10, ' ') +
											ABSUtil.RightPad("",5, ' ') +
											ABSUtil.RightPad(invoiceHeader.getCustomer().getName(),16, ' ', true) +
											ABSUtil.RightPad(nf1.format(invoiceHeader.getPreBilledAmount()),8, ' ')
										);
									invoiceLines = new ArrayList();
								}

								invoiceHeader = createInvoiceHeader(ih.getCustomer(), ih.getCustomer().getDebtor().getInvoiceAddress(), 
										new InvoiceFrequency(200L), null, null, null,
										session.getCurrentBusinessUnit(), 7, 
										ih.getStartDate(), ih.getEndDate(), invoiceDate, null, null, null, false);
								startDate = null;
								endDate = null;
								if (startDate == null) startDate = ih.getStartDate();
								if (endDate == null) endDate = ih.getEndDate();
							}
							prevDelToCustomerID = delToCustomerID;
							prevClientNumber = ih.getInvoiceHeaderClient().getClient().getClientNumber();
							prevInvoiceLineSubType = ih.getEDIMethod();
							prevTaxGroupCode = taxGroupCode;
							prevIh = ih;
							
							invoiceLinesExcessAmountToBeUpdated.add(Long.valueOf(ih.getSystemUserID()));
							amount += ih.getSumInvoiceLineAmounts();
							proxyPL.incrementBar();
							firstTime = false;
						}
						if (invoiceHeader != null)
						{
							// write last invoice
							invoiceLine = createVariousInvoiceLine( null, null, ilt, invoiceHeader, 
									String.valueOf(prevIh.getInvoiceHeaderClient().getClient().getClientNumber()), 
									prevIh.getInvoiceHeaderClient().getClient().getName(), 
									0, 0, 0, (-1) * amount, 0, 
									session.getCurrentBusinessUnit().getID(), "");
							if (prevIh.getEDIMethod() == 0)
								invoiceLine.setInvoiceLineSubType(2L);
							else
								invoiceLine.setInvoiceLineSubType(3L);
							taxGroup = pdTaxGroup.getTaxGroupForCode(prevTaxGroupCode, prevIh.getCustomer().getCountry().getID());
							if(taxGroup != null)
							{
								taxGroup.setCode(prevTaxGroupCode);
							}
							invoiceLine.setTaxGroup(taxGroup);
							invoiceLine.setAllAdjustments(invoiceLinesExcessAmountToBeUpdated);
							invoiceLines.add(invoiceLine);
							invoiceHeader.setInvoiceLines(invoiceLines);
							createTAXInvoiceLines( null, null, invoiceHeader);
							invoiceHeader.setStartDate(startDate);
							invoiceHeader.setEndDate(endDate);
							invoiceHeader.setStartWeek(ABSUtil.getWeekNumber(startDate));
							invoiceHeader.setEndWeek(ABSUtil.getWeekNumber(endDate));
							invoiceHeader.setStartYear(ABSUtil.getYearNumberOfWeek(startDate));
							invoiceHeader.setEndYear(ABSUtil.getYearNumberOfWeek(endDate));
							saveInvoiceHeader( null, null, null, invoiceHeader, "", false, false, false, false, true, false);
							showMessage(proxyPL, logProcessing, ABSUtil.RightPad(nf0.format(invoiceHeader.getCustomer().getNumber()),10, ' ') +
									ABSUtil.RightPad("",5, ' ') +
									ABSUtil.RightPad(invoiceHeader.getCustomer().getName(),16, ' ', true) +
									ABSUtil.RightPad("",5, ' ') +
									sdf2.format(invoiceHeader.getInvoiceDate()) +
									ABSUtil.RightPad("",5, ' ') +
									ABSUtil.RightPad(nf1.format(invoiceHeader.getPreBilledAmount()),8, ' ')
								);
						}
						Transaction.commit();
					}
					catch (Exception ex)
					{
						ExceptionHandlerServer.handle(ex);
						Transaction.rollback();
					}
				}
			}
		}
		finally
		{
			try
			{
				if (proxyPL != null) proxyPL.endProcess(session);
				if (logProcessing != null) logProcessing.end();
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

    protected void generateSalesOrderInvoiceForDeliveryNotes(ProxyCallbackProgressListener proxyPL, ArrayList deliveryNotes, BusinessUnit invoiceBU, Date invoiceDate,
            ScheduledProcessLogFile logProcessing, ScheduledProcessLogFile logMissingPrices, ScheduledProcessLogFile logNotProcessedNotes, long debtorID)
            throws ServerArchipelException {
        // you need to make sure that you call this method only with dns belonging to one customer and to one invoice bu
        if (deliveryNotes == null || deliveryNotes.size() < 1) {
            return;
        }
        Iterator itDN;
        Customer customer = ((PackingNote) deliveryNotes.get(0)).getCustomer();
        Iterator itDNBU = deliveryNotes.iterator();
        if (itDNBU.hasNext()) {
            PackingNote packingNote = (PackingNote) itDNBU.next();
            invoiceBU = packingNote.getInvoiceBU();
        }
        ArrayList deliveryNotesCopy = new ArrayList();

        Iterator deliveryNotesIt = deliveryNotes.iterator();
        while (deliveryNotesIt.hasNext()) {
            PackingNote oldDN = (PackingNote) deliveryNotesIt.next();
            PackingNote dn = oldDN.makeCopy();
            if (oldDN.getAllPackingNoteLines() != null) {
                dn.setAllPackingNoteLines((ArrayList) oldDN.getAllPackingNoteLines().clone());
            }
            deliveryNotesCopy.add(dn);
        }
        try {
            PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_INVOICE");
            session.lock();
            pdCustomer.loadInfo(customer);
            pdCustomer.loadCustomerInfoForInvoice(customer);
            if (customer.getDebtor().getCustomerBillingInfo() != null) {
                pdPaymentTerms.loadInfo(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms());
            }
            if (debtorID < 1) {
                debtorID = helperService.getIdByCode("CUSTOMER", "DEBTOR_ID", "CUSTOMER_ID", customer.getID());
            }
            if (debtorID != -999 && (customer.getDebtor().getID() != debtorID)) {
                Customer debtor = new Customer(debtorID);
                pdCustomer.loadCustomerInfoForInvoice(debtor);
                if (debtor.getDebtor().getCustomerBillingInfo() != null) {
                    pdPaymentTerms.loadInfo(debtor.getDebtor().getCustomerBillingInfo().getPaymentTerms());
                }
                customer.setDebtor(debtor.getDebtor());
            }

            customer.setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(customer.getID()));
            customer.setInvoiceComment(pdCustomerBillingComment.loadInvoiceComment(customer.getID()));
            pdCustomer.lockAndGetUpdateInfo(customer);
            ArrayList costCenters = pdCostCenter.getInfoCollection(customer.getID());
            CostCenter defaultCostCenter = null;
            if (costCenters != null && costCenters.size() != 0) {
                defaultCostCenter = (CostCenter) costCenters.get(0);
            }
            InvoiceFrequency invoiceFrequency = new InvoiceFrequency(0);
            Address invoiceAddress;
            invoiceAddress = customer.getInvoiceAddress() != null ? customer.getInvoiceAddress() : customer.getDebtor().getInvoiceAddress();
            if (customer.getCustomerType() == 1) {
                invoiceAddress = customer.getDebtor().getInvoiceAddress();
            }
            InvoiceHeader invoiceHeader = createInvoiceHeader(customer, invoiceAddress, invoiceFrequency,
                    null, null, null, invoiceBU, 4, invoiceDate, invoiceDate, invoiceDate, null, customer.getInvoiceAddress() != null ? customer.getExtraname1() : customer.getDebtor().getExtraname1(), customer.getInvoiceAddress() != null ? customer.getExtraname2() : customer.getDebtor().getExtraname2());
            if (deliveryNotes.size() > 1) {
                invoiceHeader.setRouteControl(null);
                invoiceHeader.setStop(null);
                invoiceHeader.setRouteStop(null);
            } else {
                RouteControl routeControl = ((PackingNote) deliveryNotes.get(0)).getRouteControl();
                Stop stop = ((PackingNote) deliveryNotes.get(0)).getStop();
                invoiceHeader.setRouteControl(routeControl);
                if (routeControl != null) {
                    RouteStop routeStop = new RouteStop();
                    routeStop.setRoute(routeControl.getRoute());
                    invoiceHeader.setStop(stop);
                    invoiceHeader.setRouteStop(routeStop);
                } else {
                    invoiceHeader.setStop(null);
                    invoiceHeader.setRouteStop(null);
                }
            }

            ArrayList deliveryNotesIDs = new ArrayList();
            if (deliveryNotes.size() > 0) {

                itDN = deliveryNotes.iterator();
                while (itDN.hasNext()) {
                    PackingNote packingNote = (PackingNote) itDN.next();

                    deliveryNotesIDs.add(Long.valueOf(packingNote.getID()));

                    ArrayList pnlines = packingNote.getAllPackingNoteLines();
                    if (pnlines != null && pnlines.size() > 0) {
                        Iterator itLines = pnlines.iterator();
                        ArrayList pnlIdToAdd = new ArrayList();
                        while (itLines.hasNext()) {
                            PackingNoteLine pnLine = (PackingNoteLine) itLines.next();
                            pnLine.setInvoiceHeader(invoiceHeader);
                            pnlIdToAdd.add(Long.valueOf(pnLine.getID()));
                        }
                        packingNote.setPackingNoteLinesIds(pnlIdToAdd);
                    }
                }
            }
            boolean sparesOnly = false;
            invoiceHeader.setStatus(statusFinalInvoice);

            ArrayList gshForSalesOrderLinesInvoiced = new ArrayList();
            ArrayList gshForSalesOrderLineEmblemsInvoiced = new ArrayList();

            if ((customer.isDirectInvSalesNotes()
                    || customer.getInvoiceFrequency().getInvoiceFrequencyNumber() == 5)
                    && hasTrade) {
                ArrayList salesAndCreditNotesLinesForSalesOrder = pdWorkOrderLine.getLinesToInvoiceForSalesOrder(invoiceBU, customer, deliveryNotesIDs, settingEmblemsOnSalesNote == 1);
                if (isInvoiceLineTypeDefined(5)) {
                    showDebugMessage(proxyPL, logProcessing, 1, "Number of Sales/Credit Notes Lines=" + salesAndCreditNotesLinesForSalesOrder.size());
                    showDebugMessage(proxyPL, logProcessing, 1, "Create SALES Lines from Sales/Credit Delivery Notes");
                    createSALESInvoiceLinesFromWO(proxyPL, logProcessing, invoiceHeader, salesAndCreditNotesLinesForSalesOrder,
                            null, true, gshForSalesOrderLinesInvoiced, gshForSalesOrderLineEmblemsInvoiced, deliveryNotes);
                    createSALESOrderDiscountInvoiceLines(proxyPL, logProcessing, invoiceHeader, salesAndCreditNotesLinesForSalesOrder, null, null, deliveryNotesIDs);
                }
                if (isInvoiceLineTypeDefined(16)) {
                    createSALESOrderPostageTransportCostInvoiceLines(proxyPL, logProcessing, invoiceHeader, salesAndCreditNotesLinesForSalesOrder, null, null);
                }
            }

            HashMap deliveryDatesNoCorrTickets = getDistinctDeliveryDatesNoCorrTickets(deliveryNotes);
            if (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size() == 0) {
                Transaction.rollback();   // if no invoice lines found, don't save any invoice at all and release the locks by a rollback!!!
                showMessage(proxyPL, logProcessing, res.getString("Customer") + " " + customer.getNumber() + ", " + res.getString("no_invoice_created") + ", " + res.getString("nothing_found_to"));
            } else {
                ArrayList<InvoiceLine> linesPreOrdered1 = new ArrayList<InvoiceLine>();   //product lines
                ArrayList<InvoiceLine> linesPreOrdered2 = new ArrayList<InvoiceLine>();   //all others
                for (InvoiceLine lineCrt : invoiceHeader.getInvoiceLines()) {
                    if (lineCrt instanceof InvoiceLineProduct) {
                        linesPreOrdered1.add(lineCrt);
                    } else {
                        linesPreOrdered2.add(lineCrt);
                    }
                }
                Collections.sort(linesPreOrdered1, new InvoiceGeneratorBasic.MyInvoiceLineComparator(invoiceLineSequences, null));
                Collections.sort(linesPreOrdered2, new InvoiceGeneratorBasic.MyInvoiceLineComparator(invoiceLineSequences, null));
                linesPreOrdered1.addAll(linesPreOrdered2);
                invoiceHeader.setInvoiceLines(linesPreOrdered1);
                createInvoices(proxyPL, logProcessing, logMissingPrices, 4, invoiceHeader, costCenters, defaultCostCenter, deliveryNotes,
                        null, null, null, null, null, null, null, null, null, null, null, null, 0, true, null, null, null, true, true, true, null, null, null, null, null, null, deliveryNotesCopy,
                        null, null, null, null, null, true, deliveryDatesNoCorrTickets, false, null, null, null, sparesOnly, true, false, null, null, null,
                        gshForSalesOrderLinesInvoiced, gshForSalesOrderLineEmblemsInvoiced, null, null);
            }

        } catch (ProcessCancelledException pce) {
            Transaction.rollback();
            throw pce;
        } catch (ServerArchipelException ex) {
            Transaction.rollback();
            showMessage(proxyPL, logProcessing, res.getString("Customer") + " " + customer.getNumber() + ", " + res.getString("ERROR_") + ex.getOriginalMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error"));
        } catch (Exception ex) {
            Transaction.rollback();
            showMessage(proxyPL, logProcessing, res.getString("Customer") + " " + customer.getNumber() + ", " + res.getString("ERROR_") + ex.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error"));
        } finally {
            PlantService.unlockBUSequence(session.getCurrentBusinessUnit(), "SEQ_INVOICE");
            session.unlock();
        }
    }

    public void createRENTInAdvanceCorrectionFromRQAbm3RentBasedOnRQA(ProxyCallbackProgressListener proxyPL,
            ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader, ArrayList currHelperDates, ProductListPerCustomer plpc,
            Hashtable deliveredAmtIncludingNoChargePerPrice, Hashtable allActiveRENTPricesPerDate) throws ServerArchipelException {
        InvoiceHeader ih2 = (InvoiceHeader) invoiceHeader.makeCopy();	//the new invoice with corrected lines
        ih2.setInvoiceLines(new ArrayList<InvoiceLine>());	//the new invoice with corrected lines

        boolean justAdditions;
        if ((invoiceHeader.getCustomer()).getRentPeriod() == 1) {
            justAdditions = true;
        } else {
            justAdditions = false;
        }

        createRENTInvoiceLinesFromRQA(proxyPL, logProcessing, ih2, currHelperDates, plpc, deliveredAmtIncludingNoChargePerPrice, allActiveRENTPricesPerDate,
                invoiceHeader.getStartDate(), invoiceHeader.getEndDate(), true, justAdditions);
        if (previousIH != null && previousIH.getNextPeriodStartDate() != null) {
            SelectionCriteria sc1 = new SelectionCriteria();
            sc1.addCondition("invoiceHeader", 1, Long.valueOf(previousIH.getID()), 9);
            previousIH.setInvoiceLines(pdInvoiceLine.getCollection(sc1, true, true, false, true));
            if (previousIH.getInvoiceLines() == null || previousIH.getInvoiceLines().size() < 1) {
                return;
            }
            Iterator linesIt = previousIH.getInvoiceLines().iterator();
            while (linesIt.hasNext()) {
                Object il = linesIt.next();
                if (!(il instanceof InvoiceLineProduct)) { //calculate corrections only for product lines
                    linesIt.remove();
                    continue;
                }
                InvoiceLineProduct ilp = (InvoiceLineProduct) il;
                if (!(ilp.getProduct().getID() == plpc.getProduct().getID()
                        && ilp.getSizeDefinition().getID() == plpc.getSizeDefinition().getID()
                        && ilp.getFinishingMethod().getID() == plpc.getFinishingMethod().getID()
                        && ilp.getInvoiceLineType().getID() == invoiceLineTypes[1].getID()
                        && ilp.getInvoiceLineSubType() == 7L)) {	//rent invoiceLines
                    linesIt.remove();
                } else {
                    ilp.setBilledQty(ilp.getBilledQty() * -1);
                    ilp.setAmount(ilp.getAmount() * -1);
                    ArrayList allccrLines = pdInvoiceLine.getCostCenterReportLines(ilp.getID());
                    ilp.setAllCostCenterReportLines(allccrLines);
                }
            }
        }// calculate corrections
        ArrayList correctedInvoiceLines = ih2.getInvoiceLines();

        if (previousIH != null && previousIH.getInvoiceLines() != null && ih2.getInvoiceLines() != null) {
            correctedInvoiceLines = subtractInvoiceQuantities(justAdditions, ih2.getInvoiceLines(), previousIH.getInvoiceLines());
        }
        if (correctedInvoiceLines != null && correctedInvoiceLines.size() > 0) {
            Iterator linesIt = correctedInvoiceLines.iterator();
            while (linesIt.hasNext()) {
                InvoiceLineProduct ilp = (InvoiceLineProduct) linesIt.next();
                ilp.setInvoiceLineSubType(8L);
                ilp.setInvoiceHeader(invoiceHeader);
                ilp.setBilledQty(processCostCenterReport(ilp.getAllCostCenterReportLines(), ilp.getPrice(), ilp.getDiscountPercentage(), 0));
                if (justAdditions && ilp.getBilledQty() < 0) {
                    ilp.setBilledQty(0);
                }
                ilp.setAmount(ABSUtil.round(ilp.getBilledQty() * ilp.getPrice(), invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
            }
            invoiceHeader.getInvoiceLines().addAll(correctedInvoiceLines);
        }

    }

    // Reduces the cost center quantities of the lines to invoice by what was already invoiced;
    // already invoiced entries with no match are returned with negated quantities
     protected ArrayList subtractInvoiceQuantities(boolean justAdditions, ArrayList invLinesToBeInvoiced, ArrayList invLinesAlreadyInvoiced) {
        ArrayList invLinesCorrected = new ArrayList();
        Iterator itAlreadyInvoiced = invLinesAlreadyInvoiced.iterator();
        if (!itAlreadyInvoiced.hasNext()) {
            return invLinesToBeInvoiced;
        }
        while (itAlreadyInvoiced.hasNext()) {
            InvoiceLineProduct ilpAlreadyInvoiced = (InvoiceLineProduct) itAlreadyInvoiced.next();
            for (int i = 0; ilpAlreadyInvoiced.getAllCostCenterReportLines().size() > i; i++) {
                CostCenterReport ccrAlreadyInvoiced = (CostCenterReport) ilpAlreadyInvoiced.getAllCostCenterReportLines().get(i);
                boolean foundInToBeInvoiced = false;
                Iterator itToBeInvoiced = invLinesToBeInvoiced.iterator();
                while (itToBeInvoiced.hasNext()) {
                    InvoiceLineProduct ilpToBeInvoiced = (InvoiceLineProduct) itToBeInvoiced.next();
                    for (int j = 0; ilpToBeInvoiced.getAllCostCenterReportLines().size() > j; j++) {
                        CostCenterReport ccrToBeInvoiced = (CostCenterReport) ilpToBeInvoiced.getAllCostCenterReportLines().get(j);
                        if (    (ilpToBeInvoiced.getProduct().equals(ilpAlreadyInvoiced.getProduct()))
                                && (ilpToBeInvoiced.getSizeDefinition().equals(ilpAlreadyInvoiced.getSizeDefinition()))
                                && (ilpToBeInvoiced.getFinishingMethod().equals(ilpAlreadyInvoiced.getFinishingMethod()))
                                && ((ilpToBeInvoiced.getDeliverySchemeCode() == null && ilpAlreadyInvoiced.getDeliverySchemeCode() == null)
                                    || ilpToBeInvoiced.getDeliverySchemeCode() != null && ilpAlreadyInvoiced.getDeliverySchemeCode() != null
                                    && ilpToBeInvoiced.getDeliverySchemeCode().equals(ilpAlreadyInvoiced.getDeliverySchemeCode())
                                    || ilpToBeInvoiced.getBillingMethod() == 3)
                                && (ccrAlreadyInvoiced.getCostCenter().equals(ccrToBeInvoiced.getCostCenter()))
                                && (ccrAlreadyInvoiced.getYear() == ccrToBeInvoiced.getYear())
                                && (ccrAlreadyInvoiced.getWeek() == ccrToBeInvoiced.getWeek()))
                        {
                            foundInToBeInvoiced = true;
                            double newQty = 0;
                            newQty = ccrToBeInvoiced.getQuantity() - ccrAlreadyInvoiced.getQuantity();
                            if (justAdditions && newQty < 0) {
                                newQty = 0;
                            }
                            ccrToBeInvoiced.setQuantity(newQty);
                            ilpToBeInvoiced.setPrice(ilpAlreadyInvoiced.getPrice());
                            ilpToBeInvoiced.setDiscountPercentage(ilpAlreadyInvoiced.getDiscountPercentage());
                            break;
                        }
                    }
                }
                if (!foundInToBeInvoiced) {
                    double newQty = 0 - ccrAlreadyInvoiced.getQuantity();
                    if (justAdditions && newQty < 0) {
                        newQty = 0;
                    }
                    if(newQty != 0) {
                        ccrAlreadyInvoiced.setQuantity(newQty);
                        invLinesCorrected.add(ilpAlreadyInvoiced);
                    }
                }
            }
        }
        invLinesCorrected.addAll(invLinesToBeInvoiced);
        return invLinesCorrected;
    }

    /**
     * Creates the down payment invoice for the given customer.
     */
    public void checkInfoAndProcessCustomerForDownPaymentInvoice(ProxyCallbackProgressListener proxyPL, Customer customer, BusinessUnit invoiceBU, Date invoiceDate, Cluster cluster, ScheduledProcessLogFile logProcessing, Date downPaymentDate) throws ServerArchipelException, ProcessCancelledException
    {

        try
        {
            // Lock the CWF sequence first, then lock the specific Customer to DONT have Deadlocks
            PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_INVOICE");
            session.lock();
            
            pdCustomer.lockAndGetUpdateInfo(customer);
            ArrayList<CustomerDownPayment> customerDownPayments = pdCustomerDownPayment.getCustomerDownPaymentsForInvoice(customer.getID(), downPaymentDate);

            ArrayList<CustomerDownPaymentInvLine> customerDownPaymentInvLines = new ArrayList<CustomerDownPaymentInvLine>();

            if (customerDownPayments.isEmpty())
            {
                return;
            }

            // split level 2: one invoice per cost center
            showMessage(proxyPL, logProcessing, "Process customer: " + customer.getNumber() + ((customer.getSplitInvoices() == 2) ? ", invoice will be splitted on cost center" : ""));

            boolean existFinalizedInvoice = false;

            PaymentTerms thePaymentTerms = null;

            for (CustomerDownPayment cdp : customerDownPayments)
            {
                existFinalizedInvoice = cdp.isAlreadyInvoiced();
                if (thePaymentTerms == null)
                {
                    thePaymentTerms = cdp.getPaymentTerms();
                }
                if (existFinalizedInvoice)
                {
                    break;
                }
            }

            if (existFinalizedInvoice)
            {
                showErrorMessage(proxyPL, logProcessing, res.getString("Customer1") + " "
                        + customer.getNumber() + " " + res.getString("msgDownPaymentsAlready1") + " "
                        + downPaymentDate + " " + res.getString("msgDownPaymentsAlready2"));
                return;
            }

            //*** CHECK IF A PREVIOUS INVOICE IS EXISTS AND ISN'T FINALIZED
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("customer", 1, customer.getID(), 9);
            sc.addCondition("status", 1, statusInvoice.getID(), 9);
            sc.addCondition("invoiceType", 1, 8L, 9);
            sc.addCondition("enddate", 1, downPaymentDate, 9);

            boolean existNotFinalizedInvoice = pdInvoiceHeader.existsInvoice(sc);

            if (existNotFinalizedInvoice)
            {
                showErrorMessage(proxyPL, logProcessing, res.getString("msgNotFinalizedInvoices") + " " + res.getString("msgNoCorrectionInvoice"));
                return;
            }

            InvoiceHeader invoiceHeader = createInvoiceHeader(customer, (customer.getInvoiceAddress() != null ? customer.getInvoiceAddress() : customer.getDebtor().getInvoiceAddress()), customer.getInvoiceFrequency(), null, null, null, invoiceBU, 8, downPaymentDate, downPaymentDate, invoiceDate, null, customer.getInvoiceAddress() != null ? customer.getExtraname1() : customer.getDebtor().getExtraname1(), customer.getInvoiceAddress() != null ? customer.getExtraname2() : customer.getDebtor().getExtraname2());

            invoiceHeader.setSplitLevel(customer.getSplitInvoices());
            if (customer.getSplitInvoices() == 4)
            {
                customer.setSplitInvoices(2);
            }

            customer.getDebtor().getCustomerBillingInfo().setPaymentTerms(thePaymentTerms);

            invoiceHeader.setPaymentDiscountDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays());
            invoiceHeader.setNetPaymentDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getNetPaymentDays());

            if (customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(session.getCurrentLanguage()) != null)
            {
                invoiceHeader.setPaymentTermsDescription(changePaymentTermsDescValues(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(session.getCurrentLanguage()).toString(), invoiceHeader));
            }
            else
            {
                invoiceHeader.setPaymentTermsDescription("");
            }

            invoiceHeader.setPaymentDiscount(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount());
            invoiceHeader.setDiscountdays2(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays2());
            invoiceHeader.setPaymentDiscount2(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount2());
            invoiceHeader.setSendInvoiceBy(customer.getDebtor().getCustomerBillingInfo().getSendInvoiceBy());

            if (isInvoiceLineTypeDefined(32))
            {   //...for debit down payments
                showDebugMessage(proxyPL, logProcessing, 1, "Create DOWN_PAYMENT Debit Invoice Lines");
                createDownPaymentInvoiceLine(proxyPL, logProcessing, invoiceHeader, customerDownPayments, customerDownPaymentInvLines);
            }

            ArrayList costCenters = pdCostCenter.getInfoCollection(customer.getID());

            CostCenter defaultCostCenter = null;
            if (costCenters != null && !costCenters.isEmpty())
                defaultCostCenter = (CostCenter) costCenters.get(costCenters.size() - 1);

            if (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size() == 0)
            {
                // Et on enlève le nouveau header de la table
                Transaction.rollback();
                showMessage(proxyPL, logProcessing, res.getString("Customer") + " " + customer.getNumber() + ", " + res.getString("no_invoice_created") + ", " + res.getString("nothing_found_to"));
            }
            else
            {
                createInvoices(proxyPL, logProcessing, null, 8, invoiceHeader, costCenters, defaultCostCenter, null, null, null, null, null, null, null, null, null, null, null, null, null, 0, false, null, null, null, false, false, true, null, null, null, null, null, null, null, null, null, null, null, null, false, null, false, null, null, null, false, true, false, null, null, null, null, null, null, customerDownPaymentInvLines);
            }
        }
        catch (ProcessCancelledException pce)
        {
            Transaction.rollback();
            throw pce;
        }
        catch (ServerArchipelException ex)
        {
            Transaction.rollback();
            showMessage(proxyPL, logProcessing, res.getString("Customer") + " " + customer.getNumber() + ", " + res.getString("ERROR_") + ex.getOriginalMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error"));
        }
        catch (Exception ex)
        {
            Transaction.rollback();
            showMessage(proxyPL, logProcessing, res.getString("Customer") + " " + customer.getNumber() + ", " + res.getString("ERROR_") + ex.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error"));
        }
        finally
        {
            PlantService.unlockBUSequence(session.getCurrentBusinessUnit(), "SEQ_INVOICE");
            session.unlock();
        }
    }
}
