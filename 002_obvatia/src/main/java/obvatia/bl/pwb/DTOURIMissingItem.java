package obvatia.bl.pwb;

import java.io.Serializable;

/**
 * Residential item of a batch that was not scanned (missing item), as listed for a batch.
 */
public class DTOURIMissingItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private long uniqueResidentialItemID;

	public DTOURIMissingItem() {
	}

	public long getUniqueResidentialItemID() {
		return uniqueResidentialItemID;
	}

	public void setUniqueResidentialItemID(long uniqueResidentialItemID) {
		this.uniqueResidentialItemID = uniqueResidentialItemID;
	}
}
