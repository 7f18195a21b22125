package obvatia.bl.invgen.line;

import java.util.ArrayList;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Makes the minimum invoice amount line (invoice line type 17): when the extended lines of an
 * invoice (or of all invoices of a split) stay below the minimum invoice amount of the customer
 * (of the invoice category for a client invoice), a line for the difference is added. Tax lines,
 * minimum lines and special charge lines whose charge is not included in the minimum do not count.
 */
@Service
@Scope("prototype")
public class InvoiceLineMinimum extends AbstractInvoiceLineGenerator {

	InvoiceLineMinimum() {
		super(17, 0);
	}

	/** Minimum line of a direct US invoice (direct invoice minimum of the customer). */
	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		doGeneratePeriodicalLines(custInvGen, invoiceHeader, invoiceHeader.getCostCenter(), true);
	}

	/**
	 * Minimum line of one invoice; a direct invoice uses the direct invoice minimum of the
	 * customer.
	 */
	public void doGeneratePeriodicalLines(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, InvoiceHeader invoiceHeader,
			CostCenter costCenter, boolean direct) throws ServerArchipelException {
		// Without line type 17 defined for the generator, no minimum line is made.
		if (!customerInvoiceGenerator.isInvoiceLineTypeDefined(17))
			return;
		Customer customer = invoiceHeader.getCustomer();
		// The direct invoice minimum is only used when direct is true. Otherwise the customer's
		// minimum for this invoice header is used.
		double minimum = direct ? customer.getDirectInvMinimumAmount() : customer.getMinimumInvoiceAmount(invoiceHeader);
		double total = getAmountForMinimum(invoiceHeader);
		createMinimumLine(customerInvoiceGenerator, customerInvoiceGenerator.getInvoiceEntities(), invoiceHeader, costCenter, minimum, total);
	}

	/** Minimum line of a client invoice (minimum invoice amount of the invoice category). */
	public void doGenerateResidentialLine(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, InvoiceHeader invoiceHeader,
			CostCenter costCenter, InvoiceEntities clientInvoiceEntities) throws ServerArchipelException {
		// Only invoices with a client header get a client minimum. The client's invoice category
		// must then be set.
		if (!customerInvoiceGenerator.isInvoiceLineTypeDefined(17) || invoiceHeader.getInvoiceHeaderClient() == null)
			return;
		double minimum = invoiceHeader.getInvoiceHeaderClient().getClient().getBillingInfo().getInvoiceCategory().getMinInvoiceAmount();
		createMinimumLine(customerInvoiceGenerator, clientInvoiceEntities, invoiceHeader, costCenter, minimum,
				getAmountForMinimum(invoiceHeader));
	}

	/**
	 * Minimum over all invoices of a split per cost center: the line is added to the saved invoice
	 * of the given cost center (else the first one) and the invoice totals are updated.
	 */
	public void createMINInvoiceLinePerOneCostCenter(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator,
			ArrayList generatedInvoices, boolean direct, InvoiceHeader invoiceHeader, CostCenter costCenter) throws ServerArchipelException {
		if (generatedInvoices == null || generatedInvoices.isEmpty())
			return;
		Customer customer = invoiceHeader.getCustomer();
		double minimum = direct ? customer.getDirectInvMinimumAmount() : customer.getMinimumInvoiceAmount(invoiceHeader);
		// The first invoice is the fallback target. When costCenter is null or matches no invoice,
		// the line goes there.
		InvoiceHeader target = (InvoiceHeader) generatedInvoices.get(0);
		for (Object o : generatedInvoices) {
			InvoiceHeader ih = (InvoiceHeader) o;
			// Cost centers are compared by ID. If several invoices match, the last one wins.
			if (costCenter != null && ih.getCostCenter() != null && ih.getCostCenter().getID() == costCenter.getID())
				target = ih;
		}
		addMinimumToSavedInvoice(customerInvoiceGenerator, generatedInvoices, target, costCenter, minimum);
	}

	/**
	 * Minimum over all invoices split by customer reference: the line is added to the first saved
	 * invoice and its totals are updated.
	 */
	public void createMINInvoiceLinePerCustomerReference(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator,
			ArrayList<InvoiceHeader> generatedInvoices, CostCenter costCenter) throws ServerArchipelException {
		if (generatedInvoices == null || generatedInvoices.isEmpty())
			return;
		InvoiceHeader target = generatedInvoices.get(0);
		// The minimum of the first invoice is used for the whole split.
		double minimum = target.getCustomer().getMinimumInvoiceAmount(target);
		addMinimumToSavedInvoice(customerInvoiceGenerator, generatedInvoices, target, costCenter, minimum);
	}

	private void addMinimumToSavedInvoice(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, ArrayList generatedInvoices,
			InvoiceHeader target, CostCenter costCenter, double minimum) throws ServerArchipelException {
		double total = 0;
		// The minimum applies to the split as a whole. For example, with a minimum of 100 and
		// invoices counting 30 and 45, one line of 25 goes on the target.
		for (Object o : generatedInvoices)
			total += getAmountForMinimum((InvoiceHeader) o);
		// The line count before creation tells whether the target's line list grew. Only a line
		// that landed on the target is saved.
		int linesBefore = target.getInvoiceLines() == null ? 0 : target.getInvoiceLines().size();
		InvoiceLineVarious line = createMinimumLine(customerInvoiceGenerator, customerInvoiceGenerator.getInvoiceEntities(), target,
				costCenter, minimum, total);
		if (line == null || target.getInvoiceLines().size() == linesBefore)
			return;
		// The invoice is saved already: the line is saved and the totals of the invoice follow.
		int decimals = target.getCurrency().getInvoiceAmountDecimals();
		// The number from the entities counter is replaced, since the saved invoice has its own
		// numbering. Minimum lines are skipped, so the new line does not count itself.
		line.setLineNumber(nextLineNumber(target));
		pdInvoiceLine.create(line);
		// Each total gets the line amount added and is rounded to the invoice currency's decimals.
		target.setPreBilledAmount(ABSUtil.round(target.getPreBilledAmount() + line.getAmount(), decimals));
		target.setPayThisAmount(ABSUtil.round(target.getPayThisAmount() + line.getAmount(), decimals));
		target.setTotalAmountExclVAT(ABSUtil.round(target.getTotalAmountExclVAT() + line.getAmount(), decimals));
		// With payment method 1, the cash collected follows the new pay-this amount.
		if (target.getCustomer().getPaymentMethod() == 1)
			target.setCashCollected(target.getPayThisAmount());
		// The header is stored only after all its totals are updated.
		pdInvoiceHeader.store(target);
	}

	private static int nextLineNumber(InvoiceHeader invoiceHeader) {
		int max = 0;
		for (Object o : invoiceHeader.getInvoiceLines()) {
			InvoiceLine l = (InvoiceLine) o;
			if (l.getInvoiceLineType().getType() == 17)
				continue;
			max = Math.max(max, l.getLineNumber());
		}
		return max + 1;
	}

	/**
	 * Adds the line for the difference between the minimum and the total when the total is below
	 * the minimum; returns it, or null when none is needed.
	 */
	private InvoiceLineVarious createMinimumLine(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, InvoiceEntities entities,
			InvoiceHeader invoiceHeader, CostCenter costCenter, double minimum, double total) throws ServerArchipelException {
		// A minimum of zero or less means there is no minimum. A total equal to the minimum needs
		// no line.
		if (minimum <= 0 || total >= minimum)
			return null;
		InvoiceLineType lineType = entities.getInvoiceLineTypes().get(17);
		if (lineType == null)
			return null;
		// For example, a minimum of 50 and a total of 37.456 with 2 decimals give 12.54.
		double amount = ABSUtil.round(minimum - total, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
		customerInvoiceGenerator.write_debugMessage(3, "MINIMUM INVOICE AMOUNT=" + minimum + ", invoiced=" + total + ", line amount=" + amount);
		InvoiceLineVarious line = createVariousInvoiceLine(lineType, invoiceHeader, "MIN", lineType.getFactoryDescription(), 1, total, 0,
				amount, amount, invoiceHeader.getInvoiceBusinessUnit() != null ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1, "",
				minimum, 0, 0, 0);
		if (costCenter != null)
			line.setCostCenter(costCenter);
		line.setLineNumber(entities.getAndIncrementLastLineNumber());
		return line;
	}

	/**
	 * Amount of the extended lines that count for the minimum: no tax and minimum lines, special
	 * charge lines only when their charge is included in the minimum.
	 */
	private static double getAmountForMinimum(InvoiceHeader invoiceHeader) {
		double amount = 0;
		if (invoiceHeader.getInvoiceLines() == null)
			return amount;
		ArrayList<SpecialCharge> charges = invoiceHeader.getCustomer().getAllSpecialCharges();
		for (Object o : invoiceHeader.getInvoiceLines()) {
			InvoiceLine line = (InvoiceLine) o;
			int type = line.getInvoiceLineType().getType();
			// Non-extended lines and types 17 and 18 never count. Leaving out 17 keeps an existing
			// minimum line from counting toward itself.
			if (!line.isExtend() || type == 17 || type == 18)
				continue;
			// A special charge line counts only when a customer charge with its code is included
			// in the minimum.
			if (type == 16 && !isIncludedInMinimum(charges, line.getCode()))
				continue;
			amount += line.getAmount();
		}
		return amount;
	}

	/**
	 * The first charge with a matching code decides. A null list, a null code or an unknown code
	 * means not included.
	 */
	private static boolean isIncludedInMinimum(ArrayList<SpecialCharge> charges, String code) {
		if (charges == null || code == null)
			return false;
		for (SpecialCharge specialCharge : charges) {
			if (code.equals(specialCharge.getCode()))
				return specialCharge.isIncludeInInvoiceMinimum();
		}
		return false;
	}
}
