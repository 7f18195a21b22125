package obvatia.dal.scan;

import obvatia.bl.scan.InternalValueHistory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence delegate for the internal value history written by the internal value
 * calculation.
 */
public interface IPDInternalValueHistory extends IPersistenceDelegate<InternalValueHistory> {

	/**
	 * Deletes the history of the plant for the year and week, so the week can be calculated
	 * again.
	 */
	public void deleteHistory(int year, int week, long plantID) throws ServerArchipelException;

	/**
	 * Deletes the history of the plant up to and including the year and week.
	 */
	public void deleteHistoryUntil(int year, int week, long plantID) throws ServerArchipelException;

	/**
	 * The most recent history line that meets the criteria; null when none.
	 */
	public InternalValueHistory getLastInternalValueHistory(SelectionCriteria sc) throws ServerArchipelException;
}
