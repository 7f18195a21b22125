package obvatia.dal.plant;

import obvatia.bl.plant.EmployeeFunctionAuth;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the authorizations of an employee function.
 */
public interface IPDEmployeeFunctionAuth extends IPersistenceDelegate<EmployeeFunctionAuth> {

	/**
	 * The authorization of the employee's function for the given order type.
	 */
	EmployeeFunctionAuth getAuthPerEmplOrderType(long employeeID, int orderType) throws ServerArchipelException;
}
