/*
 * Holds a rent discount for one line of a customer's product list, adding to GenericDiscount the
 * owning line, a general discount list, a priority, a byte rent type, and who created and ratified
 * the discount and when. Only the two constructors that pass on to the superclass exist, so the
 * discount value and start date come through the inherited setters. All fields are stored as given
 * without checks.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Rent discount on a product list line of a customer, valid from its start date.
 */
public class CustomerRentDiscount extends GenericDiscount implements IPOChild {

	private static final long serialVersionUID = 1L;

	private ProductListPerCustomer productListPerCustomer;
	/**
	 * The ratification date, time and user are kept apart from the creation ones; each is null, or
	 * 0 for the user ID, until set.
	 */
	private Date ratificationStartDate;
	private Timestamp ratificationTimestamp;
	private long ratificationUserID;
	/**
	 * A byte, so only values from -128 to 127 fit; CustomerResidentialRentPrice keeps its rent
	 * type as an int.
	 */
	private byte typeOfRent;
	private Timestamp creationTimestamp;
	private long creationUserID;
	private GeneralDiscountList generalDiscountList;
	private int priority;

	public CustomerRentDiscount() {
		super();
	}

	public CustomerRentDiscount(long id) {
		super(id);
	}

	public ProductListPerCustomer getProductListPerCustomer() {
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
		this.productListPerCustomer = productListPerCustomer;
	}

	public Date getRatificationStartDate() {
		return ratificationStartDate;
	}

	public void setRatificationStartDate(Date ratificationStartDate) {
		this.ratificationStartDate = ratificationStartDate;
	}

	public Timestamp getRatificationTimestamp() {
		return ratificationTimestamp;
	}

	public void setRatificationTimestamp(Timestamp ratificationTimestamp) {
		this.ratificationTimestamp = ratificationTimestamp;
	}

	public long getRatificationUserID() {
		return ratificationUserID;
	}

	public void setRatificationUserID(long ratificationUserID) {
		this.ratificationUserID = ratificationUserID;
	}

	public byte getTypeOfRent() {
		return typeOfRent;
	}

	public void setTypeOfRent(byte typeOfRent) {
		this.typeOfRent = typeOfRent;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public long getCreationUserID() {
		return creationUserID;
	}

	public void setCreationUserID(long creationUserID) {
		this.creationUserID = creationUserID;
	}

	public GeneralDiscountList getGeneralDiscountList() {
		return generalDiscountList;
	}

	public void setGeneralDiscountList(GeneralDiscountList generalDiscountList) {
		this.generalDiscountList = generalDiscountList;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
