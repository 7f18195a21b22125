// XML binding for the ProductGroupPerCustomerResponse element.

package obvatia.webservice.generated.xmlbindings.productgrouppercustomerresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the ProductGroupPerCustomerResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "productGroupPerCustomerID" })
@XmlRootElement(name = "ProductGroupPerCustomerResponse")
public class ProductGroupPerCustomerResponse {

    // The list holds ProductGroupPerCustomerIDType entries under the element name
    // ProductGroupPerCustomerID. There is no setter, so entries are added to the list the getter
    // returns.
    @XmlElement(name = "ProductGroupPerCustomerID")
    protected List<ProductGroupPerCustomerIDType> productGroupPerCustomerID;

    /**
     * Gets the live list of the ProductGroupPerCustomerID elements; changes to the list are changes of this object.
     *
     * @return the ProductGroupPerCustomerID elements, never null
     */
    public List<ProductGroupPerCustomerIDType> getProductGroupPerCustomerID() {
        // The list is created lazily, so the getter never returns null, and an empty list writes
        // no elements.
        if (productGroupPerCustomerID == null) {
            productGroupPerCustomerID = new ArrayList<>();
        }
        return this.productGroupPerCustomerID;
    }
}
