/*
 * Builds invoice lines of line type 26 by matching client delivery note lines to
 * ProductListPerCustomer entries and adding up their counted and scanned quantities. There are two
 * entry points. doGenerateDirectLines takes its entries, delivery lines and price lists from the
 * client generator's parameters. doGeneratePeriodicalLines loads them from the customer
 * generator's initial collections and price lookups. Both walk the entries that shouldInvoice
 * accepts, then keep asking getDummyPLPCfromCDN for dummy entries until it returns null. A matched
 * delivery line is removed from the shared cdnLines list, so the order of entries decides which
 * one takes it; each invoiced line is linked to its new InvoiceLine and added to the
 * processed-lines list.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.PLPCDistribPointNoBudget;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForClientDTO;
import obvatia.bl.invgen.costcenter.CostCenterInvoiceLineProcess;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.cust.ClientInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorPeriodical;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.InventoryCategory;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class InvoiceLineResidentialWash extends AbstractInvoiceLineGenerator {

	/**
	 * Passes 26 and 29 to the base generator; 26 is also the line type that
	 * isInvoiceLineTypeDefined checks and that createProductInvoiceLine is given through
	 * getInvoiceLineTypes().
	 */
	InvoiceLineResidentialWash() {
		super(26, 29);
	}

	public void doGenerateDirectLines(ClientInvoiceGenerator clientInvoiceGenerator, InvoiceHeader invoiceHeader,
			InvoiceEntities invoiceEntities) throws ServerArchipelException {
		// Nothing is generated unless line type 26 is defined; missing or empty entry or
		// delivery-line lists also end the call early.
		if (!isInvoiceLineTypeDefined(26))
			return;
		InvoiceParametersForClientDTO parameters = clientInvoiceGenerator.getInvoiceParametersForClientDTO();
		ArrayList plpcLines = parameters.getPlpcLines();
		if (plpcLines == null || plpcLines.isEmpty())
			return;
		ArrayList cdnLines = parameters.getCdnLines();
		if (cdnLines == null || cdnLines.isEmpty())
			return;
		ArrayList wPriceLists = parameters.getwPriceLists();
		ArrayList wDiscountLists = parameters.getwDiscountLists();
		this.custInvGen.write_debugMessage(1, "Create RESIDENTIAL WASH Invoice Lines");
		// The first pass covers the customer's own entries, and the second pass after this loop
		// covers the delivery lines this pass leaves in cdnLines.
		for (Iterator it = plpcLines.iterator(); it.hasNext();) {
			ProductListPerCustomer plpc = (ProductListPerCustomer) it.next();
			// Only entries accepted by shouldInvoice(26, 0) are priced and invoiced; the others
			// keep their delivery lines unmatched for the second pass.
			if (plpc.shouldInvoice(26, 0)) {
				this.custInvGen
						.write_debugMessage(2,
								"PROCESS PLPC " + plpc.getProduct().getCode() + "," + plpc.getSizeDefinition().getCode() + ","
										+ plpc.getFinishingMethod().getCode());
				// A size code of "*" is first split into dummy entries built from the delivery
				// lines. Those dummies are invoiced before the wildcard entry itself, so they take
				// their matching lines first and the wildcard entry only gets what they leave.
				if (plpc.getSizeDefinition().getCode().equals("*")) {
					ArrayList dummyPLPCs = getDummyPLPCLinesFromCDNLines(invoiceHeader, plpc, cdnLines, wPriceLists,
							wDiscountLists, invoiceEntities);
					if (dummyPLPCs != null)
						for (Iterator itDummy = dummyPLPCs.iterator(); itDummy.hasNext();) {
							ProductListPerCustomer dummyPLPC = (ProductListPerCustomer) itDummy.next();
							createResidentialWashClientInvoiceLine(invoiceHeader, dummyPLPC, cdnLines, invoiceEntities,
									parameters.getClientCategoryID(), false, clientInvoiceGenerator);
						}
				}
				// Price and discount are stored in slot 1 of the entry.
				// createResidentialWashClientInvoiceLine reads them back from there, so they have
				// to be set before that call. The first argument to findWashPrice is 4 when the
				// entry's price usage is 1, and 1 otherwise.
				plpc.setCurrentPrice(1, this.pdPrices.findWashPrice(plpc.getPriceUsage() == 1 ? 4 : 1,
						invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),
						plpc.getFinishingMethod().getID(), invoiceHeader.getEndDate(), false, plpc.getID()));
				// The last argument is true only when the entry has a product whose type of
				// merchandise is not 1.
				plpc.setCurrentDiscount(1, this.pdPrices.findDiscount(1, wDiscountLists, plpc, invoiceHeader.getEndDate(),
						(plpc.getProduct() != null) && (plpc.getProduct().getTypeOfMerchandise() != 1)));
				createResidentialWashClientInvoiceLine(invoiceHeader, plpc, cdnLines, invoiceEntities,
						parameters.getClientCategoryID(), false, clientInvoiceGenerator);
			}
		}
		// Each pass asks for the next dummy entry built from the delivery lines still left; the
		// loop ends when getDummyPLPCfromCDN returns null. This path passes null for customer
		// activities, while the periodical path passes the customer's activities.
		for (ProductListPerCustomer plpc = getDummyPLPCfromCDN(cdnLines, invoiceHeader.getCustomer(),
				invoiceHeader.getEndDate(), wPriceLists, wDiscountLists, 5,
				null); plpc != null; plpc = getDummyPLPCfromCDN(cdnLines, invoiceHeader.getCustomer(),
						invoiceHeader.getEndDate(), wPriceLists, wDiscountLists, 5, null)) {
			// A dummy entry with customer ID -1 is logged as not invoiced and skipped, and it is
			// not handed to the line builder.
			if (plpc.getCustomerID() == -1L) {
				this.custInvGen.write_debugMessage(2, "PRODUCT " + plpc.getProduct().getCode() + "," + plpc.getSizeDefinition().getCode() + ","
						+ plpc.getFinishingMethod().getCode() + " " + "will not be invoiced: Activity is separate or with different frequency");

				continue;
			}
			this.custInvGen
					.write_debugMessage(2,
							"PROCESS PRODUCTS NOT IN PLPC " + plpc.getProduct().getCode() + "," + plpc.getSizeDefinition().getCode()
									+ "," + plpc.getFinishingMethod().getCode());
			// Dummy entries are passed with dummyPLPC true, so their delivery lines match even
			// when isActive would reject the delivery date.
			createResidentialWashClientInvoiceLine(invoiceHeader, plpc, cdnLines, invoiceEntities,
					parameters.getClientCategoryID(), true, clientInvoiceGenerator);
		}
	}

	/**
	 * Consumes every delivery line in cdnLines that belongs to the entry and builds one invoice
	 * line, or one per budget code when week statistics are on. Consumed lines are removed from
	 * cdnLines, linked to the new line and appended to the processed list in invoiceEntities.
	 */
	protected void createResidentialWashClientInvoiceLine(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
			ArrayList cdnLines, InvoiceEntities invoiceEntities, long clientCategoryID, boolean dummyPLPC,
			ClientInvoiceGenerator clientInvoiceGenerator) throws ServerArchipelException {
		if ((cdnLines == null) || (cdnLines.isEmpty()))
			return;

		double quantity = 0.0D;

		// Delivery lines grouped by budget code, so that each budget's invoice line links back
		// only to its own lines; without week statistics every line lands under the empty code.
		HashMap cprocessedHash = new HashMap();
		ArrayList allProcessedCDN = new ArrayList();

		ArrayList costCenterReportLines = new ArrayList();
		ArrayList costCenterInvoiceLines = new ArrayList();
		ArrayList invoiceLineActivitiesPerProcBU = new ArrayList();
		HashMap costCenterInvoiceLinesPerBudget = new HashMap();
		HashMap costCenterReportLinesPerBudget = new HashMap();

		ArrayList processedCDNLines = invoiceEntities.getProcessedInvoiceEntities().getProcessedCDNLines();
		boolean useBudget = false;

		// Budget splitting needs either the TEXTILECONTROLLING or the BUDGETMGMTINVOICING module,
		// plus an entry whose budget usage is 2 and which has a budget definition.
		boolean hasTextileControlling = (hasModule("TEXTILECONTROLLING"))
				|| (hasModule("BUDGETMGMTINVOICING"));
		boolean hasWeekStatistics = hasModule("WEEKSTATISTICS");

		// This flag is only passed on to the inventory category lookup.
		boolean customerIsCappedClientInvoice = (hasModule("CAPPEDCLIENTINVOICES"))
				|| (hasModule("CLIENTCEILINGAMOUNT"));

		if (hasTextileControlling) {
			if ((plpc.getBudgetUsage() == 2) && (plpc.getCustomerBudegetDef() != null)) {
				CustomerBudgetDefinition budget = plpc.getCustomerBudegetDef();
				// The budget applies when the invoice end date falls inside its start and end
				// dates, both ends included; a budget that ends on the invoice end date is still
				// used.
				if ((ABSUtil.compareSQLDates(budget.getStartDate(), invoiceHeader.getEndDate()) > 0)
						|| (ABSUtil.compareSQLDates(budget.getEndDate(), invoiceHeader.getEndDate()) < 0)) {
					useBudget = false;
				} else {
					useBudget = true;
				}
			} 
		}
		
		// -1 and 0 both mean that no processing business unit has been taken yet.
		long processBU_ID = -1L;
		InvoiceLine invLine = null;
		// -999 is kept as the marker for no price. While the price is -999 the amount stays 0 and
		// the delivery lines get a null price.
		double price = -999.0D;
		double discount = 0.0D;

		CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
		CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
		InvoiceLineActivityProcess ila = Main.getBean(InvoiceLineActivityProcess.class);

		// 0 makes quantities come from counted-out plus scanned-out, with year and week taken from
		// the delivery date. Any other value uses counted-in plus scanned-in, with year and week
		// taken from the delivery note's batch.
		int clientInvoicedBasedOn = this.custInvGen.getSettingOrModule().getClientInvoicedBasedOn();
		for (Iterator it = cdnLines.iterator(); it.hasNext();) {
			ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it.next();
			String budgetCode = "";
			// A line is taken only if it belongs to the entry's product, size and finishing
			// method, and if the entry is active on the delivery date or is a dummy.
			if ((this.iL_UtilityBean.lineBelongToPLPC(plpc, cdnl.getProduct(), cdnl.getSizeDefinition(),
					cdnl.getFinishingMethod()))
					&& ((plpc.isActive(cdnl.getClientDeliveryNote().getDeliveryDate())) || (dummyPLPC))) {
				// The business unit of the first matched line (the first one not 0) is passed to
				// every invoice line this call creates.
				if ((processBU_ID == -1L) || (processBU_ID == 0L)) {
					processBU_ID = cdnl.getClientDeliveryNote().getProcessBU().getID();
				}
				if (hasWeekStatistics) {
					DistributionPoint dp = getClientDistributionPoint(cdnl.getClientDeliveryNote().getClient().getID());
					// A line whose client has no distribution point is reported and skipped.
					if (dp == null) {
						// The skipped line is not removed from cdnLines, so later entries and the
						// dummy pass still see it.
						continue;
					}
					CostCenter cc = dp.getCostCenter();
					int year = 0;
					int week = 0;
					// Budget codes are only set when the budget applies. A delivery line flagged
					// with no department budget keeps the empty code.
					if ((hasTextileControlling) && (useBudget)) {
						if (cdnl.isNoDepartmentBudget()) {
							budgetCode = "";
						} else {
							budgetCode = plpc.getCustomerBudegetDef().getCode();
							if (!budgetCode.equals("")) {
								// distribution points excluded from the budget fall back to the empty budget code
								ArrayList<PLPCDistribPointNoBudget> list = plpc.getAllPLPCDistribPointNoBudget();
								if (list != null) {
									for (PLPCDistribPointNoBudget plpcDistribPointNoBudget : list) {
										if (dp.equals(plpcDistribPointNoBudget.getDistributionPoint())) {
											budgetCode = "";
											break;
										}
									}
								}
							}
						}
					}
					year = ABSUtil.getYearNumberOfWeek(cdnl.getClientDeliveryNote().getDeliveryDate());
					week = ABSUtil.getWeekNumber(cdnl.getClientDeliveryNote().getDeliveryDate());
					this.custInvGen.write_debugMessage(3, "ClientDeliveryNoteLineID=" + cdnl.getID() + ", countedAndScannedOut="
							+ (cdnl.getQtyCountedOut() + cdnl.getQtyScannedOut()) + ", countedAndScannedIn="
							+ (cdnl.getQtyCountedIn() + cdnl.getQtyScannedIn()) + ", CostCenterID=" + cc.getID());
					// Each line is added to the per-budget cost center report by year and week,
					// and to the per-budget cost center invoice. For example, 10 counted-out and 5
					// scanned-out items add 15 under that cost center and budget code.
					if (clientInvoicedBasedOn == 0) {
						ccrp.insertOrUpdateCostCenterReportBudget(costCenterReportLinesPerBudget, cc, year, week,
								cdnl.getQtyCountedOut() + cdnl.getQtyScannedOut(), budgetCode);
						ccil.insertOrUpdateCostCenterInvoiceBudget(costCenterInvoiceLinesPerBudget, cc,
								cdnl.getQtyCountedOut() + cdnl.getQtyScannedOut(), false, budgetCode);
					} else {
						ccrp.insertOrUpdateCostCenterReportBudget(costCenterReportLinesPerBudget, cc,
								cdnl.getClientDeliveryNote().getBatch().getYear(),
								cdnl.getClientDeliveryNote().getBatch().getWeek(),
								cdnl.getQtyCountedIn() + cdnl.getQtyScannedIn(), budgetCode);
						ccil.insertOrUpdateCostCenterInvoiceBudget(costCenterInvoiceLinesPerBudget, cc,
								cdnl.getQtyCountedIn() + cdnl.getQtyScannedIn(), false, budgetCode);
					}
					// Activities are gathered per processing business unit in one list shared by
					// all budget codes, not split by budget.
					ila.insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU,
							cdnl.getClientDeliveryNote().getProcessBU(), null,
							cdnl.getClientDeliveryNote().getDeliveryDate(),
							clientInvoicedBasedOn == 0 ? cdnl.getQtyCountedOut() + cdnl.getQtyScannedOut()
									: cdnl.getQtyCountedIn() + cdnl.getQtyScannedIn());
				} else {
					// Without week statistics only a running total is kept; with 10 counted-out
					// and 5 scanned-out on each of two lines it reaches 30.
					quantity += (clientInvoicedBasedOn == 0 ? cdnl.getQtyCountedOut() + cdnl.getQtyScannedOut()
							: cdnl.getQtyCountedIn() + cdnl.getQtyScannedIn());
				}
				// Tracks the latest delivery note on the client generator; a later delivery date
				// replaces it, and a note with an equal date keeps the earlier one.
				if ((clientInvoiceGenerator.getLatestClientDeliveryNote() == null) || (ABSUtil.compareSQLDates(
						clientInvoiceGenerator.getLatestClientDeliveryNote().getDeliveryDate(),
						cdnl.getClientDeliveryNote().getDeliveryDate()) < 0)) {
					clientInvoiceGenerator.setLatestClientDeliveryNote(cdnl.getClientDeliveryNote());
				}
				// Removing the line through the iterator is what stops another entry or the dummy
				// pass from invoicing it again.
				it.remove();
				allProcessedCDN.add(cdnl);
				ArrayList cprocessed = (ArrayList) cprocessedHash.get(budgetCode);
				if (cprocessed != null)
					cprocessed.add(cdnl);
				else {
					cprocessed = new ArrayList();
					cprocessed.add(cdnl);
					cprocessedHash.put(budgetCode, cprocessed);
				}
			}
		}

		// With week statistics one invoice line is made per budget code found, and the quantity is
		// replaced by the total that processCostCenterReport returns. HashMap order is not
		// defined, so the order of these lines and of their temporary IDs is not fixed.
		if (hasWeekStatistics) {
			if ((costCenterReportLinesPerBudget != null) && (costCenterReportLinesPerBudget.size() != 0)) {
				Iterator itCostCenterReportLinesPerBudget = costCenterReportLinesPerBudget.keySet().iterator();
				while (itCostCenterReportLinesPerBudget.hasNext()) {
					String budget = (String) itCostCenterReportLinesPerBudget.next();
					costCenterReportLines = (ArrayList) costCenterReportLinesPerBudget.get(budget);
					costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerBudget.get(budget);

					price = plpc.getCurrentPriceValue(1);
					discount = plpc.getCurrentDiscountValue(1);

					// Amounts are worked with two more decimals than the invoice currency uses,
					// and the finishing method's price factor is applied.
					ila.processInvoiceLineActivitiesPerProc(invoiceLineActivitiesPerProcBU, price, discount,
							invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
							plpc.getFinishingMethod().getPriceFactor(), 1.0D);
					quantity = ccrp.processCostCenterReport(costCenterReportLines, price, discount,
							invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
							plpc.getFinishingMethod().getPriceFactor());
					double notRoundedAmount = 0.0D;
					// A -999 price leaves the amount at 0 instead of pricing the cost center
					// invoice lines.
					if (price != -999.0D)
						notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLines, price, discount,
								invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
								plpc.getFinishingMethod().getPriceFactor(), 1.0D);

					invLine = createProductInvoiceLine(
							this.custInvGen.getInvoiceEntities().getInvoiceLineTypes().get(Integer.valueOf(26)),
							invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
							plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(),
							plpc.getSoilCountMethod(), price, discount, quantity, 0, 0L, notRoundedAmount, processBU_ID,
							0, budget, plpc, 0, 0.0D);
					// The temporary ID comes from the client generator's counter, so lines made in
					// one run get distinct IDs.
					invLine.setTemporarDummyID(clientInvoiceGenerator.incrementCrtTemporarDummyID());
					setAllRelatedInfo(costCenterReportLines, costCenterInvoiceLines, invoiceLineActivitiesPerProcBU,
							invLine);

					// An inventory category is attached only when the lookup finds one; otherwise
					// the line has no category ID or code.
					InventoryCategory ic = this.iL_UtilityBean.getInventoryCategory(invoiceEntities.getAllInventoryCategory(),
							invoiceHeader, plpc.getProduct().getID(), clientCategoryID, customerIsCappedClientInvoice, 0);
					if (ic != null) {
						invLine.setInventoryCategoryID(ic.getID());
						invLine.setInventoryCategoryCode(ic.getCategoryCode());
					}

					// Only the delivery lines grouped under this budget code are linked to this
					// invoice line and recorded as processed.
					ArrayList cprocessed = (ArrayList) cprocessedHash.get(budget);
					if ((cprocessed != null) && (cprocessed.size() > 0)) {
						for (Iterator it = cprocessed.iterator(); it.hasNext();) {
							ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it.next();
							cdnl.setInvoiceLine(invLine);
							cdnl.setPrice(price == -999.0D ? null : Double.valueOf(price));
							processedCDNLines.add(cdnl);
						}
					}
				}
			}
		} else if (quantity > 0.0D) {
			price = plpc.getCurrentPriceValue(1);
			discount = plpc.getCurrentDiscountValue(1);
			double notRoundedAmount = 0.0D;

			if ((costCenterReportLines != null) && (costCenterReportLines.size() > 0)) {
				quantity = ccrp.processCostCenterReport(costCenterReportLines, price, discount,
						invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
						plpc.getFinishingMethod().getPriceFactor());
				if (price != -999.0D)
					notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLines, price, discount,
							invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
							plpc.getFinishingMethod().getPriceFactor(), 1.0D);
			} else if (price != -999.0D) {
				// The amount is price divided by price factor, times quantity, less the discount
				// percent, rounded to the currency's decimals. For example, price 2.0, factor 1,
				// quantity 15 and discount 10 give 2 / 1 × 15 × 90 / 100 = 27.0.
				notRoundedAmount = ABSUtil.round(
						price / plpc.getFinishingMethod().getPriceFactor() * quantity * (100.0D - discount) / 100.0D,
						invoiceHeader.getCurrency().getInvoiceAmountDecimals());
			}
			invLine = createProductInvoiceLine(
					this.custInvGen.getInvoiceEntities().getInvoiceLineTypes().get(Integer.valueOf(26)),
					invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
					plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(),
					plpc.getSoilCountMethod(), price, discount, quantity, 0, 0L, notRoundedAmount, processBU_ID, 0, "",
					plpc, 0, 0.0D);
			invLine.setTemporarDummyID(clientInvoiceGenerator.incrementCrtTemporarDummyID());
			invLine.setAllCostCenterReportLines(costCenterReportLines);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);

			InventoryCategory ic = this.iL_UtilityBean.getInventoryCategory(invoiceEntities.getAllInventoryCategory(),
					invoiceHeader, plpc.getProduct().getID(), clientCategoryID, customerIsCappedClientInvoice, 0);
			if (ic != null) {
				invLine.setInventoryCategoryID(ic.getID());
				invLine.setInventoryCategoryCode(ic.getCategoryCode());
			}

			// Every delivery line consumed in this call is linked to the single invoice line and
			// added to the processed list.
			for (Iterator it = allProcessedCDN.iterator(); it.hasNext();) {
				ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it.next();
				cdnl.setInvoiceLine(invLine);
				cdnl.setPrice(price == -999.0D ? null : Double.valueOf(price));
				processedCDNLines.add(cdnl);
			}
		}
	}

	/**
	 * Periodical version of the direct flow. The entries and delivery lines come from the customer
	 * generator's initial collections, and the price and discount lists are fetched for the
	 * invoice end date.
	 */
	protected void createResidentialWashInvoiceLines(InvoiceHeader invoiceHeader) throws ServerArchipelException{
		ArrayList<ProductListPerCustomer> plpcLines = (ArrayList<ProductListPerCustomer>) this.custInvGen
				.getInitialCollection(CustomerCollection.PLPC);
		if ((plpcLines == null) || (plpcLines.isEmpty()))
			return;
		ArrayList cdnLines = this.custInvGen.getInitialCollection(CustomerCollection.CLIENTDELIVERYNOTELINES);
		if ((cdnLines == null) || (cdnLines.isEmpty()))
			return;
		// Only a periodical generator fills the customer special charge from the delivery lines,
		// and it does so before any line is matched, passing a new empty list as the first
		// argument.
		if ((this.custInvGen instanceof CustomerInvoiceGeneratorPeriodical)) {
			((CustomerInvoiceGeneratorPeriodical) this.custInvGen).fillCDNForCustomerSpecialCharge(new ArrayList(), cdnLines);
		}

		// The same call with true and then false returns the price lists and the discount lists.
		ArrayList wPriceLists = this.pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(), 1,
				invoiceHeader.getEndDate(), true);
		ArrayList wDiscountLists = this.pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(), 1,
				invoiceHeader.getEndDate(), false);
		for (ProductListPerCustomer plpc : plpcLines) {
			if (plpc.shouldInvoice(26, 0)) {
				this.custInvGen
						.write_debugMessage(2,
								"PROCESS PLPC " + plpc.getProduct().getCode() + "," + plpc.getSizeDefinition().getCode() + ","
										+ plpc.getFinishingMethod().getCode());
				// As in the direct flow, wildcard-size dummies are invoiced first and take their
				// lines before the wildcard entry does.
				if (plpc.getSizeDefinition().getCode().equals("*")) {
					ArrayList dummyPLPCs = getDummyPLPCLinesFromCDNLines(invoiceHeader, plpc, cdnLines, wPriceLists,
							wDiscountLists, invoiceEntities);
					if (dummyPLPCs != null)
						for (Iterator itDummy = dummyPLPCs.iterator(); itDummy.hasNext();) {
							ProductListPerCustomer dummyPLPC = (ProductListPerCustomer) itDummy.next();
							createResidentialWashInvoiceLine(invoiceHeader, dummyPLPC, cdnLines,
									invoiceEntities.getProcessedInvoiceEntities().getProcessedCDNLines(), false);
						}
				}
				// The price and discount must be set before createResidentialWashInvoiceLine,
				// which reads them from slot 1.
				plpc.setCurrentPrice(1, this.pdPrices.findWashPrice(plpc.getPriceUsage() == 1 ? 4 : 1,
						invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),
						plpc.getFinishingMethod().getID(), invoiceHeader.getEndDate(), false, plpc.getID()));
				plpc.setCurrentDiscount(1,
						this.pdPrices.findDiscount(1, wDiscountLists, plpc, invoiceHeader.getEndDate(),
								(plpc.getProduct() != null) && (plpc.getProduct().getTypeOfMerchandise() != 1)));
				createResidentialWashInvoiceLine(invoiceHeader, plpc, cdnLines,
						invoiceEntities.getProcessedInvoiceEntities().getProcessedCDNLines(), false);
			}
		}
		// The dummy pass here hands the customer's activities to getDummyPLPCfromCDN and stops
		// when it returns null.
		for (ProductListPerCustomer plpc = getDummyPLPCfromCDN(cdnLines, invoiceHeader.getCustomer(),
				invoiceHeader.getEndDate(), wPriceLists, wDiscountLists, 5,
				invoiceEntities.getCustomerActivities()); plpc != null; plpc = getDummyPLPCfromCDN(cdnLines,
						invoiceHeader.getCustomer(), invoiceHeader.getEndDate(), wPriceLists, wDiscountLists, 5,
						invoiceEntities.getCustomerActivities())) {
			if (plpc.getCustomerID() == -1L) {
				this.custInvGen.write_debugMessage(2, "PRODUCT " + plpc.getProduct().getCode() + "," + plpc.getSizeDefinition().getCode() + ","
						+ plpc.getFinishingMethod().getCode() + " " + "will not be invoiced: Activity is separate or with different frequency");

				continue;
			}
			this.custInvGen
					.write_debugMessage(2,
							"PROCESS PRODUCTS NOT IN PLPC " + plpc.getProduct().getCode() + "," + plpc.getSizeDefinition().getCode()
									+ "," + plpc.getFinishingMethod().getCode());
			// Dummy entries pass true, so their lines are taken regardless of isActive.
			createResidentialWashInvoiceLine(invoiceHeader, plpc, cdnLines,
					invoiceEntities.getProcessedInvoiceEntities().getProcessedCDNLines(), true);
		}
	}

	/**
	 * Always splits by cost center and budget code, with no module checks, and builds one invoice
	 * line per budget code. Consumed delivery lines are removed from cdnLines, given their cost
	 * center and appended to processedCDNLines.
	 */
	protected void createResidentialWashInvoiceLine(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
			ArrayList cdnLines, ArrayList processedCDNLines, boolean dummyPlpc) throws ServerArchipelException {
		if ((cdnLines == null) || (cdnLines.size() == 0))
			return;
		ArrayList invoiceLineActivitiesPerProcBU = new ArrayList();
		HashMap costCenterInvoiceLinesPerBudget = new HashMap();
		HashMap costCenterReportLinesPerBudget = new HashMap();
		boolean useBudget = false;
		// Unlike the direct version, the budget also has to be marked as used for invoicing; the
		// date range check is the same, both ends included.
		if (plpc.getBudgetUsage() == 2) {
			if (plpc.getCustomerBudegetDef() != null) {
				CustomerBudgetDefinition budget = plpc.getCustomerBudegetDef();
				if ((ABSUtil.compareSQLDates(budget.getStartDate(), invoiceHeader.getEndDate()) <= 0)
						&& (ABSUtil.compareSQLDates(budget.getEndDate(), invoiceHeader.getEndDate()) >= 0)
						&& (budget.isUsedForInvoicing()))
					useBudget = true;
			}
		}
		HashMap cprocessedHash = new HashMap();
		int clientInvoicedBasedOn = this.custInvGen.getSettingOrModule().getClientInvoicedBasedOn();
		CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
		CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
		InvoiceLineActivityProcess invLineActivity = Main
				.getBean(InvoiceLineActivityProcess.class);
		for (Iterator it = cdnLines.iterator(); it.hasNext();) {
			ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it.next();
			if ((this.iL_UtilityBean.lineBelongToPLPC(plpc, cdnl.getProduct(), cdnl.getSizeDefinition(),
					cdnl.getFinishingMethod()))
					&& ((plpc.isActive(cdnl.getClientDeliveryNote().getDeliveryDate())) || (dummyPlpc))) {
				// A line without a distribution point stays in cdnLines and adds nothing to the
				// totals.
				DistributionPoint dp = getClientDistributionPoint(cdnl.getClientDeliveryNote().getClient().getID());
				// A line whose client has no distribution point is reported and skipped.
				if (dp == null) {
					continue;
				}
				CostCenter cc = dp.getCostCenter();
				this.custInvGen.write_debugMessage(3,
						"ClientDeliveryNoteLineID=" + cdnl.getID() + ", CostCenterID=" + cc.getID());
				int year = 0;
				int week = 0;
				year = ABSUtil.getYearNumberOfWeek(cdnl.getClientDeliveryNote().getDeliveryDate());
				week = ABSUtil.getWeekNumber(cdnl.getClientDeliveryNote().getDeliveryDate());
				String budgetCode = "";
				if (useBudget) {
					if (cdnl.isNoDepartmentBudget())
						budgetCode = "";
					else
						budgetCode = plpc.getCustomerBudegetDef().getCode();
					if (!budgetCode.equals("")) {
						// distribution points excluded from the budget fall back to the empty budget code
						ArrayList<PLPCDistribPointNoBudget> list = plpc.getAllPLPCDistribPointNoBudget();
						if (list != null) {
							for (PLPCDistribPointNoBudget plpcDistribPointNoBudget : list) {
								if (dp.equals(plpcDistribPointNoBudget.getDistributionPoint())) {
									budgetCode = "";
									break;
								}
							}
						}
					}
				}
				// 0 counts outgoing quantities by delivery-date week; any other value counts
				// incoming quantities by the batch's year and week.
				if (clientInvoicedBasedOn == 0) {
					ccrp.insertOrUpdateCostCenterReportBudget(costCenterReportLinesPerBudget, cc, year, week,
							cdnl.getQtyCountedOut() + cdnl.getQtyScannedOut(), budgetCode);

					ccil.insertOrUpdateCostCenterInvoiceBudget(costCenterInvoiceLinesPerBudget, cc,
							cdnl.getQtyCountedOut() + cdnl.getQtyScannedOut(), false, budgetCode);
				} else {
					ccrp.insertOrUpdateCostCenterReportBudget(costCenterReportLinesPerBudget, cc,
							cdnl.getClientDeliveryNote().getBatch().getYear(),
							cdnl.getClientDeliveryNote().getBatch().getWeek(),
							cdnl.getQtyCountedIn() + cdnl.getQtyScannedIn(), budgetCode);

					ccil.insertOrUpdateCostCenterInvoiceBudget(costCenterInvoiceLinesPerBudget, cc,
							cdnl.getQtyCountedIn() + cdnl.getQtyScannedIn(), false, budgetCode);
				}
				invLineActivity.insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU,
						cdnl.getClientDeliveryNote().getProcessBU(), null,
						cdnl.getClientDeliveryNote().getDeliveryDate(),
						clientInvoicedBasedOn == 0 ? cdnl.getQtyCountedOut() + cdnl.getQtyScannedOut()
								: cdnl.getQtyCountedIn() + cdnl.getQtyScannedIn());

				// Removing the line here keeps it from being counted again by a later entry or by
				// the dummy pass.
				it.remove();
				cdnl.setCostCenter(cc);

				ArrayList cprocessed = (ArrayList) cprocessedHash.get(budgetCode);
				if (cprocessed != null)
					cprocessed.add(cdnl);
				else {
					cprocessed = new ArrayList();
					cprocessed.add(cdnl);
					cprocessedHash.put(budgetCode, cprocessed);
				}
			}
		}
		long processBU_ID;
		if ((costCenterReportLinesPerBudget != null) && (costCenterReportLinesPerBudget.size() != 0)) {
			Iterator itCostCenterReportLinesPerBudget = costCenterReportLinesPerBudget.keySet().iterator();
			while (itCostCenterReportLinesPerBudget.hasNext()) {
				String budget = (String) itCostCenterReportLinesPerBudget.next();
				// The processing business unit is reset for each budget code and taken from that
				// budget's own delivery lines further down.
				processBU_ID = -1L;
				ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerBudget.get(budget);
				ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerBudget.get(budget);

				double price = plpc.getCurrentPriceValue(1);
				double discount = plpc.getCurrentDiscountValue(1);

				// The invoice quantity is the total the cost center report returns for this
				// budget, not a running sum.
				double quantity = ccrp.processCostCenterReport(costCenterReportLines, price, discount,
						invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
						plpc.getFinishingMethod().getPriceFactor());
				double notRoundedAmount = 0.0D;
				// A -999 price means no amount is computed and the line carries 0.
				if (price != -999.0D)
					notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLines, price, discount,
							invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
							plpc.getFinishingMethod().getPriceFactor(), 1.0D);
				invLineActivity.processInvoiceLineActivitiesPerProc(invoiceLineActivitiesPerProcBU, price, discount,
						invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
						plpc.getFinishingMethod().getPriceFactor(), 1.0D);
				// The line is first created with the entry's own processing business unit ID; this
				// is replaced further down when the budget has delivery lines.
				InvoiceLine invLine = createProductInvoiceLine(
						this.custInvGen.getInvoiceEntities().getInvoiceLineTypes()
								.get(Integer.valueOf(26)),
						invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
						plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(),
						plpc.getSoilCountMethod(), price, discount, quantity, 0, 0L, notRoundedAmount,
						plpc.getProcessBU_ID(), 0, budget, plpc, 0, 0.0D);

				// The temporary ID comes from the invoice entities' counter, not the client
				// generator's counter used in the direct flow.
				invLine.setTemporarDummyID(custInvGen.getInvoiceEntities().getAndIncrementCrtTemporarDummyID());
				setAllRelatedInfo(costCenterReportLines, costCenterInvoiceLines, invoiceLineActivitiesPerProcBU,
						invLine);

				ArrayList cprocessed = (ArrayList) cprocessedHash.get(budget);
				if ((cprocessed != null) && (cprocessed.size() > 0)) {
					for (Iterator it = cprocessed.iterator(); it.hasNext();) {
						ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it.next();
						cdnl.setInvoiceLine(invLine);
						cdnl.setPrice(price == -999.0D ? null : Double.valueOf(price));
						processedCDNLines.add(cdnl);
						// The first delivery line whose business unit is not -1 or 0 sets the
						// unit, and the invoice line then gets a new BusinessUnit built from that
						// ID.
						if ((processBU_ID == -1L) || (processBU_ID == 0L))
							processBU_ID = cdnl.getClientDeliveryNote().getProcessBU().getID();
					}
					invLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));
				}
			}
		}
	}

	/**
	 * Periodical lines are built only when the global parameters select 1 or 2 for the PWB
	 * selection; any other value produces no lines.
	 */
	public void doGeneratePeriodicalLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		InvoiceParametersForPeriodicalInvoiceDTO globalParam = (InvoiceParametersForPeriodicalInvoiceDTO) this.custInvGen.getGlobalParam();
		boolean includePWB = (globalParam.getPwbSelection() == 1) || (globalParam.getPwbSelection() == 2);
		if (!includePWB)
			return;

		this.custInvGen.write_debugMessage(1, "Create RESIDENTIAL WASH Invoice Lines");
		createResidentialWashInvoiceLines(invoiceHeader);
	}
}
