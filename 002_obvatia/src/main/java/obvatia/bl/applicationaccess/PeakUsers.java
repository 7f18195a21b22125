/*
 * Has only the no-argument constructor, unlike the other records here that also take an ID. The
 * server is named by its host name and port as plain values, not by an ApplicationServer
 * reference.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

import java.sql.Date;

/**
 * One row of PEAKUSERS: the highest numbers of logged-in single-task and full users of an
 * application server on a day, with the licences the server had that day.
 */
public class PeakUsers extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String serverName;
	private int serverPort;
	/**
	 * The date is a java.sql.Date, so it carries only a day, which matches keeping one row per
	 * server and day.
	 */
	private Date peakDate;
	/**
	 * The user and licence counts are longs that read 0 until they are set. No setter checks that
	 * the users stay within the licences.
	 */
	private long singleUsers;
	private long fullUsers;
	private long singleLicenses;
	private long fullLicenses;

	public PeakUsers() {
		super();
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public Date getPeakDate() {
		return peakDate;
	}

	public void setPeakDate(Date peakDate) {
		this.peakDate = peakDate;
	}

	public long getSingleUsers() {
		return singleUsers;
	}

	public void setSingleUsers(long singleUsers) {
		this.singleUsers = singleUsers;
	}

	public long getFullUsers() {
		return fullUsers;
	}

	public void setFullUsers(long fullUsers) {
		this.fullUsers = fullUsers;
	}

	public long getSingleLicenses() {
		return singleLicenses;
	}

	public void setSingleLicenses(long singleLicenses) {
		this.singleLicenses = singleLicenses;
	}

	public long getFullLicenses() {
		return fullLicenses;
	}

	public void setFullLicenses(long fullLicenses) {
		this.fullLicenses = fullLicenses;
	}
}
