// XML binding for the DeliveryPointIDType element.

package obvatia.webservice.generated.xmlbindings.deliverypointresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.deliverypointrequest.DeliveryPointType;

/**
 * Java binding of the DeliveryPointIDType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "deliveryPoint", "deliveryPointID" })
public class DeliveryPointIDType {

    // Reuses DeliveryPointType from the request package, so a change to that class also changes
    // the shape of this response.
    @XmlElement(name = "DeliveryPoint")
    protected DeliveryPointType deliveryPoint;
    @XmlElement(name = "DeliveryPointID")
    protected Long deliveryPointID;

    /**
     * @param value the DeliveryPoint element
     */
    public void setDeliveryPoint(DeliveryPointType value) {
        this.deliveryPoint = value;
    }

    /**
     * @param value the DeliveryPointID element
     */
    public void setDeliveryPointID(long value) {
        // Boxed on assignment, so once set, DeliveryPointID is always written.
        this.deliveryPointID = value;
    }
}
