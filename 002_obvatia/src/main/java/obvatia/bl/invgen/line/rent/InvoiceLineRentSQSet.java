package obvatia.bl.invgen.line.rent;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.SQSetInCirculation;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * RENT invoice lines (type 1) from the status quo sets in circulation: garments billed per set
 * of a number of changes per week (billing method 1 with changes per week). The quantity of a
 * status quo week is the number of employments charged, booked on the cost center of the
 * distribution point.
 *
 * In arrear every week from the start date up to the last week before the invoice end date is
 * billed (monthly-like frequencies: the last week only); in an advance run the arrear billing
 * resumes after the last correction week. With a next period the sets of the last status quo week
 * are billed for every week of the next period (sub type 7), and the weeks billed in advance
 * before are corrected by the change against the first correction week (sub type 8).
 */
@Service
@Scope("prototype")
public class InvoiceLineRentSQSet extends AbstractInvoiceLineGenerator {

	/**
	 * Defaults to invoice line type 1 (RENT) and sub type 0, so the lines keep the sub type that
	 * createProductInvoiceLine gives them.
	 */
	InvoiceLineRentSQSet() {
		this(1, 0);
	}

	protected InvoiceLineRentSQSet(int invoiceLineType, int invoiceLineSubType) {
		super(invoiceLineType, invoiceLineSubType);
	}

