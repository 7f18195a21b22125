/*
 * Builds rent-in-advance invoice lines for one customer product entry from the status quo mat
 * records held by the customer invoice generator. The public entry first writes correction lines
 * from the regular mat collection, then advance lines from the advance collection, or from the
 * regular one when the advance collection is null or empty. Both paths filter records with matches
 * and add quantities per cost center and price into two parallel maps through ccrp and ccil. They
 * then hand those maps to createLinesPerPrice, which makes one product invoice line per distinct
 * price. A price of -999 is the "no price found" value checked by the price lookups and the line
 * builder.
 */
package obvatia.bl.invgen.line.rent;

import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.SQMatInCirculation;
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
 * RENT in advance invoice lines (type 1) from the status quo mats in circulation (linen and mats
 * billed in advance). The mats rented (less the rent stop) of the last status quo week are billed
 * for every week of the next period at the rent price of the next period (sub type 7). The weeks
 * of the correction period (billed in advance before) are corrected by the change of the mats
 * rented against the first correction week, at the price of the week (sub type 8); with rent
 * period 1 only additions are billed. The quantities are booked on the cost center of the
 * distribution point.
 */
@Service
@Scope("prototype")
public class InvoiceLineRentSQMats extends AbstractInvoiceLineGenerator {

	/**
	 * Uses line type 1 and sub type 0; createLinesPerPrice later sets the sub type of every line
	 * it makes to 7 or 8.
	 */
	InvoiceLineRentSQMats() {
		this(1, 0);
	}

	protected InvoiceLineRentSQMats(int invoiceLineType, int invoiceLineSubType) {
		super(invoiceLineType, invoiceLineSubType);
	}

	/**
	 * Without iLR_InvoiceEntities no corrections are made, the price map is null so getPrice falls
	 * back to the current plpc price, and a "*" plpc matches every size.
	 */
	@SuppressWarnings("unchecked")
	public void createRENTInAdvanceInvoiceLinesFromSQMats(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
			HashMap deliveredAmtIncludingNoChargeCC, ArrayList priceLists, ArrayList<Date> corrHelperDates,
			InvoiceLineRentInvoiceEntities iLR_InvoiceEntities) throws ServerArchipelException {
		// Both next period dates are needed; without them neither corrections nor advance lines
		// are written.
		if (invoiceHeader.getNextPeriodStartDate() == null || invoiceHeader.getNextPeriodEndDate() == null) {
			return;
		}
		ArrayList<SQMatInCirculation> sqMatLines = (ArrayList<SQMatInCirculation>) custInvGen.getInitialCollection(CustomerCollection.SQMAT);
		ArrayList<SQMatInCirculation> sqMatLinesForAdvance = (ArrayList<SQMatInCirculation>) custInvGen.getInitialCollection(CustomerCollection.SQMATINADVANCE);
		// Returns only when both collections are null or empty, so the advanceLines chosen below
		// are never null.
		if ((sqMatLines == null || sqMatLines.isEmpty()) && (sqMatLinesForAdvance == null || sqMatLinesForAdvance.isEmpty())) {
			return;
		}
		ArrayList<SizeDefinition> sizesInvoicedPerCPFM = iLR_InvoiceEntities != null ? iLR_InvoiceEntities.retriveSizesInvoicedPerCPFM(plpc) : null;
		HashMap<Date, Double> rentPricesPerDate = iLR_InvoiceEntities != null
				? iLR_InvoiceEntities.getAllActiveRENTPricesPerDate(invoiceHeader, plpc, custInvGen) : null;

		// Corrections always read the regular collection, never the advance one.
		if (sqMatLines != null && iLR_InvoiceEntities != null) {
			createCorrections(invoiceHeader, plpc, sqMatLines, corrHelperDates, rentPricesPerDate, sizesInvoicedPerCPFM, iLR_InvoiceEntities);
		}
		ArrayList<SQMatInCirculation> advanceLines = sqMatLinesForAdvance != null && !sqMatLinesForAdvance.isEmpty() ? sqMatLinesForAdvance : sqMatLines;
		createAdvance(invoiceHeader, plpc, advanceLines, priceLists, rentPricesPerDate, sizesInvoicedPerCPFM, deliveredAmtIncludingNoChargeCC);
	}

