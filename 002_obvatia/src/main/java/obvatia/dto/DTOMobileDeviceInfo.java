package obvatia.dto;

import java.io.Serializable;

/**
 * The mobile device and app a request comes from: device UUID, app code and version, OS
 * version and the web user logged in on the app (0 when none).
 */
public class DTOMobileDeviceInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uuid;
	private String appCode;
	private String appVersion;
	private String osVersion;
	private long webUserID;

	/**
	 * Leaves all texts null and webUserID 0, which reads as no web user logged in.
	 */
	public DTOMobileDeviceInfo() {
	}

	/**
	 * The four strings share one type, so a swapped argument compiles unnoticed; keep the order
	 * uuid, app code, app version, OS version.
	 */
	public DTOMobileDeviceInfo(String uuid, String appCode, String appVersion, String osVersion, long webUserID) {
		this.uuid = uuid;
		this.appCode = appCode;
		this.appVersion = appVersion;
		this.osVersion = osVersion;
		this.webUserID = webUserID;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public long getWebUserID() {
		return webUserID;
	}

	public void setWebUserID(long webUserID) {
		this.webUserID = webUserID;
	}
}
