/*
 * Keeps one stored licence as a plain record: the raw licence bytes, the file name they came from,
 * a remark, a creation timestamp and a flag marking the latest licence.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

import java.sql.Timestamp;

/**
 * License info as loaded and stored by its persistence delegate.
 */
public class LicenseInfo extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Timestamp creationTimestamp;
	/**
	 * The getter returns this same array and the setter keeps the caller's array, so any change to
	 * its bytes after either call also changes this object.
	 */
	private byte[] license;
	private String licenseFilename;
	private String remark;
	private boolean latestLicense;

	public LicenseInfo() {
		super();
	}

	public LicenseInfo(long id) {
		super(id);
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public byte[] getLicense() {
		return license;
	}

	public void setLicense(byte[] license) {
		this.license = license;
	}

	public String getLicenseFilename() {
		return licenseFilename;
	}

	public void setLicenseFilename(String licenseFilename) {
		this.licenseFilename = licenseFilename;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public boolean isLatestLicense() {
		return latestLicense;
	}

	public void setLatestLicense(boolean latestLicense) {
		this.latestLicense = latestLicense;
	}

}
