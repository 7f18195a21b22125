// XML binding for the DeliveryDateType element.

package obvatia.webservice.generated.xmlbindings.appcpcustdateresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;

/**
 * Java binding of the DeliveryDateType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "dd", "dvday", "ord" })
public class DeliveryDateType {

    // This type is shared with the login and order response packages. Fields are omitted until
    // set, and once setORD is called, ORD is always written.
    @XmlElement(name = "DD")
    protected DateTimeStamp dd;
    @XmlElement(name = "DVDAY")
    protected DateTimeStamp dvday;
    @XmlElement(name = "ORD")
    protected Boolean ord;

    /**
     * @param value the DD element
     */
    public void setDD(DateTimeStamp value) {
        this.dd = value;
    }

    /**
     * @param value the DVDAY element
     */
    public void setDVDAY(DateTimeStamp value) {
        this.dvday = value;
    }

    /**
     * @param value the ORD element
     */
    public void setORD(boolean value) {
        this.ord = value;
    }
}
