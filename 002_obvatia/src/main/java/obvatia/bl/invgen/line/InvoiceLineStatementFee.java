/*
 * Adds a statement handling fee line to a direct invoice. doGenerateDirectLines checks the line
 * type and the debtor's billing info, and queries stored invoice headers for the last statement
 * date and for invoices already generated since then. createStatementFeeLine then builds the line
 * from the line type, a localized description and the debtor's actual statement price, and appends
 * it to the invoice's lines.
 */
package obvatia.bl.invgen.line;

import java.sql.Date;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.customer.IPDCustomerStmtHandlingPrice;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Makes the statement fee line (invoice line type 33) of a direct invoice: a debtor that gets its
 * statements printed (not by e-mail) pays the statement handling fee once after each statement,
 * on the first invoice generated since the last statement date.
 */
@Service
@Scope("prototype")
public class InvoiceLineStatementFee extends AbstractInvoiceLineGenerator {

	/**
	 * Source of the debtor's statement handling price; it is consulted only when the billing info
	 * flags a special statement handling price.
	 */
	protected IPDCustomerStmtHandlingPrice pdCustomerStmtHandlingPrice;

	InvoiceLineStatementFee() {
		super(33, 0);
	}

	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (!custInvGen.isInvoiceLineTypeDefined(33))
			return;
		CustomerBillingInfo billingInfo = invoiceHeader.getDebtor().getCustomerBillingInfo();
		if (billingInfo == null || billingInfo.getSendStatement() != 1 || billingInfo.isSendStatementByEMail())
			return;
		Date lastStatementDate = pdInvoiceHeader.getLastCustomerStatementDate(invoiceHeader.getCustomer().getID());
		// Without an earlier statement there is nothing to charge yet.
		if (lastStatementDate == null)
			return;
		// With statements per customer the period check is narrowed to this customer's id;
		// otherwise -1 is passed in its place.
		long delToCustomerID = billingInfo.isStatementPerCustomer() ? invoiceHeader.getCustomer().getID() : -1;
		// Any invoice already generated between the last statement date and this invoice date
		// means the fee was charged in this period, so nothing is added.
		if (pdInvoiceHeader.existsGeneratedInvoiceInPeriod(billingInfo.getID(), lastStatementDate, invoiceHeader.getInvoiceDate(),
				delToCustomerID))
			return;
		// The line is appended directly, so the invoice's line list must already exist here.
		invoiceHeader.getInvoiceLines().add(createStatementFeeLine(invoiceHeader));
	}

	private InvoiceLineVarious createStatementFeeLine(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		InvoiceLineType lineType = invoiceEntities.getInvoiceLineTypes().get(33);
		String description = pdInvoiceLineType.getDescriptionByType(33, invoiceEntities.getPlantLanguage().getID());
		// Without a description in the plant language the language of the bill-to customer is used.
		if (description == null || "".equals(description))
			description = pdInvoiceLineType.getDescriptionByType(33, invoiceHeader.getBillToCustomer().getLanguage().getID());
		// The price stays 0.0 when no special price applies or none is active on the invoice date;
		// the line is still made with a zero amount and only a warning is logged.
		double price = 0.0;
		if (invoiceHeader.getDebtor().getCustomerBillingInfo().isSpecStatementHandlingPrice()) {
			IPOPrice ipoPrice = pdCustomerStmtHandlingPrice.getActualPrice(invoiceHeader.getDebtor().getID(), invoiceHeader.getInvoiceDate());
			if (ipoPrice != null)
				price = ipoPrice.getPrice();
		}
		if (price == 0.0)
			custInvGen.write_warningLOG("\t\tCustomer " + invoiceHeader.getCustomer().getNumber() + ": no statement handling price");
		InvoiceLineVarious invoiceLine = new InvoiceLineVarious();
		invoiceLine.setInvoiceHeader(invoiceHeader);
		invoiceLine.setInvoiceLineType(lineType);
		invoiceLine.setInvoiceLineSubType(0L);
		invoiceLine.setCode("-");
		invoiceLine.setDescription(description);
		invoiceLine.setBilledQty(1);
		invoiceLine.setPrice(price);
		invoiceLine.setAmount(price);
		invoiceLine.setExtend(true);
		invoiceLine.setSubjectToMinimum(lineType.isIncludeInMinimumCalc());
		invoiceLine.setTaxType(lineType.getTaxType());
		invoiceLine.setTaxGroup(iL_UtilityBean.getTaxGroup(custInvGen, invoiceEntities, invoiceHeader.getCustomer(), 4, 33L));
		invoiceLine.setProcessingBusinessUnit(session.getCurrentBusinessUnit());
		// Takes the next number from the counter held in invoiceEntities and advances it, keeping
		// line numbers unique across generators.
		invoiceLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
		return invoiceLine;
	}
}
