package obvatia.dal.customer;

import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of plants per RS contract rows.
 */
public interface IPDPlantsPerRSContract {

	/**
	 * Replaces the rows for one contract from a raw list.
	 */
	public void storeAll(long contractID, ArrayList plantsPerRSContractList) throws ServerArchipelException;
}
