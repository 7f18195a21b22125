/*
 * Persistent record of a signal lights set: a code and a description, both null until set.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/**
 * A set of signal lights of a workstation.
 */
public class SignalLightsSet extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;

	public SignalLightsSet() {
		super();
	}

	/**
	 * Passes the ID straight to the superclass constructor; no field is set.
	 */
	public SignalLightsSet(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
