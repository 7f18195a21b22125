/*
 * Dated insurance price of a customer, held as a child record with a dbFlag and exposed through
 * IPOPrice like the other dated price types.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.IPOPrice;

import java.sql.Date;

/**
 * Garment insurance price of a customer, valid from its start date.
 */
public class CustomerInsurancePrice extends PersistentObject implements IPOChild, IPOPrice {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, other values unchanged.
	 */
	private char dbFlag;

	private Customer customer;
	/**
	 * Stored as a double with no rounding or sign check, so setPrice keeps any value exactly as
	 * given.
	 */
	private double price;
	private Date startDate;

	public CustomerInsurancePrice() {
		super();
	}

	public CustomerInsurancePrice(long id) {
		super(id);
	}

	/**
	 * An unset flag reads as the char zero, which counts as unchanged.
	 */
	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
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
