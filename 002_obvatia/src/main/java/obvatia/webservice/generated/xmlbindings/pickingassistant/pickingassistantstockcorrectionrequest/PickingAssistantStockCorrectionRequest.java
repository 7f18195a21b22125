// XML binding for the PickingAssistantStockCorrectionRequest element.

package obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantstockcorrectionrequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PickingAssistantStockCorrectionRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "mobileDeviceID", "scannedUniqueItems", "stockReservationPerGradeID", "stockroomLocationID" })
@XmlRootElement(name = "PickingAssistantStockCorrectionRequest")
public class PickingAssistantStockCorrectionRequest {

    // @XmlRootElement lets this class be unmarshalled as a whole document. ScannedUniqueItemType
    // lacks it and appears only as ScannedUniqueItems entries.
    @XmlElement(name = "MobileDeviceID")
    protected Long mobileDeviceID;
    @XmlElement(name = "ScannedUniqueItems")
    protected List<ScannedUniqueItemType> scannedUniqueItems;
    @XmlElement(name = "StockReservationPerGradeID")
    protected Long stockReservationPerGradeID;
    @XmlElement(name = "StockroomLocationID")
    protected Long stockroomLocationID;

    /**
     * @return the MobileDeviceID element, or 0 when it is absent
     */
    public long getMobileDeviceID() {
        // An absent MobileDeviceID and an explicit 0 both return 0, so callers cannot tell them
        // apart.
        if (mobileDeviceID == null) {
            return 0;
        }
        return mobileDeviceID;
    }

    /**
     * Gets the live list of the ScannedUniqueItems elements; changes to the list are changes of this object.
     *
     * @return the ScannedUniqueItems elements, never null
     */
    public List<ScannedUniqueItemType> getScannedUniqueItems() {
        // Unmarshalling fills the field directly. When no ScannedUniqueItems element arrives, the
        // first call installs an empty list.
        if (scannedUniqueItems == null) {
            scannedUniqueItems = new ArrayList<>();
        }
        return this.scannedUniqueItems;
    }

    /**
     * @return the StockReservationPerGradeID element
     */
    public Long getStockReservationPerGradeID() {
        // Unlike the other IDs, this stays boxed and returns null when absent. Unboxing it into a
        // long then throws NullPointerException.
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
}
