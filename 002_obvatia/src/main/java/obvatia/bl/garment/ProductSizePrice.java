/*
 * Holds a price for a product and size definition pair, which are kept as raw ids rather than
 * objects.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Product size price of the garment module, with the values its persistence delegate loads and stores.
 */
public class ProductSizePrice extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * A double, so amounts such as 0.1 are stored as the nearest binary value and sums may show
	 * rounding.
	 */
	private double price;
	private long product_ID;
	private long sizeDefinition_ID;

	public ProductSizePrice() {
		super();
	}

	public ProductSizePrice(long id) {
		super(id);
	}

	/**
	 * Sets the two ids and the price but not the record's own id, which stays as the no-argument
	 * super constructor leaves it; new ProductSizePrice(12, 7, 9.5) gives product 12, size
	 * definition 7 and price 9.5.
	 */
	public ProductSizePrice(long productID, long sizeDefinitionID, double price) {
		super();
		this.product_ID = productID;
		this.sizeDefinition_ID = sizeDefinitionID;
		this.price = price;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public long getProduct_ID() {
		return product_ID;
	}

	public void setProduct_ID(long product_ID) {
		this.product_ID = product_ID;
	}

	public long getSizeDefinition_ID() {
		return sizeDefinition_ID;
	}

	public void setSizeDefinition_ID(long sizeDefinition_ID) {
		this.sizeDefinition_ID = sizeDefinition_ID;
	}

}
