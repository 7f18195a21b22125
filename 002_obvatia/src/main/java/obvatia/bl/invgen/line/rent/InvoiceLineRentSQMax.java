/*
 * Builds rent invoice lines for one product list entry from the weekly status quo maximum items
 * held in the customer invoice generator's SQMAX collection. It first works out a year/week
 * window, either the invoice date's week or a range from the day after the cut-off date to the
 * last week before the end date. It then keeps the items inside that window that match the entry's
 * product, size and finishing method, and splits their quantities into charged lines grouped by
 * price and free-of-charge lines. Matched items are removed from the list before it goes to
 * reduceDataToProcess. Each price group is then reduced by quantities already billed and turned
 * into one invoice line, and free-of-charge quantities become one line with subtype 45, all
 * through the inherited generator fields such as custInvGen, invoiceEntities, ccrp and ccil.
 */
package obvatia.bl.invgen.line.rent;

import obvatia.bl.Main;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineSubType;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.SQMaxItemInCirculation;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import obvatia.bl.invgen.line.InvoiceLineActivityProcess;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring hand out a new instance on each lookup, so the inherited generator
 * fields belong to one caller at a time.
 */
@Service
@Scope(value="prototype") 
public class InvoiceLineRentSQMax extends AbstractInvoiceLineGenerator {
    
    InvoiceLineRentSQMax(int invoiceLineType, int invoiceLineSubType) {
        super(invoiceLineType, invoiceLineSubType);
    }

    /**
     * The default instance generates line type 1 with subtype 0.
     */
    InvoiceLineRentSQMax() {
        this(1, 0);
    }
    
