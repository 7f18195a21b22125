package obvatia.bl.invgen.line.rent;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineSubType;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.DTOSQItemsInCirculation;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.ServerArchipelException;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * RENT invoice lines (type 1) from the status quo items in circulation (garments billed per
 * item, inventory billing type 1, and pool items not returned in time).
 *
 * In arrear every status quo week from the week after the cut-off date up to the last week
 * before the invoice end date is billed (monthly-like frequencies: the last week only). In an
 * advance run the items in circulation of the last status quo week are billed for every week of
 * the next period (sub type 7), and the weeks billed in advance before are corrected by the
 * change against the first correction week (sub type 8).
 *
 * Items beyond their lifetime are billed with the normal items at 100 % after depreciation, not
 * at all at 0 %, and on their own line at the reduced price otherwise. Items under a customer rent
 * stop are shown free of charge (sub type 45).
 */
@Service
@Scope("prototype")
public class InvoiceLineRentSQItem extends AbstractInvoiceLineGenerator {

	InvoiceLineRentSQItem() {
		this(1, 0);
	}

	protected InvoiceLineRentSQItem(int invoiceLineType, int invoiceLineSubType) {
		super(invoiceLineType, invoiceLineSubType);
	}

	public void createRENTInvoiceLinesFromSQItem(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList<DTOSQItemsInCirculation> sqItemLines,
			HashMap deliveredAmtIncludingNoChargePerPrice, HashMap<Date, Double> allActiveRENTPricesPerDate, HashMap deliveredAmtIncludingNoChargeCC,
			ArrayList<DTOSQItemsInCirculation> sqItemLinesForAdvance, ArrayList priceLists, ArrayList<SizeDefinition> sizesInvoicedPerCPFM,
			InvoiceLineRentInvoiceEntities iLR_InvoiceEntities) throws ServerArchipelException {

		// An advance run needs both next-period dates; with either one null, the whole product is
		// billed in arrear.
		boolean inAdvance = invoiceHeader.getNextPeriodStartDate() != null && invoiceHeader.getNextPeriodEndDate() != null;
		// An advance run with no advance list falls back to the normal status quo list. An empty
		// or null list produces no lines at all, not even free-of-charge ones.
		ArrayList<DTOSQItemsInCirculation> lines = inAdvance && sqItemLinesForAdvance != null ? sqItemLinesForAdvance : sqItemLines;
		if (lines == null || lines.isEmpty()) {
			return;
		}
		boolean pool = plpc.getInventoryBillingType() == 4;
		float percentageAfterDepreciation = plpc.getPercentageAfterDepreciation();

		HashMap reportPerPrice = new HashMap();
		HashMap invoicePerPrice = new HashMap();
		HashMap reportBeyondPerPrice = new HashMap();
		HashMap invoiceBeyondPerPrice = new HashMap();
		HashMap reportDepositPerPrice = new HashMap();
		HashMap invoiceDepositPerPrice = new HashMap();
		ArrayList reportFreeOfCharge = new ArrayList();
		ArrayList invoiceFreeOfCharge = new ArrayList();

		if (!inAdvance) {
			int[] range = getArrearRange(invoiceHeader, plpc, iLR_InvoiceEntities);
			custInvGen.write_debugMessage(3, "process SQItemsInCirculation from year/week " + range[0] + " to " + range[1]);
			for (Iterator<DTOSQItemsInCirculation> it = lines.iterator(); it.hasNext();) {
				DTOSQItemsInCirculation sq = it.next();
				// Year and week are packed as year*100+week so that plain int comparison follows
				// calendar order, e.g. 2023 week 5 gives 202305, which sorts below 202401.
				int yw = sq.getStatusQuoHeader().getYear() * 100 + sq.getStatusQuoHeader().getWeek();
				// Both ends of the range are inclusive. Records of another product, finishing
				// method or size are skipped.
				if (yw < range[0] || yw > range[1] || !matches(plpc, sq, sizesInvoicedPerCPFM)) {
					continue;
				}
				// The price is taken per record, at the week end of its status quo date, so one
				// run can produce several price groups.
				double price = getPrice(invoiceHeader, plpc, allActiveRENTPricesPerDate, sq.getStatusQuoHeader().getStatusQuoDate());
				addQuantities(sq, new CostCenter(sq.getCostCenterID()), sq.getStatusQuoHeader().getYear(), sq.getStatusQuoHeader().getWeek(), 1,
						price, pool, percentageAfterDepreciation, reportPerPrice, invoicePerPrice, reportBeyondPerPrice, invoiceBeyondPerPrice,
						reportDepositPerPrice, invoiceDepositPerPrice, reportFreeOfCharge, invoiceFreeOfCharge);
			}
			// Normal arrear lines use sub type 0, which keeps the line type's own sub type. Price
			// groups whose total is zero or negative are dropped.
			createLinesPerPrice(invoiceHeader, plpc, reportPerPrice, invoicePerPrice, deliveredAmtIncludingNoChargePerPrice, 0L, 1D, false);
		} else {
			createAdvanceAndCorrections(invoiceHeader, plpc, lines, allActiveRENTPricesPerDate, priceLists, sizesInvoicedPerCPFM, iLR_InvoiceEntities,
					pool, percentageAfterDepreciation, reportPerPrice, invoicePerPrice, reportBeyondPerPrice, invoiceBeyondPerPrice,
					reportDepositPerPrice, invoiceDepositPerPrice, reportFreeOfCharge, invoiceFreeOfCharge, deliveredAmtIncludingNoChargePerPrice);
		}

		// items beyond their lifetime at the price after depreciation
		createLinesPerPrice(invoiceHeader, plpc, reportBeyondPerPrice, invoiceBeyondPerPrice, null, inAdvance ? 7L : 0L,
				percentageAfterDepreciation / 100D, false);
		// items in the deposit stock
		createLinesPerPrice(invoiceHeader, plpc, reportDepositPerPrice, invoiceDepositPerPrice, null, inAdvance ? 7L : 0L, 1D, false);
		createFreeOfChargeLine(invoiceHeader, plpc, reportFreeOfCharge, invoiceFreeOfCharge);
	}

