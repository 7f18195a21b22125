// XML binding for the StandardDeliveryLineIDType element.

package obvatia.webservice.generated.xmlbindings.standarddeliverylineresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.standarddeliverylinerequest.StandardDeliveryLineType;

/**
 * Java binding of the StandardDeliveryLineIDType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "standardDeliveryLine", "standardDeliveryLineID" })
public class StandardDeliveryLineIDType {

    // This field uses the request package's StandardDeliveryLineType, so any change to that class
    // changes this response element too.
    @XmlElement(name = "StandardDeliveryLine")
    protected StandardDeliveryLineType standardDeliveryLine;
    // A Long stays null, and the element is omitted, until setStandardDeliveryLineID runs. The
    // long setter cannot clear it again.
    @XmlElement(name = "StandardDeliveryLineID")
    protected Long standardDeliveryLineID;

    /**
     * @param value the StandardDeliveryLine element
     */
    public void setStandardDeliveryLine(StandardDeliveryLineType value) {
        this.standardDeliveryLine = value;
    }

    /**
     * @param value the StandardDeliveryLineID element
     */
    public void setStandardDeliveryLineID(long value) {
        this.standardDeliveryLineID = value;
    }
}
