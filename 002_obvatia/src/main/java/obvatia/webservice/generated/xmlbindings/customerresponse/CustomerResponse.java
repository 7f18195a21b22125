// XML binding for the CustomerResponse element.

package obvatia.webservice.generated.xmlbindings.customerresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the CustomerResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "customerID" })
@XmlRootElement(name = "CustomerResponse")
public class CustomerResponse {

    // Each repeated CustomerID element becomes one list entry, in document order.
    @XmlElement(name = "CustomerID")
    protected List<CustomerIDType> customerID;

    /**
     * Gets the live list of the CustomerID elements; changes to the list are changes of this object.
     *
     * @return the CustomerID elements, never null
     */
    public List<CustomerIDType> getCustomerID() {
        // Created on first access, so an unset field or a response without CustomerID elements
        // still gives an empty list; there is no setter, so entries are added through this list.
        if (customerID == null) {
            customerID = new ArrayList<>();
        }
        return this.customerID;
    }
}
