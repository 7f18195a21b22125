package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.RouteAssistantTransaction;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

/**
 * All access to database regarding the routes at Archipel
 * @see obvatia.bl.delivery.RouteStop
 */

public interface IPDRouteStop extends IPDPOChild<RouteStop> {
	
 	/**
	 * 
	 * @return the maximum sequence number + 1
	 * @param route
	 */
	public int getMaxSequenceNumber(PersistentObject route) throws ServerArchipelException ;
	/**
	 * The stop of the customer active on the date on a route driving that day.
	 * @param customerId customer
	 * @param date delivery date
	 * @param deliveryPointId delivery point, -2 for any
	 * @param businessUnitId business unit whose plant's routes are searched, -1 for all
	 * @return the first stop in route and stop sequence, null when none
	 * @throws ServerArchipelException
	 */
	public RouteStop getRouteStopForCustomerForDate(long customerId, Date date, long deliveryPointId, long businessUnitId) throws ServerArchipelException ;
	
	/**
	 * Stops (no slip stops) of the route control's route active on fromDate (the original driving
	 * date when null) at customers of the invoice frequency, on routes of the business unit's plant;
	 * bSortByStopSequence sorts by stop sequence (sorting type 1), otherwise by customer.
	 */
	public ArrayList<RouteStop> getRouteStopsAtCustomersToInvoice(RouteControl theRClTmp, Date fromDate, BusinessUnit plantBUTmp,
			InvoiceFrequency invFrequency, boolean bSortByStopSequence) throws ServerArchipelException;
	/**
	 * Overload without date and invoice frequency filters.
	 */
	public ArrayList<RouteStop> getRouteStopsAtCustomersToInvoice(RouteControl theRClTmp, BusinessUnit plantBUTmp, boolean bSortByStopSequence) throws ServerArchipelException;
	/**
	 * Stops of the route control's route active on its driving date; perCustomer keeps the first
	 * stop of each customer (put-up report per customer).
	 */
	public ArrayList<RouteStop> getRouteStopsAtCustomersToDeliver(RouteControl theRouteControl, boolean perCustomer) throws ServerArchipelException;
	/**
	 * Gets all RouteStops at customers for specified route. 
	 * This is used to check if there are any Route Stops that need to be 
	 * included in the consignment upload (independent of invoicing) so that 
	 * it can be discovered if any new customers need to be added etc.
	 * @param routeId
	 * @return ArrayList
	 */
	public ArrayList<RouteStop> getRouteStopsAtCustomersToConsignment(long routeId) throws ServerArchipelException;
	/**
	 * Same as the previous method but limited to the consignment date.
	 */
	public ArrayList<RouteStop> getRouteStopsAtCustomersToConsignment(long routeId, Date consDate) throws ServerArchipelException;
	/** 
	 * This is used to get a customer's first RouteStop. It is necessary to 
	 * first sort by RouteStop.DateStart and then by RouteStop.SequenceNumber
	 * @param customerId, xdate
	 * @return RouteStop 
	 */
	public RouteStop getFirstRouteStopForCustomer(long customerId, Date xdate) throws ServerArchipelException;
	
	/**
	 * Garment stops of the customer in the plant; futureRS also includes stops that start in the
	 * future.
	 */
	public ArrayList<RouteStop> getRouteStopForCustomerForGarments(long customerId, long plantId) throws ServerArchipelException;
	public ArrayList<RouteStop> getRouteStopForCustomerForGarments(long customerId, long plantId, boolean futureRS) throws ServerArchipelException;
	/**
	 * The boolean overloads add stops that start in the future and future customers.
	 */
	public ArrayList<RouteStop> getRouteStopForCustomer(long customerId, long plantId, int routeNum) throws ServerArchipelException;
	public ArrayList<RouteStop> getRouteStopForCustomer(long customerId, long plantId, int routeNum, boolean futureRS) throws ServerArchipelException;
	public ArrayList<RouteStop> getRouteStopForCustomer(long customerId, long plantId, int routeNum, boolean futureRS, boolean futureCustomer) throws ServerArchipelException;
	
