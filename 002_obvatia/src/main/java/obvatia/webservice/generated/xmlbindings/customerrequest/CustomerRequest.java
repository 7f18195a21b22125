// XML binding for the CustomerRequest element.

package obvatia.webservice.generated.xmlbindings.customerrequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the CustomerRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "customer" })
@XmlRootElement(name = "CustomerRequest")
public class CustomerRequest {

    // Repeated Customer element. With FIELD access the field stays null after unmarshalling input
    // that has no Customer element.
    @XmlElement(name = "Customer")
    protected List<CustomerType> customer;

    /**
     * Gets the live list of the Customer elements; changes to the list are changes of this object.
     *
     * @return the Customer elements, never null
     */
    public List<CustomerType> getCustomer() {
        // Creating the list here means callers never need a null check. An empty list marshals to
        // no Customer elements.
        if (customer == null) {
            customer = new ArrayList<>();
        }
        return this.customer;
    }
}
