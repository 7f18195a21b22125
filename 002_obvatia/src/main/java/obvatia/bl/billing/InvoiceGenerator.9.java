package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerDownPaymentInvLine;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Activity;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.dal.Transaction;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Deprecated
@Service
@Scope("prototype")
public class InvoiceGenerator extends InvoiceGenerator_Rent {

    protected InvoiceHeader firstInvoiceCreated;

    protected Set activitiesNotInvoiced;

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
                    PackingNote dn = (PackingNote) (oldDN).makeCopy();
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


}