	/**
	 * Date overloads narrow the stop to one valid at currDate, or within currDate to tillDate.
	 */
	public RouteStop getRouteStopForCustomerForRoute(long customerId, long idRoute) throws ServerArchipelException;
	public RouteStop getRouteStopForCustomerForRoute(long customerId, long idRoute, Date currDate) throws ServerArchipelException;
	public RouteStop getRouteStopForCustomerForRoute(long customerId, long idRoute, Date currDate, Date tillDate) throws ServerArchipelException;
	/**
	 * currentLidPrintCode identifies the stop on the route.
	 */
	public int getNumberOfPrintedSoilTickets (long customerId, long idRoute, int currentLidPrintCode) throws ServerArchipelException;
	/**
	 * True if the lid print code on the route already belongs to another customer, so it cannot be
	 * used twice.
	 */
	public boolean isRouteStopDefinedForAnotherCustomer(long customerId, long idRoute, int currentLidPrintCode) throws ServerArchipelException;
	/**
	 * Despite the "is" name this returns a long; garments limits the check to garment stops.
	 */
	public long isRouteStopDefinedForCustomer(long customerId, long idRoute, int currentLidPrintCode, boolean garments) throws ServerArchipelException;
	public long isRouteStopDefinedForCustomer(long customerId, long idRoute, int currentLidPrintCode) throws ServerArchipelException;
	/**
	 * True when the route has at least one stop.
	 */
	public boolean isRouteStopDefinedForRoute(long idRoute) throws ServerArchipelException;
	/**
	 * Checks the customer's other stops, leaving out myRouteId, for garment delivery days.
	 */
	public boolean existsOtherStopsWithGarmentDeliveryDays(long customerId, long excludedStopId) throws ServerArchipelException;
	/**
	 * Despite its name this takes a day, not a route.
	 */
	public ArrayList getRouteStopsForCustomerAndRoute (long customerId, long day) throws ServerArchipelException;
	/**
	 * Counts the customer's stops on the given day.
	 */
	public int getNoOfRouteStopsForCustomerAndDay(long customerId, long day) throws ServerArchipelException;
	/**
	 * Stops of the customer not ended today at the delivery point on routes of the plant (0 or
	 * less: any); the garments overload counts garment stops only.
	 */
	public int getNoOfRouteStopsForCustomer(long customerId, long deliveryPointId, long plantId) throws ServerArchipelException;
	public int getNoOfRouteStopsForCustomer(long customerId, long deliveryPointId, long plantId, boolean garments) throws ServerArchipelException;
	/**
	 * Route list instructions as one String.
	 */
	public String getRouteListInstructions(long routeStopId) throws ServerArchipelException;
	public ArrayList getRouteStopsForCustomerAndPlant(long customerId, long plantId) throws ServerArchipelException;
	/**
	 * True when the customer has a stop on the route.
	 */
	public boolean hasRouteStopsForCustomerAndRoute(long customerId, long routeId) throws ServerArchipelException;
	
	/**
	 * Returns the contents of all sort batch definitions of the route stop.
	 */
	public ArrayList getAllSortBatchDefinitionsContents(long sortBatchId) throws ServerArchipelException;
	/**
	 * Contents of a single sort batch.
	 */
	public ArrayList getContentsPerSortBatch(long sortBatchId) throws ServerArchipelException;
	/**
	 * Stops of the customer on the driving day in the plant active on the date; deliveryPointId 0
	 * or less takes any delivery point.
	 */
	public ArrayList getAllRouteStopsForCustomerForDay(long customerId, long dayId, long plantId, long deliveryPointId, Date currentDate) throws ServerArchipelException;
	
	/**
	 * Business hours of the delivery point for a moved stop; the overload names the delivery point
	 * explicitly.
	 */
	public DeliveryPoint getBussHrsPerStop (Stop theMovedStop) throws ServerArchipelException;
	public DeliveryPoint getBussHrsPerStop (Stop theMovedStop, long deliveryPointId) throws ServerArchipelException;

	/** 
	 * This is used by the RouteInfo Exporter to insure that the find for the RouteStop is not matched to one of the "Slip RouteStops" AKA the endpoints for Billing
	 * @param rInfoRouteId route
	 * @param rInfoLidPrintCode lid print code
	 * @return RouteStop
	 */
	public RouteStop getRouteStopForRouteInfoExport(long rInfoRouteId, int rInfoLidPrintCode) throws ServerArchipelException ;
	/**
	 * Returns a prepared statement for repeated route info export lookups; the caller must close
	 * it, and it throws plain Exception.
	 */
	public java.sql.PreparedStatement prepareStatementRouteStopsForRouteInfoExport() throws Exception;
	
	/**
	 * Retrieves an array of customers that appear in a route
	 * @param routeId - The ID of the route
	 * @return ArrayList - An array of all customers
	 * @throws ServerArchipelException
	 */
	public ArrayList getCustomersForRoute (long routeId) throws ServerArchipelException;
	/**
	 * Delivery schemes linked to one route stop.
	 */
	public ArrayList<DeliveryScheme> getDeliverySchemePerStop (long routeStopId) throws ServerArchipelException;
	/**
	 * Gets the next StopNumber (#) for a group of RouteStops as long as they are 
	 * a group of new RouteStops (new RouteStops created at the same time have the 
	 * same PrimaryKey). This screen uses RouteStop's StopNumber for its mapping 
	 * to the siLidPrintCode. It is also necessary to ensure that StopNumber are 
	 * ascending in sequence for DeliveryScheme.Order for which there may be 
	 * multiple RouteStops, so the StopNumber is used as a sort.
	 *
	 * @return int (Max # + 1)
	 */
	public int getNextFreeStopNumber(RouteStop theRouteS) throws ServerArchipelException ;
	
	/**
	 * This function will return the routeStop of that customer for that
	 * route and that deliveryPoint. It is used in RouteStopForm access only
	 */
	public RouteStop getRouteStopForCustRouteDelPoint(long customerId, long routeId, long deliveryPointId) throws ServerArchipelException;
	/**
	 * Checks whether the stop number is free over dateStart to dateFinish; multipleSelect covers
	 * several stops chosen at once.
	 */
	public boolean isAllowedStopNumber(RouteStop theRouteS, Date dateStart, Date dateFinish, boolean multipleSelect) throws ServerArchipelException;
	/**
	 * Adds stops for the period from dateStart to dateFinish; check isAllowedStopNumber first.
	 */
	public void addRouteStops(RouteStop theRouteS, Date dateStart, Date dateFinish) throws ServerArchipelException;
	
