/*
 * Extends the generic persistence contract for EmployeeFunctionAuthDef with two operations, each
 * failing with ServerArchipelException.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.EmployeeFunctionAuthDef;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

/**
 * Persistence of the dated definitions of an employee function authorization.
 */
public interface IPDEmployeeFunctionAuthDef extends IPersistenceDelegate<EmployeeFunctionAuthDef> {

	/**
	 * Takes the date as java.sql.Date, the JDBC date type, together with efaID.
	 */
	boolean existsEFADWithSameStartDate(Date startDate, long efaID) throws ServerArchipelException;

	void deleteForEmployeeFunctionAuth(long employeeFunctionAuthID) throws ServerArchipelException;
}
