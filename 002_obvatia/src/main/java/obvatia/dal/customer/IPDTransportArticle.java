package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.TransportArticle;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence contract for transport articles.
 */
public interface IPDTransportArticle extends IPersistenceDelegate<TransportArticle> {

	/**
	 * Method to retrieve the default transporatarticle
	 * (isdefaulttransporatble = true)
	 * 
	 * @return
	 */
	PersistentObject getDefaultTransportArticle() throws ServerArchipelException;
}
