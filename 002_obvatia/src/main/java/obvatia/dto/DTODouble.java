package obvatia.dto;

import obvatia.bl.PersistentObject;

/**
 * ID with a whole number, a decimal number and a name, for example the pieces and weight of a
 * batch or the ID and amount of a remit batch.
 */
public class DTODouble extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * number is a whole number (pieces or an ID) and number2 a decimal (weight or amount);
	 * DTONumber2 holds two whole numbers instead.
	 */
	private long number;
	private double number2;
	private String name;

	/**
	 * Only the ID is set; the numbers stay 0 and the name null until set.
	 */
	public DTODouble(long id) {
		super(id);
	}

	public DTODouble(long id, long number, double number2, String name) {
		super(id);
		this.number = number;
		this.number2 = number2;
		this.name = name;
	}

	public long getNumber() {
		return number;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	public double getNumber2() {
		return number2;
	}

	public void setNumber2(double number2) {
		this.number2 = number2;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
