// XML binding for the PickingAssistantStockroomLocationRequest element.

package obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantstockroomlocationrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PickingAssistantStockroomLocationRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "areaCode", "mobileDeviceID", "stockReservationPerGradeID", "stockroomID", "stockroomLocationUniqueID" })
@XmlRootElement(name = "PickingAssistantStockroomLocationRequest")
public class PickingAssistantStockroomLocationRequest {

    // Values come only from unmarshalling the request. The Strings and the boxed
    // StockReservationPerGradeID are null when their element is missing.
    @XmlElement(name = "AreaCode")
    protected String areaCode;
    @XmlElement(name = "MobileDeviceID")
    protected Long mobileDeviceID;
    @XmlElement(name = "StockReservationPerGradeID")
    protected Long stockReservationPerGradeID;
    @XmlElement(name = "StockroomID")
    protected Long stockroomID;
    @XmlElement(name = "StockroomLocationUniqueID")
    protected String stockroomLocationUniqueID;

    /**
     * @return the AreaCode element
     */
    public String getAreaCode() {
        // AreaCode is passed through as read; no trimming or empty-string handling happens here.
        return areaCode;
    }

    /**
     * @return the MobileDeviceID element, or 0 when it is absent
     */
    public long getMobileDeviceID() {
        // Absent and explicit 0 both come back as 0, here and in getStockroomID().
        if (mobileDeviceID == null) {
            return 0;
        }
        return mobileDeviceID;
    }

    /**
     * @return the StockReservationPerGradeID element
     */
    public Long getStockReservationPerGradeID() {
        // This returns Long, not long. Callers must null-check before unboxing or get a
        // NullPointerException.
        return stockReservationPerGradeID;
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
     * @return the StockroomLocationUniqueID element
     */
    public String getStockroomLocationUniqueID() {
        return stockroomLocationUniqueID;
    }
}
