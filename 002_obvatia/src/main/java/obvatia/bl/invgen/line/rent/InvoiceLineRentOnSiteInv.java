/*
 * Builds rent invoice lines for one customer product from on-site inventory adjustment quantities
 * reported per cost center and week. Each row whose week is active for the product gets the rent
 * price valid at that week's end, converted to a monthly price for invoice frequency 112. The
 * quantities are then collected into report and invoice lists grouped by that price. A second pass
 * turns each price group into one invoice line, optionally folding the discount into a net price,
 * and skips groups whose processed quantity is not positive. Nothing is created when there are no
 * helper dates, no adjustment rows or no active week.
 */
package obvatia.bl.invgen.line.rent;

import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineRentOnSiteInv extends AbstractInvoiceLineGenerator {
    
	InvoiceLineRentOnSiteInv() {
		this(1, 0);
	}
	
	protected InvoiceLineRentOnSiteInv(int invoiceLineType, int invoiceLineSubType) {
		super(invoiceLineType, invoiceLineSubType);
	}
	
	/**
     * This function creates all the RENT invoice lines for a product list per customer from the 'OSIA' info
     */
    public void createRENTInvoiceLinesFromOSIA(InvoiceHeader invoiceHeader, ArrayList currHelperDates, ProductListPerCustomer plpc, 
            HashMap deliveredAmtIncludingNoChargePerPrice, HashMap<Date, Double> allActiveRENTPricesPerDate) throws ServerArchipelException {

    	
    	// Helper dates come from the invoice entities of custInvGen and decide for which dates the
    	// adjustments are read.
    	ArrayList<Date> helperDates = custInvGen.getInvoiceEntities().getHelperDates();
        if (helperDates == null || helperDates.size() == 0) {
            return;
        }

        custInvGen.write_debugMessage(3, "process OSIA");

        
        // Discount looked up with key 2. It applies to every price group unless net prices are
        // shown on the invoice.
        double discount = plpc.getCurrentDiscountValue(2);

        // By default every helper date is read; for the listed frequencies only the last one is
        // kept, so adjustments are read for a single date.
        ArrayList endWeekends = helperDates;
        // for these invoice frequencies only the last helper date of the invoice period is used
        if (invoiceHeader.getInvoiceFrequency().getID() == 115L || 
        		invoiceHeader.getInvoiceFrequency().getID() == 112L||
        		isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())) {
        	endWeekends = new ArrayList();
        	endWeekends.add(helperDates.get(helperDates.size()-1));
        }

        HashMap costCenterReportLinesPerPrice = new HashMap();
        HashMap costCenterInvoiceLinesPerPrice = new HashMap();
        
        ArrayList costCenterReportLinesFromOSIA = pdOnSiteInventoryAdjustment.getOSIAtoInvoicePerCostCenter(
        		invoiceHeader.getCustomer().getID(),
                plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), 
                plpc.getFinishingMethod().getID(), endWeekends);

        // if there is nothing in OSIA for this product => nothing to create
        if (costCenterReportLinesFromOSIA == null || costCenterReportLinesFromOSIA.size() == 0) {
            return;
        }
        // A contract coefficient of 0 is treated as 1 so it can act as a factor. For frequency 112
        // it may be replaced inside the loop, and the value left after the last row is the one
        // later set on every line.
        double coef = invoiceHeader.getCustomer().getContractCoefficient() == 0 ? 1 : invoiceHeader.getCustomer().getContractCoefficient();
        Iterator it = costCenterReportLinesFromOSIA.iterator();
        while (it.hasNext()) {
            CostCenterReport ccri = (CostCenterReport) it.next();
            
            // The row's year and week become a date on the first day of that week, taken from the
            // default Calendar's locale. That date is moved to the week's last day, which then
            // drives the activity check, the price lookup and the report entry.
            Date endOfWeek = ABSUtil.getDateLastDayOfWeek(ABSUtil.getDateFromYearWeekDayClear(ccri.getYear(), ccri.getWeek(), Calendar.getInstance().getFirstDayOfWeek()));
            
            // weeks in which the plpc is inactive are skipped
            if (!plpc.isActive(endOfWeek)) {
				continue;
			}

			double price = ilR_UtilityBean.getPriceAtWeekend(endOfWeek, allActiveRENTPricesPerDate, false);
            
            
            if (invoiceHeader.getInvoiceFrequency().getID() == 112L) {
  				// extra code for the monthly price
  				GenericPrice rentPriceFromPLPC = plpc.getCurrentPrice(2);
  				// Only a CustomerRentPrice carries its own coefficient; for any other price the
  				// previous coefficient is kept.
  				if (rentPriceFromPLPC instanceof CustomerRentPrice) {
  					coef = ((CustomerRentPrice) rentPriceFromPLPC).getCoefficient();
  				}
  				price = transformInMonthlyPrice(price, invoiceHeader, coef, settingsAndModules.hasModule("BM2EXCESS"), settingsAndModules.getCoefficientCalculationSS());
  				// end extra code for the monthly price
  			}
              
            // The HT variants group entries by price, so rows from weeks with different prices
            // land in different groups and later on different lines.
            ccrp.insertOrUpdateCostCenterReportHT(
                    costCenterReportLinesPerPrice, ccri.getCostCenter(), endOfWeek, ccri.getQuantity(), price, false, 0.);
            ccil.insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, ccri.getCostCenter(), ccri.getQuantity(), price);
        } // end while
        
        if (costCenterReportLinesPerPrice == null || costCenterReportLinesPerPrice.size() == 0 ) {
            return;
        }
        // HashMap keys have no defined order, so the order in which price groups become lines is
        // not fixed.
        Iterator itCostCenterReportLinesPerPrice = costCenterReportLinesPerPrice.keySet().iterator();
        while (itCostCenterReportLinesPerPrice.hasNext()) {
            Double dPrice = (Double) itCostCenterReportLinesPerPrice.next();
            ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(dPrice);
            ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(dPrice);
            double price = dPrice.doubleValue();
            // Each group works on its own copy of the discount, so zeroing it for net prices does
            // not affect the next group.
            double discount1 = discount;
            
            boolean isNETPRICEONINVOICE = custInvGen.getSettingOrModule().isNETPRICEONINVOICE();
            // With net prices on the invoice, the discount is folded into the price, rounded to
            // the customer currency's decimals, and the line shows no discount. The -999 marker is
            // left untouched.
            if(isNETPRICEONINVOICE && price != -999){
            	price = getNETPrice(price, discount1, invoiceHeader.getCustomer().getCurrency().getDecimals());
            	discount1 = 0;
            }
            
            int deliveredAmtIncludingNoCharge = ilR_UtilityBean.getDeliveredAmtIncludingNoChargefromHTHT(dPrice, deliveredAmtIncludingNoChargePerPrice);
            
            double quantity = ccrp.processCostCenterReport(costCenterReportLines, price, discount1, 
                    invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, plpc.getFinishingMethod().getPriceFactor());
            
            custInvGen.write_debugMessage(3, "price = " + price + " " + "quantity=" + quantity);
            // A group whose processed quantity is zero or negative produces no line.
            if(quantity <=0){
            	continue;
            }          
            	
            double notRoundedAmount = 0;
            if (price != -999) {
                // The amount is computed only for a known price, together with the delivered
                // amounts per price map; it stays 0 otherwise.
                notRoundedAmount = processCostCenterInvoiceFillDelQty(costCenterInvoiceLines, price, discount1,
                        invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, deliveredAmtIncludingNoChargePerPrice,
                        plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);               
            }
            
            // The line is booked on the plpc's rent business unit, and the last two arguments are
            // passed as 0.
            InvoiceLine invLine = (InvoiceLine) createProductInvoiceLine(
            		invoiceEntities.getInvoiceLineTypes().get(1),
                    invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
                    plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(),
                    price, discount1,
                    quantity, deliveredAmtIncludingNoCharge, 0, notRoundedAmount, plpc.getRentBusinessUnit().getID(), 0, "", plpc, 0, 0);

            if (invoiceHeader.getInvoiceFrequency().getID() == 112L) {
				// extra code for monthly price
            	invLine.setContractCoefficient(coef);
				// end extra code for monthly price
			}
            
            invLine.setAllCostCenterReportLines(costCenterReportLines);
            invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
        } // end while
        
        // The maps are emptied at the end; the created lines keep the lists taken from them, not
        // the maps themselves.
        costCenterReportLinesPerPrice.clear();
        costCenterInvoiceLinesPerPrice.clear();
        costCenterReportLinesFromOSIA = null;
        costCenterReportLinesPerPrice = null;
        costCenterInvoiceLinesPerPrice = null;
    }

}
