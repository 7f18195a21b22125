package obvatia.dal.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Activity;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Persistence delegate for product groups per customer. Several methods throw SQLException
 * directly, not ServerArchipelException.
 */
public interface IPDProductGroupPerCustomer extends IPersistenceDelegate<ProductGroupPerCustomer> {
	/**
	 * Removes the product group per customer
	 *
	 * @param customerId
	 * @param productGroupId
	 * @throws ServerArchipelException
	 */
	public void removeProductGroupPerCustomer(long customerId, long productGroupId)
		throws ServerArchipelException;

	/**
	 * @param customerId
	 * @param productGroupId
	 * @return
	 * @throws SQLException
	 */
	public boolean existsProductGroupPerCustomer(long customerId, long productGroupId)
		throws SQLException;

	/**
     * Check if there are no active product list per customers which are linked
     * to the product group and customer
     * @param tableName
     * @param customerId
     * @param productGroupId
     * @return
     * @throws ServerArchipelException
     */
    public long checkForActiveLines(String tableName, long customerId, long productGroupId)
	throws ServerArchipelException;

   /**
    * Reports progress through the listener while setting the customer's product groups inactive
    * for the given activity.
    */
   public void setProductGroupPerCustomerInactive(ProxyCallbackProgressListener fcurs, Customer parent, Activity parent2) throws SQLException;

   /**
 * @param customerId
 * @param languageId
 * @param activeOnly
 * @return
 */
public ArrayList getAllProductGroupsPerCustomer(long customerId,
			long languageId, boolean activeOnly) throws ServerArchipelException;

/**
 * create a product group for a productlist per customer
 * used to copy a plpc without product group
 * @param productList
 * @param destinationId
 * @throws SQLException
 */
public void createProductGroupForDestinationPLPC(ProductListPerCustomer productList, long destinationId)
    throws SQLException;

/**
 * checks whether a business unit activity exists for the productlist per customer
 * @param productList
 * @return true if a business unit activity exists
 */
public boolean doesBusinessUnitActivityExists(ProductListPerCustomer productList)throws SQLException;
}
