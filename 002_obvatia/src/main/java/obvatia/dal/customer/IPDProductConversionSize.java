/*
 * Declares the ProductConversionSize persistence contract: the generic IPersistenceDelegate
 * operations plus two lookups. One returns a bare size ID and the other a full
 * ProductConversionSize object.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.ProductConversionSize;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of product conversion size rows.
 */
public interface IPDProductConversionSize extends IPersistenceDelegate<ProductConversionSize> {

	/**
	 * Returns a primitive long ID rather than a ProductConversionSize, so the result cannot be
	 * null. Callers wanting the full row use getProductConversionSize.
	 */
	public long getSizeToConvertTo(long productConversionID, long sourceSizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	/**
	 * Keyed by pc_toID and a size definition ID, while getSizeToConvertTo takes a conversion ID, a
	 * source size and a finishing method.
	 */
	public ProductConversionSize getProductConversionSize(long pc_toID, long sizeDefinitionID) throws ServerArchipelException;
}
