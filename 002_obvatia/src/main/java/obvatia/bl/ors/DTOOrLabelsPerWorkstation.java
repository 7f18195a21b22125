package obvatia.bl.ors;

import java.io.Serializable;

/**
 * Row of the OR labels to print per workstation: product, size, finishing method and quantity.
 */
public class DTOOrLabelsPerWorkstation implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Only getters exist, so a new instance reads all IDs as 0 and quantity as 0.0.
	 */
	private long workstationID;
	private long productID;
	private long sizeDefinitionID;
	private long finishingMethodID;
	/**
	 * A double here, while OrLabelsPerWorkstation keeps an int quantity.
	 */
	private double quantity;

	public DTOOrLabelsPerWorkstation() {
	}

	public long getWorkstationID() {
		return workstationID;
	}

	public long getProductID() {
		return productID;
	}

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public double getQuantity() {
		return quantity;
	}
}
