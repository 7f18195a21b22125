package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * This builds rent invoice lines for the in-advance case, day by day over the invoice period, with
 * prices, discounts, quantities and rent stops per distribution point.
 */
@Deprecated
public class InvoiceGeneratorInAdvance extends InvoiceGeneratorBasic {

    // Builds the rent invoice lines per distribution point; for corrections the current period is compared
    // with the previous invoice (price, discount, quantity and rent-stop changes).
    protected void createRENTInvoiceLinesFromRQA(ProxyCallbackProgressListener proxyPL,
            ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
            ArrayList allDatesInInvoicePeriod, Date startDate, Date endDate, ArrayList allDipForCustAndPLPC,
            boolean correction, Hashtable allCCHIDperDipHT, HashMap allInvoiceCorrectionTypesCodePerID, boolean inAdvance,
            int origin, boolean corectionsOnly, boolean isGAPCorrectionDate, Date standardStartDate)
            throws ServerArchipelException {


        // The currency's decimals set the rounding of the calculated price.
        int decimals = invoiceHeader.getCustomer().getCurrency().getDecimals();
        // lists for header 
        ArrayList actualPrice = new ArrayList();
        ArrayList actualDiscount = new ArrayList();
        ArrayList calcPrice = new ArrayList();
        // A price of -999 marks that no rent price was found. It is copied into every day when no
        // price list change days exist.
        Double price = -999d;
        Double discount = 0d;
        int noOfDaysInBetween = 0;
        // The +1 makes the count include both ends of the period. For example, 1st to 30th gives
        // 30 days, one entry per day in every per-day list.
        noOfDaysInBetween = ABSUtil.getNoDaysInBetween(endDate, startDate) + 1;
        // get price lists
        ArrayList changingDaysForPriceLists = new ArrayList();
        changingDaysForPriceLists.addAll(pdPrices.getAllChangingDaysForPriceLists(plpc.getCustomer(), startDate, endDate, true));        
        // endDate is appended so that lists active at the end of the period are also loaded.
        changingDaysForPriceLists.add(endDate);
        ArrayList allRentPrices = new ArrayList();
        if ((changingDaysForPriceLists != null) && (changingDaysForPriceLists.size() > 0)) {
            showDebugMessage(proxyPL, logProcessing, 3, "PriceLists load in days: ");
            for (int i = 0; i < changingDaysForPriceLists.size(); i++) {              
                // Each change day is moved back one day, so the lists active just before the
                // change are loaded. The final entry is endDate itself, which is used as is to
                // load the lists active at the end of the period.
                Date changingDateForPriceLists = ABSUtil.getDatePlusDays((Date) changingDaysForPriceLists.get(i), -1);
                if (i == changingDaysForPriceLists.size() - 1) {
                    changingDateForPriceLists = (java.sql.Date) changingDaysForPriceLists.get(i);
                }
                showDebugMessage(proxyPL, logProcessing, 3, changingDateForPriceLists.toString());
                ArrayList priceLists = pdPrices.getAllActivePriceLists(plpc.getCustomer(), 2, changingDateForPriceLists, true);
                ArrayList rentPrices = pdPrices.findInvFreqRelatedPrice(priceLists, plpc, changingDateForPriceLists, endDate, invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber(), !correction, true, correction, inAdvance, startDate);
                if ((rentPrices != null) && (rentPrices.size() > 0)) {
                    allRentPrices.addAll(rentPrices);               
                }
            }
            // to check ht for all prices per date - we don't want for same date two prices...
            Hashtable allPricesPerDateHT = new Hashtable();
            if (allRentPrices.size() > 0) {
                for (Iterator it = allRentPrices.iterator(); it.hasNext();) {
                    price = -999d;
                    GenericRentPrice genericPrice = (GenericRentPrice) it.next();
                    if (genericPrice != null) {
                        price = genericPrice.getPrice();
                        // A price that started before the period is moved to startDate. This makes
                        // it hit day 0 in the per-day loop below; otherwise it would never be
                        // picked up.
                        if (ABSUtil.compareSQLDates(genericPrice.getStartDate(), startDate) < 0) {
                            genericPrice.setStartDate(startDate);
                        }
                        // On a regular run, the first price found for a start date is kept. On a
                        // correction, each later price for the same date overwrites the earlier
                        // one.
                        if(correction || !allPricesPerDateHT.containsKey(genericPrice.getStartDate().toString())){
                            allPricesPerDateHT.put(genericPrice.getStartDate().toString(), price);                        
                        }
                    }
                }
            }
            else {
                price = -999d;
            }
            // calculate price according to invoice frequency
            double calcprice = -999;
            // When any price was found, days before the first price date get 0 instead of the -999
            // marker.
            if (allRentPrices.size() > 0) {
                price = 0d;
                calcprice = 0d;
            }
            StringBuilder builder = new StringBuilder();
            String msg = "Price change in days : ";
            ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{msg});
            // This builds one entry per day, indexed by days from startDate. Each price carries
            // forward until the next date that has its own price.
            for (int i = 0; i < noOfDaysInBetween; i++) {
                Date changingDateForPrice = ABSUtil.getDatePlusDays(startDate, i);
                if (allPricesPerDateHT.containsKey(changingDateForPrice.toString())) {
                    price = (Double) allPricesPerDateHT.get(changingDateForPrice.toString());
                    // The calculated price is the day price converted by the invoice frequency and
                    // then rounded to the currency's decimals.
                    calcprice = invoiceHeader.getInvoiceFrequency().calculatePrice(price);
                    calcprice = ABSUtil.round(calcprice, decimals);
                    ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{" date = " + changingDateForPrice.toString() + ", price = " + price + ", calcPrice = " + calcprice + ";"});
                }

                actualPrice.add(price);
                calcPrice.add(calcprice);
            }
            msg = builder.toString();
            showDebugMessage(proxyPL, logProcessing, 3, msg);
        } else {
            for (int i = 0; i < noOfDaysInBetween; i++) {
                actualPrice.add(price);
                calcPrice.add(price);
            }
        }
        //discount
        // get discount lists
        ArrayList changingDaysForDiscountLists = pdPrices.getAllChangingDaysForPriceLists(plpc.getCustomer(), startDate, endDate, false);
        changingDaysForDiscountLists.add(endDate);
        ArrayList allRentDiscounts = new ArrayList();
        if ((changingDaysForDiscountLists != null) && (changingDaysForDiscountLists.size() > 0)) {
            showDebugMessage(proxyPL, logProcessing, 3, "DiscountLists change in days: ");
            for (int i = 0; i < changingDaysForDiscountLists.size(); i++) {
                Date changingDateForDiscountLists = ABSUtil.getDatePlusDays((Date) changingDaysForDiscountLists.get(i), -1);
                if (i == changingDaysForDiscountLists.size() - 1) {
                    changingDateForDiscountLists = (java.sql.Date) changingDaysForDiscountLists.get(i);
                }
                showDebugMessage(proxyPL, logProcessing, 3, changingDateForDiscountLists.toString());
                ArrayList discountLists = pdPrices.getAllActivePriceLists(plpc.getCustomer(), 2, changingDateForDiscountLists, false);
                // Only the first discount change day gets the regular-run flag. The price loop
                // passes it for every change day.
                ArrayList rentDiscounts = pdPrices.findInvFreqRelatedPrice(discountLists, plpc, changingDateForDiscountLists, endDate, invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber(),  !correction && i == 0, false, correction,inAdvance, startDate);
                if ((rentDiscounts != null) && (rentDiscounts.size() > 0)) {
                    allRentDiscounts.addAll(rentDiscounts);
                }
            }
            // discounts per date - a later discount for the same date replaces the earlier one
            Hashtable allDiscountsPerDateHT = new Hashtable();
            if ((allRentDiscounts != null) && (allRentDiscounts.size() > 0)) {
                for (Iterator it = allRentDiscounts.iterator(); it.hasNext();) {
                    discount = 0d;
                    GenericDiscount genericDiscount = (GenericDiscount) it.next();
                    if (genericDiscount != null) {
                        discount = genericDiscount.getDiscount();
                        if (ABSUtil.compareSQLDates(genericDiscount.getStartDate(), startDate) < 0) {
                            genericDiscount.setStartDate(startDate);
                        }
                        // Unlike prices, a later discount always replaces an earlier one for the
                        // same date, on both regular and correction runs.
                        allDiscountsPerDateHT.put(genericDiscount.getStartDate().toString(), discount);
                    }
                }
            }
            // The discount is reset so days before the first discount date get 0. A leftover value
            // from the map loop would otherwise be used.
            discount = 0d;
            StringBuilder builder = new StringBuilder();
            String msg = "Discount change in days : ";
            ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{msg});
            for (int i = 0; i < noOfDaysInBetween; i++) {
                Date changingDateForDiscount = ABSUtil.getDatePlusDays(startDate, i);
                if (allDiscountsPerDateHT.containsKey(changingDateForDiscount.toString())) {
                    discount = (Double) allDiscountsPerDateHT.get(changingDateForDiscount.toString());
                    ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{" date = " + changingDateForDiscount.toString() + ", discount = " + discount + ";"});
                }

                // This records one discount entry per day, carried forward like the price.
                actualDiscount.add(discount);
            }
            msg = builder.toString();
            showDebugMessage(proxyPL, logProcessing, 3, msg);
        } else {
            for (int i = 0; i < noOfDaysInBetween; i++) {
                actualDiscount.add(discount);
            }

        }

        ArrayList allInvoiceLineDetails = new ArrayList();
        ArrayList allCostCenterHistInvData = new ArrayList();
        InvoiceHeader correctedIH = null;
        for (java.util.Iterator itDipForCustAndPLPC = allDipForCustAndPLPC.iterator(); itDipForCustAndPLPC.hasNext();) {
            ArrayList actualQuantity = new ArrayList();
            ArrayList actualSampleQuantity = new ArrayList();
            ArrayList rentStop = new ArrayList();
            DistributionPoint distributionPoint = (DistributionPoint) itDipForCustAndPLPC.next();

            // load rentstop dates for TemporaryDS + TemporarySRS per disctibution point
            ArrayList allDatesForTemporaryStop = new ArrayList();
            ArrayList allDatesTemporaryDeliveryStops = pdTemporaryDeliveryStop.allDatesForTemporaryDeliveryStopForRent(plpc.getCustomerID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), distributionPoint.getID(), startDate, endDate);
            ArrayList allDatesTemporaryRentStops = pdTemporaryRentStop.allDatesFortemporaryRentStopForRent(plpc.getCustomerID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), distributionPoint.getID(), startDate, endDate);
            allDatesForTemporaryStop.addAll(allDatesTemporaryDeliveryStops);
            allDatesForTemporaryStop.addAll(allDatesTemporaryRentStops);
            Collections.sort(allDatesForTemporaryStop);
            if (allDatesForTemporaryStop.size() > 0) {
                showDebugMessage(proxyPL, logProcessing, 3, "TemporaryStop in period : " + startDate + " - " + endDate + " , distribution  = " + distributionPoint.getID());
            }
            // to remove duplicate (if same date is on two tables)
            allDatesForTemporaryStop = (ArrayList) ABSUtil.removeDuplicates(allDatesForTemporaryStop);
            for (int i = 0; i < noOfDaysInBetween; i++) {
                // Stop dates are matched by their string form, so the stop list must hold the same
                // date text that Date.toString gives.
                rentStop.add(allDatesForTemporaryStop.contains(ABSUtil.getDatePlusDays(startDate, i).toString()) == true ? 1 : 0);
            }
            CostCenterHistInvData costcenterhistinvdata = new CostCenterHistInvData();
            costcenterhistinvdata.setInvoiceHeader(invoiceHeader);
            costcenterhistinvdata.setDistributionPoint(distributionPoint);
            costcenterhistinvdata.setProduct(plpc.getProduct());
            costcenterhistinvdata.setSizedefinition(plpc.getSizeDefinition());
            costcenterhistinvdata.setFinishingMethod(plpc.getFinishingMethod());
            costcenterhistinvdata.setDeliveryScheme(null);
            costcenterhistinvdata.setCostCenter(distributionPoint.getCostCenter());
            costcenterhistinvdata.setStartdate(startDate);
            // The per-day lists stored below all have noOfDaysInBetween entries, starting at
            // startDate.
            costcenterhistinvdata.setDaysInPeriod(noOfDaysInBetween);           
            // Store RQA for creating History Inv data so that CC invoice detail can be recreated easily
            actualQuantity = pdRentalQuantityAdjustment.getRQAtoInvoicePerDip(plpc.getCustomerID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), distributionPoint.getID(), allDatesInInvoicePeriod, false, isGAPCorrectionDate, plpc.getID());
            costcenterhistinvdata.setCc_actualquantity(actualQuantity);
            actualSampleQuantity = pdRentalQuantityAdjustment.getRQAtoInvoicePerDip(plpc.getCustomerID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), distributionPoint.getID(), allDatesInInvoicePeriod, true, isGAPCorrectionDate, plpc.getID());
            costcenterhistinvdata.setCc_actualsampleqty(actualSampleQuantity);
            costcenterhistinvdata.setCc_actualprice(actualPrice);
            costcenterhistinvdata.setCc_actualdiscount(actualDiscount);
            costcenterhistinvdata.setCc_rentstop(rentStop);
            costcenterhistinvdata.setCc_calcprice(calcPrice);
            costcenterhistinvdata.setOrigin(origin);
            // New data is appended to the header's existing list, so entries from earlier calls on
            // the same header are kept.
            if (invoiceHeader.getAllCostCenterHistInvData() != null) {
                allCostCenterHistInvData = (ArrayList) invoiceHeader.getAllCostCenterHistInvData();
            }
            allCostCenterHistInvData.add(costcenterhistinvdata);
            invoiceHeader.setAllCostCenterHistInvData(allCostCenterHistInvData);
            // For corrections, bring all the old costcenterhistinvdata for the customer and the corresponding PLPC
            if(correction && (allCCHIDperDipHT != null)){
                // The lookup uses the DistributionPoint object itself as the key.
                CostCenterHistInvData oldCCHID = (CostCenterHistInvData) allCCHIDperDipHT.get(distributionPoint);
                if(oldCCHID != null){
                    ArrayList oldActualPrice = (ArrayList) oldCCHID.getCc_actualprice();
                    ArrayList oldActualDiscount = (ArrayList) oldCCHID.getCc_actualdiscount();
                    ArrayList oldActualQuantity = (ArrayList) oldCCHID.getCc_actualquantity();
                    ArrayList oldActualSampleQuantity = (ArrayList) oldCCHID.getCc_actualsampleqty();
                    ArrayList oldRentStop = (ArrayList) oldCCHID.getCc_rentstop();
                    ArrayList oldCalcPrice = (ArrayList) oldCCHID.getCc_calcprice();
                    // Set the corrected invoice header
                    correctedIH = oldCCHID.getInvoiceHeader();
                    // oldCCHID could come from a cut-off invoice: drop the days before the current start date
                    if((invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 110
                            || (invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 40 
                                && invoiceHeader.getInvoiceFrequency().getPriceFrequencyNumber() == 40))
                            && oldCCHID.getOrigin() == 2) 
                    {
                        // Old data from a cut-off invoice (origin 2) starts before the current
                        // period, so its first days are dropped to line it up with startDate. For
                        // example, if old data starts on the 1st and startDate is the 11th, the
                        // days in between are cut off so that index 0 means startDate in both data
                        // sets.
                        int noDaysBeforeCutOffDate = ABSUtil.getNoDaysInBetween(oldCCHID.getStartdate(), startDate);
                        oldActualPrice = ABSUtil.getRangeFromArrayList(oldActualPrice, noDaysBeforeCutOffDate, oldActualPrice.size(), new ArrayList());
                        oldActualDiscount = ABSUtil.getRangeFromArrayList(oldActualDiscount, noDaysBeforeCutOffDate, oldActualDiscount.size(), new ArrayList());
                        oldActualQuantity = ABSUtil.getRangeFromArrayList(oldActualQuantity, noDaysBeforeCutOffDate, oldActualQuantity.size(), new ArrayList());
                        oldActualSampleQuantity = ABSUtil.getRangeFromArrayList(oldActualSampleQuantity, noDaysBeforeCutOffDate, oldActualSampleQuantity.size(), new ArrayList());
                        oldRentStop = ABSUtil.getRangeFromArrayList(oldRentStop, noDaysBeforeCutOffDate, oldRentStop.size(), new ArrayList());
                        oldCalcPrice = ABSUtil.getRangeFromArrayList(oldCalcPrice, noDaysBeforeCutOffDate, oldCalcPrice.size(), new ArrayList());
                    }
                    // current period longer than the one in oldCCHID: keep only the days covered by oldCCHID
                    if((invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 110
                            || (invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 40 
                                && invoiceHeader.getInvoiceFrequency().getPriceFrequencyNumber() == 40))
                            && oldCCHID.getOrigin() == 3 
                            && noOfDaysInBetween > oldActualPrice.size()) 
                    {
                        // This applies to origin 3 when the current period is longer than the old
                        // data. The current lists are cut at the front by the gap between the two
                        // start dates. noOfDaysInBetween then shrinks to the old size, so the
                        // comparison loops below stay inside both lists.
                        int noOfDaysInCCHID = ABSUtil.getNoDaysInBetween(startDate, oldCCHID.getStartdate());
                        noOfDaysInBetween = oldActualPrice.size();
                        
                        actualPrice = ABSUtil.getRangeFromArrayList(actualPrice, noOfDaysInCCHID, actualPrice.size(), new ArrayList());
                        actualDiscount = ABSUtil.getRangeFromArrayList(actualDiscount, noOfDaysInCCHID, actualDiscount.size(), new ArrayList());
                        actualQuantity = ABSUtil.getRangeFromArrayList(actualQuantity, noOfDaysInCCHID, actualQuantity.size(), new ArrayList());
                        actualSampleQuantity = ABSUtil.getRangeFromArrayList(actualSampleQuantity, noOfDaysInCCHID, actualSampleQuantity.size(), new ArrayList());
                        rentStop = ABSUtil.getRangeFromArrayList(rentStop, noOfDaysInCCHID, rentStop.size(), new ArrayList());
                        calcPrice = ABSUtil.getRangeFromArrayList(calcPrice, noOfDaysInCCHID, calcPrice.size(), new ArrayList());
                    }
                    
                    int actualQuantityIntValue = 0;
                    if (actualQuantity != null && !actualQuantity.isEmpty()) {
                        // Each quantity entry is summed through its string form. A zero total
                        // means there is nothing to invoice.
                        actualQuantityIntValue = actualQuantity.stream().mapToInt(t -> Integer.valueOf(t + "")).sum();
                    }
                    // This return leaves the whole method, not just this distribution point. Any
                    // later distribution points are not processed, and createInvoiceLines is not
                    // reached for this call, even if earlier points already added line details.
                    if (actualQuantityIntValue == 0) {
                        // If quantity is zero, there is nothing to be corrected
                        return;
                    }
                    
                    // Compare the old and new data and then raise corrections for the differences
                    if(!oldActualQuantity.equals(actualQuantity)){
                        showDebugMessage(proxyPL, logProcessing, 3, "Quantity change");
                        ArrayList qtyDifference = new ArrayList();
                        int qtyDiff = 0;
                        for(int i=0; i<noOfDaysInBetween; i++){
                            // If old quantity and the new quantity are on rent-stop days, quantity on those days will be '0', So difference also will be '0'
                            if((ABSUtil.toInt(oldRentStop.get(i), 0) == ABSUtil.toInt(rentStop.get(i), 0)) && (ABSUtil.toInt(oldRentStop.get(i), 0) == 1))
                                qtyDiff = 0;
                            else
                                qtyDiff = ((Integer)actualQuantity.get(i))-((Integer)oldActualQuantity.get(i));
                            qtyDifference.add(qtyDiff);
                        }
                        // Quantity corrections (type 102) pass the per-day differences together
                        // with the full old arrays.
                        allInvoiceLineDetails.addAll(createInvoiceLineDetail(proxyPL, logProcessing, invoiceHeader, plpc, distributionPoint, noOfDaysInBetween, actualPrice, actualDiscount, qtyDifference, calcPrice, oldRentStop, 0, startDate, endDate, 102, allInvoiceCorrectionTypesCodePerID, oldActualPrice, oldActualDiscount, oldCalcPrice, oldRentStop, oldActualQuantity,standardStartDate));
                    }
                    
                    if(!oldActualPrice.equals(actualPrice)){
                        showDebugMessage(proxyPL, logProcessing, 3, "Price change");
                        // Only the price is swapped for the old one. Current discount and quantity
                        // are passed on both sides, so the line reflects the price change alone.
                        allInvoiceLineDetails.addAll(createInvoiceLineDetail(proxyPL, logProcessing, invoiceHeader, plpc, distributionPoint, noOfDaysInBetween, actualPrice, actualDiscount, actualQuantity, calcPrice, oldRentStop, 0, startDate, endDate, 104, allInvoiceCorrectionTypesCodePerID, oldActualPrice, actualDiscount, oldCalcPrice, oldRentStop, actualQuantity,standardStartDate));           
                    }
                    
                    if(!oldActualDiscount.equals(actualDiscount)){
                        showDebugMessage(proxyPL, logProcessing, 3, "Discount change");
                        // Only the discount is swapped for the old one. Current price, calculated
                        // price and quantity are passed on both sides.
                        allInvoiceLineDetails.addAll(createInvoiceLineDetail(proxyPL, logProcessing, invoiceHeader, plpc, distributionPoint, noOfDaysInBetween, actualPrice, actualDiscount, actualQuantity, calcPrice, oldRentStop, 0, startDate, endDate, 106, allInvoiceCorrectionTypesCodePerID, actualPrice, oldActualDiscount, calcPrice, oldRentStop, actualQuantity,standardStartDate));           
                    }
                    
                    if(!oldRentStop.equals(rentStop)){
                        showDebugMessage(proxyPL, logProcessing, 3, "RentStop change");
                        // A rent-stop change raises two correction lines, type 110 and type 109,
                        // both built from the same new and old data.
                        allInvoiceLineDetails.addAll(createInvoiceLineDetail(proxyPL, logProcessing, invoiceHeader, plpc, distributionPoint, noOfDaysInBetween, actualPrice, actualDiscount, actualQuantity, calcPrice, rentStop, 0, startDate, endDate, 110, allInvoiceCorrectionTypesCodePerID, oldActualPrice, oldActualDiscount, oldCalcPrice, oldRentStop, oldActualQuantity,standardStartDate));           
                        allInvoiceLineDetails.addAll(createInvoiceLineDetail(proxyPL, logProcessing, invoiceHeader, plpc, distributionPoint, noOfDaysInBetween, actualPrice, actualDiscount, actualQuantity, calcPrice, rentStop, 0, startDate, endDate, 109, allInvoiceCorrectionTypesCodePerID, oldActualPrice, oldActualDiscount, oldCalcPrice, oldRentStop, oldActualQuantity,standardStartDate));           
                    }
                }
                else{
                    showDebugMessage(proxyPL, logProcessing, 3, "PLPC not invoiced at all on previous invoice");
                    // There is no old data for this distribution point, so the full current period
                    // is raised as a quantity correction. Current values are used on both the new
                    // and the old side.
                    allInvoiceLineDetails.addAll(createInvoiceLineDetail(proxyPL, logProcessing, invoiceHeader, plpc, distributionPoint, noOfDaysInBetween, actualPrice, actualDiscount, actualQuantity, calcPrice, rentStop, 0, startDate, endDate, 102, allInvoiceCorrectionTypesCodePerID, actualPrice, actualDiscount, calcPrice, rentStop, actualQuantity,standardStartDate));           
                }
            } else { // Regular invoice
                int actualQuantityIntValue = 0;
                if (actualQuantity != null && !actualQuantity.isEmpty()) {
                    actualQuantityIntValue = actualQuantity.stream().mapToInt(t -> Integer.valueOf(t + "")).sum();
                }
                if (actualQuantity != null && actualQuantityIntValue != 0) {
                    // Category 0 is the main rent line, raised only when the summed quantity is
                    // not zero.
                    allInvoiceLineDetails.addAll(createInvoiceLineDetail(proxyPL, logProcessing, invoiceHeader, plpc, distributionPoint, noOfDaysInBetween, actualPrice, actualDiscount, actualQuantity, calcPrice, rentStop, 0, startDate, endDate, 0, allInvoiceCorrectionTypesCodePerID, null, null, null, null, null,standardStartDate));           
                }
                if (actualSampleQuantity != null) {
                    boolean hasSamples = false;
                    for (java.util.Iterator it = actualSampleQuantity.iterator(); it.hasNext();) {
                        Integer quantity = (Integer) it.next();
                        if (quantity != 0) {
                            hasSamples = true;
                            break;
                        }
                    }
                    if (hasSamples) {
                        // Sample quantities use category 2 and are raised only if at least one day
                        // has a non-zero sample quantity.
                        allInvoiceLineDetails.addAll(createInvoiceLineDetail(proxyPL, logProcessing, invoiceHeader, plpc, distributionPoint, noOfDaysInBetween, actualPrice, actualDiscount, actualSampleQuantity, calcPrice, rentStop, 2, startDate, endDate, 0, allInvoiceCorrectionTypesCodePerID, null, null, null, null, null,standardStartDate));           
                    }
                }
                if (actualQuantity != null && actualQuantityIntValue != 0) {
                    // A second line with category 1 is raised from the same quantities as the
                    // category 0 line.
                    allInvoiceLineDetails.addAll(createInvoiceLineDetail(proxyPL, logProcessing, invoiceHeader, plpc, distributionPoint, noOfDaysInBetween, actualPrice, actualDiscount, actualQuantity, calcPrice, rentStop, 1, startDate, endDate, 0, allInvoiceCorrectionTypesCodePerID, null, null, null, null, null,standardStartDate));           
                }
            }
        }
        // add line
        createInvoiceLines(proxyPL, logProcessing, invoiceHeader, plpc, allInvoiceLineDetails, correctedIH,(origin == 1 || origin == 0));
    }

    
}
