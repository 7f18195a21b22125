package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.Season;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

@SuppressWarnings("rawtypes")
@Deprecated
public class InvoiceGeneratorInAdvance extends InvoiceGeneratorBasic {

	protected int lastYearSQItemsInCirculation = 0;
	protected int lastWeekSQItemsInCirculation = 0;
	protected InvoiceHeader previousIH;

	/**
	 * Creates the in advance rent lines, the correction lines and the beyond lifetime lines
	 * of a plpc based on the SQItemInCirculation data.
	 */
	@SuppressWarnings({ "unchecked" })
	protected void createRENTInAdvanceInvoiceLinesFromSQItem(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing,
			InvoiceHeader invoiceHeader, Date startDate, ProductListPerCustomer plpc, WearerEmployment wEmp,
			ArrayList sqLinesForInAdvance, Hashtable allWePerDip, Hashtable deliveredAmtIncludingNoChargeCC, 
			int startYearCorrections, int startWeekCorrections, int endYearCorrections, int endWeekCorrections, ArrayList priceLists, ArrayList sizesAlreadyInvoiced, boolean fromMaxInv)
	throws ServerArchipelException {


		// load plpc price
		double price = plpc.getCurrentPriceValue(2);
		// Seasons are loaded only once per season type; the season check in the loop below relies
		// on getAllSeasons() being filled, and would treat every week as outside the season if it
		// stayed null.
		if (plpc.getSeasonType() != null && plpc.getSeasonType().getAllSeasons() == null){
			pdSeasonType.loadInfo(plpc.getSeasonType());
			pdSeasonType.loadDetails(plpc.getSeasonType());
		}

		double discount = plpc.getCurrentDiscountValue(2);

		long invQuantity = 0;
		long invQuantityCorrections_PLUS = 0;
		long invQuantityCorrections_MINUS = 0;

		ArrayList costCenterReportLines_PLUS = new ArrayList();
		ArrayList costCenterInvoiceLines_PLUS = new ArrayList();
		ArrayList invoiceLineAdditions_PLUS = new ArrayList();
		ArrayList costCenterReportBeyondLines_PLUS = new ArrayList();
		ArrayList costCenterInvoiceBeyondLines_PLUS = new ArrayList();
		ArrayList invoiceLineAdditionsBeyondLine_PLUS = new ArrayList();

		ArrayList costCenterReportLines_MINUS = new ArrayList();
		ArrayList costCenterInvoiceLines_MINUS = new ArrayList();
		ArrayList invoiceLineAdditions_MINUS = new ArrayList();
		ArrayList costCenterReportBeyondLines_MINUS = new ArrayList();
		ArrayList costCenterInvoiceBeyondLines_MINUS = new ArrayList();
		ArrayList invoiceLineAdditionsBeyondLine_MINUS = new ArrayList();
		
		ArrayList costCenterReportLinesAdvance = new ArrayList();						
		ArrayList costCenterInvoiceLinesAdvance = new ArrayList();						
		ArrayList costCenterReportBeyondLinesAdvance = new ArrayList();					
		ArrayList costCenterInvoiceBeyondLinesAdvance = new ArrayList();
		
		ArrayList costCenterReportLinesAdvanceFOC = new ArrayList();					// for FOC advance
		ArrayList costCenterInvoiceLinesAdvanceFOC = new ArrayList();

		// A contract coefficient of zero is treated as 1 so that it can never zero out the monthly
		// price conversion.
		double coef = invoiceHeader.getCustomer().getContractCoefficient() == 0 ? 1 : invoiceHeader.getCustomer().getContractCoefficient();


		// calculate advance invoice lines
		if (invoiceHeader.isShouldGetInAdvanceLines()){

			showDebugMessage(proxyPL, logProcessing, 3, "process SQItemInCirculation, create in advance line based on sq found on " 
					+ lastWeekSQItemsInCirculation + "/" + lastYearSQItemsInCirculation);

			if (wEmp != null)
				showDebugMessage(proxyPL, logProcessing, 4, "wemp=" + wEmp.getID());

			int nextStartYear = ABSUtil.getYearNumberOfWeek(invoiceHeader.getNextPeriodStartDate());	// the next start year
			int nextStartWeek = ABSUtil.getWeekNumber(invoiceHeader.getNextPeriodStartDate());			// the next start week
			Date previousEndOfWeek = ABSUtil.getPrevEndOfWeekBeforeDate(invoiceHeader.getNextPeriodEndDate());
			int nextEndYear = ABSUtil.getYearNumberOfWeek(previousEndOfWeek);							// the next end year
			int nextEndWeek = ABSUtil.getWeekNumber(previousEndOfWeek);									// the next end week

			// When the next period crosses a year boundary but its last full week still falls in a
			// week numbered above 50 of an earlier year, the end is clamped to the start week so
			// the advance loops cover a single week instead of running backwards across years.
			if (nextStartYear > nextEndYear && nextEndWeek > 50){
				nextEndYear = nextStartYear;
				nextEndWeek = nextStartWeek;
			}
			// For frequency 112 the advance always covers only the next start week; the weekly
			// lines are then priced with a monthly price, so spreading them over several weeks
			// would multiply the amount.
			if (invoiceHeader.getInvoiceFrequency().getID() == 112L){
				nextEndYear = nextStartYear;
				nextEndWeek = nextStartWeek;
			}

			// For frequency 112 the coefficient comes from the rent price when it is a
			// CustomerRentPrice, replacing the customer contract coefficient set above; it is
			// later stored on the advance line.
			if (invoiceHeader.getInvoiceFrequency().getID() == 112L){

				GenericPrice rentPriceFromPLPC = plpc.getCurrentPrice(2);
				if (rentPriceFromPLPC instanceof CustomerRentPrice)
					coef = ((CustomerRentPrice)rentPriceFromPLPC).getCoefficient();

				// transform in monthly price when a monthly price is shown instead of a weekly one
				if (price != -999.0)
					price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price,
							invoiceHeader, coef);

			}

			// Without a known last status quo week there is nothing to base the advance on, so no
			// advance lines are created; the matching items are then not removed from the list
			// either.
			if (lastYearSQItemsInCirculation > 0 && lastWeekSQItemsInCirculation > 0){

				int maxYear = lastYearSQItemsInCirculation;
				int maxWeek = lastWeekSQItemsInCirculation;

				SQItemInCirculation sqItemInCirculation = null;

				Iterator it = sqLinesForInAdvance.iterator();
				while (it.hasNext()){

					sqItemInCirculation = (SQItemInCirculation)it.next();

					// When invoicing per wearer, an item without a wearer employment would cause a
					// null dereference in the wearer check, so it is skipped with a warning and
					// left in the list.
					if (wEmp != null && sqItemInCirculation.getWearerEmployment() == null){

						// sq should be on wearer level!
						showWarningMessage(proxyPL, logProcessing, res.getString("msgSQONWEARERLEVEL"));
						continue;
					}

					boolean wearerOk = (wEmp == null || wEmp.getID() == sqItemInCirculation.getWearerEmployment().getID());

					// An item passes the season check only if its status quo week lies in one of
					// the seasons; a season type without seasons rejects every item.
					boolean dateOk = true;
					if (plpc.getSeasonType() != null){
						ArrayList seasons = plpc.getSeasonType().getAllSeasons();
						Iterator seasonIt = seasons != null ? seasons.iterator() : null;
						boolean weekInSeason = false;
						while (!weekInSeason && seasonIt != null && seasonIt.hasNext()){
							Season season = (Season)seasonIt.next();
							weekInSeason = season.containsWeek(sqItemInCirculation.getStatusQuoHeader().getWeek());
						}
						if (!weekInSeason)
							dateOk = false;
					}

					// A size code of "*" on the plpc matches every size of the item.
					if (wearerOk && dateOk && 
							plpc.getProduct().getID() == sqItemInCirculation.getProduct().getID() && 
							(plpc.getSizeDefinition().getID() == sqItemInCirculation.getSizeDefinition().getID() ||
									plpc.getSizeDefinition().getCode().equals("*")) &&
									plpc.getFinishingMethod().getID() == sqItemInCirculation.getFinishingMethod().getID()){	// check if sq item matches the wearer, season, product, size and finishing method

						// Only items from the latest status quo week feed the advance; older
						// matching items are still removed from the list without producing lines.
						if (maxYear == sqItemInCirculation.getStatusQuoHeader().getYear() && 
								maxWeek == sqItemInCirculation.getStatusQuoHeader().getWeek()){

							
							showDebugMessage(proxyPL, logProcessing, 4,
									"In advance:" + (fromMaxInv ? 
											" MAXQTY=" + sqItemInCirculation.getMaxInv() + "CIRCINV=" + sqItemInCirculation.getTotalCircInv() :
									" QTYRENTED=" + sqItemInCirculation.getQtyRentedPerPiece() + ", " +
									"QTYBEYOND=" + sqItemInCirculation.getBeyondLifeTimeCirc()) +
									", YEAR=" + sqItemInCirculation.getStatusQuoHeader().getYear() + ", " +
									"WEEK=" + sqItemInCirculation.getStatusQuoHeader().getWeek());

							invQuantity += sqItemInCirculation.getTotalCircInv();

							// FOC quantities are booked once for the whole next period, multiplied
							// by its number of weeks, e.g. 3 free pieces over 4 weeks give 12.
							// Beyond lifetime pieces count as free only when there is no
							// percentage after depreciation; otherwise they are charged on the
							// beyond lifetime lines.
							if (plpc.isShowFOCRentOnInvoice()){
								createCCLines(sqItemInCirculation.getDistributionPoint().getCostCenter(), 
										costCenterReportLinesAdvanceFOC, costCenterInvoiceLinesAdvanceFOC,
										nextStartYear, nextStartWeek, 
										invoiceHeader.getNextPeriodNoWeeks() * (sqItemInCirculation.getFreeIssuedCircInv() + 
												                             sqItemInCirculation.getFreeSeasonCircInv() +
												                             sqItemInCirculation.getQtyCustomerRentStop() +
												                             sqItemInCirculation.getQtyRentStop() +
												                             (plpc.getPercentageAfterDepreciation() > 0 ? 0 : sqItemInCirculation.getBeyondLifeTimeCirc())));
							}

							// One line is created per week of the next period, for each cost
							// center. A period crossing the year end is split into the rest of the
							// start year, every full year in between, and weeks 1 up to the end
							// week of the end year.
							if (nextStartYear == nextEndYear){

								for (int j = nextStartWeek; j <= nextEndWeek; j++){ 

									// Without max inventory the rented and beyond lifetime
									// quantities are split into regular and beyond lifetime lines;
									// with max inventory only the max quantity is booked on the
									// regular lines.
									if (!fromMaxInv)
										createCCLinesFromSQItemInCirculation(sqItemInCirculation.getQtyRentedPerPiece(), 
												sqItemInCirculation.getBeyondLifeTimeCirc(), 
												sqItemInCirculation.getDistributionPoint().getCostCenter(), 
												costCenterReportLinesAdvance, costCenterInvoiceLinesAdvance,
												costCenterReportBeyondLinesAdvance, costCenterInvoiceBeyondLinesAdvance,
												nextStartYear, j, plpc.getPercentageAfterDepreciation());
									
									else
										createCCLines(sqItemInCirculation.getDistributionPoint().getCostCenter(), 
												costCenterReportLinesAdvance, costCenterInvoiceLinesAdvance,
												nextStartYear, j, sqItemInCirculation.getMaxInv());
											
								}

							} else {

								for (int j = nextStartWeek; j <= ABSUtil.getWeeksInYear(nextStartYear); j++){

									if (!fromMaxInv)
										createCCLinesFromSQItemInCirculation(sqItemInCirculation.getQtyRentedPerPiece(), 
												sqItemInCirculation.getBeyondLifeTimeCirc(), 
												sqItemInCirculation.getDistributionPoint().getCostCenter(), 
												costCenterReportLinesAdvance, costCenterInvoiceLinesAdvance,
												costCenterReportBeyondLinesAdvance, costCenterInvoiceBeyondLinesAdvance, 
												nextStartYear, j, plpc.getPercentageAfterDepreciation());
									else
										createCCLines(sqItemInCirculation.getDistributionPoint().getCostCenter(), 
												costCenterReportLinesAdvance, costCenterInvoiceLinesAdvance,
												nextStartYear, j, sqItemInCirculation.getMaxInv());

								}

								for (int j = nextStartYear+1; j < nextEndYear; j++){

									for (int k = 1; k <= ABSUtil.getWeeksInYear(j); k++){

										if (!fromMaxInv)
											createCCLinesFromSQItemInCirculation(sqItemInCirculation.getQtyRentedPerPiece(), 
												sqItemInCirculation.getBeyondLifeTimeCirc(), 
												sqItemInCirculation.getDistributionPoint().getCostCenter(), 
												costCenterReportLinesAdvance, costCenterInvoiceLinesAdvance,
												costCenterReportBeyondLinesAdvance, costCenterInvoiceBeyondLinesAdvance, 
												j, k, plpc.getPercentageAfterDepreciation());
									    else
											createCCLines(sqItemInCirculation.getDistributionPoint().getCostCenter(), 
												costCenterReportLinesAdvance, costCenterInvoiceLinesAdvance,
												j, k, sqItemInCirculation.getMaxInv());
												
									}
								}

								for (int j = 1; j <= nextEndWeek; j++){

									if (!fromMaxInv)
										createCCLinesFromSQItemInCirculation(sqItemInCirculation.getQtyRentedPerPiece(), 
												sqItemInCirculation.getBeyondLifeTimeCirc(), 
												sqItemInCirculation.getDistributionPoint().getCostCenter(), 
												costCenterReportLinesAdvance, costCenterInvoiceLinesAdvance,
												costCenterReportBeyondLinesAdvance, costCenterInvoiceBeyondLinesAdvance, 
												nextEndYear, j, plpc.getPercentageAfterDepreciation());
									else
										createCCLines(sqItemInCirculation.getDistributionPoint().getCostCenter(), 
												costCenterReportLinesAdvance, costCenterInvoiceLinesAdvance,
												nextEndYear, j, sqItemInCirculation.getMaxInv());
											
								}
							}

						}

						// remove the processed sq item so that the list gets smaller
						it.remove();

					} // check sq item for the processed plpc and wearerEmployment

				} // loop over all sqItems

			} // check if year and week are set

		} // check should get in advance lines


