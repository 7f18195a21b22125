package obvatia.dal.customer;

import obvatia.bl.customer.ProductConvWrInventory;
import obvatia.bl.customer.ProductConversion;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of product conv wr inventory rows.
 */
public interface IPDProductConvWrInventory extends IPersistenceDelegate<ProductConvWrInventory> {

	/**
	 * Existence check only; the next method returns the matching IDs.
	 */
	public boolean existsWearerInventoryChanesForPhaseInProducts(long productConversionId) throws ServerArchipelException;

	/**
	 * Returns boxed Long IDs.
	 */
	public ArrayList<Long> getAllPhaseInWearerInventoriesForProductConversion(long productConversionId) throws ServerArchipelException;

	/**
	 * Takes the ProductConversion object, not its ID.
	 */
	public boolean hasOutstandingWorkOrdersForPhaseInProduct(ProductConversion pc) throws ServerArchipelException;

	/**
	 * The conversion record of the wearer inventory for the product conversion, null when none exists.
	 */
	public ProductConvWrInventory getUnique(long productConversionID, long wearerInventoryID) throws ServerArchipelException;
}