	@SuppressWarnings("unchecked")
	public void createRENTInvoiceLinesFromSQSet(InvoiceHeader invoiceHeader, Date startDate, ProductListPerCustomer dummyPLPC, int changesPerWeek,
			HashMap deliveredAmtIncludingNoChargeCC, HashMap deliveredAmtIncludingNoChargePerPrice, HashMap allActiveRENTPricesPerDateForSize,
			int startYearCorrections, int startWeekCorrections, int endYearCorrections, int endWeekCorrections, ArrayList priceLists,
			ArrayList<SizeDefinition> sizesInvoicedPerCPFM, ProductListPerCustomer plpc, InvoiceLineRentInvoiceEntities iLR_InvoiceEntities)
			throws ServerArchipelException {

		ArrayList<SQSetInCirculation> sqLines = (ArrayList<SQSetInCirculation>) custInvGen.getInitialCollection(CustomerCollection.SQSETS);
		// With no sets or no start date no line is made, not even the advance lines of the next
		// period.
		if (sqLines == null || sqLines.isEmpty() || startDate == null) {
			return;
		}
		// A dummy product list line, when given, carries the lines and the matching instead of
		// plpc.
		ProductListPerCustomer linePLPC = dummyPLPC != null ? dummyPLPC : plpc;

		// Year and week are packed as year * 100 + week, so week 52 of one year sorts below week 1
		// of the next year and plain int comparisons order the weeks.
		int startYW = ABSUtil.getYearNumberOfWeek(startDate) * 100 + ABSUtil.getWeekNumber(startDate);
		Date lastDateFromWeekBeforeEndDate = ABSUtil.getPrevEndOfWeekBeforeDate(invoiceHeader.getEndDate());
		int endYW = ABSUtil.getYearNumberOfWeek(lastDateFromWeekBeforeEndDate) * 100 + ABSUtil.getWeekNumber(lastDateFromWeekBeforeEndDate);
		// december rule: an end week still in the previous year falls back to the start week
		if (startYW > endYW && endYW % 100 > 50) {
			endYW = startYW;
		}
		long frequencyID = invoiceHeader.getInvoiceFrequency().getID();
		// For these frequencies only the sets of the end week itself are billed, not every week
		// from the start.
		boolean lastWeekOnly = frequencyID == 112L || frequencyID == 115L || isMonthlyPrice1(frequencyID);
		int startCorrYW = startYearCorrections * 100 + startWeekCorrections;
		int endCorrYW = endYearCorrections * 100 + endWeekCorrections;
		boolean inAdvance = invoiceHeader.getNextPeriodStartDate() != null && invoiceHeader.getNextPeriodEndDate() != null;

		custInvGen.write_debugMessage(3, "process SQSetInCirculation: changes per week=" + changesPerWeek + ", start year/week=" + startYW
				+ ", end year/week=" + endYW);

		// rent in arrear: no next period, or weekly prices with weeks left after the corrections
		if (!inAdvance || (!lastWeekOnly && endCorrYW + 1 <= endYW)) {
			// Weeks up to the last correction week are handled by the correction block below, so
			// an advance run starts the arrear billing one week after it.
			int fromYW = inAdvance ? endCorrYW + 1 : startYW;
			HashMap reportPerPrice = new HashMap();
			HashMap invoicePerPrice = new HashMap();
			for (Iterator<SQSetInCirculation> it = sqLines.iterator(); it.hasNext();) {
				SQSetInCirculation sq = it.next();
				int yw = yearWeek(sq);
				boolean dateOk = lastWeekOnly ? yw == endYW : yw >= fromYW && yw <= endYW;
				// Sets with zero employments charged would only add zero quantities, so they are
				// skipped.
				if (!dateOk || !matches(linePLPC, sq, changesPerWeek, sizesInvoicedPerCPFM) || sq.getNumberEmploymentsCharge() == 0) {
					continue;
				}
				double price = getPrice(invoiceHeader, linePLPC, sq, changesPerWeek, allActiveRENTPricesPerDateForSize);
				addSet(sq, sq.getStatusQuoHeader().getYear(), sq.getStatusQuoHeader().getWeek(), sq.getNumberEmploymentsCharge(), price,
						reportPerPrice, invoicePerPrice);
			}
			// Sub type 0 keeps the default sub type, and negative quantities are dropped here.
			createLinesPerPrice(invoiceHeader, linePLPC, reportPerPrice, invoicePerPrice, deliveredAmtIncludingNoChargePerPrice, 0L, false);
		}

		if (!inAdvance) {
			return;
		}

		// corrections of the weeks billed in advance before, against the first correction week
		if (startCorrYW > 0 && endCorrYW >= startCorrYW) {
			// The first correction week is the reference. Its quantities are summed per cost
			// center, including sets with zero employments.
			HashMap<Long, Integer> referenceQty = new HashMap<Long, Integer>();
			for (Iterator<SQSetInCirculation> it = sqLines.iterator(); it.hasNext();) {
				SQSetInCirculation sq = it.next();
				if (yearWeek(sq) == startCorrYW && matches(linePLPC, sq, changesPerWeek, sizesInvoicedPerCPFM)) {
					long ccID = getCostCenter(sq).getID();
					Integer qty = referenceQty.get(ccID);
					referenceQty.put(ccID, (qty == null ? 0 : qty) + sq.getNumberEmploymentsCharge());
				}
			}
			// With rent period 1 only increases over the reference are billed; decreases are
			// clamped to 0 and not credited.
			boolean justAdditions = invoiceHeader.getCustomer().getRentPeriod() == 1;
			HashMap<String, Integer> qtyPerCCWeek = new HashMap<String, Integer>();
			HashMap<String, SQSetInCirculation> setPerCCWeek = new HashMap<String, SQSetInCirculation>();
			for (Iterator<SQSetInCirculation> it = sqLines.iterator(); it.hasNext();) {
				SQSetInCirculation sq = it.next();
				int yw = yearWeek(sq);
				// The reference week itself is excluded, so only the weeks after it up to the last
				// correction week are compared.
				if (yw <= startCorrYW || yw > endCorrYW || !matches(linePLPC, sq, changesPerWeek, sizesInvoicedPerCPFM)) {
					continue;
				}
				// The key is the cost center ID and the year/week, for example "12*815". Sets
				// without a cost center all fall under ID 0.
				String key = getCostCenter(sq).getID() + "*" + yw;
				Integer qty = qtyPerCCWeek.get(key);
				qtyPerCCWeek.put(key, (qty == null ? 0 : qty) + sq.getNumberEmploymentsCharge());
				// Only the last set seen for a key is kept. Its price and status quo week are used
				// for the whole difference of that key.
				setPerCCWeek.put(key, sq);
			}
			HashMap reportPerPrice = new HashMap();
			HashMap invoicePerPrice = new HashMap();
			for (Iterator<String> it = qtyPerCCWeek.keySet().iterator(); it.hasNext();) {
				String key = it.next();
				SQSetInCirculation sq = setPerCCWeek.get(key);
				Integer reference = referenceQty.get(getCostCenter(sq).getID());
				// Example: a reference of 10 and a week total of 12 give +2. A week total of 8
				// gives -2, which is credited unless just additions apply.
				int diff = qtyPerCCWeek.get(key) - (reference == null ? 0 : reference.intValue());
				if (justAdditions && diff < 0) {
					diff = 0;
				}
				if (diff != 0) {
					double price = getPrice(invoiceHeader, linePLPC, sq, changesPerWeek, allActiveRENTPricesPerDateForSize);
					addSet(sq, sq.getStatusQuoHeader().getYear(), sq.getStatusQuoHeader().getWeek(), diff, price, reportPerPrice, invoicePerPrice);
				}
			}
			// Sub type 8 allows negative quantities. No delivered amounts are passed, so the
			// delivered amount on these lines is 0.
			createLinesPerPrice(invoiceHeader, linePLPC, reportPerPrice, invoicePerPrice, null, 8L, true);
		}

		// advance: the sets of the last status quo week for every week of the next period
		int lastYW = 0;
		for (Iterator<SQSetInCirculation> it = sqLines.iterator(); it.hasNext();) {
			SQSetInCirculation sq = it.next();
			if (matches(linePLPC, sq, changesPerWeek, sizesInvoicedPerCPFM)) {
				lastYW = Math.max(lastYW, yearWeek(sq));
			}
		}
		if (lastYW == 0) {
			return;
		}
		// -999 means no future price was found. Each set then falls back to its own status quo
		// price.
		double futurePrice = getRentPriceInFuture(linePLPC, invoiceHeader, priceLists, changesPerWeek);
		// Each set of the last week is added once per week end in the next period, under that
		// week's year and week.
		ArrayList<Date> weekEnds = ABSUtil.calculateAllEndOfWeekDates(invoiceHeader.getNextPeriodStartDate(), invoiceHeader.getNextPeriodEndDate());
		HashMap reportPerPrice = new HashMap();
		HashMap invoicePerPrice = new HashMap();
		for (Iterator<SQSetInCirculation> it = sqLines.iterator(); it.hasNext();) {
			SQSetInCirculation sq = it.next();
			if (yearWeek(sq) != lastYW || !matches(linePLPC, sq, changesPerWeek, sizesInvoicedPerCPFM) || sq.getNumberEmploymentsCharge() == 0) {
				continue;
			}
			double price = futurePrice != -999D ? futurePrice : getPrice(invoiceHeader, linePLPC, sq, changesPerWeek, allActiveRENTPricesPerDateForSize);
			for (Iterator<Date> itW = weekEnds.iterator(); itW.hasNext();) {
				Date weekEnd = itW.next();
				addSet(sq, ABSUtil.getYearNumberOfWeek(weekEnd), ABSUtil.getWeekNumber(weekEnd), sq.getNumberEmploymentsCharge(), price,
						reportPerPrice, invoicePerPrice);
			}
		}
		custInvGen.write_debugMessage(3, "RENT in advance from SQSetInCirculation of year/week " + lastYW + " for " + weekEnds.size() + " weeks");
		// Sub type 7 marks the advance lines of the next period.
		createLinesPerPrice(invoiceHeader, linePLPC, reportPerPrice, invoicePerPrice, deliveredAmtIncludingNoChargePerPrice, 7L, false);
	}

