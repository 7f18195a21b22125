/*
 * Declares the persistence contract for Stop objects: IPDStop extends IPersistenceDelegate<Stop>,
 * so implementations inherit its generic operations and add the Stop-specific queries and updates
 * declared here. Lookups are keyed by long identifiers, java.sql.Date values and, in places,
 * SelectionCriteria or RouteControl objects. They return a single Stop, an ArrayList of Stop or
 * related types, a boolean existence check, a long or a String. Many lookups come as overload
 * families in which a longer form adds narrowing arguments. The interface holds no state and sets
 * no call order, and all but two methods report failure through the checked
 * ServerArchipelException.
 */
package obvatia.dal.billing;

import obvatia.bl.applicationaccess.SendReportsByEmail;
import obvatia.bl.billing.DeliverySignature;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.StopVO;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.callback.CallbackObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.InternalImage;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * The type argument Stop fixes the entity that the inherited IPersistenceDelegate operations work
 * on.
 */
public interface IPDStop extends IPersistenceDelegate<Stop>
{
    /**
     * Three loadStopInfoForHHT overloads exist: this one takes only a route control ID, while the
     * later two take a RouteControl object plus an isForSynchro flag and, in the longest form, a
     * flag for moved-out and inactive stops.
     */
    public ArrayList<Stop> loadStopInfoForHHT(long routeControlID) throws ServerArchipelException;
    
    public void createStopsForRouteControl (RouteControl routeControl) throws ServerArchipelException;
    
    public boolean existsActiveStop(long deliveryPointId) throws ServerArchipelException;    
    
    public Stop getMoveOutStop(long stopId) throws ServerArchipelException;
    
    public ArrayList<Stop> getCollectionToAutoOrder(long plantID, boolean isPickup) throws ServerArchipelException;
    
    public ArrayList<Stop> getStopsPerRouteStop(long routeId, long routeStopId, long plantId) throws ServerArchipelException;

    /**
     * This overload adds a delivery date passed as a long, not as a java.sql.Date like the other
     * date parameters in this interface.
     */
    public ArrayList<Stop> getStopsPerRouteStop(long routeId, long routeStopId, long plantId, long deliveryDate) throws ServerArchipelException;
    public ArrayList<Stop> getAllMoveInStops(long stopNbr, Date deliveryDate) throws ServerArchipelException;

    /**
     * The three getStopForCustomerForDate forms run from customer and date only, through an added
     * checkRouteStop flag, to the form further down that also takes a delivery point and a
     * business unit.
     */
    public Stop  getStopForCustomerForDate(long customerID, Date deliveryDate) throws ServerArchipelException;
    public Stop  getStopForCustomerForDate(long customerID, Date deliveryDate, boolean checkRouteStop) throws ServerArchipelException;
    
    public ArrayList<RouteStop> getStopListOfCustomerAndDeliveryPoint(long orderType, long  customerID, long deliveryPointID, Date deliveryDate, long routeID) throws ServerArchipelException;
    
    public ArrayList<Stop> getStopsForCustomerAndPlant(long plantId, long deliveryPointID) throws ServerArchipelException;  
    
    public Stop getFirstStopForCostCenter(long customerID, long costCenterID, long routeControlID) throws ServerArchipelException;
    
    public ArrayList<Stop> getStopsForASCIIOrderForm(long plantId, long customerID, int stopsType) throws ServerArchipelException;
    /**
     * deliveries is a raw ArrayList, so the compiler does not check its element type; callers and
     * implementations must agree on what it holds.
     */
    public ArrayList<Stop> getStopsForASCIIOrderForm(long plantId, long customerID, int stopsType, ArrayList deliveries) throws ServerArchipelException;
    public ArrayList<Stop> getStopsForCustomer(long plantId, int stopsType, Date fromDate, Date toDate) throws ServerArchipelException;
    public ArrayList<Stop> getStopsForCustomerInRouteControl(long plantId, long routeControlId, boolean ignoreMovedInMovedOutStops) throws ServerArchipelException;
    
