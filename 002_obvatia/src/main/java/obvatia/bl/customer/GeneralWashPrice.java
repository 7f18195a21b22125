/*
 * Builds a wash price for one product, size definition and finishing method in a general price
 * list. The rich constructor sets the inherited price, start date and list link through the base
 * setters and stores the three keys directly. The inherited integer price type is left at 0.
 */
package obvatia.bl.customer;

import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;

/**
 * General wash price of the customer data, as loaded and stored by its persistence delegate.
 */
public class GeneralWashPrice extends GenericWashPrice {

	private static final long serialVersionUID = 1L;

	private FinishingMethod finishingMethod;
	private Product product;
	private SizeDefinition sizeDefinition;

	public GeneralWashPrice() {
		super();
	}

	public GeneralWashPrice(long id) {
		super(id);
	}

	/**
	 * Wash price of a general price list as read by the price helper.
	 */
	public GeneralWashPrice(long id, double price, Date startDate, Product product, SizeDefinition sizeDefinition,
			FinishingMethod finishingMethod, GeneralPriceList generalPriceList) {
		// The ID goes to the base constructor first, because the inherited setters run on an
		// already-built object.
		super(id);
		// Price and start date live in GenericPrice as private fields, so they are set through its
		// setters. End date, priority, volume and approval fields stay at their defaults.
		setPrice(price);
		setStartDate(startDate);
		this.product = product;
		this.sizeDefinition = sizeDefinition;
		this.finishingMethod = finishingMethod;
		// Sets only this object's reference; the price list's priceLines is not touched, so
		// callers must add the line there themselves.
		setGeneralPriceList(generalPriceList);
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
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
}
