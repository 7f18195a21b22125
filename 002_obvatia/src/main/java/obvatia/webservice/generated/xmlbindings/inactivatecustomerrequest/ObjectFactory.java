// XML binding: object factory of the inactivatecustomerrequest binding classes.

package obvatia.webservice.generated.xmlbindings.inactivatecustomerrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * A JAXBContext built from this package name finds InactivateCustomerRequest and the nested
 * InactivateCustomerType through this registry.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package inactivatecustomerrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty InactivateCustomerRequest
     */
    public InactivateCustomerRequest createInactivateCustomerRequest() {
        return new InactivateCustomerRequest();
    }

    /**
     * @return a new, empty InactivateCustomerType
     */
    public InactivateCustomerType createInactivateCustomerType() {
        return new InactivateCustomerType();
    }
}
