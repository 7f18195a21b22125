// XML binding for the PackingAssistantContainerScanRequest element.

package obvatia.webservice.generated.xmlbindings.packingassistantcontainerscanrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;

/**
 * Java binding of the PackingAssistantContainerScanRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "containerIDCode", "employeeID", "mobileDeviceID", "packingNoteID", "scanTimestamp" })
@XmlRootElement(name = "PackingAssistantContainerScanRequest")
public class PackingAssistantContainerScanRequest {

    // Fields are bound directly (FIELD access), so JAXB fills them without calling the getters.
    // Element names are case-sensitive.
    @XmlElement(name = "ContainerIDCode")
    protected String containerIDCode;
    @XmlElement(name = "EmployeeID")
    protected Long employeeID;
    @XmlElement(name = "MobileDeviceID")
    protected Long mobileDeviceID;
    @XmlElement(name = "PackingNoteID")
    protected Long packingNoteID;
    @XmlElement(name = "ScanTimestamp")
    protected DateTimeStamp scanTimestamp;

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
        // An absent element and an explicit 0 both return 0; use isSetEmployeeID to tell them
        // apart.
        if (employeeID == null) {
            return 0;
        }
        return employeeID;
    }

    /**
     * @return the MobileDeviceID element, or 0 when it is absent
     */
    public long getMobileDeviceID() {
        // There is no isSet method for MobileDeviceID, so through the public methods an absent
        // value cannot be told from 0.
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
     * @return the ScanTimestamp element
     */
    public DateTimeStamp getScanTimestamp() {
        // Null when the element is absent, unlike the long getters; check isSetScanTimestamp
        // first.
        return scanTimestamp;
    }

    /**
     * @return true if the EmployeeID element is present
     */
    public boolean isSetEmployeeID() {
        return (this.employeeID != null);
    }

    /**
     * @return true if the PackingNoteID element is present
     */
    public boolean isSetPackingNoteID() {
        return (this.packingNoteID != null);
    }

    /**
     * @return true if the ScanTimestamp element is present
     */
    public boolean isSetScanTimestamp() {
        return (this.scanTimestamp != null);
    }
}
