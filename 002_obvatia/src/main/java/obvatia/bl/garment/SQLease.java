/*
 * Holds one lease line for a wearer employment: a product and size at a distribution point, with a
 * quantity and a price, each behind a plain getter and setter with no checks.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * SQ lease of the garment module, with the values its persistence delegate loads and stores.
 */
public class SQLease extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * A binary double, so decimal amounts such as 0.1 are not exact; no rounding happens here.
	 */
	private double price;
	/**
	 * Defaults to 0 when never set, and negative values are stored as given.
	 */
	private int quantity;
	private WearerEmployment wearerEmployment;
	private Product product;
	private SizeDefinition sizeDefinition;
	private DistributionPoint distributionPoint;

	public SQLease() {
		super();
	}

	public SQLease(long id) {
		super(id);
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

}
