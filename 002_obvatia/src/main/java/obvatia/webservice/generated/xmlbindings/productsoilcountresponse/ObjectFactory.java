// XML binding: object factory of the productsoilcountresponse binding classes.

package obvatia.webservice.generated.xmlbindings.productsoilcountresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * ProductType is listed alongside the two containers, so a context built from this package knows
 * all three.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package productsoilcountresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty ProductSoilCountResType
     */
    public ProductSoilCountResType createProductSoilCountResType() {
        return new ProductSoilCountResType();
    }

    /**
     * @return a new, empty ProductSoilCountResponse
     */
    public ProductSoilCountResponse createProductSoilCountResponse() {
        return new ProductSoilCountResponse();
    }

    /**
     * @return a new, empty ProductType
     */
    public ProductType createProductType() {
        return new ProductType();
    }
}
