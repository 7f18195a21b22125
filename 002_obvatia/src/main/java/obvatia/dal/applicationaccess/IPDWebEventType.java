package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.WebEventType;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence of the web event type records.
 */
public interface IPDWebEventType extends IPersistenceDelegate<WebEventType> {


}
