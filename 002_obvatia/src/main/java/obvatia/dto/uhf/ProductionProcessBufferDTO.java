/*
 * Serializable view of one production process buffer for a monitor: the buffer object itself, its
 * trend graph points, an item count and a reader status. It can be built empty and filled through
 * setters, or filled in one step through the four-argument constructor.
 */
package obvatia.dto.uhf;

import java.io.Serializable;
import java.util.List;
import obvatia.bl.scan.ProductionProcessBuffer;

/**
 * Production process buffer with its trend values, number of items and reader status, for the UHF
 * monitor.
 */
public class ProductionProcessBufferDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private ProductionProcessBuffer productionProcessBuffer;
	private List<BufferSizeTrendGraphValueDTO> bufferSizeTrendGraphValues;
	/**
	 * Held separately from the trend values; nothing here derives it from the last trend point.
	 */
	private int numberOfItemsInBuffer;
	private int readerStatus;

	public ProductionProcessBufferDTO() {
	}

	/**
	 * Stores each argument as given, including the list and buffer references, so later changes to
	 * them by the caller show through the getters; nulls are accepted.
	 */
	public ProductionProcessBufferDTO(ProductionProcessBuffer productionProcessBuffer, List<BufferSizeTrendGraphValueDTO> bufferSizeTrendGraphValues, int numberOfItemsInBuffer, int readerStatus) {
		this.productionProcessBuffer = productionProcessBuffer;
		this.bufferSizeTrendGraphValues = bufferSizeTrendGraphValues;
		this.numberOfItemsInBuffer = numberOfItemsInBuffer;
		this.readerStatus = readerStatus;
	}

	public ProductionProcessBuffer getProductionProcessBuffer() {
		return productionProcessBuffer;
	}

	public void setProductionProcessBuffer(ProductionProcessBuffer productionProcessBuffer) {
		this.productionProcessBuffer = productionProcessBuffer;
	}

	public List<BufferSizeTrendGraphValueDTO> getBufferSizeTrendGraphValues() {
		return bufferSizeTrendGraphValues;
	}

	public void setBufferSizeTrendGraphValues(List<BufferSizeTrendGraphValueDTO> bufferSizeTrendGraphValues) {
		this.bufferSizeTrendGraphValues = bufferSizeTrendGraphValues;
	}

	public int getNumberOfItemsInBuffer() {
		return numberOfItemsInBuffer;
	}

	public void setNumberOfItemsInBuffer(int numberOfItemsInBuffer) {
		this.numberOfItemsInBuffer = numberOfItemsInBuffer;
	}

	public int getReaderStatus() {
		return readerStatus;
	}

	public void setReaderStatus(int readerStatus) {
		this.readerStatus = readerStatus;
	}
}
