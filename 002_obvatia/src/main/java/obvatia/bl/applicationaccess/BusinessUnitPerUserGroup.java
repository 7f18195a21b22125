package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.plant.BusinessUnit;

/**
 * Business unit per user group as loaded and stored by its persistence delegate. Its ID is the
 * ID of the business unit the members of the group may work for.
 */
public class BusinessUnitPerUserGroup extends BusinessUnit implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' unchanged.
	 */
	private char dbFlag = ' ';


	public BusinessUnitPerUserGroup() {
		super();
	}

	public BusinessUnitPerUserGroup(long id) {
		super(id);
	}

	/**
	 * Tells the persistence delegate which statement to run for this child. A new object starts as
	 * ' ', meaning unchanged.
	 */
	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

}
