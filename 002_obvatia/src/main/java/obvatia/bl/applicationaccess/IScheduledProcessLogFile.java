package obvatia.bl.applicationaccess;

import obvatia.exceptions.ServerArchipelException;

/**
 * Log of a scheduled process run, written to a file or to the process log tables.
 */
public interface IScheduledProcessLogFile {

	/**
	 * Adds the message as one line of the log.
	 */
	public void addMessageLinePlusNewLine(String msg) throws ServerArchipelException;

	/**
	 * Writes the end of the log and closes it.
	 */
	public void end() throws ServerArchipelException;
}
