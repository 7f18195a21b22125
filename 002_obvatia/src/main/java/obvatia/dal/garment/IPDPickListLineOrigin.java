/*
 * Extends the generic PickListLineOrigin delegate with two reads keyed by a pick list line ID and
 * one update.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.PickListLineOrigin;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.DTONumber2;
import obvatia.dto.product.DTOConfirmPicking;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence contract for PickListLineOrigin; the methods report database failures as ServerArchipelException.
 */
public interface IPDPickListLineOrigin extends IPersistenceDelegate<PickListLineOrigin> {

	/**
	 * Returns a DTOConfirmPicking for one pick list line.
	 */
	public DTOConfirmPicking getPLLOSalesQuantities(long pickListLineID) throws ServerArchipelException;

	/**
	 * Returns a DTONumber2 for one pick list line.
	 */
	public DTONumber2 getSumPLLOforOrigin(long pickListLineID) throws ServerArchipelException;

	/**
	 * Takes the quantity as a long, the work order line ID, an int origin, a text and a flag for
	 * picking with differences, and returns a long.
	 */
	public long updatePickListIssuedQuantity(long qtyToPickPLO, long wolID, int originWO, String text, boolean pickedWithDifferences) throws ServerArchipelException;
}
