/*
 * Persistence delegate for StockCountScheduleDist children. It declares lookups that link
 * distribution points, departments, customers and days: which points belong to a schedule, on
 * which days a point or department is counted or packed, and how a delivery day or date is derived
 * for a point.
 */
package obvatia.dal.delivery;

import obvatia.bl.customer.Day;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.StockCountScheduleDist;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

public interface IPDStockCountScheduleDist extends IPDPOChild<StockCountScheduleDist> {
	/**
	 * dept is passed as a String, while other department arguments here are long.
	 */
	public ArrayList<DistributionPoint> getAllConsumptionPointsForStockCountSchedule(long custId, long plantId, String dept) throws ServerArchipelException;

	/**
	 * Returns a raw Object list, so callers must cast each element.
	 */
	public ArrayList<Object> getDeliveryDay(long distributionPointId, long custid, long plantId) throws ServerArchipelException;
	
	/**
	 * countDate is a long, not a Date, unlike the Date arguments of the determination methods.
	 */
	public boolean isPackOnCountDay(long delPointID, long custID, long countDate) throws ServerArchipelException;
	public int getDeliveryDayDetermination(long distributionPointId, long custID, long countDayIDNumber) throws ServerArchipelException;
	public ArrayList<Day> getCountingDaysForDistribuionPoint(long distributionPointId) throws ServerArchipelException;
	public boolean isDistribuionPointCounted(long currentStockCountDevice) throws ServerArchipelException;
	/**
	 * Despite the "is" prefix, it returns an ArrayList, so it carries more than a yes-or-no
	 * answer.
	 */
	public ArrayList isDepartmentPackedOnDay_IsStockCountFound(long currentStockCountDevice, long plantId, Date currentDate) throws ServerArchipelException;
	public boolean isDistribuionPointPackedOnDay(long distributionPointId, long currentDay) throws ServerArchipelException;
	public ArrayList<Day> getCountingDaysForDepartment(long departmentId) throws ServerArchipelException;
	public boolean isDepartmentPackedOnDay(long departmentId, long currentDay) throws ServerArchipelException;
	public ArrayList<DistributionPoint> getConsumptionPointsForSpecificStockCountSchedule(long currentStockCountScheduleId) throws ServerArchipelException;
	/**
	 * The manual form takes a whole DistributionPoint; the automatic form takes the point id plus
	 * a delivery day, customer and plant.
	 */
	public Date getDeliveryDateVarManualDetermination(DistributionPoint distributionPoint, Date currentDate) throws ServerArchipelException;
	public Date getDeliveryVarAutomaticalDetermination(long currentDistributionPointId, int delDayFromNewRS, Date currDate, long custId, long plantId) throws ServerArchipelException;
}
