// XML binding for the PackingAssistantRouteRequest element.

package obvatia.webservice.generated.xmlbindings.packingassistantrouterequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;

/**
 * Java binding of the PackingAssistantRouteRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "dateType", "mobileDeviceID", "plantDepartmentID", "referenceDate" })
@XmlRootElement(name = "PackingAssistantRouteRequest")
public class PackingAssistantRouteRequest {

    // None of these four elements has an isSet method, and the numeric ones read as 0 when absent.
    @XmlElement(name = "DateType")
    protected Short dateType;
    @XmlElement(name = "MobileDeviceID")
    protected Long mobileDeviceID;
    @XmlElement(name = "PlantDepartmentID")
    protected Long plantDepartmentID;
    @XmlElement(name = "ReferenceDate")
    protected DateTimeStamp referenceDate;

    /**
     * @return the DateType element, or 0 when it is absent
     */
    public short getDateType() {
        // DateType is a Short, and an absent value and an explicit 0 both give 0.
        if (dateType == null) {
            return 0;
        }
        return dateType;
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
        // An absent PlantDepartmentID reads as 0, the same as a sent 0.
        if (plantDepartmentID == null) {
            return 0;
        }
        return plantDepartmentID;
    }

    /**
     * @return the ReferenceDate element
     */
    public DateTimeStamp getReferenceDate() {
        // Returns null when ReferenceDate is absent, so check the result before use.
        return referenceDate;
    }
}
