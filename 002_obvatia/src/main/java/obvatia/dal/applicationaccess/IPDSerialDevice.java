package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.SerialDevice;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence of the serial device records.
 */
public interface IPDSerialDevice extends IPersistenceDelegate<SerialDevice> {


}
