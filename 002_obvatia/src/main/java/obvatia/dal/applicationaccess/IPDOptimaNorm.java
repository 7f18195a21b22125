package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.OptimaNorm;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of the optima norms per plant department and day.
 */
public interface IPDOptimaNorm extends IPersistenceDelegate<OptimaNorm> {

	/**
	 * All norms of the plant for the day.
	 */
	public ArrayList getAllOptimaNormOnDay(long plantID, long dayID) throws ServerArchipelException;
}
