/*
 * Stores one contract price amount with its category, price type and start date, plus who created
 * it, who ratified it and when. It implements IPOPrice, so it can stand wherever that interface is
 * expected, and it implements IPOChild with a dbFlag that starts as a space. The two constants at
 * the end name the price type value for a price not tied to a type and the category value of the
 * general prep charge. Nothing in this class applies these constants.
 */
package obvatia.bl.contract;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.ReasonCode;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Contract price of a category (for example the general prep charge), with its ratification.
 */
public class ContractPrice extends PersistentObject implements IPOPrice, IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * Category and priceType both default to 0. For the type, 0 equals
	 * CONTRACT_PRICE_TYPE_NOT_APPLICABLE; for the category, 0 is not the prep charge value, which
	 * is 1.
	 */
	private int category;
	private Contract contract;
	private double price;
	private int priceType;
	/**
	 * Ratification data is kept apart from the start date. It has its own start date, the moment
	 * as a Timestamp and the ratifying user's ID, which reads 0 until set.
	 */
	private Date ratificationStartDate;
	private Timestamp ratificationTimestamp;
	private long ratificationUserID;
	private ReasonCode reasonCode;
	private Date startDate;
	/**
	 * The creation moment and user mirror the ratification pair, and the class fills in neither
	 * timestamp itself.
	 */
	private Timestamp creationTimestamp;
	private long creationUserID;

	public ContractPrice() {
		super();
	}

	public ContractPrice(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public Contract getContract() {
		return contract;
	}

	public void setContract(Contract contract) {
		this.contract = contract;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public int getPriceType() {
		return priceType;
	}

	public void setPriceType(int priceType) {
		this.priceType = priceType;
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

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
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

	/**
	 * Price type of a contract price that is not tied to a price type.
	 */
	public static final int CONTRACT_PRICE_TYPE_NOT_APPLICABLE = 0;

	/**
	 * Category of the general prep charge price of a contract.
	 */
	public static final int CONTRACT_PRICE_CATEG_GENERALPREPCHARGE = 1;
}
