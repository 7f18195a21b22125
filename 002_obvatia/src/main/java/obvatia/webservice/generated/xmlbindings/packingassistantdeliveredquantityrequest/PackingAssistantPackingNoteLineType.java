// XML binding for the PackingAssistantPackingNoteLineType element.

package obvatia.webservice.generated.xmlbindings.packingassistantdeliveredquantityrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PackingAssistantPackingNoteLineType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "delivered", "packingNoteLineID" })
public class PackingAssistantPackingNoteLineType {

    // This is the delivered-quantity line, not the count response's class of the same name; it
    // holds only the two values below.
    @XmlElement(name = "Delivered")
    protected Long delivered;
    @XmlElement(name = "PackingNoteLineID")
    protected Long packingNoteLineID;

    /**
     * @return the Delivered element, or 0 when it is absent
     */
    public long getDelivered() {
        // A line without a Delivered element reads as 0 delivered.
        if (delivered == null) {
            return 0;
        }
        return delivered;
    }

    /**
     * @return the PackingNoteLineID element, or 0 when it is absent
     */
    public long getPackingNoteLineID() {
        if (packingNoteLineID == null) {
            return 0;
        }
        return packingNoteLineID;
    }
}
