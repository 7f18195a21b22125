/*
 * Extends IPDPOChild for NonBusinessDay with reads, deletes and updates over customer and
 * department date ranges, and with close status lookups. It also has helpers that return an int or
 * a Date for a plant or stockroom. Ranges are passed as start and end java.sql.Date pairs. Several
 * reads are overloaded with and without an int value or a minimum future date.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Department;
import obvatia.bl.customer.NonBusinessDay;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * Persistence of non business day rows.
 */
public interface IPDNonBusinessDay extends IPDPOChild<NonBusinessDay> {

	public List<NonBusinessDay> getDepartmentCollection(long customerID, long departmentID, int year) throws ServerArchipelException;

	public ArrayList<NonBusinessDay> getNonBusinessDaysForCustomer(long customerID, long departmentId, int closeStatus, Date startDate, Date endDate) throws ServerArchipelException;

	/**
	 * Takes the same arguments as getNonBusinessDaysForCustomer, so a read and a delete can share
	 * one filter.
	 */
	public void deleteNonBusinessDaysForCustomer(long customerID, long departmentId, int closeStatus, Date startDate, Date endDate) throws ServerArchipelException;

	/**
	 * Same shape as the delete, but the int here is named value rather than closeStatus.
	 */
	public void updateNonBusinessDaysForCustomer(long customerID, long departmentID, int value, Date startDate, Date endDate) throws ServerArchipelException;

	public ArrayList getNonBusinessDatesForCustomer(long customerID, int year, Date minimumFutureDate, long plantOfBu) throws ServerArchipelException;

	/**
	 * Returns an int rather than a Date, like the stockroom variant;
	 * getFirstBusinessDateForStockroom returns the date itself.
	 */
	public int addNonBusinessDaysForProcessingBU(int numberPrewashDaysPerBU, long plantId, Date dateTemp) throws ServerArchipelException;

	public int addNonBusinessDaysForStockroom(int addDays, long stockRoomID, Date minimumFutureDate) throws ServerArchipelException;

	public int getCloseStatusForCustomer(long customerID, Date deliveryDate) throws ServerArchipelException;

	public int getCloseStatusForDepartment(long departmentID, Date date) throws ServerArchipelException;

	public ArrayList getClosedDaysForCustomer(long customerID, Date startDate, Date endDate) throws ServerArchipelException;

	/**
	 * Overload that adds an int value filter; both forms return a typed ArrayList of Date.
	 */
	public ArrayList<Date> getAllClosedDaysForCustomer(long customerID, Date startDate, Date endDate, int value) throws ServerArchipelException;

	public ArrayList getClosedDayForCustomerToInvoice(long customerID, Date nextPeriodStartDate, Date nextPeriodEndDate, int value) throws ServerArchipelException;

	public ArrayList<Date> getAllClosedDaysForCustomer(long customerID, Date startDate, Date endDate) throws ServerArchipelException;

	public ArrayList getNonBusinessDatesForCustomer(long customerID, int year, Date today) throws ServerArchipelException;

	public boolean isNonBusinessDay(int value, long plantID, Date dateCheck) throws ServerArchipelException;

	public Date getFirstBusinessDateForStockroom(long processingStockRoomID, Date currentDate) throws ServerArchipelException;

	/**
	 * Takes a Department object rather than an ID, as isDateAMovedDeliveryDate does.
	 */
	public NonBusinessDay getDepartmentNonBusinessDay(Department department, Date deliveryDate) throws ServerArchipelException;

	public boolean isDateAMovedDeliveryDate(Department department, Date date) throws ServerArchipelException;
}
