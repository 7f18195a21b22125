package obvatia.dal.garment;

import obvatia.bl.garment.PickListLineOriginAS;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence contract for PickListLineOriginAS; the methods report database failures as ServerArchipelException.
 */
public interface IPDPickListLineOriginAS extends IPersistenceDelegate<PickListLineOriginAS> {

}
