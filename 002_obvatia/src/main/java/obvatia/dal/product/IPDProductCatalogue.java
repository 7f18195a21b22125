package obvatia.dal.product;

import obvatia.bl.product.ProductCatalogue;
import obvatia.dal.IPDPOChild;

/**
 * Persistence contract for product catalogue objects, implemented by PDProductCatalogue; database failures surface as ServerArchipelException.
 */
public interface IPDProductCatalogue extends IPDPOChild<ProductCatalogue> {
}
