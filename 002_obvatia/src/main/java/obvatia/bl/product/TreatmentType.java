/*
 * Describes a treatment type by a code, a sterilisation time, a sterilisation temperature and a
 * cool-down time, on top of the descriptions kept by PersistentObjectDesc. It only holds values;
 * no code here combines them.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

/**
 * Kind of treatment (for example sterilisation) given to a product or OR pack.
 */
public class TreatmentType extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	/**
	 * Both times are whole numbers, while the temperature is a double, so only the temperature can
	 * keep a fraction.
	 */
	private int cooldowntime;
	private double sterilizationtemperature;
	private int sterilizationtime;

	public TreatmentType() {
		super();
	}

	public TreatmentType(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getSterilizationtime() {
		return sterilizationtime;
	}

	public void setSterilizationtime(int sterilizationtime) {
		this.sterilizationtime = sterilizationtime;
	}

	public int getCooldowntime() {
		return cooldowntime;
	}

	public void setCooldowntime(int cooldowntime) {
		this.cooldowntime = cooldowntime;
	}

	public double getSterilizationtemperature() {
		return sterilizationtemperature;
	}

	public void setSterilizationtemperature(double sterilizationtemperature) {
		this.sterilizationtemperature = sterilizationtemperature;
	}
}
