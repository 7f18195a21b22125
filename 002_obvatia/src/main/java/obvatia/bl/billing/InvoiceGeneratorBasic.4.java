package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

@Deprecated
public class InvoiceGeneratorBasic extends AbstractInvoiceGenerator_OldMechanism {
   
   
    
    /**
     * Method to remove free of charge amount from the report on costcenter level
     */
    protected void removeQuantityPerInvoiceAndCostCenter(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Hashtable costCenterReportLinesPerPrice, Hashtable costCenterInvoiceLinesPerPrice, StandardDeliveryLine sdl, Date date) {
        // Quantity to strip as free of charge: with freeOfChargeInCplPerDate set it is the sum of
        // the product list's adjustments for the weeks of this date, otherwise the fixed
        // free-of-charge quantity of the standard delivery line. A zero or negative value removes
        // nothing, since every loop below runs only while it is above zero.
        int qtyToRemove = (freeOfChargeInCplPerDate) ? sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerWeeks(date) : sdl.getQtyFreeOfCharge();
        if (freeOfChargeInCplPerDate && qtyToRemove >= 0) {
            showDebugMessage(proxyPL, logProcessing, 4, ", freeOfChargeQty= ".concat(String.valueOf(qtyToRemove)));
        }
        Iterator itx = costCenterReportLinesPerPrice.keySet().iterator();
        while (itx.hasNext()) {
            KeyStructure key = (KeyStructure) itx.next();
            ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
            ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key);
            if (qtyToRemove > 0) {
                // The report lines are put in order before anything is consumed, so the free
                // quantity is taken off lines in the order reorder gives. It is skipped when
                // nothing is to be removed, so the order of the list is then left as it is.
                reorder(costCenterReportLines);
            }
            Iterator itLines = costCenterReportLines.iterator();
            // qtyToRemove is shared across all price keys, so once an earlier key has absorbed the
            // whole free quantity the remaining keys are left unchanged.
            while (itLines.hasNext() && qtyToRemove > 0) {
                CostCenterReport costReportInfo = (CostCenterReport) itLines.next();
                // Only report lines of the delivery point's own cost center take part in the
                // reduction. Lines of other cost centers are skipped, and their quantity is never
                // reduced.
                boolean sdlOK = costReportInfo.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());
                if (!sdlOK) {
                    continue;
                }
                // Quantities are rounded to whole units before subtracting, because the free
                // quantity is an int and the remainder below is taken through an int cast.
                costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(), 0));
                CostCenterInvoiceLine ccil = null;
                Iterator it1 = costCenterInvoiceLines.iterator();
                while (it1.hasNext() && ccil == null) {                    
                    CostCenterInvoiceLine ccil1 = (CostCenterInvoiceLine) it1.next();
                    // Cost centers are matched by ID, whereas the filter above compares the
                    // objects with equals. The invoice line found here must exist, because it is
                    // dereferenced below without a null check.
                    if(ccil1.getCostCenter().getID() == costReportInfo.getCostCenter().getID()){
                        ccil = ccil1;
                    }
                }


                // When this line holds enough, the whole remainder comes off it and the matching
                // invoice line and nothing is left to remove. Otherwise the line is emptied and
                // its quantity is carried over to the next matching line. For example, removing 5
                // from lines of 3 and 4 leaves 0 and 2.
                if (costReportInfo.getQuantity() >= qtyToRemove) {
                    costReportInfo.setQuantity(costReportInfo.getQuantity() - qtyToRemove);
                    ccil.setQuantity(ccil.getQuantity() - qtyToRemove);
                    qtyToRemove = 0;
                } else {
                    qtyToRemove = qtyToRemove - (int) costReportInfo.getQuantity();                    
                    // The invoice line loses exactly what the report line loses, which keeps
                    // report and invoice totals per cost center in step.
                    ccil.setQuantity(ccil.getQuantity() - costReportInfo.getQuantity());
                    costReportInfo.setQuantity(0);
                    
                }
            }
        }
    }

    /**
     * Method to remove free of charge amount from the invoice line activities on costcenter level
     */
    protected void removeQuantityPerInvoiceAndCostCenter_fromILA(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Hashtable invoicelineActivitiesPerProcBU_PerPrice, StandardDeliveryLine sdl, Date date) {
        // proceed with removal of free of charge qty
        int qtyToRemove = (freeOfChargeInCplPerDate) ? sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerWeeks(date) : sdl.getQtyFreeOfCharge();
        if (freeOfChargeInCplPerDate && qtyToRemove >= 0) {
            showDebugMessage(proxyPL, logProcessing, 4, ",(for InvoiceLineActivities:) freeOfChargeQty= ".concat(String.valueOf(qtyToRemove)));
        }
        Iterator itx = invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator();
        while (itx.hasNext()) {
            KeyStructure key = (KeyStructure) itx.next();
            ArrayList invoicelineActivitiesPerProcBU = (ArrayList) invoicelineActivitiesPerProcBU_PerPrice.get(key);
            if (qtyToRemove > 0) {
                // Same ordering rule as for report lines, applied to the invoice line activities
                // through reorderILA.
                reorderILA(invoicelineActivitiesPerProcBU);
            }

            Iterator itLines = invoicelineActivitiesPerProcBU.iterator();
            while (itLines.hasNext() && qtyToRemove > 0) {
                InvoiceLineActivity iLA = (InvoiceLineActivity) itLines.next();
                boolean sdlOK = iLA.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());
                if (!sdlOK) {
                    continue;
                }
                iLA.setBilledQty(ABSUtil.round(iLA.getBilledQty(), 0));
                // The activity absorbs as much of the free quantity as its billed quantity allows,
                // and any remainder carries over to the next activity of the same cost center.
                if (iLA.getBilledQty() >= qtyToRemove) {

                    iLA.setBilledQty(iLA.getBilledQty() - qtyToRemove);
                    qtyToRemove = 0;
                } else {

                    qtyToRemove = qtyToRemove - (int) iLA.getBilledQty();
                    iLA.setBilledQty(0);
                }
            }
        }
    }

    /**
     * @return the total quantity of the report
     */
    protected double processCostCenterReport(ArrayList costCenterLines, double price, double discount, int decimals) {
        return processCostCenterReport(costCenterLines, price, discount, decimals, false, 1);
    }

    /**
     * @param priceFactor : factor the price is divided by
     * @return the total quantity of the report
     */
    protected double processCostCenterReport(ArrayList costCenterLines, double price, double discount, int decimals, int priceFactor) {
        return processCostCenterReport(costCenterLines, price, discount, decimals, true, priceFactor);
    }

    protected double processCostCenterReport(ArrayList costCenterLines, double price, double discount, int decimals, boolean updateAmounts, int priceFactor) {
        return processCostCenterReportWithPriceCoefficient(costCenterLines, price, discount, decimals, updateAmounts, priceFactor, false, null, 1);
    }

    protected double processCostCenterReportWithPriceCoefficient(ArrayList costCenterLines, double price, double discount, int decimals, boolean updateAmounts, int priceFactor, boolean isSpecialChargePercentage, InvoiceHeader invoiceHeader, int invoiceLineType) {
        return processCostCenterReport(costCenterLines, price, discount, decimals, updateAmounts, priceFactor, isSpecialChargePercentage, false, invoiceHeader, invoiceLineType);
    }

    protected double processCostCenterReport(ArrayList costCenterLines, double price, double discount, int decimals, int priceFactor, InvoiceHeader invoiceHeader, int invoieLineType) {
        return processCostCenterReport(costCenterLines, price, discount, decimals, true, priceFactor, false, false, invoiceHeader, invoieLineType);
    }

    protected double processCostCenterReport(ArrayList costCenterLines, double price, double discount, int decimals, boolean updateAmounts, int priceFactor, boolean isSpecialChargePercentage, boolean useRound5, InvoiceHeader invoiceHeader, int invoieLineType) {
        double quantity = 0;
        // A zero or negative price factor is treated as 1, so the price is never divided by zero.
        if (priceFactor <= 0) {
            priceFactor = 1;
        }
        // An empty or null list yields a total quantity of 0 and leaves the lines untouched.
        if (costCenterLines == null || costCenterLines.size() == 0) {
            return quantity;
        }

        Iterator it = costCenterLines.iterator();
        while (it.hasNext()) {
            CostCenterReport costReportInfo = (CostCenterReport) it.next();
            costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(), decimals));
            // a price of -999 leaves the amounts untouched
            if (updateAmounts && price != -999.0) {                
                double coeff = 1;
                coeff = getCoefficientCalculation(invoiceHeader, invoieLineType);
                // The amount is price times the invoice-header coefficient, divided by the price
                // factor, times the quantity, less the discount percentage, and then rounded to
                // the given decimals. For example, price 12, coeff 1, factor 10, quantity 50 and
                // discount 10 give 12/10*50*90/100 = 54.
                double amount = ABSUtil.round(price * coeff  / priceFactor * costReportInfo.getQuantity() * (100 - discount) / 100, decimals);
                // With useRound5 the amount is rounded again, this time to whole units.
                if (useRound5) {
                    amount = ABSUtil.round(amount, 0);
                }
                costReportInfo.setAmount(amount);
            }
            // The quantity counted into the total is the rounded one, taken before any reset
            // below.
            quantity = quantity + costReportInfo.getQuantity();
            // For percentage special charges the quantity still counts in the returned total, but
            // it is cleared on the line itself.
            if (isSpecialChargePercentage) {
                costReportInfo.setQuantity(0);
            }
        }
        return quantity;
    }

    /**
     * Sums the amounts already stored on the report lines. The price, discount, decimals and
     * priceFactor arguments are not used.
     */
    protected double processCostCenterReportAmount(ArrayList costCenterLines, double price, double discount, int decimals, int priceFactor) {
        double amount = 0;
        Iterator it = costCenterLines.iterator();
        while (it.hasNext()) {
            CostCenterReport costReportInfo = (CostCenterReport) it.next();
            amount += costReportInfo.getAmount();
        }
        return amount;
    }

    /**
     * Looks up the delivered quantity, including no-charge units, for one price and one cost
     * center in a price -> (cost center -> Integer) table. It returns 0 when either key is absent.
     */
    protected int getDeliveredAmtIncludingNoChargefromHTHT(double price, CostCenter costCenter, Hashtable deliveredAmtIncludingNoChargePerPrice) {
        Double dPrice = new Double(price);
        int deliveredAmtIncludingNoCharge = 0;
        if (deliveredAmtIncludingNoChargePerPrice.get(dPrice) != null) {
            Hashtable ht = (Hashtable) deliveredAmtIncludingNoChargePerPrice.get(dPrice);
            if (ht.get(costCenter) != null) {
                Integer valuePerCostCenter = (Integer) ht.get(costCenter);
                return valuePerCostCenter.intValue();
            }
        }
        return 0;

    }

    /**
     * Totals the delivered quantity, including no-charge units, over every cost center under one
     * price. It returns 0 when the price is absent.
     */
    protected int getDeliveredAmtIncludingNoChargefromHTHT(Double  dPrice, 
            Hashtable deliveredAmtIncludingNoChargePerPrice) {        
        
        int deliveredAmtIncludingNoCharge = 0;
        if (deliveredAmtIncludingNoChargePerPrice.get(dPrice) != null) {
            Hashtable ht = (Hashtable) deliveredAmtIncludingNoChargePerPrice.get(dPrice);
            Iterator e = ht.values().iterator();
            while (e.hasNext()) {
                Integer val = (Integer) e.next();
                deliveredAmtIncludingNoCharge += val.intValue();
            }
            return deliveredAmtIncludingNoCharge;
        }
        return deliveredAmtIncludingNoCharge;        
        
    }
    
    /**
     * Prices each invoice line as in processCostCenterReport and also records its delivered
     * quantity for that price and cost center. A price of -999 keeps the existing amounts, and
     * those amounts still count in the returned total.
     */
    protected double processCostCenterInvoiceFillDelQty(ArrayList costCenterReportLines, double price, double discount, int decimals, Hashtable deliveredAmtIncludingNoChargePerPrice, int priceFactor, InvoiceHeader invoiceHeader, int invoiceLineType) {
        
        if (priceFactor <= 0) {
            priceFactor = 1;
        }
        Iterator it = costCenterReportLines.iterator();
        double amount = 0;
        while (it.hasNext()) {
            CostCenterInvoiceLine costReportInfo = (CostCenterInvoiceLine) it.next();
            int delAmtIncludingNoChargePerCC = getDeliveredAmtIncludingNoChargefromHTHT(price, costReportInfo.getCostCenter(), deliveredAmtIncludingNoChargePerPrice);
            costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(), decimals));
            if (price != -999.0) {
                double coeff = 1;
                coeff = getCoefficientCalculation(invoiceHeader, invoiceLineType);
                costReportInfo.setAmount(ABSUtil.round(price * coeff  / priceFactor * costReportInfo.getQuantity() * (100 - discount) / 100, decimals));
            }
            // This total is added up even when the amount was not recalculated.
            amount += costReportInfo.getAmount();
            costReportInfo.setDeliveredQuantity(delAmtIncludingNoChargePerCC);
        }
        return amount;
    }

    protected void processCostCenterInvoice(ArrayList costCenterReportLines, double price, double discount, int decimals) {
        processCostCenterInvoice(costCenterReportLines, price, discount, decimals, 1);
    }

    protected double processCostCenterInvoice(ArrayList costCenterReportLines, double price, double discount, int decimals, int priceFactor) {
        return processCostCenterInvoice(costCenterReportLines, price, discount, decimals, priceFactor, false, null, 1);
    }

    protected double processCostCenterInvoiceWithPriceCoefficient(ArrayList costCenterReportLines, double price, double discount, int decimals, int priceFactor, InvoiceHeader invoiceHeader, int invoiceLineType) {
        return processCostCenterInvoice(costCenterReportLines, price, discount, decimals, priceFactor, false, invoiceHeader, invoiceLineType);
    }

    /**
     * Unlike the price-skip case in processCostCenterInvoiceFillDelQty, lines whose amount is left
     * untouched because the price is -999 do not count in the returned total.
     */
    protected double processCostCenterInvoice(ArrayList costCenterReportLines, double price, double discount, int decimals, int priceFactor, boolean useRound5, InvoiceHeader invoiceHeader, int invoiceLineType) {
        if (priceFactor <= 0) {
            priceFactor = 1;
        }
        double amount = 0;
        if (costCenterReportLines == null || costCenterReportLines.size() == 0) {
            return amount;
        }
        Iterator it = costCenterReportLines.iterator();
        while (it.hasNext()) {
            CostCenterInvoiceLine costReportInfo = (CostCenterInvoiceLine) it.next();
            costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(), decimals));
            if (price != -999.0) {
                double coeff = 1;
                coeff = getCoefficientCalculation(invoiceHeader, invoiceLineType);
                double amountLine = ABSUtil.round(price * coeff  / priceFactor * costReportInfo.getQuantity() * (100 - discount) / 100, decimals);
                if (useRound5) {
                    amountLine = ABSUtil.round(amountLine, 0);
                }
                costReportInfo.setAmount(amountLine);
                amount += costReportInfo.getAmount();
            }
        }
        return amount;
    }

    /**
     * Sets each invoice line's delivered quantity from the per-cost-center table and returns the
     * sum over all lines.
     */
    protected int processCCDelAmounts(Hashtable deliveredAmtIncludingNoChargeCC, ArrayList costCenterInvoiceLines) {
        int amount = 0;
        Iterator it = costCenterInvoiceLines.iterator();
        while (it.hasNext()) {
            CostCenterInvoiceLine costReportInfo = (CostCenterInvoiceLine) it.next();
            costReportInfo.setDeliveredQuantity(getCCAmount(costReportInfo.getCostCenter(), deliveredAmtIncludingNoChargeCC));
            amount = amount + costReportInfo.getDeliveredQuantity();
        }
        return amount;
    }

    /**
     * Builds a single report line and a single invoice line for one cost center, both carrying the
     * invoice line's full billed quantity and amount. These replace the invoice line's cost center
     * lists. A null cost center leaves the invoice line unchanged.
     */
    protected void createDefaultCostCenterRecords(InvoiceLine invoiceLine, CostCenter costCenter, int year, int week) {
        if (costCenter == null) {
            return;
        }
        ArrayList costCenterReportLines = new ArrayList();
        CostCenterReport costReportInfo = new CostCenterReport();
        costReportInfo.setCostCenter(costCenter);
        costReportInfo.setYear(year);
        costReportInfo.setWeek(week);
        costReportInfo.setQuantity(invoiceLine.getBilledQty());
        costReportInfo.setAmount(invoiceLine.getAmount());
        costCenterReportLines.add(costReportInfo);

        invoiceLine.setAllCostCenterReportLines(costCenterReportLines);
        ArrayList costCenterInvoiceLines = new ArrayList();
        CostCenterInvoiceLine costCenterInvoiceLine = new CostCenterInvoiceLine();
        costCenterInvoiceLine.setCostCenter(costCenter);
        costCenterInvoiceLine.setQuantity(invoiceLine.getBilledQty());
        costCenterInvoiceLine.setAmount(invoiceLine.getAmount());
        costCenterInvoiceLines.add(costCenterInvoiceLine);
        invoiceLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);

    }

    protected void createDefaultCostCenterRecords(InvoiceLine invoiceLine, CostCenter costCenter) {
        // Year and week are taken from the invoice header's end date. The year is the one that
        // week belongs to, which can differ from the calendar year around new year.
        createDefaultCostCenterRecords(invoiceLine, costCenter, ABSUtil.getYearNumberOfWeek(invoiceLine.getInvoiceHeader().getEndDate()), ABSUtil.getWeekNumber(invoiceLine.getInvoiceHeader().getEndDate()));
    }

    /**
     * An invoice line matches a packing note line when product, size definition and finishing
     * method all have the same IDs. A null invoice line never matches, but a null packing note
     * line is not checked.
     */
    protected boolean match(InvoiceLineProduct invoiceLine, PackingNoteLine packingNoteLine) {
        if (invoiceLine == null) {
            return false;
        }
        if (invoiceLine.getProduct().getID() != packingNoteLine.getProduct().getID() ||
                invoiceLine.getSizeDefinition().getID() != packingNoteLine.getSizeDefinition().getID() ||
                invoiceLine.getFinishingMethod().getID() != packingNoteLine.getFinishingMethod().getID()) {
            return false;
        }
        return true;
    }

    protected double getTotalQuantityCostCenterReport(ArrayList costCenterLines) {
        double quantity = 0;
        Iterator it = costCenterLines.iterator();
        while (it.hasNext()) {
            CostCenterReport costReportInfo = (CostCenterReport) it.next();
            quantity += costReportInfo.getQuantity();
        }
        return quantity;
    }

    protected double getTotalAmountCostCenterInvoiceLine(ArrayList costCenterLines) {
        double amount = 0;
        Iterator it = costCenterLines.iterator();
        while (it.hasNext()) {
            CostCenterInvoiceLine costCenterInvoiceLines = (CostCenterInvoiceLine) it.next();
            amount += costCenterInvoiceLines.getAmount();
        }
        return amount;
    }

    protected double getDeliveredAmountCostCenterInvoiceLine(ArrayList costCenterLines) {
        double amount = 0;
        Iterator it = costCenterLines.iterator();
        while (it.hasNext()) {
            CostCenterInvoiceLine costCenterInvoiceLines = (CostCenterInvoiceLine) it.next();
            amount += costCenterInvoiceLines.getDeliveredQuantity();
        }
        return amount;
    }

    protected double getTotalAmountCostCenterReport(ArrayList costCenterLines) {
        double amount = 0;
        Iterator it = costCenterLines.iterator();
        while (it.hasNext()) {
            CostCenterReport costReportInfo = (CostCenterReport) it.next();
            amount += costReportInfo.getAmount();
        }
        return amount;
    }    
  
    /**
     * create the product invoiceline
     *
     */
    protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode, String customDescription, int billingMethod, int soilCountMethod, double price, double discount, double billedQty, int deliveredQty, int inventoryQty, double notRoundAmount, long processBU_ID) throws ServerArchipelException {
        return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, billingMethod, soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, notRoundAmount, processBU_ID, 0);
    }

    protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceLineType invoiceLineType, 
            InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode, 
            String customDescription, int billingMethod, int soilCountMethod, double price, double discount, double billedQty, 
            int deliveredQty, int inventoryQty, double notRoundAmount, long processBU_ID, 
            ProductListPerCustomer plpc) throws ServerArchipelException {
        // Passes an empty budget code and a soil quantity of 0.
        return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, billingMethod, soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, notRoundAmount, processBU_ID, 0, "", plpc);
    }
    

    protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition,
            FinishingMethod finMethod, String customCode, String customDescription, int billingMethod, int soilCountMethod, 
            double price, double discount, double billedQty, int deliveredQty, long inventoryQty, 
            double notRoundAmount, long processBU_ID, int soilQty) throws ServerArchipelException {
        return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, billingMethod, soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, notRoundAmount, processBU_ID, soilQty, "");
    }
    
    protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode, String customDescription, int billingMethod, int soilCountMethod, double price, double discount, double billedQty, int deliveredQty, long inventoryQty, double notRoundAmount, long processBU_ID, int soilQty, ProductListPerCustomer plpc) throws ServerArchipelException {
        return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, billingMethod, soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, notRoundAmount, processBU_ID, soilQty, "", plpc);
     }
    
    protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode, String customDescription, int billingMethod, int soilCountMethod, double price, double discount, double billedQty, int deliveredQty, long inventoryQty, double notRoundAmount, long processBU_ID, int soilQty, String budgetCode) throws ServerArchipelException {
        // Passes no product list per customer (null).
        return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, billingMethod, soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, notRoundAmount, processBU_ID, soilQty, budgetCode, null);
    }

    
    
}
