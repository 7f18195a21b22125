package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PLPCDistribPointNoBudget;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.Season;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
@Deprecated
public class InvoiceGenerator extends InvoiceGenerator_Rent {

    /**
     * Generate the SQItemInCirculation invoice lines for in arrear invoices when Billing at Max INV.
     * The matching status quo items are grouped per price and cost center (and budget code when
     * textile controlling applies) and one product invoice line is created per group.
     * Matched items are removed from sqLines.
     */
    private void createRENTInArrearInvoiceLinesFromSQItem_MaxInv(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, Date startDate, ProductListPerCustomer plpc, WearerEmployment wEmp, ArrayList sqLines,
            Hashtable deliveredAmtIncludingNoChargePerPrice, Hashtable allActiveRENTPricesPerDate) throws ServerArchipelException {

        InvoiceLineProduct invLine ;

        double discount = plpc.getCurrentDiscountValue(2);

        Hashtable costCenterReportLinesPerPrice = new Hashtable();
        Hashtable costCenterInvoiceLinesPerPrice = new Hashtable();
        ArrayList reportLines;
        ArrayList invoiceLines;
        double price;

        showDebugMessage(proxyPL, logProcessing, 3, "process SQItemInCirculation: start date=" + startDate + ", start year=" + ABSUtil.getYearNumberOfWeek(startDate) + ", start week=" + ABSUtil.getWeekNumber(startDate));

        //......................................................................
        // process all items and create output
        int startYear = ABSUtil.getYearNumberOfWeek(startDate);
        int startWeek = ABSUtil.getWeekNumber(startDate);

        boolean useBudget = false;
        String budgetCode = "";

        //case of isMonthly price
        Date lastDateFromWeekBeforeEndDate = ABSUtil.getPrevEndOfWeekBeforeDate(invoiceHeader.getEndDate());
        int maxYear = ABSUtil.getYearNumberOfWeek(lastDateFromWeekBeforeEndDate);
        int maxWeek = ABSUtil.getWeekNumber(lastDateFromWeekBeforeEndDate);

        // budget applies only when its period covers the invoice end date and it is used for invoicing
        if (hasTextileControlling) {
            if (plpc.getBudgetUsage() == 2) {
                if (plpc.getCustomerBudegetDef() != null) {
                    CustomerBudgetDefinition budget = plpc.getCustomerBudegetDef();
                    if ((ABSUtil.compareSQLDates(budget.getStartDate(), invoiceHeader.getEndDate()) <= 0) &&
                            (ABSUtil.compareSQLDates(budget.getEndDate(), invoiceHeader.getEndDate()) >= 0) &&
                            (budget.isUsedForInvoicing())) {
                        useBudget = true;
                    }
                }
            }
        }

        double coef = ((invoiceHeader.getCustomer().getContractCoefficient() == 0) ? 1 : invoiceHeader.getCustomer().getContractCoefficient());

        //we process all the outputlines
        for (Iterator it = sqLines.iterator(); it.hasNext(); ) {
            boolean dateOk = true;
            SQItemInCirculation sqItemInCirculation = (SQItemInCirculation) it.next();

            //check if sqItem is in correct time frame
            if (invoiceHeader.getInvoiceFrequency().getID() == 115L ||
                    invoiceHeader.getInvoiceFrequency().getID() == 112L ||
                    isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())) {
                dateOk = ((maxYear == sqItemInCirculation.getStatusQuoHeader().getYear()) &&
                    (maxWeek == sqItemInCirculation.getStatusQuoHeader().getWeek()));
            } else {
                dateOk = ((startYear < sqItemInCirculation.getStatusQuoHeader().getYear()) ||
                    ((startYear == sqItemInCirculation.getStatusQuoHeader().getYear()) && (startWeek <= sqItemInCirculation.getStatusQuoHeader().getWeek())));
            }
            //check if sqItem has correct wearerEmployment
            boolean wearerOk = (wEmp == null) || (wEmp.getID() == sqItemInCirculation.getWearerEmployment().getID());

            //check the budget, valid when budget is used is active at the level of productlist / customer
            budgetCode = "";
            if (useBudget) {
                if (sqItemInCirculation.isNoDepartmentBudget()) {
                    budgetCode = "";
                } else {
                    budgetCode = plpc.getCustomerBudegetDef().getCode();
                }
            }
            if (!"".equals(budgetCode)) {
                //no budget is set when the distribution point is in the customer list for no budget
                ArrayList<PLPCDistribPointNoBudget> list = plpc.getAllPLPCDistribPointNoBudget();
                if (list != null) {
                    for (PLPCDistribPointNoBudget plpcDistribPointNoBudget : list) {
                        if (sqItemInCirculation.getDistributionPoint().equals(plpcDistribPointNoBudget.getDistributionPoint())) {
                            budgetCode = "";

                            break;
                        }
                    }
                }
            }

            //check if sqItem has correct season type
            if (plpc.getSeasonType() != null) {
                ArrayList seasons = plpc.getSeasonType().getAllSeasons();
                Iterator seasonIt = (seasons == null) ? null : seasons.iterator();
                boolean weekInSeason = false;
                if (seasonIt != null && seasonIt.hasNext()) {
                    Season season = (Season) seasonIt.next();
                    weekInSeason = season.containsWeek(sqItemInCirculation.getStatusQuoHeader().getWeek());
                }
                if (!weekInSeason)
                    dateOk = false;
            }

            //check for product correspondence
            if (dateOk && wearerOk
                    && plpc.getProduct().getID() == sqItemInCirculation.getProduct().getID()
                    && (plpc.getSizeDefinition().getID() == sqItemInCirculation.getSizeDefinition().getID()
                    || plpc.getSizeDefinition().getCode().equals("*"))
                    && plpc.getFinishingMethod().getID() == sqItemInCirculation.getFinishingMethod().getID()) {
                showDebugMessage(proxyPL, logProcessing, 6, "SqItemInCircID=" + sqItemInCirculation.getID() +
                        ", MAXINV=" + sqItemInCirculation.getMaxInv() + ", TOTALCIRCINV=" + sqItemInCirculation.getTotalCircInv() +
                        ", YEAR=" + sqItemInCirculation.getStatusQuoHeader().getYear() + ", WEEK=" + sqItemInCirculation.getStatusQuoHeader().getWeek());

                //Do not create rent invoices lines when total circulation inventory is 0
                if (sqItemInCirculation.getTotalCircInv() > 0) {
                    Double dPrice = getPriceAtWeekend(sqItemInCirculation.getStatusQuoHeader().getStatusQuoDate(), allActiveRENTPricesPerDate);
                    if (invoiceHeader.getInvoiceFrequency().getID() == 112L) {
                        //get price in this case CustomerRentPrice
                        GenericPrice rentPriceFromPLPC = plpc.getCurrentPrice(2);
                        if (rentPriceFromPLPC instanceof CustomerRentPrice) {
                            coef = ((CustomerRentPrice) rentPriceFromPLPC).getCoefficient();
                        }
                        dPrice = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(dPrice, invoiceHeader, coef);
                    }
                    reportLines = (ArrayList) costCenterReportLinesPerPrice.get(dPrice);
                    createCCLinesHTBudget(sqItemInCirculation.getDistributionPoint().getCostCenter(), costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice,
                            sqItemInCirculation.getStatusQuoHeader().getYear(), sqItemInCirculation.getStatusQuoHeader().getWeek(), sqItemInCirculation.getMaxInv(),
                            dPrice, budgetCode);
                }
                //All articles recognized then delete
                it.remove();
            }
        }
        if ((costCenterReportLinesPerPrice != null) && (costCenterReportLinesPerPrice.size() != 0)) {
            // one invoice line per price / budget key
            Iterator itC = costCenterReportLinesPerPrice.keySet().iterator();
            while (itC.hasNext()) {
                KeyStructure key = (KeyStructure) itC.next();
                price = key.getPrice();
                reportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
                invoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key);

                int deliveredAmtIncludingNoCharge = getDeliveredAmtIncludingNoChargefromHTHT(key.getPrice(), deliveredAmtIncludingNoChargePerPrice);

                double discount1 = discount;

                // -999.0 marks a line without a linked amount
                if (isNETPRICEONINVOICE && price != -999.0) {
                    price = getNETPrice(price, discount1, invoiceHeader.getCustomer().getCurrency().getDecimals());
                    discount1 = 0;
                }

                double quantity = processCostCenterReport(reportLines, price, discount1,
                        invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
                        plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);

                double notRoundedAmount = 0;
                if (price != -999.0) {
                    notRoundedAmount = processCostCenterInvoiceFillDelQty(invoiceLines, price, discount1,
                            invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, deliveredAmtIncludingNoChargePerPrice,
                            plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
                }

                invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader, plpc.getProduct(),
                        plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(),
                        plpc.getSoilCountMethod(),
                        price, discount1, quantity, deliveredAmtIncludingNoCharge,
                        0L, notRoundedAmount, plpc.getProcessBU_ID(),
                        0, key.getBudget(), plpc);

                invLine.setAllCostCenterReportLines(reportLines);
                if (invoiceHeader.getInvoiceFrequency().getID() == 112L) {
                    invLine.setContractCoefficient(coef);
                }
                invLine.setAllCostCenterInvoiceLines(invoiceLines);
            }
        }
        costCenterReportLinesPerPrice.clear();
        costCenterInvoiceLinesPerPrice.clear();

        costCenterReportLinesPerPrice = null;
        costCenterInvoiceLinesPerPrice = null;
    }
}
