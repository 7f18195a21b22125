package obvatia.dal.product;

import obvatia.bl.product.ProductLink;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence contract for product link objects, implemented by PDProductLink; database failures surface as ServerArchipelException.
 */
public interface IPDProductLink extends IPersistenceDelegate<ProductLink> {
}
