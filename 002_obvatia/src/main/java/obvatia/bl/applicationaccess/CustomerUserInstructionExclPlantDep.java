package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;

/**
 * Customer user instruction excl plant dep as loaded and stored by its persistence delegate.
 */
public class CustomerUserInstructionExclPlantDep extends GeneralUserInstructionExclPlantDep implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * The customer is kept by ID only; 0 until set or loaded.
	 */
	private long customerID;

	public CustomerUserInstructionExclPlantDep() {
		super();
	}

	public CustomerUserInstructionExclPlantDep(long id) {
		super(id);
	}

	/**
	 * A new object starts with ' ', i.e. unchanged, until setDbFlag is called.
	 */
	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

}
