// XML binding for the PickingAssistantPickListRequest element.

package obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantpicklistrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PickingAssistantPickListRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "areaCode", "mobileDeviceID", "stockroomID" })
@XmlRootElement(name = "PickingAssistantPickListRequest")
public class PickingAssistantPickListRequest {

    // AreaCode gets no default. An empty element gives "" while an absent one gives null, and
    // isSetAreaCode tells them apart.
    @XmlElement(name = "AreaCode")
    protected String areaCode;
    @XmlElement(name = "MobileDeviceID")
    protected Long mobileDeviceID;
    @XmlElement(name = "StockroomID")
    protected Long stockroomID;

    /**
     * @return the AreaCode element
     */
    public String getAreaCode() {
        return areaCode;
    }

    /**
     * @return the MobileDeviceID element, or 0 when it is absent
     */
    public long getMobileDeviceID() {
        // 0 stands for both an absent element and an explicit 0.
        if (mobileDeviceID == null) {
            return 0;
        }
        return mobileDeviceID;
    }

    /**
     * @return the StockroomID element, or 0 when it is absent
     */
    public long getStockroomID() {
        if (stockroomID == null) {
            return 0;
        }
        return stockroomID;
    }

    /**
     * @return true if the AreaCode element is present
     */
    public boolean isSetAreaCode() {
        return (this.areaCode != null);
    }
}
