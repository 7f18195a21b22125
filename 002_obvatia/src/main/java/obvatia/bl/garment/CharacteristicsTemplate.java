/*
 * Mutable bean for a characteristics template: a code, an active switch, an int type and a linked
 * Dialogs value, each stored and returned without checks.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.applicationaccess.Dialogs;

/**
 * Characteristics template of the garment module, with the values its persistence delegate loads and stores.
 */
public class CharacteristicsTemplate extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	private boolean active;
	/**
	 * Plain int with no range check; any value is accepted, and it reads 0 when never set.
	 */
	private int type;
	private Dialogs dialog;

	public CharacteristicsTemplate() {
		super();
	}

	public CharacteristicsTemplate(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Dialogs getDialog() {
		return dialog;
	}

	public void setDialog(Dialogs dialog) {
		this.dialog = dialog;
	}

}
