package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Client;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
@Deprecated
public class InvoiceGenerator extends InvoiceGenerator_Rent {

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

}
