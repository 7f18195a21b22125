package obvatia.dal.garment;

import obvatia.bl.garment.StandardLocationPerSize;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for StandardLocationPerSize, implemented by PDStandardLocationPerSize.
 */
public interface IPDStandardLocationPerSize extends IPDPOChild<StandardLocationPerSize> {

	/**
	 * remove the standard location per size
	 *
	 * @param standardLocationPerProductId -     the standard location per product id
	 * @param sizeDefinitionId -              the size definition id
	 * @throws ServerArchipelException - exception occurs
	 */
	public void removeStandardLocationPerSize(long standardLocationPerProductId, long sizeDefinitionId) throws ServerArchipelException;
}
