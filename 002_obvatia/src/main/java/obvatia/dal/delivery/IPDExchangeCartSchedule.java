package obvatia.dal.delivery;

import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.ExchangeCartSchedule;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

/**
 * All access to the database regarding the delivery schedules of the exchange carts.
 */
public interface IPDExchangeCartSchedule extends IPersistenceDelegate<ExchangeCartSchedule> {

	/**
	 * Schedules of the exchange cart; unlike the next method, no customer narrows the result.
	 */
	public List<ExchangeCartSchedule> getSchedulesForExchangeCart(long exchangeCartID) throws ServerArchipelException;

	/**
	 * Same lookup as above, restricted to the customer.
	 */
	public List<ExchangeCartSchedule> getExchangeCartSchedulesCollection(long exchangeCartID, long customerID) throws ServerArchipelException;

	/**
	 * Delivery schemes used for exchange carts of the customer on the delivery day.
	 */
	public List<DeliveryScheme> getDeliverySchemesForExchangeCartDay(long dayID, long customerID) throws ServerArchipelException;

	/**
	 * True when the delivery scheme is used by an exchange cart schedule of the customer.
	 */
	public boolean isDeliverySchemeInUseForExchangeCart(long deliverySchemeID, long customerID) throws ServerArchipelException;

	/**
	 * Delivery scheme of the exchange cart of the customer on the delivery day; null when none.
	 */
	public DeliveryScheme getDeliveryScheme(long containerID, long customerID, long deliveryDayID, long scheduleType)
			throws ServerArchipelException;
}
