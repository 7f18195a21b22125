package obvatia.dal.customer;

import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.dal.IPDPOChild;
import obvatia.dto.ra.DeliveryPointDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivery points owned by a customer.
 */
public interface IPDDeliveryPoint extends IPDPOChild<DeliveryPoint> {
	
	/**
	 * The overload returns typed results and may exclude the main customer.
	 */
	public ArrayList getInfoCollection(long customerId, String name) throws ServerArchipelException;
	
	public ArrayList<DeliveryPoint> getInfoCollection(long customerId, String name,boolean isNotForMainCust) throws ServerArchipelException;

	/**
	 * Fills the main customer fields of the given point in place.
	 */
	public void loadMainCustomerInfo(DeliveryPoint deliveryPoint) throws ServerArchipelException;
	/**
	 * Order by SEARCH_KEY;
	 * @throws ServerArchipelException
	 */
	public ArrayList<DeliveryPoint> getCollectionForMainCustomerDeliveryPoints(long customerId, SelectionCriteria sc) throws ServerArchipelException;
	
	/**
	 * Filters by ordering person, that person's delivery point, container schedule and route; the
	 * flag controls template entries.
	 */
	public ArrayList getDeliveryPointsForContainerStickerInAdvance(long customerId, long orderByPersonId, long orderByPeronOrgDpId, long stopScheduleContainerId, long routeId , boolean containTemplate) throws ServerArchipelException;

	/**
	 * Overview for one week number; existsDeliveryPointOverview checks the same filter without
	 * loading rows.
	 */
	public ArrayList getDeliveryPointOverview(long customerId, int weekNr) throws ServerArchipelException;
	
	public boolean existsDeliveryPointOverview(long customerId, int weekNr) throws ServerArchipelException;
	
	/**
	 * Returns a long rather than a boolean, so it gives an id; check the implementation for the
	 * value used when nothing is found.
	 */
	public long existsDeliveryPoint(long customerId, String address) throws ServerArchipelException;

	public DeliveryPoint getDeliveryPointForRoutePlanningInfoExport(long poid) throws ServerArchipelException;
	/**
	 * Get first DP. 
	 * @param customerId
	 * @throws ServerArchipelException
	 */
	public DeliveryPoint getFirstDEliveryPoint(long customerId) throws ServerArchipelException;

	/**
	 * Get all main customer delivery points that are for the specific DELIVERY point. 
	 * @throws ServerArchipelException
	 */
	public ArrayList getMainCustDelPointForDelPoint(long deliveryPointId, String deliveryPointCode) throws ServerArchipelException;

	/**
	 * Search deliveryPoints for required customer and webCustomer.
	 * 
	 * @param customerId must be not 0.
	 * @param webCustomerId if not set, search deliveryPoints for customerId, else search for this core.customer_Consumer
	 * @throws ServerArchipelException
	 */
	public ArrayList getDeliveryPointForWebCustomer(long customerId, long webCustomerId)
			throws ServerArchipelException;

	/**
	 * Finds the delivery point behind a distribution point.
	 */
	public DeliveryPoint getDeliveryPointForDistribPoint(long distribPointId) throws ServerArchipelException;

	/**
	 * Moves references from the replaced person to the replacing one.
	 */
	public void updateDeliveryPointForReplacedPerson(long replacingPersonId, long replacedPersonId) throws ServerArchipelException;

	/**
	 * Coordinates come from the stop transaction of the given transaction.
	 */
	public void updateGPSCoordinates(long deliveryPointId, long transactionId, RouteTransaction stopTransaction)throws ServerArchipelException;
	/**
	 * Only those ids that are still in database should be selected;
	 * @param ids 
	 * @throws ServerArchipelException 
	 */
	public List<DeliveryPointDTO> getAllDeliveryPointsForRA(List<Long> ids) throws ServerArchipelException;

	/**
	 * 
	 * @param deliveryPointId, delivery point for which we want to turn off the send container usage by email
	 * @throws ServerArchipelException
	 */
	void inactivateAllContainerUsageReportsByEmail(long deliveryPointId) throws ServerArchipelException;

	/**
	 * Loads the point with its delivery address details.
	 */
	public DeliveryPoint getDeliveryPointWithDeliveryAddressDetails(
			long deliveryPointId) throws ServerArchipelException;
	
	/**
	 * Meant for customers that have a single delivery point.
	 */
	public DeliveryPoint getOnlyUniqueDeliveryPoint(long customerId) throws ServerArchipelException;

	/**
	 * Returns only the address, for its coordinates.
	 */
	public Address getDeliveryPointAddressCoordinates(long deliveryPointId)
			throws ServerArchipelException;

	/**
	 * Every id narrows the check; see the implementation for how zero ids are handled.
	 */
	public boolean existsDeliveryPointForDistributionPoints(long deliveryPointId, long customerId, long minDepartmentNo, long maxDepartmentNo, long minDistributionPointNo, long maxDistributionPointNo) throws ServerArchipelException;
	
	/**
	 * Sets whether the point is used for locker feed scans.
	 */
	public void updateLockerFeedScanDeliveryPoint(long deliveryPointId, boolean isLockerScan) throws ServerArchipelException;

	/**
	 * Range is bounded by two stop ids for the given order and delivery day.
	 */
	public List<Long> getDeliveryPointsInRange(long customerId, long stopId,
			long stopId2, long orderId, long deliveryDayId)
			throws ServerArchipelException;

	/**
	 * Delivery point of a wearer employment.
	 */
	public DeliveryPoint getDeliveryPointForWearerEmployment(long wearerEmploymentId) throws ServerArchipelException;

	
}
