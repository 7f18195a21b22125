// XML binding for the ProductSizeChangeRequest element.

package obvatia.webservice.generated.xmlbindings.productsizechangerequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the ProductSizeChangeRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "wearerEmployment" })
@XmlRootElement(name = "ProductSizeChangeRequest")
public class ProductSizeChangeRequest {

    // The root holds a single WearerEmployment. Its getter returns null when the element is
    // absent, and there is no setter.
    @XmlElement(name = "WearerEmployment")
    protected WearerEmployment wearerEmployment;

    /**
     * @return the WearerEmployment element
     */
    public WearerEmployment getWearerEmployment() {
        return wearerEmployment;
    }
}
