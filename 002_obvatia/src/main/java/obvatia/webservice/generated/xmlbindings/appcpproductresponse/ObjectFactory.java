// XML binding: object factory of the appcpproductresponse binding classes.

package obvatia.webservice.generated.xmlbindings.appcpproductresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This is the registry for both bound types of the package. PLP has no root element annotation, so
 * it is only written inside AppCPProductResponse.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package appcpproductresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty AppCPProductResponse
     */
    public AppCPProductResponse createAppCPProductResponse() {
        return new AppCPProductResponse();
    }

    /**
     * @return a new, empty PLP
     */
    public PLP createPLP() {
        return new PLP();
    }
}
