package obvatia.bl.invgen.comparator;

import java.util.Comparator;
import java.util.Map;

import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;

/**
 * Orders the lines of an invoice by the sequence of their (parent) invoice line type, then product
 * lines by product group code, then by line code. Among special charge lines (type 16) the line
 * with the given special charge code comes last.
 */
public class ComparatorInvoiceLineSpecialCode implements Comparator<InvoiceLine> {

	private final Map<Integer, Integer> invoiceLineSequences;
	private final String spCode;

	/**
	 * @param invoiceLineSequences sequence number per invoice line type
	 * @param spCode code of the special charge line to put last, or null
	 */
	public ComparatorInvoiceLineSpecialCode(Map<Integer, Integer> invoiceLineSequences, String spCode) {
		this.invoiceLineSequences = invoiceLineSequences;
		this.spCode = spCode;
	}

	@Override
	public int compare(InvoiceLine invoiceLine1, InvoiceLine invoiceLine2) {
		int compValue;
		// A line with a parent type sorts at its parent type's sequence, so sub-lines sort with
		// the lines they belong to.
		int type1 = (invoiceLine1.getParentInvoiceLineType() == null) ? invoiceLine1.getInvoiceLineType().getType()
				: invoiceLine1.getParentInvoiceLineType().getType();
		int type2 = (invoiceLine2.getParentInvoiceLineType() == null) ? invoiceLine2.getInvoiceLineType().getType()
				: invoiceLine2.getParentInvoiceLineType().getType();

		if ((compValue = Integer.compare(getSequence(type1), getSequence(type2))) != 0)
			return compValue;

		// Product groups count only when both lines are product lines. Any other pair goes on to
		// the code comparison.
		if ((invoiceLine1 instanceof InvoiceLineProduct) && (invoiceLine2 instanceof InvoiceLineProduct)) {
			InvoiceLineProduct invoiceLineProduct1 = (InvoiceLineProduct) invoiceLine1;
			InvoiceLineProduct invoiceLineProduct2 = (InvoiceLineProduct) invoiceLine2;
			if ((compValue = compareStrings(
					(invoiceLineProduct1.getProductGroup() != null) ? invoiceLineProduct1.getProductGroup().getCode() : null,
					(invoiceLineProduct2.getProductGroup() != null) ? invoiceLineProduct2.getProductGroup().getCode() : null)) != 0)
				return compValue;
		}

		// Tested on the lines' own type 16, not on the parent type. The line whose code equals
		// spCode goes after the other special charge lines.
		if (spCode != null && invoiceLine1.getInvoiceLineType().getType() == 16
				&& invoiceLine2.getInvoiceLineType().getType() == 16) {
			if (!spCode.equals(invoiceLine1.getCode()) && spCode.equals(invoiceLine2.getCode()))
				return -1;
			else if (spCode.equals(invoiceLine1.getCode()) && !spCode.equals(invoiceLine2.getCode()))
				return 1;
		}

		// Equal codes give 0, and Collections.sort is stable, so such lines keep their input
		// order.
		return compareStrings(invoiceLine1.getCode(), invoiceLine2.getCode());
	}

	/** Types without a sequence sort first (sequence 0). */
	private int getSequence(int type) {
		Integer sequence = (invoiceLineSequences == null) ? null : invoiceLineSequences.get(type);
		return (sequence == null) ? 0 : sequence;
	}

	/** Null strings sort before any non-null string. */
	private static int compareStrings(String s1, String s2) {
		if ((s1 == null) && (s2 == null))
			return 0;
		else if (s1 == null)
			return -1;
		else if (s2 == null)
			return 1;
		return s1.compareTo(s2);
	}
}
