/*
 * Declares the remote operations of the stock counting manager on top of IGenericManager. Its
 * groups cover exports to and imports from HHT and a second device export, creating, processing,
 * confirming, revoking and deleting internet orders, and web orders by delivery date. It also
 * covers queries of stock count orders per date and saving and processing customer inventory
 * counts. Every method declares ServerArchipelException. Dates are passed as long values
 * throughout, and a CallbackObject named progress or pl is taken by the export, import and
 * processing operations.
 */
package obvatia.bl.delivery;

import obvatia.bl.IGenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerInventoryCount;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentStockForWeb;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.WebOrder;
import obvatia.bl.product.WebOrderLine;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Remote interface of the stock counting manager: stock count schedules, stock count orders
 * and the counted quantities sent by the web and the counting devices.
 */
public interface IStockCountingMgr extends IGenericManager {

	/**
	 * The fixed-info export is limited to one customer by customerID. The HHT import below takes
	 * only the callback and no customer.
	 */
	public void exportFixedInfoToHHT(CallbackObject progress ,long customerID) throws ServerArchipelException;

	/**
	 * The schedule range is given as min and max String values. Most other operations here take a
	 * long schedule ID instead.
	 */
	public void exportStockCountScheduleToHHT(CallbackObject progress ,long customerID, String minStockCountSchedule, String maxStockCountSchedule) throws ServerArchipelException;

	/**
	 * The only parameter is the callback, so any selection of what is imported is not passed by
	 * the caller.
	 */
	public void importFromHHT(CallbackObject progress) throws ServerArchipelException;

	public ArrayList<WebOrder> getAllWebOrdersMinInfoForCustomerAndDate(long customerId, long deliveryDateL) throws ServerArchipelException;

	public ArrayList<Department> getAllWebOrderDepartmentsMinInfoForWeb(long customerId, long webUserId, long deliveryDateL) throws ServerArchipelException;

	public ArrayList<Day> getCountingDaysForDistribPoint(long distribPointID) throws ServerArchipelException;

	/**
	 * Takes the schedule ID alongside customer, distribution point and day, and answers with a
	 * boolean.
	 */
	public boolean isDistribuionPointAlreadyScheduled(long customerID, long stockCountScheduleID, long distribPointID, long dayID) throws ServerArchipelException;

	/**
	 * Returns a raw ArrayList, so callers must cast the elements themselves. The replenishment
	 * type is passed as an int code.
	 */
	public ArrayList getAllSchedulesForCustomerForDay(long customerID, long dayID, int replenishmentType) throws ServerArchipelException;

	public ArrayList<StockCountSchedule> getAllStockCountSchedulePerCustomerForWeb(long customerID) throws ServerArchipelException;

	public void updateInternetOrder(InternetOrder obj) throws ServerArchipelException;

	public PersistentObject getDetailInternetOrder(long id) throws ServerArchipelException;

	/**
	 * This is one of three getAllInternetOrders overloads. This one takes a single date, a
	 * department number range, stock and order line flags, two language IDs, totals and report-run
	 * options. The list-of-dates overload has no calculateTotals argument. The third selects by
	 * stock count schedule ID instead of departments.
	 */
	public ArrayList<InternetOrder> getAllInternetOrders( long lDate, long customerID, long fromDepartmentNo, long toDepartmentNo, boolean stockLines, boolean orderLines ,long languageID1, long languageID2, boolean blank, long webUserID, boolean calculateTotals ,boolean forReport, long reportRunID ) throws ServerArchipelException;

	public long generateInternetOrder( long custNumber, long depNumber, long dpNumber, long counDate ) throws ServerArchipelException;

	public ArrayList<InternetOrder> getAllInternetOrders( ArrayList<Long> dates, long customerID ,long fromDepartmentNo, long toDepartmentNo, boolean stockLines, boolean orderLines ,long languageID1, long languageID2, boolean blank, long webUserID ,boolean forReport, long reportRunID ) throws ServerArchipelException;

	/**
	 * Takes the orders left unprocessed earlier as notProcessedOrders, together with schedule,
	 * both language IDs, reference and web user, and returns a typed list of internet orders.
	 */
	public ArrayList<InternetOrder> generateAndProcessInternetOrders(long ldate, long scID, long customerLanguageID, long plantLanguageID, CallbackObject progress, long customerID, String reference, long webUserID, ArrayList<InternetOrder> notProcessedOrders) throws ServerArchipelException;

