package obvatia.bl.invgen.line;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForClientDTO;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.ClientInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Makes the special charge lines (invoice line type 16) of an invoice. A special charge of the
 * customer is either a fixed amount (once per invoice, or per delivery date for frequency 1) or a
 * percentage of the extended lines that carry the charge; the minimum and maximum amounts of the
 * charge are applied, and a charge with a minimum or maximum invoice amount only applies to
 * invoices within those amounts.
 */
@Service
@Scope("prototype")
public class InvoiceLineSpecialCharge extends AbstractInvoiceLineGenerator {

	InvoiceLineSpecialCharge() {
		super(16, 0);
	}

	/** Special charge lines of a direct US invoice. */
	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		createLinesForCustomer(custInvGen, invoiceHeader, true);
	}

	/** Special charge lines of the periodical invoice of a customer with residential clients. */
	public void doGenerateResidetialCustomerLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		createLinesForCustomer(custInvGen, invoiceHeader, false);
	}

	@SuppressWarnings("unchecked")
	private void createLinesForCustomer(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, InvoiceHeader invoiceHeader,
			boolean direct) throws ServerArchipelException {
		if (!customerInvoiceGenerator.isInvoiceLineTypeDefined(16))
			return;
		// Null when no charge applies. createSPECIALInvoiceLines returns at once for null.
		ArrayList<SpecialCharge> charges = attachSpecialChargesToInvoiceLines(customerInvoiceGenerator, invoiceHeader, direct);
		ArrayList<PackingNote> deliveryNotes = (ArrayList<PackingNote>) customerInvoiceGenerator
				.getInitialCollection(CustomerCollection.DELIVERYNOTE);
		createSPECIALInvoiceLines(customerInvoiceGenerator, invoiceHeader.getCostCenter(), charges, invoiceHeader, deliveryNotes);
	}

	/**
	 * Special charge lines of a client invoice: the special charges of the invoice category of
	 * the client.
	 */
	@SuppressWarnings("unchecked")
	public void doGenerateResidentialClientInvoiceLines(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator,
			ClientInvoiceGenerator clientInvoiceGenerator, InvoiceHeader invoiceHeader, InvoiceEntities clientInvoiceEntities)
			throws ServerArchipelException {
		if (!customerInvoiceGenerator.isInvoiceLineTypeDefined(16))
			return;
		InvoiceParametersForClientDTO parameters = clientInvoiceGenerator.getInvoiceParametersForClientDTO();
		ArrayList charges = parameters.getSpChargesPerInvCategory();
		if (charges == null || charges.isEmpty())
			return;
		// The client's charges come from the invoice category, not the customer. Delivery notes
		// are not passed, so frequency 1 charges get quantity 1.
		createLines(customerInvoiceGenerator, clientInvoiceEntities, invoiceHeader.getCostCenter(), new ArrayList<SpecialCharge>(charges),
				invoiceHeader, null);
	}

	/**
	 * The special charges of the customer that apply to the invoice: the fixed amount charges and
	 * the charges carried by at least one extended line; null when there are none.
	 */
	public ArrayList<SpecialCharge> attachSpecialChargesToInvoiceLines(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator,
			InvoiceHeader invoiceHeader, boolean direct) throws ServerArchipelException {
		Customer customer = invoiceHeader.getCustomer();
		ArrayList<SpecialCharge> customerCharges = customer.getAllSpecialCharges();
		// The customer's charges are loaded once and kept on the customer. The minimum generator
		// reads the same list to know which charge lines count.
		if (customerCharges == null) {
			customerCharges = iL_UtilityBean.getCustomerAllSpecialCharges(customer);
			customer.setAllSpecialCharges(customerCharges);
		}
		if (customerCharges == null || customerCharges.isEmpty())
			return null;
		Map<SpecialCharge, Double> baseAmounts = getBaseAmounts(invoiceHeader);
		ArrayList<SpecialCharge> restricted = new ArrayList<SpecialCharge>();
		for (SpecialCharge specialCharge : customerCharges) {
			// Fixed amount charges always apply. Percentage charges apply only when an extended
			// line carries them, matched by SpecialCharge equality as a map key.
			if (specialCharge.isFixedAmount() || baseAmounts.containsKey(specialCharge))
				restricted.add(specialCharge);
		}
		customerInvoiceGenerator.write_debugMessage(3, "Special charges for the invoice: " + restricted.size()
				+ (direct ? " (direct invoice)" : ""));
		return restricted.isEmpty() ? null : restricted;
	}

	/**
	 * Makes one special charge line per charge; returns the code of the charge that is charged on
	 * the other special charges (its line is put after them), or null.
	 */
	public String createSPECIALInvoiceLines(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, CostCenter costCenter,
			ArrayList charges, InvoiceHeader invoiceHeader, ArrayList<PackingNote> deliveryNotes) throws ServerArchipelException {
		if (charges == null || charges.isEmpty())
			return null;
		return createLines(customerInvoiceGenerator, customerInvoiceGenerator.getInvoiceEntities(), costCenter,
				new ArrayList<SpecialCharge>(charges), invoiceHeader, deliveryNotes);
	}

	private String createLines(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, InvoiceEntities entities, CostCenter costCenter,
			ArrayList<SpecialCharge> charges, InvoiceHeader invoiceHeader, ArrayList<PackingNote> deliveryNotes) throws ServerArchipelException {
		InvoiceLineType lineType = entities.getInvoiceLineTypes().get(16);
		if (lineType == null)
			return null;
		// When zero lines are allowed, a charge that comes to exactly 0 still gets a line.
		boolean zeroLines = customerInvoiceGenerator.getSettingOrModule().isZeroLines();
		Date invoiceDate = invoiceHeader.getInvoiceDate();
		Map<SpecialCharge, Double> baseAmounts = getBaseAmounts(invoiceHeader);
		// Taken once before any line is made, so the invoice amount ranges never include special
		// charge lines.
		double invoiceAmount = getExtendedAmount(invoiceHeader);
		String codeSP = null;
		ArrayList<SpecialCharge> chargesOnCharges = new ArrayList<SpecialCharge>();

		for (SpecialCharge specialCharge : charges) {
			if (isChargedOnSpecialCharges(specialCharge)) {
				// Charged on the other special charge lines: made after them.
				chargesOnCharges.add(specialCharge);
				continue;
			}
			createLine(customerInvoiceGenerator, entities, costCenter, invoiceHeader, lineType, specialCharge,
					baseAmounts.get(specialCharge), invoiceAmount, deliveryNotes, invoiceDate, zeroLines);
		}
		// Deferred charges are made after all the others. Their base adds the extended special
		// charge lines on the invoice at that moment.
		for (SpecialCharge specialCharge : chargesOnCharges) {
			// Recomputed for each deferred charge from the current invoice lines. For example,
			// lines of 10 and 5 and an own base of 200 give a base of 215.
			double base = 0;
			for (Object o : invoiceHeader.getInvoiceLines()) {
				InvoiceLine line = (InvoiceLine) o;
				if (line.isExtend() && line.getInvoiceLineType().getType() == 16)
					base += line.getAmount();
			}
			Double lineBase = baseAmounts.get(specialCharge);
			if (createLine(customerInvoiceGenerator, entities, costCenter, invoiceHeader, lineType, specialCharge,
					(lineBase == null ? 0 : lineBase) + base, invoiceAmount, deliveryNotes, invoiceDate, zeroLines))
				codeSP = specialCharge.getCode();
		}
		return codeSP;
	}

	private boolean createLine(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, InvoiceEntities entities, CostCenter costCenter,
			InvoiceHeader invoiceHeader, InvoiceLineType lineType, SpecialCharge specialCharge, Double baseAmount, double invoiceAmount,
			ArrayList<PackingNote> deliveryNotes, Date invoiceDate, boolean zeroLines) throws ServerArchipelException {
		// A charge limited to a range of invoice amounts only applies within that range.
		if (specialCharge.getMinInvoiceAmount() > 0 && invoiceAmount < specialCharge.getMinInvoiceAmount())
			return false;
		if (specialCharge.getMaxInvoiceAmount() > 0 && invoiceAmount > specialCharge.getMaxInvoiceAmount())
			return false;
		double overAmount = baseAmount == null ? 0 : baseAmount;
		double percentage = 0;
		double quantity = 1;
		double amount;
		if (specialCharge.isFixedAmount()) {
			// Frequency 1 charges the fixed amount once per distinct delivery date.
			if (specialCharge.getFrequency() == 1)
				quantity = countDeliveryDates(deliveryNotes);
			amount = quantity * specialCharge.getActiveAmount(invoiceDate);
		} else {
			percentage = specialCharge.getActivePercentage(invoiceDate);
			// For example, a base of 250 at 4 percent gives 10.
			amount = overAmount * percentage / 100;
		}
		// The minimum is applied before the maximum, so the maximum wins when both are set and the
		// minimum is higher.
		if (specialCharge.isHasMinim() && amount < specialCharge.getMinimumAmount())
			amount = specialCharge.getMinimumAmount();
		if (specialCharge.isHasMaxim() && amount > specialCharge.getMaximumAmount())
			amount = specialCharge.getMaximumAmount();
		if (amount == 0 && !zeroLines)
			return false;

		// The description is set in the customer's language before the line reads it.
		entities.updateStrDescription(specialCharge, invoiceHeader.getCustomer().getLanguage());
		customerInvoiceGenerator.write_debugMessage(3, "SPECIAL CHARGE " + specialCharge.getCode() + ", base=" + overAmount
				+ ", percentage=" + percentage + ", amount=" + amount);
		InvoiceLineVarious line = createVariousInvoiceLine(lineType, invoiceHeader, specialCharge.getCode(),
				specialCharge.getStrDescription(), quantity, overAmount, percentage, amount,
				specialCharge.isFixedAmount() ? specialCharge.getActiveAmount(invoiceDate) : amount,
				invoiceHeader.getInvoiceBusinessUnit() != null ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1, "",
				specialCharge.isHasMinim() ? specialCharge.getMinimumAmount() : 0,
				specialCharge.isHasMaxim() ? specialCharge.getMaximumAmount() : 0, 0, 0);
		if (specialCharge.getTaxGroup() != null)
			line.setTaxGroup(specialCharge.getTaxGroup());
		if (specialCharge.getTurnoverGroup() != null)
			line.setTurnoverGroup(specialCharge.getTurnoverGroup());
		if (costCenter != null)
			line.setCostCenter(costCenter);
		line.setLineNumber(entities.getAndIncrementLastLineNumber());
		return true;
	}

	/** True when the charge is charged on special charge lines (type 16). */
	private static boolean isChargedOnSpecialCharges(SpecialCharge specialCharge) {
		if (specialCharge.getInvoiceLineTypes() == null)
			return false;
		for (Object o : specialCharge.getInvoiceLineTypes()) {
			if (o instanceof InvoiceLineType && ((InvoiceLineType) o).getType() == 16)
				return true;
		}
		return false;
	}

	/** Amount of the extended lines per special charge they carry (special charge lines left out). */
	private static Map<SpecialCharge, Double> getBaseAmounts(InvoiceHeader invoiceHeader) {
		Map<SpecialCharge, Double> baseAmounts = new HashMap<SpecialCharge, Double>();
		if (invoiceHeader.getInvoiceLines() == null)
			return baseAmounts;
		for (Object o : invoiceHeader.getInvoiceLines()) {
			InvoiceLine line = (InvoiceLine) o;
			// Special charge lines never add to a base, so a charge's own lines do not raise it.
			if (!line.isExtend() || line.getAllSpecialCharges() == null || line.getInvoiceLineType().getType() == 16)
				continue;
			// A line carrying several charges adds its full amount to each of their bases.
			for (Object c : line.getAllSpecialCharges()) {
				SpecialCharge specialCharge = (SpecialCharge) c;
				Double amount = baseAmounts.get(specialCharge);
				baseAmounts.put(specialCharge, (amount == null ? 0 : amount) + line.getAmount());
			}
		}
		return baseAmounts;
	}

	/** Amount of the extended lines of the invoice without special charge, minimum and tax lines. */
	private static double getExtendedAmount(InvoiceHeader invoiceHeader) {
		double amount = 0;
		if (invoiceHeader.getInvoiceLines() != null) {
			for (Object o : invoiceHeader.getInvoiceLines()) {
				InvoiceLine line = (InvoiceLine) o;
				int type = line.getInvoiceLineType().getType();
				if (line.isExtend() && type != 16 && type != 17 && type != 18)
					amount += line.getAmount();
			}
		}
		return amount;
	}

	/**
	 * Free-of-charge notes and notes without a date are left out. Dates are compared as text, and
	 * the result is at least 1. For example, 4 notes on 2 dates give 2.
	 */
	private static int countDeliveryDates(ArrayList<PackingNote> deliveryNotes) {
		if (deliveryNotes == null || deliveryNotes.isEmpty())
			return 1;
		HashSet<String> dates = new HashSet<String>();
		for (PackingNote packingNote : deliveryNotes) {
			if (packingNote.getDeliveryDate() != null && packingNote.getFreeOfChargeReason() == null)
				dates.add(packingNote.getDeliveryDate().toString());
		}
		return Math.max(1, dates.size());
	}
}
