package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.WearerEmployment;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

@Deprecated
public class InvoiceGeneratorBasic extends AbstractInvoiceGenerator_OldMechanism {

    /*
     * Utility methods for adding quantities and amounts to the invoice line of a
     * Cost center.
     */

    protected void insertOrUpdateCostCenterInvoice(ArrayList costCenterInvoiceLines, CostCenter costCenter,
                                                   double quantity, double amount, double deliveredQty, boolean updateDelQty) {
        Iterator it = costCenterInvoiceLines.iterator();
        while (it.hasNext()) {
            CostCenterInvoiceLine costReportInfo = (CostCenterInvoiceLine) it.next();
            // Cost centers are matched by ID, not by identity, so a different CostCenter instance
            // with the same ID updates the existing line.
            if (costReportInfo.getCostCenter().getID() == costCenter.getID()) {
                costReportInfo.setQuantity(costReportInfo.getQuantity() + quantity);
                costReportInfo.setAmount(costReportInfo.getAmount() + amount);
                if (updateDelQty)
                    costReportInfo.setDeliveredQuantity(costReportInfo.getDeliveredQuantity() + (int) deliveredQty);
                return;
            }
        }
        CostCenterInvoiceLine costReportInfo = new CostCenterInvoiceLine();
        costReportInfo.setCostCenter(costCenter);
        costReportInfo.setQuantity(quantity);
        costReportInfo.setAmount(amount);
        if (updateDelQty)
            costReportInfo.setDeliveredQuantity((int) deliveredQty);
        costCenterInvoiceLines.add(costReportInfo);
    }
    protected void insertOrUpdateInvoiceLineAddition(ArrayList invoiceLineAdditions,
            WearerEmployment wEmp, int year, int week, HashMap qtysPerSEQ) {
        Iterator it=  qtysPerSEQ.keySet().iterator();
        while (it.hasNext()) {
            Integer sequence = (Integer)it.next();
            // Values of the map must be Long and keys Integer, or the casts fail.
            Long quantity = (Long)qtysPerSEQ.get(sequence);
            insertOrUpdateInvoiceLineAddition(invoiceLineAdditions, wEmp, year, week, quantity.doubleValue(), sequence.intValue());
        }
    }

    protected void insertOrUpdateInvoiceLineAddition(ArrayList invoiceLineAdditions,
            WearerEmployment wEmp, int year, int week, double quantity, int sequence) {
        insertOrUpdateInvoiceLineAddition(invoiceLineAdditions, wEmp, year, week, quantity, sequence, false);
    }

    protected void insertOrUpdateInvoiceLineAddition(ArrayList invoiceLineAdditions,
            WearerEmployment wEmp, int year, int week, double quantity, int sequence, boolean removeZeroQtyLine) {
        Iterator it = invoiceLineAdditions.iterator();
        while (it.hasNext()) {
            InvoiceLineAddition ila = (InvoiceLineAddition) it.next();
            // Two lines match when both have no wearer employment or both have one with the same
            // ID, and year, week and sequence are equal.
            if ((ila.getWearerEmployment() == null && wEmp == null || (ila
                    .getWearerEmployment() != null && wEmp != null && ila
                    .getWearerEmployment().getID() == wEmp.getID()))
                    && ila.getYear() == year
                    && ila.getWeek() == week
                    && ila.getSequenceNumber() == sequence) {
                ila.setQuantity(ila.getQuantity() + quantity);
                // Removal happens only when an existing line is updated to exactly 0; a new line
                // created with quantity 0 is still added.
                if (removeZeroQtyLine && ila.getQuantity() == 0)
                    it.remove();
                return;
            }
        }
        InvoiceLineAddition ila = new InvoiceLineAddition();
        ila.setYear(year);
        ila.setWeek(week);
        ila.setWearerEmployment(wEmp);
        ila.setQuantity(quantity);
        ila.setSequenceNumber(sequence);
        invoiceLineAdditions.add(ila);
    }

