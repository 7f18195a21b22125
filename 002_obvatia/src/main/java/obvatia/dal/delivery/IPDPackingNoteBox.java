package obvatia.dal.delivery;

import obvatia.exceptions.ServerArchipelException;

/**
 * All access to the database regarding the boxes packed for a packing note.
 */
public interface IPDPackingNoteBox {

	/**
	 * True when at least one box is stored for the packing note.
	 */
	public boolean existsPackingNoteBox(long packingNoteID) throws ServerArchipelException;
}
