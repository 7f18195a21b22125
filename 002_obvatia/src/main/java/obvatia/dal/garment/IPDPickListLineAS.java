package obvatia.dal.garment;

import obvatia.bl.garment.PickListLineAS;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence contract for PickListLineAS; the methods report database failures as ServerArchipelException.
 */
public interface IPDPickListLineAS extends IPersistenceDelegate<PickListLineAS> {

}
