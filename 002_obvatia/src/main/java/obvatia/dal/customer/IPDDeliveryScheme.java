/*
 * Declares persistence for DeliveryScheme objects and adds many specialised queries. Several are
 * keyed by a product, size and finishing method triple; others are keyed by route stop, route and
 * customer, day, or language. Most return raw ArrayLists whose elements callers must cast. Every
 * added method reports failures as ServerArchipelException.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.Language;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Persistence of delivery scheme rows.
 */
public interface IPDDeliveryScheme extends IPersistenceDelegate<DeliveryScheme> {

	/**
	 * Keyed by a distribution point together with the product, size and finishing method IDs.
	 */
	public ArrayList getDeliverySchemesThroughPLPDP(long distribPointID, long prodID, long sizeID, long fmID) throws ServerArchipelException;

	/**
	 * Uses the same product, size and finishing method triple as the query above, but keyed by
	 * customer, and returns a single DeliveryScheme.
	 */
	public DeliveryScheme getHighestFreqDelSchemePerCustomerPLPC(long customerID, long prodID, long sizeID, long fmID) throws ServerArchipelException;

	/**
	 * Takes a route, a customer, a driving date and a Calendar, and returns a java.sql.Date.
	 */
	public Date getDeliveryDateExchangeMethod4(long routeID, long customerID, Date drivingDate, Calendar cal) throws ServerArchipelException;

	/**
	 * Keyed by route stop ID, like getDeliverySchemesPerRouteStop, with a name that restricts it
	 * to active schemes.
	 */
	public ArrayList getActiveDeliverySchemesForRouteStop(long routeStopID) throws ServerArchipelException;

	/**
	 * Takes a day ID and a DeliveryScheme object as the filter.
	 */
	public ArrayList getDeliverySchemesAndRoutesForCustomerScreen(long dayID, DeliveryScheme dScheme) throws ServerArchipelException;

	public ArrayList getDeliverySchemesPerRouteStop(long routeStopID) throws ServerArchipelException;

	public ArrayList getAllDeliveryFrequencies() throws ServerArchipelException;

	/**
	 * Takes a Language argument, the only language-dependent query here.
	 */
	public ArrayList getCollectionForPDA(Language language) throws ServerArchipelException;

	/**
	 * Maps a String code to an int frequency.
	 */
	public int getDeliverySchemeFrequencyForCode(String deliverySchemeCode) throws ServerArchipelException;

	/**
	 * Compares two DeliveryScheme objects, yet is declared to throw ServerArchipelException.
	 */
	public boolean matchDeliveryScheme(DeliveryScheme dScheme1, DeliveryScheme dScheme2) throws ServerArchipelException;
}
