package obvatia.bl.billing;

import obvatia.bl.customer.CostCenter;
import obvatia.bl.garment.ProductSizePrice;
import obvatia.bl.plant.BusinessUnit;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Kept only for the older invoice mechanism. Every helper below merges into an existing line or
 * appends a new one, so one list never holds two lines for the same key.
 */
@Deprecated
public class InvoiceGeneratorBasic extends AbstractInvoiceGenerator_OldMechanism {

	protected Hashtable allProcessingBUPerActivity;
	protected boolean defaultBUisProcessBU;

	//methods to fill costCenterReportLines arrays
	//------------------------------------------
	protected double insertOrUpdateCostCenterReport(ArrayList costCenterReportLines, CostCenter costCenter, 
			int year, int week, double quantity) {
		return insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity, false);
	}

	/**
	 * Merges a quantity into the line for this cost center, year and week, or appends one. Returns
	 * the line's running total, which the caller can use as a cumulative figure.
	 */
	protected double insertOrUpdateCostCenterReport(ArrayList costCenterReportLines, CostCenter costCenter, 
			int year, int week, double quantity, boolean removeZeroQtyLine) {
		CostCenterReport costReportInfo;
		for(Iterator it = costCenterReportLines.iterator(); it.hasNext(); ){
			costReportInfo = (CostCenterReport)it.next();
			// Lines are matched on cost center ID together with year and week. The same cost
			// center in another week gets a separate line.
			if(costReportInfo.getCostCenter().getID() == costCenter.getID()
					&& costReportInfo.getYear() == year
					&& costReportInfo.getWeek() == week) {
				costReportInfo.setQuantity(costReportInfo.getQuantity() + quantity);
				// The zero test is an exact double comparison. A total left at 1e-12 by rounding
				// stays in the list. The removed line's total (0.0) is still returned below.
				if(removeZeroQtyLine && costReportInfo.getQuantity() == 0.0) it.remove();
				return costReportInfo.getQuantity();
			}
		}
		CostCenterReport costReportInfo1 = new CostCenterReport();
		costReportInfo1.setCostCenter(costCenter);
		costReportInfo1.setYear(year);
		costReportInfo1.setWeek(week);
		costReportInfo1.setQuantity(quantity);
		costCenterReportLines.add(costReportInfo1);
		return costReportInfo1.getQuantity();
	}

	/**
	 * Adds the quantity, minimum and delivered figures each on its own. No clamping happens here,
	 * so the caller decides how they relate.
	 */
	protected void insertOrUpdateCostCenterReport_UnderuseUK(ArrayList costCenterReportLines, CostCenter costCenter, 
			int year, int week, double quantity, double minimumQty, double deliveredQty) {
		CostCenterReport costReportInfo;
		for(Iterator it = costCenterReportLines.iterator(); it.hasNext(); ){
			costReportInfo = (CostCenterReport)it.next();
			if(costReportInfo.getCostCenter().getID() == costCenter.getID()
					&& costReportInfo.getYear() == year
					&& costReportInfo.getWeek() == week) {
				costReportInfo.setQuantity(costReportInfo.getQuantity() + quantity);
				costReportInfo.setMinimumQty(costReportInfo.getMinimumQty() + minimumQty);
				costReportInfo.setDeliveredQty(costReportInfo.getDeliveredQty() + deliveredQty);
				return;
			}
		}
		CostCenterReport costReportInfo1 = new CostCenterReport();
		costReportInfo1.setCostCenter(costCenter);
		costReportInfo1.setYear(year);
		costReportInfo1.setWeek(week);
		costReportInfo1.setQuantity(quantity);
		costReportInfo1.setMinimumQty(minimumQty);
		costReportInfo1.setDeliveredQty(deliveredQty);
		costCenterReportLines.add(costReportInfo1);
	}

	/**
	 * Caps the running total of a week at minimumQty. Example: existing 8, adding 5, minimum 10
	 * gives 10, not 13. The returned value is the capped total.
	 */
	protected double insertOrUpdateCostCenterReport_Excess(ArrayList costCenterReportLines, CostCenter costCenter, 
			java.sql.Date date, double quantity, double minimumQty) {
		// Year and week come from ABSUtil, so the lines match lines filed by year and week through
		// the other overloads, as long as the same week numbering is used.
		int year = ABSUtil.getYearNumberOfWeek(date);
		int week = ABSUtil.getWeekNumber(date);
		CostCenterReport costReportInfo;
		for(Iterator it = costCenterReportLines.iterator(); it.hasNext(); ){
			costReportInfo = (CostCenterReport)it.next();
			if(costReportInfo.getCostCenter().getID() == costCenter.getID()
					&& costReportInfo.getYear() == year
					&& costReportInfo.getWeek() == week) {
				// A total that would go below zero is also set to minimumQty, not to zero.
				// Example: existing 2, adding -5, minimum 10 gives 10.
				costReportInfo.setQuantity(costReportInfo.getQuantity() + quantity > minimumQty 
						|| costReportInfo.getQuantity() + quantity < 0.0 ? minimumQty : costReportInfo.getQuantity() + quantity);
				return costReportInfo.getQuantity();
			}
		}
		CostCenterReport costReportInfo1 = new CostCenterReport();
		costReportInfo1.setCostCenter(costCenter);
		costReportInfo1.setYear(year);
		costReportInfo1.setWeek(week);
		// A new line follows the same rule: above the minimum, or negative, becomes minimumQty.
		costReportInfo1.setQuantity(quantity > minimumQty || quantity < 0.0 ? minimumQty : quantity);
		costCenterReportLines.add(costReportInfo1);
		return costReportInfo1.getQuantity();
	}

	/**
	 * Accumulates quantity and amount side by side. The amount is never derived from the quantity
	 * here.
	 */
	protected void insertOrUpdateCostCenterReport(ArrayList costCenterReportLines, CostCenter costCenter, 
			int year, int week, double quantity, double amount) {
		CostCenterReport costReportInfo;
		for(Iterator it = costCenterReportLines.iterator(); it.hasNext(); ){
			costReportInfo = (CostCenterReport)it.next();
			if(costReportInfo.getCostCenter().getID() == costCenter.getID()
					&& costReportInfo.getYear() == year
					&& costReportInfo.getWeek() == week) {
				costReportInfo.setQuantity(costReportInfo.getQuantity() + quantity);
				costReportInfo.setAmount(costReportInfo.getAmount() + amount);
				return;
			}
		}
		CostCenterReport costReportInfo1 = new CostCenterReport();
		costReportInfo1.setCostCenter(costCenter);
		costReportInfo1.setYear(year);
		costReportInfo1.setWeek(week);
		costReportInfo1.setQuantity(quantity);
		costReportInfo1.setAmount(amount);
		costCenterReportLines.add(costReportInfo1);
	}

	/**
	 * Lines are grouped per KeyStructure of budget and price, with an empty third part. Matching
	 * on that key relies on KeyStructure's equals and hashCode.
	 */
	protected void insertOrUpdateCostCenterReportHTBudget(Hashtable costCenterReportLinesPerPrice, CostCenter costCenter
			, int year, int week, double quantity, double price, String budget) {
		KeyStructure key = new KeyStructure(budget, price, ""); 
		ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(key);
		// A fresh list only enters the table through the put below. The put also re-stores an
		// existing list, which does no harm.
		if(costCenterReportLines == null) costCenterReportLines = new ArrayList();
		insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity);
		costCenterReportLinesPerPrice.put(key, costCenterReportLines);
	}

	protected void insertOrUpdateCostCenterReportHT(Hashtable costCenterReportLinesPerPrice, CostCenter costCenter
			, int year, int week, double quantity, double price) {
		// The double price is boxed to Double as the key. Equal values share a bucket, but
		// Double.equals treats 0.0 and -0.0 as different keys.
		ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(price);
		if(costCenterReportLines == null) costCenterReportLines = new ArrayList();
		insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity);
		costCenterReportLinesPerPrice.put(price, costCenterReportLines);
	}

	protected void insertOrUpdateCostCenterReportHT(Hashtable costCenterReportLinesPerPrice, CostCenter costCenter
			, int year, int week, double quantity, double amount, double price) {
		ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(price);
		if(costCenterReportLines == null) costCenterReportLines = new ArrayList();
		insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity, amount);
		costCenterReportLinesPerPrice.put(price, costCenterReportLines);
	}

	protected void insertOrUpdateCostCenterReportHTBudget(Hashtable costCenterReportLinesPerPrice, CostCenter costCenter
			, int year, int week, double quantity, double amount, double price, String budget) {
		KeyStructure key = new KeyStructure(budget, price, ""); 
		ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(key);
		if(costCenterReportLines == null) costCenterReportLines = new ArrayList();
		insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity, amount);
		costCenterReportLinesPerPrice.put(key, costCenterReportLines);
	}

	protected void insertOrUpdateCostCenterReportHT(Hashtable costCenterReportLinesPerPrice, CostCenter costCenter
			, java.sql.Date date, double quantity, double price) {
		// Plain accumulation with no excess cap. The minimum of 0.0 is ignored because
		// chargeExcess is false.
		insertOrUpdateCostCenterReportHT(costCenterReportLinesPerPrice, costCenter, date, quantity, price, false, 0.0);
	}
	
	/**
	 * Returns the line's running total after the update, capped when chargeExcess is set. Callers
	 * can use it to see how much of the minimum is used up.
	 */
	protected double insertOrUpdateCostCenterReportHT(Hashtable costCenterReportLinesPerPrice, CostCenter costCenter
			, java.sql.Date date, double quantity, double price, boolean chargeExcess, double minimumQty) {
		ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(price);
		if(costCenterReportLines == null) costCenterReportLines = new ArrayList();
		double qty = 0.0;
		if(chargeExcess) {
			qty = insertOrUpdateCostCenterReport_Excess(costCenterReportLines, costCenter, date, quantity, minimumQty);
		}else {
			qty = insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, date, quantity);
		}
		costCenterReportLinesPerPrice.put(price, costCenterReportLines);
		return qty;
	}

	protected void insertOrUpdateCostCenterReportHTBudgetPrice(Hashtable costCenterReportLinesPerPrice, CostCenter costCenter
			, java.sql.Date date, double quantity, double price, String budget) {
		KeyStructure key = new KeyStructure(budget, price, ""); 
		ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(key);
		if(costCenterReportLines == null) costCenterReportLines = new ArrayList();
		insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, date, quantity);
		costCenterReportLinesPerPrice.put(key, costCenterReportLines);
	}

	/**
	 * Keyed by product, size and price, so the same price on two products stays in separate lists.
	 */
	protected void insertOrUpdateCostCenterReportHT(Hashtable costCenterReportLinesPerProductSizePrice, CostCenter costCenter
			, int year, int week, double quantity, double amount, double price, long productID, long sizeID) {
		ProductSizePrice psp = new ProductSizePrice(productID, sizeID, price);
		ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerProductSizePrice.get(psp);
		if(costCenterReportLines == null) costCenterReportLines = new ArrayList();
		insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity, amount);
		costCenterReportLinesPerProductSizePrice.put(psp, costCenterReportLines);
	}

	/**
	 * Same grouping as the cost center variant, but each entry is an invoice line activity that
	 * also records the processing BU.
	 */
	protected void insertOrUpdateInvoiceLineActivitiesPeProductSizePrice(Hashtable invoiceLineActivitiesPeProductSizePrice,
			BusinessUnit procBU, CostCenter costCenter
			, int year, int week, double quantity, double amount, double price, long productID, long sizeID) {
		ProductSizePrice psp = new ProductSizePrice(productID, sizeID, price);
		ArrayList invoiceLineActivities = (ArrayList)invoiceLineActivitiesPeProductSizePrice.get(psp);
		if(invoiceLineActivities == null) invoiceLineActivities = new ArrayList();
		insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivities, procBU, costCenter, year, week, quantity, amount);
		invoiceLineActivitiesPeProductSizePrice.put(psp, invoiceLineActivities);
	}

	/**
	 * Grouped by budget code alone, with no price part in the key.
	 */
	protected void insertOrUpdateCostCenterReportBudget(Hashtable costCenterReportLinesPerBudget, CostCenter costCenter
			, int year, int week, double quantity, String budgetCode) {
		ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerBudget.get(budgetCode);
		if(costCenterReportLines == null) costCenterReportLines = new ArrayList();
		insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity);
		costCenterReportLinesPerBudget.put(budgetCode, costCenterReportLines);
	}

	//methods to fill costCenterInvoiceLines arrays
	//---------------------------------------------
	protected void insertOrUpdateCostCenterInvoiceBudget(Hashtable costCenterInvoiceLinesPerBudget, CostCenter costCenter
			, double quantity, boolean updateDelQty, String budgetCode) {
		ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerBudget.get(budgetCode);
		if(costCenterInvoiceLines == null) costCenterInvoiceLines = new ArrayList();
		insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, quantity, updateDelQty);
		costCenterInvoiceLinesPerBudget.put(budgetCode, costCenterInvoiceLines);
	}

	protected void insertOrUpdateCostCenterInvoiceHT(Hashtable costCenterInvoiceLinesPerPrice, CostCenter costCenter
			, double quantity, double amount, double price) {
		// Delivered quantity defaults to quantity, and it is not recorded because updateDelQty is
		// false.
		insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, costCenter, quantity, amount, price
				, quantity, false);
	}

	protected void insertOrUpdateCostCenterInvoiceHT(Hashtable costCenterInvoiceLinesPerPrice, CostCenter costCenter
			, double quantity, double amount, double price, double deliveredQty, boolean updateDelQty) {
		ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerPrice.get(price);
		if(costCenterInvoiceLines == null) costCenterInvoiceLines = new ArrayList();
		insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, amount, deliveredQty, updateDelQty);
		costCenterInvoiceLinesPerPrice.put(price, costCenterInvoiceLines);
	}

	protected void insertOrUpdateCostCenterInvoiceHTBudget(Hashtable costCenterInvoiceLinesPerPrice, CostCenter costCenter
			, double quantity, double amount, double price, double deliveredQty, boolean updateDelQty, String budget) {
		KeyStructure key = new KeyStructure(budget, price, ""); 
		ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerPrice.get(key);
		if(costCenterInvoiceLines == null) costCenterInvoiceLines = new ArrayList();
		insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, amount, deliveredQty, updateDelQty);
		costCenterInvoiceLinesPerPrice.put(key, costCenterInvoiceLines);
	}

	protected void insertOrUpdateCostCenterInvoiceHT(Hashtable costCenterInvoiceLinesPerPrice, CostCenter costCenter 
			, double quantity, double price) {
		// Defaults: delivered equals quantity, delivered is not tracked, and there is no excess
		// cap.
		insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, costCenter, quantity, price, quantity, false, false, 0.0);
	}

	protected void insertOrUpdateCostCenterInvoiceHT(Hashtable costCenterInvoiceLinesPerPrice, CostCenter costCenter, 
			double quantity, double price, double deliveredQty, boolean updateDelQty) {
		insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, costCenter, quantity, price, deliveredQty, updateDelQty, false, 0.0);
	}

	/**
	 * chargeExcess picks the capped merge. minimumQty is only read in that branch.
	 */
	protected void insertOrUpdateCostCenterInvoiceHT(Hashtable costCenterInvoiceLinesPerPrice, CostCenter costCenter, 
			double quantity, double price, double deliveredQty, boolean updateDelQty, boolean chargeExcess, double minimumQty) {
		ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerPrice.get(price);
		if(costCenterInvoiceLines == null) costCenterInvoiceLines = new ArrayList();
		if(chargeExcess) {
			insertOrUpdateCostCenterInvoice_Excess(costCenterInvoiceLines, costCenter, quantity, deliveredQty, updateDelQty, minimumQty);
		}else {
			insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, deliveredQty, updateDelQty);
		}
		costCenterInvoiceLinesPerPrice.put(price, costCenterInvoiceLines);
	}
	
	/**
	 * Same as the price-keyed variant, but keyed by budget and price.
	 */
	protected void insertOrUpdateCostCenterInvoiceHTBudget(Hashtable costCenterInvoiceLinesPerPrice, CostCenter costCenter, 
			double quantity, double price, double deliveredQty, boolean updateDelQty, boolean chargeExcess, double minimumQty, String budget) {
		KeyStructure key = new KeyStructure(budget, price, ""); 
		ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerPrice.get(key);
		if(costCenterInvoiceLines == null) costCenterInvoiceLines = new ArrayList();
		if(chargeExcess) {
			insertOrUpdateCostCenterInvoice_Excess(costCenterInvoiceLines, costCenter, quantity, deliveredQty, updateDelQty, minimumQty);
		}else {
			insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, deliveredQty, updateDelQty);
		}
		costCenterInvoiceLinesPerPrice.put(key, costCenterInvoiceLines);
	}

	protected void insertOrUpdateCostCenterInvoiceHT(Hashtable costCenterInvoiceLinesPerProductSizePrice, CostCenter costCenter
			, double quantity, double price, double deliveredQty, long productID, long sizeID) {
		ProductSizePrice psp = new ProductSizePrice(productID, sizeID, price);
		ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerProductSizePrice.get(psp);
		if(costCenterInvoiceLines == null) costCenterInvoiceLines = new ArrayList();
		// Delivered quantity is never stored for product/size/price lines, since updateDelQty is
		// false.
		insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, deliveredQty, false);
		costCenterInvoiceLinesPerProductSizePrice.put(psp, costCenterInvoiceLines);
	}
	
	/**
	 * Invoice lines are matched on cost center alone, with no week. Only the upper cap applies
	 * here, so a negative total is kept as it is.
	 */
	protected void insertOrUpdateCostCenterInvoice_Excess(ArrayList costCenterInvoiceLines, CostCenter costCenter, double quantity, double deliveredQty, boolean updateDelQty, double minimumQty) {
		CostCenterInvoiceLine costReportInfo;
		for(Iterator it = costCenterInvoiceLines.iterator(); it.hasNext(); ){
			costReportInfo = (CostCenterInvoiceLine)it.next();
			if(costReportInfo.getCostCenter().getID() == costCenter.getID()) {
				costReportInfo.setQuantity(costReportInfo.getQuantity() + quantity > minimumQty ? minimumQty : costReportInfo.getQuantity() + quantity);
				// Delivered quantities are whole numbers. Both the delivered value and the minimum
				// are truncated toward zero before comparing. Example: 2.7 delivered with a
				// minimum of 10.9 adds 2 and caps at 10.
				if(updateDelQty) costReportInfo.setDeliveredQuantity(
						costReportInfo.getDeliveredQuantity()+(int)deliveredQty > (int)minimumQty ? (int)minimumQty : costReportInfo.getDeliveredQuantity()+(int)deliveredQty);
				return;
			}
		}
		CostCenterInvoiceLine costReportInfo1 = new CostCenterInvoiceLine();
		costReportInfo1.setCostCenter(costCenter);
		// A new line's quantity is capped at minimumQty, just as the merged totals are.
		costReportInfo1.setQuantity(quantity > minimumQty ? minimumQty : quantity);
		if(updateDelQty) costReportInfo1.setDeliveredQuantity((int)deliveredQty);
		costCenterInvoiceLines.add(costReportInfo1);
	}

	//utility methods
	//---------------
	protected double insertOrUpdateCostCenterReport(ArrayList costCenterReportLines, CostCenter costCenter, 
			java.sql.Date date, double quantity) {
		int year = ABSUtil.getYearNumberOfWeek(date);
		int week = ABSUtil.getWeekNumber(date);
		return insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity);
	}

	protected void insertOrUpdateCostCenterInvoice(ArrayList costCenterInvoiceLines, CostCenter costCenter, 
			double quantity) {
		// Delivered quantity equals quantity but is not stored.
		insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, quantity, false);
	}

	protected void insertOrUpdateCostCenterInvoice(ArrayList costCenterInvoiceLines, CostCenter costCenter, 
			double quantity, double deliveredQty, boolean updateDelQty) {
		insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, deliveredQty, updateDelQty, false);
	}
	
	protected void insertOrUpdateCostCenterInvoice(ArrayList costCenterInvoiceLines, CostCenter costCenter, 
			double quantity, double deliveredQty, boolean updateDelQty, boolean removeZeroQtyLine) {
		CostCenterInvoiceLine costReportInfo;
		for(Iterator it = costCenterInvoiceLines.iterator(); it.hasNext(); ){
			costReportInfo = (CostCenterInvoiceLine)it.next();
			// Delivered quantity is truncated with (int) on every merge. Repeated 0.5 deliveries
			// therefore add nothing.
			if(costReportInfo.getCostCenter().getID() == costCenter.getID()) {
				costReportInfo.setQuantity(costReportInfo.getQuantity() + quantity);
				if(updateDelQty) costReportInfo.setDeliveredQuantity(
						costReportInfo.getDeliveredQuantity()+(int)deliveredQty);
				// A line whose total returns exactly to 0.0 is dropped only when removeZeroQtyLine
				// is set. Delivered has already been updated by then.
				if(removeZeroQtyLine && costReportInfo.getQuantity() == 0.0) it.remove();
				return;
			}
		}
		CostCenterInvoiceLine costReportInfo1 = new CostCenterInvoiceLine();
		costReportInfo1.setCostCenter(costCenter);
		costReportInfo1.setQuantity(quantity);
		if(updateDelQty) costReportInfo1.setDeliveredQuantity((int)deliveredQty);
		costCenterInvoiceLines.add(costReportInfo1);
	}
	
	/**
	 * Only adds the amount to an existing line for this cost center. If there is no line, nothing
	 * happens and no line is created.
	 */
	protected void updateCostCenterInvoice(ArrayList costCenterInvoiceLines, CostCenter costCenter, double amount) {
		CostCenterInvoiceLine costReportInfo;
		for(Iterator it = costCenterInvoiceLines.iterator(); it.hasNext(); ){
			costReportInfo = (CostCenterInvoiceLine)it.next();
			if(costReportInfo.getCostCenter().getID() == costCenter.getID()) {
				costReportInfo.setAmount(
						costReportInfo.getAmount() + amount);
				return;
			}
		}
	}

	protected void insertOrUpdateCostCenterInvoice(ArrayList costCenterInvoiceLines, CostCenter costCenter, 
			double quantity, double amount) {
		insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, amount, quantity, false);
	}

}
