package obvatia.dal.plant;

import obvatia.bl.plant.EmployeeFunction;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of employee functions and the lookup of the employees that have one.
 */
public interface IPDEmployeeFunction extends IPersistenceDelegate<EmployeeFunction> {

	/**
	 * The employees that have this employee function. The two-argument overload also returns null
	 * rather than an empty list when none match.
	 */
	ArrayList getRelatedEmployees(long employeeFunctionID) throws ServerArchipelException;

	/**
	 * Returns null rather than an empty list when no employee has this function.
	 */
	ArrayList getRelatedEmployees(long employeeFunctionID, boolean onlyActiveEmployees) throws ServerArchipelException;
}