	/** The mats of the last status quo week for every week end of the next period. */
	private void createAdvance(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList<SQMatInCirculation> lines, ArrayList priceLists,
			HashMap<Date, Double> rentPricesPerDate, ArrayList<SizeDefinition> sizesInvoicedPerCPFM, HashMap deliveredAmtIncludingNoChargeCC)
			throws ServerArchipelException {
		// yearWeek encodes year * 100 + week, so a plain max finds the latest week across a year
		// change: year 12 week 52 gives 1252, below year 13 week 1 at 1301.
		int lastYW = 0;
		for (Iterator<SQMatInCirculation> it = lines.iterator(); it.hasNext();) {
			SQMatInCirculation sq = it.next();
			if (matches(plpc, sq, sizesInvoicedPerCPFM)) {
				lastYW = Math.max(lastYW, yearWeek(sq));
			}
		}
		// No matching record means no advance lines at all.
		if (lastYW == 0) {
			return;
		}
		// The price-list future price comes first (-1 for changes per week); on -999 the rent
		// price at the week end of the next period start is used, and then the current plpc price.
		double price = getRentPriceInFuture(plpc, invoiceHeader, priceLists, -1);
		if (price == -999D) {
			price = getPrice(plpc, rentPricesPerDate, invoiceHeader.getNextPeriodStartDate());
		}
		// Every matching record of the last week is booked once per week end: a quantity of 5 over
		// a next period with 4 week ends books 5 four times at the same price.
		ArrayList<Date> weekEnds = ABSUtil.calculateAllEndOfWeekDates(invoiceHeader.getNextPeriodStartDate(), invoiceHeader.getNextPeriodEndDate());
		custInvGen.write_debugMessage(3, "RENT in advance from SQMatInCirculation of year/week " + lastYW + " for " + weekEnds.size() + " weeks, price=" + price);
		HashMap reportPerPrice = new HashMap();
		HashMap invoicePerPrice = new HashMap();
		for (Iterator<SQMatInCirculation> it = lines.iterator(); it.hasNext();) {
			SQMatInCirculation sq = it.next();
			if (yearWeek(sq) != lastYW || !matches(plpc, sq, sizesInvoicedPerCPFM)) {
				continue;
			}
			// Only zero quantities are skipped here; a negative one is still booked, but a
			// negative total per price is dropped in createLinesPerPrice because negatives are not
			// allowed for sub type 7.
			int qty = quantity(sq);
			if (qty == 0) {
				continue;
			}
			CostCenter costCenter = getCostCenter(sq);
			for (Iterator<Date> itW = weekEnds.iterator(); itW.hasNext();) {
				Date weekEnd = itW.next();
				ccrp.insertOrUpdateCostCenterReportHT(reportPerPrice, costCenter, ABSUtil.getYearNumberOfWeek(weekEnd), ABSUtil.getWeekNumber(weekEnd),
						(double) qty, price);
				ccil.insertOrUpdateCostCenterInvoiceHT(invoicePerPrice, costCenter, (double) qty, price);
			}
		}
		// Advance lines get sub type 7, reject negative totals and carry delivered quantities per
		// cost center.
		createLinesPerPrice(invoiceHeader, plpc, reportPerPrice, invoicePerPrice, deliveredAmtIncludingNoChargeCC, 7L, false);
	}