    /*
     * Creates the RENT invoice lines (per price and free of charge) from the status quo max items
     * that match the given product list entry.
     */
    public void createRENTInvoiceLinesFromSQMaxItem(InvoiceHeader invoiceHeader, Date datePlusDays,
            ProductListPerCustomer dummyPLPC, ArrayList sqMaxItemLines,
            HashMap allActiveRENTPricesPerDateForSize, ArrayList alreadyBilledQtyPerWeek, 
            ProductListPerCustomer plpc, InvoiceLineRentInvoiceEntities iLR_InvoiceEntities) throws ServerArchipelException
    {
        // The entry's discount applies only to the charged price groups; the free-of-charge line
        // is always built with a discount of 0.
        double discount = plpc.getCurrentDiscountValue(2);
        InvoiceLineProduct invLine = null;
        
        // Status Quo Max Lines
        HashMap costCenterReportLinesPerPrice = new HashMap();
        // Keyed by price, like the report map above; the per-price loop reads both maps with the
        // same Double key, so they must always be filled together.
        HashMap costCenterInvoiceLinesPerPrice = new HashMap();
        
        // Free-of-charge quantities carry no price, so they sit in plain lists instead of
        // per-price maps.
        ArrayList costCenterReportLinesFreeOfCharge = new ArrayList();
        ArrayList costCenterInvoiceLinesFreeOfCharge = new ArrayList();
        
        HashMap invoicelineActivitiesFreeOfChargePerProcBU = new HashMap();
        InvoiceLineActivityProcess ila = Main.getBean(InvoiceLineActivityProcess.class);

        // In the direct path the start year and week stay 0, and that 0 is later passed as the
        // week of the free-of-charge line.
        int maxYear = 0;
        int maxWeek = 0;
        int startYear = 0;
        int startWeek = 0;
        
        // Frequency ID 0 without direct-invoice-all-services uses only the invoice date's week;
        // the item filter below then leaves dateOk true for every item, and maxYear/maxWeek serve
        // only the already-billed subtraction.
        if (invoiceHeader.getInvoiceFrequency().getID() == 0L && !custInvGen.getInvoiceEntities().isDirectInvoiceAllServices()) {
            maxYear = ABSUtil.getYearNumberOfWeek(invoiceHeader.getInvoiceDate());
            maxWeek = ABSUtil.getWeekNumber(invoiceHeader.getInvoiceDate());
            custInvGen.write_debugMessage(3, "process SQMaxItemInCirculation: for year/week=" + maxYear + "/" + maxWeek);
           
        }
        else {
            // if other invoice frequency than direct then check the sq's for year/week 
            java.util.Date startDate = ABSUtil.getDatePlusDays(iLR_InvoiceEntities.getCutOffDate(plpc, custInvGen, invoiceHeader), 1);
            // The window starts on the day after the cut-off date, so the last day the cut-off
            // covers is not counted again.
            startYear = ABSUtil.getYearNumberOfWeek(startDate);
            startWeek = ABSUtil.getWeekNumber(startDate);
            custInvGen.write_debugMessage(3, "process SQMaxItemInCirculation: start date=" + startDate + ", start year=" + startYear + ", start week=" + startWeek);
            Date lastDateFromWeekBeforeEndDate = null;
            // The BDE branch applies only with the BDE module, no next-period start date and
            // inventory billing type 0 or 1; every other case takes the plain last-week rule in
            // the else branch.
            boolean hasBDE = settingsAndModules.hasModule("BDE");
            
            /* BDE correction for inventory billing types 1 and 0 */
            if (hasBDE && invoiceHeader.getNextPeriodStartDate() == null && (plpc.getInventoryBillingType() == 1 || plpc.getInventoryBillingType() == 0)){
                InvoiceHeader previousIH = invoiceEntities.getPreviousIH();
                // Only the week number is compared and incremented here; startYear is left
                // unchanged.
                if (previousIH!= null  && previousIH.getEndDate() != null){
                    // If previous invoice end date is on Thursday or later and the current startdate is in previous invoice end week, change startweek from the current startdate to the next week
                    if (ABSUtil.getABSDayOfWeek(previousIH.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(Calendar.THURSDAY) && ABSUtil.getWeekNumber(startDate) == ABSUtil.getWeekNumber(previousIH.getEndDate()))
                        startWeek++;
                }
                
                /* If the invoice end date is on Thursday or later then take the invoice end date as last possible date else take the previous date from week before end date */
                if (ABSUtil.getABSDayOfWeek(invoiceHeader.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(Calendar.THURSDAY)){
                    // An end date on Thursday or later counts the end date's own week as the last
                    // billable week.
                    lastDateFromWeekBeforeEndDate = invoiceHeader.getEndDate();
                }
                else{
                    // An end date earlier in the week moves the last billable week back to the
                    // week before it.
                    lastDateFromWeekBeforeEndDate = ABSUtil.getPrevEndOfWeekBeforeDate(invoiceHeader.getEndDate());
                }
            }
            else{
                /* Take the previous date from week before end date as last possible date */
                lastDateFromWeekBeforeEndDate = ABSUtil.getPrevEndOfWeekBeforeDate(invoiceHeader.getEndDate());
            }
            // maxYear/maxWeek close the window; they also pick the single week for frequency 115
            // and monthly prices, and the report lines the already-billed subtraction touches.
            maxYear = ABSUtil.getYearNumberOfWeek(lastDateFromWeekBeforeEndDate);
            maxWeek = ABSUtil.getWeekNumber(lastDateFromWeekBeforeEndDate);
        }
        
       ArrayList<SQMaxItemInCirculation> sqLines = (ArrayList<SQMaxItemInCirculation>)custInvGen.getInitialCollection(CustomerCollection.SQMAX);

       // An explicit iterator is needed because matched items are removed during the loop with
       // it.remove(); removing through the list itself would throw
       // ConcurrentModificationException.
       for (Iterator it = sqLines.listIterator(); it.hasNext();)
        {
           SQMaxItemInCirculation sqMaxItemInCirculation = (SQMaxItemInCirculation) it.next();
           
            // Starts as true, so in the direct path every item passes the date check.
            boolean dateOk = true;
            
            /*
             * SQ is OK, if processed week/year for SQ data is greater than the start date yearweek.
             */
            if (invoiceHeader.getInvoiceFrequency().getID() != 0L || custInvGen.getInvoiceEntities().isDirectInvoiceAllServices()) {
                // Frequency 115 and monthly prices bill only the last week: with maxYear/maxWeek
                // 2024/9, only a status quo header of 2024/9 is accepted.
                if(invoiceHeader.getInvoiceFrequency().getID() == 115L || isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())){
                    dateOk = maxYear == sqMaxItemInCirculation.getStatusQuoHeader().getYear() && maxWeek == sqMaxItemInCirculation.getStatusQuoHeader().getWeek(); 
                }
                else{
                    // Window start is inclusive: with start 2023/52, an item in 2023/52 passes on
                    // the week test and one in 2024/1 passes on the year test.
                    dateOk = (startYear < sqMaxItemInCirculation.getStatusQuoHeader().getYear()) || (startYear == sqMaxItemInCirculation.getStatusQuoHeader().getYear() && startWeek <= sqMaxItemInCirculation.getStatusQuoHeader().getWeek());
                    
    
                    int startYearPLPC = ABSUtil.getYearNumberOfWeek(plpc.getDateActive());
                    int startWeekPLPC = ABSUtil.getWeekNumber(plpc.getDateActive());
                    int endYearPLPC = ABSUtil.getYearNumberOfWeek(plpc.getDateInactive());
                    int endWeekPLPC = ABSUtil.getWeekNumber(plpc.getDateInactive());
                    // Active-period start check: both year and week at or after the start, or a
                    // later year; with active 2023/40 and an item in 2024/5, 40 <= 5 fails but
                    // 2023 < 2024 passes.
                    dateOk = dateOk && ((startYearPLPC <= sqMaxItemInCirculation.getStatusQuoHeader().getYear() && startWeekPLPC <= sqMaxItemInCirculation.getStatusQuoHeader().getWeek()) || startYearPLPC < sqMaxItemInCirculation.getStatusQuoHeader().getYear());
                    
                    /* If the corrected product list entry starts in the end week of this one, the end week itself is excluded */
                    int startYearNewPLPC = ABSUtil.getYearNumberOfWeek(plpc.getDateUtilCorrection());
                    int startWeekNewPLPC = ABSUtil.getWeekNumber(plpc.getDateUtilCorrection());
                    // When the correction entry starts in this entry's inactive week, that week
                    // goes to the new entry: inactive and correction week 20 reject an item in
                    // week 20 and accept week 19.
                    if(plpc.getDateUtilCorrection()!=null && startYearNewPLPC == endYearPLPC && endWeekPLPC == startWeekNewPLPC){
                        dateOk = dateOk && ((endYearPLPC >= sqMaxItemInCirculation.getStatusQuoHeader().getYear() && endWeekPLPC > sqMaxItemInCirculation.getStatusQuoHeader().getWeek()) || endYearPLPC > sqMaxItemInCirculation.getStatusQuoHeader().getYear());
                    }
                    else{
                        // Otherwise the inactive week itself is still billable through this entry.
                        dateOk = dateOk && ((endYearPLPC >= sqMaxItemInCirculation.getStatusQuoHeader().getYear() && endWeekPLPC >= sqMaxItemInCirculation.getStatusQuoHeader().getWeek()) || endYearPLPC > sqMaxItemInCirculation.getStatusQuoHeader().getYear());                        
                    }
                }
            }
            
            // Items outside the window stay in the list untouched and reach reduceDataToProcess
            // unmatched.
            if (dateOk) {
                // Product, size and finishing method are matched by ID; a size code of "*" on the
                // entry matches every size.
                if (plpc.getProduct().getID() == sqMaxItemInCirculation.getProduct().getID()
                && (plpc.getSizeDefinition().getID() == sqMaxItemInCirculation.getSizeDefinition().getID()
                || plpc.getSizeDefinition().getCode().equals("*"))
                && plpc.getFinishingMethod().getID() == sqMaxItemInCirculation.getFinishingMethod().getID())
                {
                    double price = 0D;
                  
                    // The price map is requested again for each matched item, from the same
                    // invoice header, entry and generator.
                    HashMap<Date, Double> allActiveRENTPricesPerDate = iLR_InvoiceEntities.getAllActiveRENTPricesPerDate(invoiceHeader, plpc, custInvGen);
                    
                    // Periodic invoicing prices each item at its own status quo date, while direct
                    // invoicing, and any frequency with direct-invoice-all-services, prices at the
                    // invoice date.
                    if (invoiceHeader.getInvoiceFrequency().getID() != 0L && !custInvGen.getInvoiceEntities().isDirectInvoiceAllServices()) {
                        price = ilR_UtilityBean.getPriceAtWeekend(sqMaxItemInCirculation.getStatusQuoHeader().getStatusQuoDate(), allActiveRENTPricesPerDate, false);
                    }
                    else {
                        price = ilR_UtilityBean.getPriceAtWeekend(invoiceHeader.getInvoiceDate(), allActiveRENTPricesPerDate, false);
                    }
                    
                    custInvGen.write_debugMessage(4, "QTYRENTED+QTYPLUSADJUST=" + (sqMaxItemInCirculation.getQtyRentedPerPiece() + sqMaxItemInCirculation.getQtyPlusAdjust())
                    + ", QtyRentStop+QtyPlusAdjustRentStop=" + (sqMaxItemInCirculation.getQtyRentStop()+sqMaxItemInCirculation.getQtyPlusAdjustRentStop())
                    + ", CostCenterID = "+sqMaxItemInCirculation.getCostCenter().getID()+", YEAR="+sqMaxItemInCirculation.getStatusQuoHeader().getYear()+", WEEK="+sqMaxItemInCirculation.getStatusQuoHeader().getWeek() +", price="+price);
                    // Subtract QtyMinAdjust and the rent stop quantities
                    double qtyToInvoice = sqMaxItemInCirculation.getQtyRentedPerPiece() + sqMaxItemInCirculation.getQtyPlusAdjust() 
                                        - sqMaxItemInCirculation.getQtyMinAdjust() - sqMaxItemInCirculation.getQtyRentStop() - sqMaxItemInCirculation.getQtyPlusAdjustRentStop();
                    // Rent-stop quantities move from charged to free of charge: rented 10,
                    // plus-adjust 2, min-adjust 1, rent stop 3 and plus-adjust rent stop 1 give 7
                    // to invoice and 4 free.
                    long qtyFreeOfCharge = sqMaxItemInCirculation.getQtyRentStop()+sqMaxItemInCirculation.getQtyPlusAdjustRentStop();
                    // Insert or update cost center lines
                    if (qtyToInvoice > 0D) {
                        // Report lines keep the status quo year/week and invoice lines only the
                        // cost center; an item whose charged quantity is 0 or negative adds
                        // nothing here.
                        ccrp.insertOrUpdateCostCenterReportHT(costCenterReportLinesPerPrice, sqMaxItemInCirculation.getCostCenter(),
                            sqMaxItemInCirculation.getStatusQuoHeader().getYear(), sqMaxItemInCirculation.getStatusQuoHeader().getWeek(), 
                            qtyToInvoice, price);
                        ccil.insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, 
                                 sqMaxItemInCirculation.getCostCenter(), qtyToInvoice, price);    
                    }
                    
                    if (qtyFreeOfCharge > 0 && costCenterReportLinesFreeOfCharge != null) {
                        ccrp.insertOrUpdateCostCenterReport(costCenterReportLinesFreeOfCharge, sqMaxItemInCirculation.getCostCenter(),
                            sqMaxItemInCirculation.getStatusQuoHeader().getYear(), sqMaxItemInCirculation.getStatusQuoHeader().getWeek(), 
                            qtyFreeOfCharge);
                        ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLinesFreeOfCharge, 
                                 sqMaxItemInCirculation.getCostCenter(), qtyFreeOfCharge);
                        // The activity per processing business unit is recorded with zero amounts,
                        // and only when the entry has a processing business unit.
                        if (plpc.getProcessingBU() != null ) {
                            ila.insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(invoicelineActivitiesFreeOfChargePerProcBU,  
                                plpc.getProcessingBU(), sqMaxItemInCirculation.getStatusQuoHeader().getYear(), 
                                sqMaxItemInCirculation.getStatusQuoHeader().getWeek(), qtyFreeOfCharge, 0D, 0D, 
                                sqMaxItemInCirculation.getCostCenter());
                        }
                    }
                    // Every matched item is removed, even one whose two quantities are both zero,
                    // so it is not offered again through the list passed on below.
                    it.remove();
                }
            }
        }
       // The list handed back holds only the items this entry did not match.
       custInvGen.reduceDataToProcess(CustomerCollection.SQMAX, sqLines);
      
