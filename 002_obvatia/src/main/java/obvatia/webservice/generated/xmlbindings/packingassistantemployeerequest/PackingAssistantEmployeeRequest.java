// XML binding for the PackingAssistantEmployeeRequest element.

package obvatia.webservice.generated.xmlbindings.packingassistantemployeerequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PackingAssistantEmployeeRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "employeeNumber", "mobileDeviceID" })
@XmlRootElement(name = "PackingAssistantEmployeeRequest")
public class PackingAssistantEmployeeRequest {

    // This request uses EmployeeNumber, not EmployeeID as the other requests do; the field name
    // must match its entry in propOrder.
    @XmlElement(name = "EmployeeNumber")
    protected Long employeeNumber;
    @XmlElement(name = "MobileDeviceID")
    protected Long mobileDeviceID;

    /**
     * @return the EmployeeNumber element, or 0 when it is absent
     */
    public long getEmployeeNumber() {
        // No isSet methods exist here, so through the public methods an absent element cannot be
        // told from 0.
        if (employeeNumber == null) {
            return 0;
        }
        return employeeNumber;
    }

    /**
     * @return the MobileDeviceID element, or 0 when it is absent
     */
    public long getMobileDeviceID() {
        if (mobileDeviceID == null) {
            return 0;
        }
        return mobileDeviceID;
    }
}
