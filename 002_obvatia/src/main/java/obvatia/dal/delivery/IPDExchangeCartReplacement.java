package obvatia.dal.delivery;

import obvatia.bl.delivery.ExchangeCartReplacement;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * All access to the database regarding the containers that replace an exchange cart.
 * @see obvatia.bl.delivery.ExchangeCartReplacement
 */
public interface IPDExchangeCartReplacement extends IPersistenceDelegate<ExchangeCartReplacement> {

	/**
	 * Returns the ID of the exchange cart the container replaces with the given replacement type,
	 * or -1 when there is none.
	 */
	public long getExchangeCartReplacement(long containerID, int replacementType) throws ServerArchipelException;

	/**
	 * Returns the ID of the replacement record of the container for the replacement type, or -1.
	 */
	public long getExchangeCartReplacementID(long containerID, int replacementType) throws ServerArchipelException;

	/**
	 * Unlike the lookups above, this one filters on the exchange cart as well as the container.
	 */
	public long getContainerReplacementForExchangeCart(long exchangeCartID, long containerID, int replacementType)
			throws ServerArchipelException;

	/**
	 * Removes by container and replacement type, the same pair the lookups above take, not by
	 * record ID.
	 */
	public void removeExchangeCartReplacement(long containerID, int replacementType) throws ServerArchipelException;

	/**
	 * Primary ID of the container that replaces the exchange cart, or null when there is none.
	 */
	public String getContainerReplacingExchangeCart(long exchangeCartID) throws ServerArchipelException;
}
