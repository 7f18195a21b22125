/*
 * Gathers one customer's data into a single mutable bean: address and contact strings, route day
 * strings, billing and delivery settings, grade IDs, the last payment, and outstanding balances
 * split into aging amounts. The business hours, a list of BusinessHoursDTO, are the only
 * structured field; the rest are primitives or strings stored exactly as set. No method computes,
 * totals or checks anything, so the aging amounts and open credit are only as consistent as the
 * code that fills them.
 */
package obvatia.dto.ra;

import java.io.Serializable;
import java.util.List;

/**
 * Customer data exchanged with the Route Assistant app.
 */
public class CustomerDTO implements Serializable {

	/**
	 * With the UID fixed at 1, a stream written from a class with fewer or more fields still
	 * deserializes, and fields absent from it come back as 0, false or null.
	 */
	private static final long serialVersionUID = 1L;

	private long id;
	private boolean allowBillDamageNow;
	private boolean allowNonContractProducts;
	/**
	 * Holds the caller's list itself and the getter returns it, so changes by either side are
	 * shared; it is null until set, and serializing needs the list implementation to be
	 * Serializable.
	 */
	private List<BusinessHoursDTO> businessHoursList;
	private String customerAddress1;
	private String customerAddress2;
	private String customerCity;
	private String customerName;
	/**
	 * A long kept apart from id; nothing here ties the two together.
	 */
	private long customerNumber;
	private String customerRanking;
	/**
	 * State, zip code and ranking are strings, so leading zeros and letters in them are kept as
	 * given.
	 */
	private String customerState;
	private String customerZipCode;
	private int daysSpecialGrade;
	private String email;
	/**
	 * Grade references are primitive longs, so an unset grade reads as 0.
	 */
	private long firstDayGradeId;
	private long firstIssueGradeId;
	private int garmentDfltReturnSchedule;
	/**
	 * Route days come as free strings; this class sets no format for them.
	 */
	private String garmentRouteDays;
	private int insuranceType;
	/**
	 * Amounts are doubles, which hold most decimal fractions only approximately, e.g. 0.1 + 0.2
	 * gives 0.30000000000000004, so round before comparing or displaying.
	 */
	private double lastPaymentAmount;
	/**
	 * A string, not a number, so it keeps any letters or leading zeros.
	 */
	private String lastPaymentNumber;
	private int linenDfltReturnSchedule;
	private boolean lockerManagement;
	private int minDeliveryFrequency;
	private long nextIssueGradeId;
	/**
	 * paymentMethod and insuranceType are bare ints whose meanings are not defined in this class.
	 */
	private int paymentMethod;
	private String routeDays;
	private boolean sizeBillingGroup;
	private boolean tooManyWearers;
	/**
	 * The aging buckets and open credit are independent doubles; this class does not sum them or
	 * check them against each other.
	 */
	private double agingCurent;
	private double aging30;
	private double aging60;
	private double aging90;
	private double aging120;
	private double openCredit;
	/**
	 * Both dates are plain longs with no unit or conversion here, defaulting to 0 when unset.
	 */
	private long lastPaymentDate;
	private long dateActive;

	public CustomerDTO() {
	}

	/**
	 * Named getId, unlike getID in ContainerDTO and several other beans here, so the bean property
	 * is id rather than ID.
	 */
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * The boolean flags all start false and use the is-prefix getters of the bean convention.
	 */
	public boolean isAllowBillDamageNow() {
		return allowBillDamageNow;
	}

	public void setAllowBillDamageNow(boolean allowBillDamageNow) {
		this.allowBillDamageNow = allowBillDamageNow;
	}

	public boolean isAllowNonContractProducts() {
		return allowNonContractProducts;
	}

	public void setAllowNonContractProducts(boolean allowNonContractProducts) {
		this.allowNonContractProducts = allowNonContractProducts;
	}

	public List<BusinessHoursDTO> getBusinessHoursList() {
		return businessHoursList;
	}

