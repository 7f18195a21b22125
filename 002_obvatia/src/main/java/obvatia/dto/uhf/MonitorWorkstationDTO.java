/*
 * Serializable holder for one workstation entry on a monitor: its id, code, description and a
 * reader status code, each accessed through a plain getter and setter.
 */
package obvatia.dto.uhf;

import java.io.Serializable;

/**
 * Workstation shown on the UHF monitor for a transaction type, with the status of its reader.
 */
public class MonitorWorkstationDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The id is a long here; it defaults to 0.
	 */
	private long workstationID;
	private String workstationCode;
	private String workstationDescription;
	/**
	 * Reader status is a bare int, 0 until set; the class defines no named values for it.
	 */
	private int readerStatus;

	public MonitorWorkstationDTO() {
	}

	public long getWorkstationID() {
		return workstationID;
	}

	public void setWorkstationID(long workstationID) {
		this.workstationID = workstationID;
	}

	public String getWorkstationCode() {
		return workstationCode;
	}

	public void setWorkstationCode(String workstationCode) {
		this.workstationCode = workstationCode;
	}

	public String getWorkstationDescription() {
		return workstationDescription;
	}

	public void setWorkstationDescription(String workstationDescription) {
		this.workstationDescription = workstationDescription;
	}

	public int getReaderStatus() {
		return readerStatus;
	}

	public void setReaderStatus(int readerStatus) {
		this.readerStatus = readerStatus;
	}
}
