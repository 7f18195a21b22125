package obvatia.bl.invgen.line.rent;

import obvatia.bl.billing.CostCenterHistInvData;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineDetail;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import obvatia.dal.billing.IPDCostCenterHistInvData;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * RENT invoice lines (type 1) from the rental quantity adjustments (RQA) of a product list per
 * customer: per week end for the periodical rent, per day (with invoice line details and cost
 * center history data) for rent per activity, in advance, and as corrections of rent billed in
 * advance before. Sub type 7 marks a rent in advance line, sub type 8 a correction line.
 */
@Service
@Scope("prototype")
public class InvoiceLineRentRqa extends AbstractInvoiceLineGenerator {

	private IPDCostCenterHistInvData pdCostCenterHistInvData;

	InvoiceLineRentRqa() {
		this(1, 0);
	}

	protected InvoiceLineRentRqa(int invoiceLineType, int invoiceLineSubType) {
		super(invoiceLineType, invoiceLineSubType);
	}

	/**
	 * Rent per week end from the RQA quantities per cost center. Only the week ends between
	 * startDate and endDate in which the plpc is active are billed. Monthly-like frequencies bill
	 * the last week end only. In advance, a missing price falls back to the current rent price of
	 * the plpc and the lines get sub type 7.
	 */
	public void createRENTInvoiceLinesFromRQA(InvoiceHeader invoiceHeader, ArrayList<Date> helperDates, ProductListPerCustomer plpc,
			HashMap deliveredAmtIncludingNoChargePerPrice, HashMap<Date, Double> allActiveRENTPricesPerDate, Date startDate, Date endDate,
			boolean inAdvance) throws ServerArchipelException {
		// Nothing is billed without helper dates; collectRQAPerWeekEnd reads the last of them.
		if (helperDates == null || helperDates.size() == 0) {
			return;
		}
		custInvGen.write_debugMessage(3, "process RQA between " + startDate + " and " + endDate);

		HashMap costCenterReportLinesPerPrice = new HashMap();
		HashMap costCenterInvoiceLinesPerPrice = new HashMap();
		collectRQAPerWeekEnd(invoiceHeader, helperDates, plpc, allActiveRENTPricesPerDate, startDate, endDate, inAdvance,
				costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice);

		// Sub type 7 marks rent in advance; 0 leaves the default sub type.
		createLinesPerPrice(invoiceHeader, plpc, costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice,
				deliveredAmtIncludingNoChargePerPrice, inAdvance ? 7L : 0L, false);
	}

