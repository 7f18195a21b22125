package obvatia.bl.invgen.line;

import java.util.ArrayList;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryCredit;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Makes the loss credit lines (invoice line type 9, subtype 16) of the credit invoice of a
 * customer: one line per wearer inventory with open loss credits (garments charged as lost and
 * returned afterwards), with the quantity and amount of the credits as negative values. The
 * credits are kept as processed so they are closed with the invoice.
 */
@Service
@Scope("prototype")
public class InvoiceLineCreditLoss extends AbstractInvoiceLineGenerator {

	/**
	 * Line type 9, subtype 16.
	 */
	InvoiceLineCreditLoss() {
		super(9, 16);
	}

	/** Loss credit lines of the credit invoice of a periodical invoice. */
	public void doGeneratePeriodicalLines(InvoiceHeader creditLossInvoiceHeader) throws ServerArchipelException {
		// Periodical invoices use the same rules as direct ones.
		doGenerateDirectLines(creditLossInvoiceHeader);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void doGenerateDirectLines(InvoiceHeader creditLossInvoiceHeader) throws ServerArchipelException {
		if (!custInvGen.isInvoiceLineTypeDefined(9))
			return;
		// Only wearer inventories with credits are in this collection. Each one gives at most one
		// line.
		ArrayList<WearerInventory> wearerInvCredits = (ArrayList<WearerInventory>) custInvGen
				.getInitialCollection(CustomerCollection.WERERINVENTORY_CREDITS);
		if (wearerInvCredits == null || wearerInvCredits.isEmpty())
			return;
		// The list is created here, so adding the credit lines later never meets a null list.
		if (creditLossInvoiceHeader.getInvoiceLines() == null)
			creditLossInvoiceHeader.setInvoiceLines(new ArrayList());
		custInvGen.write_debugMessage(2, "Create LOSS CREDIT lines");
		for (WearerInventory wInventory : wearerInvCredits) {
			addLossCreditInvLine(creditLossInvoiceHeader, wInventory);
		}
	}

	@SuppressWarnings("unchecked")
	private void addLossCreditInvLine(InvoiceHeader invoiceHeader, WearerInventory wInventory) throws ServerArchipelException {
		Customer customer = invoiceHeader.getCustomer();
		// The product list line may be missing. The line then falls back to billing method 9, soil
		// count method 0 and no custom code or description.
		ProductListPerCustomer plpc = pdProductListPerCustomer.getOldProductListPerCustomer(invoiceHeader.getInvoiceDate(), customer.getID(),
				wInventory.getProduct().getID(), wInventory.getSizeDefinition().getID(), wInventory.getFinishingMethod().getID());
		// With handling charges per product list line the credit is only made on a billing day of
		// the line (or of the garments of the customer without a line).
		if (settingsAndModules.isDeliveryDaysUS() && settingsAndModules.getDirectInvoiceHandlingCharges() == 2) {
			boolean billed = plpc != null ? plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())
					: customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate());
			if (!billed) {
				custInvGen.write_warningLOG("\t\tCustomer " + customer.getNumber() + ": no billing day, no loss credit line for Product "
						+ wInventory.getProduct().getCode() + ", Size " + wInventory.getSizeDefinition().getCode());
				return;
			}
		}
		// Only open credits count. A wearer inventory without any gives no line, and nothing is
		// marked processed for it.
		ArrayList<WearerInventoryCredit> creditLines = pdWearerInventory.loadAllOpenCredits(wInventory.getID());
		if (creditLines == null || creditLines.isEmpty())
			return;
		// Product, size and finishing method get their descriptions in the customer's language for
		// the line text.
		invoiceEntities.getProductFromList(wInventory.getProduct());
		invoiceEntities.updateStrDescription(wInventory.getProduct(), customer.getLanguage());
		invoiceEntities.getSizeDefinitionFromList(wInventory.getSizeDefinition());
		invoiceEntities.updateStrDescription(wInventory.getSizeDefinition(), customer.getLanguage());
		invoiceEntities.getFinishingMethodFromList(wInventory.getFinishingMethod());
		invoiceEntities.updateStrDescription(wInventory.getFinishingMethod(), customer.getLanguage());
		invoiceEntities.fillPGDescription(customer, wInventory.getProduct().getProductGroup());
		// A price factor of 1 keeps the finishing method from scaling the credit price.
		wInventory.getFinishingMethod().setPriceFactor(1);

		int billQuantity = 0;
		double amount = 0.0;
		for (WearerInventoryCredit wic : creditLines) {
			billQuantity += wic.getQuantity();
			amount += wic.getAmount();
		}
		// Rounding to 6 decimals drops floating point noise from the summed credit amounts.
		amount = ABSUtil.round(amount, 6);

		// -1 means no process business unit for the product, so the current business unit is used.
		long processBU_ID = pdCustomerActivities.getProcessBUForProduct(customer.getID(), wInventory.getProduct().getID());
		if (processBU_ID == -1)
			processBU_ID = session.getCurrentBusinessUnit().getID();

		TaxGroup taxGroup = iL_UtilityBean.getTaxGroup(custInvGen, invoiceEntities, customer, 2, wInventory.getProduct().getID());
		// The quantity is negative and the bill quantity positive. Price and amount are zero here
		// and set below from the credits.
		InvoiceLineProduct lossCreditInvoiceLine = createProductInvoiceLineUS(invoiceEntities.getInvoiceLineTypes().get(9),
				invoiceHeader, wInventory.getProduct(), wInventory.getSizeDefinition(), wInventory.getFinishingMethod(),
				plpc != null ? plpc.getCustomCode() : null, plpc != null ? plpc.getCustomDescription() : null,
				plpc != null ? plpc.getBillingMethod() : 9, plpc != null ? plpc.getSoilCountMethod() : 0, 0.0, 0.0, -billQuantity,
				billQuantity, wInventory.getCircInventory(), true, taxGroup, null, null, null, 0.0, false, processBU_ID, plpc, false);

		// The credit is priced like the loss charge it credits, else at the average credit amount.
		double price = 0.0;
		if (wInventory.getLossChargeInvoiceLine() != null)
			price = wInventory.getLossChargeInvoiceLine().getPrice();
		else if (billQuantity != 0)
			price = ABSUtil.round(Math.abs(amount / billQuantity), customer.getCurrency().getDecimals());
		lossCreditInvoiceLine.setPrice(price);
		// The amount is negated so the line credits the customer.
		lossCreditInvoiceLine.setAmount(-amount);
		if (plpc != null)
			lossCreditInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
		lossCreditInvoiceLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
		if (wInventory.getWearerEmployment() != null)
			pdWearerEmploymentLink.loadRelatedInfoForInvoice(wInventory.getWearerEmployment());
		lossCreditInvoiceLine.setWearerEmployment(wInventory.getWearerEmployment());
		lossCreditInvoiceLine.setInvoiceLineSubType(16L);
		invoiceHeader.getInvoiceLines().add(lossCreditInvoiceLine);

		// The credits are marked processed only after their line is on the invoice. Skipped wearer
		// inventories keep their credits open.
		invoiceEntities.getProcessedInvoiceEntities().getProcessedWICredits().addAll(creditLines);
	}
}
