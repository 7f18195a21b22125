package obvatia.dal.customer;

import obvatia.bl.customer.CountryCommInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of country comm info rows, implemented by PDCountryCommInfo.
 */
public interface IPDCountryCommInfo extends IPersistenceDelegate<CountryCommInfo> {
}
