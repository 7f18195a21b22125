/*
 * Stores one line of what an exchange cart is filled with: the container, a product with its size
 * and finishing method, and the quantity filled. All fields are set and read without checks.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * Product that cycles with an exchange cart, with the quantity filled in the cart.
 */
public class ExchangeCartCycle extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Links to the container, not to an ExchangeCart, so the line is tied to the physical
	 * container.
	 */
	private Container container;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	/**
	 * This is a primitive, so it reads 0 when never set; negative values are not rejected.
	 */
	private int quantity;

	public ExchangeCartCycle() {
		super();
	}

	public ExchangeCartCycle(long id) {
		super(id);
	}

	public Container getContainer() {
		return container;
	}

	public void setContainer(Container container) {
		this.container = container;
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

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}
