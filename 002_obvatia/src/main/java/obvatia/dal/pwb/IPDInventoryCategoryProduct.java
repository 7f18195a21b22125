/*
 * Declares data access for InventoryCategoryProduct records, held as children of a parent through
 * IPDPOChild, plus removal, listing, copying and lookup operations keyed by customer, inventory
 * category, product and tax group IDs. Every method may fail with ServerArchipelException.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.InventoryCategoryProduct;
import obvatia.callback.CallbackObject;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Data access for InventoryCategoryProduct, implemented by PDInventoryCategoryProduct.
 */
public interface IPDInventoryCategoryProduct extends IPDPOChild<InventoryCategoryProduct> {

	public void removeInventoryCategoryProduct(long parentID, long productID) throws ServerArchipelException;

	/**
	 * Returns a raw ArrayList, so callers must cast its elements.
	 */
	public ArrayList getAllAvailableProductsPerInventoryCategory(long customerID, long parentID, long taxGroupID, int useForInvoicing) throws ServerArchipelException;

	/**
	 * Takes a CallbackObject alongside the source and target inventory category, the target
	 * customer, an eraseProducts flag and a useForInvoicing int.
	 */
	public void copyProductsFromInventoryCategory(CallbackObject pl, long fromInventoryCategoryID, long toInventoryCategoryID, long toCustomerID , boolean eraseProducts, int useForInvoicing) throws ServerArchipelException;

	public boolean existsInventoryCategoryForProduct(long productID) throws ServerArchipelException;

	/**
	 * Returns a raw Hashtable, so its keys and values need casts.
	 */
	public Hashtable getAllInventoryCategoryUseForInvoicingPerCustomer(long customerID, long countryID) throws ServerArchipelException;
}
