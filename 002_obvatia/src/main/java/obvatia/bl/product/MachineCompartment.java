package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Machine Compartment business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class MachineCompartment extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private char dbFlag;
	private Machine machine;

	public MachineCompartment() {
		super();
	}

	public MachineCompartment(long id) {
		super(id);
	}

	public Machine getMachine() {
		return machine;
	}

	public void setMachine(Machine machine) {
		// Does not add this compartment to the machine's getAllMachineCompartment list. The caller
		// keeps both sides in step.
		this.machine = machine;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
