/*
 * Exchange rate lookup that does not extend IPersistenceDelegate, so it has no generic persistence
 * methods.
 */
package obvatia.dal.customer;

import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Persistence of currency exchange rate rows.
 */
public interface IPDCurrencyExchangeRate {

	/**
	 * Keyed by two currency IDs and a java.sql.Date invoice date.
	 */
	public ArrayList getExchangeRateForCurrenciesAndDate(long currencyID, long plantCountryCurrencyID, Date invoiceDate) throws ServerArchipelException;
}
