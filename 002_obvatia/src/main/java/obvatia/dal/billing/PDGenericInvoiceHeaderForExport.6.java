package obvatia.dal.billing;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Department;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Division;
import obvatia.bl.plant.Region;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Builds the invoice export for Proteus: invoice headers with their product lines,
 * out-of-circulation lines and delivery dockets, read through the connection of the current
 * transaction.
 */
@Repository
public class PDGenericInvoiceHeaderForExport extends PersistenceDelegate implements IPDGenericInvoiceHeaderForExport {

    /**
     * Loads the invoices to export to Proteus together with their lines and dockets.
     */
    @Override
    public ArrayList getInvoicesForProteus(long clusterID, long minCustomerNr, long maxCustomerNr, int year, int period, Date invoiceDate, boolean onlyNotExported) throws ServerArchipelException {

        // The connection belongs to the surrounding Transaction and is not closed here; only the
        // statements and result sets opened below are.
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null, stmtMinMaxInvoiceDates = null, stmtA = null, stmtResValue = null,
                stmtB1 = null, stmtB2 = null, stmtDocketSALES = null, stmtD = null;
        ResultSet rs = null, resMinMaxInvoiceDates = null, rsA = null, rsResValue = null, rsB1 = null, rsB2 = null, rsDocketSALES = null, rsD = null, rsAPrevRent = null;
        // Both dates start as the current time, so they keep that value when the min/max query
        // returns no row or NULL columns.
        Date minStartInvoiceDate = new java.sql.Date(System.currentTimeMillis()), maxEndInvoiceDate = new java.sql.Date(System.currentTimeMillis());
        ArrayList invoiceHeadersForUpdate = null;
        boolean updateInvoice = false;
        ArrayList data = null;

        try {
            // Only headers in this status are read; the same id is bound into both header queries
            // below.
            long statusID = AppServer.getInstance().getStatusID("IN", "2", getSession().getLocale());
            // Every grouping loop over rsA only works because rows come ordered by invoice line
            // id, then cost center (columns 1 and 2). Rows of one line must be adjacent, or one
            // line would be split into several.
            String sqlA = prepareSelectForProteus_A(true) + " UNION ALL " +  prepareSelectForProteus_A(false) + " ORDER BY 1, 2, 17, 18 ";
            stmtA = con.prepareStatement(sqlA);
            // This query is grouped per line, cost center, product, unit price and
            // out-of-circulation week. The loops below read column 9 as year, 10 as week, 11 as
            // quantity, 13 as product link and 15 as billed quantity.
            String sqlResValue = " select il.invoiceline_id, dep.costcenter_id,'0', \n" +
                    "                 p.code, oh.amount/oh.quantity price, 0, il.amount, \n" +
                    "                 dep.departmentnumber, oh.outofcircyear, oh.outofcircweek, sum(oh.quantity), \n" +
                    "                 il.invoicelinesubtype, oh.product_link_id, 0, il.billedqty \n" +
                    "  from invoiceline il, \n" +
                    "       distributionpoint dip, department dep, \n" +
                    "       outofcirculationhistory oh, product_link p \n" +
                    "   where oh.invoiceheader_id = il.invoiceheader_id and \n" +
                    "         oh.distributionpoint_link_id = dip.distributionpoint_id and\n" +
                    "         dip.department_id = dep.department_id and\n" +
                    "         oh.product_link_id = p.product_id and\n" +
                    "         oh.chargetype in (1, 3, 4) and oh.status = 0 and\n" +
                    "         il.invoiceheader_id = ?  and\n" +
                    "         il.invoicelinetype_id = ? and il.extend = 'Y'  \n" +
                    "   group by il.invoiceline_id, dep.costcenter_id, '0', \n" +
                    "            p.code, oh.amount/oh.quantity, il.amount, \n" +
                    "            dep.departmentnumber, oh.outofcircyear, oh.outofcircweek, \n" +
                    "            il.invoicelinesubtype, oh.product_link_id, il.billedqty \n" +
                    "   order by il.invoiceline_id, p.code, dep.costcenter_id, price, oh.outofcircyear * 100 + oh.outofcircweek ";
            stmtResValue = con.prepareStatement(sqlResValue);
            // B1 and B2 use the same ORDER BY as A, so their loops can also group adjacent rows by
            // line id and cost center.
            String sqlB1 = prepareSelectForProteus_B1(true) + " UNION ALL " +  prepareSelectForProteus_B1(false) + " ORDER BY 1, 2, 17, 18 ";
            stmtB1 = con.prepareStatement(sqlB1);
            String sqlB2 = prepareSelectForProteus_B2(true) + " UNION ALL " +  prepareSelectForProteus_B2(false) + " ORDER BY 1, 2, 17, 18 ";
            stmtB2 = con.prepareStatement(sqlB2);
            // Both halves of the UNION take the line type and then the header id, so four
            // parameters are bound per run.
            String  sqlDocketSALES = "select pn.notenumber, pn.deliverydate\n" +
                    "from invoiceline il, invoicelineproduct ilp, packingnote pn, packingnoteline pnl\n" +
                    "where il.invoiceline_id = ilp.invoiceline_id and\n" +
                    "      pn.packingnote_id = pnl.packingnote_id and\n" +
                    "      il.invoiceheader_id = pnl.invoiceheader_id and\n" +
                    "      ilp.product_link_id = pnl.product_id and\n" +
                    "      ilp.sizedefinition_link_id = pnl.sizedefinition_id and\n" +
                    "      ilp.finishingmethod_id = pnl.finishingmethod_id and\n" +
                    "      il.invoicelinetype_id = ? and --il.invoicelinesubtype = 0 and\n" +
                    "      il.invoiceheader_id = ?\n" +
                    "union all\n" +
                    "select wo.workordernumber, wo.completiondate\n" +
                    "from invoiceline il, invoicelineproduct ilp, workorder wo, workorderline wol\n" +
                    "where il.invoiceline_id = ilp.invoiceline_id and\n" +
                    "      wo.workorder_id = wol.workorder_id and\n" +
                    "      il.invoiceheader_id = wo.invoiceheader_id and\n" +
                    "      ilp.product_link_id = wol.product_link_id and\n" +
                    "      ilp.sizedefinition_link_id = wol.sizedefinition_link_id and\n" +
                    "      ilp.finishingmethod_id = wol.finishingmethod_id and\n" +
                    "      il.invoicelinetype_id = ? and --il.invoicelinesubtype = 0 and\n" +
                    "      il.invoiceheader_id = ?" ;
            stmtDocketSALES = con.prepareStatement(sqlDocketSALES);
            // The ordering by department number, cost center code and ticket is what lets the
            // docket loop collapse repeated tickets and start a new department only when these
            // values change.
            String sqlD = "select (case when pn.origin = 9 then pn.referencenumber else to_char(pn.notenumber) end), pn.deliverydate, dep.departmentnumber, cc.code\n" +
                    "from packingnote pn, distributionpoint dip, department dep, costcenter cc, packingnoteline pnl\n" +
                    "where pn.distributionpoint_id = dip.distributionpoint_id and\n" +
                    "      dip.department_id = dep.department_id and\n" +
                    "      dip.costcenter_id = cc.costcenter_id and\n" +
                    "\t\t\t\tpnl.packingnote_id = pn.packingnote_id and \n" +
                    "\t\t\t\tpnl.invoiceheader_id = ? \n" +
                    "order by 3, 4, 1";
            stmtD = con.prepareStatement(sqlD);
            // Gives the earliest start date and the latest end date over all headers the export
            // selects. coalesce falls back to enddate when no header has a next period end date.
            // The WHERE clauses must match the main header query so the range covers the same
            // invoices.
            String sqlForMinMaxInvoiceDates = "select min(ih.startdate) minstartdate, \n" +
                    "       coalesce(max(ih.nextperiodenddate), max(ih.enddate)) maxEndDate \n" +
                    "  from invoiceheader ih , customer delto, businessunit buDelToCust \n" +
                    " where ih.documenttype = ? \n" +
                    "   and delto.defaultbusinessunit_id = ? \n" +
                    "   and nvl(ih.parentinvoiceheader_id, 0) = 0\n" +
                    "   and ih.status_id = ? \n" +
                    "   and ih.totalamountexclvat <> 0    and ih.deltocustomer_link_id = delto.customer_id \n" +
                    "   and delto.defaultbusinessunit_id = buDelToCust.businessunit_id \n" +
                    (clusterID > -1 ? "     and ih.cluster_id = ? \n" : "") +
                    (clusterID < 0  && minCustomerNr != 0 && maxCustomerNr != 999999999? " and ih.billtocustomernumber between ? and ? \n": "") +
                    (onlyNotExported ? " and ( nvl(ih.externalprintdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')  \n" +
                            "          and ( buDelToCust.code  in (2430, 2440,  3210,  3610,  3910,  8600,  8700,  8900, 8400) \n" +
                            "                or ih.invoicedate = ? ))  \n"  : " and ih.invoicedate = ? \n" );

            // Placeholders are numbered in the order the optional clauses are appended, so the
            // binds below must follow exactly the same conditions as the string building above.
            int i =1;
            stmtMinMaxInvoiceDates = con.prepareStatement(sqlForMinMaxInvoiceDates);
            // documenttype is always bound to 1.
            stmtMinMaxInvoiceDates.setLong(i++, 1);
            stmtMinMaxInvoiceDates.setLong(i++, getSession().getCurrentBusinessUnit().getID());
            stmtMinMaxInvoiceDates.setLong(i++, statusID);
            if (clusterID > -1) stmtMinMaxInvoiceDates.setLong(i++, clusterID);
            // The customer range is used only when no cluster is given (clusterID below 0) and the
            // range is not the full 0..999999999 span. A cluster always takes precedence.
            if (clusterID < 0 && minCustomerNr != 0 && maxCustomerNr != 999999999){ //customer number range instead of a cluster
                stmtMinMaxInvoiceDates.setLong(i++, minCustomerNr);
                stmtMinMaxInvoiceDates.setLong(i++, maxCustomerNr);
            }
            // The invoice date fills the last placeholder in both forms of the onlyNotExported
            // clause. In the not-exported form it is OR-ed with the listed business unit codes, so
            // those units are included whatever their invoice date.
            stmtMinMaxInvoiceDates.setDate(i++, invoiceDate);

            resMinMaxInvoiceDates = stmtMinMaxInvoiceDates.executeQuery();

            if(resMinMaxInvoiceDates.next()){
                minStartInvoiceDate = resMinMaxInvoiceDates.getDate(1) != null ? resMinMaxInvoiceDates.getDate(1) : minStartInvoiceDate;
                maxEndInvoiceDate = resMinMaxInvoiceDates.getDate(2) != null ? resMinMaxInvoiceDates.getDate(2) : maxEndInvoiceDate;
            }
            // Column positions matter: the mapping below reads by index up to 34. Column 23 is
            // selected but never read.
            String sqlStatement = "select ih.invoiceheader_id, ih.invoicenumber, ih.billtocustomernumber, ih.deltocustomernumber, ih.invoicedate, delto.invoicecouplingcode, \n" +
                    "        ih.startdate, ih.startyear, ih.startweek, ih.enddate, ih.endyear, ih.endweek, ih.paythisamount, \n" +
                    "        billto.rentperiod, ih.invoicefrequency_id, currency.code, currency.exchangerate, ih.nextperiodenddate, ih.nextperiodendweek, ih.externalprintdate, \n" +
                    "        ih.billtocustomername, ih.deltocustomername, ih.deltocustomer_link_id, billto.chain_id, ch.code, \n" +
                    "        bu.businessunit_id, bu.region_id, r.code, bu.division_id, d.code, bu.code, buDelToCust.code, delto.customer_id, ih.nextperiodstartdate  \n" +
                    "from invoiceheader ih, customer delto, customer billto left outer join chain ch on billto.chain_id=ch.chain_id, currency, \n" +
                    "         businessunit bu , region r, division d, businessunit buDelToCust  \n" +
                    "where ih.deltocustomer_link_id = delto.customer_id and \n" +
                    "      ih.billtocustomer_link_id = billto.customer_id and \n" +
                    "      ih.currency_id = currency.currency_id and \n" +
                    "      ih.documenttype = ? and\n" +
                    "      delto.defaultbusinessunit_id = ? and       nvl(ih.parentinvoiceheader_id, 0) = 0 and\n" +
                    "      ih.invoicebusinessunit_id=bu.businessunit_id and \n" +
                    "      bu.region_id=r.region_id and \n" +
                    "      bu.division_id=d.division_id and \n" +
                    "      ih.status_id = ? and       ih.totalamountexclvat <> 0 and \n" +
                    "      delto.defaultbusinessunit_id = buDelToCust.businessunit_id and \n" +
                    "      billto.dateinactive > ?  " +
                    (clusterID > -1 ? "     and ih.cluster_id = ? \n":"") +
                    (clusterID < 0 && minCustomerNr != 0 && maxCustomerNr != 999999999? "      and ih.billtocustomernumber between ? and ? \n":"") +
                    (onlyNotExported ? " and ( nvl(ih.externalprintdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')  \n" +
                            "          and ( buDelToCust.code  in (2430, 2440,  3210,  3610,  3910,  8600,  8700,  8900, 8400) \n" +
                            "                or ih.invoicedate = ? ))  \n"  : " and ih.invoicedate = ? \n" ) +
                    " order by ih.invoicenumber";
            // The binding order here differs from the min/max query: billto.dateinactive (bound to
            // minStartInvoiceDate) comes right after the status and before the cluster or customer
            // range.
            i = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(i++, 1);
            stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(i++, statusID);
            // Bill-to customers inactive on or before the earliest period start are excluded.
            stmt.setDate(i++, minStartInvoiceDate);
            if (clusterID > -1) stmt.setLong(i++, clusterID);
            if (clusterID < 0   && minCustomerNr != 0 && maxCustomerNr != 999999999){ //customer number range instead of a cluster
                stmt.setLong(i++, minCustomerNr);
                stmt.setLong(i++, maxCustomerNr);}
            stmt.setDate( i++, invoiceDate);

            rs = stmt.executeQuery();
            // Headers come ordered by invoice number. Each one gets a fresh line list and is kept
            // only if at least one line or docket path filled that list.
            while (rs.next()) {
                updateInvoice = false;
                InvoiceHeader ih = new InvoiceHeader(rs.getLong(1));

                ih.setInvoiceNumber(rs.getLong(2));
                ih.setDebtor(new Debtor());
                ih.getDebtor().setNumber(rs.getLong(3));
                ih.setCustomer(new Customer(rs.getLong(33)));
                ih.getCustomer().setNumber(rs.getLong(4));
                ih.setInvoiceDate(rs.getDate(5));
                ih.getCustomer().setInvoiceCouplingCode(rs.getString(6));
                ih.setStartDate(rs.getDate(7));
                ih.setStartYear(rs.getInt(8));
                ih.setStartWeek(rs.getInt(9));
                ih.setEndDate(rs.getDate(10));
                ih.setEndYear(rs.getInt(11));
                ih.setEndWeek(rs.getInt(12));
                ih.setPayThisAmount(rs.getDouble(13));
                ih.getDebtor().setRentPeriod(rs.getInt(14));
                ih.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(15)));
                ih.setCurrency(new Currency());
                ih.getCurrency().setCode(rs.getString(16));
                ih.getCurrency().setExchangeRate(rs.getDouble(17));
                ih.setNextPeriodEndDate(rs.getDate(18));
                ih.setNextPeriodEndWeek(rs.getInt(19));
                ih.setExternalPrintDate(rs.getDate(20));
                ih.getDebtor().setName(rs.getString(21));
                ih.getCustomer().setName(rs.getString(22));
                ih.getDebtor().setChain(new Chain());
                ih.getDebtor().getChain().setID(rs.getLong(24));
                ih.getDebtor().getChain().setCode(rs.getString(25));
                ih.setInvoiceBusinessUnit(new BusinessUnit());
                ih.getInvoiceBusinessUnit().setID(rs.getLong(26));
                ih.getInvoiceBusinessUnit().setRegion(new Region());
                ih.getInvoiceBusinessUnit().getRegion().setID(rs.getLong(27));
                ih.getInvoiceBusinessUnit().getRegion().setCode(rs.getString(28));
                ih.getInvoiceBusinessUnit().setDivision(new Division());
                ih.getInvoiceBusinessUnit().getDivision().setID(rs.getLong(29));
                ih.getInvoiceBusinessUnit().getDivision().setCode(rs.getString(30));
                ih.getInvoiceBusinessUnit().setCode(rs.getString(31));
                ih.getCustomer().setDefaultBU(new BusinessUnit());
                ih.getCustomer().getDefaultBU().setCode(rs.getString(32));
                ih.setNextPeriodStartDate(rs.getDate(34));
                //Add data to invoice lines
                int nextPeriodStartYear = ABSUtil.getYearNumberOfWeek(minStartInvoiceDate), nextPeriodStartWeek = ABSUtil.getWeekNumber(minStartInvoiceDate);
                // Contract start and end are the same selection-wide range for every header.
                ih.setContractStartDate(minStartInvoiceDate);
                ih.setContractEndDate(maxEndInvoiceDate);
                ArrayList lines = new ArrayList();
                ih.setInvoiceLines(lines);
                //invoice lines type A
                int noOfWeeks = 0, index = 0;
                // Type A applies to frequency 40 or 20 when the delivery business unit is not in
                // the LST set. The B1 condition below covers the complement, so a header never
                // goes through both.
                if( (ih.getInvoiceFrequency().getID() == 40 || ih.getInvoiceFrequency().getID() == 20)
                        && !AppServer.getInstance().isBUCodeFromLST(ih.getCustomer().getDefaultBU().getCode())){
                    // Eleven parameters: header id, then the codes 18, 10, 12, 9, 12 for the first
                    // half of the UNION, and header id with 18, 10, 12, 9 for the second half. The
                    // order has to match prepareSelectForProteus_A.
                    stmtA.setLong(1, ih.getID());
                    stmtA.setInt(2, 18);
                    stmtA.setInt(3, 10);
                    stmtA.setInt(4, 12);
                    stmtA.setInt(5, 9);
                    stmtA.setInt(6, 12);
                    stmtA.setLong(7, ih.getID());
                    stmtA.setInt(8, 18);
                    stmtA.setInt(9, 10);
                    stmtA.setInt(10, 12);
                    stmtA.setInt(11, 9);

                    rsA = stmtA.executeQuery();
                    long prevID = -1;
                    long prevCCID = -1;
                    InvoiceLine il = null;
                    double prevPrice = -1;
                    double value = 0, billedQty = 0;
                    String reasonCode = null;
                    String prevReasonCode = null;
                    while(rsA.next()){
                        reasonCode = rsA.getString(17);
                        if (rsA.wasNull()) reasonCode = null;
                        // A new line starts when the line id or cost center changes, or when this
                        // row has a reason code different from the previous one. Rows with a NULL
                        // reason code are folded into the current line.
                        if(rsA.getLong(1) != prevID || rsA.getLong(2) != prevCCID || (reasonCode != null && !prevReasonCode.equals(reasonCode))) {//new invoice line was found
                            // value is the running sum for the combined 4th slot. It restarts with
                            // each new line so weeks of different lines are not added together.
                            value = 0;
                            prevID = rsA.getLong(1);
                            prevCCID = rsA.getLong(2);
                            prevReasonCode = reasonCode;
                            il = new InvoiceLineProduct(rsA.getLong(1));
                            il.setCostCenter(new CostCenter(rsA.getLong(2)));
                            il.getCostCenter().setCode(rsA.getString(3));
                            il.setCode(rsA.getString(4));
                            // The price is stored times 1000 and the discount times 100. For
                            // example, 1.234 becomes 1234 and 0.05 becomes 5.
                            il.setPrice(1000 * rsA.getDouble(5));
                            il.setDiscountPercentage(100 * rsA.getDouble(6));
                            il.setAmount(rsA.getDouble(7));
                            String dep = rsA.getString(8);
                            // A department number of NULL becomes "000".
                            if(rsA.wasNull()) dep = "000";
                            il.setDescription(dep);
                            if(il.getDescription() == null) il.setDescription("000");
                            // Each line gets five weekly slots. Slot 0 is never written by the
                            // loops below, so values land in slots 1 to 4.
                            il.setAllCostCenterInvoiceLines(getZeroFilledDoubleArrayList(5)); //5 items
                            il.setInvoiceLineType(new InvoiceLineType(rsA.getLong(12)));
                            il.setInvoiceLineSubType(rsA.getLong(13));
                            if(reasonCode != null) {
                                il.setAdjustmentReason(new ReasonCode());
                                il.getAdjustmentReason().setCode(reasonCode);
                            }
                            lines.add(il);
                        }
                        // index is the number of weeks from the selection start week to the row's
                        // year/week.
                        index = ABSUtil.getNoWeeksInBetween(nextPeriodStartYear, nextPeriodStartWeek, rsA.getInt(9), rsA.getInt(10));
                        // For rows dated before the start week, the index is mirrored from the
                        // end. 5 - index, plus 2 when the invoice spans more than four week-ends
                        // and 1 otherwise. For example, index 2 with 4 weeks gives 5 - 2 + 1 = 4.
                        if(rsA.getInt(9) < nextPeriodStartYear || (rsA.getInt(9) == nextPeriodStartYear && rsA.getInt(10) < nextPeriodStartWeek)){
                            if (noOfWeeks == 0){
                                ArrayList helperDates = ABSUtil.calculateAllEndOfWeekDates(ih.getStartDate(), ih.getEndDate());
                                if( helperDates != null && helperDates.size() > 0) {
                                    noOfWeeks = helperDates.size();
                                }
                            }
                            index = 5 - index + (noOfWeeks > 4 ? 2 : 1);
                        }
                        // An index above 5 is only logged; the row is then skipped by the range
                        // checks below.
                        if (index > 5) ExceptionHandlerServer.addToLog("Please check invoice = " + ih.getInvoiceNumber() +
                                " belonging to customer = " + ih.getCustomer().getNumber() +
                                ( ih.getNextPeriodStartDate() != null ? " invoice in advance, period in advance between : " +  ih.getNextPeriodStartDate() + " and " + ih.getNextPeriodEndDate() :
                                        " invoice in arrear ") + "period in arrear between : "  + ih.getStartDate() + " and " + ih.getEndDate() + "and index = " + index  );

                        // Frequency 40 keeps slots 1 to 3 per week, while weeks 4 and 5 are summed
                        // into slot 4. Other frequencies accept only indexes 1 to 4, and a week 5
                        // value is dropped.
                        if(ih.getInvoiceFrequency().getID() == 40){
                            if(index <= 5 && index > 0){
                                if(index == 4 || index == 5) {//weeks 4 and 5 are summed into the 4th slot
                                    value += rsA.getDouble(11);
                                    // The slot always receives the running total, so after week 5
                                    // slot 4 holds the weeks 4+5 sum times 100. For example, 3 and
                                    // 2 give 500.
                                    if(index == 5) il.getAllCostCenterInvoiceLines().set(index - 1, 100*value);
                                    else il.getAllCostCenterInvoiceLines().set(index, 100*value);
                                }else
                                    il.getAllCostCenterInvoiceLines().set(index, 100 * rsA.getDouble(11));
                            }
                        }else{
                            if(index  < 5 && index > 0){
                                il.getAllCostCenterInvoiceLines().set(index, 100 * rsA.getDouble(11));
                            }
                        }
                    }

                    rsA.close();
                    //out-of-circulation lines
                    stmtResValue.setLong(1, ih.getID());
                    stmtResValue.setInt(2, 10);
                    rsResValue = stmtResValue.executeQuery();
                    prevID = -1;
                    prevCCID = -1;
                    prevPrice = -1;
                    il = null;
                    while(rsResValue.next()){
                        // Out-of-circulation rows are grouped by product link (column 13), cost
                        // center and unit price. A price change for the same product starts a
                        // separate line.
                        if(rsResValue.getLong(13) != prevID || rsResValue.getLong(2) != prevCCID || rsResValue.getDouble(5) != prevPrice){ //add a new invoice line
                            value = 0;
                            prevID = rsResValue.getLong(13);
                            prevCCID = rsResValue.getLong(2);
                            prevPrice = rsResValue.getDouble(5);
                            il = new InvoiceLineVarious(rsResValue.getLong(1));
                            il.setCostCenter(new CostCenter(rsResValue.getLong(2)));
                            il.getCostCenter().setCode(rsResValue.getString(3));
                            il.setCode(rsResValue.getString(4));
                            il.setPrice(1000 * rsResValue.getDouble(5));
                            il.setDiscountPercentage(100 * rsResValue.getDouble(6));
                            il.setAmount(rsResValue.getDouble(7));
                            String dep = rsResValue.getString(8);
                            if(rsResValue.wasNull()) dep = "000";
                            il.setDescription(dep);
                            if(il.getDescription() == null) il.setDescription("000");
                            il.setAllCostCenterInvoiceLines(getZeroFilledDoubleArrayList(5)); //5 items
                            // The line type is fixed to 10, matching the bound filter.
                            il.setInvoiceLineType(new InvoiceLineType(10));
                            il.setInvoiceLineSubType(rsResValue.getLong(12));
                            rsResValue.getLong(13);
                            billedQty = rsResValue.getLong(15);
                            lines.add(il);
                        }
                        index = ABSUtil.getNoWeeksInBetween(nextPeriodStartYear, nextPeriodStartWeek, rsResValue.getInt(9), rsResValue.getInt(10));
                        // This remapping test differs from the one in the A loop: it fires when
                        // the row year is after the start year or the row week is before the start
                        // week.
                        if(nextPeriodStartYear < rsResValue.getInt(9) || rsResValue.getInt(10) < nextPeriodStartWeek){
                            if (noOfWeeks == 0){
                                ArrayList helperDates = ABSUtil.calculateAllEndOfWeekDates(ih.getStartDate(), ih.getEndDate());
                                if( helperDates != null && helperDates.size() > 0) {
                                    noOfWeeks = helperDates.size();
                                }
                            }
                            index = 5 - index + (noOfWeeks > 4 ? 2 : 1);
                        }
                        if (index > 5) ExceptionHandlerServer.addToLog("Please check invoice = " + ih.getInvoiceNumber() +
                                " belonging to customer = " + ih.getCustomer().getNumber() +
                                ( ih.getNextPeriodStartDate() != null ? " invoice in advance, period in advance between : " +  ih.getNextPeriodStartDate() + " and " + ih.getNextPeriodEndDate() :
                                        " invoice in arrear ") + "period in arrear between : "  + ih.getStartDate() + " and " + ih.getEndDate() + "and index = " + index  );
                        // The same slot rules as for type A lines: frequency 40 merges weeks 4 and
                        // 5 into slot 4, others take slots 1 to 4 only.
                        if(ih.getInvoiceFrequency().getID() == 40){
                            if(index <= 5 && index > 0){
                                if(index == 4 || index == 5) {//weeks 4 and 5 are summed into the 4th slot
                                    value += rsResValue.getDouble(11);
                                    if(index == 5) il.getAllCostCenterInvoiceLines().set(index - 1, 100*value);
                                    else il.getAllCostCenterInvoiceLines().set(index, 100*value);
                                }else {
                                    il.getAllCostCenterInvoiceLines().set(index, 100 * rsResValue.getDouble(11));
                                }
                            }
                        }else{
                            if(index  < 5 && index > 0)
                                il.getAllCostCenterInvoiceLines().set(index, 100 * rsResValue.getDouble(11));
                        }
                    }

                    rsResValue.close();
                }
                // An invoice counts as billed in advance exactly when it has a next period end
                // date. This decides the quantity column used by B2.
                boolean isInvoiceInAdvance = false;
                if(ih.getNextPeriodEndDate() != null) isInvoiceInAdvance = true;
                //invoice lines type B1
                if(((ih.getInvoiceFrequency().getID() >= 10) &&
                        (ih.getInvoiceFrequency().getID() <= 80) &&
                        ih.getInvoiceFrequency().getID() != 40 &&
                        ih.getInvoiceFrequency().getID() != 20) ||
                        ((ih.getInvoiceFrequency().getID() == 40 || ih.getInvoiceFrequency().getID() == 20) &&
                                AppServer.getInstance().isBUCodeFromLST(ih.getCustomer().getDefaultBU().getCode())) ) {
                    double prevPrice = -1;
                    double billedQty = 0;
                    // The bind sequence is identical to type A and must match
                    // prepareSelectForProteus_B1.
                    stmtB1.setLong(1, ih.getID());
                    stmtB1.setInt(2, 18);
                    stmtB1.setInt(3, 10);
                    stmtB1.setInt(4, 12);
                    stmtB1.setInt(5, 9);
                    stmtB1.setInt(6, 12);
                    stmtB1.setLong(7, ih.getID());
                    stmtB1.setInt(8, 18);
                    stmtB1.setInt(9, 10);
                    stmtB1.setInt(10, 12);
                    stmtB1.setInt(11, 9);

                    rsB1 = stmtB1.executeQuery();
                    long prevID = -1;
                    long prevCCID = -1;
                    InvoiceLine il = null;
                    long invLineType = 0;
                    long invLineSubType = 0;
                    int prevWeek = -1;
                    String reasonCode = null;
                    while(rsB1.next()){
                        // billedQty is reset per row. Rows continuing an existing line therefore
                        // carry 0 into the adjustment billed quantity.
                        billedQty = 0.0;
                        invLineType = rsB1.getLong(13);
                        invLineSubType = rsB1.getLong(15);
                        // A new B1 line starts on a non-consecutive week, a change of line id or
                        // cost center, every row of type 2, a type 1 row whose column 11 differs
                        // from the previous one, or any row with a reason code. Only consecutive
                        // weeks with the same key are merged.
                        if( prevWeek + 1 != rsB1.getInt(10) ||
                                rsB1.getLong(1) != prevID || rsB1.getLong(2) != prevCCID ||
                                invLineType == 2 || (rsB1.getDouble(11) != prevPrice && invLineType == 1) ||
                                rsB1.getString(17) != null){
                            prevID = rsB1.getLong(1);
                            prevCCID = rsB1.getLong(2);
                            prevPrice = rsB1.getDouble(11);
                            il = new InvoiceLineProduct(rsB1.getLong(1));
                            il.setCostCenter(new CostCenter(rsB1.getLong(2)));
                            il.getCostCenter().setCode(rsB1.getString(3));
                            il.setCode(rsB1.getString(4));
                            il.setPrice(1000 * rsB1.getDouble(5));
                            il.setDiscountPercentage(100 * rsB1.getDouble(6));
                            // These types take the billed quantity from column 11; all others take
                            // it from column 7.
                            if(invLineType == 2 || invLineType == 1 || (invLineType == 12 && invLineSubType == 9) ||
                                    (invLineType == 12 && invLineSubType == 10) || invLineType == 26){
                                billedQty = rsB1.getDouble(11);
                                il.setBilledQty(billedQty);
                            }else{
                                billedQty = rsB1.getDouble(7);
                                il.setBilledQty(billedQty);
                            }
                            String dep = rsB1.getString(8);
                            if(rsB1.wasNull()) dep = "0";
                            il.setDescription(rsB1.getString(8));
                            if(il.getDescription() == null) il.setDescription("0");
                            il.setInvoiceLineType(new InvoiceLineType(invLineType));
                            // The service value encodes year*100 + week. For example, year 12 and
                            // week 3 give 1203. setTaxType below uses the same encoding but is
                            // updated on every row, so it ends as the last week of the line.
                            il.setService(rsB1.getInt(9)*100 + rsB1.getInt(10));
                            ((InvoiceLineProduct)il).setDeliverySchemeCode(rsB1.getString(14));
                            il.setInvoiceLineSubType(invLineSubType);
                            il.setAmount(rsB1.getDouble(16));
                            // Each line gets a ReasonCode with id -1. Its code is NULL when the
                            // row has none.
                            il.setAdjustmentReason(new ReasonCode(-1));
                            il.getAdjustmentReason().setCode(rsB1.getString(17));
                            lines.add(il);
                            if(il.getInvoiceLineType().getID() == 5){ //collect the dockets of this line type
                                // The docket query is parameterised only by type 5 and the header
                                // id. Every type 5 line of this invoice therefore receives the
                                // same docket list.
                                stmtDocketSALES.setLong(1, 5);
                                stmtDocketSALES.setLong(2, ih.getID());
                                stmtDocketSALES.setLong(3, 5);
                                stmtDocketSALES.setLong(4, ih.getID());
                                rsDocketSALES = stmtDocketSALES.executeQuery();
                                ArrayList docketSALES = new ArrayList();

                                while(rsDocketSALES.next()){

                                    // Each docket is the note number left-padded to 6 digits with
                                    // zeros, followed by day and month. For example, note 42
                                    // becomes "000042" plus the DDMM of its date.
                                    String docketSales = ABSUtil.LeftPadAndTrim(String.valueOf(rsDocketSALES.getLong(1)), 6, '0') + ABSUtil.getDDMM(rsDocketSALES.getDate(2));
                                    docketSALES.add(docketSales);
                                }
                                rsDocketSALES.close();
                                if(docketSALES.size() > 0)
                                    il.setAllInvoiceLineAdditions(docketSALES);
                            }
                        }
                        // Remembers the week so the next row can tell whether it continues this
                        // line.
                        prevWeek = rsB1.getInt(10);
                        il.setTaxType(rsB1.getInt(9)*100 + rsB1.getInt(10));
                        int billingMethod = rsB1.getInt(12);
                        // The adjustment billed quantity is filled only for billing method 1 when
                        // the rent period is neither 1 nor 2. Otherwise it is set to -999, which
                        // marks it as not applicable.
                        if(billingMethod == 1 && ih.getDebtor().getRentPeriod() != 1 && ih.getDebtor().getRentPeriod() != 2){
                            il.setAdjustmentBilledQty(billedQty);
                        }else{
                            il.setAdjustmentBilledQty(-999);
                        }
                    }

                    rsB1.close();

                    //out-of-circulation lines
                    stmtResValue.setLong(1, ih.getID());
                    stmtResValue.setInt(2, 10);
                    rsResValue = stmtResValue.executeQuery();
                    prevID = -1;
                    prevCCID = -1;
                    prevPrice = -1;
                    il = null;
                    while(rsResValue.next()){
                        billedQty = 0.0;
                        if(rsResValue.getLong(13) != prevID || rsResValue.getLong(2) != prevCCID || rsResValue.getDouble(5) != prevPrice){ //add a new invoice line
                            prevID = rsResValue.getLong(13);
                            prevCCID = rsResValue.getLong(2);
                            prevPrice = rsResValue.getDouble(5);
                            il = new InvoiceLineVarious(rsResValue.getLong(1));
                            il.setCostCenter(new CostCenter(rsResValue.getLong(2)));
                            il.getCostCenter().setCode(rsResValue.getString(3));
                            il.setCode(rsResValue.getString(4));
                            il.setPrice(1000 * rsResValue.getDouble(5));
                            il.setDiscountPercentage(100 * rsResValue.getDouble(6));
                            il.setAmount(rsResValue.getDouble(7));
                            billedQty = rsResValue.getLong(15);
                            il.setBilledQty(billedQty);
                            String dep = rsResValue.getString(8);
                            if(rsResValue.wasNull()) dep = "0";
                            il.setDescription(rsResValue.getString(8));
                            if(il.getDescription() == null) il.setDescription("0");
                            il.setService(rsResValue.getInt(9)*100 + rsResValue.getInt(10));
                            il.setInvoiceLineType(new InvoiceLineType(10));
                            il.setInvoiceLineSubType(rsResValue.getLong(12));
                            lines.add(il);
                        }
                        // Out-of-circulation lines never carry an adjustment billed quantity.
                        il.setAdjustmentBilledQty(-999);
                        il.setTaxType(rsResValue.getInt(9)*100 + rsResValue.getInt(10));
                    }

                    rsResValue.close();
                }

                //invoice lines type B2
                if((ih.getInvoiceFrequency().getID() == 105 && ih.getCustomer().getDefaultBU().getCode().equals("2215")) ||
                        (ih.getInvoiceFrequency().getID() == 130)) {
                    stmtB2.setLong(1, ih.getID());
                    stmtB2.setInt(2, 18);
                    stmtB2.setInt(3, 10);
                    stmtB2.setInt(4, 12);
                    stmtB2.setInt(5, 9);
                    stmtB2.setInt(6, 12);
                    stmtB2.setLong(7, ih.getID());
                    stmtB2.setInt(8, 18);
                    stmtB2.setInt(9, 10);
                    stmtB2.setInt(10, 12);
                    stmtB2.setInt(11, 9);

                    rsB2 = stmtB2.executeQuery();
                    long prevID = -1;
                    long prevCCID = -1;
                    double billedQty = 0;
                    InvoiceLine il = null;

                    while(rsB2.next()){
                        billedQty = rsB2.getDouble(7);
                        // B2 groups only by line id and cost center, and additionally starts a new
                        // line for any row with a reason code. Weeks and prices are not compared.
                        if(rsB2.getLong(1) != prevID || rsB2.getLong(2) != prevCCID || rsB2.getString(17) != null){ //new invoice line is introduced
                            prevID = rsB2.getLong(1);
                            prevCCID = rsB2.getLong(2);
                            il = new InvoiceLineProduct(rsB2.getLong(1));
                            il.setCostCenter(new CostCenter(rsB2.getLong(2)));
                            il.getCostCenter().setCode(rsB2.getString(3));
                            il.setCode(rsB2.getString(4));
                            il.setPrice(1000 * rsB2.getDouble(5));
                            il.setDiscountPercentage(100 * rsB2.getDouble(6));
                            double bQty = 0;
                            // Arrear invoices bill the column 7 quantity; invoices in advance bill
                            // the column 11 quantity.
                            if(!isInvoiceInAdvance){
                                bQty = rsB2.getDouble(7);
                                il.setBilledQty(bQty);
                            }else{
                                bQty = rsB2.getDouble(11);
                                il.setBilledQty(bQty);
                            }
                            String dep = rsB2.getString(8);
                            if(rsB2.wasNull()) dep = "0";
                            il.setDescription(rsB2.getString(8));
                            if(il.getDescription() == null) il.setDescription("0");
                            il.setInvoiceLineType(new InvoiceLineType(rsB2.getLong(13)));
                            ((InvoiceLineProduct)il).setDeliverySchemeCode(rsB2.getString(14));
                            il.setInvoiceLineSubType(rsB2.getLong(15));
                            il.setAmount(rsB2.getDouble(16));
                            il.setAdjustmentReason(new ReasonCode(-1));
                            il.getAdjustmentReason().setCode(rsB2.getString(17));
                            lines.add(il);
                            if(il.getInvoiceLineType().getID() == 5){ //collect the dockets of this line type
                                stmtDocketSALES.setLong(1, 5);
                                stmtDocketSALES.setLong(2, ih.getID());
                                stmtDocketSALES.setLong(3, 5);
                                stmtDocketSALES.setLong(4, ih.getID());
                                rsDocketSALES = stmtDocketSALES.executeQuery();
                                ArrayList docketSALES = new ArrayList();

                                while(rsDocketSALES.next()){

                                    String docketSales = ABSUtil.LeftPadAndTrim(String.valueOf(rsDocketSALES.getLong(1)), 6, '0') + ABSUtil.getDDMM(rsDocketSALES.getDate(2));
                                    docketSALES.add(docketSales);
                                }
                                rsDocketSALES.close();
                                if(docketSALES.size() > 0)
                                    il.setAllInvoiceLineAdditions(docketSALES);
                            }
                        }

                        // The adjustment amount accumulates over all rows of the line as
                        // round(column 11 quantity * price). Since the price is already scaled by
                        // 1000, a quantity of 3 at 1.234 adds 3702.
                        il.setAdjustmentAmount(il.getAdjustmentAmount() + ABSUtil.round(rsB2.getDouble(11)*il.getPrice(), 0));
                        int billingMethod = rsB2.getInt(12);
                        if(billingMethod == 1 && ih.getDebtor().getRentPeriod() != 1 && ih.getDebtor().getRentPeriod() != 2){
                            il.setAdjustmentBilledQty(billedQty);
                        }else{
                            il.setAdjustmentBilledQty(-999);
                        }
                    }

                    rsB2.close();

                    //out-of-circulation lines
                    stmtResValue.setLong(1, ih.getID());
                    stmtResValue.setInt(2, 10);
                    rsResValue = stmtResValue.executeQuery();
                    prevID = -1;
                    prevCCID = -1;
                    double prevPrice = -1;
                    il = null;
                    while(rsResValue.next()){
                        billedQty = 0.0;
                        // Unlike the other out-of-circulation loops, this one groups by invoice
                        // line id (column 1) rather than product link.
                        if(rsResValue.getLong(1) != prevID || rsResValue.getLong(2) != prevCCID || rsResValue.getDouble(5) != prevPrice){ //add a new invoice line
                            prevID = rsResValue.getLong(1);
                            prevCCID = rsResValue.getLong(2);
                            prevPrice = rsResValue.getDouble(5);
                            il = new InvoiceLineVarious(rsResValue.getLong(1));
                            il.setCostCenter(new CostCenter(rsResValue.getLong(2)));
                            il.getCostCenter().setCode(rsResValue.getString(3));
                            il.setCode(rsResValue.getString(4));
                            il.setPrice(1000 * rsResValue.getDouble(5));
                            il.setDiscountPercentage(100 * rsResValue.getDouble(6));
                            il.setAmount(rsResValue.getDouble(7));
                            billedQty = rsResValue.getLong(15);
                            il.setBilledQty(billedQty);
                            String dep = rsResValue.getString(8);
                            if(rsResValue.wasNull()) dep = "0";
                            il.setDescription(rsResValue.getString(8));
                            if(il.getDescription() == null) il.setDescription("0");
                            il.setService(rsResValue.getInt(9)*100 + rsResValue.getInt(10));
                            il.setInvoiceLineType(new InvoiceLineType(10));
                            il.setInvoiceLineSubType(rsResValue.getLong(12));
                            lines.add(il);
                        }
                        il.setTaxType(rsResValue.getInt(9)*100 + rsResValue.getInt(10));
                        il.setAdjustmentBilledQty(-999);
                    }

                    rsResValue.close();
                }

                //dockets
                if(!AppServer.getInstance().isBUCodeFromLST(ih.getCustomer().getDefaultBU().getCode())){
                    stmtD.setLong(1, ih.getID());
                    rsD = stmtD.executeQuery();
                    ArrayList dockets = new ArrayList();
                    long depNoPrev = -1, depNo = -1;
                    String prevTicket = "", ccCodePrev = "", ccCode = "", ticketNo = "", ticket = "";
                    Date ticketDate = null;
                    ArrayList tickets = null;
                    while(rsD.next()){

                        ticketNo = rsD.getString(1);
                        ticketDate = rsD.getDate(2);
                        depNo = rsD.getLong(3);
                        ccCode = rsD.getString(4);
                        // A ticket is the note or reference number left-padded to 10 zeros,
                        // followed by year and week. Origin 9 notes use their reference number
                        // instead of the note number.
                        ticket = ABSUtil.LeftPadAndTrim(ticketNo, 10, '0') + ABSUtil.getYYWK(ticketDate);

                        // One packing note spans several packing note lines. Duplicates are only
                        // skipped when adjacent, which the query ordering ensures.
                        if(!ticket.equals(prevTicket)){ //another packing note has been introduced
                            prevTicket = ticket;
                            // A new Department entry starts on each change of department number or
                            // cost center code. The following tickets are added to its list until
                            // the next change.
                            if(depNo != depNoPrev || !ccCode.equals(ccCodePrev)){ //new department has been found
                                depNoPrev = depNo;
                                ccCodePrev = ccCode;
                                Department dep = new Department();
                                dep.setNumber(depNo);
                                dep.setCostCenter(new CostCenter());
                                dep.getCostCenter().setCode(ccCode);
                                tickets = new ArrayList();
                                dep.setAllDepartmentRooms(tickets);
                                dockets.add(dep);
                            }

                            tickets.add(ticket);
                        }
                    }

                    rsD.close();
                    // Dockets are attached only when the invoice has lines, and only after being
                    // regrouped by rearrangeDockets.
                    if(lines.size() > 0 && dockets.size() > 0){
                        ArrayList newDockets = rearrangeDockets(dockets);
                        ih.getInvoiceBusinessUnit().setAllStockrooms(newDockets);
                    }
                }

                // Headers without lines are left out of the result.
                if(lines.size() > 0){
                    if(data == null) data = new ArrayList();
                    data.add(ih);
                }
            }
        }catch(ProcessCancelledException e) {
        }catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            // Each result set and statement is closed separately here. A failure while closing is
            // passed to the handler and does not stop the method from returning.
            try {
                DbUtils.close(rs);
                if(rsA != null) rsA.close();
                if(rsB1 != null) rsB1.close();
                if(rsB2 != null) rsB2.close();
                if(rsDocketSALES != null) rsDocketSALES.close();
                if(rsD != null) rsD.close();
                if(resMinMaxInvoiceDates != null) resMinMaxInvoiceDates.close();
                DbUtils.close(stmt);
                if(stmtA != null) stmtA.close();
                if(stmtB1 != null) stmtB1.close();
                if(stmtB2 != null) stmtB2.close();
                if(stmtDocketSALES != null) stmtDocketSALES.close();
                if(stmtD != null) stmtD.close();
                if(stmtMinMaxInvoiceDates != null) stmtMinMaxInvoiceDates.close();
                if(stmtResValue != null) stmtResValue.close();
                if(rsResValue != null) rsResValue.close();
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }

        // Returns null, not an empty list, when no header produced any line.
        return data;
    }
}
