package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.CustomerUserInstructionExclPlantDep;
import obvatia.dal.IPDPOChild;

/**
 * Persistence of the customer user instruction excl plant dep records.
 */
public interface IPDCustomerUserInstructionExclPlantDep extends IPDPOChild<CustomerUserInstructionExclPlantDep> {


}
