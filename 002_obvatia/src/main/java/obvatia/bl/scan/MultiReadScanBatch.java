/*
 * Persistent record of one multi-read batch that holds only the business unit and workstation it
 * was read at; the contents rows point back to it through their own MultiReadScanBatch reference,
 * and the batch keeps no list of them.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.BusinessUnit;

/**
 * A batch of RFID tags read at once (multi-read) at a workstation.
 */
public class MultiReadScanBatch extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Both references stay null until set, and neither setter checks its argument.
	 */
	private BusinessUnit businessUnit;
	private Workstation workstation;

	public MultiReadScanBatch() {
		super();
	}

	public MultiReadScanBatch(long id) {
		super(id);
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}
}
