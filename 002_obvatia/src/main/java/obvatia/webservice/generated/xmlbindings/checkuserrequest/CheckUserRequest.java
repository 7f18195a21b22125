// XML binding for the CheckUserRequest element.

package obvatia.webservice.generated.xmlbindings.checkuserrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the CheckUserRequest XML type: the name of the system user the soil-count frame asks for.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "userName" })
@XmlRootElement(name = "CheckUserRequest")
public class CheckUserRequest {

    // JAXB fills this through the field. An absent UserName element leaves it null, and
    // getUserName hands that null on.
    @XmlElement(name = "UserName")
    protected String userName;

    /**
     * @return the UserName element
     */
    public String getUserName() {
        return userName;
    }
}
