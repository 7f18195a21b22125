// XML binding for the PickingAssistantStockCountRequest element.

package obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantstockcountrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PickingAssistantStockCountRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "countedLines", "mobileDeviceID", "stockroomLocationID" })
@XmlRootElement(name = "PickingAssistantStockCountRequest")
public class PickingAssistantStockCountRequest {

    // CountedLines is a wrapper element holding the CountedLine list. getCountedLines() returns
    // null when it is missing, so callers must check before calling getCountedLine().
    @XmlElement(name = "CountedLines")
    protected PickingAssistantCountedLinesType countedLines;
    @XmlElement(name = "MobileDeviceID")
    protected Long mobileDeviceID;
    @XmlElement(name = "StockroomLocationID")
    protected Long stockroomLocationID;

    /**
     * @return the CountedLines element
     */
    public PickingAssistantCountedLinesType getCountedLines() {
        return countedLines;
    }

    /**
     * @return the MobileDeviceID element, or 0 when it is absent
     */
    public long getMobileDeviceID() {
        // Absent and explicit 0 both yield 0, here and in getStockroomLocationID().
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
