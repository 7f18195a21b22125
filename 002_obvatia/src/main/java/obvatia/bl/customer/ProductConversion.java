/*
 * Describes a conversion of a customer's source product into a destination product, with a
 * destination emblem template, a product category, a start date, a status and a customer selection
 * value. Three child lists sit beside these fields. ProductConvWrInventory, ProductConversionCPL
 * and ProductConversionLine each hold a reference to a conversion object. ProductConversionFM
 * holds only the conversion's id. The accessors check nothing, so callers own validation.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.product.Product;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Product conversion of the customer data, as loaded and stored by its persistence delegate.
 */
public class ProductConversion extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Each child list starts empty rather than null. The getter hands out this same list, so
	 * adding to the returned list changes the conversion. The lists are raw, so element types are
	 * not checked.
	 */
	private ArrayList allProductConversionFMs = new ArrayList();
	private ArrayList allProductConversionSizes = new ArrayList();
	private ArrayList allProductConversionWearerInventories = new ArrayList();
	private Customer customer;
	/**
	 * Stored as a bare int; what its values mean is decided by the callers.
	 */
	private int customerSelection;
	private EmblemTemplate destinationEmblemTemplate;
	private Product destinationProduct;
	private long productCategory;
	private Product sourceProduct;
	/**
	 * A java.sql.Date, the JDBC date type; null until set.
	 */
	private Date startDate;
	private int status;

	public ProductConversion() {
		super();
	}

	public ProductConversion(long id) {
		super(id);
	}

	public ArrayList getAllProductConversionFMs() {
		return allProductConversionFMs;
	}

	/**
	 * Replaces the list reference outright; passing null makes the getter return null afterwards.
	 */
	public void setAllProductConversionFMs(ArrayList allProductConversionFMs) {
		this.allProductConversionFMs = allProductConversionFMs;
	}

	public ArrayList getAllProductConversionSizes() {
		return allProductConversionSizes;
	}

	public void setAllProductConversionSizes(ArrayList allProductConversionSizes) {
		this.allProductConversionSizes = allProductConversionSizes;
	}

	public ArrayList getAllProductConversionWearerInventories() {
		return allProductConversionWearerInventories;
	}

	public void setAllProductConversionWearerInventories(ArrayList allProductConversionWearerInventories) {
		this.allProductConversionWearerInventories = allProductConversionWearerInventories;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public int getCustomerSelection() {
		return customerSelection;
	}

	public void setCustomerSelection(int customerSelection) {
		this.customerSelection = customerSelection;
	}

	public EmblemTemplate getDestinationEmblemTemplate() {
		return destinationEmblemTemplate;
	}

	public void setDestinationEmblemTemplate(EmblemTemplate destinationEmblemTemplate) {
		this.destinationEmblemTemplate = destinationEmblemTemplate;
	}

	public Product getDestinationProduct() {
		return destinationProduct;
	}

	public void setDestinationProduct(Product destinationProduct) {
		this.destinationProduct = destinationProduct;
	}

	public long getProductCategory() {
		return productCategory;
	}

	public void setProductCategory(long productCategory) {
		this.productCategory = productCategory;
	}

	public Product getSourceProduct() {
		return sourceProduct;
	}

	public void setSourceProduct(Product sourceProduct) {
		this.sourceProduct = sourceProduct;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
