package obvatia.bl.invgen.line.sales;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.KeyStructure;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForClientDTO;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.ClientInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import obvatia.bl.invgen.line.wash.InvoiceEntitiesWash;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Makes the sales lines (invoice line type 5): the lines of the sales and credit notes of the
 * customer (work order lines; sales notes at their net sales price, credit notes negative), the
 * sales lines of a direct US invoice (garment sales history and sales notes), the sold lines of a
 * washed product list line and the sales articles on the client delivery notes of a client.
 */
@Service
@Scope("prototype")
public class InvoiceLineSales extends AbstractInvoiceLineGenerator {

	InvoiceLineSales() {
		super(5, 0);
	}

	/** Sales lines of a direct US invoice (garment sales history, sales and credit notes). */
	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		InvoiceLineSalesFromWO salesFromWO = Main.getBean(InvoiceLineSalesFromWO.class);
		salesFromWO.doGenerateDirectLines(invoiceHeader);
	}

	/** Sales lines of a direct EU invoice: the sales and credit notes to invoice. */
	public void doGenerateDirectLinesEU(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		createSALESInvoiceLinesFromWO(invoiceHeader);
	}

	/**
	 * Sales lines of the sales and credit notes of the customer (collection WORKORDERSFORSALES, or
	 * SALES_CREDIT_NOTELINES for the generators that collect them under that name);
	 * the work orders are kept as invoiced in the processed collections.
	 */
	@SuppressWarnings("unchecked")
	public void createSALESInvoiceLinesFromWO(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Nothing is made when the customer has no sales line type (5) defined.
		if (!custInvGen.isInvoiceLineTypeDefined(5))
			return;
		ArrayList<WorkOrderLine> salesAndCreditNotesLines = (ArrayList<WorkOrderLine>) custInvGen
				.getInitialCollection(CustomerCollection.WORKORDERSFORSALES);
		// the delivery note and route control generators (EU) collect these lines as SALES_CREDIT_NOTELINES
		if (salesAndCreditNotesLines == null)
			salesAndCreditNotesLines = (ArrayList<WorkOrderLine>) custInvGen.getInitialCollection(CustomerCollection.SALES_CREDIT_NOTELINES);
		// Both collections missing or empty means no sales lines and no work orders marked as
		// invoiced.
		if (salesAndCreditNotesLines == null || salesAndCreditNotesLines.isEmpty())
			return;
		custInvGen.write_debugMessage(2, "PROCESS SALES AND CREDIT NOTES ");
		ArrayList specialCharges = (ArrayList) invoiceEntities.getInvLineTypeCustSpecCharges(invoiceHeader.getCustomer()).get(5);
		HashMap<SpecialCharge, Double> custSpecChargeAmounts = (HashMap) invoiceEntities.getCustSpecChargeAmounts(invoiceHeader.getCustomer(),
				invoiceHeader.getInvoiceDate());
		ArrayList<WorkOrder> salesAndCreditNotesInvoiced = new ArrayList<WorkOrder>();
		int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
		// Starts at -1 so the first line always logs its note. After that a note is logged each
		// time the work order number changes between consecutive lines.
		long prevWorkOrderNumber = -1;

		for (Iterator<WorkOrderLine> it = salesAndCreditNotesLines.iterator(); it.hasNext();) {
			WorkOrderLine wol = it.next();
			long invoiceLineSubType;
			double billQty;
			double price;
			// Origin 6 is a sales note billed with the filled quantity at the net sales price;
			// origin 7 a credit note billed negative with the returned quantity.
			if (wol.getWorkOrder().getOrigin() == 6) {
				invoiceLineSubType = 17L;
				billQty = wol.getQuantityFilled();
				// The discount is a percentage. Example: a sales price of 20 with discount 15
				// gives 20 * 0.85 = 17, rounded to the invoice decimals.
				price = ABSUtil.round(wol.getSalesPrice() * ((100 - wol.getDiscount()) / 100.0), decimals);
			} else if (wol.getWorkOrder().getOrigin() == 7) {
				invoiceLineSubType = 18L;
				// Credit notes use the returned quantity as a negative quantity and the sales
				// price without the discount.
				billQty = -(wol.getQuantityReturned());
				price = wol.getSalesPrice();
			} else {
				// Work orders of any other origin are skipped and not marked as invoiced.
				continue;
			}
			if (prevWorkOrderNumber != wol.getWorkOrder().getWorkOrderNumber()) {
				custInvGen.write_debugMessage(3, "PROCESS " + (invoiceLineSubType == 17L ? "SALES NOTE=" : "CREDIT NOTE=")
						+ wol.getWorkOrder().getWorkOrderNumber());
				prevWorkOrderNumber = wol.getWorkOrder().getWorkOrderNumber();
			}
			invoiceEntities.getProductFromList(wol.getProduct());
			invoiceEntities.getSizeDefinitionFromList(wol.getSizeDefinition());
			invoiceEntities.getFinishingMethodFromList(wol.getFinishingMethod());
			iL_UtilityBean.updateStrDescription(wol.getProduct(), invoiceHeader.getCustomer().getLanguage(), invoiceEntities);
			iL_UtilityBean.updateStrDescription(wol.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage(), invoiceEntities);
			iL_UtilityBean.updateStrDescription(wol.getFinishingMethod(), invoiceHeader.getCustomer().getLanguage(), invoiceEntities);
			ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(invoiceHeader.getInvoiceDate(),
					invoiceHeader.getCustomer().getID(), wol.getProduct().getID(), wol.getSizeDefinition().getID(),
					wol.getFinishingMethod().getID());
			TaxGroup lineTaxGroup = iL_UtilityBean.getTaxGroup(custInvGen, invoiceEntities, invoiceHeader.getCustomer(), 2, wol.getProduct().getID());
			custInvGen.write_debugMessage(4, "Product=" + wol.getProduct().getCode() + ", SizeDef=" + wol.getSizeDefinition().getCode()
					+ ", FinMeth=" + wol.getFinishingMethod().getCode() + ", BilledQty=" + billQty + ", SalesPrice=" + price);
			// neutral price factor for the finishing method
			wol.getFinishingMethod().setPriceFactor(1);
			// The int casts truncate the quantity, so a fractional filled or returned quantity is
			// cut toward zero.
			InvoiceLineProduct invLine = createProductInvoiceLineUS(invoiceEntities.getInvoiceLineTypes().get(5),
					invoiceHeader, wol.getProduct(), wol.getSizeDefinition(), wol.getFinishingMethod(),
					plpc != null ? plpc.getCustomCode() : null, plpc != null ? plpc.getCustomDescription() : null, 0, 0, price, 0,
					(int) billQty, (int) billQty, 0, true, lineTaxGroup, null, specialCharges, custSpecChargeAmounts, 0, false,
					wol.getWorkOrder().getBusinessUnit().getID(), plpc, false);
			// The amount is set again from the unrounded quantity. Example: -3 * 12.5 gives -37.5
			// for a credit note line.
			invLine.setAmount(ABSUtil.round(billQty * price, decimals));
			iL_UtilityBean.addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
			setSpecialSizeGroupPrice(invLine, plpc, invoiceHeader, 4);
			invLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
			invLine.setInvoiceLineSubType(invoiceLineSubType);
			invoiceHeader.getInvoiceLines().add(invLine);
			// Each work order is listed once, however many lines it has; this relies on WorkOrder
			// equality.
			if (!salesAndCreditNotesInvoiced.contains(wol.getWorkOrder()))
				salesAndCreditNotesInvoiced.add(wol.getWorkOrder());
		}
		// The work orders are registered as invoiced only after all their lines are made.
		invoiceEntities.getProcessedInvoiceEntities().getSalesAndCreditNotesInvoiced().addAll(salesAndCreditNotesInvoiced);
	}

	/**
	 * Sold lines of a washed product list line (garments sold during the wash, billing method 4)
	 * from the cost center data collected in the wash entities.
	 */
	public void doGenerateSoldLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, InvoiceEntitiesWash iew)
			throws ServerArchipelException {
		// Nothing is made when the customer has no sales line type (5) defined.
		if (!custInvGen.isInvoiceLineTypeDefined(5))
			return;
		custInvGen.write_debugMessage(3, "create Sold Line");
		createLinesPerPrice(invoiceHeader, iew, plpc, plpc.getSizeDefinition(), iew.getCostCenterReportLinesSoldPerPrice(),
				iew.getCostCenterInvoiceLinesSoldPerPrice(), iew.getInvoicelineActivitiesPerProcBU_SoldPerPrice(), 5, 0L);
	}

	/**
	 * Sales lines of a client invoice: the sales articles (merchandise type 3) counted out on the
	 * client delivery notes, at the price on the delivery note or else the sales price of the
	 * customer at the end of the invoice period.
	 */
	public void doGenerateResidentialLines(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator,
			ClientInvoiceGenerator clientInvoiceGenerator, InvoiceHeader invoiceHeader, InvoiceEntities clientInvoiceEntities)
			throws ServerArchipelException {
		if (!customerInvoiceGenerator.isInvoiceLineTypeDefined(5))
			return;
		InvoiceParametersForClientDTO parameters = clientInvoiceGenerator.getInvoiceParametersForClientDTO();
		ArrayList cdnLines = parameters.getCdnLines();
		if (cdnLines == null || cdnLines.isEmpty())
			return;
		customerInvoiceGenerator.write_debugMessage(1, "Create SALES Lines for client delivery notes");
		int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
		for (Object o : cdnLines) {
			ClientDeliveryNoteLine cdnLine = (ClientDeliveryNoteLine) o;
			clientInvoiceEntities.getProductFromList(cdnLine.getProduct());
			// Only sales articles (merchandise type 3) with a counted-out quantity are invoiced.
			// Other lines are neither linked nor marked processed.
			if (cdnLine.getProduct().getTypeOfMerchandise() != 3 || cdnLine.getQtyCountedOut() == 0)
				continue;
			clientInvoiceEntities.getSizeDefinitionFromList(cdnLine.getSizeDefinition());
			clientInvoiceEntities.getFinishingMethodFromList(cdnLine.getFinishingMethod());
			ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(invoiceHeader.getInvoiceDate(),
					invoiceHeader.getCustomer().getID(), cdnLine.getProduct().getID(), cdnLine.getSizeDefinition().getID(),
					cdnLine.getFinishingMethod().getID());
			// Price precedence: the price on the delivery note, then the line price, then the
			// sales price (type 4) at the invoice end date. Otherwise it stays -999 and the amount
			// is 0.
			double price = -999;
			if (cdnLine.getPriceOnDelNote() != null)
				price = cdnLine.getPriceOnDelNote();
			else if (cdnLine.getPrice() != null)
				price = cdnLine.getPrice();
			else if (plpc != null) {
				GenericPrice salesPrice = pdPrices.findPrice(4, plpc, invoiceHeader.getEndDate());
				if (salesPrice != null)
					price = salesPrice.getPrice();
			}
			double qty = cdnLine.getQtyCountedOut();
			InvoiceLine invLine = createProductInvoiceLine(clientInvoiceEntities.getInvoiceLineTypes().get(5),
					invoiceHeader, cdnLine.getProduct(), cdnLine.getSizeDefinition(), cdnLine.getFinishingMethod(),
					plpc != null ? plpc.getCustomCode() : null, plpc != null ? plpc.getCustomDescription() : null, 0, 0, price, 0.00,
					qty, (int) qty, 0, price != -999 ? ABSUtil.round(qty * price, decimals) : 0,
					cdnLine.getInvoiceBusinessUnit() != null ? cdnLine.getInvoiceBusinessUnit().getID() : invoiceHeader.getInvoiceBusinessUnit().getID(),
					0, "", plpc, 0, 0.00);
			// Links the line to its invoice line and records it as processed.
			cdnLine.setInvoiceLine(invLine);
			clientInvoiceEntities.getProcessedInvoiceEntities().getProcessedCDNLines().add(cdnLine);
		}
	}

	/**
	 * Makes one line per price key of the given cost center report lines: the quantity and amount
	 * come from the cost center report and invoice lines of the key. With zero lines on (or a
	 * revenue invoice) a line of quantity 0 is made as well.
	 */
	private void createLinesPerPrice(InvoiceHeader invoiceHeader, InvoiceEntitiesWash iew, ProductListPerCustomer plpc,
			SizeDefinition sizeDefinition, HashMap costCenterReportLinesPerPrice, HashMap costCenterInvoiceLinesPerPrice,
			HashMap invoicelineActivitiesPerPrice, int lineType, long invoiceLineSubType) throws ServerArchipelException {
		if (costCenterReportLinesPerPrice == null || costCenterReportLinesPerPrice.isEmpty())
			return;
		// Zero-quantity lines are kept when the zero lines setting is on or the document type is 4
		// or 5.
		boolean zeroLinesOrRevenue = settingsAndModules.isZeroLines() || invoiceHeader.getDocumentType() == 4
				|| invoiceHeader.getDocumentType() == 5;
		int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
		Iterator ity = costCenterReportLinesPerPrice.keySet().iterator();
		while (ity.hasNext()) {
			KeyStructure key = (KeyStructure) ity.next();
			ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
			ArrayList costCenterInvoiceLines = costCenterInvoiceLinesPerPrice != null ? (ArrayList) costCenterInvoiceLinesPerPrice.get(key) : null;
			ArrayList invoicelineActivities = invoicelineActivitiesPerPrice != null ? (ArrayList) invoicelineActivitiesPerPrice.get(key) : null;
			double price = key.getPrice();
			// The report quantity uses two extra decimals, while the activities below use the
			// plain invoice decimals.
			double quantity = ccrp.processCostCenterReport(costCenterReportLines, price, 0.00, decimals + 2,
					plpc.getFinishingMethod().getPriceFactor());
			// Activities are processed for every price key, even keys that produce no line.
			ilap.processInvoiceLineActivitiesPerProc(invoicelineActivities, price, 0.00, decimals, plpc.getFinishingMethod().getPriceFactor(), 1.00);
			if (zeroLinesOrRevenue || quantity != 0.00) {
				double notRoundedAmount = 0;
				// -999 marks a price that was not found; the amount then stays 0.
				if (price != -999 && costCenterInvoiceLines != null)
					notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLines, price, 0.00, decimals + 2,
							plpc.getFinishingMethod().getPriceFactor(), 1.00);
				// The budget of the price key is passed on to the line.
				InvoiceLine invLine = createProductInvoiceLine(custInvGen.getInvoiceEntities().getInvoiceLineTypes().get(lineType),
						invoiceHeader, plpc.getProduct(), sizeDefinition, plpc.getFinishingMethod(), plpc.getCustomCode(),
						plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, 0.00, quantity,
						(int) quantity, 0, notRoundedAmount, iew.getProcessBU_ID(), 0, key.getBudget(), plpc, 0, 0.00);
				// The sub type is set even when it is 0, which overwrites the line's default.
				invLine.setInvoiceLineSubType(invoiceLineSubType);
				invLine.setAllCostCenterReportLines(costCenterReportLines);
				invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
				if (invoicelineActivities != null && !invoicelineActivities.isEmpty())
					invLine.setProcessingBusinessUnit(((InvoiceLineActivity) invoicelineActivities.get(0)).getProcessingBusinessUnit());
				// Activities per processing business unit are created only when the activities
				// span more than one business unit.
				if (hasMoreBU(invoicelineActivities))
					ilap.createInvoiceLineActivitiesPerProcBU(invoicelineActivities, invLine);
				// This flag tells the wash generator that at least one sold line was created.
				iew.setInvoiceLineCreated(true);
			}
		}
	}
}