		// Corrections are not made for frequency 112.
		if (    (allWePerDip != null) 
				&&
				(allWePerDip.elements() != null)
				&&
				(invoiceHeader.getInvoiceFrequency().getID() != 112L)){

			showDebugMessage(proxyPL, logProcessing, 3, 
					"Calculate corrections for period " + 
					startYearCorrections + "/" + startWeekCorrections + ", " + 
					endYearCorrections + "/" + endWeekCorrections + 
					" based on SQItemInCirculation");

			WearerEmployment crtWEmp = null;
			DistributionPoint dip = null;
			ArrayList sumsOfPreviousQtys = new ArrayList();
			ArrayList wePerDip = new ArrayList();

			Set keys = allWePerDip.keySet();
			Iterator itDip = keys.iterator();

			ArrayList<Integer> subTypesRegular = new ArrayList<Integer>(Arrays.asList(0, 2));
			ArrayList<Integer> subTypesReference = new ArrayList<Integer>(Arrays.asList(1, 2));
			
			try {

				// Three statement sets are prepared: regular subtypes without and with the last
				// flag set, and reference subtypes. They are always closed in the finally block,
				// even when a correction fails.
				sqProcessHelper.prepareStatementsForInvInAdvance(checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1L, 1, subTypesRegular, false, false);
				sqProcessHelper.prepareStatementsForInvInAdvance(checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1L, 1, subTypesRegular, false, true);
				sqProcessHelper.prepareStatementsForInvInAdvance(checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1L, 1, subTypesReference, true, true);
				
				while (itDip.hasNext()){

					dip = (DistributionPoint)itDip.next();

					// load the wearers for a dp
					wePerDip = (ArrayList)allWePerDip.get(dip);

					// When the status quo is not kept per wearer, a distribution point without
					// wearers gets a placeholder employment with ID -1 so its corrections are
					// still calculated once. It is added to the list held in allWePerDip.
					if (!sqOnWearerLevel && wePerDip.size() == 0){
						wePerDip.add(new WearerEmployment(-1));
					}

					Iterator itWEmps2 = wePerDip.iterator();
					while (itWEmps2.hasNext()){

						crtWEmp = (WearerEmployment)itWEmps2.next();

						// init list with 6 sums of previous quantities
						sumsOfPreviousQtys = new ArrayList(6);
						sumsOfPreviousQtys.add(new HashMap());
						sumsOfPreviousQtys.add(new HashMap());
						sumsOfPreviousQtys.add((long)0);
						sumsOfPreviousQtys.add(new HashMap());
						sumsOfPreviousQtys.add(new HashMap());
						sumsOfPreviousQtys.add((long)0);

						sumsOfPreviousQtys.set(0, new HashMap());
						sumsOfPreviousQtys.set(1, new HashMap());
						sumsOfPreviousQtys.set(2, (long)0);
						sumsOfPreviousQtys.set(3, new HashMap());
						sumsOfPreviousQtys.set(4, new HashMap());
						sumsOfPreviousQtys.set(5, (long)0);

						// set the 4 sequential correction flags to 1 if sequential
						ArrayList seqCorrections = new ArrayList(4);
						seqCorrections.add(0, new Integer(!isCustomerBNL && !fromMaxInv ? 1 : 0));
						seqCorrections.add(1, new Integer(!isCustomerBNL && !fromMaxInv ? 1 : 0));
						seqCorrections.add(2, new Integer(!isCustomerBNL && !fromMaxInv ? 1 : 0));
						seqCorrections.add(3, new Integer(!isCustomerBNL && !fromMaxInv ? 1 : 0));

						// Corrections walk every week of the correction period in the same
						// three-part way as the advance. Only the very first week passes true, so
						// the correction call can start its running sums there.
						if (startYearCorrections == endYearCorrections){

							for (int j = startWeekCorrections; j <= endWeekCorrections; j++){

								createCCLinesFromSQItemInCirculationCorrections(
										proxyPL, logProcessing, sqProcessHelper, startYearCorrections, j, 
										invoiceHeader, crtWEmp, dip, plpc,
										costCenterReportLines_PLUS, costCenterInvoiceLines_PLUS, invoiceLineAdditions_PLUS,
										costCenterReportBeyondLines_PLUS, costCenterInvoiceBeyondLines_PLUS, invoiceLineAdditionsBeyondLine_PLUS, 
										costCenterReportLines_MINUS, costCenterInvoiceLines_MINUS, invoiceLineAdditions_MINUS,
										costCenterReportBeyondLines_MINUS, costCenterInvoiceBeyondLines_MINUS, invoiceLineAdditionsBeyondLine_MINUS,
										sumsOfPreviousQtys, seqCorrections, sizesAlreadyInvoiced, j == startWeekCorrections, fromMaxInv);

							}
						} else {

							for (int j = startWeekCorrections; j <= ABSUtil.getWeeksInYear(startYearCorrections); j++){

								createCCLinesFromSQItemInCirculationCorrections(
										proxyPL, logProcessing, sqProcessHelper, startYearCorrections, j,
										invoiceHeader, crtWEmp, dip, plpc,
										costCenterReportLines_PLUS, costCenterInvoiceLines_PLUS, invoiceLineAdditions_PLUS,
										costCenterReportBeyondLines_PLUS, costCenterInvoiceBeyondLines_PLUS, invoiceLineAdditionsBeyondLine_PLUS, 
										costCenterReportLines_MINUS, costCenterInvoiceLines_MINUS, invoiceLineAdditions_MINUS,
										costCenterReportBeyondLines_MINUS, costCenterInvoiceBeyondLines_MINUS, invoiceLineAdditionsBeyondLine_MINUS,
										sumsOfPreviousQtys, seqCorrections, sizesAlreadyInvoiced, j == startWeekCorrections, fromMaxInv);
							}

							for (int j = startYearCorrections+1; j < endYearCorrections; j++){

								for (int k = 1; k <= ABSUtil.getWeeksInYear(j); k++){

									createCCLinesFromSQItemInCirculationCorrections(
											proxyPL, logProcessing, sqProcessHelper, j, k, 
											invoiceHeader, crtWEmp, dip, plpc,
											costCenterReportLines_PLUS, costCenterInvoiceLines_PLUS, invoiceLineAdditions_PLUS,
											costCenterReportBeyondLines_PLUS, costCenterInvoiceBeyondLines_PLUS, invoiceLineAdditionsBeyondLine_PLUS, 
											costCenterReportLines_MINUS, costCenterInvoiceLines_MINUS, invoiceLineAdditions_MINUS,
											costCenterReportBeyondLines_MINUS, costCenterInvoiceBeyondLines_MINUS, invoiceLineAdditionsBeyondLine_MINUS,
											sumsOfPreviousQtys, seqCorrections, sizesAlreadyInvoiced, false, fromMaxInv);
								}
							}

							for (int j = 1; j <= endWeekCorrections; j++){

								createCCLinesFromSQItemInCirculationCorrections(
										proxyPL, logProcessing, sqProcessHelper, endYearCorrections, j,
										invoiceHeader, crtWEmp, dip, plpc,
										costCenterReportLines_PLUS, costCenterInvoiceLines_PLUS, invoiceLineAdditions_PLUS,
										costCenterReportBeyondLines_PLUS, costCenterInvoiceBeyondLines_PLUS, invoiceLineAdditionsBeyondLine_PLUS, 
										costCenterReportLines_MINUS, costCenterInvoiceLines_MINUS, invoiceLineAdditions_MINUS,
										costCenterReportBeyondLines_MINUS, costCenterInvoiceBeyondLines_MINUS, invoiceLineAdditionsBeyondLine_MINUS,
										sumsOfPreviousQtys, seqCorrections, sizesAlreadyInvoiced, false, fromMaxInv);
							}
						}

						// update the nr of qty for the invoice quantity
						invQuantityCorrections_PLUS += (long)sumsOfPreviousQtys.get(2);
						// The entries hold Long values; the cast unboxes them, so a different type
						// stored there would fail here at runtime.
						invQuantityCorrections_MINUS += (long)sumsOfPreviousQtys.get(5);
					}
				} // end while over dips

			} finally {

				// close all prepared statements
				sqProcessHelper.closeStatementsForInvInAdvance();
			}

		}