	/**
	 * Corrects the rent billed in advance (sub type 7) on the previous invoice for the current
	 * period: the RQA quantities per cost center and week of the current helper dates minus the
	 * quantities billed in advance for the same week. With rent period 1 only additions are
	 * billed. The differences become correction lines (sub type 8) at the price of the advance
	 * line.
	 */
	public void createRENTInAdvanceCorrectionFromRQAbm3RentBasedOnRQA(InvoiceHeader invoiceHeader, ArrayList<Date> currHelperDates,
			ProductListPerCustomer plpc, HashMap deliveredAmtIncludingNoChargePerPrice, HashMap<Date, Double> allActiveRENTPricesPerDate)
			throws ServerArchipelException {
		InvoiceHeader previousIH = invoiceEntities.getPreviousIH();
		if (previousIH == null || previousIH.getNextPeriodStartDate() == null || currHelperDates == null || currHelperDates.isEmpty()) {
			return;
		}
		boolean justAdditions = invoiceHeader.getCustomer().getRentPeriod() == 1;

		// what is due now, per price
		HashMap costCenterReportLinesPerPrice = new HashMap();
		HashMap costCenterInvoiceLinesPerPrice = new HashMap();
		collectRQAPerWeekEnd(invoiceHeader, currHelperDates, plpc, allActiveRENTPricesPerDate, invoiceHeader.getStartDate(),
				invoiceHeader.getEndDate(), true, costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice);

		// what was billed in advance, per cost center and year/week
		HashMap<String, Double> billedInAdvance = new HashMap<String, Double>();
		HashMap<String, CostCenterReport> billedReportLines = new HashMap<String, CostCenterReport>();
		// -999 means no line billed in advance matched; the price of each week is then used.
		double advancePrice = -999D;
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("invoiceHeader", 1, Long.valueOf(previousIH.getID()), 9);
		ArrayList previousLines = pdInvoiceLine.getCollection(sc, true, true, false, true);
		if (previousLines != null) {
			for (Iterator it = previousLines.iterator(); it.hasNext();) {
				Object o = it.next();
				if (!(o instanceof InvoiceLineProduct)) {
					continue;
				}
				InvoiceLineProduct ilp = (InvoiceLineProduct) o;
				// Only sub type 7 (in advance) lines of the previous invoice with the same
				// product, size and finishing method are compared.
				if (ilp.getInvoiceLineSubType() != 7L || ilp.getProduct() == null
						|| ilp.getProduct().getID() != plpc.getProduct().getID()
						|| ilp.getSizeDefinition().getID() != plpc.getSizeDefinition().getID()
						|| ilp.getFinishingMethod().getID() != plpc.getFinishingMethod().getID()) {
					continue;
				}
				// If several advance lines match, the price of the last one is used for all
				// corrections.
				advancePrice = ilp.getPrice();
				ArrayList ccrLines = pdInvoiceLine.getCostCenterReportLines(ilp.getID());
				if (ccrLines == null) {
					continue;
				}
				for (Iterator itC = ccrLines.iterator(); itC.hasNext();) {
					CostCenterReport ccr = (CostCenterReport) itC.next();
					String key = yearWeekKey(ccr.getCostCenter(), ccr.getYear(), ccr.getWeek());
					Double qty = billedInAdvance.get(key);
					// Quantities of the same cost center and year/week are summed across the
					// advance lines; the last report line of a key is kept to rebuild the credit.
					billedInAdvance.put(key, (qty == null ? 0D : qty) + ccr.getQuantity());
					billedReportLines.put(key, ccr);
				}
			}
		}

		// difference per cost center and week, at the price of the week (or of the advance line)
		HashMap correctionReportLinesPerPrice = new HashMap();
		HashMap correctionInvoiceLinesPerPrice = new HashMap();
		for (Iterator itP = costCenterReportLinesPerPrice.keySet().iterator(); itP.hasNext();) {
			Double dPrice = (Double) itP.next();
			ArrayList reportLines = (ArrayList) costCenterReportLinesPerPrice.get(dPrice);
			double price = advancePrice != -999D ? advancePrice : dPrice.doubleValue();
			for (Iterator itR = reportLines.iterator(); itR.hasNext();) {
				CostCenterReport ccr = (CostCenterReport) itR.next();
				String key = yearWeekKey(ccr.getCostCenter(), ccr.getYear(), ccr.getWeek());
				// The key is removed, so afterwards billedInAdvance holds only the weeks that have
				// no RQA quantity now.
				Double billed = billedInAdvance.remove(key);
				// Example: 12 due now, 10 billed in advance gives +2; 8 due now gives -2, or 0
				// with rent period 1.
				double diff = ccr.getQuantity() - (billed == null ? 0D : billed.doubleValue());
				if (justAdditions && diff < 0) {
					diff = 0;
				}
				if (diff != 0) {
					ccrp.insertOrUpdateCostCenterReportHT(correctionReportLinesPerPrice, ccr.getCostCenter(), ccr.getYear(), ccr.getWeek(), diff, price);
					ccil.insertOrUpdateCostCenterInvoiceHT(correctionInvoiceLinesPerPrice, ccr.getCostCenter(), diff, price);
				}
			}
		}
		// weeks billed in advance without any RQA quantity now are credited completely
		if (!justAdditions) {
			// These remaining weeks are credited with their full advance quantity at the advance
			// price.
			for (Iterator<String> itB = billedInAdvance.keySet().iterator(); itB.hasNext();) {
				String key = itB.next();
				CostCenterReport ccr = billedReportLines.get(key);
				double qty = billedInAdvance.get(key).doubleValue();
				if (qty != 0 && advancePrice != -999D) {
					ccrp.insertOrUpdateCostCenterReportHT(correctionReportLinesPerPrice, ccr.getCostCenter(), ccr.getYear(), ccr.getWeek(), -qty, advancePrice);
					ccil.insertOrUpdateCostCenterInvoiceHT(correctionInvoiceLinesPerPrice, ccr.getCostCenter(), -qty, advancePrice);
				}
			}
		}
		createLinesPerPrice(invoiceHeader, plpc, correctionReportLinesPerPrice, correctionInvoiceLinesPerPrice,
				deliveredAmtIncludingNoChargePerPrice, 8L, true);
	}

	/**
	 * Rent per activity billed in advance: the daily RQA rent over the dates of the next period
	 * (sub type 7), and the corrections of the period billed in advance on the previous invoice.
	 */
	public void createRENTInAdvanceInvoiceLinesFromRQA(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList allDatesInInvoicePeriod,
			HashMap allInvoiceCorrectionTypesCodePerID, Date startDate, Date standardStartDate,
			InvoiceLineRentInvoiceEntities iLR_InvoiceEntities) throws ServerArchipelException {
		// Without distribution points, neither the advance lines nor their corrections are made.
		ArrayList allDipForCustAndPLPC = pdDistributionPoint.getAllDistrPointsForPLPC(plpc);
		if (allDipForCustAndPLPC == null || allDipForCustAndPLPC.isEmpty()) {
			return;
		}

		// corrections of the period billed in advance before
		InvoiceHeader previousIH = invoiceEntities.getPreviousIH();
		// The corrections of the previous advance are made before the new advance lines.
		if (previousIH != null && previousIH.getNextPeriodStartDate() != null && previousIH.getNextPeriodEndDate() != null) {
			SelectionCriteria sc1 = new SelectionCriteria();
			sc1.addCondition("invoiceHeader", 1, previousIH.getID(), 9);
			sc1.addCondition("product", 1, plpc.getProduct().getID(), 9);
			sc1.addCondition("sizedefinition", 1, plpc.getSizeDefinition().getID(), 9);
			sc1.addCondition("finishingMethod", 1, plpc.getFinishingMethod().getID(), 9);
			createRENTInAdvanceCorrectionInvoiceLinesFromRQA(sc1, invoiceHeader, plpc, previousIH, allInvoiceCorrectionTypesCodePerID,
					allDipForCustAndPLPC, false, standardStartDate, iLR_InvoiceEntities);
		}

		Date endDate = invoiceHeader.getNextPeriodEndDate() != null ? invoiceHeader.getNextPeriodEndDate() : invoiceHeader.getEndDate();
		// Without a next period on the header, the advance runs from startDate to the header's end
		// date.
		Date advanceStart = invoiceHeader.getNextPeriodStartDate() != null ? invoiceHeader.getNextPeriodStartDate() : startDate;
		custInvGen.write_debugMessage(3, "Create RENT in advance from RQA between " + advanceStart + " and " + endDate);
		createRENTInvoiceLinesFromRQA(invoiceHeader, plpc, allDatesInInvoicePeriod, advanceStart, endDate, allDipForCustAndPLPC, false, null,
				allInvoiceCorrectionTypesCodePerID, true, 1, false, false, standardStartDate, iLR_InvoiceEntities);
	}

