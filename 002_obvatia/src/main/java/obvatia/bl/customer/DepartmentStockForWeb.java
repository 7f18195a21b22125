package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

import java.sql.Time;

/**
 * Department stock for web of the customer data, as loaded and stored by its persistence delegate.
 */
public class DepartmentStockForWeb extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The distribution point is held by its ID only, not as an object.
	 */
	private long distributionPointID;
	/**
	 * A java.sql.Time holds a time of day only, with no date part.
	 */
	private Time orderingDeadlineTime;

	public DepartmentStockForWeb() {
		super();
	}

	public DepartmentStockForWeb(long id) {
		super(id);
	}

	public long getDistributionPointID() {
		return distributionPointID;
	}

	public void setDistributionPointID(long distributionPointID) {
		this.distributionPointID = distributionPointID;
	}

	public Time getOrderingDeadlineTime() {
		return orderingDeadlineTime;
	}

	public void setOrderingDeadlineTime(Time orderingDeadlineTime) {
		this.orderingDeadlineTime = orderingDeadlineTime;
	}
}
