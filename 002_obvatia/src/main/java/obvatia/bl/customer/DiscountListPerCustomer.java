package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

import java.sql.Date;

/**
 * Discount list per customer of the customer data, as loaded and stored by its persistence delegate.
 */
public class DiscountListPerCustomer extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Null unless set through the setter. The six-argument constructor does not fill it.
	 */
	private GeneralDiscountList generalDiscountList;
	private int priceType;
	private int priority;
	private Date dateActive;
	private Date dateInactive;
	private Customer customer;

	public DiscountListPerCustomer() {
		super();
	}

	public DiscountListPerCustomer(long id) {
		super(id);
	}

	/**
	 * Price list assignment of a customer as read by the price helper: ID, price type, priority,
	 * validity period and customer.
	 */
	public DiscountListPerCustomer(long id, short priceType, short priority, Date dateActive, Date dateInactive, Customer customer) {
		// The short price type and priority are widened to the int fields. The discount list is
		// not set here.
		super(id);
		this.priceType = priceType;
		this.priority = priority;
		this.dateActive = dateActive;
		this.dateInactive = dateInactive;
		this.customer = customer;
	}

	public GeneralDiscountList getGeneralDiscountList() {
		return generalDiscountList;
	}

	public void setGeneralDiscountList(GeneralDiscountList generalDiscountList) {
		this.generalDiscountList = generalDiscountList;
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

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
}
