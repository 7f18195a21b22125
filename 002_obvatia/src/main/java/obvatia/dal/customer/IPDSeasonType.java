/*
 * Adds one yes/no check against PLPC rows to the SeasonType delegate.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.SeasonType;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of season type rows.
 */
public interface IPDSeasonType extends IPersistenceDelegate<SeasonType> {

	/**
	 * The result is a primitive boolean, so callers get true or false or an exception, never null.
	 */
	public boolean existsPLPCForSeasonType(long seasonTypeID) throws ServerArchipelException;
}
