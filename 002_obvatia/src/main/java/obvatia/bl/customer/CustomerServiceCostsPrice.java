package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.IPOPrice;

/**
 * Service cost price of a customer, valid from its start date.
 */
public class CustomerServiceCostsPrice extends PersistentObject implements IPOChild, IPOPrice {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, other values unchanged.
	 */
	private char dbFlag;

	private double price;

	/** 0 logistic, 1 cost of goods. */
	private int serviceCostType;

	private java.sql.Date startDate;

	public CustomerServiceCostsPrice() {
		super();
	}

	public CustomerServiceCostsPrice(long id) {
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	/**
	 * Not checked against 0 and 1. The int default 0 makes a new price logistic.
	 */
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
