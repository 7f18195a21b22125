package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/**
 * Loss of a unique item charged to a cost center.
 */
public class UniqueItemLoss extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The cost center is kept as a raw ID, 0 until set, whereas the item is a full reference that
	 * is null until set.
	 */
	private long costCenterID;
	private UniqueItem uniqueItem;

	public UniqueItemLoss() {
		super();
	}

	public UniqueItemLoss(long id) {
		super(id);
	}

	public long getCostCenterID() {
		return costCenterID;
	}

	public void setCostCenterID(long costCenterID) {
		this.costCenterID = costCenterID;
	}

	/** The lost unique item (its product, size, finishing method and values price the loss). */
	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}
}
