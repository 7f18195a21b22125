// XML binding for the PackingAssistantCountRequest element.

package obvatia.webservice.generated.xmlbindings.packingassistantcountrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PackingAssistantCountRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "employeeID", "mobileDeviceID", "packingNoteID" })
@XmlRootElement(name = "PackingAssistantCountRequest")
public class PackingAssistantCountRequest {

    @XmlElement(name = "EmployeeID")
    protected Long employeeID;
    @XmlElement(name = "MobileDeviceID")
    protected Long mobileDeviceID;
    @XmlElement(name = "PackingNoteID")
    protected Long packingNoteID;

    /**
     * @return the EmployeeID element, or null when it is absent
     */
    public Long getEmployeeID() {
        // Unlike the other requests, this returns null when EmployeeID is absent. Unboxing it into
        // a long throws NullPointerException, so check isSetEmployeeID first.
        return employeeID;
    }

    /**
     * @return the MobileDeviceID element, or 0 when it is absent
     */
    public long getMobileDeviceID() {
        // Absent and 0 both give 0; this class has no isSet method for MobileDeviceID or
        // PackingNoteID.
        if (mobileDeviceID == null) {
            return 0;
        }
        return mobileDeviceID;
    }

    /**
     * @return the PackingNoteID element, or 0 when it is absent
     */
    public long getPackingNoteID() {
        if (packingNoteID == null) {
            return 0;
        }
        return packingNoteID;
    }

    /**
     * @return true if the EmployeeID element is present
     */
    public boolean isSetEmployeeID() {
        return (this.employeeID != null);
    }
}
