package obvatia.dal.garment;

import obvatia.bl.garment.FinishingCode;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence contract for FinishingCode; the methods report database failures as ServerArchipelException.
 */
public interface IPDFinishingCode extends IPersistenceDelegate<FinishingCode> {

}
