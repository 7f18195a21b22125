// XML binding for the CustomerIDType element.

package obvatia.webservice.generated.xmlbindings.customerresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.customerrequest.CustomerType;

/**
 * Java binding of the CustomerIDType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "customer", "customerID" })
public class CustomerIDType {

    // propOrder puts Customer before CustomerID when marshalling.
    @XmlElement(name = "Customer")
    protected CustomerType customer;
    @XmlElement(name = "CustomerID")
    protected Long customerID;

    /**
     * @param value the Customer element
     */
    public void setCustomer(CustomerType value) {
        this.customer = value;
    }

    /**
     * @param value the CustomerID element
     */
    public void setCustomerID(long value) {
        // The primitive parameter means this setter cannot clear the field back to null; the field
        // stays null only until set or when the element is absent.
        this.customerID = value;
    }
}
