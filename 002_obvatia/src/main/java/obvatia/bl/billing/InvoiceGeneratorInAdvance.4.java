package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.PLPCDistribPointNoBudget;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.SQSetInCirculation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

@Deprecated
public class InvoiceGeneratorInAdvance extends InvoiceGeneratorBasic 
{
	
	//campuri pentru facturarea in advance a textile controlling 
	protected int lastYearSQSets = 0;	// le vom cauta pe cea mai mare saptamana
	protected int lastWeekSQSets = 0;
	
	protected ArrayList previousIHsInAdvanceToCorrect;
	
	
	
	protected void createRENTInvoiceLinesFromSQSet(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader,
			Date startDate, ProductListPerCustomer plpc, int changesPerWeek, 
			ArrayList sqLines, 
			Hashtable deliveredAmtIncludingNoChargeCC,
			Hashtable deliveredAmtIncludingNoChargePerPrice,
			Hashtable allActiveRENTPricesPerDate, 
			int startYearCorrections, int startWeekCorrections, int endYearCorrections, int endWeekCorrections, 
			ArrayList priceLists, 
			ArrayList sizesInvoicedPerCPFM)
		throws ServerArchipelException {		
		
		double discount = plpc.getCurrentDiscountValue(2);
		
		//determinam toate punctele de distributie in acest sqset
		ArrayList allDIPs = getAllDistributionPoints(plpc, sqLines, changesPerWeek);						
		//determinam toti angajatii acestui tip de articol, returnati de catre acest status quo
		ArrayList allWearerEmployments = getAllWearerEmployments(plpc, sqLines, changesPerWeek);
		
		Hashtable costCenterReportLinesPerPrice = new Hashtable();
		Hashtable costCenterInvoiceLinesPerPrice = new Hashtable();
		ArrayList costCenterReportLinesAdvance = new ArrayList();
		ArrayList costCenterInvoiceLinesAdvance = new ArrayList();
		
		ArrayList costCenterReportLinesCorrections_PLUS = new ArrayList();
		ArrayList costCenterInvoiceLinesCorrections_PLUS = new ArrayList();
		ArrayList invoiceLineAdditions_PLUS = new ArrayList();
		
		ArrayList costCenterReportLinesCorrections_MINUS = new ArrayList();
		ArrayList costCenterInvoiceLinesCorrections_MINUS = new ArrayList();
		ArrayList invoiceLineAdditions_MINUS = new ArrayList();
		
		int startYear = ABSUtil.getYearNumberOfWeek(startDate);
		int startWeek = ABSUtil.getWeekNumber(startDate);

		// end year / week are taken from the last week before the invoice end date
		Date lastDateFromWeekBeforeEndDate = ABSUtil.getPrevEndOfWeekBeforeDate(invoiceHeader.getEndDate());
		
		int endYear = ABSUtil.getYearNumberOfWeek(lastDateFromWeekBeforeEndDate);
		int endWeek = ABSUtil.getWeekNumber(lastDateFromWeekBeforeEndDate);
		
		// december rule: end week still in the previous year => use start year / week
		if (startYear > endYear && endWeek > 50) {
			endYear = startYear;
			endWeek = startWeek;
		}
		
		boolean correctPriceChanges = false; 
		InvoiceHeader ihToCorrect = null;
		boolean invoiceLineToCorrect = false;
		
		// A contract coefficient of 0.0 is treated as "not set" and becomes 1.0, so it never
		// zeroes a price.
		double coef = invoiceHeader.getCustomer().getContractCoefficient() == 0.0 ? 1.0 : invoiceHeader.getCustomer().getContractCoefficient();
		
		showDebugMessage(proxyPL, logProcessing, 3, new StringBuilder("process SQSetInCirculation: start date=").append(startDate).append(", start year=").append(startYear).append(", start week=").append(startWeek).toString());			
		
		// rent in arrear: no next period, or a next period for weekly prices with weeks left after the corrections
		if (invoiceHeader.getNextPeriodStartDate() == null ||
			(invoiceHeader.getNextPeriodStartDate() != null &&
			(!isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && invoiceHeader.getInvoiceFrequency().getID() != 112L) &&
			(endYearCorrections < endYear || (endYearCorrections == endYear && endWeekCorrections +1 < endWeek)))
		) {
			
			// start right after the last correction week
			if (invoiceHeader.getNextPeriodStartDate() != null) {
				
				showDebugMessage(proxyPL, logProcessing, 4, new StringBuilder("Calculate rent in arrear between end year / week corrections (").append(endYearCorrections).append("/").append(endWeekCorrections).append(") and end year / week in arrear period (").append(endYear).append("/").append(endWeek).append(")").toString());			
				
				// With a next period, arrear billing resumes one week after the last correction
				// week. Week 52 + 1 is not wrapped into the next year; the date check below
				// compares it as week 53 of the same year.
				startYear = endYearCorrections;
				startWeek = endWeekCorrections + 1;
				
			}
			
			// check if the budget is active at the invoice end date
			boolean useBudget = false;
			// The budget is used only with textile controlling, budget usage 2, and a definition
			// that covers the invoice end date (both ends inclusive) and is flagged for invoicing.
			if ((hasTextileControlling && plpc.getBudgetUsage() == 2) && 
					plpc.getCustomerBudegetDef() != null) {
				
				CustomerBudgetDefinition budget  = plpc.getCustomerBudegetDef();
				if (ABSUtil.compareSQLDates(budget.getStartDate(), invoiceHeader.getEndDate()) <= 0 &&	
					ABSUtil.compareSQLDates(budget.getEndDate(), invoiceHeader.getEndDate()) >= 0	&&
					budget.isUsedForInvoicing()) {	
					useBudget = true;
				}
				
			}
			
			
			Iterator it = sqLines.iterator();
			while (it.hasNext()) {				
				SQSetInCirculation sqSetInCirculation = (SQSetInCirculation) it.next();
				
				boolean dateOk = true;
				
				// spot, monthly and monthly price: only the status quo of the end week
				if (invoiceHeader.getInvoiceFrequency().getID() == 112L ||
						invoiceHeader.getInvoiceFrequency().getID() == 115L ||
						isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())) {

					dateOk = endYear == sqSetInCirculation.getStatusQuoHeader().getYear() &&
						endWeek == sqSetInCirculation.getStatusQuoHeader().getWeek(); 
				} else {
					// For the other frequencies, every status quo from the start year and week
					// onward is accepted. Status quo sets after the end week are not excluded
					// here; they are bounded only by what the caller put in sqLines.
					dateOk = (startYear < sqSetInCirculation.getStatusQuoHeader().getYear()) ||
						  (startYear == sqSetInCirculation.getStatusQuoHeader().getYear() && 
						  startWeek <= sqSetInCirculation.getStatusQuoHeader().getWeek());	//status quo from start week on
				}
				
				if (dateOk &&
					(plpc.getProduct().getID() == sqSetInCirculation.getProduct().getID()) &&
					(plpc.getSizeDefinition().getID() == sqSetInCirculation.getSizeDefinition().getID() ||
					 plpc.getSizeDefinition().getCode().equals("*")) &&
					(plpc.getFinishingMethod().getID() == sqSetInCirculation.getFinishingMethod().getID()) &&					
					changesPerWeek == sqSetInCirculation.getChangesPerWeek() 
				   ) {
					
					showDebugMessage(proxyPL, logProcessing, 4, new StringBuilder("SqSetInCircID=").append(sqSetInCirculation.getID()).append(", CHANGES=").append(sqSetInCirculation.getChangesPerWeek()).append(", NOEMPL=").append(sqSetInCirculation.getNumberEmploymentsCharge()).append(", YEAR=").append(sqSetInCirculation.getStatusQuoHeader().getYear()).append(", WEEK=").append(sqSetInCirculation.getStatusQuoHeader().getWeek()).toString());			
					
					//generate cost center lines
					if (sqSetInCirculation.getNumberEmploymentsCharge() != 0) {	

						String budgetCode = "";
						if (hasTextileControlling) {

							if (useBudget) {
								
								if (sqSetInCirculation.isNoDepartmentBudget()) {
									budgetCode = "";
								} else {	//define budget for plpc
									budgetCode = plpc.getCustomerBudegetDef().getCode();
								}
								
							}
							
							//no budget for distribution points in the no budget list
							if (!budgetCode.equals("")) {
								
								ArrayList list = (ArrayList)
									plpc.getAllPLPCDistribPointNoBudget();
								if (list != null) {
									
									Iterator iterator = list.iterator();
									while (iterator.hasNext()) {
				
										PLPCDistribPointNoBudget plpcDistribPointNoBudget = 
											(PLPCDistribPointNoBudget) iterator.next();
										if (sqSetInCirculation.getDistributionPoint().equals(plpcDistribPointNoBudget.getDistributionPoint())) {
											budgetCode = "";
											break;
										}
									}
			
								}
								
							}
							
						}								
						// -999.0 is the "no price found" marker used throughout this method. Every
						// later price step checks for it before multiplying, so it never gets
						// scaled into a real amount.
						Double dPrice = -999.0;
						//other size than the plpc: take the price for that size
						if (sqSetInCirculation.getSizeDefinition().getID() != plpc.getSizeDefinition().getID()) {

							//price valid at the status quo date
							GenericRentPrice rentPriceForCorrectSize = pdPrices.findChangesPerWeekPrice(
									2,
									changesPerWeek, 
									invoiceHeader.getCustomer().getID(),
									plpc.getProduct().getID(),
									sqSetInCirculation.getSizeDefinition().getID(),
									plpc.getFinishingMethod().getID(),
									sqSetInCirculation.getStatusQuoHeader().getStatusQuoDate(),
									true);
														
							if (rentPriceForCorrectSize != null) {
		
								dPrice = rentPriceForCorrectSize.getPrice();
								
								//monthly frequency: monthly price instead of weekly price
								if (invoiceHeader.getInvoiceFrequency().getID() == 115L) {
									
									// Frequency 115 turns the weekly size price into the shown
									// price with the fixed factor passed here. Weekend-table
									// prices are not transformed on this path.
									dPrice = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(dPrice,invoiceHeader, 4.33);
									
								}	
									
							} else {
								
								//take price from allActiveRENTPricesPerDate based on status quo date
								dPrice = getPriceAtWeekend(sqSetInCirculation.getStatusQuoHeader().getStatusQuoDate(), allActiveRENTPricesPerDate);
								
							}
							
						} else {

							//take price from allActiveRENTPricesPerDate based on status quo date
							dPrice = getPriceAtWeekend(sqSetInCirculation.getStatusQuoHeader().getStatusQuoDate(), allActiveRENTPricesPerDate);

						}

						//not found in allActiveRENTPricesPerDate => current rent price of the plpc
						if (dPrice == -999.0) {
							
							GenericPrice rentPriceFromPLPC = plpc.getCurrentPrice(2);								
							dPrice = (rentPriceFromPLPC != null) ? rentPriceFromPLPC.getPrice() : dPrice;
							
						} 
						
						//spot: monthly price with the price coefficient
						if (invoiceHeader.getInvoiceFrequency().getID() == 112L) {
							
							// For frequency 112, the coefficient of the plpc's current
							// CustomerRentPrice replaces the contract coefficient. The field coef
							// is overwritten for the rest of the method, including the coefficient
							// later stored on the invoice lines.
							GenericPrice rentPriceFromPLPC = plpc.getCurrentPrice(2);
							if (rentPriceFromPLPC instanceof CustomerRentPrice) {
								coef = ((CustomerRentPrice) rentPriceFromPLPC).getCoefficient();
							}
									
							dPrice = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(dPrice, invoiceHeader, coef);
							
						}
						
						createCCLinesHTBudget(sqSetInCirculation.getDistributionPoint().getCostCenter(),
											 costCenterReportLinesPerPrice,
											 costCenterInvoiceLinesPerPrice,
											 sqSetInCirculation.getStatusQuoHeader().getYear(),
											 sqSetInCirculation.getStatusQuoHeader().getWeek(),
											 sqSetInCirculation.getNumberEmploymentsCharge(),
											 dPrice, budgetCode);					
					} 			
					
					//keep only the status quo sets of the end week
					if (endWeek != sqSetInCirculation.getStatusQuoHeader().getWeek()) {
						// Matching sets of any week other than the end week are removed from
						// sqLines, so the caller's list is changed in place. The in-advance pass
						// below sees only end-week sets and sets that did not match this plpc.
						// Only the week number is compared, not the year, so an end-week set from
						// another year is also kept.
						it.remove();
					}
					
				}
			}
			
		}
		
		
		// IN ADVANCE section for the next period
		if (invoiceHeader.getNextPeriodStartDate() != null) { // in advance
			
			int nextStartYear = ABSUtil.getYearNumberOfWeek(invoiceHeader.getNextPeriodStartDate());
			int nextStartWeek = ABSUtil.getWeekNumber(invoiceHeader.getNextPeriodStartDate());
			Date previousEndOfWeek = ABSUtil.getPrevEndOfWeekBeforeDate(invoiceHeader.getNextPeriodEndDate());
			int nextEndYear = ABSUtil.getYearNumberOfWeek(previousEndOfWeek);
			int nextEndWeek = ABSUtil.getWeekNumber(previousEndOfWeek);
			
			// 1. december rule
			if (nextStartYear > nextEndYear && nextEndWeek > 50) {
				nextEndYear = nextStartYear;
				nextEndWeek = nextStartWeek;
			}
			// 2. monthly price and spot: only the first week of the next period
			if ((isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) || invoiceHeader.getInvoiceFrequency().getID() == 112L)) {
				nextEndYear = nextStartYear;
				nextEndWeek = nextStartWeek;
			}
			
