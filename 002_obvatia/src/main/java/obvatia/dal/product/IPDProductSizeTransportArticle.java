package obvatia.dal.product;

import obvatia.bl.product.ProductSizeTransportArticle;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence contract for product size transport article objects, implemented by PDProductSizeTransportArticle; database failures surface as ServerArchipelException.
 */
public interface IPDProductSizeTransportArticle extends IPersistenceDelegate<ProductSizeTransportArticle> {
    /**
     * lines is a raw ArrayList. Its element type is not checked at compile time, so a wrong
     * element type only shows up at run time.
     */
    public void saveTransportArticlesPerProductSize(ArrayList lines) throws ServerArchipelException;

    public boolean existsMaxCartTransportArticlesPerProductSize(long productID, long sizeDefID) throws ServerArchipelException;
}
