package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.SQMatInCirculation;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

@Deprecated
public class InvoiceGeneratorInAdvance extends InvoiceGeneratorBasic {
	

	protected int lastYearSQMats =0;                               // track the latest year for with SQ materials can be found
	protected int lastWeekSQMats =0;                               // track the latest week for with SQ materials can be found (for latest year for with SQ materials can be found)
	protected ArrayList previousIHsInAdvanceToCorrect;
	/**
	 * create cost center lines from SQ
	 * @param invoiceHeader
	 * @param plpc
	 * @param sqMatInCirculationLines
	 * @throws ServerArchipelException
	 */
	protected void createRENTInAdvanceInvoiceLinesFromSQMats(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList sqMatInCirculationLines, Hashtable deliveredAmtIncludingNoChargeCC, int startYearCorrections, int startWeekCorrections, int endYearCorrections, int endWeekCorrections, ArrayList sqMatInCirculationLinesForAdvance, ArrayList priceLists, ArrayList corrHelperDates, ArrayList sizesInvoicedPerCPFM) throws ServerArchipelException
	{
		
		double priceForCorrections;
		double priceInAdv;
		
		ArrayList allDIPs = getAllDistributionPoints(plpc, sqMatInCirculationLines);		
		
		ArrayList costCenterReportLines_PLUS = new ArrayList();	
		ArrayList costCenterInvoiceLines_PLUS = new ArrayList();	
		ArrayList invoiceLineAdditions_PLUS = new ArrayList();
		
		ArrayList costCenterReportLines_MINUS = new ArrayList();
		ArrayList costCenterInvoiceLines_MINUS = new ArrayList();
		ArrayList invoiceLineAdditions_MINUS = new ArrayList();
		
		ArrayList costCenterReportLinesAdvance = new ArrayList();
		ArrayList costCenterInvoiceLinesAdvance = new ArrayList();
		ArrayList costCenterReportLinesAdvanceForSampleProduct = new ArrayList();
		ArrayList costCenterInvoiceLinesAdvanceForSampleProduct = new ArrayList();
		ArrayList costCenterReportLinesArrear = new ArrayList();
		ArrayList costCenterInvoiceLinesArrear = new ArrayList();
		
		Date correctionEndDate =null;
		Date correctionStartDate =null;
		//if plpc have been deactivated and new correction is to be performed
		if(plpc.getDateUtilCorrection() != null && 
			ABSUtil.compareSQLDates(plpc.getDateInactive(), plpc.getDateUtilCorrection()) < 0 && 
			ABSUtil.compareSQLDates(plpc.getDateInactive(), invoiceHeader.getEndDate()) < 0){
			
			correctionEndDate = invoiceHeader.getEndDate();
			try{correctionEndDate = ABSUtil.getMinDate(ABSUtil.getPrevEndOfWeekBeforeDate(plpc.getDateInactive()), invoiceHeader.getEndDate());}
			catch (Exception e) {correctionEndDate = invoiceHeader.getEndDate();}
			
			endYearCorrections = ABSUtil.getYearNumberOfWeek(correctionEndDate);
			endWeekCorrections = ABSUtil.getWeekNumber(correctionEndDate);
		}
		//if plpc becomes active in current period
		if(ABSUtil.compareSQLDates(plpc.getDateActive(), invoiceHeader.getStartDate())>0){
			
			correctionStartDate = invoiceHeader.getStartDate();
			try{correctionStartDate = ABSUtil.getMaxDate(plpc.getDateActive(), invoiceHeader.getStartDate());}
			catch (Exception e) {correctionStartDate = invoiceHeader.getStartDate();}
			
			startYearCorrections = ABSUtil.getYearNumberOfWeek(correctionStartDate);
			startWeekCorrections = ABSUtil.getWeekNumber(correctionStartDate);
		}
		
		// A contract coefficient of 0 is treated as 1, so amounts are never multiplied down to
		// zero.
		double coef = invoiceHeader.getCustomer().getContractCoefficient() == 0 ? 1 : invoiceHeader.getCustomer().getContractCoefficient();
		double price = plpc.getCurrentPriceValue(2);
		// For frequency 112 the coefficient comes from the rent price when that price is a
		// CustomerRentPrice. It is stored on the line and applied to the line total afterwards,
		// not to the unit price here.
		if(invoiceHeader.getInvoiceFrequency().getID() == 112L){
			//in case of contract coefficients the coefficient is applied when calculating the total amount for the invoice 
			GenericPrice rentPriceFromPLPC = plpc.getCurrentPrice(2);
			if(rentPriceFromPLPC instanceof CustomerRentPrice ){
				coef = ((CustomerRentPrice)rentPriceFromPLPC).getCoefficient();
			}
			// -999.0 marks the absence of a price and is never transformed or multiplied.
			if (price != -999.0){
				price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, coef);
			}
		}
		double discount = plpc.getCurrentDiscountValue(2);
		