	/**
	 * Advance: the items of the last status quo week per cost center for every week end of the
	 * next period at the future rent price. Corrections: for every week of the correction period
	 * the change of the items against the first correction week, at the price of that week.
	 */
	private void createAdvanceAndCorrections(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList<DTOSQItemsInCirculation> lines,
			HashMap<Date, Double> allActiveRENTPricesPerDate, ArrayList priceLists, ArrayList<SizeDefinition> sizesInvoicedPerCPFM,
			InvoiceLineRentInvoiceEntities iLR_InvoiceEntities, boolean pool, float percentageAfterDepreciation, HashMap reportPerPrice,
			HashMap invoicePerPrice, HashMap reportBeyondPerPrice, HashMap invoiceBeyondPerPrice, HashMap reportDepositPerPrice,
			HashMap invoiceDepositPerPrice, ArrayList reportFreeOfCharge, ArrayList invoiceFreeOfCharge, HashMap deliveredAmtIncludingNoChargePerPrice)
			throws ServerArchipelException {
		// The correction start and end are packed as year*100+week. A start of 0 means there is no
		// correction period.
		int startCorr = iLR_InvoiceEntities.getStartYearCorrections() * 100 + iLR_InvoiceEntities.getStartWeekCorrections();
		int endCorr = iLR_InvoiceEntities.getEndYearCorrections() * 100 + iLR_InvoiceEntities.getEndWeekCorrections();

		// last status quo week of the plpc
		int lastYW = 0;
		// lastYW ends as the latest matching status quo week. It stays 0 when nothing matches, and
		// then neither corrections nor advance lines are made.
		for (Iterator<DTOSQItemsInCirculation> it = lines.iterator(); it.hasNext();) {
			DTOSQItemsInCirculation sq = it.next();
			if (matches(plpc, sq, sizesInvoicedPerCPFM)) {
				lastYW = Math.max(lastYW, sq.getStatusQuoHeader().getYear() * 100 + sq.getStatusQuoHeader().getWeek());
			}
		}
		if (lastYW == 0) {
			return;
		}

		// corrections: quantity per cost center and week against the first correction week
		HashMap correctionReportPerPrice = new HashMap();
		HashMap correctionInvoicePerPrice = new HashMap();
		// The first correction week is only the reference. Its quantity per cost center is what
		// every later correction week is compared with.
		if (startCorr > 0 && endCorr >= startCorr) {
			HashMap<Long, Double> referenceQty = new HashMap<Long, Double>();
			for (Iterator<DTOSQItemsInCirculation> it = lines.iterator(); it.hasNext();) {
				DTOSQItemsInCirculation sq = it.next();
				int yw = sq.getStatusQuoHeader().getYear() * 100 + sq.getStatusQuoHeader().getWeek();
				if (yw == startCorr && matches(plpc, sq, sizesInvoicedPerCPFM)) {
					Double qty = referenceQty.get(sq.getCostCenterID());
					referenceQty.put(sq.getCostCenterID(), (qty == null ? 0D : qty) + billableQuantity(sq, pool, percentageAfterDepreciation));
				}
			}
			// With rent period 1, reductions are not credited, so a negative change is set to 0.
			boolean justAdditions = invoiceHeader.getCustomer().getRentPeriod() == 1;
			HashMap<String, Double> qtyPerCCWeek = new HashMap<String, Double>();
			HashMap<String, Double> pricePerCCWeek = new HashMap<String, Double>();
			for (Iterator<DTOSQItemsInCirculation> it = lines.iterator(); it.hasNext();) {
				DTOSQItemsInCirculation sq = it.next();
				int yw = sq.getStatusQuoHeader().getYear() * 100 + sq.getStatusQuoHeader().getWeek();
				// The reference week itself is excluded because its change against itself is
				// always 0.
				if (yw <= startCorr || yw > endCorr || !matches(plpc, sq, sizesInvoicedPerCPFM)) {
					continue;
				}
				// The key is "costCenterID*yearWeek", e.g. "42*202310", and the next loop splits
				// it at '*' to get both parts back.
				String key = sq.getCostCenterID() + "*" + yw;
				Double qty = qtyPerCCWeek.get(key);
				qtyPerCCWeek.put(key, (qty == null ? 0D : qty) + billableQuantity(sq, pool, percentageAfterDepreciation));
				// When several records share a key, the price of the last one seen is kept.
				pricePerCCWeek.put(key, getPrice(invoiceHeader, plpc, allActiveRENTPricesPerDate, sq.getStatusQuoHeader().getStatusQuoDate()));
			}
			for (Iterator<String> it = qtyPerCCWeek.keySet().iterator(); it.hasNext();) {
				String key = it.next();
				long costCenterID = Long.parseLong(key.substring(0, key.indexOf('*')));
				int yw = Integer.parseInt(key.substring(key.indexOf('*') + 1));
				Double reference = referenceQty.get(costCenterID);
				// For example, a reference of 10 and 12 items in the week give +2, while 8 items
				// give -2. A cost center that is missing from the reference week counts from 0, so
				// all its items are billed.
				double diff = qtyPerCCWeek.get(key) - (reference == null ? 0D : reference.doubleValue());
				if (justAdditions && diff < 0) {
					diff = 0;
				}
				if (diff != 0) {
					double price = pricePerCCWeek.get(key);
					CostCenter costCenter = new CostCenter(costCenterID);
					// The packed week is split back apart, e.g. 202310 gives year 2023, week 10.
					ccrp.insertOrUpdateCostCenterReportHT(correctionReportPerPrice, costCenter, yw / 100, yw % 100, diff, price);
					ccil.insertOrUpdateCostCenterInvoiceHT(correctionInvoicePerPrice, costCenter, diff, price);
				}
			}
		}
		// Corrections use sub type 8 and may be negative, which gives credit lines for items
		// returned. With empty maps nothing is created.
		createLinesPerPrice(invoiceHeader, plpc, correctionReportPerPrice, correctionInvoicePerPrice, null, 8L, 1D, true);

		// advance: last week's items for every week end of the next period
		double price = getRentPriceInFuture(plpc, invoiceHeader, priceLists, -1);
		// -999 is the "no price" marker. The fallback is the dated rent price at the week end of
		// the next period's start, or else the current price.
		if (price == -999D) {
			price = getPrice(invoiceHeader, plpc, allActiveRENTPricesPerDate, invoiceHeader.getNextPeriodStartDate());
		}
		ArrayList<Date> weekEnds = ABSUtil.calculateAllEndOfWeekDates(invoiceHeader.getNextPeriodStartDate(), invoiceHeader.getNextPeriodEndDate());
		custInvGen.write_debugMessage(3, "RENT in advance from SQItemsInCirculation of year/week " + lastYW + " for " + weekEnds.size() + " weeks, price=" + price);
		// Each matching record of the last week is booked once per week end. For example, 10 items
		// over 4 week ends give 40 on the invoice, with one report entry per week.
		for (Iterator<DTOSQItemsInCirculation> it = lines.iterator(); it.hasNext();) {
			DTOSQItemsInCirculation sq = it.next();
			int yw = sq.getStatusQuoHeader().getYear() * 100 + sq.getStatusQuoHeader().getWeek();
			if (yw != lastYW || !matches(plpc, sq, sizesInvoicedPerCPFM)) {
				continue;
			}
			CostCenter costCenter = new CostCenter(sq.getCostCenterID());
			for (Iterator<Date> itW = weekEnds.iterator(); itW.hasNext();) {
				Date weekEnd = itW.next();
				addQuantities(sq, costCenter, ABSUtil.getYearNumberOfWeek(weekEnd), ABSUtil.getWeekNumber(weekEnd), 1, price, pool,
						percentageAfterDepreciation, reportPerPrice, invoicePerPrice, reportBeyondPerPrice, invoiceBeyondPerPrice,
						reportDepositPerPrice, invoiceDepositPerPrice, reportFreeOfCharge, invoiceFreeOfCharge);
			}
		}
		// Advance lines use sub type 7 and never go negative.
		createLinesPerPrice(invoiceHeader, plpc, reportPerPrice, invoicePerPrice, deliveredAmtIncludingNoChargePerPrice, 7L, 1D, false);
	}