	/**
	 * For every week of the correction period after the first one (the week ends of the correction
	 * helper dates, or the correction year/weeks when there are none) the change of the mats
	 * rented per cost center against the first correction week.
	 */
	private void createCorrections(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList<SQMatInCirculation> lines,
			ArrayList<Date> corrHelperDates, HashMap<Date, Double> rentPricesPerDate, ArrayList<SizeDefinition> sizesInvoicedPerCPFM,
			InvoiceLineRentInvoiceEntities iLR_InvoiceEntities) throws ServerArchipelException {
		// Same year * 100 + week encoding as yearWeek; a start of zero or less, or an end before
		// the start, disables corrections.
		int startCorrYW = iLR_InvoiceEntities.getStartYearCorrections() * 100 + iLR_InvoiceEntities.getStartWeekCorrections();
		int endCorrYW = iLR_InvoiceEntities.getEndYearCorrections() * 100 + iLR_InvoiceEntities.getEndWeekCorrections();
		if (startCorrYW <= 0 || endCorrYW < startCorrYW) {
			return;
		}
		ArrayList<Integer> correctionWeeks = new ArrayList<Integer>();
		// With helper dates only their year/weeks are corrected; without them every week after the
		// start up to the end is.
		if (corrHelperDates != null && !corrHelperDates.isEmpty()) {
			for (Iterator<Date> it = corrHelperDates.iterator(); it.hasNext();) {
				Date d = it.next();
				correctionWeeks.add(ABSUtil.getYearNumberOfWeek(d) * 100 + ABSUtil.getWeekNumber(d));
			}
		}
		HashMap<Long, Integer> referenceQty = new HashMap<Long, Integer>();
		HashMap<String, Integer> qtyPerCCWeek = new HashMap<String, Integer>();
		HashMap<String, SQMatInCirculation> matPerCCWeek = new HashMap<String, SQMatInCirculation>();
		for (Iterator<SQMatInCirculation> it = lines.iterator(); it.hasNext();) {
			SQMatInCirculation sq = it.next();
			if (!matches(plpc, sq, sizesInvoicedPerCPFM)) {
				continue;
			}
			int yw = yearWeek(sq);
			long ccID = getCostCenter(sq).getID();
			// The first correction week is only the reference, summed per cost center ID, and is
			// never corrected itself.
			if (yw == startCorrYW) {
				Integer qty = referenceQty.get(ccID);
				referenceQty.put(ccID, (qty == null ? 0 : qty) + quantity(sq));
			} else if (yw > startCorrYW && yw <= endCorrYW && (correctionWeeks.isEmpty() || correctionWeeks.contains(yw))) {
				// The key joins cost center ID and year/week; matPerCCWeek keeps the last record
				// seen per key, which later supplies the cost center, the status quo date for the
				// price and the year/week of the report line.
				String key = ccID + "*" + yw;
				Integer qty = qtyPerCCWeek.get(key);
				qtyPerCCWeek.put(key, (qty == null ? 0 : qty) + quantity(sq));
				matPerCCWeek.put(key, sq);
			}
		}
		// With rent period 1 a drop in mats is not credited, only an increase is billed.
		boolean justAdditions = invoiceHeader.getCustomer().getRentPeriod() == 1;
		HashMap reportPerPrice = new HashMap();
		HashMap invoicePerPrice = new HashMap();
		for (Iterator<String> it = qtyPerCCWeek.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			SQMatInCirculation sq = matPerCCWeek.get(key);
			CostCenter costCenter = getCostCenter(sq);
			Integer reference = referenceQty.get(costCenter.getID());
			// Example: a reference of 10 and 13 in a later week gives +3; 8 gives -2, or 0 with
			// justAdditions. A cost center missing from the reference week is corrected by its
			// full quantity.
			int diff = qtyPerCCWeek.get(key) - (reference == null ? 0 : reference.intValue());
			if (justAdditions && diff < 0) {
				diff = 0;
			}
			if (diff == 0) {
				continue;
			}
			// Corrections use the price at the week of the corrected record, not the next period
			// price.
			double price = getPrice(plpc, rentPricesPerDate, sq.getStatusQuoHeader().getStatusQuoDate());
			custInvGen.write_debugMessage(4, "Corrections mat(" + (diff > 0 ? "+" : "-") + "): cost center=" + costCenter.getID() + ", VARQTYRENTED="
					+ diff + ", YEAR=" + sq.getStatusQuoHeader().getYear() + ", WEEK=" + sq.getStatusQuoHeader().getWeek());
			ccrp.insertOrUpdateCostCenterReportHT(reportPerPrice, costCenter, sq.getStatusQuoHeader().getYear(), sq.getStatusQuoHeader().getWeek(),
					(double) diff, price);
			ccil.insertOrUpdateCostCenterInvoiceHT(invoicePerPrice, costCenter, (double) diff, price);
		}
		// Correction lines get sub type 8, keep negative totals as credits and carry no delivered
		// quantities.
		createLinesPerPrice(invoiceHeader, plpc, reportPerPrice, invoicePerPrice, null, 8L, true);
	}

	private int yearWeek(SQMatInCirculation sq) {
		return sq.getStatusQuoHeader().getYear() * 100 + sq.getStatusQuoHeader().getWeek();
	}

	/** Mats billed for a status quo record: rented less the rent stop. */
	private int quantity(SQMatInCirculation sq) {
		return sq.getQtyRented() - sq.getQtyRentStop();
	}

