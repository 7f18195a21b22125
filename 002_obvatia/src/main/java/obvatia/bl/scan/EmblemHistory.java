/*
 * Keeps one emblem issue as flat fields: what was issued (emblem product, template line, garment
 * product and size), for whom (wearer employment, distribution point, business unit), when, how
 * many and at what charge. Accessors only read and write the fields, with no checks or derived
 * values, so amount and emblemCharge are not computed from quantity here.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.EmblemProduct;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;

/**
 * History of an emblem put on a garment, with the charge to invoice.
 */
public class EmblemHistory extends PersistentObject {

	/**
	 * Serialization version, kept fixed so instances serialized with it stay readable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Two money fields are held as doubles, amount and emblemCharge; nothing in this class links
	 * either one to quantity or to the other.
	 */
	private double amount;
	private BusinessUnit businessUnit;
	private DistributionPoint distributionPoint;
	private double emblemCharge;
	private EmblemProduct emblemProduct;
	private EmblemTemplateLine emblemTemplateLine;
	/**
	 * Emblem type and status are plain ints with no range check and read 0 until set.
	 */
	private int emblemType;
	/**
	 * Issue date is a java.sql.Date stored and returned without a copy, so a caller that changes
	 * it changes this record.
	 */
	private Date issueDate;
	private Product product;
	private int quantity;
	private SizeDefinition sizeDefinition;
	private int status;
	private WearerEmployment wearerEmployment;

	/**
	 * Leaves all fields at their defaults: doubles 0.0, ints 0, references null.
	 */
	public EmblemHistory() {
		super();
	}

	/**
	 * Passes the ID to PersistentObject; the other fields still start at their defaults.
	 */
	public EmblemHistory(long id) {
		super(id);
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public double getEmblemCharge() {
		return emblemCharge;
	}

	public void setEmblemCharge(double emblemCharge) {
		this.emblemCharge = emblemCharge;
	}

	public EmblemProduct getEmblemProduct() {
		return emblemProduct;
	}

	public void setEmblemProduct(EmblemProduct emblemProduct) {
		this.emblemProduct = emblemProduct;
	}

	public EmblemTemplateLine getEmblemTemplateLine() {
		return emblemTemplateLine;
	}

	public void setEmblemTemplateLine(EmblemTemplateLine emblemTemplateLine) {
		this.emblemTemplateLine = emblemTemplateLine;
	}

	public int getEmblemType() {
		return emblemType;
	}

	public void setEmblemType(int emblemType) {
		this.emblemType = emblemType;
	}

	public Date getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(Date issueDate) {
		this.issueDate = issueDate;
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

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}
}
