/*
 * Builds soil tickets for the invoices of one route control and can then export them. doGenerate
 * calls generateSoilTickets, which holds the business-unit ticket sequence lock and the session
 * lock, skips the route when its tickets are already printed, and runs
 * generateSoilTicketsOneInvoice for each invoice that has no ticket. When the split setting is on,
 * that method sorts the customer's soil list entries and loans by the soil receiving department of
 * their product group and makes one ticket per department. addLinesToSoilTicket fills each ticket.
 * The lists passed between these methods are changed in place: used entries and invoice lines are
 * removed, so each quantity is counted once.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.ExportSoilTicket;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SoilBagTag;
import obvatia.bl.billing.SoilTicket;
import obvatia.bl.billing.SoilTicketLine;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.invgen.AbstractInvoiceGenerator;
import obvatia.bl.invgen.InvoiceGeneratorDirectUS;
import obvatia.bl.invgen.InvoiceParametersForDirectDTO;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.PlantService;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSoilBagTag;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDAutoSoilQuantity;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDUnrelatedLoan;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dal.product.IPDProductFinishingMethod;
import obvatia.dal.product.IPDProductGroup;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class SoilTicketGenetaror implements MethodObject {
    /**
     * Indent prefix for the process and warning log lines, repeated once per nesting level.
     */
    private static final String TAB = "\t";
    /**
     * Persistence objects for loading and storing the entities below. Every generation path calls
     * them, so they must be set before doGenerate runs.
     */
    IPDRouteControl pdRouteControl;
    IPDInvoiceHeader pdInvoiceHeader;
    IPDInvoiceLine pdInvoiceLine;
    IPDProductListPerCustomer pdProductListPerCustomer;
    IPDUnrelatedLoan pdUnrelatedLoan;
    IPDPlantDepartment pdPlantDepartment;
    IPDProductGroup pdProductGroup;
    IPDStop pdStop;
    IPDRouteStop pdRouteStop;
    IPDSoilTicket pdSoilTicket;
    IPDSoilBagTag pdSoilBagTag;
    IPDRoute pdRoute;
    IPDAutoSoilQuantity pdAutoSoilQuantity;
    IPDProductFinishingMethod pdProductFinishingMethod;

    /**
     * Generation always runs first. Its boolean result is not checked, so the export runs whenever
     * the export flag is set, even when no ticket was made in this call.
     */
    public void doGenerate(InvoiceGeneratorDirectUS invoiceGeneratorDirectUS, RouteControl routeControl, boolean routeList, InvoiceParametersForDirectDTO invoiceParametersForGlobalUseDTO) throws ServerArchipelException {
        generateSoilTickets(invoiceGeneratorDirectUS, routeControl, routeList);
        if (invoiceParametersForGlobalUseDTO.isExportsoilticket()) {
            exportSoilTickets(invoiceGeneratorDirectUS.getProxyPL(), invoiceGeneratorDirectUS.getLogProcessing(), routeControl);
        }
    }

    /**
     * The first parameter is the caller's progress listener. A fresh ExportSoilTicket bean is
     * fetched on each call and handed the whole route control.
     */
    private void exportSoilTickets(ProxyCallbackProgressListener invoiceGeneratorDirectUS, ScheduledProcessLogFile logProcessing, RouteControl routeControl) throws ServerArchipelException {
        ExportSoilTicket exportST = Main.getBean(ExportSoilTicket.class);
        exportST.exportSoilTicketsFromRouteControl(invoiceGeneratorDirectUS, logProcessing, routeControl);
    }

    /**
     * Returns true only when at least one invoice without a ticket was found, even if none of them
     * produced soil lines. The locks are released in the finally block, so the early return for an
     * already printed route also unlocks both.
     */
    private boolean generateSoilTickets(InvoiceGeneratorDirectUS invoiceGeneratorDirectUS, RouteControl routeControl, boolean routeList) throws ServerArchipelException {
        boolean hasSoilTickets = false;
        Session session = AppServer.getCurrentSession();
        try {
            // The ticket sequence is locked before the session. Both stay held while every ticket
            // of the route is created.
            PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_SOILTICKET");
            session.lock();
            invoiceGeneratorDirectUS.writeProcessLOG(TAB + "Generate Soil Tickets ");
            // Reloads the route control so the printed check below uses the stored flag, not the
            // caller's copy.
            pdRouteControl.load(routeControl);
            if (routeControl.isSoilTicketPrinted()) {
                invoiceGeneratorDirectUS.writeWarningLOG(TAB + TAB + "Soil tickets already printed.");
                return false;
            }
            ArrayList invoices = pdInvoiceHeader.getInvoicesWithoutSWTicket(routeControl.getID());
            // With no invoices, the route control is not updated, so its printed flags stay as
            // they were and a later run will try again.
            if (invoices == null || invoices.size() == 0) {
                invoiceGeneratorDirectUS.writeWarningLOG(TAB + TAB + "No invoice without soil ticket found.");
            } else {
                hasSoilTickets = true;
                for (Object invoice : invoices) {
                    InvoiceHeader invoiceHeader = (InvoiceHeader) invoice;
                    // Zero means no ticket was created for this invoice in any department. This is
                    // only logged and does not stop the loop.
                    int noOfTickets = generateSoilTicketsOneInvoice(invoiceGeneratorDirectUS, routeControl, invoiceHeader);
                    if (noOfTickets == 0) {
                        invoiceGeneratorDirectUS.writeProcessLOG(TAB + TAB + "Invoice Header " + invoiceHeader.getInvoiceNumber() + " No soil lines found ");
                    }
                }
                // Set after all invoices are handled, so a second run returns early at the printed
                // check.
                routeControl.setSoilTicketPrinted(true);
                if (routeList) {
                    routeControl.setRouteListPrinted(true);
                }
                // Persists the printed flags set just above.
                pdRouteControl.storeInfo(routeControl);
            }
        } finally {
            PlantService.unlockBUSequence(session.getCurrentBusinessUnit(), "SEQ_SOILTICKET");
            session.unlock();
        }
        return hasSoilTickets;

    }

    /**
     * Returns the number of tickets created for one invoice. In split mode, say entries A and C
     * belong to groups whose department is D1, entry B has no department and loan L has department
     * D2. The first ticket gets B plus any loans without a department, then D1 gets A and C, and
     * D2 gets L, for up to 3 tickets. Department tickets follow HashMap key order, which is not
     * fixed.
     */
    private int generateSoilTicketsOneInvoice(InvoiceGeneratorDirectUS invoiceGeneratorDirectUS, RouteControl routeControl, InvoiceHeader invoiceHeader) throws ServerArchipelException {
        ArrayList invoiceLines = pdInvoiceLine.getSoilCountInvLines(invoiceHeader.getID());
        ArrayList soilPLPC = pdProductListPerCustomer.getSoilPLPC(invoiceHeader.getCustomer(), invoiceHeader.getInvoiceDate());
        ArrayList loanLines = pdUnrelatedLoan.getCollectionForSoilTicket(invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceDate(), false);
        if (invoiceGeneratorDirectUS.getInvoiceSettingAndModulesReader().isSplitSoilTickets()) {
            // The first two maps send a product group to its entries or loans. pgPerSoilDep sends
            // a department to its groups. It is shared by both loops, so one department collects
            // groups from entries and from loans alike.
            HashMap plpcPerPG = new HashMap();
            HashMap ulPerPG = new HashMap();
            HashMap pgPerSoilDep = new HashMap();
            if (soilPLPC != null) {
                Iterator it = soilPLPC.iterator();
                while (it.hasNext()) {
                    ProductListPerCustomer plpc = (ProductListPerCustomer) it.next();
                    ProductGroup pg = plpc.getProduct().getProductGroup();
                    // Registers the group in plpcPerPG when it has a soil department, so the list
                    // fetched next exists for any entry that gets here.
                    boolean hasSoilDep = checkProductGroup(invoiceGeneratorDirectUS, pg, plpcPerPG, pgPerSoilDep);
                    if (hasSoilDep) {
                        ArrayList al = (ArrayList) plpcPerPG.get(pg);
                        if (al != null) {
                            al.add(plpc);
                            invoiceGeneratorDirectUS.writeDebugMessage(5, "Add PLPC Product: " + plpc.getProduct().getCode() + " to " + pg.getCode());
                            // Moving the entry out leaves soilPLPC holding only entries without a
                            // department; these go on the first ticket.
                            it.remove();
                        }
                    }
                }
            }
            if (loanLines != null) {
                Iterator it = loanLines.iterator();
                while (it.hasNext()) {
                    UnrelatedLoan ul = (UnrelatedLoan) it.next();
                    ProductGroup pg = ul.getProduct().getProductGroup();
                    // ulPerPG is a separate cache, so a group seen for entries is loaded once more
                    // here, but it lands in the same department list.
                    boolean hasSoilDep = checkProductGroup(invoiceGeneratorDirectUS, pg, ulPerPG, pgPerSoilDep);
                    if (hasSoilDep) {
                        ArrayList al = (ArrayList) ulPerPG.get(pg);
                        if (al != null) {
                            al.add(ul);
                            invoiceGeneratorDirectUS.writeDebugMessage(5, "Add UL Product: " + ul.getProduct().getCode() + " to " + pg.getCode());
                            it.remove();
                        }
                    }
                }
            }
            int noOfTickets = 0;
            invoiceGeneratorDirectUS.writeDebugMessage(5, "Create soil ticket for no Soil Department");
            // invoiceLines is the same list for every ticket of this invoice. Lines matched here
            // are removed, so a later department ticket cannot count them again.
            noOfTickets += generateOneSoilTicket(invoiceGeneratorDirectUS, routeControl, invoiceHeader, invoiceLines, soilPLPC, loanLines);
            Iterator itSoilDep = pgPerSoilDep.keySet().iterator();
            while (itSoilDep.hasNext()) {
                PlantDepartment soilDep = (PlantDepartment) itSoilDep.next();
                // Loads the department before its code is written to the debug log.
                pdPlantDepartment.loadInfo(soilDep);
                invoiceGeneratorDirectUS.writeDebugMessage(3, "Create soil ticket for Soil Department: " + soilDep.getCode());
                ArrayList mySoilPLPC = new ArrayList();
                ArrayList myLoanLines = new ArrayList();
                ArrayList pgs = (ArrayList) pgPerSoilDep.get(soilDep);
                Iterator itPg = pgs.iterator();
                while (itPg.hasNext()) {
                    ProductGroup pg = (ProductGroup) itPg.next();
                    invoiceGeneratorDirectUS.writeDebugMessage(4, "Product Group: " + pg.getCode());
                    ArrayList listToAdd = (ArrayList) plpcPerPG.get(pg);
                    if (listToAdd != null) {
                        mySoilPLPC.addAll(listToAdd);
                    }
                    // The loan list for the group is optional, just like the entry list.
                    listToAdd = (ArrayList) ulPerPG.get(pg);
                    if (listToAdd != null) {
                        myLoanLines.addAll((ArrayList) ulPerPG.get(pg));
                    }
                }
                // An empty department list still goes through generateOneSoilTicket, which returns
                // 0 when no line was added.
                noOfTickets += generateOneSoilTicket(invoiceGeneratorDirectUS, routeControl, invoiceHeader, invoiceLines, mySoilPLPC, myLoanLines);
            }
            return noOfTickets;
        } else {
            // Without splitting, all entries and loans of the invoice go on one ticket.
            return generateOneSoilTicket(invoiceGeneratorDirectUS, routeControl, invoiceHeader, invoiceLines, soilPLPC, loanLines);
        }
    }

    /**
     * Returns true when the group has a soil receiving department. It also registers an empty list
     * for the group in pgKey and adds the group once to its department's list in soilDepKey.
     * Groups without a department are not cached, so they are loaded again for every entry. Both
     * map lookups depend on ProductGroup and PlantDepartment equality.
     */
    private boolean checkProductGroup(AbstractInvoiceGenerator<?> invoiceGeneratorDirectUS, ProductGroup pg, HashMap pgKey, HashMap soilDepKey) throws ServerArchipelException {
        if (pgKey.containsKey(pg)) {
            return true;
        } else {
            pdProductGroup.loadInfo(pg);
            if (pg.getSoilReceivingPlantDepartment() != null) {
                pgKey.put(pg, new ArrayList());
                // The first group seen for a department creates that department's list. Later
                // groups reuse the list.
                if (!soilDepKey.containsKey(pg.getSoilReceivingPlantDepartment())) {
                    soilDepKey.put(pg.getSoilReceivingPlantDepartment(), new ArrayList());
                }
                ArrayList al = (ArrayList) soilDepKey.get(pg.getSoilReceivingPlantDepartment());
                if (al != null && !al.contains(pg)) {
                    invoiceGeneratorDirectUS.writeDebugMessage(4, "Add Product Group: " + pg.getCode() + " to " + pg.getSoilReceivingPlantDepartment().getID());
                    al.add(pg);
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Copies customer, stop, invoice number, date and business unit from the invoice header.
     * Returns 0 and stores nothing when addLinesToSoilTicket produced no line; otherwise it
     * returns 1 after the ticket is created.
     */
    private int generateOneSoilTicket(AbstractInvoiceGenerator<?> invoiceGeneratorDirectUS, RouteControl routeControl, InvoiceHeader invoiceHeader, ArrayList invoiceLines, ArrayList soilPLPC, ArrayList loanLines) throws ServerArchipelException {
        SoilTicket soilTicket = new SoilTicket();
        soilTicket.setCustomer(invoiceHeader.getCustomer());
        soilTicket.setStop(invoiceHeader.getStop());
        soilTicket.setRouteControl(routeControl);
        // Invoices without a route stop get stop number 0.
        if (invoiceHeader.getRouteStop() != null) {
            soilTicket.setRouteStopNumber(invoiceHeader.getRouteStop().getStopNumber());
        } else {
            soilTicket.setRouteStopNumber(0);
        }
        soilTicket.setInvoiceNumber(invoiceHeader.getInvoiceNumber());
        soilTicket.setInvoiceDate(invoiceHeader.getInvoiceDate());
        soilTicket.setProcessBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
        // Count, import and export dates all start at the maximum date from ABSUtil.
        soilTicket.setCountDate(ABSUtil.getABSMaxDate());
        soilTicket.setImportDate(ABSUtil.getABSMaxDate());
        soilTicket.setExportDate(ABSUtil.getABSMaxDate());
        soilTicket.setEmployee(null);
        addLinesToSoilTicket(invoiceGeneratorDirectUS, soilTicket, invoiceLines, soilPLPC, loanLines, invoiceHeader.getCustomer().getID());
        if (soilTicket.getAllSoilTicketsLines() == null || soilTicket.getAllSoilTicketsLines().size() == 0) {
            return 0;
        } else {
            // The ticket number is read back after create, for the log line and the bag tag
            // numbers.
            pdSoilTicket.create(soilTicket);
            invoiceGeneratorDirectUS.writeProcessLOG(TAB + TAB + "Invoice Header " + invoiceHeader.getInvoiceNumber() + " Create soil ticket " + soilTicket.getSoilTicketNumber());
            // Bag tags are made only when the copy setting is exactly 1. The number of copies
            // comes from the soil tickets value of the stop's route stop, and is 0 when the stop
            // has no route stop.
            if (invoiceGeneratorDirectUS.getInvoiceSettingAndModulesReader().getSoilTicketCopySystemSetting() == 1) {
                int noOfCopies = 0;
                pdStop.loadInfo(invoiceHeader.getStop());
                if (invoiceHeader.getStop().getRouteStop() != null) {
                    RouteStop rs = new RouteStop(invoiceHeader.getStop().getRouteStop().getID());
                    pdRouteStop.loadInfo(rs);
                    noOfCopies = rs.getSoilTickets();
                }
                for (int i = 1; i <= noOfCopies; i++) {
                    SoilBagTag soilBagTag = new SoilBagTag();
                    soilBagTag.setSoilTicket(soilTicket);
                    // The copy index is added to the ticket number as two digits. For ticket 4711,
                    // copy 3 gives 471103 and copy 12 gives 471112. Copy 100 and up add three
                    // digits, and a result outside the long range makes parseLong throw.
                    String soilBagTagNumber = String.valueOf(soilTicket.getSoilTicketNumber()) + (i < 10 ? ("0" + i) : i);
                    soilBagTag.setSoilBagTagNumber(Long.parseLong(soilBagTagNumber));
                    // New tags start with status 0.
                    soilBagTag.setStatus(0);
                    pdSoilBagTag.create(soilBagTag);
                }
            }
        }
        return 1;
    }

    /**
     * Works in three passes. Regular entries give one line each. Special-size entries give one
     * line per size found on matching invoice lines. Loans give one line each. Entries that are
     * used are removed from soilPLPC, and matched invoice lines are removed from invoiceLines.
     * Both are the caller's lists unless they were null.
     */
    private void addLinesToSoilTicket(AbstractInvoiceGenerator<?> invoiceGeneratorDirectUS, SoilTicket soilTicket, ArrayList invoiceLines, ArrayList soilPLPC, ArrayList loanLines, long custID) throws ServerArchipelException {
        // A null list is replaced only inside this method; the caller's reference stays null.
        if (invoiceLines == null) {
            invoiceLines = new ArrayList();
        }
        if (soilPLPC == null) {
            soilPLPC = new ArrayList();
        }
        SoilTicketLine stl;
        // A fresh list means the empty check in generateOneSoilTicket sees only lines added by
        // this call.
        soilTicket.setAllSoilTicketsLines(new ArrayList());
        // Loads the route so its driving day is available for the auto-soil quantity lookups
        // below.
        pdRoute.loadInfo(soilTicket.getRouteControl().getRoute());
        Iterator itSoilPLPC = soilPLPC.iterator();
        while (itSoilPLPC.hasNext()) {
            ProductListPerCustomer plpc = (ProductListPerCustomer) itSoilPLPC.next();
            // Skips entries whose merchandise type is 2 and that are coded uniquely. Special-size
            // entries are also skipped here and handled in the second pass.
            if ((!((plpc.getProduct().getTypeOfMerchandise() == 2) && plpc.isCodeUniquely()))
                    && (plpc.getSizeDefinition().getID() != pdProductListPerCustomer.getSpecialSizeID())) {
                invoiceGeneratorDirectUS.writeDebugMessage(4, "Product plpc: " + plpc.getProduct().getCode());
                stl = new SoilTicketLine(-1);
                stl.setProduct(plpc.getProduct());
                stl.setSizeDefinition(plpc.getSizeDefinition());
                stl.setFinishingMethod(plpc.getFinishingMethod());
                stl.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
                stl.setUnrelatedLoan(false);
                // With auto soil on, the stored quantity for this entry and driving day fills both
                // the auto quantity and the keypad count, and -1 from the lookup becomes 0.
                // Without auto soil, the auto quantity is -999 and the keypad count is left unset.
                if (plpc.getAutoSoil() != 0) {
                    int autoSoilQty = pdAutoSoilQuantity.getQtyForPlpcAndDay(plpc.getID(), soilTicket.getRouteControl().getRoute().getDrivingDay().getID());
                    if (autoSoilQty == -1) {
                        autoSoilQty = 0;
                    }
                    stl.setAutoSoilQuantity(autoSoilQty);
                    stl.setCountKeyPad(autoSoilQty);
                } else {
                    stl.setAutoSoilQuantity(-999);
                }
                boolean firstFound = true;
                InvoiceLineProduct prodInvoiceLine;
                Iterator itInvLines = invoiceLines.iterator();
                if (invoiceLines.size() > 0) {
                    while (itInvLines.hasNext()) {
                        prodInvoiceLine = (InvoiceLineProduct) itInvLines.next();
                        if ((prodInvoiceLine.getProduct().getID() == stl.getProduct().getID()) && (prodInvoiceLine.getSizeDefinition().getID() == stl.getSizeDefinition().getID()) && (prodInvoiceLine.getFinishingMethod().getID() == stl.getFinishingMethod().getID())) {
                            if (firstFound) {
                                stl.setInvoiceLineNumber(prodInvoiceLine.getLineNumber());
                                firstFound = false;
                            }
                            stl.setInventory(stl.getInventory() + (int) prodInvoiceLine.getInventoryQty());
                            // Removing the matched line stops it from counting toward another
                            // entry or a later department ticket.
                            itInvLines.remove();
                        }
                    }
                } else {
                    // Invoice lines are used only when the list is empty. Then type 2 products get
                    // 0 and all others get the customer's circulating inventory as of now.
                    if (plpc.getProduct().getTypeOfMerchandise() == 2) {
                        stl.setInventory(0);
                    } else {
                        stl.setInventory(pdProductListPerCustomer.getCirculatingInventory(custID, -1, new Date(System.currentTimeMillis()), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), false));
                    }
                }
                stl.setDbFlag('I');
                soilTicket.getAllSoilTicketsLines().add(stl);
                // Removed so the second pass sees only the entries skipped above.
                itSoilPLPC.remove();
            }
        }
        // Special-size products: one line per size found on the invoice lines
        stl = null;
        // After the continue, every entry left has the special size, since the first pass removed
        // all others. Skipped type 2 entries are not removed, because continue jumps past the
        // removal at the end of the loop.
        itSoilPLPC = soilPLPC.iterator();
        while (itSoilPLPC.hasNext()) {
            ProductListPerCustomer plpc = (ProductListPerCustomer) itSoilPLPC.next();
            if (((plpc.getProduct().getTypeOfMerchandise() == 2) && plpc.isCodeUniquely()))
                continue;

            if (plpc.getSizeDefinition().getID() == pdProductListPerCustomer.getSpecialSizeID()) {
                invoiceGeneratorDirectUS.writeDebugMessage(4, "Product plpc *: " + plpc.getProduct().getCode());
                boolean firstFound = true;
                InvoiceLineProduct prodInvoiceLine;
                Iterator itInvLines = invoiceLines.iterator();
                if (invoiceLines.size() > 0) {
                    while (itInvLines.hasNext()) {
                        prodInvoiceLine = (InvoiceLineProduct) itInvLines.next();
                        if ((prodInvoiceLine.getProduct().getID() == plpc.getProduct().getID())
                                && (prodInvoiceLine.getFinishingMethod().getID() == plpc.getFinishingMethod().getID())) {
                            // A new line starts for the first match, or when an invoice line has a
                            // different size that is not 0. Lines of size 0 add to the current
                            // line. Matches of sizes 12, 12, 0, 14 give one size-12 line from the
                            // first three and one size-14 line.
                            if ((stl == null) || ((prodInvoiceLine.getSizeDefinition().getID() != stl.getSizeDefinition().getID()) && (prodInvoiceLine.getSizeDefinition().getID() != 0))) {
                                // The previous size's line is saved before a new one replaces it.
                                if (stl != null) {
                                    stl.setDbFlag('I');
                                    soilTicket.getAllSoilTicketsLines().add(stl);
                                }
                                stl = new SoilTicketLine(-1);
                                stl.setProduct(plpc.getProduct());
                                stl.setSizeDefinition(prodInvoiceLine.getSizeDefinition());
                                stl.setFinishingMethod(plpc.getFinishingMethod());
                                stl.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
                                stl.setUnrelatedLoan(false);
                                if (plpc.getAutoSoil() != 0) {
                                    int autoSoilQty = pdAutoSoilQuantity.getQtyForPlpcAndDay(plpc.getID(), soilTicket.getRouteControl().getRoute().getDrivingDay().getID());
                                    if (autoSoilQty == -1) {
                                        autoSoilQty = 0;
                                    }
                                    stl.setAutoSoilQuantity(autoSoilQty);
                                    stl.setCountKeyPad(autoSoilQty);
                                } else {
                                    stl.setAutoSoilQuantity(-999);
                                }
                                // Reset so the new line takes the line number of its own first
                                // invoice line.
                                firstFound = true;
                            }
                            if (firstFound) {
                                stl.setInvoiceLineNumber(prodInvoiceLine.getLineNumber());
                                firstFound = false;
                            }
                            stl.setInventory(stl.getInventory() + (int) prodInvoiceLine.getInventoryQty());
                            itInvLines.remove();
                        }
                    }
                } else {
                    // With no invoice lines at all, one line is made using the entry's own special
                    // size.
                    if (stl == null) {
                        stl = new SoilTicketLine(-1);
                        stl.setProduct(plpc.getProduct());
                        stl.setSizeDefinition(plpc.getSizeDefinition());
                        stl.setFinishingMethod(plpc.getFinishingMethod());
                        stl.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
                        stl.setUnrelatedLoan(false);
                        if (plpc.getAutoSoil() != 0) {
                            int autoSoilQty = pdAutoSoilQuantity.getQtyForPlpcAndDay(plpc.getID(), soilTicket.getRouteControl().getRoute().getDrivingDay().getID());
                            if (autoSoilQty == -1) {
                                autoSoilQty = 0;
                            }
                            stl.setAutoSoilQuantity(autoSoilQty);
                            stl.setCountKeyPad(autoSoilQty);
                        } else {
                            stl.setAutoSoilQuantity(-999);
                        }
                    }
                    // The fallback inventory then replaces any amount on the line, just as in the
                    // first pass.
                    if (plpc.getProduct().getTypeOfMerchandise() == 2) {
                        stl.setInventory(0);
                    } else {
                        stl.setInventory(pdProductListPerCustomer.getCirculatingInventory(custID, -1, new Date(System.currentTimeMillis()), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), false));
                    }
                }
                // stl is still null when invoice lines exist but none matched, so that entry gets
                // no line. Resetting it to null lets the next entry's first match start a new
                // line.
                if (stl != null) {
                    stl.setDbFlag('I');
                    soilTicket.getAllSoilTicketsLines().add(stl);
                    stl = null;
                }
            }
            itSoilPLPC.remove();
        }
        // Loans are optional; the ticket may still have lines from the passes above.
        if (loanLines == null || loanLines.size() == 0) {
            return;
        }
        UnrelatedLoan ul;
        ArrayList prodFinMeths;
        Iterator itLoans = loanLines.iterator();
        while (itLoans.hasNext()) {
            ul = (UnrelatedLoan) itLoans.next();
            // A loan takes the first finishing method listed for its product. Products with none
            // are skipped with a warning and add no line.
            prodFinMeths = pdProductFinishingMethod.loadAll(ul.getProduct().getID());
            if (prodFinMeths != null && prodFinMeths.size() != 0) {
                invoiceGeneratorDirectUS.writeDebugMessage(4, "Product ul: " + ul.getProduct().getCode());
                stl = new SoilTicketLine(-1);
                stl.setProduct(ul.getProduct());
                stl.setSizeDefinition(ul.getSizeDefinition());
                stl.setFinishingMethod((FinishingMethod) prodFinMeths.get(0));
                stl.setDelayedEvenExchange(0);
                // Loan lines use the delivered quantity as inventory, without invoice line
                // matching or auto soil, and are flagged as unrelated loans.
                stl.setInventory(ul.getDeliveredQty());
                stl.setUnrelatedLoan(true);
                stl.setDbFlag('I');
                soilTicket.getAllSoilTicketsLines().add(stl);
            } else
                invoiceGeneratorDirectUS.writeWarningLOG(TAB + TAB + "Product without finishing methods");
        }
    }
}
