/*
 * Accumulates billing quantities into per-cost-center weekly report lines, per-cost-center invoice
 * lines, line additions and per-business-unit activity lines, which callers keep in Hashtables
 * keyed by price, by a budget-and-price KeyStructure or by a ProductSizePrice. The insertOrUpdate
 * helpers add to the matching line or append a new one. The removeQuantity methods later take
 * free-of-charge quantities back out of the same lines, and the process methods round the
 * quantities and derive amounts. Invoice lines are built by overload chains that end in
 * fillInvoiceLine, which decides whether a line joins the header; other helpers set prices per
 * date, collapse model lines and copy product list entries per size.
 */
package obvatia.bl.billing;

import obvatia.bl.customer.CostCenter;
import obvatia.bl.garment.ProductSizePrice;
import obvatia.bl.plant.BusinessUnit;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.WearerEmployment;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.HashMap;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.ServerArchipelException;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.bl.garment.SQMatInCirculation;
import obvatia.bl.garment.SQSetInCirculation;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLinePerDelScheme;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.pwb.ClientDeliveryNoteSpecCharge;
import java.util.Collections;
import java.util.Comparator;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliverySchemeProcedures;
import java.io.IOException;
import obvatia.bl.customer.CustomerRentDiscount;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.CustomerWashDiscount;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.GeneralRentDiscount;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GeneralWashDiscount;
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.garment.SQMaxItemInCirculation;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.dto.delivery.DTOPackingNote;
import java.util.HashSet;
import obvatia.bl.pwb.ClientBillingInfo;

/**
 * Deprecated helper layer for the old invoicing mechanism. Most methods keep no state of their
 * own: they change the Hashtables, lists, invoice lines and product list entries the caller hands
 * in. The caller owns those collections and must pass the same ones to the insert, remove and
 * process steps that belong together, or quantities taken out in one step will not line up with
 * what was added in another.
 */
@Deprecated
public class InvoiceGeneratorBasic extends AbstractInvoiceGenerator_OldMechanism {

	protected Hashtable allProcessingBUPerActivity;
	protected boolean defaultBUisProcessBU;

