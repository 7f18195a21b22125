/*
 * Builds negative discount invoice lines for sales orders that carry a general discount
 * percentage, only for invoice types 1 and 4 and only when the TRADE module is on and settlement
 * is off. It collects the distinct work orders with a positive discount from the customer's
 * initial sales collection, then fetches their packing note lines for the delivery notes already
 * processed. Those lines are walked in the order returned, and a new invoice line is built only
 * when business unit, product, percentage, cost center or delivery week/year differs from the
 * previous line. Each built line then gets a turnover group, a per-turnover-group amount map, cost
 * center data and a tax group.
 */
package obvatia.bl.invgen.line.sales;

import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Country;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.invgen.costcenter.CostCenterInvoiceLineProcess;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import obvatia.bl.invgen.line.InvoiceLineTaxes;
import obvatia.dal.customer.IPDCustomerProductTogDef;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Handles the creation of the invoice line for the discount granted (as depreciated). This refers to the discount given based on the sales
 * order's general discount. This is only possible when a general discount was given in the sales order.
 * 
 */
@Service
@Scope("prototype")
public class InvoiceLineSalesOrderDiscount extends AbstractInvoiceLineGenerator {

	/**
	 * Data access used to split a new line's amount over customer/product turnover groups; a null
	 * result falls back to a single-entry map.
	 */
	IPDCustomerProductTogDef pdCustomerProductTogDef;

	/**
	 * Passes 5 and 5 to the base generator, the same pair used below for the turnover group lookup
	 * and the "5*5" tax key.
	 */
	InvoiceLineSalesOrderDiscount() {
		super(5, 5);
	}

