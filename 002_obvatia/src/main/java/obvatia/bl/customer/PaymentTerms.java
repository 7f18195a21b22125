/*
 * Describes one set of payment terms, with a code and the description inherited from its base
 * class. It holds net payment days and months, two discount periods, each with a day count and a
 * discount value, and a term type stored in a byte. The class only stores these values; it
 * computes no due dates or discount amounts.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;

/**
 * Payment terms: net payment days and the cash discount days and percentages.
 */
public class PaymentTerms extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	/**
	 * By their names, discountDays pairs with paymentDiscount and discountDays2 pairs with
	 * paymentDiscount2; the class itself does not enforce the pairing or any order between the two
	 * periods.
	 */
	private int discountDays;
	private int discountDays2;
	private int netPaymentDays;
	private double paymentDiscount;
	private double paymentDiscount2;
	private int netPaymentMonths;
	/**
	 * The term type is a byte, so it holds only values from -128 to 127, and a caller reading it
	 * from a wider column must narrow it.
	 */
	private byte paymentTermType;

	public PaymentTerms() {
		super();
	}

	public PaymentTerms(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getDiscountDays() {
		return discountDays;
	}

	public void setDiscountDays(int discountDays) {
		this.discountDays = discountDays;
	}

	public int getDiscountDays2() {
		return discountDays2;
	}

	public void setDiscountDays2(int discountDays2) {
		this.discountDays2 = discountDays2;
	}

	public int getNetPaymentDays() {
		return netPaymentDays;
	}

	public void setNetPaymentDays(int netPaymentDays) {
		this.netPaymentDays = netPaymentDays;
	}

	public double getPaymentDiscount() {
		return paymentDiscount;
	}

	public void setPaymentDiscount(double paymentDiscount) {
		this.paymentDiscount = paymentDiscount;
	}

	public double getPaymentDiscount2() {
		return paymentDiscount2;
	}

	public void setPaymentDiscount2(double paymentDiscount2) {
		this.paymentDiscount2 = paymentDiscount2;
	}

	public int getNetPaymentMonths() {
		return netPaymentMonths;
	}

	public void setNetPaymentMonths(int netPaymentMonths) {
		this.netPaymentMonths = netPaymentMonths;
	}

	public byte getPaymentTermType() {
		return paymentTermType;
	}

	public void setPaymentTermType(byte paymentTermType) {
		this.paymentTermType = paymentTermType;
	}
}
