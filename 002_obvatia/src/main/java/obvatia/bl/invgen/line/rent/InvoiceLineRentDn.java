/*
 * Builds the rental invoice lines for one product list per customer entry from its delivery notes.
 * createRENTInvoiceLinesFromDN chooses a date list by the entry's minimum frequency and walks it
 * in ascending order. For each date, createCostLinesFromDN adds the chargeable delivered
 * quantities of the packing notes dated after the previous date and up to this one to cost-center
 * report and invoice lines grouped by price, and updateReplaceAndAuto records replacement and
 * auto-replacement quantities in separate maps. After each call, the method tops the quantity up
 * to a minimum, either per cost center or on the default cost center. Each non-zero price group
 * then becomes a product invoice line, and collected excess quantities become one extra line with
 * subtype 43. Counted packing note lines are flagged 'D', so a later date or call never counts
 * them twice.
 */
package obvatia.bl.invgen.line.rent;

import obvatia.bl.Main;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.invgen.costcenter.CostCenterInvoiceLineProcess;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import obvatia.bl.invgen.line.InvoiceLineActivityProcess;
import obvatia.bl.invgen.line.InvoiceLineAutoReplace;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * While creating rental invoices, calculate the rental invoice lines corresponding to each invoice line per product of a customer.
 * Then save the rental invoice lines to the database, along with the corresponding
 * costcenterreport and costcenterinvoice lines, using the value of billedquantity and invoicedquantity.
 */
@Service
@Scope("prototype")
public class InvoiceLineRentDn extends AbstractInvoiceLineGenerator {

	/**
	 * Uses invoice line type 1 and subtype 0 for the generator base class.
	 */
	InvoiceLineRentDn() {
		this(1, 0);
	}

	InvoiceLineRentDn(int invoiceLineType, int invoiceLineSubType) {
		super(invoiceLineType, invoiceLineSubType);
	}

	/**
	 * Creates the rent invoice lines through createProductInvoiceLine and returns nothing. The
	 * per-price maps built here are shared with createCostLinesFromDN and updateReplaceAndAuto,
	 * which fill them. Packing note lines in deliveryNotes are flagged 'D' and free-of-charge
	 * notes lose their lines, so the caller's list is changed by this call.
	 */
	public void createRENTInvoiceLinesFromDN(InvoiceHeader invoiceHeader, ArrayList currHelperDates,
			ProductListPerCustomer plpc, ArrayList<PackingNote> deliveryNotes, ArrayList visitDates,
			HashSet deliveryDates, CostCenter costCenter, HashMap<Date, Double> allActiveRENTPricesPerDate,
			HashMap<Date, Double> allActiveREPLACEMENTPricesPerDate, ArrayList<Date> helperDates, boolean b,
			ArrayList<ProductListPerCustomer> plpcLines, ArrayList priceLists, ArrayList nonBusinessDaysInArrear)
			throws ServerArchipelException {

		// Stays null for a frequency outside 1, 2, 4 and 5, or for frequency 4 without delivery
		// dates. A null value sends the method to the single pass that takes every note up to the
		// invoice end date.
		ArrayList datesToCalculate = null;

		CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
		CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);

		boolean hasBM2Excess = settingsAndModules.hasModule("BM2EXCESS");

		// Excess is charged only when the BM2EXCESS module is present and the entry's
		// charge-excess value is non-zero.
		boolean chargeExcess = hasBM2Excess && (plpc.getChargeExcess() != 0);

		// Minimums split per cost center apply only without BM2EXCESS, with customer split setting
		// 2 and no fixed minimum on the entry.
		boolean chargeMinSplitOnCC = (!hasBM2Excess)
				&& (invoiceHeader.getCustomer().getSplitInvoices() == 2)
				&& plpc.getMinimumQuantity() == 0;

		// If the product list per customer applies frequency 5 but the delivery scheme is null, 
		// invalidate the option and use frequency 4 as default
		if (plpc.getMinFrequency() == 5
				&& plpc.getDeeDeliveryScheme() == null) {
			custInvGen.write_warningLOG("Customer "
					+ invoiceHeader.getCustomer().getNumber() + ": "
					+ "No delivery scheme is set in product list per customer for product"
					+ plpc.getProduct().getCode() + ", size " + plpc.getSizeDefinition().getCode()
					+ ", finishing method " + plpc.getFinishingMethod().getCode() + ".");

			// The frequency-5 branch of the date loop dereferences the delivery scheme, so it must
			// not run with a null scheme. The new value is set on plpc, so every later
			// getMinFrequency check in this method sees 4.
			plpc.setMinFrequency(4);
		}

		// Frequency 1 sorts a clone of helperDates, so the caller's list keeps its order.
		// Frequency 2 (visitDates) and frequency 5 (helperDates) are sorted in place. Frequency 4
		// copies the delivery date set into a new list.
		switch (plpc.getMinFrequency()) {
			case 1:
				datesToCalculate = (ArrayList) helperDates.clone();
				break;
			case 2:
				datesToCalculate = visitDates;
				break;
			case 4:
				if (deliveryDates == null) {
					datesToCalculate = null;
				} else {
					datesToCalculate = new ArrayList(deliveryDates);
				}
				break;
			case 5:
				datesToCalculate = helperDates;
				break;
		}

