// XML binding for the DeliveryPointRequest element.

package obvatia.webservice.generated.xmlbindings.deliverypointrequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the DeliveryPointRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "deliveryPoint" })
@XmlRootElement(name = "DeliveryPointRequest")
public class DeliveryPointRequest {

    // A request may carry several delivery points. An absent list and an empty one marshal the
    // same way, with no DeliveryPoint element written.
    @XmlElement(name = "DeliveryPoint")
    protected List<DeliveryPointType> deliveryPoint;

    /**
     * Gets the live list of the DeliveryPoint elements; changes to the list are changes of this object.
     *
     * @return the DeliveryPoint elements, never null
     */
    public List<DeliveryPointType> getDeliveryPoint() {
        // Lazy creation gives callers a live, non-null list to fill before marshalling.
        if (deliveryPoint == null) {
            deliveryPoint = new ArrayList<>();
        }
        return this.deliveryPoint;
    }
}
