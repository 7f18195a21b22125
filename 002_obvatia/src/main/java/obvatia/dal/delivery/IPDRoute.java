package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;
import obvatia.dto.delivery.DTOTSRouteInfo;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * All access to database regarding the routes at Archipel
 * @see obvatia.bl.delivery.Route
 */
public interface IPDRoute extends IPersistenceDelegate<Route> {

	/**
	 * Returns an untyped list of all routes driven on the given day; activeRoute is passed as a
	 * string, not as a boolean.
	 */
	public ArrayList getAllRoutesForDay(long dayID, String activeRoute) throws obvatia.exceptions.ServerArchipelException;
	public ArrayList getAllRoutesForDay(long dayID, long plantID, String activeRoute) throws obvatia.exceptions.ServerArchipelException;
	/**
	 * Adds a date to the day, plant and active route filters, so the result can be limited to
	 * routes driven on that date.
	 */
	public ArrayList getAllRoutesForDay(long dayID, long plantID, String activeRoute, Date date) throws obvatia.exceptions.ServerArchipelException;
	/**
	 * The boolean switches whether the routes packed on the day are selected instead of the
	 * plant's routes driven on the day.
	 */
	public ArrayList getAllRoutesForDay(long dayID, long plantID, String activeRoute, boolean isPackingDay) throws obvatia.exceptions.ServerArchipelException;	
	
	/**
	 * Restricts the day's routes of a plant to those linked to the given system user.
	 */
	public ArrayList getAllRoutesForDayAndSystemUser(long plantID, long userID,String day) throws obvatia.exceptions.ServerArchipelException;
	
	/**
	 * The routes of the day with a stop of the customer; deliveryPointID narrows them to one
	 * delivery point, and orderByDayNo sorts them by driving day instead of route number.
	 */
	public ArrayList getAllRoutesForCustomerForDay(long customerID, long dayID, long plantID, long deliveryPointID, boolean orderByDayNo,Date drivingDate) throws ServerArchipelException;
	/**
	 * Returns only active routes for the user and delivery day, as of dateUpdated.
	 */
	public ArrayList getAllActiveRoutesForTS(long plantID, long useriD, long deliveryDay, Date dateUpdated) throws ServerArchipelException;
	
	/**
	 * Lists the customers that are active on the route at dateUpdated, limited to the current
	 * plant.
	 */
	public ArrayList getAllActiveCustomersForRoute(long idRoute, long currentPlant, Date dateUpdated) throws ServerArchipelException;
	public ArrayList getAllRoutesForCombo(long plantID,String dayDesc) throws ServerArchipelException;
	/**
	 * Like getAllRoutesForCombo but without duplicate entries, for filling a selection list.
	 */
	public ArrayList getAllUniqueRoutesForCombo(long plantId, String dayDesc) throws ServerArchipelException;

	/**
	 * Returns a PersistentObject rather than a Route, so callers must cast; frequency is a byte,
	 * limiting it to -128..127.
	 */
	public PersistentObject getFirstRouteForCustomer(long plantId, long custId, long day, byte frequency) throws ServerArchipelException;
	
	/**
	 * Delivery schedule and sort batch are passed as strings in this overload and as numeric ids
	 * in the next one.
	 */
	public List<RouteStop> getCustomerRouteStopsToDeliver(Date delDate, long plantId, long custPlantId, String delSched,String sortBatch, 
			int deliveryScheme, int consignmentScheme) throws ServerArchipelException;
	/**
	 * Id based overload that also filters by route, delivery type and the print cluster slip flag.
	 */
	public List<RouteStop> getCustomerRouteStopsToDeliver(Date delDate, long plantId, long custPlantId, long routeId, long deliveryType, long printClusterSlip, long deliveryScheme, long consignmentScheme, long sortBatchId) throws ServerArchipelException;

	/**
	 * Returns the routes for soil counting, taken from the route controls of the given date and
	 * day.
	 */
	public ArrayList getAllSoilCountRoutesFromRouteControls (Date dateUpdated, long defaultPlantId, String dayDesc) throws ServerArchipelException; 
	/**
	 * All filtering comes from the SelectionCriteria object.
	 */
	public ArrayList getAllRoutesFromRouteControls(SelectionCriteria criteria) throws ServerArchipelException;

