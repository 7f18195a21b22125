package obvatia.dal.customer;

import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of first delivery scheme rows.
 */
public interface IPDFirstDeliveryScheme {

	/**
	 * This interface has no IPersistenceDelegate base, so this query is all it offers.
	 */
	public ArrayList getAllFirstDeliverySchemesForRA(long plantID) throws ServerArchipelException;
}
