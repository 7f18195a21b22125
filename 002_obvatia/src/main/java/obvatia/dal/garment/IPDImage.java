package obvatia.dal.garment;

import obvatia.bl.garment.Image;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence contract for Image; the methods report database failures as ServerArchipelException.
 */
public interface IPDImage extends IPersistenceDelegate<Image> {

	/**
	 * The lookup goes from a product code to an image code.
	 */
	public String getImageCodeForProduct(String productCode) throws ServerArchipelException;
}
