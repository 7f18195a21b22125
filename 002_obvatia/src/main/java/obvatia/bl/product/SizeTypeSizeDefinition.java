package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/**
 * Size Type Size Definition business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class SizeTypeSizeDefinition extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public SizeTypeSizeDefinition() {
		super();
	}

	public SizeTypeSizeDefinition(long id) {
		super(id);
	}
}