		// -999.0 marks that no price was found. The invoice line code checks for it before
		// computing amounts and before converting to a net price.
		double rentPrice = -999.0;
		double rentPriceForExcess = -999.0;

		if (chargeExcess) {
			// With excess charging, the invoice's helper dates replace whatever list the frequency
			// chose.
			datesToCalculate = invoiceEntities.getHelperDates();
		}

		if (datesToCalculate != null) {
			// Ascending order matters because each date's window starts after the previous
			// processed date. Example: for dates 3, 10 and 17, the second call counts notes dated
			// 4 to 10.
			Collections.sort(datesToCalculate);
		}

		int delAmount = 0;

		// Keyed by the price found for each date or note, so a price change inside the period
		// yields separate groups and separate invoice lines.
		HashMap<Double,ArrayList<?>> costCenterReportLinesPerPrice = new HashMap<>();
		HashMap<Double,ArrayList<?>> costCenterInvoiceLinesPerPrice = new HashMap<>();
		HashMap<Double,ArrayList<?>> costCenterReportLinesReplacePerPrice = new HashMap<>();
		HashMap<Double,ArrayList<?>> costCenterInvoiceLinesReplacePerPrice = new HashMap<>();
		HashMap<Double,ArrayList<?>> costCenterReportLinesAutoPerPrice = new HashMap<>();
		HashMap<Double,ArrayList<?>> costCenterInvoiceLinesAutoPerPrice = new HashMap<>();
		ArrayList costCenterReportLinesExcess = new ArrayList();
		ArrayList costCenterInvoiceLinesExcess = new ArrayList();
		HashMap invoiceLineActivitiesReplacePerPrice = new HashMap();
		HashMap invoiceLineActivitiesAutoPerPrice = new HashMap();
		Date startDate = null;
		double discount = plpc.getCurrentDiscountValue(2);

		// Starts at the entry's fixed minimum. Computed per-date minimums are added to it, it is
		// reset to 0 in the single-pass branch, and it is stored on each period invoice line.
		int minQuantityForInvoice = plpc.getMinimumQuantity();
		ArrayList minQuantityPerCC = null;
		HashMap<String, Integer> minQuantityPerCCPerYearWeek = new HashMap<>();

		if (chargeMinSplitOnCC && datesToCalculate != null) {
			// Returns per-cost-center quantities for the dates. The map passed in is read later
			// with keys of the form costCenterID*year*week for frequency 2.
			minQuantityPerCC = pdRentalQuantityAdjustment.getRQAtoInvoicePerCostCenter(
					invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
					datesToCalculate, -1, minQuantityPerCCPerYearWeek);
		}

		// With a next period start date, only excess lines are produced: period lines, minimum
		// top-ups and auto-replace lines are skipped.
		boolean onlyExcessLine = invoiceHeader.getNextPeriodStartDate() != null;

