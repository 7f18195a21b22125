/*
 * Serializable bean with a stop's extra flags and money figures: ranking, emergency, survey,
 * signature, locker and soil scan flags, payment details and aging balances. Each accessor reads
 * or writes its field directly with no checks. Primitive fields default to 0 or false.
 * deliveryNote is a wrapper and stays null until set.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Stop data data exchanged with the Route Assistant app.
 */
public class StopDataDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String customerRanking;
	private boolean emergency;
	/**
	 * Money figures here are doubles, so decimal amounts such as 0.10 are stored only
	 * approximately.
	 */
	private double lastPaymentAmount;
	private String lastPaymentNumber;
	private boolean lockerManagement;
	private double payThisAmount;
	private int stopType;
	/**
	 * Unlike the double amounts around it, this is an int and holds whole numbers only.
	 */
	private int totalCashCollected;
	private boolean satisfactionSurvey;
	private boolean signatureRequired;
	private boolean onSiteSoilScanAllowed;
	/**
	 * The payment method is a raw int code with no range check.
	 */
	private int paymentMethod;
	/**
	 * agingCurent, aging30, aging60, aging90 and aging120 are five independent doubles. Nothing
	 * here sums them or compares them with openCredit.
	 */
	private double agingCurent;
	private double aging30;
	private double aging60;
	private double aging90;
	private double aging120;
	private double openCredit;
	/**
	 * Stored as a long whose unit is not fixed here. An unset value reads 0.
	 */
	private long lastPaymentDate;
	/**
	 * A Boolean wrapper, so it has three states: null, true and false. Unboxing a null value into
	 * a boolean throws NullPointerException.
	 */
	private Boolean deliveryNote;

	public StopDataDTO() {
	}

	public String getCustomerRanking() {
		return customerRanking;
	}

	public void setCustomerRanking(String customerRanking) {
		this.customerRanking = customerRanking;
	}

	public boolean isEmergency() {
		return emergency;
	}

	public void setEmergency(boolean emergency) {
		this.emergency = emergency;
	}

	public double getLastPaymentAmount() {
		return lastPaymentAmount;
	}

	public void setLastPaymentAmount(double lastPaymentAmount) {
		this.lastPaymentAmount = lastPaymentAmount;
	}

	public String getLastPaymentNumber() {
		return lastPaymentNumber;
	}

	public void setLastPaymentNumber(String lastPaymentNumber) {
		this.lastPaymentNumber = lastPaymentNumber;
	}

	public boolean isLockerManagement() {
		return lockerManagement;
	}

	public void setLockerManagement(boolean lockerManagement) {
		this.lockerManagement = lockerManagement;
	}

	public double getPayThisAmount() {
		return payThisAmount;
	}

	public void setPayThisAmount(double payThisAmount) {
		this.payThisAmount = payThisAmount;
	}

	public int getStopType() {
		return stopType;
	}

	public void setStopType(int stopType) {
		this.stopType = stopType;
	}

	public int getTotalCashCollected() {
		return totalCashCollected;
	}

	public void setTotalCashCollected(int totalCashCollected) {
		this.totalCashCollected = totalCashCollected;
	}

	public boolean isSatisfactionSurvey() {
		return satisfactionSurvey;
	}

	public void setSatisfactionSurvey(boolean satisfactionSurvey) {
		this.satisfactionSurvey = satisfactionSurvey;
	}

	public boolean isSignatureRequired() {
		return signatureRequired;
	}

	public void setSignatureRequired(boolean signatureRequired) {
		this.signatureRequired = signatureRequired;
	}

	public boolean isOnSiteSoilScanAllowed() {
		return onSiteSoilScanAllowed;
	}

	public void setOnSiteSoilScanAllowed(boolean onSiteSoilScanAllowed) {
		this.onSiteSoilScanAllowed = onSiteSoilScanAllowed;
	}

	public int getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(int paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public double getAgingCurent() {
		return agingCurent;
	}

	public void setAgingCurent(double agingCurent) {
		this.agingCurent = agingCurent;
	}

	public double getAging30() {
		return aging30;
	}

	public void setAging30(double aging30) {
		this.aging30 = aging30;
	}

	public double getAging60() {
		return aging60;
	}

	public void setAging60(double aging60) {
		this.aging60 = aging60;
	}

	public double getAging90() {
		return aging90;
	}

	public void setAging90(double aging90) {
		this.aging90 = aging90;
	}

	public double getAging120() {
		return aging120;
	}

	public void setAging120(double aging120) {
		this.aging120 = aging120;
	}

	public double getOpenCredit() {
		return openCredit;
	}

	public void setOpenCredit(double openCredit) {
		this.openCredit = openCredit;
	}

	public long getLastPaymentDate() {
		return lastPaymentDate;
	}

	public void setLastPaymentDate(long lastPaymentDate) {
		this.lastPaymentDate = lastPaymentDate;
	}

	/**
	 * Named with "get" rather than "is" because the field is a Boolean wrapper. The "is" bean
	 * prefix applies only to primitive boolean.
	 */
	public Boolean getDeliveryNote() {
		return deliveryNote;
	}

	public void setDeliveryNote(Boolean deliveryNote) {
		this.deliveryNote = deliveryNote;
	}

	/**
	 * Writes the same field as setDeliveryNote. Whichever setter is called last determines the
	 * stored value.
	 */
	public void setdeliveryNote(Boolean deliveryNote) {
		this.deliveryNote = deliveryNote;
	}
}