	/**
	 * Daily rent from the RQA per distribution point of the plpc. For every day between startDate
	 * and endDate the rented quantity, the weekly rent price (price at the week end) and the
	 * discount are taken; days of a temporary delivery stop or outside the active period of the
	 * plpc are not billed. Days with equal quantity, price and discount form one invoice line
	 * detail. The daily data are kept as cost center history of the invoice, so a later invoice
	 * can correct them. With correction, the differences to the history of the corrected invoice
	 * (allCCHIDperDipHT, per distribution point) are billed instead.
	 */
	public void createRENTInvoiceLinesFromRQA(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList allDatesInInvoicePeriod,
			Date startDate, Date endDate, ArrayList allDipForCustAndPLPC, boolean correction, HashMap allCCHIDperDipHT,
			HashMap allInvoiceCorrectionTypesCodePerID, boolean inAdvance, int origin, boolean corectionsOnly, boolean isGAPCorrectionDate,
			Date standardStartDate, InvoiceLineRentInvoiceEntities iLR_InvoiceEntities) throws ServerArchipelException {
		// A missing date or a start after the end bills nothing.
		if (startDate == null || endDate == null || ABSUtil.compareSQLDates(startDate, endDate) > 0) {
			return;
		}
		if (allDipForCustAndPLPC == null || allDipForCustAndPLPC.isEmpty()) {
			allDipForCustAndPLPC = pdDistributionPoint.getAllDistrPointsForPLPC(plpc);
			if (allDipForCustAndPLPC == null || allDipForCustAndPLPC.isEmpty()) {
				return;
			}
		}
		// The day count is inclusive, for example the 1st to the 7th gives 7. It is capped by the
		// number of given period dates.
		int noOfDays = ABSUtil.getNoDaysInBetween(startDate, endDate) + 1;
		if (allDatesInInvoicePeriod != null && !allDatesInInvoicePeriod.isEmpty() && allDatesInInvoicePeriod.size() < noOfDays) {
			noOfDays = allDatesInInvoicePeriod.size();
		}

		// price and discount per day
		HashMap<Date, Double> rentPricesPerDate = iLR_InvoiceEntities != null
				? iLR_InvoiceEntities.getAllActiveRENTPricesPerDate(invoiceHeader, plpc, custInvGen) : null;
		ArrayList<Double> actualPrice = new ArrayList<Double>();
		ArrayList<Double> actualDiscount = new ArrayList<Double>();
		ArrayList<Double> calcPrice = new ArrayList<Double>();
		double discount = plpc.getCurrentDiscountValue(2);
		for (int i = 0; i < noOfDays; i++) {
			Date day = ABSUtil.getDatePlusDays(startDate, i);
			// Every day uses the price at the end of its week, so all days of one week share a
			// price.
			double price = rentPricesPerDate != null
					? ilR_UtilityBean.getPriceAtWeekend(ABSUtil.getDateLastDayOfWeek(day), rentPricesPerDate, false) : -999D;
			if (price == -999D) {
				price = plpc.getCurrentPriceValue(2);
			}
			actualPrice.add(price);
			actualDiscount.add(discount);
			calcPrice.add(price == -999D ? -999D : price / 7D);
		}

		ArrayList allInvoiceLineDetails = new ArrayList();
		InvoiceHeader correctedIH = null;
		for (Iterator itDip = allDipForCustAndPLPC.iterator(); itDip.hasNext();) {
			DistributionPoint dip = (DistributionPoint) itDip.next();

			ArrayList stopDates = pdTemporaryDeliveryStop.allDatesForTemporaryDeliveryStopForRent(plpc.getCustomerID(), plpc.getProduct().getID(),
					plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), dip.getID(), startDate, endDate);
			ArrayList<Integer> actualQuantity = new ArrayList<Integer>();
			ArrayList<Integer> rentStop = new ArrayList<Integer>();
			for (int i = 0; i < noOfDays; i++) {
				Date day = ABSUtil.getDatePlusDays(startDate, i);
				// A stop date is matched both as a date and in its text form.
				boolean stopped = stopDates != null && (stopDates.contains(day) || stopDates.contains(day.toString()));
				// Days on which the plpc is inactive get quantity 0, so no detail is made for
				// them.
				int qty = plpc.isActive(day) ? pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(plpc.getCustomerID(), plpc.getProduct().getID(),
						plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), day, dip.getID()) : 0;
				actualQuantity.add(qty);
				rentStop.add(stopped ? 1 : 0);
			}

