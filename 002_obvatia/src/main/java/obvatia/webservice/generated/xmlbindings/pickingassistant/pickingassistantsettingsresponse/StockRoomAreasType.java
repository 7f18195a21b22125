// XML binding for the StockRoomAreasType element.

package obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantsettingsresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the StockRoomAreasType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "sa" })
public class StockRoomAreasType {

    // There is no setter: callers add entries through getSA(), and unmarshalling fills this field
    // directly. A null list and an empty list both produce no SA elements.
    @XmlElement(name = "SA")
    protected List<StockRoomAreasType.SA> sa;

    /**
     * Gets the live list of the SA elements; changes to the list are changes of this object.
     *
     * @return the SA elements, never null
     */
    public List<StockRoomAreasType.SA> getSA() {
        // Because the list is created lazily, a freshly built instance holds null here until
        // getSA() is first called.
        if (sa == null) {
            sa = new ArrayList<>();
        }
        return this.sa;
    }


    /**
     * The SA element inside StockRoomAreasType.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "arcd", "src", "srids" })
    public static class SA {

        // Nested types stay static so JAXB can create them through a no-argument constructor.
        @XmlElement(name = "ARCD")
        protected String arcd;
        @XmlElement(name = "SRC")
        protected String src;
        @XmlElement(name = "SRIDS")
        protected Long srids;

        /**
         * @param value the ARCD element
         */
        public void setARCD(String value) {
            this.arcd = value;
        }

        /**
         * @param value the SRC element
         */
        public void setSRC(String value) {
            this.src = value;
        }

        /**
         * @param value the SRIDS element
         */
        public void setSRIDS(long value) {
            this.srids = value;
        }
    }
}