	/**
	 * Routes matching the criteria and any of the passed delivery schemes.
	 */
	public ArrayList getAllRoutesForSchemes(SelectionCriteria criteria, ArrayList<DeliveryScheme> schemes) throws ServerArchipelException;
	
	/**
	 * Takes two customer ids, custId and customerId; keep the argument order exactly as declared
	 * when calling.
	 */
	public RouteStop getRouteStopForCustomerAndDeliveryScheme ( long custId, long plantId,long plantIdCurrent, long deliveryType,long deliveryScheme, long customerId) throws ServerArchipelException;
	/**
	 * Same lookup as the previous overload, narrowed to the route stop valid on the given date.
	 */
	public RouteStop getRouteStopForCustomerAndDeliveryScheme ( long custId, long plantId,long plantIdCurrent, long deliveryType,long deliveryScheme, long customerId, Date date) throws ServerArchipelException;
	/**
	 * routeNumber is the route's number, not its database id.
	 */
	public Route getLastInRouteOfCustomer (long plantId, Date date, int routeNumber) throws ServerArchipelException;
	/**
	 * xwiseEnd is the end date of the search; the result is a list holding the route, the route
	 * stop and the date.
	 */
	public ArrayList getLastInRouteAndRouteStopAndDateOfCustomer(long customerId, Date xwiseEnd, int routeNum, long plantId) throws ServerArchipelException;
	/**
	 * previousStop selects the stop before the one found; customerPlantId is separate from the
	 * plant being searched.
	 */
	public ArrayList getLastInRouteAndRouteStopAndDateOfCustomer(long customerId, Date xwiseEnd, int routeNum, long customerPlantId, boolean previousStop, long plantId) throws ServerArchipelException;
	public ArrayList getAllDistinctRouteNumbersForCombo(long plantId) throws ServerArchipelException;
	/**
	 * Business unit that owns the route; the next method returns the business unit used for
	 * invoicing, which may differ.
	 */
	public BusinessUnit getBusinessUnitForRoute(long routeId) throws ServerArchipelException;
	public BusinessUnit getInvoiceBusinessUnitForRoute(long routeId) throws ServerArchipelException;
	/**
	 * Resolves a route from its number, numeric day and customer plant.
	 */
	public Route getRouteByNumberDayAndPlant(int routeNumber, long dayLong, long customerPlantId)throws ServerArchipelException;
	/**
	 * Sets the plant used by later calls of this delegate in the same session; it is state held
	 * across calls, not a database update.
	 */
	public void setPlantID(long plantId) throws ServerArchipelException;

	/** 
	 * This function returns the routes for a certain customer that are valid for a certain date
	 * In other words check if the date is between From and To
	 * If the To Date field is null, then it means will valid indefinitly till change
	 * @param plantId - srv client plant
	 * @param customerId - customer for which we search the routes
	 * @param day
	 * @param date
	 * @return valid routes
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllRoutesValidForDay(long plantId, long customerId, String day, Date date) throws obvatia.exceptions.ServerArchipelException;
	/**
	 * Routes with deliveries still pending for the customer from the given date on.
	 */
	public ArrayList getRoutesForPendingDeliveries(Date from, long plantId, long customerId) throws ServerArchipelException;
	
	/**
	 * deliveryScheme switches whether delivery schemes are taken into account when picking routes
	 * for the driving date.
	 */
	public ArrayList getAllRoutesForCustomerAndDrivingDate(long customerId, Date dateUpdated, boolean deliveryScheme) throws ServerArchipelException;
	public ArrayList getAllScansByRoute(SelectionCriteria crt) throws ServerArchipelException;
	/**
	 * All days on which the route number is driven in the plant.
	 */
	public ArrayList getAllDrivenDaysForRouteNoAndPlant(int routeNo, long plantId) throws ServerArchipelException;
	/**
	 * Fills the passed Route with the data needed to create a route control; it changes the
	 * argument and returns nothing.
	 */
	public void loadInfoForCreateRouteControl(Route theRoute) throws ServerArchipelException;
	
