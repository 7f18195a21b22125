/*
 * Data holder pairing one product-list entry of a distribution point with an average quantity; it
 * has no logic of its own.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerDistributionPoint;

/**
 * Average delivered quantity of a product at a distribution point.
 */
public class DeliveryAverage extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private ProductListPerDistributionPoint productListPerDistribPoint;
	/**
	 * A float stored as given, keeping about seven significant digits. Nothing here recomputes it
	 * from deliveries.
	 */
	private float average;

	public DeliveryAverage() {
		super();
	}

	public DeliveryAverage(long id) {
		super(id);
	}

	public ProductListPerDistributionPoint getProductListPerDistribPoint() {
		return productListPerDistribPoint;
	}

	public void setProductListPerDistribPoint(ProductListPerDistributionPoint productListPerDistribPoint) {
		this.productListPerDistribPoint = productListPerDistribPoint;
	}

	public float getAverage() {
		return average;
	}

	public void setAverage(float average) {
		this.average = average;
	}
}