        // Set all invoice line (report and invoice cost center) objects
          
        if (costCenterReportLinesPerPrice != null && costCenterReportLinesPerPrice.size() != 0) {
            // Each distinct price becomes its own invoice line.
            Iterator itCostCenterReportLinesPerPrice = costCenterReportLinesPerPrice.keySet().iterator();
            
            while (itCostCenterReportLinesPerPrice.hasNext()) {
        
                Double dPrice = (Double) itCostCenterReportLinesPerPrice.next();
                
                ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(dPrice);
                ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(dPrice);
                
                double price =  dPrice.doubleValue();
                double discount1 = discount;
            
                // With net prices on the invoice the discount is folded into the price, rounded to
                // the customer's currency decimals, and discount1 is set to 0 so it is not applied
                // twice; a price of -999.0 skips this.
                if (settingsAndModules.isNETPRICEONINVOICE() && price != -999.0){
                    price = getNETPrice(price,discount1,invoiceHeader.getCustomer().getCurrency().getDecimals());
                    discount1 = 0D; 
                }
                
                // Already-billed quantities are subtracted per cost center before the price group
                // is totalled.
                if (alreadyBilledQtyPerWeek != null) {
                    Iterator itCCIL = costCenterInvoiceLines.iterator();
                    while (itCCIL.hasNext()) {
                        CostCenterInvoiceLine costCenterInvoiceLine = (CostCenterInvoiceLine) itCCIL.next();
                        double alreadyBilledQty = 0D;
                        boolean oneQtyFound = false;
                        // The search stops at the first match, and itX.remove() drops that billed
                        // entry, so one billed quantity offsets only one cost center line across
                        // all price groups.
                        for (Iterator itX = alreadyBilledQtyPerWeek.iterator(); !oneQtyFound && itX.hasNext();) {
                            InvoiceLineProduct ilp = (InvoiceLineProduct) itX.next();
                            // Only the first cost center invoice line of each billed product line
                            // is compared and used.
                            CostCenterInvoiceLine cciline = (CostCenterInvoiceLine) ilp.getAllCostCenterInvoiceLines().get(0);
                            
                            if (plpc.getProduct().equals(ilp.getProduct())
                            && (plpc.getSizeDefinition().equals(ilp.getSizeDefinition()) || plpc.getSizeDefinition().getCode().equals("*"))
                            && plpc.getFinishingMethod().equals(ilp.getFinishingMethod())
                            && cciline.getCostCenter().equals(costCenterInvoiceLine.getCostCenter()))
                            {
                                alreadyBilledQty = cciline.getQuantity();
                                itX.remove();
                                oneQtyFound = true;
                            }
                        }
                        if (alreadyBilledQty > 0D) {
                            custInvGen.write_debugMessage(4,"Already invoiced QTY/CostCenter=" + alreadyBilledQty + " /  " + costCenterInvoiceLine.getCostCenter().getID());
                            Iterator itCRIL = costCenterReportLines.iterator();
                            while (itCRIL.hasNext()) {
                                CostCenterReport costReportInfo = (CostCenterReport) itCRIL.next();
                                // Only the report line of the last week (maxYear/maxWeek) is
                                // reduced; earlier weeks keep their full quantity.
                                if (costReportInfo.getCostCenter().equals(costCenterInvoiceLine.getCostCenter())
                                && costReportInfo.getYear() == maxYear
                                && costReportInfo.getWeek() == maxWeek)
                                {
                                    double qtyToSubtract = Math.min(costReportInfo.getQuantity(), alreadyBilledQty);
                                    costReportInfo.setQuantity(costReportInfo.getQuantity()-qtyToSubtract);
                                    costCenterInvoiceLine.setQuantity(costCenterInvoiceLine.getQuantity()-qtyToSubtract);
                                }
                             }
                         }
                     }
                 }
                // The returned quantity comes from the report lines, computed with two more
                // decimals than the currency's invoice amount precision.
                double quantity = ccrp.processCostCenterReport(costCenterReportLines, price , discount1,
                        invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, true, plpc.getFinishingMethod().getPriceFactor(), 1D);
            
                double notRoundedAmount = 0D;
                // A price of -999.0 leaves the amount at 0 instead of calculating it from the
                // invoice lines.
                if (price != -999.0){
                    notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLines, price , discount1,
                        invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), 1D);
                }
                
