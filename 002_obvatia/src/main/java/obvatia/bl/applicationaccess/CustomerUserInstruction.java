/*
 * Holds one user instruction for a customer on PersistentObjectDesc: the customer, the screens it
 * covers, an active date, an inactive date and an end date for automatic messages.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.Customer;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Customer user instruction as loaded and stored by its persistence delegate.
 */
public class CustomerUserInstruction extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty list, not null, so getAllScreens returns null only after
	 * setAllScreens(null); the raw type leaves the element type open.
	 */
	private ArrayList allScreens = new ArrayList();
	private Customer customer;
	private Date dateActive;
	private Date dateInactive;
	private Date endDateAutoMsg;

	public CustomerUserInstruction() {
		super();
	}

	public CustomerUserInstruction(long id) {
		super(id);
	}

	public ArrayList getAllScreens() {
		return allScreens;
	}

	public void setAllScreens(ArrayList allScreens) {
		this.allScreens = allScreens;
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

	public Date getEndDateAutoMsg() {
		return endDateAutoMsg;
	}

	public void setEndDateAutoMsg(Date endDateAutoMsg) {
		this.endDateAutoMsg = endDateAutoMsg;
	}

}