	/**
	 * First and last year/week (year*100+week) billed in arrear. A direct frequency (0) without
	 * direct invoicing of all services bills the week of the invoice date, monthly-like frequencies
	 * the last week before the end date only.
	 */
	private int[] getArrearRange(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, InvoiceLineRentInvoiceEntities iLR_InvoiceEntities) {
		long frequencyID = invoiceHeader.getInvoiceFrequency().getID();
		if (frequencyID == 0L && !custInvGen.getInvoiceEntities().isDirectInvoiceAllServices()) {
			int yw = ABSUtil.getYearNumberOfWeek(invoiceHeader.getInvoiceDate()) * 100 + ABSUtil.getWeekNumber(invoiceHeader.getInvoiceDate());
			return new int[] { yw, yw };
		}
		// The last billed week is the last full week ending before the invoice end date.
		Date lastDate = ABSUtil.getPrevEndOfWeekBeforeDate(invoiceHeader.getEndDate());
		int endYW = ABSUtil.getYearNumberOfWeek(lastDate) * 100 + ABSUtil.getWeekNumber(lastDate);
		// Frequency 115 and the frequencies that isMonthlyPrice1 accepts bill only that one last
		// week, not the whole span since the cut-off.
		if (frequencyID == 115L || isMonthlyPrice1(frequencyID)) {
			return new int[] { endYW, endYW };
		}
		// Billing starts the day after the cut-off, so the week that holds the cut-off date is
		// billed only when the cut-off is not its last day.
		Date startDate = ABSUtil.getDatePlusDays(iLR_InvoiceEntities.getCutOffDate(plpc, custInvGen, invoiceHeader), 1);
		int startYW = ABSUtil.getYearNumberOfWeek(startDate) * 100 + ABSUtil.getWeekNumber(startDate);
		return new int[] { startYW, endYW };
	}

