package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.SorTexxDevCompartment;
import obvatia.dal.IPDPOChild;

/**
 * Persistence of the sor texx dev compartment records.
 */
public interface IPDSorTexxDevCompartment extends IPDPOChild<SorTexxDevCompartment> {


}
