// XML binding: object factory of the productsoilcountrequest binding classes.

package obvatia.webservice.generated.xmlbindings.productsoilcountrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * A context built on this package finds the request root and ProductSoilCountType through this
 * registry.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package productsoilcountrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty ProductSoilCountRequest
     */
    public ProductSoilCountRequest createProductSoilCountRequest() {
        return new ProductSoilCountRequest();
    }

    /**
     * @return a new, empty ProductSoilCountType
     */
    public ProductSoilCountType createProductSoilCountType() {
        return new ProductSoilCountType();
    }
}
