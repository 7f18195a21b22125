// XML binding for the InactivateLockerRequest element.

package obvatia.webservice.generated.xmlbindings.inactivatelockerrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.addlockerrequest.LockerType;

/**
 * Java binding of the InactivateLockerRequest XML type: the locker to inactivate, shaped as in AddLockerRequest.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "locker" })
@XmlRootElement(name = "InactivateLockerRequest")
public class InactivateLockerRequest {

    // The type comes from the addlockerrequest package, so any change to LockerType also changes
    // what this request accepts. Null when the Locker element is absent.
    @XmlElement(name = "Locker")
    protected LockerType locker;

    /**
     * @return the Locker element
     */
    public LockerType getLocker() {
        return locker;
    }
}
