/*
 * Declares persistence for DefResidualValueScheme objects, adding two lookups by a market segment
 * and product group pair.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.DefResidualValueScheme;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of def residual value scheme rows.
 */
public interface IPDDefResidualValueScheme extends IPersistenceDelegate<DefResidualValueScheme> {

	/**
	 * Returns only the long ID for the pair.
	 */
	public long getDefaultResidualValueID(long marketSegmentID, long productGroupID) throws ServerArchipelException;

	/**
	 * Uses the same key pair as getDefaultResidualValueID but returns the whole scheme object.
	 */
	public DefResidualValueScheme getDefaultResidualValueScheme(long marketSegmentID, long productGroupID) throws ServerArchipelException;
}
