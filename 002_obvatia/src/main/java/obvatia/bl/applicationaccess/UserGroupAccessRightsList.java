package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;

/**
 * User group access rights list as loaded and stored by its persistence delegate.
 */
public class UserGroupAccessRightsList extends UserAccessRightsList implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' unchanged.
	 */
	private char dbFlag = ' ';


	public UserGroupAccessRightsList() {
		super();
	}

	public UserGroupAccessRightsList(long id) {
		super(id);
	}

	/**
	 * Reads this class's own dbFlag, which hides the inherited field. The parent's flag stays ' '
	 * and is not reached through these accessors.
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
