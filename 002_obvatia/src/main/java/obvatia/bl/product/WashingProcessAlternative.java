/*
 * Links a washing process to another washing process that serves as its alternative, as a child
 * record carrying a dbFlag like the other IPOChild objects. Both ends are plain references to
 * WashingProcess objects.
 */
package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Washing Process Alternative business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class WashingProcessAlternative extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * Held exactly as given. It is not checked for null, and it is not compared with
	 * washingProcess.
	 */
	private WashingProcess alternativeWashingProcess;
	private char dbFlag;
	private WashingProcess washingProcess;

	public WashingProcessAlternative() {
		super();
	}

	public WashingProcessAlternative(long id) {
		super(id);
	}

	public WashingProcess getWashingProcess() {
		return washingProcess;
	}

	public void setWashingProcess(WashingProcess washingProcess) {
		this.washingProcess = washingProcess;
	}

	public WashingProcess getAlternativeWashingProcess() {
		return alternativeWashingProcess;
	}

	public void setAlternativeWashingProcess(WashingProcess alternativeWashingProcess) {
		this.alternativeWashingProcess = alternativeWashingProcess;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