	/**
	 * This function will get all the stops that have the same routeId and time (time from RouteStop) and customer
	 * If two routes have the same number but different ids then they are different
	 */
	public ArrayList getStopsToBeCancelled (RouteStop theRouteStop) throws ServerArchipelException;
	/**
	 * The stops of the route; onlyActive keeps the ones active today.
	 */
	public ArrayList loadAll(long routeId, boolean onlyActive) throws ServerArchipelException;
	/**
	 * Stops of the same kind as rs that lie in the future.
	 */
	public ArrayList getFutureStops(RouteStop rs) throws ServerArchipelException;
	
	/**
	 * Ends the standard deliveries of the route stop.
	 */
	public void endStandardDeliveries(RouteStop theRouteS) throws ServerArchipelException;
	/**
	 * Creates a permanent route stop from a route assistant transaction.
	 */
	public void createNewPermanentRouteStop(RouteAssistantTransaction theRouteAssistantTransaction) throws ServerArchipelException;
	/**
	 * Moved stop used for inscan up to xwiseEnd.
	 */
	public RouteStop getMovedRouteStopForInscan(long plantId, Date xwiseEnd) throws ServerArchipelException;

	
	/**
	 * Status for each scheduled stop; forDel switches between the delivery and the pickup side.
	 */
	public ArrayList getStopsSatusBring(ArrayList alScheduledStops, boolean forDel) throws ServerArchipelException;
	/**
	 * Matching stop on the return route.
	 */
	public RouteStop getRouteStopForReturnRoute(RouteStop scheduledStop) throws ServerArchipelException;
	
	/**
	 * True when the customer has a stop active on the date on the route number (-1 any) and route
	 * (-1 any) driving on the day number (1 = Monday, 0 or less any).
	 */
	public boolean checkIfExistsRouteStop(int routeNumber, Date inScanDate, long routeId, long customerId, int dayNumber) throws ServerArchipelException;
	/**
	 * Shorter overload without route id and sequence.
	 */
	public boolean checkIfExistsRouteStop(int routeNumber, Date inScanDate, long customerId) throws ServerArchipelException;
	/**
	 * Marks the stop inactive instead of deleting it; the date overload sets the inactivation
	 * date.
	 */
	public void inactivateRouteStop(long stopId) throws ServerArchipelException;
	public void inactivateRouteStop(long stopId, Date inScanDate) throws ServerArchipelException;
	
	/**
	 * This function returns the last route of a certain customer defined in RouteStop
	 */
	public Route getMinRouteForCustomer(long customerId, Date tillDate) throws ServerArchipelException;
	
	/**
	 * The customer's stop on the route at the delivery point; onlyActive keeps a stop active today.
	 */
	public RouteStop getRouteStopForCustRouteDelPoint(long customerId, long routeId, long deliveryPointId, boolean onlyActive) throws ServerArchipelException;
	public ArrayList getCustomerAndDeliverySchemesForDateField(long customerId) throws ServerArchipelException;
	/**
	 * Puts the new contact person on the stops that had the replaced one.
	 */
	public void updateRouteStopForReplacedPerson(long oldPersonId, long newPersonId) throws ServerArchipelException;

	/**
	 * Throws SQLException directly, unlike the rest of this interface; results come back as an
	 * Integer keyed map.
	 */
	public java.util.Map<Integer, Object> callOnlineRouteChange(Date applyForDate, Date delDate, long routeStopId, String routeStopIDType,
			int action, long newRouteStopID, String newRouteStopIDType, int newSequenceNumber, String newRouteNumber, int newDay,
			long plantId, int setOfDays, String user, int currentRouteDay) throws java.sql.SQLException;
	
	/**
	 * This overload returns a list and takes a DeliveryPoint object.
	 */
	public ArrayList getRouteStopForCustRouteDelPoint(int stopNumber, long routeId, long customerId, DeliveryPoint delPoint) throws ServerArchipelException;
	/**
	 * Stores travel and service time in minutes.
	 */
	public void updateTravelAndServiceMinutes(long routeStopId, int travelMins, int serviceMins) throws ServerArchipelException;
	/**
	 * Stops needed to create a route control for the route.
	 */
	public ArrayList<RouteStop> getRouteStopsForRouteControlCreation(long routeId) throws ServerArchipelException;
	/**
	 * Returns a short, so values are limited to 32767.
	 */
	public short getFirstUniqueSequence(long routeId, int sequenceUsage) throws ServerArchipelException;
	
	/**
	 * returns list of RouteStop for the passed customerId
	 * @param customerId primary key of customer
	 * @return list of RouteStop
	 * @throws ServerArchipelException
	 */
	public ArrayList<RouteStop> getRouteStopForCustomer(long customerId)throws ServerArchipelException;
}
