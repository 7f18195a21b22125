// XML binding: object factory of the productgrouppercustomerresponse binding classes.

package obvatia.webservice.generated.xmlbindings.productgrouppercustomerresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This creates the response package's own ProductGroupPerCustomerType, not the request one. The
 * two are distinct types, so values must be copied field by field between them.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package productgrouppercustomerresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty ProductGroupPerCustomerIDType
     */
    public ProductGroupPerCustomerIDType createProductGroupPerCustomerIDType() {
        return new ProductGroupPerCustomerIDType();
    }

    /**
     * @return a new, empty ProductGroupPerCustomerResponse
     */
    public ProductGroupPerCustomerResponse createProductGroupPerCustomerResponse() {
        return new ProductGroupPerCustomerResponse();
    }

    /**
     * @return a new, empty ProductGroupPerCustomerType
     */
    public ProductGroupPerCustomerType createProductGroupPerCustomerType() {
        return new ProductGroupPerCustomerType();
    }
}
