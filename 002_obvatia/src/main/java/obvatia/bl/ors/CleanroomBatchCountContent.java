/*
 * Records a counted quantity of one product, finishing method and size in a cleanroom batch, as
 * against the scanned unique items of CleanroomBatchContent. It carries the quantity, weight,
 * customer container and required sterilization date, and it links to a soil count, delivery
 * variations, a sterilization run and a batch customer entry. Every field except quantityOld has a
 * plain getter and setter with no checks.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.SoilCount;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;

import java.sql.Date;

/**
 * Counted (not unique) contents of a cleanroom batch per product.
 */
public class CleanroomBatchCountContent extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Product and size are held here through ProductLink and SizeDefinitionLink, whereas
	 * CleanroomBatchPKBoxQty uses Product and SizeDefinition directly.
	 */
	private ProductLink productLink;
	private FinishingMethod finishingMethod;
	private SizeDefinitionLink sizeDefinitionLink;
	/**
	 * Count of pieces as an int; no check here rejects a zero or negative value.
	 */
	private int quantity;
	private Workstation entryWorkstation;
	/**
	 * The weight is a double stored independently of quantity; nothing here multiplies it by the
	 * count or checks one against the other.
	 */
	private double productWeight;
	private String customerContainer;
	private SoilCount soilCount;
	private Date requiredSterilizationDate;
	private DeliveryVariations deliveryVariations;
	private SterilizationRun sterilizationRun;
	/**
	 * Unlike CleanroomBatchContent, this class has no cleanroomBatch field of its own, so the
	 * batch is reached through this entry's getCleanroomBatch.
	 */
	private CleanroomBatchCustomer cleanroomBatchCustomer;
	/**
	 * quantityOld is read through a getter only, and this class never assigns it, so a new
	 * instance reports 0.
	 */
	private int quantityOld;

	public CleanroomBatchCountContent() {
		super();
	}

	public CleanroomBatchCountContent(long id) {
		super(id);
	}

	public ProductLink getProductLink() {
		return productLink;
	}

	public void setProductLink(ProductLink productLink) {
		this.productLink = productLink;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public SizeDefinitionLink getSizeDefinitionLink() {
		return sizeDefinitionLink;
	}

	public void setSizeDefinitionLink(SizeDefinitionLink sizeDefinitionLink) {
		this.sizeDefinitionLink = sizeDefinitionLink;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public Workstation getEntryWorkstation() {
		return entryWorkstation;
	}

	public void setEntryWorkstation(Workstation entryWorkstation) {
		this.entryWorkstation = entryWorkstation;
	}

	public double getProductWeight() {
		return productWeight;
	}

	public void setProductWeight(double productWeight) {
		this.productWeight = productWeight;
	}

	public String getCustomerContainer() {
		return customerContainer;
	}

	public void setCustomerContainer(String customerContainer) {
		this.customerContainer = customerContainer;
	}

	public SoilCount getSoilCount() {
		return soilCount;
	}

	public void setSoilCount(SoilCount soilCount) {
		this.soilCount = soilCount;
	}

	public Date getRequiredSterilizationDate() {
		return requiredSterilizationDate;
	}

	public void setRequiredSterilizationDate(Date requiredSterilizationDate) {
		this.requiredSterilizationDate = requiredSterilizationDate;
	}

	public DeliveryVariations getDeliveryVariations() {
		return deliveryVariations;
	}

	public void setDeliveryVariations(DeliveryVariations deliveryVariations) {
		this.deliveryVariations = deliveryVariations;
	}

	public SterilizationRun getSterilizationRun() {
		return sterilizationRun;
	}

	public void setSterilizationRun(SterilizationRun sterilizationRun) {
		this.sterilizationRun = sterilizationRun;
	}

	public CleanroomBatchCustomer getCleanroomBatchCustomer() {
		return cleanroomBatchCustomer;
	}

	public void setCleanroomBatchCustomer(CleanroomBatchCustomer cleanroomBatchCustomer) {
		this.cleanroomBatchCustomer = cleanroomBatchCustomer;
	}

	/**
	 * Returns quantityOld as held; there is no matching setter in this class.
	 */
	public int getQuantityOld() {
		return quantityOld;
	}
}
