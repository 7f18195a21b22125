package obvatia.dal.delivery;

import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

/**
 * All access to the database regarding the remarks printed on the delivery notes of a plant.
 */
public interface IPDDeliveryNoteRemark {

	/**
	 * This interface does not extend IPersistenceDelegate, so creating, storing and loading
	 * remarks are not part of it.
	 */
	public boolean existsPackingNoteLinkedToDeliveryNoteRemark(long deliveryNoteRemarkID) throws ServerArchipelException;

	/**
	 * Sets the inactive date on all other active remarks of the plant.
	 */
	public void inactivateAllOtherDeliveryNoteRemarks(long plantID, Date dateInactive, long deliveryNoteRemarkID)
			throws ServerArchipelException;

	/**
	 * True when another remark of the plant is active in the period (an open end when dateInactive
	 * is null).
	 */
	public boolean existsOverlappingDeliveryNoteRemark(long plantID, Date dateActive, Date dateInactive,
			long deliveryNoteRemarkID) throws ServerArchipelException;
}
