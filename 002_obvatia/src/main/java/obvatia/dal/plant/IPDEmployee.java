package obvatia.dal.plant;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.plant.DTOEmployee;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Employee PersistanceDelegate
 *
 */
public interface IPDEmployee extends IPersistenceDelegate<Employee> {

    /**
     * Returns all Employees which are of the plant that is linked to the given partnerNr
     * @param plant_ID long
     * @return allEmployees ArrayList
     */
    public ArrayList getAllEmployeesForPlant(long plant_ID) throws ServerArchipelException;

    /**
     * Returns all Employees which are of the plant that is linked to the given partnerNr
     * @param partnerNr SelectionCriteria
     * @return allEmployees ArrayList
     */
    public ArrayList getAllEmployeesForPlant(SelectionCriteria partnerNr) throws ServerArchipelException;

    /**
     * Get collection of employee filtered by given sc and if activeOnly true only active employees will be returned
     * @param sc
     * @param activeOnly
     * @param withDetail
     */
    public ArrayList getCollection(SelectionCriteria sc, boolean activeOnly, boolean withDetail) throws ServerArchipelException;

    /**
     * Get collection of employee for searchfield filtered by given sc and searchText
     * @param sc
     * @param searchText
     * @return
     * @throws ServerArchipelException
     */
    public ArrayList getCollectionForSearchField(SelectionCriteria sc, String searchText) throws ServerArchipelException;

    /**
     * Returns all Employees which are drivers on a route
     * @param rc_ID long
     * @return driver ArrayList
     * @throws Exception
     */
    public ArrayList getRCDrivers(long rc_ID) throws ServerArchipelException;

    /**
     * Returns all Employeeswhich are drivers on a route
     * @param routeControlID
     * @param activeDriversOnly
     * @return
     * @throws ServerArchipelException
     */
    public ArrayList getRCDrivers(long routeControlID, boolean activeDriversOnly) throws ServerArchipelException;

    /**
    * Returns an Employees which is the driver on a route
    * @param rc_ID long
    * @return driver Employee
    * @throws Exception
    */
    public Employee getRCDriver(long rc_ID) throws ServerArchipelException;

    /**
    * Returns an Employees which is the driver on a route
    * null is allowed for con internally will be replaced with a DB Connection
    *
    * @param con Connection
    * @param rc_ID long
    * @return driver Employee
    * @throws Exception
    */
    public Employee getRCDriver(Connection con, long rc_ID) throws ServerArchipelException;

    /**
    * Returns the Plant for a given employee and workspot
    * @param plantID long
    * @param employeeNumber long
    * @param workspotType int
    * @param employeeID long
    * @return Plant
    */
    public Plant getPlantForEmployeeAndWorkspot(long plantID, long employeeNumber, int workspotType, long employeeID)
            throws ServerArchipelException;

    /**
    * Returns a boolean which tells if the employee with the given empNr and plantID exists
    * @param employeeNumber long
    * @param plant long
    * @return employeeExists boolean
    * @throws Exception
    */
    public boolean existsEmployeeForNumberAndPlant(long employeeNumber, long plant) throws ServerArchipelException;

    /**
    * Returns a boolean which tells if the employee with the given empNr and plantID exists
    * @param employeeNumber long
    * @param plant long
    * @param activeOnly boolean
    * @return employeeExists boolean
    * @throws Exception
    */
    public boolean existsEmployeeForNumberAndPlant(long employeeNumber, long plant, boolean activeOnly) throws ServerArchipelException;

    /**
    * Returns an Employee for a given employeeNumber and the plant of a businessUnit
    * @param employeeNumber long
    * @param businessUnit_ID long
    * @param activeOnly boolean
    * @return Employee
    * @throws Exception
    */
    public Employee getEmployeeForNumberAndPlantOfBU(long employeeNumber, long businessUnit_ID, boolean activeOnly)
            throws ServerArchipelException;

