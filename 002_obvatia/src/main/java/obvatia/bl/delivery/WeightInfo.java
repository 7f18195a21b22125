/*
 * Serializable holder of a gross and a tare weight, with the net weight derived on each call:
 * gross 8.0 and tare 1.5 give 6.5.
 */
package obvatia.bl.delivery;

import java.io.Serializable;

/**
 * Gross, tare and net weight of a weighing.
 */
public class WeightInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private double grossWeight;
	private double tareWeight;

	public WeightInfo() {
		super();
	}

	public double getGrossWeight() {
		return grossWeight;
	}

	public void setGrossWeight(double grossWeight) {
		this.grossWeight = grossWeight;
	}

	public double getTareWeight() {
		return tareWeight;
	}

	public void setTareWeight(double tareWeight) {
		this.tareWeight = tareWeight;
	}

	/**
	 * No check keeps tare below gross, so this can be negative.
	 */
	public double getNetWeight() {
		return grossWeight - tareWeight;
	}
}
