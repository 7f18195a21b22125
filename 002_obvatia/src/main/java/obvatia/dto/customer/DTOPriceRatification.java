/*
 * Carries one price line together with the date its ratification starts. The customer, product,
 * size and finishing method are held as codes and descriptions rather than IDs. The price figures
 * are price, price per minute, percentage, and minimum and maximum amount, and the coded settings
 * are price list type, price type, type of rent, volume price and selectable-for, held as ints.
 * The bean also holds a creation user and time next to a second systemUser and timestamp pair.
 * Every field is set through a plain setter, and nothing here is derived or validated.
 */
package obvatia.dto.customer;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;

/**
 * Price ratification data (transfer object).
 */
public class DTOPriceRatification implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	/**
	 * A bare int code; this class defines no allowed values, so any int is accepted, and the same
	 * holds for priceType, typeOfRent and selectableFor.
	 */
	private int priceListType;
	private Date ratificationStartDate;
	private int changesPerWeek;
	private Timestamp creationTimestamp;
	/**
	 * A user name held as a String, like systemUser, unlike the long user IDs held by the other
	 * beans.
	 */
	private String creationUser;
	private String currencyCode;
	private String customerName;
	/**
	 * A String here, unlike the long customer numbers of other beans, so any formatting in it,
	 * such as leading zeros, is kept as given.
	 */
	private String customerNumber;
	private String finishingMethodCode;
	private String finishingMethodDescription;
	private int invoiceFrequencyNumber;
	/**
	 * Stored apart from minimumAmount; the bean never compares the two, so a minimum above the
	 * maximum passes through unchanged.
	 */
	private double maximumAmount;
	private double minimumAmount;
	/**
	 * Stored as given, so whether 5 means 5 percent or 0.05 is decided by the code that fills the
	 * bean.
	 */
	private double percentage;
	/**
	 * Held as a double, like the other amounts, so sums can carry binary rounding, for example 0.1
	 * + 0.2 = 0.30000000000000004.
	 */
	private double price;
	private double pricePerMinute;
	private int priceType;
	private String productCode;
	private String productDescription;
	private int selectableFor;
	private String sizeCode;
	private String sizeDescription;
	/**
	 * A primitive boolean, so it reads false until it is set, and its getter is isSoil.
	 */
	private boolean soil;
	private String systemUser;
	private Timestamp timestamp;
	private int typeOfRent;
	/**
	 * An int, unlike price, so it cannot hold a fractional amount.
	 */
	private int volumePrice;

	public DTOPriceRatification() {
	}

	/**
	 * Named getID and setID, so JavaBeans introspection sees the property as ID.
	 */
	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public int getPriceListType() {
		return priceListType;
	}

	public void setPriceListType(int priceListType) {
		this.priceListType = priceListType;
	}

	public Date getRatificationStartDate() {
		return ratificationStartDate;
	}

	public void setRatificationStartDate(Date ratificationStartDate) {
		this.ratificationStartDate = ratificationStartDate;
	}

	public int getChangesPerWeek() {
		return changesPerWeek;
	}

	public void setChangesPerWeek(int changesPerWeek) {
		this.changesPerWeek = changesPerWeek;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public String getCreationUser() {
		return creationUser;
	}

	public void setCreationUser(String creationUser) {
		this.creationUser = creationUser;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(String customerNumber) {
		this.customerNumber = customerNumber;
	}

	public String getFinishingMethodCode() {
		return finishingMethodCode;
	}

	public void setFinishingMethodCode(String finishingMethodCode) {
		this.finishingMethodCode = finishingMethodCode;
	}

	public String getFinishingMethodDescription() {
		return finishingMethodDescription;
	}

	public void setFinishingMethodDescription(String finishingMethodDescription) {
		this.finishingMethodDescription = finishingMethodDescription;
	}

	public int getInvoiceFrequencyNumber() {
		return invoiceFrequencyNumber;
	}

	public void setInvoiceFrequencyNumber(int invoiceFrequencyNumber) {
		this.invoiceFrequencyNumber = invoiceFrequencyNumber;
	}

	public double getMaximumAmount() {
		return maximumAmount;
	}

	public void setMaximumAmount(double maximumAmount) {
		this.maximumAmount = maximumAmount;
	}

	public double getMinimumAmount() {
		return minimumAmount;
	}

	public void setMinimumAmount(double minimumAmount) {
		this.minimumAmount = minimumAmount;
	}

	public double getPercentage() {
		return percentage;
	}

	public void setPercentage(double percentage) {
		this.percentage = percentage;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getPricePerMinute() {
		return pricePerMinute;
	}

	public void setPricePerMinute(double pricePerMinute) {
		this.pricePerMinute = pricePerMinute;
	}

	public int getPriceType() {
		return priceType;
	}

	public void setPriceType(int priceType) {
		this.priceType = priceType;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public int getSelectableFor() {
		return selectableFor;
	}

	public void setSelectableFor(int selectableFor) {
		this.selectableFor = selectableFor;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public String getSizeDescription() {
		return sizeDescription;
	}

	public void setSizeDescription(String sizeDescription) {
		this.sizeDescription = sizeDescription;
	}

	public boolean isSoil() {
		return soil;
	}

	public void setSoil(boolean soil) {
		this.soil = soil;
	}

	public String getSystemUser() {
		return systemUser;
	}

	public void setSystemUser(String systemUser) {
		this.systemUser = systemUser;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	public int getTypeOfRent() {
		return typeOfRent;
	}

	public void setTypeOfRent(int typeOfRent) {
		this.typeOfRent = typeOfRent;
	}

	public int getVolumePrice() {
		return volumePrice;
	}

	public void setVolumePrice(int volumePrice) {
		this.volumePrice = volumePrice;
	}
}
