package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;

/**
 * User group per user defined rpt as loaded and stored by its persistence delegate.
 */
public class UserGroupPerUserDefinedRpt extends UserGroup implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' unchanged.
	 */
	private char dbFlag = ' ';


	/**
	 * Carries every field and list of UserGroup; the dbFlag is the only state added here.
	 */
	public UserGroupPerUserDefinedRpt() {
		super();
	}

	public UserGroupPerUserDefinedRpt(long id) {
		super(id);
	}

	/**
	 * UserGroup has no flag of its own, so this field is the only change marker.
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