	/**
	 * Adds deleteFirst and dialogCode to the customer, reference and web user. It returns typed
	 * internet orders, while processWebOrders below works on raw lists in both directions.
	 */
	public ArrayList<InternetOrder> processInternetOrders(CallbackObject pl, long customerID, String reference,long webUserID, boolean deleteFirst, String dialogCode, long date) throws ServerArchipelException;

	public ArrayList processWebOrders(long customerID, long webUserID, ArrayList ordersToProcess) throws ServerArchipelException;

	/**
	 * The newWeb flag is the only difference from a plain customer and web user selection.
	 */
	public ArrayList getNotProcessedForCustomer(long customerID, long webUserID, boolean newWeb) throws ServerArchipelException;

	public ArrayList<InternetOrder> getConfirmedOrders(long customerID, int status) throws ServerArchipelException;

	public ArrayList<InternetOrder> getAllInternetOrders(long ldate, long customerID, long stockCountScheduleID, long languageID1 , long languageID2, long webUserID) throws ServerArchipelException;

	public ArrayList<Department> getAllDepartmentsForInternetOrderDate(long customerId, long webUserId, long countDateL) throws ServerArchipelException;

	/**
	 * The three stock count order queries each take one date. The received-and-not-expected query
	 * adds onlyReceived to narrow its result.
	 */
	public ArrayList<StockCountOrder> getExpectedStockCountOrders( long ldate ) throws ServerArchipelException;

	public ArrayList<StockCountOrder> getReceivedAndNotExpectedStockCountOrders( long ldate, boolean onlyReceived ) throws ServerArchipelException;

	public ArrayList<StockCountOrder> getReceivedWrongDay( long ldate ) throws ServerArchipelException;

	public PersistentObject getStockCountOrderDetails( long internetOrderId ) throws ServerArchipelException;

	public void exportStockCountScheduleToEasyMobiDik(CallbackObject progress ,long customerID, String minStockCountSchedule, String maxStockCountSchedule, long lcountDate) throws ServerArchipelException;

	public boolean isDistribuionPointCounted(long distribPointID) throws ServerArchipelException;

	public ArrayList<StockCountScheduleWeb> getAllSchedulesForCustomer(long customerID, long langID, long webUserID ) throws ServerArchipelException;

	public void deleteNotProcessedForCustomer(long customerID, long scheduleID, long webUserID, long countDate) throws ServerArchipelException;

	/**
	 * Unlike deleteNotProcessedForCustomer, this returns a String and adds the deleteOrders and
	 * futuredate flags.
	 */
	public String deleteNotConfirmedForCustomer(long customerID, long countDate, boolean deleteOrders, boolean futuredate, long scheduleID, long webUserID) throws ServerArchipelException;

	public ArrayList<DepartmentStockForWeb> generateInternetOrdersAndGetDepartments(long customerID, long stockCountScheduleID, long countdate, long webUserID, long language1, long language2) throws ServerArchipelException;

	/**
	 * The distribution point is selected by the String tom and an int deliveryDayDetermination
	 * besides the IDs.
	 */
	public InternetOrder getInternetOrderForDistributionPoint(long date, long customerID, long departmentID, long distributionID, String tom, int deliveryDayDetermination) throws ServerArchipelException;

	public void clearCountsForDepartment(long customerID, long departmentID, long distributionID, long countDate) throws ServerArchipelException;

	/**
	 * The internet order variant returns nothing, while the web order variant below also needs the
	 * web user and returns a list of web orders.
	 */
	public void revokeConfirmationPerInternetOrders(ArrayList<InternetOrder> orders) throws ServerArchipelException;

	public ArrayList<WebOrder> revokeConfirmationPerWebOrders(ArrayList<WebOrder> orders, long webUserID) throws ServerArchipelException;

	public void updateInternetOrdersForWeb(InternetOrder inetOrder) throws ServerArchipelException;

	public ArrayList getAllWebOrders(long customerID, long webUserLanguageID, int status, long webPlantID) throws ServerArchipelException;

	public ArrayList<WebOrder> getAllWebOrdersForOrderByDatePage(long customerID, long webUserLanguageID, long webUserPlantID) throws ServerArchipelException;

