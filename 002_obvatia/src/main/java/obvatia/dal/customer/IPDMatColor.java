package obvatia.dal.customer;

import obvatia.bl.customer.MatColor;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of mat color rows.
 */
public interface IPDMatColor extends IPDPOChild<MatColor> {

	/**
	 * The mat color of the mat ordering info with the color type and sequence number, null when none
	 * exists.
	 */
	public MatColor getUnique(long matOrderingInfoID, int colorType, int sequenceNumber) throws ServerArchipelException;
}
