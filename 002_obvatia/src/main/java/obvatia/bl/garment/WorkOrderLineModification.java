package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.product.Modification;

/**
 * Work order line modification of the garment module, with the values its persistence delegate loads and stores.
 */
public class WorkOrderLineModification extends Modification implements IPOChild {

	private static final long serialVersionUID = 1L;

	private WorkOrderLine workOrderLine;
	/**
	 * Held as a short, so sequence numbers above 32767 cannot be stored.
	 */
	private short sequenceNumber;
	private int executedBy;
	/**
	 * Starts blank and is exposed through the IPOChild methods.
	 */
	private char dbFlag = ' ';

	public WorkOrderLineModification() {
		super();
	}

	public WorkOrderLineModification(long id) {
		super(id);
	}

	/**
	 * Line modification for the given modification (same ID), taking over its code, stock setting
	 * and inactive date.
	 */
	public WorkOrderLineModification(Modification modification, short sequenceNumber) {
		// super must come first, so the null check is made inline. A null modification gives ID 0.
		super(modification != null ? modification.getID() : 0L);
		this.sequenceNumber = sequenceNumber;
		// With a null modification only the sequence number is set; code, stock setting and
		// inactive date keep their defaults.
		if (modification != null) {
			setCode(modification.getCode());
			setStockWithStandardSize(modification.isStockWithStandardSize());
			setDateInactive(modification.getDateInactive());
		}
	}

	public WorkOrderLine getWorkOrderLine() {
		return workOrderLine;
	}

	public void setWorkOrderLine(WorkOrderLine workOrderLine) {
		this.workOrderLine = workOrderLine;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public int getExecutedBy() {
		return executedBy;
	}

	public void setExecutedBy(int executedBy) {
		this.executedBy = executedBy;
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
