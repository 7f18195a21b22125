package obvatia.bl.product;

import java.util.ArrayList;

/**
 * Bundle Product business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class BundleProduct extends Product {

	private static final long serialVersionUID = 1L;

	private ArrayList<ProductFinishingMethod> bundleFinishingMethods;

	public BundleProduct() {
		super();
	}

	public BundleProduct(long id) {
		super(id);
	}

	/**
	 * Adds a finishing method this bundle is offered with.
	 */
	public void addProductFinishingMethod(ProductFinishingMethod productFinishingMethod) {
		if (bundleFinishingMethods == null) {
			bundleFinishingMethods = new ArrayList<ProductFinishingMethod>();
		}
		bundleFinishingMethods.add(productFinishingMethod);
	}

	/**
	 * Finishing methods added with addProductFinishingMethod, or null when none was added.
	 */
	public ArrayList<ProductFinishingMethod> getBundleFinishingMethods() {
		return bundleFinishingMethods;
	}
}
