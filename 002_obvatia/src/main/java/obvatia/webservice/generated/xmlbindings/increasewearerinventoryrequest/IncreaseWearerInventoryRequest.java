// XML binding for the IncreaseWearerInventoryRequest element.

package obvatia.webservice.generated.xmlbindings.increasewearerinventoryrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.addwearerinventoryrequest.WearerEmployment;

/**
 * Java binding of the IncreaseWearerInventoryRequest XML type: the employment whose inventories are increased, shaped as in AddWearerInventoryRequest.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "wearerEmployment" })
@XmlRootElement(name = "IncreaseWearerInventoryRequest")
public class IncreaseWearerInventoryRequest {

    // This is the WearerEmployment of addwearerinventoryrequest, not the same-named class in
    // modifywearerrequest. Changes to that class alter this request. Null when absent.
    @XmlElement(name = "WearerEmployment")
    protected WearerEmployment wearerEmployment;

    /**
     * @return the WearerEmployment element
     */
    public WearerEmployment getWearerEmployment() {
        return wearerEmployment;
    }
}
