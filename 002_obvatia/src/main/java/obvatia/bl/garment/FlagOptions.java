package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Flag options of the garment module, with the values its persistence delegate loads and stores.
 */
public class FlagOptions extends PersistentObject {

	/**
	 * Declares no fields; all state, the id included, sits in PersistentObject.
	 */
	private static final long serialVersionUID = 1L;


	public FlagOptions() {
		super();
	}

	public FlagOptions(long id) {
		super(id);
	}

}
