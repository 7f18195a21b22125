// XML binding for the PackingAssistantPackingNoteListRequest element.

package obvatia.webservice.generated.xmlbindings.packingassistantpackingnotelistrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PackingAssistantPackingNoteListRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "action", "employeeID", "mobileDeviceID", "plantDepartmentID", "routeControlID" })
@XmlRootElement(name = "PackingAssistantPackingNoteListRequest")
public class PackingAssistantPackingNoteListRequest {

    // Action is an Integer, so getAction returns an int rather than a long.
    @XmlElement(name = "Action")
    protected Integer action;
    @XmlElement(name = "EmployeeID")
    protected Long employeeID;
    @XmlElement(name = "MobileDeviceID")
    protected Long mobileDeviceID;
    @XmlElement(name = "PlantDepartmentID")
    protected Long plantDepartmentID;
    @XmlElement(name = "RouteControlID")
    protected Long routeControlID;

    /**
     * @return the Action element, or 0 when it is absent
     */
    public int getAction() {
        // An absent Action reads as 0, the same as an explicit 0; there is no isSet method for it.
        if (action == null) {
            return 0;
        }
        return action;
    }

    /**
     * @return the EmployeeID element, or 0 when it is absent
     */
    public long getEmployeeID() {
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
     * @return the PlantDepartmentID element, or 0 when it is absent
     */
    public long getPlantDepartmentID() {
        // PlantDepartmentID and RouteControlID likewise read 0 when absent; only EmployeeID can be
        // checked, through isSetEmployeeID.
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
     * @return true if the EmployeeID element is present
     */
    public boolean isSetEmployeeID() {
        return (this.employeeID != null);
    }
}
