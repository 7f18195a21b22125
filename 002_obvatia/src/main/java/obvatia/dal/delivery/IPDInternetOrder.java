/*
 * Declares the persistence contract for InternetOrder objects by extending
 * IPersistenceDelegate<InternetOrder> with queries, creation, deletion and update operations keyed
 * by customer, distribution point, department and delivery date ids. Every method declares the
 * checked ServerArchipelException, so each caller must catch or rethrow it. Several names are
 * overload families whose variants add or swap filter parameters, and the compiler picks the
 * variant from the argument list. Date parameters are java.sql.Date throughout. Some methods
 * return a raw ArrayList, so the element type is only fixed by casts at the call site.
 */
package obvatia.dal.delivery;

import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.delivery.InternetOrderLine;
import obvatia.bl.delivery.LALogFile;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;

public interface IPDInternetOrder extends IPersistenceDelegate<InternetOrder> {

	/**
	 * Four-key variant of getCollection. The overload that follows takes the same leading
	 * arguments without departmentId, so dropping the last argument binds to a different method.
	 */
	public ArrayList<InternetOrder> getCollection(Date deliveryDate,
			long customerId, long distrPointId, long departmentId) throws ServerArchipelException;

	public ArrayList<InternetOrder> getCollection(Date deliveryDate,
			long customerId, long distrPointId) throws ServerArchipelException;
	
	/**
	 * Single-date getDetailCollection. The flags all, witLines, CC and prepaid are consecutive
	 * booleans, so passing two of them in swapped order still compiles and changes the query
	 * silently.
	 */
	public ArrayList<InternetOrder> getDetailCollection (Date deliveryDate, long customerId, long distrPointId, long depId, boolean all, boolean witLines, boolean CC, long orderID, boolean prepaid) throws ServerArchipelException;
	
	/**
	 * Date-range variant taking deliveryFrom and deliveryTill. It has no prepaid flag. The
	 * ten-argument range overload further down adds prepaid and returns a raw ArrayList instead of
	 * ArrayList<InternetOrder>.
	 */
	public ArrayList<InternetOrder> getDetailCollection (Date deliveryFrom, Date deliveryTill, long customerId, long distrPointId, long depId, boolean all, boolean witLines, boolean CC, long orderID) throws ServerArchipelException;
	
	/**
	 * Takes exactly the parameter list of the range getDetailCollection. Because its name differs,
	 * the two can never clash as overloads.
	 */
	public ArrayList<InternetOrder> getDetailCollectionForReport(Date deliveryFrom, Date deliveryTill, long customerId, long distrPointId, long depId, boolean all, boolean witLines, boolean CC, long orderID) throws ServerArchipelException;

	public ArrayList<InternetOrder> getCollectionForSCS(Date deliveryDate, long customerId, long distrPointId)
			throws ServerArchipelException;

	public ArrayList<InternetOrder> getNotProcessedForCustomer(long customerId, long depId, boolean confirmed)
			throws ServerArchipelException;

	/**
	 * Same as the three-argument getNotProcessedForCustomer, with an added trailing Date filter.
	 */
	public ArrayList<InternetOrder> getNotProcessedForCustomer(long customerId, long depId, boolean confirmed, Date date)
			throws ServerArchipelException;
	
	public void  deleteObsoleteData(long customerId) throws ServerArchipelException;

	public ArrayList<InternetOrder> getNotProcessedForDistrPoint(long distrPointId) throws ServerArchipelException;

	public void createLine(long customerId, InternetOrderLine line) throws ServerArchipelException ;

	/**
	 * The ordered-from and ordered-till ids are two separate longs of the same type, so reversing
	 * them is not caught at compile time.
	 */
	public void deleteNotProcessedForDistrPoint(long distrPointId, long orderedFromId, long orderedTillId,
			long customerId) throws ServerArchipelException;

	/**
	 * Unlike createLine, which returns void, this returns a long to the caller. The toDelete flag
	 * is passed through unchanged.
	 */
	public long createOrStoreLine(long customerId, InternetOrderLine internetOrderLine, boolean toDelete) throws ServerArchipelException;

	public void loadInternetOrderLineReferenceDetails(InternetOrder order) throws ServerArchipelException;

	/**
	 * Takes six long ids in a row, where an ordering mistake is not caught by the compiler, and
	 * returns a raw ArrayList.
	 */
	public ArrayList changeFinishingMethod(long distrPointId, long productId, long sizeId, long oldFinishingMethodId, long finishingMethodId, long sizeStarId) throws ServerArchipelException;
	
	/**
	 * sizeId is an int here, while getStandardAmountQuantityForLine takes a long sizeId, so a long
	 * value must be cast explicitly to call this.
	 */
	public int getNormStockAmountForLine(long distributionPErPrdId, long line, long productGroup, long toId, int sizeId, java.sql.Date deliveryDate, int addStock, int priority, boolean fordelDate) throws ServerArchipelException;
	
	/**
	 * Same as the previous overload plus a trailing ProductListPerDistributionPoint argument.
	 */
	public int getNormStockAmountForLine(long distributionPErPrdId, long line, long productGroup, long toId, int sizeId, java.sql.Date deliveryDate, int addStock, int priority, boolean fordelDate, ProductListPerDistributionPoint prdListPer) throws ServerArchipelException;

	public int getStandardAmountQuantityForLine(long podistrPointId, java.sql.Date deliveryDate, long customerId,long productId, long sizeId) throws ServerArchipelException;

