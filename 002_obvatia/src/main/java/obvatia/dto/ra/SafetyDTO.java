/*
 * Serializable holder for one safety check item: a code, a description and two flags, maintenance
 * and ok.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Safety data exchanged with the Route Assistant app.
 */
public class SafetyDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean maintenance;
	/**
	 * Both flags default to false, so an item whose setOk was never called reads as not ok.
	 */
	private boolean ok;
	/**
	 * Field and accessors spell it safetycode, with a lowercase c.
	 */
	private String safetycode;
	private String description;

	public SafetyDTO() {
	}

	public boolean isMaintenance() {
		return maintenance;
	}

	public void setMaintenance(boolean maintenance) {
		this.maintenance = maintenance;
	}

	public boolean isOk() {
		return ok;
	}

	public void setOk(boolean ok) {
		this.ok = ok;
	}

	public String getSafetycode() {
		return safetycode;
	}

	public void setSafetycode(String safetycode) {
		this.safetycode = safetycode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
