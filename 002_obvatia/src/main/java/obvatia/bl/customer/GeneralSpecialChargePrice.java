package obvatia.bl.customer;

import obvatia.bl.billing.SpecialCharge;

/**
 * General special charge price of the customer data, as loaded and stored by its persistence delegate.
 */
public class GeneralSpecialChargePrice extends GenericSpecialChargePrice {

	private static final long serialVersionUID = 1L;

	/**
	 * Links the price to its special charge. The percentage and the minimum and maximum amounts
	 * come from GenericSpecialChargePrice.
	 */
	private SpecialCharge specialCharge;

	public GeneralSpecialChargePrice() {
		super();
	}

	public GeneralSpecialChargePrice(long id) {
		super(id);
	}

	public SpecialCharge getSpecialCharge() {
		return specialCharge;
	}

	public void setSpecialCharge(SpecialCharge specialCharge) {
		this.specialCharge = specialCharge;
	}
}
