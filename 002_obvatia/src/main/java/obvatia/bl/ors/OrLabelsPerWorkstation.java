/*
 * Stores how many OR labels of one product, size and finishing method a workstation is to print,
 * together with a delivery point and a sterilization run, all set and read through plain accessors
 * without checks.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * OR labels to print at a workstation: product, size, finishing method and quantity per run.
 */
public class OrLabelsPerWorkstation extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Workstation workstation;
	private Product product;
	/**
	 * The SizeDefinition is held under the name size, so its accessors are getSize and setSize,
	 * not getSizeDefinition.
	 */
	private SizeDefinition size;
	private FinishingMethod finishingMethod;
	private DeliveryPoint deliveryPoint;
	/**
	 * The label count is an int, 0 until set; DTOOrLabelsPerWorkstation carries the same kind of
	 * row but with a double quantity and bare long ids in place of object references.
	 */
	private int quantity;
	/**
	 * Null until it is set, and no check ties the run to the workstation.
	 */
	private SterilizationRun sterilizationRun;

	public OrLabelsPerWorkstation() {
		super();
	}

	public OrLabelsPerWorkstation(long id) {
		super(id);
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSize() {
		return size;
	}

	public void setSize(SizeDefinition size) {
		this.size = size;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public SterilizationRun getSterilizationRun() {
		return sterilizationRun;
	}

	public void setSterilizationRun(SterilizationRun sterilizationRun) {
		this.sterilizationRun = sterilizationRun;
	}
}
