/*
 * Builds and adjusts cost center report lines for invoicing. Each CostCenterReport holds a
 * quantity, and sometimes an amount, for one cost center, year and week. The insert-or-update
 * methods either add to the matching line or append a new one, in a plain list or inside a HashMap
 * keyed by price, KeyStructure, budget code or ProductSizePrice. The processCostCenterReport
 * methods round those quantities, price them and sum them. The remove methods take free-of-charge
 * quantities back out of built report lines, their paired CostCenterInvoiceLine entries and
 * InvoiceLineActivity billed quantities, weekly, per invoice, four-weekly or monthly. No fields
 * are kept, so all state lives in the lists and maps the caller passes, which are changed in
 * place.
 */
package obvatia.bl.invgen.costcenter;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.KeyStructure;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.ProductSizePrice;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Spring prototype scope gives each lookup of this bean a fresh instance. The class holds no
 * fields, so instances share nothing between calls.
 */
@Service
@Scope("prototype")
public class CostCenterReportProcess implements MethodObject{
	
	// prevent class from being instantiated outside the package
	CostCenterReportProcess(){
		
	}
	
	/**
	 * Converts the date into the year and week that ABSUtil assigns to it, then delegates to the
	 * year/week overload. Two dates in the same week therefore land on the same report line.
	 * Returns the line's quantity after the update.
	 */
	public double insertOrUpdateCostCenterReport(ArrayList<CostCenterReport> costCenterReportLines,  
			   								   CostCenter costCenter, 
											   Date date,
											   double quantity){
		// The year comes from getYearNumberOfWeek rather than the plain calendar year, so it pairs
		// with the week number; the monthly methods below use getYearNumber and correct it by hand
		// instead.
		int year = ABSUtil.getYearNumberOfWeek(date);
		int week = ABSUtil.getWeekNumber(date);
		
		return this.insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity);
	}
	
	public double insertOrUpdateCostCenterReport(ArrayList<CostCenterReport> costCenterReportLines, CostCenter costCenter,
			   									    int year, int week, double quantity) {
		// Same as the six-argument form with removeZeroQtyLine false, so a line whose sum reaches
		// zero stays in the list.
		return insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity,false);
	}
	
	public double insertOrUpdateCostCenterReport(ArrayList<CostCenterReport> costCenterReportLines, CostCenter costCenter,
		   									    int year, int week, double quantity, boolean removeZeroQtyLine) {

		// Adds quantity to the first line whose cost center ID, year and week all match, otherwise
		// appends a new line. Filled only through these methods, the list keeps at most one line
		// per cost center and week. Returns the resulting quantity, e.g. an existing 3.0 plus -3.0
		// gives 0.0.
		Iterator<CostCenterReport> it = costCenterReportLines.iterator();
		CostCenterReport costReportInfo = null;
		while(it.hasNext()) {
			costReportInfo = it.next();
			// Cost centers are compared by getID with ==, so different CostCenter objects with the
			// same ID share one line, and the line keeps the object it was created with.
			if(costReportInfo.getCostCenter().getID() == costCenter.getID() && costReportInfo.getYear() == year && 
				costReportInfo.getWeek() == week) {
				costReportInfo.setQuantity(costReportInfo.getQuantity() + quantity);
				// Removal happens only for a matched line whose sum is exactly 0.0. It goes
				// through the iterator so the loop is not broken, and the method still returns
				// 0.0. A new line created with quantity 0 is kept.
				if(removeZeroQtyLine) {
					if(costReportInfo.getQuantity()==0.0) {
						it.remove();
					}	
				}
				
				return costReportInfo.getQuantity();
			}
		}
		// not found, add new cost center report line
		CostCenterReport newCostReportInfo = new CostCenterReport();
		// No match: the new line gets only cost center, year, week and quantity; its amount is
		// whatever a new CostCenterReport starts with.
		newCostReportInfo.setCostCenter(costCenter);
		newCostReportInfo.setYear(year);
		newCostReportInfo.setWeek(week);
		newCostReportInfo.setQuantity(quantity);
		costCenterReportLines.add(newCostReportInfo);
		return newCostReportInfo.getQuantity();
	}
	
	/**
	 * Rounds the quantities of the given cost center report lines and returns their sum.
	 */
	public double processCostCenterReport(ArrayList<CostCenterReport> costCenterLines, 
										  double price, double discount, int decimals){
		// Rounds and sums only. With updateAmounts false, price and discount never reach a line;
		// the special-charge and whole-number flags are off and the coefficient is 1.0.
		return processCostCenterReport(costCenterLines, price, discount, decimals, false, 1,false, false, 1.0);
	}
	
	public double processCostCenterReport(ArrayList<CostCenterReport> costCenterLines,
			              			      double price, double discount, int decimals,
			              			      int priceFactor){
		// Rounds, prices and sums with coefficient 1.0, passing priceFactor through; a factor of
		// zero or below is later replaced by 1.
		return processCostCenterReport(costCenterLines, price, discount, decimals, true, priceFactor, 1.0);
	}
	
	
	public double processCostCenterReport(ArrayList<CostCenterReport> costCenterLines, double price,
			 							  double discount, int decimals, boolean updateAmounts, int priceFactor, double coeff){
		// Adds the coefficient to the priced form while keeping the special-charge and
		// whole-number rounding flags off.
		return processCostCenterReport(costCenterLines,
									   price, discount, decimals, updateAmounts, priceFactor, false, false, coeff);
	}
	
	public double processCostCenterReport(ArrayList<CostCenterReport> costCenterLines, double price,
			 							  double discount, int decimals, boolean updateAmounts, int priceFactor,
			 							  boolean isSpecialChargePercentage){
		// Priced form with an optional special-charge mode and coefficient 1.0; the full overload
		// shows what isSpecialChargePercentage does to the lines.
		return processCostCenterReport(costCenterLines, price, discount, decimals, updateAmounts, priceFactor, isSpecialChargePercentage,false, 1.0);
	}

	public double processCostCenterReport(ArrayList<CostCenterReport> costCenterLines, double price,
        		 						  double discount, int decimals, boolean updateAmounts, int priceFactor,
        		 						  boolean isSpecialChargePercentage, boolean useRound5, double coeff){

		// For each line: rounds the stored quantity to decimals, optionally recomputes the amount,
		// adds the rounded quantity to the total and, in special-charge mode, then zeroes the
		// stored quantity. Example: price 10, coeff 1, priceFactor 2, quantity 4 and discount 25
		// give 10*1/2 = 5, 5*4 = 20, 20*75/100 = 15.0.
		double quantity = 0.0;
		
		// A priceFactor of zero or below would give infinite or sign-flipped amounts, so it is
		// treated as 1.
		if(priceFactor<=0){
			priceFactor = 1;
		}
		
		// Null or empty input returns 0.0 without touching anything.
		if(costCenterLines==null || costCenterLines.size()==0){
			return quantity;
		}
		
		Iterator<CostCenterReport> it = costCenterLines.iterator();
		CostCenterReport costReportInfo = null;
		
		while(it.hasNext()){
			costReportInfo = it.next();
			
			// round quantity
			costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(), decimals));
			
			// The rounding above runs even when amounts are not updated, so every call changes the
			// stored quantities.
			if(updateAmounts){
				// The comparison with -999.0 is exact. When price equals it, the line keeps its
				// existing amount, while its quantity is still rounded and counted.
				if(price != -999.0){
					// The amount is computed from the already rounded quantity. Discount is a
					// percentage, so 100 leaves an amount of 0.
					double amount = ABSUtil.round(((((price*coeff)/priceFactor) * costReportInfo.getQuantity()) * (100 - discount))/100.0, decimals);
					
					// useRound5 rounds the amount again, to 0 decimals, after the first rounding
					// to decimals.
					if(useRound5) {
						amount = ABSUtil.round(amount, 0);
					}
					
					costReportInfo.setAmount(amount);	
				}
			}
			
			// The total is taken before the special-charge zeroing below, so the caller still
			// receives the full quantity even though the lines end at 0.
			quantity += costReportInfo.getQuantity();
			
			if(isSpecialChargePercentage){
				costReportInfo.setQuantity(0.0);
			}
		}
		
		return quantity;
		
	}
	
	
	
	/**
	 * Same match rule as the quantity-only form, but also adds amount to the matched line and sets
	 * both values on a new line. Returns nothing and never removes a line, so a sum of zero stays
	 * in the list.
	 */
	public void insertOrUpdateCostCenterReport(ArrayList<CostCenterReport> costCenterReportLines,
			   									CostCenter costCenter, int year, int week, double quantity, double amount){

		Iterator<CostCenterReport> it = costCenterReportLines.iterator();
		CostCenterReport costReportInfo = null;
		while(it.hasNext()) {
			costReportInfo = it.next();
			if(costReportInfo.getCostCenter().getID() == costCenter.getID() && costReportInfo.getYear() == year && 
				costReportInfo.getWeek() == week) {
				costReportInfo.setQuantity(costReportInfo.getQuantity() + quantity);
				costReportInfo.setAmount(costReportInfo.getAmount() + amount);
				return;
			}
		}
		// not found, add new cost center report line
		CostCenterReport newCostReportInfo = new CostCenterReport();
		newCostReportInfo.setCostCenter(costCenter);
		newCostReportInfo.setYear(year);
		newCostReportInfo.setWeek(week);
		newCostReportInfo.setQuantity(quantity);
		newCostReportInfo.setAmount(amount);
		costCenterReportLines.add(newCostReportInfo);
	}
	
	public void insertOrUpdateCostCenterReportHT(HashMap<ProductSizePrice,ArrayList<CostCenterReport>> costCenterReportLinesPerProductSizePrice,
			   									CostCenter costCenter, int year, int week, double quantity, double amount,  
			   									double price, long productID, long sizeID){
	
		// A list stored earlier is found only if this new key is equal to it under
		// ProductSizePrice's equals and hashCode.
		ProductSizePrice psp = new ProductSizePrice(productID,sizeID,price);
		ArrayList<CostCenterReport> costCenterReportLines = costCenterReportLinesPerProductSizePrice.get(psp);
		// On first use of a key a new list is created and stored by the put below; for an existing
		// list the put replaces the entry with the same object.
		if(costCenterReportLines==null){
			costCenterReportLines = new ArrayList<CostCenterReport>();
		}
		
		insertOrUpdateCostCenterReport(costCenterReportLines,costCenter, year, week, quantity, amount);	
		
		costCenterReportLinesPerProductSizePrice.put(psp, costCenterReportLines);
		
	}
	
	/**
	 * Returns the lines of one cost center by ID. Null or empty input gives null, while a
	 * non-empty list with no match gives an empty list, so callers must handle both. The result
	 * holds the same CostCenterReport objects, so changing them changes the source lines.
	 */
	public ArrayList<CostCenterReport> extractCostCenterReport(ArrayList<CostCenterReport> ar, long costCenterID){
		ArrayList<CostCenterReport> result;
		if(ar!=null && ar.size()>0){
			Iterator<CostCenterReport> it = ar.iterator();
			CostCenterReport costReportInfo = null;
			result = new ArrayList<CostCenterReport>();
			while(it.hasNext()) {
				costReportInfo = it.next();
				if(costReportInfo.getCostCenter().getID() == costCenterID) {
					result.add(costReportInfo);
				}
			}
		}else
		   return null;
	  
		return result;
	
	}
	
	
	/**
	 * Sums the amounts of all lines, whatever their cost center or week. The list must not be
	 * null, as its iterator is taken at once.
	 */
	public double getTotalAmountCostCenterReport(ArrayList<CostCenterReport> costCenterLines){
		Iterator<CostCenterReport> it = costCenterLines.iterator();
		double amount = 0.0;
		
		CostCenterReport costReportInfo = null;
		while(it.hasNext()){
			costReportInfo = it.next();
			amount+=costReportInfo.getAmount();
		}
		
		return amount;
	}
	
	/**
	 * Sums the quantities the same way, with the same non-null requirement; an empty list gives
	 * 0.0.
	 */
	public double getTotalQuantityCostCenterReport(ArrayList<CostCenterReport> costCenterLines){
		Iterator<CostCenterReport> it = costCenterLines.iterator();
		double quantity = 0.0;
		
		CostCenterReport costReportInfo = null;
		while(it.hasNext()){
			costReportInfo = it.next();
			quantity+=costReportInfo.getQuantity();
		}
		
		return quantity;
	}

	/** 
	 * CostCenterReportLines stored per Budget
	 * @param costCenterReportLinesPerBudget
	 * @param costCenter
	 * @param year
	 * @param week
	 * @param quantity
	 * @param budgetCode
	 */
	public void insertOrUpdateCostCenterReportBudget(HashMap costCenterReportLinesPerBudget, CostCenter costCenter, 
												     int year, int week, double quantity,
												     String budgetCode) {
		// The raw map is keyed by the budget code string. Its values must be ArrayLists of
		// CostCenterReport, as the cast and the overload called below assume.
		ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerBudget.get(budgetCode);
		if(costCenterReportLines==null) 
			costCenterReportLines = new ArrayList();
		
		// Uses the five-argument form, so no amount is added and a zero sum stays in the list.
		insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity);
		
		costCenterReportLinesPerBudget.put(budgetCode, costCenterReportLines);
		
	}
	
	
	
	/**
	 * 
	 * @param invoiceLine
	 * @param costCenter
	 */
	public void createDefaultCostCenterRecords(InvoiceLine invoiceLine, CostCenter costCenter, int year, int week){
		// create cost center report and invoice lines based on main process/business unit
		
		if(year == 0 && week==0){
			// Year and week both 0 means none were given, so they are taken from the invoice
			// header's end date. This runs before the null check below, so the header must exist
			// even when costCenter is null.
			year = ABSUtil.getYearNumberOfWeek(invoiceLine.getInvoiceHeader().getEndDate());
			week = ABSUtil.getWeekNumber(invoiceLine.getInvoiceHeader().getEndDate());
		}
		
		// Without a cost center the invoice line is left untouched and keeps any cost center lines
		// it already has.
		if(costCenter==null){
			return;	 
		}
		// cost center report
		ArrayList costCenterReportLines = new ArrayList();
		// The whole billed quantity and amount of the invoice line go to one report line. The new
		// list replaces any report lines set on it before rather than adding to them.
		CostCenterReport costReportInfo = new CostCenterReport();
		costReportInfo.setCostCenter(costCenter);
		costReportInfo.setYear(year);
		costReportInfo.setWeek(week);
		costReportInfo.setQuantity(invoiceLine.getBilledQty());
		costReportInfo.setAmount(invoiceLine.getAmount());
		costCenterReportLines.add(costReportInfo);
		invoiceLine.setAllCostCenterReportLines(costCenterReportLines);		
		
		// cost center invoice
		ArrayList costCenterInvoiceLines = new ArrayList();
		// A matching single invoice-side line with the same quantity and amount. It has no week,
		// so it totals the cost center over the whole invoice line.
		CostCenterInvoiceLine costCenterInvoiceLine = new CostCenterInvoiceLine();
		costCenterInvoiceLine.setCostCenter(costCenter);
		costCenterInvoiceLine.setQuantity(invoiceLine.getBilledQty());
		costCenterInvoiceLine.setAmount(invoiceLine.getAmount());
		costCenterInvoiceLines.add(costCenterInvoiceLine);
		invoiceLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
		
	}
	
	/**
	 * 
	 * @param stops
	 * @param costCenter
	 * @param costCenterReportLines
	 * @param costCenterInvoiceLines
	 */
	public long processPerStopInvLines(ArrayList stops, CostCenter costCenter, 
									   ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines,
									   CostCenterInvoiceLineProcess ccil) {
		// Counts one unit per stop, both in the week of the stop's driving date and in the cost
		// center's invoice line, so the totals of both lists rise by the same amount. Returns the
		// number of stops: an empty list gives 0 and a null list throws.
		long qty = 0;
		Iterator it = stops.iterator();
		Stop stop = null;
		while(it.hasNext()) {
			stop = (Stop)it.next();
			// cost center report lines; one qty per stop
			int year = ABSUtil.getYearNumberOfWeek(stop.getRouteControl().getDrivingDate());
			int week = ABSUtil.getWeekNumber(stop.getRouteControl().getDrivingDate());
			// Each call adds 1.0 to that week's line, so two stops driven in the same week give
			// one line with quantity 2.0.
			insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, 1.0);
			
			// cost center invoice lines; one qty per stop
			ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, 1.0);
			
			qty++;
		}
		return qty;
	}
	
	
	/**
	 * Adds one quantity per visit date to the cost center report lines (in the week of the date)
	 * and to the cost center invoice lines of the given cost center.
	 * 
	 * @param visitDates
	 * @return number of visit dates processed
	 */
	public long  splitDaysPerWeek(ArrayList<Date> visitDates, CostCenter defaultCostCenter, 
									   ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines,
									   CostCenterInvoiceLineProcess ccil){
		long qty = 0;
		
		// Null means no visits and returns 0 without touching either list; an empty list also
		// returns 0.
		if(visitDates==null){
			return qty;
		}
		
		Iterator it = visitDates.iterator();
		Date visitDate = null;
		// cost center report lines; one qty per stop 
		while(it.hasNext()) {
			visitDate = (Date)it.next();
			int year = ABSUtil.getYearNumberOfWeek(visitDate);
			int week = ABSUtil.getWeekNumber(visitDate);
			// Visits in the same week share one report line, while the invoice line counts every
			// visit. Three visits over two weeks give report lines of 2.0 and 1.0 and an invoice
			// quantity of 3.0.
			insertOrUpdateCostCenterReport(costCenterReportLines, defaultCostCenter, year, week, 1.0);
			
			// cost center invoice lines; one qty per stop
			ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, defaultCostCenter, 1.0);
			qty++;
		}
		
		return qty;
	}
	
	
	
	
	public void insertOrUpdateCostCenterReport_UnderuseUK(ArrayList costCenterReportLines, 
														  CostCenter costCenter, int year, int week, double quantity,
														  double minimumQty, double deliveredQty) {
		// Matches lines like the other insert-or-update methods but keeps three running sums per
		// line: quantity, minimum quantity and delivered quantity, each raised by the given value.
		// A new line starts with the three given values.
		Iterator it = costCenterReportLines.iterator();
		CostCenterReport costReportInfo = null;
		while(it.hasNext()) {
			costReportInfo = (CostCenterReport)it.next();
			if(costReportInfo.getCostCenter().getID() == costCenter.getID() && costReportInfo.getYear() == year && 
				costReportInfo.getWeek() == week) {
				costReportInfo.setQuantity(costReportInfo.getQuantity() + quantity);
				costReportInfo.setMinimumQty(costReportInfo.getMinimumQty() + minimumQty);
				costReportInfo.setDeliveredQty(costReportInfo.getDeliveredQty() + deliveredQty);
				
				return;
			}
		}
		// not found, add new cost center report line
		CostCenterReport newCostReportInfo = new CostCenterReport();
		newCostReportInfo.setCostCenter(costCenter);
		newCostReportInfo.setYear(year);
		newCostReportInfo.setWeek(week);
		newCostReportInfo.setQuantity(quantity);
		newCostReportInfo.setMinimumQty(minimumQty);
		newCostReportInfo.setDeliveredQty(deliveredQty);
		costCenterReportLines.add(newCostReportInfo);
		
	}
	
	
	
	public void insertOrUpdateCostCenterReportHTBudgetPrice(HashMap costCenterReportLinesPerPrice, CostCenter costCenter,
			 								   				Date date, double quantity, double price, String budget,
			 								   				String pnReference){

		// A stored list is found only if this new key is equal to it under KeyStructure's equals
		// and hashCode.
		KeyStructure key=new KeyStructure(budget,price,pnReference);
		
		ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(key);
		
		if(costCenterReportLines==null) {
			costCenterReportLines = new ArrayList();
		}
		
		// Uses the Date overload, so the date is turned into its year and week number before
		// matching.
		insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, date, quantity);
		
		costCenterReportLinesPerPrice.put(key,costCenterReportLines);
		
	}
	
	/**
	 * 
	 * remove invoiced quantity per week.
	 * 
	 * @param quantity
	 */
	public void removeQuantityPerWeek(HashMap costCenterReportLinesPerPrice, 
									  HashMap costCenterInvoiceLinesPerPrice,
 								      HashMap invoicelineActivitiesPerProcBU_PerPrice,
									  int quantity){
		//get yws
		ArrayList yws = new ArrayList();
		// First pass: collect each distinct year and week found in any list, in the order first
		// met; YearWeek.equals lets contains skip duplicates.
		Iterator itx=costCenterReportLinesPerPrice.keySet().iterator();
		while(itx.hasNext()){
			KeyStructure key = (KeyStructure)itx.next();
			ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(key);
			Iterator it = costCenterReportLines.iterator();
			CostCenterReport costReportInfo = null;
			while(it.hasNext()) {
				costReportInfo = (CostCenterReport)it.next();
				YearWeek yw = new YearWeek(costReportInfo.getYear(),costReportInfo.getWeek());
				if(!yws.contains(yw)){
					yws.add(yw);
				}
			}
		}
		
		Iterator itYWs=yws.iterator();
		
		// The same quantity is then taken out once for each collected week by extractQuantities.
		extractQuantities(costCenterReportLinesPerPrice,costCenterInvoiceLinesPerPrice,invoicelineActivitiesPerProcBU_PerPrice,quantity,itYWs);
	} 
	
	/**
	 * for all keystructures (price & budget)
	 * extract quantity per week
	 * if CCR became zero then ccir quantity too 
	 * @param costCenterReportLinesPerPrice
	 * @param costCenterInvoiceLinesPerPrice
	 * @param invoicelineActivitiesPerProcBU_PerPrice
	 * @param quantity
	 * @param itYWs
	 */
	public void extractQuantities(HashMap costCenterReportLinesPerPrice, 
			  					  HashMap costCenterInvoiceLinesPerPrice,
								  HashMap invoicelineActivitiesPerProcBU_PerPrice,
								  int quantity, Iterator itYWs) {
		// For each week qtyToRemove restarts at quantity, and the report lines of all keys draw
		// from that one budget in map iteration order. The activities then draw from a second
		// budget of the same size.
		while(itYWs.hasNext()){
			YearWeek yw = (YearWeek)itYWs.next();
			int qtyToRemove=quantity;
			Iterator itx=costCenterReportLinesPerPrice.keySet().iterator();
			while(itx.hasNext()){
				KeyStructure key = (KeyStructure)itx.next();
				ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(key);
				ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerPrice.get(key);
				// The loop stops once the budget is used up. Every line visited before then is
				// rounded to 0 decimals, including lines of other weeks.
				Iterator itLines = costCenterReportLines.iterator();
				while(itLines.hasNext() && qtyToRemove>0){
					CostCenterReport costReportInfo = (CostCenterReport)itLines.next();
					costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(), 0 ));
					CostCenterInvoiceLine ccil =null;
					Iterator ccilIt = costCenterInvoiceLines.iterator();
					// Pairs the report line with the first invoice line of the same cost center ID
					// under the same key; only lines of the current week take part in the
					// subtraction below.
					while(ccilIt.hasNext() && ccil==null){
						CostCenterInvoiceLine candidate = (CostCenterInvoiceLine)ccilIt.next();
						if(candidate.getCostCenter().getID() == costReportInfo.getCostCenter().getID()){
							ccil = candidate;
						}
					}
					if(costReportInfo.getYear()==yw.year && costReportInfo.getWeek() == yw.week){
						// Takes as much as the line holds. A budget of 5 against lines of 3 and 4
						// in that week leaves the first at 0 with 2 still due, then the second at
						// 2, and the paired invoice line drops by the same amount each time.
						if(costReportInfo.getQuantity()>=qtyToRemove){
							costReportInfo.setQuantity(costReportInfo.getQuantity() - qtyToRemove);
							ccil.setQuantity(ccil.getQuantity() - qtyToRemove);
							qtyToRemove=0;
						} else {
							// The int cast drops any fraction left after rounding. The line then
							// goes to 0 and the invoice line is lowered by the line's full
							// quantity.
							qtyToRemove = qtyToRemove - (int)costReportInfo.getQuantity();
							ccil.setQuantity(ccil.getQuantity() - costReportInfo.getQuantity());
							costReportInfo.setQuantity(0);
							
						}
					}
				}
			}
			
			// A null activity map skips this pass; otherwise the same week-by-week removal runs on
			// billed quantities.
			if(invoicelineActivitiesPerProcBU_PerPrice!=null){
				Iterator ity=invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator();
				// remove free of charge quantities from invoicelineActivities
				qtyToRemove=quantity;
				while(ity.hasNext()){
					KeyStructure key = (KeyStructure)ity.next();
					ArrayList invoicelineActivitiesPerProcBU = (ArrayList)invoicelineActivitiesPerProcBU_PerPrice.get(key);
					Iterator itLines = invoicelineActivitiesPerProcBU.iterator();
					while(itLines.hasNext() && qtyToRemove>0){
						InvoiceLineActivity ilA = (InvoiceLineActivity)itLines.next();
						ilA.setBilledQty(ABSUtil.round(ilA.getBilledQty(), 0 ));
						if(ilA.getYear() ==yw.year && ilA.getWeek() ==yw.week){
							if(ilA.getBilledQty()>= qtyToRemove){
								ilA.setBilledQty(ilA.getBilledQty()-qtyToRemove);
								qtyToRemove = 0;
							}else{
								qtyToRemove = qtyToRemove - (int)ilA.getBilledQty();
								ilA.setBilledQty(0);
							}
						}
					}
				}
			}
		}
		
	}

	/**
	 * 
	 * 
	 * @param quantity
	 */
	public void removeQuantityPerInvoice(HashMap costCenterReportLinesPerPrice, 
										 HashMap costCenterInvoiceLinesPerPrice,
										 HashMap invoicelineActivitiesPerProcBU_PerPrice,
										 int quantity){
		// Unlike the weekly form, one budget is spent across all keys and weeks, taken from lines
		// in list order whatever their week. Quantity 4 with lines of 1, 2 and 5 leaves them at 0,
		// 0 and 4.
		int qtyToRemove=quantity;
		Iterator itx=costCenterReportLinesPerPrice.keySet().iterator();
		while(itx.hasNext()){
			KeyStructure key = (KeyStructure)itx.next();
			ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(key);
			ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerPrice.get(key);
			Iterator itLines = costCenterReportLines.iterator();
			while(itLines.hasNext() && qtyToRemove>0){
				CostCenterReport costReportInfo = (CostCenterReport)itLines.next();
				costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(), 0 ));
				CostCenterInvoiceLine ccil =null;
				Iterator ccilIt = costCenterInvoiceLines.iterator();
				while(ccilIt.hasNext() && ccil==null){
					CostCenterInvoiceLine candidate = (CostCenterInvoiceLine)ccilIt.next();
					if(candidate.getCostCenter().getID() == costReportInfo.getCostCenter().getID()){
						ccil = candidate;
					}
				}
				if(costReportInfo.getQuantity()>=qtyToRemove){
					costReportInfo.setQuantity(costReportInfo.getQuantity() - qtyToRemove);
					ccil.setQuantity(ccil.getQuantity() - qtyToRemove);
					qtyToRemove=0;
				}else{
					qtyToRemove = qtyToRemove - (int)costReportInfo.getQuantity();
					ccil.setQuantity(ccil.getQuantity() - costReportInfo.getQuantity());
					costReportInfo.setQuantity(0);
				}
			}
		}
		
		// remove free of charge quantities from invoicelineActivities
		qtyToRemove=quantity;
		// When a null activity map ends the method, the report and invoice lines are already
		// reduced. The activity pass starts again from the full quantity.
		if(invoicelineActivitiesPerProcBU_PerPrice == null) return;
		Iterator itx2=invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator();
		while(itx2.hasNext()){
			KeyStructure key2 = (KeyStructure)itx2.next();
			ArrayList invoicelineActivitiesPerProcBU = (ArrayList)invoicelineActivitiesPerProcBU_PerPrice.get(key2);
			Iterator itLines2 = invoicelineActivitiesPerProcBU.iterator();
			while(itLines2.hasNext() && qtyToRemove>0){
				InvoiceLineActivity ilA = (InvoiceLineActivity)itLines2.next();
				ilA.setBilledQty(ABSUtil.round(ilA.getBilledQty(), 0 ));
				if(ilA.getBilledQty()>= qtyToRemove){
					ilA.setBilledQty(ilA.getBilledQty()-qtyToRemove);
					qtyToRemove = 0;
				}else{
					qtyToRemove = qtyToRemove - (int)ilA.getBilledQty();
					ilA.setBilledQty(0);
				}
			}
		}
		
	}
	
	public void removeQuantityPerWeekAndCostCenter(AbstractCustomerInvoiceGenerator customerInvoiceGenerator ,
												   HashMap costCenterReportLinesPerPrice, 
												   HashMap costCenterInvoiceLinesPerPrice,
												   StandardDeliveryLine sdl){
		
		// Removes the free-of-charge quantity of one standard delivery line, week by week, but
		// only from report lines of that delivery line's distribution point cost center. The
		// setting decides whether each week's amount comes from the per-week adjustments or is the
		// delivery line's fixed free quantity.
		boolean freeOfChargeInCplPerDate=customerInvoiceGenerator.getSettingOrModule().isFreeOfChargeInCplPerDate();
		ArrayList<YearWeek> yws = new ArrayList<YearWeek>();
		Iterator itx=costCenterReportLinesPerPrice.keySet().iterator();
		while(itx.hasNext()){
			KeyStructure key = (KeyStructure)itx.next();
			ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(key);
			ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerPrice.get(key);
			// Keys without report lines are skipped while weeks are collected.
			if(costCenterReportLines==null){
				continue;
			}
			Iterator it = costCenterReportLines.iterator();
			CostCenterReport costReportInfo = null;
			while(it.hasNext()) {
				costReportInfo = (CostCenterReport)it.next();
				YearWeek yw = new YearWeek(costReportInfo.getYear(),costReportInfo.getWeek());
				// Only weeks holding a line of the delivery line's cost center are collected.
				// CostCenter.equals is used here, not the ID comparison of the insert methods.
				if(costReportInfo.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter())){
					if(!yws.contains(yw)){
						yws.add(yw);
					}
				}
			}
		}
		
		Iterator it = yws.iterator();
		Iterator itLines=null;
		while(it.hasNext()){
			YearWeek yw = (YearWeek)it.next();
			// The budget is computed afresh for each collected week, so nothing left over in one
			// week carries to the next.
			int qtyToRemove = freeOfChargeInCplPerDate?sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerWeeks(yw.year, yw.week,1):sdl.getQtyFreeOfCharge();
			if(freeOfChargeInCplPerDate){
				customerInvoiceGenerator.write_debugMessage(4,"For week : "+yw.week+" , year : " +yw.year+" , quantity free of charge = "+qtyToRemove);
			}
			//costCenterReport and invoice lines
			itx=costCenterReportLinesPerPrice.keySet().iterator();
			// All keys of the week share this budget, so a key met earlier in map iteration order
			// may use all of it.
			int qtyToRemove_forCC = qtyToRemove;
			while(itx.hasNext()){
				KeyStructure key = (KeyStructure)itx.next();
				ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(key);
				ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerPrice.get(key);
				// reorder moves later weeks forward, so the budget is taken from the latest
				// eligible weeks first. It runs only while something is left to remove.
				if(qtyToRemove_forCC>0) reorder(costCenterReportLines);
				itLines = costCenterReportLines.iterator();
				while(itLines.hasNext() && qtyToRemove_forCC>0){
					CostCenterReport costReportInfo = (CostCenterReport)itLines.next();
					boolean sdlOK = costReportInfo.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());
					if(!sdlOK){
						continue;
					}
					costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(), 0 ));
					//costreportInfo-line's qty may be used by many quantity free of charge lines
					CostCenterInvoiceLine ccil =null;
					Iterator ccilIt = costCenterInvoiceLines.iterator();
					while(ccilIt.hasNext() && ccil==null){
						CostCenterInvoiceLine candidate = (CostCenterInvoiceLine)ccilIt.next();
						if(candidate.getCostCenter().getID() == costReportInfo.getCostCenter().getID()){
							ccil = candidate;
						}
					}
					//free of charge only
					if(ABSUtil.compareYearWeeks(costReportInfo.getYear(), costReportInfo.getWeek(), yw.year, yw.week) <= 0){
						if(costReportInfo.getQuantity()>=qtyToRemove_forCC){
							costReportInfo.setQuantity(costReportInfo.getQuantity()-qtyToRemove_forCC);
							ccil.setQuantity(ccil.getQuantity() - qtyToRemove_forCC);
							qtyToRemove_forCC=0;
						}else{
							qtyToRemove_forCC = qtyToRemove_forCC - (int)costReportInfo.getQuantity();
							ccil.setQuantity(ccil.getQuantity() - costReportInfo.getQuantity());
							costReportInfo.setQuantity(0);
						}
					}
				}
			}
		}
	}
	
	
	public void removeQuantityPerWeekAndCostCenter_fromILA(AbstractCustomerInvoiceGenerator customerInvoiceGenerator , 
			   											   HashMap invoicelineActivitiesPerProcBU_PerPrice,
														   StandardDeliveryLine sdl){
		
		// Same week-by-week removal as removeQuantityPerWeekAndCostCenter, applied to the billed
		// quantities of invoice line activities; there is no invoice-side line to adjust.
		boolean freeOfChargeInCplPerDate=customerInvoiceGenerator.getSettingOrModule().isFreeOfChargeInCplPerDate();
		ArrayList yws = new ArrayList();
		Iterator itx=invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator();
		// remove free of charge quantities from invoicelineActivities
		Iterator itLines=null;
		while(itx.hasNext()){
			KeyStructure key = (KeyStructure)itx.next();
			ArrayList invoicelineActivitiesPerProcBU = (ArrayList)invoicelineActivitiesPerProcBU_PerPrice.get(key);
			Iterator it = invoicelineActivitiesPerProcBU.iterator();
			InvoiceLineActivity ilA = null;
			while(it.hasNext()) {
				ilA = (InvoiceLineActivity)it.next();
				YearWeek yw = new YearWeek(ilA.getYear(),ilA.getWeek());
				// Here equals is called on the distribution point's cost center, with the
				// activity's cost center as the argument.
				if(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter().equals(ilA.getCostCenter())){
					if(!yws.contains(yw)){
						yws.add(yw);
					}
				}
			}
		}
		Iterator it = yws.iterator();
		while(it.hasNext()) {
			YearWeek yw = (YearWeek)it.next();
			// Again the budget is recomputed for each week and shared by all keys of that week.
			int qtyToRemove = freeOfChargeInCplPerDate?sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerWeeks(yw.year, yw.week,1):sdl.getQtyFreeOfCharge();
			if(freeOfChargeInCplPerDate){
				customerInvoiceGenerator.write_debugMessage(4,"For InvoiceLineActivities: For week : "+yw.week+" , year : " +yw.year+" , quantity free of charge = "+qtyToRemove);
			}
			itx=invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator();
			while(itx.hasNext()){
				KeyStructure key = (KeyStructure)itx.next();
				ArrayList invoicelineActivitiesPerProcBU = (ArrayList)invoicelineActivitiesPerProcBU_PerPrice.get(key);
				// reorderILA puts the activities in the same later-weeks-first order as reorder
				// before any quantity is taken.
				if(qtyToRemove>0) reorderILA(invoicelineActivitiesPerProcBU);
				itLines = invoicelineActivitiesPerProcBU.iterator();
				while(itLines.hasNext() && qtyToRemove>0){
					InvoiceLineActivity ilA = (InvoiceLineActivity)itLines.next();
					boolean sdlOK = ilA.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());
					if(!sdlOK){
						continue;
					}
					ilA.setBilledQty(ABSUtil.round(ilA.getBilledQty(), 0 ));
					//free of charge only
					if(ABSUtil.compareYearWeeks(ilA.getYear(), ilA.getWeek(), yw.year, yw.week) <= 0){
						if(ilA.getBilledQty()>= qtyToRemove){
							ilA.setBilledQty(ilA.getBilledQty()-qtyToRemove);
							qtyToRemove = 0;
						}else{
							qtyToRemove = qtyToRemove - (int)ilA.getBilledQty();
							ilA.setBilledQty(0);
						}
					}
				}
			}
		}
	
		
	}
	
	public void removeQuantityPerInvoiceAndCostCenter(AbstractCustomerInvoiceGenerator customerInvoiceGenerator ,
													  HashMap costCenterReportLinesPerPrice, 
													  HashMap costCenterInvoiceLinesPerPrice,
													  StandardDeliveryLine sdl,Date date){
		
		// Per-invoice variant for one delivery line. A single budget, from the adjustments for the
		// given date or the fixed free quantity, is spent across all keys on lines of the delivery
		// line's cost center, latest weeks first, whatever their week.
		boolean freeOfChargeInCplPerDate=customerInvoiceGenerator.getSettingOrModule().isFreeOfChargeInCplPerDate();
		int qtyToRemove = freeOfChargeInCplPerDate?sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerWeeks(date):sdl.getQtyFreeOfCharge();
		if(freeOfChargeInCplPerDate){
			// A negative budget is not logged, and since the removal loops need a budget above 0,
			// it removes nothing.
			if(qtyToRemove >=0)customerInvoiceGenerator.write_debugMessage(4,", freeOfChargeQty= "+String.valueOf(qtyToRemove));
		}
		//costCenterReport and invoice lines
		Iterator itx=costCenterReportLinesPerPrice.keySet().iterator();
		Iterator itLines=null;
		while(itx.hasNext()){
			KeyStructure key = (KeyStructure)itx.next();
			ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(key);
			ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerPrice.get(key);
			// Sorting only when something is to be removed leaves the list order unchanged
			// otherwise.
			if(qtyToRemove>0) reorder(costCenterReportLines);
			itLines = costCenterReportLines.iterator();
			while(itLines.hasNext() && qtyToRemove>0){
				CostCenterReport costReportInfo = (CostCenterReport)itLines.next();
				boolean sdlOK = costReportInfo.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());
				if(!sdlOK){
					continue;
				}
				costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(), 0 ));
				//costreportInfo-line's qty may be used by many quantity free of charge lines
				CostCenterInvoiceLine ccil =null;
				Iterator ccilIt = costCenterInvoiceLines.iterator();
				while(ccilIt.hasNext() && ccil==null){
					CostCenterInvoiceLine candidate = (CostCenterInvoiceLine)ccilIt.next();
					if(candidate.getCostCenter().getID() == costReportInfo.getCostCenter().getID()){
						ccil = candidate;
					}
				}
				//free of charge only
				if(costReportInfo.getQuantity()>=qtyToRemove){
					costReportInfo.setQuantity(costReportInfo.getQuantity()-qtyToRemove);
					ccil.setQuantity(ccil.getQuantity()-qtyToRemove);
					qtyToRemove=0;
				}else{
					qtyToRemove = qtyToRemove - (int)costReportInfo.getQuantity();
					ccil.setQuantity(ccil.getQuantity() - costReportInfo.getQuantity());
					costReportInfo.setQuantity(0);
				}
			}
		}
	
	}
	
	public void removeQuantityPerInvoiceAndCostCenter_fromILA(AbstractCustomerInvoiceGenerator customerInvoiceGenerator , 
			   												  HashMap invoicelineActivitiesPerProcBU_PerPrice,
															  StandardDeliveryLine sdl,Date date){
		
		// Same per-invoice removal applied to invoice line activity billed quantities, with its
		// own budget computed the same way.
		boolean freeOfChargeInCplPerDate=customerInvoiceGenerator.getSettingOrModule().isFreeOfChargeInCplPerDate();
		int qtyToRemove = freeOfChargeInCplPerDate?sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerWeeks(date):sdl.getQtyFreeOfCharge();

		if(freeOfChargeInCplPerDate){
			if(qtyToRemove >=0)customerInvoiceGenerator.write_debugMessage(4,",(for InvoiceLineActivities:) freeOfChargeQty= "+String.valueOf(qtyToRemove));
		}
		// remove free of charge quantities from invoicelineActivities
		Iterator itx2=invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator();
		Iterator itLines2=null;
		while(itx2.hasNext()){
			KeyStructure key2 = (KeyStructure)itx2.next();
			ArrayList invoicelineActivitiesPerProcBU = (ArrayList)invoicelineActivitiesPerProcBU_PerPrice.get(key2);
			if(qtyToRemove>0) reorderILA(invoicelineActivitiesPerProcBU);
			itLines2 = invoicelineActivitiesPerProcBU.iterator();
			while(itLines2.hasNext() && qtyToRemove>0){
				InvoiceLineActivity iLA = (InvoiceLineActivity)itLines2.next();
				boolean sdlOK = iLA.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());
				if(!sdlOK){
					continue;
				}
				iLA.setBilledQty(ABSUtil.round(iLA.getBilledQty(), 0 ));
				if(iLA.getBilledQty()>= qtyToRemove){
					iLA.setBilledQty(iLA.getBilledQty()-qtyToRemove);
					qtyToRemove = 0;
				}else{
					qtyToRemove = qtyToRemove - (int)iLA.getBilledQty();
					iLA.setBilledQty(0);
				}
			}
		}
	
	}
	
	/**
	 * Value key for one year and week, used to collect distinct weeks with List.contains. equals
	 * compares both fields, and hashCode packs them, e.g. year 2023 and week 5 give 202305, so
	 * equal objects give equal codes.
	 */
	protected static class YearWeek {
		
	    int year;
	    int week;
	  
	    YearWeek(Date date){
	    	// Splits the pair returned by ABSUtil.getYearWeekNumber into year at index 0 and week
	    	// at index 1; that method is called twice.
	    	this(ABSUtil.getYearWeekNumber(date)[0],ABSUtil.getYearWeekNumber(date)[1]);
	    }

	    YearWeek(int year , int week) {
	    	this.year = year;
	    	this.week = week;
	    }
	  
	    public boolean equals(Object obj) {
	      if(!(obj instanceof  YearWeek)) {
	        return false;
	      }
	      
	      YearWeek yw = (YearWeek) obj;
	      if(this.year== yw.year && this.week == yw.week) {
	        return true;
	      }
	      
	      return false;
	    }
	    
	    public int hashCode() {
	      return this.year*100 + this.week;
	    }
	}
	
	/**
	 * Reorders activities in place with repeated passes until a pass makes no swap, using the same
	 * rule as reorder does for report lines.
	 */
	private void reorderILA(ArrayList ilA_s){
		
		boolean isnotdoneyet=true;
		int size = ilA_s.size();
		
		while(isnotdoneyet ){
			isnotdoneyet = false;
			for(int i=0;i<size-1;i++){
				for (int j=i+1;j<size;j++){
					InvoiceLineActivity ilA =  (InvoiceLineActivity)ilA_s.get(i);
					int year = ilA.getYear();
					int week = ilA.getWeek();
					
					InvoiceLineActivity ilA_ForComparation = (InvoiceLineActivity)ilA_s.get(j);
					int yearForComparation = ilA_ForComparation.getYear();
					int weekForComparation = ilA_ForComparation.getWeek();
					
					if (week < weekForComparation && year <= yearForComparation){
						// move this cc to last
						ilA_s.set(i, ilA_ForComparation);
						ilA_s.set(j, ilA);
						isnotdoneyet = true;
					}
				}
			}
		}
		
		
		
	}
	
	/**
	 * Repeats exchange passes until a pass makes no swap. Entry i and a later entry j trade places
	 * when i's week is lower and its year is not higher. Weeks 3, 5, 4 of one year become 5, 3, 4,
	 * then 5, 4, 3, and the next pass changes nothing. Lines of different years never swap when
	 * their week order disagrees with their year order, e.g. week 2 of one year against week 50 of
	 * the year before.
	 */
	private void reorder(ArrayList cc){
		
		boolean isnotdoneyet=true;
		int size = cc.size();
		
		while(isnotdoneyet ){
			isnotdoneyet = false;
			for(int i=0;i<size-1;i++){
				for (int j=i+1;j<size;j++){
					CostCenterReport costReportInfo =  (CostCenterReport)cc.get(i);
					int year = costReportInfo.getYear();
					int week = costReportInfo.getWeek();
					
					CostCenterReport costReportInfoForComparation = (CostCenterReport)cc.get(j);
					int yearForComparation = costReportInfoForComparation.getYear();
					int weekForComparation = costReportInfoForComparation.getWeek();
					
					if (week < weekForComparation && year <= yearForComparation){
						// move this cc to last
						cc.set(i, costReportInfoForComparation);
						cc.set(j, costReportInfo);
						isnotdoneyet = true;
					}
				}
			}
		}
		
		
		
	}
	
	
	/**
	 * ....... -       -        -      -       -        -
	 *    week 1  week 2   week 3  week 4   week 1   week2
	 *    <----------    --------------------->
	 *           start                    end
	 *    <------3----><------4-------->
	 * weekly quantity free of charge is one quantity(e.g 1)
	 * from start to end 7 weeks exist in this following format 
	 *  3periods*qty + 4periods*qty ->7qty
	 * 
	 * 4weekly quantity free of charge is qtyX4periods
	 * @param customerInvoiceGenerator
	 * @param costCenterReportLinesPerPrice
	 * @param costCenterInvoiceLinesPerPrice
	 * @param sdl
	 * @param year
	 * @param week
	 */
	public void removeQuantityPer4WeeklyAndCostCenter(AbstractCustomerInvoiceGenerator customerInvoiceGenerator , 
			   										  HashMap costCenterReportLinesPerPrice, 
													  HashMap costCenterInvoiceLinesPerPrice,
													  StandardDeliveryLine sdl
													  ,int year, int week){
		
		// Collects the given week plus each week of the delivery line's cost center lying a
		// multiple of four weeks from it, as tested with ABSUtil.calculateRest. For each collected
		// week it adds that week's free quantity to a running budget and spends it on lines at or
		// before that week.
		boolean freeOfChargeInCplPerDate=customerInvoiceGenerator.getSettingOrModule().isFreeOfChargeInCplPerDate();
		ArrayList yws = new ArrayList();
		Iterator itx=costCenterReportLinesPerPrice.keySet().iterator();
		while(itx.hasNext()){
			KeyStructure key = (KeyStructure)itx.next();
			ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(key);
			ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerPrice.get(key);
			Iterator it = costCenterReportLines.iterator();
			CostCenterReport costReportInfo = null;
			// The reference week is collected even when no report line falls in it; contains stops
			// it being added again for later keys.
			YearWeek yw=new YearWeek(year,week);
			if(!yws.contains(yw)){
				yws.add(yw);
			}
			
			while(it.hasNext()) {
				costReportInfo = (CostCenterReport)it.next();
				yw = new YearWeek(costReportInfo.getYear(),costReportInfo.getWeek());
				if(costReportInfo.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter())){
					if(!yws.contains(yw)){
						// Same year: the week difference is tested, e.g. week 9 against a line in
						// week 5 gives 4.
						if(costReportInfo.getYear() == year && ABSUtil.calculateRest(week - costReportInfo.getWeek(),4) ==0){
							yws.add(yw);
						}
						else if(costReportInfo.getYear() != year && ABSUtil.calculateRest(week + (ABSUtil.getWeeksInYear(costReportInfo.getYear()) - costReportInfo.getWeek()),4) ==0){
							// Other year: the distance is the given week plus the weeks left in
							// the line's year. For week 2 against week 50, with getWeeksInYear
							// giving 52, that is 2 + 2 = 4.
							yws.add(yw);
						}
					}
				}
			}
		}
		
		// Unlike the weekly form, the budget is not reset per week. What one week could not take
		// is added to the next week's amount, as the message further down states.
		int qtyToRemove = 0;
		Iterator it = yws.iterator();
		Iterator itLines=null;
		while(it.hasNext()){
			YearWeek yw = (YearWeek)it.next();
			// Adjustments are asked for with period 4 here, against 1 in the weekly methods. The
			// figure logged is the running budget, not the week's own share.
			qtyToRemove+=freeOfChargeInCplPerDate?sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerWeeks(yw.year, yw.week,4):sdl.getQtyFreeOfCharge();
			if(freeOfChargeInCplPerDate){
				if(qtyToRemove >=0)customerInvoiceGenerator.write_debugMessage(4,"For week : "+yw.week+" , year : " +yw.year+" ,quantity free of charge = "+qtyToRemove);
			}
			//costCenterReport and invoice lines
			itx=costCenterReportLinesPerPrice.keySet().iterator();
			while(itx.hasNext()){
				KeyStructure key = (KeyStructure)itx.next();
				ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(key);
				ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerPrice.get(key);
				if(qtyToRemove>0) reorder(costCenterReportLines);
				itLines = costCenterReportLines.iterator();
				while(itLines.hasNext() && qtyToRemove>0){
					CostCenterReport costReportInfo = (CostCenterReport)itLines.next();
					boolean sdlOK = costReportInfo.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());
					if(!sdlOK){
						continue;
					}
					costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(), 0 ));
					//costreportInfo-line's qty may be used by many quantity free of charge lines
					CostCenterInvoiceLine ccil =null;
					Iterator ccilIt = costCenterInvoiceLines.iterator();
					while(ccilIt.hasNext() && ccil==null){
						CostCenterInvoiceLine candidate = (CostCenterInvoiceLine)ccilIt.next();
						if(candidate.getCostCenter().getID() == costReportInfo.getCostCenter().getID()){
							ccil = candidate;
						}
					}
					
					//free of charge only
					
					if(ABSUtil.compareYearWeeks(costReportInfo.getYear(), costReportInfo.getWeek(), yw.year, yw.week) <= 0){
						if(costReportInfo.getQuantity()>=qtyToRemove){
							costReportInfo.setQuantity(costReportInfo.getQuantity()-qtyToRemove);
							ccil.setQuantity(ccil.getQuantity()-qtyToRemove);
							qtyToRemove=0;
						}else{
							qtyToRemove = qtyToRemove - (int)costReportInfo.getQuantity();
							ccil.setQuantity(ccil.getQuantity() - costReportInfo.getQuantity());
							costReportInfo.setQuantity(0);
						}
						
					} 
					
					
				}
			}
			
			// Anything left after all keys is reported and carried into the next collected week;
			// after the last week it is simply not used.
			if(qtyToRemove>0){
				customerInvoiceGenerator.write_debugMessage(4,"Quantity : "+qtyToRemove+" is not substarcted from quantities delivered this range, will be reported to next range inside this invoice period.");
			}
			
		}
	}
	
	/**
	 * weekly quantity free of charge is one quantity(e.g 1)
	 * from start to end 7 weeks exist in this following format 
	 *  3periods*qty + 4periods*qty
	 * 
	 * 4weekly quantity free of charge is qtyX4periods
	 * @param customerInvoiceGenerator
	 * @param invoicelineActivitiesPerProcBU_PerPrice
	 * @param sdl
	 * @param year
	 * @param week
	 * 
	 */
	public void removeQuantityPer4WeeklyAndCostCenter_fromILA(
		AbstractCustomerInvoiceGenerator customerInvoiceGenerator,
		HashMap invoicelineActivitiesPerProcBU_PerPrice,
		StandardDeliveryLine sdl,
		int year,
		int week){
		
		// Mirrors the four-weekly removal for activities, with one difference: activities without
		// a cost center are not filtered out, either when weeks are collected or when quantity is
		// removed.
		boolean freeOfChargeInCplPerDate=customerInvoiceGenerator.getSettingOrModule().isFreeOfChargeInCplPerDate();
		
		ArrayList yws = new ArrayList();
		Iterator itx=invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator();
		// remove free of charge quantities from invoicelineActivities
		Iterator itLines=null;
		while(itx.hasNext()){
			KeyStructure key = (KeyStructure)itx.next();
			ArrayList invoicelineActivitiesPerProcBU = (ArrayList)invoicelineActivitiesPerProcBU_PerPrice.get(key);
			Iterator it = invoicelineActivitiesPerProcBU.iterator();
			InvoiceLineActivity ilA = null;
			YearWeek yw=new YearWeek(year,week);
			if(!yws.contains(yw)){
				yws.add(yw);
			}
			while(it.hasNext()) {
				ilA = (InvoiceLineActivity)it.next();
				yw = new YearWeek(ilA.getYear(),ilA.getWeek());
				// A null cost center passes this filter, so such activities count for every
				// delivery line.
				if(ilA.getCostCenter() != null){
					if(!ilA.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter())){
						continue;
					}
				}
				if(!yws.contains(yw)){
					if(ilA.getYear() == year && ABSUtil.calculateRest(week - ilA.getWeek(),4) ==0){
						yws.add(yw);
					}
					else if(ilA.getYear() != year && ABSUtil.calculateRest(week + (ABSUtil.getWeeksInYear(ilA.getYear()) - ilA.getWeek()),4) ==0){
						yws.add(yw);
					}
				}
			}
		}
		
		int qtyToRemove = 0;
		Iterator it = yws.iterator();
		while(it.hasNext())
		{
			YearWeek yw = (YearWeek)it.next();
			qtyToRemove+=freeOfChargeInCplPerDate?sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerWeeks(yw.year, yw.week,4):sdl.getQtyFreeOfCharge();
			if(freeOfChargeInCplPerDate){
				if(qtyToRemove >=0)customerInvoiceGenerator.write_debugMessage(4,"For InvoiceLineActivities: For week : "+yw.week+" , year : " +yw.year+" ,quantity free of charge = "+qtyToRemove);
			}
			itx=invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator();
			while(itx.hasNext()){
				KeyStructure key = (KeyStructure)itx.next();
				ArrayList invoicelineActivitiesPerProcBU = (ArrayList)invoicelineActivitiesPerProcBU_PerPrice.get(key);
				if(qtyToRemove>0) reorderILA(invoicelineActivitiesPerProcBU);
				itLines = invoicelineActivitiesPerProcBU.iterator();
				while(itLines.hasNext() && qtyToRemove>0){
					InvoiceLineActivity iLA = (InvoiceLineActivity)itLines.next();
					// Same rule as during collection: activities with a null cost center qualify.
					boolean sdlOK = iLA.getCostCenter()==null || iLA.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());
					if(!sdlOK){
						continue;
					}
					
					iLA.setBilledQty(ABSUtil.round(iLA.getBilledQty(), 0 ));
					
					//free of charge only
					if(ABSUtil.compareYearWeeks(iLA.getYear(), iLA.getWeek(), yw.year, yw.week) <= 0){
						if(iLA.getBilledQty()>= qtyToRemove){
							iLA.setBilledQty(iLA.getBilledQty()-qtyToRemove);
							qtyToRemove = 0;
						}else{
							qtyToRemove = qtyToRemove - (int)iLA.getBilledQty();
							iLA.setBilledQty(0);
						}
					} 
					
				}
			}
			if(qtyToRemove>0){
				customerInvoiceGenerator.write_debugMessage(4,"For InvoiceLineActivities :Quantity : "+qtyToRemove+" is not substarcted from quantities delivered this range, will be reported to next range inside this invoice period.");
			}
		}
	
		
	}
	
	
	
	public void removeQuantityPerMonthlyAndCostCenter(AbstractCustomerInvoiceGenerator customerInvoiceGenerator , 
													  HashMap costCenterReportLinesPerPrice, 
													  HashMap costCenterInvoiceLinesPerPrice,
													  StandardDeliveryLine sdl
													  ,Date startDate,Date endDate){
		
		// Monthly variant. The periods are the month-end dates from getYWS; for each one the
		// month's free quantity is added to a running budget, which is spent on lines up to that
		// date's week, latest weeks first.
		boolean freeOfChargeInCplPerDate=customerInvoiceGenerator.getSettingOrModule().isFreeOfChargeInCplPerDate();

		ArrayList yws = getYWS(startDate, endDate);
		
		int qtyToRemove = 0;
		int qtyToRemoveCalculated=0;
		Iterator itLines=null;
		Iterator itx=null;
		// costCenterReport and invoice lines
		Iterator it = yws.iterator();
		while(it.hasNext()){
			Date date = (Date)it.next();
			int year = ABSUtil.getYearNumber(date);
			int week = ABSUtil.getWeekNumber(date);
			// A late-December date can fall in week 1. The year is moved forward so that the
			// comparison below treats it as week 1 of the following year, not of the December's
			// year.
			if(week == 1 && ABSUtil.getMonthNumber(date)==12){
				year++;
			}
			// free of charge quantity calculated once per month, at the last day of the month
			qtyToRemoveCalculated=freeOfChargeInCplPerDate?sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerMonth(date):sdl.getQtyFreeOfCharge();
			qtyToRemove+=qtyToRemoveCalculated;
			if(freeOfChargeInCplPerDate){
				if(qtyToRemove >=0)customerInvoiceGenerator.write_debugMessage(4,"For month : "+ABSUtil.getMonthNumber(date)+" , year : " +year+" , date : "+date+" ,quantity free of charge = "+qtyToRemoveCalculated);
			}
			itx=costCenterReportLinesPerPrice.keySet().iterator();
			while(itx.hasNext()){
				KeyStructure key = (KeyStructure)itx.next();
				ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(key);
				ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerPrice.get(key);
				if(qtyToRemove>0) reorder(costCenterReportLines);
				itLines = costCenterReportLines.iterator();
				while(itLines.hasNext() && qtyToRemove>0){
					CostCenterReport costReportInfo = (CostCenterReport)itLines.next();
					boolean sdlOK = costReportInfo.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());
					if(!sdlOK){
						continue;
					}
					costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(), 0 ));
					//costreportInfo-line's qty may be used by many quantity free of charge lines
					CostCenterInvoiceLine ccil =null;
					Iterator ccilIt = costCenterInvoiceLines.iterator();
					while(ccilIt.hasNext() && ccil==null){
						CostCenterInvoiceLine candidate = (CostCenterInvoiceLine)ccilIt.next();
						if(candidate.getCostCenter().getID() == costReportInfo.getCostCenter().getID()){
							ccil = candidate;
						}
					}
					//free of charge only
					if((costReportInfo.getYear() < year) || (costReportInfo.getYear() == year && costReportInfo.getWeek() <= week)){
						if(costReportInfo.getQuantity()>=qtyToRemove){
							costReportInfo.setQuantity(costReportInfo.getQuantity()-qtyToRemove);
							ccil.setQuantity(ccil.getQuantity()-qtyToRemove);
							qtyToRemove=0;
						}else{
							qtyToRemove = qtyToRemove - (int)costReportInfo.getQuantity();
							ccil.setQuantity(ccil.getQuantity() - costReportInfo.getQuantity());
							costReportInfo.setQuantity(0);
						}
					}
				}
				// The leftover stays in qtyToRemove and is added to by the next month-end date.
				if(qtyToRemove>0){
					customerInvoiceGenerator.write_debugMessage(4,"Quantity : "+qtyToRemove+" is not substracted from quantities delivered this month, will be reported to next month inside this invoice period.");
				}
			}
			
		}
	}
	
	
	public void removeQuantityPerMonthlyAndCostCenter_fromILA(
		AbstractCustomerInvoiceGenerator customerInvoiceGenerator , 
		HashMap invoicelineActivitiesPerProcBU_PerPrice, 
		StandardDeliveryLine sdl,
		Date startDate,Date endDate){
		
		// Same monthly removal applied to activity billed quantities, with activities matched by
		// calling equals on the distribution point's cost center.
		boolean freeOfChargeInCplPerDate=customerInvoiceGenerator.getSettingOrModule().isFreeOfChargeInCplPerDate();
		ArrayList yws = getYWS(startDate, endDate);
		
		int qtyToRemove = 0;
		int qtyToRemoveCalculated=0;
		Iterator itLines=null;
		Iterator itx=null;
		Iterator it = yws.iterator();
		while(it.hasNext()){
			Date date = (Date)it.next();
			int year = ABSUtil.getYearNumber(date);
			int week = ABSUtil.getWeekNumber(date);
			if(week == 1 && ABSUtil.getMonthNumber(date)==12){
				year++;
			}
			// free of charge quantity calculated once per month, at the last day of the month
			qtyToRemoveCalculated=freeOfChargeInCplPerDate?sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerMonth(date):sdl.getQtyFreeOfCharge();
			qtyToRemove+=qtyToRemoveCalculated;
			if(freeOfChargeInCplPerDate){
				if(qtyToRemove >=0)customerInvoiceGenerator.write_debugMessage(4,"For InvoiceLineActivities: For month : "+ABSUtil.getMonthNumber(date)+" , year : " +year+" , date : "+date+" ,quantity free of charge = "+qtyToRemoveCalculated);
			}
			itx=invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator();
			while(itx.hasNext()){
				KeyStructure key = (KeyStructure)itx.next();
				ArrayList invoicelineActivitiesPerProcBU = (ArrayList)invoicelineActivitiesPerProcBU_PerPrice.get(key);
				if(qtyToRemove>0) reorderILA(invoicelineActivitiesPerProcBU);
				itLines = invoicelineActivitiesPerProcBU.iterator();
				while(itLines.hasNext() && qtyToRemove>0){
						InvoiceLineActivity iLA = (InvoiceLineActivity)itLines.next();
						boolean sdlOK=false;
						sdlOK = sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter().equals(iLA.getCostCenter());
						//if remove for this costcenter only
						if(!sdlOK){
							continue;
						}
						iLA.setBilledQty(ABSUtil.round(iLA.getBilledQty(), 0 ));
						//free of charge only
						if((iLA.getYear() < year) || (iLA.getYear() == year && iLA.getWeek() <= week)){
							if(iLA.getBilledQty()>= qtyToRemove){
								iLA.setBilledQty(iLA.getBilledQty()-qtyToRemove);
								qtyToRemove = 0;
							}else{
								qtyToRemove = qtyToRemove - (int)iLA.getBilledQty();
								iLA.setBilledQty(0);
							}
						}
				}
				if(qtyToRemove>0){
					customerInvoiceGenerator.write_debugMessage(4,"For InvoiceLineActivities: Quantity : "+qtyToRemove+" is not substracted from quantities delivered this month, will be reported to next month inside this invoice period.");
				}
			}
			
		}
	}
	
	public ArrayList getYWS(Date startDate,Date endDate){
		// Returns the last day of each month from startDate's month to endDate's month, as Dates.
		// Each step jumps to the month's last day, stores it, then adds one day to reach the next
		// month. March 15 to May 10 gives March 31, April 30 and May 31, so the last date may lie
		// after endDate.
		ArrayList yws = new ArrayList();
		int monthStart = ABSUtil.getMonthNumber(startDate);
		int monthEnd = ABSUtil.getMonthNumber(endDate);

		int yearStart = ABSUtil.getYearNumber(startDate);
		int yearEnd = ABSUtil.getYearNumber(endDate);
		
		Date dateIterator = startDate;
		
		if(yearStart==yearEnd){
			for(int i=0;i<=(monthEnd-monthStart);i++){
				dateIterator = ABSUtil.getDateLastDayOfMonth(dateIterator);
				yws.add(dateIterator);
				dateIterator = ABSUtil.getDatePlusDays(dateIterator, 1);
			}
	
		}else{
			// range spans the turn of the year
			for(int i=0;i<=(monthEnd+(12-monthStart));i++){
				// Across the turn of the year the count is monthEnd + (12 - monthStart) + 1.
				// November to February gives 2 + 1 + 1 = 4 month-ends: November, December, January
				// and February.
				dateIterator = ABSUtil.getDateLastDayOfMonth(dateIterator);
				yws.add(dateIterator);
				dateIterator = ABSUtil.getDatePlusDays(dateIterator, 1);

			}
		}
		return yws;
	}
	
	public void insertOrUpdateCostCenterReportHTBudget(HashMap costCenterReportLinesPerPrice, CostCenter costCenter, 
			 										    int year, int week, double quantity, double amount,
			 										    double price, String budget, String pnReference) {
		// Keyed by budget, price and reference. Unlike the Date-based method above, this one takes
		// year and week directly and also adds amount.
		KeyStructure key=new KeyStructure(budget,price,pnReference);
		
		ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(key);
		
		if(costCenterReportLines==null)
			costCenterReportLines = new ArrayList();
		
		insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity, amount);
		
		costCenterReportLinesPerPrice.put(key,costCenterReportLines);
	}
	
	
	public void insertOrUpdateCostCenterReportHTBudget(HashMap costCenterReportLinesPerPrice, CostCenter costCenter, 
			 										   int year, int week, double quantity, double price, String budget) {
		// The reference part of the key is the empty string, so these lists are shared with any
		// other caller building the key with an empty reference.
		KeyStructure key=new KeyStructure(budget,price,"");
		
		ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(key);
		
		if(costCenterReportLines==null)
			costCenterReportLines = new ArrayList();
		
		insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity);
		
		costCenterReportLinesPerPrice.put(key,costCenterReportLines);
	}
	
	public void insertOrUpdateCostCenterReportHT(HashMap costCenterReportLinesPerPrice, CostCenter costCenter, 
			 									 int year, int week, double quantity, double price){

		// The raw map is keyed by the price itself, boxed to Double. Double.equals compares exact
		// values, so prices that differ by any rounding, or 0.0 and -0.0, get separate lists.
		ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(price);
		if(costCenterReportLines==null)
			costCenterReportLines = new ArrayList();
		
		insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity);
		
		costCenterReportLinesPerPrice.put(price,costCenterReportLines);
		
	}
	
	public void insertOrUpdateCostCenterReportHT(HashMap costCenterReportLinesPerPrice, CostCenter costCenter, 
			 									 int year, int week, double quantity, double amount, double price){

		ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(price);
		if(costCenterReportLines==null)
			costCenterReportLines = new ArrayList();
		
		insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity, amount);
		
		costCenterReportLinesPerPrice.put(price,costCenterReportLines);
		
	}
	
	
	public void insertOrUpdateCostCenterReportHT(HashMap costCenterReportLinesPerPrice, CostCenter costCenter, 
			  									 Date date, double quantity, double price){
		// Quantity-only use of the Date form with chargeExcess off; the returned quantity is
		// ignored.
		insertOrUpdateCostCenterReportHT( costCenterReportLinesPerPrice, costCenter, date, quantity, price, false, 0);
		
	}
	public double insertOrUpdateCostCenterReportHT(HashMap costCenterReportLinesPerPrice, CostCenter costCenter, 
 									 Date date, double quantity, double price, boolean chargeExcess, double minimumQty){

		// chargeExcess switches to the clamped update below. Either way the resulting line
		// quantity is returned and the list is stored under the price key.
		ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(price);
		if(costCenterReportLines==null)
			costCenterReportLines = new ArrayList();
	
		double qty=0.0; 
		if(chargeExcess){
			 qty = insertOrUpdateCostCenterReport_Excess(costCenterReportLines, costCenter, date, quantity, minimumQty);
		}else{
			 qty = insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, date, quantity);
		}
		costCenterReportLinesPerPrice.put(price,costCenterReportLines);

		return qty;
	}
	
	protected double insertOrUpdateCostCenterReport_Excess(ArrayList costCenterReportLines, CostCenter costCenter, 
 									 Date date, double quantity, double minimumQty){
		// Adds quantity to the week's line but clamps the result: above minimumQty it becomes
		// minimumQty, below 0 it also becomes minimumQty, otherwise it is kept. With minimumQty 10
		// and a line at 7, adding 5 gives 10, adding -9 gives 10 and adding 2 gives 9.
		int year = ABSUtil.getYearNumberOfWeek(date);
		int week = ABSUtil.getWeekNumber(date);
		
		Iterator it = costCenterReportLines.iterator();
		CostCenterReport costReportInfo = null;
		while(it.hasNext()) {
			costReportInfo = (CostCenterReport)it.next();
			if(costReportInfo.getCostCenter().getID() == costCenter.getID() && costReportInfo.getYear() == year && 
				costReportInfo.getWeek() == week) {
				costReportInfo.setQuantity((costReportInfo.getQuantity() + quantity)>minimumQty?minimumQty:((costReportInfo.getQuantity() + quantity)<0?minimumQty:(costReportInfo.getQuantity() + quantity)));
				return costReportInfo.getQuantity();
			}
		}
		// not found, add new cost center report line
		CostCenterReport newCostReportInfo = new CostCenterReport();
		newCostReportInfo.setCostCenter(costCenter);
		newCostReportInfo.setYear(year);
		newCostReportInfo.setWeek(week);
		// A new line is clamped the same way, e.g. quantity 12 with minimumQty 10 is stored as 10.
		newCostReportInfo.setQuantity(quantity>minimumQty?minimumQty:(quantity<0?minimumQty:quantity));
		costCenterReportLines.add(newCostReportInfo);
	
		return newCostReportInfo.getQuantity();
	}
	
	/**
	 * @see #createDefaultCostCenterRecords(InvoiceLine, CostCenter, int, int)
	 * @param invoiceLine
	 * @param costCenter
	 */
	public void createDefaultCostCenterRecords(InvoiceLine invoiceLine, CostCenter costCenter) {
		// Derives year and week from the header end date itself, so the header is read even when
		// costCenter is null.
		this.createDefaultCostCenterRecords(invoiceLine, costCenter, 
											ABSUtil.getYearNumberOfWeek(invoiceLine.getInvoiceHeader().getEndDate()),
											ABSUtil.getWeekNumber(invoiceLine.getInvoiceHeader().getEndDate()));
	}
	
	/**
	 * Extract quantity from CostCenterReportLines-list based on given year and week.
	 * 
	 * @param costCenterLines ArrayList containing CostCenterReportLines
	 * @param week	Given week
	 * @param year	Given year
	 * @return
	 */
	public double processCostCenterReportPerWeek(ArrayList costCenterLines, int week, int year){
		// Sums the quantities of every line in the given week, across all cost centers; week comes
		// before year in the parameters. An empty list gives 0 and a null list throws.
		double quantity=0;
		
		Iterator it=costCenterLines.iterator();
		CostCenterReport costCenterReport=null;
		
		while(it.hasNext()){
			costCenterReport=(CostCenterReport)it.next();
			
			if(costCenterReport.getWeek()==week && costCenterReport.getYear()==year)
				quantity+=costCenterReport.getQuantity();
		}
		
		return quantity;
	}

}
