// XML binding for the PickingAssistantPickLineAndQuantityRequest element.

package obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantpicklineandquantityrequest;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PickingAssistantPickLineAndQuantityRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "mobileDeviceID", "pickListID", "pickedLine" })
@XmlRootElement(name = "PickingAssistantPickLineAndQuantityRequest")
public class PickingAssistantPickLineAndQuantityRequest {

    @XmlElement(name = "MobileDeviceID")
    protected Long mobileDeviceID;
    @XmlElement(name = "PickListID")
    protected Long pickListID;
    // A single nested line that stays null when absent; isSetPickedLine reports that case.
    @XmlElement(name = "PickedLine")
    protected PickingAssistantPickLineAndQuantityRequest.PickedLine pickedLine;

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
     * @return the PickListID element, or 0 when it is absent
     */
    public long getPickListID() {
        if (pickListID == null) {
            return 0;
        }
        return pickListID;
    }

    /**
     * @return the PickedLine element
     */
    public PickingAssistantPickLineAndQuantityRequest.PickedLine getPickedLine() {
        // Returns null when absent, so check isSetPickedLine before reading the line's values.
        return pickedLine;
    }

    /**
     * @return true if the PickedLine element is present
     */
    public boolean isSetPickedLine() {
        return (this.pickedLine != null);
    }


    /**
     * The PickedLine element inside PickingAssistantPickLineAndQuantityRequest.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "pickingSequenceID", "qtyPicked", "stockroomLocationID" })
    public static class PickedLine {

        @XmlElement(name = "PickingSequenceID")
        protected Long pickingSequenceID;
        // BigInteger holds any whole number without overflow. Unlike the Long IDs its getter has
        // no 0 default, so an absent quantity reads as null.
        @XmlElement(name = "QtyPicked")
        protected BigInteger qtyPicked;
        @XmlElement(name = "StockroomLocationID")
        protected Long stockroomLocationID;

        /**
         * @return the PickingSequenceID element, or 0 when it is absent
         */
        public long getPickingSequenceID() {
            if (pickingSequenceID == null) {
                return 0;
            }
            return pickingSequenceID;
        }

        /**
         * @return the QtyPicked element, or null when it is absent
         */
        public BigInteger getQtyPicked() {
            return qtyPicked;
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
}
