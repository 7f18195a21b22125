/*
 * Child persistence delegate contract for PlantProductSettings, keyed by plant and product ids. It
 * provides a bulk save, a copy between plants, single-record lookups, a packing group query and a
 * boolean permission check.
 */
package obvatia.dal.product;

import obvatia.bl.product.PlantProductSettings;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Interface for the LaundryProductPlantSettings (joint between Laundry Product and Plant) persistence delegate 
 */
public interface IPDPlantProductSettings  extends IPDPOChild<PlantProductSettings> {
	/**
	 * Takes a raw ArrayList, so element types are not checked at compile time.
	 */
	void saveAllPlantProductSettings(ArrayList collection)throws ServerArchipelException;
	/**
	 * The int type parameter here differs from the boolean type parameter in updatePlantProduct.
	 */
	void copyPlantProductSettings(long fromPlantId, long toPlantId, int type)throws ServerArchipelException;
	/**
	 * findPlantProductSettingsForProduct and getUnique take identical arguments and have the same
	 * return type.
	 */
	PlantProductSettings findPlantProductSettingsForProduct(long plantId, long productId)throws ServerArchipelException;
	int getPlantProductPackingGroup(long plantId,long productId)throws ServerArchipelException;
	PlantProductSettings getUnique(long plantId, long productId)throws ServerArchipelException;
	ArrayList getAllProductsForPlant(long plantId, SelectionCriteria selectionCriteria)throws ServerArchipelException;
	void updatePlantProduct(PlantProductSettings setting, long plantId, long productId, boolean type, boolean typeBoolean)throws ServerArchipelException;
	boolean isAllowToBeAddedByPDA(long productId, long plantId) throws ServerArchipelException;
}
