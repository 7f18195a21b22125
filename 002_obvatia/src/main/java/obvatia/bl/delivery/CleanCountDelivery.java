/*
 * Data holder for one clean-count delivery of a product, size and finishing method to a
 * distribution point on a date. It can be linked to a cleanroom batch, a workstation and a packing
 * note. It keeps two pairs of integer quantities, delivered and counted, each with a COG variant,
 * and exposes them through getters and setters only. Nothing here derives one quantity from
 * another.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;

/**
 * Clean count of a product delivered on a date: the quantity delivered (also for cost of goods)
 * and the quantity counted, linked to the packing note that delivered it.
 */
public class CleanCountDelivery extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Product, size definition and finishing method are copied as they are into a new packing note
	 * line when lines are built from clean count deliveries.
	 */
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	private DistributionPoint distributionPoint;
	private CleanroomBatch cleanroomBatch;
	private Workstation workstation;
	private PackingNote packingNote;
	/**
	 * A java.sql.Date holds only the day of the delivery, so two deliveries on the same day cannot
	 * be ordered by this field.
	 */
	private Date deliveryDate;
	/**
	 * Delivered and deliveredCOG are the two values copied into a packing note line, as its
	 * delivered amount and its COG quantity.
	 */
	private int delivered;
	private int deliveredCOG;
	/**
	 * Quantity and quantityCOG are independent ints that default to 0. They are not used when
	 * lines are built from clean counts, and the shown code sets none of the four quantities from
	 * the others.
	 */
	private int quantity;
	private int quantityCOG;

	public CleanCountDelivery() {
		super();
	}

	public CleanCountDelivery(long id) {
		super(id);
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

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public CleanroomBatch getCleanroomBatch() {
		return cleanroomBatch;
	}

	public void setCleanroomBatch(CleanroomBatch cleanroomBatch) {
		this.cleanroomBatch = cleanroomBatch;
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	public PackingNote getPackingNote() {
		return packingNote;
	}

	public void setPackingNote(PackingNote packingNote) {
		this.packingNote = packingNote;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public int getDelivered() {
		return delivered;
	}

	public void setDelivered(int delivered) {
		this.delivered = delivered;
	}

	public int getDeliveredCOG() {
		return deliveredCOG;
	}

	public void setDeliveredCOG(int deliveredCOG) {
		this.deliveredCOG = deliveredCOG;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getQuantityCOG() {
		return quantityCOG;
	}

	public void setQuantityCOG(int quantityCOG) {
		this.quantityCOG = quantityCOG;
	}
}
