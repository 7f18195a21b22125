/*
 * Ties one shipment list line, identified by ID and transport unit number, to the list of
 * UniqueItem objects that belong to it.
 */
package obvatia.dto.garment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.scan.UniqueItem;

/**
 * Shipment list line OR data (transfer object).
 */
public class DTOShipmentListLineOR implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private int transportUnitNumber;
	/**
	 * Starts as an empty ArrayList, so getUniqueItems returns non-null on a new instance.
	 * setUniqueItems can replace it with any list, including null, and the list is shared, not
	 * copied. Serializing the object succeeds only if that list and its elements are Serializable.
	 */
	private List<UniqueItem> uniqueItems = new ArrayList<>();

	public DTOShipmentListLineOR() {
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public int getTransportUnitNumber() {
		return transportUnitNumber;
	}

	public void setTransportUnitNumber(int transportUnitNumber) {
		this.transportUnitNumber = transportUnitNumber;
	}

	public List<UniqueItem> getUniqueItems() {
		return uniqueItems;
	}

	public void setUniqueItems(List<UniqueItem> uniqueItems) {
		this.uniqueItems = uniqueItems;
	}
}
