package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.InternetOrderLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * Persistence contract for StandardDelivery records; every lookup declares
 * ServerArchipelException, so callers must handle a data-layer failure even for plain reads.
 */
public interface IPDStandardDelivery extends
		IPersistenceDelegate<StandardDelivery> {

	/**
	 * returns a ArrayList of all active or inactive standard deliveries for the
	 * given customer.
	 */
	List<StandardDelivery> getCollection(long customerOrBuId, boolean active)
			throws ServerArchipelException;

	/**
	 * Adds control over whether standard delivery lines are loaded with each delivery, and narrows
	 * the result by customer plant.
	 */
	List<StandardDelivery> getCollection(long customerOrBuId, boolean active, boolean includeStandardDeliveryLines, long customerPlantId) throws ServerArchipelException;

	/**
	 * Same selection as the overload above, with noOfRows passed as well to limit the result size.
	 */
	List<StandardDelivery> getCollection(long customerOrBuId, boolean active, boolean includeStandardDeliveryLines, long customerPlantId, int noOfRows)  throws ServerArchipelException;

	/**
	 * Widest getCollection overload; the extra SelectionCriteria carries further filters on top of
	 * the customer, active flag and plant.
	 */
	List<StandardDelivery> getCollection(long customerOrBuId, boolean active, boolean includeStandardDeliveryLines,
											  long customerPlantId, int noOfRows, SelectionCriteria selectionCriteria) throws ServerArchipelException;

	/**
	 * Return all Delevery Standard. The search result contains a No., a start
	 * and end date, a description, the weekday that the customer received the
	 * laundry and the sequence no of the stop which is a numeric field used to
	 * sort the deliveries.
	 * 
	 * 
	 * @param customerId
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllSequences(long customerId)
			throws ServerArchipelException;

	 /**
	  * Every filter is passed positionally and several share the long type, so swapping
	  * deliveryScheme, distributionPoint, plantId, departmentId or deliveryPoint compiles but
	  * silently filters on the wrong column.
	  */
	 ArrayList<StandardDelivery> getStandardDeliveries(long customerId, Date date, boolean includeInactiveCustomer,
													   String shortDescr, String descr, long deliveryScheme, long distributionPoint,
													   long plantId, long departmentId, boolean manual, long deliveryPoint)
			 throws ServerArchipelException;

	 /**
	  * The weekday and the reference date both narrow which standard deliveries feed a packing
	  * note for the customer.
	  */
	 ArrayList getDeliveryStandardsForPackingNote(long customerId, int weekday,
			Date today) throws ServerArchipelException;

	/**
	 * Returns an id rather than an object, so callers need the id convention of the implementation
	 * to tell when no standard delivery was found.
	 */
	public long getDeliveryStandardForCustomer(long customerId)
			throws ServerArchipelException;

	/**
	 * retrieves a standard delivery from the database but only if it is an
	 * active delivery standard that is being given back
	 * 
	 * @param customerId
	 * @return
	 * @throws ServerArchipelException
	 */
	public StandardDelivery getDeliveryStandard(long customerId, byte gender)
			throws ServerArchipelException;

	/**
	 * retrieves a standard delivery from the database
	 * 
	 * @param customerId
	 * @return
	 * @throws ServerArchipelException
	 */
	public StandardDelivery getDeliveryStandard(long customerId, byte gender,
			boolean onlyActiveDeliveryStandards)
			throws ServerArchipelException;

	/**
	 * Returns a product id for the given standard delivery and gender rather than a loaded
	 * product.
	 */
	public long getFirstProductOfDeliveryStandard(long standardDeliveryId,
			byte gender) throws ServerArchipelException;

	/**
	 * Looks up the standard delivery by distribution point alone and returns only its id.
	 */
	public long getDeliveryStandardForDistributionPoint(long distPointId)
			throws ServerArchipelException;

	/**
	 * Retrieves only Department and Customer id from StandardDelivery. Putting
	 * it into PersistantObject
	 * 
	 * @param id
	 *            StandardDeliveryId
	 * @return PersistantObject
	 * @throws ServerArchipelException
	 */
	public PersistentObject getStandardDeliveryMinInfoForWeb(
			long standardDeliveryId) throws ServerArchipelException;

	/**
	 * Method to load a Standard delivery line with all possible info BDE
	 * will/can use. Information is eg. ProductTypeAndCustomerPlanningtypeLine,
	 * Product, StandardDelivery, Department,... Some of this info is taken from
	 * cache (if available), if not than it is queried.
	 * 
	 * @param line
	 * @return
	 * @throws ServerArchipelException
	 */
	public StandardDeliveryLine loadInfoBDE(StandardDeliveryLine sdl)
			throws ServerArchipelException;

	/**
	 * Method to retrieve the transportarticle used for Luumaki export
	 * 
	 * @param distributionPointId
	 * @param productId
	 * @param sizeDefinitionId
	 * @param finishingMethodId
	 * @return
	 */
	public String getTransportArticleForLuumakiExport(long distributionPointId,
			long productId, long sizeDefinitionId, long finishingMethodId)
			throws ServerArchipelException;

	/**
	 * Return the transportarticle for the outscan screen. Based on the
	 * transportarticleid the attribute hideinouscan wil be returned.
	 * 
	 * @param id
	 * @return
	 * @throws ServerArchipelException
	 */
	public TransportArticle getTransportArticleForOutscanScreen(long id)
			throws ServerArchipelException;

	/**
	 * get number of transport articles for the laundry trolley baggege printing
	 * for outscan sort : transport articles used for dept + translation.
	 * 
	 * @param deliveryStandardId
	 * @return
	 * @throws ServerArchipelException
	 */
	public int getNoOfTransportArticlesForPrintingStickers(
			long deliveryStandardId) throws ServerArchipelException;

	/**
	 * Method to get amount Standard Delivery based
	 * on Standard Delivery info
	 * 
	 * @param customerId
	 * @param departmentId
	 * @param routeId
	 * @param productId
	 * @param date
	 * @return Integer
	 * @throws ServerArchipelException
	 */
	public int getStandardDelProductAmountSum(long customerId, long departmentId,
			long routeId, long productId, Date date)
			throws ServerArchipelException;

	/**
	 * Retrieve all products on Standard Delivery Lines based on:
	 * productstransportationtype (normally forouscan) and active Standard
	 * Delivery based on Date
	 * 
	 * @param customerid
	 *            : id of the customer
	 * @param date
	 *            : the date for which we are sorting
	 * @return Arraylist of products
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllStandardDeliveryScansForOutscanSort(Date date,
			long customerId, long plantId, long departmentId, long productId)
			throws ServerArchipelException;

	/**
	 * Retrieves the amount of a standard delivery line
	 * 
	 * @param customerId
	 * @param date
	 * @param orderDate
	 * @param plantId
	 * @param productId
	 * @return int
	 * @throws ServerArchipelException
	 */
	int getAmountStandardDelivery(long customerId, Date date, long plantId,
			long departmentId, long productId) throws ServerArchipelException;

	/**
	 * Fills the details on the passed object in place instead of returning a new one; the overload
	 * below adds a plant filter.
	 */
	public void loadDetailsForConsumptionPoint(PersistentObject pO)
			throws ServerArchipelException;

	/**
	 * return standard delivery for consumption point with filter on cpl
	 * 
	 * @param pO
	 * @param plantId
	 * @throws ServerArchipelException
	 */
	public void loadDetailsForConsumptionPoint(PersistentObject pO,
			long plantId) throws ServerArchipelException;

	/**
	 * A new dataquery was created for the plpd changes : all customers with
	 * plpds without any sd will be updated with standard delivery with
	 * departmentid = 0 and plantid = 0. After this update these standard
	 * deliveries will be searched for and the plantdepartmentid will be updated
	 * to the right plpd.
	 * 
	 * 
	 */
	public void updateStandardDeliveryPlantDepartmentForCustomer(
			long customerId, long plpdId) throws ServerArchipelException;

	/**
	 * @param standardDelivery
	 *            id
	 * @return description, code, name
	 * @throws ServerArchipelException
	 */
	public ArrayList getInfoForLog(long id) throws ServerArchipelException;

	/**
	 * The delivery standard for a plpd is retrieved based on related customer +
	 * plant, department and the most recent createdate time is retrieved as SD
	 * 
	 * There can be SD linked to an inactive customer so this customer always
	 * needs to be loaded even within this method !
	 * 
	 * @param plpdId
	 * @return
	 * @throws ServerArchipelException
	 */
	public PersistentObject getDeliveryStandardforPLPD(long plpdId)
			throws ServerArchipelException;

	/**
	 * Get all delivery standards for the given criteria.
	 * 
	 * @param customerId
	 * @param weekDay
	 * @param date
	 * @param plantId
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllDeliveryStandardsFor(long customerId, int weekDay,
			Date date, long plantId) throws ServerArchipelException;

	/**
	 * Get all delivery standards for the given criteria.
	 * 
	 * @param customerId
	 * @param weekDay
	 * @param date
	 * @param plantId
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllDeliveryStandardsFor(long customerId, int weekDay,
			Date date, long plantId, boolean includeDeliveries)
			throws ServerArchipelException;

	/**
	 * Extends the criteria overload with a row limit and a reason code.
	 */
	public ArrayList getAllDeliveryStandardsFor(long customerId, int weekDay,
			Date date, long plantId, boolean includeDeliveries, int noOfRows,
			ReasonCode reasonCode) throws ServerArchipelException;

	/**
	 * Widest variant of this lookup; includeStandardDeliveryLines decides whether lines are loaded
	 * along with each standard delivery.
	 */
	public ArrayList getAllDeliveryStandardsFor(long customerId, int weekDay,
			Date date, long plantId, boolean includeDeliveries, int noOfRows,
			ReasonCode reasonCode, boolean includeStandardDeliveryLines)
			throws ServerArchipelException;

	/**
	 * Updates standard deliveries for one customer and returns nothing, so callers cannot see how
	 * many rows changed.
	 */
	public void updateSDForPlannedData(long customerid)
			throws ServerArchipelException;

	/**
	 * Method which returns the number of combined transportationnumbers
	 * bounded to another consumptionpoint
	 * 
	 * @param CP
	 *            ConsumptionPoint
	 * @param NR
	 *            Transportationnumber
	 * @param CusPLTypeLineID
	 * @return
	 * @throws ServerArchipelException
	 */
	public int noOfCPSameCombinedTransportationNr(long cpId,
			int transportationNumber, long cusPlTypeLine)
			throws ServerArchipelException;

	/**
	 * get the number of linens that need to be added on the packingnote in case
	 * a reduction of linen is needed for a garment (example workwear that is
	 * not yet delivered)
	 * 
	 * @param customerId
	 * @return
	 */
	public int getLinenReduction(long customerId, int weekDay)
			throws ServerArchipelException;

	/**
	 * amountOfDays sets the span of days over which the amount for the internet order line is
	 * taken.
	 */
	int getStandardDeliveryAmountForIOL(long customerId, int amountOfDays,
			InternetOrderLine iol) throws ServerArchipelException;

	/**
	 * Get all Delivery Standards by Parameters
	 * 
	 * @param customerId
	 * @param returnDate
	 * @param plantId
	 * @param includeDeliveries
	 * @param noOfRows
	 * @param reasonCode
	 * @param includeStandardDeliveryLines
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList<StandardDelivery> retrieveAllDeliveryStandards(
			long customerId, Date returnDate, long plantId, boolean includeDeliveries,
			int noOfRows, ReasonCode reasonCode, boolean includeStandardDeliveryLines)
			throws ServerArchipelException;

	/**
	 * Companion of getTransportArticleForOutscanScreen, keyed on the same kind of id but for the
	 * outscan pool.
	 */
	public TransportArticle getTransportArticleForOutscanPool(long id)
			throws ServerArchipelException;

	/**
	 * Takes the same parameters as the widest getCollection overload but returns a raw ArrayList,
	 * so callers must cast the elements themselves.
	 */
	ArrayList dynamicGetCollection(long customerOrBuId, boolean active,
			boolean includeStandardDeliveryLines, long customerPlantId,
			int noOfRows, SelectionCriteria selectionCriteria)
			throws ServerArchipelException;

}
