package obvatia.bl.webservice;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.WEBUser;

import java.sql.Date;

/**
 * A mobile application installed on one device (device UID and application code), with the
 * version last reported, the web user signed on and the date the device was last seen.
 */
public class AppPerMobileDevice extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String deviceUID;
	private String applicationCode;
	private String applicationVersion;
	private WEBUser webUser;
	private String osVersion;
	private Date lastDateSeen;

	public AppPerMobileDevice() {
		super();
	}

	public AppPerMobileDevice(long id) {
		super(id);
	}

	/**
	 * Together with the application code, names one installed app, so one device can appear once
	 * per app.
	 */
	public String getDeviceUID() {
		return deviceUID;
	}

	public void setDeviceUID(String deviceUID) {
		this.deviceUID = deviceUID;
	}

	public String getApplicationCode() {
		return applicationCode;
	}

	public void setApplicationCode(String applicationCode) {
		this.applicationCode = applicationCode;
	}

	/**
	 * Only the version last reported is kept; each report overwrites the one before.
	 */
	public String getApplicationVersion() {
		return applicationVersion;
	}

	public void setApplicationVersion(String applicationVersion) {
		this.applicationVersion = applicationVersion;
	}

	public WEBUser getWebUser() {
		return webUser;
	}

	public void setWebUser(WEBUser webUser) {
		this.webUser = webUser;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	/**
	 * java.sql.Date is meant for a day without a time, so compare it only by day.
	 */
	public Date getLastDateSeen() {
		return lastDateSeen;
	}

	public void setLastDateSeen(Date lastDateSeen) {
		this.lastDateSeen = lastDateSeen;
	}
}
