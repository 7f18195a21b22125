package obvatia.dal.delivery;

import obvatia.bl.delivery.ReferenceWeighing;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

/**
 * All access to the database regarding the reference weighings of the customers.
 */
public interface IPDReferenceWeighing extends IPersistenceDelegate<ReferenceWeighing> {

	/**
	 * True when the customer has another reference weighing of the weighing category with a later
	 * weighing date than the given one.
	 */
	public boolean existAnotherReferenceWeighingWithHigherDate(long customerID, long weighingCategoryID, Date weighingDate,
			long referenceWeighingID) throws ServerArchipelException;
}
