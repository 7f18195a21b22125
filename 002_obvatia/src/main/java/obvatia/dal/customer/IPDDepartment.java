/*
 * Declares persistence for Department objects and adds many customer- and department-level queries
 * and updates. Most are keyed by a customer ID, some by department, route or wearer employment
 * IDs. Return types vary between long IDs, single Department objects, raw or typed ArrayLists, a
 * String and a StringBuffer. Every added method reports failures as ServerArchipelException.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentStockForWeb;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * Persistence of department rows.
 */
public interface IPDDepartment extends IPersistenceDelegate<Department> {

	/**
	 * Returns a String rather than a list, keyed by day number, customer and delivery point.
	 */
	public String findNotDeliveredDepartmentsOnDay(long dayNo, long customerID, long deliveryPointID) throws ServerArchipelException;

	/**
	 * Returns a typed list of DepartmentStockForWeb, filtered by customer, web user, web order and
	 * an int status.
	 */
	public ArrayList<DepartmentStockForWeb> getDepartmentsForWebOrderByDate(long customerID, long webUserID, long webOrderID, int webOrderStatus) throws ServerArchipelException;

	/**
	 * Takes a customer ID range as min and max values together with an int selector.
	 */
	public ArrayList exportDepartmentsToProteus(long custMin, long custMax, int valueSelected) throws ServerArchipelException;

	public ArrayList getAllDepartmentsForASCIIOrderForm(long customerID, long deliveryPointID) throws ServerArchipelException;

	/**
	 * Sets one plant department ID for a customer's departments and returns nothing.
	 */
	public void updatePlantDepartmensForCustomerDepartments(long customerID, long plantDepartmentID) throws ServerArchipelException;

	/**
	 * Takes the old and new contact person IDs.
	 */
	public void updateDepartmentsForReplacedPerson(long oldContactPersonID, long newContactPersonID) throws ServerArchipelException;

	/**
	 * The onlyActive flag limits the result to active departments when true.
	 */
	public Department getDepartmentForCustomerDistributionPoint(long customerID, long distributionPointID, boolean onlyActive) throws ServerArchipelException;

	public ArrayList<Department> getInfoCollection(long customerID, boolean onlyActiveDep) throws ServerArchipelException;

	/**
	 * Returns a StringBuffer instead of a list of objects.
	 */
	public StringBuffer getInfoPDACollection(long customerID) throws ServerArchipelException;

	public ArrayList loadDeliveryDays(long departmentID) throws ServerArchipelException;

	public void updateDeptForProteusExport(long deptID) throws ServerArchipelException;

	/**
	 * Overloaded by the two-argument version below, which adds an onlyActive flag.
	 */
	public long getFirstDepartmentOfCustomer(long customerID) throws ServerArchipelException;

	/**
	 * Returns a long ID, like getFirstDepartmentOfCustomer.
	 */
	public long getBulkDepartmentOfCustomer(long customerID) throws ServerArchipelException;

	public long getFirstDepartmentOfCustomer(long customerID, boolean onlyActive) throws ServerArchipelException;

	/**
	 * Takes the department number as a String, like getDepartmentByNumber.
	 */
	public Department getDepartmentByNumberForGD(long cuID, String depNo) throws ServerArchipelException;

	public ArrayList getDepartmentsForExportToIndaut(long plantID) throws ServerArchipelException;

	/**
	 * Also keyed by a String number, under a differently named parameter, and returns a
	 * Department.
	 */
	public Department getDepartmentByNumber(long custID, String legacyDepartmentNumber) throws ServerArchipelException;

	public ArrayList getAllDepartmentLinksForCustomer(long customerID) throws ServerArchipelException;

	/**
	 * Takes an int day number together with the department ID.
	 */
	public boolean existsDeliveryDayForDepartment(int dayNumber, long departmentID) throws ServerArchipelException;

	/**
	 * Takes the occupation level as a short and returns nothing.
	 */
	public void updateOccupancy(long departmentID, short occupationLevel) throws ServerArchipelException;

	/**
	 * The only lookup here keyed by a wearer employment ID.
	 */
	public long getDepartmentIDForWearerEmployment(long wearerEmploymentID) throws ServerArchipelException;

	/**
	 * Another long-returning first-department lookup, next to the getFirstDepartmentOfCustomer
	 * overloads.
	 */
	public long getFirstDepartmentIdForCustomer(long custID) throws ServerArchipelException;

	/**
	 * Takes a List of customer IDs and one java.sql.Date, so several customers can be queried in
	 * one call.
	 */
	public ArrayList getAllDepartmentsForRA(List<Long> customerIDs, Date date) throws ServerArchipelException;
}
