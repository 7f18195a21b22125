/*
 * Extends the generic persistence contract for EmployeeFunctionDialogs with two operations keyed
 * by an employee function id.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.EmployeeFunctionDialogs;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of the dialogs that an employee function may open.
 */
public interface IPDEmployeeFunctionDialogs extends IPersistenceDelegate<EmployeeFunctionDialogs> {

	void fillDialogsPerEmployeeFunctionTable(long employeeFunctionID) throws ServerArchipelException;

	/**
	 * Returns a raw ArrayList, so callers cast its items.
	 */
	ArrayList getDialogsForNewEmployeeFunction(long employeeFunctionID) throws ServerArchipelException;
}
