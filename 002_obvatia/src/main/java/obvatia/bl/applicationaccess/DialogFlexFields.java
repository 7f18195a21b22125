/*
 * Ties a flex field to a dialog: a characteristic and a flex object with an entity ID, a transfer
 * ID and an error message, on PersistentObject. It implements IPOChild through the dbFlag
 * accessors, so each row carries its own pending-change mark.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Characteristic;

/**
 * Dialog flex fields as loaded and stored by its persistence delegate.
 */
public class DialogFlexFields extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' unchanged.
	 */
	private char dbFlag = ' ';

	private Characteristic characteristic;
	private Dialogs dialog;
	private long entityID;
	/**
	 * Plain text slot, null until set; nothing in this class fills it.
	 */
	private String errMessage;
	private FlexObject flexObject;
	/**
	 * Kept apart from the inherited ID; 0 until set.
	 */
	private long transferId;

	public DialogFlexFields() {
		super();
	}

	public DialogFlexFields(long id) {
		super(id);
	}

	/**
	 * Returns the flag as stored; a new object reports ' ' until setDbFlag is called.
	 */
	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public Characteristic getCharacteristic() {
		return characteristic;
	}

	public void setCharacteristic(Characteristic characteristic) {
		this.characteristic = characteristic;
	}

	public Dialogs getDialog() {
		return dialog;
	}

	public void setDialog(Dialogs dialog) {
		this.dialog = dialog;
	}

	public long getEntityID() {
		return entityID;
	}

	public void setEntityID(long entityID) {
		this.entityID = entityID;
	}

	public String getErrMessage() {
		return errMessage;
	}

	public void setErrMessage(String errMessage) {
		this.errMessage = errMessage;
	}

	public FlexObject getFlexObject() {
		return flexObject;
	}

	public void setFlexObject(FlexObject flexObject) {
		this.flexObject = flexObject;
	}

	public long getTransferId() {
		return transferId;
	}

	public void setTransferId(long transferId) {
		this.transferId = transferId;
	}

}
