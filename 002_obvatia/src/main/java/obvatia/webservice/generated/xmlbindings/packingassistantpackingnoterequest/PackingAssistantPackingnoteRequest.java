// XML binding for the PackingAssistantPackingnoteRequest element.

package obvatia.webservice.generated.xmlbindings.packingassistantpackingnoterequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PackingAssistantPackingnoteRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "action", "employeeID", "mobileDeviceID", "packingNoteID", "plantDepartmentID", "routeControlID", "scannedNoteNumber" })
@XmlRootElement(name = "PackingAssistantPackingnoteRequest")
public class PackingAssistantPackingnoteRequest {

    // Field access means JAXB fills these fields directly and skips the getters. propOrder lists
    // these Java field names, so renaming a field without updating propOrder makes JAXB context
    // creation fail.
    @XmlElement(name = "Action")
    protected Integer action;
    @XmlElement(name = "EmployeeID")
    protected Long employeeID;
    @XmlElement(name = "MobileDeviceID")
    protected Long mobileDeviceID;
    @XmlElement(name = "PackingNoteID")
    protected Long packingNoteID;
    @XmlElement(name = "PlantDepartmentID")
    protected Long plantDepartmentID;
    @XmlElement(name = "RouteControlID")
    protected Long routeControlID;
    @XmlElement(name = "ScannedNoteNumber")
    protected Long scannedNoteNumber;

    /**
     * @return the Action element, or 0 when it is absent
     */
    public int getAction() {
        // An absent Action and an explicit 0 give the same result, and this class has no isSet
        // method for Action.
        if (action == null) {
            return 0;
        }
        return action;
    }

    /**
     * @return the EmployeeID element
     */
    public Long getEmployeeID() {
        // Returns null when EmployeeID is absent, so check isSetEmployeeID before unboxing.
        return employeeID;
    }

    /**
     * @return the MobileDeviceID element, or 0 when it is absent
     */
    public long getMobileDeviceID() {
        // An absent MobileDeviceID reads as 0 and cannot be told apart from a sent 0.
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
     * @return the PlantDepartmentID element, or 0 when it is absent
     */
    public long getPlantDepartmentID() {
        if (plantDepartmentID == null) {
            return 0;
        }
        return plantDepartmentID;
    }

    /**
     * @return the RouteControlID element, or 0 when it is absent
     */
    public long getRouteControlID() {
        if (routeControlID == null) {
            return 0;
        }
        return routeControlID;
    }

    /**
     * @return the ScannedNoteNumber element, or 0 when it is absent
     */
    public long getScannedNoteNumber() {
        if (scannedNoteNumber == null) {
            return 0;
        }
        return scannedNoteNumber;
    }

    /**
     * @return true if the EmployeeID element is present
     */
    public boolean isSetEmployeeID() {
        // Only EmployeeID, PackingNoteID and ScannedNoteNumber have presence checks. The other
        // numeric getters report absence as 0.
        return (this.employeeID != null);
    }

    /**
     * @return true if the PackingNoteID element is present
     */
    public boolean isSetPackingNoteID() {
        return (this.packingNoteID != null);
    }

    /**
     * @return true if the ScannedNoteNumber element is present
     */
    public boolean isSetScannedNoteNumber() {
        return (this.scannedNoteNumber != null);
    }
}
