/*
 * Holds one UHF concentrator's persisted settings: its code, the host name and HTTP port it is
 * reached by, whether the central server can reach it, a console address, its plant and a
 * description. It adds only field storage to PersistentObject. Each setter stores the given value
 * as is, without checking the port range or null strings.
 */
package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

/**
 * UHF concentrator: the device that collects the reads of the UHF readers of a plant.
 */
public class UHFConcentrator extends PersistentObject {

	/**
	 * Kept fixed so serialized instances stay readable across builds; change it only when the
	 * serialized form becomes incompatible.
	 */
	private static final long serialVersionUID = 1L;

	private String code;
	private String hostName;
	private int httpPortNumber;
	private boolean accessibleFromCentral;
	private String consoleAddress;
	private Plant plant;
	private String description;

	public UHFConcentrator() {
		super();
	}

	public UHFConcentrator(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public int getHttpPortNumber() {
		return httpPortNumber;
	}

	public void setHttpPortNumber(int httpPortNumber) {
		this.httpPortNumber = httpPortNumber;
	}

	public boolean isAccessibleFromCentral() {
		return accessibleFromCentral;
	}

	public void setAccessibleFromCentral(boolean accessibleFromCentral) {
		this.accessibleFromCentral = accessibleFromCentral;
	}

	public String getConsoleAddress() {
		return consoleAddress;
	}

	public Plant getPlant() {
		return plant;
	}

	public String getDescription() {
		return description;
	}

	public void setConsoleAddress(String consoleAddress) {
		this.consoleAddress = consoleAddress;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
