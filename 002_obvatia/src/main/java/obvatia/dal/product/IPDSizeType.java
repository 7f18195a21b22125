package obvatia.dal.product;

import obvatia.bl.product.SizeType;
import obvatia.bl.product.SizeTypeSizeDefinition;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence contract for size types (the set of sizes a kind of product comes in).
 */
public interface IPDSizeType extends IPersistenceDelegate<SizeType> {

    /**
     * Size definitions of a size type in sequence order; onlyActive skips inactive sizes and
     * languageID (-1 for none) selects the language of the loaded descriptions.
     */
    public ArrayList<SizeTypeSizeDefinition> loadAllSizeDefinitions(long sizeTypeID, boolean onlyActive, long languageID) throws ServerArchipelException;

    /**
     * Code of the size type of the product, or null when the product has none.
     */
    public String getSizeTypeCodeForProduct(long productID) throws ServerArchipelException;
}
