package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * DTOGarmentSalesHistory: read-only values of the garment module, filled by a query and passed to the caller.
 */
public class DTOGarmentSalesHistory extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * A primitive long, so an unset cost center reads as 0 and cannot be null.
	 */
	private long costCenterID;

	public DTOGarmentSalesHistory() {
		super();
	}

	public DTOGarmentSalesHistory(long id) {
		super(id);
	}

	public long getCostCenterID() {
		return costCenterID;
	}

	public void setCostCenterID(long costCenterID) {
		this.costCenterID = costCenterID;
	}

}