	/** Same product and finishing method, and same size (a "*" plpc: a size not invoiced yet). */
	private boolean matches(ProductListPerCustomer plpc, DTOSQItemsInCirculation sq, ArrayList<SizeDefinition> sizesInvoicedPerCPFM) {
		if (plpc.getProduct().getID() != sq.getProductID() || plpc.getFinishingMethod().getID() != sq.getFinishingMethodID()) {
			return false;
		}
		// A "*" plpc covers every size that has no plpc of its own. Sizes listed as invoiced per
		// product and finishing method are left to those plpcs, so they are not billed twice.
		if (plpc.getSizeDefinition().getCode().equals("*")) {
			if (sizesInvoicedPerCPFM != null) {
				for (Iterator<SizeDefinition> it = sizesInvoicedPerCPFM.iterator(); it.hasNext();) {
					if (it.next().getID() == sq.getSizeDefID()) {
						return false;
					}
				}
			}
			return true;
		}
		return plpc.getSizeDefinition().getID() == sq.getSizeDefID();
	}

	/** Rent price at the week end of the date; the current rent price of the plpc when none. */
	private double getPrice(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, HashMap<Date, Double> allActiveRENTPricesPerDate, Date date) {
		// Prices are looked up at the last day of the date's week. Without a price table or a
		// date, or when the table has no price, the current rent price is used.
		double price = allActiveRENTPricesPerDate != null && date != null
				? ilR_UtilityBean.getPriceAtWeekend(ABSUtil.getDateLastDayOfWeek(date), allActiveRENTPricesPerDate, false) : -999D;
		if (price == -999D) {
			price = plpc.getCurrentPriceValue(2);
		}
		return price;
	}

