/*
 * Adds to the generic web portal event delegate a timestamp lookup, a session query and two event
 * creators.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.WebEventType;
import obvatia.bl.applicationaccess.WebPortalEvent;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of the web portal event records.
 */
public interface IPDWebPortalEvent extends IPersistenceDelegate<WebPortalEvent> {

	/**
	 * The timestamp comes back as a long, not a Timestamp.
	 */
	public long getLastWebActiveTimestamp(long wearerID) throws ServerArchipelException;

	/**
	 * Answers an untyped ArrayList; the flag narrows to the current plant.
	 */
	public ArrayList getActiveWebUserSessions(boolean onlyCurrentPlant) throws ServerArchipelException;

	/**
	 * Both creators answer a long; this one takes a customer id, the next does not.
	 */
	public long createWebPortalEventForMobileApp(long webUserID, long customerID, WebEventType webEventType, String details) throws ServerArchipelException;

	public long createWebPortalEventForSITagMobileApp(long webUserID, WebEventType webEventType, String details) throws ServerArchipelException;

}
