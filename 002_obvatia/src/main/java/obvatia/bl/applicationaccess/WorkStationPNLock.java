/*
 * Pairs one packing note with one workstation in a stored record. Both references start null and
 * change only through the setters, and the class enforces no rule about which workstation may be
 * paired.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.PackingNote;

/**
 * Work station pnlock as loaded and stored by its persistence delegate.
 */
public class WorkStationPNLock extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private PackingNote packingNote;
	private Workstation workstation;

	public WorkStationPNLock() {
		super();
	}

	public WorkStationPNLock(long id) {
		super(id);
	}

	public PackingNote getPackingNote() {
		return packingNote;
	}

	public void setPackingNote(PackingNote packingNote) {
		this.packingNote = packingNote;
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

}
