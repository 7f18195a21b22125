// XML binding for the PackingAssistantCountResponse element.

package obvatia.webservice.generated.xmlbindings.packingassistantcountresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PackingAssistantCountResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "countProduct", "packingNoteID", "statusCode" })
@XmlRootElement(name = "PackingAssistantCountResponse")
public class PackingAssistantCountResponse {

    // Only setters exist, so the response is built in code and marshalled. Fields left null are
    // left out of the output, and the rest are written in propOrder order.
    @XmlElement(name = "CountProduct")
    protected PackingAssistantPackingNoteLineType countProduct;
    @XmlElement(name = "PackingNoteID")
    protected Long packingNoteID;
    @XmlElement(name = "StatusCode")
    protected String statusCode;

    /**
     * @param value the CountProduct element
     */
    public void setCountProduct(PackingAssistantPackingNoteLineType value) {
        this.countProduct = value;
    }

    /**
     * @param value the PackingNoteID element
     */
    public void setPackingNoteID(long value) {
        // Because it takes a primitive long, this always stores a value; PackingNoteID cannot be
        // set back to absent through this class.
        this.packingNoteID = value;
    }

    /**
     * @param value the StatusCode element
     */
    public void setStatusCode(String value) {
        this.statusCode = value;
    }
}
