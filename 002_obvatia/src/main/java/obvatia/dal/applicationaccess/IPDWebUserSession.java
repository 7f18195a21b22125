/*
 * Adds to the generic web user session delegate a lookup by customer and a check by session id.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.WebUserSession;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the web user session records.
 */
public interface IPDWebUserSession extends IPersistenceDelegate<WebUserSession> {

	public WebUserSession getFirstWebuserSessionForCustomer(long custID) throws ServerArchipelException;

	/**
	 * Answers a boolean, unlike the customer lookup above, which answers a WebUserSession.
	 */
	public boolean getFirstWebuserSessionForSession(String webSessionID) throws ServerArchipelException;

}
