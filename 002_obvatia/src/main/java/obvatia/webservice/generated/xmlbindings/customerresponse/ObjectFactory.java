// XML binding: object factory of the customerresponse binding classes.

package obvatia.webservice.generated.xmlbindings.customerresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registry for the response types, used the same way as the request factory.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package customerresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty CustomerIDType
     */
    public CustomerIDType createCustomerIDType() {
        return new CustomerIDType();
    }

    /**
     * @return a new, empty CustomerResponse
     */
    public CustomerResponse createCustomerResponse() {
        return new CustomerResponse();
    }
}
