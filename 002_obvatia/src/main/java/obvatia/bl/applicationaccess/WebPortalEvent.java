/*
 * Records one web portal event: the customer, web user, plant and menu dialog it concerns, its
 * event type, a session number, a date and free-text details. Each accessor reads or replaces one
 * field with nothing checked or derived, so unset references stay null and the session number
 * stays 0.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.plant.Plant;

import java.sql.Date;

/**
 * Web portal event as loaded and stored by its persistence delegate.
 */
public class WebPortalEvent extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Customer customer;
	private String details;
	/**
	 * Uses java.sql.Date, the JDBC date class, rather than java.util.Date, so callers must supply
	 * that type.
	 */
	private Date eventDate;
	private Plant plant;
	/**
	 * A primitive long, so an event without a session reads as 0, not null.
	 */
	private long sessionNumber;
	private WebEventType webEventType;
	private WebMenuDialog webMenuDialog;
	private WEBUser webUser;

	public WebPortalEvent() {
		super();
	}

	public WebPortalEvent(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public Date getEventDate() {
		return eventDate;
	}

	public void setEventDate(Date eventDate) {
		this.eventDate = eventDate;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public long getSessionNumber() {
		return sessionNumber;
	}

	public void setSessionNumber(long sessionNumber) {
		this.sessionNumber = sessionNumber;
	}

	public WebEventType getWebEventType() {
		return webEventType;
	}

	public void setWebEventType(WebEventType webEventType) {
		this.webEventType = webEventType;
	}

	public WebMenuDialog getWebMenuDialog() {
		return webMenuDialog;
	}

	public void setWebMenuDialog(WebMenuDialog webMenuDialog) {
		this.webMenuDialog = webMenuDialog;
	}

	public WEBUser getWebUser() {
		return webUser;
	}

	public void setWebUser(WEBUser webUser) {
		this.webUser = webUser;
	}

}