		// corrections use the price and discount of the previous invoice line, if there is one
		double priceForCorrections = price;
		double discountForCorrections = discount;
		if (previousIH != null && previousIH.getNextPeriodStartDate() != null){

			InvoiceLine previousInvoiceLine = previousIH.getInvoiceLine(plpc.getProduct(),plpc.getSizeDefinition(),plpc.getFinishingMethod());
			if (previousInvoiceLine != null){
				priceForCorrections = previousInvoiceLine.getPrice();
				discountForCorrections = previousInvoiceLine.getDiscountPercentage();
			}
		}

		double priceForCorrectionsPM = priceForCorrections;
		double discountForCorrectionsPM = discountForCorrections;
		// With net prices on the invoice the discount is folded into the price and the discount
		// shown becomes 0.
		if (isNETPRICEONINVOICE && priceForCorrectionsPM != -999.0){
			priceForCorrectionsPM = getNETPrice(priceForCorrectionsPM, discountForCorrections, invoiceHeader.getCustomer().getCurrency().getDecimals());
			discountForCorrectionsPM = 0;
		}

		// create the PLUS corrections
		if (costCenterReportLines_PLUS != null && costCenterReportLines_PLUS.size() != 0){

			// Amounts are computed with two more decimals than the invoice currency so rounding
			// happens only once on the line.
			double quantity = processCostCenterReport(costCenterReportLines_PLUS,priceForCorrectionsPM, discountForCorrectionsPM, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			double notRoundedAmount = 0d;
			if (price != -999.0)		    	               
				notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLines_PLUS, priceForCorrectionsPM, discountForCorrectionsPM, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);

			int deliveredAmtIncludingNoCharge = processCCDelAmounts(deliveredAmtIncludingNoChargeCC, costCenterInvoiceLines_PLUS);

			InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader, 
					plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(),
					plpc.getBillingMethod(), plpc.getSoilCountMethod(), priceForCorrectionsPM, discountForCorrectionsPM, quantity, deliveredAmtIncludingNoCharge, 0L, notRoundedAmount, plpc.getProcessBU_ID(),0,"",plpc);

