// XML binding: object factory of the customeractivityresponse binding classes.

package obvatia.webservice.generated.xmlbindings.customeractivityresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registry for the response package. It creates only the root class; CustomerActivityType
 * instances come from the customeractivityrequest factory.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package customeractivityresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty CustomerActivityTypeResponse
     */
    public CustomerActivityTypeResponse createCustomerActivityTypeResponse() {
        return new CustomerActivityTypeResponse();
    }
}
