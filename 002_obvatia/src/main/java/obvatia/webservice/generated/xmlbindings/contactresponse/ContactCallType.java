// XML binding for the ContactCallType element.

package obvatia.webservice.generated.xmlbindings.contactresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the ContactCallType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "callNumber", "status" })
public class ContactCallType {

    // Fields are wrappers, so an unset value stays null and its element is left out. The setters
    // take primitives, so a value once set cannot be cleared through them.
    @XmlElement(name = "CallNumber")
    protected Long callNumber;
    @XmlElement(name = "Status")
    protected String status;

    /**
     * @param value the CallNumber element
     */
    public void setCallNumber(long value) {
        this.callNumber = value;
    }

    /**
     * @param value the Status element
     */
    public void setStatus(String value) {
        this.status = value;
    }
}
