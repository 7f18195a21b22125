/*
 * Binds IPersistenceDelegate to ContactResolution without adding methods.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ContactResolution;
import obvatia.dal.IPersistenceDelegate;

public interface IPDContactResolution extends IPersistenceDelegate<ContactResolution> {

}