			//only for customers that get in advance lines
			if (invoiceHeader.isShouldGetInAdvanceLines()) {

				// determinam max year / week din status quo sets
				if (lastYearSQSets > 0 && lastWeekSQSets > 0) { //avem status quo

					int maxYear = lastYearSQSets;
					int maxWeek = lastWeekSQSets;
										
					showDebugMessage(proxyPL, logProcessing, 3, new StringBuilder("max year=").append(maxYear).append(", max week=").append(maxWeek).toString());			
					
					Iterator it = sqLines.iterator();
					while (it.hasNext()) {				
						SQSetInCirculation sqSetInCirculation = (SQSetInCirculation) it.next();

						if ((plpc.getProduct().getID() == sqSetInCirculation.getProduct().getID()) &&
								(plpc.getSizeDefinition().getID() == sqSetInCirculation.getSizeDefinition().getID() ||
								 plpc.getSizeDefinition().getCode().equals("*")) &&
								(plpc.getFinishingMethod().getID() == sqSetInCirculation.getFinishingMethod().getID()) &&
								changesPerWeek == sqSetInCirculation.getChangesPerWeek() 
						   ) {							
							
							if ((maxYear == sqSetInCirculation.getStatusQuoHeader().getYear())&&
									(maxWeek == sqSetInCirculation.getStatusQuoHeader().getWeek())) {

								showDebugMessage(proxyPL, logProcessing, 4, new StringBuilder("CHANGES=").append(sqSetInCirculation.getChangesPerWeek()).append(", NOEMPL=").append(sqSetInCirculation.getNumberEmploymentsCharge()).append(", YEAR=").append(sqSetInCirculation.getStatusQuoHeader().getYear()).append(", WEEK=").append(sqSetInCirculation.getStatusQuoHeader().getWeek()).toString());			
								
								//generate cost center lines for in advance weeks
								if (sqSetInCirculation.getNumberEmploymentsCharge() != 0) {	
									
									if (nextStartYear == nextEndYear) {

										//we are in the same year
										for (int week = nextStartWeek; week <= nextEndWeek; week++) {

											createCCLines( sqSetInCirculation.getDistributionPoint().getCostCenter(),
													costCenterReportLinesAdvance,
													costCenterInvoiceLinesAdvance, nextStartYear, week,
													sqSetInCirculation.getNumberEmploymentsCharge());
											
										} 	
										
									} else { //switch between years

										// When the next period crosses a year boundary, the loop
										// runs from the start week to the last week of the start
										// year, then through every full year in between, then from
										// week 1 to the end week. Example: 2023/51 to 2024/2 gives
										// weeks 51, 52, 1 and 2.
										for (int week = nextStartWeek; week <= ABSUtil.getWeeksInYear(nextStartYear); week++) {

											createCCLines(sqSetInCirculation.getDistributionPoint().getCostCenter(),
													costCenterReportLinesAdvance,
													costCenterInvoiceLinesAdvance, nextStartYear, week,
													sqSetInCirculation.getNumberEmploymentsCharge());

										} 									

										for (int year = nextStartYear + 1; year < nextEndYear; year++) {
				
											for (int week = 1; week <= ABSUtil.getWeeksInYear(year); week++) {
															 
												createCCLines(sqSetInCirculation.getDistributionPoint().getCostCenter(),
														costCenterReportLinesAdvance,
														costCenterInvoiceLinesAdvance, year, week,
														sqSetInCirculation.getNumberEmploymentsCharge());

											} 
											
										} 	
										
										for (int week = 1; week <= nextEndWeek; week++) {
											
											createCCLines(sqSetInCirculation.getDistributionPoint().getCostCenter(),
													costCenterReportLinesAdvance,
													costCenterInvoiceLinesAdvance, nextEndYear, week,
													sqSetInCirculation.getNumberEmploymentsCharge());
											
										}
										
									}

								}
								
							}
							
							//eliminam status quo
							it.remove();		

						}
					}		

				} else {
					
					showDebugMessage(proxyPL, logProcessing, 4, "No RENT in advance generated based SQsETSInCirculation, no Status Quo found in selected past period! ");
				}
				
			}
			
