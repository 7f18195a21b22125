package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * DTOWearerForUI: read-only values of the garment module, filled by a query and passed to the caller.
 */
public class DTOWearerForUI extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until set; the flag below defaults to false.
	 */
	private Wearer wearer;
	/**
	 * Set separately from the wearer; nothing here derives it from the wearer's data.
	 */
	private boolean statusInCircForUI;

	public DTOWearerForUI() {
		super();
	}

	public DTOWearerForUI(long id) {
		super(id);
	}

	public Wearer getWearer() {
		return wearer;
	}

	public void setWearer(Wearer wearer) {
		this.wearer = wearer;
	}

	public boolean isStatusInCircForUI() {
		return statusInCircForUI;
	}

	public void setStatusInCircForUI(boolean statusInCircForUI) {
		this.statusInCircForUI = statusInCircForUI;
	}

}
