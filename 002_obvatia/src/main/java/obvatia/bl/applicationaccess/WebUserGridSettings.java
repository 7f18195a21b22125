/*
 * Stores one saved grid setting of a web user as a page key and a value string, both kept exactly
 * as given. The class has no logic beyond reading and replacing these three fields.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.WEBUser;

/**
 * Web user grid settings as loaded and stored by its persistence delegate.
 */
public class WebUserGridSettings extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String page;
	private String value;
	private WEBUser webUser;

	public WebUserGridSettings() {
		super();
	}

	public WebUserGridSettings(long id) {
		super(id);
	}

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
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
