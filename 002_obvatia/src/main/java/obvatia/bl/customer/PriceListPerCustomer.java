package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

import java.sql.Date;

/**
 * A price list of a given price type assigned to a customer for a period, with its priority.
 */
public class PriceListPerCustomer extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Customer customer;
	/**
	 * Two dates hold the period. Nothing here checks that dateActive comes before dateInactive.
	 */
	private Date dateActive;
	private Date dateInactive;
	private GeneralPriceList generalPriceList;
	/**
	 * These are ints, though the reading constructor takes shorts. A priority of 40000, for
	 * example, can be set here but cannot come through that constructor.
	 */
	private int priceType;
	private int priority;
	private String priceIndexCode;

	public PriceListPerCustomer() {
		super();
	}

	public PriceListPerCustomer(long id) {
		super(id);
	}

	/**
	 * Price list assignment of a customer as read by the price helper: ID, price type, priority,
	 * validity period and customer.
	 */
	public PriceListPerCustomer(long id, short priceType, short priority, Date dateActive, Date dateInactive, Customer customer) {
		// This constructor leaves generalPriceList and priceIndexCode null. The shorts widen to
		// int without loss, so priority 3 stays 3.
		super(id);
		this.priceType = priceType;
		this.priority = priority;
		this.dateActive = dateActive;
		this.dateInactive = dateInactive;
		this.customer = customer;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	public GeneralPriceList getGeneralPriceList() {
		return generalPriceList;
	}

	public void setGeneralPriceList(GeneralPriceList generalPriceList) {
		this.generalPriceList = generalPriceList;
	}

	public int getPriceType() {
		return priceType;
	}

	public void setPriceType(int priceType) {
		this.priceType = priceType;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getPriceIndexCode() {
		return priceIndexCode;
	}

	public void setPriceIndexCode(String priceIndexCode) {
		this.priceIndexCode = priceIndexCode;
	}
}
