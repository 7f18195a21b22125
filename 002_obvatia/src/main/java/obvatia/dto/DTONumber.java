package obvatia.dto;

import obvatia.bl.PersistentObject;

/**
 * ID, number and name of an object, for example a customer with its customer number and name
 * or a route with its number and day.
 */
public class DTONumber extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private long number;
	private String name;

	/**
	 * For subclasses; the number stays 0 and the name null.
	 */
	protected DTONumber() {
		super();
	}

	public DTONumber(long id) {
		super(id);
	}

	public DTONumber(long id, long number) {
		super(id);
		this.number = number;
	}

	public DTONumber(long id, long number, String name) {
		super(id);
		this.number = number;
		this.name = name;
	}

	public long getNumber() {
		return number;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The primary ID (barcode or chip) of a unique item, kept as the name (print queue in memory mode).
	 */
	public String getPrimaryID() {
		return name;
	}

	public void setPrimaryID(String primaryID) {
		this.name = primaryID;
	}

	/**
	 * "number name", for example "1023 Hotel Central".
	 */
	@Override
	public String toString() {
		// Without a name only the number, for example "1023"; an empty name still adds the space,
		// giving "1023 ".
		return name == null ? String.valueOf(number) : number + " " + name;
	}
}
