package obvatia.dto.garment;

import java.io.Serializable;

/**
 * Received quantity of a supplier delivery order line that can be corrected.
 */
public class DTOCorrectReceivedQtySDO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * This is the only field, and a fresh instance reports 0.
	 */
	private long id;

	public DTOCorrectReceivedQtySDO() {
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}
}
