package obvatia.dal.delivery;

import obvatia.bl.delivery.ExchangeCart;
import obvatia.bl.scan.MultiReadExchangeCartCleanReturn;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.List;

/**
 * All access to the database regarding the exchange carts of the customers.
 */
public interface IPDExchangeCart extends IPersistenceDelegate<ExchangeCart> {

	public List<ExchangeCart> getExchangeCartsForCustomer(long customerID) throws ServerArchipelException;

	public List<ExchangeCart> getCollectionForExchangeCart(SelectionCriteria criteria) throws ServerArchipelException;

	public boolean alreadyExistsExchangeCartForContainer(long containerID) throws ServerArchipelException;

	/**
	 * exchangeCartAction is passed apart from the criteria as a long.
	 */
	public List<ExchangeCart> getExchangeCartsForCustomerAndDay(SelectionCriteria criteria, long exchangeCartAction)
			throws ServerArchipelException;

	/**
	 * Unlike getExchangeCartsForCustomerAndDay, it takes no exchangeCartAction.
	 */
	public List<ExchangeCart> getExchangeCartsForCustomerAndDayCleanReturn(SelectionCriteria criteria) throws ServerArchipelException;

	/**
	 * Number of exchange carts counted in and scanned in at the distribution point on the pick up date.
	 */
	public DTONumber getCountedInAndScannedInExchangeCartsForDistrPoint(long distributionPointID, Date pickUpDate,
			int exchangeCartStay) throws ServerArchipelException;

	/**
	 * Keyed by the container ID, not by an exchange cart ID.
	 */
	public List<MultiReadExchangeCartCleanReturn> getProductsForExchangeCartCleanReturn(long containerID) throws ServerArchipelException;
}
