// XML binding for the UserGroupResponse element.

package obvatia.webservice.generated.xmlbindings.usergroupresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the UserGroupResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "userGroup" })
@XmlRootElement(name = "UserGroupResponse")
public class UserGroupResponse {

    // Each UserGroup element is one UserGroupType. An empty list marshals to a UserGroupResponse
    // with no children. Groups are added through getUserGroup, since there is no setter.
    @XmlElement(name = "UserGroup")
    protected List<UserGroupType> userGroup;

    /**
     * Gets the live list of the UserGroup elements; changes to the list are changes of this object.
     *
     * @return the UserGroup elements, never null
     */
    public List<UserGroupType> getUserGroup() {
        if (userGroup == null) {
            userGroup = new ArrayList<>();
        }
        return this.userGroup;
    }
}
