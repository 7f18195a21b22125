/*
 * Holds the shared fields of every discount: the discount value, start and end dates, priority,
 * creator and approver IDs with their timestamps, and an optional general discount list. As an
 * IPOChild it carries a dbFlag that callers set to record the pending database action. Subclasses
 * add only what the discount applies to, and nothing here validates dates or values.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Base of all discounts (customer and general discount list discounts): percentage, validity and
 * the creation and ratification (approval) data.
 */
public class GenericDiscount extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * A double with no range or unit check, so it is stored as given, negative or over 100 alike.
	 */
	private double discount;
	/**
	 * Start and end are independent java.sql.Date fields; nothing requires startDate to be before
	 * endDate, and both stay null until set.
	 */
	private Date startDate;
	private Date endDate;
	/**
	 * Int that defaults to 0; how priorities compare is left to the code that reads discounts.
	 */
	private int priority;
	/**
	 * User IDs are primitive longs, so an unset creator or approver reads as 0 rather than null.
	 */
	private long creationUserID;
	private Timestamp creationTimestamp;
	/**
	 * Approval data is stored separately from creation data. A discount can carry a creation
	 * timestamp with no ratification timestamp, and the class does not say which state that means.
	 */
	private Date ratificationStartDate;
	private long ratificationUserID;
	private Timestamp ratificationTimestamp;
	/**
	 * Null until set and only stored here; the list's discountLines is not updated when this link
	 * changes.
	 */
	private GeneralDiscountList generalDiscountList;

	public GenericDiscount() {
		super();
	}

	public GenericDiscount(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public double getDiscount() {
		return discount;
	}

	public void setDiscount(double discount) {
		this.discount = discount;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public long getCreationUserID() {
		return creationUserID;
	}

	public void setCreationUserID(long creationUserID) {
		this.creationUserID = creationUserID;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public Date getRatificationStartDate() {
		return ratificationStartDate;
	}

	public void setRatificationStartDate(Date ratificationStartDate) {
		this.ratificationStartDate = ratificationStartDate;
	}

	public long getRatificationUserID() {
		return ratificationUserID;
	}

	public void setRatificationUserID(long ratificationUserID) {
		this.ratificationUserID = ratificationUserID;
	}

	public Timestamp getRatificationTimestamp() {
		return ratificationTimestamp;
	}

	public void setRatificationTimestamp(Timestamp ratificationTimestamp) {
		this.ratificationTimestamp = ratificationTimestamp;
	}

	public GeneralDiscountList getGeneralDiscountList() {
		return generalDiscountList;
	}

	public void setGeneralDiscountList(GeneralDiscountList generalDiscountList) {
		this.generalDiscountList = generalDiscountList;
	}
}