		if (datesToCalculate != null) {
			int refYear = 0;

			Iterator it = datesToCalculate.iterator();
			// Holds the amount already billed, keyed by week number, for the year currently loaded
			// into refYear.
			HashMap<Integer, Integer> alreadyBilledAmountMap = new HashMap<>();

			while (it.hasNext()) {
				Date date = (Date) it.next();

				if (nonBusinessDaysInArrear != null && nonBusinessDaysInArrear.contains(date)) {
					// Non-business days in arrear neither move startDate nor get a minimum, so
					// their notes fall into the next processed date's window (the helper also
					// excludes notes dated on them).
					continue;
				}

				int year = ABSUtil.getYearNumberOfWeek(date);
				int week = ABSUtil.getWeekNumber(date);

				// By default a date counts when the entry is active on it. Frequency 5 replaces
				// that test with the delivery scheme's week pattern.
				boolean isWeekDeliveryWeek = plpc.isActive(date);

				if (plpc.getMinFrequency() == 5) {
					isWeekDeliveryWeek = DeliverySchemeProcedures.isWeekDeliveryWeek(
							year, week, plpc.getDeeDeliveryScheme().getFrequency(), plpc.getDeeDeliveryScheme().getOffsetWeek());

					if (!isWeekDeliveryWeek) {
						custInvGen.write_debugMessage(4, "Week " + week + "/" + year
								+ " is not a delivery week for delivery scheme " + plpc.getDeeDeliveryScheme().getCode());
					}
				}

				if (!isWeekDeliveryWeek) {
					continue;
				}

				// The replacement price selects the auto-replacement group; the rent price selects
				// the group for top-ups and per-cost-center minimums.
				double replacementPrice = ilR_UtilityBean.getPriceAtWeekend(date, allActiveREPLACEMENTPricesPerDate, false);
				rentPrice = ilR_UtilityBean.getPriceAtWeekend(date, allActiveRENTPricesPerDate, false);

				// Load the already billed amounts only once per year
				if (!hasBM2Excess && refYear != year) {
					refYear = year;

					// With BM2EXCESS this branch never runs and the map stays empty, so the
					// already billed amount is always 0.
					alreadyBilledAmountMap = pdInvoiceLine.getBilledAmountRentGenerated(
							invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(),
							plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), refYear);
				}

				int alreadyBilledAmount = 0;

				// Get already billed quantity from the weekamount of the rent invoice lines corresponding to this product list per customer
				if ((plpc.getMinFrequency() == 1
						|| plpc.getMinFrequency() == 5)
						&& !alreadyBilledAmountMap.isEmpty() && alreadyBilledAmountMap.get(week) != null) {
					// Only frequencies 1 and 5 subtract earlier billing; other frequencies keep 0.
					alreadyBilledAmount = (int) alreadyBilledAmountMap.get(week);
				}

				if (alreadyBilledAmount != 0)
					custInvGen.write_debugMessage(4,
							"Amount " + alreadyBilledAmount + " for product ID " + plpc.getProduct().getID()
						+ " size definition ID " + plpc.getSizeDefinition().getID() + " finishing method ID "
						+ plpc.getFinishingMethod().getID() + " customer ID " + invoiceHeader.getCustomer().getID()
						+ " week " + week + " year " + year);

				int minQuantity = 0;
				int minQuantityForExcess = 0;
				ArrayList priceAndMinQuantity = null;

				if (chargeExcess) {
					if (plpc.getChargeExcess() == 2
							&& !plpc.isAlreadyInvoiced()) {
						// For entries charged over all sizes, the price and minimum come from
						// every matching entry; other matching entries are marked as already
						// invoiced there.
						priceAndMinQuantity	= getPriceAndMinQuantityOnPlpcChargedOverAllSizes(plpc, plpcLines, date, priceLists);
					}

					minQuantity = plpc.getMinimumQuantity();

					if (minQuantity == 0) {
						int rqaQuantity = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(
								invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(),
								plpc.getSizeDefinition().getID(), -1, date, -1, -1, true);

						// The minimum is a turnaround percentage of the rental quantity. Example:
						// turnaround 80 and quantity 37 give 29.6, rounded to 30.
						minQuantity = (int) Math.round(plpc.getMinimumTurnAround() * rqaQuantity / 100.0);

						custInvGen.write_debugMessage(3,
								"ChargeExcess= yes, RQAQuantity = " + rqaQuantity + ", minQuantity" + minQuantity + " ,date= " + date);
					}
				}

				// The list holds the highest price at index 0 and the summed minimum at index 1.
				if (priceAndMinQuantity != null && priceAndMinQuantity.size() > 0) {
					rentPriceForExcess = (Double) priceAndMinQuantity.get(0);
					minQuantityForExcess = (Integer) priceAndMinQuantity.get(1);
				} else if (chargeExcess && !plpc.isAlreadyInvoiced()) {
					// An entry already invoiced through another entry keeps minimum 0 here, but
					// its excess is never charged because the excess check also requires it not to
					// be invoiced.
					minQuantityForExcess = minQuantity;
					rentPriceForExcess = rentPrice;
				}

				CostCenter defaultCostCenter = custInvGen.getInvoiceEntities().getDefaultCostCenter(invoiceHeader.getCustomer().getID());
				CostCenter lastCostCenter = defaultCostCenter;

				int deliveredAmount = 0;

				// With BM2EXCESS and no excess charging, no notes are counted for this date and
				// the delivered amount stays 0.
				if (plpc.getChargeExcess() != 0 || !hasBM2Excess) {
					deliveredAmount = createCostLinesFromDN(plpc, deliveryNotes, costCenterReportLinesPerPrice,
							costCenterInvoiceLinesPerPrice, startDate, date,
							costCenterReportLinesReplacePerPrice, costCenterInvoiceLinesReplacePerPrice,
							costCenterReportLinesAutoPerPrice, costCenterInvoiceLinesAutoPerPrice,
							allActiveRENTPricesPerDate, allActiveREPLACEMENTPricesPerDate, chargeExcess,
							minQuantity, rentPrice, onlyExcessLine,
							invoiceLineActivitiesReplacePerPrice, invoiceLineActivitiesAutoPerPrice, ilR_UtilityBean, nonBusinessDaysInArrear);
				}

				if (chargeExcess && !plpc.isAlreadyInvoiced() && deliveredAmount > minQuantityForExcess) {
					// Only the quantity above the minimum goes to the excess lines, on the default
					// cost center. Example: 120 delivered and minimum 100 record 20.
					ccrp.insertOrUpdateCostCenterReport(costCenterReportLinesExcess, defaultCostCenter, date,
							deliveredAmount - minQuantityForExcess);

					ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLinesExcess, defaultCostCenter,
							deliveredAmount - minQuantityForExcess);
				}

