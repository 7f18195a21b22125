package obvatia.dal.pwb;

import obvatia.bl.pwb.ClientContactPerson;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/**
 * Data access for the contact persons of clients, stored as children of the client.
 */
public interface IPDClientContactPerson extends IPDPOChild<ClientContactPerson> {

	/**
	 * Contact person of the client with the given type; type -1 takes the first contact person of any type.
	 */
	public ClientContactPerson getContactPersonForType(long clientID, int type) throws ServerArchipelException;

	/**
	 * Contact person of the client that receives the invoices.
	 */
	public ClientContactPerson getInvoiceContactPerson(long clientID) throws ServerArchipelException;
}
