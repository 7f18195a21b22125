/*
 * Country persistence contract that adds lookups of taxable and customer countries and of plant
 * and currency IDs.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Country;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of country rows, implemented by PDCountry.
 */
public interface IPDCountry extends IPersistenceDelegate<Country> {

	/**
	 * Three overloads; the later ones add a country ID and then an exclude switch.
	 */
	public Country getTaxableCountry() throws ServerArchipelException;

	public Country getTaxableCountry(long countryID) throws ServerArchipelException;

	public Country getTaxableCountry(long countryID, boolean exclude) throws ServerArchipelException;

	public Country getTaxableCountryOfCustomer(long customer_id) throws ServerArchipelException;

	public Country getCountryForCustomerBU(long customerID) throws ServerArchipelException;

	/**
	 * Returns a bare ID, not a Country, as does getCurrencyIdForCountry.
	 */
	public long getCountryIdForPlant(long plantId) throws ServerArchipelException;

	public Country getCountryOfCustomer(long customer_id) throws ServerArchipelException;

	public Country getCountryForStockroom(long stockroomID) throws ServerArchipelException;

	public long getCurrencyIdForCountry(long countryId) throws ServerArchipelException;
}
