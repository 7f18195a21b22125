/*
 * Builds a wash discount for one product, size definition and finishing method within a general
 * discount list. The rich constructor fills the inherited discount, start date and list link
 * through the base setters and stores the three keys directly. The plain constructors leave
 * everything at defaults for later filling through setters.
 */
package obvatia.bl.customer;

import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;

/**
 * General wash discount of the customer data, as loaded and stored by its persistence delegate.
 */
public class GeneralWashDiscount extends GenericDiscount {

	private static final long serialVersionUID = 1L;

	private SizeDefinition sizeDefinition;
	private Product product;
	private FinishingMethod finishingMethod;

	public GeneralWashDiscount() {
		super();
	}

	public GeneralWashDiscount(long id) {
		super(id);
	}

	/**
	 * Wash discount of a general discount list as read by the price helper.
	 */
	public GeneralWashDiscount(long id, double discount, Date startDate, Product product, SizeDefinition sizeDefinition,
			FinishingMethod finishingMethod, GeneralDiscountList generalDiscountList) {
		// The ID must go to the base constructor before any setter can run.
		super(id);
		// Inherited fields are private to GenericDiscount, so they are set through its public
		// setters. End date, priority and approval fields keep their defaults, and dbFlag stays '
		// '.
		setDiscount(discount);
		setStartDate(startDate);
		this.product = product;
		this.sizeDefinition = sizeDefinition;
		this.finishingMethod = finishingMethod;
		// Links the discount back to its list without adding it to that list's discountLines, so
		// the caller must keep the two sides in step.
		setGeneralDiscountList(generalDiscountList);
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
}