    /*
     * Utility methods for removing a quantity from the cost center report lines
     * and from the invoice lines.
     */

    protected void removeQuantityPerWeek(Hashtable costCenterReportLinesPerPrice,
            Hashtable costCenterInvoiceLinesPerPrice,
            Hashtable invoicelineActivitiesPerProcBU_PerPrice, int quantity) {
        ArrayList yws = new ArrayList();
        Iterator itx = costCenterReportLinesPerPrice.keySet().iterator();
        while (itx.hasNext()) {
            KeyStructure key = (KeyStructure) itx.next();
            ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice
                    .get(key);
            Iterator it = costCenterReportLines.iterator();
            while (it.hasNext()) {
                CostCenterReport costReportInfo = (CostCenterReport) it.next();
                YearWeek yw = new YearWeek (costReportInfo.getYear(), costReportInfo.getWeek());
                // Each year-week is kept once, so the quantity is subtracted once per distinct
                // week, not once per report line. This relies on YearWeek comparing by value.
                if (!yws.contains(yw)) {
                    yws.add(yw);
                }
            }
        }
		/*
		 * Once we know for which Year-Weeks we are going to substract the
		 * quantities, we call extractQuantities() with the iterator over those
		 * Year-Weeks
		 */
        Iterator itYWs = yws.iterator();
        extractQuantities(costCenterReportLinesPerPrice,
                costCenterInvoiceLinesPerPrice,
                invoicelineActivitiesPerProcBU_PerPrice, quantity, itYWs);
    }

    protected void removeQuantityPer4Weekly(Hashtable costCenterReportLinesPerPrice,
            Hashtable costCenterInvoiceLinesPerPrice,
				int quantity, int year, int week) {
        ArrayList yws = new ArrayList();
        Iterator itx = costCenterReportLinesPerPrice.keySet().iterator();
        while (itx.hasNext()) {
            // Keys of this table are cast to Double here, while every other method casts them to
            // KeyStructure; the caller must pass a table keyed by Double.
            Double dPrice = (Double) itx.next();
            ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice
                    .get(dPrice);
            Iterator it = costCenterReportLines.iterator();
            // The given year-week is always included, even when no report line falls in it.
            YearWeek yw = new YearWeek (year, week);
            if (!yws.contains(yw)) {
                yws.add(yw);
            }
            while (it.hasNext()) {
                CostCenterReport costReportInfo = (CostCenterReport) it.next();
                yw = new YearWeek (costReportInfo.getYear(), costReportInfo.getWeek());
                if (!yws.contains(yw)) {
                    if (costReportInfo.getYear() == year) {
                        // A week is kept when it lies a multiple of 4 weeks before the given week
                        // in the same year. Example: week 14 keeps lines of weeks 10, 6 and 2.
                        if (ABSUtil.calculateRest(week-costReportInfo.getWeek(),4)==0) {
                            yws.add(yw);
                        }
                    }
                    else {
                        // For a line in another year the distance is counted as the weeks left in
                        // that line's year plus the given week. Example: a 52-week year, line week
                        // 50 and given week 2 give 4, so that week is kept.
                        if (ABSUtil.calculateRest(week+(ABSUtil.getWeeksInYear(costReportInfo.getYear())-costReportInfo.getWeek()),4)==0) {
                            yws.add(yw);
                        }
                    }
                }
            }
        }
		/*
		 * Once we know for what Year-Weeks we are going to substract the
		 * quantities, we call extractQuantities() with the iterator over those
		 * Year-Weeks
		 */

        Iterator itYWs = yws.iterator();
        extractQuantities(costCenterReportLinesPerPrice,
                costCenterInvoiceLinesPerPrice, null, quantity, itYWs);
    }

