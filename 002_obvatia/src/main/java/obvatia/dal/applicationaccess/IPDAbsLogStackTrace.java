package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.AbsLogStackTrace;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the stack traces of the log messages.
 */
public interface IPDAbsLogStackTrace extends IPersistenceDelegate<AbsLogStackTrace> {

	/**
	 * The stack trace of the log message, null when it has none.
	 */
	public AbsLogStackTrace getStackTraceForAbsLog(long absLogID) throws ServerArchipelException;
}
