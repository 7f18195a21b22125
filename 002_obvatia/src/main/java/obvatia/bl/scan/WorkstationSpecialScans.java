package obvatia.bl.scan;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * A special scan that a workstation offers.
 */
public class WorkstationSpecialScans extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/** change flag used when the list is stored with its owner */
	private char dbFlag;
	/** special scan offered on the workstation */
	private SpecialScan specialScan;

	public WorkstationSpecialScans() {
		super();
	}

	public WorkstationSpecialScans(long id) {
		super(id);
	}

	/**
	 * An unset flag reads as the char 0, not as a space or letter.
	 */
	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	/**
	 * This may be null until set; the class does not check it.
	 */
	public SpecialScan getSpecialScan() {
		return specialScan;
	}

	public void setSpecialScan(SpecialScan specialScan) {
		this.specialScan = specialScan;
	}
}
