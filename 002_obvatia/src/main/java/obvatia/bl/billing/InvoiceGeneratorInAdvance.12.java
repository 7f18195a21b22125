package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds invoice line details day by day over a period and starts a new line whenever the billed
 * price, discount or quantity changes. When the period matches the header's next period, the rent
 * period price type is worked out against that next period.
 */
@SuppressWarnings("unused")
//Creates invoicelines with normal prices based on changes in price of the product list per customer,
//also supporting prices given for a date in advance for the next period.
//When comparing in the calculation it is the startdate plus a day that is taken into account.

@Deprecated
public class InvoiceGeneratorInAdvance extends InvoiceGeneratorBasic {

    /**
     * Same as the full overload, but with no progress listener and no process log.
     */
    protected void createInvoiceLines(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList invoiceLineDetails, InvoiceHeader correctedIH, boolean inAdvance) throws ServerArchipelException {
        createInvoiceLines(null, null, invoiceHeader, plpc, invoiceLineDetails, correctedIH, inAdvance);
    }

    /**
     * Walks noOfDaysInBetween days from startDate. Each per-day list used for the given
     * correctionType must hold at least that many entries; index i stands for startDate plus i
     * days. The result holds the detail lines in date order, followed by any credit lines.
     */
    private ArrayList createInvoiceLineDetail(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader,
                                              ProductListPerCustomer plpc,
                                              DistributionPoint distributionPoint,
                                              int noOfDaysInBetween,
                                              ArrayList actualPrice, ArrayList actualDiscount, ArrayList actualQuantity, ArrayList calcPrice,
                                              ArrayList rentStops, int lineType, java.sql.Date startDate,
                                              java.sql.Date endDate, int correctionType, HashMap allInvoiceCorrectionTypesCodePerID,
                                              ArrayList oldPrice, ArrayList oldDiscount, ArrayList oldCalcPrice, ArrayList oldRentStop, ArrayList oldQuantity,
                                              java.sql.Date standardStartDate
    ) throws ServerArchipelException {


        /*Compare price, discount and quantity day by day to see if the price period has changed -->
        if changed, make a different invoice line, update end date
        This compare is between the original price and the new*/
        double prevPrice = -999;
        // -999 means no line has been opened yet. On the first handled day the comparison below
        // always differs, so a line is always opened there.
        double prevDiscount = -999;
        long prevQty = -999;

        // Calculated amounts are rounded to the customer currency's invoice decimals.
        int decimals = invoiceHeader.getCustomer().getCurrency().getInvoiceAmountDecimals();

        boolean inAdvancePriceDate = false;

        // The in-advance case holds only when both dates of this period equal the header's next
        // period dates. A null next start date leaves it false.
        if (invoiceHeader.getNextPeriodStartDate() != null && ABSUtil.compareSQLDates(invoiceHeader.getNextPeriodStartDate(), startDate) == 0 &&
            ABSUtil.compareSQLDates(invoiceHeader.getNextPeriodEndDate(), endDate) == 0) {

            inAdvancePriceDate = true;
        }


        // Outside the in-advance case, the reference start moves one day past standardStartDate.
        // For monthly invoicing it moves one day past the date ABSUtil.getLastMonthDate returns.
        if (!inAdvancePriceDate) {
//          if invoice monthly then go back to the last date of the month
            if (invoiceHeader.getInvoiceFrequency().isMonthly()) {
                standardStartDate = ABSUtil.getLastMonthDate(standardStartDate);
            }
            standardStartDate = ABSUtil.getDatePlusDays(standardStartDate, 1);
        }

        InvoiceLineDetail ild = new InvoiceLineDetail();
        int rentStop = 0;


        java.util.ArrayList invoiceLineDetails = new ArrayList();
        /*InvoiceLinesDetails to credit for if correction necessary */
        java.util.ArrayList ildCreditLines = new ArrayList();
        // From here on, ild always points to the line currently being built or closed.
        InvoiceLineDetail invoiceLineDetailCredit = ild; //initialised only so the variable is definitely assigned

        // These are the old price values behind the last credit line. -999 means no credit amount
        // has been set yet.
        double prevOldPrice = -999;
        double prevOldDiscount = -999;
        long prevOldQty = -999;

        //Is open rent situation, prev rentstop was 0 if openrent
        boolean openRent = true;

        // The map is keyed by correction code strings and holds Long ids. A missing code fails
        // when the value is unboxed. For 109, the id set here is the one later used on every line.
        int idInvoiceCorrectionType = -1;
        int idInvoiceCreditType = -1;
        switch (correctionType) {
            case 104:
                idInvoiceCorrectionType = ((Long) allInvoiceCorrectionTypesCodePerID.get("104")).intValue();
                idInvoiceCreditType = ((Long) allInvoiceCorrectionTypesCodePerID.get("103")).intValue();
                break;
            case 106:
                idInvoiceCorrectionType = ((Long) allInvoiceCorrectionTypesCodePerID.get("106")).intValue();
                idInvoiceCreditType = ((Long) allInvoiceCorrectionTypesCodePerID.get("105")).intValue();
                break;
            case 109:
                idInvoiceCorrectionType = ((Long) allInvoiceCorrectionTypesCodePerID.get("109")).intValue();
                break;

        }


        // The branches below are exclusive. A day that hits an earlier branch never reaches the
        // change check in the last branch.
        for (int i = 0; i < noOfDaysInBetween; i++) {

            //Stop for subscriptions
            rentStop = ((Integer) rentStops.get(i)).intValue();


            //Closed rent
            if (lineType == 1 && rentStop == 0) { //Unsubscription

//                    Close the line with unsubscription until prev day
                /*Check if a line is already created */
                if (invoiceLineDetails.size() > 0 && openRent) {
//                  Update the existing line and change the end date                    
                    ild = (InvoiceLineDetail) invoiceLineDetails.get(invoiceLineDetails.size() - 1);
                    //Update period
                    ild.setEnddate(ABSUtil.getDatePlusDays(startDate, i - 1));
                    // Closing a line recomputes its price type against the same reference period
                    // that was used when it was opened.
                    setRentPeriodPriceType(ild, inAdvancePriceDate ? invoiceHeader.getNextPeriodStartDate() : standardStartDate, inAdvancePriceDate ? invoiceHeader.getNextPeriodEndDate() : endDate, plpc);
                    // The day count is inclusive. A line running from day 0 to day 6 counts 7
                    // days.
                    int noOfDaysInPeriod = ABSUtil.getNoDaysInBetween(ild.getEnddate(), ild.getStartdate()) + 1;
                    // For example, calc price 2.0, 7 days, qty 3 and 10 discount gives 2.0*7*3*90
                    // = 3780, which divided by -100 is -37.8.
                    if (prevPrice != -999) {
//                      Recalc calc amount
                        ild.setInvCalcAmount(ild.getInvCalcPrice() * noOfDaysInPeriod * prevQty * (100 - prevDiscount) / (-100));
                    }
                    //replace the last line of the list with the updated one
                    invoiceLineDetails.remove(invoiceLineDetails.size() - 1);
                    // Adding at index size puts the same object back at the end, so it stays the
                    // last line.
                    invoiceLineDetails.add(invoiceLineDetails.size(), ild);
                    // Once closed, the line is not closed again until a new line reopens the rent.
                    openRent = false;
                }

            } else if (correctionType == 104 && ((Double) actualPrice.get(i)).doubleValue() == ((Double) oldPrice.get(i)).doubleValue()) {
                // For a price correction, days whose price has not changed add no line. They also
                // leave the open line as it is.
                continue;
            } else if (correctionType == 106 && ((Double) actualDiscount.get(i)).doubleValue() == ((Double) oldDiscount.get(i)).doubleValue()) {
                // For a discount correction, days whose discount has not changed are skipped in
                // the same way.
                continue;
            } else if (correctionType == 110 && ((Integer) oldRentStop.get(i)).intValue() == 0) { //Unsubscription

//              Close the line with unsubscription until prev day

                if (invoiceLineDetails.size() > 0 && openRent) {

//                  Update the existing line and change the end date                    
                    ild = (InvoiceLineDetail) invoiceLineDetails.get(invoiceLineDetails.size() - 1);
                    //Update period
                    ild.setEnddate(ABSUtil.getDatePlusDays(startDate, i - 1));
                    // Correction 110 closes the line when the old data had the stop. This branch
                    // divides by 100, not -100.
                    setRentPeriodPriceType(ild, inAdvancePriceDate ? invoiceHeader.getNextPeriodStartDate() : standardStartDate, inAdvancePriceDate ? invoiceHeader.getNextPeriodEndDate() : endDate, plpc);
                    int noOfDaysInPeriod = ABSUtil.getNoDaysInBetween(ild.getEnddate(), ild.getStartdate()) + 1;
                    if (prevPrice != -999) {
//                      Recalc calc amount
                        ild.setInvCalcAmount(ild.getInvCalcPrice() * noOfDaysInPeriod * prevQty * (100 - prevDiscount) / (100));
                    }
                    //replace the last line of the list with the updated one
                    invoiceLineDetails.remove(invoiceLineDetails.size() - 1);
                    invoiceLineDetails.add(invoiceLineDetails.size(), ild);
                    openRent = false;
                }
            } else if (correctionType == 109 && ((Integer) rentStops.get(i)).intValue() == 0) { //Unsubscription

//                  Close the line with unsubscription until prev day

                if (invoiceLineDetails.size() > 0 && openRent) {

//                  Update the existing line and change the end date                    
                    ild = (InvoiceLineDetail) invoiceLineDetails.get(invoiceLineDetails.size() - 1);
                    //Update period
                    ild.setEnddate(ABSUtil.getDatePlusDays(startDate, i - 1));
                    //week 53 with weekly invoice and price frequency gets no price
                    if (ABSUtil.getWeekNumber(startDate) == 53 && invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 40 && invoiceHeader.getInvoiceFrequency().getPriceFrequencyNumber() == 40) {

                        // Price type 0 is set for week 53 when both invoice and price frequency
                        // numbers are 40.
                        ild.setRentPeriodPriceType(0);
                    } else {


                        setRentPeriodPriceType(ild, inAdvancePriceDate ? invoiceHeader.getNextPeriodStartDate() : standardStartDate, inAdvancePriceDate ? invoiceHeader.getNextPeriodEndDate() : endDate, plpc);
                    }
                    int noOfDaysInPeriod = ABSUtil.getNoDaysInBetween(ild.getEnddate(), ild.getStartdate()) + 1;
                    if (prevPrice != -999) {
//                      negative copy line
                        ild.setInvCalcAmount(ild.getInvCalcPrice() * noOfDaysInPeriod * prevQty * (100 - prevDiscount) / (-100));
                    }
                    //replace the last line of the list with the updated one
                    invoiceLineDetails.remove(invoiceLineDetails.size() - 1);
                    invoiceLineDetails.add(invoiceLineDetails.size(), ild);
                    openRent = false;
                }
            } else {
//              Check prev price and current to see if we should create a new invoiceline
                boolean test;
                boolean modify = true;
                // With no correction, any change in price, discount or quantity starts a new line.
                test = (prevPrice != ((Double) actualPrice.get(i)).doubleValue() || prevDiscount != ((Double) actualDiscount.get(i)).doubleValue() || prevQty != ((Integer) actualQuantity.get(i)).intValue());
//              For corrections only the corrected value decides
                if (correctionType == 102) {
                    // Each correction type compares only the value it corrects, so changes in the
                    // other values do not split lines.
                    test = (prevQty != ((Integer) actualQuantity.get(i)).intValue());
                }
                if (correctionType == 104) {
                    test = (prevPrice != ((Double) actualPrice.get(i)).doubleValue());
                }
                if (correctionType == 106) {
                    test = (prevDiscount != ((Double) actualDiscount.get(i)).doubleValue());
                }
                if (correctionType == 110) {
                    // Correction 110 compares against the old values, because those are the values
                    // kept while the rent stop has not increased.
                    test = (prevPrice != ((Double) oldPrice.get(i)).doubleValue()) || (prevDiscount != ((Double) oldDiscount.get(i)).doubleValue()) || (prevQty != ((Integer) oldQuantity.get(i)).intValue());
                }
//
//                Check rentstop, for open rent again
//                
                if (!test && lineType == 1 && rentStop == 1 && i > 0 && ((Integer) rentStops.get(i - 1)).intValue() == 0) {
                    test = true;
                    // modify false stops the already closed line from getting a second end date.
                    modify = false;
                }

                if (test) {
                    //Differs from prev, create a line     
                    //close the prev interval, only if it exists
                    if (invoiceLineDetails.size() > 0 && modify) {

//                          Update the existing line and change the end date                    
                        ild = (InvoiceLineDetail) invoiceLineDetails.get(invoiceLineDetails.size() - 1);
                        //Update period
                        ild.setEnddate(ABSUtil.getDatePlusDays(startDate, i - 1));
                        //week 53 with weekly invoice and price frequency gets no price
                        if (ABSUtil.getWeekNumber(startDate) == 53 && invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 40 && invoiceHeader.getInvoiceFrequency().getPriceFrequencyNumber() == 40) {

                            ild.setRentPeriodPriceType(0);
                        } else {

                            setRentPeriodPriceType(ild, inAdvancePriceDate ? invoiceHeader.getNextPeriodStartDate() : standardStartDate, inAdvancePriceDate ? invoiceHeader.getNextPeriodEndDate() : endDate, plpc);

                        }
                        int noOfDaysInPeriod = ABSUtil.getNoDaysInBetween(ild.getEnddate(), ild.getStartdate()) + 1;
                        // Shipment lines, lineType 2, always carry amount 0.
                        if (lineType == 2) {
                            ild.setInvCalcAmount(0); //Always price 0 for shipments.                                 
                        } else if (prevPrice != -999) {
                            // The divisor is 100 unless lineType is 1 or the correction is 109. In
                            // those cases it is -100, which makes the amount negative.
                            ild.setInvCalcAmount(ild.getInvCalcPrice() * noOfDaysInPeriod * prevQty * (100 - prevDiscount) / (lineType != 1 && correctionType != 109 ? 100 : -100));
                        }
                        //replace the last line of the list with the updated one
                        invoiceLineDetails.remove(invoiceLineDetails.size() - 1);
                        invoiceLineDetails.add(invoiceLineDetails.size(), ild);

                        //the matching credit line gets the same end date
                        if (correctionType == 104 || correctionType == 106) {

                            // For corrections 104 and 106, every detail line was paired with a
                            // credit line, so the last credit line is the pair of the line being
                            // closed.
                            invoiceLineDetailCredit = (InvoiceLineDetail) ildCreditLines.get(ildCreditLines.size() - 1);
                            //Update period
                            invoiceLineDetailCredit.setEnddate(ABSUtil.getDatePlusDays(startDate, i - 1));
                            invoiceLineDetailCredit.setCorrectionType(new InvoiceCorrectionType(idInvoiceCreditType));
                        }


                        switch (correctionType) {
                            case 104:
                            case 106:
                                //only if old prices were found before  
                                if (prevOldPrice != -999) {


                                    //update calc amount of the credit line since the end date has changed
                                    invoiceLineDetailCredit.setInvCalcAmount(ABSUtil.round(invoiceLineDetailCredit.getInvCalcPrice() * (ABSUtil.getNoDaysInBetween(ild.getEnddate(),
                                                                                                                      ild.getStartdate()) + 1) *
                                                                                           prevOldQty * (100 - prevOldDiscount) / -100, decimals)); //set negative
                                }
                                break;
                            default:
                                break;
                        } //switch

                        if (correctionType == 104 || correctionType == 106) {
                            // The updated credit line replaces the last entry, keeping the two
                            // lists in step.
                            ildCreditLines.remove(ildCreditLines.size() - 1);
                            ildCreditLines.add(invoiceLineDetailCredit);
                        }
                    }


                    //open rent again, prev interval is closed
                    openRent = true;

                    // The new line runs until endDate for now. A later change or stop shortens it.
                    ild = new InvoiceLineDetail();
                    //link back to header
                    ild.setInvoiceHeader(invoiceHeader);
                    ild.setInvoiceLine(null);
                    ild.setDistributionPoint(distributionPoint);
                    ild.setProduct(plpc.getProduct());
                    ild.setSizedefinition(plpc.getSizeDefinition());
                    ild.setFinishingMethod(plpc.getFinishingMethod());
                    ild.setDeliveryScheme(null);
                    ild.setCostCenter(distributionPoint.getCostCenter());
                    ild.setStartdate(ABSUtil.getDatePlusDays(startDate, i)); // 0 means start at first day
                    ild.setEnddate(endDate);
                    //week 53 with weekly invoice and price frequency gets no price
                    if (ABSUtil.getWeekNumber(startDate) == 53 && invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 40 && invoiceHeader.getInvoiceFrequency().getPriceFrequencyNumber() == 40) {

                        ild.setRentPeriodPriceType(0);
                    } else {

                        setRentPeriodPriceType(ild, inAdvancePriceDate ? invoiceHeader.getNextPeriodStartDate() : standardStartDate, inAdvancePriceDate ? invoiceHeader.getNextPeriodEndDate() : endDate, plpc);
                    }

                    ild.setDetailLineType(lineType);
//                  For correction 110 the old values are used while the rent stop did not increase
                    if (correctionType == 110 &&
                        ((Integer) rentStops.get(i)).intValue() <=
                        ((Integer) oldRentStop.get(i)).intValue()) {
                        // Correction 110 keeps billing the old values while the rent stop has not
                        // increased.
                        prevPrice = ((Double) oldPrice.get(i)).doubleValue();
                        prevDiscount = ((Double) oldDiscount.get(i)).doubleValue();
                        prevQty = ((Integer) oldQuantity.get(i)).intValue();

                    } else {
                        prevPrice = ((Double) actualPrice.get(i)).doubleValue();
                        prevDiscount = ((Double) actualDiscount.get(i)).doubleValue();
                        prevQty = ((Integer) actualQuantity.get(i)).intValue();
                    }


                    ild.setInvPeriodPrice(prevPrice); //Immediate Value from particular day                                

                    ild.setInvPeriodDiscount(prevDiscount);
                    ild.setInvQty(prevQty);

                    if (correctionType == 110 &&
                        ((Integer) rentStops.get(i)).intValue() <
                        ((Integer) oldRentStop.get(i)).intValue()) {

                        // The old calc price is used only when the rent stop strictly decreased.
                        // This is a narrower rule than the one for price and discount above.
                        ild.setInvCalcPrice(((Double) oldCalcPrice.get(i)).doubleValue());
                    } else {
                        ild.setInvCalcPrice(((Double) calcPrice.get(i)).doubleValue()); //Immediate Value from particular day                  
                    }

//                  The first line with an exact rent period takes the whole period's total
                    if (lineType == 2) {
                        ild.setInvCalcAmount(0); //Always price 0 for shipments.                    
                    } else if (prevPrice != -999) {

                        // Only the very first line with rent period price type 1 is charged per
                        // week or month instead of per day. For example, period price 5, 4
                        // periods, qty 2 and no discount gives 5*4*2*100/100 = 40.
                        if ((invoiceLineDetails.size() == 0) &&
                            ild.getRentPeriodPriceType() == 1) {
                            ild.setInvCalcAmount(ABSUtil.round(ild.getInvPeriodPrice() * invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod()* 
                                                               prevQty * (100 - prevDiscount) / (lineType != 1 && correctionType != 109 ? 100 : -100), decimals));
                        } else {
                            // The start date is startDate+i and the end date is still endDate
                            // here, so a line opened on day 2 of a 7-day period counts 5 days.
                            ild.setInvCalcAmount(ABSUtil.round(ild.getInvCalcPrice() * (ABSUtil.getNoDaysInBetween(ild.getEnddate(), ild.getStartdate()) + 1) * prevQty * (100 - prevDiscount) / (lineType != 1 && correctionType != 109 ? 100 : -100), decimals));
                        }
                    }


                    //Set the correction data if necessary
                    if (correctionType == 104 || correctionType == 106) {
                        // The credit line starts as a copy of the new detail line, so it shares
                        // its dates and refs. Its values are then replaced with the old ones.
                        invoiceLineDetailCredit = (InvoiceLineDetail) ild.makeCopy();
                    }

                    switch (correctionType) {
                        case 102:
                            // A negative quantity correction is tagged with code 101, any other
                            // with code 102.
                            if (prevQty < 0) {
                                idInvoiceCorrectionType = ((Long) allInvoiceCorrectionTypesCodePerID.get("101")).intValue();
                            } else {
                                idInvoiceCorrectionType = ((Long) allInvoiceCorrectionTypesCodePerID.get("102")).intValue();
                            }
                            break;
                        case 104:
                        case 106:
                            invoiceLineDetailCredit.setCorrectionType(new InvoiceCorrectionType(idInvoiceCreditType));
                            prevOldPrice = ((Double) oldPrice.get(i)).doubleValue(); //Old ones used in credit
                            prevOldDiscount = ((Double) oldDiscount.get(i)).doubleValue();
                            prevOldQty = ((Integer) oldQuantity.get(i)).intValue();

                            invoiceLineDetailCredit.setInvPeriodPrice(prevOldPrice); //Immediate Value from particular day                                
                            invoiceLineDetailCredit.setInvPeriodDiscount(prevOldDiscount);
                            invoiceLineDetailCredit.setInvQty(prevOldQty);
                            // -999 marks an old price that was not found. In that case the credit
                            // line keeps the amount copied from the detail line.
                            if (prevOldPrice != -999) {
                                
                                invoiceLineDetailCredit.setInvCalcPrice(((Double) oldCalcPrice.get(i)).doubleValue());                                

                                //first credit line covering the whole period takes the whole period's amount
                                if ((ildCreditLines.size()==0 && invoiceLineDetailCredit.getEnddate().equals(endDate) && invoiceLineDetailCredit.getStartdate().equals(startDate))) {
                                    invoiceLineDetailCredit.setInvCalcAmount(ABSUtil.round(invoiceLineDetailCredit.getInvPeriodPrice()* invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod() * prevOldQty * (100 - prevOldDiscount) / -100, decimals)); //set negative
                                } else {
                                    invoiceLineDetailCredit.setInvCalcAmount(ABSUtil.round(invoiceLineDetailCredit.getInvCalcPrice() * (ABSUtil.getNoDaysInBetween(ild.getEnddate(), ild.getStartdate()) + 1) * prevOldQty * (100 - prevOldDiscount) / -100, decimals)); //set negative
                                }                        
                            }

                            break;
                        case 110:
                            // The id switches to code 110 when the rent stop decreased and to code
                            // 109 otherwise.
                            if (((Integer) rentStops.get(i)).intValue() < ((Integer) oldRentStop.get(i)).intValue()) {
                                idInvoiceCorrectionType = ((Long) allInvoiceCorrectionTypesCodePerID.get("110")).intValue();
                            } else {
                                idInvoiceCorrectionType = ((Long) allInvoiceCorrectionTypesCodePerID.get("109")).intValue();
                            }
                            break;
                        default:
                            break;
                    }
                    // Only correction types of 101 and above tag the detail line with a correction
                    // type.
                    if (correctionType >= 101) {
                        ild.setCorrectionType(new InvoiceCorrectionType(idInvoiceCorrectionType));
                    }

                    if (correctionType == 104 || correctionType == 106) {
                        invoiceLineDetailCredit.setCorrectionType(new InvoiceCorrectionType(idInvoiceCreditType));

                        showDebugMessage(proxyPL, logProcessing, 3, "create invoiceLineDetailCredit with  price: " + invoiceLineDetailCredit.getInvPeriodPrice() + ", discount: " + invoiceLineDetailCredit.getInvPeriodDiscount() + ", calcPrice: " + invoiceLineDetailCredit.getInvCalcPrice() + ", amount: " + invoiceLineDetailCredit.getInvCalcAmount() + ", qty: " + invoiceLineDetailCredit.getInvQty() + ", for period: " + invoiceLineDetailCredit.getStartdate() + "  to : " + invoiceLineDetailCredit.getEnddate());
                        // Credit lines are kept apart so they are appended after all detail lines.
                        ildCreditLines.add(invoiceLineDetailCredit);
                    }
                    showDebugMessage(proxyPL, logProcessing, 3, "create invoiceLineDetail with  price: " + ild.getInvPeriodPrice() + ", discount: " + ild.getInvPeriodDiscount() + ", calcPrice: " + ild.getInvCalcPrice() + ", amount: " + ild.getInvCalcAmount() + ", qty: " + ild.getInvQty() + ", for period: " + ild.getStartdate() + "  to : " + ild.getEnddate());

                    invoiceLineDetails.add(ild);
                } //Check diff from prev


            }
        }
//      Add corrections if available
        if (ildCreditLines.size() > 0) {
            // Credit lines go after the detail lines, so callers can rely on the detail lines
            // coming first.
            invoiceLineDetails.addAll(ildCreditLines);
        }

        return invoiceLineDetails;


    }

}
