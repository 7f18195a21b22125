// XML binding for the PickingAssistantMoveStockRequest element.

package obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantmovestockrequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PickingAssistantMoveStockRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "mobileDeviceID", "movedQtyNonUnique", "scannedUniqueItems", "sourceStockroomLocationID", "stockReservationPerGradeID", "targetStockroomLocationID" })
@XmlRootElement(name = "PickingAssistantMoveStockRequest")
public class PickingAssistantMoveStockRequest {

    @XmlElement(name = "MobileDeviceID")
    protected Long mobileDeviceID;
    @XmlElement(name = "MovedQtyNonUnique")
    protected Integer movedQtyNonUnique;
    // Each ScannedUniqueItems element becomes one list entry, in document order. There is no
    // setter, so callers add items through the list the getter returns.
    @XmlElement(name = "ScannedUniqueItems")
    protected List<ScannedUniqueItemType> scannedUniqueItems;
    @XmlElement(name = "SourceStockroomLocationID")
    protected Long sourceStockroomLocationID;
    // Unlike the other IDs, this one keeps its wrapper type in the getter, so absence shows as
    // null rather than 0.
    @XmlElement(name = "StockReservationPerGradeID")
    protected Long stockReservationPerGradeID;
    @XmlElement(name = "TargetStockroomLocationID")
    protected Long targetStockroomLocationID;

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
     * @return the MovedQtyNonUnique element, or 0 when it is absent
     */
    public int getMovedQtyNonUnique() {
        // An absent quantity reads as 0, the same as an explicit zero move.
        if (movedQtyNonUnique == null) {
            return 0;
        }
        return movedQtyNonUnique;
    }

    /**
     * Gets the live list of the ScannedUniqueItems elements; changes to the list are changes of this object.
     *
     * @return the ScannedUniqueItems elements, never null
     */
    public List<ScannedUniqueItemType> getScannedUniqueItems() {
        // Created lazily so a request with no items still gives an empty, non-null list. Later
        // calls return the same instance.
        if (scannedUniqueItems == null) {
            scannedUniqueItems = new ArrayList<>();
        }
        return this.scannedUniqueItems;
    }

    /**
     * @return the SourceStockroomLocationID element, or 0 when it is absent
     */
    public long getSourceStockroomLocationID() {
        if (sourceStockroomLocationID == null) {
            return 0;
        }
        return sourceStockroomLocationID;
    }

    /**
     * @return the StockReservationPerGradeID element
     */
    public Long getStockReservationPerGradeID() {
        return stockReservationPerGradeID;
    }

    /**
     * @return the TargetStockroomLocationID element, or 0 when it is absent
     */
    public long getTargetStockroomLocationID() {
        if (targetStockroomLocationID == null) {
            return 0;
        }
        return targetStockroomLocationID;
    }
}