    /**
     * Returns the ID of the Employee which is (not) allowed to perform a certain activity
     * @param employeeNumber String
     * @param plant long
     * @param date java.sql.Date
     * @param empActivity_ID String
     * @return employee_ID long
     */
    public long checkEmployeeDialog(String employeeNumber, long plant, Date date, String empActivity_ID) throws ServerArchipelException;

    /**
     * Loads the name and number of an Employee AND the date of entity from table EmployeeAbsences
     * @param employee_ID long
     * @return Employee
     */
    public Employee getEmployeeNameNumberDate(long employee_ID) throws ServerArchipelException;

    /**
     * Returns the language of an Employee given the ID
     * @param employee_ID long
     * @return language Language
     */
    public Language getEmployeeLanguage(long employee_ID) throws ServerArchipelException;

    /**
     * Load min info needed in combo box for Packing Assistant
     * @param employee Employee
     */
    public void loadMinInfoForPackingAssistant(Employee employee) throws ServerArchipelException;

    /**
     * Gets the e-mail address of the employee with the given number working in the given plant
     *
     * @param employeeNumber The number of the employee
     * @param plantID The ID of the plant where the employee works
     * @return The e-mail address of the employee if he exists, null otherwise
     * @throws ServerArchipelException
     */
    public String getEmployeeEmailAddressForEmpNumberAndPlant(long employeeNumber, long plantID) throws ServerArchipelException;

    /**
     * In the plant with ID plantID, get all employees for the report with a selected commission type
     *
     * @param startDate
     * @param endDate
     * @param plantID
     * @param commissionType
     * @return the found employees
     * @throws ServerArchipelException
     */
    public ArrayList<Employee> getAllEmployeeForCommissionReport(long plantID, String commissionType, Date startDate, Date endDate)
            throws ServerArchipelException;

    /**
     * get all relief drivers who can drive RC for data synch of PDA
     *
     * @param routeControl
     * @return
     * @throws SQLException
     */
    public List<Employee> getReliefDriversForExportToPDA(RouteControl routeControl) throws SQLException;

    /**
     * get all employees who can drive RC for data synch of PDA
     *
     * @param p
     * @return
     * @throws SQLException
     */
    public List<Employee> getAllReliefDriversForExportToPDA(Plant p) throws SQLException;

    /**
     * get employee for sysUser
     *
     * @param sysUserID long
     * @return employee
     * @throws ServerArchipelException
     */
    public Employee getEmployeeForSystemUser(long sysUserID) throws ServerArchipelException;

    /**
     * Get driver for route
     *
     * @param routeID
     * @return
     * @throws ServerArchipelException
     */
    public Employee getDriverForRoute(long routeID) throws ServerArchipelException;

    /**
     * Update given employee to inactive
     *
     * @param empID
     * @throws ServerArchipelException
     */
    public void updateEmployeeToInactive(long empID) throws ServerArchipelException;

    /**
     * Get Employee for weekday and plant
     *
     * @param reliefDriverID
     * @param plantID
     * @return
     * @throws ServerArchipelException
     */
    public Employee getEmployeeForReliefDriverAndPlant(long reliefDriverID, long plantID) throws ServerArchipelException;

    /**
     * Get the employee from the cic translation table that is linked to the customer
     *
     * @param customerID the customer id to search for
     * @return an employee object that is linked to this customer
     * @throws ServerArchipelException on exception
     */
    public Employee getServiceEmployeeForCustomer(long customerID) throws ServerArchipelException;

    /**
     * Search crit is used to search an employee in name and surname fields
     *
     * @param searchCriteria the search criteria - the value of surname or name
     * @return an arraylist containing all DTOEmployees
     * @throws ServerArchipelException on exception
     */
    public ArrayList<DTOEmployee> getEmployeesByName(String searchCriteria) throws ServerArchipelException;
    
    /**
     * Overload taking a SelectionCriteria plus a String, selectionCriteria1. It has no public
     * modifier, but interface methods are implicitly public, so implementations must still declare
     * it public.
     */
    ArrayList dynamicGetCollection(SelectionCriteria selectionCriteria, String selectionCriteria1) throws ServerArchipelException;
}
