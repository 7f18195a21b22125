/*
 * A bean of a contract's payment settings, created empty or with an id and filled through setters,
 * with no behaviour of its own.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.PaymentTerms;

/**
 * Payment component of a contract: payment terms and finance charges. Stored under the contract
 * ID.
 */
public class ContractComponentPayment extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Both ints default to 0 and are not checked, so a negative day count is stored as given.
	 */
	private int financeChargeDays;
	/**
	 * This PaymentTerms reference stays null until set.
	 */
	private PaymentTerms paymentTerms;
	private int putFinanceChargeOn;

	public ContractComponentPayment() {
		super();
	}

	public ContractComponentPayment(long id) {
		super(id);
	}

	public int getFinanceChargeDays() {
		return financeChargeDays;
	}

	public void setFinanceChargeDays(int financeChargeDays) {
		this.financeChargeDays = financeChargeDays;
	}

	public PaymentTerms getPaymentTerms() {
		return paymentTerms;
	}

	public void setPaymentTerms(PaymentTerms paymentTerms) {
		this.paymentTerms = paymentTerms;
	}

	public int getPutFinanceChargeOn() {
		return putFinanceChargeOn;
	}

	public void setPutFinanceChargeOn(int putFinanceChargeOn) {
		this.putFinanceChargeOn = putFinanceChargeOn;
	}
}
