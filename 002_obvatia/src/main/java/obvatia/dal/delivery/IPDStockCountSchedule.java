/*
 * Persistence delegate for StockCountSchedule. It declares per-customer queries for departments,
 * schedules and count days, and date-driven queries that return StockCountOrder lists. It also
 * declares replenishment schedule DTOs for customers and two actionsAfter methods that receive the
 * schedule object itself.
 */
package obvatia.dal.delivery;

import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.delivery.StockCountOrder;
import obvatia.bl.delivery.StockCountSchedule;
import obvatia.bl.delivery.StockCountScheduleWeb;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.la.LAReplenishmentScheduleDTO;
import obvatia.dto.la.LAReplenishmentScheduleDeptDTO;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

public interface IPDStockCountSchedule extends IPersistenceDelegate<StockCountSchedule> {
	public ArrayList<Department> getAllDeptForCustomer(long custId) throws ServerArchipelException;
	/**
	 * recurrency and day are Strings here, while the other day lookups take day as long, so
	 * callers must pass the matching form.
	 */
	public ArrayList getAllDeptScheduledForCustomer(long custId, String recurrency, String day, long plantId) throws ServerArchipelException;
	public ArrayList getScheduledDays(long custId,long plantId) throws ServerArchipelException;
	public boolean isDistribuionPointAlreadyScheduled(long custId, long plantId, long deptId, long day) throws ServerArchipelException;
	public ArrayList getAllSchedulesForCustomerForDay(long custId, long day) throws ServerArchipelException;
	/**
	 * Adds an int route number to the customer and day arguments of the previous overload.
	 */
	public ArrayList getAllSchedulesForCustomerForDay(long customerId, long day, int routeNumber) throws ServerArchipelException;
	public ArrayList<Day> getAllCountDaysForCustomer(long customerId) throws ServerArchipelException;
	public void actionsAfterCreatePO(StockCountSchedule stockCountSchedule)throws ServerArchipelException;
	public void actionsAfterStorePO(StockCountSchedule stockCountSchedule)throws ServerArchipelException;
	/**
	 * This and the other StockCountOrder queries all take a single java.sql.Date as their main
	 * filter.
	 */
	public ArrayList<StockCountOrder> getExpectedStockCountOrders(Date currentDate) throws ServerArchipelException;
	public StockCountOrder getStockCountOrderDetails(long customerId, Date currentDate)throws ServerArchipelException;
	public ArrayList<StockCountOrder> getReceivedAndNotExpectedStockCountOrders(Date currentDate, boolean getRSIfReceived)throws ServerArchipelException;
	public ArrayList<StockCountScheduleWeb> getAllSchedulesForCustomer(long customerId, long defaultPlantId, long currentDepartmentId) throws ServerArchipelException;
	public ArrayList<StockCountSchedule> getAllStockCountSchedulePerCustomerForWeb(long theCustomerId) throws ServerArchipelException;
	public boolean existsStockCountScheduleForCustomer(long theCustomerId) throws ServerArchipelException;
	/**
	 * Shares its customer and route number inputs with getMostRecentCountDateForCustomer; each
	 * returns one Date.
	 */
	public Date getNextCountDateForCustomer(long custom_id, int routeNumber) throws ServerArchipelException;
	public ArrayList<LAReplenishmentScheduleDTO> getReplenishmentScheduleForCustomerLA(long id, boolean isCOMBOFilter) throws ServerArchipelException;
	public ArrayList<LAReplenishmentScheduleDeptDTO> getReplenishmentScheduleDeptForCustomerLA(long customerID) throws ServerArchipelException;
	/**
	 * Takes the same three arguments as the insert variant below; instanceIdRST is a String,
	 * unlike the long ids elsewhere.
	 */
	public void updateOrdersPendingRequestUpdateInternetOrders(long currentCustomerId, String instanceIdRST, Date xwiseCurr) throws ServerArchipelException;
	public void updateOrdersPendingRequestInsertInternetOrders(long currentCustomerId, String instanceIdRST, Date xwiseCurr) throws ServerArchipelException;
	public ArrayList<StockCountOrder> getPDAPERLStockCountOrders(Date currentDate) throws ServerArchipelException;
	
	/**
	 * Takes no arguments, so its parameters limit the cancel to no customer, date or plant.
	 */
	public void cancelPendingRequest() throws ServerArchipelException;
	/**
	 * Takes a long stockCountOrder value and answers only yes or no.
	 */
	public boolean existsDeliveryVariationProcessedForIO(long stockCountOrder) throws ServerArchipelException;
	
	public ArrayList<StockCountOrder> getReceivedWrongDay (Date currentDate) throws ServerArchipelException;
	/**
	 * Same inputs as getNextCountDateForCustomer, so both can be called with one customer and
	 * route number pair.
	 */
	public Date getMostRecentCountDateForCustomer(long customerId, int routeNumber) throws ServerArchipelException;
	public ArrayList<StockCountOrder> getSoiledCounts(Date currentDate) throws ServerArchipelException;
}
