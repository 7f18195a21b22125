/*
 * Holds one row of pick-list input that a query fills: the product, size, finishing method,
 * quantity and work order, the ids of the work order lines that row covers, and the boolean read
 * by isCodeUniquely. Callers write the values through the setters and read them back through the
 * getters. No method here computes or checks anything, so each value is whatever was last set.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * VCreatePickListRscWoas: read-only values of the garment module, filled by a query and passed to the caller.
 */
public class VCreatePickListRscWoas extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Product product;
	private SizeDefinition sizeDefinition;
	private boolean codeUniquely;
	private int quantity;
	private WorkOrder workOrder;
	/**
	 * Starts as an empty list, so the getter does not return null unless null is passed to the
	 * setter. The getter hands out this same list, so adding ids to it changes this object. The
	 * setter stores the given list reference itself.
	 */
	private ArrayList workOrderLineIDs = new ArrayList();
	private FinishingMethod finishingMethod;

	/**
	 * The no-argument form leaves the id to PersistentObject's default constructor; the other form
	 * passes the given id to PersistentObject's constructor.
	 */
	public VCreatePickListRscWoas() {
		super();
	}

	public VCreatePickListRscWoas(long id) {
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

	public boolean isCodeUniquely() {
		return codeUniquely;
	}

	public void setCodeUniquely(boolean codeUniquely) {
		this.codeUniquely = codeUniquely;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public WorkOrder getWorkOrder() {
		return workOrder;
	}

	public void setWorkOrder(WorkOrder workOrder) {
		this.workOrder = workOrder;
	}

	public ArrayList getWorkOrderLineIDs() {
		return workOrderLineIDs;
	}

	public void setWorkOrderLineIDs(ArrayList workOrderLineIDs) {
		this.workOrderLineIDs = workOrderLineIDs;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

}
