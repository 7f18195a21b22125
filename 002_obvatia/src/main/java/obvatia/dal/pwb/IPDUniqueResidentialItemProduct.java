/*
 * Declares persistence for the products tied to unique residential items, extending the generic
 * delegate for UniqueResidentialItemProduct. It lists products per client and per business unit,
 * finds delayed products by product ID, and builds a distinct product, size and finishing-method
 * list. Several methods return a raw ArrayList, so callers cast the elements.
 */
package obvatia.dal.pwb;

import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.pwb.UniqueResidentialItemProduct;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

public interface IPDUniqueResidentialItemProduct extends IPersistenceDelegate<UniqueResidentialItemProduct> {

	public ArrayList<CustomerProdSizeFM> getProductsInfoPerClient(long customerID, long businessUnitID) throws ServerArchipelException;
	public ArrayList getDelayedProducts(long product_id) throws ServerArchipelException;
	public ArrayList getAllUniqueResidentialItemProducts(long customerID,long businessUnitID)throws ServerArchipelException;
	public ArrayList getAllUniqueResidentialItems(long clientID)throws ServerArchipelException;
	/**
	 * One entry per distinct product, size and finishing-method combination of the client's items.
	 */
	public List<UniqueResidentialItemProduct> getDistinctProductSizeFm(long clientID) throws ServerArchipelException;
}
