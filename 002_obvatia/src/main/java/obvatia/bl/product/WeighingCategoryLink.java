package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/**
 * Weighing Category Link business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class WeighingCategoryLink extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public WeighingCategoryLink() {
		// Declares no fields of its own. Only what PersistentObject provides is held.
		super();
	}

	public WeighingCategoryLink(long id) {
		super(id);
	}
}
