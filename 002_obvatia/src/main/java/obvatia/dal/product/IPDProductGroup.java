package obvatia.dal.product;

import obvatia.bl.product.ProductGroup;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence contract for product groups.
 */
public interface IPDProductGroup extends IPersistenceDelegate<ProductGroup> {

    /**
     * Plant whose settings apply to the following loads (for example the soil receiving department).
     */
    public void setPlantID(long plantID);

    /**
     * Product group of the given product, with its info loaded; null when the product has none.
     */
    public ProductGroup getProductGroupForProduct(long productID) throws ServerArchipelException;

    /**
     * Product groups to export to the garment dispenser interface, with descriptions in the given language.
     */
    public ArrayList<ProductGroup> getProductGroupsForExportToIndaut(long languageID) throws ServerArchipelException;
}
