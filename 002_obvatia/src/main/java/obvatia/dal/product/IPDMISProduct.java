package obvatia.dal.product;

import obvatia.bl.product.MISProduct;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence contract for mis product objects, implemented by PDMISProduct; database failures surface as ServerArchipelException.
 */
public interface IPDMISProduct extends IPersistenceDelegate<MISProduct> {
}
