package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Free-of-charge quantities are removed from billed quantities, in monthly, 4-weekly and weekly
 * variants. Each variant works either on cost center report lines kept in step with their invoice
 * lines, or on invoice line activities. All changes are made in place on the objects passed in.
 */
@Deprecated
public class InvoiceGeneratorBasic extends AbstractInvoiceGenerator_OldMechanism {


    protected void removeQuantityPerMonthlyAndCostCenter_fromILA(ProxyCallbackProgressListener proxyPL,ScheduledProcessLogFile logProcessing, Hashtable invoicelineActivitiesPerProcBU_PerPrice,StandardDeliveryLine sdl,Date startDate,Date endDate){
        ArrayList yws = getYWS( startDate,endDate);
        int qtyToRemove = 0;
        int qtyToRemoveCalculated=0;
        Iterator itx=null;
        for (Iterator it = yws.iterator(); it.hasNext();)
        {
            Date date = (Date)it.next();
            int year=ABSUtil.getYearNumber(date);
            int week=ABSUtil.getWeekNumber(date);
            // week 1 falling in December belongs to the next year
            if ((week ==1) && (ABSUtil.getMonthNumber(date)==12))
            {
                year++;
            }
            // The quantity accumulates across the dates with +=, so any amount not absorbed for
            // one month carries over to the next date in the period. Example: with 10 free per
            // month and only 6 billed up to the first month, 4 is left and 14 is applied for the
            // second month.
            qtyToRemoveCalculated= freeOfChargeInCplPerDate==true ? sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerMonth(date):sdl.getQtyFreeOfCharge();
            qtyToRemove +=qtyToRemoveCalculated;
            // The message is written only when per-date free-of-charge amounts are used and the
            // running total is not negative.
            if (freeOfChargeInCplPerDate && (qtyToRemove>=0))
            {
                showDebugMessage(proxyPL,logProcessing, 4,"For InvoiceLineActivities: " + "For month : " +ABSUtil.getMonthNumber(date) + " , year : " + year + " , date : " + date + " ,quantity free of charge = " + qtyToRemoveCalculated);
            }
            for (itx=invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator(); itx.hasNext();)
            {
                KeyStructure key = (KeyStructure)itx.next();

                ArrayList invoicelineActivitiesPerProcBU = (ArrayList)invoicelineActivitiesPerProcBU_PerPrice.get(key);
                if (qtyToRemove >0)
                {
                    // Lines are reordered only when there is something to remove, because the
                    // order decides which lines are reduced first.
                    reorderILA(invoicelineActivitiesPerProcBU);
                }
                for (Iterator itLines = invoicelineActivitiesPerProcBU.iterator(); itLines.hasNext() && (qtyToRemove>0); )
                {
                    InvoiceLineActivity iLA = (InvoiceLineActivity)itLines.next();
                    boolean sdlOK =false;
                    sdlOK =  sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter().equals(iLA.getCostCenter());
                    if (sdlOK) {
                        // Billed quantities are rounded to whole units before they are compared
                        // with the integer amount to remove.
                        iLA.setBilledQty(ABSUtil.round(iLA.getBilledQty(),0));
                        // A line qualifies only if its year and week are no later than the current
                        // date's year and week. Example: for year 2, week 5, lines from (1,50) and
                        // (2,5) qualify, but (2,6) does not.
                        if ((iLA.getYear()<year) || ((iLA.getYear()==year) && (iLA.getWeek()<=week)))
                        {
                            // The line absorbs as much as it can. Either the whole remainder is
                            // removed and the total drops to 0, or the line is zeroed and the rest
                            // moves on to the next line.
                            if (iLA.getBilledQty() >=qtyToRemove)
                            {
                                iLA.setBilledQty(iLA.getBilledQty()-qtyToRemove);
                                qtyToRemove=0;
                            }
                            else
                            {
                                qtyToRemove -= (iLA.getBilledQty());
                                iLA.setBilledQty(0);
                            }
                        }
                    }
                }
                // This check runs inside the price-key loop, so a remainder is logged once for
                // each key that leaves it unabsorbed.
                if (qtyToRemove > 0)
                {
                    showDebugMessage(proxyPL,logProcessing, 4,"For InvoiceLineActivities: " + "Quantity : " + qtyToRemove + " is not substracted from quantities delivered this month, will be reported to next month inside this invoice period.");
                }
            }

        }
    }

