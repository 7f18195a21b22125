package obvatia.dal.product;

import obvatia.bl.product.ProductSizePerSupProduct;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence contract for product size per sup product objects, implemented by PDProductSizePerSupProduct; database failures surface as ServerArchipelException.
 */
public interface IPDProductSizePerSupProduct extends IPDPOChild<ProductSizePerSupProduct> {
    public void removeProductSizePerSupProduct(long productID, long sizeDefinitionID, long supplierProductID) throws ServerArchipelException;

    /**
     * supplierProducts is a raw ArrayList, so the type of its elements is not checked at compile
     * time.
     */
    public void linkSuppliersToProductSize(long productID, long sizeDefinitionID, ArrayList supplierProducts) throws ServerArchipelException;
}
