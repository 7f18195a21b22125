/*
 * Contact person function persistence contract with an initialize hook and a lookup by language
 * code.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.ContactPersonFunction;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of contact person function rows, implemented by PDContactPersonFunction.
 */
public interface IPDContactPersonFunction extends IPersistenceDelegate<ContactPersonFunction> {

	/**
	 * Declares no checked exception, unlike the lookup below.
	 */
	public void initialize();

	/**
	 * Filters functions by a language code string.
	 */
	public ArrayList<ContactPersonFunction> getAllContactPersonFunctionsForLanguageCode(String languageCode) throws ServerArchipelException;
}