    public Stop getFirstStopForDeliveryPoint(long customerID, long routeControlID, long deliveryPointID) throws ServerArchipelException;
    /**
     * Unlike its neighbours, this method throws java.sql.SQLException instead of
     * ServerArchipelException, so callers need their own catch for it; the progress listener type
     * is written with its full package because it is not imported.
     */
    public void setStopsInactive(obvatia.util.ProxyCallbackProgressListener progressListener, Customer customer, Date currDate) throws java.sql.SQLException;    
    
    public ArrayList<Stop> loadStopInfoForHHT(RouteControl rc, boolean isForSynchro) throws ServerArchipelException;
    public ArrayList<Stop> loadStopInfoForHHT(RouteControl rc, boolean isForSynchro, boolean checkMovedOutAndInactiveStops) throws ServerArchipelException;
    /**
     * Two createStopSignature forms exist: this one builds the signature from a stop key, a text
     * and an InternalImage, while the later one takes a ready DeliverySignature object.
     */
    public void  createStopSignature(long stopPK, String signatureText, InternalImage signatureImage) throws ServerArchipelException;
    
    public ArrayList<Stop> getAllStopsForExternalRouteOptimization(Date deliveryDate, int optimizationStatus_FROM, int loadStopStatus_TO, boolean isTranzit, long driverID) throws ServerArchipelException;
    
    public Stop getStopForOptimizingStatusImport(long plantID, int status) throws ServerArchipelException;
    public void updateStopForInscan(long stopId, long plantId, long userId) throws ServerArchipelException;
    public void updateStopsForCompleteSoilCount(long routeControlId) throws ServerArchipelException;
    
    public ArrayList<Stop> getStopsForVisits(SelectionCriteria selectionCriteria, StandardDelivery stdDelivery, Customer customer, long driverId) throws ServerArchipelException;
   
    /**
     * isTranzit is a long in both overloads here, while getAllStopsForExternalRouteOptimization
     * takes it as a boolean; the second overload adds ignoreMovedInMovedOutStops before it.
     */
    public ArrayList<Stop> getStatusFromStopsForDateField(long plantId, long customerId, int deliveryStatus, long isTranzit) throws ServerArchipelException;
    public ArrayList<Stop> getStatusFromStopsForDateField(long plantId, long customerId, int deliveryStatus,  boolean ignoreMovedInMovedOutStops, long isTranzit) throws ServerArchipelException;

    public Stop getRecentStopForPDA(long customerId) throws ServerArchipelException;
    /**
     * This getCollection returns ArrayList<?>, so elements come back typed as Object and need a
     * cast, whereas the five-argument overload further down returns ArrayList<Stop> and adds a
     * customer and route status flag.
     */
    public ArrayList<?> getCollection(SelectionCriteria selectionCriteria, boolean onlyCollection, long intendedPlantId, boolean isConsiderTranzit) throws ServerArchipelException;
    public ArrayList<Stop> getStopsForPendingDeliveries(Date deliveryDate, long driverId, long customerId) throws ServerArchipelException;

    /**
     * unlinkFromStop works either on one stop ID with an order ID string, or on a list of Stop
     * objects with a route stop given as a String.
     */
    public void unlinkFromStop(long stopId,  String orderId) throws ServerArchipelException;
    public void unlinkFromStop(ArrayList<Stop> salesOrderIds, String selectedRouteStop) throws ServerArchipelException;
    
    public ArrayList<Stop> getStopsForLinkOrdersToRouteControl(ArrayList<Stop> orderIds) throws ServerArchipelException;
    public Stop getMoveOutStopForLinkOrdersToRouteStatusControl(long stopId) throws ServerArchipelException;
    
    /**
     * Answers with a bare long rather than a Stop object, as do getOriginalMovedOutStop and
     * getFinalMovedInStop.
     */
    public long getActiveStop(long routeId, Date drivingDate, long customerId, long deliveryPointId) throws ServerArchipelException;
    
