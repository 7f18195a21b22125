package obvatia.dto.garment;

import java.io.Serializable;

/**
 * Purchase order line received in a stockroom location (only its ID is read).
 */
public class DTOPurchaseOrderInformation implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The only field, and it reads as 0 until setID is called.
	 */
	private long id;

	public DTOPurchaseOrderInformation() {
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}
}
