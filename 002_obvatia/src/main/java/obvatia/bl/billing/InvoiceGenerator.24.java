package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantService;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@Deprecated
public class InvoiceGenerator extends InvoiceGenerator_Rent {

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
            PackingNote dn = (PackingNote) oldDN.makeCopy();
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

}
