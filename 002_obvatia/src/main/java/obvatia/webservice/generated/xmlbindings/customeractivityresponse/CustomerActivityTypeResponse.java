// XML binding for the CustomerActivityTypeResponse element.

package obvatia.webservice.generated.xmlbindings.customeractivityresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.customeractivityrequest.CustomerActivityType;

/**
 * Java binding of the CustomerActivityTypeResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "customerActivity" })
@XmlRootElement(name = "CustomerActivityTypeResponse")
public class CustomerActivityTypeResponse {

    // The list holds CustomerActivityType from the request package. Request and response share
    // that one binding class, so a change to it affects both messages.
    @XmlElement(name = "CustomerActivity")
    protected List<CustomerActivityType> customerActivity;

    /**
     * Gets the live list of the CustomerActivity elements; changes to the list are changes of this object.
     *
     * @return the CustomerActivity elements, never null
     */
    public List<CustomerActivityType> getCustomerActivity() {
        // The list is created lazily because an unmarshalled response without CustomerActivity
        // leaves the field null. An empty list marshals to no elements.
        if (customerActivity == null) {
            customerActivity = new ArrayList<>();
        }
        return this.customerActivity;
    }
}
