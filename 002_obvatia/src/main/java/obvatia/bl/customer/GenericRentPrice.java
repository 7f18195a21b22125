/*
 * Extends the generic price with rent data: a size billing group, changes per week, a coefficient,
 * an invoice frequency number and an int type of rent. Subclasses add what the rent price is keyed
 * on.
 */
package obvatia.bl.customer;

import obvatia.bl.product.SizeBillingGroup;

/**
 * Base of rent prices.
 */
public class GenericRentPrice extends GenericPrice {

	private static final long serialVersionUID = 1L;

	private SizeBillingGroup sizeBillingGroup;
	/**
	 * Both counters are ints that default to 0, and neither is checked for being positive.
	 */
	private int changesPerWeek;
	private double coefficient;
	private int invoiceFrequencyNumber;
	/**
	 * An int here, while GeneralRentDiscount stores its type of rent as a byte.
	 */
	private int typeOfRent;

	public GenericRentPrice() {
		super();
	}

	public GenericRentPrice(long id) {
		super(id);
	}

	public SizeBillingGroup getSizeBillingGroup() {
		return sizeBillingGroup;
	}

	public void setSizeBillingGroup(SizeBillingGroup sizeBillingGroup) {
		this.sizeBillingGroup = sizeBillingGroup;
	}

	public int getChangesPerWeek() {
		return changesPerWeek;
	}

	public void setChangesPerWeek(int changesPerWeek) {
		this.changesPerWeek = changesPerWeek;
	}

	public double getCoefficient() {
		return coefficient;
	}

	public void setCoefficient(double coefficient) {
		this.coefficient = coefficient;
	}

	public int getInvoiceFrequencyNumber() {
		return invoiceFrequencyNumber;
	}

	public void setInvoiceFrequencyNumber(int invoiceFrequencyNumber) {
		this.invoiceFrequencyNumber = invoiceFrequencyNumber;
	}

	public int getTypeOfRent() {
		return typeOfRent;
	}

	public void setTypeOfRent(int typeOfRent) {
		this.typeOfRent = typeOfRent;
	}
}
