package obvatia.bl.customer;

import obvatia.bl.IPOChild;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Wash price of a product list line of a customer, valid from its start date.
 */
public class CustomerWashPrice extends GenericWashPrice implements IPOChild {

	private static final long serialVersionUID = 1L;

	private ProductListPerCustomer productListPerCustomer;
	/**
	 * No constructor sets it, so it stays 0 unless set.
	 */
	private int priceType;

	public CustomerWashPrice() {
		super();
	}

	public CustomerWashPrice(long id) {
		super(id);
	}

	/**
	 * A price as loaded by the price helper: ID, value, start date and product list line.
	 */
	public CustomerWashPrice(long id, double value, Date startDate, ProductListPerCustomer productListPerCustomer) {
		super(id);
		// Price and start date go through the setters of GenericWashPrice. Only the product list
		// line is assigned directly.
		setPrice(value);
		setStartDate(startDate);
		this.productListPerCustomer = productListPerCustomer;
	}

	/**
	 * A price as loaded by the price helper: ID, value, start date, owner and creation user and time.
	 */
	public CustomerWashPrice(long id, double value, Date startDate, ProductListPerCustomer productListPerCustomer, long creationUserID, Timestamp creationTimestamp) {
		// Chains to the four argument constructor, so the price fields are set before the creation
		// fields.
		this(id, value, startDate, productListPerCustomer);
		setCreationUserID(creationUserID);
		setCreationTimestamp(creationTimestamp);
	}

	/**
	 * As the constructor above, with the ratification (approval) of the price.
	 */
	public CustomerWashPrice(long id, double value, Date startDate, ProductListPerCustomer productListPerCustomer, long creationUserID, Timestamp creationTimestamp,
			Date ratificationStartDate, long ratificationUserID, Timestamp ratificationTimestamp) {
		// The ratification fields are set last and stored as given, including a null ratification
		// start date.
		this(id, value, startDate, productListPerCustomer, creationUserID, creationTimestamp);
		setRatificationStartDate(ratificationStartDate);
		setRatificationUserID(ratificationUserID);
		setRatificationTimestamp(ratificationTimestamp);
	}

	public ProductListPerCustomer getProductListPerCustomer() {
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
		this.productListPerCustomer = productListPerCustomer;
	}

	public int getPriceType() {
		return priceType;
	}

	public void setPriceType(int priceType) {
		this.priceType = priceType;
	}
}