		int nextStartYear = ABSUtil.getYearNumberOfWeek(invoiceHeader.getNextPeriodStartDate());
		int nextStartWeek = ABSUtil.getWeekNumber(invoiceHeader.getNextPeriodStartDate());
		Date previousEndOfWeek = ABSUtil.getPrevEndOfWeekBeforeDate(invoiceHeader.getNextPeriodEndDate());

		int nextEndYear = ABSUtil.getYearNumberOfWeek(previousEndOfWeek);
		int nextEndWeek = ABSUtil.getWeekNumber(previousEndOfWeek);
		// A year-end week can be numbered into the new year, so a start year past the end year
		// with an end week above 50 is treated as a single week in the start year rather than
		// producing an empty or reversed range.
		if(nextStartYear>nextEndYear && nextEndWeek>50){
			
			nextEndYear = nextStartYear;
			nextEndWeek = nextStartWeek;
		}
		//in case of monthly price the prices not corrected as wwe use the real price amd the it calculated at the end
		if(isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) || invoiceHeader.getInvoiceFrequency().getID() == 112L){
			
			nextEndYear = nextStartYear;
			nextEndWeek = nextStartWeek;
		}

		GenericPrice priceG;
		InvoiceHeader ihToCorrect =null ;
		boolean invoiceLineToCorrect = false;
		boolean correctPriceChanges = false;
		
		if(invoiceHeader.isShouldGetInAdvanceLines()){
		
			if(lastYearSQMats > 0 && lastWeekSQMats>0){
			
				showDebugMessage(proxyPL, logProcessing, 3, "process SQMat: start date="+invoiceHeader.getStartDate()+", end date="+invoiceHeader.getEndDate()); 
				
				int maxSQYear = lastYearSQMats;
				int maxSQWeek = lastWeekSQMats;
				
				for (Iterator iterator = sqMatInCirculationLinesForAdvance.iterator(); iterator.hasNext();) {
					SQMatInCirculation sqMatInCirculation = (SQMatInCirculation) iterator.next();
					
					// Only the status quo from the latest SQ week (lastYearSQMats/lastWeekSQMats)
					// drives the advance lines. The next period must also start no later than the
					// end of the week before the next period end, otherwise no advance line is
					// created.
					boolean dateOk = maxSQYear==sqMatInCirculation.getStatusQuoHeader().getYear() && maxSQWeek==sqMatInCirculation.getStatusQuoHeader().getWeek() // check if it is the SQ from the latest year
										&& ABSUtil.compareSQLDates(invoiceHeader.getNextPeriodStartDate(), previousEndOfWeek)<=0; 
					
					// A size definition with code "*" matches every size of the same product and
					// finishing method.
					if(plpc.getProduct().getID() == sqMatInCirculation.getProduct().getID() && 
						(plpc.getSizeDefinition().getID() == sqMatInCirculation.getSizeDefinition().getID() || plpc.getSizeDefinition().getCode().equals("*")) && //if the product size definition is "*"
						plpc.getFinishingMethod().getID() == sqMatInCirculation.getFinishingMethod().getID()){
						
						if(dateOk){
		
							showDebugMessage(proxyPL, logProcessing, 4,
									"RENTED MATS=" + sqMatInCirculation.getQtyRented() + ", RentStop MATS=" +
											sqMatInCirculation.getQtyRentStop() + ",SAMPLE MATS="+ sqMatInCirculation.getQtySample()+", YEAR="+sqMatInCirculation.getStatusQuoHeader().getYear() + ", WEEK=" +
											sqMatInCirculation.getStatusQuoHeader().getWeek());
		
							if (sqMatInCirculation.getQtyRented() != 0 || sqMatInCirculation.getQtySample() != 0) { //QTY SQ for SAMPLE PRODUCT
								//create lines for all weeks of next period
								//in case next invoice start and end date are same year 
								if (nextStartYear == nextEndYear) {
									// One advance line is created for each week of the next
									// period, all using the same latest SQ quantity. For example,
									// next period weeks 10 to 13 with 5 rented mats gives four
									// week lines of 5.
									for (int week = nextStartWeek; week <= nextEndWeek; week++) {
										if (sqMatInCirculation.getQtyRented() != 0) {
											createCCLines(sqMatInCirculation.getDistributionPoint().getCostCenter(),
													costCenterReportLinesAdvance,
													costCenterInvoiceLinesAdvance,
													nextStartYear,
													week,
													sqMatInCirculation.getQtyRented());
										}
										//QTY SQ for SAMPLE PRODUCT
										if (sqMatInCirculation.getQtySample() != 0) {
											createCCLines(sqMatInCirculation.getDistributionPoint().getCostCenter(),
													costCenterReportLinesAdvanceForSampleProduct,
													costCenterInvoiceLinesAdvanceForSampleProduct,
													nextStartYear,
													week,
													sqMatInCirculation.getQtySample());
										}
									}
								}
								//invoice period starts in one year and ends in the next one
								else {
									// create lines for the first year
									for (int week = nextStartWeek; week <= ABSUtil.getWeeksInYear(nextStartYear); week++) {
										if (sqMatInCirculation.getQtyRented() != 0) {
											createCCLines(sqMatInCirculation.getDistributionPoint().getCostCenter(),
													costCenterReportLinesAdvance,
													costCenterInvoiceLinesAdvance,
													nextStartYear,
													week,
													sqMatInCirculation.getQtyRented());
										}
										//QTY SQ for SAMPLE PRODUCT
										if (sqMatInCirculation.getQtySample() != 0) {
											createCCLines(sqMatInCirculation.getDistributionPoint().getCostCenter(),
													costCenterReportLinesAdvanceForSampleProduct,
													costCenterInvoiceLinesAdvanceForSampleProduct,
													nextStartYear,
													week,
													sqMatInCirculation.getQtySample());
										}
									}
									//create lines for all intermediate years
									for (int year = nextStartYear + 1; year < nextEndYear; year++) {
										for (int week = 1; week <= ABSUtil.getWeeksInYear(year); week++) {
											if (sqMatInCirculation.getQtyRented() != 0) {
												createCCLines(sqMatInCirculation.getDistributionPoint().getCostCenter(),
														costCenterReportLinesAdvance,
														costCenterInvoiceLinesAdvance,
														year,
														week,
														sqMatInCirculation.getQtyRented());
											}
											//QTY SQ for SAMPLE PRODUCT
											if (sqMatInCirculation.getQtySample() != 0) {
												createCCLines(sqMatInCirculation.getDistributionPoint().getCostCenter(),
														costCenterReportLinesAdvanceForSampleProduct,
														costCenterInvoiceLinesAdvanceForSampleProduct,
														year,
														week,
														sqMatInCirculation.getQtySample());
											}
										}
									}
									//create lines for the last year
									for (int week = 1; week <= nextEndWeek; week++) {
										if (sqMatInCirculation.getQtyRented() != 0) {
											createCCLines(sqMatInCirculation.getDistributionPoint().getCostCenter(),
													costCenterReportLinesAdvance,
													costCenterInvoiceLinesAdvance,
													nextEndYear,
													week,
													sqMatInCirculation.getQtyRented());
										}
										//QTY SQ for SAMPLE PRODUCT
										if (sqMatInCirculation.getQtySample() != 0) {
											createCCLines(sqMatInCirculation.getDistributionPoint().getCostCenter(),
													costCenterReportLinesAdvanceForSampleProduct,
													costCenterInvoiceLinesAdvanceForSampleProduct,
													nextEndYear,
													week,
													sqMatInCirculation.getQtySample());
										}
									}
		
								}
							} //if (qtyRented!=0 || getQtySample!=0)
						}
						// Every SQ line that matches this plpc's product, size and finishing
						// method is removed from the shared advance list, even when its date is
						// not the latest SQ week. Later calls for other plpcs therefore never see
						// it, so each SQ line is claimed by at most one plpc.
						iterator.remove();
					}
				}
			}
			else{
				showDebugMessage(proxyPL, logProcessing, 4, "No RENT in advance generated based SQMatsInCirculation, no Status Quo found in selected past period! ");
			}
		}
		
		// Rent in arrear covers the weeks between the correction period and the advance period
		// that corrHelperDates spans. The first date is clamped to the activation date and the
		// last date to the week before inactivity. Monthly prices and frequency 112 never get
		// arrear lines here.
		if(corrHelperDates.size()>0 && sqMatInCirculationLines != null && sqMatInCirculationLines.size()>0 && 
				!isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && invoiceHeader.getInvoiceFrequency().getID() != 112L){
			
			showDebugMessage(proxyPL, logProcessing, 3, "Calculate rent in arrear for weeks between end date correction period and start date in advance period" ); 
			// If clamping throws, the raw first date from corrHelperDates is used.
			Date cDate = (Date) corrHelperDates.get(0);
			try{cDate = ABSUtil.getMaxDate((Date) corrHelperDates.get(0), plpc.getDateActive());}
			catch (Exception e) {cDate = (Date) corrHelperDates.get(0);}
			int startYearCorr = ABSUtil.getYearNumberOfWeek(cDate);
			int startWeekCorr = ABSUtil.getWeekNumber(cDate);
			
			cDate = (Date) corrHelperDates.get(corrHelperDates.size()-1);
			try{cDate = ABSUtil.getMinDate((Date) corrHelperDates.get(corrHelperDates.size()-1), ABSUtil.getPrevEndOfWeekBeforeDate(plpc.getDateInactive()));}
			catch (Exception e) {cDate = (Date) corrHelperDates.get(corrHelperDates.size()-1);}
			int endYearCorr = ABSUtil.getYearNumberOfWeek(cDate);
			int endWeekCorr = ABSUtil.getWeekNumber(cDate);
			
			SQMatInCirculation sqm = null;
			
			for (Iterator iterator = sqMatInCirculationLines.iterator(); iterator.hasNext();) {
					
				sqm = (SQMatInCirculation) iterator.next();
				// The SQ line is used only when its year and week fall inside the window from
				// startYearCorr/startWeekCorr to endYearCorr/endWeekCorr, both ends included. For
				// example, with a window of 2023/50 to 2024/2, 2023/49 and 2024/3 are skipped and
				// 2023/52 and 2024/1 are kept.
				if(!((sqm.getStatusQuoHeader().getYear()<=startYearCorr && 
						(sqm.getStatusQuoHeader().getYear()!=startYearCorr || sqm.getStatusQuoHeader().getWeek()<startWeekCorr)) || //skip weeks before start corrections for mid week correction
						(sqm.getStatusQuoHeader().getYear()>=endYearCorr && //skip weeks after end corrections
								(sqm.getStatusQuoHeader().getYear()!=endYearCorr ||
										sqm.getStatusQuoHeader().getWeek()>endWeekCorr)))){
					
					if(plpc.getProduct().getID() == sqm.getProduct().getID() && 
						(plpc.getSizeDefinition().getID() == sqm.getSizeDefinition().getID() || plpc.getSizeDefinition().getCode().equals("*")) && //if the product size definition is "*"
						plpc.getFinishingMethod().getID() == sqm.getFinishingMethod().getID()){
		
						showDebugMessage(proxyPL, logProcessing, 4, "RENTED MATS="+sqm.getQtyRented()+", RentStop MATS="+sqm.getQtyRentStop()+", YEAR="+sqm.getStatusQuoHeader().getYear()+", WEEK="+sqm.getStatusQuoHeader().getWeek());
						createCCLines(sqm.getDistributionPoint().getCostCenter(), costCenterReportLinesArrear, costCenterInvoiceLinesArrear, sqm.getStatusQuoHeader().getYear(), sqm.getStatusQuoHeader().getWeek(), sqm.getQtyRented());
					}
				}					
			}
		}
		
		//calculate corrections of old periods
		if(isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && invoiceHeader.getNextPeriodStartDate()!=null){//in case of monthl;y price makes sens to perform correction when we create the invoice in advance on next period start date
			
			if((previousIHsInAdvanceToCorrect != null && previousIHsInAdvanceToCorrect.size()>=0)){
				
				Iterator itm = previousIHsInAdvanceToCorrect.iterator();
				if(itm.hasNext()){
					
					ihToCorrect = (InvoiceHeader)itm.next();
					pdInvoiceFrequency.loadInfo(ihToCorrect.getInvoiceFrequency());
				}
			}
			
			// With no earlier invoice, or one that was itself made in advance, the correction
			// range collapses to the single end week and price changes are checked against that
			// invoice.
			if(ihToCorrect == null || ihToCorrect.getNextPeriodStartDate()!= null){
				startYearCorrections = endYearCorrections;
				startWeekCorrections = endWeekCorrections;
				correctPriceChanges = true;
			}
		}
		
		if(allDIPs != null){
		
			DistributionPoint dip = null;
			ArrayList sumsOfPreviousQtys = new ArrayList();
			showDebugMessage(proxyPL, logProcessing, 3, "Calculate corrections for period "+startYearCorrections+"/"+startWeekCorrections+", "+endYearCorrections+"/"+endWeekCorrections+" based on SQMatInCirculation");
			
			Iterator itDIP = allDIPs.iterator();
		
			ArrayList<Integer> subTypesRegular = new ArrayList<Integer>(Arrays.asList(0, 2));
			ArrayList<Integer> subTypesReference = new ArrayList<Integer>(Arrays.asList(1, 2));
			// The three prepared statements must exist before any week is corrected. They are
			// closed in finally even if a correction throws.
			try{
				sqProcessHelper.prepareStatementsForInvInAdvance(checkInvoicedBU?invoiceHeader.getInvoiceBusinessUnit().getID():-1, 7, subTypesRegular ,false,false);
				sqProcessHelper.prepareStatementsForInvInAdvance(checkInvoicedBU?invoiceHeader.getInvoiceBusinessUnit().getID():-1, 7, subTypesRegular ,false,true);
				sqProcessHelper.prepareStatementsForInvInAdvance(checkInvoicedBU?invoiceHeader.getInvoiceBusinessUnit().getID():-1, 7, subTypesReference ,true,true);
		
				while(itDIP.hasNext()){
					dip = (DistributionPoint) itDIP.next();
					
					// Running sums and correction sequence counters start fresh for each
					// distribution point, so quantities from one point never carry over into
					// another. The counters start at 0 for BNL customers and at 1 otherwise.
					sumsOfPreviousQtys = new ArrayList(2);
					sumsOfPreviousQtys.add(new HashMap());
					sumsOfPreviousQtys.add(new HashMap());
					sumsOfPreviousQtys.set(0,new HashMap<>());
					sumsOfPreviousQtys.set(1, new HashMap<>());
					
					ArrayList seqCorrections = new ArrayList(2);
					seqCorrections.add(0, (isCustomerBNL?0: 1));	
					seqCorrections.add(1,(isCustomerBNL?0: 1));	
					
					if(startYearCorrections == endYearCorrections){
						for (int week = startWeekCorrections; week <= endWeekCorrections; week++) {

							// The "first week" flag is true only for the first corrected week.
							// Price-change correction is passed only when the range stays within
							// one year.
							createCCLinesFromSQMatInCirculationCorrections(proxyPL, logProcessing, sqProcessHelper, startYearCorrections, week, invoiceHeader, dip, plpc, costCenterReportLines_PLUS, costCenterInvoiceLines_PLUS, invoiceLineAdditions_PLUS, costCenterReportLines_MINUS, costCenterInvoiceLines_MINUS,invoiceLineAdditions_MINUS, sumsOfPreviousQtys, seqCorrections, sizesInvoicedPerCPFM, week==startWeekCorrections,correctPriceChanges);
						}
					}
					else{
						//create weeks of the first year
						for (int week = startWeekCorrections; week <= ABSUtil.getWeeksInYear(startYearCorrections); week++) {

							createCCLinesFromSQMatInCirculationCorrections (proxyPL, logProcessing, sqProcessHelper, startYearCorrections, week, invoiceHeader, dip, plpc, costCenterReportLines_PLUS, costCenterInvoiceLines_PLUS, invoiceLineAdditions_PLUS, costCenterReportLines_MINUS, costCenterInvoiceLines_MINUS,invoiceLineAdditions_MINUS, sumsOfPreviousQtys, seqCorrections, sizesInvoicedPerCPFM, week==startWeekCorrections, false);
						}	
						
						//create weeks of the middle years
						for(int year = startYearCorrections+1; year < endYearCorrections; year++){
							
							for (int week = 1; week <=  ABSUtil.getWeeksInYear(year); week++) {

								createCCLinesFromSQMatInCirculationCorrections (proxyPL, logProcessing, sqProcessHelper, year, week, invoiceHeader, dip, plpc, costCenterReportLines_PLUS, costCenterInvoiceLines_PLUS, invoiceLineAdditions_PLUS, costCenterReportLines_MINUS, costCenterInvoiceLines_MINUS,invoiceLineAdditions_MINUS, sumsOfPreviousQtys, seqCorrections,sizesInvoicedPerCPFM, false,false);
							}
						}
						
						//create weeks of the last year
						for (int week = 1; week <= endWeekCorrections; week++) {

							createCCLinesFromSQMatInCirculationCorrections (proxyPL, logProcessing, sqProcessHelper, endYearCorrections, week, invoiceHeader, dip, plpc, costCenterReportLines_PLUS, costCenterInvoiceLines_PLUS, invoiceLineAdditions_PLUS, costCenterReportLines_MINUS, costCenterInvoiceLines_MINUS,invoiceLineAdditions_MINUS, sumsOfPreviousQtys, seqCorrections,sizesInvoicedPerCPFM, false,false);
						}
					}
				}
			}finally{
				//close statements
				sqProcessHelper.closeStatementsForInvInAdvance();
			}
		}
			
		priceForCorrections = price;
		
		int monthsToCorrect = 0;
	
		// With future pricing, the future rent price is preferred and the current price is the
		// fallback. If neither exists, price becomes -999.0.
		priceG = plpc.getCurrentPrice(2);
		// use the future rent price, falling back to the current one
		if (isInvoiceFuturePrice)
		{
			priceG = getRentPriceFuture(plpc, invoiceHeader, priceLists, 0);
			if(priceG == null){
				priceG = plpc.getCurrentPrice(2);
			}
			
			price = priceG!=null?priceG.getPrice():-999.0;
		}
			
		double discountForCorrections = discount;
		
		if(invoiceHeader.getNextPeriodStartDate()!=null 
				&& ihToCorrect != null 
				&& ihToCorrect.getNextPeriodStartDate()!=null 
				&& correctPriceChanges){
		
			// The price of the earlier invoice line is divided by its number of periods for
			// monthly frequencies. This turns it back into a per-period price before it is
			// compared with the current one. For example, 120.00 over 3 months gives 40.00.
			InvoiceLine previousInvoiceLine = ihToCorrect.getInvoiceLine(plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod() );
			if(previousInvoiceLine!=null){
				
				invoiceLineToCorrect = true;
				
				priceForCorrections = ABSUtil.round(previousInvoiceLine.getPrice()/(isMonthlyPrice1(ihToCorrect.getInvoiceFrequency().getID())? ihToCorrect.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod():1), invoiceHeader.getCustomer().getCurrency().getDecimals());

				discountForCorrections = previousInvoiceLine.getDiscountPercentage();
				// Price-change lines are produced only if the old price or discount actually
				// differs from the current one.
				correctPriceChanges = priceForCorrections != price || discountForCorrections != discount;
				if(correctPriceChanges){
					showDebugMessage(proxyPL, logProcessing, 3, "Calculate corrections for price: old "+priceForCorrections+"/ new "+price+", discount old"+discountForCorrections+"/ new "+discount);
				}
			}
			
		}
				if(isNETPRICEONINVOICE && priceForCorrections!=-999.0 ){
					
					//use net price instead of gross prices
					priceForCorrections = getNETPrice(priceForCorrections, discountForCorrections, invoiceHeader.getCustomer().getCurrency().getDecimals());
					discountForCorrections = 0.0D;
       			}
	
		// Positive and negative quantity corrections are invoiced as separate subtype 8 lines at
		// the correction price. Monthly prices and frequency 112 are handled further down instead.
		if (!costCenterReportLines_PLUS.isEmpty() && !isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && invoiceHeader.getInvoiceFrequency().getID() != 112L) {

			double quantity = processCostCenterReport(costCenterReportLines_PLUS, priceForCorrections, discountForCorrections, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			double notRoundedAmount = 0.0;
			
			if(price!=-999.0){
				
				notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLines_PLUS, priceForCorrections, discountForCorrections, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			}
			int deliveredAmtIncludingNoCharge = processCCDelAmounts(deliveredAmtIncludingNoChargeCC, costCenterInvoiceLines_PLUS); 
			
			InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], 
					invoiceHeader, plpc.getProduct(),plpc.getSizeDefinition(),plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), 
					plpc.getBillingMethod(), plpc.getSoilCountMethod(), priceForCorrections, discountForCorrections, quantity, 
					deliveredAmtIncludingNoCharge, 0, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc);
				
			// For customers with a weekly minimum invoice amount, correction lines do not count
			// toward the minimum.
			invLine.setInvoiceLineSubType(8L);
			
			if(invLine.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount()){
				
				invLine.setSubjectToMinimum(false);
			}
			
			invLine.setAllCostCenterReportLines(costCenterReportLines_PLUS);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines_PLUS);
			invLine.setAllInvoiceLineAdditions(invoiceLineAdditions_PLUS);
		}	
		
		if (!costCenterReportLines_MINUS.isEmpty() && !isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && invoiceHeader.getInvoiceFrequency().getID() != 112L) {

			double quantity = processCostCenterReport(costCenterReportLines_MINUS, priceForCorrections, discountForCorrections, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			double notRoundedAmount = 0.0;
			
			if(price!=-999.0){
				
				notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLines_MINUS, priceForCorrections, discountForCorrections, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			}
			int deliveredAmtIncludingNoCharge = processCCDelAmounts(deliveredAmtIncludingNoChargeCC, costCenterInvoiceLines_MINUS); 
			
			
			InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], 
					invoiceHeader, plpc.getProduct(),plpc.getSizeDefinition(),plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), 
					plpc.getBillingMethod(), plpc.getSoilCountMethod(), priceForCorrections, discountForCorrections, quantity, 
					deliveredAmtIncludingNoCharge, 0, notRoundedAmount, plpc.getRentBusinessUnit().getID(), 0, "", plpc);
				
			invLine.setInvoiceLineSubType(8L);
			
			if(invLine.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount()){
				
				invLine.setSubjectToMinimum(false);
			}
			
			invLine.setAllCostCenterReportLines(costCenterReportLines_MINUS);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines_MINUS);
			invLine.setAllInvoiceLineAdditions(invoiceLineAdditions_MINUS);
		}	
		
		//get price future or other according to structure value
		priceInAdv = price;		
		// When inAdvancePriceDate is 1, the advance price is taken at a specific date. A result of
		// -999.0 falls back to the current price.
		if(inAdvancePriceDate == 1)
		{
			priceInAdv = getRentPriceAtDate(plpc, invoiceHeader, priceLists, 0);
			if(priceInAdv == -999.0)
			{
				priceInAdv = price;
			}	
				
		}

		if (!costCenterReportLinesAdvance.isEmpty()){
			
			double discount1 = discount;
			if( isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && price!=-999.0){
				
				// A monthly price is multiplied by the number of months in the period. For
				// example, 40.00 over 3 months gives 120.00 for the advance line.
				priceInAdv *= invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
			}			
			
			if(isNETPRICEONINVOICE && price!=-999.0 ){
				
				//use net price instead of gross prices
				priceInAdv = getNETPrice(priceInAdv, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
				discount1 = 0.0D;
    		}
			
			double quantity = processCostCenterReport(costCenterReportLinesAdvance, priceInAdv, discount1, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			double notRoundedAmount = 0.0;
			
			if(price!=-999.0){
				
				notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesAdvance, priceInAdv, discount1, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			}
			
			InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], 
							invoiceHeader, plpc.getProduct(),plpc.getSizeDefinition(),plpc.getFinishingMethod(),plpc.getCustomCode(), 
								plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), priceInAdv, discount1,
								quantity, 0, 0, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc);
				
			// Subtype 7 marks the rent in advance line.
			invLine.setInvoiceLineSubType(7L);
			
			if(invoiceHeader.getInvoiceFrequency().getID() == 112L){
				
				//save the coefficient to multiply the total amount once the invoice line total amount has been calculated
				invLine.setContractCoefficient(coef);
			}
			
			invLine.setAllCostCenterReportLines(costCenterReportLinesAdvance);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesAdvance);
		}
		
			//QTY SQ for SAMPLE PRODUCT
		if (!costCenterReportLinesAdvanceForSampleProduct.isEmpty()){

				double quantity = processCostCenterReport(costCenterReportLinesAdvanceForSampleProduct, priceInAdv, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
				double notRoundedAmount = 0.0;

				if(price!=-999.0){

					// Sample mats are invoiced at zero. The quantity is recorded and the price is
					// forced to 0, and the line neither extends nor counts toward the minimum.
					notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesAdvanceForSampleProduct, 0, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
				}

				InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1],
								invoiceHeader, plpc.getProduct(),plpc.getSizeDefinition(),plpc.getFinishingMethod(),plpc.getCustomCode(),
									plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), priceInAdv, 0,
									quantity, (int) quantity, 0, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc);

				// Subtype 40 marks the sample product advance line.
				invLine.setInvoiceLineSubType(40L);

				invLine.setAllCostCenterReportLines(costCenterReportLinesAdvanceForSampleProduct);
				invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesAdvanceForSampleProduct);
				invLine.setExtend(false);
				invLine.setSubjectToMinimum(false);
				invLine.setPrice(0);

			}
		
		if(isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && priceForCorrections!=-999.0){
			
			// For monthly prices, the correction price is multiplied by the months actually
			// covered. That is the months from activation when the plpc started mid-period, the
			// months from the price start when the price changed mid-period, and otherwise the
			// full period length.
			if(ABSUtil.compareSQLDates(plpc.getDateActive(), invoiceHeader.getStartDate())>0 && ABSUtil.getMonthInBetween(plpc.getDateActive(), invoiceHeader.getEndDate())<=invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod()){
				
				priceForCorrections *= ABSUtil.getMonthInBetween(plpc.getDateActive(), invoiceHeader.getEndDate());
				// monthsToCorrect records the same multiplier as the price, so it can be stored as
				// the line's number of weeks.
				monthsToCorrect = ABSUtil.getMonthInBetween(plpc.getDateActive(), invoiceHeader.getEndDate());
			}
			else if(priceG != null && 
						ABSUtil.compareSQLDates(priceG.getStartDate(), invoiceHeader.getStartDate())>0 && 
						ABSUtil.getMonthInBetween(priceG.getStartDate(), invoiceHeader.getEndDate())<=invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod()){
				priceForCorrections *= ABSUtil.getMonthInBetween(priceG.getStartDate(), invoiceHeader.getEndDate());
				monthsToCorrect = ABSUtil.getMonthInBetween(priceG.getStartDate(), invoiceHeader.getEndDate());
			}
			else{
				
				priceForCorrections *= invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
				monthsToCorrect = invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
			}
		}
		
		if(isNETPRICEONINVOICE && priceForCorrections!=-999.0 ){
				
			//use net price instead of gross prices
			priceForCorrections = getNETPrice(priceForCorrections, discountForCorrections, invoiceHeader.getCustomer().getCurrency().getDecimals());
				    			
			discountForCorrections = 0.0D;
       	}
		
		// The current price is scaled by the same month count as the correction price, so the
		// new-price and old-price lines cover equal spans.
		if(isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && price!=-999.0){
			
			if(ABSUtil.compareSQLDates(plpc.getDateActive(), invoiceHeader.getStartDate())>0 && ABSUtil.getMonthInBetween(plpc.getDateActive(), invoiceHeader.getEndDate())<=invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod()){
				
				price *= ABSUtil.getMonthInBetween(plpc.getDateActive(), invoiceHeader.getEndDate());
			}
			else if(priceG != null && 
						ABSUtil.compareSQLDates(priceG.getStartDate(), invoiceHeader.getStartDate())>0 && 
						ABSUtil.getMonthInBetween(priceG.getStartDate(), invoiceHeader.getEndDate())<=invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod()){
				
				price *= ABSUtil.getMonthInBetween(priceG.getStartDate(), invoiceHeader.getEndDate());
			}
			else{
				
				price *= invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
			}
		}
		
		// A price change is corrected only while the plpc is still active at the invoice end. It
		// is billed as a positive line at the new price together with a line built from the MINUS
		// cost center lines at the old price.
		if (correctPriceChanges && !costCenterReportLines_PLUS.isEmpty() && ABSUtil.compareSQLDates(plpc.getDateInactive(), invoiceHeader.getEndDate())>=0) {

			double quantity = processCostCenterReport(costCenterReportLines_PLUS, price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			double notRoundedAmount = 0.0;
			
			if(price!=-999.0){
				
				notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLines_PLUS, price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			}
			
			int deliveredAmtIncludingNoCharge = processCCDelAmounts(deliveredAmtIncludingNoChargeCC, costCenterInvoiceLines_PLUS); 
			
			InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], 
					invoiceHeader, plpc.getProduct(),plpc.getSizeDefinition(),plpc.getFinishingMethod(), plpc.getCustomCode(), 
							plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, quantity, 
							deliveredAmtIncludingNoCharge, 0, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc);		
			
			invLine.setInvoiceLineSubType(8L);
			
			invLine.setNumberOfWeeks(monthsToCorrect);
			
			if(invLine.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount()){
				
				invLine.setSubjectToMinimum(false);
			}
			
			invLine.setAllCostCenterReportLines(costCenterReportLines_PLUS);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines_PLUS);
			invLine.setAllInvoiceLineAdditions(invoiceLineAdditions_PLUS);
			
			if(ihToCorrect != null && ihToCorrect.getNextPeriodStartDate() != null && invoiceLineToCorrect){
				
				//calculate correction for difference price/discount
				
				quantity = processCostCenterReport(costCenterReportLines_MINUS, priceForCorrections, discountForCorrections, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
				notRoundedAmount = 0.0;
				
				if(price!=-999.0){
					
					notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLines_MINUS, priceForCorrections, discountForCorrections, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
				}
				
				InvoiceLineProduct invLineOldPrice = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], 
						invoiceHeader, plpc.getProduct(),plpc.getSizeDefinition(),plpc.getFinishingMethod(), plpc.getCustomCode(), 
								plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), priceForCorrections, discountForCorrections, quantity, 
								deliveredAmtIncludingNoCharge, 0, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc);
					
				
				invLineOldPrice.setInvoiceLineSubType(8L);
				
				invLineOldPrice.setNumberOfWeeks(monthsToCorrect);
				
				if(invLineOldPrice.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount()){
					
					invLineOldPrice.setSubjectToMinimum(false);
				}
				
				invLineOldPrice.setAllCostCenterReportLines(costCenterReportLines_MINUS);
				invLineOldPrice.setAllCostCenterInvoiceLines(costCenterInvoiceLines_MINUS);
				invLineOldPrice.setAllInvoiceLineAdditions(invoiceLineAdditions_MINUS);
				
			}
		}
		
		// Arrear lines are skipped when a price change was corrected for a plpc that became
		// inactive before the invoice end.
		if (!costCenterReportLinesArrear.isEmpty() && (!correctPriceChanges || ABSUtil.compareSQLDates(plpc.getDateInactive(),invoiceHeader.getEndDate())>=0)){
			
			double discount1 = discount;
			
			if(isNETPRICEONINVOICE && price!=-999.0 ){
				
				//use net price instead of gross prices
				price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
				discount1 = 0.0D;
    		}
			
			// Weeks already billed through the correction lines are removed from the arrear lines
			// so that the same weeks are not charged twice.
			costCenterReportLinesArrear.removeAll(costCenterReportLines_PLUS);
			costCenterReportLinesArrear.removeAll(costCenterReportLines_MINUS);
			
			double quantity = processCostCenterReport(costCenterReportLinesArrear, price, discount1, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			double notRoundedAmount = 0.0;
			
			if(price!=-999.0){
				
				notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesArrear, price, discount1, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			}
			
			InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], 
						invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), 
						plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount1, 
						quantity, 0, 0, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc);
			
			// Subtype 4 marks the rent in arrear line.
			invLine.setInvoiceLineSubType(4L);
			
			if(invoiceHeader.getInvoiceFrequency().getID() == 112L){
				
				//save the coefficient to multiply the total amount once the invoice line total amount has been calculated
				invLine.setContractCoefficient(coef);
			}
			
			invLine.setAllCostCenterReportLines(costCenterReportLinesArrear);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesArrear);

		}	
		
		// The local lists are cleared only after the invoice lines have taken references to them.
		costCenterReportLines_PLUS = null;	
		costCenterInvoiceLines_PLUS = null;	
		invoiceLineAdditions_PLUS = null;
		
		costCenterReportLines_MINUS = null;
		costCenterInvoiceLines_MINUS = null;
		invoiceLineAdditions_MINUS = null;
		
		costCenterReportLinesAdvance = null;
		costCenterInvoiceLinesAdvance = null;

		costCenterReportLinesArrear = null;
		costCenterInvoiceLinesArrear = null;
	}


}
