// XML binding: object factory of the customeractivityrequest binding classes.

package obvatia.webservice.generated.xmlbindings.customeractivityrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB uses this registry for the customeractivityrequest package. Both methods return objects
 * with all elements absent and the activity list not yet created.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package customeractivityrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty CustomerActivityRequest
     */
    public CustomerActivityRequest createCustomerActivityRequest() {
        return new CustomerActivityRequest();
    }

    /**
     * @return a new, empty CustomerActivityType
     */
    public CustomerActivityType createCustomerActivityType() {
        return new CustomerActivityType();
    }
}
