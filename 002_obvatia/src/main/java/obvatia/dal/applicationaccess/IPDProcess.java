/*
 * Adds one query to the generic process delegate, keyed by a timestamp.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Process;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Persistence of the process records.
 */
public interface IPDProcess extends IPersistenceDelegate<Process> {

	/**
	 * fromDate is a full Timestamp, not a day; the answer is an untyped ArrayList.
	 */
	public ArrayList getProcessesForProcessLog(Timestamp fromDate) throws ServerArchipelException;

}
