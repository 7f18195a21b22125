// XML binding for the PackingAssistantPackingNoteContainerRequest element.

package obvatia.webservice.generated.xmlbindings.packingassistantpackingnotecontainerrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PackingAssistantPackingNoteContainerRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "containerIDCode", "employeeID", "mobileDeviceID" })
@XmlRootElement(name = "PackingAssistantPackingNoteContainerRequest")
public class PackingAssistantPackingNoteContainerRequest {

    // ContainerIDCode stays a String and is null when absent; there is no default value for it.
    @XmlElement(name = "ContainerIDCode")
    protected String containerIDCode;
    @XmlElement(name = "EmployeeID")
    protected Long employeeID;
    @XmlElement(name = "MobileDeviceID")
    protected Long mobileDeviceID;

    /**
     * @return the ContainerIDCode element
     */
    public String getContainerIDCode() {
        return containerIDCode;
    }

    /**
     * @return the EmployeeID element, or 0 when it is absent
     */
    public long getEmployeeID() {
        // Absent and 0 both return 0; use isSetEmployeeID to tell them apart. MobileDeviceID has
        // no such check.
        if (employeeID == null) {
            return 0;
        }
        return employeeID;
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

    /**
     * @return true if the EmployeeID element is present
     */
    public boolean isSetEmployeeID() {
        return (this.employeeID != null);
    }
}