                // A group whose quantity drops to 0, for example after the whole week was already
                // billed, produces no invoice line.
                if (quantity > 0D) {
                    // Charged lines are booked on the session's current business unit.
                    invLine = createProductInvoiceLine(invoiceEntities.getInvoiceLineTypes().get(1),
                        invoiceHeader, plpc.getProduct(),plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(),
                        plpc.getBillingMethod(), plpc.getSoilCountMethod(), price , discount1, quantity, 0,0L, notRoundedAmount,
                        session.getCurrentBusinessUnit().getID(), 0, "", plpc, 0,0D);
                    invLine.setAllCostCenterReportLines(costCenterReportLines);
                    invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
                }
            }
        }    
        
        if (costCenterReportLinesFreeOfCharge != null && costCenterReportLinesFreeOfCharge.size() != 0) {
            // Free-of-charge lines are processed at price 0 and discount 0, so only the quantity
            // matters.
            double quantity = ccrp.processCostCenterReport(costCenterReportLinesFreeOfCharge, 0D , 0D,
                invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor());
            // The invoice amount returned here is not used; the line is created with a not-rounded
            // amount of 0.
            ccil.processCostCenterInvoice(costCenterInvoiceLinesFreeOfCharge, 0D , 0D,
                invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), 1D);
            InvoiceLineType invLineType = (InvoiceLineType) invoiceEntities.getInvoiceLineTypes().get(1).makeCopy();
            ArrayList<InvoiceLineSubType> invLineSubTypes = new ArrayList<InvoiceLineSubType>(); 
            InvoiceLineSubType invLineSubType = new InvoiceLineSubType();
            invLineSubType.setSubtype(45L);
            invLineSubTypes.add(invLineSubType);
            // This changes a copy of the InvoiceLineType held in invoiceEntities, so later
            // lookups of type 1 keep their own subtypes.
            invLineType.setSubType(invLineSubTypes);
			// Unlike charged lines, this one is booked on the entry's rent business unit and gets
			// startWeek, which is 0 in the direct path.
			invLine = createProductInvoiceLine(invLineType,
                invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
                plpc.getCustomCode(), plpc.getCustomDescription(),
                plpc.getBillingMethod(), plpc.getSoilCountMethod(), 0D, 0D, 
                quantity, 0, 0L, 0D, plpc.getRentBusinessUnit().getID(), startWeek, null, plpc, startWeek, quantity);
            
            // Repeats the subtype 45 already set on the line type above; the
            // free-of-charge line is marked by subtype 45 at both the type and the line level.
            invLine.setInvoiceLineSubType(45L);
            // The free-of-charge line carries no wearer employment and no inventory quantity.
            invLine.setWearerEmployment(null);
            invLine.setInventoryQty(0D);
            invLine.setAllCostCenterReportLines(costCenterReportLinesFreeOfCharge);
            invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesFreeOfCharge);
        }
        // Clearing removes only the map entries; the per-price lists were already handed to the
        // invoice lines.
        costCenterReportLinesPerPrice.clear();
        costCenterInvoiceLinesPerPrice.clear();
        costCenterReportLinesPerPrice = null;
        costCenterInvoiceLinesPerPrice = null;
        costCenterInvoiceLinesFreeOfCharge = null;
        costCenterReportLinesFreeOfCharge = null;           
    }
}
