/*
 * Stores one service cost price of a customer product list, with the cost type and the date from
 * which the price applies. The list is referenced by its numeric ID rather than by an object.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * Plpc service costs price of the customer data, as loaded and stored by its persistence delegate.
 */
public class PlpcServiceCostsPrice extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private double price;

	/**
	 * The owner is held as a plain long, so its value stays 0 until it is set, and no list object
	 * comes with it.
	 */
	private long productListPerCustomerID;

	/** 0 logistic, 1 cost of goods. */
	private int serviceCostType;

	private java.sql.Date startDate;

	public PlpcServiceCostsPrice() {
		super();
	}

	public PlpcServiceCostsPrice(long id) {
		super(id);
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public long getProductListPerCustomerID() {
		return productListPerCustomerID;
	}

	public void setProductListPerCustomerID(long productListPerCustomerID) {
		this.productListPerCustomerID = productListPerCustomerID;
	}

	public int getServiceCostType() {
		return serviceCostType;
	}

	public void setServiceCostType(int serviceCostType) {
		this.serviceCostType = serviceCostType;
	}

	public java.sql.Date getStartDate() {
		return startDate;
	}

	public void setStartDate(java.sql.Date startDate) {
		this.startDate = startDate;
	}
}