	/** Items billed on the normal line for a status quo record. */
	private double billableQuantity(DTOSQItemsInCirculation sq, boolean pool, float percentageAfterDepreciation) {
		double qty = pool ? sq.getQtyRentedPerPiecePool() : sq.getQtyRentedPerPiece();
		// Only exactly 100 % adds the beyond-lifetime items to the normal line at full price. Any
		// other percentage leaves them to addQuantities.
		if (percentageAfterDepreciation == 100.0f) {
			qty += sq.getBeyondLifeTimeCirc();
		}
		return qty;
	}

	/** Books the quantities of one status quo record on the normal, beyond, deposit and free of charge lines. */
	private void addQuantities(DTOSQItemsInCirculation sq, CostCenter costCenter, int year, int week, int factor, double price, boolean pool,
			float percentageAfterDepreciation, HashMap reportPerPrice, HashMap invoicePerPrice, HashMap reportBeyondPerPrice,
			HashMap invoiceBeyondPerPrice, HashMap reportDepositPerPrice, HashMap invoiceDepositPerPrice, ArrayList reportFreeOfCharge,
			ArrayList invoiceFreeOfCharge) {
		// factor scales every booked quantity. All callers here pass 1.
		double qty = billableQuantity(sq, pool, percentageAfterDepreciation) * factor;
		custInvGen.write_debugMessage(4, "SQItem: cost center=" + costCenter.getID() + ", YEAR=" + year + ", WEEK=" + week + ", QTYRENTED=" + qty
				+ ", BEYOND=" + sq.getBeyondLifeTimeCirc() + ", DEPOSIT=" + sq.getQtyRentedDepositStock() + ", RENTSTOP="
				+ sq.getQtyCustomerRentStop() + ", price=" + price);
		if (qty != 0) {
			ccrp.insertOrUpdateCostCenterReportHT(reportPerPrice, costCenter, year, week, qty, price);
			ccil.insertOrUpdateCostCenterInvoiceHT(invoicePerPrice, costCenter, qty, price);
		}
		// Pool items are billed only on the normal line, with no beyond-lifetime, deposit or
		// rent-stop lines.
		if (pool) {
			return;
		}
		// At 0 % beyond-lifetime items are not billed at all, and at 100 % they are already
		// counted in qty.
		if (percentageAfterDepreciation != 100.0f && percentageAfterDepreciation != 0.0f && sq.getBeyondLifeTimeCirc() != 0) {
			double beyond = sq.getBeyondLifeTimeCirc() * factor;
			ccrp.insertOrUpdateCostCenterReportHT(reportBeyondPerPrice, costCenter, year, week, beyond, price);
			ccil.insertOrUpdateCostCenterInvoiceHT(invoiceBeyondPerPrice, costCenter, beyond, price);
		}
		if (sq.getQtyRentedDepositStock() != 0) {
			double deposit = sq.getQtyRentedDepositStock() * factor;
			ccrp.insertOrUpdateCostCenterReportHT(reportDepositPerPrice, costCenter, year, week, deposit, price);
			ccil.insertOrUpdateCostCenterInvoiceHT(invoiceDepositPerPrice, costCenter, deposit, price);
		}
		// Only a positive rent-stop quantity is booked; zero or negative is ignored.
		if (sq.getQtyCustomerRentStop() > 0) {
			ccrp.insertOrUpdateCostCenterReport(reportFreeOfCharge, costCenter, year, week, sq.getQtyCustomerRentStop() * factor);
			ccil.insertOrUpdateCostCenterInvoice(invoiceFreeOfCharge, costCenter, sq.getQtyCustomerRentStop() * factor);
		}
	}

