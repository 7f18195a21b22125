/*
 * Bundles the invoicing settings of a client invoice category as a persistent bean: customer,
 * business unit, payment terms, minimum amount and weight values, label and type numbers, and two
 * child lists of products and special charges. Nothing here applies the minimums or walks the
 * lists; the object only carries them. Both lists start empty rather than null, but their setters
 * accept any list, null included.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.plant.BusinessUnit;

import java.util.ArrayList;

/**
 * Invoice category of clients: how the items and charges of its clients are invoiced.
 */
public class ClientInvoiceCategory extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Customer customer;
	private String code;
	private String description;
	private boolean active;
	/**
	 * Only a stored flag; nothing here keeps at most one category marked as default.
	 */
	private boolean defaultCategory;
	/**
	 * Int code stored without validation.
	 */
	private int invoiceTo;
	/**
	 * Primitive, so 0.0 when unset; no method here compares an invoice total against it.
	 */
	private double minInvoiceAmount;
	private double invoiceWeight;
	/**
	 * Kept next to invoiceWeight with no check that either is at least the other.
	 */
	private double minimumInvoiceWeight;
	private int invoiceLabels;
	private PaymentTerms paymentTerms;
	/**
	 * Percentage stored as given; nothing limits it to 0 to 100.
	 */
	private double creditSqueezePerc;
	private int clientInvoiceType;
	private BusinessUnit businessUnit;
	private boolean markClientPaidProducts;
	/**
	 * Created empty for each instance, so the getter can be iterated without a null check unless a
	 * setter replaced the list.
	 */
	private ArrayList<ClientInvoiceCategoryProduct> allClientInvoiceCategoryProducts = new ArrayList<>();
	private ArrayList<ClientInvoiceCategoryCharge> allClientInvoiceCategorySpecialCharges = new ArrayList<>();

	public ClientInvoiceCategory() {
		super();
	}

	public ClientInvoiceCategory(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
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

	public boolean isDefaultCategory() {
		return defaultCategory;
	}

	public void setDefaultCategory(boolean defaultCategory) {
		this.defaultCategory = defaultCategory;
	}

	public int getInvoiceTo() {
		return invoiceTo;
	}

	public void setInvoiceTo(int invoiceTo) {
		this.invoiceTo = invoiceTo;
	}

	public double getMinInvoiceAmount() {
		return minInvoiceAmount;
	}

	public void setMinInvoiceAmount(double minInvoiceAmount) {
		this.minInvoiceAmount = minInvoiceAmount;
	}

	public double getInvoiceWeight() {
		return invoiceWeight;
	}

	public void setInvoiceWeight(double invoiceWeight) {
		this.invoiceWeight = invoiceWeight;
	}

	public double getMinimumInvoiceWeight() {
		return minimumInvoiceWeight;
	}

	public void setMinimumInvoiceWeight(double minimumInvoiceWeight) {
		this.minimumInvoiceWeight = minimumInvoiceWeight;
	}

	public int getInvoiceLabels() {
		return invoiceLabels;
	}

	public void setInvoiceLabels(int invoiceLabels) {
		this.invoiceLabels = invoiceLabels;
	}

	public PaymentTerms getPaymentTerms() {
		return paymentTerms;
	}

	public void setPaymentTerms(PaymentTerms paymentTerms) {
		this.paymentTerms = paymentTerms;
	}

	public double getCreditSqueezePerc() {
		return creditSqueezePerc;
	}

	public void setCreditSqueezePerc(double creditSqueezePerc) {
		this.creditSqueezePerc = creditSqueezePerc;
	}

	public int getClientInvoiceType() {
		return clientInvoiceType;
	}

	public void setClientInvoiceType(int clientInvoiceType) {
		this.clientInvoiceType = clientInvoiceType;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public boolean isMarkClientPaidProducts() {
		return markClientPaidProducts;
	}

	public void setMarkClientPaidProducts(boolean markClientPaidProducts) {
		this.markClientPaidProducts = markClientPaidProducts;
	}

	/**
	 * Returns the live list, not a copy: adding or removing through it changes this category's
	 * products directly.
	 */
	public ArrayList<ClientInvoiceCategoryProduct> getAllClientInvoiceCategoryProducts() {
		return allClientInvoiceCategoryProducts;
	}

	/**
	 * Replaces the list reference itself, so the caller's list is then shared with this object,
	 * and passing null removes the empty default.
	 */
	public void setAllClientInvoiceCategoryProducts(ArrayList<ClientInvoiceCategoryProduct> allClientInvoiceCategoryProducts) {
		this.allClientInvoiceCategoryProducts = allClientInvoiceCategoryProducts;
	}

	/**
	 * Same live-list rule as the products list: changes made through the returned list show up
	 * here.
	 */
	public ArrayList<ClientInvoiceCategoryCharge> getAllClientInvoiceCategorySpecialCharges() {
		return allClientInvoiceCategorySpecialCharges;
	}

	public void setAllClientInvoiceCategorySpecialCharges(ArrayList<ClientInvoiceCategoryCharge> allClientInvoiceCategorySpecialCharges) {
		this.allClientInvoiceCategorySpecialCharges = allClientInvoiceCategorySpecialCharges;
	}
}
