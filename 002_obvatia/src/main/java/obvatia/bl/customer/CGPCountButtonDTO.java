package obvatia.bl.customer;

import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.io.Serializable;

/**
 * One count button of the clean garment pool count screen: a product in a size and finishing
 * method of the customer, either from the product list or from an unrelated loan.
 */
public class CGPCountButtonDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	/**
	 * False until set, so a new button counts as a product list button.
	 */
	private boolean unrelatedLoan;
	private int delayedEvenExchange;

	/**
	 * Product, size and finishing method are fixed here; only the loan flag and
	 * delayedEvenExchange can change later.
	 */
	public CGPCountButtonDTO(Product product, SizeDefinition sizeDefinition, FinishingMethod finishingMethod) {
		this.product = product;
		this.sizeDefinition = sizeDefinition;
		this.finishingMethod = finishingMethod;
	}

	public Product getProduct() {
		return product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public boolean isUnrelatedLoan() {
		return unrelatedLoan;
	}

	public void setUnrelatedLoan(boolean unrelatedLoan) {
		this.unrelatedLoan = unrelatedLoan;
	}

	public int getDelayedEvenExchange() {
		return delayedEvenExchange;
	}

	public void setDelayedEvenExchange(int delayedEvenExchange) {
		this.delayedEvenExchange = delayedEvenExchange;
	}
}
