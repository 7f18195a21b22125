/*
 * Persistent record holding one CleanroomBatch reference. The reference is null after either
 * constructor until setCleanroomBatch is called, and nothing here checks it.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;

/**
 * Link between a sterilization run and a cleanroom batch.
 */
public class SterilizationRunPerCRB extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private CleanroomBatch cleanroomBatch;

	public SterilizationRunPerCRB() {
		super();
	}

	public SterilizationRunPerCRB(long id) {
		super(id);
	}

	public CleanroomBatch getCleanroomBatch() {
		return cleanroomBatch;
	}

	public void setCleanroomBatch(CleanroomBatch cleanroomBatch) {
		this.cleanroomBatch = cleanroomBatch;
	}
}
