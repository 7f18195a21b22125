/*
 * Links a web session identifier string to the web user and customer it belongs to. The class only
 * holds these three references: it does not create, check or expire the identifier, which stays
 * null until a setter fills it.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.WEBUser;

/**
 * Web user session as loaded and stored by its persistence delegate.
 */
public class WebUserSession extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Customer customer;
	private String webSessionID;
	private WEBUser webUser;

	public WebUserSession() {
		super();
	}

	public WebUserSession(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public String getWebSessionID() {
		return webSessionID;
	}

	public void setWebSessionID(String webSessionID) {
		this.webSessionID = webSessionID;
	}

	public WEBUser getWebUser() {
		return webUser;
	}

	public void setWebUser(WEBUser webUser) {
		this.webUser = webUser;
	}

}
