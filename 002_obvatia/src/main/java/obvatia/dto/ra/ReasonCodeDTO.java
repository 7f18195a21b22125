/*
 * Serializable holder for one reason code: its id, code and description, plus reason strings for
 * billing, gain/lost, inventory, loss charge, ordering and undeliverable, and a few flags and
 * options. Every value is stored exactly as set, with no checks and no derived fields.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Reason code data exchanged with the Route Assistant app.
 */
public class ReasonCodeDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The reason strings are independent fields; each is null until its setter runs, so code that
	 * reads one must allow for null.
	 */
	private String billingReason;
	private boolean firstIssueReason;
	private String gainLostReason;
	private String inventoryReason;
	private String lossChargeReason;
	private String orderingReason;
	/**
	 * Raw int option kept alongside undeliverableReason; its allowed values are not defined here
	 * and it reads 0 when unset.
	 */
	private int undeliverableOption;
	private String undeliverableReason;
	/**
	 * The id field is named reasonCode_ID, so its accessors are getReasonCode_ID and
	 * setReasonCode_ID rather than getId.
	 */
	private long reasonCode_ID;
	/**
	 * Code and description are plain strings with no format or length check.
	 */
	private String code;
	private String description;
	/**
	 * Defaults to false, like firstIssueReason, when never set.
	 */
	private boolean byPassCustomerInsurance;

	public ReasonCodeDTO() {
	}

	public String getBillingReason() {
		return billingReason;
	}

	public void setBillingReason(String billingReason) {
		this.billingReason = billingReason;
	}

	public boolean isFirstIssueReason() {
		return firstIssueReason;
	}

	public void setFirstIssueReason(boolean firstIssueReason) {
		this.firstIssueReason = firstIssueReason;
	}

	public String getGainLostReason() {
		return gainLostReason;
	}

	public void setGainLostReason(String gainLostReason) {
		this.gainLostReason = gainLostReason;
	}

	public String getInventoryReason() {
		return inventoryReason;
	}

	public void setInventoryReason(String inventoryReason) {
		this.inventoryReason = inventoryReason;
	}

	public String getLossChargeReason() {
		return lossChargeReason;
	}

	public void setLossChargeReason(String lossChargeReason) {
		this.lossChargeReason = lossChargeReason;
	}

	public String getOrderingReason() {
		return orderingReason;
	}

	public void setOrderingReason(String orderingReason) {
		this.orderingReason = orderingReason;
	}

	public int getUndeliverableOption() {
		return undeliverableOption;
	}

	public void setUndeliverableOption(int undeliverableOption) {
		this.undeliverableOption = undeliverableOption;
	}

	public String getUndeliverableReason() {
		return undeliverableReason;
	}

	public void setUndeliverableReason(String undeliverableReason) {
		this.undeliverableReason = undeliverableReason;
	}

	public long getReasonCode_ID() {
		return reasonCode_ID;
	}

	public void setReasonCode_ID(long reasonCode_ID) {
		this.reasonCode_ID = reasonCode_ID;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isByPassCustomerInsurance() {
		return byPassCustomerInsurance;
	}

	public void setByPassCustomerInsurance(boolean byPassCustomerInsurance) {
		this.byPassCustomerInsurance = byPassCustomerInsurance;
	}
}
