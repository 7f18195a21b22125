package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.WEBUser;

/**
 * Web user dialog as loaded and stored by its persistence delegate.
 */
public class WebUserDialog extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String reportLayoutParameter;
	private WebMenuDialog webMenuDialog;
	private WEBUser webUser;

	public WebUserDialog() {
		super();
	}

	public WebUserDialog(long id) {
		super(id);
	}

	public String getReportLayoutParameter() {
		return reportLayoutParameter;
	}

	public void setReportLayoutParameter(String reportLayoutParameter) {
		this.reportLayoutParameter = reportLayoutParameter;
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


	/**
	 * Access of the web user to the web menu dialog, not stored yet.
	 */
	public WebUserDialog(long webUserID, long webMenuDialogID) {
		// The dialog's own ID is left at the base default, so the access is not stored yet.
		super();
		// The user and the menu dialog are new objects that hold only their IDs; their other
		// fields stay at defaults until loaded.
		this.webUser = new WEBUser(webUserID);
		this.webMenuDialog = new WebMenuDialog(webMenuDialogID);
	}

}
