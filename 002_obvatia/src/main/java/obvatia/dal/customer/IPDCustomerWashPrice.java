package obvatia.dal.customer;

import obvatia.bl.customer.CustomerWashPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

/**
 * Wash prices of the product list lines of a customer.
 */
public interface IPDCustomerWashPrice extends IPersistenceDelegate<CustomerWashPrice> {

	/**
	 * True when the product list line has a wash price of the price type for the product, size and finishing method.
	 */
	public boolean isWashPriceType(long productListPerCustomerID, int priceType, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	/**
	 * True when the only wash prices of the line for the product, size and finishing method are cost of goods prices.
	 */
	public boolean isOnlyCOGWashPrice(long productListPerCustomerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	/**
	 * Copies the wash prices of one product list line to another and returns the copies.
	 */
	public List<CustomerWashPrice> copyCustomerWashPrice(long fromProductListPerCustomerID, long intoProductListPerCustomerID) throws ServerArchipelException;
}
