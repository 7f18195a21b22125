/*
 * Associates a field name with the Dialogs object it belongs to; both stay null until set, and no
 * check ties the name to the dialog.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * Fields per dialog as loaded and stored by its persistence delegate.
 */
public class FieldsPerDialog extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Dialogs dlg;
	private String field;

	public FieldsPerDialog() {
		super();
	}

	public FieldsPerDialog(long id) {
		super(id);
	}

	public Dialogs getDlg() {
		return dlg;
	}

	public void setDlg(Dialogs dlg) {
		this.dlg = dlg;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

}
