// XML binding: object factory of the productsizechangeresponse binding classes.

package obvatia.webservice.generated.xmlbindings.productsizechangeresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * A context built from this package name finds the response root and WorkOrder through these
 * methods.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package productsizechangeresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty ProductSizeChangeResponse
     */
    public ProductSizeChangeResponse createProductSizeChangeResponse() {
        return new ProductSizeChangeResponse();
    }

    /**
     * @return a new, empty WorkOrder
     */
    public WorkOrder createWorkOrder() {
        return new WorkOrder();
    }
}
