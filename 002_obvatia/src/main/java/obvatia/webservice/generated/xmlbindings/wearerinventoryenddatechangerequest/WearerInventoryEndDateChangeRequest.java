// XML binding for the WearerInventoryEndDateChangeRequest element.

package obvatia.webservice.generated.xmlbindings.wearerinventoryenddatechangerequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the WearerInventoryEndDateChangeRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "wearerEmployment" })
@XmlRootElement(name = "WearerInventoryEndDateChangeRequest")
public class WearerInventoryEndDateChangeRequest {

    // A single WearerEmployment, not a list. It is null when the element is absent, so callers of
    // getWearerEmployment must check it before reading its numbers.
    @XmlElement(name = "WearerEmployment")
    protected WearerEmployment wearerEmployment;

    /**
     * @return the WearerEmployment element
     */
    public WearerEmployment getWearerEmployment() {
        return wearerEmployment;
    }
}
