/*
 * Mutable, serializable holder for one work order, filled field by field through setters and read
 * back through getters with no validation or derived values. The line list is kept by reference,
 * so changes made through either side show in both.
 */
package obvatia.dto.ra;

import java.io.Serializable;
import java.util.List;

/**
 * Work order data exchanged with the Route Assistant app.
 */
public class WorkOrderDTO implements Serializable {

	/**
	 * Kept fixed so serialized instances stay readable across builds; changing it makes streams
	 * written with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * All numeric fields start at 0 until set, so a 0 read back cannot be told apart from an
	 * explicit 0.
	 */
	private long id;
	private long workOrderNumber;
	private long customerID;
	private long statusID;
	private long reasonCodeID;
	private long wearerID;
	/**
	 * Null until setWorkOrderLineList is called; no empty list is created by default.
	 */
	private List<WorkOrderLineDTO> workOrderLineList;

	public WorkOrderDTO() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getWorkOrderNumber() {
		return workOrderNumber;
	}

	public void setWorkOrderNumber(long workOrderNumber) {
		this.workOrderNumber = workOrderNumber;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getStatusID() {
		return statusID;
	}

	public void setStatusID(long statusID) {
		this.statusID = statusID;
	}

	public long getReasonCodeID() {
		return reasonCodeID;
	}

	public void setReasonCodeID(long reasonCodeID) {
		this.reasonCodeID = reasonCodeID;
	}

	public long getWearerID() {
		return wearerID;
	}

	public void setWearerID(long wearerID) {
		this.wearerID = wearerID;
	}

	public List<WorkOrderLineDTO> getWorkOrderLineList() {
		return workOrderLineList;
	}

	public void setWorkOrderLineList(List<WorkOrderLineDTO> workOrderLineList) {
		this.workOrderLineList = workOrderLineList;
	}
}
