package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Product sort group of the garment module, with the values its persistence delegate loads and stores.
 */
public class ProductSortGroup extends PersistentObject {

	private static final long serialVersionUID = 1L;


	/**
	 * Carries only inherited state; it declares no fields of its own.
	 */
	public ProductSortGroup() {
		super();
	}

	public ProductSortGroup(long id) {
		super(id);
	}

}
