/*
 * Stores a reason code with two separate flags, one marking it as a gain reason and one as a lost
 * reason. Setting one flag never clears the other, so a reason can be marked as a gain, a loss,
 * both or neither.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;

/**
 * Gain lost reason of the customer data, as loaded and stored by its persistence delegate.
 */
public class GainLostReason extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until setCode is called; the object does no format or uniqueness check.
	 */
	private String code;
	private boolean gainReason;
	private boolean lostReason;

	public GainLostReason() {
		super();
	}

	public GainLostReason(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isGainReason() {
		return gainReason;
	}

	public void setGainReason(boolean gainReason) {
		this.gainReason = gainReason;
	}

	public boolean isLostReason() {
		return lostReason;
	}

	public void setLostReason(boolean lostReason) {
		this.lostReason = lostReason;
	}
}
