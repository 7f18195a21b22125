package obvatia.bl.scan;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * A repair type used by a business unit.
 */
public class RepairTypesPerBU extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/** change flag used when the list is stored with its owner */
	private char dbFlag;
	/**
	 * No business unit field here: the unit is the owner the list is stored with.
	 */
	private RepairType repairType;

	public RepairTypesPerBU() {
		super();
	}

	public RepairTypesPerBU(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public RepairType getRepairType() {
		return repairType;
	}

	public void setRepairType(RepairType repairType) {
		this.repairType = repairType;
	}
}
