/*
 * Currency persistence contract that adds code, business-unit and decimals lookups.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Currency;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of currency rows.
 */
public interface IPDCurrency extends IPersistenceDelegate<Currency> {

	public String getCurrencyCode(long currencyID) throws ServerArchipelException;

	public Currency getPlantCurrencyByBU(long currentBusinessUnitID) throws ServerArchipelException;

	/**
	 * Returns decimals as an int for one currency ID.
	 */
	public int getCurrencyDecimals(long currencyID) throws ServerArchipelException;
}
