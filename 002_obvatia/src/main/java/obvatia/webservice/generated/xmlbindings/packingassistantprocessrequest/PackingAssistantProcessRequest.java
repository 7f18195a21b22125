// XML binding for the PackingAssistantProcessRequest element.

package obvatia.webservice.generated.xmlbindings.packingassistantprocessrequest;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PackingAssistantProcessRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "employeeID", "mobileDeviceID", "packingNoteID" })
@XmlRootElement(name = "PackingAssistantProcessRequest")
public class PackingAssistantProcessRequest {

    // EmployeeID is an unbounded BigInteger and getEmployeeID returns null when it is absent, so
    // isSetEmployeeID is the presence check.
    @XmlElement(name = "EmployeeID")
    protected BigInteger employeeID;
    @XmlElement(name = "MobileDeviceID")
    protected Long mobileDeviceID;
    @XmlElement(name = "PackingNoteID")
    protected Long packingNoteID;

    /**
     * @return the EmployeeID element
     */
    public BigInteger getEmployeeID() {
        return employeeID;
    }

    /**
     * @return the MobileDeviceID element, or 0 when it is absent
     */
    public long getMobileDeviceID() {
        // Absent MobileDeviceID and PackingNoteID values both read as 0, with no isSet method to
        // tell them apart from a sent 0.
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
