package obvatia.dal.customer;

import obvatia.bl.customer.Language;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of language rows.
 */
public interface IPDLanguage extends IPersistenceDelegate<Language> {

	public Language getLanguageForCustomer(long customerID) throws ServerArchipelException;

	/**
	 * Returns a whole Language object for the customer, not a code string.
	 */
	public Language getLanguageCode(long customerID) throws ServerArchipelException;

	/**
	 * Looks up by a String code, like getLanguageForCode.
	 */
	public Language getDefaultLanguageForMenu(String code) throws ServerArchipelException;

	public Language getLanguageForCode(String code) throws ServerArchipelException;

	/**
	 * Clears the cached languages, so they are read again on next use.
	 */
	public void reset();
}
