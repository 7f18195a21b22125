/*
 * Adds to the generic search settings delegate two lookups by web user and page.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.WebUserSearchSettings;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of the web user search settings records.
 */
public interface IPDWebUserSearchSettings extends IPersistenceDelegate<WebUserSearchSettings> {

	/**
	 * Narrows by property on top of user and page and answers one record, while the next method
	 * answers all records of the page.
	 */
	public WebUserSearchSettings getByWebUserIDPageAndProperty(long webUserID, String page, String property) throws ServerArchipelException;

	public ArrayList<WebUserSearchSettings> getSearchSettingsForPage(long webUserID, String page) throws ServerArchipelException;

}
