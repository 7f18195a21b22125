// XML binding for the PrintClientDeliveryNoteRequest element.

package obvatia.webservice.generated.xmlbindings.printclientdeliverynoterequest;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;

/**
 * Java binding of the PrintClientDeliveryNoteRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "clientDeliveryNoteID", "closingDate", "workstationID" })
@XmlRootElement(name = "PrintClientDeliveryNoteRequest")
public class PrintClientDeliveryNoteRequest {

    // The class has getters only. Field access lets JAXB fill these fields on unmarshalling
    // without setters.
    @XmlElement(name = "ClientDeliveryNoteID")
    protected BigInteger clientDeliveryNoteID;
    @XmlElement(name = "ClosingDate")
    protected DateTimeStamp closingDate;
    @XmlElement(name = "WorkstationID")
    protected BigInteger workstationID;

    /**
     * @return the ClientDeliveryNoteID element
     */
    public BigInteger getClientDeliveryNoteID() {
        return clientDeliveryNoteID;
    }

    /**
     * @return the ClosingDate element
     */
    public DateTimeStamp getClosingDate() {
        return closingDate;
    }

    /**
     * @return the WorkstationID element
     */
    public BigInteger getWorkstationID() {
        return workstationID;
    }

    /**
     * @return true if the ClosingDate element is present
     */
    public boolean isSetClosingDate() {
        // ClosingDate is the only element here with a presence check. The BigInteger getters
        // return null when their element is absent.
        return (this.closingDate != null);
    }
}
