package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/**
 * Substitute Product business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class SubstituteProduct extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Product product;
	/** quantity on stock; null when not known */
	private Long qtyOnStock;

	public SubstituteProduct() {
		super();
	}

	public SubstituteProduct(long id) {
		super(id);
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	/**
	 * Returns the boxed value. Unboxing it to a long throws NullPointerException when the quantity
	 * is unknown.
	 */
	public Long getQtyOnStock() {
		return qtyOnStock;
	}

	public void setQtyOnStock(Long qtyOnStock) {
		this.qtyOnStock = qtyOnStock;
	}
}
