package obvatia.dal.garment;

import obvatia.bl.garment.ProductSortGroup;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence contract for ProductSortGroup; the methods report database failures as ServerArchipelException.
 */
public interface IPDProductSortGroup extends IPersistenceDelegate<ProductSortGroup> {

	/**
	 * This returns an untyped list for a single code.
	 */
	public ArrayList getDescriptionByCode(String productSortGroupCode) throws ServerArchipelException;
}
