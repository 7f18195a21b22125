package obvatia.dal.uhf;

import obvatia.bl.uhf.UHFReaderStatus;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Data access for the last known status of UHF readers.
 */
public interface IPDUHFReaderStatus extends IPersistenceDelegate<UHFReaderStatus> {

	/**
	 * Status row of the reader configuration; null when none is stored yet.
	 */
	public UHFReaderStatus findUHFReaderStatus(Long uhfReaderConfigurationID) throws ServerArchipelException;

	/**
	 * Status of the reader feeding the production process buffer; -1 when unknown.
	 */
	public int findUhfReaderStatusForProductionProcessBuffer(long productionProcessBufferID) throws ServerArchipelException;
}
