// XML binding: object factory of the contractspercustomerrequest binding classes.

package obvatia.webservice.generated.xmlbindings.contractspercustomerrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB finds this package's classes through this registry. Each create method returns a new, empty
 * instance that the caller fills.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package contractspercustomerrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty ContractType
     */
    public ContractType createContractType() {
        return new ContractType();
    }

    /**
     * @return a new, empty ContractsPerCustomerRequest
     */
    public ContractsPerCustomerRequest createContractsPerCustomerRequest() {
        return new ContractsPerCustomerRequest();
    }

    /**
     * @return a new, empty ContractsPerCustomerType
     */
    public ContractsPerCustomerType createContractsPerCustomerType() {
        return new ContractsPerCustomerType();
    }
}
