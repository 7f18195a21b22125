/*
 * Serializable value holder for one line of a work order, with plain getters and setters and no
 * checks or computed state. It holds the parent by its numeric id only, not by an object
 * reference.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Work order line data exchanged with the Route Assistant app.
 */
public class WorkOrderLineDTO implements Serializable {

	/**
	 * Kept fixed so serialized lines stay readable across builds; changing it breaks
	 * deserialization of streams written with the old value.
	 */
	private static final long serialVersionUID = 1L;

	private long id;
	private long workOrderID;
	private long productID;
	private long sizeID;
	private long finishingMethodID;
	private long reasonCodeID;
	/**
	 * Quantities are plain ints that start at 0; nothing here requires cancelled plus filled to
	 * stay within ordered, or any of them to be non-negative.
	 */
	private int qtyOrdered;
	private int qtyCancelled;
	private int qtyFilled;

	public WorkOrderLineDTO() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getWorkOrderID() {
		return workOrderID;
	}

	public void setWorkOrderID(long workOrderID) {
		this.workOrderID = workOrderID;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public long getSizeID() {
		return sizeID;
	}

	public void setSizeID(long sizeID) {
		this.sizeID = sizeID;
	}

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID) {
		this.finishingMethodID = finishingMethodID;
	}

	public long getReasonCodeID() {
		return reasonCodeID;
	}

	public void setReasonCodeID(long reasonCodeID) {
		this.reasonCodeID = reasonCodeID;
	}

	public int getQtyOrdered() {
		return qtyOrdered;
	}

	public void setQtyOrdered(int qtyOrdered) {
		this.qtyOrdered = qtyOrdered;
	}

	public int getQtyCancelled() {
		return qtyCancelled;
	}

	public void setQtyCancelled(int qtyCancelled) {
		this.qtyCancelled = qtyCancelled;
	}

	public int getQtyFilled() {
		return qtyFilled;
	}

	public void setQtyFilled(int qtyFilled) {
		this.qtyFilled = qtyFilled;
	}
}
