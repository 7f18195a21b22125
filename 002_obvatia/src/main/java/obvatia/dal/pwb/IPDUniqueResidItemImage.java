package obvatia.dal.pwb;

import obvatia.exceptions.ServerArchipelException;

/**
 * Data access for the images stored for residential items.
 */
public interface IPDUniqueResidItemImage {

	/**
	 * Number of images stored for the item.
	 */
	public int getNumberOfImages(long uniqueResidentialItemID) throws ServerArchipelException;
}
