/*
 * Declares the persistence contract for CustomerDeliveryScheme records as an IPDPOChild. It adds
 * lookups, stores and deletes, most keyed by a customer id together with a delivery scheme id, day
 * id, stop id, route id or week number. Every method can throw ServerArchipelException, so callers
 * must handle a failure on each read or write. Several operations come in overloads that add an
 * extra filter argument such as active, a date, a route id or considerWeekNrMAX.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

public interface IPDCustomerDeliveryScheme extends IPDPOChild<CustomerDeliveryScheme> {

	/**
	 * Takes customer, delivery scheme and day ids, one id more than deleteCustomerDeliverySchemes
	 * below.
	 */
	void removeCustomerDeliveryScheme(long customerId, long deliverySchemeId, long dayId) throws ServerArchipelException;

	/**
	 * deliverySchemes is a raw ArrayList, so its element type is not checked at compile time; the
	 * create flag and activationDate are passed with it, and the result is a boolean.
	 */
	boolean storeCustomerDeliverySchemes(long customerId, long deliverySchemeId,
			ArrayList deliverySchemes, boolean create, Date activationDate) throws ServerArchipelException;
	
	/**
	 * The second long is a delivery scheme id here but a stop id in the overload that also takes
	 * considerWeekNrMAX, so switching overloads means changing that argument as well.
	 */
	public CustomerDeliverySchemePerWeek getCustomerDeliverySchemePerWeek(long customerId, long deliverySchemeId) throws ServerArchipelException;

	public void deleteCustomerDeliverySchemes(long customerId, long deliverySchemeId) throws ServerArchipelException;
	public void deleteCustomerDeliverySchemesForOneCustomer(long customerId) throws ServerArchipelException;
	
	public void deleteCustomerDeliveryDays(long customerId, long deliverySchemeId) throws ServerArchipelException;

	public void deleteRouteStops(long customerId, long deliverySchemeId) throws ServerArchipelException;
	/**
	 * Adds a day id to the two-argument deleteRouteStops above.
	 */
	public void deleteRouteStops(long customerId, long deliverySchemeId, long dayId) throws ServerArchipelException;

	/**
	 * Takes only a delivery day id and no customer id, unlike most methods here.
	 */
	void cleanCustomerAndDepartmentDeliveryDays(long deliveryDayId) throws ServerArchipelException;
	
	/**
	 * day is an int here, while removeCustomerDeliveryScheme and other methods take a long day id,
	 * so the two values are not interchangeable.
	 */
	public ArrayList<DeliveryScheme> getCustomerDeliverySchemeForDay(long customerId, int day, boolean includePause) throws ServerArchipelException;
	
	/**
	 * Same arguments as the overload above, plus a route id.
	 */
	public ArrayList<DeliveryScheme> getCustomerDeliverySchemeForDay(long customerId, int day, boolean includePause, long routeId) throws ServerArchipelException;
	
	/**
	 * Returns a single DeliveryScheme rather than a list.
	 */
	public DeliveryScheme getMaxFreqCustomerDeliverySchemeForDay(long customerId, int day) throws ServerArchipelException;
	
	/**
	 * deliveryDaysState is a raw ArrayList, and effectiveWeekNumber is an int passed next to the
	 * long ids.
	 */
	public void storeDeliveryDays(long customerId, long deliverySchemeId, int effectiveWeekNumber, ArrayList deliveryDaysState) throws ServerArchipelException;
	
	public ArrayList loadAllInfo(long customerId) throws ServerArchipelException;

	/**
	 * There are three loadAllInfo overloads: customer only, customer with active, and customer
	 * with active and a date; all three return raw ArrayLists.
	 */
	public ArrayList loadAllInfo(long customerId, boolean active, Date date) throws ServerArchipelException;
	
	public ArrayList<Day> loadAllDeliveryDays(long customerId, long deliverySchemeId) throws ServerArchipelException;
	
	/**
	 * scheduleId is an int while the customer and stop ids are long; existsOtherDayWithDelivery
	 * below takes the same arguments.
	 */
	public boolean existsOtherSchemeWithDelivery(long customerId, long stopId, int scheduleId) throws ServerArchipelException;
	public boolean existsOtherDayWithDelivery(long customerId, long stopId, int scheduleId) throws ServerArchipelException;
	
	public void deleteCustomerDeliverySchemesWithoutRouteStop(long customerId, long distributionPointId, String delScheme) throws ServerArchipelException;

	/**
	 * Two-argument form of the loadAll overload documented below.
	 */
	public ArrayList loadAll(long customerId, boolean loadRoutes) throws ServerArchipelException;

	/**
	 * With loadRoutes, stopType 0 loads the routes of every stop type, n above 0 only those of
	 * stop type n and -n those of every stop type but n.
	 */
	public ArrayList loadAll(long customerId, boolean loadRoutes, int stopType) throws ServerArchipelException;
	
	/**
	 * Returns an int and takes a stop id; the overload near the end takes a delivery scheme id, a
	 * day and a route id instead.
	 */
	public int getNextDeliveryDay(long customerId, long stopId, int mapNumber, int weekNumber) throws ServerArchipelException;
	
	public boolean isCustomerDeliveredOnDay(long customerId, long stopId, int mapNumber, int weekNumber) throws ServerArchipelException;
	
	public boolean isCustomerDeliverySchemeDefined(long customerId, long stopId) throws ServerArchipelException;
	
	public ArrayList getAllDistinctCustomerDeliverySchemes(long customerId) throws ServerArchipelException;

	public String getDeliverySchemeCodeWithHighFreq(long customerId) throws ServerArchipelException;

	public CustomerDeliverySchemePerWeek getCustomerDeliverySchemePerWeek(long customerId, long stopId, boolean considerWeekNrMAX) throws ServerArchipelException;

	public ArrayList getCustomerDeliveryDaysForLogForProcessInactivateCustDS(long customerId, boolean isActive) throws ServerArchipelException;

	public void deleteCustomerDeliveryDay(long idCustomer, long idDay) throws ServerArchipelException;

	public void deleteDeliveryDayAndProductDeliveryDay(long idCustomer, long idDay) throws ServerArchipelException;

	public boolean existsDeliveryDay(long idCustomer, long idDay) throws ServerArchipelException;

	/**
	 * Adds an isActive flag to the two-argument existsDeliveryDay above.
	 */
	public boolean existsDeliveryDay(long idCustomer, long idDay, boolean isActive) throws ServerArchipelException;

	public boolean existsOtherBillingDay(long customerId, long idDay) throws ServerArchipelException;

	public void updateCustomerDeliverySchemsForProcessInactivateCustDS(long customerId, long schemeId, long dayId) throws ServerArchipelException;

	public int getNextDeliveryDay(long customerId, long deliverySchemeId, int day, int effectiveWeekNumber, long routeId)throws ServerArchipelException;

	public ArrayList loadAllInfo(long customerId, boolean active)throws ServerArchipelException;
	
	public ArrayList loadRoutes(long customerId, long deliverySchemeId, long dayId, int effectiveWeekNumber, boolean active)throws ServerArchipelException;

	ArrayList getRouteStopsForDeliverySchemeAndDay(long customerId, long deliverySchemeId, long dayId)throws ServerArchipelException;

	/**
	 * Keyed by a container route id and a date rather than by a customer id.
	 */
	public boolean existsDeliveryDayForMovedInRoute(long containerRouteId, Date latestStartDate, boolean isActive)throws ServerArchipelException;
	
	public ArrayList getDeliverySchemeForCustomerAndRoute(long customerId, long routeId)throws ServerArchipelException;
	
	public boolean existsDeliveryDayOfTypeOfMerchandise(long customerId, int typeOfMerchandise) throws ServerArchipelException;

	public CustomerDeliveryScheme getCustomerDeliverySchemeForDayAndScheme(long customerId, long deliverySchemeId, long dayId)throws ServerArchipelException;
	/**
	 * Customer-only form of loadAllDeliveryDays; the other form also takes a delivery scheme id.
	 */
	public ArrayList<Day> loadAllDeliveryDays(long customerId)throws ServerArchipelException;
	
}
