/*
 * Holds one dispenser message record as plain values, a type number and three strings, each with a
 * getter and setter and no checks; GDTransaction keeps a reference to such an object.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Garment dispenser message of the garment module, with the values its persistence delegate loads and stores.
 */
public class GarmentDispenserMessage extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Plain int that defaults to 0 when never set; no range is enforced.
	 */
	private int interfaceType;
	private String code;
	private String message;
	private String description;

	public GarmentDispenserMessage() {
		super();
	}

	public GarmentDispenserMessage(long id) {
		super(id);
	}

	public int getInterfaceType() {
		return interfaceType;
	}

	public void setInterfaceType(int interfaceType) {
		this.interfaceType = interfaceType;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
