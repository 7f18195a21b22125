/*
 * Holds the references that tie a dialog to a customer user instruction and to a general user
 * instruction, kept as a child object marked through dbFlag.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * User instruction per screen as loaded and stored by its persistence delegate.
 */
public class UserInstructionPerScreen extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * Both instruction references start null, and nothing here requires either one to be set.
	 */
	private CustomerUserInstruction customerUserInstruction;
	private Dialogs dialog;
	private GeneralUserInstruction generalUserInstruction;

	public UserInstructionPerScreen() {
		super();
	}

	public UserInstructionPerScreen(long id) {
		super(id);
	}

	/**
	 * The flag is only stored here. None of the setters changes it, so callers must mark their
	 * edits themselves.
	 */
	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public CustomerUserInstruction getCustomerUserInstruction() {
		return customerUserInstruction;
	}

	public void setCustomerUserInstruction(CustomerUserInstruction customerUserInstruction) {
		this.customerUserInstruction = customerUserInstruction;
	}

	public Dialogs getDialog() {
		return dialog;
	}

	public void setDialog(Dialogs dialog) {
		this.dialog = dialog;
	}

	public GeneralUserInstruction getGeneralUserInstruction() {
		return generalUserInstruction;
	}

	public void setGeneralUserInstruction(GeneralUserInstruction generalUserInstruction) {
		this.generalUserInstruction = generalUserInstruction;
	}

}
