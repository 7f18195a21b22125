/*
 * Declares persistence for ContactCategory, adding one lookup by language code that returns a
 * typed ArrayList.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDContactCategory extends IPersistenceDelegate<ContactCategory> {

    ArrayList<ContactCategory> getAllContactCategoriesForLanguageCode(String code) throws ServerArchipelException;
}
