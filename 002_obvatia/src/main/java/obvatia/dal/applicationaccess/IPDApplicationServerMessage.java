/*
 * Persistence contract for ApplicationServerMessage, adding two text lookups keyed by the
 * message's nested Type enum.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ApplicationServerMessage;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the application server message records.
 */
public interface IPDApplicationServerMessage extends IPersistenceDelegate<ApplicationServerMessage> {

	/**
	 * Needs only the message type, with no language parameter, and returns a String.
	 */
	public String getApplicationServerMessageFactoryDescriptionByType(ApplicationServerMessage.Type messageType) throws ServerArchipelException;

	/**
	 * Uses the same type key narrowed by a language ID and returns the message text as a String.
	 */
	public String getApplicationServerMessageByTypeAndLanguage(ApplicationServerMessage.Type messageType, long languageID) throws ServerArchipelException;

}
