// XML binding for the PickingAssistantCountLineRequest element.

package obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantcountlinerequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PickingAssistantCountLineRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "mobileDeviceID", "stockroomLocationID" })
@XmlRootElement(name = "PickingAssistantCountLineRequest")
public class PickingAssistantCountLineRequest {

    // Wrapper Longs let an absent element stay null; the getters turn that into 0.
    @XmlElement(name = "MobileDeviceID")
    protected Long mobileDeviceID;
    @XmlElement(name = "StockroomLocationID")
    protected Long stockroomLocationID;

    /**
     * @return the MobileDeviceID element, or 0 when it is absent
     */
    public long getMobileDeviceID() {
        // 0 stands for both an absent element and an explicit 0, and callers cannot tell the two
        // apart.
        if (mobileDeviceID == null) {
            return 0;
        }
        return mobileDeviceID;
    }

    /**
     * @return the StockroomLocationID element, or 0 when it is absent
     */
    public long getStockroomLocationID() {
        if (stockroomLocationID == null) {
            return 0;
        }
        return stockroomLocationID;
    }
}
