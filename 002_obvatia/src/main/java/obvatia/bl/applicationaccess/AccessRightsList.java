/*
 * Holds one access-rights entry: a code and name, the dialog it applies to, per-field rights lists
 * and the add, delete and modify permissions, all read and written through plain getters and
 * setters on top of PersistentObject.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

import java.util.ArrayList;

/**
 * Access rights list as loaded and stored by its persistence delegate.
 */
public class AccessRightsList extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private Dialogs dialog;
	/**
	 * Starts as an empty list, so getListArfl returns a non-null list unless setListArfl is handed
	 * null.
	 */
	private ArrayList<AccessRightFieldLists> listArfl = new ArrayList<>();
	private String name;
	/**
	 * The add, delete and modify permissions are false until set.
	 */
	private boolean add;
	private boolean delete;
	private boolean modify;

	public AccessRightsList() {
		super();
	}

	public AccessRightsList(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Dialogs getDialog() {
		return dialog;
	}

	public void setDialog(Dialogs dialog) {
		this.dialog = dialog;
	}

	public ArrayList<AccessRightFieldLists> getListArfl() {
		return listArfl;
	}

	/**
	 * Keeps the caller's list itself, so later changes to that list show through this object.
	 */
	public void setListArfl(ArrayList<AccessRightFieldLists> listArfl) {
		this.listArfl = listArfl;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isAdd() {
		return add;
	}

	public void setAdd(boolean add) {
		this.add = add;
	}

	public boolean isDelete() {
		return delete;
	}

	public void setDelete(boolean delete) {
		this.delete = delete;
	}

	public boolean isModify() {
		return modify;
	}

	public void setModify(boolean modify) {
		this.modify = modify;
	}

}
