// XML binding for the DecreaseWearerInventoryRequest element.

package obvatia.webservice.generated.xmlbindings.decreasewearerinventoryrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the DecreaseWearerInventoryRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "wearerEmployment" })
@XmlRootElement(name = "DecreaseWearerInventoryRequest")
public class DecreaseWearerInventoryRequest {

    // The single child of the decrease request. A missing WearerEmployment element leaves this
    // null, and the getter passes that null on.
    @XmlElement(name = "WearerEmployment")
    protected WearerEmployment wearerEmployment;

    /**
     * @return the WearerEmployment element
     */
    public WearerEmployment getWearerEmployment() {
        return wearerEmployment;
    }
}
