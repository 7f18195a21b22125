package obvatia.dto;

import obvatia.bl.PersistentObject;

/**
 * ID, code and description of an object with two numbers, for choosing among several rows
 * (for example wearer inventories with the size definition ID in number2).
 */
public class DTOCodeDouble extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	/**
	 * Both numbers are doubles, so an ID kept in one (such as the size definition ID in number2)
	 * must be cast back to long.
	 */
	private double number;
	private double number2;

	/**
	 * Only the ID is set; code and description stay null and both numbers 0 until their setters
	 * run.
	 */
	public DTOCodeDouble(long id) {
		super(id);
	}

	public DTOCodeDouble(long id, String code, String description, double number, double number2) {
		super(id);
		this.code = code;
		this.description = description;
		this.number = number;
		this.number2 = number2;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public double getNumber() {
		return number;
	}

	public void setNumber(double number) {
		this.number = number;
	}

	public double getNumber2() {
		return number2;
	}

	public void setNumber2(double number2) {
		this.number2 = number2;
	}
}
