// XML binding: object factory of the productgrouppercustomerrequest binding classes.

package obvatia.webservice.generated.xmlbindings.productgrouppercustomerrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This registry's ProductGroupPerCustomerType is the getter-only request class. The response
 * package has its own class of the same name, bound to the same elements.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package productgrouppercustomerrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty ProductGroupPerCustomerRequest
     */
    public ProductGroupPerCustomerRequest createProductGroupPerCustomerRequest() {
        return new ProductGroupPerCustomerRequest();
    }

    /**
     * @return a new, empty ProductGroupPerCustomerType
     */
    public ProductGroupPerCustomerType createProductGroupPerCustomerType() {
        return new ProductGroupPerCustomerType();
    }
}
