package obvatia.dal.pwb;

import obvatia.bl.pwb.RaggedResidentialItem;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Data access for ragged residential items.
 */
public interface IPDRaggedResidentialItem extends IPersistenceDelegate<RaggedResidentialItem> {

	/**
	 * ID of the ragged item with the given label code; -1 when there is none.
	 */
	public long getRaggedResidentialItemID(String primaryID) throws ServerArchipelException;
}
