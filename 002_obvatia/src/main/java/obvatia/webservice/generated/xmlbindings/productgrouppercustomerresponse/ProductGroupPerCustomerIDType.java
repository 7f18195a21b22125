// XML binding for the ProductGroupPerCustomerIDType element.

package obvatia.webservice.generated.xmlbindings.productgrouppercustomerresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the ProductGroupPerCustomerIDType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "customerID", "productGroupID", "productGroupPerCustomer" })
public class ProductGroupPerCustomerIDType {

    // CustomerID and ProductGroupID use primitive setters. Once set they stay set and are always
    // written; left unset they are omitted.
    @XmlElement(name = "CustomerID")
    protected Long customerID;
    @XmlElement(name = "ProductGroupID")
    protected Long productGroupID;
    // This field takes the response-package ProductGroupPerCustomerType, not the request class.
    @XmlElement(name = "ProductGroupPerCustomer")
    protected ProductGroupPerCustomerType productGroupPerCustomer;

    /**
     * @param value the CustomerID element
     */
    public void setCustomerID(long value) {
        this.customerID = value;
    }

    /**
     * @param value the ProductGroupID element
     */
    public void setProductGroupID(long value) {
        this.productGroupID = value;
    }

    /**
     * @param value the ProductGroupPerCustomer element
     */
    public void setProductGroupPerCustomer(ProductGroupPerCustomerType value) {
        this.productGroupPerCustomer = value;
    }
}
