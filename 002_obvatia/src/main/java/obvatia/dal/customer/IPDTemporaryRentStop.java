/*
 * Declares one date query on its own, without extending IPersistenceDelegate, so an implementer
 * takes on no generic entity operations through it.
 */
package obvatia.dal.customer;

import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Persistence of temporary rent stop rows.
 */
public interface IPDTemporaryRentStop {

	/**
	 * Takes five primitive ids plus a window from dateActive to cancellationDate, and returns a
	 * raw ArrayList that callers must cast.
	 */
	public ArrayList allDatesFortemporaryRentStopForRent(long custID, long productID, long sizeDefinitionID, long finishingMethodID, long distributionPointID, Date dateActive, Date cancellationDate) throws ServerArchipelException;
}
