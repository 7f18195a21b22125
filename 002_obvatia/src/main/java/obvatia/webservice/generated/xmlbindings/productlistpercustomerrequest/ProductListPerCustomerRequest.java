// XML binding for the ProductListPerCustomerRequest element.

package obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the ProductListPerCustomerRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "productListPerCustomer" })
@XmlRootElement(name = "ProductListPerCustomerRequest")
public class ProductListPerCustomerRequest {

    // Each ProductListPerCustomer child element becomes one list entry, in document order. The
    // field stays null when the request has none.
    @XmlElement(name = "ProductListPerCustomer")
    protected List<ProductListPerCustomerType> productListPerCustomer;

    /**
     * Gets the live list of the ProductListPerCustomer elements; changes to the list are changes of this object.
     *
     * @return the ProductListPerCustomer elements, never null
     */
    public List<ProductListPerCustomerType> getProductListPerCustomer() {
        // An empty list created here marshals as no elements at all, not as an empty wrapper
        // element.
        if (productListPerCustomer == null) {
            productListPerCustomer = new ArrayList<>();
        }
        return this.productListPerCustomer;
    }
}
