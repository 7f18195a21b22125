package obvatia.bl.applicationaccess;

import java.io.Serializable;

/**
 * What a new process log job (ABSLOGPROCESSJOB) is created for: the dialog or process name it is
 * started from and, when known, the plant, plant process, workstation and mobile device. IDs of 0
 * or less and null codes mean "not known".
 */
public class ContextAbsLogProcessJobCreation implements Serializable {

	private static final long serialVersionUID = 1L;

	private String dialogCode;
	private long plantID;
	private long plantProcessID;
	private long workstationID;
	private String mobileDeviceCode;

	/**
	 * Only the dialog code is required here; the IDs stay 0 and the device code null, which count
	 * as not known, until set.
	 */
	public ContextAbsLogProcessJobCreation(String dialogCode) {
		this.dialogCode = dialogCode;
	}

	public String getDialogCode() {
		return dialogCode;
	}

	public void setDialogCode(String dialogCode) {
		this.dialogCode = dialogCode;
	}

	public long getPlantID() {
		return plantID;
	}

	public void setPlantID(long plantID) {
		this.plantID = plantID;
	}

	public long getPlantProcessID() {
		return plantProcessID;
	}

	public void setPlantProcessID(long plantProcessID) {
		this.plantProcessID = plantProcessID;
	}

	public long getWorkstationID() {
		return workstationID;
	}

	public void setWorkstationID(long workstationID) {
		this.workstationID = workstationID;
	}

	public String getMobileDeviceCode() {
		return mobileDeviceCode;
	}

	public void setMobileDeviceCode(String mobileDeviceCode) {
		this.mobileDeviceCode = mobileDeviceCode;
	}

	@Override
	public String toString() {
		// For log text only; unknown values print as they are, e.g. "dialog X plant 0 plant
		// process 0 workstation 0 mobile device null".
		return "dialog " + dialogCode + " plant " + plantID + " plant process " + plantProcessID + " workstation "
				+ workstationID + " mobile device " + mobileDeviceCode;
	}
}
