package obvatia.dal.scan;

import obvatia.bl.scan.ProductionProcessBuffer;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for the production process buffers.
 */
public interface IPDProductionProcessBuffer extends IPersistenceDelegate<ProductionProcessBuffer> {
}