	/**
	 * Uses the same year * 100 + week packing as the start and end weeks, so the comparisons line
	 * up.
	 */
	private int yearWeek(SQSetInCirculation sq) {
		return sq.getStatusQuoHeader().getYear() * 100 + sq.getStatusQuoHeader().getWeek();
	}

	/** Same product, finishing method and changes per week, and same size (a "*" plpc: a size not invoiced yet). */
	private boolean matches(ProductListPerCustomer plpc, SQSetInCirculation sq, int changesPerWeek, ArrayList<SizeDefinition> sizesInvoicedPerCPFM) {
		// A set whose changes per week is null never matches.
		if (plpc.getProduct().getID() != sq.getProduct().getID() || plpc.getFinishingMethod().getID() != sq.getFinishingMethod().getID()
				|| sq.getChangesPerWeek() == null || sq.getChangesPerWeek().intValue() != changesPerWeek) {
			return false;
		}
		// A "*" size matches every size not yet in sizesInvoicedPerCPFM; with a null list it
		// matches every size.
		if (plpc.getSizeDefinition().getCode().equals("*")) {
			if (sizesInvoicedPerCPFM != null) {
				for (Iterator<SizeDefinition> it = sizesInvoicedPerCPFM.iterator(); it.hasNext();) {
					if (it.next().getID() == sq.getSizeDefinition().getID()) {
						return false;
					}
				}
			}
			return true;
		}
		return plpc.getSizeDefinition().getID() == sq.getSizeDefinition().getID();
	}

	/**
	 * Falls back to a new cost center with ID 0, so sets without a distribution point or cost
	 * center are still grouped and billed.
	 */
	private CostCenter getCostCenter(SQSetInCirculation sq) {
		return sq.getDistributionPoint() != null && sq.getDistributionPoint().getCostCenter() != null
				? sq.getDistributionPoint().getCostCenter() : new CostCenter(0L);
	}

