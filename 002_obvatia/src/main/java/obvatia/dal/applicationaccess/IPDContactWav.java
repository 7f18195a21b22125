package obvatia.dal.applicationaccess;

import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence of the contact wav records.
 */
public interface IPDContactWav extends IPersistenceDelegate<obvatia.bl.applicationaccess.ContactWav> {


}
