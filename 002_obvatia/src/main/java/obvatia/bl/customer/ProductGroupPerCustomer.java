/*
 * Gives a customer its own code and description for a product group, with a soil ticket count, an
 * active flag and an invoice grouping code. It is a plain holder whose accessors check nothing, so
 * strings and references stay null, the count stays 0 and the flag stays false until set.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.ProductGroup;

/**
 * Product group per customer of the customer data, as loaded and stored by its persistence delegate.
 */
public class ProductGroupPerCustomer extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String customCode;
	private String customDescription;
	private Customer customer;
	/**
	 * An int with no range check; 0 unless set.
	 */
	private int numberSoilTickets;
	private ProductGroup productGroup;
	/**
	 * False by default, so a newly built record is inactive until setActive(true) is called.
	 */
	private boolean active;
	private String invoiceGroupingCode;

	public ProductGroupPerCustomer() {
		super();
	}

	public ProductGroupPerCustomer(long id) {
		super(id);
	}

	public String getCustomCode() {
		return customCode;
	}

	public void setCustomCode(String customCode) {
		this.customCode = customCode;
	}

	public String getCustomDescription() {
		return customDescription;
	}

	public void setCustomDescription(String customDescription) {
		this.customDescription = customDescription;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public int getNumberSoilTickets() {
		return numberSoilTickets;
	}

	public void setNumberSoilTickets(int numberSoilTickets) {
		this.numberSoilTickets = numberSoilTickets;
	}

	public ProductGroup getProductGroup() {
		return productGroup;
	}

	public void setProductGroup(ProductGroup productGroup) {
		this.productGroup = productGroup;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getInvoiceGroupingCode() {
		return invoiceGroupingCode;
	}

	public void setInvoiceGroupingCode(String invoiceGroupingCode) {
		this.invoiceGroupingCode = invoiceGroupingCode;
	}
}
