/*
 * Persistence operations for plant products, kept as child records of a parent through IPDPOChild,
 * adding loads filtered by selection criteria and a delete keyed by plant and product.
 */
package obvatia.dal.product;

import obvatia.bl.product.PlantProduct;
import obvatia.bl.product.Product;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Persistence contract for plant product objects, implemented by PDPlantProduct; database failures surface as ServerArchipelException.
 */
public interface IPDPlantProduct extends IPDPOChild<PlantProduct> {
    public ArrayList<PlantProduct> loadAll(SelectionCriteria sc, long parentID) throws ServerArchipelException;

    public ArrayList<Product> loadAllProducts(SelectionCriteria sc) throws ServerArchipelException;

    /**
     * The entry to remove is named by its plant and product pair, not passed as an object.
     */
    public void deletePlantProduct(long plantID, long productID) throws ServerArchipelException;
}