	/**
	 * Handles the creation of the invoice line for the discount granted (as depreciated). This refers to the discount given based on the
	 * sales order's general discount. This is only possible when a general discount was given in the sales order.
	 * <p>
	 * Note that transport & postage costs are handled by {@link obvatia.bl.invgen.line.sales.InvoiceLineSalesOrderPostageTransportCost}
	 */
	@Override
	@SuppressWarnings( "rawtypes" )
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {

		if (!isInvoiceLineTypeDefined(5))
			return;

		if (!(invoiceHeader.getInvoiceType() == 1 || invoiceHeader.getInvoiceType() == 4))
			return;
		if (!settingsAndModules.hasModule("TRADE") || settingsAndModules.isSettlementActive())
			return;

		if (invoiceHeader.getCustomer().isDirectInvSalesNotes() && !settingsAndModules.hasModule("TRADE"))
			return;

		// Only the work order and its general discount percentage on these lines are meaningful;
		// the loop below reads nothing else from them.
		@SuppressWarnings( "unchecked" )
		ArrayList<WorkOrderLine> salesAndCreditNotesLines = (ArrayList<WorkOrderLine>) custInvGen
				.getInitialCollection(CustomerCollection.WORKORDERSFORSALES);
		ArrayList deliveryNotesIDs = custInvGen.getInvoiceEntities().getProcessedInvoiceEntities().getDeliveryNotesIDs();

		custInvGen.write_debugMessage(2, "Create GENERAL SALES ORDER DISCOUNT LINE ");

		if ((salesAndCreditNotesLines == null) || (salesAndCreditNotesLines.size() == 0)) {
			custInvGen.write_debugMessage(2, "No general sales order discount found to be granted ");
			return;
		}

		Country taxableCountry = custInvGen.getInvoiceEntities().getTaxableCountry();

		CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
		CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
		InvoiceLineTaxes invLineTax = Main.getBean(InvoiceLineTaxes.class);
		ArrayList costCenterReportLines = new ArrayList();
		ArrayList costCenterInvoiceLines = new ArrayList();
		boolean buChanged = false;
		boolean productChanged = false;
		boolean percentageChanged = false;
		boolean costCenterChanged = false;
		boolean deliveryDayChanged = false;
		// These start values make the first packing note line count as changed in practice, so it
		// always opens a group.
		long prevBU_id = -1;
		long prevProd_id = -1;
		long prevCostCenter_id = -1;
		double prevPercentage = 0;
		double discount = 0;
		int prevWeek = 0;
		int prevYear = 0;
		String descr = null;
		ArrayList workOrders = new ArrayList();
		List<PackingNoteLine> packingNoteLines = new ArrayList<PackingNoteLine>();

		/*
		 * The work order lines only contain the work order and the general discount percentage (initially set to zero). All the other
		 * data is the defaults from the Work Order Line!!!
		 */
		Iterator it = salesAndCreditNotesLines.iterator();
		while (it.hasNext()) {
			WorkOrderLine wol = (WorkOrderLine) it.next();
			long woID = wol.getWorkOrder().getID();
			// Keeps each work order id once and only if its discount percentage is above zero, so
			// orders without a general discount never reach the packing note query.
			if (!workOrders.contains(woID) && (wol.getWorkOrder().getDiscountPercentage() > 0)) {
				workOrders.add(woID);
			}
		}
		if (workOrders != null && workOrders.size() > 0) {
			// Null is passed for the two middle arguments; only the work order ids and processed
			// delivery notes narrow the query.
			packingNoteLines = pdPackingNoteLine.getPackingNoteLinesForSalesOrderDiscount(workOrders, null, null, deliveryNotesIDs);
		}
		if ((packingNoteLines == null) || (packingNoteLines.size() == 0)) {
			custInvGen.write_debugMessage(2, "No general sales order discount found to be generated");
			return;
		}

		/*
		 * A group of lines can have the same turnover group, tax group, account, distribution point. Cost center though can differ which
		 * results in a different contribution...
		 */

		Iterator itpnl = packingNoteLines.iterator();
		while (itpnl.hasNext()) {
			PackingNoteLine pnl = (PackingNoteLine) itpnl.next();
			custInvGen.getInvoiceEntities().getProductFromList(pnl.getProduct());

			// The five flags compare this line against the previous line's values, which are
			// stored at the end of each pass, including passes that build nothing.
			buChanged = (pnl.getPackingNote().getProcessBU().getID() != prevBU_id);
			productChanged = (pnl.getProduct().getID() != prevProd_id);
			percentageChanged = (pnl.getTaxPercentage() != prevPercentage);
			costCenterChanged = (pnl.getPackingNote().getDistributionPoint().getCostCenter().getID() != prevCostCenter_id);
			deliveryDayChanged = (ABSUtil.getWeekNumber(pnl.getPackingNote().getDeliveryDate()) != prevWeek || prevYear != ABSUtil
					.getYearNumber(pnl.getPackingNote().getDeliveryDate()));
			// The percentage on the packing note line drives the discount, e.g. amount 200.00 at
			// 10 with 2 currency decimals gives 20.00.
			discount = ABSUtil.round(pnl.getAmount() * (pnl.getTaxPercentage() / 100.0), invoiceHeader.getCurrency().getDecimals());

			// A line whose key values all equal the previous line's produces no invoice line of
			// its own.
			if (buChanged || productChanged || percentageChanged || costCenterChanged || deliveryDayChanged) {
				// Fresh lists per group, so cost center rows from one group never attach to the
				// next invoice line.
				costCenterReportLines = new ArrayList();
				costCenterInvoiceLines = new ArrayList();

				custInvGen.write_debugMessage(2, "Process Discount Percentage=" + pnl.getTaxPercentage() + ", Product=" + pnl.getProduct().getCode()
						+ ", Amount=" + pnl.getAmount() + ", Discount=" + discount);
				// A zero or negative result, e.g. from a zero amount or percentage, builds no
				// line.
				if (discount > 0)
				{
				InvoiceLine invLine = null;
				descr = null;
				// Description falls back from the customer's language to the plant language, and
				// stays null if neither exists.
				DescriptionObject dObj = pnl.getProduct().getDescription(invoiceHeader.getCustomer().getLanguage());
				if (dObj == null)
					dObj = pnl.getProduct().getDescription(custInvGen.getInvoiceEntities().getPlantLanguage());
				if (dObj != null)
					descr = dObj.getDescription();

				// The invoice amount is the negated discount, rounded to invoice amount decimals;
				// e.g. a 20.00 discount becomes -20.00.
				invLine = createVariousInvoiceLine(custInvGen.getInvoiceEntities().getInvoiceLineTypes().get(
						new Integer(5)), invoiceHeader, pnl.getProduct().getCode(), descr,
						0, pnl.getAmount(), pnl.getTaxPercentage(), ABSUtil.round(-discount, invoiceHeader.getCurrency()
								.getInvoiceAmountDecimals()), 0, pnl.getPackingNote().getProcessBU().getID(), "", 0, 0, 0, 0);

				// A turnover group configured for type 5 subtype 5 wins over the default group for
				// line type 5.
				TurnoverGroup tg = iL_UtilityBean.getTurnoverGroupForInvoiceLineSubType(5, 5);

				if (tg != null) {
						invLine.setTurnoverGroup(tg);
					} else {
						invLine.setTurnoverGroup(custInvGen.getInvoiceEntities().getTurnoverGroupPerInvoiceLineType().get(
								5));
					}

					invLine.setAmountPerCustomerTurnoverGroupAndBU(pdCustomerProductTogDef.getCustomerProductTogForInvoiceLine(invoiceHeader
							.getCustomer().getID(), pnl.getProduct().getID(), invLine.getInvoiceLineType().getID(),
							invLine.getAmount(), invoiceHeader.getCurrency().getInvoiceAmountDecimals(), invLine.getInvoiceLineSubType(),
							invLine.getAllInvoiceLineActivities(), invLine));

					// When no customer split exists, the whole amount goes to one key
					// "turnoverGroupId||buId", e.g. group 7 and unit 3 give "7||3" mapped to
					// -20.00.
					if (invLine.getAmountPerCustomerTurnoverGroupAndBU() == null && invLine.getTurnoverGroup() != null) {

						// Uses the line's processing business unit, else the session's current
						// one.
						long buID = -1;
						if (invLine.getProcessingBusinessUnit() != null)
							buID = invLine.getProcessingBusinessUnit().getID();
						else
							buID = session.getCurrentBusinessUnit().getID();

						HashMap map = new HashMap(1);
						map.put(invLine.getTurnoverGroup().getID() + "||" + buID, new Double(invLine.getAmount()));
						invLine.setAmountPerCustomerTurnoverGroupAndBU(map);
					}

					// Cost center rows are written only when cost center or delivery week changed;
					// a group opened only by a product, unit or percentage change keeps empty
					// lists.
					if (costCenterChanged || deliveryDayChanged) {
						ccrp.insertOrUpdateCostCenterReport(costCenterReportLines, pnl.getPackingNote()
								.getDistributionPoint().getCostCenter(),
								ABSUtil.getYearNumberOfWeek(pnl.getPackingNote().getDeliveryDate()), ABSUtil.getWeekNumber(pnl
										.getPackingNote().getDeliveryDate()), 0, ABSUtil.round(-discount, invoiceHeader.getCurrency()
										.getInvoiceAmountDecimals()));
					}
					if (costCenterChanged || deliveryDayChanged) {
						ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, pnl.getPackingNote()
								.getDistributionPoint().getCostCenter(), 0, ABSUtil.round(-discount, invoiceHeader.getCurrency()
								.getInvoiceAmountDecimals()), false);
					}

					invLine.setInvoiceLineSubType(5L);
					invLine.setAllCostCenterReportLines(costCenterReportLines);
					invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);

					/*
					 * Tax Group with Invoice Line Sub Type (Network1/Network2) precedes TaxGroup connected to Invoice Line Type ==
					 * Sales Order Discount
					 */

					TaxGroup taxGroup = null;
					int taxxType = InvoiceLineTaxes.getTaxTypeForCustomerSpecificTax(invLine.getInvoiceLineType().getID(), invLine
							.getInvoiceLineSubType());
					// Product-level tax group for the taxable country is tried first.
					taxGroup = invLineTax.getApplicableTaxGroup(this.custInvGen, 2, pnl.getProduct()
							.getID(), taxableCountry.getID(), invoiceHeader.getCustomer().getID(), taxxType, null);
					if (taxGroup == null) {
						// Fallback order: subtype key "5*5" for the customer's country, then the
						// group of line type 5.
						HashMap<Integer, TaxGroup> taxGroups = invLineTax.getTaxGroupPerInvoiceLineType(this.custInvGen, null, invoiceHeader
								.getCustomer().getID(), invoiceHeader.getCustomer().getCountry().getID(), false);
						Hashtable taxGroupPerInvoiceLineSubtype = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(invoiceHeader
								.getCustomer().getCountry().getID());
						if (taxGroupPerInvoiceLineSubtype != null && taxGroupPerInvoiceLineSubtype.size() > 0) {
							String key = "5*5";
							taxGroup = (TaxGroup) taxGroupPerInvoiceLineSubtype.get(key);
						}
						if (taxGroup == null) // if not found, use the tax group of the invoice line type
							taxGroup = taxGroups.get(5);
					}

					invLine.setTaxGroup(taxGroup); // we use the product level or invoice line type level tax group
				}
			} // end condition for generation

			// Remembered even when no line was built, so the next line is compared against this
			// one.
			prevBU_id = pnl.getPackingNote().getProcessBU().getID();
			prevProd_id = pnl.getProduct().getID();
			prevPercentage = pnl.getTaxPercentage();
			prevCostCenter_id = pnl.getPackingNote().getDistributionPoint().getCostCenter().getID();
			prevWeek = ABSUtil.getWeekNumber(pnl.getPackingNote().getDeliveryDate());
			prevYear = ABSUtil.getYearNumber(pnl.getPackingNote().getDeliveryDate());
		}
	}

}
