package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.IPOPrice;

import java.sql.Date;

/**
 * Price of a label layout (name or code label) for a customer, valid from its start date.
 */
public class CustomerLabelLayoutPrice extends PersistentObject implements IPOChild, IPOPrice {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, other values unchanged.
	 */
	private char dbFlag;

	private Customer customer;
	/**
	 * labelType is a plain int, and this class does not restrict which values are valid.
	 */
	private int labelType;
	private double price;
	/**
	 * No end date is held. The period of the price is bounded by its start date alone.
	 */
	private Date startDate;

	public CustomerLabelLayoutPrice() {
		super();
	}

	public CustomerLabelLayoutPrice(long id) {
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

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public int getLabelType() {
		return labelType;
	}

	public void setLabelType(int labelType) {
		this.labelType = labelType;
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
