// XML binding for the StandardDeliveryLineResponse element.

package obvatia.webservice.generated.xmlbindings.standarddeliverylineresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the StandardDeliveryLineResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "standardDeliveryLineID" })
@XmlRootElement(name = "StandardDeliveryLineResponse")
public class StandardDeliveryLineResponse {

    // JAXB adds one entry per StandardDeliveryLineID child, in document order. An empty list
    // yields a response with no children.
    @XmlElement(name = "StandardDeliveryLineID")
    protected List<StandardDeliveryLineIDType> standardDeliveryLineID;

    /**
     * Gets the live list of the StandardDeliveryLineID elements; changes to the list are changes of this object.
     *
     * @return the StandardDeliveryLineID elements, never null
     */
    public List<StandardDeliveryLineIDType> getStandardDeliveryLineID() {
        if (standardDeliveryLineID == null) {
            // The list is created on first read, so a response is filled by adding to the returned
            // list.
            standardDeliveryLineID = new ArrayList<>();
        }
        return this.standardDeliveryLineID;
    }
}
