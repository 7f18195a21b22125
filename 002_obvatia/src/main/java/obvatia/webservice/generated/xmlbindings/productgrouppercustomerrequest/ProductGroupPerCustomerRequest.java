// XML binding for the ProductGroupPerCustomerRequest element.

package obvatia.webservice.generated.xmlbindings.productgrouppercustomerrequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the ProductGroupPerCustomerRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "productGroupPerCustomer" })
@XmlRootElement(name = "ProductGroupPerCustomerRequest")
public class ProductGroupPerCustomerRequest {

    // No setter exists. JAXB fills this list through the field, and code reads or adds entries
    // through the live list the getter returns.
    @XmlElement(name = "ProductGroupPerCustomer")
    protected List<ProductGroupPerCustomerType> productGroupPerCustomer;

    /**
     * Gets the live list of the ProductGroupPerCustomer elements; changes to the list are changes of this object.
     *
     * @return the ProductGroupPerCustomer elements, never null
     */
    public List<ProductGroupPerCustomerType> getProductGroupPerCustomer() {
        // Lazy creation keeps the return value non-null, so absent and empty input look the same
        // to callers.
        if (productGroupPerCustomer == null) {
            productGroupPerCustomer = new ArrayList<>();
        }
        return this.productGroupPerCustomer;
    }
}
