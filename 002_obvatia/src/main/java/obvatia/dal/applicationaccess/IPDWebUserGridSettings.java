/*
 * Adds to the generic grid settings delegate one lookup by web user and page.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.WebUserGridSettings;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the web user grid settings records.
 */
public interface IPDWebUserGridSettings extends IPersistenceDelegate<WebUserGridSettings> {

	/**
	 * The page is a string key; the answer is one WebUserGridSettings.
	 */
	public WebUserGridSettings getByWebUserIDAndPage(long webUserID, String page) throws ServerArchipelException;

}