			// keep the daily data of this invoice for later corrections
			CostCenterHistInvData cchid = new CostCenterHistInvData();
			cchid.setInvoiceHeader(invoiceHeader);
			cchid.setDistributionPoint(dip);
			cchid.setProduct(plpc.getProduct());
			cchid.setSizedefinition(plpc.getSizeDefinition());
			cchid.setFinishingMethod(plpc.getFinishingMethod());
			cchid.setCostCenter(dip.getCostCenter());
			cchid.setStartdate(startDate);
			cchid.setDaysInPeriod(noOfDays);
			cchid.setCc_actualquantity(actualQuantity);
			cchid.setCc_actualsampleqty(new ArrayList<Integer>());
			cchid.setCc_actualprice(actualPrice);
			cchid.setCc_actualdiscount(actualDiscount);
			cchid.setCc_rentstop(rentStop);
			cchid.setCc_calcprice(calcPrice);
			cchid.setOrigin(origin);
			// The history holds the actual quantities, not the billed differences, so a later
			// correction compares against what was really rented. It is recorded in correction
			// mode too.
			ArrayList allCCHID = invoiceHeader.getAllCostCenterHistInvData() != null ? invoiceHeader.getAllCostCenterHistInvData() : new ArrayList();
			allCCHID.add(cchid);
			invoiceHeader.setAllCostCenterHistInvData(allCCHID);