	/** Same product and finishing method, and same size (a "*" plpc: a size not invoiced yet). */
	private boolean matches(ProductListPerCustomer plpc, SQMatInCirculation sq, ArrayList<SizeDefinition> sizesInvoicedPerCPFM) {
		if (plpc.getProduct().getID() != sq.getProduct().getID() || plpc.getFinishingMethod().getID() != sq.getFinishingMethod().getID()) {
			return false;
		}
		// A "*" plpc takes every size except those in sizesInvoicedPerCPFM; with a null list every
		// size matches.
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

	private CostCenter getCostCenter(SQMatInCirculation sq) {
		// Records without a distribution point or its cost center fall into a new cost center with
		// ID 0, so corrections group them under ID 0.
		return sq.getDistributionPoint() != null && sq.getDistributionPoint().getCostCenter() != null
				? sq.getDistributionPoint().getCostCenter() : new CostCenter(0L);
	}

	/** Rent price at the week end of the date; the current rent price of the plpc when none. */
	private double getPrice(ProductListPerCustomer plpc, HashMap<Date, Double> rentPricesPerDate, Date date) {
		// The date is moved to the last day of its week before the lookup; -999 comes back when
		// there is no map, no date or no price at that week end.
		double price = rentPricesPerDate != null && date != null
				? ilR_UtilityBean.getPriceAtWeekend(ABSUtil.getDateLastDayOfWeek(date), rentPricesPerDate, false) : -999D;
		return price == -999D ? plpc.getCurrentPriceValue(2) : price;
	}

	/** One rent line per price; with net prices the discount is folded into the price. */
	private void createLinesPerPrice(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, HashMap reportPerPrice, HashMap invoicePerPrice,
			HashMap deliveredAmtIncludingNoChargeCC, long subType, boolean allowNegative) throws ServerArchipelException {
		if (reportPerPrice.isEmpty()) {
			return;
		}
		// Two decimals more than the invoice amounts use: 2 amount decimals give 4.
		int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2;
		for (Iterator it = reportPerPrice.keySet().iterator(); it.hasNext();) {
			Double dPrice = (Double) it.next();
			ArrayList reportLines = (ArrayList) reportPerPrice.get(dPrice);
			ArrayList invoiceLines = (ArrayList) invoicePerPrice.get(dPrice);
			double price = dPrice.doubleValue();
			double discount = plpc.getCurrentDiscountValue(2);
			// With net prices the discount goes into the price, rounded to the customer currency
			// decimals, and the line shows no discount; -999 is left untouched.
			if (settingsAndModules.isNETPRICEONINVOICE() && price != -999D) {
				price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
				discount = 0D;
			}
			double quantity = ccrp.processCostCenterReport(reportLines, price, discount, decimals, plpc.getFinishingMethod().getPriceFactor());
			// A zero total is never written; a negative one only when allowNegative is set, as for
			// corrections.
			if (quantity == 0D || (quantity < 0D && !allowNegative)) {
				continue;
			}
			double notRoundedAmount = 0D;
			// With price -999 no amount is computed and the line amount stays 0.
			if (price != -999D) {
				notRoundedAmount = processCostCenterInvoiceFillDelQty(invoiceLines, price, discount, decimals, null,
						plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			}
			// delivered quantities (including no charge) per cost center
			int deliveredAmt = 0;
			// Each cost center line gets its own delivered quantity, 0 when the map has no entry,
			// and their sum goes onto the product line; a null map leaves everything at 0.
			if (deliveredAmtIncludingNoChargeCC != null) {
				for (Iterator itCC = invoiceLines.iterator(); itCC.hasNext();) {
					CostCenterInvoiceLine ccLine = (CostCenterInvoiceLine) itCC.next();
					Object delivered = deliveredAmtIncludingNoChargeCC.get(ccLine.getCostCenter());
					int deliveredQty = ABSUtil.toInt(delivered, 0);
					ccLine.setDeliveredQuantity(deliveredQty);
					deliveredAmt += deliveredQty;
				}
			}
			// The business unit is the plpc rent business unit, or the session's current one when
			// it has none.
			InvoiceLineProduct invLine = createProductInvoiceLine(invoiceEntities.getInvoiceLineTypes().get(1), invoiceHeader,
					plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(),
					plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, quantity, deliveredAmt, 0L, notRoundedAmount,
					plpc.getRentBusinessUnit() != null ? plpc.getRentBusinessUnit().getID() : session.getCurrentBusinessUnit().getID(), 0, "",
					plpc, 0, 0D);
			// The sub type is always overwritten here, replacing the 0 set by the constructor.
			invLine.setInvoiceLineSubType(subType);
			invLine.setAllCostCenterReportLines(reportLines);
			invLine.setAllCostCenterInvoiceLines(invoiceLines);
		}
	}
}
