package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * Workstation plcconfig as loaded and stored by its persistence delegate: the PLC a workstation
 * talks to (address and port) and whether the link is in use.
 */
public class WorkstationPLCConfig extends PersistentObject {

	/**
	 * Fixed UID, so serialized instances stay readable after fields are added or removed; missing
	 * fields come back as defaults.
	 */
	private static final long serialVersionUID = 1L;

	private Workstation workstation;
	private String ipAddress;
	/**
	 * Not range checked here; reads 0 until set, and any int is kept as given.
	 */
	private int portNumber;
	/**
	 * False until set, so a freshly built config reads as not in use.
	 */
	private boolean active;

	public WorkstationPLCConfig() {
		super();
	}

	public WorkstationPLCConfig(long id) {
		super(id);
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getPortNumber() {
		return portNumber;
	}

	public void setPortNumber(int portNumber) {
		this.portNumber = portNumber;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
