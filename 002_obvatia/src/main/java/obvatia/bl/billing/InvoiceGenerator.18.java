package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
@Deprecated
public class InvoiceGenerator extends InvoiceGenerator_Rent {

		private int createCostLinesFromDN(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            ProductListPerCustomer plpc, ArrayList deliveryNotes,
            Hashtable costCenterReportLinesPerPrice,
            Hashtable costCenterInvoiceLinesPerPrice, java.sql.Date startDate,
            java.sql.Date endDate, Hashtable costCenterReportLinesReplacePerPrice,
            Hashtable costCenterInvoiceLinesReplacePerPrice,
            Hashtable costCenterReportLinesAutoPerPrice,
            Hashtable costCenterInvoiceLinesAutoPerPrice, Hashtable allActiveRENTPricesPerDate,
            Hashtable allActiveREPLACEMENTPricesPerDate,
            boolean chargeExcess, int minQuantity, double rentPrice, boolean onlyExcessLine,
            Hashtable invoiceLineActivitiesReplacePerPrice,
            Hashtable invoiceLineActivitiesAutoPerPrice, CostCenter lastCostCenter,
            ArrayList nonBusinessDaysInArrear)
            throws ServerArchipelException
    {
        int delAmount = 0;

        Iterator it = deliveryNotes.iterator();
        while(it.hasNext())
        {
            PackingNote packingNote = (PackingNote)it.next();

            if(packingNote.getFreeOfChargeReason() != null)
            {//the note does not need to be invoiced (already marked)
            	packingNote.setAllPackingNoteLines(null);
                continue;
            }

            if((
                (nonBusinessDaysInArrear != null) && (nonBusinessDaysInArrear.contains(packingNote.getDeliveryDate()))
            	)
            	||
                (!plpc.isActive(packingNote.getDeliveryDate()))
                ||
                ((startDate != null) && (ABSUtil.compareSQLDates(startDate, packingNote.getDeliveryDate()) >= 0))
                ||
                (ABSUtil.compareSQLDates(packingNote.getDeliveryDate(), endDate) > 0)
                ||
                (packingNote.getAllPackingNoteLines() == null)
            ) continue;
            Iterator itLines = packingNote.getAllPackingNoteLines().iterator();
            while(itLines.hasNext())
            {
                PackingNoteLine pnLine = (PackingNoteLine)itLines.next();
                if((pnLine.getDbFlag() == 'D')
                || (plpc.getProduct().getID() != pnLine.getProduct().getID())
                || ((plpc.getSizeDefinition().getID() != pnLine.getSizeDefinition().getID())
                    && (!plpc.getSizeDefinition().getCode().equals("*"))
                    && (plpc.getChargeExcess() != 2))
                || (!chargeExcess && (plpc.getFinishingMethod().getID() != pnLine.getFinishingMethod().getID()))
                )
                {
                    continue;
                }

               	int deliveredAmt = pnLine.getDeliveredAmount() - pnLine.getNoChargeFirstIssue() -
               		pnLine.getNoChargeActiveSeason() - pnLine.getNoChargeFirstIssueCog() -
               		pnLine.getDeliveredExclExcessQty() - pnLine.getNoChargePrevRejected() -
               		pnLine.getNoChargePrevShortage() - pnLine.getNoChargeGDDeliveryForPool()
               		- pnLine.getCleanLoadQty()
               		;
               	delAmount += deliveredAmt;
               	showDebugMessage(proxyPL, logProcessing, 3, "NOTE=" + packingNote.getNoteNumber() + ", QTY=" + deliveredAmt);

                //take the replacement price that is active in the (last day of) week of the date
                double replacementPrice = getPriceAtWeekend(packingNote.getDeliveryDate(), allActiveREPLACEMENTPricesPerDate);

                //the rent price is only looked up per date when no excess is charged
                if(!chargeExcess)
                    rentPrice = getPriceAtWeekend(packingNote.getDeliveryDate(), allActiveRENTPricesPerDate);

                boolean skipPLPC = false;
                if(hasBM2Excess && (minQuantity == 0) && (plpc.getChargeExcess() == 0))
                {
                    skipPLPC = true;
                }

                double qtyDelivered = 0;
                if(!onlyExcessLine)
                {
                    qtyDelivered = insertOrUpdateCostCenterReportHT(costCenterReportLinesPerPrice,
                        packingNote.getDistributionPoint().getCostCenter(),
                        packingNote.getDeliveryDate(), deliveredAmt,
                        rentPrice, chargeExcess, minQuantity);

                    insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice,
                        packingNote.getDistributionPoint().getCostCenter(),
                        deliveredAmt, rentPrice,
                        deliveredAmt, true, chargeExcess, minQuantity);


                    updateReplaceAndAuto(plpc, packingNote, pnLine, costCenterReportLinesReplacePerPrice,
                                             costCenterInvoiceLinesReplacePerPrice,
                                             costCenterReportLinesAutoPerPrice,
                                             costCenterInvoiceLinesAutoPerPrice,
                                             replacementPrice, invoiceLineActivitiesReplacePerPrice,
                                             invoiceLineActivitiesAutoPerPrice);
               }
               pnLine.setDbFlag('D');//it has been processed
            }
        }
        return delAmount;
    }


    private void updateReplaceAndAuto(ProductListPerCustomer plpc, PackingNote packingNote,
                                      PackingNoteLine pnLine, Hashtable costCenterReportLinesReplacePerPrice,
                                      Hashtable costCenterInvoiceLinesReplacePerPrice,
                                      Hashtable costCenterReportLinesAutoPerPrice,
                                      Hashtable costCenterInvoiceLinesAutoPerPrice,
                                      double price, Hashtable invoiceLineActivitiesReplacePerPrice,
                                      Hashtable invoiceLineActivitiesAutoPerPrice)
        throws ServerArchipelException
    {
        //REPLACEMENT
                //make CostCenterReportLine on replacement quantity for the replacement price that is in this(last) week
        		if((plpc.shouldInvoice(7, 0)) &&
          		   (pnLine.getReplacementQty() != 0))
        		{
	                insertOrUpdateCostCenterReportHT(costCenterReportLinesReplacePerPrice,
	                    packingNote.getDistributionPoint().getCostCenter(),
	                    packingNote.getDeliveryDate(), pnLine.getReplacementQty(),
	                    price, false, 0.0);

	                //make CostCenterInvoiceLine on replacement quantity for the replacement price that is in this (last) week
	                insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesReplacePerPrice,
	                    packingNote.getDistributionPoint().getCostCenter(),
	                    pnLine.getReplacementQty(), price);

	                //finally the InvoiceLineActivityPerProcessBusinessUnit table
	                insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(invoiceLineActivitiesReplacePerPrice,
	                    packingNote.getProcessBU(), /*vat*/null, packingNote.getDeliveryDate(),
	                    pnLine.getReplacementQty(), price);
        		}

        //AUTOMATIC REPLACEMENT
        if((plpc.shouldInvoice(8, 0)) &&
            (pnLine.getAutoReplacementQty() != 0))
        {
            //make CostCenterReportLine on autoreplacement quantity for the autoreplacement price
            insertOrUpdateCostCenterReportHT(costCenterReportLinesAutoPerPrice,
                packingNote.getDistributionPoint().getCostCenter(),
                packingNote.getDeliveryDate(), pnLine.getAutoReplacementQty(),
                price, false, 0.0);

            //make CostCenterInvoiceLine on autoreplacement quantity for the autoreplacement price
            insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesAutoPerPrice,
                packingNote.getDistributionPoint().getCostCenter(),
                pnLine.getAutoReplacementQty(), price);

            //finally the InvoiceLineActivityPerProcessBusinessUnit table
            insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(invoiceLineActivitiesAutoPerPrice,
                packingNote.getProcessBU(), /*vat*/null, packingNote.getDeliveryDate(),
                pnLine.getAutoReplacementQty(), price);
        }
    }


    private void createRENTInvoiceLinesFromSDL(ProxyCallbackProgressListener proxyPL,
        ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader,
        ArrayList helperDates, ProductListPerCustomer plpc,
        Hashtable allActiveRENTPricesPerDate, ArrayList discountLists,
        Hashtable deliveredAmtIncludingNoChargePerPrice,
        Hashtable deliveredAmtPerDelSchemePerPrice
   	)	throws ServerArchipelException
    {
        if((helperDates == null) || (helperDates.size() == 0))
        {
            return;
        }

        Date startDate = (Date)helperDates.get(0);
        Date endDate = (Date)helperDates.get(helperDates.size() - 1);
        ArrayList endWeekends = helperDates;
        if(hasBDE && (invoiceHeader.getNextPeriodStartDate() == null) &&
           (previousIH != null) && (previousIH.getEndDate() != null))
        {
	        //inverted logic:
	        //if end date of previous is in previous week
	        //if there is no end of week, then add end date.
	        if((ABSUtil.getABSDayOfWeek(previousIH.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5)) &&
	           (ABSUtil.getWeekNumber(startDate) == ABSUtil.getWeekNumber(previousIH.getEndDate())) &&
	           (endWeekends.contains(startDate)))
	        {
	            endWeekends.remove(0);//remove first date (outside sched period)
	        }
	        if((ABSUtil.compareSQLDates(ABSUtil.getDateABSLastDayOfWeek(invoiceHeader.getEndDate()),
                               endDate) !=0) &&
	           (ABSUtil.getABSDayOfWeek(invoiceHeader.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5)))
	        {
	        	endWeekends.add(invoiceHeader.getEndDate());
	        }
        }
        else //current
	    if(hasBDE && (!ABSUtil.containsDate(endWeekends, invoiceHeader.getEndDate())) &&
           (ABSUtil.getABSDayOfWeek(invoiceHeader.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5)) &&
           (ABSUtil.getWeekNumber(invoiceHeader.getNextPeriodStartDate()) != ABSUtil.getWeekNumber(invoiceHeader.getEndDate())))
        {
            endWeekends.add(invoiceHeader.getEndDate());
        }
        if(hasBDE && (invoiceHeader.getNextPeriodStartDate() != null) &&
           (previousIH != null) && (previousIH.getNextPeriodStartDate() == null) &&
           (ABSUtil.getABSDayOfWeek(previousIH.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5)) &&
           (ABSUtil.getWeekNumber(startDate) == ABSUtil.getWeekNumber(previousIH.getEndDate()))
           && (endWeekends.contains(startDate)))
        {
            endWeekends.remove(0);//remove first date (outside sched period)
        }

        if((invoiceHeader.getInvoiceFrequency().getID() == 115L) ||
          isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()))
        {
            startDate = endDate;
            endWeekends = new ArrayList();
            if(hasBDE && (invoiceHeader.getNextPeriodStartDate() == null) &&
               (previousIH != null) && (previousIH.getEndDate() != null))
            {
		        if((ABSUtil.compareSQLDates(ABSUtil.getDateABSLastDayOfWeek(invoiceHeader.getEndDate()),
                                         endDate) != 0) &&  //last invoice line is before integrity end date
		           (ABSUtil.getABSDayOfWeek(invoiceHeader.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5)))
		        {
		            endWeekends.add(invoiceHeader.getEndDate());
		        }
            }
            else
            {
            	endWeekends.add(endDate);//only for integrity date
            }
        }

        showDebugMessage(proxyPL, logProcessing, 3, "process SDL: start date=" + startDate + ", end date=" + endDate);

        //select Standard Delivery Line, for PLPC
        ArrayList standardDeliveryLines = pdStandardDeliveryLine.getSDLToInvoice(
            plpc.getID(), startDate, endDate);

        if((standardDeliveryLines == null) ||
           (standardDeliveryLines.size() == 0))
        {
            return;
        }

        //
        //REMOVE those StandardDeliveryLines with fixed rent qty = 0
        //
        Iterator it = standardDeliveryLines.iterator();
        while(it.hasNext())
        {
            StandardDeliveryLine sdl = (StandardDeliveryLine)it.next();
            if(sdl.getFixedRentQuantity() == 0)
                it.remove();
        }

        double discount = plpc.getCurrentDiscountValue(2);

        if(plpc.isRentPriceFrequency())
        {
            showDebugMessage(proxyPL, logProcessing, 3, "Rent price frequency");
            createRENTInvoiceLinesFromSDL_PriceFrequency(proxyPL, logProcessing, invoiceHeader, endWeekends,
                plpc, standardDeliveryLines, discount,
                deliveredAmtPerDelSchemePerPrice,
                ((plpc.isStraightEvenExchange())?null:deliveredAmtIncludingNoChargePerPrice));
        }
        else //for every "distinct"price available!
        {
            showDebugMessage(proxyPL, logProcessing, 3, "Rent price no frequency");

            //an all-size counter charges the same price for all sizes,
            //therefore all the plpc's for the same counter are invoiced together
            if(plpc.getSizeDefinition().getCode().equals("*"))
            {
                //get all plpc groupings for the counter of this PLPC line and invoice them
                //together (that means: include the delivered quantities of certain
                //sizes for the same price as for the all-size counter)
                ArrayList dummyPLPCs = getDummyPLPCLinesFromSDL_NeglectPrices(proxyPL, logProcessing, invoiceHeader, plpc,
                    endWeekends, standardDeliveryLines);

                if(dummyPLPCs != null)
                {
                    Iterator itDummy = dummyPLPCs.iterator();
                    while(itDummy.hasNext())
                    {
                        ProductListPerCustomer dummyPLPC = (ProductListPerCustomer)itDummy.next();
                        double dummyDiscount = dummyPLPC.getCurrentDiscountValue(2);
                        createRENTInvoiceLinesFromSDL_PriceNoFrequency(proxyPL, logProcessing, invoiceHeader, endWeekends,
                            dummyPLPC, standardDeliveryLines,
                            dummyDiscount,
                            deliveredAmtIncludingNoChargePerPrice,
                            allActiveRENTPricesPerDate);

                    }

                    return;
                }
            }
            else
            {
                createRENTInvoiceLinesFromSDL_PriceNoFrequency(proxyPL, logProcessing, invoiceHeader, endWeekends,
                    plpc, standardDeliveryLines, discount,
                    deliveredAmtIncludingNoChargePerPrice, allActiveRENTPricesPerDate);
            }
        }
    }

    private void createRENTInvoiceLinesFromSDL_PriceFrequency(ProxyCallbackProgressListener proxyPL,
                                                              ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader,
                                                              ArrayList helperDates, ProductListPerCustomer plpc,
                                                              ArrayList standardDeliveryLines,
                                                              double discount, Hashtable deliveredAmtPerDelSchemePerPrice,
                                                              Hashtable deliveredAmtIncludingNoChargePerPrice)
    		                                                throws ServerArchipelException
    {
        //next, make groups of Standard Delivery Lines that belong to the
        //same delivery schedule and are for the same date
        Hashtable sdlPerPrice = null;
        //loop the helperdates, and for every date take the right rent price
        //store the rent price also and every list of standard delivery lines (for that date)
        //is linked to a rent price!!!

        Hashtable sdlPerPricePerFrequency = new Hashtable();

        int frequency = -1;
        ArrayList standardDeliveryLinesAndDates = null;
        Iterator itHelperDates = helperDates.iterator();
        while(itHelperDates.hasNext())
        {
            Date date = (Date)itHelperDates.next();
            frequency = -1;
            Iterator itSDL = standardDeliveryLines.iterator();
            while(itSDL.hasNext())
            {
                StandardDeliveryLine sdl = (StandardDeliveryLine)itSDL.next();
                if((sdl.getDeliveryScheme() != null) &&
                    shouldBillRentFromSDL(sdl, date, false))
                {
                    if((frequency == -1) ||
                       (frequency != sdl.getDeliveryScheme().getFrequency()))
                    {
                        frequency = sdl.getDeliveryScheme().getFrequency();
                        if(sdlPerPricePerFrequency.get(new Integer(frequency)) == null)
                        {
                            sdlPerPrice = new Hashtable();
                            sdlPerPricePerFrequency.put(new Integer(frequency), sdlPerPrice);
                        }
                        else
                            sdlPerPrice = (Hashtable)sdlPerPricePerFrequency.get(new Integer(frequency));

                        GenericPrice gPrice = pdPrices.findChangesPerWeekPrice(plpc.getRentType(hasUnderUse),
                            frequency, invoiceHeader.getCustomer().getID(),
                            sdl.getProductListPerDistrPoint().getProduct().getID(),
                            sdl.getProductListPerDistrPoint().getSizeDefinition().getID(),
                            sdl.getProductListPerDistrPoint().getFinishingMethod().getID(),
                            ((invoicePriceDeterminationMethod == 0)?invoiceHeader.getEndDate():date));
                        Double price = (gPrice == null)?-999.0:gPrice.getPrice();
                        String txtPrice = ", Price=" + price;
                        if(invoiceHeader.getInvoiceFrequency().getID() == 115L)
                        {
                        	price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, 4.33);
                            txtPrice = ", Price/month=" + price;
                        }
                        else
                        if(isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()))
                        {
                            txtPrice = ", Price/month=" + price;
                        }
                        standardDeliveryLinesAndDates = (ArrayList)sdlPerPrice.get(price);
                        if(standardDeliveryLinesAndDates == null)
                        {
                            standardDeliveryLinesAndDates = new ArrayList();
                        }

                        sdlPerPrice.put(price, standardDeliveryLinesAndDates);
                        showDebugMessage(proxyPL, logProcessing, 4, "Frequency=" + frequency +
                            ", date=" + date + txtPrice);
                    }
                    standardDeliveryLinesAndDates.add(sdl);
                    standardDeliveryLinesAndDates.add(date);
                }
            }
        }

        Enumeration enumFreqIter = sdlPerPricePerFrequency.keys();
        while(enumFreqIter.hasMoreElements())
        {
            Integer freqKey = (Integer)enumFreqIter.nextElement();
            sdlPerPrice = (Hashtable)sdlPerPricePerFrequency.get(freqKey);

            Enumeration enumIter = sdlPerPrice.keys();
            while(enumIter.hasMoreElements())
            {
                Double price = (Double)enumIter.nextElement();
                if(deliveredAmtIncludingNoChargePerPrice == null)
                {//this is possible for the straight even exchange special case
                    //convert it to a Hashtable with CostCenter keys
                    Hashtable delAmountsPerScheme = (Hashtable)
                        deliveredAmtPerDelSchemePerPrice.get(price);

                    Hashtable deliveredAmtIncludingNoChargeCC =
                        calculateCCDeliveredAmount((ArrayList)sdlPerPrice.get(price),
                            delAmountsPerScheme, true);

                    //create RentInvoiceLine for every helperDate and overall .Quantity
                    createRENTInvoiceLineFromSDL(proxyPL, logProcessing, invoiceHeader,
                        plpc, helperDates, (ArrayList)sdlPerPrice.get(price), price, discount,
                        deliveredAmtIncludingNoChargeCC);
                }
                else
                {
                    createRENTInvoiceLineFromSDL(proxyPL, logProcessing, invoiceHeader,
                        plpc, helperDates, (ArrayList)sdlPerPrice.get(price), price, discount,
                 		  (Hashtable)deliveredAmtIncludingNoChargePerPrice.get(price));
                }
            }

            sdlPerPrice.clear();
            sdlPerPrice = null;
        }
    }

    //for each distinct price, create the rent invoice lines
    private void createRENTInvoiceLinesFromSDL_PriceNoFrequency(ProxyCallbackProgressListener proxyPL,
                                                                ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader,
                                                                ArrayList helperDates, ProductListPerCustomer plpc,
                                                                ArrayList standardDeliveryLines,
                                                                double discount, Hashtable deliveredAmtIncludingNoChargePerPrice,
                                                                Hashtable allActiveRENTPricesPerDate)
    		                                                   throws ServerArchipelException
    {
        //the Hashtable sdlPerPrice contains for every price an arraylist
        //of all sdl's that will be invoiced for that price (that price can
        //be contained in more than one week
        Hashtable sdlPerPrice = new Hashtable();
        ArrayList standardDeliveryLinesAndDates = null;

        Iterator itHelperDates = helperDates.iterator();
        while(itHelperDates.hasNext())
        {
            Date date = (Date)itHelperDates.next();
            Double dPrice = (Double)allActiveRENTPricesPerDate.get(date);
            double price = (dPrice != null)?dPrice.doubleValue():-999;
            String txtPrice = ", Price=" + price;
            if((invoiceHeader.getInvoiceFrequency().getID() == 115L) ||
               (invoiceHeader.getInvoiceFrequency().getID() == 112L)
              || isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()))
            {
                txtPrice = ", Price/month=" + price;
            }
            Iterator itSDL = standardDeliveryLines.iterator();
            while(itSDL.hasNext())
            {
                StandardDeliveryLine sdl = (StandardDeliveryLine)itSDL.next();
                if(shouldBillRentFromSDL(sdl, date, false))
                {
                    standardDeliveryLinesAndDates = (ArrayList)sdlPerPrice.get(price);
                    if(standardDeliveryLinesAndDates == null)
                    {
                        standardDeliveryLinesAndDates = new ArrayList();
                    }
                    standardDeliveryLinesAndDates.add(sdl);
                    standardDeliveryLinesAndDates.add(date);
                    sdlPerPrice.put(price, standardDeliveryLinesAndDates);

                    showDebugMessage(proxyPL, logProcessing, 6, "StDelLineID=" + sdl.getID() +
                            ",Date=" + date + txtPrice);
                }
            }
        }

        Enumeration enumIter = sdlPerPrice.keys();
        while(enumIter.hasMoreElements())
        {
            Object obj =  enumIter.nextElement();
            if(obj == null)
            {
            	continue;
            }
            Double price = (Double)obj;


            //create RentInvoiceLine for every helperDate and overall .Quantity
            createRENTInvoiceLineFromSDL(proxyPL, logProcessing,
                invoiceHeader, plpc, helperDates,
                (ArrayList)sdlPerPrice.get(price), price, discount,
                (Hashtable)deliveredAmtIncludingNoChargePerPrice.get(price));
        }

        sdlPerPrice.clear();
        sdlPerPrice = null;
        standardDeliveryLinesAndDates = null;
    }

}
