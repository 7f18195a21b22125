/*
 * Persistent record of one bundle: its product, size, finishing method, customer and business
 * unit, where it is (stay and status), its counts and its creation and outscan dates.
 * UniqueBundleItemLink rows join a bundle to each item packed in it with a scan timestamp, and
 * UniqueItem keeps a reference back to its bundle. Every setter stores its value as given, with no
 * check and no derived field.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;

/**
 * A bundle of pool items of one product and size packed together under one ID.
 */
public class UniqueBundle extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/** "U": unique items, "N": non-unique items */
	private String contentsType;
	/**
	 * java.sql.Date holds the day only, unlike the Timestamp kept per item on
	 * UniqueBundleItemLink; creationDate and outscanDate stay null until set.
	 */
	private Date creationDate;
	private Customer customer;
	private FinishingMethod finishingMethod;
	/**
	 * Nothing here keeps quantity at or below maxQuantity, or either of them above zero; a bundle
	 * built with the no-argument constructor starts with both at 0.
	 */
	private int maxQuantity;
	private Date outscanDate;
	/**
	 * Kept as a String and null until set; no format or uniqueness is checked here.
	 */
	private String primaryID;
	private Product product;
	private int quantity;
	private SizeDefinition sizeDefinition;
	private Stay stay;
	private Status status;
	private BusinessUnit businessUnit;

	public UniqueBundle() {
		super();
	}

	public UniqueBundle(long id) {
		super(id);
	}

	public String getContentsType() {
		return contentsType;
	}

	public void setContentsType(String contentsType) {
		this.contentsType = contentsType;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public int getMaxQuantity() {
		return maxQuantity;
	}

	public void setMaxQuantity(int maxQuantity) {
		this.maxQuantity = maxQuantity;
	}

	public Date getOutscanDate() {
		return outscanDate;
	}

	public void setOutscanDate(Date outscanDate) {
		this.outscanDate = outscanDate;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public Stay getStay() {
		return stay;
	}

	public void setStay(Stay stay) {
		this.stay = stay;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}
}
