package obvatia.dal.garment;

import obvatia.bl.garment.WearerInventoryCredit;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence contract for WearerInventoryCredit; the methods report database failures as ServerArchipelException.
 */
public interface IPDWearerInventoryCredit extends IPersistenceDelegate<WearerInventoryCredit> {

	/**
	 * Returns a raw ArrayList, so the element type is not checked at compile time and callers must
	 * cast each entry.
	 */
	public ArrayList getNotCreditedWearerInventoryCredits(long customerID) throws ServerArchipelException;
}
