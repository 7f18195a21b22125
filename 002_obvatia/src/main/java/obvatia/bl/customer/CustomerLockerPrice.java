package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.IPOPrice;

import java.sql.Date;

/**
 * Locker price of a customer (rent or service, by price type), valid from its start date.
 */
public class CustomerLockerPrice extends PersistentObject implements IPOChild, IPOPrice {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, other values unchanged.
	 */
	private char dbFlag;

	private double price;
	/**
	 * The price type tells which kind of locker price this is. This class lists no allowed values
	 * and does not check them.
	 */
	private int pricetype;
	private Date startDate;

	public CustomerLockerPrice() {
		super();
	}

	public CustomerLockerPrice(long id) {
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

	public int getPricetype() {
		return pricetype;
	}

	public void setPricetype(int pricetype) {
		this.pricetype = pricetype;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
}
