package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * The right an access rights list gives on one field of its dialog (table ACCESSRIGHTFIELDLISTS,
 * one row per access rights list and field): the ID of the object is the FIELDSPERDIALOG_ID of
 * the field.
 */
public class AccessRightFieldLists extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/** the field of the dialog */
	private FieldsPerDialog fieldsPerDialog;

	/** the right on the field (ACCESSRIGHT, as PDUserAccessRightsList.getFields hands it to the client) */
	private int accessRight;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' unchanged.
	 */
	private char dbFlag = ' ';


	public AccessRightFieldLists() {
		super();
	}

	public AccessRightFieldLists(long id) {
		super(id);
	}

	/**
	 * The field and the object's ID are set separately, and nothing here keeps the ID equal to the
	 * field's FIELDSPERDIALOG_ID.
	 */
	public FieldsPerDialog getFieldsPerDialog() {
		return fieldsPerDialog;
	}

	public void setFieldsPerDialog(FieldsPerDialog fieldsPerDialog) {
		this.fieldsPerDialog = fieldsPerDialog;
	}

	public int getAccessRight() {
		return accessRight;
	}

	public void setAccessRight(int accessRight) {
		this.accessRight = accessRight;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	/**
	 * A new object starts as ' ' (unchanged) until a flag is set.
	 */
	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

}