    /**
     * Collects the weeks lying a multiple of 4 weeks before the given week, then removes the
     * 4-weekly free quantity for each of them from the report lines. The matching invoice line is
     * reduced by the same amount.
     */
    protected void removeQuantityPer4WeeklyAndCostCenter(ProxyCallbackProgressListener proxyPL,ScheduledProcessLogFile logProcessing, Hashtable costCenterReportLinesPerPrice,Hashtable costCenterInvoiceLinesPerPrice,StandardDeliveryLine sdl,int year,int week){
        ArrayList  yws = new ArrayList();
        YearWeek yw;
        CostCenterReport costReportInfo;
        Iterator itx;
        for (itx=costCenterReportLinesPerPrice.keySet().iterator(); itx.hasNext();)
        {
            KeyStructure key = (KeyStructure)itx.next();
            ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(key);
            ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerPrice.get(key);

            // The given week is always the first entry. The contains check keeps it from being
            // added again for later keys.
            yw = new YearWeek(year,week);
            if (!yws.contains(yw))
                yws.add(yw);
            for (Iterator it = costCenterReportLines.iterator(); it.hasNext();)
            {
                costReportInfo = (CostCenterReport)it.next();
                yw = new YearWeek(costReportInfo.getYear(),costReportInfo.getWeek());

                // keep only weeks lying a multiple of 4 weeks before the given week
                if  ( costReportInfo.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter()) && !yws.contains(yw)) {
                    // Same year: the distance must be divisible by 4. Example: week 20 against
                    // report week 12 gives 8, so it is kept.
                    if  ( (costReportInfo.getYear() ==  year) && (ABSUtil.calculateRest((week - costReportInfo.getWeek()),4) == 0) )
                    {
                        yws.add(yw);
                    }
                    else if  ( (costReportInfo.getYear() !=  year) &&  (ABSUtil.calculateRest((week + (ABSUtil.getWeeksInYear(costReportInfo.getYear()) - costReportInfo.getWeek())),4) == 0)  )
                    {
                        yws.add(yw);
                    }
                }
            }
        }
        int qtyToRemove = 0;
        Iterator it=null;
        for (it = yws.iterator(); it.hasNext();)
        {
            yw = (YearWeek)it.next();
            // The total accumulates across the collected weeks, so any remainder from one range is
            // added to the next.
            qtyToRemove += freeOfChargeInCplPerDate==true? sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerWeeks(yw.year,yw.week,4):sdl.getQtyFreeOfCharge();

            if (freeOfChargeInCplPerDate && qtyToRemove>=0)
            {
                showDebugMessage(proxyPL,logProcessing, 4,"For week : " +yw.week + " , year : " + yw.year + " ,quantity free of charge = " + qtyToRemove);
            }
            for (itx=costCenterReportLinesPerPrice.keySet().iterator(); itx.hasNext();)
            {
                KeyStructure key = (KeyStructure)itx.next();
                ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(key);
                ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerPrice.get(key);

                if (qtyToRemove >0)
                {
                    // Reordering happens only when a positive amount remains, because the order
                    // decides which report lines are reduced first.
                    reorder(costCenterReportLines);
                }

                for (Iterator itLines = costCenterReportLines.iterator(); itLines.hasNext() && qtyToRemove>0; )
                {
                    costReportInfo = (CostCenterReport)itLines.next();

                    boolean sdlOK =false;
                    sdlOK =  costReportInfo.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());

                    if (sdlOK) {
                        // Report quantities are rounded to whole units before they are compared
                        // with the integer amount.
                        costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(),0));
                        CostCenterInvoiceLine ccil = null;
                        CostCenterInvoiceLine ccil1 = null;
                        // Stops at the first invoice line whose cost center ID equals the report
                        // line's. That invoice line is then reduced by exactly what the report
                        // line loses.
                        for (Iterator it1=costCenterInvoiceLines.iterator(); it1.hasNext() && (ccil==null); )
                        {
                            ccil1 = (CostCenterInvoiceLine)it1.next();
                            if (ccil1.getCostCenter().getID() == costReportInfo.getCostCenter().getID())
                            {
                                ccil=ccil1;
                            }
                        }
                        // The cutoff here is the collected week being processed, compared on year
                        // first and then on week.
                        if ((costReportInfo.getYear()<yw.year) || ((costReportInfo.getYear()==yw.year) && (costReportInfo.getWeek()<=yw.week)))
                        {
                            if (costReportInfo.getQuantity() >=qtyToRemove)
                            {
                                costReportInfo.setQuantity(costReportInfo.getQuantity()-qtyToRemove);
                                // Report line and invoice line are reduced by the same amount so
                                // their totals stay consistent.
                                ccil.setQuantity(ccil.getQuantity()-qtyToRemove);
                                qtyToRemove=0;
                            }
                            else
                            {
                                qtyToRemove -= (costReportInfo.getQuantity());
                                // The invoice line is reduced by the report quantity before that
                                // quantity is zeroed. Swapping these two lines would subtract 0.
                                ccil.setQuantity(ccil.getQuantity()-costReportInfo.getQuantity());

                                costReportInfo.setQuantity(0);
                            }
                        }
                    }
                }
            }
            // Checked once per collected week, after all price keys have been tried.
            if (qtyToRemove > 0)
            {
                showDebugMessage(proxyPL,logProcessing, 4,"Quantity : " + qtyToRemove + " is not substarcted from quantities delivered this range, will be reported to next range inside this invoice period.");
            }
        }

    }

    /**
     * Same as the 4-weekly variant, but on invoice line activities. A null cost center counts as a
     * match.
     */
    protected void removeQuantityPer4WeeklyAndCostCenter_fromILA(ProxyCallbackProgressListener proxyPL,ScheduledProcessLogFile logProcessing, Hashtable invoicelineActivitiesPerProcBU_PerPrice,StandardDeliveryLine sdl,int year,int week){
        ArrayList  yws = new ArrayList();
        YearWeek yw;
        Iterator itx;

        for (itx=invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator(); itx.hasNext();)
        {
            KeyStructure key = (KeyStructure)itx.next();
            ArrayList invoicelineActivitiesPerProcBU = (ArrayList)invoicelineActivitiesPerProcBU_PerPrice.get(key);

            yw = new YearWeek(year,week);
            if (!yws.contains(yw))
                yws.add(yw);
            for (Iterator it = invoicelineActivitiesPerProcBU.iterator(); it.hasNext();)
            {
                InvoiceLineActivity ilA = (InvoiceLineActivity)it.next();

                yw = new YearWeek(ilA.getYear(),ilA.getWeek());

                // keep only weeks lying a multiple of 4 weeks before the given week
                if  ( ((ilA.getCostCenter()==null) || (ilA.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter()))) && !yws.contains(yw)) {
                    if  ( (ilA.getYear() ==  year) && (ABSUtil.calculateRest((week - ilA.getWeek()),4) == 0) )
                    {
                        yws.add(yw);
                    }
                    else if  ( (ilA.getYear() !=  year) && (ABSUtil.calculateRest((week + (ABSUtil.getWeeksInYear(ilA.getYear()) - ilA.getWeek())),4) == 0) )
                    {
                        yws.add(yw);
                    }
                }
            }

        }
        int qtyToRemove = 0;
        Iterator it=null;

        for (it = yws.iterator(); it.hasNext();)
        {
            yw = (YearWeek)it.next();
            // The amount accumulates across collected weeks, as in the report-line variant.
            qtyToRemove += freeOfChargeInCplPerDate==true? sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerWeeks(yw.year,yw.week,4):sdl.getQtyFreeOfCharge();

            if (freeOfChargeInCplPerDate && qtyToRemove>=0)
            {
                showDebugMessage(proxyPL,logProcessing, 4,"For InvoiceLineActivities: " + "For week : " +yw.week + " , year : " + yw.year + " ,quantity free of charge = " + qtyToRemove);
            }
            for (itx=invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator(); itx.hasNext();)
            {
                KeyStructure key = (KeyStructure)itx.next();
                ArrayList invoicelineActivitiesPerProcBU = (ArrayList)invoicelineActivitiesPerProcBU_PerPrice.get(key);
                if (qtyToRemove >0)
                {
                    reorderILA(invoicelineActivitiesPerProcBU);
                }
                for (Iterator itLines = invoicelineActivitiesPerProcBU.iterator();itLines.hasNext() && qtyToRemove>0; )
                {
                    InvoiceLineActivity iLA = (InvoiceLineActivity)itLines.next();
                    boolean sdlOK =false;
                    // A null cost center is treated as a match, which is consistent with how the
                    // weeks were collected.
                    sdlOK = (iLA.getCostCenter()!=null)?iLA.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter()):true;
                    if  ( sdlOK)
                    {
                        iLA.setBilledQty(ABSUtil.round(iLA.getBilledQty(),0));
                        // A line qualifies only when its year and its week are each no later than
                        // the collected week's year and week.
                        if ((iLA.getYear()<=yw.year) && (iLA.getWeek()<=yw.week))
                        {
                            if (iLA.getBilledQty() >=qtyToRemove)
                            {
                                iLA.setBilledQty(iLA.getBilledQty()-qtyToRemove);
                                qtyToRemove=0;
                            }
                            else
                            {
                                qtyToRemove -= (iLA.getBilledQty());
                                iLA.setBilledQty(0);

                            }
                        }
                    }
                }
            }
            if (qtyToRemove > 0)
            {
                showDebugMessage(proxyPL,logProcessing, 4,"For InvoiceLineActivities :" + "Quantity : " + qtyToRemove + " is not substarcted from quantities delivered this range, will be reported to next range inside this invoice period.");
            }
        }
    }

    /**
     * Removes the weekly free quantity for every week found among the report lines of this
     * delivery line's cost center. Nothing carries from one week to the next.
     */
    protected void removeQuantityPerWeekAndCostCenter(ProxyCallbackProgressListener proxyPL,ScheduledProcessLogFile logProcessing, Hashtable costCenterReportLinesPerPrice,Hashtable costCenterInvoiceLinesPerPrice,StandardDeliveryLine sdl){
        ArrayList  yws = new ArrayList();
        YearWeek yw;
        CostCenterReport costReportInfo;
        Iterator itx;
        for (itx=costCenterReportLinesPerPrice.keySet().iterator(); itx.hasNext();)
        {
            KeyStructure key = (KeyStructure)itx.next();
            ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(key);
            ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerPrice.get(key);

            // Keys without report lines are skipped while the weeks are collected.
            if (costCenterReportLines==null)
            {
                continue;
            }
            for (Iterator it = costCenterReportLines.iterator(); it.hasNext();)
            {
                costReportInfo = (CostCenterReport)it.next();
                yw = new YearWeek(costReportInfo.getYear(),costReportInfo.getWeek());

                if  ( costReportInfo.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter()) && !yws.contains(yw)) {
                    yws.add(yw);
                }
            }
        }

        int qtyToRemove = 0;
        Iterator it=null;
        for (it = yws.iterator(); it.hasNext();)
        {
            yw = (YearWeek)it.next();
            // Plain assignment: each week starts from its own free amount, and any unabsorbed rest
            // is dropped.
            qtyToRemove = freeOfChargeInCplPerDate==true? sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerWeeks(yw.year,yw.week,1):sdl.getQtyFreeOfCharge();
            if (freeOfChargeInCplPerDate)
            {
                showDebugMessage(proxyPL,logProcessing, 4,"For week : " + yw.week + " , year : " + yw.year + " , quantity free of charge = " + qtyToRemove);
            }
            // A single remainder is shared across all price keys of this week. What one key
            // absorbs is no longer available to the next.
            int qtyToRemove_forCC = qtyToRemove;
            for (itx=costCenterReportLinesPerPrice.keySet().iterator(); itx.hasNext();)
            {
                KeyStructure key = (KeyStructure)itx.next();
                ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(key);
                ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerPrice.get(key);

                if (qtyToRemove_forCC >0)
                {
                    reorder(costCenterReportLines);
                }

                for (Iterator itLines = costCenterReportLines.iterator(); itLines.hasNext() && qtyToRemove_forCC >0; )
                {
                    costReportInfo = (CostCenterReport)itLines.next();
                    boolean sdlOK =false;
                    sdlOK =  costReportInfo.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());

                    if (sdlOK) {
                        costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(),0));
                        CostCenterInvoiceLine ccil = null;
                        CostCenterInvoiceLine ccil1 = null;
                        for (Iterator it1=costCenterInvoiceLines.iterator(); it1.hasNext() && (ccil==null); )
                        {
                            ccil1 = (CostCenterInvoiceLine)it1.next();
                            if (ccil1.getCostCenter().getID() == costReportInfo.getCostCenter().getID())
                            {
                                ccil=ccil1;
                            }
                        }
                        // A line qualifies only when its year and its week are each no later than
                        // the processed week's.
                        if ((costReportInfo.getYear()<=yw.year) && (costReportInfo.getWeek()<=yw.week))
                        {
                            if (costReportInfo.getQuantity()>=qtyToRemove_forCC)
                            {
                                costReportInfo.setQuantity(costReportInfo.getQuantity()-qtyToRemove_forCC);
                                ccil.setQuantity(ccil.getQuantity()-qtyToRemove_forCC);
                                qtyToRemove_forCC=0;

                            }
                            else
                            {
                                qtyToRemove_forCC -= (costReportInfo.getQuantity());
                                // The invoice line is reduced before the report quantity is
                                // zeroed, so it loses the report line's full quantity.
                                ccil.setQuantity(ccil.getQuantity()-costReportInfo.getQuantity());
                                costReportInfo.setQuantity(0);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Weekly removal on invoice line activities. Only activities whose cost center equals the
     * delivery line's are counted, and the amount resets for each week.
     */
    protected void removeQuantityPerWeekAndCostCenter_fromILA(ProxyCallbackProgressListener proxyPL,ScheduledProcessLogFile logProcessing, Hashtable invoicelineActivitiesPerProcBU_PerPrice,StandardDeliveryLine sdl){
        ArrayList  yws = new ArrayList();
        YearWeek yw;
        Iterator itx;

        for (itx=invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator(); itx.hasNext();)
        {
            KeyStructure key = (KeyStructure)itx.next();
            ArrayList invoicelineActivitiesPerProcBU = (ArrayList)invoicelineActivitiesPerProcBU_PerPrice.get(key);


            for (Iterator it = invoicelineActivitiesPerProcBU.iterator(); it.hasNext();)
            {
                InvoiceLineActivity ilA = (InvoiceLineActivity)it.next();
                yw = new YearWeek(ilA.getYear(),ilA.getWeek());

                // The comparison is called on the delivery line's cost center, so an activity with
                // a null cost center simply does not match here.
                if  ( sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter().equals(ilA.getCostCenter())
                        && !yws.contains(yw)) {
                    yws.add(yw);
                }
            }
        }

        int qtyToRemove = 0;
        Iterator it=null;
        for (it = yws.iterator(); it.hasNext();)
        {
            yw = (YearWeek)it.next();
            // Reset for each week, so unabsorbed quantity does not carry forward.
            qtyToRemove = freeOfChargeInCplPerDate==true? sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerWeeks(yw.year,yw.week,1):sdl.getQtyFreeOfCharge();

            if (freeOfChargeInCplPerDate)
            {
                showDebugMessage(proxyPL,logProcessing, 4,"For InvoiceLineActivities: " + "For week : " + yw.week + " , year : " + yw.year + " , quantity free of charge = " + qtyToRemove);
            }
            if (invoicelineActivitiesPerProcBU_PerPrice!=null)
            {
                for (itx=invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator(); itx.hasNext();)
                {
                    KeyStructure key = (KeyStructure)itx.next();
                    ArrayList invoicelineActivitiesPerProcBU = (ArrayList)invoicelineActivitiesPerProcBU_PerPrice.get(key);
                    if (qtyToRemove >0)
                    {
                        // Reordering happens only when something is left to remove, since the
                        // order decides which activities are reduced first.
                        reorderILA(invoicelineActivitiesPerProcBU);
                    }
                    for (Iterator itLines = invoicelineActivitiesPerProcBU.iterator(); itLines.hasNext() && qtyToRemove>0; )
                    {
                        InvoiceLineActivity ilA = (InvoiceLineActivity)itLines.next();
                        boolean sdlOK =false;
                        sdlOK = ilA.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());
                        if (sdlOK)
                        {
                            ilA.setBilledQty(ABSUtil.round(ilA.getBilledQty(),0));
                            // Year and week are each compared with the processed week's values.
                            if ((ilA.getYear()<=yw.year) && (ilA.getWeek()<=yw.week))
                            {
                                if (ilA.getBilledQty() >=qtyToRemove)
                                {
                                    ilA.setBilledQty(ilA.getBilledQty()-qtyToRemove);
                                    qtyToRemove=0;
                                }
                                else
                                {
                                    qtyToRemove -= (ilA.getBilledQty());
                                    ilA.setBilledQty(0);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
