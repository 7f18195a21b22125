package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * Label print engine as loaded and stored by its persistence delegate.
 */
public class LabelPrintEngine extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Description of the engine, the only field this class adds to its persistent ID.
	 */
	private String description;

	public LabelPrintEngine() {
		super();
	}

	/**
	 * Builds an instance with the given ID and no description.
	 */
	public LabelPrintEngine(long id) {
		super(id);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
