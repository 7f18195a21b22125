/*
 * Holds the plant, reader configuration and workstation code that a reader call runs for, as a
 * serializable bean whose plain getters and setters check nothing.
 */
package obvatia.dto.uhf;

import java.io.Serializable;

/**
 * Plant and reader configuration a UHF reader call runs for.
 */
public class UhfDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both IDs are primitive longs, so an unset ID reads as 0 and can never be null; 0 cannot be
	 * told apart from an unset value here.
	 */
	private long plantID;
	private long uhfReaderConfigurationID;
	private String workstationCode;

	public UhfDTO() {
	}

	public long getPlantID() {
		return plantID;
	}

	public void setPlantID(long plantID) {
		this.plantID = plantID;
	}

	public long getUhfReaderConfigurationID() {
		return uhfReaderConfigurationID;
	}

	public void setUhfReaderConfigurationID(long uhfReaderConfigurationID) {
		this.uhfReaderConfigurationID = uhfReaderConfigurationID;
	}

	public String getWorkstationCode() {
		return workstationCode;
	}

	public void setWorkstationCode(String workstationCode) {
		this.workstationCode = workstationCode;
	}
}