	/**
	 * Extends the date based day lookup with district code and route manager number ranges.
	 */
	public ArrayList getAllRoutesForDayDistrictRouteManager(long dayID, long plantID, String activeRoute, Date date, String minDistrictCode, String maxDistrictCode, long minRouteMgrNo, long maxRouteMgrNo) throws obvatia.exceptions.ServerArchipelException;
	public Route getRouteByCustomerAndDeliveryDate(long customerId,Date delDate ) throws ServerArchipelException;
	/**
	 * Returns the driving days as a single String, not a list.
	 */
	public String getAllDrivingsDaysForCustAndPlant(long plantId, long custPlantId) throws ServerArchipelException;
	/**
	 * sortBatchId is an int here while other methods use long ids.
	 */
	public Route getRouteIDForOutscanSortBatch (int sortBatchId, long bu, Date date) throws ServerArchipelException;
	/**
	 * activeCustomers limits the result to active customers.
	 */
	public ArrayList getLastInRouteAndRouteStopAndDateOfCustomer(long customerId, Date xwiseEnd, int routeNum, long customerPlantId, boolean previousStop, long plantId, boolean activeCustomers) throws ServerArchipelException;
	/**
	 * Adds a business unit filter to the previous overload.
	 */
	public ArrayList getLastInRouteAndRouteStopAndDateOfCustomer(long customerId, Date xwiseEnd, int routeNum, long customerPlantId, boolean previousStop, long plantId, boolean activeCustomers, long businessUnitId) throws ServerArchipelException;
	/**
	 * Route control data used to print bag tags for the selected date and route.
	 */
	public ArrayList<RouteControl> getRoutesInfoForBagTag(long defaultPlantId, Date dateSelected, Route route, long printClusterSlip) throws ServerArchipelException;
	/**
	 * The next four methods look for the next date of a moved or manual stop between fromDate and
	 * toDate.
	 */
	public Stop getNextDateFromMovedOutStops(Date fromDate, Date toDate, long routeId, long customerPlantId) throws ServerArchipelException;
	public Stop getNextDateFromMovedInStops(Date fromDate, Date toDate, long routeId, long customerPlantId)throws ServerArchipelException;
	/**
	 * sequence selects the stop within the route.
	 */
	public Stop getNextDateFromMovedInOrManualStops(Date fromDate, Date toDate, long routeId, long customerPlantId, int sequence) throws ServerArchipelException;
	/**
	 * Parameter order differs from the sibling methods: sequence comes before customerPlantId.
	 */
	public Stop getNextDateFromMovedStops (Date fromDate, Date toDate, long routeId,int sequence , long customerPlantId) throws ServerArchipelException;
	/**
	 * Builds the route number and description as one String for the scan display.
	 */
	public String getRouteNumberAndDescriptioForScanDisplay(long routeId, long defaultPlantId) throws ServerArchipelException;
	/**
	 * Tells whether the customer's stop on the route was visited on the given date.
	 */
	public boolean isRouteStopVisited(Date date, long routeId, long customerId) throws ServerArchipelException;
	public Route getRouteByRouteStop(long rsId)throws ServerArchipelException;
	/**
	 * Returns an id, not a Route.
	 */
	public long getRouteIDByDateAndPlant(int routeNumber, Date delDate, long currentPlant) throws ServerArchipelException;
	
	/**
	 * id is the route id; plant and depot are written together in one call.
	 */
	public void updatePlantIDAndDepotID(long selectedPlantId, long selectedDepotId, long id)throws ServerArchipelException;
	/**
	 * Previous driving date of the route with the given id.
	 */
	public Date getPreviousDrivingDateOfCurrentRouteID(long id) throws ServerArchipelException;
	
	/**
	 * Master list of route codes.
	 */
	public List<DTOCode> getRouteCodeMasterList() throws ServerArchipelException;
	
	/**
	 * gets the distinct route code and day id for the passed route id
	 * @param routeId primary key of route
	 * @return dto number
	 * @throws ServerArchipelException
	 */
	public DTONumber getRouteNumberAndDay(long routeId) throws ServerArchipelException;
	
	/**
	 * get the routes 
	 * @param drivingDate
	 * @param todisplayStockCountDate
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<DTOTSRouteInfo> getRoutesForSelection(Date drivingDate, boolean todisplayStockCountDate)throws ServerArchipelException;
	
	/**
	 * sortSeq is passed as a string, not a number.
	 */
	public List<DTONumber> getRouteInfoForRouteNumberAndSortSequence(int routeNumber, String sortSeq) throws ServerArchipelException;
}
