// XML binding: object factory of the productlistperdistribrequest binding classes.

package obvatia.webservice.generated.xmlbindings.productlistperdistribrequest;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB uses this registry to create the package's bound types; each create method returns a new
 * object with every element absent.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package productlistperdistribrequest.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty NormStockAmountType
     */
    public NormStockAmountType createNormStockAmountType() {
        return new NormStockAmountType();
    }

    /**
     * @return a new, empty ProductListPerDistribRequest
     */
    public ProductListPerDistribRequest createProductListPerDistribRequest() {
        return new ProductListPerDistribRequest();
    }

    /**
     * @return a new, empty ProductListPerDistribType
     */
    public ProductListPerDistribType createProductListPerDistribType() {
        return new ProductListPerDistribType();
    }

    /**
     * @return a new, empty UniquePLPDPType
     */
    public UniquePLPDPType createUniquePLPDPType() {
        return new UniquePLPDPType();
    }
}
