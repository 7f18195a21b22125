// XML binding for the CustomerActivityRequest element.

package obvatia.webservice.generated.xmlbindings.customeractivityrequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the CustomerActivityRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "customerActivity" })
@XmlRootElement(name = "CustomerActivityRequest")
public class CustomerActivityRequest {

    // With FIELD access JAXB writes this field directly. It stays null after unmarshalling a
    // request that has no CustomerActivity element.
    @XmlElement(name = "CustomerActivity")
    protected List<CustomerActivityType> customerActivity;

    /**
     * Gets the live list of the CustomerActivity elements; changes to the list are changes of this object.
     *
     * @return the CustomerActivity elements, never null
     */
    public List<CustomerActivityType> getCustomerActivity() {
        // The list is created lazily, so a fresh or unmarshalled object never hands out null. An
        // empty list marshals to no CustomerActivity elements at all.
        if (customerActivity == null) {
            customerActivity = new ArrayList<>();
        }
        return this.customerActivity;
    }
}
