/*
 * Turns a customer's sales history records into sales invoice lines of line type 5. A first pass
 * works out the capped week-end date of each record and caches the active sales price lists for
 * each distinct date. A second pass walks the records in list order, fills a missing price and
 * amount, and groups runs of records with the same product and processing business unit into
 * per-key cost center report, cost center invoice and activity collections. Each finished run is
 * passed to createSALESInvoiceLine, which builds the invoice lines, and at the end the updated
 * records are stored as processed sales history lines.
 */
package obvatia.bl.invgen.line.sales;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import obvatia.bl.invgen.line.InvoiceLineUtilityBean;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each bean lookup its own instance, so the state inherited from the
 * generator base class belongs to a single run.
 */
@Service
@Scope("prototype")
public class InvoiceLineSalesPeriodical extends AbstractInvoiceLineGenerator {

	protected InvoiceLineSalesPeriodical() {
		// Passes 5, the invoice line type this class checks for and creates, together with 0 to
		// the base generator.
		super(5, 0);
	}

	/**
	 * Creates the Sales Invoice Lines
	 * 
	 * @param invoiceHeader
	 * 
	 * @throws ServerArchipelException
	 */

	@SuppressWarnings("unchecked")
	public void createSALESInvoiceLines(InvoiceHeader invoiceHeader)
			throws ServerArchipelException {

		// Check if there is a Rule (or more) for Invoice Line Position and
		// Invoice Line Type
		if (!isInvoiceLineTypeDefined(5))
			return;

		// Reached only when a rule exists for line type 5; without one the method returns before
		// any record is read or changed.
		custInvGen.write_debugMessage(1, "Create SALES Lines");

		ArrayList<GarmentSalesHistory> salesHistoryLines = (ArrayList<GarmentSalesHistory>) custInvGen
				.getInitialCollection(CustomerCollection.SALESHISTORYLINES);
		// A null or empty collection returns at once, which also guarantees that processBU is set
		// before the final createSALESInvoiceLine call.
		if (salesHistoryLines == null || salesHistoryLines.size() == 0)
			return;

		boolean checkInternalBusinessUnit = settingsAndModules
				.getSettingInternalBusinessUnit() == 1;
		// A non-zero method, together with an invoice frequency ID other than 115, switches
		// pricing from the invoice end date to the end of each record's week.
		int invoicePriceDeterminationMethod = settingsAndModules
				.getInvoicePriceDeterminationMethod();

		// Activity collections are filled only when this module is present or the internal
		// business unit setting equals 1.
		boolean hasWeekStatistics = settingsAndModules
				.hasModule("WEEKSTATISTICS");

		InvoiceLineUtilityBean utility = Main
				.getBean(InvoiceLineUtilityBean.class);

		// All Sales Price Lists active at the end date of the invoice
		ArrayList salesPriceLists = utility.getAllActivePriceLists(
				invoiceHeader, 4);

		custInvGen.write_debugMessage(2,
				"Number of Sales Price Lists active at "
						+ invoiceHeader.getEndDate() + " "
						+ salesPriceLists.size());

		// Keyed by java.sql.Date. Hashtable rejects null keys, so the invoice end date must not be
		// null, and a week end equal to it replaces this first entry.
		Hashtable allActiveSALESPriceListsPerDate = new Hashtable();
		ArrayList<Date> distinctDates = new ArrayList<Date>();

		// Seeded with the invoice end date. After the first loop it holds the capped week end of
		// the last record, and the second loop reads it as its starting value.
		Date endOfWeek = invoiceHeader.getEndDate();

		allActiveSALESPriceListsPerDate.put(endOfWeek, salesPriceLists);

		Iterator itS = salesHistoryLines.iterator();
		GarmentSalesHistory gsh;

		while (itS.hasNext()) {

			gsh = (GarmentSalesHistory) itS.next();

			// Copies the sales date into a java.sql.Date so the week-end helpers and map keys all
			// work on the same type.
			Date auxiliarDate = new Date(gsh.getSalesdate().getTime());

			// Check last day of week
			//
			auxiliarDate = ABSUtil.getDateLastDayOfWeek(auxiliarDate);

			// Check date if it is not more than invoicedate
			//
			endOfWeek = ABSUtil.compareSQLDates(invoiceHeader.getEndDate(),
					auxiliarDate) < 0 ? invoiceHeader.getEndDate()
					: auxiliarDate;

			// Each distinct week end is looked up once, however many records fall in that week.
			if (!distinctDates.contains(endOfWeek)) {
				distinctDates.add(endOfWeek);

				// By default we will use the salesPriceLists collected at the
				// beginning
				ArrayList activePriceLists = salesPriceLists;

				// Only in per-week pricing mode is the database queried for lists active at that
				// week end; otherwise every date maps to the lists collected at the start.
				if (invoicePriceDeterminationMethod != 0
						&& invoiceHeader.getInvoiceFrequency().getID() != 115L) {
					// Check in DB for a PriceList
					activePriceLists = pdPrices.getAllActivePriceLists(
							invoiceHeader.getCustomer(),
							4,
							endOfWeek, true);
				}

				allActiveSALESPriceListsPerDate.put(endOfWeek,
						activePriceLists);

			}

		}

		Product product = null;
		SizeDefinition sizeDef = null;
		BusinessUnit processBU = null;
		Date endWeekOfSalesDate = null;

		long invoiceLineSubType = 0;

		// Set when any record in the current group ends up without a price. It is reset when a new
		// group starts and makes the group's invoice line price -999.
		boolean oneGSHFoundWithoutAPrice = false;

		// Cost Center Report / Cost Center Invoice / Invoice Line Activities
		// per Sales Price
		HashMap costCenterReportLinesPerPrice = new HashMap();
		HashMap costCenterInvoiceLinesPerPrice = new HashMap();
		ArrayList invoiceLineActivitiesPerProcBU = new ArrayList();

		// Loop over all Sales History Lines
		String remark = ""; // All missing prices will be added to this Remark
		// -999 is the marker for "no price" here, both for the looked-up price and for a record's
		// own sales price and discount.
		double price = -999, discount;
		boolean determineNewPrice;

		ProductListPerCustomer plpc;
		GenericPrice gPrice;

		Iterator it = salesHistoryLines.iterator();
		// Holds the week end used for the last price lookup, so a change of week can trigger a new
		// lookup in per-week mode.
		Date previousDate = endOfWeek;

		while (it.hasNext()) {

			gsh = (GarmentSalesHistory) it.next();

			custInvGen.getInvoiceEntities().getProductFromList(
					gsh.getProduct());

			Date currentWeekEnd = ABSUtil.getDateLastDayOfWeek(new Date(
					gsh.getSalesdate().getTime()));
			currentWeekEnd = ABSUtil.compareSQLDates(invoiceHeader.getEndDate(),
					currentWeekEnd) < 0 ? invoiceHeader.getEndDate() : currentWeekEnd;
			// A new lookup is needed on the first record, when product or size changes, or, in
			// per-week mode, when the week end differs from the last lookup. Otherwise the
			// previous price is reused for this record.
			determineNewPrice = (product == null
					|| sizeDef == null
					|| endWeekOfSalesDate == null
					|| !product.equals(gsh.getProduct())
					|| !sizeDef.equals(gsh.getSizeDefinition())
					|| (invoicePriceDeterminationMethod != 0 && invoiceHeader
							.getInvoiceFrequency().getID() != 115L && ABSUtil
							.compareSQLDates(currentWeekEnd, previousDate) != 0));

			sizeDef = gsh.getSizeDefinition();
			endWeekOfSalesDate = endOfWeek;

			// The first record opens a group. Later, a change of product ID or processing business
			// unit flushes the group as invoice lines and starts a new one, so a pair that comes
			// back after another pair forms a separate group.
			if (product == null || processBU == null) {

				product = gsh.getProduct();
				processBU = gsh.getProcessBusinessUnit();

				custInvGen.write_debugMessage(2, "PROCESS "
						+ gsh.getProduct().getCode() + " ON BusinessUnit_ID= "
						+ processBU.getID());

			} else if (product.getID() != gsh.getProduct().getID()
					|| processBU.getID() != gsh.getProcessBusinessUnit()
							.getID()) {

				// New invoice Line
				createSALESInvoiceLine(invoiceHeader, product,
						costCenterReportLinesPerPrice,
						costCenterInvoiceLinesPerPrice, remark,
						invoiceLineSubType, oneGSHFoundWithoutAPrice,
						processBU.getID(), invoiceLineActivitiesPerProcBU);

				// After the flush the remark, collections and missing-price flag start empty, so
				// nothing carries over into the next product or business unit.
				remark = "";
				product = gsh.getProduct();
				processBU = gsh.getProcessBusinessUnit();

				costCenterReportLinesPerPrice = new HashMap();
				costCenterInvoiceLinesPerPrice = new HashMap();
				invoiceLineActivitiesPerProcBU = new ArrayList();

				custInvGen.write_debugMessage(2, "PROCESS "
						+ gsh.getProduct().getCode() + " ON BusinessUnit_ID= "
						+ processBU.getID());

				oneGSHFoundWithoutAPrice = false;
			}

			// The default is the start-up lists priced at the invoice end date. Per-week mode
			// instead reads the cached lists for the record's capped week end, which the first
			// pass stored under the same computed key.
			if (determineNewPrice) {

				ArrayList activePriceLists = salesPriceLists;

				gPrice = null;
				Date endOfWeekToGetPrice = invoiceHeader.getEndDate();

				if (invoicePriceDeterminationMethod != 0
						&& invoiceHeader.getInvoiceFrequency().getID() != 115L) {

					endOfWeekToGetPrice = currentWeekEnd;

					endWeekOfSalesDate = endOfWeekToGetPrice;

					activePriceLists = (ArrayList) allActiveSALESPriceListsPerDate
							.get(endOfWeekToGetPrice);

				}

				if (activePriceLists != null) {

					// Builds a lookup key for billing method 4 from the customer, product and
					// size, and findPrice searches the chosen lists with it.
					plpc = new ProductListPerCustomer();
					plpc.setBillingMethod(4);
					plpc.setCustomerID(invoiceHeader.getCustomer().getID());
					plpc.setProduct(gsh.getProduct());
					plpc.setSizeDefinition(gsh.getSizeDefinition());

					gPrice = pdPrices.findPrice(
							4,
							activePriceLists, plpc, endOfWeekToGetPrice);
				}

				// If no list applies or no price is found, the price stays -999 and the whole
				// group is marked as having a record without a price.
				price = gPrice != null ? gPrice.getPrice() : -999;

				if (price == -999) {
					oneGSHFoundWithoutAPrice = true;
				}

				// Updated only when a lookup ran, so the week comparison above is always against
				// the date of the last lookup.
				previousDate = endOfWeekToGetPrice;

			}

			// Set the price
			// For now, put Amount = 0 if there is a QTY and no price (if
			// price=-999)
			if (gsh.getSalesPrice() == -999) {

				// Only records that have no own price (-999) are filled. A missing discount counts
				// as 0, so price 2.50, quantity 10 and discount 20 give 2.50*10*80/100 = 20.00,
				// rounded to the currency's invoice decimals. A missing price gives amount 0.
				gsh.setSalesPrice(price);

				discount = gsh.getDiscountPercentage() == -999 ? 0
						: gsh.getDiscountPercentage();

				gsh.setAmount(price == -999 ? 0 : ABSUtil.round(gsh
						.getSalesPrice() * gsh.getQuantity()
						* (100 - discount) / 100, invoiceHeader.getCurrency()
						.getInvoiceAmountDecimals()));

			}

			custInvGen.write_debugMessage(3,
					"SizeDefID=" + gsh.getSizeDefinition().getID() + ", QTY="
							+ gsh.getQuantity() + ", PRICE="
							+ (price == -999 ? "NULL" : price));

			// Only records with status 0 go into the group's collections and remark; records with
			// another status just get their price and amount filled.
			if (gsh.getStatus() == 0) {

				if (price == -999) {
					custInvGen.getInvoiceEntities()
							.getSizeDefinitionFromList(gsh.getSizeDefinition());
					// Each unpriced record adds ",(product,size)". The leading comma of the whole
					// string is later dropped with substring(1).
					remark += ",(" + gsh.getProduct().getCode() + ","
							+ gsh.getSizeDefinition().getCode() + ")";
				}

				// Fill Cost Center Report and invoice lines
				//
				ccrp.insertOrUpdateCostCenterReportHT(
						costCenterReportLinesPerPrice, gsh
								.getDistributionPoint().getCostCenter(),
						ABSUtil.getYearNumberOfWeek(gsh.getSalesdate()),
						ABSUtil.getWeekNumber(gsh.getSalesdate()),
						gsh.getQuantity(), gsh.getAmount(), 0);

				ccil.insertOrUpdateCostCenterInvoiceHT(
						costCenterInvoiceLinesPerPrice, gsh
								.getDistributionPoint().getCostCenter(),
						gsh.getQuantity(), gsh.getAmount(), 0);

				// Only if Setting 'InternalBusinessUnit' or module
				// 'WEEKSTATISTICS' is active
				if (!checkInternalBusinessUnit && !hasWeekStatistics) {
					// Skips only the activity collection; the cost center report and invoice
					// entries above are already recorded for this record.
					continue;
				}

				// Insert the List with Invoice Line Activities per different
				// BusinessUnit
				ilap.insertOrUpdateInvoiceLineActivitiesPerProcBU(
						invoiceLineActivitiesPerProcBU,
						gsh.getProcessBusinessUnit(), gsh
								.getDistributionPoint().getCostCenter(),
						ABSUtil.getYearNumberOfWeek(gsh.getSalesdate()),
						ABSUtil.getWeekNumber(gsh.getSalesdate()),
						gsh.getQuantity(), gsh.getAmount());

			}

		}

		// Create the last Invoice Line
		//
		createSALESInvoiceLine(invoiceHeader, product,
				costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice,
				remark, invoiceLineSubType, oneGSHFoundWithoutAPrice,
				processBU.getID(), invoiceLineActivitiesPerProcBU);

		salesPriceLists = null;
		allActiveSALESPriceListsPerDate.clear();
		allActiveSALESPriceListsPerDate = null;
		distinctDates = null;

		costCenterReportLinesPerPrice.clear();
		costCenterReportLinesPerPrice = null;
		costCenterInvoiceLinesPerPrice.clear();
		costCenterInvoiceLinesPerPrice = null;
		invoiceLineActivitiesPerProcBU.clear();
		invoiceLineActivitiesPerProcBU = null;

		// The records, now carrying the filled prices and amounts, are handed to the processed
		// invoice entities.
		custInvGen
				.getInvoiceEntities()
				.getProcessedInvoiceEntities()
				.setSalesHistoryLines(
						salesHistoryLines);

	}

