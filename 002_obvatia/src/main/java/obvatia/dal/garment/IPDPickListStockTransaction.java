package obvatia.dal.garment;

import obvatia.bl.garment.PickListStockTransaction;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence contract for PickListStockTransaction; the methods report database failures as ServerArchipelException.
 */
public interface IPDPickListStockTransaction extends IPersistenceDelegate<PickListStockTransaction> {

}
