/*
 * Links a LicenseInfo to the ApplicationServer it was activated on, with the activation timestamp
 * and a sequence number. The fields are plain and have no rules between them.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

import java.sql.Timestamp;

/**
 * License info event as loaded and stored by its persistence delegate.
 */
public class LicenseInfoEvent extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Timestamp activationTimestamp;
	private ApplicationServer applicationServer;
	private LicenseInfo licenseInfo;
	/**
	 * This is a primitive long, so it reads 0 until it is set; the class never assigns it itself.
	 */
	private long sequenceNumber;

	public LicenseInfoEvent() {
		super();
	}

	public LicenseInfoEvent(long id) {
		super(id);
	}

	public Timestamp getActivationTimestamp() {
		return activationTimestamp;
	}

	public void setActivationTimestamp(Timestamp activationTimestamp) {
		this.activationTimestamp = activationTimestamp;
	}

	public ApplicationServer getApplicationServer() {
		return applicationServer;
	}

	public void setApplicationServer(ApplicationServer applicationServer) {
		this.applicationServer = applicationServer;
	}

	public LicenseInfo getLicenseInfo() {
		return licenseInfo;
	}

	public void setLicenseInfo(LicenseInfo licenseInfo) {
		this.licenseInfo = licenseInfo;
	}

	public long getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

}
