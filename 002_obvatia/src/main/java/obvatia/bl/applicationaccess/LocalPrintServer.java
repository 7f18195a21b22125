/*
 * Describes a print server of a plant that is reached by host name and web service port, plus a
 * code and a description, all as plain fields.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

/**
 * Local print server as loaded and stored by its persistence delegate.
 */
public class LocalPrintServer extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	private String hostname;
	private Plant plant;
	/**
	 * The port is an int that reads 0 until it is set. The setter accepts any value and does no
	 * range check.
	 */
	private int websrvPort;

	public LocalPrintServer() {
		super();
	}

	public LocalPrintServer(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public int getWebsrvPort() {
		return websrvPort;
	}

	public void setWebsrvPort(int websrvPort) {
		this.websrvPort = websrvPort;
	}

}
