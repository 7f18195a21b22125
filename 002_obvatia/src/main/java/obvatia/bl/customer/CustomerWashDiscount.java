package obvatia.bl.customer;

import obvatia.bl.IPOChild;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Wash discount on a product list line of a customer, valid from its start date.
 */
public class CustomerWashDiscount extends GenericDiscount implements IPOChild {

	private static final long serialVersionUID = 1L;

	private ProductListPerCustomer productListPerCustomer;
	private GeneralDiscountList generalDiscountList;
	/**
	 * A plain int with no range check.
	 */
	private int priority;
	private long creationUserID;
	private Timestamp creationTimestamp;
	private Date ratificationStartDate;
	private long ratificationUserID;
	private Timestamp ratificationTimestamp;

	public CustomerWashDiscount() {
		super();
	}

	public CustomerWashDiscount(long id) {
		super(id);
	}

	/**
	 * A price as loaded by the price helper: ID, value, start date and product list line.
	 */
	public CustomerWashDiscount(long id, double value, Date startDate, ProductListPerCustomer productListPerCustomer) {
		super(id);
		// value is a primitive double, so this binds to the inherited double setter and never to
		// the Long overload below.
		setDiscount(value);
		setStartDate(startDate);
		this.productListPerCustomer = productListPerCustomer;
	}

	/**
	 * A price as loaded by the price helper: ID, value, start date, owner and creation user and time.
	 */
	public CustomerWashDiscount(long id, double value, Date startDate, ProductListPerCustomer productListPerCustomer, long creationUserID, Timestamp creationTimestamp) {
		// Chains to the four argument constructor, so ID, value, start date and line are set
		// before the creation fields.
		this(id, value, startDate, productListPerCustomer);
		setCreationUserID(creationUserID);
		setCreationTimestamp(creationTimestamp);
	}

	/**
	 * As the constructor above, with the ratification (approval) of the price.
	 */
	public CustomerWashDiscount(long id, double value, Date startDate, ProductListPerCustomer productListPerCustomer, long creationUserID, Timestamp creationTimestamp,
			Date ratificationStartDate, long ratificationUserID, Timestamp ratificationTimestamp) {
		// The ratification fields are set last and stored as given, including a null ratification
		// start date.
		this(id, value, startDate, productListPerCustomer, creationUserID, creationTimestamp);
		setRatificationStartDate(ratificationStartDate);
		setRatificationUserID(ratificationUserID);
		setRatificationTimestamp(ratificationTimestamp);
	}

	/**
	 * Takes a discount given as a whole number (as sent by the web services); null leaves the
	 * discount as it is.
	 */
	public void setDiscount(Long discount) {
		// An int or long argument binds to the inherited double setter, since widening beats
		// boxing; only a Long arrives here. For example, 15L becomes 15.0, which is exact for
		// whole numbers up to 2^53.
		if (discount != null) {
			setDiscount(discount.doubleValue());
		}
	}

	public ProductListPerCustomer getProductListPerCustomer() {
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
		this.productListPerCustomer = productListPerCustomer;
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