	/**
	 * Takes domain objects instead of ids, plus a useOrderingDeadline flag, yet shares its name
	 * with the id-based variant above.
	 */
	public int getStandardAmountQuantityForLine(DistributionPoint distributionPoint, Date deliveryDate,
			ProductListPerDistributionPoint productListPer, boolean useOrderingDeadline) throws ServerArchipelException;

	public ArrayList<Department> getAllDepartmentsForInternetOrderDate(long customerId, long distrPointId, Date deliveryDate) throws ServerArchipelException;

	public ArrayList getDetailCollection (java.sql.Date deliveryFrom, java.sql.Date deliveryTill, long customerId, long distrPointId, long depId, boolean all, boolean witLines, boolean CC, long orderID, boolean prepaid) throws ServerArchipelException;

	/**
	 * deliveryDates is a raw ArrayList, so the compiler does not check what its elements are.
	 */
	public ArrayList getInternetOrders (long customerId, ArrayList deliveryDates, long distrPointId, long departmentId, long deliveryRouteId, long productId) throws ServerArchipelException;

	public void deleteNotProcessedForCustomer(long customerId, long toId, long deliverabeId, Date date) throws ServerArchipelException;

	/**
	 * The only delete operation here that returns a value, a String. The others return void.
	 */
	public String deleteNotConfirmedForCustomer(long customerId, Date deliveryDateTill, boolean allCustomers, boolean ignoreCompleteReceived, long deliverableToId, long lineId) throws ServerArchipelException;

	public InternetOrder getInternetOrderForDistributionPoint(java.sql.Date deliveryDate,long customerId, long distributionPlaceId, long deliverabeId, String lang, int lineNumber) throws ServerArchipelException;
	
    public void createInternetOrdersForWeb(long customerId, long deliverabeId,  Date deliveryDateFrom, long toId)  throws ServerArchipelException;

	public void clearCountsForDepartment(long customerId, long departmentId,  long distributionPointId, Date deliveryDate)  throws ServerArchipelException;

	public void revokeConfirmation(long customerId, long delPlaceId, long plantId, Date delDate)
			throws ServerArchipelException;

	/**
	 * Takes a typed ArrayList<InternetOrder>, while updateExtendedOrderDeadline and skipOrders
	 * accept raw lists.
	 */
	public void revokeConfirmationPerInternetOrders(ArrayList<InternetOrder> internetOrders) throws ServerArchipelException;

	public void updateInternetOrdersForWeb(InternetOrder internetOrder)
			throws ServerArchipelException;

	public ArrayList<InternetOrder> getConfirmedOrders(long customerId, int totalDays) throws ServerArchipelException;

	public ArrayList<InternetOrder> getDetailCollection (Date deliveryDate, long customerId, long distrPointId, long depId, boolean all, boolean witLines, boolean CC, long invReportID, boolean prepaid, long productId) throws ServerArchipelException;

	public ArrayList<InternetOrder> getDetailCollection (Date deliveryFrom, Date deliveryTill, long customerId, long distrPointId, long depId, boolean all, boolean witLines, boolean CC, long invReportID, boolean prepaid, long productId) throws ServerArchipelException;

	public ArrayList<InternetOrder> getDetailCollectionForReport(Date deliveryFrom, Date deliveryTill, long customerId, long distrPointId, long depId, boolean all, boolean witLines, boolean CC, long invReportID, long productId) throws ServerArchipelException;

	/**
	 * Returns void, so its only observable effects are on the passed LALogFile or on stored data.
	 */
	public void getProcessedOrdersForCustomer(long customerId, LALogFile logReport) throws ServerArchipelException;

	public int returnStdAmount(long distrPointId, Date deliveryDate, long customerId,long productId, int period) throws ServerArchipelException;
	
	/**
	 * startDateTime and stopDateTime arrive as Strings rather than date or time types, so their
	 * format is not checked by the compiler.
	 */
	public void processImportStockCountTransaction(UniqueItem skippedUniqueItem, 
			DistributionPoint distributionPoint, 
			Date deliveryDate,
			String startDateTime,
			String stopDateTime) throws ServerArchipelException;

	public InternetOrder getInternetOrder(long customerId, long orderId)throws ServerArchipelException;
	/**
	 * Its argument order starts with orderLineId and puts customerId second. getInternetOrder
	 * takes customerId first, so the two calls cannot share an argument sequence.
	 */
	public InternetOrderLine getInternetOrderLine(long orderLineId,long customerId, long orderId, long detailId)throws ServerArchipelException;
	public ArrayList<String> getCountedInternetOrderCustomersForLogOff(long RouteId)throws ServerArchipelException;

	/**
	 * Customer and delivery point bounds come as separate from/till longs, and the dates come as a
	 * typed ArrayList<Date>.
	 */
	public void generateInternetOrders(ArrayList<Date> delDates, long customerFromId, long customerTillId, long delPointFromId,
			long delPointTillId, long plantId, long productId, long userId, long lineNr)throws ServerArchipelException;
	
	public void emailFutureDeliveryQty(long customerId) throws ServerArchipelException;

	public void resetStockCountOrder(long internetOrderId) throws ServerArchipelException;
	
	/**
	 * Returns java.sql.Time rather than a Date.
	 */
	public Time getOrderingDeadlineTimeForInternetOrder(long productId, long customerId, long delPointId) throws ServerArchipelException;
	
	public void updateExtendedOrderDeadline(ArrayList internetOrders, long userId) throws ServerArchipelException;
	
	public void skipOrders(ArrayList internetOrders) throws ServerArchipelException;

	/**
	 * Singular counterpart of generateInternetOrders. It takes one date and one set of ids and
	 * returns a long.
	 */
	public long generateInternetOrder(long delPointId, long customerId, long deptId, Date date)
			throws ServerArchipelException;
}
