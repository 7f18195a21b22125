package obvatia.dal.delivery;

import obvatia.bl.delivery.ExchangeCartDeliveryStop;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

/**
 * All access to the database regarding the delivery stops of the exchange carts.
 */
public interface IPDExchangeCartDeliveryStop extends IPersistenceDelegate<ExchangeCartDeliveryStop> {

	/**
	 * Takes the exchange cart's own ID and a java.sql.Date day.
	 */
	public boolean existDeliveryStopsForExchangeCart(long exchangeCartID, Date date) throws ServerArchipelException;
}
