/*
 * Declares the ProductConversionFM persistence contract: the generic IPersistenceDelegate
 * operations plus one extra update, which, like the inherited calls, reports failure as
 * ServerArchipelException.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.ProductConversionFM;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of product conversion FM rows.
 */
public interface IPDProductConversionFM extends IPersistenceDelegate<ProductConversionFM> {

	/**
	 * The conversion ID comes first and the new finishing method ID last. The source and
	 * destination finishing method IDs sit between them and share the long type, so swapping them
	 * compiles silently. Callers must keep this order.
	 */
	public int updateFinishingMethodID(long pcID, long sourceFinishingMethodID, long destinationFinishingMethodID, long newFinishingMethodID) throws ServerArchipelException;
}
