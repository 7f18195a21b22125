// XML binding for the AddWearerInventoryRequest element.

package obvatia.webservice.generated.xmlbindings.addwearerinventoryrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the AddWearerInventoryRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "wearerEmployment" })
@XmlRootElement(name = "AddWearerInventoryRequest")
public class AddWearerInventoryRequest {

    // This is the only child. It is null when the request carries no WearerEmployment element, so
    // check it before reading nested values.
    @XmlElement(name = "WearerEmployment")
    protected WearerEmployment wearerEmployment;

    /**
     * @return the WearerEmployment element
     */
    public WearerEmployment getWearerEmployment() {
        return wearerEmployment;
    }
}
