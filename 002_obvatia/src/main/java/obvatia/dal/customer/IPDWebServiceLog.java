/*
 * Adds a lookup by message and application and a bulk removal to the WebServiceLog delegate.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.WebServiceLog;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of web service log rows.
 */
public interface IPDWebServiceLog extends IPersistenceDelegate<WebServiceLog> {

	/**
	 * Both keys are strings, and messageID together with application selects one WebServiceLog.
	 */
	public WebServiceLog getWebSrvLog(String messageID, String application) throws ServerArchipelException;

	/**
	 * cleanDays is an int day count, while the result is a long.
	 */
	public long removeFromDate(int cleanDays) throws ServerArchipelException;
}
