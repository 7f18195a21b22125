package obvatia.bl.invgen.line.wash;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.KeyStructure;
import obvatia.bl.billing.ObjectKeyValueForSDL;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Makes the wash lines (LOG, per size and distribution point) and the COG wash lines (subtype 15)
 * of a product list line from the cost center data the wash utility collected in the wash
 * entities.
 */
@Service
@Scope(value = "prototype")
public class InvoiceLineWashLogorCog extends AbstractInvoiceLineGenerator {

	/**
	 * Same line type 2 as the wash generator. COG lines get their subtype 15 per line in
	 * generateWashCOGLine.
	 */
	InvoiceLineWashLogorCog() {
		super(2, 0);
	}

	/**
	 * Wash lines per size (and distribution point) and price; nothing when no LOG line is to be
	 * made for the line.
	 */
	public void generateWashLOGLine(InvoiceHeader invoiceHeader, InvoiceEntitiesWash iew, ProductListPerCustomer plpc)
			throws ServerArchipelException {
		// Both the LOG flag and the per-size map are required. Either one missing means no lines.
		if (!iew.isCreateWashLOGLine() || iew.getCostCenterReportLinesPerPricePerSize() == null)
			return;
		custInvGen.write_debugMessage(3, "create Wash Line");
		Iterator itKeys = iew.getCostCenterReportLinesPerPricePerSize().keySet().iterator();
		while (itKeys.hasNext()) {
			Object keySDL = itKeys.next();
			// The product list line's own size applies unless the key carries a size definition of
			// its own.
			SizeDefinition sizeDefinition = plpc.getSizeDefinition();
			if (keySDL instanceof ObjectKeyValueForSDL && ((ObjectKeyValueForSDL) keySDL).getSizeDefinition() != null)
				sizeDefinition = ((ObjectKeyValueForSDL) keySDL).getSizeDefinition();
			// The invoice lines and activities are fetched with the same size key. The activity
			// map may be absent as a whole.
			createLinesPerPrice(invoiceHeader, iew, plpc, sizeDefinition,
					(HashMap) iew.getCostCenterReportLinesPerPricePerSize().get(keySDL),
					(HashMap) iew.getCostCenterInvoiceLinesPerPricePerSize().get(keySDL),
					iew.getInvoicelineActivitiesPerProcBU_PerPricePerSize() != null
							? (HashMap) iew.getInvoicelineActivitiesPerProcBU_PerPricePerSize().get(keySDL) : null,
					2, 0L);
		}
	}

	/** COG wash lines (subtype 15) per price. */
	public void generateWashCOGLine(InvoiceHeader invoiceHeader, InvoiceEntitiesWash iew, ProductListPerCustomer plpc)
			throws ServerArchipelException {
		custInvGen.write_debugMessage(3, "create Wash COG Line");
		createLinesPerPrice(invoiceHeader, iew, plpc, plpc.getSizeDefinition(), iew.getCostCenterReportLinesCOGPerPrice(),
				iew.getCostCenterInvoiceLinesCOGPerPrice(), iew.getInvoicelineActivitiesPerProcBU_COGPerPrice(), 2, 15L);
	}


	/**
	 * Makes one line per price key of the given cost center report lines: the quantity and amount
	 * come from the cost center report and invoice lines of the key. With zero lines on (or a
	 * revenue invoice) a line of quantity 0 is made as well.
	 */
	private void createLinesPerPrice(InvoiceHeader invoiceHeader, InvoiceEntitiesWash iew, ProductListPerCustomer plpc,
			SizeDefinition sizeDefinition, HashMap costCenterReportLinesPerPrice, HashMap costCenterInvoiceLinesPerPrice,
			HashMap invoicelineActivitiesPerPrice, int lineType, long invoiceLineSubType) throws ServerArchipelException {
		// A null or empty map makes no lines and leaves the created flag as it was.
		if (costCenterReportLinesPerPrice == null || costCenterReportLinesPerPrice.isEmpty())
			return;
		// Document types 4 and 5 make lines even at quantity 0.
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
			// Quantity is rounded to two decimals more than amounts. For example, 2 currency
			// decimals give 4.
			double quantity = ccrp.processCostCenterReport(costCenterReportLines, price, 0.00, decimals + 2,
					plpc.getFinishingMethod().getPriceFactor());
			// Activities are processed for every key, including keys whose line is skipped below.
			ilap.processInvoiceLineActivitiesPerProc(invoicelineActivities, price, 0.00, decimals, plpc.getFinishingMethod().getPriceFactor(), 1.00);
			if (zeroLinesOrRevenue || quantity != 0.00) {
				double notRoundedAmount = 0;
				// -999 marks a price that was not found; the amount then stays 0.
				if (price != -999 && costCenterInvoiceLines != null)
					notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLines, price, 0.00, decimals + 2,
							plpc.getFinishingMethod().getPriceFactor(), 1.00);
				InvoiceLine invLine = createProductInvoiceLine(custInvGen.getInvoiceEntities().getInvoiceLineTypes().get(lineType),
						invoiceHeader, plpc.getProduct(), sizeDefinition, plpc.getFinishingMethod(), plpc.getCustomCode(),
						plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, 0.00, quantity,
						(int) quantity, 0, notRoundedAmount, iew.getProcessBU_ID(), 0, key.getBudget(), plpc, 0, 0.00);
				invLine.setInvoiceLineSubType(invoiceLineSubType);
				invLine.setAllCostCenterReportLines(costCenterReportLines);
				invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
				// The line takes the processing unit of the first activity only. The others become
				// activity rows when there is more than one unit.
				if (invoicelineActivities != null && !invoicelineActivities.isEmpty())
					invLine.setProcessingBusinessUnit(((InvoiceLineActivity) invoicelineActivities.get(0)).getProcessingBusinessUnit());
				if (hasMoreBU(invoicelineActivities))
					ilap.createInvoiceLineActivitiesPerProcBU(invoicelineActivities, invLine);
				// Read by the caller to know that at least one line was made for this product list
				// line.
				iew.setInvoiceLineCreated(true);
			}
		}
	}
}
