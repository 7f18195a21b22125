/*
 * Serializable graph point for one interval, holding the interval bounds as strings and separate
 * influx and outflux counts.
 */
package obvatia.dto.uhf;

import java.io.Serializable;

/**
 * Items going into and out of a production process buffer for one time interval.
 */
public class InfluxOutfluxGraphValueDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String xAxisIntervalStartTime;
	private String xAxisIntervalEndTime;
	/**
	 * The two counts are independent ints defaulting to 0; any net change, such as influx 5 and
	 * outflux 3 giving 2, has to be computed by the reader.
	 */
	private int influx;
	private int outflux;

	public InfluxOutfluxGraphValueDTO() {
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

	public int getInflux() {
		return influx;
	}

	public void setInflux(int influx) {
		this.influx = influx;
	}

	public int getOutflux() {
		return outflux;
	}

	public void setOutflux(int outflux) {
		this.outflux = outflux;
	}
}
