package obvatia.dal.plant;

import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of the internal calculation settings of a business unit.
 */
public interface IPDBUInternalCalcInfo {

	/**
	 * Returns all internal calculation settings of the business unit.
	 */
	ArrayList loadAllBUInternalCalcInfos(long businessUnitID) throws ServerArchipelException;
}
