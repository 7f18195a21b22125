// XML binding for the CustomerServiceDaysRequest element.

package obvatia.webservice.generated.xmlbindings.customerservicedaysrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the CustomerServiceDaysRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "customerServiceDays" })
@XmlRootElement(name = "CustomerServiceDaysRequest")
public class CustomerServiceDaysRequest {

    // There is no setter; with FIELD access, JAXB fills this field directly when unmarshalling.
    @XmlElement(name = "CustomerServiceDays")
    protected CustomerServiceDaysType customerServiceDays;

    /**
     * @return the CustomerServiceDays element
     */
    public CustomerServiceDaysType getCustomerServiceDays() {
        // Null when the input has no CustomerServiceDays element.
        return customerServiceDays;
    }
}