			//monthly price: corrections against the previous in advance invoice
			if (isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && invoiceHeader.getNextPeriodStartDate() != null) {
				
				// Only the first previous in-advance invoice is used for price corrections, and
				// its frequency is loaded so that its period length can be read below.
				if (previousIHsInAdvanceToCorrect != null && previousIHsInAdvanceToCorrect.size() >= 0) {

					//take the first invoice header to correct
					Iterator itm = previousIHsInAdvanceToCorrect.iterator();
					if (itm.hasNext()) {
						ihToCorrect = (InvoiceHeader) itm.next();
						pdInvoiceFrequency.loadInfo(ihToCorrect.getInvoiceFrequency());
					}

				}

				//correct only when there is no invoice to correct or it has a next period
				if (ihToCorrect == null || ihToCorrect.getNextPeriodStartDate() != null) {
					
					startYearCorrections = endYearCorrections;
					startWeekCorrections = endWeekCorrections;
	
					correctPriceChanges = true;	
				}
			}
			
			//corrections
			if (allDIPs != null && allWearerEmployments != null) {			
	
				WearerEmployment crtWEmp = null;
				DistributionPoint dip = null;							
								
				showDebugMessage(proxyPL, logProcessing, 3, new StringBuilder("Calculate corrections for period ").append(startYearCorrections).append("/").append(startWeekCorrections).append(", ").append(endYearCorrections).append("/").append(endWeekCorrections).append(" based on sqSetInCirculation").toString());
				
				ArrayList sumsOfPreviousQtys = new ArrayList();
				// loop through all distribution points found
				Iterator itDIP = allDIPs.iterator();
				try {
					
					// The statements prepared here must be closed in the finally block even if a
					// correction call throws. With checkInvoicedBU off, the business unit passed
					// is -1.
					sqProcessHelper.prepareStatementsForInvInAdvance( checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1, 2, null, false, false);
					
					while (itDIP.hasNext()) {	
						
						dip = (DistributionPoint) itDIP.next();
						
						//vedem toti WearerEmployment
						Iterator itWEmps = allWearerEmployments.iterator();
						while (itWEmps.hasNext()) {
							
							crtWEmp = (WearerEmployment) itWEmps.next();	
															
							//correction sequence numbers start at 0 for BNL customers, otherwise at 1
							ArrayList seqCorrections = new ArrayList(2);
							seqCorrections.add(0, isCustomerBNL ? 0 : 1);
							seqCorrections.add(1, isCustomerBNL ? 0 : 1);
							
							sumsOfPreviousQtys = new ArrayList(2);

							sumsOfPreviousQtys.add(new HashMap());
							sumsOfPreviousQtys.add(new HashMap());
							sumsOfPreviousQtys.set(0, new HashMap());
							sumsOfPreviousQtys.set(1, new HashMap());

							if (startYearCorrections == endYearCorrections) {

								for (int week = startWeekCorrections; week <= endWeekCorrections; week++) {

									createCCLinesFromSQSetInCirculationCorrections(
											proxyPL,
											logProcessing,
											sqProcessHelper,
											startYearCorrections,week,
											invoiceHeader,
											crtWEmp,
											dip,
											plpc,
											changesPerWeek,											
											costCenterReportLinesCorrections_PLUS,
											costCenterInvoiceLinesCorrections_PLUS,
											invoiceLineAdditions_PLUS, 
											costCenterReportLinesCorrections_MINUS,
											costCenterInvoiceLinesCorrections_MINUS,
											invoiceLineAdditions_MINUS, 
											sumsOfPreviousQtys,
											seqCorrections,
											sizesInvoicedPerCPFM,
											correctPriceChanges);
								
								}
								
							} else {
								
								//first year: till the last week of the year							
								for (int week = startWeekCorrections; week <= ABSUtil.getWeeksInYear(startYearCorrections); week++) {
									
									createCCLinesFromSQSetInCirculationCorrections(proxyPL, logProcessing, sqProcessHelper,
											startYearCorrections, week, invoiceHeader, crtWEmp, dip, plpc, changesPerWeek,
											costCenterReportLinesCorrections_PLUS,
											costCenterInvoiceLinesCorrections_PLUS, invoiceLineAdditions_PLUS, 
											costCenterReportLinesCorrections_MINUS,
											costCenterInvoiceLinesCorrections_MINUS, invoiceLineAdditions_MINUS, 
											sumsOfPreviousQtys,
											seqCorrections,
											sizesInvoicedPerCPFM,
											false);
									
								}
								
								//years in between
								for (int year = startYearCorrections + 1; year < endYearCorrections; year++) {

									for (int week = 1; week <= ABSUtil.getWeeksInYear(year); week++) {
	
										createCCLinesFromSQSetInCirculationCorrections(proxyPL, logProcessing, sqProcessHelper,
												year, week, invoiceHeader, crtWEmp, dip, plpc, changesPerWeek,
												costCenterReportLinesCorrections_PLUS,
												costCenterInvoiceLinesCorrections_PLUS, invoiceLineAdditions_PLUS, 
												costCenterReportLinesCorrections_MINUS,
												costCenterInvoiceLinesCorrections_MINUS, invoiceLineAdditions_MINUS, 
												sumsOfPreviousQtys,
												seqCorrections,
												sizesInvoicedPerCPFM,
												false);
	
									}
									
								}	
								
								//final year loop
								for (int week = 1; week <= endWeekCorrections; week++) {

									createCCLinesFromSQSetInCirculationCorrections(proxyPL, logProcessing, sqProcessHelper, 
											endYearCorrections, week, invoiceHeader, crtWEmp, dip, plpc, changesPerWeek,
											costCenterReportLinesCorrections_PLUS,
											costCenterInvoiceLinesCorrections_PLUS, invoiceLineAdditions_PLUS, 
											costCenterReportLinesCorrections_MINUS,
											costCenterInvoiceLinesCorrections_MINUS, invoiceLineAdditions_MINUS, 
											sumsOfPreviousQtys,
											seqCorrections,
											sizesInvoicedPerCPFM,
											false);

								}									
							
							}
							
						}
					}
					 
				} finally {
					sqProcessHelper.closeStatementsForInvInAdvance();
				}
	
			}	
		}
		
		/*********************************** BUILD INVOICE LINES ****************************/
		if ((invoiceHeader.getNextPeriodStartDate() == null ||
				(
				(!isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && invoiceHeader.getInvoiceFrequency().getID() != 112L) &&
				(endYearCorrections < endYear || (endYearCorrections == endYear && endWeekCorrections +1 < endWeek)))
			) && 
			(costCenterReportLinesPerPrice != null && costCenterReportLinesPerPrice.size() != 0)) {
			
            Iterator it = costCenterReportLinesPerPrice.keySet().iterator();
			
			while (it.hasNext()) {

				KeyStructure key = (KeyStructure) it.next();
				double price = key.getPrice();
				double discount1 = discount;
				
		        //normal rental line
		        ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);		        
		        ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key);		                
		        // The delivered amounts are looked up by the unadjusted price key, before the
		        // net-price step changes price.
		        Hashtable ht = (Hashtable) deliveredAmtIncludingNoChargePerPrice.get(price);		        

				//net price on line when a discount is applied
				if (isNETPRICEONINVOICE && price != -999.0) {
					price = getNETPrice(price, discount1, invoiceHeader.getCustomer().getCurrency().getDecimals());
					discount1 = 0.0;
				}
				
				double factor = price;
				if (price != -999.0) { 
					
					//monthly price: price for the whole invoice period
					if (isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())) {
						// A monthly price is multiplied by the number of months in the invoice
						// period. Example: 10.00 over 3 months gives 30.00 per line.
						price = price * invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
					}
					
					// With setPricePerChange, the factor is price × changes per week. Example:
					// 30.00 × 2 changes gives 60.00, while the line price stays 30.00.
					factor = setPricePerChange ? price * changesPerWeek : price;
				}
				
				double quantity = processCostCenterReport(costCenterReportLines, factor, discount1, 
						invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 
						plpc.getFinishingMethod().getPriceFactor(),
						invoiceHeader, 1);

				double notRoundedAmount = 0;
				// With no price found, the quantity is still reported but the amount stays 0.
				if(price != -999.0) {
					notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLines,
				        	factor, discount1, 
							invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
							plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);

				}
				
				int deliveredAmtIncludingNoCharge = processCCDelAmounts(ht, costCenterInvoiceLines);

		        InvoiceLineProduct invLine=createProductInvoiceLine(
                    proxyPL, logProcessing,
                	invoiceLineTypes[1], 
                	invoiceHeader, 
                	plpc.getProduct(), 
                	plpc.getSizeDefinition(), 
                	plpc.getFinishingMethod(),
                	plpc.getCustomCode(),
                	plpc.getCustomDescription(),
                	plpc.getBillingMethod(),
                	plpc.getSoilCountMethod(),
                	factor,
                	discount1,
                	quantity,
                	deliveredAmtIncludingNoCharge,
                	0,
                	notRoundedAmount,
                	plpc.getProcessBU_ID(),
                	0,
                	key.getBudget(),
                	plpc);
				
				//sets attribute for processing via rules for special additions
				invLine.setInvoiceQtyColumn(changesPerWeek);

				//spot: contract coefficient
				if (invoiceHeader.getInvoiceFrequency().getID() == 112L) {
					invLine.setContractCoefficient(coef);
				}
				
				//need price on invoice line
				if (setPricePerChange) {
					invLine.setPrice(price);
				}
				
				//storing all report and invoice lines of this product
				invLine.setAllCostCenterReportLines(costCenterReportLines);
				invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);				
			}
		}		
		
		/*************** BUILD INVOICE LINES IN ADVANCE AND CORRECTIONS IF NEEDED ***************/
		if (invoiceHeader.getNextPeriodStartDate() != null) { // in advance
		
			GenericPrice priceG = plpc.getCurrentPrice(2);
			
			boolean alreadyTransformedMonthlyPrice = false;
			if (isInvoiceFuturePrice) {
				// A future price from the price lists is taken as already in its monthly form, so
				// the frequency 112 transform below is skipped for it.
				priceG = getRentPriceFuture(plpc, invoiceHeader, priceLists, 0);
				
				if (priceG == null) {
					priceG = plpc.getCurrentPrice(2);
				} else {
					alreadyTransformedMonthlyPrice = true;
				}
			}

			double price = priceG != null ? priceG.getPrice() : -999.0;
			double priceForCorrections = price;
			int monthsToCorrect = 0;
			
			//spot: monthly price with the price coefficient
			if (invoiceHeader.getInvoiceFrequency().getID() == 112L && price != -999.0 && !alreadyTransformedMonthlyPrice) {
				
				if (priceG instanceof CustomerRentPrice) {
					coef = ((CustomerRentPrice) priceG).getCoefficient();
				}
				price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, coef);
				
			}
			
			double discountForCorrections = discount;
			
			//previous in advance invoice: compare its price and discount with the current ones
			if (invoiceHeader.getNextPeriodStartDate() != null && ihToCorrect != null && ihToCorrect.getNextPeriodStartDate() != null && correctPriceChanges) {
				
				InvoiceLine previousInvoiceLine = ihToCorrect.getInvoiceLine(plpc.getProduct(),
					plpc.getSizeDefinition(), plpc.getFinishingMethod(), 
					changesPerWeek);					
				
				if (previousInvoiceLine != null) {
					
					// The old line price is divided back to a per-month price when the old invoice
					// used a monthly price, then rounded to the currency's decimals. This makes it
					// comparable with the current price.
					priceForCorrections = ABSUtil.round(previousInvoiceLine.getPrice() / 
							(isMonthlyPrice1(ihToCorrect.getInvoiceFrequency().getID()) ?
									ihToCorrect.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod() 
							: 1), 
							invoiceHeader.getCustomer().getCurrency().getDecimals());
					
					discountForCorrections = previousInvoiceLine.getDiscountPercentage();
					
					// Corrections are kept only if the price or the discount actually changed.
					// Exact double comparison relies on both sides being rounded the same way.
					correctPriceChanges = priceForCorrections != price || discountForCorrections != discount;

					if (correctPriceChanges) {
						showDebugMessage(proxyPL, logProcessing, 3, new StringBuilder("Calculate corrections for price: old ").append(priceForCorrections).append("/ new ").append(price).append(", discount old").append(discountForCorrections).append("/ new ").append(discount).toString());			
					}
					
					invoiceLineToCorrect = true;
				}
				
			}
			
						
			//net price on line when a discount is applied
			if (isNETPRICEONINVOICE && priceForCorrections != -999.0) {
				priceForCorrections = getNETPrice(priceForCorrections, discountForCorrections, invoiceHeader.getCustomer().getCurrency().getDecimals());
				discountForCorrections = 0.0;
			}
			
			double factor = priceForCorrections; 
			if (priceForCorrections != -999.0) { 				
				factor = setPricePerChange ? priceForCorrections * changesPerWeek : priceForCorrections;
			}
			
			//plus corrections, not for monthly price or spot
			if (costCenterReportLinesCorrections_PLUS != null && costCenterReportLinesCorrections_PLUS.size() != 0 &&
					(!isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && invoiceHeader.getInvoiceFrequency().getID() != 112L) ) {

				double quantity = processCostCenterReport(costCenterReportLinesCorrections_PLUS, factor, discountForCorrections, 
						invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 
						plpc.getFinishingMethod().getPriceFactor(),
						invoiceHeader, 1);

				double notRoundedAmount = 0;
				// The guard is on the current price, while the factor comes from
				// priceForCorrections. A correction amount is computed whenever a current price
				// exists.
				if(price != -999.0) {
					notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesCorrections_PLUS,
					        factor, discountForCorrections,
							invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
							plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);

				}

				int deliveredAmtIncludingNoCharge = processCCDelAmounts(deliveredAmtIncludingNoChargeCC,
						costCenterInvoiceLinesCorrections_PLUS);

		        InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing,
		        	invoiceLineTypes[1],
		        	invoiceHeader,
		        	plpc.getProduct(),
		        	plpc.getSizeDefinition(),
		        	plpc.getFinishingMethod(),
		        	plpc.getCustomCode(),
		        	plpc.getCustomDescription(),
		        	plpc.getBillingMethod(),
		        	plpc.getSoilCountMethod(),
		        	factor,
		        	discountForCorrections,
		        	quantity,
		        	deliveredAmtIncludingNoCharge,
		        	0,
		        	notRoundedAmount,
		        	plpc.getProcessBU_ID(),
		        	0,
		        	"",
		        	plpc);
				
				//mark as correction line
				invLine.setInvoiceLineSubType(8L);
				//weekly minimum invoice amount: correction line not subject to minimum
				if (invLine.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount()) {
					invLine.setSubjectToMinimum(false);
				}
				
				//sets attribute for processing via rules for special additions
				invLine.setInvoiceQtyColumn(changesPerWeek);
				
				//need price on invoice line
				if (setPricePerChange) {
					invLine.setPrice(priceForCorrections);
				}
				
				//storing all report and invoice lines of this product
				invLine.setAllCostCenterReportLines(costCenterReportLinesCorrections_PLUS);
				invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesCorrections_PLUS);		
				invLine.setAllInvoiceLineAdditions(invoiceLineAdditions_PLUS);
				
			}
			
			
			//minus corrections, not for monthly price or spot
			if (costCenterReportLinesCorrections_MINUS != null && costCenterReportLinesCorrections_MINUS.size() != 0 &&
									(!isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && invoiceHeader.getInvoiceFrequency().getID() != 112L) ) {

				double quantity = processCostCenterReport(costCenterReportLinesCorrections_MINUS, factor, discountForCorrections, 
                	invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 
                	plpc.getFinishingMethod().getPriceFactor(),
                	invoiceHeader, 1);
				
				double notRoundedAmount = 0;
				if (price != -999.0) {
					notRoundedAmount = 	processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesCorrections_MINUS,
					        factor, discountForCorrections,
							invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
							plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);

				}

				int deliveredAmtIncludingNoCharge = processCCDelAmounts(deliveredAmtIncludingNoChargeCC,
						costCenterInvoiceLinesCorrections_MINUS);

		        InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing,
		        	invoiceLineTypes[1],
		        	invoiceHeader,
		        	plpc.getProduct(),
		        	plpc.getSizeDefinition(),
		        	plpc.getFinishingMethod(),
		        	plpc.getCustomCode(),
		        	plpc.getCustomDescription(),
		        	plpc.getBillingMethod(),
		        	plpc.getSoilCountMethod(),
		        	factor,
		        	discountForCorrections,
		        	quantity,
		        	deliveredAmtIncludingNoCharge,
		        	0,
		        	notRoundedAmount,
		        	plpc.getProcessBU_ID(),
		        	0,
		        	"",
		        	plpc);
				
				//mark as correction line
				invLine.setInvoiceLineSubType(8L);
				//weekly minimum invoice amount: correction line not subject to minimum
				if (invLine.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount()) {
					invLine.setSubjectToMinimum(false);
				}
				
				invLine.setInvoiceQtyColumn(changesPerWeek);

				//need price on invoice line
				if (setPricePerChange) {
					invLine.setPrice(priceForCorrections);
				}
				
				//storing all report and invoice lines of this product
				invLine.setAllCostCenterReportLines(costCenterReportLinesCorrections_MINUS);
				invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesCorrections_MINUS);		
				invLine.setAllInvoiceLineAdditions(invoiceLineAdditions_MINUS);
				
			}
			
			
			/*********** RENTAL LINE IN advance, based on the current price ***/
			
			if (invoiceHeader.isShouldGetInAdvanceLines()) {
					
				if (costCenterReportLinesAdvance != null && costCenterReportLinesAdvance.size() != 0) {

					// With inAdvancePriceDate 1, the in-advance line uses the rent price at the
					// date, if one is found.
					if (inAdvancePriceDate == 1) {
						
						double priceInAdv = getRentPriceAtDate(plpc, invoiceHeader, priceLists, 0);
						if (priceInAdv != -999.0) {
							price = priceInAdv;
						}
						
					}
										
					//net price on line when a discount is applied
					if (isNETPRICEONINVOICE && price != -999.0) {
						price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
						// discount is zeroed here, so the price-change line further down also
						// shows no discount.
						discount = 0.0;
					}					
					
					factor = price; 
					if (price != -999.0) { 
						
						//monthly price: price for the whole invoice period
						if (isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())) {
							price = price * invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
						}
						
						factor = setPricePerChange ? price * changesPerWeek : price;
					}
					
					double quantity = processCostCenterReport(costCenterReportLinesAdvance, 
							factor,
							discount, 
		                	invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
		                	plpc.getFinishingMethod().getPriceFactor(),
		                	invoiceHeader, 1);

					double notRoundedAmount = 0;
					if (price != -999.0) {
						notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesAdvance,
								 factor, discount,
								invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
								plpc.getFinishingMethod().getPriceFactor(),
								invoiceHeader, 1);
					}

			        InvoiceLineProduct invLine=createProductInvoiceLine(proxyPL, logProcessing,
		            	invoiceLineTypes[1],
		            	invoiceHeader,
		            	plpc.getProduct(),
		            	plpc.getSizeDefinition(),
		            	plpc.getFinishingMethod(),
		            	plpc.getCustomCode(),
			            plpc.getCustomDescription(),
		            	plpc.getBillingMethod(),
		            	plpc.getSoilCountMethod(),
		            	factor,
		            	discount,
		            	quantity,
		            	0,
		            	0,
		            	notRoundedAmount,
		            	plpc.getProcessBU_ID(),
		            	0,
		            	"",
		            	plpc);
		            
			        //mark as in advance line
			        invLine.setInvoiceLineSubType(7L);
					
					invLine.setInvoiceQtyColumn(changesPerWeek);
					
					//need price on invoice line
					if (setPricePerChange) {
						invLine.setPrice(price);
					}
		            
		            if (invoiceHeader.getInvoiceFrequency().getID() == 112L) {
		            	invLine.setContractCoefficient(coef);
					}
					
					//storing all report and invoice lines of this product
					invLine.setAllCostCenterReportLines(costCenterReportLinesAdvance);
					invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesAdvance);
									
				}					
				
				//monthly price: price for the months the plpc or the price is active in the invoice period
				if (isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && price != -999.0) {
					
					// The period multiplication above is undone to get a monthly price. It is then
					// charged only for the months since the plpc or the price became active, when
					// that start lies inside the invoice period. Otherwise it is charged for all
					// months. Example: 10.00 with a 3-month period and a plpc active for 2 months
					// gives 20.00.
					price = price / invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
					
					if (ABSUtil.compareSQLDates(plpc.getDateActive(), invoiceHeader.getStartDate()) > 0 && ABSUtil.getMonthInBetween(plpc.getDateActive(), invoiceHeader.getEndDate()) <= invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod()) {
						price = price * ABSUtil.getMonthInBetween(plpc.getDateActive(), invoiceHeader.getEndDate());
					} else if (priceG != null && ABSUtil.compareSQLDates(priceG.getStartDate(), invoiceHeader.getStartDate()) > 0 && (ABSUtil.getMonthInBetween(priceG.getStartDate(), invoiceHeader.getEndDate()) <= invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod()) ) {
						price = price * ABSUtil.getMonthInBetween(priceG.getStartDate(), invoiceHeader.getEndDate());
					} else {
						price = price * invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
					}
					
					if (isNETPRICEONINVOICE && priceForCorrections != -999.0) {
						price = getNETPrice(price, discountForCorrections, invoiceHeader.getCustomer().getCurrency().getDecimals());
						discountForCorrections = 0.0;
					}
				}
				
				
				//monthly price: correction price for the months the plpc or the price is active in the invoice period
				if (isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && priceForCorrections != -999.0) {
					
					if (ABSUtil.compareSQLDates(plpc.getDateActive(), invoiceHeader.getStartDate()) > 0 && ABSUtil.getMonthInBetween(plpc.getDateActive(), invoiceHeader.getEndDate()) <= invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod()) {
						priceForCorrections = priceForCorrections * ABSUtil.getMonthInBetween(plpc.getDateActive(), invoiceHeader.getEndDate());
						// monthsToCorrect records how many months the correction covers and
						// becomes the week count on both price-change lines.
						monthsToCorrect = ABSUtil.getMonthInBetween(plpc.getDateActive(), invoiceHeader.getEndDate());
					} else if (priceG != null && ABSUtil.compareSQLDates(priceG.getStartDate(), invoiceHeader.getStartDate()) > 0 && (ABSUtil.getMonthInBetween(priceG.getStartDate(), invoiceHeader.getEndDate()) <= invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod()) ) {
						priceForCorrections = priceForCorrections * ABSUtil.getMonthInBetween(priceG.getStartDate(), invoiceHeader.getEndDate());
						monthsToCorrect = ABSUtil.getMonthInBetween(priceG.getStartDate(), invoiceHeader.getEndDate());
					} else {
						priceForCorrections = priceForCorrections * invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
						monthsToCorrect = invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
					}
				}
				
				//net price on line when a discount is applied
				if (isNETPRICEONINVOICE && priceForCorrections != -999.0) {
					priceForCorrections = getNETPrice(priceForCorrections, discountForCorrections, invoiceHeader.getCustomer().getCurrency().getDecimals());
					discountForCorrections = 0.0;
				}	
				
				/*********** price change corrections **********/
				if (correctPriceChanges && costCenterReportLinesCorrections_PLUS.size() != 0 ) {
					
					//new price
					double quantity = processCostCenterReport(costCenterReportLinesCorrections_PLUS, factor, discount, 
		                	invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 
		                	plpc.getFinishingMethod().getPriceFactor(),
		                	invoiceHeader, 1);

					double notRoundedAmount = 0;
					if (price != -999.0) {
						notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesCorrections_PLUS,
						        factor, discount,
			                	invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
			                	plpc.getFinishingMethod().getPriceFactor(),
			                	invoiceHeader, 1);

					}

					int deliveredAmtIncludingNoCharge = processCCDelAmounts(deliveredAmtIncludingNoChargeCC,
							costCenterInvoiceLinesCorrections_PLUS);

			        InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing,
			        	invoiceLineTypes[1],
			        	invoiceHeader,
			        	plpc.getProduct(),
			        	plpc.getSizeDefinition(),
			        	plpc.getFinishingMethod(),
			        	plpc.getCustomCode(),
			        	plpc.getCustomDescription(),
			        	plpc.getBillingMethod(),
			        	plpc.getSoilCountMethod(),
		            	factor,
		            	discount,
			        	quantity,
			        	deliveredAmtIncludingNoCharge,
			        	0,
			        	notRoundedAmount,
			        	plpc.getProcessBU_ID(),
			        	0,
			        	"",
			        	plpc);
				
					//mark as correction line
					invLine.setInvoiceLineSubType(8L);	
					//weekly minimum invoice amount: correction line not subject to minimum
					if (invLine.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount()) {
						invLine.setSubjectToMinimum(false);
					}
					
					invLine.setInvoiceQtyColumn(changesPerWeek);
					invLine.setNumberOfWeeks(monthsToCorrect);
					
					//need price on invoice line
					if (setPricePerChange) {
						invLine.setPrice(price);
					}
					
					invLine.setAllCostCenterReportLines(costCenterReportLinesCorrections_PLUS);					
					invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesCorrections_PLUS);	
					invLine.setAllInvoiceLineAdditions(invoiceLineAdditions_PLUS);

			        
			        /********* line with the old price of the invoice to correct **/
					if (ihToCorrect != null && ihToCorrect.getNextPeriodStartDate() != null && invoiceLineToCorrect) {
						
						// The factor is recomputed from the old price. The previous value still
						// holds the new-price factor.
						factor = priceForCorrections; 
						if (priceForCorrections != -999.0) { 
							factor = setPricePerChange ? priceForCorrections * changesPerWeek : priceForCorrections;
						}
						
						quantity = processCostCenterReport(costCenterReportLinesCorrections_MINUS, factor, 
		                	discountForCorrections,
		                	invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
		                	plpc.getFinishingMethod().getPriceFactor(),
		                	invoiceHeader, 1);

						notRoundedAmount = 0;
						if (price != -999.0) {
							notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesCorrections_MINUS,
							        factor, discountForCorrections,
				                	invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
				                	plpc.getFinishingMethod().getPriceFactor(),
				                	invoiceHeader, 1);

						}

				        InvoiceLineProduct invLineOldPrice = createProductInvoiceLine(proxyPL, logProcessing,
				        	invoiceLineTypes[1],
				        	invoiceHeader,
				        	plpc.getProduct(),
				        	plpc.getSizeDefinition(),
				        	plpc.getFinishingMethod(),
				        	plpc.getCustomCode(),
				        	plpc.getCustomDescription(),
				        	plpc.getBillingMethod(),
				        	plpc.getSoilCountMethod(),
			            	factor,
			            	discountForCorrections,
				        	quantity,
				        	deliveredAmtIncludingNoCharge,
				        	0,
				        	notRoundedAmount,
				        	plpc.getProcessBU_ID(),
				        	0,
				        	"",
				        	plpc);
						
						//mark as correction line
				        invLineOldPrice.setInvoiceLineSubType(8L);	
						//weekly minimum invoice amount: correction line not subject to minimum
						if (invLineOldPrice.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount()) {
							invLineOldPrice.setSubjectToMinimum(false);
						}
						
						invLineOldPrice.setNumberOfWeeks(monthsToCorrect);
						
						invLineOldPrice.setInvoiceQtyColumn(changesPerWeek);
						
						//need price on invoice line						
						if (setPricePerChange) {
							invLineOldPrice.setPrice(priceForCorrections);
						}
						
						invLineOldPrice.setAllCostCenterReportLines(costCenterReportLinesCorrections_MINUS);	
						invLineOldPrice.setAllCostCenterInvoiceLines(costCenterInvoiceLinesCorrections_MINUS);
						invLineOldPrice.setAllInvoiceLineAdditions(invoiceLineAdditions_MINUS);
						
						
					}
				}
			
			}
			
		}

		
		//clean
		allDIPs = null;
		allWearerEmployments = null;

		// The per-price tables are cleared before the references are dropped. The other lists are
		// kept because the invoice lines still refer to them.
		costCenterReportLinesPerPrice.clear();
		costCenterInvoiceLinesPerPrice.clear();
		
		costCenterReportLinesPerPrice = null;
		costCenterInvoiceLinesPerPrice = null;
		costCenterReportLinesAdvance = null;
		costCenterInvoiceLinesAdvance = null;

		costCenterReportLinesCorrections_PLUS = null;
		costCenterInvoiceLinesCorrections_PLUS = null;
		invoiceLineAdditions_PLUS = null;

		costCenterReportLinesCorrections_MINUS = null;
		costCenterInvoiceLinesCorrections_MINUS = null;
		invoiceLineAdditions_MINUS = null;
	}
	

}
