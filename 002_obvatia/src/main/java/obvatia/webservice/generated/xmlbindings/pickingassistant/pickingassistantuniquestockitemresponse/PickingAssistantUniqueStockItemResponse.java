// XML binding for the PickingAssistantUniqueStockItemResponse element.

package obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantuniquestockitemresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PickingAssistantUniqueStockItemResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "uniqueItemLine" })
@XmlRootElement(name = "PickingAssistantUniqueStockItemResponse")
public class PickingAssistantUniqueStockItemResponse {

    // Field access means JAXB reads and writes this field itself, not through the setter. While it
    // is null, no UniqueItemLine element is written.
    @XmlElement(name = "UniqueItemLine")
    protected UniqueItemType uniqueItemLine;

    /**
     * @param value the UniqueItemLine element
     */
    public void setUniqueItemLine(UniqueItemType value) {
        this.uniqueItemLine = value;
    }
}
