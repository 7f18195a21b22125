/*
 * Links one customer to one product in a given size and finishing method, as a persistent record
 * with getters and setters only and no amount or period of its own. Each reference starts null
 * until its setter runs. The size accessors are spelled getSizedefinition and setSizedefinition
 * with a lower-case d, unlike the ones in TouchScreenButton and ResidentialItemScan, so callers
 * and any property-name mapping must use that spelling.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * Rent of a residential product (product, size, finishing method) per customer.
 */
public class ResidentialRent extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Customer customer;
	private Product product;
	/**
	 * The field name uses the same lower-case d as its accessors.
	 */
	private SizeDefinition sizedefinition;
	private FinishingMethod finishingMethod;

	public ResidentialRent() {
		super();
	}

	public ResidentialRent(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizedefinition() {
		return sizedefinition;
	}

	public void setSizedefinition(SizeDefinition sizedefinition) {
		this.sizedefinition = sizedefinition;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}
}