	//methods to fill costCenterReportLines arrays
	//------------------------------------------
	protected double insertOrUpdateCostCenterReport(ArrayList costCenterReportLines, CostCenter costCenter, 
			int year, int week, double quantity) {
		// Delegates with removeZeroQtyLine false, so a line whose running total reaches zero stays
		// in the list and keeps its cost center and week.
		return insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity, false);
	}

	protected double insertOrUpdateCostCenterReport(ArrayList costCenterReportLines, CostCenter costCenter, 
			int year, int week, double quantity, boolean removeZeroQtyLine) {
		// Looks for the line with the same cost center ID, year and week. Every insert into such a
		// list goes through a search like this one, so a list filled only by these helpers holds
		// at most one line per triple, and stopping at the first match loses nothing.
		CostCenterReport costReportInfo;
		for(Iterator it = costCenterReportLines.iterator(); it.hasNext(); ){
			costReportInfo = (CostCenterReport)it.next();
			// Cost centers are matched by ID rather than by equals, so two CostCenter objects
			// loaded separately for the same record still hit the same line.
			if(costReportInfo.getCostCenter().getID() == costCenter.getID()
					&& costReportInfo.getYear() == year
					&& costReportInfo.getWeek() == week) {
				// The quantity is signed: a negative value lowers the running total, which is how
				// callers take quantity back out. For example, 7 + (-3) leaves 4 on the line.
				costReportInfo.setQuantity(costReportInfo.getQuantity() + quantity);
				// With removeZeroQtyLine, a line whose total lands exactly on 0.0 is dropped
				// through the iterator, the only way to remove it during this loop without a
				// ConcurrentModificationException. The method still returns 0.0, read from the
				// removed object.
				if(removeZeroQtyLine && costReportInfo.getQuantity() == 0.0) it.remove();
				return costReportInfo.getQuantity();
			}
		}
		// No match: a new line is appended that starts at the given quantity, even when that
		// quantity is zero or negative. Its amount keeps whatever default CostCenterReport gives
		// it.
		CostCenterReport costReportInfo1 = new CostCenterReport();
		costReportInfo1.setCostCenter(costCenter);
		costReportInfo1.setYear(year);
		costReportInfo1.setWeek(week);
		costReportInfo1.setQuantity(quantity);
		costCenterReportLines.add(costReportInfo1);
		return costReportInfo1.getQuantity();
	}

	protected void insertOrUpdateCostCenterReport_UnderuseUK(ArrayList costCenterReportLines, CostCenter costCenter, 
			int year, int week, double quantity, double minimumQty, double deliveredQty) {
		// Underuse variant. On a match it adds quantity, minimumQty and deliveredQty to the line's
		// three running totals, so after several calls for the same cost center and week each
		// field holds the sum of what was passed; two calls with minimumQty 10 give 20. Nothing is
		// returned, and a line is never removed here.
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

	protected double insertOrUpdateCostCenterReport_Excess(ArrayList costCenterReportLines, CostCenter costCenter, 
			java.sql.Date date, double quantity, double minimumQty) {
		// The week key comes from the date through getYearNumberOfWeek and getWeekNumber, the same
		// pair the date overload of insertOrUpdateCostCenterReport uses. Report lines written
		// through the excess path and through the plain path for one date therefore share a year
		// and week.
		int year = ABSUtil.getYearNumberOfWeek(date);
		int week = ABSUtil.getWeekNumber(date);
		CostCenterReport costReportInfo;
		for(Iterator it = costCenterReportLines.iterator(); it.hasNext(); ){
			costReportInfo = (CostCenterReport)it.next();
			if(costReportInfo.getCostCenter().getID() == costCenter.getID()
					&& costReportInfo.getYear() == year
					&& costReportInfo.getWeek() == week) {
				// The summed quantity is clamped: when current plus quantity is above minimumQty
				// or below zero, the line is set to minimumQty itself. With minimumQty 10 and a
				// current total of 8, adding 5 gives 13 and stores 10, adding 1 stores 9, and
				// adding -9 gives -1, which also stores 10.
				costReportInfo.setQuantity(costReportInfo.getQuantity() + quantity > minimumQty 
						|| costReportInfo.getQuantity() + quantity < 0.0 ? minimumQty : costReportInfo.getQuantity() + quantity);
				return costReportInfo.getQuantity();
			}
		}
		CostCenterReport costReportInfo1 = new CostCenterReport();
		costReportInfo1.setCostCenter(costCenter);
		costReportInfo1.setYear(year);
		costReportInfo1.setWeek(week);
		// A new line follows the same rule on the quantity alone: 12 against a minimum of 10
		// stores 10, -2 stores 10, and 6 stores 6. The returned value is the stored, clamped
		// quantity.
		costReportInfo1.setQuantity(quantity > minimumQty || quantity < 0.0 ? minimumQty : quantity);
		costCenterReportLines.add(costReportInfo1);
		return costReportInfo1.getQuantity();
	}

	protected void insertOrUpdateCostCenterReport(ArrayList costCenterReportLines, CostCenter costCenter, 
			int year, int week, double quantity, double amount) {
		// Accumulates amount as well as quantity and keeps zero lines, unlike the
		// removeZeroQtyLine overload. Java picks this one when the sixth argument is a double
		// rather than a boolean, so a literal 0.0 instead of false decides which behaviour a
		// caller gets.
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

	protected void insertOrUpdateCostCenterReportHTBudget(Hashtable costCenterReportLinesPerPrice, CostCenter costCenter
			, int year, int week, double quantity, double price, String budget) {
		// Groups lines by a KeyStructure of budget code and price with an empty third part. The
		// table works only if KeyStructure equality treats two keys built from the same budget and
		// price as equal. Every HTBudget helper here builds the same key shape, and the remove and
		// merge methods read the keys back as KeyStructure.
		KeyStructure key = new KeyStructure(budget, price, ""); 
		ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(key);
		if(costCenterReportLines == null) costCenterReportLines = new ArrayList();
		insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity);
		// Putting the list back matters only when it was just created; an existing list has
		// already been changed in place.
		costCenterReportLinesPerPrice.put(key, costCenterReportLines);
	}

	protected void insertOrUpdateCostCenterReportHT(Hashtable costCenterReportLinesPerPrice, CostCenter costCenter
			, int year, int week, double quantity, double price) {
		// The double price is autoboxed to a Double key, so this table is keyed by price alone. It
		// must not be mixed with tables keyed by KeyStructure: a price of 12.5 here and a
		// KeyStructure for a budget and 12.5 are different entries.
		ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(price);
		if(costCenterReportLines == null) costCenterReportLines = new ArrayList();
		insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity);
		costCenterReportLinesPerPrice.put(price, costCenterReportLines);
	}

	protected void insertOrUpdateCostCenterReportHT(Hashtable costCenterReportLinesPerPrice, CostCenter costCenter
			, int year, int week, double quantity, double amount, double price) {
		// Same per-price grouping, but through the list overload that sums the amount together
		// with the quantity.
		ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(price);
		if(costCenterReportLines == null) costCenterReportLines = new ArrayList();
		insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity, amount);
		costCenterReportLinesPerPrice.put(price, costCenterReportLines);
	}

	protected void insertOrUpdateCostCenterReportHTBudget(Hashtable costCenterReportLinesPerPrice, CostCenter costCenter
			, int year, int week, double quantity, double amount, double price, String budget) {
		// Budget-and-price keyed twin of the method above, summing amount and quantity.
		KeyStructure key = new KeyStructure(budget, price, ""); 
		ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(key);
		if(costCenterReportLines == null) costCenterReportLines = new ArrayList();
		insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity, amount);
		costCenterReportLinesPerPrice.put(key, costCenterReportLines);
	}

	protected void insertOrUpdateCostCenterReportHT(Hashtable costCenterReportLinesPerPrice, CostCenter costCenter
			, java.sql.Date date, double quantity, double price) {
		// Delegates without excess charging, so minimumQty is ignored and the returned quantity is
		// discarded.
		insertOrUpdateCostCenterReportHT(costCenterReportLinesPerPrice, costCenter, date, quantity, price, false, 0.0);
	}
	
	protected double insertOrUpdateCostCenterReportHT(Hashtable costCenterReportLinesPerPrice, CostCenter costCenter
			, java.sql.Date date, double quantity, double price, boolean chargeExcess, double minimumQty) {
		// Returns the cost center's new total for the week of the date, within the list for this
		// price. With chargeExcess the total is clamped to minimumQty by
		// insertOrUpdateCostCenterReport_Excess; otherwise it is a plain sum.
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
		// Date-based variant keyed by budget and price. The date becomes a year and week through
		// the date overload of insertOrUpdateCostCenterReport.
		KeyStructure key = new KeyStructure(budget, price, ""); 
		ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(key);
		if(costCenterReportLines == null) costCenterReportLines = new ArrayList();
		insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, date, quantity);
		costCenterReportLinesPerPrice.put(key, costCenterReportLines);
	}

	protected void insertOrUpdateCostCenterReportHT(Hashtable costCenterReportLinesPerProductSizePrice, CostCenter costCenter
			, int year, int week, double quantity, double amount, double price, long productID, long sizeID) {
		// Keys by a ProductSizePrice of product ID, size ID and price, so one table can hold lines
		// for several sizes of a product at different prices. Lookups depend on ProductSizePrice
		// equality for equal triples.
		ProductSizePrice psp = new ProductSizePrice(productID, sizeID, price);
		ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerProductSizePrice.get(psp);
		if(costCenterReportLines == null) costCenterReportLines = new ArrayList();
		insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity, amount);
		costCenterReportLinesPerProductSizePrice.put(psp, costCenterReportLines);
	}

	protected void insertOrUpdateInvoiceLineActivitiesPeProductSizePrice(Hashtable invoiceLineActivitiesPeProductSizePrice,
			BusinessUnit procBU, CostCenter costCenter
			, int year, int week, double quantity, double amount, double price, long productID, long sizeID) {
		// Activity lines per product, size and price. The list for the key is fetched or created,
		// then insertOrUpdateInvoiceLineActivitiesPerProcBU sums billed quantity and amount for
		// the matching business unit, cost center, year and week.
		ProductSizePrice psp = new ProductSizePrice(productID, sizeID, price);
		ArrayList invoiceLineActivities = (ArrayList)invoiceLineActivitiesPeProductSizePrice.get(psp);
		if(invoiceLineActivities == null) invoiceLineActivities = new ArrayList();
		insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivities, procBU, costCenter, year, week, quantity, amount);
		invoiceLineActivitiesPeProductSizePrice.put(psp, invoiceLineActivities);
	}

	protected void insertOrUpdateCostCenterReportBudget(Hashtable costCenterReportLinesPerBudget, CostCenter costCenter
			, int year, int week, double quantity, String budgetCode) {
		// Keyed by the budget code string alone. Hashtable.get throws a NullPointerException for a
		// null key, so a budget code is required here.
		ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerBudget.get(budgetCode);
		if(costCenterReportLines == null) costCenterReportLines = new ArrayList();
		insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity);
		costCenterReportLinesPerBudget.put(budgetCode, costCenterReportLines);
	}

	//methods to fill costCenterInvoiceLines arrays
	//---------------------------------------------
	protected void insertOrUpdateCostCenterInvoiceBudget(Hashtable costCenterInvoiceLinesPerBudget, CostCenter costCenter
			, double quantity, boolean updateDelQty, String budgetCode) {
		// The quantity is passed again as the delivered quantity. With updateDelQty the line's
		// delivered count grows by the same amount, truncated to int; without it only the quantity
		// moves.
		ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerBudget.get(budgetCode);
		if(costCenterInvoiceLines == null) costCenterInvoiceLines = new ArrayList();
		insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, quantity, updateDelQty);
		costCenterInvoiceLinesPerBudget.put(budgetCode, costCenterInvoiceLines);
	}

	protected void insertOrUpdateCostCenterInvoiceHT(Hashtable costCenterInvoiceLinesPerPrice, CostCenter costCenter
			, double quantity, double amount, double price) {
		// Uses the quantity as the delivered quantity but with updateDelQty false, so the line's
		// delivered count is left alone.
		insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, costCenter, quantity, amount, price
				, quantity, false);
	}

	protected void insertOrUpdateCostCenterInvoiceHT(Hashtable costCenterInvoiceLinesPerPrice, CostCenter costCenter
			, double quantity, double amount, double price, double deliveredQty, boolean updateDelQty) {
		// Per-price list of invoice lines. The call resolves to the overload that adds quantity
		// and amount, and the delivered quantity when updateDelQty is set.
		ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerPrice.get(price);
		if(costCenterInvoiceLines == null) costCenterInvoiceLines = new ArrayList();
		insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, amount, deliveredQty, updateDelQty);
		costCenterInvoiceLinesPerPrice.put(price, costCenterInvoiceLines);
	}

	protected void insertOrUpdateCostCenterInvoiceHTBudget(Hashtable costCenterInvoiceLinesPerPrice, CostCenter costCenter
			, double quantity, double amount, double price, double deliveredQty, boolean updateDelQty, String budget) {
		// Same as the per-price version but keyed by budget and price, matching the keys of the
		// report-line helpers, so report and invoice tables can be read with one key.
		KeyStructure key = new KeyStructure(budget, price, ""); 
		ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerPrice.get(key);
		if(costCenterInvoiceLines == null) costCenterInvoiceLines = new ArrayList();
		insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, amount, deliveredQty, updateDelQty);
		costCenterInvoiceLinesPerPrice.put(key, costCenterInvoiceLines);
	}

	protected void insertOrUpdateCostCenterInvoiceHT(Hashtable costCenterInvoiceLinesPerPrice, CostCenter costCenter 
			, double quantity, double price) {
		// Shortest per-price form: no amount, a delivered quantity equal to the quantity but not
		// applied, and no excess cap.
		insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, costCenter, quantity, price, quantity, false, false, 0.0);
	}

	protected void insertOrUpdateCostCenterInvoiceHT(Hashtable costCenterInvoiceLinesPerPrice, CostCenter costCenter, 
			double quantity, double price, double deliveredQty, boolean updateDelQty) {
		// Passes chargeExcess false and minimumQty 0.0 through to the eight-argument version.
		insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, costCenter, quantity, price, deliveredQty, updateDelQty, false, 0.0);
	}

	protected void insertOrUpdateCostCenterInvoiceHT(Hashtable costCenterInvoiceLinesPerPrice, CostCenter costCenter, 
			double quantity, double price, double deliveredQty, boolean updateDelQty, boolean chargeExcess, double minimumQty) {
		// Invoice lines carry no week: each price list holds one line per cost center, so calls
		// for different weeks sum into that one line. chargeExcess routes to the capped variant,
		// which limits the line to minimumQty.
		ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerPrice.get(price);
		if(costCenterInvoiceLines == null) costCenterInvoiceLines = new ArrayList();
		if(chargeExcess) {
			insertOrUpdateCostCenterInvoice_Excess(costCenterInvoiceLines, costCenter, quantity, deliveredQty, updateDelQty, minimumQty);
		}else {
			insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, deliveredQty, updateDelQty);
		}
		costCenterInvoiceLinesPerPrice.put(price, costCenterInvoiceLines);
	}
	
	protected void insertOrUpdateCostCenterInvoiceHTBudget(Hashtable costCenterInvoiceLinesPerPrice, CostCenter costCenter, 
			double quantity, double price, double deliveredQty, boolean updateDelQty, boolean chargeExcess, double minimumQty, String budget) {
		// Budget-keyed twin of the method above; the only difference is the KeyStructure key.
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
		// Invoice lines keyed by product, size and price never update the delivered quantity,
		// whatever deliveredQty holds.
		ProductSizePrice psp = new ProductSizePrice(productID, sizeID, price);
		ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerProductSizePrice.get(psp);
		if(costCenterInvoiceLines == null) costCenterInvoiceLines = new ArrayList();
		insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, deliveredQty, false);
		costCenterInvoiceLinesPerProductSizePrice.put(psp, costCenterInvoiceLines);
	}
	
	protected void insertOrUpdateCostCenterInvoice_Excess(ArrayList costCenterInvoiceLines, CostCenter costCenter, double quantity, double deliveredQty, boolean updateDelQty, double minimumQty) {
		// Capped variant for invoice lines. The quantity is limited to minimumQty but, unlike the
		// report variant, not checked against zero: with minimum 10, current 8 and quantity -9 it
		// stores -1. The delivered quantity is summed as ints and capped at (int)minimumQty, so
		// 2.9 delivered adds 2.
		CostCenterInvoiceLine costReportInfo;
		for(Iterator it = costCenterInvoiceLines.iterator(); it.hasNext(); ){
			costReportInfo = (CostCenterInvoiceLine)it.next();
			if(costReportInfo.getCostCenter().getID() == costCenter.getID()) {
				costReportInfo.setQuantity(costReportInfo.getQuantity() + quantity > minimumQty ? minimumQty : costReportInfo.getQuantity() + quantity);
				if(updateDelQty) costReportInfo.setDeliveredQuantity(
						costReportInfo.getDeliveredQuantity()+(int)deliveredQty > (int)minimumQty ? (int)minimumQty : costReportInfo.getDeliveredQuantity()+(int)deliveredQty);
				return;
			}
		}
		CostCenterInvoiceLine costReportInfo1 = new CostCenterInvoiceLine();
		costReportInfo1.setCostCenter(costCenter);
		costReportInfo1.setQuantity(quantity > minimumQty ? minimumQty : quantity);
		// A new line caps the quantity but stores the delivered quantity as given, truncated to
		// int.
		if(updateDelQty) costReportInfo1.setDeliveredQuantity((int)deliveredQty);
		costCenterInvoiceLines.add(costReportInfo1);
	}

	//utility methods
	//---------------
	protected double insertOrUpdateCostCenterReport(ArrayList costCenterReportLines, CostCenter costCenter, 
			java.sql.Date date, double quantity) {
		// Converts the date with getYearNumberOfWeek and getWeekNumber. Lines added by year and
		// week elsewhere combine with these only if their callers derive year and week from dates
		// the same way.
		int year = ABSUtil.getYearNumberOfWeek(date);
		int week = ABSUtil.getWeekNumber(date);
		return insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity);
	}

	protected void insertOrUpdateCostCenterInvoice(ArrayList costCenterInvoiceLines, CostCenter costCenter, 
			double quantity) {
		// The quantity also serves as the delivered quantity, which has no effect because
		// updateDelQty is false.
		insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, quantity, false);
	}

	protected void insertOrUpdateCostCenterInvoice(ArrayList costCenterInvoiceLines, CostCenter costCenter, 
			double quantity, double deliveredQty, boolean updateDelQty) {
		// Keeps zero-quantity lines.
		insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, deliveredQty, updateDelQty, false);
	}
	
	protected void insertOrUpdateCostCenterInvoice(ArrayList costCenterInvoiceLines, CostCenter costCenter, 
			double quantity, double deliveredQty, boolean updateDelQty, boolean removeZeroQtyLine) {
		// Matches by cost center ID only. The quantity is signed, so passing the negative of an
		// earlier quantity undoes it; with removeZeroQtyLine a line that reaches exactly 0.0 is
		// then removed through the iterator.
		CostCenterInvoiceLine costReportInfo;
		for(Iterator it = costCenterInvoiceLines.iterator(); it.hasNext(); ){
			costReportInfo = (CostCenterInvoiceLine)it.next();
			if(costReportInfo.getCostCenter().getID() == costCenter.getID()) {
				costReportInfo.setQuantity(costReportInfo.getQuantity() + quantity);
				// The delivered quantity is stored as an int and each call truncates its own
				// contribution, so 1.6 and then 1.6 add 2, not 3.
				if(updateDelQty) costReportInfo.setDeliveredQuantity(
						costReportInfo.getDeliveredQuantity()+(int)deliveredQty);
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
	 * Adds the amount to this cost center's line. If the list has no line for it, nothing is
	 * created and the amount is not recorded anywhere, so callers insert the quantity line first.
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
		// Sums quantity and amount. The quantity is forwarded as the delivered quantity with
		// updateDelQty false, so the delivered count is unchanged.
		insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity, amount, quantity, false);
	}

    /*
     * Utility methods for adding quantities and amounts to the invoice line of a
     * Cost center.
     */

    protected void insertOrUpdateCostCenterInvoice(ArrayList costCenterInvoiceLines, CostCenter costCenter,
                                                   double quantity, double amount, double deliveredQty, boolean updateDelQty) {
        // Quantity and amount are both summed on a match, the delivered quantity only with
        // updateDelQty and truncated to int. No line is removed here, even at zero.
        Iterator it = costCenterInvoiceLines.iterator();
        while (it.hasNext()) {
            CostCenterInvoiceLine costReportInfo = (CostCenterInvoiceLine) it.next();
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
        // Each map entry is a sequence number (Integer key) with a quantity (Long value), and each
        // becomes or updates one addition line for the wearer employment and week. Other key or
        // value types throw ClassCastException. Iteration order does not matter, since each
        // sequence number has its own line.
        Iterator it=  qtysPerSEQ.keySet().iterator();
        while (it.hasNext()) {
            Integer sequence = (Integer)it.next();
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
        // Additions are matched on wearer employment, year, week and sequence number together, so
        // one wearer and week can hold several lines that differ only in sequence.
        Iterator it = invoiceLineAdditions.iterator();
        while (it.hasNext()) {
            InvoiceLineAddition ila = (InvoiceLineAddition) it.next();
            // Wearer employments match when both are null or both have the same ID. A null never
            // matches a non-null, so lines without a wearer stay apart from wearer lines.
            if ((ila.getWearerEmployment() == null && wEmp == null || (ila
                    .getWearerEmployment() != null && wEmp != null && ila
                    .getWearerEmployment().getID() == wEmp.getID()))
                    && ila.getYear() == year
                    && ila.getWeek() == week
                    && ila.getSequenceNumber() == sequence) {
                ila.setQuantity(ila.getQuantity() + quantity);
                // The int 0 widens to 0.0, so only an exactly zero total removes the line.
                if (removeZeroQtyLine && ila.getQuantity() == 0)
                    it.remove();
                return;
            }
        }
        // A new addition starts at the passed quantity, even a zero or negative one.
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
        // Collects every distinct year-week found in any report line of any key, relying on
        // YearWeek equality, and then removes the quantity once per collected week. Keys are cast
        // to KeyStructure, so the table must be budget-and-price keyed.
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
        // extractQuantities consumes the iterator; the list itself is not read again.
        extractQuantities(costCenterReportLinesPerPrice,
                costCenterInvoiceLinesPerPrice,
                invoicelineActivitiesPerProcBU_PerPrice, quantity, itYWs);
    }

    protected void removeQuantityPer4Weekly(Hashtable costCenterReportLinesPerPrice,
            Hashtable costCenterInvoiceLinesPerPrice,
				int quantity, int year, int week) {
        // Four-weekly variant: the weeks collected are the given week plus every report-line week
        // that lies a multiple of four weeks before it. No activity lines are touched, since null
        // is passed for them.
        ArrayList yws = new ArrayList();
        Iterator itx = costCenterReportLinesPerPrice.keySet().iterator();
        while (itx.hasNext()) {
            // Keys are taken as plain objects here; extractQuantities below reads them as
            // KeyStructure, as every other method does.
            Object dPrice = itx.next();
            ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice
                    .get(dPrice);
            Iterator it = costCenterReportLines.iterator();
            // The given week is added even when no report line falls in it, so every non-empty
            // table yields at least that week.
            YearWeek yw = new YearWeek (year, week);
            if (!yws.contains(yw)) {
                yws.add(yw);
            }
            while (it.hasNext()) {
                CostCenterReport costReportInfo = (CostCenterReport) it.next();
                yw = new YearWeek (costReportInfo.getYear(), costReportInfo.getWeek());
                if (!yws.contains(yw)) {
                    if (costReportInfo.getYear() == year) {
                        // Same year: a line in week 12 qualifies for week 20 because 20 - 12 = 8
                        // is a multiple of 4, while a line in week 14 leaves 6 and is skipped.
                        if (ABSUtil.calculateRest(week-costReportInfo.getWeek(),4)==0) {
                            yws.add(yw);
                        }
                    }
                    else {
                        // Other year: the gap is the given week plus the weeks left in the line's
                        // year. Week 51 of a 52-week year against week 3 gives 3 + (52 - 51) = 4,
                        // which qualifies.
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
        // Monthly variant: one year-week per calendar month in the period, namely the week holding
        // the last day of that month, then the usual per-week removal without activity lines.
        int monthStart;
        int monthEnd;
        int yearStart;
        int yearEnd;
        ArrayList yws = new ArrayList();
        Iterator itx=null;
        // The month and year numbers of both ends decide how many months are walked.
        monthStart = ABSUtil.getMonthNumber(startDate);
        monthEnd = ABSUtil.getMonthNumber(endDate);
        yearStart = ABSUtil.getYearNumber(startDate);
        yearEnd = ABSUtil.getYearNumber(endDate);
        Date dateIterator = startDate; // Initialized
        if (yearStart == yearEnd) {
            // Same year: months monthStart to monthEnd inclusive, so March to June is 6 - 3 + 1 =
            // 4 passes.
            for (int i = 0; i <= monthEnd-monthStart; i++) {
                // Each pass jumps to the last day of the current month, records its week, then
                // steps one day forward into the next month. getYearWeekNumber gives the year at
                // index 0 and the week at index 1.
                dateIterator = ABSUtil.getDateLastDayOfMonth(dateIterator);
                YearWeek yw = new YearWeek (ABSUtil.getYearWeekNumber(dateIterator)[0], ABSUtil.getYearWeekNumber(dateIterator)[1]);
                yws.add(yw);
                dateIterator  = ABSUtil.getDatePlusDays(dateIterator, 1);
            }
        }
        else {
            // Across years the pass count is monthEnd + (12 - monthStart) + 12 × (yearEnd -
            // yearStart - 1) + 1. From November to February of the next year that is 2 + 1 + 0 + 1
            // = 4 passes: November, December, January and February.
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
        // For each year-week the full quantity is removed anew, so a weekly quantity of 5 over
        // three weeks can take up to 15 in total. Within one week the remainder flows from one key
        // group to the next, but it never moves into the following week.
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
            // Report and invoice lists are read with the same key, so both tables must hold the
            // same keys. Every report line's cost center must also have an invoice line in that
            // list, because ccil is dereferenced below.
            while (itx.hasNext()) {
                KeyStructure key = (KeyStructure) itx.next();
                ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice
                        .get(key);
                ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice
                        .get(key);
                Iterator itLines = costCenterReportLines.iterator();
                // Stops walking lines once the week's quantity is used up; lines not reached keep
                // their unrounded quantity.
                while (itLines.hasNext() && qtyToRemove > 0) {
                    CostCenterReport costReportInfo = (CostCenterReport) itLines
                            .next();
                    // Every visited line is rounded to a whole number first, lines of other weeks
                    // included, so the int arithmetic below works on whole values.
                    costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(),0));

                    CostCenterInvoiceLine ccil = null;
                    // Finds the invoice line of the same cost center. It holds the total over all
                    // weeks, so whatever is taken from the weekly report line is taken from it as
                    // well.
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
                        // The line holds enough: subtract the rest and stop. With 5 left and a
                        // line of 8, the line and its invoice line both drop by 5 and nothing
                        // remains.
                        if (costReportInfo.getQuantity() >= qtyToRemove) {
                            costReportInfo.setQuantity(costReportInfo.getQuantity() - qtyToRemove);
                            ccil.setQuantity(ccil.getQuantity() - qtyToRemove);
                            qtyToRemove = 0;
						} else {
                            // The line holds too little and is emptied: with 5 left and a line of
                            // 3, 2 remain for the next line and the invoice line drops by 3.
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
                // Activities get their own copy of the week's quantity, independent of what the
                // report lines absorbed, and they are matched by year-week only, not by cost
                // center.
                qtyToRemove = quantity;
                while (ity.hasNext()) {
                    KeyStructure key = (KeyStructure) ity.next();
                    ArrayList invoicelineActivitiesPerProcBU = (ArrayList) invoicelineActivitiesPerProcBU_PerPrice.get(key);
                    Iterator itLines = invoicelineActivitiesPerProcBU.iterator();
                    while (itLines.hasNext() && qtyToRemove > 0) {
                        InvoiceLineActivity ilA = (InvoiceLineActivity)itLines.next();
                        // Rounded to whole numbers like the report lines, and only when visited.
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

        // Removes the quantity once for the whole invoice, with no week filter. Report lines are
        // consumed in list order across key groups until the quantity is used up, and the invoice
        // line of the same cost center drops by the same amount each time.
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
                // Whole-number rounding keeps the int subtraction below exact.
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
                // A quantity of 10 over lines of 4 and 9 takes 4 from the first, leaving 6 to
                // remove, and 6 from the second, leaving that line at 3.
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
        // Activities are optional here. When present they get the full quantity again, removed in
        // list order whatever their week.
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
        // Same month walk as removeQuantityPerMonthly, but it keeps the month-end dates
        // themselves, so callers can derive both the month and the week of each entry.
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
            // Across years the count is monthEnd + (12 - monthStart) + 12 × (yearEnd - yearStart -
            // 1) + 1 months; a period from December to January gives 1 + 0 + 0 + 1 = 2.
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
        // Walks month by month with a running free quantity. Each month adds its own free
        // quantity, and whatever could not be taken from lines up to that month's last week
        // carries into the next month. With 10 free per month and only 6 delivered up to the first
        // month's end, 4 remain, so the second month starts with 14.
        ArrayList yws = getYWS(startDate, endDate);
        int qtyToRemove = 0;
        int qtyToRemoveCalculated=0;

        Iterator itx=null;
        int year, week;
        Iterator it = yws.iterator();
        while (it.hasNext()) { // for each month ..

            Date date = (Date) it.next(); // date = the last day of each month within the date range
            // getYearNumber gives the calendar year of the month end, which the week-1 check below
            // adjusts.
            year = ABSUtil.getYearNumber(date);
            week = ABSUtil.getWeekNumber(date);
            if (week==1 && ABSUtil.getMonthNumber(date)==12) { // last days of december belonging to week 1 of the next year
                year++;
            }

            // if free of charge adjustments are recorded in the product list, take the free quantity per month..
            // otherwise take the qtyFreeOfCharge (in sdl)..
            qtyToRemoveCalculated = (freeOfChargeInCplPerDate ?
                    sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerMonth(date) : sdl.getQtyFreeOfCharge());
            qtyToRemove += qtyToRemoveCalculated; // a remainder of the previous month is carried over

            // log..
            if (freeOfChargeInCplPerDate && qtyToRemove >= 0) {
                // Logs the month's own free quantity, not the running total, and only when free
                // quantities come from the product list.
                showDebugMessage(proxyPL, logProcessing, 4, "For month : " + ABSUtil.getMonthNumber(date) + " , year : " + year + " , date : " + date
                        + " ,quantity free of charge = " + qtyToRemoveCalculated);
            }

            // The running quantity is shared by all key groups: what one price group absorbs is no
            // longer available to the next.
            itx = costCenterReportLinesPerPrice.keySet().iterator();
            while (itx.hasNext()) {
                KeyStructure key = (KeyStructure) itx.next();
                ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
                ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key);
                // reorder puts lines with higher week numbers first within a year, so the free
                // quantity is taken from the latest qualifying weeks before older ones.
                if (qtyToRemove > 0) reorder(costCenterReportLines); // sort the lines before iterating
                Iterator itLines = costCenterReportLines.iterator();
                while (itLines.hasNext() && qtyToRemove > 0) {
                    CostCenterReport costReportInfo = (CostCenterReport) itLines.next();
                    // only the lines of the cost center of the standard delivery line's distribution point
                    boolean sdlOK = costReportInfo.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());
                    // Only lines of the cost center of the standard delivery line's distribution
                    // point are touched, compared with equals; lines of other cost centers are
                    // skipped before rounding.
                    if (!sdlOK) continue;
                    costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(),0));
                    CostCenterInvoiceLine ccil = null;
                    Iterator it1 = costCenterInvoiceLines.iterator();
                    while (it1.hasNext() && ccil == null) {
                        CostCenterInvoiceLine ccil1 = (CostCenterInvoiceLine) it1.next();
                        if (ccil1.getCostCenter().getID() == costReportInfo.getCostCenter().getID()) ccil = ccil1;
                    }
                    if (costReportInfo.getYear() < year || (costReportInfo.getYear() == year && costReportInfo.getWeek() <= week)) { // the costCenterReportLine lies on or before the last week of the current month
                        // Lines of earlier months stay eligible, so a carried-over remainder can
                        // still be taken from them if they were not emptied before.
                        if (costReportInfo.getQuantity() >= qtyToRemove) {
                            costReportInfo.setQuantity(costReportInfo.getQuantity()-qtyToRemove); // no negative values are possible
                            ccil.setQuantity(ccil.getQuantity()-qtyToRemove);
                            qtyToRemove = 0;
                        }
                        else {
                            // The whole line is used: with 14 left and a line of 6, 8 remain and
                            // the line goes to 0.
                            qtyToRemove -= (int) costReportInfo.getQuantity();
                            ccil.setQuantity(ccil.getQuantity()-costReportInfo.getQuantity());
                            costReportInfo.setQuantity(0);
                        }
                    }
                }
                // Logged per key group while a remainder exists. The remainder itself stays in
                // qtyToRemove for the next month, and anything left after the last month is not
                // applied.
                if (qtyToRemove > 0) {
                    showDebugMessage(proxyPL, logProcessing, 4, "Quantity : " + qtyToRemove
                            + " is not substracted from quantities delivered this month, will be reported to next month inside this invoice period.");
                }
            }
        }
    }

    protected void removeQuantityPerMonthlyAndCostCenter_fromILA(ProxyCallbackProgressListener proxyPL,ScheduledProcessLogFile logProcessing, Hashtable invoicelineActivitiesPerProcBU_PerPrice,StandardDeliveryLine sdl,Date startDate,Date endDate){
        // Activity-line twin of removeQuantityPerMonthlyAndCostCenter: same month walk and same
        // running remainder, but the billed quantity of InvoiceLineActivity objects is reduced,
        // and there is no separate invoice line to keep in step.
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
            // Free quantity per month: the product list adjustments for the month when
            // freeOfChargeInCplPerDate is set, otherwise the standard delivery line's constant
            // quantity, added to whatever remained from earlier months.
            qtyToRemoveCalculated= freeOfChargeInCplPerDate==true ? sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerMonth(date):sdl.getQtyFreeOfCharge();
            qtyToRemove +=qtyToRemoveCalculated;
            if (freeOfChargeInCplPerDate && (qtyToRemove>=0))
            {
                showDebugMessage(proxyPL,logProcessing, 4,"For InvoiceLineActivities: " + "For month : " +ABSUtil.getMonthNumber(date) + " , year : " + year + " , date : " + date + " ,quantity free of charge = " + qtyToRemoveCalculated);
            }
            for (itx=invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator(); itx.hasNext();)
            {
                KeyStructure key = (KeyStructure)itx.next();

                ArrayList invoicelineActivitiesPerProcBU = (ArrayList)invoicelineActivitiesPerProcBU_PerPrice.get(key);
                // Reordering is skipped when nothing is left to remove.
                if (qtyToRemove >0)
                {
                    reorderILA(invoicelineActivitiesPerProcBU);
                }
                for (Iterator itLines = invoicelineActivitiesPerProcBU.iterator(); itLines.hasNext() && (qtyToRemove>0); )
                {
                    InvoiceLineActivity iLA = (InvoiceLineActivity)itLines.next();
                    boolean sdlOK =false;
                    // equals is called on the distribution point's cost center with the activity's
                    // cost center as argument, so an activity without a cost center simply fails
                    // the test.
                    sdlOK =  sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter().equals(iLA.getCostCenter());
                    if (sdlOK) {
                        iLA.setBilledQty(ABSUtil.round(iLA.getBilledQty(),0));
                        // An activity qualifies when it lies in an earlier year, or in the same
                        // year at or before the month's last week.
                        if ((iLA.getYear()<year) || ((iLA.getYear()==year) && (iLA.getWeek()<=week)))
                        {
                            if (iLA.getBilledQty() >=qtyToRemove)
                            {
                                iLA.setBilledQty(iLA.getBilledQty()-qtyToRemove);
                                qtyToRemove=0;
                            }
                            else
                            {
                                // Compound assignment with a double converts the result back to
                                // int; after rounding the billed quantity is whole, so nothing is
                                // lost.
                                qtyToRemove -= (iLA.getBilledQty());
                                iLA.setBilledQty(0);
                            }
                        }
                    }
                }
                // The remainder is logged per key group and carries over to the next month.
                if (qtyToRemove > 0)
                {
                    showDebugMessage(proxyPL,logProcessing, 4,"For InvoiceLineActivities: " + "Quantity : " + qtyToRemove + " is not substracted from quantities delivered this month, will be reported to next month inside this invoice period.");
                }
            }

        }
    }

    protected void removeQuantityPer4WeeklyAndCostCenter(ProxyCallbackProgressListener proxyPL,ScheduledProcessLogFile logProcessing, Hashtable costCenterReportLinesPerPrice,Hashtable costCenterInvoiceLinesPerPrice,StandardDeliveryLine sdl,int year,int week){
        // Four-weekly cost-center variant in two phases. First it collects the given week plus the
        // weeks of this cost center's report lines that lie a multiple of four weeks before it.
        // Then, for each collected week, it adds that week's free quantity to a running remainder
        // and removes it from lines up to that week.
        ArrayList  yws = new ArrayList();
        YearWeek yw;
        CostCenterReport costReportInfo;
        Iterator itx;
        for (itx=costCenterReportLinesPerPrice.keySet().iterator(); itx.hasNext();)
        {
            KeyStructure key = (KeyStructure)itx.next();
            ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(key);
            ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerPrice.get(key);

            // The given week is collected even without a report line in it.
            yw = new YearWeek(year,week);
            if (!yws.contains(yw))
                yws.add(yw);
            for (Iterator it = costCenterReportLines.iterator(); it.hasNext();)
            {
                costReportInfo = (CostCenterReport)it.next();
                yw = new YearWeek(costReportInfo.getYear(),costReportInfo.getWeek());

                // keep only weeks lying a multiple of 4 weeks before the given week
                if  ( costReportInfo.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter()) && !yws.contains(yw)) {
                    // Same-year gap: week 20 and a line in week 8 differ by 12 and qualify, week
                    // 10 differs by 10 and does not.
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
        // yws keeps insertion order: the given week first, then qualifying weeks in the order
        // lines were met, not sorted by date.
        int qtyToRemove = 0;
        Iterator it=null;
        for (it = yws.iterator(); it.hasNext();)
        {
            yw = (YearWeek)it.next();
            // With freeOfChargeInCplPerDate the free quantity comes from the product list
            // adjustments with 4 as the last argument, otherwise from the standard delivery line's
            // constant quantity; either way it is added to what remained from earlier weeks.
            qtyToRemove += freeOfChargeInCplPerDate==true? sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerWeeks(yw.year,yw.week,4):sdl.getQtyFreeOfCharge();

            // This log shows the running remainder including carry-over, not only the week's own
            // free quantity.
            if (freeOfChargeInCplPerDate && qtyToRemove>=0)
            {
                showDebugMessage(proxyPL,logProcessing, 4,"For week : " +yw.week + " , year : " + yw.year + " ,quantity free of charge = " + qtyToRemove);
            }
            for (itx=costCenterReportLinesPerPrice.keySet().iterator(); itx.hasNext();)
            {
                KeyStructure key = (KeyStructure)itx.next();
                ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(key);
                ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerPrice.get(key);

                // Sorting happens per key group, and only while something is left to remove.
                if (qtyToRemove >0)
                {
                    reorder(costCenterReportLines);
                }

                for (Iterator itLines = costCenterReportLines.iterator(); itLines.hasNext() && qtyToRemove>0; )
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
                        // A line qualifies when it lies in an earlier year, or in the same year at
                        // or before the collected week.
                        if ((costReportInfo.getYear()<yw.year) || ((costReportInfo.getYear()==yw.year) && (costReportInfo.getWeek()<=yw.week)))
                        {
                            if (costReportInfo.getQuantity() >=qtyToRemove)
                            {
                                costReportInfo.setQuantity(costReportInfo.getQuantity()-qtyToRemove);
                                ccil.setQuantity(ccil.getQuantity()-qtyToRemove);
                                qtyToRemove=0;
                            }
                            else
                            {
                                // The whole line is used; subtracting the double from the int
                                // remainder narrows back to int through the compound assignment.
                                qtyToRemove -= (costReportInfo.getQuantity());
                                ccil.setQuantity(ccil.getQuantity()-costReportInfo.getQuantity());

                                costReportInfo.setQuantity(0);
                            }
                        }
                    }
                }
            }
            // The remainder carries to the next collected week; after the last one it is not
            // applied.
            if (qtyToRemove > 0)
            {
                showDebugMessage(proxyPL,logProcessing, 4,"Quantity : " + qtyToRemove + " is not substarcted from quantities delivered this range, will be reported to next range inside this invoice period.");
            }
        }

    }

    protected void removeQuantityPer4WeeklyAndCostCenter_fromILA(ProxyCallbackProgressListener proxyPL,ScheduledProcessLogFile logProcessing, Hashtable invoicelineActivitiesPerProcBU_PerPrice,StandardDeliveryLine sdl,int year,int week){
        // Activity-line twin of the four-weekly cost-center removal. Activities without a cost
        // center count as belonging to the standard delivery line's cost center, both when weeks
        // are collected and when quantity is removed.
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
                    // Same gap check as in the report variant: week 20 and an activity in week 16
                    // differ by 4 and qualify.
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
            // Running remainder as in the report variant.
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
                    // A null activity cost center is treated as a match.
                    sdlOK = (iLA.getCostCenter()!=null)?iLA.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter()):true;
                    if  ( sdlOK)
                    {
                        iLA.setBilledQty(ABSUtil.round(iLA.getBilledQty(),0));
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
            // The remainder moves on to the next collected week.
            if (qtyToRemove > 0)
            {
                showDebugMessage(proxyPL,logProcessing, 4,"For InvoiceLineActivities :" + "Quantity : " + qtyToRemove + " is not substarcted from quantities delivered this range, will be reported to next range inside this invoice period.");
            }
        }
    }

    protected void removeQuantityPerWeekAndCostCenter(ProxyCallbackProgressListener proxyPL,ScheduledProcessLogFile logProcessing, Hashtable costCenterReportLinesPerPrice,Hashtable costCenterInvoiceLinesPerPrice,StandardDeliveryLine sdl){
        // Weekly cost-center variant. It collects every distinct week found in this cost center's
        // report lines, then for each week removes that week's free quantity alone; unlike the
        // monthly and four-weekly variants, nothing carries from one week to the next.
        ArrayList  yws = new ArrayList();
        YearWeek yw;
        CostCenterReport costReportInfo;
        Iterator itx;
        for (itx=costCenterReportLinesPerPrice.keySet().iterator(); itx.hasNext();)
        {
            KeyStructure key = (KeyStructure)itx.next();
            ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(key);
            ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerPrice.get(key);

            // Keys without a report list are skipped while weeks are collected.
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
            // Assignment, not addition: each week starts from its own free quantity, either the
            // product list adjustments with 1 as the last argument or the standard delivery line's
            // constant quantity.
            qtyToRemove = freeOfChargeInCplPerDate==true? sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerWeeks(yw.year,yw.week,1):sdl.getQtyFreeOfCharge();
            if (freeOfChargeInCplPerDate)
            {
                showDebugMessage(proxyPL,logProcessing, 4,"For week : " + yw.week + " , year : " + yw.year + " , quantity free of charge = " + qtyToRemove);
            }
            // qtyToRemove_forCC is what is left for this week, shared across all key groups of the
            // week.
            int qtyToRemove_forCC = qtyToRemove;
            for (itx=costCenterReportLinesPerPrice.keySet().iterator(); itx.hasNext();)
            {
                KeyStructure key = (KeyStructure)itx.next();
                ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(key);
                ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerPrice.get(key);

                // Reordering is skipped once the week's quantity is used up.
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
                        if ((costReportInfo.getYear()<=yw.year) && (costReportInfo.getWeek()<=yw.week))
                        {
                            // With 3 free this week and a line holding 5, the line and its cost
                            // center's invoice line both drop by 3.
                            if (costReportInfo.getQuantity()>=qtyToRemove_forCC)
                            {
                                costReportInfo.setQuantity(costReportInfo.getQuantity()-qtyToRemove_forCC);
                                ccil.setQuantity(ccil.getQuantity()-qtyToRemove_forCC);
                                qtyToRemove_forCC=0;

                            }
                            else
                            {
                                qtyToRemove_forCC -= (costReportInfo.getQuantity());
                                ccil.setQuantity(ccil.getQuantity()-costReportInfo.getQuantity());
                                costReportInfo.setQuantity(0);
                            }
                        }
                    }
                }
            }
        }
    }
    protected void removeQuantityPerWeekAndCostCenter_fromILA(ProxyCallbackProgressListener proxyPL,ScheduledProcessLogFile logProcessing, Hashtable invoicelineActivitiesPerProcBU_PerPrice,StandardDeliveryLine sdl){
        // Activity-line weekly variant. Only activities whose cost center equals the standard
        // delivery line's cost center are considered, and, as in the report variant, each week
        // removes only its own free quantity.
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
            // Reset per week, with no carry-over.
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
                        reorderILA(invoicelineActivitiesPerProcBU);
                    }
                    for (Iterator itLines = invoicelineActivitiesPerProcBU.iterator(); itLines.hasNext() && qtyToRemove>0; )
                    {
                        InvoiceLineActivity ilA = (InvoiceLineActivity)itLines.next();
                        boolean sdlOK =false;
                        sdlOK = sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter().equals(ilA.getCostCenter());
                        if (sdlOK)
                        {
                            ilA.setBilledQty(ABSUtil.round(ilA.getBilledQty(),0));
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

    /**
     * Method to remove free of charge amount from the report on costcenter level
     */
    protected void removeQuantityPerInvoiceAndCostCenter(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Hashtable costCenterReportLinesPerPrice, Hashtable costCenterInvoiceLinesPerPrice, StandardDeliveryLine sdl, Date date) {
        // One free quantity for the whole invoice, from the product list adjustments for the date
        // or the standard delivery line's constant quantity. It is removed from this cost center's
        // lines across all key groups without any week limit, latest weeks first because of
        // reorder.
        int qtyToRemove = (freeOfChargeInCplPerDate) ? sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerWeeks(date) : sdl.getQtyFreeOfCharge();
        // Logged only when the quantity comes from the product list and is not negative. Zero or
        // negative quantities also skip the removal loop, which needs a positive remainder.
        if (freeOfChargeInCplPerDate && qtyToRemove >= 0) {
            showDebugMessage(proxyPL, logProcessing, 4, ", freeOfChargeQty= ".concat(String.valueOf(qtyToRemove)));
        }
        Iterator itx = costCenterReportLinesPerPrice.keySet().iterator();
        while (itx.hasNext()) {
            KeyStructure key = (KeyStructure) itx.next();
            ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
            ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key);
            // The remainder is shared across key groups: a quantity absorbed by one price group is
            // not taken again from the next.
            if (qtyToRemove > 0) {
                reorder(costCenterReportLines);
            }
            Iterator itLines = costCenterReportLines.iterator();
            while (itLines.hasNext() && qtyToRemove > 0) {
                CostCenterReport costReportInfo = (CostCenterReport) itLines.next();
                // Only the standard delivery line's cost center is affected; other lines are
                // skipped before rounding.
                boolean sdlOK = costReportInfo.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());
                if (!sdlOK) {
                    continue;
                }
                costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(), 0));
                CostCenterInvoiceLine ccil = null;
                Iterator it1 = costCenterInvoiceLines.iterator();
                while (it1.hasNext() && ccil == null) {                    
                    CostCenterInvoiceLine ccil1 = (CostCenterInvoiceLine) it1.next();
                    if(ccil1.getCostCenter().getID() == costReportInfo.getCostCenter().getID()){
                        ccil = ccil1;
                    }
                }


                // With 10 free and lines of 6 then 7, the lines end at 0 and 3, and the cost
                // center's invoice line drops by 6 and then by 4.
                if (costReportInfo.getQuantity() >= qtyToRemove) {
                    costReportInfo.setQuantity(costReportInfo.getQuantity() - qtyToRemove);
                    ccil.setQuantity(ccil.getQuantity() - qtyToRemove);
                    qtyToRemove = 0;
                } else {
                    qtyToRemove = qtyToRemove - (int) costReportInfo.getQuantity();                    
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
        // Activity variant of the invoice-wide removal; activities are reduced in the order
        // reorderILA leaves them.
        Iterator itx = invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator();
        while (itx.hasNext()) {
            KeyStructure key = (KeyStructure) itx.next();
            ArrayList invoicelineActivitiesPerProcBU = (ArrayList) invoicelineActivitiesPerProcBU_PerPrice.get(key);
            if (qtyToRemove > 0) {
                reorderILA(invoicelineActivitiesPerProcBU);
            }

            Iterator itLines = invoicelineActivitiesPerProcBU.iterator();
            while (itLines.hasNext() && qtyToRemove > 0) {
                InvoiceLineActivity iLA = (InvoiceLineActivity) itLines.next();
                // Here the activity's own cost center is dereferenced, so every activity in these
                // lists must carry a cost center.
                boolean sdlOK = iLA.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());
                if (!sdlOK) {
                    continue;
                }
                iLA.setBilledQty(ABSUtil.round(iLA.getBilledQty(), 0));
                if (iLA.getBilledQty() >= qtyToRemove) {

                    iLA.setBilledQty(iLA.getBilledQty() - qtyToRemove);
                    qtyToRemove = 0;
                } else {

                    // The remainder drops by the whole billed quantity of the emptied activity.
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
        // Rounds and sums only: updateAmounts is false, so stored amounts stay as they are.
        return processCostCenterReport(costCenterLines, price, discount, decimals, false, 1);
    }

    /**
     * @param priceFactor : factor the price is divided by
     * @return the total quantity of the report
     */
    protected double processCostCenterReport(ArrayList costCenterLines, double price, double discount, int decimals, int priceFactor) {
        // Also recomputes each line's amount with the given price factor.
        return processCostCenterReport(costCenterLines, price, discount, decimals, true, priceFactor);
    }

    protected double processCostCenterReport(ArrayList costCenterLines, double price, double discount, int decimals, boolean updateAmounts, int priceFactor) {
        // No invoice header is passed, so the coefficient is 1 and only price, price factor and
        // discount shape the amount.
        return processCostCenterReportWithPriceCoefficient(costCenterLines, price, discount, decimals, updateAmounts, priceFactor, false, null, 1);
    }

    protected double processCostCenterReportWithPriceCoefficient(ArrayList costCenterLines, double price, double discount, int decimals, boolean updateAmounts, int priceFactor, boolean isSpecialChargePercentage, InvoiceHeader invoiceHeader, int invoiceLineType) {
        // Amounts are not rounded again to whole units.
        return processCostCenterReport(costCenterLines, price, discount, decimals, updateAmounts, priceFactor, isSpecialChargePercentage, false, invoiceHeader, invoiceLineType);
    }

    protected double processCostCenterReport(ArrayList costCenterLines, double price, double discount, int decimals, int priceFactor, InvoiceHeader invoiceHeader, int invoieLineType) {
        // Amount-updating form with a header and line type, so the frequency coefficient of
        // getCoefficientCalculation applies.
        return processCostCenterReport(costCenterLines, price, discount, decimals, true, priceFactor, false, false, invoiceHeader, invoieLineType);
    }

    protected double processCostCenterReport(ArrayList costCenterLines, double price, double discount, int decimals, boolean updateAmounts, int priceFactor, boolean isSpecialChargePercentage, boolean useRound5, InvoiceHeader invoiceHeader, int invoieLineType) {
        // Core routine: rounds every line's quantity to decimals, optionally rewrites its amount,
        // and returns the sum of the rounded quantities. Null or empty lists return 0.
        double quantity = 0;
        // A non-positive price factor is treated as 1, so the division below never divides by
        // zero.
        if (priceFactor <= 0) {
            priceFactor = 1;
        }
        if (costCenterLines == null || costCenterLines.size() == 0) {
            return quantity;
        }

        Iterator it = costCenterLines.iterator();
        while (it.hasNext()) {
            CostCenterReport costReportInfo = (CostCenterReport) it.next();
            // The rounded quantity is written back to the line, so later readers see the rounded
            // value too.
            costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(), decimals));
            // a price of -999 leaves the amounts untouched
            if (updateAmounts && price != -999.0) {                
                double coeff = 1;
                // The coefficient depends only on the header and line type, so it is the same for
                // every line of the list.
                coeff = getCoefficientCalculation(invoiceHeader, invoieLineType);
                // With price 2.50, coefficient 1, factor 1, quantity 4, discount 10 and decimals 2
                // the amount is 2.50 × 4 × 90 / 100 = 9.00; with factor 2 it is 4.50.
                double amount = ABSUtil.round(price * coeff  / priceFactor * costReportInfo.getQuantity() * (100 - discount) / 100, decimals);
                // useRound5 rounds the already rounded amount once more, to 0 decimals.
                if (useRound5) {
                    amount = ABSUtil.round(amount, 0);
                }
                costReportInfo.setAmount(amount);
            }
            // The quantity is added before the special-charge reset below, so the returned total
            // still counts it.
            quantity = quantity + costReportInfo.getQuantity();
            // For percentage special charges the lines keep their amounts, but their quantities
            // are zeroed after being summed.
            if (isSpecialChargePercentage) {
                costReportInfo.setQuantity(0);
            }
        }
        return quantity;
    }

    protected double processCostCenterReportAmount(ArrayList costCenterLines, double price, double discount, int decimals, int priceFactor) {
        // Sums the amounts already stored on the lines. Nothing is recomputed or rounded, whatever
        // price, discount, decimals and price factor are passed.
        double amount = 0;
        Iterator it = costCenterLines.iterator();
        while (it.hasNext()) {
            CostCenterReport costReportInfo = (CostCenterReport) it.next();
            amount += costReportInfo.getAmount();
        }
        return amount;
    }

    protected int getDeliveredAmtIncludingNoChargefromHTHT(double price, CostCenter costCenter, Hashtable deliveredAmtIncludingNoChargePerPrice) {
        // Nested lookup: price, as a Double, to a Hashtable of CostCenter to Integer delivered
        // amount. Returns 0 when either level has no entry, so an unknown price or cost center
        // reads as nothing delivered.
        Double dPrice = new Double(price);
        int deliveredAmtIncludingNoCharge = 0;
        if (deliveredAmtIncludingNoChargePerPrice.get(dPrice) != null) {
            Hashtable ht = (Hashtable) deliveredAmtIncludingNoChargePerPrice.get(dPrice);
            // CostCenter is the hash key, so the lookup needs CostCenter equality to match the
            // object stored by getDeliveredAmtIncludingNoCharge.
            if (ht.get(costCenter) != null) {
                Integer valuePerCostCenter = (Integer) ht.get(costCenter);
                return valuePerCostCenter.intValue();
            }
        }
        return 0;

    }

    protected int getDeliveredAmtIncludingNoChargefromHTHT(Double  dPrice, 
            Hashtable deliveredAmtIncludingNoChargePerPrice) {        
        
        int deliveredAmtIncludingNoCharge = 0;
        // Sums the delivered amounts of all cost centers under this price; 0 when the price has no
        // entry.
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
    
    protected double processCostCenterInvoiceFillDelQty(ArrayList costCenterReportLines, double price, double discount, int decimals, Hashtable deliveredAmtIncludingNoChargePerPrice, int priceFactor, InvoiceHeader invoiceHeader, int invoiceLineType) {
        
        // Recomputes the amount of every invoice line and sets its delivered quantity from the
        // per-price, per-cost-center table filled by getDeliveredAmtIncludingNoCharge. Returns the
        // sum of the amounts; with price -999 that is the sum of the amounts already on the lines.
        if (priceFactor <= 0) {
            priceFactor = 1;
        }
        Iterator it = costCenterReportLines.iterator();
        double amount = 0;
        while (it.hasNext()) {
            CostCenterInvoiceLine costReportInfo = (CostCenterInvoiceLine) it.next();
            // The delivered amount is looked up under this exact price, so the price here must
            // equal the key price used when the table was filled.
            int delAmtIncludingNoChargePerCC = getDeliveredAmtIncludingNoChargefromHTHT(price, costReportInfo.getCostCenter(), deliveredAmtIncludingNoChargePerPrice);
            costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(), decimals));
            if (price != -999.0) {
                double coeff = 1;
                coeff = getCoefficientCalculation(invoiceHeader, invoiceLineType);
                costReportInfo.setAmount(ABSUtil.round(price * coeff  / priceFactor * costReportInfo.getQuantity() * (100 - discount) / 100, decimals));
            }
            amount += costReportInfo.getAmount();
            // The delivered quantity is overwritten, not added to.
            costReportInfo.setDeliveredQuantity(delAmtIncludingNoChargePerCC);
        }
        return amount;
    }

    protected void processCostCenterInvoice(ArrayList costCenterReportLines, double price, double discount, int decimals) {
        // Price factor 1 and no header, so coefficient 1; the returned total is discarded.
        processCostCenterInvoice(costCenterReportLines, price, discount, decimals, 1);
    }

    protected double processCostCenterInvoice(ArrayList costCenterReportLines, double price, double discount, int decimals, int priceFactor) {
        // No extra rounding to whole units and no coefficient.
        return processCostCenterInvoice(costCenterReportLines, price, discount, decimals, priceFactor, false, null, 1);
    }

    protected double processCostCenterInvoiceWithPriceCoefficient(ArrayList costCenterReportLines, double price, double discount, int decimals, int priceFactor, InvoiceHeader invoiceHeader, int invoiceLineType) {
        // Same as the five-argument form but with header and line type, so the frequency
        // coefficient applies.
        return processCostCenterInvoice(costCenterReportLines, price, discount, decimals, priceFactor, false, invoiceHeader, invoiceLineType);
    }

    protected double processCostCenterInvoice(ArrayList costCenterReportLines, double price, double discount, int decimals, int priceFactor, boolean useRound5, InvoiceHeader invoiceHeader, int invoiceLineType) {
        // Invoice-line counterpart of processCostCenterReport: rounds quantities, sets amounts
        // from price, coefficient, price factor and discount, and returns the sum of the new
        // amounts. With price -999 the quantities are rounded, but amounts are neither set nor
        // summed, so the result is 0.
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
                // With price 3, coefficient 1, factor 1, quantity 5 and discount 0 the line amount
                // is 15.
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

    protected int processCCDelAmounts(Hashtable deliveredAmtIncludingNoChargeCC, ArrayList costCenterInvoiceLines) {
        int amount = 0;
        Iterator it = costCenterInvoiceLines.iterator();
        while (it.hasNext()) {
            CostCenterInvoiceLine costReportInfo = (CostCenterInvoiceLine) it.next();
            // Each line's delivered quantity comes from getCCAmount for its cost center; the
            // return value is the sum over all lines.
            costReportInfo.setDeliveredQuantity(getCCAmount(costReportInfo.getCostCenter(), deliveredAmtIncludingNoChargeCC));
            amount = amount + costReportInfo.getDeliveredQuantity();
        }
        return amount;
    }

    protected void createDefaultCostCenterRecords(InvoiceLine invoiceLine, CostCenter costCenter, int year, int week) {
        // Without a cost center nothing is created, and the invoice line keeps its existing
        // cost-center lists.
        if (costCenter == null) {
            return;
        }
        // A single report line in the given week and a single invoice line, both copying the
        // invoice line's billed quantity and amount, replace whatever lists the invoice line had.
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
        // Uses the week of the invoice header's end date, with the year from getYearNumberOfWeek.
        createDefaultCostCenterRecords(invoiceLine, costCenter, ABSUtil.getYearNumberOfWeek(invoiceLine.getInvoiceHeader().getEndDate()), ABSUtil.getWeekNumber(invoiceLine.getInvoiceHeader().getEndDate()));
    }

    protected boolean match(InvoiceLineProduct invoiceLine, PackingNoteLine packingNoteLine) {
        // A null invoice line never matches; the packing note line must not be null.
        if (invoiceLine == null) {
            return false;
        }
        // Product, size and finishing method are compared by ID, so the invoice line must have all
        // three set.
        if (invoiceLine.getProduct().getID() != packingNoteLine.getProduct().getID() ||
                invoiceLine.getSizeDefinition().getID() != packingNoteLine.getSizeDefinition().getID() ||
                invoiceLine.getFinishingMethod().getID() != packingNoteLine.getFinishingMethod().getID()) {
            return false;
        }
        return true;
    }

    /**
     * Plain sum over report lines; the list must not be null and must hold CostCenterReport
     * objects.
     */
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

    /**
     * Sums the int delivered quantities of invoice lines as a double.
     */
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
        // Overload chain: soil quantity 0.
        return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, billingMethod, soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, notRoundAmount, processBU_ID, 0);
    }

    protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceLineType invoiceLineType, 
            InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode, 
            String customDescription, int billingMethod, int soilCountMethod, double price, double discount, double billedQty, 
            int deliveredQty, int inventoryQty, double notRoundAmount, long processBU_ID, 
            ProductListPerCustomer plpc) throws ServerArchipelException {
        // Soil quantity 0 and an empty budget code, keeping the product list entry.
        return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, billingMethod, soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, notRoundAmount, processBU_ID, 0, "", plpc);
    }
    

    protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition,
            FinishingMethod finMethod, String customCode, String customDescription, int billingMethod, int soilCountMethod, 
            double price, double discount, double billedQty, int deliveredQty, long inventoryQty, 
            double notRoundAmount, long processBU_ID, int soilQty) throws ServerArchipelException {
        // Empty budget code, no product list entry.
        return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, billingMethod, soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, notRoundAmount, processBU_ID, soilQty, "");
    }
    
    protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode, String customDescription, int billingMethod, int soilCountMethod, double price, double discount, double billedQty, int deliveredQty, long inventoryQty, double notRoundAmount, long processBU_ID, int soilQty, ProductListPerCustomer plpc) throws ServerArchipelException {
        // Empty budget code, with the product list entry.
        return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, billingMethod, soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, notRoundAmount, processBU_ID, soilQty, "", plpc);
     }
    
    protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode, String customDescription, int billingMethod, int soilCountMethod, double price, double discount, double billedQty, int deliveredQty, long inventoryQty, double notRoundAmount, long processBU_ID, int soilQty, String budgetCode) throws ServerArchipelException {
        // No product list entry.
        return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, billingMethod, soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, notRoundAmount, processBU_ID, soilQty, budgetCode, null);
    }

	/**
	 * Create Product Invoice line
	 * @param logProcessing
	 * @param invoiceLineType
	 * @param invoiceHeader
	 * @param product
	 * @param sizeDefinition
	 * @param finMethod
	 * @param customCode
	 * @param customDescription
	 * @param price
	 * @param discount
	 * @param billedQty
	 * @param inventoryQty
	 * @return
	 * @throws ServerArchipelException
	 */
	protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product,
			SizeDefinition sizeDefinition, FinishingMethod finMethod, 
			String customCode, String customDescription, 
			int billingMethod, int soilCountMethod,
			double price, double discount, double billedQty, int deliveredQty, long inventoryQty, double notRoundAmount, long processBU_ID, int soilQty, String budgetCode, ProductListPerCustomer plpc) throws ServerArchipelException{
		
		// Repair minutes 0 and price per minute 0.0 for lines that are not repairs.
		return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, 
				product, sizeDefinition, finMethod, customCode, customDescription, 
				billingMethod, soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, 
				notRoundAmount, processBU_ID, soilQty, budgetCode, plpc,0,0d);
	}
	
	/**
	 * Create Product Invoice line
	 * @param logProcessing
	 * @param invoiceLineType
	 * @param invoiceHeader
	 * @param product
	 * @param sizeDefinition
	 * @param finMethod
	 * @param customCode
	 * @param customDescription
	 * @param price
	 * @param discount
	 * @param billedQty
	 * @param inventoryQty
	 * @return
	 * @throws ServerArchipelException
	 */
	protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product,
			SizeDefinition sizeDefinition, FinishingMethod finMethod, 
			String customCode, String customDescription, 
			int billingMethod, int soilCountMethod,
			double price, double discount, double billedQty, int deliveredQty, long inventoryQty, double notRoundAmount, long processBU_ID, int soilQty, String budgetCode, ProductListPerCustomer plpc, int repairNumberOfMinutes, double repairPricePerMinute) throws ServerArchipelException{
		
		// Core product-line builder. fillInvoiceLine sets the common fields and decides whether
		// the line joins the header, then the product-specific fields are set here on the same
		// object. notRoundAmount arrives from the caller, so price factor and coefficient are not
		// applied to it again here.
		InvoiceLineProduct invoiceLine = new InvoiceLineProduct();
		// The finishing method's price factor is used only when positive, otherwise 1, the same
		// choice the amount-computing overloads make, so the stored factor matches the one in the
		// amount.
		int priceFactor=1;
		if (finMethod != null && finMethod.getPriceFactor()>0){
			priceFactor = finMethod.getPriceFactor();
		} 
		showDebugMessage(proxyPL, logProcessing, 5 , "notRoundAmount="+notRoundAmount);
		// Code and description fall back from non-empty custom values to the product's code and
		// description, and to "-" without a product. The price is rounded to the customer
		// currency's decimals and the amount to the header currency's invoice amount decimals.
		fillInvoiceLine(proxyPL, logProcessing, invoiceLine, invoiceLineType, invoiceHeader, 
				customCode!=null && !customCode.equals("")?customCode:(product!=null?product.getCode():"-"), 
						customDescription!=null &&!customDescription.equals("")?customDescription:(product!=null?product.getStrDescription():"-"), 
								
			billedQty, 
			ABSUtil.round(price,invoiceHeader.getCustomer().getCurrency().getDecimals()), 
			discount, ABSUtil.round(notRoundAmount,invoiceHeader.getCurrency().getInvoiceAmountDecimals()), priceFactor,budgetCode);
		// Frequency 112 takes the customer's contract coefficient, and 115 uses a fixed 4.33.
		// Other frequencies keep the -999.0 set by fillInvoiceLine.
		if (invoiceHeader.getInvoiceFrequency().getID()==112L){
			invoiceLine.setContractCoefficient(invoiceHeader.getCustomer().getContractCoefficient());
		} else if (invoiceHeader.getInvoiceFrequency().getID()==115L){
			invoiceLine.setContractCoefficient(4.33d);
		}
		// For line type 26 the subtype depends on the finishing method's wash type, so a finishing
		// method is required there; every other type gets subtype 0.
		if (invoiceLineType.getType()==26 ){
			if (finMethod.getWashType()==0){
				invoiceLine.setInvoiceLineSubType(29L);
			} else {
				invoiceLine.setInvoiceLineSubType(30L);
			}
		} else {
			invoiceLine.setInvoiceLineSubType(0L);
		}
		// Weighing category and wearer employment are cleared, and the counters not passed in
		// start at 0.
		invoiceLine.setProduct(product);
		invoiceLine.setSizeDefinition(sizeDefinition);
		invoiceLine.setFinishingMethod(finMethod);
		invoiceLine.setWeighingCategory(null);
		invoiceLine.setWearerEmployment(null);
		invoiceLine.setInvoiceQtyColumn(0);
		invoiceLine.setInventoryQty(inventoryQty);
		invoiceLine.setDeliveredQty(deliveredQty);
		invoiceLine.setAbusedQuantity(0);
		invoiceLine.setSoilQuantity(soilQty);
		invoiceLine.setSoilCountMethod(soilCountMethod);
		invoiceLine.setDelayedEvenExchange(0);
		invoiceLine.setReplacementPrice(0);
		invoiceLine.setBillingMethod(billingMethod);
		invoiceLine.setPriceFactor(priceFactor);
		if (product!=null){
			invoiceLine.setProductGroup(product.getProductGroup());
		}
		// The processing business unit is a new BusinessUnit built from the ID alone.
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));
		invoiceLine.setBudgetCode(budgetCode);
		// An entry without a positive ID is not stored on the line, but it is still handed to the
		// remark copy below.
		if (plpc!=null && plpc.getID()>0){
			invoiceLine.setProductListPerCustomer(plpc);
		}
		//copy the remark of the product list per customer to the invoice line
		copyInvoiceLineRemarkFromPLPCRemark(invoiceLineType, invoiceHeader, plpc, invoiceLine);
		
		// set 2 repair Fields
		invoiceLine.setRepairNumberOfMinutes(repairNumberOfMinutes);
		invoiceLine.setRepairPricePerMinute(repairPricePerMinute);
		return invoiceLine;
	}
	
	/**
	 * Set invoiceLine.remark from ProductListPerCustomer.remark when it is to be printed on the invoice,
	 * only for invoice line types 1 and 2 and not for invoice frequencies 0 and 200
	 * @param invoiceHeader
	 * @param plpc
	 * @param invoiceLine
	 */
	private void copyInvoiceLineRemarkFromPLPCRemark(InvoiceLineType invoiceLineType,
			InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
			InvoiceLineProduct invoiceLine) {
		// Runs after fillInvoiceLine has set the remark to null, so when nothing is copied the
		// line ends up without a remark.
		if (plpc == null) return;
		if (invoiceHeader.getInvoiceFrequency().getID() == 0L || 
			invoiceHeader.getInvoiceFrequency().getID() == 200L) {
			// no remark copied for these frequencies
			
		} else if (invoiceLineType.getType()==1||
				invoiceLineType.getType()==2) {
			if (plpc.isPrintRemarkOnInvoice()) {
				invoiceLine.setRemark(plpc.getRemark());
			}
		}
		
	}

	/**
	 * Create Product Invoice line
	 * @param logProcessing
	 * @param invoiceLineType
	 * @param invoiceHeader
	 * @param product
	 * @param sizeDefinition
	 * @param finMethod
	 * @param customCode
	 * @param customDescription
	 * @param price
	 * @param discount
	 * @param billedQty
	 * @param inventoryQty
	 * @return
	 * @throws ServerArchipelException
	 */
	protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product,
			SizeDefinition sizeDefinition, FinishingMethod finMethod, 
			String customCode, String customDescription, 
			int billingMethod, int soilCountMethod,
			double price, double discount, double billedQty, int deliveredQty, int inventoryQty, long processBU_ID) throws ServerArchipelException{
		
		// Chain for callers without a ready amount: soil quantity 0, then the budget overload
		// computes the amount.
		return createProductInvoiceLine(proxyPL, logProcessing, 
				invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, 
				customCode, customDescription, 
				billingMethod, soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, processBU_ID, 0);
	}

	
	/**
	 * Create Product Invoice line
	 * @param logProcessing
	 * @param invoiceLineType
	 * @param invoiceHeader
	 * @param product
	 * @param sizeDefinition
	 * @param finMethod
	 * @param customCode
	 * @param customDescription
	 * @param price
	 * @param discount
	 * @param billedQty
	 * @param inventoryQty
	 * @return
	 * @throws ServerArchipelException
	 */
	protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product,
			SizeDefinition sizeDefinition, FinishingMethod finMethod, 
			String customCode, String customDescription, 
			int billingMethod, int soilCountMethod,
			double price, double discount, double billedQty, int deliveredQty, int inventoryQty, long processBU_ID, ProductListPerCustomer plpc) throws ServerArchipelException{
		
		// Soil quantity 0 and an empty budget code, keeping the product list entry, ending in the
		// overload that computes the amount.
		return createProductInvoiceLine(proxyPL, logProcessing, 
				invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, 
				customCode, customDescription, 
				billingMethod, soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, processBU_ID, 0,"",plpc);
	}
	
	/**
	 * Create Product Invoice line
	 * @param logProcessing
	 * @param invoiceLineType
	 * @param invoiceHeader
	 * @param product
	 * @param sizeDefinition
	 * @param finMethod
	 * @param customCode
	 * @param customDescription
	 * @param price
	 * @param discount
	 * @param billedQty
	 * @param inventoryQty
	 * @return
	 * @throws ServerArchipelException
	 */
	protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product,
			SizeDefinition sizeDefinition, FinishingMethod finMethod, 
			String customCode, String customDescription, 
			int billingMethod, int soilCountMethod,
			double price, double discount, double billedQty, int deliveredQty, int inventoryQty, long processBU_ID, int soilQty) throws ServerArchipelException{
		
		// Empty budget code.
		return createProductInvoiceLine(proxyPL, logProcessing, 
				invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, 
				customCode, customDescription, 
				billingMethod, soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, processBU_ID, soilQty, "");
	}
	

	/**
	 * Create Product Invoice line
	 * @param logProcessing
	 * @param invoiceLineType
	 * @param invoiceHeader
	 * @param product
	 * @param sizeDefinition
	 * @param finMethod
	 * @param customCode
	 * @param customDescription
	 * @param price
	 * @param discount
	 * @param billedQty
	 * @param inventoryQty
	 * @return
	 * @throws ServerArchipelException
	 */
	protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product,
			SizeDefinition sizeDefinition, FinishingMethod finMethod, 
			String customCode, String customDescription, 
			int billingMethod, int soilCountMethod,
			double price, double discount, double billedQty, int deliveredQty, int inventoryQty, long processBU_ID, int soilQty,ProductListPerCustomer plpc) throws ServerArchipelException{
		
		// Empty budget code, with the product list entry.
		return createProductInvoiceLine(proxyPL, logProcessing, 
				invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, 
				customCode, customDescription, 
				billingMethod, soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, processBU_ID, soilQty, "",plpc);
	}
	/**
	 * Create Product Invoice line
	 * @param logProcessing
	 * @param invoiceLineType
	 * @param invoiceHeader
	 * @param product
	 * @param sizeDefinition
	 * @param finMethod
	 * @param customCode
	 * @param customDescription
	 * @param price
	 * @param discount
	 * @param billedQty
	 * @param inventoryQty
	 * @return
	 * @throws ServerArchipelException
	 */
	protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product,
			SizeDefinition sizeDefinition, FinishingMethod finMethod, 
			String customCode, String customDescription, 
			int billingMethod, int soilCountMethod,
			double price, double discount, double billedQty, int deliveredQty, int inventoryQty, long processBU_ID, int soilQty, String budgetCode) throws ServerArchipelException{
		// Computes the unrounded amount here, since callers of this form pass none; the price
		// factor is chosen as in the core builder.
		int priceFactor=1;
		if (finMethod != null && finMethod.getPriceFactor()>0){
			priceFactor = finMethod.getPriceFactor();
		} 
		double notRoundAmount = 0;
		// A price of -999 leaves the amount at 0.
		if (price != -999.0)  {
			double coeff = 1;
			coeff = getCoefficientCalculation(invoiceHeader, invoiceLineType.getType());
			// For 3 billed at price 12, coefficient 1, factor 1 and discount 20 the amount is 3 ×
			// 12 × 80 / 100 = 28.8, rounded later by the core builder.
			notRoundAmount = billedQty * ((price*coeff) / priceFactor)*(100-discount)/100;
			
		}
		
		// inventoryQty widens from int to long to reach the overload that takes a budget code.
		return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, 
				product, sizeDefinition, finMethod, customCode, customDescription, 
				billingMethod, soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, 
				notRoundAmount, processBU_ID, soilQty, budgetCode);
	}

	/**
	 * Create Product Invoice line
	 * @param logProcessing
	 * @param invoiceLineType
	 * @param invoiceHeader
	 * @param product
	 * @param sizeDefinition
	 * @param finMethod
	 * @param customCode
	 * @param customDescription
	 * @param price
	 * @param discount
	 * @param billedQty
	 * @param inventoryQty
	 * @return
	 * @throws ServerArchipelException
	 */
	protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product,
			SizeDefinition sizeDefinition, FinishingMethod finMethod, 
			String customCode, String customDescription, 
			int billingMethod, int soilCountMethod,
			double price, double discount, double billedQty, int deliveredQty, int inventoryQty, long processBU_ID, int soilQty, String budgetCode, ProductListPerCustomer plpc) throws ServerArchipelException{
		// Same amount computation, then on to the overload that keeps the product list entry.
		int priceFactor=1;
		if (finMethod != null && finMethod.getPriceFactor()>0){
			priceFactor = finMethod.getPriceFactor();
		} 
		double notRoundAmount = 0;
		if (price != -999.0)  {
			double coeff = 1;
			coeff = getCoefficientCalculation(invoiceHeader, invoiceLineType.getType());
			notRoundAmount = billedQty * ((price*coeff) / priceFactor)*(100-discount)/100;
			
		}
		
		return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, 
				product, sizeDefinition, finMethod, customCode, customDescription, 
				billingMethod, soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, 
				notRoundAmount, processBU_ID, soilQty, budgetCode, plpc);
	}

	/**
	 * Coefficient applied to the price of invoice lines of type 1, depending on the invoice frequency
	 * @param invoiceHeader
	 * @param invoiceLineType
	 * @return
	 */
	public double getCoefficientCalculation(InvoiceHeader invoiceHeader,
			int invoiceLineType) {
		
		// Returns 1 unless there is a header, the line type is 1 and coefficientCalculationSS is
		// 1. Then frequency 112 gives the customer's contract coefficient, 115 gives 4.33, and any
		// other frequency still gives 1. With frequency 115 and price 10, the amount formulas
		// charge 43.30 per unit.
		double coeff = 1;
		if (invoiceHeader != null && invoiceLineType == 1){
			if (invoiceHeader.getInvoiceFrequency().getID()==112L){
				coeff = invoiceHeader.getCustomer().getContractCoefficient();
			} else if (invoiceHeader.getInvoiceFrequency().getID()==115L){
				coeff = 4.33d;
			}
			// The frequency coefficient is discarded unless coefficientCalculationSS equals 1.
			coeff = coefficientCalculationSS ==1 ?coeff:1;
			
		} 
		return coeff;

	}

	/**
	 * Create Weighing Invoice line
	 * @param logProcessing
	 * @param invoiceLineType
	 * @param invoiceHeader
	 * @param weighingCategory
	 * @param price
	 * @param discount
	 * @param billedQty
	 * @return
	 * @throws ServerArchipelException
	 */
	protected InvoiceLineProduct createWeighingInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, 
			WeighingCategory weighingCategory,
			double price, double discount, double billedQty, long processBU_ID, String budget) throws ServerArchipelException{
		
		// Weighing lines use neither coefficient nor price factor: the amount is billed quantity ×
		// price × (100 - discount) / 100, rounded to the invoice amount decimals, and the price
		// itself is not rounded.
		InvoiceLineProduct invoiceLine = new InvoiceLineProduct();
		double notRoundAmount = 0;
		if (price != -999.0)  {
			// 120 billed at 0.85 with discount 5 gives 120 × 0.85 × 95 / 100 = 96.9.
			notRoundAmount = billedQty * price*(100-discount)/100;
						
		}
		fillInvoiceLine(proxyPL, logProcessing, invoiceLine, invoiceLineType, invoiceHeader, 
				weighingCategory.getCode(), weighingCategory.getStrDescription(), 
				billedQty, price,discount, ABSUtil.round(notRoundAmount,invoiceHeader.getCurrency().getInvoiceAmountDecimals()), 1, budget);
		// A business unit ID below 1 falls back to the session's current business unit.
		if (processBU_ID<1){
			processBU_ID=session.getCurrentBusinessUnit().getID();
		}
		// Categories with weighting use 1 get subtype 42; others get 0.
		if (weighingCategory.getWeightingUse()==1){
			invoiceLine.setInvoiceLineSubType(42L);
		} else {
			invoiceLine.setInvoiceLineSubType(0L);
		}
		invoiceLine.setProduct(null);
		invoiceLine.setSizeDefinition(null);
		invoiceLine.setFinishingMethod(null);
		invoiceLine.setWeighingCategory(weighingCategory);
		invoiceLine.setWearerEmployment(null);
		invoiceLine.setInvoiceQtyColumn(0);
		invoiceLine.setInventoryQty(0);
		// Only line type 4 records the billed quantity as delivered.
		invoiceLine.setDeliveredQty(invoiceLineType.getType()==4?billedQty:0);
		invoiceLine.setAbusedQuantity(0);
		invoiceLine.setSoilQuantity(0);
		invoiceLine.setSoilCountMethod(0);
		invoiceLine.setDelayedEvenExchange(0);
		invoiceLine.setReplacementPrice(0);
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));
		return invoiceLine;
	}
	
	/**
	 * Create Various Invoice line
	 * @param logProcessing
	 * @param invoiceLineType
	 * @param invoiceHeader
	 * @param code
	 * @param description
	 * @param percentage
	 * @param amount
	 * @return
	 */
	protected InvoiceLineVarious createVariousInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, String code, String description,
			double billQuantity,
			double overAmount, double percentage, double amount, double price, long processBU_ID, String budgetCode){
		// No minimum or maximum amount.
		return createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, code, description, billQuantity, overAmount, percentage, amount, price, processBU_ID, budgetCode, 0, 0);
	}
	
	/**
	 * create Various Invoice Line
	 * @param logProcessing
	 * @param invoiceLineType
	 * @param invoiceHeader
	 * @param code
	 * @param description
	 * @param billQuantity
	 * @param overAmount
	 * @param percentage
	 * @param amount
	 * @param price
	 * @param processBU_ID
	 * @param budgetCode
	 * @param minimumAmount
	 * @param maximumAmount
	 * @return
	 */
	protected InvoiceLineVarious createVariousInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, String code, String description,
			double billQuantity,
			double overAmount, double percentage, double amount, double price, long processBU_ID, String budgetCode, double minimumAmount,double maximumAmount){
		// No repair minutes or price per minute.
		return createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, code, description, billQuantity, overAmount, percentage, amount, price, processBU_ID, budgetCode, minimumAmount, maximumAmount, 0,0);
	}
	
	/**
	 * create Various Invoice line for a repair
	 * @param logProcessing
	 * @param invoiceLineType
	 * @param invoiceHeader
	 * @param code
	 * @param description
	 * @param billQuantity
	 * @param overAmount
	 * @param percentage
	 * @param amount
	 * @param price
	 * @param processBU_ID
	 * @param budgetCode
	 * @param minimumAmount
	 * @param maximumAmount
	 * @param repairPricePerMinute 
	 * @param repairNumberOfMinutes 
	 * @return
	 */
	protected InvoiceLineVarious createVariousInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, String code, String description,
			double billQuantity,
			double overAmount, double percentage, double amount, double price, long processBU_ID, String budgetCode, double minimumAmount,double maximumAmount,int repairNumberOfMinutes, double repairPricePerMinute){
		InvoiceLineVarious invoiceLine = new InvoiceLineVarious();
		
		// Various lines take their amount from the caller, rounded to the invoice amount decimals,
		// with discount 0 and price factor 1; the price is stored as passed.
		fillInvoiceLine(proxyPL, logProcessing, invoiceLine, invoiceLineType, invoiceHeader,
				code, description, 
				billQuantity,
				price, 
				0,//discount
				ABSUtil.round(amount,invoiceHeader.getCurrency().getInvoiceAmountDecimals()), 1,budgetCode);
		invoiceLine.setOverAmount(overAmount);
		invoiceLine.setPercentage(percentage);
		invoiceLine.setTransactionDate(null);
		// Transaction type -999 and a null date leave the line without a transaction.
		invoiceLine.setTransactionType(-999);
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));
		invoiceLine.setBudgetCode(budgetCode);
		invoiceLine.setMinimumAmount(minimumAmount);
		invoiceLine.setMaximumAmount(maximumAmount);
		// set repair fields
		invoiceLine.setRepairNumberOfMinutes(repairNumberOfMinutes);
		invoiceLine.setRepairPricePerMinute(repairPricePerMinute);
		return invoiceLine;
	}
	
	/**
	 * Create Various Invoice line
	 * @param logProcessing
	 * @param invoiceLineType
	 * @param invoiceHeader
	 * @param code
	 * @param description
	 * @param percentage
	 * @param amount
	 * @return
	 */
	protected InvoiceLineVarious createVariousInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, String code, String description,
			double billQuantity,
			double overAmount, double percentage, double amount, long processBU_ID){
		// Price 0.0 and an empty budget code.
		return createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, code, description, billQuantity, overAmount, percentage, amount, 0.0, processBU_ID,"");
	}
	
	/**
	 * create Various Invoice Line
	 * @param logProcessing
	 * @param invoiceLineType
	 * @param invoiceHeader
	 * @param code
	 * @param description
	 * @param billQuantity
	 * @param overAmount
	 * @param percentage
	 * @param amount
	 * @param processBU_ID
	 * @param minimumAmount
	 * @param maximumAmount
	 * @return
	 */
	protected InvoiceLineVarious createVariousInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, String code, String description,
			double billQuantity,
			double overAmount, double percentage, double amount, long processBU_ID, double minimumAmount,double maximumAmount){
		// Price 0.0 and an empty budget code, with minimum and maximum amounts.
		return createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, code, description, billQuantity, overAmount, percentage, amount, 0.0, processBU_ID,"", minimumAmount, maximumAmount);
	}
	

	/**
	 * Fill in the invoiceLine attributes
	 * @param invoiceLine
	 * @param invoiceLineType
	 * @param invoiceHeader
	 * @param customCode
	 * @param customDescription
	 * @param billedQuantity
	 * @param price
	 * @param discount
	 * @param amount
	 */
	protected void fillInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
			InvoiceLine invoiceLine, InvoiceLineType invoiceLineType,
			InvoiceHeader invoiceHeader, String customCode, String customDescription, 
			double billedQuantity, double price, double discount, double amount, int priceFactor, String budgetCode){
		boolean addedToHeader= true;
		// Creates the header's invoice line list on first use, so the line can be appended below.
		if (invoiceHeader.getInvoiceLines()==null){
			invoiceHeader.setInvoiceLines(new ArrayList());
		}
		//Validation of Invoice Line value versus system setting, not for revenue and internal vouchers.
		//Add the invoice line also when the price is -999
		//the invoiceLineType may be null
		boolean zeroLinesOrRevenue = zeroLines || invoiceHeader.getDocumentType()==4 || invoiceHeader.getDocumentType()==5;
		// Rent free of charge is recognised from the first subtype of the line type being 45;
		// later subtypes are not checked.
		boolean subTypeRentFreeOfCharge = false;
		if (invoiceLineType != null) {
			if (invoiceLineType.getSubType() != null && invoiceLineType.getSubType().size() > 0) 
				subTypeRentFreeOfCharge =  ((InvoiceLineSubType)invoiceLineType.getSubType().get(0)).getSubtype() == 45L;
		}
		// A line stays off the header only when all of these hold: neither the zeroLines flag nor
		// document type 4 or 5 forces zero lines, the amount is exactly 0, the price is not -999,
		// the line type ID already on the line (read before setInvoiceLineType below) is not 26 or
		// 27, the passed type is not 9, and it is not rent free of charge.
		if (!zeroLinesOrRevenue && amount==0 && price !=-999.0
				&& invoiceLine.getInvoiceLineType().getID()!=26L
				&& invoiceLine.getInvoiceLineType().getID()!=27L 
				&& invoiceLineType.getType()!=9 
				&& !subTypeRentFreeOfCharge){
			// Even then, a line whose type ID is 15 is added.
			if (invoiceLine.getInvoiceLineType().getID()==15L ){
				invoiceHeader.getInvoiceLines().add(invoiceLine);
			} else {
				// The line is not in the header's list, but it is still filled below and returned
				// by the creators, so callers keep a usable object.
				addedToHeader= false;
			}
		} else {
			// Every other case appends the line, including lines with price -999.
			invoiceHeader.getInvoiceLines().add(invoiceLine);
		}
		
		// The monthly-price check only picks the wording of the debug message; the values stored
		// on the line are the same either way.
		boolean isMonthlyPaymentPrice = invoiceHeader.getInvoiceFrequency().getID()==115L || isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID());		
		if (isMonthlyPaymentPrice && (invoiceLineType.getType()==1||invoiceLineType.getType()==19 || invoiceLineType.getType()==20) ) {
			showDebugMessage(proxyPL, logProcessing, 5 , "Invoice Line: price/month="+price+", discount="+discount+", qty="+billedQuantity+", amount="+amount+", priceFactor="+priceFactor+(addedToHeader?"":", NOT ADDED because of SystemSetting.ZEROAMOUNTINVOICELINES, price and amount! ")+(hasTextileControlling?", budget code="+budgetCode:""));
		} else {
			showDebugMessage(proxyPL, logProcessing, 5 , "Invoice Line: price="+price+", discount="+discount+", qty="+billedQuantity+", amount="+amount+", priceFactor="+priceFactor+(addedToHeader?"":", NOT CREATED because of SystemSetting.ZEROAMOUNTINVOICELINES, price and amount! ")+(hasTextileControlling?", budget code="+budgetCode:""));
		}
	
		// From here on the common fields are set whether or not the line was added to the header.
		invoiceLine.setInvoiceHeader(invoiceHeader);
		
		invoiceLine.setLineNumber(0);
		
		invoiceLine.setInvoiceLineType(invoiceLineType);
		
		invoiceLine.setRemark(null);
		
		invoiceLine.setCode(customCode);
		invoiceLine.setDescription(customDescription);
		
		invoiceLine.setAdjustmentAmount(0.0);
		invoiceLine.setAdjustmentPrice(0.0);
		invoiceLine.setAdjustmentBilledQty(0.0);
		invoiceLine.setExtend(true);
		
		invoiceLine.setAmount(amount);
		invoiceLine.setPrice(price);
		
		invoiceLine.setDiscountPercentage(discount);
		invoiceLine.setBilledQty(billedQuantity);	
		
		invoiceLine.setAdjustmentReason(null);
		invoiceLine.setTaxType(0);
		invoiceLine.setTaxGroup(null);
		// Without a line type the line is not subject to the minimum calculation.
		invoiceLine.setSubjectToMinimum(invoiceLineType==null?false:invoiceLineType.isIncludeInMinimumCalc());
		invoiceLine.setTurnoverGroup(null);
		
		invoiceLine.setGenerated(true);
		
		invoiceLine.setOriginalAmount(0);
		invoiceLine.setBudgetCode(budgetCode);
		// Resets the coefficient to -999.0. createProductInvoiceLine sets its coefficient after
		// calling this method, so for frequencies 112 and 115 that value is kept.
		invoiceLine.setContractCoefficient(-999.0);
		
	}

    /**
     * Depending on percentageAfterDepreciation the items beyond their lifetime are handled differently:
     * when percentageAfterDepreciation = 100% they are put on the normal lines together with the rented items,
     * when percentageAfterDepreciation = 0 they are not put on any line,
     * otherwise they are put on the beyond lines.
     */
    public void createCCLinesFromSQItemInCirculation(long qtyRentedPerPiece, long qtyBeyondLifeTimeCirc, CostCenter costCenter, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines, ArrayList costCenterReportBeyondLines, ArrayList costCenterInvoiceBeyondLines, int year, int week, float percentageAfterDepreciation) {
        // Delegates to the list-based overload with no deposit stock and no deposit lists.
        createCCLinesFromSQItemInCirculation(qtyRentedPerPiece, qtyBeyondLifeTimeCirc, 0, costCenter, costCenterReportLines, costCenterInvoiceLines, costCenterReportBeyondLines, costCenterInvoiceBeyondLines, null, null, year, week, percentageAfterDepreciation);
    }

    /*
     * Lines are grouped per price and budget code.
     * Delivered qty's are only updated on the normal lines, when updateDelQty is set.
     * When rentReturnPoolItems is set only the pool lines are created.
     */
    public void createCCLinesFromSQItemInCirculation(long qtyRentedPerPiece, long qtyBeyondLifeTimeCirc, long qtyDepositStock, long qtyRentedPerPiecePool, long qtyFreeOfCharge, CostCenter costCenter, java.util.Hashtable costCenterReportLinesPerPrice, java.util.Hashtable costCenterInvoiceLinesPerPrice, java.util.Hashtable costCenterReportBeyondLinesPerPrice, java.util.Hashtable costCenterInvoiceBeyondLinesPerPrice, java.util.Hashtable costCenterReportDepositStockLinesPerPrice, java.util.Hashtable costCenterInvoiceDepositStockLinesPerPrice, java.util.Hashtable costCenterReportLinesPerPricePool, java.util.Hashtable costCenterInvoiceLinesPerPricePool, ArrayList costCenterReportLinesFreeOfCharge, ArrayList costCenterInvoiceLinesFreeOfCharge, int year, int week, float percentageAfterDepreciation, double price, double deliveredQty, boolean updateDelQty, boolean rentReturnPoolItems,
            String budgetCode, BusinessUnit processBU,
            Hashtable invoicelineActivitiesPerProcBU_PerPrice, Hashtable invoicelineActivitiesBeyondPerProcBU_PerPrice, Hashtable invoicelineActivitiesDepositStockPerProcBU_PerPrice, Hashtable invoicelineActivitiesFreeOfChargePerProcBU) {

        // Normal path: rented and beyond-lifetime items go to lines according to
        // percentageAfterDepreciation, then deposit stock and free-of-charge items go to their own
        // lines. Pool path: only pool items are written.
        if (!rentReturnPoolItems) {
            if (qtyRentedPerPiece != 0 || qtyBeyondLifeTimeCirc != 0) {
                // Compared as exact floats, so only exactly 100 or exactly 0 take these branches.
                // With 8 rented and 2 beyond: 50 puts 8 on the normal lines and 2 on the beyond
                // lines, 100 puts all 10 on the normal lines, and 0 puts the 8 there and leaves
                // the 2 out.
                if (percentageAfterDepreciation == 100.0f) {
                    insertOrUpdateCostCenterReportHTBudget(costCenterReportLinesPerPrice, costCenter, year, week, qtyRentedPerPiece + qtyBeyondLifeTimeCirc, price, budgetCode);
                    // Delivered quantity is updated only on normal lines and only with
                    // updateDelQty; beyond, deposit and pool lines pass 0 and false.
                    insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesPerPrice, costCenter, qtyRentedPerPiece + qtyBeyondLifeTimeCirc, price, deliveredQty, updateDelQty, false, 0.0, budgetCode);
                    // update invoiceLineActivityPerProcBU
                    if (processBU != null) {
                        // Activity lines are written only when a processing business unit is
                        // known, always with amount 0 for now.
                        insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_PerPrice, processBU, year, week, qtyRentedPerPiece + qtyBeyondLifeTimeCirc, 0, price, budgetCode, costCenter);
                    }
                } else if (percentageAfterDepreciation == 0.0f) {
                    if (qtyRentedPerPiece != 0) {
                        insertOrUpdateCostCenterReportHTBudget(costCenterReportLinesPerPrice, costCenter, year, week, qtyRentedPerPiece, price, budgetCode);
                        insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesPerPrice, costCenter, qtyRentedPerPiece, price, deliveredQty, updateDelQty, false, 0.0, budgetCode);
                        // update invoiceLineActivityPerProcBU
                        if (processBU != null) {
                            insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_PerPrice, processBU, year, week, qtyRentedPerPiece, 0, price, budgetCode, costCenter);
                        }
                    }

                } else {
                    if (qtyRentedPerPiece != 0) {
                        insertOrUpdateCostCenterReportHTBudget(costCenterReportLinesPerPrice, costCenter, year, week, qtyRentedPerPiece, price, budgetCode);
                        insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesPerPrice, costCenter, qtyRentedPerPiece, price, deliveredQty, updateDelQty, false, 0.0, budgetCode);
                        // update invoiceLineActivityPerProcBU
                        if (processBU != null) {
                            insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_PerPrice, processBU, year, week, qtyRentedPerPiece, 0, price, budgetCode, costCenter);
                        }
                    }
                    // Beyond-lifetime quantities get their own report, invoice and activity
                    // tables, keyed by the same price and budget.
                    if (qtyBeyondLifeTimeCirc != 0) {
                        insertOrUpdateCostCenterReportHTBudget(costCenterReportBeyondLinesPerPrice, costCenter, year, week, qtyBeyondLifeTimeCirc, price, budgetCode);
                        insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceBeyondLinesPerPrice, costCenter, qtyBeyondLifeTimeCirc, price, 0, false, false, 0.0, budgetCode);
                        // update invoiceLineActivityPerProcBU
                        if (processBU != null) {
                            insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesBeyondPerProcBU_PerPrice, processBU, year, week, qtyBeyondLifeTimeCirc, 0, price, budgetCode, costCenter);
                        }
                    }
                }
            }

            // Deposit stock is skipped when the caller passes no deposit report table; when that
            // table is given, the deposit invoice table must be given as well.
            if (qtyDepositStock != 0 && costCenterReportDepositStockLinesPerPrice != null) {
                insertOrUpdateCostCenterReportHTBudget(costCenterReportDepositStockLinesPerPrice, costCenter, year, week, qtyDepositStock, price, budgetCode);
                insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceDepositStockLinesPerPrice, costCenter, qtyDepositStock, price, 0, false, false, 0.0, budgetCode);
                // update invoiceLineActivityPerProcBU
                if (processBU != null) {
                    insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesDepositStockPerProcBU_PerPrice, processBU, year, week, qtyDepositStock, 0, price, budgetCode, costCenter);
                }
            }
            // Free-of-charge quantities are kept in plain lists, not per price, and only positive
            // quantities are recorded; their activities go to a table keyed by price 0.0.
            if (qtyFreeOfCharge > 0 && costCenterReportLinesFreeOfCharge != null) {
                insertOrUpdateCostCenterReport(costCenterReportLinesFreeOfCharge, costCenter, year, week, qtyFreeOfCharge);
                insertOrUpdateCostCenterInvoice(costCenterInvoiceLinesFreeOfCharge, costCenter, qtyFreeOfCharge);

                // update invoiceLineActivityPerProcBU
                if (processBU != null) {
                    insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(invoicelineActivitiesFreeOfChargePerProcBU, processBU, year, week, qtyFreeOfCharge, 0, 0, costCenter);
                }
            }

        } else {
            // Pool items need both pool tables; this path writes no activity lines.
            if (qtyRentedPerPiecePool != 0 && (costCenterReportLinesPerPricePool != null && costCenterInvoiceLinesPerPricePool != null)) {
                insertOrUpdateCostCenterReportHTBudget(costCenterReportLinesPerPricePool, costCenter, year, week, qtyRentedPerPiecePool, price, budgetCode);
                insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesPerPricePool, costCenter, qtyRentedPerPiecePool, price, 0, false, false, 0.0, budgetCode);
            }

        }
    }

    /**
     * Depending on percentageAfterDepreciation the items beyond their lifetime are handled differently:
     * when percentageAfterDepreciation = 100% they are put on the normal lines together with the rented items,
     * when percentageAfterDepreciation = 0 they are not put on any line,
     * otherwise they are put on the beyond lines.
     */
    public void createCCLinesFromSQItemInCirculation(long qtyRentedPerPiece, long qtyBeyondLifeTimeCirc, long qtyDepositStock, CostCenter costCenter, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines, ArrayList costCenterReportBeyondLines, ArrayList costCenterInvoiceBeyondLines, ArrayList costCenterReportDepositStockLines, ArrayList costCenterInvoiceDepositStockLines, int year, int week, float percentageAfterDepreciation) {

        // List-based variant with no prices, budgets or activities; the same percentage rules
        // decide between normal and beyond lines.
        if (qtyRentedPerPiece != 0 || qtyBeyondLifeTimeCirc != 0) {
            if (percentageAfterDepreciation == 100.0f) {
                insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, qtyRentedPerPiece + qtyBeyondLifeTimeCirc);
                insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, qtyRentedPerPiece + qtyBeyondLifeTimeCirc);
            } else if (percentageAfterDepreciation == 0.0f) {
                if (qtyRentedPerPiece != 0) {
                    insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, qtyRentedPerPiece);
                    insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, qtyRentedPerPiece);
                }
            } else {
                if (qtyRentedPerPiece != 0) {
                    insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, qtyRentedPerPiece);
                    insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, qtyRentedPerPiece);
                }
                if (qtyBeyondLifeTimeCirc != 0) {
                    insertOrUpdateCostCenterReport(costCenterReportBeyondLines, costCenter, year, week, qtyBeyondLifeTimeCirc);
                    insertOrUpdateCostCenterInvoice(costCenterInvoiceBeyondLines, costCenter, qtyBeyondLifeTimeCirc);
                }
            }
        }

        // Deposit stock is written only when both deposit lists are given.
        if (qtyDepositStock != 0 && costCenterReportDepositStockLines != null && costCenterInvoiceDepositStockLines != null) {
            insertOrUpdateCostCenterReport(costCenterReportDepositStockLines, costCenter, year, week, qtyDepositStock);
            insertOrUpdateCostCenterInvoice(costCenterInvoiceDepositStockLines, costCenter, qtyDepositStock);
        }
    }

    /**
     *
     * Check if the costcenterReport line already exists, when not create new line, else just update the amount of 
     * existing one
     *
     */
    protected void createCCLinesHT(CostCenter costCenter, Hashtable costCenterReportLinesPerPrice, Hashtable costCenterInvoiceLinesPerPrice, int year, int week, double billedQty, double price) {

        // Zero quantities create no lines. The invoice line gets the quantity without its
        // delivered count being touched.
        if (billedQty != 0) {
            insertOrUpdateCostCenterReportHT(costCenterReportLinesPerPrice, costCenter, year, week, billedQty, price);
            insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, costCenter, billedQty, price);
        }
    }

    /**
     *
     * Check if the costcenterReport line already exists, when not create new line, else just update the amount of 
     * existing one
     *
     */
    protected void createCCLinesHTBudget(CostCenter costCenter, Hashtable costCenterReportLinesPerPrice, Hashtable costCenterInvoiceLinesPerPrice, int year, int week, double billedQty, double price, String budget) {

        if (billedQty != 0) {
            insertOrUpdateCostCenterReportHTBudget(costCenterReportLinesPerPrice, costCenter, year, week, billedQty, price, budget);
            // Budget-keyed form with delivered quantity 0 and no excess cap.
            insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesPerPrice, costCenter, billedQty, price, 0, false, false, 0.0, budget);
        }
    }

    /**
     * Check if the costcenterReport line already exists, when not create new line, else just update the amount of existing one
     */
    protected void createCCLines(CostCenter costCenter, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines, int year, int week, double billedQty) {
        // The billed quantity doubles as the delivered quantity, which has no effect because
        // updateDelQty is false.
        createCCLines(costCenter, costCenterReportLines, costCenterInvoiceLines, year, week, billedQty, billedQty, false);
    }

    /**
     * Check if the costcenterReport line already exists, when not create new line, else just update the amount of existing one
     */
    protected void createCCLines(CostCenter costCenter, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines, int year, int week, double billedQty, double deliveredQty, boolean updateDelQty) {

        if (billedQty != 0) {
            insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, billedQty);
            insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, billedQty, deliveredQty, updateDelQty);
        }
    }

    /*
     * Merge two lists of costCenterReport lines
     * update the amount of existing lines
     */
    protected void mergeCostCenterReportLines(ArrayList costCenterReportLines_To, ArrayList costCenterReportLines_From) {

        CostCenterReport ccr;

        // Adds every source line into the target through the amount-summing overload, so lines
        // with the same cost center, year and week combine quantity and amount; the source list is
        // not changed.
        for (Iterator it = costCenterReportLines_From.iterator(); it.hasNext();) {
            ccr = (CostCenterReport) it.next();
            insertOrUpdateCostCenterReport(costCenterReportLines_To, ccr.getCostCenter(), ccr.getYear(), ccr.getWeek(), ccr.getQuantity(), ccr.getAmount());
        }

    }

    /*
     * Merge two lists of costCenterInvoice lines
     * update the amount of existing lines
     */
    protected void mergeCostCenterInvoiceLines(ArrayList costCenterInvoiceLines_To, ArrayList costCenterInvoiceLines_From) {
        CostCenterInvoiceLine ccil;

        for (Iterator it = costCenterInvoiceLines_From.iterator(); it.hasNext();) {
            ccil = (CostCenterInvoiceLine) it.next();
            // Delivered quantities are not merged: 0 and false are passed.
            insertOrUpdateCostCenterInvoice(costCenterInvoiceLines_To, ccil.getCostCenter(), ccil.getQuantity(), ccil.getAmount(), 0, false);
        }

    }

    /* 
     * Merge two invoiceLineAdditions
     * update the amount of existing lines
     */
    protected void mergeInvoiceLineAdditions(ArrayList invoiceLineAdditions_To, ArrayList invoiceLineAdditions_From) {

        // Merging goes through the overload that keeps zero lines and also matches on sequence
        // number.
        InvoiceLineAddition ila;

        for (Iterator it = invoiceLineAdditions_From.iterator(); it.hasNext();) {
            ila = (InvoiceLineAddition) it.next();

            //insert new addition line
            insertOrUpdateInvoiceLineAddition(invoiceLineAdditions_To, ila.getWearerEmployment(), ila.getYear(), ila.getWeek(), ila.getQuantity(), ila.getSequenceNumber());
        }
    }

    /*
     * Check if the invoiceLineActivity already exists, when not create new line, else just update the billed qty and amount of existing one
     */
    protected void insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(Hashtable invoicelineActivitiesPerProcBU_PerPrice, BusinessUnit procBU, int year, int week, double quantity, double amount, double price, CostCenter cc) {

        // Keyed by price as a Double; the list is fetched or created, updated and put back.
        ArrayList invoicelineActivitiesPerProcBU = (ArrayList) invoicelineActivitiesPerProcBU_PerPrice.get((Double) price);
        if (invoicelineActivitiesPerProcBU == null) {
            invoicelineActivitiesPerProcBU = new ArrayList();
        }

        insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU, procBU, cc, year, week, quantity, amount);

        invoicelineActivitiesPerProcBU_PerPrice.put((Double) price, invoicelineActivitiesPerProcBU);
    }

    /*
     * Check if the invoiceLineActivity already exists, when not create new line, else just update the billed qty and amount of existing one
     */
    protected void insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(Hashtable invoicelineActivitiesPerProcBU_PerPrice, BusinessUnit procBU, int year, int week, double quantity, double amount, double price, String budgetCode, CostCenter cc) {
        // Budget-and-price keyed, with the same KeyStructure shape as the report and invoice
        // helpers, so the three tables share keys.
        KeyStructure key = new KeyStructure(budgetCode, price, "");
        ArrayList invoicelineActivitiesPerProcBU = (ArrayList) invoicelineActivitiesPerProcBU_PerPrice.get(key);
        if (invoicelineActivitiesPerProcBU == null) {
            invoicelineActivitiesPerProcBU = new ArrayList();
        }

        insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU, procBU, cc, year, week, quantity, amount);

        invoicelineActivitiesPerProcBU_PerPrice.put(key, invoicelineActivitiesPerProcBU);
    }

    /*
     * Check if the invoiceLineActivity already exists, when not create new line, else just update the billed qty of existing one
     */
    protected void insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(Hashtable invoiceLineActivitiesPerProcBU_PerPrice, BusinessUnit procBU, java.sql.Date date, double quantity, double price) {
        // No cost center, so this call matches a line of the same business unit and week whatever
        // its cost center.
        insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(invoiceLineActivitiesPerProcBU_PerPrice, procBU, null, date, quantity, price);
    }

    /*
     * Check if the invoiceLineActivity already exists, when not create new line, else just update the billed qty of existing one
     */
    protected void insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(Hashtable invoiceLineActivitiesPerProcBU_PerPrice, BusinessUnit procBU,
            CostCenter costCenter, java.sql.Date date, double quantity, double price) {
        ArrayList invoiceLineActivitiesPerProcBU = (ArrayList) invoiceLineActivitiesPerProcBU_PerPrice.get((Double) price);
        if (invoiceLineActivitiesPerProcBU == null) {
            invoiceLineActivitiesPerProcBU = new ArrayList();
        }

        insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, procBU, costCenter, date, quantity);

        invoiceLineActivitiesPerProcBU_PerPrice.put((Double) price, invoiceLineActivitiesPerProcBU);
    }

    protected void insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(Hashtable invoiceLineActivitiesPerProcBU_PerPrice, BusinessUnit procBU, CostCenter costCenter, java.sql.Date date, double quantity, double price, String budget) {
        KeyStructure key = new KeyStructure(budget, price, "");
        ArrayList invoiceLineActivitiesPerProcBU = (ArrayList) invoiceLineActivitiesPerProcBU_PerPrice.get(key);
        if (invoiceLineActivitiesPerProcBU == null) {
            invoiceLineActivitiesPerProcBU = new ArrayList();
        }

        insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, procBU, costCenter, date, quantity);

        invoiceLineActivitiesPerProcBU_PerPrice.put(key, invoiceLineActivitiesPerProcBU);
    }

    /*
     * Check if the invoiceLineActivity already exists, when not create new line, else just update the billed qty of existing one
     * (the billed qty is capped at minimumQty)
     */
    protected void insertOrUpdateInvoiceLineActivitiesPerProcBU_Excess(ArrayList invoiceLineActivitiesPerProcBU, BusinessUnit procBU, java.sql.Date date, double quantity, double minimumQty) {
        InvoiceLineActivity ilA;
        // Capped activity variant: matches on business unit and week only, ignoring cost center,
        // and limits the billed quantity to minimumQty, so 9 plus 4 against 10 stores 10. New
        // lines get no cost center.
        int year = ABSUtil.getYearNumberOfWeek(date);
        int week = ABSUtil.getWeekNumber(date);

        for (Iterator it = invoiceLineActivitiesPerProcBU.iterator(); it.hasNext();) {
            ilA = (InvoiceLineActivity) it.next();

            // A null business unit on either side never matches, so calls with a null procBU
            // append a new line each time.
            if (ilA.getProcessingBusinessUnit() != null && procBU != null && ilA.getProcessingBusinessUnit().getID() == procBU.getID() && ilA.getYear() == year && ilA.getWeek() == week) {
                ilA.setBilledQty(ilA.getBilledQty() + quantity > minimumQty ? minimumQty : ilA.getBilledQty() + quantity);
                return;
            }
        } //end for

        //no line found : create new one
        InvoiceLineActivity ilA1 = new InvoiceLineActivity();
        ilA1.setProcessingBusinessUnit(procBU);
        ilA1.setYear(year);
        ilA1.setWeek(week);
        ilA1.setBilledQty(quantity > minimumQty ? minimumQty : quantity);

        invoiceLineActivitiesPerProcBU.add(ilA1);
    }

    /*
     * Check if the invoiceLineActivity already exists, when not create new line, else just update the billed qty of existing one
     */
    protected void insertOrUpdateInvoiceLineActivitiesPerProcBU(ArrayList invoiceLineActivitiesPerProcBU, BusinessUnit procBU, java.sql.Date date, double quantity) {
        insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, procBU, null, date, quantity);
    }

    /*
     * Check if the invoiceLineActivity already exists, when not create new line, else just update the billed qty of existing one
     */
    protected void insertOrUpdateInvoiceLineActivitiesPerProcBU(ArrayList invoiceLineActivitiesPerProcBU, BusinessUnit procBU, CostCenter costCenter, java.sql.Date date, double quantity) {

        // Year and week come from the date the same way as for report lines.
        int year = ABSUtil.getYearNumberOfWeek(date);
        int week = ABSUtil.getWeekNumber(date);

        // Lines are never removed on this path.
        insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, procBU, costCenter, year, week, quantity, false);
    }

    /*
     * Check if the invoiceLineActivity already exists, when not create new line, else just update the billed qty of existing one
     * When removeZeroQtyLine is true the matching line is removed from invoiceLineActivitiesPerProcBU once its billed qty is zero
     */
    protected void insertOrUpdateInvoiceLineActivitiesPerProcBU(ArrayList invoiceLineActivitiesPerProcBU, BusinessUnit procBU, CostCenter costCenter, int year, int week, double quantity, boolean removeZeroQtyLine) {
        InvoiceLineActivity ilA;
        for (Iterator it = invoiceLineActivitiesPerProcBU.iterator(); it.hasNext();) {
            ilA = (InvoiceLineActivity) it.next();

            // Match rule: the same non-null business unit ID, the same year and week, and, when a
            // cost center is given, a line with that cost center's ID. A null cost center argument
            // matches lines with any cost center or none.
            if (ilA.getProcessingBusinessUnit() != null && procBU != null && ilA.getProcessingBusinessUnit().getID() == procBU.getID() && ilA.getYear() == year && ilA.getWeek() == week && !((costCenter != null) && ((ilA.getCostCenter() == null) || ilA.getCostCenter().getID() != costCenter.getID()))) {
                ilA.setBilledQty(ilA.getBilledQty() + quantity);
                // Only an exactly zero billed quantity removes the line.
                if (removeZeroQtyLine && ilA.getBilledQty() == 0) {
                    it.remove();
                }
                return;
            }
        } //end for

        //no line found : create new one
        InvoiceLineActivity ilA1 = new InvoiceLineActivity();
        // A new activity keeps the given cost center, possibly null, and starts with the given
        // quantity and no amount.
        ilA1.setProcessingBusinessUnit(procBU);
        ilA1.setCostCenter(costCenter);
        ilA1.setYear(year);
        ilA1.setWeek(week);
        ilA1.setBilledQty(quantity);

        invoiceLineActivitiesPerProcBU.add(ilA1);
    }

    /*
     * Check if the invoiceLineActivity already exists, when not create new line, else just update the billed qty and amount of existing one
     */
    protected void insertOrUpdateInvoiceLineActivitiesPerProcBU(ArrayList invoiceLineActivitiesPerProcBU, BusinessUnit procBU, CostCenter costCenter, int year, int week, double quantity, double amount) {
        if (invoiceLineActivitiesPerProcBU == null) {
            invoiceLineActivitiesPerProcBU = new ArrayList();
        }
        InvoiceLineActivity ilA;
        for (Iterator it = invoiceLineActivitiesPerProcBU.iterator(); it.hasNext();) {
            ilA = (InvoiceLineActivity) it.next();

            // Same match rule as the removeZeroQtyLine overload; quantity and amount are summed
            // and no line is removed.
            if (ilA.getProcessingBusinessUnit() != null && procBU != null && ilA.getProcessingBusinessUnit().getID() == procBU.getID() && ilA.getYear() == year && ilA.getWeek() == week && !((costCenter != null) && ((ilA.getCostCenter() == null) || ilA.getCostCenter().getID() != costCenter.getID()))) {
                ilA.setBilledQty(ilA.getBilledQty() + quantity);
                ilA.setAmount(ilA.getAmount() + amount);
                return;
            }
        } //end for

        //no line found : create new one
        InvoiceLineActivity ilA1 = new InvoiceLineActivity();
        ilA1.setProcessingBusinessUnit(procBU);
        ilA1.setCostCenter(costCenter);
        ilA1.setYear(year);
        ilA1.setWeek(week);
        ilA1.setBilledQty(quantity);
        ilA1.setAmount(amount);

        invoiceLineActivitiesPerProcBU.add(ilA1);
    }
    protected double processInvoiceLineActivitiesPerProc(ArrayList invoiceLineActivitiesPerProcBU, double price, double discount, int decimals, int priceFactor) {
        if (invoiceLineActivitiesPerProcBU == null) {
            return 0;
        }
        // Amount-updating call without a header, so coefficient 1, using billed quantities rather
        // than old amounts.
        return processInvoiceLineActivitiesPerProc(invoiceLineActivitiesPerProcBU, price, discount, decimals, true, priceFactor, false, null, 1);
    }

	protected double processInvoiceLineActivitiesPerProc(ArrayList invoiceLineActivitiesPerProcBU, double price, double discount, int decimals, boolean updateAmounts, int priceFactor, boolean useOldAmount, InvoiceHeader invoiceHeader, int invoiceLineType) {
		// Rounds each activity's billed quantity, optionally recomputes its amount, and returns
		// the sum of the billed quantities.
		double quantity = 0;
		
		if(priceFactor <= 0) priceFactor = 1; 
		
		for (Iterator it = invoiceLineActivitiesPerProcBU.iterator(); it.hasNext();) {
			InvoiceLineActivity ilA = (InvoiceLineActivity) it.next();
			ilA.setBilledQty(ABSUtil.round(ilA.getBilledQty(),decimals));
			if (updateAmounts && price != -999) {
				double coeff = 1;
				coeff=getCoefficientCalculation(invoiceHeader,invoiceLineType);
				// With useOldAmount the existing amount takes the place of the quantity: price 2
				// and an old amount of 5 without discount give 10. Otherwise 5 billed at price 2
				// with discount 10 give 9.
				double amount = ABSUtil.round((((price*coeff) / priceFactor) * (useOldAmount ? ilA.getAmount() : ilA.getBilledQty()) * (100 - discount) / 100),decimals);
				ilA.setAmount(amount);
			}
			quantity += ilA.getBilledQty();
		}
		
		return quantity;
	}

	protected Hashtable mergeInvoiceLineActivitiesLines(Hashtable invoicelineActivitiesPerProcBU_PerPricePerSize) {
		// Merges the per-size tables into one; a null table gives null, and so does an empty one.
		if(invoicelineActivitiesPerProcBU_PerPricePerSize == null) return null;
		Hashtable invoicelineActivitiesPerProcBU_PerPriceCummulated = null;
		for (Iterator it = invoicelineActivitiesPerProcBU_PerPricePerSize.keySet().iterator(); it.hasNext();) {
			ObjectKeyValueForSDL objectKeyValueForSDL = (ObjectKeyValueForSDL) it.next();
			if(invoicelineActivitiesPerProcBU_PerPriceCummulated == null) {
				// The first inner table met becomes the result and is changed in place by the
				// merges that follow; Hashtable iteration order decides which one that is.
				invoicelineActivitiesPerProcBU_PerPriceCummulated = (Hashtable) invoicelineActivitiesPerProcBU_PerPricePerSize.get(objectKeyValueForSDL);
			} else {
				Hashtable invoicelineActivitiesPerProcBUPerPriceS = (Hashtable) invoicelineActivitiesPerProcBU_PerPricePerSize.get(objectKeyValueForSDL);
				for (Iterator itPrice = invoicelineActivitiesPerProcBUPerPriceS.keySet().iterator(); itPrice.hasNext();) {
					KeyStructure key = (KeyStructure) itPrice.next();
					for (Iterator itBU = ((ArrayList) invoicelineActivitiesPerProcBUPerPriceS.get(key)).iterator(); itBU.hasNext(); ) {
						InvoiceLineActivity ilA = (InvoiceLineActivity) itBU.next();
						// Each activity is added under the same budget and price, keeping its
						// business unit, week, cost center, quantity and amount.
						insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_PerPriceCummulated, ilA.getProcessingBusinessUnit(), ilA.getYear(), ilA.getWeek(), ilA.getBilledQty(), 
								ilA.getAmount(), key.getPrice().doubleValue(), key.getBudget(), ilA.getCostCenter());
					}
				}
			}
		}
		return invoicelineActivitiesPerProcBU_PerPriceCummulated;
	}

	protected ArrayList getAllDistributionPoints(ProductListPerCustomer plpc, ArrayList sqLines) {
		ArrayList allDIPs = new ArrayList();
		DistributionPoint dip = null;
		PersistentObject po = null;
		// A null or empty list gives null, not an empty list.
		if(sqLines == null || sqLines.size() <= 0) return null;
		
		for (Iterator it = sqLines.iterator(); it.hasNext();) {
			po = (PersistentObject) it.next();
			boolean recordOK = false;
			if(po instanceof SQItemInCirculation) {
				dip = ((SQItemInCirculation) po).getDistributionPoint();
				// An item matches on product, on size (or any size when the entry's size code is
				// "*") and on finishing method, all compared with equals.
				recordOK = ((SQItemInCirculation) po).getProduct().equals(plpc.getProduct()) && ( ((SQItemInCirculation) po).getSizeDefinition().equals(plpc.getSizeDefinition()) || plpc.getSizeDefinition().getCode().equals("*") ) && ((SQItemInCirculation) po).getFinishingMethod().equals(plpc.getFinishingMethod());
			} else if(po instanceof SQMatInCirculation) {
				dip = ((SQMatInCirculation) po).getDistributionPoint();
				recordOK = ((SQMatInCirculation) po).getProduct().equals(plpc.getProduct()) && ( ((SQMatInCirculation) po).getSizeDefinition().equals(plpc.getSizeDefinition()) || plpc.getSizeDefinition().getCode().equals("*") ) && ((SQMatInCirculation) po).getFinishingMethod().equals(plpc.getFinishingMethod());
			} else return null;
			
			// Reached only for items and mats; any other element type has already returned null
			// for the whole list.
			if(recordOK && !allDIPs.contains(dip)) allDIPs.add(dip);
		}
		return allDIPs;
	}

	protected Hashtable getAllWearersEmpPerDistP(ProductListPerCustomer plpc, ArrayList sqLines) {
		Hashtable allDIPWEs = new Hashtable();
		DistributionPoint dip = null;
		WearerEmployment we = null;
		PersistentObject po = null;
		// Maps each matching distribution point to its distinct wearer employments. Mats only add
		// the distribution point with an empty list, and null elements are skipped.
		if(sqLines == null || sqLines.size() <= 0) return null;
		
		for (Iterator it = sqLines.iterator(); it.hasNext();) {
			po = (PersistentObject) it.next();
			if(po == null) continue;
			boolean recordOK = false;
			we = null;
			if(po instanceof SQItemInCirculation) {
				dip = ((SQItemInCirculation) po).getDistributionPoint();
				we = ((SQItemInCirculation) po).getWearerEmployment();
				recordOK = ((SQItemInCirculation) po).getProduct().equals(plpc.getProduct()) && ( ((SQItemInCirculation) po).getSizeDefinition().equals(plpc.getSizeDefinition()) || plpc.getSizeDefinition().getCode().equals("*") ) && ((SQItemInCirculation) po).getFinishingMethod().equals(plpc.getFinishingMethod());
			} else if(po instanceof SQMatInCirculation) {
				dip = ((SQMatInCirculation) po).getDistributionPoint();
				recordOK = ((SQMatInCirculation) po).getProduct().equals(plpc.getProduct()) && ( ((SQMatInCirculation) po).getSizeDefinition().equals(plpc.getSizeDefinition()) || plpc.getSizeDefinition().getCode().equals("*") ) && ((SQMatInCirculation) po).getFinishingMethod().equals(plpc.getFinishingMethod());
			} else return null;
			
			ArrayList wePerDp = new ArrayList ();
			// The list is stored only the first time a distribution point is seen; later matches
			// add to that stored list.
			if(recordOK && !allDIPWEs.containsKey(dip)) {
				allDIPWEs.put(dip, wePerDp);
			}
				
			if(recordOK &&  we != null && !((ArrayList)allDIPWEs.get(dip)).contains(we)) ((ArrayList) allDIPWEs.get(dip)).add(we);
		}
		return allDIPWEs;
	}

	protected ArrayList getAllWearerEmployments(ProductListPerCustomer plpc, ArrayList sqLines) {
		// Wearer employments of matching items only; a mat or any other element type makes the
		// result null.
		if(sqLines == null || sqLines.size() <= 0) return null;
		ArrayList allWearerEmployments = new ArrayList();
		WearerEmployment we = null;
		PersistentObject po = null;
		
		for (Iterator it = sqLines.iterator(); it.hasNext();) {
			po = (PersistentObject) it.next();
			boolean recordOK = false;
			if(po == null) continue;
			
			if(po instanceof SQItemInCirculation) {
				we = ((SQItemInCirculation) po).getWearerEmployment();
				recordOK = ((SQItemInCirculation) po).getProduct().equals(plpc.getProduct()) && ( ((SQItemInCirculation) po).getSizeDefinition().equals(plpc.getSizeDefinition()) || plpc.getSizeDefinition().getCode().equals("*") ) && ((SQItemInCirculation) po).getFinishingMethod().equals(plpc.getFinishingMethod());
			} else return null;
			
			if(recordOK && we != null && !allWearerEmployments.contains(we)) allWearerEmployments.add(we);
		}
		return allWearerEmployments;
	}

	/**
	 * Set-based form: sets match on product, size or "*", and the exact changes per week;
	 * finishing method is not compared.
	 */
	protected ArrayList getAllDistributionPoints(ProductListPerCustomer plpc, ArrayList sqLines, int changesPerWeek) {
		if(sqLines == null || sqLines.size() <= 0) return null;
		ArrayList allDIPs = new ArrayList();
		DistributionPoint dip = null;
		PersistentObject po = null;
		
		for (Iterator it = sqLines.iterator(); it.hasNext();) {
			po = (PersistentObject) it.next();
			boolean recordOK = false;
			
			if(po instanceof SQSetInCirculation) {
				dip = ((SQSetInCirculation) po).getDistributionPoint();
				recordOK = ((SQSetInCirculation) po).getProduct().equals(plpc.getProduct()) && (((SQSetInCirculation) po).getSizeDefinition().equals(plpc.getSizeDefinition()) || plpc.getSizeDefinition().getCode().equals("*")) && ((SQSetInCirculation) po).getChangesPerWeek()	== changesPerWeek;
			} else return null;
			
			if(recordOK && !allDIPs.contains(dip)) allDIPs.add(dip);
		}
		return allDIPs;
	}

	/**
	 * Same set matching, collecting distinct non-null wearer employments.
	 */
	protected ArrayList getAllWearerEmployments(ProductListPerCustomer plpc, ArrayList sqLines, int changesPerWeek) {
		if(sqLines == null || sqLines.size() <= 0) return null;
		ArrayList allWearerEmployments = new ArrayList();
		WearerEmployment we = null;
		PersistentObject po = null;
		
		for (Iterator it = sqLines.iterator(); it.hasNext();) {
			po = (PersistentObject) it.next();
			boolean recordOK = false;
			if(po == null) continue;
			
			if(po instanceof SQSetInCirculation) {
				we = ((SQSetInCirculation) po).getWearerEmployment();
				recordOK = ((SQSetInCirculation) po).getProduct().equals(plpc.getProduct()) && (((SQSetInCirculation) po).getSizeDefinition().equals(plpc.getSizeDefinition()) || plpc.getSizeDefinition().getCode().equals("*")) && ((SQSetInCirculation) po).getChangesPerWeek()	== changesPerWeek;
			} else return null;
			
			if(recordOK && we != null && !allWearerEmployments.contains(we)) allWearerEmployments.add(we);
		}
		return allWearerEmployments;
	}

	protected double getPriceAtWeekend(Date date, Hashtable pricesPerDate) {
		// Prices are stored under the last day of the week, moved back one day when forCompanyLLG
		// is set, the same shift buildPriceListsPerDate applies when storing them; any date in the
		// week maps onto that key first.
		Date lastDayOfWeek = ABSUtil.getDateLastDayOfWeek(date);
		if(forCompanyLLG) lastDayOfWeek = ABSUtil.getDatePlusDays(lastDayOfWeek, -1); 
		Double dPrice = (Double) pricesPerDate.get(lastDayOfWeek);
		// -999 marks a missing price
		return dPrice != null ? dPrice.doubleValue() : -999;
	}

	protected boolean matchSpecialCharges(InvoiceLine invoiceLine1, InvoiceLine invoiceLine2) {
		// Two lines without special charges count as matching.
		if(invoiceLine1.getAllSpecialCharges() == null && invoiceLine2.getAllSpecialCharges() == null) return true;
		// One with and one without, or lists of different sizes, do not match.
		if((invoiceLine1.getAllSpecialCharges() == null && invoiceLine2.getAllSpecialCharges() != null) ||  
				(invoiceLine1.getAllSpecialCharges() != null && invoiceLine2.getAllSpecialCharges() == null) || 
				invoiceLine1.getAllSpecialCharges().size() != invoiceLine2.getAllSpecialCharges().size()) return false;
		
		// Equal sizes with every charge of the second list found in the first count as a match.
		return invoiceLine1.getAllSpecialCharges().containsAll(invoiceLine2.getAllSpecialCharges());
	}
	
	
	protected boolean isCollapsableInvoiceLine(InvoiceLine invoiceLine) {
		// Only product lines of type 1 or 2 without invoice line details can be merged with
		// others.
		if(invoiceLine == null || invoiceLine.getInvoiceLineType() == null) return false;
		if(!(invoiceLine.getInvoiceLineType().getType() == 1 ||
				invoiceLine.getInvoiceLineType().getType() == 2)) return false;
		if (!(invoiceLine instanceof InvoiceLineProduct)) return false;
		if(invoiceLine.getAllInvoiceLineDetails() != null && invoiceLine.getAllInvoiceLineDetails().size() > 0) return false;
		
		return true;
	}
	
	protected boolean areLinesCollapsable(InvoiceLineProduct invoiceLineCollapsable, InvoiceLineProduct crtInvoiceLine) {
		// Two lines merge only with the same type, subtype, billing method, finishing method,
		// exact price and discount, equal tax group codes or both without a tax group, and
		// matching special charges.
		boolean canBeCollapsed = invoiceLineCollapsable.getInvoiceLineType().equals(crtInvoiceLine.getInvoiceLineType()) && 
			invoiceLineCollapsable.getInvoiceLineSubType() == crtInvoiceLine.getInvoiceLineSubType()  && 
			invoiceLineCollapsable.getBillingMethod() == crtInvoiceLine.getBillingMethod() &&
			invoiceLineCollapsable.getFinishingMethod().equals(crtInvoiceLine.getFinishingMethod()) &&
			invoiceLineCollapsable.getPrice() == crtInvoiceLine.getPrice() &&
			invoiceLineCollapsable.getDiscountPercentage() == crtInvoiceLine.getDiscountPercentage() &&
			((invoiceLineCollapsable.getTaxGroup() == null && crtInvoiceLine.getTaxGroup() == null) || 
					(invoiceLineCollapsable.getTaxGroup() != null && crtInvoiceLine.getTaxGroup() != null && invoiceLineCollapsable.getTaxGroup().getCode().equals(crtInvoiceLine.getTaxGroup().getCode()))) &&
			matchSpecialCharges(invoiceLineCollapsable, crtInvoiceLine);

		// With price per change on billing method 1, the lines must also share the invoice
		// quantity column.
		if (invoiceLineCollapsable.getBillingMethod() == 1  && setPricePerChange && 
				invoiceLineCollapsable.getInvoiceQtyColumn() != crtInvoiceLine.getInvoiceQtyColumn())
			canBeCollapsed = false;

		// Subtype 8 lines with opposite signs stay apart: billed 3 and -2 give a product of -6.
		if(invoiceLineCollapsable.getInvoiceLineSubType() == 8L &&
				invoiceLineCollapsable.getBilledQty() * crtInvoiceLine.getBilledQty() < 0) 	
			canBeCollapsed = false;
		
		return canBeCollapsed;
	}
	
	
	protected ArrayList getCollapsedCostCenterInvoiceLines(ArrayList costCenterInvoiceLines1, ArrayList costCenterInvoiceLines2) {
		// Combines two invoice-line lists by cost center. Each line of the first absorbs the first
		// line of the second with an equal cost center, which is removed from the second list, and
		// whatever is left of the second is appended. Both input lists are changed.
		ArrayList collapsedCostCenterInvoiceLines = new ArrayList();
		
		for (Iterator it1 = costCenterInvoiceLines1.iterator(); it1.hasNext();) {
			CostCenterInvoiceLine cci1 = (CostCenterInvoiceLine) it1.next();
			boolean ccFound = false;
			for (Iterator it2 = costCenterInvoiceLines2.iterator(); !ccFound && it2.hasNext();) {
				CostCenterInvoiceLine cci2 = (CostCenterInvoiceLine) it2.next();
				if(cci1.getCostCenter().equals(cci2.getCostCenter())) {
					cci1.setAmount(cci1.getAmount() + cci2.getAmount());
					cci1.setQuantity(cci1.getQuantity() + cci2.getQuantity());
					it2.remove();
					ccFound = true;
				}
			}
			collapsedCostCenterInvoiceLines.add(cci1);
		}
		
		collapsedCostCenterInvoiceLines.addAll(costCenterInvoiceLines2);
		
		return collapsedCostCenterInvoiceLines;
	}

	/**
	 * Same combining for report lines, matched on cost center, year and week.
	 */
	protected ArrayList getCollapsedCostCenterReportLines(ArrayList costCenterReportLines1, ArrayList costCenterReportLines2) {
		ArrayList collapsedCostCenterReportLines = new ArrayList();
		
		for (Iterator it1 = costCenterReportLines1.iterator(); it1.hasNext();) {
			CostCenterReport ccr1 = (CostCenterReport) it1.next();
			boolean ccFound = false;
			for (Iterator it2 = costCenterReportLines2.iterator(); !ccFound && it2.hasNext();) {
				CostCenterReport ccr2 = (CostCenterReport) it2.next();
				if(ccr1.getCostCenter().equals(ccr2.getCostCenter()) && ccr1.getYear() == ccr2.getYear() && ccr1.getWeek() == ccr2.getWeek()) {
					ccr1.setAmount(ccr1.getAmount() + ccr2.getAmount());
					ccr1.setQuantity(ccr1.getQuantity() + ccr2.getQuantity());
					it2.remove();
					ccFound = true;
				}
			}
			collapsedCostCenterReportLines.add(ccr1);
		}
		
		collapsedCostCenterReportLines.addAll(costCenterReportLines2);
		
		return collapsedCostCenterReportLines;
	}

	protected ArrayList getCollapsedInvoiceLineAdditions(ArrayList invoiceLineAdditions1, ArrayList invoiceLineAdditions2) {
		// Null lists count as empty. Additions match on year, week and wearer employment by
		// equals; the sequence number is not compared here, so additions with different sequences
		// in the same week combine.
		if(invoiceLineAdditions1 == null) invoiceLineAdditions1 = new ArrayList();
		if(invoiceLineAdditions2 == null) invoiceLineAdditions2 = new ArrayList();
		
		ArrayList collapsedInvoiceLineAdditions = new ArrayList();
		
		for (Iterator it1 = invoiceLineAdditions1.iterator(); it1.hasNext();) {
			InvoiceLineAddition ila1 = (InvoiceLineAddition) it1.next();
			boolean ilaFound = false;
			for (Iterator it2 = invoiceLineAdditions2.iterator(); !ilaFound && it2.hasNext();) {
				InvoiceLineAddition ila2 = (InvoiceLineAddition) it2.next();
				if(ila1.getYear() == ila2.getYear() && 
						ila1.getWeek() == ila2.getWeek() && 
						((ila1.getWearerEmployment() == null && ila2.getWearerEmployment() == null) || 
								(ila1.getWearerEmployment() != null && ila2.getWearerEmployment() != null && ila1.getWearerEmployment().equals(ila2.getWearerEmployment())))) {
					ila1.setQuantity(ila1.getQuantity() + ila2.getQuantity());
					it2.remove();
					ilaFound = true;
				}
			}
			collapsedInvoiceLineAdditions.add(ila1);
		}
		
		collapsedInvoiceLineAdditions.addAll(invoiceLineAdditions2);
		
		return collapsedInvoiceLineAdditions;
	}

	protected Hashtable mergeCostCenterReportLines(Hashtable costCenterReportLinesPerPricePerSize) {
		// Same merge as for activities: the first inner table becomes the result, and the rest are
		// added into it under the same budget and price. The argument must not be null.
		Hashtable costCenterReportLinesPerPriceCummulated = null;
		for (Iterator it = costCenterReportLinesPerPricePerSize.keySet().iterator(); it.hasNext();) {
			ObjectKeyValueForSDL objectKeyValueForSDL = (ObjectKeyValueForSDL) it.next();
			if(costCenterReportLinesPerPriceCummulated == null) {
				costCenterReportLinesPerPriceCummulated = (Hashtable) costCenterReportLinesPerPricePerSize.get(objectKeyValueForSDL);
			} else {
				Hashtable costCenterReportLinesPerPriceS = (Hashtable) costCenterReportLinesPerPricePerSize.get(objectKeyValueForSDL);
				for (Iterator itPrice = costCenterReportLinesPerPriceS.keySet().iterator(); itPrice.hasNext();) {
					KeyStructure key = (KeyStructure) itPrice.next();
					for (Iterator itCostCenterReport = ((ArrayList) costCenterReportLinesPerPriceS.get(key)).iterator(); itCostCenterReport.hasNext(); ) {
						CostCenterReport costCenterReport = (CostCenterReport) itCostCenterReport.next();
						insertOrUpdateCostCenterReportHTBudget(costCenterReportLinesPerPriceCummulated, costCenterReport.getCostCenter(), costCenterReport.getYear(), costCenterReport.getWeek(),  
								costCenterReport.getQuantity(), costCenterReport.getAmount(), key.getPrice().doubleValue(), key.getBudget());
					}
				}
			}
		}
		return costCenterReportLinesPerPriceCummulated;
	}

	protected Hashtable mergeCostCenterInvoiceLines(Hashtable costCenterInvoiceLinesPerPricePerSize) {
		Hashtable costCenterInvoiceLinesPerPriceCummulated = null;
		for (Iterator it = costCenterInvoiceLinesPerPricePerSize.keySet().iterator(); it.hasNext();) {
			ObjectKeyValueForSDL objectKeyValueForSDL = (ObjectKeyValueForSDL) it.next();
			if(costCenterInvoiceLinesPerPriceCummulated == null) {
				costCenterInvoiceLinesPerPriceCummulated = (Hashtable) costCenterInvoiceLinesPerPricePerSize.get(objectKeyValueForSDL);
			} else {
				Hashtable costCenterInvoiceLinesPerPriceS = (Hashtable) costCenterInvoiceLinesPerPricePerSize.get(objectKeyValueForSDL);
				for (Iterator itPrice = costCenterInvoiceLinesPerPriceS.keySet().iterator(); itPrice.hasNext();) {
					KeyStructure key = (KeyStructure) itPrice.next();
					for (Iterator itCostCenterInvoice = ((ArrayList) costCenterInvoiceLinesPerPriceS.get(key)).iterator(); itCostCenterInvoice.hasNext(); ) {
						CostCenterInvoiceLine costCenterInvoiceLine = (CostCenterInvoiceLine) itCostCenterInvoice.next();
						// Invoice-line merge; delivered quantities are summed too, since
						// updateDelQty is passed as true.
						insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesPerPriceCummulated, costCenterInvoiceLine.getCostCenter(), costCenterInvoiceLine.getQuantity(), 
								costCenterInvoiceLine.getAmount(), key.getPrice().doubleValue(), costCenterInvoiceLine.getDeliveredQuantity(), true, key.getBudget());
					}
				}
			}
		}
		return costCenterInvoiceLinesPerPriceCummulated;
	}

	protected void buildPriceListsPerDate(long invFrequencyID, ProductListPerCustomer plpc, InvoiceHeader invoiceHeader,int priceListType,Hashtable allActivePriceListsPerDate, Hashtable allActivePricesPerDate) throws ServerArchipelException{
		Date date=null;
		
		
		// A null date table returns before the billing method is touched.
		if(allActivePriceListsPerDate==null)
			return;	
		// Billing method 0 is switched to 3 for the lookups and set back at the end of the method.
		int savBillingMethod = plpc.getBillingMethod();//needed to keep old billing method for invoice lines
		if(savBillingMethod == 0){
			plpc.setBillingMethod(3);//set to 3 in order to get the correct price lists and prices
		}
		//check that a price determination method is defined and the invoice frequency is neither 115 nor 0 (unless all services are invoiced directly)
		if(invoicePriceDeterminationMethod!=0 && invFrequencyID!=115 && 
				(invFrequencyID!=0 || directInvoiceAllServices)){
			//price determination for each date (sale estimation)
			GenericPrice gPrice=null;
			
			ArrayList priceLists=null;
			ArrayList pl=null;
			PriceListPerCustomer pc = null;
			// First pass: gathers every distinct price list stored under any date, after mapping
			// each key date the same way as in the second pass.
			Iterator itP = allActivePriceListsPerDate.keySet().iterator();
			//first find prices for all days, from least to most recent and see most recent one with lowest discount
			while(itP.hasNext()){
				// Determination method 2 with price list type 1 or 4 uses the stored dates as they
				// are; every other case maps each date through getLastDayOfWeek and, for
				// forCompanyLLG, moves it back a day.
				if(invoicePriceDeterminationMethod==2 && (priceListType==1 || priceListType == 4))
					date = (Date)itP.next();
	    		else{
	    			date = getLastDayOfWeek(invoiceHeader.getNextPeriodStartDate(),invFrequencyID,plpc,(Date)itP.next());
	    			if (forCompanyLLG) {//shift the date one day back
	    				date = ABSUtil.getDatePlusDays(date, -1);
					}
	    		}
	    	    pl =(ArrayList)allActivePriceListsPerDate.get(date);
	    	    if((pl!=null) && (pl.size()>0)){
	    	    	if(priceLists==null) priceLists=new ArrayList();
	    	    	Iterator it=pl.iterator();
	    	    	while (it.hasNext()){
	    	    		pc=(PriceListPerCustomer) (it.next()); 
	    	    		if(!priceLists.contains(pc))
	    	    			priceLists.add(pc); //GET ALL PRICE ENTRIES THAT ARE FOUND BASED ON PRODUCT LISTS AND EFFECTIVE DATES OF THESE LISTS
	            	}//while(it.hasNext())
	    	    }//if(pl)
	    	}//while(itP.hasNext())
			
			ArrayList foundPrices=null;
			if(priceLists!= null){
				// MyPriceListsComparator orders lists by ascending priority number.
				Collections.sort(priceLists,new MyPriceListsComparator()); //sort lists based on defined priority
				if(plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek() && priceListType==2){
					foundPrices=pdPrices.findChangesPerWeekPrice(2,plpc.getNumberWashesSpecialTreatment(),invoiceHeader.getCustomer().getID(),plpc.getProduct().getID(),plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),invoiceHeader.getStartDate(), invoiceHeader.getEndDate(),true);			//for 2KYPELLO and its changes    
				}
				else{
					Date endDateForPriceDetermination;
					//as we look per week, for month invoices (df started monthly) get the end date as now defined in invoice header
					//and do not get data up to the end of month, because on the next month we might change price
					if (hasInvoiceSubscriptions && invoiceHeader.getNextPeriodEndDate()!=null && ABSUtil.compareSQLDates(plpc.getDateActive(), invoiceHeader.getEndDate()) > 0) {
						// For an entry that becomes active after the invoice end date, with
						// invoice subscriptions and a next period end date, prices are searched up
						// to the next period's end instead of the invoice end.
						endDateForPriceDetermination = invoiceHeader.getNextPeriodEndDate();
					}
					else{
						endDateForPriceDetermination = invoiceHeader.getEndDate();
					}
					foundPrices=pdPrices.findAllPrices(priceListType,priceLists,plpc,invoiceHeader.getStartDate(),
							endDateForPriceDetermination,true);						//for every other case
				}
			}
			if((foundPrices != null) && (foundPrices.size()>0)){

				//again for all days and find prices and build the allActivePricesPerDate
				itP = allActivePriceListsPerDate.keySet().iterator();
				//find prices for all days, from least to most recent and see most recent one with lowest discount
				boolean found=false;
				Date maxDate=null,dummyDate=null,gPriceDate=null;
				while(itP.hasNext()){
					if(invoicePriceDeterminationMethod==2 && (priceListType==1 || priceListType == 4))
						date = (Date)itP.next();
		    		else{
		    			date = getLastDayOfWeek(invoiceHeader.getNextPeriodStartDate(),invFrequencyID,plpc,(Date)itP.next());
		    			if (forCompanyLLG) {
		    				date = ABSUtil.getDatePlusDays(date, -1);
						}
		    		}
					Iterator it = foundPrices.iterator();
					dummyDate=null;
					// maxDate tracks the latest date handled; only a price stored for a date at or
					// after it becomes the entry's current price.
					if(maxDate==null) maxDate=date; //during first iteration max date is the first processing date
					// priority holds the priority number in force for this date; 100 is only a
					// starting value.
					int priority=100;
					boolean priceAddedToActivePricesPerDate = false;
					while (it.hasNext()){
						gPrice=(GenericPrice)(it.next());
						if(gPrice!=null) {
							// Until a price is stored for this date, each candidate resets
							// priority to its own, so the first usable price counts whatever its
							// priority; after that only candidates with an equal or lower priority
							// number are considered.
							if (priority > gPrice.getPriority() || !priceAddedToActivePricesPerDate) {
								priority = gPrice.getPriority();//from foundprices list, get the price that has the smallest priority
							}
							if(priority == gPrice.getPriority()) {

								 if(invoicePriceDeterminationMethod==2 && (priceListType==1 || priceListType == 4))
									 gPriceDate = gPrice.getStartDate();
								 else{
									 gPriceDate = getLastDayOfWeek(invoiceHeader.getNextPeriodStartDate(),invFrequencyID,plpc,gPrice.getStartDate());
								 }
								 if (forCompanyLLG) {
									 gPriceDate = ABSUtil.getDatePlusDays(gPriceDate, -1);
								 }
								 // A candidate is skipped when its mapped start date lies after
								 // this date, or when a price with the same or a later start was
								 // already stored for this date; both checks apply only to dates
								 // on or after the invoice start.
								 if((ABSUtil.compareSQLDates(gPriceDate,date)>0 && ABSUtil.compareSQLDates(date, invoiceHeader.getStartDate()) >=0) || //this is one period's variables check
										 (dummyDate!=null && ABSUtil.compareSQLDates(dummyDate,gPriceDate)>=0 && ABSUtil.compareSQLDates(date, invoiceHeader.getStartDate()) >=0))//this code is for subscriptions
									 continue;
								 // A later candidate that passes overwrites an earlier one for the
								 // same date, so the last passing price in foundPrices order is
								 // kept.
								 allActivePricesPerDate.put(date,gPrice.getPrice());
								 priceAddedToActivePricesPerDate = true;
								 dummyDate=gPriceDate;
								 if(ABSUtil.compareSQLDates(maxDate,date) <= 0){
									 plpc.setCurrentPrice(priceListType,gPrice);
									 maxDate=date;
								}
								
							}
						}
					}
					// Dates without a usable price get -999.0, the missing-price marker that
					// getPriceAtWeekend passes on.
					if(!allActivePricesPerDate.containsKey(date)) 
						allActivePricesPerDate.put(date,-999.0);//the ones with no price in this period
				}
			}
			else
				plpc.setCurrentPrice(priceListType,null);
		}
		else{
			//one price, found for the earliest date, is used for all dates
			double price=-999.0;
			// Fallback path: one price for every date, found for the earliest key date at the
			// invoice end date.
			ArrayList allActivePriceListsPerDateKey=new ArrayList(allActivePriceListsPerDate.keySet());
			// Sorted so the earliest date comes first.
			Collections.sort(allActivePriceListsPerDateKey);
			Iterator itP=allActivePriceListsPerDateKey.iterator();
			GenericPrice gPrice=null;
			ArrayList priceLists=null;
			if(itP.hasNext()){
				// The earliest key is mapped through getLastDayOfWeek before the lookup, so the
				// table must hold the mapped date for a price to be found.
				date = getLastDayOfWeek(invoiceHeader.getNextPeriodStartDate(),invFrequencyID,plpc,(Date)itP.next());
				if (forCompanyLLG) {
					date = ABSUtil.getDatePlusDays(date, -1);
				}
				priceLists =(ArrayList)allActivePriceListsPerDate.get(date);
				if(priceLists!=null){
					if(plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek() && priceListType==2){
						gPrice=pdPrices.findChangesPerWeekPrice(2,plpc.getNumberWashesSpecialTreatment(),invoiceHeader.getCustomer().getID(),plpc.getProduct().getID(),plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getEndDate(),true);
						plpc.setCurrentPrice(priceListType,gPrice);
					}
					else{
						gPrice=pdPrices.findPrice(priceListType,priceLists,plpc,invoiceHeader.getEndDate(),true);
						plpc.setCurrentPrice(priceListType,gPrice);
					}
				}
				if(gPrice!=null) {
					price=gPrice.getPrice();
					// For frequency 115 and price list type 2 the price is converted with 4.33
					// before it is spread over the dates.
					if(invoiceHeader.getInvoiceFrequency().getID() == 115 && priceListType == 2){
						price=transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price,invoiceHeader,4.33);
					}
				}
					
			}
			
			itP = allActivePriceListsPerDate.keySet().iterator();
			while(itP.hasNext()){
				date = getLastDayOfWeek(invoiceHeader.getNextPeriodStartDate(),invFrequencyID,plpc,(Date)itP.next());
				if (forCompanyLLG) {
					date = ABSUtil.getDatePlusDays(date, -1);
				}
				// Every mapped date gets the same price, or -999.0 when none was found.
				allActivePricesPerDate.put(date, price);
			}
		}
		// Restores the billing method saved at the start.
		plpc.setBillingMethod(savBillingMethod);
	}
	
	private Date getLastDayOfWeek(Date invNextPeriodStartDate, long invFrequencyID, ProductListPerCustomer plpc, Date givenDate){
		Date date=null;
		
		// Keeps the given date when hasBDE is set, there is no next period start, the frequency is
		// not 0 or all services are invoiced directly, and the entry has billing method 1 without
		// changes per week or billing method 3 with inventory billing type 0 or 1; otherwise the
		// date moves to the last day of its week.
		if(hasBDE && invNextPeriodStartDate==null && (invFrequencyID != 0 || directInvoiceAllServices) &&
				(
					(plpc.getBillingMethod() == 1 && !plpc.isChangesPerWeek()) //DELIVERED EXCLUDING CHANGES BILLING METHOD
					|| (plpc.getBillingMethod() == 3 && (plpc.getInventoryBillingType() == 1 || plpc.getInventoryBillingType() == 0)) //EXTRA SPORTS - INVENTORY AS PHYSICAL + INVENTORY AS 0
				)
			)
			date = givenDate;
		else
			date = ABSUtil.getDateLastDayOfWeek(givenDate);
		return date;
	}
	
	protected static class MyPriceListsComparator implements Comparator {
		MyPriceListsComparator() {}
		public int compare(Object o1,Object o2) {
			PriceListPerCustomer plpc1=(PriceListPerCustomer)o1;
			PriceListPerCustomer plpc2=(PriceListPerCustomer)o2;
			// Lower priority numbers sort first; Collections.sort is stable, so lists of equal
			// priority keep their order.
			if(plpc1.getPriority() < plpc2.getPriority()) return -1;
			else if(plpc1.getPriority() > plpc2.getPriority()) return 1;
			else return 0;
		}
	}
	
	protected static class MyCDNSCComparator implements Comparator {
		Date invDate = null;
		MyCDNSCComparator(Date invDate) {
			this.invDate = invDate;
		}
		public int compare(Object o1,Object o2) {
			ClientDeliveryNoteSpecCharge cdnsc1=(ClientDeliveryNoteSpecCharge)o1;
			ClientDeliveryNoteSpecCharge cdnsc2=(ClientDeliveryNoteSpecCharge)o2;
			// Different special charges sort by code, so two charges with equal codes but
			// different IDs compare as 0; the same charge sorts by its amount active on the
			// invoice date.
			if(cdnsc1.getSpecialCharge().getID() != cdnsc2.getSpecialCharge().getID())
				return (cdnsc1.getSpecialCharge().getCode().compareTo(cdnsc2.getSpecialCharge().getCode()));
			else
				return Double.compare(cdnsc1.getSpecialCharge().getActiveAmount(invDate),cdnsc2.getSpecialCharge().getActiveAmount(invDate));
		}
	}
	
	protected static class MyCostCenterComparator implements Comparator {
		MyCostCenterComparator() {}
		public int compare(Object o1,Object o2) {
			CostCenterReport costReportInfo1=(CostCenterReport)o1;
			CostCenterReport costReportInfo2=(CostCenterReport)o2;
			// Orders report lines by cost center ID, then year, then week.
			if(costReportInfo1.getCostCenter().getID() != costReportInfo2.getCostCenter().getID()) 
				return Long.compare(costReportInfo1.getCostCenter().getID(),costReportInfo2.getCostCenter().getID());
			else if(costReportInfo1.getYear()!=costReportInfo2.getYear())
				return Integer.compare(costReportInfo1.getYear(),costReportInfo2.getYear());
			else
				return Integer.compare(costReportInfo1.getWeek(),costReportInfo2.getWeek());
		}
	}
	
	protected static class MyInvoiceLineComparator implements Comparator {
		int[] invoiceLineSequences;
		String spCode;
		MyInvoiceLineComparator(int[] invoiceLineSequences) {
			this(invoiceLineSequences,null);
		}
		MyInvoiceLineComparator(int[] invoiceLineSequences,String spCode) {
			// The sequence array is copied, so later changes to the caller's array do not affect
			// sorting.
			this.invoiceLineSequences = new int[invoiceLineSequences.length];
			System.arraycopy(invoiceLineSequences,0,this.invoiceLineSequences,0,invoiceLineSequences.length);
			this.spCode = spCode;
		}
	    public int compare(Object o1,Object o2) {
	    	InvoiceLine invoiceLine1   = (InvoiceLine)o1;
	        InvoiceLine invoiceLine2   = (InvoiceLine)o2;
	        int compValue;
	        
	        //lines are ordered by the sequence of their parent line type, or of their own type when they have no parent
	        int type1 = (invoiceLine1.getParentInvoiceLineType() == null) ? invoiceLine1.getInvoiceLineType().getType() : 
	        	invoiceLine1.getParentInvoiceLineType().getType();
	        // Lines with a parent line type sort by the parent's type. The type number indexes
	        // invoiceLineSequences directly, so every type must lie inside the array.
	        int type2 = (invoiceLine2.getParentInvoiceLineType() == null) ? invoiceLine2.getInvoiceLineType().getType() : 
	        	invoiceLine2.getParentInvoiceLineType().getType(); 

	        // The sequence of the type decides first, then, for two product lines, the product
	        // group code with a missing group first.
	        if((compValue = compareNumbers(invoiceLineSequences[type1],invoiceLineSequences[type2])) != 0) return compValue;
	        
	        if((invoiceLine1 instanceof InvoiceLineProduct) && (invoiceLine2 instanceof InvoiceLineProduct)){
	        	InvoiceLineProduct invoiceLineProduct1 = (InvoiceLineProduct)invoiceLine1;
	        	InvoiceLineProduct invoiceLineProduct2 = (InvoiceLineProduct)invoiceLine2;
		        if((compValue = compareStrings(
		        		(invoiceLineProduct1.getProductGroup() != null) ? invoiceLineProduct1.getProductGroup().getCode() : null,
		        		(invoiceLineProduct2.getProductGroup() != null) ? invoiceLineProduct2.getProductGroup().getCode() : null)) != 0) 
		        	return compValue;
	        }
	        
	        // Of two type 16 lines, the one whose code equals spCode sorts after the other; a null
	        // spCode skips this rule.
	        if(spCode != null && invoiceLine1.getInvoiceLineType().getType() == 16 && invoiceLine2.getInvoiceLineType().getType() == 16){
	        	if(!invoiceLine1.getCode().equals(spCode) && invoiceLine2.getCode().equals(spCode)) return -1;
	        	else if(invoiceLine1.getCode().equals(spCode) && !invoiceLine2.getCode().equals(spCode)) return 1;
	        }
	         
	        // The last tie-break is the code, with nulls first.
	        if((compValue = compareStrings(invoiceLine1.getCode(),invoiceLine2.getCode())) != 0) return compValue;
	        return 0;
	    }
	    protected int compareNumbers(long n1,long n2) {
	    	return(n1 == n2) ? 0 : ((n1 < n2) ? -1 : 1);
	    }
	    protected int compareStrings(String s1,String s2) {
	    	if((s1 == null) && (s2 == null)) return 0;
	    	else if(s1 == null) return -1;
	    	else if(s2 == null) return 1;
	    	else return s1.compareTo(s2);
	    }
	}
	
	protected static class SalesHistoryLinesComparator implements Comparator{
		SalesHistoryLinesComparator(){}
		public int compare(Object o1,Object o2){
			GarmentSalesHistory gsh1 = (GarmentSalesHistory)o1;
			GarmentSalesHistory gsh2 = (GarmentSalesHistory)o2;
			
			// Orders by product ID, then size ID, then sales timestamp through
			// ABSUtil.compareTimestamps with false.
			if(!gsh1.getProduct().equals(gsh2.getProduct()))
				return Long.compare(gsh1.getProduct().getID(),gsh2.getProduct().getID());
			if(!gsh1.getSizeDefinition().equals(gsh2.getSizeDefinition()))
				return Long.compare(gsh1.getSizeDefinition().getID(),gsh2.getSizeDefinition().getID());
			return ABSUtil.compareTimestamps(gsh1.getSalesdate(),gsh2.getSalesdate(),false);
		}
	}

	protected Hashtable getDeliveredAmtIncludingNoCharge(ProxyCallbackProgressListener proxyPL,ScheduledProcessLogFile logProcessing,ProductListPerCustomer plpc
    		,ArrayList deliveryNotes,boolean checkDeliveryDate,Hashtable allActiveRENTPricesPerDate,Hashtable deliveredAmtIncludingNoChargePerPrice
    		,Hashtable deliveredAmtPerDelSchemePerPrice)
	{
		// No delivery notes gives null. Otherwise the result maps each CostCenter to the Integer
		// sum of delivered amounts of matching lines, over notes that are not free of charge and,
		// with checkDeliveryDate, fall in the entry's active period.
		if(deliveryNotes == null) return null;
		Hashtable deliveredAmtIncludingNoChargeCC = new Hashtable();
		Iterator it = deliveryNotes.iterator();
		while (it.hasNext()){
    		PackingNote packingNote = (PackingNote)it.next();
			// Lines of free-of-charge notes are set to null, so those notes have no lines to read
			// afterwards.
			if(packingNote.getFreeOfChargeReason() != null){
				//free-of charge delivery notes do not count for sales estimation
				packingNote.setAllPackingNoteLines(null);//save memory
				continue;
			}
			if(checkDeliveryDate && !plpc.isActive(packingNote.getDeliveryDate()))continue;
    		if(packingNote.getAllPackingNoteLines() == null)
    			continue;
			// The note's rent price at the end of its week keys the per-price tables; notes
			// without a price go under -999.0.
			Double price = getPriceAtWeekend(packingNote.getDeliveryDate(),allActiveRENTPricesPerDate);
			// delivAmtPerDelScheme accumulates per delivery scheme for this price and is stored
			// back after the note, even when no line matched.
			Hashtable delivAmtPerDelScheme = (Hashtable)deliveredAmtPerDelSchemePerPrice.get(price);
			if(delivAmtPerDelScheme == null) delivAmtPerDelScheme = new Hashtable();
    		Iterator itLines = packingNote.getAllPackingNoteLines().iterator();
    		while(itLines.hasNext()){
	    		PackingNoteLine pnLine = (PackingNoteLine)itLines.next();
				// Same match as elsewhere: product ID, size ID or "*", and finishing method ID.
				if((plpc.getProduct().getID() == pnLine.getProduct().getID()) && 
		    		(plpc.getSizeDefinition().getID() == pnLine.getSizeDefinition().getID() || plpc.getSizeDefinition().getCode().equals("*"))
		    		&& plpc.getFinishingMethod().getID() == pnLine.getFinishingMethod().getID()){
					// Three running sums are updated for a matching line: per cost center overall,
					// per price and cost center, and per price and delivery scheme.
					Integer amount = (Integer)deliveredAmtIncludingNoChargeCC.get(packingNote.getDistributionPoint().getCostCenter());
		    		int delAmt = (amount == null) ? 0 : amount.intValue();
		    		delAmt += pnLine.getDeliveredAmount();
		    		deliveredAmtIncludingNoChargeCC.put(packingNote.getDistributionPoint().getCostCenter(),delAmt);
		    		
		    		Hashtable ht1 = (Hashtable)deliveredAmtIncludingNoChargePerPrice.get(price);
		    		if(ht1 == null) ht1 = new Hashtable();
		    		amount = (Integer)ht1.get(packingNote.getDistributionPoint().getCostCenter());
		    		delAmt = (amount == null) ? 0 : amount.intValue();
		    		delAmt += pnLine.getDeliveredAmount();
		    		ht1.put(packingNote.getDistributionPoint().getCostCenter(),delAmt);
		    		deliveredAmtIncludingNoChargePerPrice.put(price,ht1);
		
		    		if(pnLine.getAllDeliverySchemes() != null){
		    			Iterator itSchemes = pnLine.getAllDeliverySchemes().iterator();
		    			while(itSchemes.hasNext()){
		    				PackingNoteLinePerDelScheme pnlds = (PackingNoteLinePerDelScheme)itSchemes.next();
		    				if(delivAmtPerDelScheme.containsKey(pnlds.getDeliveryScheme())){
		    					Integer amount1 = (Integer)delivAmtPerDelScheme.get(pnlds.getDeliveryScheme());
		    					delivAmtPerDelScheme.put(pnlds.getDeliveryScheme(),amount1.intValue()+pnlds.getDeliveredQty());
		    				}else
		    					delivAmtPerDelScheme.put(pnlds.getDeliveryScheme(),pnlds.getDeliveredQty());
		    			} 
		    		}
		    	}
	    	}
			deliveredAmtPerDelSchemePerPrice.put(price,delivAmtPerDelScheme);
		}
		return deliveredAmtIncludingNoChargeCC;
	}

	protected void collapseInvoiceLinesFromModelsToProducts(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Merges product invoice lines of models and sizes into parent-product lines. Lines are
		// taken off the head of the header's list one at a time; the current one absorbs every
		// later collapsable line with the same parent product and a common size, those are
		// removed, and the result list replaces the header's lines at the end.
		if (invoiceHeader.getInvoiceLines() != null && invoiceHeader.getInvoiceLines().size() > 0) {
			// load special size definition
			SizeDefinition specialSizeDefinition = new SizeDefinition(pdProductListPerCustomer.getSpecialSizeID());
			// The special size definition is loaded and described once, even if no lines end up
			// merged.
			loadSizeDefinitionFromList(specialSizeDefinition);
			updateStrDescription(specialSizeDefinition, invoiceHeader.getCustomer().getLanguage());
			// start collapsing invoice lines
			ArrayList collapsedInvLines = new ArrayList();
			while (invoiceHeader.getInvoiceLines().size() > 0) {
				InvoiceLine crtInvoiceLine = invoiceHeader.getInvoiceLines().get(0);
				invoiceHeader.getInvoiceLines().remove(0);
				// Lines that cannot be merged pass through unchanged, in their original order.
				if (!isCollapsableInvoiceLine(crtInvoiceLine)) {
					collapsedInvLines.add(crtInvoiceLine);
					continue;
				}
				Product parentProduct = ((InvoiceLineProduct)crtInvoiceLine).getProduct();
				SizeDefinition commonSizeDef = ((InvoiceLineProduct)crtInvoiceLine).getSizeDefinition();
				// A model line is compared through its parent product.
				if (((InvoiceLineProduct)crtInvoiceLine).getProduct() != null && ((InvoiceLineProduct)crtInvoiceLine).getProduct().isModel()) {
					parentProduct = ((InvoiceLineProduct)crtInvoiceLine).getProduct().getParentProduct();
					loadProductFromList(parentProduct);
					updateStrDescription(parentProduct, invoiceHeader.getCustomer().getLanguage());
				}
				// check if for the current invoice line, there is a PLPC for
				// custom size = special size
				ProductListPerCustomer plpc1 = null;
				// A failing lookup counts as having no entry for the special size.
				try {
					plpc1 = pdProductListPerCustomer.getProductListPerCustomer(crtInvoiceLine.getInvoiceHeader().getInvoiceDate(), crtInvoiceLine.getInvoiceHeader().getCustomer().getID(), ((InvoiceLineProduct)crtInvoiceLine).getProduct().getID(), pdProductListPerCustomer.getSpecialSizeID(), ((InvoiceLineProduct)crtInvoiceLine).getFinishingMethod().getID());
				} catch (Exception e) {
					plpc1 = null;
				}
				boolean existsPLPCForSpecialSize_crt = (plpc1 != null);
				// cycle invoice lines
				boolean oneMoreCollapsableLineFound = false;
				// Removal through it.remove keeps the scan consistent while lines are absorbed.
				for (Iterator it = invoiceHeader.getInvoiceLines().iterator(); it.hasNext();) {
					InvoiceLine invoiceLineCollapsable = ((InvoiceLine)it.next());
					if (isCollapsableInvoiceLine(invoiceLineCollapsable)) {
						Product parentProductOfInvoiceLineCollapsable = ((InvoiceLineProduct)invoiceLineCollapsable).getProduct();
						if (((InvoiceLineProduct)invoiceLineCollapsable).getProduct() != null && ((InvoiceLineProduct)invoiceLineCollapsable).getProduct().isModel()) {
							parentProductOfInvoiceLineCollapsable = ((InvoiceLineProduct)invoiceLineCollapsable).getProduct().getParentProduct();
						}
						// check if current invoice line is collapsable with
						// <invoiceLineCollapsable>
						if (parentProductOfInvoiceLineCollapsable != null && parentProductOfInvoiceLineCollapsable.equals(parentProduct) && areLinesCollapsable((InvoiceLineProduct)invoiceLineCollapsable, (InvoiceLineProduct)crtInvoiceLine)) {
							// check if this current invoice line can be
							// collapsed with the current one
							commonSizeDef = getCommonSizeDefinition((InvoiceLineProduct)invoiceLineCollapsable, (InvoiceLineProduct)crtInvoiceLine, existsPLPCForSpecialSize_crt);
							// commonSizeDef is replaced on each merge, so the size found for the
							// last merged pair is the one kept.
							if (commonSizeDef != null) {
								// lines are collapsable
								if (!oneMoreCollapsableLineFound) {
									loadProductFromList(parentProduct);
									updateStrDescription(parentProduct, invoiceHeader.getCustomer().getLanguage());
									// first collapsable invoice line found
									if (((InvoiceLineProduct)crtInvoiceLine).getProduct() != null) {
										if (((InvoiceLineProduct)crtInvoiceLine).getProduct().isModel()) {
											String msg = (invoiceLineCollapsable.getInvoiceLineType().getType() == 1 ? "RENT" : "WASH") + " invoice line for MODEL=" + ((InvoiceLineProduct)crtInvoiceLine).getProduct().getCode()+ ", size=" + ((InvoiceLineProduct)crtInvoiceLine).getSizeDefinition().getCode() + ", finMeth=" + ((InvoiceLineProduct)crtInvoiceLine).getFinishingMethod().getCode() + ", billedQty=" + crtInvoiceLine.getBilledQty() + " is collapsed to PRODUCT=" + parentProduct.getCode() + ", size=" + commonSizeDef.getCode();
											showDebugMessage(proxyPL, logProcessing, 2, msg);
										} else {
											String msg = (invoiceLineCollapsable.getInvoiceLineType().getType() == 1 ? "RENT" : "WASH") + " invoice line for PRODUCT=" + ((InvoiceLineProduct)crtInvoiceLine).getProduct().getCode()+ ", size=" + ((InvoiceLineProduct)crtInvoiceLine).getSizeDefinition().getCode() + ", finMeth=" + ((InvoiceLineProduct)crtInvoiceLine).getFinishingMethod().getCode() + ", billedQty=" + crtInvoiceLine.getBilledQty() + " is collapsed to PRODUCT=" + parentProduct.getCode() + ", size=" + commonSizeDef.getCode();
											showDebugMessage(proxyPL, logProcessing, 2, msg);
										}
									}
								}
								oneMoreCollapsableLineFound = true;
								// remove invoice line from the list
								it.remove();
								// add quantities to the first invoice line found
								if (((InvoiceLineProduct)invoiceLineCollapsable).getProduct() != null) {
									if (((InvoiceLineProduct)invoiceLineCollapsable).getProduct().isModel()) {
										String msg = (invoiceLineCollapsable.getInvoiceLineType().getType() == 1 ? "RENT" : "WASH") + " invoice line for MODEL=" + ((InvoiceLineProduct)invoiceLineCollapsable).getProduct().getCode()+ ", size=" + ((InvoiceLineProduct)invoiceLineCollapsable).getSizeDefinition().getCode() + ", finMeth=" + ((InvoiceLineProduct)invoiceLineCollapsable).getFinishingMethod().getCode() + ", billedQty=" + invoiceLineCollapsable.getBilledQty() + " is collapsed to PRODUCT=" + parentProduct.getCode() + ", size=" + commonSizeDef.getCode();
										showDebugMessage(proxyPL, logProcessing, 2, msg);
									} else {
										String msg = (invoiceLineCollapsable.getInvoiceLineType().getType() == 1 ? "RENT" : "WASH") + " invoice line for PRODUCT=" + ((InvoiceLineProduct)invoiceLineCollapsable).getProduct().getCode()+ ", size=" + ((InvoiceLineProduct)invoiceLineCollapsable).getSizeDefinition().getCode() + ", finMeth=" + ((InvoiceLineProduct)invoiceLineCollapsable).getFinishingMethod().getCode() + ", billedQty=" + invoiceLineCollapsable.getBilledQty() + " is collapsed to PRODUCT=" + parentProduct.getCode() + ", size=" + commonSizeDef.getCode();
										showDebugMessage(proxyPL, logProcessing, 2, msg);
									}
								}
								// Billed, delivered, abused and inventory quantities add up;
								// additions and cost-center lines are combined with the
								// getCollapsed helpers.
								crtInvoiceLine.setBilledQty(crtInvoiceLine.getBilledQty() + invoiceLineCollapsable.getBilledQty());
								((InvoiceLineProduct)crtInvoiceLine).setDeliveredQty(((InvoiceLineProduct)crtInvoiceLine).getDeliveredQty() + ((InvoiceLineProduct)invoiceLineCollapsable).getDeliveredQty());
								((InvoiceLineProduct)crtInvoiceLine).setAbusedQuantity(((InvoiceLineProduct)crtInvoiceLine).getAbusedQuantity() + ((InvoiceLineProduct)invoiceLineCollapsable).getAbusedQuantity());
								((InvoiceLineProduct)crtInvoiceLine).setInventoryQty(((InvoiceLineProduct)crtInvoiceLine).getInventoryQty() + ((InvoiceLineProduct)invoiceLineCollapsable).getInventoryQty());
								crtInvoiceLine.setAllInvoiceLineAdditions(getCollapsedInvoiceLineAdditions(crtInvoiceLine.getAllInvoiceLineAdditions(), invoiceLineCollapsable.getAllInvoiceLineAdditions()));
								crtInvoiceLine.setAllCostCenterInvoiceLines(getCollapsedCostCenterInvoiceLines(crtInvoiceLine.getAllCostCenterInvoiceLines(), invoiceLineCollapsable.getAllCostCenterInvoiceLines()));
								crtInvoiceLine.setAllCostCenterReportLines(getCollapsedCostCenterReportLines(crtInvoiceLine.getAllCostCenterReportLines(), invoiceLineCollapsable.getAllCostCenterReportLines()));
							}
						}
					}
				}
				if (!oneMoreCollapsableLineFound) {
					// current invoice line is not collapsable with any other
					// invoice line; add it as it is
					collapsedInvLines.add(crtInvoiceLine);
				} else {
					// current invoice line is collapsable with other invoice
					// lines; set the <amount> field
					if (((InvoiceLineProduct)crtInvoiceLine).getProduct() != null) {
						// Model lines are rewritten to the parent product, with code and
						// description from the parent's product list entry when it has custom
						// values.
						if (((InvoiceLineProduct)crtInvoiceLine).getProduct().isModel()) {
							// price is taken from parent product
							ProductListPerCustomer parentPLPC = null;
							try {
								parentPLPC = pdProductListPerCustomer.getProductListPerCustomer(invoiceHeader.getInvoiceDate(), invoiceHeader.getCustomer().getID(), parentProduct.getID(), ((InvoiceLineProduct)crtInvoiceLine).getSizeDefinition().getID(), ((InvoiceLineProduct)crtInvoiceLine).getFinishingMethod().getID());
							} catch (Exception e) {
								parentPLPC = null;
							}
							((InvoiceLineProduct)crtInvoiceLine).setProduct(parentProduct);
							//customer custom code and description
							crtInvoiceLine.setCode((parentPLPC == null || parentPLPC.getCustomCode() == null || parentPLPC.getCustomCode().equals("")) ? parentProduct.getCode() : parentPLPC.getCustomCode());
							crtInvoiceLine.setDescription((parentPLPC == null || parentPLPC.getCustomDescription() == null || parentPLPC.getCustomDescription().equals("")) ? parentProduct.getStrDescription() : parentPLPC.getCustomDescription());
							if (parentPLPC != null) {
								((InvoiceLineProduct)crtInvoiceLine).setSoilCountMethod(parentPLPC.getSoilCountMethod());
							}
						}
						// set the amount for invoice line
						double amount = 0;
						// The amount is recomputed from the merged billed quantity and rounded to
						// the invoice amount decimals; price -999 leaves it at 0.
						if (crtInvoiceLine.getPrice() != -999.0) {
							double coeff = 1;
							// The coefficient is looked up as for line type 1.
							coeff = getCoefficientCalculation(invoiceHeader, 1);
							amount = ABSUtil.round(crtInvoiceLine.getPrice() * coeff * crtInvoiceLine.getBilledQty() * (100 - crtInvoiceLine.getDiscountPercentage()) / 100, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
							// price per change: multiply by the invoice quantity column
							if (((InvoiceLineProduct)crtInvoiceLine).getBillingMethod() == 1 && setPricePerChange && ((InvoiceLineProduct)crtInvoiceLine).getInvoiceQtyColumn() != 0) {
								// An amount of 12 with invoice quantity column 3 becomes 36.
								amount *= ((InvoiceLineProduct)crtInvoiceLine).getInvoiceQtyColumn();
							}
						}
						crtInvoiceLine.setAmount(amount);
						if (commonSizeDef != null) {
							// update size definition
							((InvoiceLineProduct)crtInvoiceLine).setSizeDefinition(commonSizeDef);
						}
						// update invoice line in log file
						showDebugMessage(proxyPL, logProcessing, 4, "Collapsed invoice line: PRODUCT=" + ((InvoiceLineProduct)crtInvoiceLine).getProduct().getCode() + ", SIZEDEF=" + ((InvoiceLineProduct)crtInvoiceLine).getSizeDefinition().getCode() + ", BILLEDQTY=" + ((InvoiceLineProduct)crtInvoiceLine).getBilledQty() + ", AMOUNT=" + ((InvoiceLineProduct)crtInvoiceLine).getAmount());
						// add invoice line to the list of collapsed lines
						collapsedInvLines.add(crtInvoiceLine);
					}
				}
			}
			// set the new list of invoice lines
			invoiceHeader.setInvoiceLines(collapsedInvLines);			
		}
	}
	protected SizeDefinition getCommonSizeDefinition(InvoiceLineProduct invoiceLine1, InvoiceLineProduct invoiceLine2, boolean existsPLPCForSpSize2) throws ServerArchipelException {
		// Equal sizes keep that size. Different sizes are merged only into the special size, and
		// only when both lines' products have an entry for it; otherwise null keeps the lines
		// apart.
		if (invoiceLine1.getSizeDefinition().equals(invoiceLine2.getSizeDefinition())) {
			return invoiceLine1.getSizeDefinition();
		} else {
			if (!existsPLPCForSpSize2) {
				return null;
			} else {
				// check if for invoice line1, there is a PLPC for custom size =
				// special size
				ProductListPerCustomer plpcForSpecialSize1 = null;
				try {
					plpcForSpecialSize1 = pdProductListPerCustomer.getProductListPerCustomer(invoiceLine1.getInvoiceHeader().getInvoiceDate(), invoiceLine1.getInvoiceHeader().getCustomer().getID(), invoiceLine1.getProduct().getID(), pdProductListPerCustomer.getSpecialSizeID(), invoiceLine1.getFinishingMethod().getID());
				} catch (Exception e) {
					plpcForSpecialSize1 = null;
				}
				if (plpcForSpecialSize1 == null) {
					return null;
				} else {
					return new SizeDefinition(pdProductListPerCustomer.getSpecialSizeID());
				}			
			}
		}
	}
	protected Date calculateMinInvoicedTillDate(ArrayList custActivities) {
		// Earliest cut-off date among the activities; null for a null or empty list.
		Date minDate = null;
		if (custActivities != null) {
			Iterator it = custActivities.iterator();
			if (it.hasNext()) {
				CustomerActivities custActivity = (CustomerActivities)it.next();
				minDate = custActivity.getCutOffDate();
			}
			// cycle the customer activities list
			while (it.hasNext()) {
				CustomerActivities custActivity = (CustomerActivities)it.next();
				if (ABSUtil.compareSQLDates(minDate, custActivity.getCutOffDate()) > 0) {
					minDate = custActivity.getCutOffDate();
				}
			}
			return minDate;
		} else {
			return minDate;
		}
	}
	protected ArrayList calculateDeliveries(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Customer customer, Date startDate, Date endDate) throws ServerArchipelException {
		// No delivery schemes gives null rather than an empty list.
		ArrayList deliverySchemes = pdCustomerDeliveryScheme.loadAllInfo(customer.getID());
		if (deliverySchemes != null && deliverySchemes.size() != 0) {
			// get non business days for the customer, from startDate
			// to endDate
			ArrayList nonDeliveryDays = pdNonBusinessDay.getClosedDaysForCustomer(customer.getID(), startDate, endDate);
			// Closed days are sorted so the loop can consume them from the front as the dates
			// advance, which relies on them falling inside the period.
			Collections.sort(nonDeliveryDays);
			int noOfDeliveryDays = 0;
			Date date = startDate;
			ABSUtil.getABSDayOfWeek(date);
			ABSUtil.getABSDayOfWeek(date);
			// cycle the days
			ArrayList deliveryDates = new ArrayList();
			// Walks every day from startDate to endDate inclusive.
			while (ABSUtil.compareSQLDates(date, endDate) <= 0) {
				boolean bOk = true;
				if (nonDeliveryDays != null && nonDeliveryDays.size() != 0) {
					Date firstNDD = (Date)nonDeliveryDays.get(0);
					// Only the earliest remaining closed day is compared, and it is removed once
					// it is reached.
					if (ABSUtil.compareSQLDates(date, firstNDD) == 0) {
						showDebugMessage(proxyPL, logProcessing, 5, "Non Business Day: " + date);
						// the day is non business
						nonDeliveryDays.remove(0);
						// this is not a delivery day
						bOk = false;
					}
				}
				if (bOk) {
					boolean found = false;
					for (Iterator it = deliverySchemes.iterator(); it.hasNext() && !found;) {
						CustomerDeliverySchemePerWeek cdsw = (CustomerDeliverySchemePerWeek)it.next();
						// A day is a delivery day when any active scheme lists its weekday; it is
						// added once, even when several schemes match.
						if (DeliverySchemeProcedures.isDeliverySchemeActive(cdsw, date) && cdsw.getAllDays() != null) {
							for (Iterator itDays = cdsw.getAllDays().iterator(); itDays.hasNext() && !found;) {
								Day day = (Day)itDays.next();
								if (ABSUtil.getABSDayOfWeek(date) == day.getID()) {
									// appropiate delivery scheme found
									found = true;
									deliveryDates.add(date);
								}
							}
						}
					}
				}
				// get next day
				date = ABSUtil.getDatePlusDays(date, 1);
			}
			return deliveryDates;
		} else {
			return null;
		}
	}
	protected void writeLogMissingPrices(ScheduledProcessLogFile logMissingPrices, InvoiceHeader invoiceHeader, InvoiceLine invoiceLine) throws IOException {
		// Only lines still carrying the -999 missing-price marker are logged.
		if (invoiceLine.getPrice() == -999.0) {
			String remark = "";
			// The line's own remark wins; otherwise size, finishing method and, for line type ID 1
			// with a quantity column, the column are described with localized labels.
			if (invoiceLine.getRemark() != null) {
				remark = invoiceLine.getRemark();
			} else {
				if (invoiceLine instanceof InvoiceLineProduct) {
					InvoiceLineProduct ilp = (InvoiceLineProduct)invoiceLine;
					if (ilp.getSizeDefinition() != null) {
						remark += " " + res.getString("msgSize") + ilp.getSizeDefinition().getCode();
					}
					if (ilp.getFinishingMethod() != null) {
						remark += " " + res.getString("msgFinMeth") + ilp.getFinishingMethod().getCode();
					}
					if (invoiceLine.getInvoiceLineType().getID() == 1L && ilp.getInvoiceQtyColumn() != 0) {
						remark += " " + res.getString("msgChanges") + ilp.getInvoiceQtyColumn();
					}
				}
			}
			String type = invoiceLine.getInvoiceLineType().getFactoryDescription();
			// Log fields are customer number, line type description, line number, code,
			// description, billed quantity and remark, separated by semicolons, at log level 3.
			addToLog(logMissingPrices, invoiceHeader.getCustomer().getNumber() + ";" + type + ";" + invoiceLine.getLineNumber() + ";" + invoiceLine.getCode() + ";" + invoiceLine.getDescription() + ";" + invoiceLine.getBilledQty() + ";" + remark, 3);
			// The counter grows once per logged line.
			noOfMissingPrices++;
			// for document types 4 and 5 the price is set to zero
			if (invoiceHeader.getDocumentType() == 4 || invoiceHeader.getDocumentType() == 5) {
				invoiceLine.setPrice(0);
			}
		}
	}
	protected void processPerDelPieceChargedInvLines(ArrayList invoiceLines, ArrayList ccReportLines, ArrayList ccInvoiceLines, ArrayList invLineActivities, BusinessUnit processBU_forInvoiceLine) {
		// Gathers the activities, report lines and invoice lines of several invoice lines into
		// three combined lists, summing per business unit and week, per cost center and week, and
		// per cost center. Activities are added with amount 0.0.
		if (invoiceLines != null && invoiceLines.size() != 0) {
			for (Iterator it = invoiceLines.iterator(); it.hasNext();) {
				InvoiceLine invoiceLine = (InvoiceLine)it.next();
				// invoice line activities
				ArrayList invoiceLineActivities = invoiceLine.getAllInvoiceLineActivities();
				if (invoiceLineActivities != null && invoiceLineActivities.size() != 0) {
					Iterator itLines = invoiceLineActivities.iterator();
					while (itLines.hasNext()) {
						InvoiceLineActivity ccr = (InvoiceLineActivity)itLines.next();
						// Activities are merged without a cost center, so all activities of one
						// business unit and week share one line.
						insertOrUpdateInvoiceLineActivitiesPerProcBU(invLineActivities, ccr.getProcessingBusinessUnit(), null, ccr.getYear(), ccr.getWeek(), ccr.getBilledQty(), 0.0);
					}
				}
				// cost center report lines
				ArrayList ccRLines = invoiceLine.getAllCostCenterReportLines();
				if (ccRLines != null && ccRLines.size() != 0) {
					Iterator itCCRLines = ccRLines.iterator();
					while (itCCRLines.hasNext()) {
						CostCenterReport ccr = (CostCenterReport)itCCRLines.next();
						insertOrUpdateCostCenterReport(ccReportLines, ccr.getCostCenter(), ccr.getYear(), ccr.getWeek(), ccr.getQuantity());
						// An invoice line with no activities contributes its report quantities as
						// activities of its own processing business unit.
						if (invoiceLineActivities == null || invoiceLineActivities.size() == 0) {
							insertOrUpdateInvoiceLineActivitiesPerProcBU(invLineActivities, invoiceLine.getProcessingBusinessUnit(), null, ccr.getYear(), ccr.getWeek(), ccr.getQuantity(), 0.0);
						}
					}
				}
				// cost center invoice lines
				ArrayList ccILines = invoiceLine.getAllCostCenterInvoiceLines();
				if (ccILines != null && ccILines.size() != 0) {
					Iterator itCCILines = ccILines.iterator();
					while (itCCILines.hasNext()) {
						CostCenterInvoiceLine cci = (CostCenterInvoiceLine)itCCILines.next();
						// Cost-center invoice lines are merged by quantity only; their amounts are
						// not carried over.
						insertOrUpdateCostCenterInvoice(ccInvoiceLines, cci.getCostCenter(), cci.getQuantity());
					}
				}
			}
		}
	}

	protected long processPerDelDateChargedInvLines(HashMap deliveryDatesCostCenter, //costCenter ID -> HashSet of dates or packing notes
			CostCenter costCenter,
			ArrayList costCenterReportLines, 
			ArrayList costCenterInvoiceLines) {

		// Counts one unit per delivery date or packing note of the given cost center, each on the
		// report line of its week and on the cost center's invoice line, and returns the count;
		// other cost centers in the map are ignored.
		long qty = 0L;
		Iterator it = deliveryDatesCostCenter.keySet().iterator();
		while(it.hasNext()){
			long costCenterID = ((Long)it.next()).longValue();
			if (costCenterID == costCenter.getID()){
				// only do it for the provided costCenter
				HashSet deliveryDays = (HashSet)deliveryDatesCostCenter.get(new Long (costCenterID));
				Iterator it2 = deliveryDays.iterator(); 
				while (it2.hasNext()){
					Object ob = it2.next();
					java.sql.Date deliveryDate = null;
					// Elements may be plain dates or packing note DTOs; both supply a delivery
					// date.
					if(ob instanceof java.sql.Date){
						deliveryDate = (java.sql.Date)ob;
					} else if(ob instanceof DTOPackingNote){
						DTOPackingNote dtopacking = (DTOPackingNote)ob;
						deliveryDate = dtopacking.getDeliveryDate();
					}
					int year = ABSUtil.getYearNumberOfWeek(deliveryDate);
					int week = ABSUtil.getWeekNumber(deliveryDate);
					insertOrUpdateCostCenterReport(
						costCenterReportLines, costCenter, year, week, 1.0);
					insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, 
						costCenter, 1.0);
					qty++;
				}			
				// Returns as soon as the given cost center has been handled.
				return qty;
			}
		}
		return qty;
	}

	protected long processPerDelDateChargedInvLinesNoSplitUp(HashMap deliveryDatesCostCenter, //costCenter ID -> HashSet of dates or packing notes
			HashSet deliveryDates,
			ArrayList costCenterReportLines, 
			ArrayList costCenterInvoiceLines,
			ArrayList invoiceLineActivities) {
		long qty = 0L;
		CostCenter costCenter = null;
		// The cost center is the first key in the map's iteration order, and every count below is
		// booked on it.
		Iterator it = deliveryDatesCostCenter.keySet().iterator();
		
		// TODO check what costCenter is needed when ssSpcChargePerDelNot = 0
		if (it.hasNext()){
			long costCenterID = ((Long)it.next()).longValue();
			costCenter = new CostCenter(costCenterID);
		}

		// Setting 1 counts the entries of the given deliveryDates set; setting 0 counts every
		// entry of every cost-center set in the map; any other setting counts nothing.
		if (ssSpcChargePerDelNot == 1){
			if (deliveryDates != null){
				it = deliveryDates.iterator();
				while(it.hasNext()){
					Object ob = it.next();
					java.sql.Date deliveryDate = null;
					if(ob instanceof java.sql.Date){
						deliveryDate = (java.sql.Date)ob;
					} else if(ob instanceof DTOPackingNote){
						DTOPackingNote dtopacking = (DTOPackingNote)ob;
						deliveryDate = dtopacking.getDeliveryDate();
					}
					int year = ABSUtil.getYearNumberOfWeek(deliveryDate);
					int week = ABSUtil.getWeekNumber(deliveryDate);
					insertOrUpdateCostCenterReport(costCenterReportLines, costCenter,
						year, week, 1.0);
					insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, 
						costCenter, 1.0);
					qty ++;
				}			
				return qty;
			} else {
				return qty;
			}
		} else if (ssSpcChargePerDelNot == 0){
			it = deliveryDatesCostCenter.keySet().iterator();
			while(it.hasNext()){
				long costCenterID = ((Long)it.next()).longValue();
				HashSet deliveryDays = (HashSet)deliveryDatesCostCenter.
						get(new Long (costCenterID));
				Iterator it2 = deliveryDays.iterator(); 
				while (it2.hasNext()){
					Object ob = it2.next();
					java.sql.Date deliveryDate = null;
					if(ob instanceof java.sql.Date){
						deliveryDate = (java.sql.Date)ob;
					} else if(ob instanceof DTOPackingNote){
						DTOPackingNote dtopacking = (DTOPackingNote)ob;
						deliveryDate = dtopacking.getDeliveryDate();
						
						// Only packing notes also add an activity, for their process business
						// unit; plain dates do not.
						insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivities, 
								new BusinessUnit(dtopacking.getProcessBUId()), deliveryDate, 1.0);
					}
					int year = ABSUtil.getYearNumberOfWeek(deliveryDate);
					int week = ABSUtil.getWeekNumber(deliveryDate);
					insertOrUpdateCostCenterReport(costCenterReportLines, 
						costCenter, year, week, 1.0);
					insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, 
						costCenter, 1.0);
					qty++;
				}			
			}
			return qty;
		} 
		return qty;
	}

	protected long processPerStopInvLines(ArrayList stops, 
			CostCenter costCenter,
			ArrayList costCenterReportLines, 
			ArrayList costCenterInvoiceLines){

		long qty = 0L;
		Iterator it = stops.iterator();
		while(it.hasNext()){
			Stop stop = (Stop)it.next();
			// Each stop counts once, on the week of its route's driving date.
			int year = ABSUtil.getYearNumberOfWeek(stop.getRouteControl().getDrivingDate());
			int week = ABSUtil.getWeekNumber(stop.getRouteControl().getDrivingDate());

			insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week,
				1.0);
				insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, 1.0);

				qty ++;
		}
		return qty;
	}

	protected long splitDaysPerWeek(ArrayList visitDates, //list of java.sql.Dates
			CostCenter defaultCostCenter,
			ArrayList costCenterReportLines, 
			ArrayList costCenterInvoiceLines){

		long qty = 0L;
		// Null gives 0; each visit date counts once, on its week, for the default cost center.
		if (visitDates == null){
			return 0L;
		}
		Iterator it = visitDates.iterator();
		while(it.hasNext()){
			java.sql.Date visitDate = (java.sql.Date)it.next();
			int year = ABSUtil.getYearNumberOfWeek(visitDate);
			int week = ABSUtil.getWeekNumber(visitDate);
			insertOrUpdateCostCenterReport(costCenterReportLines, defaultCostCenter,
					year, week, 1.0);
					insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, 
					defaultCostCenter, 1.0);
					qty++;
		}
		return qty;
	}
	
	protected ArrayList getDummyPLPCLinesFromCDNLines(
			ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing,
			InvoiceHeader invoiceHeader,
			ProductListPerCustomer plpc,
			ArrayList cdnLines,
			ArrayList priceLists, 
			ArrayList discountLists)
	throws ServerArchipelException{
		
		// Collects the distinct sizes of the entry's product and finishing method on client
		// delivery note lines dated in the entry's active period, then asks
		// getDummyPLPCLinesFromSDef, with price type 1 and no entry collection, which of them need
		// their own entry.
		ArrayList sizeDefinitions = new ArrayList();
		Iterator it = cdnLines.iterator();
		while(it.hasNext()){
			
			ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine)it.next();
			if (!plpc.isActive(
					cdnl.getClientDeliveryNote().getDeliveryDate())) {
				continue;
			} else if (plpc.getProduct().getID() != cdnl.getProduct().getID()){
				continue;
			} else if (plpc.getFinishingMethod().getID() != cdnl.getFinishingMethod().getID()){
				continue;
			} else if (sizeDefinitions.contains(cdnl.getSizeDefinition())){
				continue;
			} else {
				sizeDefinitions.add(cdnl.getSizeDefinition());
			}
		}
		// No matching size gives null.
		if (sizeDefinitions.size() == 0){
			return null;
		}
		return getDummyPLPCLinesFromSDef(proxyPL, logProcessing,
				invoiceHeader, plpc, sizeDefinitions, priceLists, discountLists, 
				1, null);
	}

	protected ArrayList getDummyPLPCLinesFromPN(ProxyCallbackProgressListener proxyPL,
					ScheduledProcessLogFile logProcessing,
					InvoiceHeader invoiceHeader,
					ProductListPerCustomer plpc,
					ArrayList deliveryNotes,
					ArrayList priceLists, 
					ArrayList discountLists,
					int priceType)
	throws ServerArchipelException{
		// Same as the delivery-note-line form, but reads the lines of packing notes active for the
		// entry and uses the caller's price type.
		if (deliveryNotes == null){
				return null;
		}
		ArrayList sizeDefinitions = new ArrayList();
		Iterator it = deliveryNotes.iterator();
		while(it.hasNext()){
			PackingNote packingNote = (PackingNote)it.next();
			if (!plpc.isActive(packingNote.getDeliveryDate())){
				continue;
			} else {
				// loop through all packingNoteLines
				if (packingNote.getAllPackingNoteLines() == null){
					continue;
				}
				Iterator itLines = packingNote.getAllPackingNoteLines().iterator();
				while(itLines.hasNext()){
					PackingNoteLine pnLine = (PackingNoteLine)itLines.next();
					if (plpc.getProduct().getID() != pnLine.getProduct().getID()){
						continue;
					} else if (plpc.getFinishingMethod().getID() != pnLine.getFinishingMethod().getID()){
						continue;
					} else if (sizeDefinitions.contains(pnLine.getSizeDefinition())){
						continue;
					} else {
						sizeDefinitions.add(pnLine.getSizeDefinition());
					}
				}
			}
		}
		if (sizeDefinitions.size() == 0){
			return null;
		}
		return getDummyPLPCLinesFromSDef(proxyPL, logProcessing,
				invoiceHeader, plpc, sizeDefinitions, priceLists, discountLists, 
					priceType, null);
	}

	protected ArrayList getDummyPLPCLinesFromSDL_NeglectPrices(ProxyCallbackProgressListener proxyPL,
		ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader,
		ProductListPerCustomer plpc, ArrayList stdDelLines, ArrayList helperDates) 
	throws ServerArchipelException{

		// Sizes of standard delivery lines for the entry's product and finishing method that are
		// active on at least one helper date; each becomes a copy of the entry with that size,
		// without any price check.
		ArrayList sizeDefinitions = new ArrayList();
		Iterator it = stdDelLines.iterator();
		while(it.hasNext()){ // for all std delivery lines
			StandardDeliveryLine stdDelLine = (StandardDeliveryLine)it.next();
			Iterator itHelperDates = helperDates.iterator();
			while(itHelperDates.hasNext()){ // for all delivery dates
				java.sql.Date date = (java.sql.Date)itHelperDates.next();
				if (!stdDelLine.isActive(date)) {
					continue;
				} else if (plpc.getProduct().getID() != stdDelLine.getProductListPerDistrPoint().
						getProduct().getID()){
					continue;
				} else if (plpc.getFinishingMethod().getID() != stdDelLine.
						getProductListPerDistrPoint().getFinishingMethod().getID()){
					continue;
				} else if (sizeDefinitions.contains(stdDelLine.getProductListPerDistrPoint().getSizeDefinition())){
					continue;
				} else {
					sizeDefinitions.add(stdDelLine.getProductListPerDistrPoint().getSizeDefinition());
				}
			}
		}
		if (sizeDefinitions.size() == 0){
			return null;
		} 

		ArrayList dummyPLPCs = new ArrayList();
		it = sizeDefinitions.iterator();
		while(it.hasNext()){
			SizeDefinition sDef = (SizeDefinition)it.next();
			ProductListPerCustomer dummyPLPC = (ProductListPerCustomer)plpc.makeCopy();
			dummyPLPC.setSizeDefinition(sDef);
			loadSizeDefinitionFromList(dummyPLPC.getSizeDefinition());
			updateStrDescription(dummyPLPC.getSizeDefinition(), 
					invoiceHeader.getCustomer().getLanguage());
			dummyPLPCs.add(dummyPLPC);
		}
		return dummyPLPCs;
	}

	protected ArrayList getDummyPLPCLinesFromSDL_NeglectPricesAndDates(InvoiceHeader invoiceHeader,
		ProductListPerCustomer plpc, ArrayList stdDelLines) throws ServerArchipelException{
		// Every distinct size of the standard delivery lines becomes a copy of the entry, without
		// checks on product, finishing method, dates or prices, and with the process business unit
		// looked up for the customer and product. The result can be empty but is not null.
		ArrayList dummyPLPCs = new ArrayList();
		ArrayList sizeDefinitions = new ArrayList();
		Iterator it = stdDelLines.iterator();
		while(it.hasNext()){ // for all std delivery lines
			StandardDeliveryLine stdDelLine = (StandardDeliveryLine)it.next();
			if (!sizeDefinitions.contains(stdDelLine.getProductListPerDistrPoint().
					getSizeDefinition())){
				sizeDefinitions.add(stdDelLine.getProductListPerDistrPoint().getSizeDefinition());
				ProductListPerCustomer dummyPLPC = (ProductListPerCustomer)plpc.makeCopy();
				dummyPLPC.setSizeDefinition(stdDelLine.
				getProductListPerDistrPoint().getSizeDefinition());
				dummyPLPC.setProcessBU_ID(pdCustomerActivities.getProcessBUForProduct(
								invoiceHeader.getCustomer().getID(), plpc.getProduct().getID()));
						
				loadSizeDefinitionFromList(dummyPLPC.getSizeDefinition());
				updateStrDescription(dummyPLPC.getSizeDefinition(), 
						invoiceHeader.getCustomer().getLanguage());
						
						dummyPLPCs.add(dummyPLPC);
			}
		}
		return dummyPLPCs;
	}

	protected ArrayList getDummyPLPCLinesFromSQ(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader,
	ProductListPerCustomer plpc, ArrayList sqLines, ArrayList priceLists, 
	ArrayList discountLists, int priceType, ArrayList allPlpcs) throws ServerArchipelException{

		// Sizes from item or max-item circulation lines of the entry's product and finishing
		// method, skipping sizes that already have their own entry in allPlpcs; other element
		// types and lines without product, size or finishing method are ignored.
		if (sqLines == null){
			return null;
		}
		ArrayList sizeDefinitions = new ArrayList();
		Iterator it = sqLines.iterator();
		while(it.hasNext()){

			Product product = null;
			SizeDefinition size = null;
			FinishingMethod finMeth = null;
			
			Object elem = it.next();
			
			if (elem instanceof SQItemInCirculation) {
				product = ((SQItemInCirculation)elem).getProduct();
				size = ((SQItemInCirculation)elem).getSizeDefinition();
				finMeth = ((SQItemInCirculation)elem).getFinishingMethod();
			}
			
			if (elem instanceof SQMaxItemInCirculation) {
				product = ((SQMaxItemInCirculation)elem).getProduct();
				size = ((SQMaxItemInCirculation)elem).getSizeDefinition();
				finMeth = ((SQMaxItemInCirculation)elem).getFinishingMethod();
			}
			
			if (product == null || size == null || finMeth == null) continue;
			
			if (plpc.getProduct().getID() != product.getID()) {
				continue;
			} else if (plpc.getFinishingMethod().getID() != finMeth.getID()){
				continue;
			} else if (sizeDefinitions.contains(size)){
				continue;
			} else if (belongToPLPCCollection(allPlpcs, plpc.getCustomer(),
			product, size, finMeth)){
				continue;
			} else {
				sizeDefinitions.add(size);
			}
		}
			
		if (sizeDefinitions.size() == 0){
			return null;
		}
		return getDummyPLPCLinesFromSDef(proxyPL, logProcessing,
				invoiceHeader, plpc, sizeDefinitions, priceLists, discountLists, 
				priceType, allPlpcs);
	}

	protected ArrayList getDummyPLPCLinesFromSQSet(ProxyCallbackProgressListener proxyPL,
		ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader,
	ProductListPerCustomer plpc, ArrayList sqLines, int changesPerWeek, ArrayList priceLists, 
	ArrayList discountLists, int priceType) throws ServerArchipelException{

		// Every element must be an SQSetInCirculation. Sizes are gathered by product and finishing
		// method, and prices are then checked for the given changes per week.
		ArrayList sizeDefinitions = new ArrayList();
		Iterator it = sqLines.iterator();
		while(it.hasNext()){
			SQSetInCirculation sqSetInCirculation = (SQSetInCirculation)it.next();
			if (plpc.getProduct().getID() != sqSetInCirculation.getProduct().getID()){
				continue;
			} else if (plpc.getFinishingMethod().getID() != 
								sqSetInCirculation.getFinishingMethod().getID()){
				continue;
			} else if (sizeDefinitions.contains(sqSetInCirculation.getSizeDefinition())){
				continue;
			} else {
				sizeDefinitions.add(sqSetInCirculation.getSizeDefinition());
			}
		}
		if (sizeDefinitions.size() == 0){
			return null;
		}
		 		
		return getDummyPLPCLinesFromSDefCW(proxyPL, logProcessing, invoiceHeader,
								plpc, changesPerWeek, sizeDefinitions, priceLists, discountLists);
	}
	
	
	protected ArrayList getDummyPLPCLinesFromSDef(
			ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader,
			ProductListPerCustomer plpc, ArrayList sizeDefinitions,
			ArrayList priceLists, ArrayList discountLists, int priceType, ArrayList allPlpcs)
				throws ServerArchipelException{
		// Makes a copy of the entry per size, looks up price and discount for that copy at the
		// invoice end date, and keeps the copy only when the price or discount found belongs to
		// another entry or size. Kept copies carry that price and discount and a loaded, described
		// size.
		ArrayList dummyPLPCs = new ArrayList();
		Iterator it = sizeDefinitions.iterator();
		while(it.hasNext()){
			SizeDefinition sDef = (SizeDefinition)it.next();
			ProductListPerCustomer dummyPLPC = (ProductListPerCustomer)plpc.makeCopy();
			dummyPLPC.setSizeDefinition(sDef);
			GenericPrice gp = pdPrices.findPrice(priceType, priceLists, dummyPLPC, 
				invoiceHeader.getEndDate());
			GenericDiscount gd = pdPrices.findDiscount(priceType, discountLists, dummyPLPC, 
					invoiceHeader.getEndDate());
					
			//Lines are not added when same price is found.
			boolean bDifferent = false;
			
			if (gp != null){
				// A customer rent price counts only when it belongs to another entry that is part
				// of allPlpcs.
				if(gp instanceof CustomerRentPrice){
					CustomerRentPrice price = (CustomerRentPrice)gp;
					bDifferent = ((price.getProductListPerCustomer().getID() != plpc.getID())
						&& (allPlpcs != null)
						&& (allPlpcs.contains(price.getProductListPerCustomer())));
					
				} else if(gp instanceof CustomerWashPrice){
					// Customer wash price: belonging to any other entry counts.
					CustomerWashPrice price = (CustomerWashPrice)gp;
					bDifferent = (price.getProductListPerCustomer().getID() != plpc.getID());
					
				} else if(gp instanceof CustomerSalesPrice){
					// Sales and general prices are compared by size.
					CustomerSalesPrice price = (CustomerSalesPrice)gp;
					bDifferent = (price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID());
					
				} else if(gp instanceof GeneralRentPrice){
					GeneralRentPrice price = (GeneralRentPrice)gp;
					bDifferent = (price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID());
					
				} else if(gp instanceof GeneralWashPrice){
					GeneralWashPrice price = (GeneralWashPrice)gp;
					bDifferent = (price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID());
					
				} else if(gp instanceof GeneralSalesPrice){
					GeneralSalesPrice price = (GeneralSalesPrice)gp;
					bDifferent = (price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID());
				}
			}
				
			// Discounts are looked at only when the price has not already marked the size as
			// different.
			if (!bDifferent && gd != null){
				// The cast to Object lets each instanceof test compile whatever the declared
				// relation between GenericDiscount and these classes.
				if((Object)gd instanceof CustomerRentDiscount){
					CustomerRentDiscount price = (CustomerRentDiscount)(Object)gd;
					bDifferent = (price.getProductListPerCustomer().getID() != plpc.getID());
					
				} else if((Object)gd instanceof CustomerWashDiscount){
					CustomerWashDiscount price = (CustomerWashDiscount)(Object)gd;
					bDifferent = (price.getProductListPerCustomer().getID() != plpc.getID());
					
				} else if((Object)gd instanceof GeneralRentDiscount){
					// General discounts count only for an entry whose size code is "*".
					GeneralRentDiscount price = (GeneralRentDiscount)(Object)gd;
					bDifferent = ((price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID()) &&
							("*".equals(plpc.getSizeDefinition().getCode())));
					
				} else if((Object)gd instanceof GeneralWashDiscount){
					GeneralWashDiscount price = (GeneralWashDiscount)(Object)gd;
					bDifferent = ((price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID()) &&
							("*".equals(plpc.getSizeDefinition().getCode())));
				}
			}
				
			// Copies whose price and discount match the original are dropped, so an entry without
			// differing sizes yields an empty list.
			if (bDifferent){
				dummyPLPC.setCurrentPrice(priceType, gp);
				dummyPLPC.setCurrentDiscount(priceType, gd);
				loadSizeDefinitionFromList(dummyPLPC.getSizeDefinition());
				updateStrDescription(dummyPLPC.getSizeDefinition(), 
						invoiceHeader.getCustomer().getLanguage());
				dummyPLPCs.add(dummyPLPC);
			}
		}
		return dummyPLPCs;
	}

	protected ArrayList getDummyPLPCLinesFromSDefCW(ProxyCallbackProgressListener proxyPL, 
				ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, 
				int changesPerWeek, ArrayList sizeDefinitions, 
				ArrayList priceLists, ArrayList discountLists)
	throws 
		ServerArchipelException
	{
		//
		//Returns a copy of plpc for each size definition whose found price or discount
		//does not belong to the original plpc / size definition.
		//
		ArrayList dummyPLPCs = new ArrayList();
		Iterator it = sizeDefinitions.iterator();		
		while (it.hasNext())
		{
			SizeDefinition sDef = (SizeDefinition) it.next();
			ProductListPerCustomer dummyPLPC = (ProductListPerCustomer)plpc.makeCopy(); 
			dummyPLPC.setSizeDefinition(sDef);
			// The price and the discount are both looked up for the size sDef of the copy.
			GenericPrice gp = pdPrices.findChangesPerWeekPrice(
										 2, changesPerWeek, invoiceHeader.getCustomer().getID(), 
										 plpc.getProduct().getID(), sDef.getID(), 
										 plpc.getFinishingMethod().getID(), invoiceHeader.getEndDate(), false, setPricePerChange);
			// The discount comes from discountLists with price type 2 at the invoice end date,
			// while the price comes from the changes-per-week lookup with setPricePerChange.
			GenericDiscount gd = pdPrices.findDiscount(2, discountLists, dummyPLPC, invoiceHeader.getEndDate());
			boolean bDifferent = false;
			if (gp != null)
			{ 
				if (gp instanceof CustomerRentPrice) 
				{
					CustomerRentPrice price = (CustomerRentPrice)gp;
					bDifferent = price.getProductListPerCustomer().getID() != plpc.getID();
				}
				else if (gp instanceof GeneralRentPrice)
				{
					GeneralRentPrice price = (GeneralRentPrice)gp;
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID();
				}
			}
			// Only rent prices and discounts, customer or general, are examined; other types leave
			// the copy unmarked.
			if (!bDifferent && gd != null)
			{ 
				if ((Object)gd instanceof CustomerRentDiscount)
				{
					CustomerRentDiscount price = (CustomerRentDiscount)(Object)gd;
					bDifferent = price.getProductListPerCustomer().getID() != plpc.getID();
				}
				else if ((Object)gd instanceof GeneralRentDiscount)
				{
					GeneralRentDiscount price = (GeneralRentDiscount)(Object)gd;
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID();
				}
			}
			if (bDifferent)
			{
				dummyPLPC.setCurrentPrice(2, gp);
				dummyPLPC.setCurrentDiscount(2, gd);			
				loadSizeDefinitionFromList(dummyPLPC.getSizeDefinition());
				updateStrDescription(dummyPLPC.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage());
				dummyPLPCs.add(dummyPLPC);
			}
		}		
		return dummyPLPCs;
	}

	protected void writeLogMissingPricesInvoiceJob(ScheduledProcessLogFile logMissingPrices, InvoiceHeader invoiceHeader, InvoiceLine invoiceLine)
	throws
		IOException
	{
		String size = "";
		String fm = "";
		String product = "";
		// Same missing-price check as writeLogMissingPrices, with fields in a different order:
		// line number, type, debtor number, customer number, product, size, finishing method.
		if (invoiceLine.getPrice() == -999)
		{
			if (invoiceLine instanceof InvoiceLineProduct)
			{
				InvoiceLineProduct ilp = (InvoiceLineProduct)invoiceLine;
				if (ilp.getSizeDefinition() != null)
					size = ilp.getSizeDefinition().getCode(); 
				if (ilp.getFinishingMethod() != null)
					fm = ilp.getFinishingMethod().getCode();
				if (ilp.getProduct() != null)
					product = ilp.getProduct().getCode();
			}	
			
			String type=invoiceLine.getInvoiceLineType().getFactoryDescription();
			
			addToLog(logMissingPrices, invoiceLine.getLineNumber() + ";" + type + ";" + invoiceHeader.getDebtor().getNumber() + ";" + invoiceHeader.getCustomer().getNumber() + ";" 
					 + product + ";" + size + ";" + fm + ";", 3);
			noOfMissingPrices ++;
			
			/*
			 * Put "0" as a price for attaching charges-lines if there is no corresponding price
			 */
			if (invoiceHeader.getDocumentType() == 4 || invoiceHeader.getDocumentType() == 5)
			{	
				invoiceLine.setPrice(0.0);				
			}	
		}
	}

	protected GenericPrice getRentPriceFuture(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, 
					ArrayList priceLists, int frequency)
	throws ServerArchipelException
	{
		// Looks up the rent price for the next period: changes-per-week pricing for rent-frequency
		// entries and for merchandise type 2 on billing method 1 with changes per week, otherwise
		// the future price from the lists. The price found becomes the entry's current rent price
		// and is then converted for frequencies 115 and 112.
		double price = -999.0;

		if (priceLists == null)
			return null;
		
		// Billing method 0 is switched to 3 before the lookup.
		int savBillingMethod = plpc.getBillingMethod();
		if (savBillingMethod == 0)
			plpc.setBillingMethod(3);
			
		GenericPrice gPrice = null;			
		if (plpc.isRentPriceFrequency() || (plpc.getProduct().getTypeOfMerchandise() == 2 
				&& plpc.getBillingMethod() == 1 
				&& plpc.isChangesPerWeek()))
		{
			// Rent-frequency entries look up by their rent type and the given frequency; the
			// others use type 2 and the entry's number of special washes.
			gPrice = pdPrices.findChangesPerWeekFuturePrice(plpc.isRentPriceFrequency() ? plpc.getRentType(hasUnderUse) : 
															2,
															plpc.isRentPriceFrequency() ? frequency : 
															plpc.getNumberWashesSpecialTreatment(),
															invoiceHeader.getCustomer().getID(), 
															plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), 
															plpc.getFinishingMethod().getID(), invoiceHeader.getNextPeriodEndDate(),
															priceLists, invoiceHeader.getEndDate());
			plpc.setCurrentPrice(2, gPrice);
		}
		else
		{
			gPrice = pdPrices.findFuturePrice(2, priceLists, plpc, invoiceHeader.getNextPeriodEndDate(), false, invoiceHeader.getEndDate());
			plpc.setCurrentPrice(2, gPrice);
		}
		
		// The customer's contract coefficient, or 1 when it is 0, is the default for frequency
		// 112.
		double coef = invoiceHeader.getCustomer().getContractCoefficient() == 0.0 ? 1.0 : invoiceHeader.getCustomer().getContractCoefficient();

		if (gPrice != null)
		{
			price = gPrice.getPrice();
			if (invoiceHeader.getInvoiceFrequency().getID() == 115L) //Monthly
			{
				price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, 4.33);				
			}
			else if (invoiceHeader.getInvoiceFrequency().getID() == 112L) //Apply Coefficient Prices every see 
			{
				// A customer rent price brings its own coefficient, which replaces the customer's.
				if (gPrice instanceof CustomerRentPrice)
				{
					coef = ((CustomerRentPrice)gPrice).getCoefficient();
				}
				price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, coef);
			}
			
			// The converted price is written back into the GenericPrice, the same object stored as
			// the entry's current price.
			gPrice.setPrice(price);
			
		}
		return gPrice;
	}
	
	protected double getRentPriceInFuture(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, 
					ArrayList priceLists, int frequency)
	throws ServerArchipelException
	{
		// Same lookup and conversion as getRentPriceFuture, but returns the converted value and
		// leaves the price in the GenericPrice as found; -999.0 when there are no price lists or
		// nothing is found.
		double price = -999.0;

		if (priceLists == null)
			return price;

		int savBillingMethod = plpc.getBillingMethod();
		if (savBillingMethod == 0)
			plpc.setBillingMethod(3);
		
		GenericPrice gPrice = null;			
		if (plpc.isRentPriceFrequency() || (plpc.getProduct().getTypeOfMerchandise() == 2 
				&& plpc.getBillingMethod() == 1 
				&& plpc.isChangesPerWeek()))
		{
			gPrice = pdPrices.findChangesPerWeekFuturePrice(plpc.isRentPriceFrequency() ? plpc.getRentType(hasUnderUse) : 
															2,
															plpc.isRentPriceFrequency() ? frequency : 
															plpc.getNumberWashesSpecialTreatment(),
															invoiceHeader.getCustomer().getID(), 
															plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), 
															plpc.getFinishingMethod().getID(), invoiceHeader.getNextPeriodEndDate(),
															priceLists, invoiceHeader.getEndDate());
			plpc.setCurrentPrice(2, gPrice);
		}
		else
		{
			gPrice = pdPrices.findFuturePrice(2, priceLists, plpc, invoiceHeader.getNextPeriodEndDate(), false, invoiceHeader.getEndDate());
			plpc.setCurrentPrice(2, gPrice);
		}
		
		double coef = invoiceHeader.getCustomer().getContractCoefficient() == 0.0 ? 1.0 : invoiceHeader.getCustomer().getContractCoefficient();

		if (gPrice != null)
		{
			price = gPrice.getPrice();
			if (invoiceHeader.getInvoiceFrequency().getID() == 115L) //Monthly
			{
				price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, 4.33);				
			}
			else if (invoiceHeader.getInvoiceFrequency().getID() == 112L) //Apply Coefficient Prices every see 
			{
				if (gPrice instanceof CustomerRentPrice)
				{
					coef = ((CustomerRentPrice)gPrice).getCoefficient();
				}
				price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, coef);
			}
			
		}
		return price;
	}
	
	protected boolean belongToPLPCCollection(ArrayList allPlpcs, Customer customer, Product product, SizeDefinition size, FinishingMethod finMeth)
	{
		// True when some entry has the same customer, product, size and finishing method by
		// equals; a null or empty collection gives false.
		if (allPlpcs != null && allPlpcs.size() > 0)
		{
			Iterator itPLPCs = allPlpcs.iterator();
			while (itPLPCs.hasNext())
			{
				ProductListPerCustomer plpc = (ProductListPerCustomer)itPLPCs.next();
				if (plpc.getCustomer().equals(customer) && plpc.getProduct().equals(product) && plpc.getSizeDefinition().equals(size) && plpc.getFinishingMethod().equals(finMeth))
					return true;
			}
		}	
		return false;
	}	

	private void reorder(ArrayList cc){
		// Reorders in place by repeated passes: when an earlier line has a lower week and a year
		// not after the later line's year, the two swap, and passes repeat until one makes no
		// swap. Within one year this leaves descending week order, so weeks 3, 7, 5 become 7, 5,
		// 3.
		boolean isnotdoneyet=true;
		int size=cc.size();
		CostCenterReport costReportInfo,costReportInfoForComparation;
		while(isnotdoneyet){
			isnotdoneyet=false;
			for(int i=0;i<size-1;i++){
				for(int j=i+1;j<size;j++){
					costReportInfo=(CostCenterReport)cc.get(i);
					int year=costReportInfo.getYear();
					int week=costReportInfo.getWeek();

					costReportInfoForComparation=(CostCenterReport)cc.get(j);
					int yearForComparation=costReportInfoForComparation.getYear();
					int weekForComparation=costReportInfoForComparation.getWeek();
					if(week<weekForComparation && year<=yearForComparation){
						cc.set(i,costReportInfoForComparation);
						cc.set(j,costReportInfo);
						isnotdoneyet=true;
					}
				}	
			}
		}
	}	

	/**
	 * Same reordering for activity lines.
	 */
	private void reorderILA(ArrayList ilA_s){
		boolean isnotdoneyet=true;
		int size=ilA_s.size();
		InvoiceLineActivity ilA,ilA_ForComparation;
		while(isnotdoneyet){
			isnotdoneyet=false;
			for(int i=0;i<size-1;i++){
				for(int j=i+1;j<size;j++){
					ilA=(InvoiceLineActivity)ilA_s.get(i);
					int year=ilA.getYear();
					int week=ilA.getWeek();
					ilA_ForComparation=(InvoiceLineActivity)ilA_s.get(j);
					int yearForComparation=ilA_ForComparation.getYear();
					int weekForComparation=ilA_ForComparation.getWeek();
					if(week<weekForComparation && year<=yearForComparation){
						ilA_s.set(i,ilA_ForComparation);
						ilA_s.set(j,ilA);
						isnotdoneyet=true;
					}
				}	
			}
		}
	}	
	
	protected ArrayList extractCostCenterReport(ArrayList ar, long costCenterID)
	{
		// Returns the lines of one cost center by ID, an empty list when none match, and null for
		// a null or empty input.
		if (ar != null && ar.size() > 0)
		{
			Iterator it = ar.iterator();
			ArrayList result = new ArrayList();
			CostCenterReport costReportInfo;	
			while (it.hasNext())
			{
				costReportInfo = (CostCenterReport) it.next();
				if(costReportInfo.getCostCenter().getID() == costCenterID )
					result.add(costReportInfo);
			}
			return result;
		}	
		return null;
	}	

	protected ArrayList extractCostCenterInvoice(ArrayList ar, long costCenterID)
	{
		if (ar != null && ar.size() > 0)
		{
			Iterator it = ar.iterator();
			ArrayList result = new ArrayList();
			CostCenterInvoiceLine costCenterInvoiceLine;
			while (it.hasNext())
			{
				costCenterInvoiceLine = (CostCenterInvoiceLine) it.next();
				if(costCenterInvoiceLine.getCostCenter().getID() == costCenterID )
					result.add(costCenterInvoiceLine);
			}
			return result;
		}	
		return null;
	}	
	
	/**
	 * Activities without a cost center are never selected.
	 */
	protected ArrayList extractILA_basedOnCostCenter(ArrayList ar, long costCenterID)
	{
		if (ar != null && ar.size() > 0)
		{
			Iterator it = ar.iterator();
			ArrayList result = new ArrayList();
			InvoiceLineActivity iLA;
			while (it.hasNext())
			{
				iLA = (InvoiceLineActivity) it.next();
				if(iLA.getCostCenter() != null && iLA.getCostCenter().getID() == costCenterID)
					result.add(iLA);
			}
			return result;
		}	
		return null;
	}	

	/**
	 * Hashtable key built from three longs, with value equality.
	 */
	protected static class KeyFrom3Longs
	{
		long long1;
		long long2;
		long long3;
		
		public KeyFrom3Longs(long long1, long long2, long long3)
		{
			this.long1 = long1;
			this.long2 = long2;
			this.long3 = long3;		
		}
		
		public boolean equals(Object obj)
		{
			// An argument of another class ends in the caught ClassCastException and returns
			// false; null casts without error and is rejected by the check below.
			try
			{
				KeyFrom3Longs key = (KeyFrom3Longs)obj;
				if (key == null)
					return false;
				if (key.long1 == long1 && key.long2 == long2 &&
						key.long3 == long3)
					return true;
				else
					return false;
			}
			catch (ClassCastException cce)
			{
				return false;
			}
		}
		
		public int hashCode()
		{
			// Hashes the three numbers concatenated without a separator, so (1, 23, 4) and (12, 3,
			// 4) share the hash of "1234" while not being equal, which only causes a hash
			// collision.
			return ("" + long1 + long2 + long3).hashCode();
		}
	}	
	
	protected double getRentPriceAtDate(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, 
											   ArrayList priceLists, int frequency)
	throws ServerArchipelException
	{
		// Rent price at the start of the next period, with the same branching and conversions as
		// getRentPriceInFuture, but without an end-date limit and without setting the entry's
		// current price.
		double price = -999.0;

		if (priceLists == null)
			return price;

		int savBillingMethod = plpc.getBillingMethod();
		if (savBillingMethod == 0)
			plpc.setBillingMethod(3);
		
		GenericPrice gPrice = null;			
		if (plpc.isRentPriceFrequency() || (plpc.getProduct().getTypeOfMerchandise() == 2 
				&& plpc.getBillingMethod() == 1 
				&& plpc.isChangesPerWeek()))
		{
			gPrice = pdPrices.findChangesPerWeekFuturePrice(plpc.isRentPriceFrequency() ? plpc.getRentType(hasUnderUse) : 
															2,
															plpc.isRentPriceFrequency() ? frequency : 
															plpc.getNumberWashesSpecialTreatment(),
															invoiceHeader.getCustomer().getID(), 
															plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), 
															plpc.getFinishingMethod().getID(), invoiceHeader.getNextPeriodStartDate(),
															priceLists, null);
		}
		else
		{
			gPrice = pdPrices.findFuturePrice(2, priceLists, plpc, invoiceHeader.getNextPeriodStartDate(), false, null);
		}
		
		double coef = invoiceHeader.getCustomer().getContractCoefficient() == 0.0 ? 1.0 : invoiceHeader.getCustomer().getContractCoefficient();

		if (gPrice != null)
		{
			price = gPrice.getPrice();
			if (invoiceHeader.getInvoiceFrequency().getID() == 115L) //Monthly
			{
				price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, 4.33);				
			}
			else if (invoiceHeader.getInvoiceFrequency().getID() == 112L) //Apply Coefficient Prices every see 
			{
				if (gPrice instanceof CustomerRentPrice)
				{
					coef = ((CustomerRentPrice)gPrice).getCoefficient();
				}
				price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, coef);
			}
		}
		return price;
	}	
	
	protected InvoiceLineExcessAmount createExcessAmountInvoiceLine(ProxyCallbackProgressListener proxyPL, 
				ScheduledProcessLogFile logProcessing, InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, 
				String code, String description, long processBU_ID, ClientBillingInfo cbi, double cappedAmount, 
				long customerID)
	{
		// Excess-amount line with zero quantity, price and amount; because of that zero amount,
		// fillInvoiceLine's rules decide whether it joins the header.
		InvoiceLineExcessAmount invoiceLine = new InvoiceLineExcessAmount();
		fillInvoiceLine(proxyPL, logProcessing, invoiceLine, invoiceLineType, invoiceHeader, code, description, 0.0, 0.0, 0.0, 0.0, 
						1, "");
		invoiceLine.setInvoiceTo(cbi.getInvoiceAppendExcessAmounts());
		// invoiceAppendExcessAmounts 0 bills the given customer; any other value bills the
		// insurance company, which must then be set.
		invoiceLine.setInvoiceCustomer(new Customer(cbi.getInvoiceAppendExcessAmounts() == 0 ? 
													customerID : cbi.getInsuranceCompany().getID()));
		invoiceLine.setInsurancePolicyNumber(cbi.getInsurancePolicyNumber());
		// Customer invoice line ID -999, and the line is not yet invoiced to the customer.
		invoiceLine.setCustomerInvoiceLineID(-999L);
		invoiceLine.setInvoicedToCustomer(false);	
		invoiceLine.setCappedAmount(cappedAmount);
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));
		return invoiceLine;

	}
			
	protected void createInvoiceLineActivitiesPerProcBU(ArrayList invoiceLineActivitiesPerProcBU, InvoiceLine invLine)
	{
		// Only two or more activities are attached; with fewer, the invoice line is left
		// untouched.
		if (invoiceLineActivitiesPerProcBU != null && invoiceLineActivitiesPerProcBU.size() >= 2)
		{
			Iterator it = invoiceLineActivitiesPerProcBU.iterator();
			InvoiceLineActivity ilA = null;
			double sumAmount = 0;
			while (it.hasNext())
			{
				ilA = (InvoiceLineActivity)it.next();
				sumAmount += ilA.getAmount();
				ilA.setInvoiceLine(invLine);
			}
			// the last activity takes the difference to the invoice line amount
			if (ilA != null)
			{
				// The last activity takes up the rounding gap: a line of 10.00 with activities of
				// 3.33, 3.33 and 3.33 sums to 9.99, so the last becomes 3.34.
				ilA.setAmount(ilA.getAmount() + (invLine.getAmount() - sumAmount));
			}
			invLine.setAllInvoiceLineActivities(invoiceLineActivitiesPerProcBU);
		}
	}			

	/**
	 * Sums the quantities of the report lines of one week and year, without rounding or changing
	 * them.
	 */
	protected double processCostCenterReportPerWeek(ArrayList costCenterLines, int week, int year)
	{
		double quantity = 0;
		Iterator it = costCenterLines.iterator();
		CostCenterReport costReportInfo;
		while (it.hasNext())
		{
			costReportInfo = (CostCenterReport) it.next();
			if( costReportInfo.getWeek() == week  && costReportInfo.getYear() == year ){
					quantity=quantity+costReportInfo.getQuantity();
			}
		}			
		return quantity;
	}
}
