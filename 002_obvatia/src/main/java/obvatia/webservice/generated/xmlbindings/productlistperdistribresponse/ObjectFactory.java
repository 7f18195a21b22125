// XML binding: object factory of the productlistperdistribresponse binding classes.

package obvatia.webservice.generated.xmlbindings.productlistperdistribresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * A JAXBContext built from this package name finds the response binding classes through this
 * registry.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package productlistperdistribresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty ProductListPerDistribPointIDType
     */
    public ProductListPerDistribPointIDType createProductListPerDistribPointIDType() {
        return new ProductListPerDistribPointIDType();
    }

    /**
     * @return a new, empty ProductListPerDistribResponse
     */
    public ProductListPerDistribResponse createProductListPerDistribResponse() {
        return new ProductListPerDistribResponse();
    }
}
