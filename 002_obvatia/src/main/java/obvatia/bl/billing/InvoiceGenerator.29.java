package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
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
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Deprecated
@Service @Scope("prototype")
public class InvoiceGenerator extends InvoiceGenerator_Rent {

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
            PackingNote dn = (PackingNote) oldDN.makeCopy();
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
}
