package obvatia.dal.garment;

import obvatia.bl.garment.StockType;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for StockType, implemented by PDStockType.
 */
public interface IPDStockType extends IPersistenceDelegate<StockType> {


}
