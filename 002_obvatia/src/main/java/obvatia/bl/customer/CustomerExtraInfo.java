/*
 * Plain child record of a customer's extra settings: a store number held as text and four
 * independent on/off switches for optional charges and services. It also carries the dbFlag naming
 * the pending insert, update or delete. All switches start false for a new object.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Extra settings of a customer: store number and the optional charges and services.
 */
public class CustomerExtraInfo extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, other values unchanged.
	 */
	private char dbFlag;

	/**
	 * The store number is free text, so leading zeros or letters are kept exactly as given; it is
	 * null until set.
	 */
	private String storeNumber;
	/**
	 * Each switch is a plain boolean set on its own; turning one on does not affect the others.
	 */
	private boolean merchandiseBuyoutCharge;
	private boolean myUniformAssistAllow;
	private boolean specialSizeCharge;
	private boolean guaranteedMinimumDelivery;

	public CustomerExtraInfo() {
		super();
	}

	public CustomerExtraInfo(long id) {
		super(id);
	}

	/**
	 * Same as isGuaranteedMinimumDelivery.
	 */
	public boolean hasGuaranteedMinimumDelivery() {
		return guaranteedMinimumDelivery;
	}

	/**
	 * Without a call to setDbFlag the flag is the char zero, which is read as unchanged.
	 */
	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public String getStoreNumber() {
		return storeNumber;
	}

	public void setStoreNumber(String storeNumber) {
		this.storeNumber = storeNumber;
	}

	public boolean isMerchandiseBuyoutCharge() {
		return merchandiseBuyoutCharge;
	}

	public void setMerchandiseBuyoutCharge(boolean merchandiseBuyoutCharge) {
		this.merchandiseBuyoutCharge = merchandiseBuyoutCharge;
	}

	public boolean isMyUniformAssistAllow() {
		return myUniformAssistAllow;
	}

	public void setMyUniformAssistAllow(boolean myUniformAssistAllow) {
		this.myUniformAssistAllow = myUniformAssistAllow;
	}

	public boolean isSpecialSizeCharge() {
		return specialSizeCharge;
	}

	public void setSpecialSizeCharge(boolean specialSizeCharge) {
		this.specialSizeCharge = specialSizeCharge;
	}

	public boolean isGuaranteedMinimumDelivery() {
		return guaranteedMinimumDelivery;
	}

	public void setGuaranteedMinimumDelivery(boolean guaranteedMinimumDelivery) {
		this.guaranteedMinimumDelivery = guaranteedMinimumDelivery;
	}
}
