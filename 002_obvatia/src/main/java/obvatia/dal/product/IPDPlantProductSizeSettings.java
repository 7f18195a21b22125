/*
 * Persistence operations for per-plant size settings of products, kept as child records under
 * IPDPOChild, adding a bulk save, a copy from one plant to another and a lookup by plant, product
 * and size.
 */
package obvatia.dal.product;

import obvatia.bl.product.PlantProductSizeSettings;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Persistence contract for plant product size settings objects, implemented by PDPlantProductSizeSettings; database failures surface as ServerArchipelException.
 */
public interface IPDPlantProductSizeSettings extends IPDPOChild<PlantProductSizeSettings> {
    public ArrayList getAllProductSizesForPlant(long plantID, SelectionCriteria sc) throws ServerArchipelException;

    public void saveAllPlantProductSizeSettings(ArrayList lines) throws ServerArchipelException;

    public void copyPlantSizeSettings(long fromPlantID, long toPlantID, int copyType) throws ServerArchipelException;

    /**
     * The plant, product and size IDs together select one settings record.
     */
    public PlantProductSizeSettings getUnique(long plantID, long productID, long sizeID) throws ServerArchipelException;
}
