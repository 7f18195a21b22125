package obvatia.bl.billing;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductGroup;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
@Deprecated
public class InvoiceDirectGenerator extends AbstractInvoiceGenerator_OldMechanism {

    private ScheduledProcessLogFile logProcessing = null;

    private boolean splitSoilTickets;
    private int soilTicketCopySystemSetting;

    /**
     * Returns the number of soil tickets created for the invoice. When splitting is on, there is
     * one ticket for entries without a soil department plus one per soil department, and tickets
     * without lines are not counted.
     */
    private int generateSoilTicketsOneInvoice(ProxyCallbackProgressListener proxyPL, RouteControl routeControl, InvoiceHeader invoiceHeader) throws ServerArchipelException {
        ArrayList invoiceLines = pdInvoiceLine.getSoilCountInvLines(invoiceHeader.getID());
        ArrayList soilPLPC = pdProductListPerCustomer.getSoilPLPC(invoiceHeader.getCustomer(),
                invoiceHeader.getInvoiceDate());
        ArrayList loanLines = pdUnrelatedLoan.getCollectionForSoilTicket(invoiceHeader.getCustomer().getID(),
                invoiceHeader.getInvoiceDate(), false);

        if (splitSoilTickets) {
            /**
             * split the products per soil department
             */
            HashMap plpcPerPG = new HashMap();
            HashMap ulPerPG = new HashMap();
            HashMap pgPerSoilDep = new HashMap();
            if (soilPLPC != null) {
                Iterator it = soilPLPC.iterator();
                while (it.hasNext()) {
                    ProductListPerCustomer plpc = (ProductListPerCustomer) it.next();
                    ProductGroup pg = plpc.getProduct().getProductGroup();
                    // The lists are taken from the map only after checkProductGroup has run for
                    // this group. A null list leaves the PLPC in soilPLPC, where it falls to the
                    // ticket without a soil department.
                    boolean hasSoilDep = checkProductGroup(proxyPL, pg, plpcPerPG, pgPerSoilDep);
                    if (hasSoilDep) {
                        ArrayList al = (ArrayList) plpcPerPG.get(pg);
                        if (al != null) {
                            al.add(plpc);
                            showDebugMessage(proxyPL, logProcessing, 5, "Add PLPC Product: " + plpc.getProduct().getCode() + " to " + pg.getCode());
                            // Moved PLPCs are removed from soilPLPC. What stays there goes on the
                            // ticket for entries without a soil department, so nothing lands on
                            // two tickets.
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
                    boolean hasSoilDep = checkProductGroup(proxyPL, pg, ulPerPG, pgPerSoilDep);
                    if (hasSoilDep) {
                        ArrayList al = (ArrayList) ulPerPG.get(pg);
                        if (al != null) {
                            al.add(ul);
                            showDebugMessage(proxyPL, logProcessing, 5, "Add UL Product: " + ul.getProduct().getCode() + " to " + pg.getCode());
                            it.remove();
                        }
                    }
                }
            }


            int noOfTickets = 0;

            // invLines and soilPLPCs don't have soil department ---> create one soil ticket
            showDebugMessage(proxyPL, logProcessing, 5, "Create soil ticket for no Soil Department");
            // The shared invoiceLines list goes to every ticket. Lines matched here are removed
            // from it, so this first call takes matching invoice lines before the department
            // tickets can.
            noOfTickets += generateOneSoilTicket(proxyPL, routeControl, invoiceHeader, invoiceLines, soilPLPC, loanLines);

            // HashMap iteration order is not fixed, so the order in which department tickets are
            // created, and so their numbers, can vary between runs.
            Iterator itSoilDep = pgPerSoilDep.keySet().iterator();
            while (itSoilDep.hasNext()) {
                PlantDepartment soilDep = (PlantDepartment) itSoilDep.next();
                if (DEBUG_LEVEL >= 3) {
                    pdPlantDepartment.loadInfo(soilDep);
                }
                showDebugMessage(proxyPL, logProcessing, 3, "Create soil ticket for Soil Department: " + soilDep.getCode());
                ArrayList mySoilPLPC = new ArrayList();
                ArrayList myLoanLines = new ArrayList();
                ArrayList pgs = (ArrayList) pgPerSoilDep.get(soilDep);
                Iterator itPg = pgs.iterator();
                while (itPg.hasNext()) {
                    ProductGroup pg = (ProductGroup) itPg.next();
                    showDebugMessage(proxyPL, logProcessing, 4, "Product Group: " + pg.getCode());
                    ArrayList listToAdd = (ArrayList) plpcPerPG.get(pg);
                    if (listToAdd != null) {
                        mySoilPLPC.addAll(listToAdd);
                    }
                    listToAdd = (ArrayList) ulPerPG.get(pg);
                    if (listToAdd != null) {
                        myLoanLines.addAll((ArrayList) ulPerPG.get(pg));
                    }
                }
                // create one soil ticket for every soil department
                noOfTickets += generateOneSoilTicket(proxyPL, routeControl, invoiceHeader, invoiceLines, mySoilPLPC,
                        myLoanLines);

            }
            return noOfTickets;
        } else {
            return generateOneSoilTicket(proxyPL, routeControl, invoiceHeader, invoiceLines, soilPLPC,
                    loanLines);
        }
    }

    private int generateOneSoilTicket(ProxyCallbackProgressListener proxyPL, RouteControl routeControl,
                                      InvoiceHeader invoiceHeader, ArrayList invoiceLines, ArrayList soilPLPC,
                                      ArrayList loanLines) throws ServerArchipelException {
        SoilTicket soilTicket = new SoilTicket();
        soilTicket.setCustomer(invoiceHeader.getCustomer());
        soilTicket.setStop(invoiceHeader.getStop());
        soilTicket.setRouteControl(routeControl);
        if (invoiceHeader.getRouteStop() != null) {
            soilTicket.setRouteStopNumber(invoiceHeader.getRouteStop().getStopNumber());
        } else {
            soilTicket.setRouteStopNumber(0);
        }
        soilTicket.setInvoiceNumber(invoiceHeader.getInvoiceNumber());
        soilTicket.setInvoiceDate(invoiceHeader.getInvoiceDate());
        soilTicket.setProcessBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
        soilTicket.setCountDate(ABSUtil.getABSMaxDate());
        soilTicket.setImportDate(ABSUtil.getABSMaxDate());
        soilTicket.setExportDate(ABSUtil.getABSMaxDate());
        soilTicket.setEmployee(null);
        addLinesToSoilTicket(proxyPL, soilTicket, invoiceLines, soilPLPC,
                loanLines, invoiceHeader.getCustomer().getID());
        // A ticket that ends up with no lines is not stored and counts as zero tickets. This
        // happens, for example, when all its PLPCs are uniquely coded rental products.
        if (soilTicket.getAllSoilTicketsLines() == null || soilTicket.getAllSoilTicketsLines().size() == 0) {
            return 0;
        }
        pdSoilTicket.create(soilTicket);
        showMessage(proxyPL, logProcessing, "\t\tInvoice Header " + invoiceHeader.getInvoiceNumber() + " Create soil ticket "
                + soilTicket.getSoilTicketNumber());
        // A setting of 1 also creates bag tags, one per soil ticket copy configured on the stop's
        // route stop. With no route stop no tags are made, but the ticket still counts as 1.
        if (soilTicketCopySystemSetting == 1) {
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
                // The tag number is the ticket number followed by a copy index padded to two
                // digits. Ticket 4711 gives 471101, 471102 and so on. From copy 100 on the index
                // takes three digits, so the tags are no longer a fixed width.
                String soilBagTagNumber = String.valueOf(soilTicket.getSoilTicketNumber()) + (i < 10 ? "0" + i : i);
                soilBagTag.setSoilBagTagNumber(Long.parseLong(soilBagTagNumber));
                soilBagTag.setStatus(0);
                pdSoilBagTag.create(soilBagTag);
            }
            return 1;
        }
        return 1;
    }

    /**
     * Builds the line list of one soil ticket and replaces any lines already on it. Plain PLPCs go
     * first, special-size PLPCs second and unrelated loans last. Matched invoice lines and handled
     * PLPCs are removed from the passed lists, so the caller's lists are changed.
     */
    private void addLinesToSoilTicket(ProxyCallbackProgressListener proxyPL, SoilTicket soilTicket, ArrayList invoiceLines, ArrayList soilPLPC,
                                      ArrayList loanLines, long custID) throws ServerArchipelException {

        SoilTicketLine stl;
        if (invoiceLines == null) {
            invoiceLines = new ArrayList();
        }
        if (soilPLPC == null) {
            soilPLPC = new ArrayList();
        }
        soilTicket.setAllSoilTicketsLines(new ArrayList());
        pdRoute.loadInfo(soilTicket.getRouteControl().getRoute());

        /**
         * Add all non special PLPC's to the collection of SoilTicketLines First the non special PLPC's
         */
        Iterator itSoilPLPC = soilPLPC.iterator();
        while (itSoilPLPC.hasNext()) {
            ProductListPerCustomer plpc = (ProductListPerCustomer) itSoilPLPC.next();
            // This first pass skips special-size PLPCs and leaves them in soilPLPC for the second
            // pass. Handled entries are removed at the end of the loop body.
            if ((plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.isCodeUniquely())
                    || (plpc.getSizeDefinition().getID() == pdProductListPerCustomer.getSpecialSizeID())) {
                /**
                 * rental products with uniquely product code will not be soiled,
                 * special size PLPC's are handled below
                 */
                continue;
            }
            showDebugMessage(proxyPL, logProcessing, 4, "Product plpc: " + plpc.getProduct().getCode());
            stl = new SoilTicketLine(-1L);
            stl.setProduct(plpc.getProduct());
            stl.setSizeDefinition(plpc.getSizeDefinition());
            stl.setFinishingMethod(plpc.getFinishingMethod());
            stl.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
            stl.setUnrelatedLoan(false);
            // A stored quantity of -1 is read as 0. PLPCs without auto soil get -999 on their
            // lines.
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
            Iterator itInvLines = invoiceLines.iterator();
            // Invoice lines that match on product, size and finishing method are summed into one
            // line, which keeps the first line number found. With no invoice lines at all,
            // inventory comes from circulating inventory, except for merchandise type 2, which
            // gets 0.
            if (invoiceLines.size() > 0) {
                while (itInvLines.hasNext()) {
                    InvoiceLineProduct prodInvoiceLine = (InvoiceLineProduct) itInvLines.next();
                    if (prodInvoiceLine.getProduct().getID() == stl.getProduct().getID()
                            && (prodInvoiceLine.getSizeDefinition().getID() == stl.getSizeDefinition().getID())
                            && (prodInvoiceLine.getFinishingMethod().getID() == stl.getFinishingMethod().getID())) {
                        if (firstFound) {
                            stl.setInvoiceLineNumber(prodInvoiceLine.getLineNumber());
                            firstFound = false;
                        }
                        // The inventory quantity is cast to int, so any fraction is cut off before
                        // it is summed.
                        stl.setInventory(stl.getInventory() + (int) prodInvoiceLine.getInventoryQty());
                        // Each matched invoice line is consumed, so later PLPCs and later tickets
                        // cannot count it again.
                        itInvLines.remove();
                    }
                }
            } else {
                if (plpc.getProduct().getTypeOfMerchandise() == 2) {
                    stl.setInventory(0);
                } else {
                    /**
                     * must check circulating inventory and get it
                     */
                    stl.setInventory(pdProductListPerCustomer.getCirculatingInventory(custID, -1L,
                            new java.sql.Date(System.currentTimeMillis()), plpc.getProduct().getID(),
                            plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), false));
                }
            }
            stl.setDbFlag('I');
            soilTicket.getAllSoilTicketsLines().add(stl);
            itSoilPLPC.remove();
        }


        /**
         * Add all special PLPC's to the collection of SoilTicketLines and combine them with lines of invoice
         */
        stl = null;
        itSoilPLPC = soilPLPC.iterator();
        while (itSoilPLPC.hasNext()) {
            ProductListPerCustomer plpc = (ProductListPerCustomer) itSoilPLPC.next();
            if ((plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.isCodeUniquely())) {
                /**
                 * rental products with uniquely product code will not be soiled
                 */
                continue;
            }
            if (plpc.getSizeDefinition().getID() == pdProductListPerCustomer.getSpecialSizeID()) {
                showDebugMessage(proxyPL, logProcessing, 4, "Product plpc *: " + plpc.getProduct().getCode());
                boolean firstFound = true;
                Iterator itInvLines = invoiceLines.iterator();
                if (invoiceLines.size() > 0) {
                    while (itInvLines.hasNext()) {
                        InvoiceLineProduct prodInvoiceLine = (InvoiceLineProduct) itInvLines.next();
                        if (prodInvoiceLine.getProduct().getID() == plpc.getProduct().getID()
                                && (prodInvoiceLine.getFinishingMethod().getID() == plpc.getFinishingMethod().getID())) {
                            // A special-size PLPC matches invoice lines on product and finishing
                            // method alone. A new line starts on each change of size. An invoice
                            // line with size ID 0 is added to the current line rather than
                            // starting a new one.
                            if (stl == null
                                    || (prodInvoiceLine.getSizeDefinition().getID() != stl.getSizeDefinition().getID()
                                    && prodInvoiceLine.getSizeDefinition().getID() != 0L)) {
                                /**
                                 * Start new soil ticket line
                                 */
                                if (stl != null) {
                                    // A line that is finished is stored before its replacement is
                                    // built. The last line is stored below, after the loop.
                                    stl.setDbFlag('I');
                                    soilTicket.getAllSoilTicketsLines().add(stl);
                                }
                                stl = new SoilTicketLine(-1L);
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
                                firstFound = true;
                            }
                            // firstFound resets with each new line, so each size line keeps the
                            // number of its own first invoice line.
                            if (firstFound) {
                                stl.setInvoiceLineNumber(prodInvoiceLine.getLineNumber());
                                firstFound = false;
                            }
                            stl.setInventory(stl.getInventory() + (int) prodInvoiceLine.getInventoryQty());
                            itInvLines.remove();
                        }
                    }
                } else {
                    if (stl == null) {
                        stl = new SoilTicketLine(-1L);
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
                    if (plpc.getProduct().getTypeOfMerchandise() == 2) {
                        stl.setInventory(0);
                    } else {
                        /**
                         * must check circulating inventory and get it
                         */
                        stl.setInventory(pdProductListPerCustomer.getCirculatingInventory(custID, -1L,
                                new java.sql.Date(System.currentTimeMillis()), plpc.getProduct().getID(),
                                plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), false));
                    }
                }
                if (stl != null) {
                    stl.setDbFlag('I');
                    soilTicket.getAllSoilTicketsLines().add(stl);
                    // Resetting the line here keeps the next special PLPC from adding to this one.
                    stl = null;
                }
            }
            // Special-size PLPCs, including those that matched no invoice line, are removed.
            // Uniquely coded rental PLPCs stay in the list because of the continue above.
            itSoilPLPC.remove();
        }

        /**
         * Add all unrelated loans to the collection of SoilTicketLines, these have special status: not related to any signed plpc
         */
        if (loanLines == null || loanLines.size() == 0) {
            return;
        }
        Iterator itLoans = loanLines.iterator();
        while (itLoans.hasNext()) {
            UnrelatedLoan ul = (UnrelatedLoan) itLoans.next();
            ArrayList prodFinMeths = pdProductFinishingMethod.loadAll(ul.getProduct().getID());
            // A loan product without finishing methods is reported and skipped. Otherwise the
            // first finishing method loaded is used.
            if (prodFinMeths == null || prodFinMeths.size() == 0) {
                showErrorMessage(proxyPL, logProcessing, "\t\tProduct without finishing methods");
                continue;
            }
            showDebugMessage(proxyPL, logProcessing, 4, "Product ul: " + ul.getProduct().getCode());
            stl = new SoilTicketLine(-1L);
            stl.setProduct(ul.getProduct());
            stl.setSizeDefinition(ul.getSizeDefinition());
            stl.setFinishingMethod((FinishingMethod) prodFinMeths.get(0));
            stl.setDelayedEvenExchange(0);
            // A loan line's inventory is its delivered quantity. It has no invoice link and no
            // auto-soil value.
            stl.setInventory(ul.getDeliveredQty());
            stl.setUnrelatedLoan(true);
            stl.setDbFlag('I');
            soilTicket.getAllSoilTicketsLines().add(stl);
        }
    }

    private void exportSoilTickets(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, RouteControl routeControl)
            throws ServerArchipelException {
        ExportSoilTicket exportST = Main.getBean(ExportSoilTicket.class);
        exportST.exportSoilTicketsFromRouteControl(proxyPL, logProcessing, routeControl);
    }

    /**
     * Returns null, meaning no tax group, when invoice line type 18 is not defined, when the
     * customer is not taxable, or when there is neither a "US" definition nor a taxable country.
     * Under "US" the customer's own country is used.
     */
    private TaxGroup getTaxGroup(Customer customer, int per, long id) throws ServerArchipelException {
        if (!isInvoiceLineTypeDefined(18)) {
            return null;
        }
        // may it is not taxable
        if (!customer.isTaxable()) {
            return null;
        }
        if (taxDefinition.equals("US")) {
            return pdTaxGroup.getRelatedTaxGroup(per, id, customer.getCountry().getID());
        } else if (taxableCountry != null) {
            return pdTaxGroup.getRelatedTaxGroup(per, id, taxableCountry.getID());
        }
        return null;
    }

}
