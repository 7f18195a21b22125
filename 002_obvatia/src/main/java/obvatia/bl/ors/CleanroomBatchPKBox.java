/*
 * Describes one numbered box of a cleanroom batch for one batch customer, with a deleted flag; the
 * class does nothing beyond storing and returning these four values.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;

/**
 * Box of a cleanroom batch per customer.
 */
public class CleanroomBatchPKBox extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The box number is a long kept apart from the persistent id; nothing here makes it unique
	 * within a batch.
	 */
	private long boxNumber;
	/**
	 * Defaults to false, and setting it changes none of the box's other fields.
	 */
	private boolean deleted;
	private CleanroomBatchCustomer cleanroomBatchCustomer;
	private CleanroomBatch cleanroomBatch;

	public CleanroomBatchPKBox() {
		super();
	}

	public CleanroomBatchPKBox(long id) {
		super(id);
	}

	public long getBoxNumber() {
		return boxNumber;
	}

	public void setBoxNumber(long boxNumber) {
		this.boxNumber = boxNumber;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public CleanroomBatchCustomer getCleanroomBatchCustomer() {
		return cleanroomBatchCustomer;
	}

	public void setCleanroomBatchCustomer(CleanroomBatchCustomer cleanroomBatchCustomer) {
		this.cleanroomBatchCustomer = cleanroomBatchCustomer;
	}

	public CleanroomBatch getCleanroomBatch() {
		return cleanroomBatch;
	}

	public void setCleanroomBatch(CleanroomBatch cleanroomBatch) {
		this.cleanroomBatch = cleanroomBatch;
	}
}