			// Per wearer lines get subtype 1 and the inventory quantity; lines without a wearer
			// get subtype 8.
			if (wEmp != null){

				pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmp);

				invLine.setInvoiceLineSubType(1L);
				invLine.setWearerEmployment(wEmp);
				invLine.setInventoryQty(invQuantityCorrections_PLUS);

			} else {
				invLine.setInvoiceLineSubType(8L);
			}

			// not subject to the minimum when the minimum invoice amount is weekly
			if (invLine.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount())
				invLine.setSubjectToMinimum(false);

			invLine.setAllCostCenterReportLines(costCenterReportLines_PLUS);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines_PLUS);
			invLine.setAllInvoiceLineAdditions(invoiceLineAdditions_PLUS);

		}

		// create the MINUS corrections
		if (costCenterReportLines_MINUS != null && costCenterReportLines_MINUS.size() != 0){

			double quantity = processCostCenterReport(costCenterReportLines_MINUS,priceForCorrectionsPM, discountForCorrectionsPM, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			double notRoundedAmount = 0d;
			// Unlike the PLUS line, the MINUS amount does not apply the price coefficient.
			if (price != -999.0)
				notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines_MINUS, priceForCorrectionsPM, discountForCorrectionsPM, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor());

			int deliveredAmtIncludingNoCharge = processCCDelAmounts(deliveredAmtIncludingNoChargeCC, costCenterInvoiceLines_MINUS);

			InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader, 
					plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), 
					plpc.getBillingMethod(), plpc.getSoilCountMethod(), priceForCorrectionsPM, discountForCorrectionsPM, quantity, deliveredAmtIncludingNoCharge, 0L, notRoundedAmount, plpc.getProcessBU_ID(),0,"",plpc);

			if (wEmp != null){

				pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmp);

				invLine.setInvoiceLineSubType(1L);
				invLine.setWearerEmployment(wEmp);
				invLine.setInventoryQty(invQuantityCorrections_MINUS);

			} else {
				invLine.setInvoiceLineSubType(8L);
			}

			// not subject to the minimum when the minimum invoice amount is weekly
			if (invLine.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount())
				invLine.setSubjectToMinimum(false);

			invLine.setAllCostCenterReportLines(costCenterReportLines_MINUS);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines_MINUS);
			invLine.setAllInvoiceLineAdditions(invoiceLineAdditions_MINUS);

		}

		// look for the price in the price lists in case of in advance price date or futureprice to be shown on invoice
		if (inAdvancePriceDate == 1){

			double priceInAdv = getRentPriceAtDate(plpc, invoiceHeader,priceLists, 0);
			if (priceInAdv != -999.0)
				price = priceInAdv;

		} else if (isInvoiceFuturePrice){

			price = getRentPriceInFuture(plpc, invoiceHeader,priceLists, 0);
		}
		
		
		// ADVANCE FOR FOC
		if (costCenterReportLinesAdvanceFOC != null && costCenterReportLinesAdvanceFOC.size() != 0){ 
		
		  	double quantity = processCostCenterReport(costCenterReportLinesAdvanceFOC, 0d, 0d, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
		    processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesAdvanceFOC, 0d, 0d, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);

		    // The subtype list is set on the shared invoiceLineTypes[1] object, so it also stays
		    // on that entry for line types created later.
		    InvoiceLineType invLineType = invoiceLineTypes[1];
			ArrayList<InvoiceLineSubType> invLineSubTypes = new ArrayList<InvoiceLineSubType>(); 
			InvoiceLineSubType invLineSubType = new InvoiceLineSubType();
			invLineSubType.setSubtype(45L);
			invLineSubTypes.add(invLineSubType);
			invLineType.setSubType(invLineSubTypes);

			InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invLineType, invoiceHeader, 
					plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), 
					plpc.getBillingMethod(), plpc.getSoilCountMethod(), 0d, 0d, quantity, 0, 0, plpc.getProcessBU_ID(),plpc);

			// set the subtype on the invoiceline
			invLine.setInvoiceLineSubType(45L);

		  	invLine.setAllCostCenterReportLines(costCenterReportLinesAdvanceFOC);
		  	invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesAdvanceFOC);
			
		}

		// ADVANCE lines
		if (costCenterReportLinesAdvance != null && costCenterReportLinesAdvance.size() != 0){

			double priceAdv = price;
			double discountAdv = discount;
			if (isNETPRICEONINVOICE && priceAdv != -999.0){
				priceAdv = getNETPrice(priceAdv, discountAdv, invoiceHeader.getCustomer().getCurrency().getDecimals());
				discountAdv = 0;
			}
			double quantity = processCostCenterReport(costCenterReportLinesAdvance, priceAdv, discountAdv, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			double notRoundedAmount = 0d;
			if (price != -999.0)
				notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesAdvance, priceAdv, discountAdv, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);

		  	InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader, 
					plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), 
					plpc.getBillingMethod(), plpc.getSoilCountMethod(), priceAdv, discountAdv, quantity, 0, 0L, notRoundedAmount, plpc.getProcessBU_ID(),0,"",plpc);

			if (wEmp != null){

				pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmp);

				invLine.setWearerEmployment(wEmp);
				invLine.setInventoryQty(invQuantity);

			}
			
			// For frequency 112 the advance line keeps the coefficient used for the monthly price
			// conversion.
			if (invoiceHeader.getInvoiceFrequency().getID() == 112L)
				invLine.setContractCoefficient(coef);

			// the invoiceLineSubType
			invLine.setInvoiceLineSubType(7L);

		  	invLine.setAllCostCenterReportLines(costCenterReportLinesAdvance);
		  	invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesAdvance);

		}

		// Beyond lifetime pieces are charged only the percentage after depreciation, given as a
		// discount of the rest: 30 percent after depreciation gives a 70 percent discount.
		double discountBL = 100 - plpc.getPercentageAfterDepreciation();
		double priceForCorrectionsBL = priceForCorrections;
		if (isNETPRICEONINVOICE && priceForCorrections != -999.0){
			priceForCorrectionsBL = getNETPrice(priceForCorrectionsBL, discountBL, invoiceHeader.getCustomer().getCurrency().getDecimals());
			discountBL = 0;
		}
		
		// create the PLUS corrections BL
		if (costCenterReportBeyondLines_PLUS != null && costCenterReportBeyondLines_PLUS.size() != 0){
			double quantity = processCostCenterReport(costCenterReportBeyondLines_PLUS, priceForCorrectionsBL, discountBL, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			double notRoundedAmount = 0d;
			if (price != -999.0)
	    		notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceBeyondLines_PLUS, priceForCorrectionsBL, discountBL, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader, 
					plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), 
					plpc.getBillingMethod(), plpc.getSoilCountMethod(), priceForCorrectionsBL, discountBL, quantity, 0, 0L, notRoundedAmount, plpc.getProcessBU_ID(),0,"",plpc);

			// Subtype 1 set for a wearer is always overwritten by 8 just below.
			if (wEmp != null){
				pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmp);
				invLine.setInvoiceLineSubType(1L);
				invLine.setWearerEmployment(wEmp);
			}
			invLine.setInvoiceLineSubType(8L);

			// not subject to the minimum when the minimum invoice amount is weekly
			if (invLine.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount())
				invLine.setSubjectToMinimum(false);

			invLine.setAllCostCenterReportLines(costCenterReportBeyondLines_PLUS);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceBeyondLines_PLUS);
			invLine.setAllInvoiceLineAdditions(invoiceLineAdditionsBeyondLine_PLUS);

		}

		// create the MINUS corrections BL
		if (costCenterReportBeyondLines_MINUS != null && costCenterReportBeyondLines_MINUS.size() != 0){
			double quantity = processCostCenterReport(costCenterReportBeyondLines_MINUS, priceForCorrectionsBL, discountBL, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			double notRoundedAmount = 0d;
			if (price != -999.0)
	    		notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceBeyondLines_MINUS, priceForCorrectionsBL, discountBL, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader, 
					plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), 
					plpc.getBillingMethod(), plpc.getSoilCountMethod(), priceForCorrectionsBL, discountBL, quantity, 0, 0L, notRoundedAmount, plpc.getProcessBU_ID(),0,"",plpc);

			if (wEmp != null){
				pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmp);
				invLine.setInvoiceLineSubType(1L);
				invLine.setWearerEmployment(wEmp);
			}
			invLine.setInvoiceLineSubType(8L);

			// not subject to the minimum when the minimum invoice amount is weekly
			if (invLine.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount())
				invLine.setSubjectToMinimum(false);

			invLine.setAllCostCenterReportLines(costCenterReportBeyondLines_MINUS);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceBeyondLines_MINUS);
			invLine.setAllInvoiceLineAdditions(invoiceLineAdditionsBeyondLine_MINUS);

		}

		// advance lines BL
		if (costCenterReportBeyondLinesAdvance != null && costCenterReportBeyondLinesAdvance.size() != 0){

			// Advance beyond lifetime lines use the advance price, possibly replaced by the date
			// or future price, not the correction price.
			double priceAdvBL = price;
			double discountAdvBL = 100 - plpc.getPercentageAfterDepreciation();
			if (isNETPRICEONINVOICE && priceAdvBL != -999.0){
				priceAdvBL = getNETPrice(priceAdvBL, discountAdvBL, invoiceHeader.getCustomer().getCurrency().getDecimals());
				discountAdvBL = 0;
			}

			double quantity = processCostCenterReport(costCenterReportBeyondLinesAdvance, priceAdvBL, discountAdvBL, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			double notRoundedAmount = 0d;
			if (price != -999.0)
			    notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceBeyondLinesAdvance, priceAdvBL, discountAdvBL, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);

			InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader, 
					plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), 
					plpc.getBillingMethod(), plpc.getSoilCountMethod(), priceAdvBL, discountAdvBL, quantity, 0, 0L, notRoundedAmount, plpc.getProcessBU_ID(),0,"",plpc);

			if (wEmp != null){

				pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmp);

				invLine.setWearerEmployment(wEmp);

			}

			// the invoiceLineSubType
			invLine.setInvoiceLineSubType(7L);

			invLine.setAllCostCenterReportLines(costCenterReportBeyondLinesAdvance);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceBeyondLinesAdvance);

		}

		// release the lists
		costCenterReportLines_PLUS = null;
		costCenterInvoiceLines_PLUS = null;
		invoiceLineAdditions_PLUS = null;
		costCenterReportBeyondLines_PLUS = null;
		costCenterInvoiceBeyondLines_PLUS = null;
		invoiceLineAdditionsBeyondLine_PLUS = null;

		costCenterReportLines_MINUS = null;
		costCenterInvoiceLines_MINUS = null;
		invoiceLineAdditions_MINUS = null;
		costCenterReportBeyondLines_MINUS  = null;
		costCenterInvoiceBeyondLines_MINUS  = null;
		invoiceLineAdditionsBeyondLine_MINUS  = null;

		costCenterReportLinesAdvance = null;
		costCenterInvoiceLinesAdvance = null;
		costCenterReportBeyondLinesAdvance = null;
		costCenterInvoiceBeyondLinesAdvance = null;
	}

}
