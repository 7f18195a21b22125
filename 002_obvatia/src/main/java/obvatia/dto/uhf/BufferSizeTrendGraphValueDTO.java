/*
 * Serializable point of a trend graph: an interval given by start and end strings plus a count.
 */
package obvatia.dto.uhf;

import java.io.Serializable;

/**
 * Number of items in a production process buffer for one time interval of the trend graph.
 */
public class BufferSizeTrendGraphValueDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Interval bounds are Strings, so their format is whatever the producer writes, and no
	 * ordering between start and end is checked.
	 */
	private String xAxisIntervalStartTime;
	private String xAxisIntervalEndTime;
	private int quantity;

	public BufferSizeTrendGraphValueDTO() {
	}

	public String getXAxisIntervalStartTime() {
		return xAxisIntervalStartTime;
	}

	public void setXAxisIntervalStartTime(String xAxisIntervalStartTime) {
		this.xAxisIntervalStartTime = xAxisIntervalStartTime;
	}

	public String getXAxisIntervalEndTime() {
		return xAxisIntervalEndTime;
	}

	public void setXAxisIntervalEndTime(String xAxisIntervalEndTime) {
		this.xAxisIntervalEndTime = xAxisIntervalEndTime;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}
