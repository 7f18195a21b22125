/*
 * Builds auto replacement lines of invoice line type 8 for linen product list lines whose SRC
 * method is set and is not 4. Direct US invoices use the auto replaced quantity and current
 * replacement price held for the product list line. Periodical invoices recount the quantity from
 * the customer's delivery notes and take the replacement price valid on the last week end of the
 * period. Both paths validate the data through iL_UtilityBean.checkInvoiceLineData before a line
 * is made. Both take the line number from the counter in the invoice entities.
 */
package obvatia.bl.invgen.line;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Makes the auto replacement lines (invoice line type 8) of the linen with stock replacement
 * (SRC methods 1 to 3): the quantity auto replaced on the delivery notes of the product list line
 * is charged at its replacement price. SRC method 4 puts its auto replacement line with the rent
 * line instead.
 */
@Service
@Scope("prototype")
public class InvoiceLineAutoReplace extends AbstractInvoiceLineGenerator_PLPCbased {

	InvoiceLineAutoReplace() {
		super(8, 0);
	}

	/**
	 * Qualifies only merchandise type 1 with an SRC method above 0 other than 4, and only when the
	 * product list line itself is to be invoiced for line type 8, subtype 0.
	 */
	private boolean isAutoReplaced(ProductListPerCustomer plpc) {
		return plpc.getProduct().getTypeOfMerchandise() == 1 && plpc.getSrcMethod() > 0 && plpc.getSrcMethod() != 4
				&& plpc.shouldInvoice(8, 0);
	}

