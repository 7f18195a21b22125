package obvatia.dal.garment;

import obvatia.bl.garment.WorkOrderReferenceCustomer;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

/**
 * Persistence contract for WorkOrderReferenceCustomer; the methods report database failures as ServerArchipelException.
 */
public interface IPDWorkOrderReferenceCustomer extends IPersistenceDelegate<WorkOrderReferenceCustomer> {

	/**
	 * Stores expectedCompleteDate on the row of the given reference number and customer; a
	 * database failure surfaces as ServerArchipelException.
	 */
	public void updateExpectedCompleteDateForReference(Date expectedCompleteDate, long workOrderReferenceNumberID, long customerID) throws ServerArchipelException;
}
