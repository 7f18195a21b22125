package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * Setting group as loaded and stored by its persistence delegate.
 */
public class SettingGroup extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String groupName;
	private boolean absAccesOnly;
	private String password;

	public SettingGroup() {
		super();
	}

	public SettingGroup(long id) {
		super(id);
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * The accessor pair keeps the spelling "ABSAcces", which differs from the field name.
	 */
	public boolean isABSAccesOnly() {
		return absAccesOnly;
	}

	public void setABSAccesOnly(boolean absAccesOnly) {
		this.absAccesOnly = absAccesOnly;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}


	/**
	 * The group with the given name; setting groups are keyed by their name.
	 */
	public SettingGroup(String groupName) {
		// No ID is given here; only the name is set.
		super();
		this.groupName = groupName;
	}

}
