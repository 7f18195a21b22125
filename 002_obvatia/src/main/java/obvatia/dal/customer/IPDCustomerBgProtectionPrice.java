package obvatia.dal.customer;

import obvatia.bl.customer.CustomerBgProtectionPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.util.ArrayList;

/**
 * Persistence of the Customer bg protection price records.
 */
public interface IPDCustomerBgProtectionPrice extends IPersistenceDelegate<CustomerBgProtectionPrice> {

	/**
	 * createOrStore
	 * @param PreparedStatement statement, CustomerBgProtectionPrice customerbgprotectionprice ,long sysUserID, boolean createOperation
	 * @return new id in case of creation OR 0 in case of edit/store
	 * @throws Exception
	 */
	public long createOrStore(PreparedStatement stmt, CustomerBgProtectionPrice customerbgprotectionprice, long sysUserID, boolean createOperation) throws Exception;

	/**
	 * getAllCustomerBgProtectionPrices
	 * @param ProductListPerCustomer plpc
	 * @param int price component
	 * @return ArrayList of CustomerBgProtectionPrice
	 * @throws ServerArchipelException
	 */
	public ArrayList<CustomerBgProtectionPrice> getAllCustomerBgProtectionPrices(ProductListPerCustomer plpc, int priceComponent) throws ServerArchipelException;

	/**
	 * getCollectionExtended
	 * @param SelectionCriteria sc
	 * @return ArrayList of CustomerBgProtectionPrice
	 * @throws ServerArchipelException
	 */
	public ArrayList<CustomerBgProtectionPrice> getCollectionExtended(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * findCustomerBgProtectionPrice
	 * @param long customerID
	 * @param long productID
	 * @param long sizeDefinitionID
	 * @param Date date
	 * @param boolean searchPriorTo
	 * @param boolean searchAny
	 * @param int priceComponent
	 * @return GenericPrice
	 * @throws ServerArchipelException
	 */
	public GenericPrice findCustomerBgProtectionPrice(long customerID, long productID, long sizeDefinitionID, java.sql.Date date, boolean searchPriorTo, boolean searchAny, int priceComponent) throws ServerArchipelException;

	/**
	 * isCustomerBgProtectionDefined
	 * @param long customerID
	 * @return boolean
	 * @throws ServerArchipelException
	 */
	public boolean isCustomerBgProtectionDefined(long customerID) throws ServerArchipelException;
}