    /**
     * Three getStopForCustomerForRoute forms exist: this one by order type, route, customer,
     * delivery point and an int day of week; the next by customer, route and driving date; and the
     * last one in the interface adds a delivery point to that.
     */
    public Stop getStopForCustomerForRoute(long orderType, long routeId, long customerId,  long deliveryPointId, int dayOfWeek) throws ServerArchipelException;      
    public Stop getStopForCustomerForRoute(long customerID, long routeID, Date drivingDate) throws ServerArchipelException;      
    
    public DeliverySignature getMostRecentDelivSignature(long deliveryPointID, long customerID) throws ServerArchipelException;
    public void createStopSignature(DeliverySignature delivSignature) throws ServerArchipelException;    
    
    /**
     * Declares the broad checked Exception, so callers must catch Exception rather than only
     * ServerArchipelException.
     */
    public void updateVisitAndTranvelMinutesForRC(long routeControlId) throws Exception;
    
    public ArrayList<Stop> getStopDeliveryNotesForExportPDS(RouteControl routeControl) throws ServerArchipelException;
    public void updateStopForMovedRouteStop(long routeStopId) throws ServerArchipelException;
    
    /**
     * The six-argument createStopForCustomer further down takes the same first four arguments and
     * adds regenerateFutureStops and isPickUp flags.
     */
    public void createStopForCustomer(CallbackObject parent, long orderType, Date triggeringDeliveryDate, long reasonForGeneration) throws ServerArchipelException;    
    
    /**
     * The two consignment note overloads differ in their filter: this one takes isTranzit as a
     * long, the other an int status range from and to; both take a minimum java.sql.Date.
     */
    public ArrayList<Stop> getAllStopsForConsignmentNoteGeneration(long isTranzit, Date pWBMinDate) throws ServerArchipelException;   
    public ArrayList<Stop> getAllStopsForConsignmentNoteGeneration(int fromConsignmentNoteGenerationStatus, int toConsignmentNoteGenerationStatus, Date pWBMinDate) throws ServerArchipelException;    

    /**
     * The earlier getMostRecentDelivSignature looks up by delivery point and customer; this one
     * takes a system stop ID, a plant ID and a boolean isTranzit.
     */
    public DeliverySignature getMostRecentDelivSignature(long systemStopId, long safePlantId, boolean isTranzit) throws ServerArchipelException;
    
    public void removeStops(ArrayList<Stop> stops) throws ServerArchipelException;    
    
    public void updateStopsStatus(ArrayList<Stop> stops2OptimizeStatus, int pickUpStatus) throws ServerArchipelException;
    
    public Stop getStopForContainerShippingScan(long pPlantDescriptionId, long pIdentCode, Date pScanDate) throws ServerArchipelException;
    
    public void processScanBagTag(long shipmentId) throws ServerArchipelException;
    public void quitScanBagTag(Date currentDate, long distributionCenterId) throws ServerArchipelException;
  
    public boolean isStopVisited(long customerId, long driverId) throws ServerArchipelException;

    /**
     * The widest getStopForCustomerForDate overload. It also narrows by delivery point and
     * processing business unit, which the shorter forms leave open.
     */
    public Stop getStopForCustomerForDate(long customerID, Date drivingDate, boolean checkRouteStop, long deliveryPointID, long processBuID) throws ServerArchipelException;

	public void createStopForCustomer(CallbackObject callingObject, long orderType, Date triggeringDeliveryDate, long reasonForGeneration, boolean regenerateFutureStops, boolean isPickUp) throws ServerArchipelException;
	
	public Stop getNextAvailableStopForCustomerForDate(long customerID, Date drivingDate, long deliveryPointID) throws ServerArchipelException;
	public long getOriginalMovedOutStop(long deliveryPointId) throws ServerArchipelException;
	public long getFinalMovedInStop(long deliveryPointId) throws ServerArchipelException;
	public String getRouteDescAndRCDrivingDateForStop(long pmovedInStopId) throws ServerArchipelException;
	public ArrayList<Stop> getStopsForMoveStopLogging(Date srcDrivingDate, long srcRouteId, String conditionType, int conditionValue, boolean ignoreMovedInMovedOutStops) throws ServerArchipelException;
	public ArrayList<Stop> getStopNumberAndRouteForDelDateCustDelPoint(Date drivingDate, long orderType, long deliveryPointId, boolean isRepositioning) throws ServerArchipelException ;
	public boolean isStopMovedOutForDrivingDate(long stopId, int orderType, Date drivingDate) throws ServerArchipelException;


