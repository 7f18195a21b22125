package obvatia.dal.delivery;

import obvatia.bl.delivery.AllocationStatus;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

/**
 * All access to the database regarding the allocation status of the replenishment of a
 * consumption point.
 * @see obvatia.bl.delivery.AllocationStatus
 */
public interface IPDAllocationStatus extends IPersistenceDelegate<AllocationStatus> {

	/**
	 * Returns the ID of the allocation status of the consumption point for the replenishment
	 * schedule and requested delivery date, or -1 when there is none.
	 */
	public long getAllocationStatusForConsumptionPoint(Date requestedDeliveryDate, long replenishmentScheduleID,
			long consumptionPointID) throws ServerArchipelException;
}