	/** Auto replacement line of one product list line of a direct US invoice. */
	@Override
	protected void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// No line without the SRC rent module, for a non-qualifying line, or when the auto
		// replaced quantity is zero, so an empty line is never made.
		if (!settingsAndModules.isModuleSRCRENT() || !isAutoReplaced(plpc) || autoReplaceAmount == 0)
			return;
		// Price and discount type 3 are the replacement values of the product list line.
		double replacePrice = plpc.getCurrentPriceValue(3);
		double replaceDiscount = plpc.getCurrentDiscountValue(3);
		// A rejected check drops only this line; the caller goes on with the next product list
		// line.
		if (!iL_UtilityBean.checkInvoiceLineData(custInvGen, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
				replacePrice, autoReplaceAmount, "Auto replace", invoiceHeader.getCustomer().getNumber()))
			return;
		// Under US delivery days the flag follows whether the line is billed on the invoice date;
		// otherwise it is set only for customers with payment method 1.
		boolean extend = settingsAndModules.isDeliveryDaysUS() ? plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())
				: invoiceHeader.getCustomer().getPaymentMethod() == 1;
		// Special charges are the union of the charges held for this generation and the customer
		// charges of line type 8.
		InvoiceLineProduct line = createProductInvoiceLineUS(invoiceEntities.getInvoiceLineTypes().get(8), invoiceHeader,
				plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(),
				plpc.getBillingMethod(), plpc.getSoilCountMethod(), replacePrice, replaceDiscount, autoReplaceAmount, autoReplaceAmount, 0,
				extend, taxGroup, null,
				PersistentObject.union(specialCharges, (ArrayList) invoiceEntities.getInvLineTypeCustSpecCharges(customer).get(8)),
				custSpecChargeAmounts, replacePrice, true, plpc.getProcessBU_ID(), plpc, false);
		// The shared counter numbers lines in the order all generators create them.
		line.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
		// Applied after creation because it works on the finished line with price type 3.
		setSpecialSizeGroupPrice(line, plpc, invoiceHeader, 3);
		invoiceHeader.getInvoiceLines().add(line);
	}

	/**
	 * Auto replacement line of one product list line of a periodical (EU) invoice, at the
	 * replacement price of the last week end of the invoice period.
	 */
	@SuppressWarnings("unchecked")
	public void doGenerateEULines(ProductListPerCustomer plpc, AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator,
			InvoiceHeader invoiceHeader, InvoiceEntities entities, InvoiceParametersForCustomerDTO param,
			HashMap<Date, Double> allActiveREPLACEMENTPricesPerDate) throws ServerArchipelException {
		// Line type 8 must be defined for this customer's generator, besides the module and the
		// qualifying checks.
		if (!customerInvoiceGenerator.isInvoiceLineTypeDefined(8) || !customerInvoiceGenerator.getSettingOrModule().isModuleSRCRENT()
				|| !isAutoReplaced(plpc))
			return;
		ArrayList deliveryNotes = customerInvoiceGenerator.getInitialCollection(CustomerCollection.DELIVERYNOTE);
		// The auto replaced quantity is recomputed per product list line from the delivery notes
		// of the period; a missing or zero value gives no line.
		HashMap<AbstractInvoiceLineGenerator_PLPCbased.AMOUNTS, Double> amounts = entities.getCalculatedAmounts_perPLPC(customerInvoiceGenerator,
				deliveryNotes, plpc);
		Double autoReplaced = amounts.get(AbstractInvoiceLineGenerator_PLPCbased.AMOUNTS.AUTOREPLACEAMOUNT);
		if (autoReplaced == null || autoReplaced.doubleValue() == 0)
			return;
		// If the period ends on the last day of its week, that day is used; otherwise the date
		// seven days before that week end is used.
		Date endOfWeek = ABSUtil.getDateLastDayOfWeek(invoiceHeader.getEndDate());
		if (ABSUtil.compareSQLDates(endOfWeek, invoiceHeader.getEndDate()) != 0)
			endOfWeek = ABSUtil.getDatePlusDays(endOfWeek, -7);
		// A null price map or no entry for that date falls back to the current replacement price.
		Double datePrice = allActiveREPLACEMENTPricesPerDate != null ? allActiveREPLACEMENTPricesPerDate.get(endOfWeek) : null;
		double replacePrice = datePrice != null ? datePrice.doubleValue() : plpc.getCurrentPriceValue(3);
		double replaceDiscount = plpc.getCurrentDiscountValue(3);
		if (!iL_UtilityBean.checkInvoiceLineData(customerInvoiceGenerator, plpc.getProduct(), plpc.getSizeDefinition(),
				plpc.getFinishingMethod(), replacePrice, autoReplaced, "Auto replace", invoiceHeader.getCustomer().getNumber()))
			return;
		TaxGroup lineTaxGroup = iL_UtilityBean.getTaxGroup(customerInvoiceGenerator, entities, invoiceHeader.getCustomer(), 2,
				plpc.getProduct().getID());
		// The quantity is passed once as a Double and once through intValue, which truncates any
		// fraction (2.5 becomes 2).
		InvoiceLine line = createProductInvoiceLine(entities.getInvoiceLineTypes().get(8), invoiceHeader,
				plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(),
				plpc.getBillingMethod(), plpc.getSoilCountMethod(), replacePrice, replaceDiscount, autoReplaced, autoReplaced.intValue(), 0, 0,
				plpc.getProcessBU_ID(), 0, "", plpc, 0, 0.00);
		line.setTaxGroup(lineTaxGroup);
		line.setLineNumber(entities.getAndIncrementLastLineNumber());
		// Special charges here are looked up per product list line for this invoice and joined
		// with the customer charges of line type 8, with amounts valid on the invoice date.
		iL_UtilityBean.addSpecialChargesToInvLine(line,
				PersistentObject.union(entities.getSpecialCharges(customerInvoiceGenerator, invoiceHeader, plpc),
						(ArrayList) entities.getInvLineTypeCustSpecCharges(invoiceHeader.getCustomer()).get(8)),
				entities.getCustSpecChargeAmounts(invoiceHeader.getCustomer(), invoiceHeader.getInvoiceDate()));
	}

	@Override
	protected String getClassName() {
		return "AutoReplace";
	}
}
