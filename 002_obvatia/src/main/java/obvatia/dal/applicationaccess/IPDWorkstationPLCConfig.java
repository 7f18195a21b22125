package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.WorkstationPLCConfig;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence of the PLC configuration of a workstation.
 */
public interface IPDWorkstationPLCConfig extends IPersistenceDelegate<WorkstationPLCConfig> {

}
