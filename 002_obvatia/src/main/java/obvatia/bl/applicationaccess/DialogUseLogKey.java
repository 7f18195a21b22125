/*
 * Immutable key made from four long IDs. equals and hashCode both use all four, so two keys built
 * from the same IDs match in a hash map. DialogUseLog.toDialogUseLogKey builds it and puts 0 for a
 * missing dialog, workstation or plant.
 */
package obvatia.bl.applicationaccess;

import java.io.Serializable;

/**
 * Key of the in-memory list of open dialogs: which dialog is open at which workstation of which
 * plant, for which system user.
 */
public final class DialogUseLogKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long dialogID;
	private final long workstationID;
	private final long plantID;
	private final long systemUserID;

	public DialogUseLogKey(long dialogID, long workstationID, long plantID, long systemUserID) {
		this.dialogID = dialogID;
		this.workstationID = workstationID;
		this.plantID = plantID;
		this.systemUserID = systemUserID;
	}

	public long getDialogID() {
		return dialogID;
	}

	public long getWorkstationID() {
		return workstationID;
	}

	public long getPlantID() {
		return plantID;
	}

	public long getSystemUserID() {
		return systemUserID;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof DialogUseLogKey)) {
			return false;
		}
		DialogUseLogKey other = (DialogUseLogKey) obj;
		// Compares all four IDs, so a key with the same dialog and workstation but another user is
		// a different key.
		return dialogID == other.dialogID && workstationID == other.workstationID && plantID == other.plantID
				&& systemUserID == other.systemUserID;
	}

	@Override
	public int hashCode() {
		// Folds the IDs with a factor of 31: for IDs 1, 2, 3 and 4, ((1*31+2)*31+3)*31+4 gives
		// 31810.
		int result = Long.hashCode(dialogID);
		result = 31 * result + Long.hashCode(workstationID);
		result = 31 * result + Long.hashCode(plantID);
		result = 31 * result + Long.hashCode(systemUserID);
		return result;
	}

	@Override
	public String toString() {
		return "dialog " + dialogID + " workstation " + workstationID + " plant " + plantID + " user " + systemUserID;
	}
}
