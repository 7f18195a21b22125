/*
 * Holds the code, name and two internal calculation percentages of a chain as plain fields with
 * getters and setters, and adds no rule of its own.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * A chain of customers (head office with branches).
 */
public class Chain extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	/**
	 * Both percentages are primitive doubles, so an unset one reads 0.0; the code puts no limit on
	 * their range or scale.
	 */
	private double internalCalcPercentageCog;
	private double internalCalcPercentageLog;
	private String name;

	public Chain() {
		super();
	}

	/**
	 * Carries only its id; code, name and percentages stay unset until their setters are called.
	 */
	public Chain(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public double getInternalCalcPercentageCog() {
		return internalCalcPercentageCog;
	}

	public void setInternalCalcPercentageCog(double internalCalcPercentageCog) {
		this.internalCalcPercentageCog = internalCalcPercentageCog;
	}

	public double getInternalCalcPercentageLog() {
		return internalCalcPercentageLog;
	}

	public void setInternalCalcPercentageLog(double internalCalcPercentageLog) {
		this.internalCalcPercentageLog = internalCalcPercentageLog;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
