/*
 * Holds one cost specification of a customer: code, description, the linked customer, and flags
 * for whether it is active and whether it is used as the default. Accessors store and return
 * values directly.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * A cost specification code of a customer, used to split costs on the invoices.
 */
public class CustomerCostSpecification extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private Customer customerLink;
	private String description;
	private boolean active;
	/**
	 * Nothing here stops several specifications of one customer from all having useAsDefault set,
	 * or an inactive one from being the default.
	 */
	private boolean useAsDefault;

	public CustomerCostSpecification() {
		super();
	}

	public CustomerCostSpecification(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Customer getCustomerLink() {
		return customerLink;
	}

	public void setCustomerLink(Customer customerLink) {
		this.customerLink = customerLink;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isUseAsDefault() {
		return useAsDefault;
	}

	public void setUseAsDefault(boolean useAsDefault) {
		this.useAsDefault = useAsDefault;
	}
}