	public ArrayList<DepartmentStockForWeb> getDepartmentsForWebOrderByDate(long customerID, long webUserID, long webOrderID, int webOrderStatus) throws ServerArchipelException;

	public long getNextIDForWebOrder(long buID) throws ServerArchipelException;

	public long getWebOrderIDForDeliveryDate(long customerID, long webUSerID, long deliveryDate) throws ServerArchipelException;

	/**
	 * createLines and isCustomerDeliveryDate are passed with the work order, tom, delivery date,
	 * web user and language.
	 */
	public ArrayList<WebOrderLine> getAllWebOrdersLinesForDistributionPoint(long customerID, long distributionID, long workOrderID, String tom, long deliveryDate, long webUserID, long langID, boolean createLines, boolean isCustomerDeliveryDate) throws ServerArchipelException;

	public void updateWebOrdersByDate(ArrayList<WebOrderLine> webOrders ) throws ServerArchipelException;

	public void updateInfoForWebOrder(long webOrderID, long webUserID, long date, String reference) throws ServerArchipelException;

	public WebOrder createWebOrder(WebOrder order) throws ServerArchipelException;

	/**
	 * Both this method and getMostRecentCountDateForCustomer select by customer and an int
	 * replenishment type and return the date as a long.
	 */
	public long getNextCountDateForCustomer( long customerID, int replenismentType ) throws ServerArchipelException;

	public ArrayList<Long> getLast6BagTagsDatesForCustomer(long customerID, long countDate) throws ServerArchipelException;

	public ArrayList getCustomerInventoryCountForDates(ArrayList dates, long customerId, long countDate, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Creating returns the new ID and updating returns nothing. saveCustomerInventoryCount below
	 * takes a whole list for one customer and count date.
	 */
	public long createCustomerInventoryCount(CustomerInventoryCount cic) throws ServerArchipelException;

	public void updateCustomerInventoryCount(CustomerInventoryCount cic) throws ServerArchipelException;

	public void saveCustomerInventoryCount(long customerID, long countDate, ArrayList<CustomerInventoryCount> cicArray) throws ServerArchipelException;

	/**
	 * Takes raw lines, two boolean action flags, two ReasonCode arguments, a reference and a
	 * dialog code besides the callback and customer.
	 */
	public void processCustomerInventoryCount(CallbackObject pl, long customerID, ArrayList lines, boolean isAction2, boolean isAction3, ReasonCode circRC, ReasonCode realRC, String reference, String dialogCode) throws ServerArchipelException;

	public ArrayList<String> getCountedInternetOrderCustomersForLogOff(long webUserID) throws ServerArchipelException;

	public ArrayList<String> getCountedWebOrderCustomersForLogOff(long webUserID) throws ServerArchipelException;

	public void updateOrdersPendingRequest(long plantID, String mobileDeviceCode, long orderDate) throws ServerArchipelException;

	public ArrayList<StockCountOrder> getPDAPERLStockCountOrders( long ldate ) throws ServerArchipelException;

	/**
	 * Returns a String and needs both a Language and a Locale together with the checked days and
	 * selected distributions.
	 */
	public String validateStockCountSchedule(ArrayList<Day> checkedDays, ArrayList<StockCountScheduleDist> selectedDepartments, StockCountSchedule scs, long scsID, Language lang, Locale locale) throws ServerArchipelException;

	/**
	 * Takes no arguments, unlike updateOrdersPendingRequest, which needs plant, device code and
	 * order date.
	 */
	public void cancelPendingRequest() throws ServerArchipelException;

	public void exportOrderRequest(Plant plant, String mobileDeviceCode, String BUCode, long lCountDate) throws ServerArchipelException;

	public boolean existsDeliveryVariationProcessedForIO(long internetOrderID) throws ServerArchipelException;

	public void resetStockCountOrder(long internetOrderID) throws ServerArchipelException;

	public long getMostRecentCountDateForCustomer( long customerID, int replenismentType ) throws ServerArchipelException;

	public ArrayList<StockCountOrder> getSoiledCounts(long ldate) throws ServerArchipelException;

	/**
	 * The IDs arrive in a raw ArrayList here, while skipOrders below takes an ArrayList<Long>.
	 */
	public void updateExtendedOrderDeadline(ArrayList internetOrderIDs, long extendedDeadline) throws ServerArchipelException;

	public void skipOrders(ArrayList<Long> internetOrderIDs) throws ServerArchipelException;
}
