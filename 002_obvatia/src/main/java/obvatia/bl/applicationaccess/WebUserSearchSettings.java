/*
 * Stores one saved search setting of a web user as a page, a property and a string value. Unlike
 * the grid settings it adds the property level, so a value is addressed by page and property
 * together. The accessors only read or replace fields.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.WEBUser;

/**
 * Web user search settings as loaded and stored by its persistence delegate.
 */
public class WebUserSearchSettings extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String page;
	private String property;
	private String value;
	private WEBUser webUser;

	public WebUserSearchSettings() {
		super();
	}

	public WebUserSearchSettings(long id) {
		super(id);
	}

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public WEBUser getWebUser() {
		return webUser;
	}

	public void setWebUser(WEBUser webUser) {
		this.webUser = webUser;
	}

}
