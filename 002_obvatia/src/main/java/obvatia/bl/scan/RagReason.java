package obvatia.bl.scan;

import obvatia.bl.PersistentObjectDesc;

/**
 * Reason why an item is ragged (taken out of circulation), and whether its residual value is charged.
 */
public class RagReason extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	/** 0: the residual insurance is not charged */
	private int chargeResidualInsurance;
	/**
	 * A boolean, unlike chargeResidualInsurance, which is an int where only 0 has a stated
	 * meaning.
	 */
	private boolean chargeResidualValue;
	/**
	 * Code of the reason, held next to the description of the base class; null until set.
	 */
	private String code;
	/** no customer insurance is applied to items ragged for this reason */
	private boolean bypassCustomerInsurance;

	public RagReason() {
		super();
	}

	public RagReason(long id) {
		super(id);
	}

	public int getChargeResidualInsurance() {
		return chargeResidualInsurance;
	}

	public void setChargeResidualInsurance(int chargeResidualInsurance) {
		this.chargeResidualInsurance = chargeResidualInsurance;
	}

	public boolean isChargeResidualValue() {
		return chargeResidualValue;
	}

	public void setChargeResidualValue(boolean chargeResidualValue) {
		this.chargeResidualValue = chargeResidualValue;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isBypassCustomerInsurance() {
		return bypassCustomerInsurance;
	}

	public void setBypassCustomerInsurance(boolean bypassCustomerInsurance) {
		this.bypassCustomerInsurance = bypassCustomerInsurance;
	}
}
