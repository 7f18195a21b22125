/*
 * Records one preparation of a work order line: the quantity prepared, the quantity filled, when
 * it was received, and the owning WorkOrderLine. It also carries a one-character dbFlag that
 * starts as a blank. Every setter stores its value as given, without checks.
 */
package obvatia.bl.garment;

import java.sql.Timestamp;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Work order line preparation of the garment module, with the values its persistence delegate loads and stores.
 */
public class WorkOrderLinePreparation extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private int qtyPrepared;
	private int qtyFilled;
	private WorkOrderLine workOrderLine;
	/**
	 * Timestamp keeps the time of day as well as the date, and the field is null until set.
	 */
	private Timestamp receiveDate;
	private char dbFlag = ' ';

	public WorkOrderLinePreparation() {
		super();
	}

	public WorkOrderLinePreparation(long id) {
		super(id);
	}

	public int getQtyPrepared() {
		return qtyPrepared;
	}

	public void setQtyPrepared(int qtyPrepared) {
		this.qtyPrepared = qtyPrepared;
	}

	public int getQtyFilled() {
		return qtyFilled;
	}

	public void setQtyFilled(int qtyFilled) {
		this.qtyFilled = qtyFilled;
	}

	public WorkOrderLine getWorkOrderLine() {
		return workOrderLine;
	}

	public void setWorkOrderLine(WorkOrderLine workOrderLine) {
		this.workOrderLine = workOrderLine;
	}

	public Timestamp getReceiveDate() {
		return receiveDate;
	}

	public void setReceiveDate(Timestamp receiveDate) {
		this.receiveDate = receiveDate;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

}
