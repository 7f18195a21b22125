// XML binding: object factory of the contractspercustomerresponse binding classes.

package obvatia.webservice.generated.xmlbindings.contractspercustomerresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB uses this registry to find the response classes. Every method returns a fresh, empty
 * object.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package contractspercustomerresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty ContractsPerCustomerIDType
     */
    public ContractsPerCustomerIDType createContractsPerCustomerIDType() {
        return new ContractsPerCustomerIDType();
    }

    /**
     * @return a new, empty ContractsPerCustomerResponse
     */
    public ContractsPerCustomerResponse createContractsPerCustomerResponse() {
        return new ContractsPerCustomerResponse();
    }
}
