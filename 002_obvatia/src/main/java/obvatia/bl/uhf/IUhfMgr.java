package obvatia.bl.uhf;

import obvatia.bl.IGenericManager;
import obvatia.bl.scan.MultiReadScanBatch;
import obvatia.bl.scan.TransactionType;
import obvatia.dto.uhf.MonitorWorkstationDTO;
import obvatia.dto.uhf.ConcentratorConfigurationDTO;
import obvatia.dto.uhf.UhfDTO;
import obvatia.dto.uhf.UniqueItemDTO;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Remote interface of the UHF manager: reader configurations, concentrators and multi-read scan
 * batches of the UHF tunnel readers.
 */
public interface IUhfMgr extends IGenericManager {

	/**
	 * Reader configuration linked to the workstation, with its reader settings.
	 */
	UhfReaderConfiguration getUhfReaderConfigForWorkstation(long workstationID) throws ServerArchipelException;

	/**
	 * True when the server is started (state 0), so the concentrator may send its reads.
	 */
	boolean serverIsUpAndRunning() throws ServerArchipelException;

	/**
	 * Stores the new multi-read scan batch of a reader in the server session of its plant; the
	 * batch gets its generated ID.
	 */
	MultiReadScanBatch createMultiReadScanBatch(UhfDTO uhfDTO, MultiReadScanBatch batch) throws ServerArchipelException;

	/**
	 * Registers the tags read in a sub-batch of the batch and processes them.
	 */
	void registerScannedItems(UhfDTO uhfDTO, long batch, int subatch, Set<UniqueItemDTO> itemsScanned) throws ServerArchipelException;

	/**
	 * Stores the status (1 connected, -1 failure) of the unattended readers, keyed by reader
	 * configuration ID; a change between connected and failure is mailed.
	 */
	void updateStatusForUnattendedUhfReaderConfiguration(Map<Long, UhfDTO> uhfReaderConfigurations, int status) throws ServerArchipelException;

	/**
	 * What the concentrator with the code needs at its start: plant, HTTP port, its readers with
	 * their workstations and reader configurations, tag filters and regions; null for an unknown
	 * code.
	 */
	ConcentratorConfigurationDTO getConcentratorConfiguration(String concentratorCode) throws ServerArchipelException;

	/**
	 * For the UHF monitor: per transaction type of the plant's UHF scans (by description in the
	 * language; below 1 the plant's language), the workstations with the worst status of their
	 * readers.
	 */
	Map<TransactionType, List<MonitorWorkstationDTO>> getWorkstationsForTransactionTypes(long plantID, long langaugeID) throws ServerArchipelException;
}
