package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * User access rights list as loaded and stored by its persistence delegate.
 */
public class UserAccessRightsList extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' unchanged.
	 */
	private char dbFlag = ' ';

	private AccessRightsList arl;
	private SysUserProfile systemUser;

	public UserAccessRightsList() {
		super();
	}

	public UserAccessRightsList(long id) {
		super(id);
	}

	/**
	 * A subclass that overrides this pair with its own field leaves this one at ' '.
	 */
	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public AccessRightsList getArl() {
		return arl;
	}

	public void setArl(AccessRightsList arl) {
		this.arl = arl;
	}

	public SysUserProfile getSystemUser() {
		return systemUser;
	}

	public void setSystemUser(SysUserProfile systemUser) {
		this.systemUser = systemUser;
	}

}
