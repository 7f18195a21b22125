package obvatia.dal.scan;

import obvatia.dto.uhf.BufferSizeTrendGraphValueDTO;
import obvatia.dto.uhf.FilterOptionsMonitorSelectionDTO;
import obvatia.dto.uhf.InfluxOutfluxGraphValueDTO;
import obvatia.dto.uhf.ProductPerProcessBufferDTO;
import obvatia.dto.uhf.TimeInBufferGraphDTO;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

/**
 * Reads what the UHF monitor shows about the items in the production process buffers of a
 * plant: how many are in a buffer, the trend of the buffer size, influx and outflux, time in
 * buffer and the top products. A reader status of -1 means any reader status.
 */
public interface IPDUniqueItemBufferInfo {

	/**
	 * Returns a count only; unlike the trend and influx/outflux graphs, it takes no reader status.
	 */
	public int getNumberOfItemsInBuffer(long productionProcessBufferID, long plantID, FilterOptionsMonitorSelectionDTO filterOptions) throws ServerArchipelException;

	public List<BufferSizeTrendGraphValueDTO> getTrendGraphValuesForProductionProcessBuffer(long plantID, long productionProcessBufferID, FilterOptionsMonitorSelectionDTO filterOptions, int readerStatus) throws ServerArchipelException;

	/**
	 * Trend values for a buffer in which nothing was scanned in the period (all zero).
	 */
	public List<BufferSizeTrendGraphValueDTO> getTrendGraphValuesForProductionProcessBufferZeroScansInBuffer(long plantID, long productionProcessBufferID, int readerStatus) throws ServerArchipelException;

	public List<InfluxOutfluxGraphValueDTO> findInfluxOutfluxGraphValuesForProductionProcessBuffer(long plantID, long productionProcessBufferID, FilterOptionsMonitorSelectionDTO filterOptions, int readerStatus) throws ServerArchipelException;

	/**
	 * Time in buffer and the top products below take no reader status, only the filter options.
	 */
	public List<TimeInBufferGraphDTO> findTimeInBufferGraphValuesForProductionProcessBuffer(long plantID, long productionProcessBufferID, FilterOptionsMonitorSelectionDTO filterOptions) throws ServerArchipelException;

	public List<ProductPerProcessBufferDTO> findTopProductsPerProcessBuffer(long plantID, long productionProcessBufferID, FilterOptionsMonitorSelectionDTO filterOptions) throws ServerArchipelException;
}
