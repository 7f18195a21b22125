package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.CustomerUserInstruction;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence of the customer user instruction records.
 */
public interface IPDCustomerUserInstruction extends IPersistenceDelegate<CustomerUserInstruction> {


}
