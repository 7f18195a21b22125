/*
 * Handles a route-stop time request in update mode. It checks the plant, day, route and stop
 * number, and the customer and delivery point when they are given. It then writes opening and
 * closing hours and travel and service minutes for each matching route stop. processRouteStopTime
 * runs the validate methods in a fixed order because each needs an ID found by an earlier one: the
 * plant and day IDs for the route, the route ID for the stop, and the customer ID for the delivery
 * point. Errors inside processRouteStopTime roll back the transaction and are reported through the
 * web service log and message response instead of being thrown.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.ProcessRouteStopTime;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDDeliveryPointOpeningHour;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.routestoptimerequest.RouteStopTimeRequest;

import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * <b>Web Service</b><br>
 * 
 * <p>
 * see the generic,superclass:<code>InterfaceBOSGenericWebSrv</code>  
 * </p>
 * 
 * <i>Process RouteStop Time for a given Plant,Route Number, DrivingDay & Customer Number</i><br><br>
 * 
 * 
 * <i>is used to:</i><br>
 * <br> - validate data<br>
 * <br> - if is okay, update TravelMinutes/ServiceMinutes/OpeningHours/ClosingHours<br>
 * 
 *  
 */
@Service
@Scope(value = "prototype")
public class InterfaceBOSRouteStopTime extends InterfaceBOSGenericWebSrv {
	
