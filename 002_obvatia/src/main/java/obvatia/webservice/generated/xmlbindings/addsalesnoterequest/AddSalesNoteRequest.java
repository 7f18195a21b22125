// XML binding for the AddSalesNoteRequest element.

package obvatia.webservice.generated.xmlbindings.addsalesnoterequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the AddSalesNoteRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "salesNote" })
@XmlRootElement(name = "AddSalesNoteRequest")
public class AddSalesNoteRequest {

    // getSalesNote returns null when the request carries no SalesNote child, so callers must check
    // it before use.
    @XmlElement(name = "SalesNote")
    protected SalesNote salesNote;

    /**
     * @return the SalesNote element
     */
    public SalesNote getSalesNote() {
        return salesNote;
    }
}