    protected void removeQuantityPerMonthly(Hashtable costCenterReportLinesPerPrice,
            Hashtable costCenterInvoiceLinesPerPrice,
            int quantity, Date startDate, Date endDate) {
        int monthStart;
        int monthEnd;
        int yearStart;
        int yearEnd;
        ArrayList yws = new ArrayList();
        Iterator itx=null;
        monthStart = ABSUtil.getMonthNumber(startDate);
        monthEnd = ABSUtil.getMonthNumber(endDate);
        yearStart = ABSUtil.getYearNumber(startDate);
        yearEnd = ABSUtil.getYearNumber(endDate);
        Date dateIterator = startDate; // Initialized
        if (yearStart == yearEnd) {
            // One entry per month: the week holding that month's last day. Example: start in March
            // and end in May of the same year gives three weeks, for the last days of March, April
            // and May.
            for (int i = 0; i <= monthEnd-monthStart; i++) {
                dateIterator = ABSUtil.getDateLastDayOfMonth(dateIterator);
                YearWeek yw = new YearWeek (ABSUtil.getYearWeekNumber(dateIterator)[0], ABSUtil.getYearWeekNumber(dateIterator)[1]);
                yws.add(yw);
                // Moving one day past the month's end puts the iterator on the first of the next
                // month, so the next call returns that month's last day.
                dateIterator  = ABSUtil.getDatePlusDays(dateIterator, 1);
            }
        }
        else {
            // Month count across years: months to the end of the start year, plus full years
            // between, plus months of the end year. Example: November to February of the next year
            // gives 2 + 0 + 2 = 4 iterations.
            for (int i = 0; i <= monthEnd + (12 - monthStart) + (12 * (yearEnd - yearStart - 1)); i++) {
                dateIterator = ABSUtil.getDateLastDayOfMonth(dateIterator);
                YearWeek yw = new YearWeek (ABSUtil.getYearWeekNumber(dateIterator)[0], ABSUtil.getYearWeekNumber(dateIterator)[1]);
                yws.add(yw);
                dateIterator  = ABSUtil.getDatePlusDays(dateIterator, 1);
            }
        }
        /*
         * Once we know for what Year-Weeks we are going to substract the quantities, we call
         * extractQuantities() with the iterator over those Year-Weeks
         */
        Iterator itYWs = yws.iterator();
        extractQuantities(costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice, null, quantity, itYWs);
    }

    private void extractQuantities(Hashtable costCenterReportLinesPerPrice,
            Hashtable costCenterInvoiceLinesPerPrice,
				Hashtable invoicelineActivitiesPerProcBU_PerPrice, int quantity, Iterator itYWs) {
        while (itYWs.hasNext()) {
            YearWeek yw = (YearWeek) itYWs.next();
			/*
			 * extractQuantities() is called by removeQuantityPerWeek(),
			 * removeQuantityPer4Weekly() and removeQuantityPerMonthly()
			 */
            int qtyToRemove = quantity;

			/*
			 * substract the quantity from every costCenterReportLine of
			 * every group
			 */

            Iterator itx = costCenterReportLinesPerPrice.keySet().iterator();
            while (itx.hasNext()) {
                KeyStructure key = (KeyStructure) itx.next();
                ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice
                        .get(key);
                ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice
                        .get(key);
                Iterator itLines = costCenterReportLines.iterator();
                // Within one year-week the remainder flows across all price groups in key order;
                // once it reaches 0 the remaining lines of that week are left unchanged.
                while (itLines.hasNext() && qtyToRemove > 0) {
                    CostCenterReport costReportInfo = (CostCenterReport) itLines
                            .next();
                    costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(),0));

                    CostCenterInvoiceLine ccil = null;
                    Iterator it1 = costCenterInvoiceLines.iterator();
                    while (it1.hasNext() && ccil == null) {
                        CostCenterInvoiceLine ccil1 = (CostCenterInvoiceLine) it1
                                .next();
                        if (ccil1.getCostCenter().getID() == costReportInfo
                                .getCostCenter().getID())
                            ccil = ccil1;
                    }
					/*
					 * we have the costCenterReportLine and its corresponding
					 * costCenterInvoiceLine, and the current year-week belongs to
					 * the costCenterReportLine
					 */
                    if (costReportInfo.getYear() == yw.year && costReportInfo.getWeek() == yw.week) {
                        // The report line and its matching invoice line are decreased by the same
                        // amount, keeping the invoice line equal to the sum of its report lines
                        // for this cost center. The invoice line must exist for every report
                        // line's cost center, or this dereference fails.
                        if (costReportInfo.getQuantity() >= qtyToRemove) {
                            costReportInfo.setQuantity(costReportInfo.getQuantity() - qtyToRemove);
                            ccil.setQuantity(ccil.getQuantity() - qtyToRemove);
                            qtyToRemove = 0;
						} else {
                            qtyToRemove -= (int) costReportInfo.getQuantity();
                            ccil.setQuantity(ccil.getQuantity() - costReportInfo.getQuantity());
                            costReportInfo.setQuantity(0);
                        }
                    }
                }
            }

