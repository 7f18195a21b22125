package obvatia.dal.scan;

import obvatia.bl.customer.CustomerReissuePrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

/**
 * Persistence delegate for the reissue prices of the products of a customer.
 */
public interface IPDCustomerReissuePrice extends IPersistenceDelegate<CustomerReissuePrice> {

	/**
	 * The reissue price of the product list line valid on the date; null when none is valid.
	 */
	public CustomerReissuePrice getActualPrice(long productListPerCustomerID, Date date) throws ServerArchipelException;
}
