// XML binding for the ProductListPerDistribRequest element.

package obvatia.webservice.generated.xmlbindings.productlistperdistribrequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the ProductListPerDistribRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "standardDelivery" })
@XmlRootElement(name = "ProductListPerDistribRequest")
public class ProductListPerDistribRequest {

    @XmlElement(name = "StandardDelivery")
    protected List<ProductListPerDistribType> standardDelivery;

    /**
     * Gets the live list of the StandardDelivery elements; changes to the list are changes of this object.
     *
     * @return the StandardDelivery elements, never null
     */
    public List<ProductListPerDistribType> getStandardDelivery() {
        // The list is created on first access, so a request without StandardDelivery elements
        // still yields an empty, modifiable list; adding to it changes what gets marshalled.
        if (standardDelivery == null) {
            standardDelivery = new ArrayList<>();
        }
        return this.standardDelivery;
    }
}