	/**
	 * DAL accessors used to load delivery points and route stops and to write route-stop minutes
	 * and opening hours.
	 */
	private IPDDeliveryPoint pdDeliveryPoint;
	private IPDRouteStop pdRouteStop;
	private IPDDeliveryPointOpeningHour pdDelPointOpeningHour;
	
		
	@AbsTransactional(doCommit=true)	
	public String processRouteStopTime(Session session, Object objType, ABSServiceHeader header) throws ServerArchipelException, ABSWebServiceException{
	
	logger.debug(objType);
		
		String response = "";
		String returnCode = "OK";
		String errorCode = null;
		String errorMessageDetailed = null;
		try{
	
		// Checked before the request is cast or validated, so a request in any other transaction
		// mode fails with ABS006 without any lookup.
		boolean isModifyMode = this.isUpdateModeOnly(header);
		
		if(!isModifyMode){
			// processing is allowed only in modify mode
			throw new ABSWebServiceException("ABS006", "Transaction " + header.getTransactionType() + " " + "not allowed!");
		}
		
		RouteStopTimeRequest routeStopTimeRequest = (RouteStopTimeRequest) objType;
		
		Plant plant = this.validatePlant(routeStopTimeRequest.getPlantCode());
		long day_id = this.validateDay(routeStopTimeRequest.getDayNumber());
		Route route  = this.validateRoute(routeStopTimeRequest.getRouteNumber(), plant.getID(), day_id);
		route.setPlant(plant);
		// A missing stop number is rejected with ABS007 before the stop lookup, because
		// getStopNumber() would otherwise be unboxed when null.
		if (!routeStopTimeRequest.isSetStopNumber()) throw new ABSWebServiceException("ABS007");
		// This only confirms that the stop exists on the route and returns nothing; the stops to
		// update are fetched separately below.
		this.validateRouteStop(route.getID(), routeStopTimeRequest.getStopNumber().intValue());
		
		// -1 means no customer was sent; later checks rely on it, and it is passed as-is to the
		// route-stop query.
		long customerID = -1;
		if(routeStopTimeRequest.isSetCustomerNumber()){
			customerID = this.validateCustomer(routeStopTimeRequest.getCustomerNumber()).getID();
		}
		
		DeliveryPoint deliveryPointFromCode = null;
		// A delivery point code is only resolved when a customer number was also sent; without a
		// customer, the code is ignored and null is used.
		if(routeStopTimeRequest.isSetDeliveryPointCode() && customerID > -1){
			deliveryPointFromCode = this.validateDeliveryPoint(routeStopTimeRequest.getDeliveryPointCode(), customerID);
		}
		
		ArrayList listOfRouteStops = pdRouteStop.getRouteStopForCustRouteDelPoint(routeStopTimeRequest.getStopNumber().intValue(),route.getID(),customerID ,deliveryPointFromCode);
		
		// An empty or null result updates nothing and still commits with returnCode OK.
		if(listOfRouteStops != null && listOfRouteStops.size()>0){
			
		
			Iterator it = listOfRouteStops.iterator();
			RouteStop routeStop = null ;
			
			Date currentDate = new Date(System.currentTimeMillis());
			int noOfRSNotBelongingToCust = 0;
			while(it.hasNext()){
		
				
				routeStop = (RouteStop) it.next();
				
				// Stops belonging to another customer are skipped. Only when every stop is skipped
				// is RSC005 raised: with 3 stops all owned by other customers, the third skip
				// brings the count to 3 == size. If any stop matches, the others are silently
				// passed over.
				if(customerID>-1 && routeStop.getCustomer().getID() != customerID){
					noOfRSNotBelongingToCust++;
					if(noOfRSNotBelongingToCust == listOfRouteStops.size() ){
						throw new ABSWebServiceException("RSC005");
					}
					continue;
				}
				
				// A stop whose active date compares after today, or whose inactive date compares
				// before today, aborts the whole request with RSC004, including updates already
				// made for earlier stops, which the rollback undoes.
				if(ABSUtil.compareSQLDates(routeStop.getActiveDate(), currentDate) > 0 || ABSUtil.compareSQLDates(routeStop.getInactiveDate(), currentDate)< 0){
					throw new ABSWebServiceException("RSC004");
				}
				
						
				if(routeStopTimeRequest.isSetOpeningHours() || routeStopTimeRequest.isSetClosingHours()){

					//opening\closing hours = no seconds
					Time openingHours = null;
					Time closingHours = null; 
					
					if(routeStopTimeRequest.isSetOpeningHours()){
						// Seconds and milliseconds are dropped, so a sent 08:30:45.123 is stored
						// as 08:30:00.000.
						openingHours = getTimeFromCalendarNoSeconds(routeStopTimeRequest.getOpeningHours().toGregorianCalendar());
					}
					if(routeStopTimeRequest.isSetClosingHours()){
						closingHours = getTimeFromCalendarNoSeconds(routeStopTimeRequest.getClosingHours().toGregorianCalendar());
						// When only closing hours are sent, the opening time takes the same value,
						// so the update always receives a non-null opening time whenever any hour
						// was sent.
						if(openingHours == null) openingHours = closingHours;
					}
					
					//pick the delivery point whose opening\closing hours are updated
					long deliveryPointID_tobeUpdated = -1;
					// The point from the request wins only when it is the same point the stop
					// already uses. Otherwise the stop's own point is used. A stop with no point
					// falls back to the customer's single delivery point.
					if(deliveryPointFromCode !=null && routeStop.getDeliveryPoint()!=null && deliveryPointFromCode.getID() == routeStop.getDeliveryPoint().getID()){
						deliveryPointID_tobeUpdated = deliveryPointFromCode.getID();
					}else if(routeStop.getDeliveryPoint()!=null ){
						deliveryPointID_tobeUpdated = routeStop.getDeliveryPoint().getID();
					}else{
						if(routeStop.getCustomer() == null){
							throw new ABSWebServiceException("RSCW001");
						}
						
						// This reassigns deliveryPointFromCode, so later stops in this loop
						// compare their point against this customer's point instead of the one
						// from the request.
						deliveryPointFromCode = pdDeliveryPoint.getOnlyUniqueDeliveryPoint(routeStop.getCustomer().getID());
						if(deliveryPointFromCode ==null){
							throw new ABSWebServiceException("RSCW001");
						}
						deliveryPointID_tobeUpdated = deliveryPointFromCode.getID(); 
					}
				
					
					
					//update opening\closing hours from tag
					DeliveryPointOpeningHour deliverypointopeninghour = new DeliveryPointOpeningHour();
					// The opening-hour record is keyed by the chosen delivery point ID and the
					// route's driving day, not by the request's day number directly.
					deliverypointopeninghour.setDeliveryPoint(new DeliveryPoint(deliveryPointID_tobeUpdated));
					deliverypointopeninghour.setDay(new Day(route.getDrivingDay()));
										
					pdDelPointOpeningHour.createOrUpdateInfoForWS(deliverypointopeninghour, openingHours, closingHours);
					
					
				}
					
	
				//update route stop times from tag
				if(routeStopTimeRequest.isSetTravelMinutes() || routeStopTimeRequest.isSetServiceMinutes()){
					routeStopTimeRequest.getTravelMinutes(); 
					// A value not sent is passed as 0. For example, with only ServiceMinutes = 15,
					// the call becomes updateTravelAndServiceMinutes(stopID, 0, 15).
					int travelMinutes =0;
					int serviceMinutes =0;
					if(routeStopTimeRequest.isSetTravelMinutes() ){
						travelMinutes =  routeStopTimeRequest.getTravelMinutes().getMinutes();
					}
					if(routeStopTimeRequest.isSetServiceMinutes()){
						serviceMinutes =  routeStopTimeRequest.getServiceMinutes().getMinutes();
					}
					pdRouteStop.updateTravelAndServiceMinutes(routeStop.getID(),travelMinutes,serviceMinutes );
				}
			}

		}
		
		
		
		// Committing here, inside the try, means a failure in any stop discards all updates made
		// for earlier stops in the loop.
		Transaction.commit();
		}
		catch (ABSWebServiceException wex) {
			// A validation error keeps its own code as errorCode and its extra text as the detail.
			// Other exceptions are logged and reported under the generic code Error.
			Transaction.rollback();
			errorCode = wex.getMessage();
			errorMessageDetailed = wex.getAditionalErrorMessage();
			returnCode = "ERROR";
		}
		catch (Exception ex) {
			Transaction.rollback();
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error! " + ex.getMessage());
			errorCode = "Error";
			errorMessageDetailed = "Error in processing: " + ex.getMessage();
			returnCode = "ERROR";
		}
		finally{
			// response is never filled in the try block, so when createWebServiceLog is set it is
			// always built by ProcessRouteStopTime.convertToXML, whether the request succeeded or
			// failed.
			if(createWebServiceLog && (response ==null || response.equals(""))){
				try{
					response = ProcessRouteStopTime.convertToXML();
				}catch(Exception ex){
					ExceptionHandlerServer.handleWithLogOnly(ex, "");
				}
			}

			// Failures while logging or building the response are only logged, so the method still
			// returns normally with whatever response holds.
			try{
				setWebServiceLogAndMessageResponse(header, errorCode, errorMessageDetailed, returnCode, response);
			}catch(Exception ex){
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			} 
		}
		return response;
	}
	

	
	/**
	 * Validates the day number and returns its Day ID. 
	 * 
	 * @param day day number
	 * @return long Day ID
	 * @throws ABSWebServiceException
	 */
	protected long validateDay(int day) throws ABSWebServiceException{
		// HelperService.getIDByCode looks up DAY_ID in table DAY by DAYNUMBER. An
		// ExhaustedResultSetException, meaning no row, is mapped to -1, and any ID of 0 or below
		// yields CPL005.
		long day_id = -1;
		try{
			try {
				day_id = HelperService.getIDByCode("DAY", "DAYNUMBER", "DAY_ID", day);
			} catch (ExhaustedResultSetException erse) {
				day_id = -1;
			}
			if (day_id <= 0) throw new ABSWebServiceException("CPL005");
					
		}catch(Exception ex){
			// An unexpected exception becomes ABS999, logged unless levelLog is 2.
			if(levelLog != 2 && !(ex instanceof ABSWebServiceException)){
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
				throw new ABSWebServiceException("ABS999");
			}else if(ex instanceof ABSWebServiceException){
				throw (ABSWebServiceException) ex;
			}
			throw new ABSWebServiceException("ABS999");
		}
		return day_id;
	}
	

	
	/**
	 * Resolves the route ID from table ROUTE using route number, plant ID and driving day ID
	 * together. An unknown combination gives RSC001. The route is then loaded through pdRoute and
	 * must be active, or RSC002 is raised. Error handling follows the same pattern as validateDay.
	 */
	@Override
	protected Route validateRoute(long routeNumber, long plantID, long day_id) throws ABSWebServiceException{
		
		Route route = null;
		String[] fieldNames = { "ROUTENUMBER", "PLANT_ID", "DRIVINGDAY_ID"};
		Object[] values = { routeNumber, plantID, day_id};
		
		try{
			long routeID = -1;
			try {
				
				routeID = HelperService.getIDByCode("ROUTE", "ROUTE_ID", 3, fieldNames, values);
				
			} catch (ExhaustedResultSetException erse) {
				routeID = -1;
			}
			
			if (routeID <= 0) throw new ABSWebServiceException("RSC001");
			
			route = new Route(routeID);
			pdRoute.loadInfo(route);
			
			if(!route.isActive()){
				throw new ABSWebServiceException("RSC002");
			}
			
		}catch(Exception ex){
			if(levelLog != 2 && !(ex instanceof ABSWebServiceException)){
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
				throw new ABSWebServiceException("ABS999");
			}else if(ex instanceof ABSWebServiceException){
				throw (ABSWebServiceException) ex;
			}
			throw new ABSWebServiceException("ABS999");
		}
		return route;
	}
	
