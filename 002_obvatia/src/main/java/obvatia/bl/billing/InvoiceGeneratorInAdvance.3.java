package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;

@Deprecated
public class InvoiceGeneratorInAdvance extends InvoiceGeneratorBasic {
    
    /**
     * This subtracts the quantity per COST-CENTER-WEEK that has already been invoiced from what has to be invoiced.
     * 
     * In the case of CORRECTIONS, the already invoiced quantity is added instead of subtracted.
     * Already invoiced lines without a matching line to be invoiced are returned with a negated quantity, unless
     * an active standard delivery line with another delivery scheme of the same frequency and the same fixed
     * rent quantity covers them.
     *
     * @param justAdditions If true it means that it will not deduct quantities but just add some, if more have been invoiced than we wrote on the invoice we wont subtract.
     * @param invLinesToBeInvoiced What new InvoiceLines have been going to be invoiced in this invoice
     * @param invLinesAlreadyInvoiced What InvoiceLines have already been invoiced and have to be deducted
     * @param fromCorrections true if it comes from corrections because then we add and don't subtract
     * @param standardDeliveryLines the standard delivery lines used to decide whether an unmatched already invoiced line is left uncorrected
     * @return the corrected invoice lines followed by the remaining lines to be invoiced
     */
    protected ArrayList subtractInvoiceQuantities(boolean justAdditions, ArrayList invLinesToBeInvoiced, ArrayList invLinesAlreadyInvoiced, boolean fromCorrections, ArrayList standardDeliveryLines) {
        ArrayList invLinesCorrected = new ArrayList();
        
        Iterator itAlreadyInvoiced = invLinesAlreadyInvoiced.iterator();
        while (itAlreadyInvoiced.hasNext()) {
            InvoiceLineProduct ilpAlreadyInvoiced = (InvoiceLineProduct)itAlreadyInvoiced.next();
            CostCenterReport ccrAlreadyInvoiced = (CostCenterReport)ilpAlreadyInvoiced.getAllCostCenterReportLines().get(0);

            boolean foundInToBeInvoiced = false;
            int index=0;
            int indexForDeleting = -1;
            Iterator itToBeInvoiced = invLinesToBeInvoiced.iterator();
            while (!foundInToBeInvoiced && itToBeInvoiced.hasNext()) {
                InvoiceLineProduct ilpToBeInvoiced = (InvoiceLineProduct)itToBeInvoiced.next();
                CostCenterReport ccrToBeInvoiced = (CostCenterReport)ilpToBeInvoiced.getAllCostCenterReportLines().get(0);
                 
                // A line matches on product, size, finishing method, cost center, year and week,
                // with equal delivery scheme codes where both may be null. A line to be invoiced
                // with billing method 3 matches whatever the codes are.
                if ((ilpToBeInvoiced.getProduct().equals(ilpAlreadyInvoiced.getProduct()))
                    && (ilpToBeInvoiced.getSizeDefinition().equals(ilpAlreadyInvoiced.getSizeDefinition()))
                    && (ilpToBeInvoiced.getFinishingMethod().equals(ilpAlreadyInvoiced.getFinishingMethod()))
                    && (((ilpToBeInvoiced.getDeliverySchemeCode() == null && ilpAlreadyInvoiced.getDeliverySchemeCode() == null) || 
                         (ilpToBeInvoiced.getDeliverySchemeCode() != null && ilpAlreadyInvoiced.getDeliverySchemeCode() != null && ilpToBeInvoiced.getDeliverySchemeCode().equals(ilpAlreadyInvoiced.getDeliverySchemeCode())) || ilpToBeInvoiced.getBillingMethod() == 3))
                    && (ccrAlreadyInvoiced.getCostCenter().equals(ccrToBeInvoiced.getCostCenter()))
                    && (ccrAlreadyInvoiced.getYear()==ccrToBeInvoiced.getYear()) && (ccrAlreadyInvoiced.getWeek()==ccrToBeInvoiced.getWeek())) {
                    
                    foundInToBeInvoiced = true;
                    
                    double newQty = 0;
                    if(fromCorrections) {//if we come from Corrections, then we have to add the quantity and not subtract it
                        newQty = ccrToBeInvoiced.getQuantity() + ccrAlreadyInvoiced.getQuantity();
                    } else {//normal case...
                        newQty = ccrToBeInvoiced.getQuantity() - ccrAlreadyInvoiced.getQuantity();
                    }
                    
                    // With justAdditions a negative result becomes 0, and a zero result drops the
                    // line below, so nothing is ever credited.
                    if (justAdditions && newQty<0) newQty = 0;
                    
                    // A zero result leaves the line out of the result, but it is still removed
                    // from the lines to be invoiced, so a fully invoiced week disappears.
                    if (newQty != 0) {
                        ccrToBeInvoiced.setQuantity(newQty);
                        // The corrected line takes the price and discount of the line already
                        // invoiced, so the difference is charged at the earlier terms.
                        ilpToBeInvoiced.setPrice(ilpAlreadyInvoiced.getPrice());
                        ilpToBeInvoiced.setDiscountPercentage(ilpAlreadyInvoiced.getDiscountPercentage());
                        // Only the first cost center report line is kept. Any further report lines
                        // on the line are dropped.
                        ilpToBeInvoiced.setAllCostCenterReportLines(new ArrayList());
                        ilpToBeInvoiced.getAllCostCenterReportLines().add(ccrToBeInvoiced);
                        invLinesCorrected.add(ilpToBeInvoiced);
                    }
                    
                    // Removing the match keeps it from being appended a second time by the addAll
                    // at the end.
                    itToBeInvoiced.remove();
                } else if (ilpToBeInvoiced.getProduct().equals(ilpAlreadyInvoiced.getProduct())
                        && ilpToBeInvoiced.getSizeDefinition().equals(ilpAlreadyInvoiced.getSizeDefinition())
                        && ilpToBeInvoiced.getFinishingMethod().equals(ilpAlreadyInvoiced.getFinishingMethod())
                        && ccrAlreadyInvoiced.getCostCenter().equals(ccrToBeInvoiced.getCostCenter())
                        && ccrAlreadyInvoiced.getYear() == ccrToBeInvoiced.getYear()
                        && ccrAlreadyInvoiced.getWeek() == ccrToBeInvoiced.getWeek()) {
                    //same product, cost center and week but another delivery scheme: remember its index so it can be removed later
                    indexForDeleting = index;
                }
                index++;
            }
            
            // An already invoiced week with no counterpart is reversed by a line with the negated
            // quantity. For example, 5 invoiced becomes -5.
            if(!foundInToBeInvoiced) {//the already invoiced line has no matching line to be invoiced
                boolean lineShouldNotBeCorrected = false;
                
                if(standardDeliveryLines != null && standardDeliveryLines.size()>0){
                    Iterator it = standardDeliveryLines.iterator();
                    while(!lineShouldNotBeCorrected && it.hasNext() && ilpAlreadyInvoiced.getAllCostCenterReportLines() != null && ilpAlreadyInvoiced.getAllCostCenterReportLines().get(0) != null){
                        StandardDeliveryLine sdl = (StandardDeliveryLine)it.next();
                        // Only another delivery scheme with the same frequency counts here, and it
                        // must be active on the last date of the line's own year and week.
                        if(sdl.getDeliveryScheme()!= null && sdl.isActive(ABSUtil.getLastWeekDate(((CostCenterReport)ilpAlreadyInvoiced.getAllCostCenterReportLines().get(0)).getYear(),((CostCenterReport)ilpAlreadyInvoiced.getAllCostCenterReportLines().get(0)).getWeek())) && sdl.getDeliveryScheme().getFrequency() == ilpAlreadyInvoiced.getDeliverySchemeFrequency() && !sdl.getDeliveryScheme().getCode().equals(ilpAlreadyInvoiced.getDeliverySchemeCode())){
                            // The fixed rent quantity and the line quantity are doubles compared
                            // exactly, so the cover applies only when both hold the same value.
                            if(sdl.getFixedRentQuantity() == ((CostCenterReport)ilpAlreadyInvoiced.getAllCostCenterReportLines().get(0)).getQuantity())
                                lineShouldNotBeCorrected = true;
                        }
                    }
                }
                
                if(lineShouldNotBeCorrected) {
                    // A covered line is dropped from the already invoiced list and produces no
                    // negative line.
                    itAlreadyInvoiced.remove();
                    // indexForDeleting is the last other-scheme match seen in the inner loop,
                    // counted before any removal, so this removes the position that line had when
                    // the scan ran.
                    if(invLinesToBeInvoiced.size()>0 && indexForDeleting >= 0){
                        invLinesToBeInvoiced.remove(indexForDeleting);
                    }
                    // The continue skips the remove at the end of the loop, which would otherwise
                    // remove this line a second time.
                    continue;
                }
                else {
                    // This is the negated quantity even when fromCorrections is set.
                    double newQty = 0-ccrAlreadyInvoiced.getQuantity();
                    
                    if (justAdditions && newQty<0) newQty = 0;
                    
                    if (newQty != 0) {
                        ccrAlreadyInvoiced.setQuantity(newQty);
                        ilpAlreadyInvoiced.setAllCostCenterReportLines(new ArrayList());
                        ilpAlreadyInvoiced.getAllCostCenterReportLines().add(ccrAlreadyInvoiced);
                        invLinesCorrected.add(ilpAlreadyInvoiced);
                    }
                }
            }
            
            // Every processed line, whether matched or reversed, leaves invLinesAlreadyInvoiced,
            // so the caller's list is emptied.
            itAlreadyInvoiced.remove();
        }
        
        // Lines that matched nothing already invoiced are appended unchanged after the corrected
        // lines.
        invLinesCorrected.addAll(invLinesToBeInvoiced);
        return invLinesCorrected;
    }    
    
