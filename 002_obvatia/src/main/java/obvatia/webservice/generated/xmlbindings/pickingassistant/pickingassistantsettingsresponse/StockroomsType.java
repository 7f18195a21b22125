// XML binding for the StockroomsType element.

package obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantsettingsresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the StockroomsType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "stock" })
public class StockroomsType {

    // Repeated Stock elements are collected here in document order. With no setter, the list can
    // only be replaced by clearing and refilling the one getStock() returns.
    @XmlElement(name = "Stock")
    protected List<StockroomsType.Stock> stock;

    /**
     * Gets the live list of the Stock elements; changes to the list are changes of this object.
     *
     * @return the Stock elements, never null
     */
    public List<StockroomsType.Stock> getStock() {
        // This stays null until first requested, so code that reads the field directly must handle
        // null.
        if (stock == null) {
            stock = new ArrayList<>();
        }
        return this.stock;
    }


    /**
     * The Stock element inside StockroomsType.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "pdd", "plpa", "src", "srids" })
    public static class Stock {

        // Only setters exist here. Reading these values back in Java needs direct field access
        // from the package or a subclass.
        @XmlElement(name = "PDD")
        protected String pdd;
        @XmlElement(name = "PLPA")
        protected Short plpa;
        @XmlElement(name = "SRC")
        protected String src;
        @XmlElement(name = "SRIDS")
        protected Long srids;

        /**
         * @param value the PDD element
         */
        public void setPDD(String value) {
            this.pdd = value;
        }

        /**
         * @param value the PLPA element
         */
        public void setPLPA(short value) {
            this.plpa = value;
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
