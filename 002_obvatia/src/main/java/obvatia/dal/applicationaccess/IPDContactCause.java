/*
 * Binds IPersistenceDelegate to ContactCause without adding methods.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ContactCause;
import obvatia.dal.IPersistenceDelegate;

public interface IPDContactCause extends IPersistenceDelegate<ContactCause> {

}
