/*
 * Creates outstanding-loan invoice lines for one customer product from weekly rental quantities
 * between the invoice start date and the last Saturday before its end date. Quantities are read
 * per distribution point. With a split-invoice setting of 2 these are all of the customer's active
 * points. Otherwise, or when none are found, a single placeholder point carries the customer's
 * default cost center. Each positive weekly quantity of a point is booked against that point's
 * cost center, and weeks whose Saturday is a non-business day in arrear are left out. One line of
 * sub-type 42 is created per point that has quantities.
 */
package obvatia.bl.invgen.line.rent;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.invgen.costcenter.CostCenterInvoiceLineProcess;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineRentOutstandingLoan extends AbstractInvoiceLineGenerator {
	
	/**
	 * Source of the customer's active distribution points, queried only when invoices are split
	 * per point.
	 */
	IPDDistributionPoint pdDistributionPoint;
	/**
	 * Source of the rental quantities per year and week.
	 */
	IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
    
    InvoiceLineRentOutstandingLoan(int invoiceLineType, int invoiceLineSubType) {
		super(1, 0);
	}
    
    InvoiceLineRentOutstandingLoan() {
		this(1, 0);
	}
    
    public void createInvoiceLine(
                        AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator,
    		InvoiceLineRentInvoiceEntities iLineRent_InvoiceEntities,
            InvoiceHeader invoiceHeader, ProductListPerCustomer plpc) throws ServerArchipelException {
    	
    	ArrayList distributionPoints = null;

        CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class); 
        CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
       
        if (invoiceHeader.getCustomer().getSplitInvoices() == 2) {
        	distributionPoints = pdDistributionPoint.getAllActiveDistrbutionPointsForSelection(invoiceHeader.getCustomer().getID(),
                    -1,-1,-1,-1,-1, -1,-1,-1);
        }
        
        // The placeholder has only its cost center set, so the loop below runs once with the
        // default cost center.
        if (distributionPoints == null || distributionPoints.size() < 1) {
        	distributionPoints = new ArrayList();
        	DistributionPoint ds = new DistributionPoint();
        	CostCenter defaultCostCenter = customerInvoiceGenerator.getInvoiceEntities().getDefaultCostCenter(invoiceHeader.getCustomer().getID());
        	ds.setCostCenter(defaultCostCenter);
        	distributionPoints.add(ds);
        }

         customerInvoiceGenerator.write_debugMessage(3, "Create Outstanding Loan Invoice Lines");

        Iterator distPointIt = distributionPoints.iterator();

         // end of the period: the Saturday before the invoice end date
         Date lastSaturday = ABSUtil.getPrevDayBeforeDate(invoiceHeader.getEndDate(), Calendar.SATURDAY);

        // -999 means no current price for key 104. The line is still created with that price, but
        // its amount stays 0.
        double price = -999;
        if (plpc.getCurrentPrice(104)!=null) {
            price = plpc.getCurrentPrice(104).getPrice();
        }
        while (distPointIt.hasNext()) {
        	DistributionPoint dp = (DistributionPoint) distPointIt.next();
        	// All quantities read for this point are booked to its cost center.
        	CostCenter firstCostCenter = dp.getCostCenter();

        HashMap<Long,Long> rentQtyPerYearWeek = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomerPerYearWeek(
        		invoiceHeader.getCustomer().getID(),
                plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), 
                plpc.getFinishingMethod().getID()  , invoiceHeader.getStartDate(), 
                lastSaturday, dp.getID(), false, true, customerInvoiceGenerator.getSettingOrModule().isForCompanyLLG(), null, true);
        // A point without quantities in the period is skipped and gets no line.
        if (rentQtyPerYearWeek == null || rentQtyPerYearWeek.size() <= 0) {
			customerInvoiceGenerator.write_debugMessage(3, "RentOutstandingLoan Line not created; no rental quantities found in period: " + invoiceHeader.getStartDate() + "," + lastSaturday);
			continue;
		}		
        // Lists are created per point, so each line holds only its own point's entries.
        ArrayList costCenterReportLines = new ArrayList();
        ArrayList costCenterInvoiceLines = new ArrayList();
        double billQuantity = 0;
        for (Map.Entry<Long, Long> itRQAPerYearWeek : rentQtyPerYearWeek.entrySet()) {
        	Long yearWeek = itRQAPerYearWeek.getKey();
        	// Keys hold year * 100 + week: the quotient is the year and the last two digits are
        	// the week, so a key ending in 07 is week 7.
        	int year = (int) (yearWeek / 100);
        	int week = (int) (yearWeek % 100);
        	ArrayList nonBusinessDaysInArrear = iLineRent_InvoiceEntities.getNonBusinessDaysInArrear();
        	// Each week is identified by its Saturday; when that date is a non-business day in
        	// arrear, the week's quantity is not billed.
        	if (nonBusinessDaysInArrear != null && nonBusinessDaysInArrear.contains(ABSUtil.getDateFromYearWeekDayClear(year, week, Calendar.SATURDAY))) {
				continue;
			} 
        	long qty = rentQtyPerYearWeek.get(yearWeek);
        	// Zero and negative weekly quantities are not booked.
        	if (qty > 0) {
            ccrp.insertOrUpdateCostCenterReport(costCenterReportLines, firstCostCenter, year, week, qty);
            ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, firstCostCenter, qty);
        	}	
        }
        // Two digits beyond the invoice amount decimals are kept for this intermediate result.
        billQuantity = ccrp.processCostCenterReport(costCenterReportLines, price, 0,
                invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, plpc.getFinishingMethod().getPriceFactor());   

        double notRoundedAmount = 0;
        if (price != -999) {
            notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLines, price, 0,
                    invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, plpc.getFinishingMethod().getPriceFactor(), 1);
        }
        InvoiceLineProduct invLine = createProductInvoiceLine(
                customerInvoiceGenerator.getInvoiceEntities().getInvoiceLineTypes().get(1),
                invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
                plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(),
                price, 0, billQuantity, 0, 0, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc, invoiceLineSubType, notRoundedAmount);
        // Sub-type 42 overrides the sub-type passed in the call. Unlike new-loan lines, no start
        // date, end date or remark is set here.
        invLine.setInvoiceLineSubType(42L);
        invLine.setAllCostCenterReportLines(costCenterReportLines);
        invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
        
        }

    }


}
