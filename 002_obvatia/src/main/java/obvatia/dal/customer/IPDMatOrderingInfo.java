/*
 * Extends IPersistenceDelegate for MatOrderingInfo with two lookups, each keyed by a plpcID.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.MatOrderingInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of mat ordering info rows.
 */
public interface IPDMatOrderingInfo extends IPersistenceDelegate<MatOrderingInfo> {

	public boolean isLogoMat(long plpcID) throws ServerArchipelException;

	/**
	 * A mandatory flag is passed next to the plpcID in this lookup.
	 */
	public MatOrderingInfo getMatOrderingInfo(long plpcID, boolean mandatory) throws ServerArchipelException;
}
