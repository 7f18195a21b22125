package obvatia.dal.delivery;

import obvatia.exceptions.ServerArchipelException;

/**
 * All access to the database regarding the exchange carts delivered with a packing note.
 */
public interface IPDPackingNoteExchangeCart {

	/**
	 * ID of the exchange cart delivered with the packing note, -1 when there is none.
	 */
	public long getExchangeCartIdFromPackingNoteExchangeCart(long packingNoteID) throws ServerArchipelException;
}
