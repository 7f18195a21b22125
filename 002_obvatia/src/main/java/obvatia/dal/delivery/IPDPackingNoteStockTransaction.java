/*
 * Binds IPDPOChild to PackingNoteStockTransaction and adds no methods of its own.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNoteStockTransaction;
import obvatia.dal.IPDPOChild;

public interface IPDPackingNoteStockTransaction  extends IPDPOChild<PackingNoteStockTransaction>{

}