	public ArrayList<Stop> getMovedInStopsPerRouteControl(long routeControlId, long orderType, long deliveryPointId) throws ServerArchipelException;
	public ArrayList<Stop> getNormalOrMovedInStopsPerRouteControl(long routeControlId, long orderType, long deliveryPointId) throws ServerArchipelException;
	public boolean existsMovedStopsForRouteControl(long routeControlId) throws ServerArchipelException;
	public ArrayList<Stop> getInactiveStopsForInactiveCustomers(RouteControl rc, boolean isConsiderTranzit) throws ServerArchipelException;	
	
	public ArrayList<Stop> getStopsPerRouteForCheckInScreen(SelectionCriteria sc) throws ServerArchipelException;
	public Stop getFirstStopForRouteControlAndCustomer(long customerId, long RouteControlId) throws ServerArchipelException;
	public Stop getCustomerForStop(long stopId) throws ServerArchipelException;
	public void updateStopsForReplacedPerson(long customerId, long oldPersonId) throws ServerArchipelException;
	
	/**
	 * originalSupplyDays is a raw ArrayList, so its element type rests on agreement between caller
	 * and implementation.
	 */
	public void deleteStopsForCustomer(Date drivingDate, long customerId, ArrayList originalSupplyDays) throws ServerArchipelException;
    
    public Stop getStopForCustomerForRoute(long customerID, long routeId, Date drivingDate, long deliveryPointID) throws ServerArchipelException;

	public ArrayList<Stop> getCollection(SelectionCriteria selectionCriteria, boolean onlyCollection, long intendedPlantId, boolean isConsiderTranzit, boolean isConsiderCustomerAndRouteStatus) throws ServerArchipelException;
	
	public Stop getStopForCDN(RouteControl rc, ClientDeliveryNote cdn) throws ServerArchipelException;
	public void updateEmailStatusForStops(long rcId) throws ServerArchipelException;
	public boolean hasRCStopsWithEmailStatusNeedsToCreatePDF(long routeControlId) throws ServerArchipelException;
	public void updateAllStopsWithReasonCode(long routeControlId) throws ServerArchipelException;

	/**
	 * The element type is the nested POEmailEntity type of SendReportsByEmail, not Stop.
	 */
	public ArrayList<SendReportsByEmail.POEmailEntity> getStopsForContainerUsageReport(long containerId) throws ServerArchipelException;
	public void updateStopForPDFCntUsageReportGeneration(long serializedObjectId, String fileName) throws ServerArchipelException;

	public boolean existsManualStopForRouteStop(long routeStopId, long orderType) throws ServerArchipelException;
	
	public boolean routeControlHasOnlyPickUpStops(long routeControlId) throws ServerArchipelException;
		
	/**
	 * Takes StopVO value objects and returns full Stop objects for them.
	 */
	public ArrayList<Stop> getStopsForMaps(ArrayList<StopVO> stopVOList) throws ServerArchipelException;	
	public Address getStopAddressCoordinates(long stopId) throws ServerArchipelException;
	
	public boolean existsStopForCustomer(long plantId, long customerId, Date fromDate, Date toDate) throws ServerArchipelException;
	
	public ArrayList<InvoiceHeader> getInvoiceHeadersForChangePO(long stopId, long plantId) throws ServerArchipelException;	
	public String getRouteStopCode(long routeStopId) throws ServerArchipelException;
	
	/**
	 * The only method in this interface that declares the List interface, not ArrayList, as its
	 * return type.
	 */
	public List<Long> getCustomerBySortSequence(long customerID, String newSortSequence) throws ServerArchipelException;
}
