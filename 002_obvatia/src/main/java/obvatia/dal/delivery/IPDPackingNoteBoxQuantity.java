package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNoteBoxQuantity;
import obvatia.dal.IPersistenceDelegate;

/**
 * All access to the database regarding the quantities packed per box of a packing note.
 */
public interface IPDPackingNoteBoxQuantity extends IPersistenceDelegate<PackingNoteBoxQuantity> {

}
