package obvatia.dal.product;

import obvatia.bl.product.Fabric;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence contract for fabric objects, implemented by PDFabric; database failures surface as ServerArchipelException.
 */
public interface IPDFabric extends IPersistenceDelegate<Fabric> {
}
