/*
 * Holds a customer's weight discount for one weighing category, valid from its start date, along
 * with who created it and when, and its ratification. The two long constructors build in layers:
 * the seven-argument one sets the discount value and start date through the inherited setters and
 * fills the category, soil flag and creation data, and the ten-argument one chains to it and then
 * adds the ratification data.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Weight discount of a customer for a weighing category (soil or clean weight), valid from its start
 * date.
 */
public class CustomerWeightDiscount extends GenericDiscount {

	private static final long serialVersionUID = 1L;

	/**
	 * Owning weighing category line; only the long constructors or its setter fill it, so it stays
	 * null after the no-argument and ID constructors.
	 */
	private WeighingCategoryPerCustomer weighingCategPercustomer;
	/**
	 * True for a soil weight discount, false for clean weight.
	 */
	private boolean soil;
	private long creationUserID;
	private Timestamp creationTimestamp;
	/**
	 * Ratification fields keep their defaults (null dates, user ID 0) unless the ten-argument
	 * constructor or their setters are used.
	 */
	private Date ratificationStartDate;
	private long ratificationUserID;
	private Timestamp ratificationTimestamp;

	public CustomerWeightDiscount() {
		super();
	}

	public CustomerWeightDiscount(long id) {
		super(id);
	}

	/**
	 * A price as loaded by the price helper: ID, value, start date, owner and creation user and time.
	 */
	public CustomerWeightDiscount(long id, double value, Date startDate, WeighingCategoryPerCustomer weighingCategPercustomer, boolean soil, long creationUserID, Timestamp creationTimestamp) {
		super(id);
		setDiscount(value);
		setStartDate(startDate);
		this.weighingCategPercustomer = weighingCategPercustomer;
		this.soil = soil;
		setCreationUserID(creationUserID);
		setCreationTimestamp(creationTimestamp);
	}

	/**
	 * As the constructor above, with the ratification (approval) of the price.
	 */
	public CustomerWeightDiscount(long id, double value, Date startDate, WeighingCategoryPerCustomer weighingCategPercustomer, boolean soil, long creationUserID, Timestamp creationTimestamp,
			Date ratificationStartDate, long ratificationUserID, Timestamp ratificationTimestamp) {
		// Chaining first leaves value, start date, owner and creation data set exactly as the
		// seven-argument constructor does, so only the ratification setters follow.
		this(id, value, startDate, weighingCategPercustomer, soil, creationUserID, creationTimestamp);
		setRatificationStartDate(ratificationStartDate);
		setRatificationUserID(ratificationUserID);
		setRatificationTimestamp(ratificationTimestamp);
	}

	public WeighingCategoryPerCustomer getWeighingCategPercustomer() {
		return weighingCategPercustomer;
	}

	public void setWeighingCategPercustomer(WeighingCategoryPerCustomer weighingCategPercustomer) {
		this.weighingCategPercustomer = weighingCategPercustomer;
	}

	public boolean isSoil() {
		return soil;
	}

	public void setSoil(boolean soil) {
		this.soil = soil;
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
}
