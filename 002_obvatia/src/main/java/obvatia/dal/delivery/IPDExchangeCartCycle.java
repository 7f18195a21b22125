package obvatia.dal.delivery;

import obvatia.bl.delivery.ExchangeCartCycle;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

/**
 * All access to the database regarding the products that cycle with an exchange cart.
 */
public interface IPDExchangeCartCycle extends IPersistenceDelegate<ExchangeCartCycle> {

	/**
	 * Keyed by the container ID, not by an exchange cart ID.
	 */
	public List<ExchangeCartCycle> getProductsLinkedToExchangeCart(long containerID) throws ServerArchipelException;
}
