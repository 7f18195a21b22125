package obvatia.dal.delivery;

import obvatia.bl.delivery.ReferenceWeighingDetails;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * All access to the database regarding the details (piece weights) of the reference weighings.
 */
public interface IPDReferenceWeighingDetails extends IPersistenceDelegate<ReferenceWeighingDetails> {

	/**
	 * Latest weighed piece weight of the product size; 0 when it was never weighed.
	 */
	public double getPieceWeight(long productID, long sizeDefinitionID) throws ServerArchipelException;
}
