// XML binding for the PackingAssistantDeliveredQuantityRequest element.

package obvatia.webservice.generated.xmlbindings.packingassistantdeliveredquantityrequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PackingAssistantDeliveredQuantityRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "deliveredLines", "employeeID", "mobileDeviceID", "packingNoteID" })
@XmlRootElement(name = "PackingAssistantDeliveredQuantityRequest")
public class PackingAssistantDeliveredQuantityRequest {

    // Each DeliveredLines element becomes one list entry, in document order; JAXB fills the field
    // directly when unmarshalling.
    @XmlElement(name = "DeliveredLines")
    protected List<PackingAssistantPackingNoteLineType> deliveredLines;
    @XmlElement(name = "EmployeeID")
    protected Long employeeID;
    @XmlElement(name = "MobileDeviceID")
    protected Long mobileDeviceID;
    @XmlElement(name = "PackingNoteID")
    protected Long packingNoteID;

    /**
     * Gets the live list of the DeliveredLines elements; changes to the list are changes of this object.
     *
     * @return the DeliveredLines elements, never null
     */
    public List<PackingAssistantPackingNoteLineType> getDeliveredLines() {
        // When no DeliveredLines element arrived, callers get an empty list here rather than null.
        if (deliveredLines == null) {
            deliveredLines = new ArrayList<>();
        }
        return this.deliveredLines;
    }

    /**
     * @return the EmployeeID element, or 0 when it is absent
     */
    public long getEmployeeID() {
        // Absent and 0 both give 0; only EmployeeID has an isSet method to tell them apart.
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
