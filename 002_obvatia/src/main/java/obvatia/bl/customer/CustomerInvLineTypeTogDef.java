/*
 * Links a customer and an invoice line type to a turnover group with a percentage, as a plain bean
 * with no validation.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.TurnoverGroup;

/**
 * Turnover group of a customer for an invoice line type, with the percentage of the amount booked on it.
 */
public class CustomerInvLineTypeTogDef extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Customer customer;
	private InvoiceLineType invoiceLineType;
	/**
	 * Any double is accepted. Nothing here keeps it within 0 to 100 or checks that several rows
	 * for the same customer and line type add up to a whole.
	 */
	private double percentage;
	private TurnoverGroup turnoverGroup;

	public CustomerInvLineTypeTogDef() {
		super();
	}

	public CustomerInvLineTypeTogDef(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public InvoiceLineType getInvoiceLineType() {
		return invoiceLineType;
	}

	public void setInvoiceLineType(InvoiceLineType invoiceLineType) {
		this.invoiceLineType = invoiceLineType;
	}

	public double getPercentage() {
		return percentage;
	}

	public void setPercentage(double percentage) {
		this.percentage = percentage;
	}

	public TurnoverGroup getTurnoverGroup() {
		return turnoverGroup;
	}

	public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
		this.turnoverGroup = turnoverGroup;
	}
}