	/**
	 * Resolves the delivery point by its code within the given customer, so the same code under
	 * another customer is not found (CUS005). The point is loaded and must be active, or CUS008 is
	 * raised.
	 */
	protected DeliveryPoint validateDeliveryPoint(String deliveryPointCode, long customerID) throws ABSWebServiceException{
		
		DeliveryPoint dp = new DeliveryPoint();
		String[] fieldNames = { "CODE", "CUSTOMER_ID"};
		Object[] values = { deliveryPointCode, customerID};
		
		try{
			long dpID = -1;
			try {
				dpID = HelperService.getIDByCode("DELIVERYPOINT", "DELIVERYPOINT_ID", 2, fieldNames, values);
			} catch (ExhaustedResultSetException erse) {
				dpID = -1;
			}
			
			if (dpID <= 0) throw new ABSWebServiceException("CUS005");
			
			dp.setID(dpID);
			pdDeliveryPoint.loadInfo(dp);
			
			if(!dp.isActive()){
				throw new ABSWebServiceException("CUS008");
			}
					
			
		}catch(Exception ex){
			if(levelLog != 2 && !(ex instanceof ABSWebServiceException)){
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
				throw new ABSWebServiceException("ABS999");
			}else if(ex instanceof ABSWebServiceException){
				throw (ABSWebServiceException) ex;
			}
			throw new ABSWebServiceException("ABS999");
		}
		return dp;
	}
	
	
/**
 * Validates Customer ID by CustomerNumber and its dates 
 * 
 * @param customerNumber
 * @return object customer with id
 * @throws ABSWebServiceException
 */
	protected Customer validateCustomer(long customerNumber) throws ABSWebServiceException{
	
		// Looks up CUSTOMER_ID in CUSTOMER_LINK by customer number; no row gives CUS001. The
		// loaded customer must be inside its active window, with inactive date not before now and
		// active date not after now, or CUS002 is raised. Both dates are dereferenced, so they are
		// expected to be set.
		Customer customer = null;
		
		try{
			long id = -1;

			try {
				id = HelperService.getIDByCode("CUSTOMER_LINK", "CUSTOMERNUMBER", "CUSTOMER_ID", customerNumber);
			} catch (ExhaustedResultSetException erse) {
				id = -1;
			}
			
			if (id <= 0) throw new ABSWebServiceException("CUS001");
			
			customer = new Customer(id);
			pdCustomer.loadInfo(customer);

			Date currentDate = new Date(System.currentTimeMillis());
			
			if(customer.getDateInactive().compareTo(currentDate)< 0 || customer.getDateActive().compareTo(currentDate)> 0){
				throw new ABSWebServiceException("CUS002");
			}
			
					
			
		}catch(Exception ex){
			if(levelLog != 2 && !(ex instanceof ABSWebServiceException)){
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
				throw new ABSWebServiceException("ABS999");
			}else if(ex instanceof ABSWebServiceException){
				throw (ABSWebServiceException) ex;
			}
			throw new ABSWebServiceException("ABS999");
		}
		return customer;
	}
	

	
	/**
	 * Only the existence of a stop with this number on this route is checked. When no row is
	 * found, the ExhaustedResultSetException is logged and the ID stays -1, which yields RSC003.
	 */
	protected void validateRouteStop(long routeID, int stopNumber) throws ABSWebServiceException{
		
		long routeStop_ID = -1;
		String[] fieldNames = { "ROUTE_ID", "STOPNUMBER"};
		Object[] values = { routeID, stopNumber};
		

		try{
			try {
				routeStop_ID = HelperService.getIDByCode("ROUTESTOP", "ROUTESTOP_ID", 2, fieldNames, values);
			} catch (ExhaustedResultSetException erse) {
				ExceptionHandlerServer.handleWithLogOnly(erse, "");
			}
			
			if (routeStop_ID <= 0) throw new ABSWebServiceException("RSC003");
			
		}catch(Exception ex){
			if(levelLog != 2 && !(ex instanceof ABSWebServiceException)){
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
				throw new ABSWebServiceException("ABS999");
			}else if(ex instanceof ABSWebServiceException){
				throw (ABSWebServiceException) ex;
			}
			throw new ABSWebServiceException("ABS999");
		}
	}
	
