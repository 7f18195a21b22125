package obvatia.bl.customer;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Weight price of a customer for a weighing category (soil or clean weight), valid from its start date.
 */
public class CustomerWeightPrice extends GenericPrice {

	private static final long serialVersionUID = 1L;

	private WeighingCategoryPerCustomer weighingCategPercustomer;
	/**
	 * True for a soil weight price, false otherwise; defaults to false.
	 */
	private boolean soil;

	public CustomerWeightPrice() {
		super();
	}

	public CustomerWeightPrice(long id) {
		super(id);
	}

	/**
	 * A price as loaded by the price helper: ID, value, start date, owner and creation user and time.
	 */
	public CustomerWeightPrice(long id, double value, Date startDate, WeighingCategoryPerCustomer weighingCategPercustomer, boolean soil, long creationUserID, Timestamp creationTimestamp) {
		super(id);
		// For a price the value argument goes to the price.
		setPrice(value);
		setStartDate(startDate);
		this.weighingCategPercustomer = weighingCategPercustomer;
		this.soil = soil;
		// The creation and ratification setters are inherited, not defined here.
		setCreationUserID(creationUserID);
		setCreationTimestamp(creationTimestamp);
	}

	/**
	 * As the constructor above, with the ratification (approval) of the price.
	 */
	public CustomerWeightPrice(long id, double value, Date startDate, WeighingCategoryPerCustomer weighingCategPercustomer, boolean soil, long creationUserID, Timestamp creationTimestamp,
			Date ratificationStartDate, long ratificationUserID, Timestamp ratificationTimestamp) {
		// The base values are set first, then the ratification data.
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
}
