package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/**
 * Supplier product on aggregated level (model or supplier) used for aggregated terms.
 */
public class AggSupplierProduct extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * This is the only link held. An instance with no supplier model set returns null.
	 */
	private SupplierModel supplierModel;

	public AggSupplierProduct() {
		super();
	}

	public AggSupplierProduct(long id) {
		super(id);
	}

	public SupplierModel getSupplierModel() {
		return supplierModel;
	}

	public void setSupplierModel(SupplierModel supplierModel) {
		this.supplierModel = supplierModel;
	}
}
