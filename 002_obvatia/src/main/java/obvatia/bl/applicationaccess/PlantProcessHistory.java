/*
 * Holds one recorded run of a plant process: the PlantProcess it belongs to, the host and port it
 * used, its start and end timestamps, and an integer status. Every field is a plain value with a
 * matching getter and setter, and nothing checks one field against another. The ID comes from
 * PersistentObject, through the long constructor or the base default.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

import java.sql.Timestamp;

/**
 * Plant process history as loaded and stored by its persistence delegate.
 */
public class PlantProcessHistory extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Timestamp endTimestamp;
	private String host;
	private PlantProcess plantProcess;
	private int port;
	private Timestamp startTimestamp;
	/**
	 * A bare int that defaults to 0; this class defines no status values and rejects none.
	 */
	private int status;

	public PlantProcessHistory() {
		super();
	}

	public PlantProcessHistory(long id) {
		super(id);
	}

	public Timestamp getEndTimestamp() {
		return endTimestamp;
	}

	public void setEndTimestamp(Timestamp endTimestamp) {
		this.endTimestamp = endTimestamp;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public PlantProcess getPlantProcess() {
		return plantProcess;
	}

	public void setPlantProcess(PlantProcess plantProcess) {
		this.plantProcess = plantProcess;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public Timestamp getStartTimestamp() {
		return startTimestamp;
	}

	public void setStartTimestamp(Timestamp startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

}
