package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * QuantityDTO: read-only values of the garment module, filled by a query and passed to the caller.
 */
public class QuantityDTO extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Both values start at 0 until the query sets them.
	 */
	private int quantity;
	/**
	 * An int code stored as given. No meaning is assigned to it in this class.
	 */
	private int origin;

	public QuantityDTO() {
		super();
	}

	public QuantityDTO(long id) {
		super(id);
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

}
