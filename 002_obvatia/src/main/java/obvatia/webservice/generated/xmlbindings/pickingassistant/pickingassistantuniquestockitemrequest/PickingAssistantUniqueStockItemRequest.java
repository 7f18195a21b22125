// XML binding for the PickingAssistantUniqueStockItemRequest element.

package obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantuniquestockitemrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PickingAssistantUniqueStockItemRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "checkItemLocation", "mobileDeviceID", "stockReservationPerGradeID", "stockroomLocationID", "uniqueItemIDCode" })
@XmlRootElement(name = "PickingAssistantUniqueStockItemRequest")
public class PickingAssistantUniqueStockItemRequest {

    // There are getters only; all values come from the unmarshalled request.
    @XmlElement(name = "CheckItemLocation")
    protected Integer checkItemLocation;
    @XmlElement(name = "MobileDeviceID")
    protected Long mobileDeviceID;
    @XmlElement(name = "StockReservationPerGradeID")
    protected Long stockReservationPerGradeID;
    @XmlElement(name = "StockroomLocationID")
    protected Long stockroomLocationID;
    @XmlElement(name = "UniqueItemIDCode")
    protected String uniqueItemIDCode;

    /**
     * @return the CheckItemLocation element, or 0 when it is absent
     */
    public int getCheckItemLocation() {
        // Returns 0 when absent, so absence reads the same as an explicit 0.
        if (checkItemLocation == null) {
            return 0;
        }
        return checkItemLocation;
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
     * @return the StockReservationPerGradeID element, or 0 when it is absent
     */
    public long getStockReservationPerGradeID() {
        // The same element is boxed in the other request classes, but this getter unboxes it and
        // returns 0 when absent, never null.
        if (stockReservationPerGradeID == null) {
            return 0;
        }
        return stockReservationPerGradeID;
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

    /**
     * @return the UniqueItemIDCode element
     */
    public String getUniqueItemIDCode() {
        // UniqueItemIDCode is a String and is null when the element is missing.
        return uniqueItemIDCode;
    }
}
