// XML binding for the PickingAssistantCountedLinesType element.

package obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantstockcountrequest;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PickingAssistantCountedLinesType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "countedLine" })
public class PickingAssistantCountedLinesType {

    // There is one entry per CountedLine element, in document order. With no setter, the list is
    // filled only by unmarshalling or through getCountedLine().
    @XmlElement(name = "CountedLine")
    protected List<PickingAssistantCountedLinesType.CountedLine> countedLine;

    /**
     * Gets the live list of the CountedLine elements; changes to the list are changes of this object.
     *
     * @return the CountedLine elements, never null
     */
    public List<PickingAssistantCountedLinesType.CountedLine> getCountedLine() {
        // This also yields an empty list when the CountedLines wrapper held no CountedLine
        // elements.
        if (countedLine == null) {
            countedLine = new ArrayList<>();
        }
        return this.countedLine;
    }


    /**
     * The CountedLine element inside PickingAssistantCountedLinesType.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "qtyCounted", "stockReservationPerGradeID", "stockroomLocationID" })
    public static class CountedLine {

        // BigInteger holds any count without overflow. It is null when QtyCounted is missing, and
        // no range is enforced here.
        @XmlElement(name = "QtyCounted")
        protected BigInteger qtyCounted;
        @XmlElement(name = "StockReservationPerGradeID")
        protected Long stockReservationPerGradeID;
        @XmlElement(name = "StockroomLocationID")
        protected Long stockroomLocationID;

        /**
         * @return the QtyCounted element
         */
        public BigInteger getQtyCounted() {
            return qtyCounted;
        }

        /**
         * @return the StockReservationPerGradeID element
         */
        public Long getStockReservationPerGradeID() {
            // This boxed getter returns null when the element is absent, unlike
            // getStockroomLocationID(), which maps absent to 0.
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
}