				// A missing group becomes an empty list, so the auto-replaced amount is derived
				// from no lines.
				ArrayList costCenterReportLinesAuto = (ArrayList) costCenterReportLinesAutoPerPrice.get(replacementPrice);

				if (costCenterReportLinesAuto == null) {
					costCenterReportLinesAuto = new ArrayList();
				}

				int autoReplaceAmount = (int) ccrp.processCostCenterReport(costCenterReportLinesAuto, 0.0, 0.0, 0, 1);

				// For frequency 4 a minimum applies only when more was delivered than was
				// auto-replaced; otherwise minQuantity stays 0 and no top-up happens.
				boolean checkMin = plpc.getMinFrequency() != 4
						|| (plpc.getMinFrequency() == 4 && deliveredAmount > autoReplaceAmount);

				if (checkMin && !chargeExcess && minQuantityPerCC == null) {
					minQuantity = plpc.getMinimumQuantity();

					if (minQuantity == 0) {
						int rqaQuantity = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(
								invoiceHeader.getCustomer().getID(),
								plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),
								plpc.getFinishingMethod().getID(), date, -1, -1, true);

						// BM2EXCESS rounds the turnaround quantity with Math.round; without it
						// ABSUtil.roundUp is used.
						if (hasBM2Excess) {
							minQuantity = (int) Math.round(plpc.getMinimumTurnAround() * rqaQuantity / 100.0);
						} else {
							minQuantity = (int) ABSUtil.roundUp(plpc.getMinimumTurnAround() * rqaQuantity / 100.0);
						}

						// Only computed minimums are added; a fixed entry minimum was already
						// counted when the total was initialised.
						minQuantityForInvoice += minQuantity;
					}
				}

				// Apply the minimum quantity per cost center that has this product list per customer for this week
				if (minQuantityPerCC != null) {
					Iterator itMin = minQuantityPerCC.iterator();

					while (itMin.hasNext()) {
						CostCenterReport minCostCenterReport = (CostCenterReport) itMin.next();

						// Frequency 1 accepts any date in the report's year and week; other
						// frequencies need the report's date to equal the current date.
						if (minCostCenterReport.getYear() == year
								&& minCostCenterReport.getWeek() == week
								&& (plpc.getMinFrequency() == 1
										|| (ABSUtil.compareSQLDates(date, minCostCenterReport.getDummyDate()) == 0))) {

							// Example: turnaround 50 and cost-center quantity 9 give 4.5, which
							// Math.round makes 5. For frequency 2 the quantity from the year-week
							// map is used instead, when present.
							int minQty = (int) Math.round(plpc.getMinimumTurnAround()
									* (int) minCostCenterReport.getQuantity() / 100.0);

							if (plpc.getMinFrequency() == 2
									&& minQuantityPerCCPerYearWeek != null
									&& minQuantityPerCCPerYearWeek.get(minCostCenterReport.getCostCenter().getID() + "*" + year + "*" + week) != null){
								minQty = (int) Math.round(plpc.getMinimumTurnAround()
										* minQuantityPerCCPerYearWeek.get(minCostCenterReport.getCostCenter().getID()
												+ "*" + year + "*" + week) / 100.0);
							}

							// A new list is attached to the price map only when a new cost-center
							// report line is added to it.
							ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(rentPrice);

							if (costCenterReportLines == null) {
								costCenterReportLines = new ArrayList<>();
							}

							Iterator itCC = costCenterReportLines.iterator();
							boolean foundCC = false;

							while (itCC.hasNext()) {
								CostCenterReport costReportInfo = (CostCenterReport) itCC.next();

								if (costReportInfo.getCostCenter().getID() == minCostCenterReport.getCostCenter().getID()
										&& costReportInfo.getYear() == year
										&& costReportInfo.getWeek() == week) {

									// Increase the report quantity and create an Invoice line only if the amount is smaller than 'minimal'
									if (costReportInfo.getQuantity() < minQty) {
										// Only the shortfall is invoiced. Example: a report
										// quantity of 3 against minimum 5 invoices 2 and raises
										// the report to 5.
										ccil.insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, minCostCenterReport.getCostCenter(),
												minQty - costReportInfo.getQuantity(), rentPrice, 0.0, true);

										costReportInfo.setQuantity(minQty);
									}

									foundCC = true;
								}
							}

							if (!foundCC && minQty > 0) {
								// No report line exists for this cost center in this week, so the
								// minimum report itself is reused with the minimum quantity and
								// invoiced in full.
								minCostCenterReport.setQuantity(minQty);
								costCenterReportLines.add(minCostCenterReport);
								costCenterReportLinesPerPrice.putIfAbsent(rentPrice, costCenterReportLines);
								ccil.insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice,
									minCostCenterReport.getCostCenter(), minQty, rentPrice, 0.0, true);
							}

						}
					}

				} else {
					// Top up to the minimum quantity (less the already billed amount) when less than that was delivered
					double billedQuantity = Math.max(minQuantity - alreadyBilledAmount, deliveredAmount);

					// Example: minimum 100, already billed 30 and 50 delivered give max(70, 50) =
					// 70. If this week's report lines at this price hold 50, 20 remain to bill.
					// Frequency 2 skips the subtraction.
					if ((ArrayList) costCenterReportLinesPerPrice.get(new Double(rentPrice)) != null
							&& plpc.getMinFrequency() != 2) {
						// Subtract the amount already billed for same year-week from billedQuantity
						billedQuantity -= ccrp.processCostCenterReportPerWeek(
								(ArrayList) costCenterReportLinesPerPrice.get(new Double(rentPrice)), week, year);
					}

					// A top-up is written only when the remaining minimum exceeds the delivered
					// amount. It goes to the customer's default cost center, not to the cost
					// centers of the notes.
					if (!onlyExcessLine && (minQuantity - alreadyBilledAmount) > deliveredAmount && deliveredAmount >= 0) {

						custInvGen.write_debugMessage(3,
								"billedQuantity, " + billedQuantity + " ,minQuantity= " + minQuantity + " ,alreadyBilledAmount = "
								+ alreadyBilledAmount + " ,deliveredAmount = " + deliveredAmount);

						ccrp.insertOrUpdateCostCenterReportHT(costCenterReportLinesPerPrice,
						        lastCostCenter, date,
						        billedQuantity, rentPrice, false /*chargeExcess*/, 0);

						ccil.insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, lastCostCenter,
						        billedQuantity, rentPrice, 0.0, true);

						if (!hasBM2Excess) {
							if (plpc.getMinFrequency() == 1
									|| plpc.getMinFrequency() == 5) {
								custInvGen.write_debugMessage(4, "Already billed " + alreadyBilledAmount + " in " + year + "/" + week);
							}

							custInvGen.write_debugMessage(4, "Date: " + date + ", Billed " + billedQuantity
									+ ", Min " + minQuantity + ", Delivered " + deliveredAmount
									+ ", rentPrice=" + rentPrice);
						}
					}
				}

				// Marks the end of the window just counted, so the next date counts only notes
				// after it.
				startDate = date;

				// Total delivered over all dates, stored on every invoice line this call creates.
				delAmount += deliveredAmount;
			}

		} else {
			// One window from the start up to the invoice end date, without excess or minimum. The
			// rent price argument is replaced per note because excess is off.
			delAmount = createCostLinesFromDN(plpc, deliveryNotes, costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice,
					startDate, invoiceHeader.getEndDate(),
					costCenterReportLinesReplacePerPrice, costCenterInvoiceLinesReplacePerPrice,
					costCenterReportLinesAutoPerPrice, costCenterInvoiceLinesAutoPerPrice,
					allActiveRENTPricesPerDate, allActiveREPLACEMENTPricesPerDate, false, 0,
					0, false, invoiceLineActivitiesReplacePerPrice, invoiceLineActivitiesAutoPerPrice, ilR_UtilityBean, nonBusinessDaysInArrear);
			// No per-date minimums apply in this branch, so invoice lines carry minimum 0.
			minQuantityForInvoice = 0;
		}

		if (!onlyExcessLine && costCenterReportLinesPerPrice != null
				&& costCenterReportLinesPerPrice.size() != 0) {

			// Each price group needs both report and invoice lines to become an invoice line.
			for (Iterator<Map.Entry<Double, ArrayList<?>>> itCostCenterReportLinesPerPrice = costCenterReportLinesPerPrice.entrySet().iterator();
					itCostCenterReportLinesPerPrice.hasNext();) {

				Double dPrice = itCostCenterReportLinesPerPrice.next().getKey();
				ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(dPrice);
				ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(dPrice);
				double price = dPrice;

				if (costCenterReportLines != null && costCenterInvoiceLines != null) {
					boolean isNETPRICEONINVOICE = settingsAndModules.isNETPRICEONINVOICE();

					// With net prices on the invoice, the discount is folded into the price and
					// cleared for this price group only.
					double lineDiscount = discount;
					if (isNETPRICEONINVOICE && price != -999.0) {
						// With net prices on the invoice, the price becomes net of the discount,
						// rounded to the customer currency's decimals, and the line discount
						// becomes 0. A -999.0 price is left as it is.
						price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
						lineDiscount = 0;
					}

					// Both processors work with two decimals more than the invoice amount and
					// apply the finishing method's price factor.
					double billQuantity = ccrp.processCostCenterReport(costCenterReportLines, price, lineDiscount,
							invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor());
					double notRoundedAmount = 0;

					// A zero quantity in a price group skips only that group.
					if (billQuantity == 0) {
						continue;
					}

					if (price != -999.0) {
						// Without a known price, the unrounded amount stays 0 but the line is
						// still created with its quantity.
						notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLines, price, lineDiscount,
								invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
								plpc.getFinishingMethod().getPriceFactor(), 1);
					}

					// Each price group yields its own product invoice line of type index 1,
					// carrying the delivered total and the per-group quantity.
					InvoiceLineProduct invLine = createProductInvoiceLine(
							invoiceEntities.getInvoiceLineTypes().get(1),
							invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
							plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(),
							plpc.getSoilCountMethod(), price, lineDiscount, billQuantity, delAmount, 0,
							notRoundedAmount, plpc.getProcessBU_ID(), 0, null, plpc, 0, 0);

					invLine.setAllCostCenterReportLines(costCenterReportLines);
					invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
					invLine.setMinQuantity(minQuantityForInvoice);

				}
			}
		}

		// The excess line uses the excess price and the discount as given, without net-price
		// conversion, and is created even when only excess lines are wanted.
		if (costCenterReportLinesExcess.size() > 0 && costCenterInvoiceLinesExcess.size() > 0) {
			double billQuantity = ccrp.processCostCenterReport(costCenterReportLinesExcess, rentPriceForExcess, discount,
					invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor());
			double notRoundedAmount = 0;

			if (rentPriceForExcess != -999.0) {
				notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLinesExcess, rentPriceForExcess, discount,
						invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
						plpc.getFinishingMethod().getPriceFactor(), 1);
			}

			InvoiceLineProduct invLine = createProductInvoiceLine(
					invoiceEntities.getInvoiceLineTypes().get(1),
					invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(),
					plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(),
					plpc.getSoilCountMethod(), rentPriceForExcess, discount, billQuantity, delAmount, 0, notRoundedAmount,
					plpc.getProcessBU_ID(), 0, null, plpc, 0, 0);

			// Subtype 43 tells the excess line apart from the period lines of the same entry.
			invLine.setInvoiceLineSubType(43L);
			invLine.setAllCostCenterReportLines(costCenterReportLinesExcess);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesExcess);
		}

		if (!onlyExcessLine) {
			// Auto-replacement lines are generated only for a full period, not for an excess-only
			// run.
			InvoiceLineAutoReplace ilra = Main.getBean(InvoiceLineAutoReplace.class);
			ilra.doGenerateEULines(plpc, custInvGen, invoiceHeader, custInvGen.getInvoiceEntities(), custInvGen.getParam(), allActiveREPLACEMENTPricesPerDate);
		}

		// The invoice lines keep the lists taken from these maps, so clearing the maps does not
		// empty those lists.
		costCenterReportLinesPerPrice.clear();
		costCenterInvoiceLinesPerPrice.clear();
		costCenterReportLinesReplacePerPrice.clear();
		costCenterInvoiceLinesReplacePerPrice.clear();
		costCenterReportLinesAutoPerPrice.clear();
		costCenterInvoiceLinesAutoPerPrice.clear();

		costCenterReportLinesPerPrice = null;
		costCenterInvoiceLinesPerPrice = null;
		costCenterReportLinesReplacePerPrice = null;
		costCenterInvoiceLinesReplacePerPrice = null;
		costCenterReportLinesAutoPerPrice = null;
		costCenterInvoiceLinesAutoPerPrice = null;
	}

	/**
	 * Returns the sum of chargeable delivered amounts from notes dated after startDate (or from
	 * the start if it is null) up to endDate inclusive, or 0 when there are no notes. It records
	 * each counted line in the shared per-price maps unless onlyExcessLine is set.
	 */
	private int createCostLinesFromDN(ProductListPerCustomer plpc, ArrayList deliveryNotes,
			HashMap costCenterReportLinesPerPrice, HashMap costCenterInvoiceLinesPerPrice, Date startDate,
			Date endDate, HashMap costCenterReportLinesReplacePerPrice, HashMap costCenterInvoiceLinesReplacePerPrice,
			HashMap costCenterReportLinesAutoPerPrice, HashMap costCenterInvoiceLinesAutoPerPrice,
			HashMap<Date, Double> allActiveRENTPricesPerDate, HashMap<Date, Double> allActiveREPLACEMENTPricesPerDate,
			boolean chargeExcess, int minQuantity, double rentPrice, boolean onlyExcessLine,
			HashMap invoiceLineActivitiesReplacePerPrice, HashMap invoiceLineActivitiesAutoPerPrice,
			InvoiceLineRentUtilityBean ilR_UtilityBean, ArrayList<Date> nonBusinessDaysInArrear) throws ServerArchipelException {

		int delAmount = 0;

		CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
		CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);

		if (deliveryNotes != null && !deliveryNotes.isEmpty()) {
			// Lines already processed for this product list per customer are flagged 'D' and skipped
			for (Iterator it = deliveryNotes.iterator(); it.hasNext();) {
				PackingNote packingNote = (PackingNote) it.next();

				if (packingNote.getFreeOfChargeReason() != null) {
					// Dropping the lines makes a free-of-charge note fail the line check in every
					// later call on the same list.
					packingNote.setAllPackingNoteLines(null);
					continue;
				}

				if (plpc.isActive(packingNote.getDeliveryDate())
						&& (startDate == null
								|| ABSUtil.compareSQLDates(startDate, packingNote.getDeliveryDate()) < 0)
						&& (ABSUtil.compareSQLDates(packingNote.getDeliveryDate(), endDate) <= 0)
						&& packingNote.getAllPackingNoteLines() != null
						&& (nonBusinessDaysInArrear == null
							|| !nonBusinessDaysInArrear.contains(packingNote.getDeliveryDate()))) {

					// Only calculate the rent amount from the valid period
					for (Iterator itLines = packingNote.getAllPackingNoteLines().iterator(); itLines.hasNext();) {
						PackingNoteLine pnLine = (PackingNoteLine) itLines.next();

						if (pnLine.getDbFlag() == 'D')
							continue;

						// The size must match unless the entry's size code is "*" or it is charged
						// over all sizes. The finishing method must match unless excess is
						// charged.
						if (plpc.getProduct().getID() == pnLine.getProduct().getID()
								&& (plpc.getSizeDefinition().getID() == pnLine.getSizeDefinition().getID()
									|| plpc.getSizeDefinition().getCode().equals("*")
									|| plpc.getChargeExcess() == 2)
								&& (chargeExcess || plpc.getFinishingMethod().getID() == pnLine.getFinishingMethod().getID())) {

							// Example: 50 delivered, with 5 free as first issue and 3 clean load,
							// give 42 chargeable.
							int deliveredAmt = pnLine.getDeliveredAmount()
									- pnLine.getNoChargeFirstIssue()
									- pnLine.getNoChargeActiveSeason()
									- pnLine.getNoChargeFirstIssueCog()
									- pnLine.getDeliveredExclExcessQty()
									- pnLine.getNoChargePrevRejected()
									- pnLine.getNoChargePrevShortage()
									- pnLine.getNoChargeGDDeliveryForPool()
									- pnLine.getCleanLoadQty();

							delAmount += deliveredAmt;

							custInvGen.write_debugMessage(3, "NOTE=" + packingNote.getNoteNumber() + ", QTY=" + deliveredAmt);

							double replacementPrice =
									ilR_UtilityBean.getPriceAtWeekend(packingNote.getDeliveryDate(), allActiveREPLACEMENTPricesPerDate, false);

							if (!chargeExcess) {
								// Without excess, each note uses the rent price valid at its
								// delivery date; with excess, the caller's date price is kept for
								// all notes.
								rentPrice = ilR_UtilityBean.getPriceAtWeekend(packingNote.getDeliveryDate(), allActiveRENTPricesPerDate, false);
							}

							boolean skipPLPC = false;

							boolean hasBM2Excess = settingsAndModules.hasModule("BM2EXCESS");

							if (hasBM2Excess && minQuantity == 0
									&& plpc.getChargeExcess() == 0) {
								skipPLPC = true;
							}

							double qtyDelivered = 0;

							// Only create invoice lines for period
							if (!onlyExcessLine) {
								// Lines are recorded at the note's distribution point cost center
								// on its delivery date. Excess charging and the minimum are passed
								// on to the processors.
								qtyDelivered = ccrp.insertOrUpdateCostCenterReportHT(costCenterReportLinesPerPrice,
										packingNote.getDistributionPoint().getCostCenter(), packingNote.getDeliveryDate(),
										deliveredAmt, rentPrice, chargeExcess, minQuantity);

								ccil.insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice,
										packingNote.getDistributionPoint().getCostCenter(),
										deliveredAmt, rentPrice, deliveredAmt, true, chargeExcess, minQuantity);

								updateReplaceAndAuto(plpc, packingNote, pnLine, costCenterReportLinesReplacePerPrice,
										costCenterInvoiceLinesReplacePerPrice, costCenterReportLinesAutoPerPrice,
										costCenterInvoiceLinesAutoPerPrice,
										replacementPrice, invoiceLineActivitiesReplacePerPrice,
										invoiceLineActivitiesAutoPerPrice);
								}

							// Set also in excess-only runs, so each line is counted by exactly one
							// call.
							pnLine.setDbFlag('D');
						}
					}
				}
			}
		} else {
			return 0;
		}

		return delAmount;
	}

	/**
	 * Returns a two-element list: the highest rent price found for active entries of the same
	 * product charged over all sizes (-999.0 if none), and the sum of their minimums. Example:
	 * minimums 10 and 15 with prices 2.0 and 2.5 give [2.5, 25].
	 */
	protected ArrayList getPriceAndMinQuantityOnPlpcChargedOverAllSizes(ProductListPerCustomer plpc,
			ArrayList plpcLines, Date date, ArrayList priceLists) throws ServerArchipelException {
		ArrayList priceAndMinQuantity = new ArrayList();

		int minQuantity = 0;
		Iterator it = plpcLines.iterator();

		double rentPrice = -999.0;

		// By iterating other plpc we would like to calculate which one has the maximum price
		// In case the Min Quantity on those plpc CHARGED OVER ALL SIZES differ one from another
		// we take into account the sum of all of them
		while (it.hasNext()) {
			int minQuantityPLPC = 0;
			int rqaQuantity = 0;

			ProductListPerCustomer plpcIt = (ProductListPerCustomer) it.next();

			if (!plpcIt.isActive(date)) {
				continue;
			}

			if (plpcIt.getProduct().getID() == plpc.getProduct().getID()
					&& plpcIt.getChargeExcess() == 2) {

				// The minimum quantity, the turnaround and the size come from plpcIt.
				minQuantityPLPC = plpcIt.getMinimumQuantity();

				if (minQuantityPLPC == 0) {
					// The rental quantity is read for the entry's customer and product with the
					// size of the matching entry, across all finishing methods.
					rqaQuantity = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(
							plpc.getCustomer().getID(), plpc.getProduct().getID(),
							plpcIt.getSizeDefinition().getID(), -1, date, -1, -1, true);

					minQuantityPLPC = (int) Math.round(plpcIt.getMinimumTurnAround() * rqaQuantity / 100.0);
				}

				custInvGen.write_debugMessage(4, "MinimumTurnAround=" + plpcIt.getMinimumTurnAround()
						+ ", rqaQuantity=" + rqaQuantity + ", Min quantity= " + minQuantityPLPC);

				if (plpcIt.getID() != plpc.getID()) {
					// Other entries in the group are marked so they do not charge their own excess
					// on top of this combined one.
					plpcIt.setAlreadyInvoiced(true);
				}

				GenericPrice gp = pdPrices.findPrice(2, priceLists, plpcIt, date);

				if (gp != null) {
					if (rentPrice == -999.0
							|| rentPrice < gp.getPrice()) {
						rentPrice = gp.getPrice();
					}
				}
			}

			// Entries that are inactive skip this step, and entries that do not match add 0.
			minQuantity += minQuantityPLPC;
		}

		custInvGen.write_debugMessage(5, "MinQuantity calculated base on all plpc charged OverAllSizes with the same product = " + minQuantity);
		custInvGen.write_debugMessage(5, "MaxPrice calculated base on all plpc charged OverAllSizes with the same product = " + rentPrice);

		priceAndMinQuantity.add(rentPrice);
		priceAndMinQuantity.add(minQuantity);

		return priceAndMinQuantity;
	}

	/**
	 * Records replacement quantities when the entry has shouldInvoice(7, 0) and auto-replacement
	 * quantities when it has shouldInvoice(8, 0). Each goes to its own report, invoice and
	 * activity maps at the replacement price, and zero quantities are skipped.
	 */
	private void updateReplaceAndAuto(
			ProductListPerCustomer plpc, 
			PackingNote packingNote, 
			PackingNoteLine pnLine,
			HashMap costCenterReportLinesReplacePerPrice,
			HashMap costCenterInvoiceLinesReplacePerPrice, 
			HashMap costCenterReportLinesAutoPerPrice,
			HashMap costCenterInvoiceLinesAutoPerPrice, 
			double price,
			HashMap invoiceLineActivitiesReplacePerPrice, 
			HashMap invoiceLineActivitiesAutoPerPrice) throws ServerArchipelException {

		CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
		CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
		InvoiceLineActivityProcess ila = Main.getBean(InvoiceLineActivityProcess.class);

		if (plpc.shouldInvoice(7, 0)) {
			if (pnLine.getReplacementQty() != 0) {
				ccrp.insertOrUpdateCostCenterReportHT(costCenterReportLinesReplacePerPrice,
						packingNote.getDistributionPoint().getCostCenter(), packingNote.getDeliveryDate(),
						pnLine.getReplacementQty(), price, false, 0);

				ccil.insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesReplacePerPrice,
						packingNote.getDistributionPoint().getCostCenter(),
						pnLine.getReplacementQty(), price);

				// Activities are grouped by the packing note's process business unit and delivery
				// date, under the same price as the cost-center lines.
				ila.insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(invoiceLineActivitiesReplacePerPrice,
						packingNote.getProcessBU(), null, packingNote.getDeliveryDate(), pnLine.getReplacementQty(), price);
			}
		}

		if (plpc.shouldInvoice(8, 0)) {
			if (pnLine.getAutoReplacementQty() != 0) {
				ccrp.insertOrUpdateCostCenterReportHT(costCenterReportLinesAutoPerPrice,
						packingNote.getDistributionPoint().getCostCenter(), packingNote.getDeliveryDate(),
						pnLine.getAutoReplacementQty(), price, false, 0);

				ccil.insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesAutoPerPrice,
						packingNote.getDistributionPoint().getCostCenter(),
						pnLine.getAutoReplacementQty(), price);

				ila.insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(invoiceLineActivitiesAutoPerPrice,
						packingNote.getProcessBU(), null, packingNote.getDeliveryDate(), pnLine.getAutoReplacementQty(), price);
			}
		}
	}
}
