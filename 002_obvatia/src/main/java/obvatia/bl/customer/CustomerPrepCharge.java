package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.ReasonCode;

import java.sql.Date;

/**
 * Preparation (emblem) charge of a customer for a reason code, valid from its start date.
 */
public class CustomerPrepCharge extends PersistentObject implements IPOChild, IPOPrice {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, other values unchanged.
	 */
	private char dbFlag;

	private double price;
	/**
	 * The charge is per reason code. Nothing here requires a reason code, so it may be null.
	 */
	private ReasonCode reasonCode;
	/**
	 * No end date is held. The period of the charge is bounded by its start date alone.
	 */
	private Date startDate;

	public CustomerPrepCharge() {
		super();
	}

	public CustomerPrepCharge(long id) {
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

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
}