    /**
     * Groups the invoice lines per delivery scheme and creates the invoice lines for consecutive weeks of each group.
     * A price of -999 means no price was found yet, so the rent price is looked up.
     */
    protected void compressAndCreateInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList invoiceLines, Hashtable allActiveRENTPriceListsPerDate) throws ServerArchipelException {
        // Sorting by delivery scheme code first makes each scheme a contiguous run, which the
        // change test below relies on to close one group.
        Collections.sort(invoiceLines, new MyInvoiceLineDSC_WEEKSComparator());
        
        String previousDeliverySchemeCode = null;
        int previousFrequency = 0;
        ArrayList costCenterReportLines = new ArrayList();
        double price = 0; double discount = 0;
        Iterator it = invoiceLines.iterator();
        while (it.hasNext()) {
            InvoiceLineProduct ilp = (InvoiceLineProduct)it.next();
            CostCenterReport ccr = (CostCenterReport)ilp.getAllCostCenterReportLines().get(0);
            
            // A group closes only when the new code is non-null and differs. A null code after a
            // non-null one stays in the running group.
            if (costCenterReportLines.size()>0 && ((previousDeliverySchemeCode == null && ilp.getDeliverySchemeCode()!=null)||(previousDeliverySchemeCode != null && ilp.getDeliverySchemeCode()!=null && !previousDeliverySchemeCode.equals(ilp.getDeliverySchemeCode())))) {
                // A price of -999 means no price is known yet. The lookup uses the previous line's
                // frequency, because the group being closed belongs to that line.
                if(price == -999){
                    if(plpc.isRentPriceFrequency()){
                        GenericPrice gPrice = pdPrices.findChangesPerWeekPrice(plpc.getRentType(hasUnderUse), previousFrequency, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getEndDate());
                        // If no weekly price is found, the value stays -999 and is passed on as it
                        // is.
                        price = (gPrice == null)?-999:gPrice.getPrice();
                    } else {
                        Hashtable allActiveRENTPricesPerDate = new Hashtable();
                        // Argument 2 selects the RENT price lists. The temporary table only feeds
                        // buildPriceListsPerDate and is cleared right after the price is read.
                        if (allActiveRENTPriceListsPerDate!=null) buildPriceListsPerDate(invoiceHeader.getInvoiceFrequency().getID(), plpc, invoiceHeader, 2, allActiveRENTPriceListsPerDate, allActiveRENTPricesPerDate);
                        price = plpc.getCurrentPriceValue(2); allActiveRENTPricesPerDate.clear(); allActiveRENTPricesPerDate = null;
                    }
                    // With net prices on the invoice, the discount is folded into the price, so
                    // the discount is reset to 0 so that it is not applied twice.
                    if(isNETPRICEONINVOICE && price != -999){
                        price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
                        discount = 0;
                    }
                }
                createInvoiceLineConsecutiveWeeks(proxyPL, logProcessing, invoiceHeader, costCenterReportLines, price, discount, plpc, previousDeliverySchemeCode, 1, 8);
                costCenterReportLines= new ArrayList();
            }
            // Price and discount come from the last line of a group, since each line overwrites
            // them.
            price = ilp.getPrice();
            discount = ilp.getDiscountPercentage();            

            // Zero quantities are skipped, so a group of only zero weeks creates no invoice line.
            if (ccr.getQuantity()!=0) insertOrUpdateCostCenterReport(costCenterReportLines, ccr.getCostCenter(), ccr.getYear(), ccr.getWeek(), ccr.getQuantity(), true);
            
            previousDeliverySchemeCode = ilp.getDeliverySchemeCode();
            previousFrequency = ilp.getDeliverySchemeFrequency();
        }
        
        // The last group has no following change of code, so it is flushed here with the same
        // price lookup.
        if (costCenterReportLines.size()>0) {
            if(price == -999){
                if(plpc.isRentPriceFrequency()){
                    GenericPrice gPrice = pdPrices.findChangesPerWeekPrice(plpc.getRentType(hasUnderUse), previousFrequency, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getEndDate());
                    price = (gPrice == null)?-999:gPrice.getPrice();
                } else {
                    Hashtable allActiveRENTPricesPerDate = new Hashtable();
                    if (allActiveRENTPriceListsPerDate!=null) buildPriceListsPerDate(invoiceHeader.getInvoiceFrequency().getID(), plpc, invoiceHeader, 2, allActiveRENTPriceListsPerDate, allActiveRENTPricesPerDate);
                    price = plpc.getCurrentPriceValue(2); allActiveRENTPricesPerDate.clear(); allActiveRENTPricesPerDate = null;
                }
                if(isNETPRICEONINVOICE && price != -999){
                    price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
                    discount = 0;
                }
            }
            
            createInvoiceLineConsecutiveWeeks(proxyPL, logProcessing, invoiceHeader, costCenterReportLines, price, discount, plpc, previousDeliverySchemeCode, 1, 8);
        }
    }
    
    /**
     * Sorts InvoiceLines with an empty DELIVERYSCHEMECODE first, then by DELIVERYSCHEMECODE, YEAR and WEEK,
     * and within the same week by cost center ID.
     */
    protected static class MyInvoiceLineDSC_WEEKSComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            InvoiceLineProduct ilp1 = (InvoiceLineProduct)o1;
            InvoiceLineProduct ilp2 = (InvoiceLineProduct)o2;
            
            // A null or blank code sorts before any non-blank code.
            if ((ilp1.getDeliverySchemeCode() == null || ilp1.getDeliverySchemeCode().trim().equals("")) && (ilp2.getDeliverySchemeCode() != null && !ilp2.getDeliverySchemeCode().trim().equals("")))
                return -1;
            else if ((ilp2.getDeliverySchemeCode() == null || ilp2.getDeliverySchemeCode().trim().equals("")) && (ilp1.getDeliverySchemeCode() != null && !ilp1.getDeliverySchemeCode().trim().equals("")))
                return 1;
            else if (ilp1.getDeliverySchemeCode() != null && ilp2.getDeliverySchemeCode() != null && !ilp1.getDeliverySchemeCode().equals(ilp2.getDeliverySchemeCode()))
                return ilp1.getDeliverySchemeCode().compareTo(ilp2.getDeliverySchemeCode());
            else {
                CostCenterReport ccr1 = (CostCenterReport)ilp1.getAllCostCenterReportLines().get(0);
                CostCenterReport ccr2 = (CostCenterReport)ilp2.getAllCostCenterReportLines().get(0);
                // Year and week are combined as 100*year+week, for example 2023 week 7 gives
                // 202307. This orders correctly as long as weeks stay below 100. Equal weeks fall
                // back to the cost center ID.
                return (ccr1.getYear()==ccr2.getYear() && ccr1.getWeek()==ccr2.getWeek())?Long.compare(ccr1.getCostCenter().getID(),ccr2.getCostCenter().getID()):Integer.compare(100*ccr1.getYear()+ccr1.getWeek(), 100*ccr2.getYear()+ccr2.getWeek());
            }
        }
    }
}