	/**
	 * Price of the set: for another size than the plpc the changes-per-week price of that size at
	 * the status quo date, else the price at the status quo week end; the current rent price of
	 * the plpc when none is found. Frequency 115 shows the monthly price.
	 */
	private double getPrice(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, SQSetInCirculation sq, int changesPerWeek,
			HashMap allActiveRENTPricesPerDate) throws ServerArchipelException {
		// -999 marks "no price found yet" and steers each fallback below.
		double price = -999D;
		// The size-specific changes-per-week price is only looked up for a size other than the
		// plpc's own.
		if (sq.getSizeDefinition().getID() != plpc.getSizeDefinition().getID()) {
			GenericRentPrice rentPrice = pdPrices.findChangesPerWeekPrice(2, changesPerWeek, invoiceHeader.getCustomer().getID(),
					plpc.getProduct().getID(), sq.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
					sq.getStatusQuoHeader().getStatusQuoDate(), true);
			if (rentPrice != null) {
				price = rentPrice.getPrice();
				if (invoiceHeader.getInvoiceFrequency().getID() == 115L) {
					price = transformInMonthlyPrice(price, invoiceHeader, 4.33, settingsAndModules.hasModule("BM2EXCESS"),
							settingsAndModules.getCoefficientCalculationSS());
				}
			}
		}
		// Second fallback: the active price at the end of the status quo week.
		if (price == -999D && allActiveRENTPricesPerDate != null) {
			price = ilR_UtilityBean.getPriceAtWeekend(ABSUtil.getDateLastDayOfWeek(sq.getStatusQuoHeader().getStatusQuoDate()),
					allActiveRENTPricesPerDate, false);
		}
		// Last fallback: the plpc's current price of type 2.
		if (price == -999D) {
			price = plpc.getCurrentPriceValue(2);
		}
		return price;
	}

	private void addSet(SQSetInCirculation sq, int year, int week, int quantity, double price, HashMap reportPerPrice, HashMap invoicePerPrice) {
		CostCenter costCenter = getCostCenter(sq);
		custInvGen.write_debugMessage(4, "SqSetInCircID=" + sq.getID() + ", CHANGES=" + sq.getChangesPerWeek() + ", NOEMPL=" + quantity + ", YEAR="
				+ year + ", WEEK=" + week + ", price=" + price);
		ccrp.insertOrUpdateCostCenterReportHT(reportPerPrice, costCenter, year, week, (double) quantity, price);
		ccil.insertOrUpdateCostCenterInvoiceHT(invoicePerPrice, costCenter, (double) quantity, price);
	}

	/** One rent line per price; with net prices the discount is folded into the price. */
	private void createLinesPerPrice(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, HashMap reportPerPrice, HashMap invoicePerPrice,
			HashMap deliveredAmtIncludingNoChargePerPrice, long subType, boolean allowNegative) throws ServerArchipelException {
		if (reportPerPrice.isEmpty()) {
			return;
		}
		// Two extra decimals keep the quantity and amount precise before the final rounding.
		int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2;
		for (Iterator it = reportPerPrice.keySet().iterator(); it.hasNext();) {
			Double dPrice = (Double) it.next();
			ArrayList reportLines = (ArrayList) reportPerPrice.get(dPrice);
			ArrayList invoiceLines = (ArrayList) invoicePerPrice.get(dPrice);
			double price = dPrice.doubleValue();
			double discount = plpc.getCurrentDiscountValue(2);
			// With net prices on the invoice the discount is folded into the price and then
			// zeroed, so it is not applied twice. The -999 price is left as it is.
			if (settingsAndModules.isNETPRICEONINVOICE() && price != -999D) {
				price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
				discount = 0D;
			}
			double quantity = ccrp.processCostCenterReport(reportLines, price, discount, decimals, plpc.getFinishingMethod().getPriceFactor());
			// Zero quantities are never billed. Negative quantities are billed only when
			// allowNegative is set, which is the case for corrections.
			if (quantity == 0D || (quantity < 0D && !allowNegative)) {
				continue;
			}
			double notRoundedAmount = 0D;
			// A -999 price leaves the amount at 0.
			if (price != -999D) {
				notRoundedAmount = processCostCenterInvoiceFillDelQty(invoiceLines, price, discount, decimals, deliveredAmtIncludingNoChargePerPrice,
						plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			}
			int deliveredAmt = deliveredAmtIncludingNoChargePerPrice != null
					? ilR_UtilityBean.getDeliveredAmtIncludingNoChargefromHTHT(dPrice, deliveredAmtIncludingNoChargePerPrice) : 0;
			InvoiceLineProduct invLine = createProductInvoiceLine(invoiceEntities.getInvoiceLineTypes().get(1), invoiceHeader,
					plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(),
					plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, quantity, deliveredAmt, 0L, notRoundedAmount,
					plpc.getRentBusinessUnit() != null ? plpc.getRentBusinessUnit().getID() : session.getCurrentBusinessUnit().getID(), 0, "",
					plpc, 0, 0D);
			// Sub type 0 keeps whatever sub type the new line already has.
			if (subType != 0L) {
				invLine.setInvoiceLineSubType(subType);
			}
			invLine.setAllCostCenterReportLines(reportLines);
			invLine.setAllCostCenterInvoiceLines(invoiceLines);
		}
	}
}
