/*
 * Holds the shared fields of every price: amount, priority, start and end dates, volume, creator
 * and approver IDs with their timestamps, and an optional general price list. As an IPOChild it
 * carries a dbFlag that callers set to record the pending database action. Subclasses add the keys
 * a price applies to, and none of these accessors checks or derives anything.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Base of all prices (customer and general price list prices): amount, validity, priority and the
 * creation and ratification (approval) data.
 */
public class GenericPrice extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * A back-reference only; setting it does not add this price to the list's priceLines.
	 */
	private GeneralPriceList generalPriceList;
	/**
	 * A double without rounding or currency, so an amount such as 0.1 + 0.2 is kept as
	 * 0.30000000000000004; callers must round for display.
	 */
	private double price;
	private int priority;
	/**
	 * startDate and endDate are independent and may both be null; their order is not checked.
	 */
	private Date startDate;
	private Timestamp creationTimestamp;
	/**
	 * Primitive long, so a missing creator reads as 0, and the same holds for ratificationUserID.
	 */
	private long creationUserID;
	private Date endDate;
	/**
	 * The ratification fields are set independently of the creation fields; no method links them
	 * or requires them in any order.
	 */
	private Date ratificationStartDate;
	private Timestamp ratificationTimestamp;
	private long ratificationUserID;
	/**
	 * Int that defaults to 0 with no range check; its use is left to the readers of the price.
	 */
	private int volume;

	public GenericPrice() {
		super();
	}

	public GenericPrice(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public GeneralPriceList getGeneralPriceList() {
		return generalPriceList;
	}

	public void setGeneralPriceList(GeneralPriceList generalPriceList) {
		this.generalPriceList = generalPriceList;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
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

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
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

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}
}
