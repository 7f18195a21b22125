package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNotePod;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.delivery.DTOPackingNotePOD;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * All access to the database regarding the proofs of delivery of the packing notes.
 */
public interface IPDPackingNotePod extends IPersistenceDelegate<PackingNotePod> {

	/**
	 * Proof of delivery rows of the plant, limited to the packing note IDs in the array.
	 */
	public ArrayList<DTOPackingNotePOD> retrieveCollectionProofOfDeliveryProcess(long plantID, long[] packingNoteIDs)
			throws ServerArchipelException;

	/**
	 * Sets the e-mail status of the proof of delivery (1 sent, 2 failed, 3 not to send).
	 */
	public void updateEmailStatus(long packingNotePodID, int emailStatus) throws ServerArchipelException;
}
