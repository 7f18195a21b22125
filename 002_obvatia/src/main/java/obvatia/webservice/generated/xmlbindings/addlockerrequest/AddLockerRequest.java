// XML binding for the AddLockerRequest element.

package obvatia.webservice.generated.xmlbindings.addlockerrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the AddLockerRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "locker" })
@XmlRootElement(name = "AddLockerRequest")
public class AddLockerRequest {

    // The Locker child is filled by JAXB through this field. getLocker returns null when the
    // request carries no Locker element.
    @XmlElement(name = "Locker")
    protected LockerType locker;

    /**
     * @return the Locker element
     */
    public LockerType getLocker() {
        return locker;
    }
}