	/**
	 * Changes the calendar passed in. The resulting Time keeps the full millisecond value,
	 * including the date part, with only seconds and milliseconds cleared.
	 */
	private Time getTimeFromCalendarNoSeconds(Calendar calendarDate){
		
		calendarDate.set(Calendar.MILLISECOND, 0);
		calendarDate.set(Calendar.SECOND, 0);
		
		Time time = new Time(calendarDate.getTimeInMillis());
		
		return time;
	}

/**
 * Validates the plant code
 * returns associated plant object with its ID and other data
 * 
 * @param plantCode
 * @return Plant (with ID)
 * @throws ABSWebServiceException
 */
	@Override
	protected Plant validatePlant(String plantCode) throws ABSWebServiceException{
		
		// An unknown code is logged here as well as mapped to -1, then reported as PAS001. The
		// found plant is loaded through pdPlant but is not checked for being active.
		long id = -1;
		Plant plant = null;
	
		try{				
			try {
				id = HelperService.getIDByCode("PLANT", "CODE", "PLANT_ID", plantCode);
			} catch (ExhaustedResultSetException erse) {
				ExceptionHandlerServer.handleWithLogOnly(erse, "");
				id = -1;
			}
			
			// An unknown plant code is reported as PAS001.
			if (id <= 0) throw new ABSWebServiceException("PAS001");
			
			plant = new Plant(id);
			pdPlant.loadInfo(plant);
			
		}catch(Exception ex){
			if(levelLog != 2 && !(ex instanceof ABSWebServiceException)){
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
				throw new ABSWebServiceException("ABS999");
			}else if(ex instanceof ABSWebServiceException){
				throw (ABSWebServiceException) ex;
			}
			throw new ABSWebServiceException("ABS999");
		}
		return plant;
	}


}
