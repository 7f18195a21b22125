package obvatia.dal.customer;

import obvatia.bl.customer.CPLTransition;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of CPL transition rows, implemented by PDCPLTransition.
 */
public interface IPDCPLTransition extends IPersistenceDelegate<CPLTransition> {
}
