package obvatia.dal.garment;

import obvatia.bl.garment.CharacteristicPredefValue;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence contract for CharacteristicPredefValue; the methods report database failures as ServerArchipelException.
 */
public interface IPDCharacteristicPredefValue extends IPersistenceDelegate<CharacteristicPredefValue> {

	/**
	 * The result is compared per characteristic, identified by its ID.
	 */
	public int getMaxSequenceNumberForCharacteristicID(long characteristicID) throws ServerArchipelException;
}
