package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Dialog use log as loaded and stored by its persistence delegate.
 */
public class DialogUseLog extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Timestamp closeTimestamp;
	private Dialogs dialog;
	private Date loggedDate;
	private Timestamp openTimestamp;
	private Plant plant;
	private Workstation workstation;

	public DialogUseLog() {
		super();
	}

	public DialogUseLog(long id) {
		super(id);
	}

	public Timestamp getCloseTimestamp() {
		return closeTimestamp;
	}

	public void setCloseTimestamp(Timestamp closeTimestamp) {
		this.closeTimestamp = closeTimestamp;
	}

	public Dialogs getDialog() {
		return dialog;
	}

	public void setDialog(Dialogs dialog) {
		this.dialog = dialog;
	}

	public Date getLoggedDate() {
		return loggedDate;
	}

	public void setLoggedDate(Date loggedDate) {
		this.loggedDate = loggedDate;
	}

	public Timestamp getOpenTimestamp() {
		return openTimestamp;
	}

	public void setOpenTimestamp(Timestamp openTimestamp) {
		this.openTimestamp = openTimestamp;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}


	/**
	 * Use of the dialog at the workstation of the plant, not stored yet.
	 */
	public DialogUseLog(Plant plant, Workstation workstation, Dialogs dialog) {
		// Only the three links are set; the open and close timestamps and the logged date stay
		// null.
		super();
		this.plant = plant;
		this.workstation = workstation;
		this.dialog = dialog;
	}

	/**
	 * Key of this use in the in-memory dialog use list: dialog, workstation and plant IDs and the
	 * system user.
	 */
	public DialogUseLogKey toDialogUseLogKey() {
		// A missing dialog, workstation or plant gives ID 0 in the key, so two uses without a
		// workstation both carry workstation 0 and can match each other.
		return new DialogUseLogKey(dialog != null ? dialog.getID() : 0L, workstation != null ? workstation.getID() : 0L,
				plant != null ? plant.getID() : 0L, getSystemUserID());
	}

}
