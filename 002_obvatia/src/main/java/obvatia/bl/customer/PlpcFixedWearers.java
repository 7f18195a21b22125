package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Plpc fixed wearers of the customer data, as loaded and stored by its persistence delegate.
 */
public class PlpcFixedWearers extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * The owner is held by id only, not as an object, and reads 0 until set.
	 */
	private long productListPerCustomerID;

	/** The cost center the wearers are charged to. */
	private CostCenter costCenter;

	/**
	 * Wearer count and changes per week are stored as given, with no sign or range check.
	 */
	private int numberOfWearers;

	private int changesPerWeek;

	/**
	 * With endDate null, the count stays in force from startDate on.
	 */
	private java.sql.Date startDate;

	/** Null while the count holds. */
	private java.sql.Date endDate;


	/**
	 * New entries start with flag ' ', which reads as unchanged.
	 */
	public PlpcFixedWearers() {
		super();
	}

	public PlpcFixedWearers(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public long getProductListPerCustomerID() {
		return productListPerCustomerID;
	}

	public void setProductListPerCustomerID(long productListPerCustomerID) {
		this.productListPerCustomerID = productListPerCustomerID;
	}

	public CostCenter getCostCenter() {
		return costCenter;
	}

	public void setCostCenter(CostCenter costCenter) {
		this.costCenter = costCenter;
	}

	public int getNumberOfWearers() {
		return numberOfWearers;
	}

	public void setNumberOfWearers(int numberOfWearers) {
		this.numberOfWearers = numberOfWearers;
	}

	public int getChangesPerWeek() {
		return changesPerWeek;
	}

	public void setChangesPerWeek(int changesPerWeek) {
		this.changesPerWeek = changesPerWeek;
	}

	public java.sql.Date getStartDate() {
		return startDate;
	}

	public void setStartDate(java.sql.Date startDate) {
		this.startDate = startDate;
	}

	public java.sql.Date getEndDate() {
		return endDate;
	}

	public void setEndDate(java.sql.Date endDate) {
		this.endDate = endDate;
	}
}