	/**
	 * Creates the invoice lines for one product and processing business unit group. For each key
	 * of the report map it either splits by cost center, when the customer's split setting is 2
	 * and more than one distribution point exists, or creates one line from the totals. The line
	 * price is 0, or -999 if any record lacked a price, and the summed amount carries the value.
	 * Activities get rounded amounts, and the rounding difference is added to the last one.
	 */
	private void createSALESInvoiceLine(InvoiceHeader invoiceHeader,
			Product product, HashMap costCenterReportLinesPerPrice,
			HashMap costCenterInvoiceLinesPerPrice, String remark,
			long invoiceLineSubType, boolean oneGSHFoundWithoutAPrice,
			long processBU_ID, ArrayList invoiceLineActivitiesPerProcBU)
			throws ServerArchipelException {

		InvoiceLine invLine;
		ArrayList costCenterReportLines, costCenterReportLinesSplit, costCenterInvoiceLines, costCenterInvoiceLinesSplit;
		double billQuantity, amount, price = 0;
		double sumAmount;
		// Records cost centers already handled, so a cost center reached through several
		// distribution points is extracted once.
		ArrayList processedCostCenter = new ArrayList();

		// Before creating the new invoice lines, fill strDescription and the
		// product group description
		//
		custInvGen.getInvoiceEntities().updateStrDescription(product,
				invoiceHeader.getCustomer().getLanguage());

		boolean hasMoreBU;
		Iterator it;
		InvoiceLineActivity ilA;
		custInvGen.getInvoiceEntities()
				.fillPGDescription(invoiceHeader.getCustomer(),
						product.getProductGroup());

		ArrayList distributionPoints = null;

		// Distribution points are loaded only for split setting 2; in every other case the
		// single-line branch runs.
		if (invoiceHeader.getCustomer().getSplitInvoices() == 2) {
			distributionPoints = (ArrayList<DistributionPoint>) custInvGen
					.getInitialCollection(CustomerCollection.DISTRIBUTIONPOINT);
		}

		for (Iterator itPrice = costCenterReportLinesPerPrice.keySet().iterator(); itPrice
				.hasNext();) {

			// Each key of the report map is read as a Double and selects the matching lists from
			// both the report and invoice maps.
			Double dPrice = (Double) itPrice.next();

			costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice
					.get(dPrice);

			costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice
					.get(dPrice);

			if (invoiceHeader.getCustomer().getSplitInvoices() == 2
					&& distributionPoints != null
					&& distributionPoints.size() > 1) {

				Iterator itCC = distributionPoints.iterator();

				// -1 differs from any cost center ID compared here, so the first cost center is
				// never rejected as equal to a previous one.
				long prevCostCenter_ID = -1;

				CostCenter costCenter;

				while (itCC.hasNext()) {

					costCenter = ((DistributionPoint) itCC.next())
							.getCostCenter();

					if (!processedCostCenter.contains(costCenter)) {

						// Extract Cost Center Report and Invoice Lines
						//
						costCenterReportLinesSplit = ccrp
								.extractCostCenterReport(costCenterReportLines,
										costCenter.getID());

						costCenterInvoiceLinesSplit = ccil
								.extractCostCenterInvoice(
										costCenterInvoiceLines,
										costCenter.getID());

						if (costCenterReportLinesSplit != null
								&& costCenterReportLinesSplit.size() > 0) {

							// The bill quantity comes from processing the extracted report lines;
							// zero quantity creates no line for this cost center.
							billQuantity = ccrp.processCostCenterReport(
									costCenterReportLinesSplit, 0, 0, 0, false, 0,
									1);

							// Only if there is a quantity and the Cost Center
							// differs from the previous one
							if (billQuantity != 0
									&& prevCostCenter_ID != costCenter.getID()) {

								amount = ccrp
										.getTotalAmountCostCenterReport(costCenterReportLinesSplit);

								// The line price is a marker rather than a unit price: -999 if any
								// record in the group lacked a price, otherwise 0.
								price = 0;
								if (oneGSHFoundWithoutAPrice) {
									price = -999;
								}

								// Create the Invoice Line
								//
								invLine = createProductInvoiceLine(
										invoiceEntities.getInvoiceLineTypes()
												.get(5),
										invoiceHeader, product, null, null, null,
										null, 0, 0, price, 0, billQuantity,
										(int) billQuantity, 0, amount, processBU_ID, 0,
										"", null, 0, 0);

								// Remark?
								if (!remark.equals("")) {
									// substring(1) removes the leading comma of the collected
									// ",(product,size)" entries.
									invLine.setRemark(res
											.getString(" invLine_Remark1")
											+ remark.substring(1));
								}

								// The amount passed to the line is overwritten with its value
								// rounded to the currency's invoice decimals; the activity
								// rounding below is measured against this rounded total.
								invLine.setAmount(ABSUtil.round(amount, invoiceHeader
										.getCurrency().getInvoiceAmountDecimals()));
								invLine.setAllCostCenterReportLines(costCenterReportLinesSplit);
								invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesSplit);
								invLine.setInvoiceLineSubType(invoiceLineSubType);

								hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);

								// Costs related to this invoice Line?
								if (invoiceLineActivitiesPerProcBU != null
										&& invoiceLineActivitiesPerProcBU.size() >= 1) {

									it = invoiceLineActivitiesPerProcBU.iterator();

									ilA = null;

									sumAmount = 0;

									while (it.hasNext()) {

										ilA = (InvoiceLineActivity) it.next();
										// When hasMoreBU reports false, activities whose
										// processing business unit is the invoice's own business
										// unit are removed from the list and get no amount or
										// invoice line.
										if (!hasMoreBU
												&& invoiceHeader.getInvoiceBusinessUnit() != null
												&& ilA.getProcessingBusinessUnit()
														.getID() == invoiceHeader
														.getInvoiceBusinessUnit()
														.getID()) {
											it.remove();
											continue;
										}

										ilA.setAmount(ABSUtil.round(
												ilA.getAmount(),
												invoiceHeader.getCurrency()
														.getInvoiceAmountDecimals()));

										// Sums the amounts after rounding, so the sum can differ
										// from the line amount only by rounding.
										sumAmount += ilA.getAmount();

										ilA.setInvoiceLine(invLine);

									}

									// Difference due to rounding put at last one
									if (ilA != null) {
										// Adds the rounding gap to the last activity seen: a line
										// of 10.00 with activities of 3.33, 3.33 and 3.33 sums to
										// 9.99, so the last becomes 3.34.
										ilA.setAmount(ABSUtil.round(
												ilA.getAmount()
														+ (invLine.getAmount() - sumAmount),
												invoiceHeader.getCurrency()
														.getInvoiceAmountDecimals()));
									}

									// The same list object, after removals, is attached to the
									// line.
									invLine.setAllInvoiceLineActivities(invoiceLineActivitiesPerProcBU);

								}

							}

						}

						// Marked as processed even when no line was created, so this cost center
						// is not extracted again.
						processedCostCenter.add(costCenter);

					}

					// Updated for every distribution point, including skipped ones, so the next
					// one is compared with the one just visited.
					prevCostCenter_ID = costCenter.getID();

				}

			} else {

				// Total quantity of the Cost Center Report lines
				billQuantity = ccrp
						.getTotalQuantityCostCenterReport(costCenterReportLines);

				// The whole group yields one line when the total quantity is non-zero; a zero
				// total creates no line.
				if (billQuantity != 0) {

					// Put this into Amount field of the Invoice Line as well
					amount = ccrp
							.getTotalAmountCostCenterReport(costCenterReportLines);

					price = 0;
					if (oneGSHFoundWithoutAPrice) {
						price = -999;
					}

					ProductListPerCustomer plpc = null;

					// Looks up the customer product entry for this product with -1 as the third
					// argument. Any exception leaves it null, and the line is then created without
					// a custom code or description.
					try {
						plpc = pdProductListPerCustomer
								.getPLPCWithFirstFinishingMethod(invoiceHeader
										.getCustomer().getID(),
										product.getID(), -1);
					} catch (Exception e) {
						plpc = null;
					}

					// Create the Invoice Line
					invLine = createProductInvoiceLine(
							invoiceEntities.getInvoiceLineTypes()
									.get(5),
							invoiceHeader, product, null, null,
							plpc != null ? plpc.getCustomCode() : null,
							plpc != null ? plpc.getCustomDescription() : null, 0,
							0, price, 0.0, billQuantity, (int) billQuantity, 0,
							amount, processBU_ID, 0, "", plpc, 0, 0);

					// Remark?
					if (!remark.equals("")) {
						// Same remark handling as the split branch: the resource text followed by
						// the entries without their first comma.
						invLine.setRemark(res.getString(" invLine_Remark1")
								+ remark.substring(1));
					}

					// The line amount is rounded to the currency's invoice decimals before the
					// activities are balanced against it.
					invLine.setAmount(ABSUtil.round(amount, invoiceHeader
							.getCurrency().getInvoiceAmountDecimals()));
					invLine.setAllCostCenterReportLines(costCenterReportLines);
					invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
					invLine.setInvoiceLineSubType(invoiceLineSubType);

					hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);

					// Costs related to this invoice Line?
					if (invoiceLineActivitiesPerProcBU != null
							&& invoiceLineActivitiesPerProcBU.size() >= 1) {

						it = invoiceLineActivitiesPerProcBU.iterator();

						ilA = null;

						sumAmount = 0;

						while (it.hasNext()) {

							ilA = (InvoiceLineActivity) it.next();
							if (!hasMoreBU
									&& invoiceHeader.getInvoiceBusinessUnit() != null
									&& ilA.getProcessingBusinessUnit().getID() == invoiceHeader
											.getInvoiceBusinessUnit().getID()) {
								it.remove();
								continue;
							}

							ilA.setAmount(ABSUtil.round(ilA.getAmount(),
									invoiceHeader.getCurrency()
											.getInvoiceAmountDecimals()));

							sumAmount += ilA.getAmount();

							ilA.setInvoiceLine(invLine);

						}

						// Difference due to rounding put at last one
						if (ilA != null) {
							// The last activity seen absorbs the difference between the rounded
							// line amount and the sum of the rounded activity amounts.
							ilA.setAmount(ABSUtil.round(
									ilA.getAmount()
											+ (invLine.getAmount() - sumAmount),
									invoiceHeader.getCurrency()
											.getInvoiceAmountDecimals()));
						}

						invLine.setAllInvoiceLineActivities(invoiceLineActivitiesPerProcBU);

					}

				}

			}

			// Cleared before the next key so each iteration reads only its own lists.
			costCenterReportLines = null;
			costCenterInvoiceLines = null;

		}

	}

}
