// XML binding for the StandardDeliveryLineRequest element.

package obvatia.webservice.generated.xmlbindings.standarddeliverylinerequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the StandardDeliveryLineRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "standardDeliveryLine" })
@XmlRootElement(name = "StandardDeliveryLineRequest")
public class StandardDeliveryLineRequest {

    // JAXB fills this list directly through the field, adding one entry per StandardDeliveryLine
    // child in document order. A null or empty list writes no StandardDeliveryLine elements.
    @XmlElement(name = "StandardDeliveryLine")
    protected List<StandardDeliveryLineType> standardDeliveryLine;

    /**
     * Gets the live list of the StandardDeliveryLine elements; changes to the list are changes of this object.
     *
     * @return the StandardDeliveryLine elements, never null
     */
    public List<StandardDeliveryLineType> getStandardDeliveryLine() {
        if (standardDeliveryLine == null) {
            // The list is created on first access, so callers build a request by adding to the
            // returned list and never need a setter.
            standardDeliveryLine = new ArrayList<>();
        }
        return this.standardDeliveryLine;
    }
}
