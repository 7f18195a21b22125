// XML binding for the StandardDeliveryLineDeliveryStopRequest element.

package obvatia.webservice.generated.xmlbindings.standarddeliverylinedeliverystoprequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the StandardDeliveryLineDeliveryStopRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "deliveryStop" })
@XmlRootElement(name = "StandardDeliveryLineDeliveryStopRequest")
public class StandardDeliveryLineDeliveryStopRequest {

    @XmlElement(name = "DeliveryStop")
    protected List<DeliveryStopType> deliveryStop;

    /**
     * Gets the live list of the DeliveryStop elements; changes to the list are changes of this object.
     *
     * @return the DeliveryStop elements, never null
     */
    public List<DeliveryStopType> getDeliveryStop() {
        // The list is created lazily and stored, so DeliveryStop entries added to the returned
        // list stay on this object. A null field and an empty list both marshal to no elements.
        if (deliveryStop == null) {
            deliveryStop = new ArrayList<>();
        }
        return this.deliveryStop;
    }
}
