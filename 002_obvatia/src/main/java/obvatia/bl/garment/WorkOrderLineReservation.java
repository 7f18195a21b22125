/*
 * Reserves a quantity of stock for a work order line. It records a stock type code, the
 * StockReservationPerGrade the reservation draws on, and a sequence number. Unlike the int
 * quantities of the other line records, quantity and sequence number are longs. Every setter
 * stores its value as given.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Work order line reservation of the garment module, stored in table WORKORDERLINERESERVATION by PDWorkOrderLineReservation.
 */
public class WorkOrderLineReservation extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private long quantity;
	/**
	 * Only the line's ID is held, not the WorkOrderLine object, so a caller needing the line must
	 * look it up. The value is 0 until set.
	 */
	private long workOrderLineID;
	private int stocktype;
	private StockReservationPerGrade stockReservationPerGrade;
	private long sequenceNumber;

	public WorkOrderLineReservation() {
		super();
	}

	public WorkOrderLineReservation(long id) {
		super(id);
	}

	public long getQuantity() {
		return quantity;
	}

	public void setQuantity(long quantity) {
		this.quantity = quantity;
	}

	public long getWorkOrderLineID() {
		return workOrderLineID;
	}

	public void setWorkOrderLineID(long workOrderLineID) {
		this.workOrderLineID = workOrderLineID;
	}

	public int getStocktype() {
		return stocktype;
	}

	public void setStocktype(int stocktype) {
		this.stocktype = stocktype;
	}

	public StockReservationPerGrade getStockReservationPerGrade() {
		return stockReservationPerGrade;
	}

	public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
		this.stockReservationPerGrade = stockReservationPerGrade;
	}

	public long getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

}
