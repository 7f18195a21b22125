/*
 * Serializable holder for a web user result: interface version and error code strings, the user's
 * id and a customer count.
 */
package obvatia.dto.si;

import java.io.Serializable;

/**
 * SI web user data exchanged with the SI tag app.
 */
public class SIWebUserDTO implements Serializable {

	/**
	 * Kept fixed so serialized instances stay readable across builds.
	 */
	private static final long serialVersionUID = 1L;

	private String absInterfaceVersion;
	private String errorCode;
	private long webUserID;
	/**
	 * Plain int count, 0 until set; no link to any customer list is kept here.
	 */
	private int nrOfCustomers;

	public SIWebUserDTO() {
	}

	public String getAbsInterfaceVersion() {
		return absInterfaceVersion;
	}

	public void setAbsInterfaceVersion(String absInterfaceVersion) {
		this.absInterfaceVersion = absInterfaceVersion;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public long getWebUserID() {
		return webUserID;
	}

	public void setWebUserID(long webUserID) {
		this.webUserID = webUserID;
	}

	public int getNrOfCustomers() {
		return nrOfCustomers;
	}

	public void setNrOfCustomers(int nrOfCustomers) {
		this.nrOfCustomers = nrOfCustomers;
	}
}
