// XML binding for the DeliveryPointResponse element.

package obvatia.webservice.generated.xmlbindings.deliverypointresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the DeliveryPointResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "deliveryPointID" })
@XmlRootElement(name = "DeliveryPointResponse")
public class DeliveryPointResponse {

    // Holds one entry per returned delivery point. The field stays null until the getter or
    // unmarshalling creates it.
    @XmlElement(name = "DeliveryPointID")
    protected List<DeliveryPointIDType> deliveryPointID;

    /**
     * Gets the live list of the DeliveryPointID elements; changes to the list are changes of this object.
     *
     * @return the DeliveryPointID elements, never null
     */
    public List<DeliveryPointIDType> getDeliveryPointID() {
        // No setter is shown, so callers fill the response through this live list.
        if (deliveryPointID == null) {
            deliveryPointID = new ArrayList<>();
        }
        return this.deliveryPointID;
    }
}
