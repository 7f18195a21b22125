package obvatia.dal.product;

import obvatia.bl.product.ProductRanking;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence contract for product ranking objects, implemented by PDProductRanking; database failures surface as ServerArchipelException.
 */
public interface IPDProductRanking extends IPersistenceDelegate<ProductRanking> {
}
