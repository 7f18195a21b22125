package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * User group dialog access as loaded and stored by its persistence delegate.
 */
public class UserGroupDialogAccess extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' unchanged.
	 */
	private char dbFlag = ' ';

	private int buttonAdd;
	private int buttonDelete;
	private int buttonModify;
	/**
	 * UserGroup's dialog lookup matches on this dialog's code, so an entry without a dialog is
	 * never found there.
	 */
	private Dialogs dialog;
	private int profile;
	/**
	 * The group also lists this entry in its dialog access list; the two sides are set separately
	 * and nothing here keeps them in step.
	 */
	private UserGroup userGroup;

	/**
	 * All button and profile values start at 0 and the flag at ' '.
	 */
	public UserGroupDialogAccess() {
		super();
	}

	public UserGroupDialogAccess(long id) {
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public int getButtonAdd() {
		return buttonAdd;
	}

	public void setButtonAdd(int buttonAdd) {
		this.buttonAdd = buttonAdd;
	}

	public int getButtonDelete() {
		return buttonDelete;
	}

	public void setButtonDelete(int buttonDelete) {
		this.buttonDelete = buttonDelete;
	}

	public int getButtonModify() {
		return buttonModify;
	}

	public void setButtonModify(int buttonModify) {
		this.buttonModify = buttonModify;
	}

	public Dialogs getDialog() {
		return dialog;
	}

	public void setDialog(Dialogs dialog) {
		this.dialog = dialog;
	}

	public int getProfile() {
		return profile;
	}

	public void setProfile(int profile) {
		this.profile = profile;
	}

	public UserGroup getUserGroup() {
		return userGroup;
	}

	public void setUserGroup(UserGroup userGroup) {
		this.userGroup = userGroup;
	}


	/**
	 * Codes of the dialogs whose access every user group gets automatically when its access list is
	 * loaded with missing dialogs added. Empty: no dialog is added automatically.
	 */
	public static final String[] DIALOGS_IMPLEMENTED = new String[0];

}
