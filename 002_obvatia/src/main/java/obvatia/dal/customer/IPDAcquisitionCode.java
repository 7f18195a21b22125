package obvatia.dal.customer;

import obvatia.bl.customer.AcquisitionCode;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of acquisition code rows, implemented by PDAcquisitionCode.
 */
public interface IPDAcquisitionCode extends IPersistenceDelegate<AcquisitionCode> {
}
