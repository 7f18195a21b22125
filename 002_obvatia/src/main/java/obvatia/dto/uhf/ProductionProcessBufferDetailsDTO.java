/*
 * Serializable bundle of four lists for one buffer's detail view: trend values, influx and outflux
 * points, per-product counts and time-in-buffer values. Each list is stored and returned by
 * reference and stays null until set.
 */
package obvatia.dto.uhf;

import java.io.Serializable;
import java.util.List;

/**
 * Production process buffer details data (transfer object).
 */
public class ProductionProcessBufferDetailsDTO implements Serializable {

	/**
	 * Kept fixed so serialized instances stay readable across builds; changing it makes streams
	 * written with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private List<BufferSizeTrendGraphValueDTO> bufferSizeTrendValues;
	private List<InfluxOutfluxGraphValueDTO> influxOutfluxGraphValues;
	private List<ProductPerProcessBufferDTO> productsPerProcessBuffer;
	/**
	 * The element type TimeInBufferGraphDTO comes from this same package, so it needs no import;
	 * serializing requires the elements of every list here to be serializable too.
	 */
	private List<TimeInBufferGraphDTO> timeInBufferGraphValues;

	public ProductionProcessBufferDetailsDTO() {
	}

	public List<BufferSizeTrendGraphValueDTO> getBufferSizeTrendValues() {
		return bufferSizeTrendValues;
	}

	public void setBufferSizeTrendValues(List<BufferSizeTrendGraphValueDTO> bufferSizeTrendValues) {
		this.bufferSizeTrendValues = bufferSizeTrendValues;
	}

	public List<InfluxOutfluxGraphValueDTO> getInfluxOutfluxGraphValues() {
		return influxOutfluxGraphValues;
	}

	public void setInfluxOutfluxGraphValues(List<InfluxOutfluxGraphValueDTO> influxOutfluxGraphValues) {
		this.influxOutfluxGraphValues = influxOutfluxGraphValues;
	}

	public List<ProductPerProcessBufferDTO> getProductsPerProcessBuffer() {
		return productsPerProcessBuffer;
	}

	public void setProductsPerProcessBuffer(List<ProductPerProcessBufferDTO> productsPerProcessBuffer) {
		this.productsPerProcessBuffer = productsPerProcessBuffer;
	}

	public List<TimeInBufferGraphDTO> getTimeInBufferGraphValues() {
		return timeInBufferGraphValues;
	}

	public void setTimeInBufferGraphValues(List<TimeInBufferGraphDTO> timeInBufferGraphValues) {
		this.timeInBufferGraphValues = timeInBufferGraphValues;
	}
}
