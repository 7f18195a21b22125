package obvatia.dto;

import obvatia.bl.PersistentObject;

/**
 * ID with two numbers and a name, for example two quantities of one object.
 */
public class DTONumber2 extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private long number;
	private long number2;
	private String name;

	/**
	 * Read-only: everything comes through this constructor. Both numbers are whole, unlike
	 * DTODouble, whose number2 is a decimal.
	 */
	public DTONumber2(long id, long number, long number2, String name) {
		super(id);
		this.number = number;
		this.number2 = number2;
		this.name = name;
	}

	public long getNumber() {
		return number;
	}

	public long getNumber2() {
		return number2;
	}

	public String getName() {
		return name;
	}
}
