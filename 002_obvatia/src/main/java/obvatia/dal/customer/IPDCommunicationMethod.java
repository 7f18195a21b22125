/*
 * Persistence delegate contract for CommunicationMethod records, adding a lookup of the code used
 * when printing order forms.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CommunicationMethod;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCommunicationMethod extends IPersistenceDelegate<CommunicationMethod> {

    public String getCommunicationMethodCodeForPrintingOrderForms(long communicationMethod_id) throws ServerArchipelException;
}
