package obvatia.bl.product;

import obvatia.bl.IPOChild;

/**
 * A finishing method defined for one product; its ID is the ID of the finishing method.
 */
public class ProductFinishingMethod extends FinishingMethod implements IPOChild {

	private static final long serialVersionUID = 1L;

	private char dbFlag;
	private Product product;

	public ProductFinishingMethod() {
		super();
	}

	public ProductFinishingMethod(long id) {
		super(id);
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
