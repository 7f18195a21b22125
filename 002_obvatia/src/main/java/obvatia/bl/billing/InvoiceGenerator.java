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

}
