/*
 * Ties one touch-screen button to a product, a size definition and a finishing method, stored as a
 * persistent record. The class holds only these three references, each null until its setter runs,
 * and has no label, position or count of its own. The same product, size and finishing-method
 * triple also describes an item in ResidentialItemScan and UniqueResidentialItemProduct.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * Button of a touch screen for counting residential items: the product, size and finishing
 * method counted with it.
 */
public class TouchScreenButton extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;

	public TouchScreenButton() {
		super();
	}

	public TouchScreenButton(long id) {
		super(id);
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
}