	/**
	 * One rent line per price. The price is multiplied by priceFactor (price after depreciation);
	 * with net prices the discount is folded into the price.
	 */
	private void createLinesPerPrice(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, HashMap reportPerPrice, HashMap invoicePerPrice,
			HashMap deliveredAmtIncludingNoChargePerPrice, long subType, double priceFactor, boolean allowNegative) throws ServerArchipelException {
		if (reportPerPrice == null || reportPerPrice.isEmpty()) {
			return;
		}
		// Unit prices carry two more decimals than invoice amounts, e.g. 4 when amounts have 2.
		int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2;
		for (Iterator it = reportPerPrice.keySet().iterator(); it.hasNext();) {
			Double dPrice = (Double) it.next();
			ArrayList reportLines = (ArrayList) reportPerPrice.get(dPrice);
			ArrayList invoiceLines = (ArrayList) invoicePerPrice.get(dPrice);
			// The -999 marker is passed through unscaled and unrounded so that it is still
			// recognised below.
			double price = dPrice.doubleValue() == -999D ? -999D : ABSUtil.round(dPrice.doubleValue() * priceFactor, decimals);
			double discount = plpc.getCurrentDiscountValue(2);
			// With net prices on the invoice, the discount is folded into the price and the line
			// itself shows no discount.
			if (settingsAndModules.isNETPRICEONINVOICE() && price != -999D) {
				price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
				discount = 0D;
			}
			double quantity = ccrp.processCostCenterReport(reportLines, price, discount, decimals, plpc.getFinishingMethod().getPriceFactor());
			// A zero total is always skipped. A negative total is kept only for correction lines.
			if (quantity == 0D || (quantity < 0D && !allowNegative)) {
				continue;
			}
			double notRoundedAmount = 0D;
			// Without a price there is no amount, and delivered quantities are not filled per cost
			// center.
			if (price != -999D) {
				notRoundedAmount = processCostCenterInvoiceFillDelQty(invoiceLines, price, discount, decimals, deliveredAmtIncludingNoChargePerPrice,
						plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			}
			int deliveredAmt = deliveredAmtIncludingNoChargePerPrice != null
					? ilR_UtilityBean.getDeliveredAmtIncludingNoChargefromHTHT(dPrice, deliveredAmtIncludingNoChargePerPrice) : 0;
			InvoiceLineProduct invLine = createProductInvoiceLine(invoiceEntities.getInvoiceLineTypes().get(1), invoiceHeader,
					plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(),
					plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, quantity, deliveredAmt, 0L, notRoundedAmount,
					getRentBusinessUnitID(plpc), 0, "", plpc, 0, 0D);
			// Sub type 0 leaves the sub type set by createProductInvoiceLine in place.
			if (subType != 0L) {
				invLine.setInvoiceLineSubType(subType);
			}
			invLine.setAllCostCenterReportLines(reportLines);
			invLine.setAllCostCenterInvoiceLines(invoiceLines);
		}
	}

	/** Items under a customer rent stop: one line at price 0, sub type 45. */
	private void createFreeOfChargeLine(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList reportFreeOfCharge,
			ArrayList invoiceFreeOfCharge) throws ServerArchipelException {
		if (reportFreeOfCharge.isEmpty()) {
			return;
		}
		int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2;
		// Rent-stop items are priced at 0 with no discount, so only their quantity appears.
		double quantity = ccrp.processCostCenterReport(reportFreeOfCharge, 0D, 0D, decimals, plpc.getFinishingMethod().getPriceFactor());
		ccil.processCostCenterInvoice(invoiceFreeOfCharge, 0D, 0D, decimals, plpc.getFinishingMethod().getPriceFactor(), 1D);
		// a copy of the rent line type, so the shared type keeps its own sub types
		InvoiceLineType invLineType = (InvoiceLineType) invoiceEntities.getInvoiceLineTypes().get(1).makeCopy();
		ArrayList<InvoiceLineSubType> invLineSubTypes = new ArrayList<InvoiceLineSubType>();
		InvoiceLineSubType invLineSubType = new InvoiceLineSubType();
		invLineSubType.setSubtype(45L);
		invLineSubTypes.add(invLineSubType);
		invLineType.setSubType(invLineSubTypes);
		InvoiceLineProduct invLine = createProductInvoiceLine(invLineType, invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(),
				plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(),
				0D, 0D, quantity, 0, 0L, 0D, getRentBusinessUnitID(plpc), 0, null, plpc, 0, quantity);
		// The inventory quantity is set to 0 so that rent-stop items do not add to the inventory
		// shown.
		invLine.setInvoiceLineSubType(45L);
		invLine.setInventoryQty(0D);
		invLine.setAllCostCenterReportLines(reportFreeOfCharge);
		invLine.setAllCostCenterInvoiceLines(invoiceFreeOfCharge);
	}

	private long getRentBusinessUnitID(ProductListPerCustomer plpc) {
		// When the plpc has no rent business unit, the session's current business unit is used.
		return plpc.getRentBusinessUnit() != null ? plpc.getRentBusinessUnit().getID() : session.getCurrentBusinessUnit().getID();
	}
}
