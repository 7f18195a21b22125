package obvatia.dal.customer;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.PersistentObject;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.springframework.stereotype.Repository;

/**
 * The plants of a contract of category 4 (table PLANTSPERRSCONTRACT: CONTRACT_ID, PLANT_ID); the
 * contract applies to the customers of routes of those plants. The contract holds the list as plants
 * (or their IDs).
 */
@Repository
public class PDPlantsPerRSContract implements IPDPlantsPerRSContract {

	/**
	 * Replaces the plants of the contract by those of the list (plants or plant IDs; each once). A
	 * null list leaves the plants as they are.
	 */
	@Override
	public void storeAll(long contractID, ArrayList plantsPerRSContractList) throws ServerArchipelException {
		// A null list returns before the delete. An empty list removes every plant of the
		// contract.
		if (plantsPerRSContractList == null) {
			return;
		}
		// The LinkedHashSet drops repeated plants but keeps the list's order for the inserts.
		LinkedHashSet<Long> plantIDs = new LinkedHashSet<Long>();
		for (Object o : plantsPerRSContractList) {
			long id = o instanceof PersistentObject ? ((PersistentObject) o).getID() : toLong(o);
			// Entries with an id of 0 or less are skipped.
			if (id > 0) {
				plantIDs.add(id);
			}
		}
		// Delete and reinsert rather than compare, so every kept plant gets the current user and
		// timestamp.
		execute("delete from PLANTSPERRSCONTRACT where CONTRACT_ID = ?", contractID);
		for (Long plantID : plantIDs) {
			execute("insert into PLANTSPERRSCONTRACT (CONTRACT_ID, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)", contractID, plantID,
					AppServer.getCurrentSysUserID(), now());
		}
	}
}
