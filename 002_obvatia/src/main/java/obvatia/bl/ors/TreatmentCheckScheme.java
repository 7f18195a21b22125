package obvatia.bl.ors;

import obvatia.bl.PersistentObject;

/**
 * Scheme of checks to do on an OR pack product after a number of treatments.
 */
public class TreatmentCheckScheme extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String description;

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
}
