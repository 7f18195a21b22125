// XML binding: object factory of the usergroupresponse binding classes.

package obvatia.webservice.generated.xmlbindings.usergroupresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB creates the response bindings through this registry. UserGroupType and its nested
 * BusinessUnits have no root element and appear only inside UserGroupResponse.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package usergroupresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty UserGroupResponse
     */
    public UserGroupResponse createUserGroupResponse() {
        return new UserGroupResponse();
    }

    /**
     * @return a new, empty UserGroupType
     */
    public UserGroupType createUserGroupType() {
        return new UserGroupType();
    }

    /**
     * @return a new, empty UserGroupType.BusinessUnits
     */
    public UserGroupType.BusinessUnits createUserGroupTypeBusinessUnits() {
        return new UserGroupType.BusinessUnits();
    }
}
