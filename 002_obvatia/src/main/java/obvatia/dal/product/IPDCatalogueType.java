package obvatia.dal.product;

import obvatia.bl.product.CatalogueType;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence contract for catalogue type objects, implemented by PDCatalogueType; database failures surface as ServerArchipelException.
 */
public interface IPDCatalogueType extends IPersistenceDelegate<CatalogueType> {
}
