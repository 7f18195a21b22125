package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/**
 * One line of a delivery load, in its sort position.
 */
public class DeliveryLoadDetail extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Place of the line in the sort order of its load; 0 until set.
	 */
	private int sortPosition;

	public DeliveryLoadDetail() {
		super();
	}

	public DeliveryLoadDetail(long id) {
		super(id);
	}

	public int getSortPosition() {
		return sortPosition;
	}

	public void setSortPosition(int sortPosition) {
		this.sortPosition = sortPosition;
	}
}
