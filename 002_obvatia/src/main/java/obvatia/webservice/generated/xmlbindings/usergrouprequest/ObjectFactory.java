// XML binding: object factory of the usergrouprequest binding classes.

package obvatia.webservice.generated.xmlbindings.usergrouprequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB creates this package's bindings through this registry. The nested
 * UserGroupRequest.BusinessUnits has its own create method.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package usergrouprequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty UserGroupRequest
     */
    public UserGroupRequest createUserGroupRequest() {
        return new UserGroupRequest();
    }

    /**
     * @return a new, empty UserGroupRequest.BusinessUnits
     */
    public UserGroupRequest.BusinessUnits createUserGroupRequestBusinessUnits() {
        return new UserGroupRequest.BusinessUnits();
    }
}
