// XML binding for the InactivateCustomerRequest element.

package obvatia.webservice.generated.xmlbindings.inactivatecustomerrequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the InactivateCustomerRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "inactivateCustomer" })
@XmlRootElement(name = "InactivateCustomerRequest")
public class InactivateCustomerRequest {

    // With FIELD access JAXB fills this field directly. There is no setter, so callers add entries
    // through the list the getter returns.
    @XmlElement(name = "InactivateCustomer")
    protected List<InactivateCustomerType> inactivateCustomer;

    /**
     * Gets the live list of the InactivateCustomer elements; changes to the list are changes of this object.
     *
     * @return the InactivateCustomer elements, never null
     */
    public List<InactivateCustomerType> getInactivateCustomer() {
        // Created on first call, so an absent element reads as an empty list and never as null.
        if (inactivateCustomer == null) {
            inactivateCustomer = new ArrayList<>();
        }
        return this.inactivateCustomer;
    }
}