			ArrayList<Integer> quantityToBill = actualQuantity;
			if (correction && allCCHIDperDipHT != null) {
				CostCenterHistInvData oldCCHID = (CostCenterHistInvData) allCCHIDperDipHT.get(dip);
				if (oldCCHID != null) {
					// With several distribution points, the corrected invoice of the last one that
					// has history is kept.
					correctedIH = oldCCHID.getInvoiceHeader();
					ArrayList oldQuantity = oldCCHID.getCc_actualquantity();
					ArrayList oldRentStop = oldCCHID.getCc_rentstop();
					quantityToBill = new ArrayList<Integer>();
					for (int i = 0; i < noOfDays; i++) {
						int oldQty = oldQuantity != null && i < oldQuantity.size() ? ABSUtil.toInt(oldQuantity.get(i), 0) : 0;
						int oldStop = oldRentStop != null && i < oldRentStop.size() ? ABSUtil.toInt(oldRentStop.get(i), 0) : 0;
						int qty = actualQuantity.get(i);
						// Stopped days count as quantity 0 on both sides, so only real differences
						// are billed. Example: old 5, now 7 gives 2; old 5, now stopped gives -5;
						// old stopped, now 7 gives 7.
						if (rentStop.get(i) == 1) {
							qty = 0;
						}
						if (oldStop == 1) {
							oldQty = 0;
						}
						quantityToBill.add(qty - oldQty);
					}
					// the differences are billed, so the days are not stopped any more
					rentStop = new ArrayList<Integer>();
					for (int i = 0; i < noOfDays; i++) {
						rentStop.add(0);
					}
				}
			}
			allInvoiceLineDetails.addAll(createInvoiceLineDetails(invoiceHeader, plpc, dip, startDate, noOfDays, actualPrice, actualDiscount,
					quantityToBill, rentStop));
		}
		if (allInvoiceLineDetails.isEmpty()) {
			return;
		}
		// Sub types 7, 8 or 40 apply for in advance runs and for origin 1; otherwise the sub type
		// is 0.
		createInvoiceLines(invoiceHeader, plpc, allInvoiceLineDetails, correctedIH, inAdvance || origin == 1);
	}

	/**
	 * Corrections of the rent billed in advance on invoice ih: the daily RQA rent over the next
	 * period of ih compared with the cost center history stored with ih (selected by sc1).
	 */
	public void createRENTInAdvanceCorrectionInvoiceLinesFromRQA(SelectionCriteria sc1, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
			InvoiceHeader ih, HashMap allInvoiceCorrectionTypesCodePerID, ArrayList allDipForCustAndPLPC, boolean corectionsOnly,
			Date standardStartDate, InvoiceLineRentInvoiceEntities iLR_InvoiceEntities) throws ServerArchipelException {
		if (ih == null || ih.getNextPeriodStartDate() == null || ih.getNextPeriodEndDate() == null) {
			return;
		}
		HashMap allCCHIDperDipHT = new HashMap();
		ArrayList allOldCCHID = pdCostCenterHistInvData.getCollection(sc1);
		if (allOldCCHID != null) {
			for (Iterator it = allOldCCHID.iterator(); it.hasNext();) {
				CostCenterHistInvData oldCCHID = (CostCenterHistInvData) it.next();
				// One history entry per distribution point; if there are several, the last one
				// read wins.
				allCCHIDperDipHT.put(oldCCHID.getDistributionPoint(), oldCCHID);
			}
		}
		custInvGen.write_debugMessage(3, "Create Corrections for the previous RENT in Advance, process RQA between " + ih.getNextPeriodStartDate()
				+ " and " + ih.getNextPeriodEndDate());
		// The comparison covers the next period of the corrected invoice ih, not the current
		// invoice period.
		ArrayList allDatesInArrearPeriod = ABSUtil.calculateAllDatesInPeriod(ih.getNextPeriodStartDate(), ih.getNextPeriodEndDate());
		createRENTInvoiceLinesFromRQA(invoiceHeader, plpc, allDatesInArrearPeriod, ih.getNextPeriodStartDate(), ih.getNextPeriodEndDate(),
				allDipForCustAndPLPC, true, allCCHIDperDipHT, allInvoiceCorrectionTypesCodePerID, true, 1, corectionsOnly, false,
				standardStartDate, iLR_InvoiceEntities);
	}

	/**
	 * BM2 rent in advance: the units rented at the start of the next period, for every week end of
	 * the next period, reduced by the rent stop factor (closed days of the period), at the rent
	 * price valid in the next period. The lines get sub type 7 and are booked on the given cost
	 * center.
	 */
	public void createRENTInAdvanceInvoiceLinesFromRQA_BM2StartDate(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, CostCenter costCenter,
			Double rentStopFactor, ArrayList priceLists) throws ServerArchipelException {
		Date nextStart = invoiceHeader.getNextPeriodStartDate() != null ? invoiceHeader.getNextPeriodStartDate() : invoiceHeader.getStartDate();
		Date nextEnd = invoiceHeader.getNextPeriodEndDate();
		// Nothing is billed without a next period end, without a cost center, or when the plpc is
		// inactive at the start of the next period.
		if (nextEnd == null || costCenter == null || !plpc.isActive(nextStart)) {
			return;
		}
		int quantity = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(),
				plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), nextStart);
		// The quantity is read once, at the start of the next period, and is used for every week
		// end.
		if (quantity <= 0) {
			return;
		}
		double factor = rentStopFactor != null ? rentStopFactor.doubleValue() : 1D;
		double price = getRentPriceInFuture(plpc, invoiceHeader, priceLists, -1);
		if (price == -999D) {
			price = plpc.getCurrentPriceValue(2);
		}
		custInvGen.write_debugMessage(3, "BM2 RENT in advance from RQA: quantity=" + quantity + ", rent stop factor=" + factor + ", price=" + price);

		HashMap costCenterReportLinesPerPrice = new HashMap();
		HashMap costCenterInvoiceLinesPerPrice = new HashMap();
		ArrayList<Date> weekEnds = ABSUtil.calculateAllEndOfWeekDates(nextStart, nextEnd);
		for (Iterator<Date> it = weekEnds.iterator(); it.hasNext();) {
			Date weekEnd = it.next();
			// Example: 10 units with a rent stop factor of 0.8 gives 8 per week end. Without a
			// factor the full quantity is billed.
			double qty = quantity * factor;
			ccrp.insertOrUpdateCostCenterReportHT(costCenterReportLinesPerPrice, costCenter, ABSUtil.getYearNumberOfWeek(weekEnd),
					ABSUtil.getWeekNumber(weekEnd), qty, price);
			ccil.insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, costCenter, qty, price);
		}
		createLinesPerPrice(invoiceHeader, plpc, costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice, null, 7L, false);
	}

	/**
	 * Builds rent lines from invoice line details: details with the same line type, correction
	 * type, period, period price and period discount form one line. Quantities and amounts are
	 * summed per cost center; the cost center report lines are spread over the weeks of the
	 * period (first and last week pro rata). In advance, the lines get sub type 8 for a
	 * correction, 40 for detail line type 2 and 7 otherwise.
	 */
	public void createInvoiceLines(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList invoiceLineDetails,
			InvoiceHeader correctedIH, boolean inAdvance) throws ServerArchipelException {
		if (invoiceLineDetails == null || invoiceLineDetails.isEmpty()) {
			return;
		}
		LinkedHashMap<String, ArrayList<InvoiceLineDetail>> detailsPerLine = new LinkedHashMap<String, ArrayList<InvoiceLineDetail>>();
		for (Iterator it = invoiceLineDetails.iterator(); it.hasNext();) {
			InvoiceLineDetail ild = (InvoiceLineDetail) it.next();
			if (ild.getCorrectionType() != null) {
				// The correction type is loaded first because its code is part of the key.
				pdInvoiceCorrectionType.loadInfo(ild.getCorrectionType());
			}
			String key = ild.getDetailLineType() + (ild.getCorrectionType() == null ? "000" : ild.getCorrectionType().getCode())
					+ ild.getStartdate() + ild.getEnddate() + ild.getInvPeriodPrice() + ild.getInvPeriodDiscount();
			ArrayList<InvoiceLineDetail> details = detailsPerLine.get(key);
			if (details == null) {
				details = new ArrayList<InvoiceLineDetail>();
				detailsPerLine.put(key, details);
			}
			details.add(ild);
		}

		int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
		for (Iterator<ArrayList<InvoiceLineDetail>> itLines = detailsPerLine.values().iterator(); itLines.hasNext();) {
			ArrayList<InvoiceLineDetail> details = itLines.next();
			long sumInvQty = 0;
			double sumInvCalcAmount = 0;
			LinkedHashMap<CostCenter, CostCenterInvoiceLine> ccInvoiceLines = new LinkedHashMap<CostCenter, CostCenterInvoiceLine>();
			InvoiceLineDetail ild = null;
			for (Iterator<InvoiceLineDetail> it = details.iterator(); it.hasNext();) {
				ild = it.next();
				sumInvQty += ild.getInvQty();
				sumInvCalcAmount += ild.getInvCalcAmount();
				// Details of line type 2 count in the line totals but get no cost center line.
				if (ild.getDetailLineType() != 2 && ild.getCostCenter() != null) {
					CostCenterInvoiceLine ccLine = ccInvoiceLines.get(ild.getCostCenter());
					if (ccLine == null) {
						ccLine = new CostCenterInvoiceLine();
						ccLine.setCostCenter(ild.getCostCenter());
						ccInvoiceLines.put(ild.getCostCenter(), ccLine);
					}
					ccLine.setQuantity(ccLine.getQuantity() + ild.getInvQty());
					ccLine.setAmount(ccLine.getAmount() + ild.getInvCalcAmount());
				}
			}
			// ild is the last detail of the group; its price and discount stand for the whole
			// group, as the grouping key guarantees.
			InvoiceLineProduct ilp = createProductInvoiceLine(invoiceEntities.getInvoiceLineTypes().get(1), invoiceHeader,
					plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(),
					plpc.getBillingMethod(), plpc.getSoilCountMethod(), ild.getInvCalcPrice(), ild.getInvPeriodDiscount(), sumInvQty, 0, 0L,
					ABSUtil.round(sumInvCalcAmount, decimals + 2), getRentBusinessUnitID(plpc), 0, "", plpc, 0, 0D);
			ilp.setStartdate(ild.getStartdate());
			ilp.setEnddate(ild.getEnddate());
			ilp.setBasePrice(ild.getInvPeriodPrice());
			ilp.setInvoiceCorrectionType(ild.getCorrectionType());
			ilp.setCorrectedInvoiceHeader(correctedIH);
			ilp.setExtend(ild.getDetailLineType() != 2);
			if (inAdvance) {
				if (ild.getCorrectionType() != null || correctedIH != null) {
					ilp.setInvoiceLineSubType(8L);
				} else {
					ilp.setInvoiceLineSubType(ild.getDetailLineType() == 2 ? 40L : 7L);
				}
			} else {
				ilp.setInvoiceLineSubType(0L);
			}
			ArrayList allCostCenterInvoiceLines = new ArrayList(ccInvoiceLines.values());
			ilp.setAllCostCenterInvoiceLines(allCostCenterInvoiceLines);
			ilp.setAllCostCenterReportLines(spreadOverWeeks(allCostCenterInvoiceLines, ild.getStartdate(), ild.getEnddate()));
			ilp.setAllInvoiceLineDetails(details);
		}
	}

	/* ------------------------------------------------------------------------------------------ */

	/**
	 * Fills the cost center maps per price from the RQA per cost center at the week ends of the
	 * helper dates that lie in the period and in the active period of the plpc.
	 */
	private void collectRQAPerWeekEnd(InvoiceHeader invoiceHeader, ArrayList<Date> helperDates, ProductListPerCustomer plpc,
			HashMap<Date, Double> allActiveRENTPricesPerDate, Date startDate, Date endDate, boolean inAdvance,
			HashMap costCenterReportLinesPerPrice, HashMap costCenterInvoiceLinesPerPrice) throws ServerArchipelException {
		ArrayList endWeekends = helperDates;
		long frequencyID = invoiceHeader.getInvoiceFrequency().getID();
		// For these frequencies only the last helper date is read, so one week end is billed.
		// helperDates must not be empty here.
		if (frequencyID == 115L || frequencyID == 112L || isMonthlyPrice1(frequencyID)) {
			endWeekends = new ArrayList();
			endWeekends.add(helperDates.get(helperDates.size() - 1));
		}
		HashMap<String, Integer> minQuantityPerCCPerYearWeek = new HashMap<String, Integer>();
		ArrayList costCenterReportLinesRQA = pdRentalQuantityAdjustment.getRQAtoInvoicePerCostCenter(invoiceHeader.getCustomer().getID(),
				plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), endWeekends, -1,
				minQuantityPerCCPerYearWeek);
		if (costCenterReportLinesRQA == null || costCenterReportLinesRQA.isEmpty()) {
			return;
		}
		Date firstWeekEnd = startDate != null ? ABSUtil.getDateLastDayOfWeek(startDate) : null;
		Date lastWeekEnd = endDate != null ? ABSUtil.getDateLastDayOfWeek(endDate) : null;
		for (Iterator it = costCenterReportLinesRQA.iterator(); it.hasNext();) {
			CostCenterReport ccri = (CostCenterReport) it.next();
			Date endOfWeek = ABSUtil.getDateLastDayOfWeek(ABSUtil.getDateFromYearWeekDayClear(ccri.getYear(), ccri.getWeek(),
					Calendar.getInstance().getFirstDayOfWeek()));
			// RQA weeks whose week end lies before the first or after the last week end of the
			// period, or in which the plpc is inactive, are skipped.
			if ((firstWeekEnd != null && ABSUtil.compareSQLDates(endOfWeek, firstWeekEnd) < 0)
					|| (lastWeekEnd != null && ABSUtil.compareSQLDates(endOfWeek, lastWeekEnd) > 0) || !plpc.isActive(endOfWeek)) {
				continue;
			}
			double price = allActiveRENTPricesPerDate != null ? ilR_UtilityBean.getPriceAtWeekend(endOfWeek, allActiveRENTPricesPerDate, false) : -999D;
			// Outside advance billing the -999 "no price" value stays as the map key.
			// createLinesPerPrice then leaves the amount at 0 for it.
			if (inAdvance && price == -999D) {
				price = plpc.getCurrentPriceValue(2);
			}
			custInvGen.write_debugMessage(4, "RQA: cost center=" + ccri.getCostCenter().getID() + ", YEAR=" + ccri.getYear() + ", WEEK="
					+ ccri.getWeek() + ", quantity=" + ccri.getQuantity() + ", price=" + price);
			ccrp.insertOrUpdateCostCenterReportHT(costCenterReportLinesPerPrice, ccri.getCostCenter(), ccri.getYear(), ccri.getWeek(),
					ccri.getQuantity(), price);
			ccil.insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, ccri.getCostCenter(), ccri.getQuantity(), price);
		}
	}

	/**
	 * One rent line per price from the cost center maps. With net prices the discount is folded
	 * into the price. Lines without quantity are skipped; negative quantities only when allowed
	 * (corrections).
	 */
	private void createLinesPerPrice(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, HashMap costCenterReportLinesPerPrice,
			HashMap costCenterInvoiceLinesPerPrice, HashMap deliveredAmtIncludingNoChargePerPrice, long subType, boolean allowNegative)
			throws ServerArchipelException {
		if (costCenterReportLinesPerPrice == null || costCenterReportLinesPerPrice.isEmpty()) {
			return;
		}
		double discount = plpc.getCurrentDiscountValue(2);
		int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2;
		for (Iterator it = costCenterReportLinesPerPrice.keySet().iterator(); it.hasNext();) {
			Double dPrice = (Double) it.next();
			ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(dPrice);
			ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(dPrice);
			double price = dPrice.doubleValue();
			double discount1 = discount;
			// With net prices the discount is folded into the price and the line discount becomes
			// 0; the -999 value is left as it is.
			if (settingsAndModules.isNETPRICEONINVOICE() && price != -999D) {
				price = getNETPrice(price, discount1, invoiceHeader.getCustomer().getCurrency().getDecimals());
				discount1 = 0D;
			}
			double quantity = ccrp.processCostCenterReport(costCenterReportLines, price, discount1, decimals, plpc.getFinishingMethod().getPriceFactor());
			// Zero quantities never make a line; negative ones only when allowNegative is set (the
			// correction lines of sub type 8).
			if (quantity == 0D || (quantity < 0D && !allowNegative)) {
				continue;
			}
			double notRoundedAmount = 0D;
			if (price != -999D) {
				notRoundedAmount = processCostCenterInvoiceFillDelQty(costCenterInvoiceLines, price, discount1, decimals,
						deliveredAmtIncludingNoChargePerPrice, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			}
			int deliveredAmt = deliveredAmtIncludingNoChargePerPrice != null
					? ilR_UtilityBean.getDeliveredAmtIncludingNoChargefromHTHT(dPrice, deliveredAmtIncludingNoChargePerPrice) : 0;
			InvoiceLineProduct invLine = createProductInvoiceLine(invoiceEntities.getInvoiceLineTypes().get(1), invoiceHeader,
					plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(),
					plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount1, quantity, deliveredAmt, 0L, notRoundedAmount,
					getRentBusinessUnitID(plpc), 0, "", plpc, 0, 0D);
			// Sub type 0 keeps whatever createProductInvoiceLine sets.
			if (subType != 0L) {
				invLine.setInvoiceLineSubType(subType);
			}
			invLine.setAllCostCenterReportLines(costCenterReportLines);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
		}
	}

	/**
	 * Invoice line details of one distribution point: consecutive days with the same quantity,
	 * price and discount form one detail. The detail price is the weekly price for the number of
	 * days (price * days / 7); stopped days and days without price are left out.
	 */
	private ArrayList<InvoiceLineDetail> createInvoiceLineDetails(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, DistributionPoint dip,
			Date startDate, int noOfDays, ArrayList<Double> actualPrice, ArrayList<Double> actualDiscount, ArrayList<Integer> quantity,
			ArrayList<Integer> rentStop) {
		ArrayList<InvoiceLineDetail> details = new ArrayList<InvoiceLineDetail>();
		int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2;
		int first = -1;
		// The loop runs one step past the last day (i == noOfDays, never billable) so that a run
		// still open at the end gets flushed. Example: 10 days, days 0-3 with quantity 5, day 4
		// stopped, days 5-9 with quantity 6 give two details, days 0-3 and days 5-9.
		for (int i = 0; i <= noOfDays; i++) {
			boolean billable = i < noOfDays && rentStop.get(i) == 0 && quantity.get(i) != 0 && actualPrice.get(i) != -999D;
			boolean sameAsFirst = billable && first >= 0 && quantity.get(i).equals(quantity.get(first))
					&& actualPrice.get(i).equals(actualPrice.get(first)) && actualDiscount.get(i).equals(actualDiscount.get(first));
			if (first >= 0 && !sameAsFirst) {
				int days = i - first;
				double periodPrice = actualPrice.get(first);
				double periodDiscount = actualDiscount.get(first);
				// The weekly price is scaled to the days of the run. Example: a weekly price of 14
				// over 4 days gives 8; with quantity 5 and 10% discount the amount is 5 * 8 * 0.9
				// = 36.
				double calcPrice = ABSUtil.round(periodPrice * days / 7D, decimals);
				long qty = quantity.get(first);
				InvoiceLineDetail ild = new InvoiceLineDetail();
				ild.setInvoiceHeader(invoiceHeader);
				ild.setProduct(plpc.getProduct());
				ild.setSizedefinition(plpc.getSizeDefinition());
				ild.setFinishingMethod(plpc.getFinishingMethod());
				ild.setDistributionPoint(dip);
				ild.setCostCenter(dip.getCostCenter());
				ild.setStartdate(ABSUtil.getDatePlusDays(startDate, first));
				ild.setEnddate(ABSUtil.getDatePlusDays(startDate, i - 1));
				ild.setDetailLineType(1);
				ild.setInvQty(qty);
				ild.setInvPeriodPrice(periodPrice);
				ild.setInvPeriodDiscount(periodDiscount);
				ild.setInvCalcPrice(calcPrice);
				ild.setInvCalcAmount(ABSUtil.round(qty * calcPrice * (100D - periodDiscount) / 100D, decimals));
				// Price type 1 only when one detail covers every day of the period.
				ild.setRentPeriodPriceType(days == noOfDays ? 1 : 0);
				details.add(ild);
				first = -1;
			}
			if (billable && first < 0) {
				first = i;
			}
		}
		return details;
	}

	/**
	 * Cost center report lines per week of the period from the cost center invoice lines; the
	 * first and the last week are pro rata for the days of the period in that week.
	 */
	private ArrayList spreadOverWeeks(ArrayList allCostCenterInvoiceLines, Date startDate, Date endDate) {
		ArrayList allCostCenterReportLines = new ArrayList();
		if (startDate == null || endDate == null) {
			return allCostCenterReportLines;
		}
		ArrayList<Date> weekEnds = ABSUtil.calculateAllEndOfWeekDates(startDate, endDate);
		Date lastWeekEnd = ABSUtil.getDateLastDayOfWeek(endDate);
		// The week end of endDate is added if the computed week ends stop before it, so the last
		// partial week still gets a report line.
		if (weekEnds.isEmpty() || ABSUtil.compareSQLDates(weekEnds.get(weekEnds.size() - 1), lastWeekEnd) < 0) {
			weekEnds.add(lastWeekEnd);
		}
		for (Iterator it = allCostCenterInvoiceLines.iterator(); it.hasNext();) {
			CostCenterInvoiceLine ccLine = (CostCenterInvoiceLine) it.next();
			for (Iterator<Date> itW = weekEnds.iterator(); itW.hasNext();) {
				Date weekEnd = itW.next();
				Date weekStart = ABSUtil.getDatePlusDays(weekEnd, -6);
				Date from = ABSUtil.compareSQLDates(weekStart, startDate) < 0 ? startDate : weekStart;
				Date to = ABSUtil.compareSQLDates(weekEnd, endDate) > 0 ? endDate : weekEnd;
				int days = ABSUtil.getNoDaysInBetween(from, to) + 1;
				// Weeks that do not overlap the period are skipped.
				if (days <= 0) {
					continue;
				}
				CostCenterReport cri = new CostCenterReport();
				cri.setCostCenter(ccLine.getCostCenter());
				cri.setYear(ABSUtil.getYearNumberOfWeek(weekEnd));
				cri.setWeek(ABSUtil.getWeekNumber(weekEnd));
				// Partial weeks are pro rata. Example: quantity 7 with 3 days of the period in
				// that week gives 3.
				cri.setQuantity(days >= 7 ? ccLine.getQuantity() : ccLine.getQuantity() * days / 7.0);
				cri.setAmount(ccLine.getAmount());
				allCostCenterReportLines.add(cri);
			}
		}
		return allCostCenterReportLines;
	}

	private String yearWeekKey(CostCenter costCenter, int year, int week) {
		// Cost center id 0 stands for no cost center; the separators keep the three parts from
		// running together.
		return (costCenter != null ? costCenter.getID() : 0L) + "*" + year + "*" + week;
	}

	private long getRentBusinessUnitID(ProductListPerCustomer plpc) {
		// Without a rent business unit on the plpc, the session's current business unit is used.
		return plpc.getRentBusinessUnit() != null ? plpc.getRentBusinessUnit().getID() : session.getCurrentBusinessUnit().getID();
	}
}
