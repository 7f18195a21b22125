/*
 * Persistent allocation record that links a back order and its execution to a work order line. It
 * also keeps plain ids of an SD order, its order line and a running number group, with a sequence
 * number, quantity and run flag. Each accessor just stores or returns its field, and active is the
 * only field that starts with a value other than the default.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Back order allocation wol of the garment module, with the values its persistence delegate loads and stores.
 */
public class BackOrderAllocationWOL extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private BackOrderWOL backOrderWOL;
	private BackOrderExecutionWOL backOrderExecutionWOL;
	/**
	 * These three are raw ids, not loaded objects, and stay 0 until set.
	 */
	private long runningNumberGroupID;
	private WorkOrderLine workOrderLine;
	private long sdOrderID;
	private long sdOrderLineID;
	private int sequenceNumber;
	private int quantity;
	/**
	 * Int code; no values are defined or checked here.
	 */
	private int runFlag;
	/**
	 * Starts true, so a new allocation counts as active until setActive(false) is called.
	 */
	private boolean active = true;

	public BackOrderAllocationWOL() {
		super();
	}

	public BackOrderAllocationWOL(long id) {
		super(id);
	}

	public BackOrderWOL getBackOrderWOL() {
		return backOrderWOL;
	}

	public void setBackOrderWOL(BackOrderWOL backOrderWOL) {
		this.backOrderWOL = backOrderWOL;
	}

	public BackOrderExecutionWOL getBackOrderExecutionWOL() {
		return backOrderExecutionWOL;
	}

	public void setBackOrderExecutionWOL(BackOrderExecutionWOL backOrderExecutionWOL) {
		this.backOrderExecutionWOL = backOrderExecutionWOL;
	}

	public long getRunningNumberGroupID() {
		return runningNumberGroupID;
	}

	public void setRunningNumberGroupID(long runningNumberGroupID) {
		this.runningNumberGroupID = runningNumberGroupID;
	}

	public WorkOrderLine getWorkOrderLine() {
		return workOrderLine;
	}

	public void setWorkOrderLine(WorkOrderLine workOrderLine) {
		this.workOrderLine = workOrderLine;
	}

	public long getSdOrderID() {
		return sdOrderID;
	}

	public void setSdOrderID(long sdOrderID) {
		this.sdOrderID = sdOrderID;
	}

	public long getSdOrderLineID() {
		return sdOrderLineID;
	}

	public void setSdOrderLineID(long sdOrderLineID) {
		this.sdOrderLineID = sdOrderLineID;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getRunFlag() {
		return runFlag;
	}

	public void setRunFlag(int runFlag) {
		this.runFlag = runFlag;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
