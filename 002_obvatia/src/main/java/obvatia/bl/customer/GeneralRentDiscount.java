/*
 * Ties a discount to a size definition, a product, a finishing method and a byte-coded type of
 * rent. Percentage, validity, priority and approval data come from GenericDiscount.
 */
package obvatia.bl.customer;

import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * General rent discount of the customer data, as loaded and stored by its persistence delegate.
 */
public class GeneralRentDiscount extends GenericDiscount {

	private static final long serialVersionUID = 1L;

	private SizeDefinition sizeDefinition;
	private Product product;
	private FinishingMethod finishingMethod;
	/**
	 * Held as a byte, whereas GenericRentPrice keeps its type of rent as an int. Copying an int
	 * value here needs a cast that keeps only the low 8 bits: 300 becomes 44.
	 */
	private byte typeOfRent;

	public GeneralRentDiscount() {
		super();
	}

	public GeneralRentDiscount(long id) {
		super(id);
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public byte getTypeOfRent() {
		return typeOfRent;
	}

	public void setTypeOfRent(byte typeOfRent) {
		this.typeOfRent = typeOfRent;
	}
}
