/*
 * Carries one container's clean counts for processing: a version, plant code, container ID,
 * distribution point ID, count day and an array of CleanCountStruct entries.
 */
package obvatia.bl.webservice.LinenAssist;

import java.io.Serializable;

/**
 * Clean counts of a container sent by the cart assistant for processing.
 */
public class InputProcessContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	private String version;
	private String plantCode;
	private long containerID;
	private long distribPointID;
	private int countDay;
	/**
	 * Null until setCleanCounts is called, and an empty array is a separate case from null;
	 * getCleanCounts returns the stored array itself, so changes to it show here.
	 */
	private CleanCountStruct[] cleanCounts;

	public InputProcessContainer() {
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getPlantCode() {
		return plantCode;
	}

	public void setPlantCode(String plantCode) {
		this.plantCode = plantCode;
	}

	public long getContainerID() {
		return containerID;
	}

	public void setContainerID(long containerID) {
		this.containerID = containerID;
	}

	public long getDistribPointID() {
		return distribPointID;
	}

	public void setDistribPointID(long distribPointID) {
		this.distribPointID = distribPointID;
	}

	public int getCountDay() {
		return countDay;
	}

	public void setCountDay(int countDay) {
		this.countDay = countDay;
	}

	public CleanCountStruct[] getCleanCounts() {
		return cleanCounts;
	}

	public void setCleanCounts(CleanCountStruct[] cleanCounts) {
		this.cleanCounts = cleanCounts;
	}
}
