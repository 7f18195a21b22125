/*
 * Declares the data-access contract for WeighingHistory records. It offers a single-record lookup
 * by six keys and a report query over plant, product, customer, truck, product range and date
 * range with an inclInvoiced switch. It also has two bulk updates over a date range, one for a
 * private client branch and one for a client resident.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.WeighingHistory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

public interface IPDWeighingHistory extends IPersistenceDelegate<WeighingHistory>
{

	/**
	 * Looks up one history entry by customer, department, distribution point, weighing category,
	 * date and processing business unit.
	 */
	public PersistentObject getUnique(long customerID, long departmentID, long distributionPointID, long weighingCategoryID, java.sql.Date dmyDate, long processBusinessUnitID) throws ServerArchipelException;

	public ArrayList getWeightsForReport(long plantID, long productID, long customerID, long truckID, String fromProduct, String toProduct, java.sql.Date fromDate, java.sql.Date toDate, boolean inclInvoiced) throws ServerArchipelException;
	
	/**
	 * Both update methods share the plant, product, truck and date-range parameters and differ
	 * only in their first ID.
	 */
	public void updateWeighingHistoryForClientPrivatePerson(long privateClientBranchID, long plantID, long productID, long truckID, Date fromDate, Date untilDate) throws ServerArchipelException;
	
	public void updateWeighingHistoryForClientResident(long clientResidentID, long plantID, long productID, long truckID, Date fromDate, Date untilDate) throws ServerArchipelException;

}