			/*
			 * repeat the above code to substract the quantity from the activity invoice
			 * lines -one pass for each price group- as well
			 */

            if (invoicelineActivitiesPerProcBU_PerPrice!=null) {
                Iterator ity = invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator();
                // Activity lines are decreased independently of the cost center lines, starting
                // again from the full quantity for this year-week.
                qtyToRemove = quantity;
                while (ity.hasNext()) {
                    KeyStructure key = (KeyStructure) ity.next();
                    ArrayList invoicelineActivitiesPerProcBU = (ArrayList) invoicelineActivitiesPerProcBU_PerPrice.get(key);
                    Iterator itLines = invoicelineActivitiesPerProcBU.iterator();
                    while (itLines.hasNext() && qtyToRemove > 0) {
                        InvoiceLineActivity ilA = (InvoiceLineActivity)itLines.next();
                        ilA.setBilledQty(ABSUtil.round(ilA.getBilledQty(),0));
					/*
					 * the current year-week belongs to the invoice line activity
					 */
                        if (ilA.getYear() == yw.year && ilA.getWeek() == yw.week) {
                            if (ilA.getBilledQty() >= qtyToRemove) {
                                ilA.setBilledQty(ilA.getBilledQty() - qtyToRemove);
                                qtyToRemove = 0;
                            } else {
                                qtyToRemove -= (int) ilA.getBilledQty();
                                ilA.setBilledQty(0);
                            }
                        }
                    }
                }
            }
        }
    }

    protected void removeQuantityPerInvoice(Hashtable costCenterReportLinesPerPrice,
            Hashtable costCenterInvoiceLinesPerPrice,
				Hashtable invoicelineActivitiesPerProcBU_PerPrice, int quantity) {
		// substract the quantity from every costCenterReportLine of
		// every group

        int qtyToRemove = quantity;

        Iterator itx = costCenterReportLinesPerPrice.keySet().iterator();
        while (itx.hasNext()) {
            KeyStructure key = (KeyStructure) itx.next();
            ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice
                    .get(key);
            ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice
                    .get(key);
            Iterator itLines = costCenterReportLines.iterator();
            while (itLines.hasNext() && qtyToRemove > 0) {
                CostCenterReport costReportInfo = (CostCenterReport) itLines
                        .next();
                costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(),0));
                CostCenterInvoiceLine ccil = null;
                Iterator it1 = costCenterInvoiceLines.iterator();
                while (it1.hasNext() && ccil == null) {
                    CostCenterInvoiceLine ccil1 = (CostCenterInvoiceLine) it1
                            .next();
                    if (ccil1.getCostCenter().getID() == costReportInfo
                            .getCostCenter().getID())
                        ccil = ccil1;
                }
                // Unlike the per-week variant, every line qualifies regardless of its year-week,
                // so the quantity is taken once from the lines in list order across price groups.
                if (costReportInfo.getQuantity() >= qtyToRemove) {
                    costReportInfo.setQuantity(costReportInfo.getQuantity()
                            - qtyToRemove);
                    ccil.setQuantity(ccil.getQuantity() - qtyToRemove);
                    qtyToRemove = 0;
                } else {
                    qtyToRemove -= (int) costReportInfo.getQuantity();
                    ccil.setQuantity(ccil.getQuantity()
                            - costReportInfo.getQuantity());
                    costReportInfo.setQuantity(0);
                }
            }
        }

		/*
		 * repeat the above code to substract the quantity from the activity invoice
		 * lines -one pass for each price group- as well
		 */

        qtyToRemove = quantity;
        if (invoicelineActivitiesPerProcBU_PerPrice==null) {
            return;
        }
        itx = invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator();
        while (itx.hasNext()) {
            KeyStructure key = (KeyStructure) itx.next();
            ArrayList invoicelineActivitiesPerProcBU = (ArrayList) invoicelineActivitiesPerProcBU_PerPrice
                    .get(key);
            Iterator itLines = invoicelineActivitiesPerProcBU.iterator();
            while (itLines.hasNext() && qtyToRemove > 0) {
                InvoiceLineActivity ilA = (InvoiceLineActivity) itLines.next();
                ilA.setBilledQty(ABSUtil.round(ilA.getBilledQty(),0));
                if (ilA.getBilledQty() >= qtyToRemove) {
                    ilA.setBilledQty(ilA.getBilledQty()-qtyToRemove);
                    qtyToRemove = 0;
                }
                else {
                    qtyToRemove -= (int) ilA.getBilledQty();
                    ilA.setBilledQty(0);
                }
            }
        }
    }

	/*
	 * Builds a list with the last day of each month between the given startDate and
	 * endDate. This list is used by removeQuantityPerMonthlyAndCostCenter()
	 */

        private ArrayList getYWS(Date startDate, Date endDate) {
        ArrayList yws = new ArrayList();
        int monthStart = ABSUtil.getMonthNumber(startDate);
        int monthEnd = ABSUtil.getMonthNumber(endDate);
        int yearStart = ABSUtil.getYearNumber(startDate);
        int yearEnd = ABSUtil.getYearNumber(endDate);
        Date dateIterator = startDate; // Initialized
        if (yearStart == yearEnd) {
            for (int i = 0; i <= monthEnd-monthStart; i++) {
                dateIterator = ABSUtil.getDateLastDayOfMonth(dateIterator);
                yws.add(dateIterator);
                dateIterator  = ABSUtil.getDatePlusDays(dateIterator, 1);
            }
            return yws;
        }
        else {
            for (int i = 0; i <= monthEnd + (12 - monthStart) + (12 * (yearEnd - yearStart - 1)); i++) {
                dateIterator = ABSUtil.getDateLastDayOfMonth(dateIterator);
                yws.add(dateIterator);
                dateIterator  = ABSUtil.getDatePlusDays(dateIterator, 1);
            }
            return yws;
        }
    }

    /**
	 * Utility method for removing the free of charge quantity over each month.
	 * This version of removeQuantityPerMonthly() only takes into account
	 * the cost center report lines of the cost center of the standard delivery line.
     */
    protected void removeQuantityPerMonthlyAndCostCenter(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            Hashtable costCenterReportLinesPerPrice,
            Hashtable costCenterInvoiceLinesPerPrice,
            StandardDeliveryLine sdl,
            Date startDate, // of the period involved..
            Date endDate)
    {
        ArrayList yws = getYWS(startDate, endDate);
        int qtyToRemove = 0;
        int qtyToRemoveCalculated=0;

        Iterator itx=null;
        int year, week;
        Iterator it = yws.iterator();
        while (it.hasNext()) { // for each month ..

            Date date = (Date) it.next(); // date = the last day of each month within the date range
            year = ABSUtil.getYearNumber(date);
            week = ABSUtil.getWeekNumber(date);
            // A December date can fall in week 1 of the following year; bumping the year keeps the
            // year/week pair comparable with report lines stored under that next year. Without it,
            // week 1 of the current year would be compared and late-December lines would be
            // skipped.
            if (week==1 && ABSUtil.getMonthNumber(date)==12) { // last days of december belonging to week 1 of the next year
                year++;
            }

            // if free of charge adjustments are recorded in the product list, take the free quantity per month..
            // otherwise take the qtyFreeOfCharge (in sdl)..
            qtyToRemoveCalculated = (freeOfChargeInCplPerDate ?
                    sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerMonth(date) : sdl.getQtyFreeOfCharge());
            // The running total is not reset per month, so any quantity that could not be
            // subtracted in one month is added to the next month's free quantity within this same
            // call.
            qtyToRemove += qtyToRemoveCalculated; // a remainder of the previous month is carried over

            // log..
            if (freeOfChargeInCplPerDate && qtyToRemove >= 0) {
                showDebugMessage(proxyPL, logProcessing, 4, "For month : " + ABSUtil.getMonthNumber(date) + " , year : " + year + " , date : " + date
                        + " ,quantity free of charge = " + qtyToRemoveCalculated);
            }

            itx = costCenterReportLinesPerPrice.keySet().iterator();
            while (itx.hasNext()) {
                KeyStructure key = (KeyStructure) itx.next();
                ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
                ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key);
                // Sorting happens only when there is something left to subtract, so the order of
                // the lines decides which lines lose quantity first.
                if (qtyToRemove > 0) reorder(costCenterReportLines); // sort the lines before iterating
                Iterator itLines = costCenterReportLines.iterator();
                while (itLines.hasNext() && qtyToRemove > 0) {
                    CostCenterReport costReportInfo = (CostCenterReport) itLines.next();
                    // only the lines of the cost center of the standard delivery line's distribution point
                    boolean sdlOK = costReportInfo.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());
                    // Lines of other cost centers are skipped without touching qtyToRemove, so the
                    // whole free quantity is taken only from the distribution point's cost center.
                    if (!sdlOK) continue;
                    // Rounding to whole units before comparing keeps the integer qtyToRemove and
                    // the double line quantity in step; the cast in the else branch relies on this
                    // having no fraction.
                    costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(),0));
                    CostCenterInvoiceLine ccil = null;
                    Iterator it1 = costCenterInvoiceLines.iterator();
                    while (it1.hasNext() && ccil == null) {
                        CostCenterInvoiceLine ccil1 = (CostCenterInvoiceLine) it1.next();
                        if (ccil1.getCostCenter().getID() == costReportInfo.getCostCenter().getID()) ccil = ccil1;
                    }
                    // A line counts when it lies in any week up to and including the last week of
                    // this month, so unsubtracted quantity from earlier months can still be taken
                    // from earlier weeks' lines. Example: month ending in week 13 of a year
                    // matches lines of week 13, week 5, and any line of a prior year.
                    if (costReportInfo.getYear() < year || (costReportInfo.getYear() == year && costReportInfo.getWeek() <= week)) { // the costCenterReportLine lies on or before the last week of the current month
                        if (costReportInfo.getQuantity() >= qtyToRemove) {
                            costReportInfo.setQuantity(costReportInfo.getQuantity()-qtyToRemove); // no negative values are possible
                            ccil.setQuantity(ccil.getQuantity()-qtyToRemove);
                            qtyToRemove = 0;
                        }
                        else {
                            qtyToRemove -= (int) costReportInfo.getQuantity();
                            ccil.setQuantity(ccil.getQuantity()-costReportInfo.getQuantity());
                            costReportInfo.setQuantity(0);
                        }
                    }
                }
                // This check runs once per price group, so the same carried-over remainder may be
                // logged several times for one month.
                if (qtyToRemove > 0) {
                    showDebugMessage(proxyPL, logProcessing, 4, "Quantity : " + qtyToRemove
                            + " is not substracted from quantities delivered this month, will be reported to next month inside this invoice period.");
                }
            }
        }
    }
}