	public void setBusinessHoursList(List<BusinessHoursDTO> businessHoursList) {
		this.businessHoursList = businessHoursList;
	}

	public String getCustomerAddress1() {
		return customerAddress1;
	}

	public void setCustomerAddress1(String customerAddress1) {
		this.customerAddress1 = customerAddress1;
	}

	public String getCustomerAddress2() {
		return customerAddress2;
	}

	public void setCustomerAddress2(String customerAddress2) {
		this.customerAddress2 = customerAddress2;
	}

	public String getCustomerCity() {
		return customerCity;
	}

	public void setCustomerCity(String customerCity) {
		this.customerCity = customerCity;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public String getCustomerRanking() {
		return customerRanking;
	}

	public void setCustomerRanking(String customerRanking) {
		this.customerRanking = customerRanking;
	}

	public String getCustomerState() {
		return customerState;
	}

	public void setCustomerState(String customerState) {
		this.customerState = customerState;
	}

	public String getCustomerZipCode() {
		return customerZipCode;
	}

	public void setCustomerZipCode(String customerZipCode) {
		this.customerZipCode = customerZipCode;
	}

	public int getDaysSpecialGrade() {
		return daysSpecialGrade;
	}

	public void setDaysSpecialGrade(int daysSpecialGrade) {
		this.daysSpecialGrade = daysSpecialGrade;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public long getFirstDayGradeId() {
		return firstDayGradeId;
	}

	public void setFirstDayGradeId(long firstDayGradeId) {
		this.firstDayGradeId = firstDayGradeId;
	}

	public long getFirstIssueGradeId() {
		return firstIssueGradeId;
	}

	public void setFirstIssueGradeId(long firstIssueGradeId) {
		this.firstIssueGradeId = firstIssueGradeId;
	}

	public int getGarmentDfltReturnSchedule() {
		return garmentDfltReturnSchedule;
	}

	public void setGarmentDfltReturnSchedule(int garmentDfltReturnSchedule) {
		this.garmentDfltReturnSchedule = garmentDfltReturnSchedule;
	}

	public String getGarmentRouteDays() {
		return garmentRouteDays;
	}

	public void setGarmentRouteDays(String garmentRouteDays) {
		this.garmentRouteDays = garmentRouteDays;
	}

	public int getInsuranceType() {
		return insuranceType;
	}

	public void setInsuranceType(int insuranceType) {
		this.insuranceType = insuranceType;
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

	public int getLinenDfltReturnSchedule() {
		return linenDfltReturnSchedule;
	}

	public void setLinenDfltReturnSchedule(int linenDfltReturnSchedule) {
		this.linenDfltReturnSchedule = linenDfltReturnSchedule;
	}

	public boolean isLockerManagement() {
		return lockerManagement;
	}

	public void setLockerManagement(boolean lockerManagement) {
		this.lockerManagement = lockerManagement;
	}

	public int getMinDeliveryFrequency() {
		return minDeliveryFrequency;
	}

	public void setMinDeliveryFrequency(int minDeliveryFrequency) {
		this.minDeliveryFrequency = minDeliveryFrequency;
	}

	public long getNextIssueGradeId() {
		return nextIssueGradeId;
	}

	public void setNextIssueGradeId(long nextIssueGradeId) {
		this.nextIssueGradeId = nextIssueGradeId;
	}

	public int getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(int paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public String getRouteDays() {
		return routeDays;
	}

	public void setRouteDays(String routeDays) {
		this.routeDays = routeDays;
	}

	public boolean isSizeBillingGroup() {
		return sizeBillingGroup;
	}

	public void setSizeBillingGroup(boolean sizeBillingGroup) {
		this.sizeBillingGroup = sizeBillingGroup;
	}

	public boolean isTooManyWearers() {
		return tooManyWearers;
	}

	public void setTooManyWearers(boolean tooManyWearers) {
		this.tooManyWearers = tooManyWearers;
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

	public long getDateActive() {
		return dateActive;
	}

	public void setDateActive(long dateActive) {
		this.dateActive = dateActive;
	}
}
