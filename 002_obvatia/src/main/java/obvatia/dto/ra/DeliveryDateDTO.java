/*
 * Groups wearer accountability entries under one delivery date held as a plain long with no unit
 * or conversion in this class.
 */
package obvatia.dto.ra;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Delivery date data exchanged with the Route Assistant app.
 */
public class DeliveryDateDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long deliveryDate;
	/**
	 * Typed as ArrayList, so callers must pass that class or a subclass; the list is stored and
	 * returned without copying, and is null until set.
	 */
	private ArrayList<WearerAccountabilityDTO> wearerAccountabilityList;

	public DeliveryDateDTO() {
	}

	public long getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(long deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public ArrayList<WearerAccountabilityDTO> getWearerAccountabilityList() {
		return wearerAccountabilityList;
	}

	public void setWearerAccountabilityList(ArrayList<WearerAccountabilityDTO> wearerAccountabilityList) {
		this.wearerAccountabilityList = wearerAccountabilityList;
	}
}
