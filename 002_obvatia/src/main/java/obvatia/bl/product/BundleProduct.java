package obvatia.bl.product;

import java.util.ArrayList;

/**
 * Bundle Product business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class BundleProduct extends Product {

	private static final long serialVersionUID = 1L;

	public BundleProduct() {
		super();
	}

	public BundleProduct(long id) {
		super(id);
	}

	/**
	 * Adds a finishing method this bundle is offered with to the finishing methods of the
	 * product, as addProductSize does for its sizes.
	 */
	@SuppressWarnings("unchecked")
	public void addProductFinishingMethod(ProductFinishingMethod productFinishingMethod) {
		// The list is made on the first add, so getBundleFinishingMethods returns null until then,
		// not an empty list.
		if (getAllProductFinishingMethods() == null) {
			setAllProductFinishingMethods(new ArrayList<ProductFinishingMethod>());
		}
		// Neither null nor a method already added is refused here.
		getAllProductFinishingMethods().add(productFinishingMethod);
	}

	/**
	 * Finishing methods added with addProductFinishingMethod, or null when none was added.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<ProductFinishingMethod> getBundleFinishingMethods() {
		return getAllProductFinishingMethods();
	}
}
