package obvatia.dal.scan;

import obvatia.bl.scan.BatchJob;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for batch jobs.
 */
public interface IPDBatchJob extends IPersistenceDelegate<BatchJob> {

	/**
	 * First batch job of the plant department that is not in use yet; with a workstation ID
	 * other than -1 only a batch job meant for that workstation. Null when none is free.
	 */
	public BatchJob getFirstFreeBatchJob(long plantDepartmentID, long workstationID) throws ServerArchipelException;
}
