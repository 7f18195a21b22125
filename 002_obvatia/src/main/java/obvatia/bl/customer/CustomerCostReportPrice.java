/*
 * Keeps one cost report price for a customer's product list line, with the date from which it
 * applies, in a mutable bean that implements IPOPrice. It is not an IPOChild and has no dbFlag;
 * fields are stored as given.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.IPOPrice;

import java.sql.Date;

/**
 * Cost report price of a product list line of a customer, valid from its start date.
 */
public class CustomerCostReportPrice extends PersistentObject implements IPOPrice {

	private static final long serialVersionUID = 1L;

	private ProductListPerCustomer productListPerCustomer;
	/**
	 * No sign check is made; the price is zero until set.
	 */
	private double price;
	private Date startDate;

	public CustomerCostReportPrice() {
		super();
	}

	public CustomerCostReportPrice(long id) {
		super(id);
	}

	public ProductListPerCustomer getProductListPerCustomer() {
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
		this.productListPerCustomer = productListPerCustomer;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
}
