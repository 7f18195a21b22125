package obvatia.bl.ors;

import obvatia.bl.PersistentObject;

/**
 * Scheme of checks to do on an OR pack product after a number of treatments.
 */
public class TreatmentCheckScheme extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	/**
	 * True by default, unlike the active flags of the sterilizer classes, so a new scheme is
	 * offered for OR pack products at once.
	 */
	private boolean active = true;

	public TreatmentCheckScheme() {
		super();
	}

	public TreatmentCheckScheme(long id) {
		super(id);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/** Only active schemes are offered for OR pack products. */
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
